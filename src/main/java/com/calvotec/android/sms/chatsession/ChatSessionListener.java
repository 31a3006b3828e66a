package com.calvotec.android.sms.chatsession;

/**
 * A chat session listener.
 */
public interface ChatSessionListener {

    /**
     * Called when a chat session has been created. The listener can add a
     * message listener to the chat session to listen to its messages.
     * 
     * @param session The chat session
     */
    public void onChatSessionCreated(ChatSession session);

}
