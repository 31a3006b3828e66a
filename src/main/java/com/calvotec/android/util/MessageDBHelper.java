/*
 * Maps a ChatMessage onto one row of column values and inserts it through the app's message
 * content provider. It returns the new row's URI, or null on any failure.
 */
package com.calvotec.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.calvotec.android.domain.ChatMessage;

public class MessageDBHelper {

	/**
	 * Any exception, from reading the message or from the insert itself, is caught and becomes a
	 * null return, so callers must null-check the result.
	 */
	public static Uri insertToDB(Context context,ChatMessage msg){
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse("content://calvotec.imps.provider/messages_info");
			ContentValues values = new ContentValues();
			
			values.put("packetid", msg.getPacketId());
			values.put("userjid", msg.getOwner());
			// roomjid is written only for group-chat messages, so one-to-one rows leave that
			// column unset.
			if(msg.isInChatGroup()){
				values.put("roomjid", msg.getRoomJID());
			}
			values.put("status", msg.getStatus());
			// Flags are stored as 1 or 0, except show-time, which is stored as the string Y or N.
			values.put("delay", msg.isDelay()?1:0);
			values.put("type", msg.getType());
			values.put("content", msg.getContent());
			values.put("sendtime", msg.getSendTime().getTime());
			values.put("size", msg.getSize());			
			values.put("direction", msg.getDirection());
			values.put("degree", msg.getDegree());
			values.put("imageprogress", msg.getProgress());
			values.put("fileHash", msg.getFileHash());
			values.put("encodepath", msg.getEncodePath());
			Log.e("bbbbbbbbbbbbbbb", "===========Degree:"+msg.getDegree());
			if(msg.isShowSendTime())
				values.put("ishowtime", "Y");
			else
				values.put("ishowtime", "N");
			values.put("inchatroom", msg.isInChatGroup()?1:0);
			// The data blob is added only when the file data holds bytes, so rows without them
			// omit the column.
			if(msg.getFileData().getData() != null)
				values.put("data", msg.getFileData().getData());
			values.put("recordtime", msg.getRecordTime());
			
			values.put("invitorjid", msg.getInvitorJid());
			values.put("invitnickname", msg.getInviteNikName());
			
			Uri resultUri  =    resolver.insert(uri, values);
			return resultUri;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
}
