/*
 * Callbacks that ChatGroup fires when a member joins or leaves, or when an error is reported.
 */
package com.calvotec.android.sms.groupchat;

public interface GroupMemberListener {
	public void onMemberJoined(ChatGroup g, String m);
	public void onMemberLeft(ChatGroup g, String m);
	
	public void onError(ChatGroup g, Exception e);
}
