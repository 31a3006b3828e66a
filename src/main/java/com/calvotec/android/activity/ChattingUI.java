/*
 * Runs one conversation screen: onCreate reads the peer jid and title from the intent, registers
 * sixteen broadcast receivers and sends a chat-entered state through the native layer, and onStart
 * loads that peer's stored messages into the static historyMessages list behind ChattingAdapter.
 * Text, file and vibrate sends, messageListener callbacks and most broadcasts are turned into
 * myHandler messages, so list edits and notifyDataSetChanged run in handleMessage; some receivers
 * edit the list directly instead. Replies are matched back to list entries by packet id, content,
 * file hash or file path, and each status change is then redrawn. onStart must follow onCreate,
 * because the history query and the adapter use receiveUser. onDestroy unregisters every receiver,
 * sends a leaving state and clears the service's open-chat jid.
 */
package com.calvotec.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.ChattingAdapter;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.Entity;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.ChatMessageCreatorHelper;
import com.calvotec.android.sms.ContactStateList;
import com.calvotec.android.sms.MessageListener;
import com.calvotec.android.sms.chatsession.ChatSession;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.CheckSysMsg;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.LocalIpAddress;
import com.calvotec.android.util.MyListView;
import com.calvotec.android.util.ScreenManager;
import com.calvotec.android.util.UtcToLocal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天窗口的UI组织，从与SMS相关的类中获取事件
 * 
 */
public class ChattingUI extends ChattingActivity implements View.OnClickListener{
	protected static final String TAG = "ChattingUI";

	/**
	 * Handler message codes; handleMessage switches on msg.what, so this value, the others below
	 * and SEND_VIBATER_MESSAGE and the MESSAGE_* codes must all stay distinct.
	 */
	protected static final int RECEIVE_USER_STATE_CHANGED = 113;
	protected static final int READY_SEND_MESSAGE = 48;
	protected static final int RECEIVE_NEW_MESSAGE = 50;
	protected static final int RECEIVE_NEW_FILE = 51;
	
	protected static final int SEND_MESSAGE_FINISH = 129;
	protected static final int SEND_FAILD = 2;
	protected static final int SEND_SUCCESS = 3;
	protected static final int SENDING_FILE_MESSAGE = 145;
	protected static final int PRESENCECHANGE = 97;
	protected static final int UPDATESHOWNAME = 98;

	
	/**
	 * Static and reloaded from the database on every onStart; the adapter is built from it there,
	 * and every add or set below is followed by notifyDataSetChanged before the change shows.
	 */
	public static List<ChatMessage> historyMessages;

	protected static final int MESSAGE_TALKING = 18;
	private static final int MESSAGE_OPTION_STOPED = 16;
	private static final int MESSAGE_ISCOMPOSING = 17;
	/**
	 * Volatile because the typing-state thread and receivers read it; null until onCreate copies
	 * the "user" extra, and many receivers return early while it is null.
	 */
	private volatile String receiveUser;
	/**
	 * Written by onTextChanged and polled by the typing-state thread to measure five seconds of
	 * silence; 0 before any edit.
	 */
	private volatile Long lastEditTime = 0L;
	/**
	 * True while a typing-state thread is running, so at most one is started; set before start()
	 * and cleared when that thread ends, even after a swallowed exception.
	 */
	private volatile boolean stateEditSent = false;
	
	private ChattingAdapter chattingAdapter;
	private EditText textEditor;
	private MyListView myListView;
	private String userName;
	/**
	 * Handler code for an outgoing vibrate message, posted by sendVibrate.
	 */
	private static final int SEND_VIBATER_MESSAGE = 10000;

	private MyApplication application;
	public static List<Entity> entitys;
	/**
	 * Set only by showDialog; dismissed by the add-buddy timeout and accept-invitation receivers,
	 * each of which checks for null first.
	 */
	private ProgressDialog pDialog;
	
	private String voicePacketId = ""; //重发语音消息时用以替换原有语音消息
	/**
	 * Set by sendFile, sendVibrate and sendMessageAsync when msgId is not "-1", and cleared by the
	 * first READY_SEND_MESSAGE or SENDING_FILE_MESSAGE case that consumes it, so that message
	 * replaces its old entry instead of being appended.
	 */
	private boolean sendMsgAgain = false; //判断是否重发
	
	/**
	 * handler把其它线程和广播中的事件转到UI线程中处理，更新消息列表
	 */
	private Handler myHandler = new Handler() {
		// Shared by the cases below; each case that uses it first reassigns it from msg.obj, so no
		// value carries over between messages.
		ChatMessage message;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Vibrate sent: status 1 and a localized content string are set, any list entry with
			// the same packet id is overwritten and saved with updateMsgByID, and then the message
			// is timestamped, stored and appended.
			case SEND_VIBATER_MESSAGE:
				message = (ChatMessage) msg.obj;
				if (message != null) {
					message.setStatus(1);
					message.setContent(getString(R.string.send_message_vibatre));
					
					for (int i = 0; i < historyMessages.size(); i++) {
						ChatMessage chatMessage = historyMessages.get(i);
						if (chatMessage != null) {
							String packetId = chatMessage.getPacketId();
							if (packetId != null)
								if (packetId.equals(message.getPacketId())) {
									MessagesReceiveService.dbHelpler.updateMsgByID(message);
									historyMessages.set(i, message);
								}
						}
					}
					
					// The send time is shown when the owner has no shown time yet (0) or more than
					// 180 000 ms have passed since it: last shown time 10:00:00 with the message
					// at 10:02:30 gives 150 000, so it is hidden; at 10:03:01 it gives 181 000, so
					// it is shown.
					long lastShowTime = MessagesReceiveService.dbHelpler
					.getLastShowTime(message.getOwner());
					if (lastShowTime == 0)
						message.setShowSendTime(true);
					else
					if (message.getSendTime().getTime() - lastShowTime > 180 * 1000)
						message.setShowSendTime(true);
					else
						message.setShowSendTime(false);

			Log.i(TAG, "message derection =" + message.getDirection());
			
			// A peer with no contact row gets one first, with the intent's userName and
			// show-number flag 1, before the message row is written.
			if (MessagesReceiveService.dbHelpler.findContact(receiveUser) == null) {
				MessagesReceiveService.dbHelpler.addContactIfNotHave(receiveUser, userName, "0");
				MessagesReceiveService.dbHelpler.updateShowNumST(receiveUser, 1);
			}
			MessagesReceiveService.dbHelpler.addHistoryMessage(message);
			// Only jids containing "@" update the recent-contact entry; this case stamps it with
			// the current time rather than the message's send time.
			if (receiveUser != null && receiveUser.contains(("@")))
				MessagesReceiveService.dbHelpler.updateUserRecentContact(
						message.getOwner(), new Date(), message.getContent());
			historyMessages.add(message);
					chattingAdapter.notifyDataSetChanged();
				}
				break;
				
			// Send failed: status 4 and progress 100 are written to the database by packet id,
			// then the message replaces each list entry whose content equals its content and whose
			// status is still 0. Two pending entries with the same text are both replaced.
			case SEND_FAILD:
				message = (ChatMessage) msg.obj;
				if (message != null) {
					message.setStatus(4);
		 
					message.setProgress(100);
					MessagesReceiveService.dbHelpler.updateMessageReadStateByPacketId(
							message.getPacketId(),
							4,
							message.getProgress());
					for (int i = 0; i < historyMessages.size(); i++) {
						ChatMessage chatMessage = historyMessages.get(i);
						if (chatMessage != null) {
							String msgContent = chatMessage.getContent();
							if (msgContent != null)
								if (msgContent.equals(message.getContent())) {
									if (chatMessage.getStatus() == 0) {
										message
												.setStatus(4);
										historyMessages.set(i, message);
									}
								}
						}
					}
					chattingAdapter.notifyDataSetChanged();
				}
				break;
				
			// About to send: the entry starts at status 0. On a resend it replaces the entry with
			// the same packet id and is saved by id; otherwise it gets the show-time flag, a
			// contact row if needed and a history row, and is appended.
			case READY_SEND_MESSAGE:
				message = (ChatMessage) msg.obj;
				if (message != null) {
					message.setStatus(0);

					if (sendMsgAgain) {
						sendMsgAgain = false;
						for (int i = 0; i < historyMessages.size(); i++) {
							ChatMessage chatMessage = historyMessages.get(i);
							if (chatMessage != null) {
								String packetId = chatMessage.getPacketId();
								if (packetId != null)
									if (packetId.equals(message.getPacketId())) {
										MessagesReceiveService.dbHelpler.updateMsgByID(message);
										historyMessages.set(i, message);
									}
							}
						}
					} else {
					long lastShowTime = MessagesReceiveService.dbHelpler.getLastShowTime(message.getOwner());

				if (lastShowTime == 0)
					message.setShowSendTime(true);
				else
				if (message.getSendTime().getTime() - lastShowTime > 180 * 1000)
					message.setShowSendTime(true);
				else
					message.setShowSendTime(false);

			Log.i(TAG, "message derection =" + message.getDirection());
			if (MessagesReceiveService.dbHelpler.findContact(receiveUser) == null) {
				MessagesReceiveService.dbHelpler.addContactIfNotHave(receiveUser, userName, "0");
				MessagesReceiveService.dbHelpler.updateShowNumST(receiveUser, 1);
			}
			MessagesReceiveService.dbHelpler.addHistoryMessage(message);
			// This case stamps the recent contact with the message's own send time.
			if (receiveUser != null && receiveUser.contains(("@")))
			MessagesReceiveService.dbHelpler.updateUserRecentContact(message.getOwner(), message.getSendTime(), message.getContent());
			historyMessages.add(message);
			}
					chattingAdapter.notifyDataSetChanged();
				}
				break;

			// Send finished: a text message (type 0) is matched by content among entries still at
			// status 0, and the new status is copied and saved. Types 1 and 2 are matched by file
			// hash among entries at status 0 or 1 and updated in the list only.
			case SEND_MESSAGE_FINISH:
				message = (ChatMessage) msg.obj;
				if (message != null) {
					for (int i = 0; i < historyMessages.size(); i++) {
						ChatMessage chatMessage = historyMessages.get(i);
						if (chatMessage != null) {
							String msgContent = chatMessage.getContent();
							if (message.getType() == 0) {
								if (msgContent != null)
									if (msgContent.equals(message.getContent())) {
										if (chatMessage.getStatus() == 0) {
											chatMessage.setStatus(message.getStatus());
											MessagesReceiveService.dbHelpler.updateMsgByID(chatMessage);
											historyMessages.set(i, chatMessage);
										}
									}
							} else {
								if (message.getType() == 1 || message.getType() == 2) {
									// equals is called on the incoming message's hash, so
									// file-type finish messages must carry a non-null hash; the
									// file-state receiver sets it from the intent.
									if (message.getFileHash().equals(
											chatMessage.getFileHash()))
										if (chatMessage.getStatus() == 1
												|| chatMessage.getStatus() == 0) {
											chatMessage.setStatus(message.getStatus());
											historyMessages.set(i, chatMessage);
										}
								}
							}

						}
					}
					chattingAdapter.notifyDataSetChanged();
				}
				break;

			// Incoming text or file for the open peer only; equals is called on receiveUser here,
			// so it must already be set. The title is restored, the owner's stored messages are
			// marked read, and each outgoing entry (direction 1) not at status 4 becomes status 3.
			case RECEIVE_NEW_MESSAGE:
			case RECEIVE_NEW_FILE:
				message = (ChatMessage) msg.obj;
				if (message != null && receiveUser.equals(message.getOwner())) {
					chttingName.setText(userName);
					if (receiveUser != null && receiveUser.contains(("@")))
						MessagesReceiveService.dbHelpler.updateUserRecentContact(
								message.getOwner(), message.getSendTime(), message
										.getScreenContent());
					MessagesReceiveService.dbHelpler.updateMessageReadStateToRead(
							message.getOwner());
					MessagesReceiveService.msgStatus.put(receiveUser, "3");
					MessagesReceiveService.rtPresence.put(receiveUser, "0");

					for (int i = 0; i < historyMessages.size(); i++) {
						ChatMessage historyMessage = historyMessages.get(i);
						if (historyMessage != null)
							if (historyMessage.getStatus() != 4)
								if (historyMessage.getDirection() == 1) {
									historyMessage.setStatus(3);
									historyMessages.set(i, historyMessage);
								}

					}
					// Text starts as existing so it is appended once in the type-0 branch. A file
					// is appended only if no incoming entry (direction 0) has the same hash: a
					// handleFileNotify placeholder with hash H is filled in and set to status 5
					// when the handleFile message with hash H arrives, instead of adding a second
					// row.
					boolean isExist = message.getType() == 0;
					String msgOwner = message.getOwner();
					if (message.getContent() != null && msgOwner != null)
						if (msgOwner.equals(receiveUser)) {

							if (message.getType() == 0) {
								historyMessages.add(message);
							} else {
								for (int i = 0; i < historyMessages.size(); i++) {
									ChatMessage chatmsg = historyMessages.get(i);
									if (chatmsg != null) {
										String hash = chatmsg.getFileHash();

										if (hash != null
												&& hash.equals(message.getFileHash())
												&& chatmsg.getDirection() == 0) {
											chatmsg.setContent(message.getContent());
											chatmsg.setRecordTime(message.getRecordTime());
											chatmsg.setStatus(5);
											chatmsg.setDegree(message.getDegree());
											chatmsg.setFileSize(message.getFileSize());
											chatmsg.setEncodePath(message.getEncodePath());
											historyMessages.set(i, chatmsg);
											isExist = true;
										}
									}
								}
							}

							if (!isExist)
								historyMessages.add(message);
							
							chattingAdapter.notifyDataSetChanged();
						}
				}
				break;

			// The peer stopped editing: the title goes back from the typing text to userName.
			case MESSAGE_OPTION_STOPED:
				chattingAdapter.notifyDataSetChanged();
				chttingName.setText(userName);
				break;
			// Outgoing entries at status 1 or 2 are raised to 3; entries at 0, 4 or above 2 keep
			// their status.
			case RECEIVE_USER_STATE_CHANGED:
				for (int i = 0; i < historyMessages.size(); i++) {
					ChatMessage chatMessage = historyMessages.get(i);
					if (chatMessage != null)
						if (chatMessage.getStatus() > 0
								&& chatMessage.getStatus() <= 2)
							if (chatMessage.getDirection() == 1) {
								chatMessage.setStatus(3);
								historyMessages.set(i, chatMessage);
							}
				}

				chattingAdapter.notifyDataSetChanged();
				break;
			// Same status raise as the state-change case, plus the service maps record "3" and "0"
			// for this peer and the title shows the typing text.
			case MESSAGE_ISCOMPOSING:
				for (int i = 0; i < historyMessages.size(); i++) {
					ChatMessage message2 = historyMessages.get(i);
					if (message2 != null)
						if (message2.getStatus() > 0
								&& message2.getStatus() <= 2)
							if (message2.getDirection() == 1) {
								message2.setStatus(3);
								historyMessages.set(i, message2);
							}
				}
				MessagesReceiveService.msgStatus.put(receiveUser, "3");
				MessagesReceiveService.rtPresence.put(receiveUser, "0");

				chattingAdapter.notifyDataSetChanged();
				chttingName.setText(getString(R.string.app_is_inputing));
				break;
			// Same status raise, but only msgStatus is updated; rtPresence is left as it is, and
			// the title shows the talking text.
			case MESSAGE_TALKING:
				for (int i = 0; i < historyMessages.size(); i++) {
					ChatMessage message2 = historyMessages.get(i);
					if (message2 != null)
						if (message2.getStatus() > 0
								&& message2.getStatus() <= 2)
							if (message2.getDirection() == 1) {
								message2.setStatus(3);
								historyMessages.set(i, message2);
							}
				}
				MessagesReceiveService.msgStatus.put(receiveUser, "3");
				chttingName.setText(getString(R.string.app_is_talking));
				break;
				
			// A file being sent: a voice message (type 2) leaves its packet id in voicePacketId,
			// which sendFile reuses for the later encoded voice send. A resend replaces the entry
			// with the same packet id; otherwise the entry is appended unless the list already
			// contains it. The history row was written earlier by sendFile.
			case SENDING_FILE_MESSAGE:

				message = (ChatMessage) msg.obj;

				if (message != null) {
			message.setShowSendTime(isShowTime(message));
			if (message.getType() == 2)
				voicePacketId = message.getPacketId();
			message.setStatus(0);
			if (sendMsgAgain) {
				sendMsgAgain = false;
				for (int i = 0; i < historyMessages.size(); i++) {
					ChatMessage chatMessage = historyMessages.get(i);
					if (chatMessage != null) {
						String packetId = chatMessage.getPacketId();
						if (packetId != null && message.getPacketId() != null)
							if (packetId.equals(message.getPacketId())) {
								MessagesReceiveService.dbHelpler.updateMsgByID(message);
								historyMessages.set(i, message);
							}
					}
				}
			} else{
				if (MessagesReceiveService.dbHelpler.findContact(receiveUser) == null) {
					MessagesReceiveService.dbHelpler.addContactIfNotHave(receiveUser, userName, "0");
					MessagesReceiveService.dbHelpler.updateShowNumST(receiveUser, 1);
				}
				if (!(historyMessages.contains(message)))
					historyMessages.add(message);
			}

					chattingAdapter.notifyDataSetChanged();
				}
				break;
			// presenceChanged reads the state from the database; the presence value in obj is not
			// passed to it.
			case PRESENCECHANGE:
				presenceChanged();
				break;
			case UPDATESHOWNAME:
				String showName = (String) msg.obj;
				chttingName.setText(showName);
				break;
			}
		}
	};

	/**
	 * Each text change records the time, and the first non-empty change while no state thread is
	 * running starts one; clearing the field still refreshes lastEditTime and so extends the
	 * current wait.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			lastEditTime = System.currentTimeMillis();
			Log.e("ChattingUI", "text:" + s);
			if (!stateEditSent) {
				if (!s.toString().equals("")) {
					sendingEditState();
				}
			}
		}

		// The thread sends state 0 at once, waits until 5000 ms pass with no edit, then sends
		// state 2. A keystroke at time t therefore makes state 2 go out at about t+5 s. If either
		// send returns 12, loginServer is called. The flag is also set before start() so a second
		// keystroke can't start a second thread first.
		private void sendingEditState() {
			Thread stateSender = new Thread(){
				@Override
				public void run(){
					stateEditSent = true;

					try{
						int smsRes = MessagesReceiveService.jni.sendMessageState(receiveUser, 0, null);
			
						// 等到停止输入满5秒
						while (true) {
							// Spins without sleeping, rereading the volatile lastEditTime; each
							// new keystroke pushes the end of the wait out again.
							if (System.currentTimeMillis() - lastEditTime < 5000)
								continue;
							else
								break;
						}
						//发送SMS_Stop
						int smsStop = MessagesReceiveService.jni.sendMessageState(receiveUser, 2, null);
						if((smsRes == 12)||(smsStop == 12)){
							MessagesReceiveService.loginServer(ChattingUI.this, false);
						}
					}catch (Exception e) {}
					
					stateEditSent = false;
				}
			};
			stateEditSent = true;
			stateSender.start();
		}
	};

	/**
	 * Each callback only posts a myHandler message, and the handler was created on the activity's
	 * thread, so list changes happen in handleMessage; a send error and a failed send both map to
	 * SEND_FAILD.
	 */
	MessageListener messageListener = new MessageListener() {
		@Override
		public void onStartSendMessage(ChatSession ses, ChatMessage msg) {
			Message message = myHandler.obtainMessage(READY_SEND_MESSAGE, msg);
			message.sendToTarget();
		}

		/*****
		 * send finish，无论是成功或失败都要用这个messageListener通知 通过message的status判断成功与否
		 *****/
		@Override
		public void onSendMessageFinish(ChatSession ses, ChatMessage msg) {
			Log.i(TAG, "send message finish");
			Message message = myHandler.obtainMessage(SEND_MESSAGE_FINISH, msg);
			message.sendToTarget();
		}

		@Override
		public void onSendMessageError(ChatSession ses, ChatMessage msg,
				Exception error) {
			Message message = myHandler.obtainMessage(SEND_FAILD, msg);
			message.sendToTarget();
		}

		@Override
		public void onIncomingMessage(ChatSession ses, ChatMessage msg) {
			Message message = myHandler.obtainMessage(RECEIVE_NEW_MESSAGE, msg);
			message.sendToTarget();
		}

		@Override
		public void onCancelOption(ChatSession chatSession) {
			Message message = myHandler.obtainMessage(MESSAGE_OPTION_STOPED);
			message.sendToTarget();
		}

		@Override
		public void onBeginComposing(ChatSession chatSession) {
			Message message = myHandler.obtainMessage(MESSAGE_ISCOMPOSING);
			message.sendToTarget();
		}

		@Override
		public void onSendingFile(ChatMessage chatMsg) {
			Log.i(TAG, "  current progress:" + chatMsg.getProgress());
			Message message = myHandler.obtainMessage(SENDING_FILE_MESSAGE,
					chatMsg);
			message.sendToTarget();
		}

		@Override
		public void onTalking() {
			Message message = myHandler.obtainMessage(MESSAGE_TALKING);
			message.sendToTarget();
		}

	};

	/** 
	 * 接收新消息的广播
	 */ 
	private BroadcastReceiver createRecMsgReceiver = new BroadcastReceiver() {
		// Builds an incoming text (direction 0, type 0) from the extras. "time" is converted from
		// UTC in yyyyMMdd'T'HH:mm:ss form to local yyyy-MM-dd HH:mm:ss and parsed; on a parse
		// failure the creation time is kept. The "time" and "showTime" extras must be present,
		// since equals is called on them. The check against the open peer happens in the handler.
		public void onReceive(Context context, Intent intent) {
			String jidFrom = intent.getStringExtra("jidFrom");
			String msg = intent.getStringExtra("message");
			String showTime = intent.getStringExtra("showTime");
			String time = intent.getStringExtra("time");

			
			ChatMessage recMsg = ChatMessageCreatorHelper.createNormalMessage(jidFrom, 0, 0);
			recMsg.setContent(msg);
			
			if (!time.equals("")){
				UtcToLocal uc = new UtcToLocal();
				try {
					recMsg.setSendTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(uc.utc2Local(time, "yyyyMMdd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if (showTime.equals("Y"))
				recMsg.setShowSendTime(true);
			Message message = myHandler.obtainMessage(RECEIVE_NEW_MESSAGE, recMsg);
			message.sendToTarget();
		}
	};

	/**
	 * 收到对方状态变化的通知，把已发送的消息标记为已读
	 */
	private BroadcastReceiver createStusChangeReceiver = new BroadcastReceiver() {
		// Ignored unless the sender is the open peer.
		public void onReceive(Context context, Intent intent) {
			if (receiveUser == null || !receiveUser.equals(intent.getStringExtra("jidFrom")))
				return;
			Message message = myHandler.obtainMessage(RECEIVE_USER_STATE_CHANGED);
			message.sendToTarget();
		}
	};

	/**
	 * 收到对方开始编辑消息的通知
	 */
	private BroadcastReceiver createEditMsgReceiver = new BroadcastReceiver() {
		// Status 0, which is also the default when the extra is absent, means composing; any other
		// value is treated as talking.
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra("status", 0);
			String jidFrom = intent.getStringExtra("jidFrom");
			if (jidFrom != null)
				if (jidFrom.equals(receiveUser)) {

					if (status == 0) {
						Message message = myHandler
								.obtainMessage(MESSAGE_ISCOMPOSING);
						message.sendToTarget();
					} else {
						Message message = myHandler
								.obtainMessage(MESSAGE_TALKING);
						message.sendToTarget();
					}
				}
		}
	};

	/**
	 * 接受对方编辑停止消息的通知
	 */
	private BroadcastReceiver createEditMsgStopReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String jidFrom = intent.getStringExtra("jidFrom");
			if (jidFrom != null)
				if (jidFrom.equals(receiveUser)) {
					Message message = myHandler
							.obtainMessage(MESSAGE_OPTION_STOPED);
					message.sendToTarget();
				}
		}
	};

	/**
	 * 接受文件消息的广播
	 */
	private BroadcastReceiver createRecFileReceiver = new BroadcastReceiver() {
		// Three kinds, chosen by "whitch" and only for the open peer: handleFileNotify appends a
		// placeholder directly, handleFile posts the finished file to the handler so it merges by
		// hash, and handleFileInfo updates the size of incoming entries with that hash. A null
		// "whitch" does nothing.
		public void onReceive(Context context, Intent intent) {
			String whitch = intent.getStringExtra("whitch");
			String jidFrom = intent.getStringExtra("jidFrom");
			String fileHash = intent.getStringExtra("fileHash");
			int fileSize = intent.getIntExtra("fileSize", 0);
			String orgImagePath = intent.getStringExtra("orgImagePath");

			int type = intent.getIntExtra("msgType", 0);
			if (receiveUser == null)
				return;

			if (receiveUser.equals(jidFrom))
				if (whitch != null)
					if (whitch.equals("handleFileNotify")) {

						String showTime = intent.getStringExtra("showTime");
						String offMsgTime = intent.getStringExtra("offMsgTime");
						String packetId = intent.getStringExtra("packetId");

						// The placeholder has no content yet; it carries the packet id, the hash
						// and the intent's msgType so handleFile can find it later.
						ChatMessage recMsg = ChatMessageCreatorHelper.createNormalMessage(jidFrom, 0, type);
			recMsg.setPacketId(packetId);

			recMsg.setFileHash(fileHash);

			if (showTime != null && showTime.equals("Y"))
				recMsg.setShowSendTime(true);
			else
				recMsg.setShowSendTime(false);

			if (offMsgTime != null && !"".equals(offMsgTime)) {
			UtcToLocal uc = new UtcToLocal();
			try {
				recMsg.setSendTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(uc.utc2Local(offMsgTime, "yyyyMMdd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss")));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			}
			String msgOwner = recMsg.getOwner();
			if (msgOwner != null)
				if (msgOwner.equals(receiveUser))
						historyMessages.add(recMsg);
			chattingAdapter.notifyDataSetChanged();
			} else if (whitch.equals("handleFile")) {

				// "recordtime" arrives as a string and goes through Integer.parseInt, so a missing
				// or non-numeric value throws out of onReceive.
				long recordtime = Integer.parseInt(intent.getStringExtra("recordtime"));
				int degree = intent.getIntExtra("degree", 0);
				String path = intent.getStringExtra("localPath");
				intent.getIntExtra("type", 0);
				Log.e("receive bro new file=========:", "jid:" + jidFrom
						+ "======path:" + path);
				ChatMessage recMsg = ChatMessageCreatorHelper.createNormalMessage(jidFrom, 0, type);
			recMsg.setContent(path);
			recMsg.setRecordTime(recordtime);
			recMsg.setDegree(degree);
			recMsg.setFileHash(fileHash);
			recMsg.setStatus(5);
			recMsg.setFileSize(fileSize);
			recMsg.setEncodePath(orgImagePath);

			Message message = myHandler.obtainMessage(RECEIVE_NEW_FILE, recMsg);
			message.sendToTarget();

			Log.e("receive bro new file=========:",
					"============================" + recordtime);
		} else if (whitch.equals("handleFileInfo")){
			
			for (int i = 0; i < historyMessages.size(); i++) {
				ChatMessage historyMsg = historyMessages.get(i);
				if (historyMsg != null) {
					String historyMsgFileHash = historyMsg.getFileHash();

					if (historyMsgFileHash != null && fileHash != null){
						if (historyMsgFileHash.equals(fileHash))
							if (historyMsg.getDirection() == 0) {
								historyMsg.setFileSize(fileSize);
								historyMessages.set(i, historyMsg);
								chattingAdapter.notifyDataSetChanged();
							}
					}
				}

			}

		}
	}
	};

	/**
	 * 对发送中的文件进行处理
	 */
	private BroadcastReceiver createImageProgessReceiver = new BroadcastReceiver() {
		// Updates the first outgoing entry for jidTo whose content or encode path equals filePath
		// and whose stored progress is lower. At 100 an entry at status 0 or 5 becomes status 1
		// and takes the file hash. The stored progress only moves in steps of 5 or more, or at
		// 100: stored 40 with 43 is skipped and the loop stops; 46 is stored and redrawn.
		public void onReceive(Context context, Intent intent) {
			int progress = intent.getIntExtra("progress", 0);
			String jidTo = intent.getStringExtra("jidTo");
			String filePath = intent.getStringExtra("filePath");
			String fileHash = intent.getStringExtra("fileHash");

			for (int i = 0; i < historyMessages.size(); i++) {
				ChatMessage message = historyMessages.get(i);

				if (message != null) {
					boolean jidFlag = false;
					boolean pathFlag = false;

					if (message.getOwner() != null && message.getOwner().equals(jidTo))
						jidFlag = true;
					
					// && binds tighter than ||, so either the content or the encode path may
					// match, each with its own null check.
					if (message.getContent() != null && message.getContent().equals(filePath) || message.getEncodePath() != null && message.getEncodePath().equals(filePath)) {
						pathFlag = true;
					}
					if (jidFlag && pathFlag && message.getDirection() == 1){
						if (progress > message.getProgress()) {
							if (progress == 100 && (message.getStatus() == 0 || message.getStatus() == 5)) {
								message.setStatus(1);
								message.setFileHash(fileHash);
	
							}
							if ((progress - message.getProgress()) >= 5
								|| progress == 100) {
								message.setProgress(progress);
								historyMessages.set(i, message);
								chattingAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			}
		}
	};

	/**
	 * Posts a direction-1, type-1 message carrying the broadcast's hash and status, so
	 * SEND_MESSAGE_FINISH takes its file-hash branch; "jidFrom" must be present.
	 */
	private BroadcastReceiver createsendFileStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String jidFrom = intent.getStringExtra("jidFrom");
			String fileHash = intent.getStringExtra("fileHash");
			int msgStatus = intent.getIntExtra("msgState", 0);
			if (jidFrom.equals(receiveUser)) {
				ChatMessage msg = ChatMessageCreatorHelper.createNormalMessage(receiveUser, 1, 1);

				msg.setFileHash(fileHash);
				msg.setStatus(msgStatus);
				if (msg != null) {
					Message message = myHandler
							.obtainMessage(SEND_MESSAGE_FINISH, msg);
					message.sendToTarget();
				}
			}
		}
	};

	/**
	 * The "jidTo" extra names the peer. An encoded path is first mapped back to the entry's
	 * original content path, then the stored message is looked up by path; nothing is posted when
	 * none is found.
	 */
	private BroadcastReceiver createsendFileFailReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String jidFrom = intent.getStringExtra("jidTo");
			String filePath = intent.getStringExtra("filePath");

			ChatMessage chatMessage = MessagesReceiveService.dbHelpler
			.getMessagesByEncode(jidFrom, filePath);
			if (chatMessage != null)
				filePath = chatMessage.getContent();
			ChatMessage msg = MessagesReceiveService.dbHelpler.getMsgByPath(
					jidFrom, filePath);
			if (msg != null) {
				Message message = myHandler.obtainMessage(SEND_FAILD, msg);
				message.sendToTarget();
			}
		}
	};

	/**
	 * 接受到更新联系人信息的信息
	 */
	private BroadcastReceiver CreatUpdateContactName = new BroadcastReceiver() {
		// Handles only broadcasts with no "fromWhere" or with "handlerUserinfo" for the open peer;
		// the phone name wins over the nickname, and when both are empty the title is left
		// unchanged.
		public void onReceive(Context context, Intent intent) {
			String jid = intent.getStringExtra("jid");
			String fromWhere = intent.getStringExtra("fromWhere");
			if (fromWhere == null || fromWhere.equals("handlerUserinfo")){
				if (jid != null) {
					if (jid.equals(receiveUser)) {
						String nickName = intent.getStringExtra("nickname");
						String phoneName = intent.getStringExtra("phoneName");
						String showName = "";
						if (phoneName != null && !phoneName.equals("")) {
							showName = phoneName;
						} else if (nickName != null && !nickName.equals("")) {
							showName = nickName;
						}
						if(showName.equals("")) return;
						Message message = myHandler.obtainMessage(UPDATESHOWNAME, showName);
						message.sendToTarget();
					}
				}
			}
		}
	};
	/**
	 * Presence defaults to 5 when the extra is absent and is boxed into the handler message.
	 */
	private BroadcastReceiver createPreChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String jid = intent.getStringExtra("jid");
			int presence = intent.getIntExtra("presence", 5);
			if (receiveUser != null)
				if (receiveUser.equals(jid)) {
					Message message = myHandler.obtainMessage(PRESENCECHANGE, presence);
					message.sendToTarget();
				}
		}
	};
	/**
	 * Only sessions whose jid has no "@" are changed. Entries whose invitor jid equals the sender
	 * are refreshed in place with state 0; if none matched, a new incoming message owned by the
	 * server name is appended. The adapter is notified in every case.
	 */
	private BroadcastReceiver createInvitionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String jid = intent.getStringExtra("jid");
			String nickName = intent.getStringExtra("nickName");
			String msg ="";
			msg = intent.getStringExtra("msg");
			if (receiveUser != null)
				if (!receiveUser.contains("@")) {
					boolean ishave = false;
					for (int i = 0; i < historyMessages.size(); i++) {
						ChatMessage historyMsg = historyMessages.get(i);
						if (historyMsg != null) {
							String userJid = historyMsg.getOwner();
							String inviteJid = historyMsg.getInvitorJid();
							if (userJid != null && !userJid.contains("@") && inviteJid != null){
								if (inviteJid.equals(jid)) {
									historyMsg.setInvitorJid(jid);
									historyMsg.setInviteNikName(nickName);
									historyMsg.setContent(msg);
									historyMsg.setInvitionState(0);
									historyMessages.set(i, historyMsg);
									ishave = true;
								}
						}
					}
				}
				
				if(!ishave){
					String serviceJId = MessagesReceiveService.getserverName();
					ChatMessage recMsg = ChatMessageCreatorHelper.createNormalMessage(serviceJId, 0, 0);
					recMsg.setContent(msg);
					recMsg.setInvitorJid(jid);
					recMsg.setInviteNikName(nickName);
					historyMessages.add(recMsg);
				}
			}
			
			chattingAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * which defaults to 0 when absent.
	 */
	private BroadcastReceiver createAcceptInvition = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int which = intent.getIntExtra("which", 0);
			String jid = intent.getStringExtra("jid");
			if (which == 2) { // 已经注册的
				if (receiveUser != null)
					if (!receiveUser.contains("@")) {
						for (int i = 0; i < historyMessages.size(); i++) {
							ChatMessage historyMsg = historyMessages.get(i);
							if (historyMsg != null) {
								String userJid = historyMsg.getOwner();
								String inviteJid = historyMsg.getInvitorJid();
								if (userJid != null && !userJid.contains("@") && inviteJid != null)
									if (inviteJid.equals(jid)) {
										if (pDialog != null)
											pDialog.dismiss();
										// Each matching invitation entry moves to state 1, and the
										// progress dialog from showDialog is closed.
										historyMsg.setInvitionState(1);
										historyMessages.set(i, historyMsg);
									}
							}
						}
					}
			}

			chattingAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * 注册各个广播接收器，读取会话参数并通知服务端进入聊天
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerRecMessageReceiver(this);
		registerStusChangeReceiver(this);
		registerEditMsgReceiver(this);
		registerEditMsgStopReceiver(this);
		registerRecFileReceiver(this);
		imageProgessReceiver(this);
		sendFileStateReceiver(this);
		sendFileFailReceiver(this);
		preChangeReceiver(this);
		regUpdateContactName(this);
		regInvitionReceiver(this);
		regAcceptInvition(this);
		regAddboddyTimeout(this);
		sendMsgStateReceiver(this);
		regReveiveFileFailReceiver(this);
		registerReceiverBibrateMsgReceiver(this);
		
		// The peer jid and the display names come from the intent that started this screen.
		receiveUser = getIntent().getStringExtra("user");
		userName = getIntent().getStringExtra("userName");
		String name = getIntent().getStringExtra("name");
		String phonename = getIntent().getStringExtra("PhoneName");
		String nickname = getIntent().getStringExtra("NickName");
		String isshownumber = getIntent().getStringExtra("IsShowNum");
		
		ImageView dial_view = (ImageView) findViewById(R.id.chatting_dial);
		dial_view.setVisibility(View.VISIBLE);
		dial_view.setOnClickListener(this);
		application = (MyApplication) getApplication();
		myListView  = (MyListView) findViewById(R.id.chatting_history_mylv);
		myListView.setVisibility(View.GONE);
		
		// Jids without "@", and the one fixed jid named here, get a fixed title string and no dial
		// icon, so the dial button only appears for jids that contain "@".
		if (receiveUser != null && !receiveUser.contains("@") || receiveUser.equals("13012341234@")) {
			if (receiveUser.equals("13012341234@")) {
				userName = getString(R.string.weicall_stock_send);
			}else{
				userName = getString(R.string.app_weiliao_assistant);
			}
			dial_view.setVisibility(View.GONE);
		}else{
			// With no phone name or nickname, an 11-character name and IsShowNum equal to 0, the
			// middle digits are hidden: "12345678901" becomes "123****8901". IsShowNum is parsed
			// last, so it is only read when the other tests pass.
			if ((phonename == null || phonename != null && phonename.equals(""))&&(nickname == null || nickname != null && nickname.equals(""))&&(name != null && !name.equals("")&&name.length() == 11&& Integer.valueOf(isshownumber)==0)) {
				userName = name.substring(0, 3)+"****"+name.substring(7, 11);
			}
		}
		
		if (receiveUser != null)
			if (receiveUser.contains("@")) {

				// Creates the service's database helper here when it doesn't exist yet, then
				// resets this peer's unread count to 0.
				if (MessagesReceiveService.dbHelpler == null) {
					MessagesReceiveService.dbHelpler = new DBPersistentHelper(ChattingUI.this, MessagesReceiveService.lognName);
				}
				if(MessagesReceiveService.dbHelpler!=null)
					MessagesReceiveService.dbHelpler.updateUnReadMessageCountByUserJID(receiveUser, 0);
			}
		
		// chattingJid names the open conversation until onDestroy sets it to "". State 3 is sent
		// on entry and state 4 on leaving, and a return of 12 triggers a new login.
		MessagesReceiveService.chattingJid = receiveUser;
		MessagesReceiveService.isResetCount = true;
		int packetId = MessagesReceiveService.jni.sendMessageState(receiveUser, 3, null);
		if(packetId == 12) MessagesReceiveService.loginServer(this, false);
		
		presenceChanged();
		
	}

	//改变在线状态显示
	public void presenceChanged() {
		// Hides the status view and sets the title size to 18 when the stored state is 0; no
		// branch shows the view again.
		if (chattingStatus != null) {
			if (MessagesReceiveService.dbHelpler.quryContactState(receiveUser) == 0) {
				chattingStatus.setVisibility(View.GONE);
				chttingName.setTextSize(18);
			}
		}
	}

	
	//获取消息记录
	protected List<ChatMessage> getChactMsg() {
		return MessagesReceiveService.dbHelpler.getMessagesByUser(receiveUser);
	}
	
	@Override
	protected void onStart() {
		// History is reloaded and a new adapter is built on every start, so returning to this
		// screen shows rows stored in the meantime.
		super.onStart();
		historyMessages = getChactMsg();
		Log.i(TAG, "historyMessage size=" + historyMessages.size());

		if (MessagesReceiveService.nowPage == MessagesReceiveService.contactListUIPage) {
			MessagesReceiveService.contactListSort = false;
		}
		Log.i(TAG, "MessagesReceiveService.Order  "
				+ MessagesReceiveService.contactListSort);
		
		 
		textEditor = (EditText) findViewById(R.id.text_editor);
		// Removing before adding keeps repeated onStart calls from attaching the watcher twice.
		textEditor.removeTextChangedListener(textWatcher);
		textEditor.addTextChangedListener(textWatcher);
		chttingName.setText(userName);
		chattingAdapter = new ChattingAdapter(ChattingUI.this, historyMessages, receiveUser, funWindow);

		getMessageHistoryLv().setAdapter(chattingAdapter);
		updateServerShow();
	}
	/**
	 * For system sessions, a background thread counts entries on a snapshot copy that have a
	 * non-empty invitor jid and state 0, then stores the count as the unread count and the
	 * server's recent-message count. Two pending invitations among three entries give 2. The count
	 * is written for the owner of the last entry, or "" when the list is empty.
	 */
	public void updateServerShow()
	{
		if (receiveUser != null && CheckSysMsg.isSystemMsg(receiveUser) == true) {//微聊消息清除更新
			final List<ChatMessage> snapshot = new ArrayList<ChatMessage>(historyMessages);
			new Thread() {
				public void run() {
					int invitionCont = 0;
					String invitionJid = null;
					int invitionState = 0;
					String serviceJId = "";
					for (int i = 0; i < snapshot.size(); i++) {
						ChatMessage chatMessage = snapshot.get(i);
						serviceJId = chatMessage.getOwner();
						if (chatMessage != null){
							invitionJid = chatMessage.getInvitorJid();
							invitionState = chatMessage.getInvitionState();
						}
						if (invitionJid != null && !invitionJid.equals("")
								&& invitionState == 0) {
							invitionCont++;
							invitionJid = null;
						}
					}
					MessagesReceiveService.dbHelpler
							.updateUnReadMessageCountByUserJID(serviceJId,
									invitionCont);
					MessagesReceiveService.updateSerRecentMsg(serviceJId,
							invitionCont);
				}
			}.start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Scrolls to the last row; with an empty adapter the selection index is -1.
		getMessageHistoryLv().setSelection(getMessageHistoryLv().getAdapter().getCount() - 1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the saved current entity whenever the screen leaves the foreground.
		SPSetting spSetting = getSetting();
		if (spSetting != null)
			spSetting.saveCurrentEntity(null);
	}

	@Override
	protected void onDestroy() {
		// Each of the sixteen receivers registered in onCreate is unregistered here.
		super.onDestroy();
		unregisterRecMessageReceiver(this);
		unregisterStusChangeReceiver(this);
		unregisterEditMsgReceiver(this);
		unregisterEditMsgStopReceiver(this);
		unregisterRecFileReceiver(this);
		unregisterImageProgessReceiver(this);
		unregsendFileStateReceiver(this);
		unregsendFileFailReceiver(this);
		unregPreChangeReceiver(this);
		unregUpdateContactName(this);
		unregInvitionReceiver(this);
		unregAcceptInvition(this);
		unregAddboddyTimeout(this);
		unregsendMsgStateReceiver(this);
		unregReveiveFileFailReceiver(this);
		unregisterBibrateMsgReceiver(this);
		// State 4 tells the server the chat was left, and the cleared chattingJid means the
		// service no longer treats this peer as open.
		MessagesReceiveService.jni.sendMessageState(receiveUser, 4, null);
		MessagesReceiveService.chattingJid = "";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Log.i(TAG, "config changed...");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chatting_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * On confirmation, the peer's stored messages are deleted and the list is reduced to one
	 * placeholder entry with packet id "-1". The unread count goes to 0 and the recent-contact
	 * text to "".
	 */
	public void clearChatTip() {

		Dialog dialog = DialogShowingHelper.createDialog(
				ChattingUI.this,
				getString(R.string.app_tip),
				getString(R.string.app_confirm_delete_conversation),
				getString(R.string.app_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MessagesReceiveService.dbHelpler.deleteMessageByContact(receiveUser);

						historyMessages.clear();
						ChatMessage nullMsg = new ChatMessage();
						nullMsg.setPacketId("-1");
						historyMessages.add(nullMsg);
						
						MessagesReceiveService.dbHelpler.updateUnReadMessageCountByUserJID(receiveUser, 0);
						MessagesReceiveService.dbHelpler.updateUserRecentContact(receiveUser, new Date(), "");
						chattingAdapter.notifyDataSetChanged();
					}
				}, getString(R.string.app_cancel), null);

		dialog.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.chatting_clear_session:
			clearChatTip();
			break;
		case R.id.chatting_create_chat_group:
			startChooseContactListUI();
			 break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * The current peer is passed as the first participant of a new room, and this activity is
	 * pushed onto ScreenManager before the picker starts.
	 */
	private void startChooseContactListUI()
	{
		Intent intent = new Intent(ChattingUI.this, InviteContactListUI.class);

		ArrayList<String> participants = new ArrayList<String>();
		participants.add(receiveUser);
		intent.putExtra("participants", participants);
		intent.putExtra("IsCreateRoom", true);

		ScreenManager.getScreenManager().pushActivity(this);
		startActivity(intent);

	}

	protected String getCurrentTitle() {
		return receiveUser;
	}

	/**
	 * Same rule as the handler's show-time check: true when no time has been shown yet, or when
	 * the gap from the last shown time exceeds 180 000 ms.
	 */
	public boolean isShowTime(ChatMessage message) {
		long lastShowTime = MessagesReceiveService.dbHelpler.getLastShowTime(message.getOwner());
		if (lastShowTime == 0)
			return true;
		else
		if (message.getSendTime().getTime() - lastShowTime > 180 * 1000)
			return true;
		else
			return false;

	}

	/**
	 * Called in two phases. With encode "" the message is timestamped, stored and posted as
	 * SENDING_FILE_MESSAGE; with a non-empty encode the encoded path is recorded on the stored row
	 * and on list entries whose content equals fileName. Type 1 sends fileName at once, while
	 * other types send only the encoded path in the second phase.
	 */
	@Override
	public void sendFile(String fileName, String encode, int type, long recordtime, String msgID, String fileHash, int degree) {

		if (fileHash == null)
			fileHash = "";

		messageHistoryLv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		ChatMessage msg = ChatMessageCreatorHelper.createNormalMessage(receiveUser, 1, type);
		msg.setContent(fileName);
		msg.setRecordTime(recordtime);
		msg.setDegree(degree);
		// The list entry starts with an empty hash; the given hash goes only to jni.sendFile, and
		// the progress receiver stores it on the entry at 100 percent.
		msg.setFileHash("");

		if (!msgID.equals("-1")) {
			msg.setPacketId(msgID);
			sendMsgAgain = true;
		}
		// A voice resend reuses the packet id saved by the SENDING_FILE_MESSAGE case, so the
		// encoded message replaces the original entry.
		if (type == 2 && !voicePacketId.equals("")) {
			msg.setPacketId(voicePacketId);
			voicePacketId = "";
		}
		if (encode .equals("")) {
			msg.setShowSendTime(isShowTime(msg));
			MessagesReceiveService.dbHelpler.addHistoryMessage(msg);
			Message message = myHandler
					.obtainMessage(SENDING_FILE_MESSAGE, msg);
			message.sendToTarget();

		} else {

			MessagesReceiveService.dbHelpler.updateRecodeMsg(fileName, encode);
			for (int i = 0; i < historyMessages.size(); i++) {
				ChatMessage chatMessage = historyMessages.get(i);
				if (chatMessage != null) {
					if (fileName != null)
						if (fileName.equals(chatMessage.getContent())) {
							chatMessage.setEncodePath(encode);
							historyMessages.set(i, chatMessage);
						}
				}
			}
		}
		// Stays -1 when nothing is sent: a first-phase voice call (type 2, encode "") skips both
		// sends, and the failure branch below needs type 1 or an encoded type 2, so no failure is
		// posted.
		int sendState = -1;
		try {
			if (type == 1) {

				sendState = MessagesReceiveService.jni.sendFile(receiveUser, fileName, type, fileHash);

			} else if (!encode.equals("")) {

				sendState = MessagesReceiveService.jni.sendFile(receiveUser, encode, type, fileHash);

			}
			if (sendState != 0) {
				
				if(sendState == 12)//返回12时重新登录
				  MessagesReceiveService.loginServer(this, false);
				
				// For voice, the stored row is reread by path so the failure matches the saved
				// entry instead of the new message object.
				if (type == 1 || (type == 2 && !encode.equals(""))) {
				if (type == 2)
					msg = MessagesReceiveService.dbHelpler.getMsgByPath(	receiveUser, fileName);
				Message message = myHandler
						.obtainMessage(SEND_FAILD, msg);
				message.sendToTarget();
				}
			}

		} catch (Exception e) {

			if (type == 2)
				msg = MessagesReceiveService.dbHelpler.getMsgByPath(receiveUser,
						fileName);
			Message message = myHandler.obtainMessage(SEND_FAILD, msg);
			message.sendToTarget();
		}
	}

	/**
	 * Vibrates are limited to one per 120 000 ms: a last send at t and a new one at t+90 s gives
	 * 90 000, so a toast is shown and nothing is sent. That path leaves messageId at -1, so
	 * SEND_FAILD is posted for it as well. For the server-name peer, messageId is 0 and nothing is
	 * posted.
	 */
	@Override
	public void sendVibrate(String msgId, String message) {
		long date = MessagesReceiveService.dbHelpler.getSendTimeByType(receiveUser);
		messageHistoryLv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		ChatMessage msg = ChatMessageCreatorHelper.createNormalMessage(receiveUser, 1, 6);
		msg.setContent(message);
		if (!msgId.equals("-1")) {
			sendMsgAgain = true;
			msg.setPacketId(msgId);
		}
		try {
			int messageId = -1;
			if(!receiveUser.equals(MessagesReceiveService.getserverName())){
				if(((msg.getSendTime().getTime() - date) < 120*1000) && date != 0){
					Toast.makeText(this, getString(R.string.send_message_vibatred_short), Toast.LENGTH_SHORT).show();
				} else {
			 messageId = MessagesReceiveService.jni.vibrate(receiveUser);
			Message messages = myHandler.obtainMessage(SEND_VIBATER_MESSAGE, msg);
			messages.sendToTarget();
			}
		}else{
			messageId = 0;
		}
		if (messageId == 12) {// 返回12时重新登录
			MessagesReceiveService.loginServer(this, false);
		}
		if (messageId != 0) {
			Message sendVibaterPacket = myHandler.obtainMessage(SEND_FAILD, msg);
			sendVibaterPacket.sendToTarget();
		}
		} catch (Exception e) {
			Message sendVibaterPacket = myHandler.obtainMessage(SEND_FAILD, msg);
			sendVibaterPacket.sendToTarget();
		}
	}
	
	/**
	 * Falls back to the intent extra when called before onCreate has copied it into receiveUser.
	 */
	@Override
	protected String getEntityName() {
		if(receiveUser == null)
			return getIntent().getStringExtra("user");			
		return receiveUser;
	}

	/*
	 * 发送文本消息：先交给handler加入列表，再通过jni发送，失败时标记为发送失败
	 */
	@Override
	protected void sendMessageAsync(final String message, String msgId) {
		// READY_SEND_MESSAGE is posted before sending, and the handler runs messages in order, so
		// the entry exists at status 0 when SEND_FAILD looks for it by content. For the
		// server-name peer nothing is sent and messageId stays 0, so no failure is posted.
		messageHistoryLv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		ChatMessage msg = ChatMessageCreatorHelper.createNormalMessage(receiveUser, 1, 0);
		msg.setContent(message);
		if (!msgId.equals("-1")) {
			sendMsgAgain = true;
			msg.setPacketId(msgId);
		}
		//发送前先把消息加入列表
		Message message2 = myHandler.obtainMessage(READY_SEND_MESSAGE, msg);
		message2.sendToTarget();
		
		try {
			int messageId = 0;
			if(!receiveUser.equals(MessagesReceiveService.getserverName())){
				 messageId = MessagesReceiveService.jni.sendMessage(receiveUser, message);
			}

			if (messageId == 12) {// 返回12时重新登录
				MessagesReceiveService.loginServer(this, false);
			}
			if (messageId != 0) {
				Message message3 = myHandler.obtainMessage(SEND_FAILD, msg);
				message3.sendToTarget();
			}
		}catch (Exception e) {
			Message message4 = myHandler.obtainMessage(SEND_FAILD, msg);
			message4.sendToTarget();
		}
	}

	/**
	 * Lets ChattingActivity clear or set the typing flag, which controls whether the watcher
	 * starts a new state thread.
	 */
	@Override
	protected void setStateEditSent(boolean stateIsEdit) {
		stateEditSent = stateIsEdit;
	}

	/**
	 * All registrations go through the service's registerAppReceiver.
	 */
	private void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		MessagesReceiveService.registerAppReceiver(context, receiver, filter);
	}

	/**
	 * Each registration catches and logs its own exception, so one failure doesn't stop onCreate
	 * from registering the rest.
	 */
	private void registerRecMessageReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.receivenewmsg");
			registerAppReceiver(context, createRecMsgReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterRecMessageReceiver(Context context) {
		context.unregisterReceiver(createRecMsgReceiver);
	}

	private void registerStusChangeReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.receivestatuschange");
			registerAppReceiver(context, createStusChangeReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterStusChangeReceiver(Context context) {
		context.unregisterReceiver(createStusChangeReceiver);
	}

	private void registerEditMsgReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.receivestatuseditmsg");
			registerAppReceiver(context, createEditMsgReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterEditMsgReceiver(Context context) {
		context.unregisterReceiver(createEditMsgReceiver);
	}

	private void registerEditMsgStopReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.receivestatuseditmsgStop");
			registerAppReceiver(context, createEditMsgStopReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterEditMsgStopReceiver(Context context) {
		context.unregisterReceiver(createEditMsgStopReceiver);
	}

	private void registerRecFileReceiver(Context context) {
		try {
			Log.e("receive bro new file=========:", "reg began");
			Log.e(TAG, "eceive bro reg");
			IntentFilter filter = new IntentFilter(
					"com.blaze.receivenewfile");
			registerAppReceiver(context, createRecFileReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterRecFileReceiver(Context context) {
		context.unregisterReceiver(createRecFileReceiver);
	}

	/**
	 * Listens for upload progress broadcasts that drive the progress receiver.
	 */
	private void imageProgessReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("sendImageProgress");
			registerAppReceiver(context, createImageProgessReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterImageProgessReceiver(Context context) {
		context.unregisterReceiver(createImageProgessReceiver);
	}

	private void sendFileStateReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.havereceivefile");
			registerAppReceiver(context, createsendFileStateReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregsendFileStateReceiver(Context context) {
		context.unregisterReceiver(createsendFileStateReceiver);
	}

	/**
	 * Listens for file send failures, handled by the receiver that resolves the stored message by
	 * path.
	 */
	private void sendFileFailReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("sendFileFail");
			registerAppReceiver(context, createsendFileFailReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregsendFileFailReceiver(Context context) {
		context.unregisterReceiver(createsendFileFailReceiver);
	}
	private void regUpdateContactName(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.receivecontactchange");
			registerAppReceiver(context, CreatUpdateContactName, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregUpdateContactName(Context context) {
		context.unregisterReceiver(CreatUpdateContactName);
	}
	private void preChangeReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("presence_changed");
			registerAppReceiver(context, createPreChangeReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregPreChangeReceiver(Context context) {
		context.unregisterReceiver(createPreChangeReceiver);
	}

	private void regInvitionReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receiveinvition");
			registerAppReceiver(context, createInvitionReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregInvitionReceiver(Context context) {
		context.unregisterReceiver(createInvitionReceiver);
	}

	private void regAcceptInvition(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receivehavereg");
			registerAppReceiver(context, createAcceptInvition, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregAcceptInvition(Context context) {
		context.unregisterReceiver(createAcceptInvition);
	}

	/**
	 * Timeout broadcast only closes the progress dialog.
	 */
	private void regAddboddyTimeout(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.addboddyTimeout");
			registerAppReceiver(context, createAddboddyTimeout, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregAddboddyTimeout(Context context) {
		context.unregisterReceiver(createAddboddyTimeout);
	}
	private void sendMsgStateReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.sendMessageResult");
			registerAppReceiver(context, createsendMsgStateReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregsendMsgStateReceiver(Context context) {
		context.unregisterReceiver(createsendMsgStateReceiver);
	}
	private BroadcastReceiver createAddboddyTimeout = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (pDialog != null)
				pDialog.dismiss();
		}
	};
	/**
	 * "jidTo" and "sendMsgResult" must be present, since equals is called on them. "resultSucces"
	 * posts SEND_MESSAGE_FINISH and any other value posts SEND_FAILD; in both cases the handler
	 * matches the entry by content among entries still at status 0.
	 */
	private BroadcastReceiver createsendMsgStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			
				String jidTo = intent.getStringExtra("jidTo");
				if(jidTo.equals(receiveUser)){
					String msgContent = intent.getStringExtra("message");
					int msgStatus =intent.getIntExtra("msgStatus",0);
					String sendMsgResult = intent.getStringExtra("sendMsgResult");//发送消息的结果，区分成功消息和失败消息
					ChatMessage msg = ChatMessageCreatorHelper.createNormalMessage(receiveUser, 1, 0);
					msg.setStatus(msgStatus);
					msg.setContent(msgContent);
					
					if(sendMsgResult.equals("resultSucces")){
						Message message = myHandler.obtainMessage(SEND_MESSAGE_FINISH, msg);
						message.sendToTarget();
					}
					else {
						Message message = myHandler.obtainMessage(SEND_FAILD, msg);
						message.sendToTarget();
						 
					}
					
				}
		}
	};
		
	private void regReveiveFileFailReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receiveFileError");
			registerAppReceiver(context, createReveiveFileFailReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregReveiveFileFailReceiver(Context context) {
		context.unregisterReceiver(createReveiveFileFailReceiver);
	}

	/**
	 * For the open peer, incoming entries (direction 0) with the broadcast's hash get status 4 for
	 * handleRecvFileFailed and status 6 for handleRecvFileAbort; "fromWhere" must be present.
	 */
	private BroadcastReceiver createReveiveFileFailReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String jidFrom = intent.getStringExtra("jidFrom");
			String fileHash = intent.getStringExtra("fileHash");
			String fromWhere = intent.getStringExtra("fromWhere");
			if(fromWhere.equals("handleRecvFileFailed")){
				if(receiveUser != null)
					if(receiveUser.equals(jidFrom)){
						for (int i = 0; i < historyMessages.size(); i++) {
							ChatMessage historyMsg = historyMessages.get(i);
							if (historyMsg != null) {
								String historyMsgFileHash = historyMsg.getFileHash();
								
								int fileDirection = historyMsg.getDirection();
								if (historyMsgFileHash != null) {
									if (historyMsgFileHash.equals(fileHash)) {
										if(fileDirection == 0){
											historyMsg.setStatus(4);
											historyMessages.set(i, historyMsg);
											chattingAdapter.notifyDataSetChanged();
										}
									}
								}
							}
						}
					}
			}else if(fromWhere.equals("handleRecvFileAbort")){
				if(receiveUser != null)
					if(receiveUser.equals(jidFrom)){
						for (int i = 0; i < historyMessages.size(); i++) {
							ChatMessage historyMsg = historyMessages.get(i);
							if (historyMsg != null) {
								String historyMsgFileHash = historyMsg.getFileHash();
								
								int fileDirection = historyMsg.getDirection();
								if (historyMsgFileHash != null) {
									if (historyMsgFileHash.equals(fileHash)) {
										if(fileDirection == 0){
											historyMsg.setStatus(6);
											historyMessages.set(i, historyMsg);
											chattingAdapter.notifyDataSetChanged();
										}
									}
								}
							}
						}
					}
			}
		}
	};
	
	private void registerReceiverBibrateMsgReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receive_vibrate");
			registerAppReceiver(context, createBibrateMsgReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void unregisterBibrateMsgReceiver(Context context) {
		context.unregisterReceiver(createBibrateMsgReceiver);
	}
	private BroadcastReceiver createBibrateMsgReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("jidFrom");
		}
	};
	
	/**
	 * The indeterminate, cancelable dialog is kept in pDialog so the timeout or
	 * accepted-invitation broadcast can close it.
	 */
	public void showDialog()
	{
		pDialog = ProgressDialog.show(ChattingUI.this, null,
				getString(R.string.app_update_contact_to_server), true, true);
	}
	
	/**
	 * State 1 is sent here and state 2 by sendStopTalkingState; the typing thread uses 0 and 2,
	 * and 12 from either send triggers a new login.
	 */
	@Override
	protected void sendTalkingState() {
		int messageId = MessagesReceiveService.jni.sendMessageState(receiveUser, 1, null);
		if(messageId == 12)//返回12时重新登录
			 MessagesReceiveService.loginServer(this, false);
	}

	@Override
	protected void sendStopTalkingState() {
		int messageId = MessagesReceiveService.jni.sendMessageState(receiveUser, 2, null);
		if(messageId == 12)//返回12时重新登录
			 MessagesReceiveService.loginServer(this, false);
	}

	/***
	 * 点击Dial图标启动 拨号界面
	 */
	private void startWeiCallDialActivity(String userJID) {
		if (MessagesReceiveService.isOnline) {
			LocalIpAddress address = new LocalIpAddress();
			String ip = address.getLocalIpAddress();
			String number = userJID.substring(0, userJID.indexOf("@"));
			String reJid = userJID + "/wl";
			MessagesReceiveService.jni.sendAudioRequest(reJid, 8000, 1, ip);
			
			Intent intent = new Intent(this, WeiCall_DialInterface.class);
			intent.putExtra("diall_num", number);
			startActivity(intent);
			application.setDIAL_TAG(true); //全局变量，传递拨打标识
			application.setDial_Jid(userJID);
		} else {
			// 0 is Toast.LENGTH_SHORT.
			Toast.makeText(this,getString(R.string.app_offline_not_play), 0).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chatting_dial:
			// Dialing starts only when the peer has a stored contact row.
			Contact contact = MessagesReceiveService.dbHelpler.findContact(receiveUser);
			if(contact != null){
			startWeiCallDialActivity(receiveUser);
			}
			break;
		}
	}
	
	/**
	 * Keeps its own copy of the peer jid from construction; a matching state change posts
	 * RECEIVE_USER_STATE_CHANGED with the state boxed as an Integer.
	 */
	final class MyStateListener implements ContactStateList.ContactStateChangedListener{

		private String receiveUser;
		MyStateListener(String receiveUser){
			this.receiveUser = receiveUser;
		}
		@Override
		public void onContactStateChanged(String userJID, int state) {
			Log.i(TAG, "userjid="+userJID+" receive user="+receiveUser+" state="+state);
			Log.i(TAG, "userJID="+userJID+" receive user="+receiveUser+" equal?"+userJID.equals(receiveUser));
			if(userJID != null)
				if(userJID.equals(receiveUser))
				{
					Message message = myHandler.obtainMessage(RECEIVE_USER_STATE_CHANGED, new Integer(state));
					message.sendToTarget();
				}
		}
		
	}
}
