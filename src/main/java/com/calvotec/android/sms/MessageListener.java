/*
 * Callback contract of eight methods, one per message event, and an implementer must supply all of
 * them. The first six name the session concerned, onSendingFile passes only the message, and
 * onTalking passes nothing.
 */
package com.calvotec.android.sms;

import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.sms.chatsession.ChatSession;

/**
 * Told by a ChatSession of what happens to its messages.
 */
public interface MessageListener {

	public void onStartSendMessage(ChatSession session, ChatMessage msg);

	public void onSendMessageFinish(ChatSession session, ChatMessage msg);

	public void onSendMessageError(ChatSession session, ChatMessage msg, Exception error);

	public void onIncomingMessage(ChatSession session, ChatMessage msg);

	public void onBeginComposing(ChatSession session);

	public void onCancelOption(ChatSession session);

	public void onSendingFile(ChatMessage msg);

	public void onTalking();
}
