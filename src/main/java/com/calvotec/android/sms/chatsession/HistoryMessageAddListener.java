/*
 * Declares one callback that receives a single ChatMessage.
 */
package com.calvotec.android.sms.chatsession;

import com.calvotec.android.domain.ChatMessage;

public interface HistoryMessageAddListener {
	public void onHistoryMessageAdd(ChatMessage message);
}
