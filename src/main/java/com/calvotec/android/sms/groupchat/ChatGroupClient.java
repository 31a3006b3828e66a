/*
 * Group chat client that talks to the message service only through broadcasts. Request methods
 * send Intents that carry a room or contacts in extras. Three receivers registered in the
 * constructor turn incoming result, message and error broadcasts into calls on the
 * CreateChatRoomListener and ChatRoomMessageListener lists. Listening therefore starts on
 * construction, and unregReceive must be called with a Context to stop it. Listeners can only be
 * added; no method removes one.
 */
package com.calvotec.android.sms.groupchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.sms.ChatMessageCreatorHelper;
import com.calvotec.android.service.MessagesReceiveService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatGroupClient {
	public static final String NEW_CHATGROUP_SESSION = "create_new_chat_group";
	public static final String SEND_NEW_MESSAGE = "send_new_message";
	private static final String QUERYMUCROOMMEMBERS = "query_localroom_member";

	private static final String TAG = "ChatGroupClient";
	private Context context;

	public ChatGroupClient(Context context) {
		// The Context is kept for later sendBroadcast calls. All three receivers are registered
		// before the constructor returns, so a broadcast that arrives before any listener is added
		// goes to an empty list.
		this.context = context;
		registerFinishCreateChatRoomRecever(context);
		registerMessageRecever(context);
		registerMessageSendErrorRecever(context);
	}

	public void requestCreateChatGroup(ArrayList<Contact> contacts) {
		// The request methods share one action and differ only in extras. This one carries a
		// contact list, requestJoinChatGroup a full name, and the two location variants province,
		// city and a wlchat flag: false for the local group, true for the chat-room group.
		Intent mIntent = new Intent();
		mIntent.setAction(NEW_CHATGROUP_SESSION);
		mIntent.putParcelableArrayListExtra("contacts", contacts);
		context.sendBroadcast(mIntent);
	}

	public void requestJoinChatGroup(String fullName) {
		Intent mIntent = new Intent();
		mIntent.setAction(NEW_CHATGROUP_SESSION);
		mIntent.putExtra("fullName", fullName);
		context.sendBroadcast(mIntent);
	}
	
	public void requestJoinLocalChatGroup(String province, String city) {
		Intent intent = new Intent();
		intent.setAction(NEW_CHATGROUP_SESSION);
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		intent.putExtra("wlchat", false);
		context.sendBroadcast(intent);
	}
	
	public void requestJoinChatRoomChatGroup(String province, String city) {
		Intent intent = new Intent();
		intent.setAction(NEW_CHATGROUP_SESSION);
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		intent.putExtra("wlchat", true);
		context.sendBroadcast(intent);
	}
	
	//query members of local chatroom as like province chat room
	public void queryMUCRoomMembers(String roomName) {
		// Uses its own action, so receivers of group requests do not see it; the room name travels
		// in the roomName extra.
		Intent intent = new Intent();
		intent.setAction(QUERYMUCROOMMEMBERS);
		intent.putExtra("roomName", roomName);
		context.sendBroadcast(intent);
	}

	public void sendMessage(String fullRoomJID, String message) {
		// Plain text goes in the message extra with type 0. setPackage limits delivery to
		// receivers in this app's package.
		Intent mIntent = new Intent();
		mIntent.setAction(SEND_NEW_MESSAGE);
		mIntent.putExtra("address", fullRoomJID);
		mIntent.putExtra("message", message);
		mIntent.putExtra("type", 0);
		mIntent.setPackage(context.getPackageName());
		context.sendBroadcast(mIntent);
	}

	public void sendFileMessage(String fullRoomJID, String content,
			String EncodeFile, int type,long recordtime,String fileHash,int degree) {
		// Shares the SEND_NEW_MESSAGE action with sendMessage but puts the content in the file
		// extra. It also carries the caller's type, record time, hash and degree, so a receiver
		// tells the two apart by these extras.
		Intent mIntent = new Intent();
		mIntent.setAction(SEND_NEW_MESSAGE);
		mIntent.putExtra("address", fullRoomJID);
		mIntent.putExtra("file", content);
		mIntent.putExtra("EncodeFile", EncodeFile);
		mIntent.putExtra("type", type);
		mIntent.putExtra("recordtime", recordtime);
		mIntent.putExtra("fileHash", fileHash);
		mIntent.putExtra("degree", degree);
		mIntent.setPackage(context.getPackageName());
		context.sendBroadcast(mIntent);
	}

	private void registerFinishCreateChatRoomRecever(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.create.chatgroup.result");
		registerAppReceiver(context, finishCreateChatRoomReceiver, filter);
	}

	private void unregisterFinishCreateChatRoomRecever(Context context) {
		context.unregisterReceiver(finishCreateChatRoomReceiver);
	}

	private BroadcastReceiver finishCreateChatRoomReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "receive crate chat room !");
			// A missing chat_group_address is treated as failure. On success the members list is
			// passed on as read, even if it is null.
			String fullRoomJID = intent.getExtras().getString(
					"chat_group_address");
			List<String> mMembers = intent.getExtras().getStringArrayList(
					"members");
			if (fullRoomJID != null)
				notifyOnCreateChatRoomFinish(fullRoomJID, mMembers);
			else {
				notifyOnCreateChatRoomfailed();
			}
		}
	};

	private void registerMessageRecever(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.message");
		registerAppReceiver(context, messageRecever, filter);
	}

	private void unregisterMessageRecever(Context context) {
		context.unregisterReceiver(messageRecever);
	}

	private void registerMessageSendErrorRecever(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.error");
		registerAppReceiver(context, errorSendReceiver, filter);
	}

	private void unregisterMessageSendErrorRecever(Context context) {
		context.unregisterReceiver(errorSendReceiver);
	}

	private static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		MessagesReceiveService.registerAppReceiver(context, receiver, filter);
	}

	private BroadcastReceiver messageRecever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose chatgroup extra is true become messages; all others are
			// ignored. Missing extras fall back to recordtime 0, fileType 1, direction 0 and
			// degree 0.
			boolean inChatGroup = intent.getExtras()
					.getBoolean("chatgroup");
			String content = intent.getStringExtra("content");
			long recordTime = intent.getLongExtra("recordtime", 0);
			String fileHash = intent.getStringExtra("fileHash");
			String roomJID = intent.getStringExtra("room");
			String owner = intent.getStringExtra("sender");
			String time = intent.getStringExtra("show_time");
			
			int fileType = intent.getIntExtra("fileType", 1);
			int direction = intent.getIntExtra("direction", 0);
			boolean tag_history = intent.getExtras().getBoolean("taghistory");
			boolean isShowSendTime = intent.getBooleanExtra("isShowTime", false);

			if (inChatGroup) {
				
				int degree = intent.getIntExtra("degree", 0);
				ChatMessage message = ChatMessageCreatorHelper.createNormalMessage(owner, direction, fileType);
				message.setContent(content);
				message.setRecordTime(recordTime);
				message.setFileHash(fileHash);
				message.setRoomJID(roomJID);
				message.setOwner(owner);
				message.setDegree(degree);
				message.setShowSendTime(isShowSendTime);
				message.setTagHistory(tag_history);
				
				// show_time must match the year-month-day hour:minute:second pattern. If parsing
				// fails, the stack trace is printed and the message is still delivered without a
				// send time.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date mDate = sdf.parse(time);
					message.setSendTime(mDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				notifyOnNewMessageChatRoomReceived(message);
				
			}
		}
	};
	private BroadcastReceiver errorSendReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only error code 1 reaches the listeners; a missing error extra reads as 0 and is
			// ignored.
			int error = intent.getExtras().getInt("error");
			if (error == 1) {
				notifyOnMessageSendFailed();
			}
		}
	};

	public interface CreateChatRoomListener {
		public void onCreateChatRoomFinish(String chatgroupAddress,
				List<String> mMembers);

		public void onCreateChatRoomFailed();
	}

	public interface ChatRoomMessageListener {
		public void onNewMessageChatRoomReceived(ChatMessage message);

		public void onSendMessageFailed();
	}

	/**
	 * Each notification walks its list in the order the listeners were added.
	 */
	private List<ChatRoomMessageListener> newMessageListeners = new ArrayList<ChatRoomMessageListener>();
	private List<CreateChatRoomListener> listeners = new ArrayList<CreateChatRoomListener>();

	public void addChatRoomMessageListener(ChatRoomMessageListener l) {
		newMessageListeners.add(l);
	}

	public void addCreateChatRoomListener(CreateChatRoomListener l) {
		listeners.add(l);
	}

	void notifyOnCreateChatRoomFinish(String chatgroupAddress,
			List<String> mMembers) {
		for (CreateChatRoomListener l : listeners) {
			l.onCreateChatRoomFinish(chatgroupAddress, mMembers);
		}
	}

	void notifyOnCreateChatRoomfailed() {
		for (CreateChatRoomListener l : listeners) {
			l.onCreateChatRoomFailed();
		}
	}

	void notifyOnNewMessageChatRoomReceived(ChatMessage message) {
		for (ChatRoomMessageListener l : newMessageListeners) {
			l.onNewMessageChatRoomReceived(message);
		}
	}

	void notifyOnMessageSendFailed() {
		for (ChatRoomMessageListener l : newMessageListeners) {
			l.onSendMessageFailed();
		}
	}

	public void unregReceive(Context context) {
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so a second call on the same client throws.
		unregisterMessageSendErrorRecever(context);
		unregisterMessageRecever(context);
		unregisterFinishCreateChatRoomRecever(context);

	}

	public void addMessage(ChatMessage message) {
		// Feeds a locally built message into the same path as received ones, so listeners cannot
		// tell it from a broadcast message.
		notifyOnNewMessageChatRoomReceived(message);
	}
}
