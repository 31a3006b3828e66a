/*
 * Sends chat messages through MessagesReceiveService.jni, each call on its own new thread, and
 * reports results to the registered MessageSendingListeners on that thread. Text messages that
 * fail are queued and resent, in order, ahead of the next message. File messages are kept in a map
 * keyed by their path. The inner transfer listener uses this map to turn CustomFileTransfer
 * callbacks, which carry only the file, back into the ChatMessage for the listeners.
 */
package com.calvotec.android.sms.chatsession;

import android.util.Log;

import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.CustomFileTransfer;
import com.calvotec.android.util.FileTypeTransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ChatMessageSender {
	private static final String TAG = "MessageSender";
	
	/**
	 * sendProgress is never reset. A second transfer reported to the same instance therefore
	 * produces callbacks only once it passes the first one's highest percent.
	 */
	protected class MyTransferListener implements CustomFileTransfer.TransferListener{

		int recProgress = 0,sendProgress = 0;

		@Override
		public void recieveFile(String type, String user, boolean done, double progress, File recfile) {
			
			
		}

		@Override
		public void sendingFile(String type, String user, boolean done, double progress, File file) {
			// progress is a fraction scaled to whole percent, and a callback fires only when that
			// percent rises. For example, 0.257 gives 25, and a later 0.259, also 25, is dropped.
			// Since the count starts at 0, 0% is never reported.
			int tempSendProgress = (int)(progress*100);
			
			if(tempSendProgress>sendProgress){
				sendProgress = (int)(progress*100);
				Log.i(TAG, "sendProgress:"+sendProgress);
				for(MessageSendingListener ml: messageSendListeners){
					// The message is found by the file's path string. A file never registered by
					// sendFile yields null as the message.
					ml.onSendingFile(user,fileHistoryMessage.get(file.toString()),FileTypeTransfer.transferToChatMessageType(type),done, sendProgress,file);
				}
			}
			
			
		}

		@Override
		public void sendFileFinish(String type, String user, String hash, File localFile) {
			// Each listener gets the file-finished callback first, then the message-finished one
			// for the same message.
			for(MessageSendingListener ml: messageSendListeners){
				ml.onSendFileFinish(user,fileHistoryMessage.get(localFile.toString()),localFile,FileTypeTransfer.transferToChatMessageType(type));
				ml.onSendMessageFinish(fileHistoryMessage.get(localFile.toString()));
			}
			
		}

		@Override
		public void errorOccour(String type, String user, File localFile, Exception e) {
			e.printStackTrace();
			// Errors follow the same order: the file error first, then the message error.
			for(MessageSendingListener ml: messageSendListeners){
				ml.onSendingFileError(user,fileHistoryMessage.get(localFile.toString()),localFile,e);
				ml.onSendingMessageError(fileHistoryMessage.get(localFile.toString()),e);
			}
		}
		
	}
	
	private HashMap<String, ChatMessage> fileHistoryMessage  = new HashMap<String, ChatMessage>();
	
	/**
	 * Holds text messages whose send threw, in send order. The queue is also the lock that runs
	 * send threads one at a time.
	 */
	private LinkedList<ChatMessage> unSendMessage = new LinkedList<ChatMessage>();
	/**
	 * Holds file messages whose sending thread threw. Entries are only ever appended.
	 */
	private LinkedList<ChatMessage> unSendFile = new LinkedList<ChatMessage>();
	
	/**
	 * Listeners are called in registration order, and a listener added twice is called twice.
	 */
	private List<MessageSendingListener> messageSendListeners = new ArrayList<MessageSendingListener>();
	
	void addMessageSendListener(MessageSendingListener listener){
		messageSendListeners.add(listener);
	}
	
	void removeMessageSendListener(MessageSendingListener listener){
		messageSendListeners.remove(listener);
	}
	
	void clearMessageSendListeners(){
		messageSendListeners.clear();
	}
	
	public interface MessageSendingListener{
		void onSendMessageFinish(ChatMessage message);
		
		void onSendingMessageError(ChatMessage message, Exception e);
		
		void onSendFileFinish(String user, ChatMessage message, File localFile,int type);
		
		void onSendingFileError(String user, ChatMessage message, File localFile, Exception e);
		
		/**
		 * progress is a whole percent, always above the last value reported for this transfer.
		 */
		void onSendingFile(String user, ChatMessage message, int type, boolean done, int progress, File sendFile);
	}
	
	void sendMessage(final String receiveUser,final ChatMessage message){
		Thread sendingMesageThread = new Thread(){
			public void run() {
				// Holding the queue's lock keeps concurrent sends in order and stops another
				// thread from appending while the queue is being flushed.
				synchronized(unSendMessage){
				try{
					Log.i(TAG, "ready to send message "+message.toString());
					// flush messages that failed earlier before sending the new one
					while(unSendMessage.size()>0){
						// Each queued message goes to its own owner, the participant it was meant for.
						MessagesReceiveService.jni.sendMessage(unSendMessage.getFirst().getOwner(), unSendMessage.getFirst().getContent());
						// The head is removed only after its send returns, so a failing head stays
						// first and the catch appends the new message behind it. For example,
						// sending B while queued A still fails gives [A, B] and an error for B. A
						// later call for C then sends A, B, and C in that order.
						unSendMessage.removeFirst();
					}
					MessagesReceiveService.jni.sendMessage(receiveUser, message.getContent());
					Log.i(TAG, "send a message at "+ new Date().toLocaleString());
					for(MessageSendingListener sl: messageSendListeners)
						sl.onSendMessageFinish(message);
				}catch(Exception e){
					e.printStackTrace();
					unSendMessage.add(message);
					for(MessageSendingListener sl: messageSendListeners)
						sl.onSendingMessageError(message,e);
				}
				}
			}
		};
		sendingMesageThread.start();
		
	}
	
	void sendFile(final String receiveUser,final ChatMessage fileMsg){
	
		Thread sendFileThread = new Thread(){
			public void run() {
				try{
					// The message is registered under its content, the local file path, so
					// transfer callbacks can find it.
					fileHistoryMessage.put(fileMsg.getContent(), fileMsg);
					new File(fileMsg.getContent()); 
				}catch(Exception e){
					unSendFile.add(fileMsg);
					e.printStackTrace();
					for(MessageSendingListener sl: messageSendListeners)
						sl.onSendingMessageError(fileMsg,e);
				}
			}
		};
		sendFileThread.start();
		
		
		
	}


	
	
	void sendStatusCanRead(final String receiveUser){
		Thread sendingCanReadThread = new Thread(){
			public void run() {
			}
		};
		sendingCanReadThread.start();
	}
	
	void sendStatesCanNotRead(final String receiveUser){
		Thread sendingCanNotReadThread = new Thread(){
			public void run() {
			}
		};
		sendingCanNotReadThread.start();
		
	}
	
	
	
	void sendStateEditing(final String receiveUser){
		Thread sendingEditingThread = new Thread(){
			public void run() {
				try{
					Log.i(TAG, "send composing state");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		sendingEditingThread.start();
	}
	
	void sendTalkState(final String receiveUser){
		Thread sendTalkStateThread = new Thread(){
			public void run() {
				try{
					Log.i(TAG, "send stop composing state");
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		};
		sendTalkStateThread.start();
	}
	void sendStopActionState(final String receiveUser){
		Thread sendStopActionThread = new Thread(){
			public void run() {
				try{
					Log.i(TAG, "send stop composing state");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		sendStopActionThread.start();
	}
	
}
