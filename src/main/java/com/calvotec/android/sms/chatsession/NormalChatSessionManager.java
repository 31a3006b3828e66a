/*
 * Concrete session manager that creates NormalChatSession objects and connects them to a
 * ChatMessageSender and to app broadcasts. Outgoing calls from a session go through the protected
 * send methods, which pass only the session's participant to the sender. Sender callbacks and
 * state broadcasts travel the other way. Each is matched to a stored session by participant
 * through findSession and dropped when none matches. registerReceiver must be called with a
 * Context before state broadcasts are seen, and unregisterReceiver stops them.
 */
package com.calvotec.android.sms.chatsession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.service.MessagesReceiveService;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NormalChatSessionManager extends ChatSessionManager {

	protected static final String TAG = "NormalChatSessionManager";
	/**
	 * One sender per manager; every outgoing message, file and state signal in this class goes
	 * through it.
	 */
	private ChatMessageSender sender = new ChatMessageSender();
	private static NormalChatSessionManager manager;


	/**
	 * Routes sender results to sessions. Most callbacks find the session by the message owner,
	 * while onSendingFile uses its first string argument. An unmatched result is dropped, though
	 * the two error callbacks still log it.
	 */
	ChatMessageSender.MessageSendingListener listener = new ChatMessageSender.MessageSendingListener() {
		@Override
		public void onSendingMessageError(ChatMessage chatMsg, Exception e) {
			ChatSession session = findSession(chatMsg.getOwner());
			if (session != null) {
				session.onSendMessageError(chatMsg, e);
			}
			Log.i(TAG, "send message error");
		}
		@Override
		public void onSendingFileError(String string,ChatMessage chatMsg, File file,
				Exception ex) {
			ChatSession session = findSession(chatMsg.getOwner());
			if (session != null) {
				session.onSendMessageError(chatMsg, ex);
			}
			Log.i(TAG, "send file message error");
		}

		@Override
		public void onSendingFile(String string, ChatMessage chatMsg, int recordTime,
				boolean isModify,int progress,File file) {
			// Progress is written onto the message only when a session matches, so an unmatched
			// progress update leaves the message unchanged.
			ChatSession session = findSession(string);
			if (session != null) {
				chatMsg.setProgress(progress);
				session.onSendingFile(chatMsg);
				Log.i(TAG,"sending file:"+progress);
			}
		}

		@Override
		public void onSendMessageFinish(ChatMessage chatMsg) {
			ChatSession session = findSession(chatMsg.getOwner());
			if (session != null) {
				session.onSendMessageFinish(chatMsg);
				Log.i(TAG, "send message finish");
			}

		}

		@Override
		public void onSendFileFinish(String string, ChatMessage chatMsg,
				File file, int degree) {
			ChatSession session = findSession(chatMsg.getOwner());
			// Progress is set to 100 before the lookup, so the message reads as complete even when
			// no session matches.
			chatMsg.setProgress(100);
			if (session != null) {
				session.onSendMessageFinish(chatMsg);
				Log.i(TAG, "send file finish");
			}

		}
	};
	
	private BroadcastReceiver messageRecever = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
		
		// Hands every message row of the cursor to the session
		public void addMessage(ChatSession session, Cursor cursor) {

			// Reading starts after the cursor's current position, so a fresh cursor begins at its
			// first row. Each row becomes a new message that is handed to the session at once.
			while (cursor.moveToNext()) {
				ChatMessage message = new ChatMessage();
				message.setPacketId(cursor.getString(cursor
						.getColumnIndex("packetid")));
				message.setOwner(cursor.getString(cursor
						.getColumnIndex("userjid")));
				
				message.setRoomJID(cursor.getString(cursor
						.getColumnIndex("roomjid")));
				
				message.setStatus((int) cursor.getLong(cursor
						.getColumnIndex("status")));
				// Integer flag columns become booleans by comparing with 1, so any other value,
				// including 0, reads as false.
				message.setDelay(((int) cursor.getLong(cursor
						.getColumnIndex("delay"))) == 1);
				message.setType((int) cursor.getLong(cursor
						.getColumnIndex("type")));
				message.setContent(cursor.getString(cursor
						.getColumnIndex("content")));
				message.setSendTime(new Date(cursor.getLong(cursor
						.getColumnIndex("sendtime"))));
				message.setSize((int) cursor.getLong(cursor
						.getColumnIndex("size")));
				message.setDirection((int) cursor.getLong(cursor
						.getColumnIndex("direction")));
				message.setDegree((int) cursor.getLong(cursor
						.getColumnIndex("degree")));
				
				message.setInChatGroup(((int) cursor.getLong(cursor
						.getColumnIndex("inchatroom"))) == 1);
				
				message.getFileData().setData(cursor.getBlob(cursor
						.getColumnIndex("data")));
				session.onReceiveMessage(message);
			}
		}
	};
	
	private BroadcastReceiver stateRecever = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the sender, a numeric state and a type string from the extras. Only type
			// "option" leads to a call on the session.
			String sender = intent.getExtras().getString("sender");
			int state = intent.getExtras().getInt("state");
			String type = intent.getExtras().getString("type");
			
			ChatSession session = findSession(sender);

			if (session != null) {

				if (type.equals("option")) {
					
					// State 5 maps to onParticipantComposing, 7 to onParticipantTalking and 6 to
					// onParticipantCancelOption; any other state is ignored.
					if (state == 5) {
						session.onParticipantComposing();
					}else if (state == 7) {
						session.onParticipantTalking();
					}else if (state == 6) {
						session.onParticipantCancelOption();
					}
					
				} else if (type.equals("read")) {
				}
				

			}
		}
	};

	private void registerMessageRecever(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.message");
		MessagesReceiveService.registerAppReceiver(context, messageRecever, filter);
	}
	
	public void registerReceiver(Context context) {
		// Registers the state receiver first, then the message receiver, both through
		// MessagesReceiveService with one action each.
		registerStateRecever(context);
		registerMessageRecever(context);
	}

	public void unregisterReceiver(Context context) {
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver not registered
		// with it, so call this only after registerReceiver with a matching Context.
		context.unregisterReceiver(stateRecever);
		context.unregisterReceiver(messageRecever);
	}

	private void registerStateRecever(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.state");
		MessagesReceiveService.registerAppReceiver(context, stateRecever, filter);
	}

	@Override
	protected void sendMessageAsync(ChatSession chatSession, ChatMessage msg) {
		// Addresses the message by the session's participant only; the session object itself is
		// not passed to the sender.
		sender.sendMessage(chatSession.getParticipant(), msg);

	}

	protected void sendStatusCanRead(ChatSession session) {
		sender.sendStatusCanRead(session.getParticipant());
	}

	protected void sendStatusCanNotRead(ChatSession session) {
		sender.sendStatesCanNotRead(session.getParticipant());
	}

	protected void sendStateEditing(ChatSession session) {
		sender.sendStateEditing(session.getParticipant());
	}
	
	protected void sendStopActionState(ChatSession session) {
		sender.sendStopActionState(session.getParticipant());
	}
	
	public void sendTalkState(ChatSession session) {
		sender.sendTalkState(session.getParticipant());
	}

	protected void sendFile(ChatSession session, ChatMessage fileMsg) {
		sender.sendFile(session.getParticipant(), fileMsg);

	}

	/**
	 * Linear scan that returns the first session whose participant equals userJID, or null when
	 * none does. For example, a callback owner with no open session yields null, which every
	 * caller checks before use.
	 */
	private ChatSession findSession(String userJID) {
		ChatSession session = null;
		Iterator<ChatSession> iter = mSessions.iterator();
		while(iter.hasNext()){
			
			ChatSession s =  iter.next();
			String partant = s.getParticipant();
			if(partant.equals(userJID)){
				return s;
			}
		}
		 
		return session;
	}

	public ChatSession getDeclaredChatSesson(String participant,
			List<ChatMessage> historyMessages) {
		// Factory hook for createChatSession. Each call builds a new NormalChatSession bound to
		// this manager and does no duplicate check of its own.
		ChatSession session = new NormalChatSession(participant,this,historyMessages);
		return session;
	}


}
