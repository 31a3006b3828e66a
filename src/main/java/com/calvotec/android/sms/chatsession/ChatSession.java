/*
 * Holds one participant's conversation: a history of ChatMessages and a set of MessageListeners.
 * Outgoing messages are added to history and then handed to ChatSessionManager for sending. The
 * manager calls back the package-private on* methods, which update history where needed and pass
 * events to the listeners. A static HistoryMessageAddListener, shared by every session, is told
 * about each message added.
 */
package com.calvotec.android.sms.chatsession;

import android.util.Log;

import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.sms.ChatMessageCreatorHelper;
import com.calvotec.android.sms.MessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ChatSession{

	private static final String TAG = "ChatSession";
	/**
	 * 180,000 ms, that is, three minutes.
	 */
	private static final int LIMIT =60*3*1000;
	private ChatMessage lastMessage;
	private final String mParticipant;
    protected volatile Vector<ChatMessage> mHistoryMessages;
    /**
     * Because it is static, setting it replaces the listener for all sessions at once.
     */
    private static HistoryMessageAddListener historyMessageAddListener;
	
    private ChatSessionManager mManager;
    private ArrayList<MessageListener> mListeners;
    public static void setHistoryMessageAddListener(
			HistoryMessageAddListener historyMessageAddListener) {
		ChatSession.historyMessageAddListener = historyMessageAddListener;
	}
	ChatSession(String participant,ChatSessionManager manager, List<ChatMessage> historyMessages){
        mParticipant = participant;
        mManager = manager;
        mListeners = new ArrayList<MessageListener>();
        mHistoryMessages = new Vector<ChatMessage>();
        if(historyMessages != null)
        	addAllMessage(historyMessages);
	}
	
	public String getParticipant(){
		return mParticipant;
	}
	
	public synchronized void addMessageListener(MessageListener listener){
		// A null or already registered listener is ignored, so each listener is called once per
		// event.
		if(listener == null || mListeners.contains(listener))
			return;
		mListeners.add(listener);
	}
	public synchronized void removeMessageListener(MessageListener listener){
		mListeners.remove(listener);
	}
	public void sendMessageAsync(String text){
		// Listeners hear about the start before the text is set, so they see the message without
		// content.
		ChatMessage msg = ChatMessageCreatorHelper.createNormalMessage(mParticipant, 1, 0);
		onStartSendMessage(msg);
		msg.setContent(text);
		sendMessageAsync(msg);
	}
	public void sendMessageAsync(ChatMessage message) {
		addMessage(message);
		// The message is in history before the manager gets it, so a later error reported by
		// packet id can find it.
		mManager.sendMessageAsync(this,message);
	}
	protected void addAllMessage(List<ChatMessage> historyMessages) {

		// Skips messages already in history according to ChatMessage.equals, so loading the same
		// list again adds nothing twice.
		for(ChatMessage msg : historyMessages)
			if(!getHistoryMessages().contains(msg))
				addMessage(msg);
		
	}
	protected void addMessage(ChatMessage message) {
		// show the send time on the first message and after gaps longer than LIMIT
		if(lastMessage!=null){

			// The gap is measured from the last message added, not the newest by time. For
			// example, a last message at t=0 and a new one at t=181 s gives 181000 > 180000, so
			// the time is shown; exactly three minutes is not enough.
			if(message.getSendTime().getTime()-lastMessage.getSendTime().getTime()>LIMIT){
				
				message.setShowSendTime(true);
			}
		}else{
			message.setShowSendTime(true);
		}
		lastMessage = message;
		mHistoryMessages.add(message);
		Log.i(TAG, "history message add current size="+mHistoryMessages.size());
		if(historyMessageAddListener!=null)
			historyMessageAddListener.onHistoryMessageAdd(message);
		else Log.i(TAG, "history message listener is null.");
	}
	void onStartSendMessage(ChatMessage msg){
		for(MessageListener listener: mListeners)
			listener.onStartSendMessage(this,msg);
	}
	void onSendMessageFinish(ChatMessage msg){
		for(MessageListener listener: mListeners)
			listener.onSendMessageFinish(this,msg);
	}
	void onReceiveMessage(ChatMessage msg){
		addMessage(msg);
		for(MessageListener listener: mListeners)
			listener.onIncomingMessage(this,msg);
	}
	void onSendMessageError(ChatMessage message,Exception error){
		for(MessageListener listener: mListeners)
			listener.onSendMessageError(this, message, error);
	}
	void onSendMessageError(String msgId,Exception error){
		// Reports the first history message whose packet id matches. If none matches, it only
		// logs.
		for(ChatMessage msg : mHistoryMessages){
			if(msgId.equals(msg.getPacketId())){
				onSendMessageError(msg,error);
				return;
			}
		}
		Log.i(TAG, "ChatMessage has been removed when we get delivery error:"+error);
	}
	public List<ChatMessage> getHistoryMessages() {
		// Returns the live Vector, so a caller that changes it changes this session's history.
		return mHistoryMessages;
	}
	void onParticipantComposing() {
		for(MessageListener listener: mListeners)
			listener.onBeginComposing(this);
	}
	void onParticipantCancelOption() {
		for(MessageListener listener: mListeners)
			listener.onCancelOption(this);
	}
	/**
	 * Only status 1 moves to 2. Status 0 and values of 2 and above are left as they are.
	 */
	public void updateMessagesToReached() {
		for(ChatMessage msg: mHistoryMessages)
			if(msg.getStatus()>0&&msg.getStatus()<2)
				msg.setStatus(2);
		
	}
	public void updateMessagesToRead() {
		Log.i(TAG, "try update... history messaeg size="+mHistoryMessages.size());
		for (ChatMessage msg : mHistoryMessages) {
			// Statuses 1 and 2 become 3; all others stay unchanged.
			if (msg.getStatus() > 0 && msg.getStatus() < 3) {
				Log.i(TAG, "not read message:" + msg.getContent());
				msg.setStatus(3);
			}
		}
	}
	public void onSendingFile(ChatMessage chatMsg) {
			for(MessageListener listener: mListeners)
				listener.onSendingFile(chatMsg);
		
	}
	public void onParticipantTalking() {
		for(MessageListener listener: mListeners)
			listener.onTalking();
	}

}
