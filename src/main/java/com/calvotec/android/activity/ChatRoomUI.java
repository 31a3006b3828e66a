/*
 * Runs a group chat room screen on top of ChattingActivity in one of two modes picked by the
 * "gallerystatu" extra: a joined location room with a member gallery and pull-to-refresh server
 * history, or a saved room whose messages are loaded from the local database. Every message shown
 * lives in historyMessages, the one list behind ChattingAdapter; live messages from the
 * ChatGroupClient listener are appended to it and history pages are prepended. Broadcasts
 * registered in onCreate report file progress, send failures, member lists, contact changes, title
 * changes, history paging state and server time, and onDestroy unregisters them. Receivers that
 * need UI work post codes to myHandler, which handles gallery refresh, join completion, reconnects
 * and title updates. History paging depends on serverTime and findHistoryIndex, which only
 * broadcasts update, and stops on the morehistory and queriedLastMsg flags.
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.ChatRoomGalleryAdapter;
import com.calvotec.android.adapter.ChattingAdapter;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.ChatRoom;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.domain.WLChatRoom;
import com.calvotec.android.gallery.MyAdapterView;
import com.calvotec.android.gallery.MyGallery;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.groupchat.ChatGroupClient;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.InputDisappear;
import com.calvotec.android.util.IsCompleteOfSelfInfo;
import com.calvotec.android.util.KeyboardLayout;
import com.calvotec.android.util.MyListView;
import com.calvotec.android.util.ScreenManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fills in the entity-specific hooks of ChattingActivity (send text, send file, entity name) for a
 * multi-user room addressed by roomName.
 */
public class ChatRoomUI extends ChattingActivity {
	protected static final String TAG = "ChatRoomUI";
	/**
	 * Public message code for myHandler; createTitleChangeReceiver posts it when the member count
	 * changes.
	 */
	public static final int TITLECHANGED = 1000;
	private static final int UPDATA_GALLERY_DATA = 1001;
	private static final int ADD_CHATROOM_SUCCED_NOTIFY = 1002;
	private static final int FIND_HISTORY_MESSAGE_SUCC = 1003;
	private static final int DISCONNECT_LOGIN = 1004;
	private static final int NOT_MORE_HISTORY = 1005;
	private static final int UPDATE_PREGRESS = 1006;
	private static final int UPDATE_GALLERY_TITLE = 1007;
	private LinearLayout progressLinearLayout;
	/**
	 * Previous message passed through addHistoryMessage, used to decide whether the next one shows
	 * its send time.
	 */
	private ChatMessage lastMessage;
	/**
	 * Backing list of the adapter: live messages go to the end, history pages are inserted at
	 * index 0, so the oldest is first.
	 */
	private List<ChatMessage> historyMessages = new ArrayList<ChatMessage>();
	// 聊天adapter
	private ChattingAdapter adapter;
	private MyApplication application;
	public EditText textEditor;

	private Button SwitchView;
	private ListView messageHistoryLv;
	private MyListView myListView;
	private WLChatRoom wlChatRoom;

	/**
	 * True for a joined location room with a gallery and MyListView; false for a saved room shown
	 * in the plain ListView.
	 */
	private boolean galleryStatu;
	public SPSetting spSetting;
	private UserInfo userInfo;
	private String roomName;
	private ChatGroupClient client;
	private LinearLayout linearLayoutBg;
	public KeyboardLayout mainView;

	/**
	 * Member count from the database minus one, used in the title and passed to the invite screen.
	 */
	private int mucMembersNum = 0;
	private ImageView InviteContactIcon;
	private String chatRoomScreen;
	/**
	 * Room name confirmed by the join broadcast; the back button and back key leave this room, not
	 * the intent address.
	 */
	private String tempRoomName;
	private ChatRoom cr;
	private MyGallery gallery;
	private ChatRoomGalleryAdapter galleryAdapter;
	private TextView showProgressName;
	/**
	 * Contacts shown in the member gallery; getMenbers rebuilds it and createContactInfo edits
	 * entries in place.
	 */
	private List<Contact> contactsAdapter = new ArrayList<Contact>();
	String userinfojid;
	/**
	 * After booleanConterShow this is true exactly when this screen requested a join and
	 * registered AddChatRoomSucced, so it decides both leaving the room on back and unregistering
	 * that receiver in onDestroy.
	 */
	private boolean isBackBoolean;

	private boolean showCityBoolean = false;

	private String tempProvice = "";
	private String tempcity = "";

	/**
	 * Page number for getMUCRoomHistoryMessage, which asks for pages of 5; only the history
	 * broadcast advances it, so a refresh before that broadcast asks for the same page again.
	 */
	private int findHistoryIndex = 0;
	/**
	 * Refresh stops querying only when morehistory is false and queriedLastMsg is true; both come
	 * from the history broadcast.
	 */
	private boolean morehistory = true;
	private boolean queriedLastMsg = false;
	/**
	 * Time anchor for history queries, empty until the server-time broadcast fills it.
	 */
	private String serverTime = "";
	/**
	 * From the "query_tag" extra: loads the first history page in onCreate and keeps the
	 * application chat room tag unchanged.
	 */
	private boolean TAG_QUREY = false;

	/**
	 * Receivers and background threads post codes here so that views and the adapter are only
	 * touched from the handler.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATA_GALLERY_DATA:
				setGallery();
				galleryAdapter.notifyDataSetChanged();
				break;
			case ADD_CHATROOM_SUCCED_NOTIFY:
				// The joined name replaces roomName, so later sends, history queries, title
				// lookups and the leave action all use it.
				roomName = (String) msg.obj;
				// 进入房间即设置房间为当前房间
				if (spSetting != null) {
					spSetting.saveCurrentEntity(roomName);
				}

				tempRoomName = roomName;
				progressLinearLayout.setVisibility(View.GONE);
				// Only gallery mode asks for the member list and shows the gallery strip after a
				// join.
				if (galleryStatu) {
					MessagesReceiveService.jni.queryMUCRoomMembers(roomName);
					updateTitle();
					linearLayoutBg.setVisibility(View.VISIBLE);
				}
				break;
			case FIND_HISTORY_MESSAGE_SUCC:
				ChatMessage chatMessage = (ChatMessage) msg.obj;
				// Older message goes on top of the list, matching the history order of
				// addHistoryMessage.
				historyMessages.add(0, chatMessage);
				adapter.notifyDataSetChanged();
				break;
			case DISCONNECT_LOGIN:
				// A history query returned error code 12: log in again, tell the user and stop the
				// refresh spinner.
				MessagesReceiveService.loginServer(ChatRoomUI.this, false);
				Toast.makeText(ChatRoomUI.this,
						getString(R.string.fmt_iap_err), Toast.LENGTH_SHORT)
						.show();
				myListView.onRefreshComplete();
				break;
			case NOT_MORE_HISTORY:
				myListView.onRefreshComplete();
				Toast.makeText(ChatRoomUI.this,
						getString(R.string.notmore_history_message),
						Toast.LENGTH_SHORT).show();
				break;
			case TITLECHANGED:
				updateTitle();
				// Title is rebuilt from the database and members are queried again so the gallery
				// follows the new count.
				MessagesReceiveService.jni.queryMUCRoomMembers(roomName);
				adapter.notifyDataSetChanged();
				break;

			}

		};
	};

	/**
	 * Stays 0 until the first invite screen launch, so userinfojid joins the participant list only
	 * that first time.
	 */
	int addSelf = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView title = (TextView) this
				.findViewById(R.id.chatting_contact_name);
		title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		this.findViewById(R.id.chatting_dial).setVisibility(View.GONE);
		linearLayoutBg = (LinearLayout) findViewById(R.id.chatting_linear);
		// All mode flags and the room address come from the launching intent; booleanConterShow
		// reads "provice" and "city" later.
		galleryStatu = getIntent().getBooleanExtra("gallerystatu", false);
		userinfojid = getIntent().getStringExtra("userinfojid");
		roomName = getIntent().getStringExtra("address");
		chatRoomScreen = getIntent().getStringExtra("screenName");
		showCityBoolean = getIntent().getBooleanExtra("show_view", false);
		isBackBoolean = getIntent().getBooleanExtra("isback", false);
		TAG_QUREY = getIntent().getBooleanExtra("query_tag", false);

		gallery = (MyGallery) findViewById(R.id.chatting_gallery);
		linearLayoutBg = (LinearLayout) findViewById(R.id.chatting_linear);
		textEditor = (EditText) findViewById(R.id.text_editor);
		progressLinearLayout = (LinearLayout) findViewById(R.id.chat_addchatroom_ll);

		findViewById(R.id.chat_room_back_bt2).setOnClickListener(listener);
		SwitchView = (Button) findViewById(R.id.chatting_room_switch);
		InviteContactIcon = (ImageView) findViewById(R.id.chatting_room_icon);
		showProgressName = (TextView) findViewById(R.id.chat_addchatroomTips);
		messageHistoryLv = (ListView) findViewById(R.id.chatting_history_lv);
		myListView = (MyListView) findViewById(R.id.chatting_history_mylv);

		client = new ChatGroupClient(this);
		SwitchView.setOnClickListener(listener);

		application = (MyApplication) getApplication();
		wlChatRoom = new WLChatRoom();

		// Gallery mode uses the pull-to-refresh list; the other mode uses the plain list and has
		// no paging.
		if (galleryStatu) {
			messageHistoryLv.setVisibility(View.GONE);
			myListView.setVisibility(View.VISIBLE);
			// When no history query is asked for, the application's chat room tag is cleared.
			if (!TAG_QUREY) {
				application.setChatRoomTag(false);
			}
		} else {
			messageHistoryLv.setVisibility(View.VISIBLE);
			myListView.setVisibility(View.GONE);
		}
		spSetting = new SPSetting(this);
		userInfo = spSetting.getUserInfo();
		// Needs client, SwitchView and linearLayoutBg already set, because it may request a join
		// and change their visibility.
		booleanConterShow();

		mainView = (KeyboardLayout) findViewById(R.id.keyboardLayout1);

		// In gallery mode a tap on the editor hides the member strip at once and installs a
		// keyboard listener: state -3 makes the strip invisible, -2 shows it again.
		textEditor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (galleryStatu) {
					mainView
							.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {

								@Override
								public void onKeyBoardStateChange(int state) {
									switch (state) {
									case -3:
										linearLayoutBg
												.setVisibility(View.INVISIBLE);
										break;
									case -2:
										linearLayoutBg
												.setVisibility(View.VISIBLE);

										break;
									}

								}
							});
					linearLayoutBg.setVisibility(View.GONE);
				}
			}
		});
		// The adapter holds historyMessages itself, so every change to that list shows up after
		// notifyDataSetChanged.
		adapter = new ChattingAdapter(this, historyMessages, null, funWindow);
		client.addChatRoomMessageListener(new ChatGroupClient.ChatRoomMessageListener() {
			@Override
			public void onSendMessageFailed() {
				Toast.makeText(
						ChatRoomUI.this,
						ChatRoomUI.this
								.getString(R.string.app_initialization_chat_room_failure),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNewMessageChatRoomReceived(final ChatMessage message) {
				// 只有该消息的room_jid就是当前房间的jid才显示
				if (message.getRoomJID().equals(roomName)) {
					Log.i(TAG, "message:" + message.getContent());

					// Builds the sender JID as owner@server; a background thread adds a
					// placeholder contact if none is stored and then asks the service for that
					// user's info.
					final String userJid = message.getOwner()
							+ "@"
							+ MessagesReceiveService.getserverName();

					new Thread() {
						@Override
						public void run() {
							super.run();
							Contact contact = MessagesReceiveService.dbHelpler
									.findContact(userJid);
							if (contact == null) {
								MessagesReceiveService.dbHelpler
										.addContactIfNotHave(userJid, "", "0");
							}
							MessagesReceiveService.getUserInfo(userJid, contact);
						}
					}.start();

					// Messages with non-empty or null content are merged; only content equal to
					// the empty string is dropped.
					if (message.getContent() != null
							&& !message.getContent().equals("")) {
						addHistoryMessage(message, message.isTagHistory());
						Log.i(TAG, "history message size:"
								+ historyMessages.size());
					} else if (message.getContent() == null) {
						addHistoryMessage(message, message.isTagHistory());
					}
					// The user is looking at this room, so its unread count is reset to 0 after
					// each message.
					MessagesReceiveService.dbHelpler
							.updateUnReadMessageCountByRoomJID(roomName, 0);
				}
			}

		});
		// A saved room starts from the stored messages in the order the database returns them;
		// gallery mode starts empty and pages from the server.
		if (!galleryStatu) {
			List<ChatMessage> dbMessage = MessagesReceiveService.dbHelpler
					.getMessagesByRoomJID(roomName);
			for (ChatMessage msg : dbMessage) {
				historyMessages.add(msg);
			}
		}

		if (galleryStatu == true) {
			InviteContactIcon.setVisibility(View.GONE);
		} else {
			InviteContactIcon.setVisibility(View.VISIBLE);
		}

		InviteContactIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChooseContactListUI();
			}
		});

		// Background thread reads serverTime and findHistoryIndex when it runs and asks for the
		// first page of 5.
		if (TAG_QUREY) {
			new Thread() {
				@Override
				public void run() {
					MessagesReceiveService.jni.getMUCRoomHistoryMessage(
							roomName, serverTime, findHistoryIndex, 5);
				}
			}.start();
		}
		// 注册图片进度、文件进度广播
		imageProgessReceiver(ChatRoomUI.this);
		// Each receiver registered in onCreate is unregistered in onDestroy; the join receiver is
		// handled apart because it is registered only in booleanConterShow.
		sendFileFailReceiver(ChatRoomUI.this);

		// 注册名字变化广播
		registerTitleChangeReceiver(ChatRoomUI.this);

		// 注册联系人广播、聊天室房间成员广播
		registerContactList(ChatRoomUI.this);
		// 注册联系人信息改变广播
		registerContactInfo(ChatRoomUI.this);
		// 注册历史聊天记录广播
		registerReceiverHistoryMessage(ChatRoomUI.this);
		// 注册服务器时间广播
		registerReceiverServerTime(ChatRoomUI.this);

		// The adapter goes on whichever list this mode made visible.
		if (galleryStatu) {
			myListView.setAdapter(adapter);
		} else {
			messageHistoryLv.setAdapter(adapter);
		}
		// Pull to refresh waits one second so the spinner shows, then either reports that no
		// history is left or starts a thread for the next page; the spinner ends through the
		// history broadcast, NOT_MORE_HISTORY or DISCONNECT_LOGIN. With morehistory false and
		// queriedLastMsg false it still queries.
		myListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						// Simulate the data loading delay(to get the display
						// of the progress bar)
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 没有更多历史且已查询到最老消息：弹出提示
						if (!morehistory && queriedLastMsg) {
							myHandler.obtainMessage(NOT_MORE_HISTORY)
									.sendToTarget();
						}
						// 其余情况：继续向服务器查询历史消息
						else {
							new Thread() {
								@Override
								public void run() {
									// Error code 12 is treated as a lost login, as in the leave
									// and subject actions.
									if (MessagesReceiveService.jni
											.getMUCRoomHistoryMessage(roomName,
													serverTime,
													findHistoryIndex, 5) == 12) {
										myHandler
												.sendEmptyMessage(DISCONNECT_LOGIN);
									}
								}
							}.start();
						}
						return null;
					}
				}.execute((Void[]) null);
			}
		});
	}

	/**
	 * Uses the intent flags to decide whether to query members, show the city switch and request a
	 * join. After it runs, isBackBoolean is true only if AddChatRoomSucced was registered and a
	 * join was requested.
	 */
	private void booleanConterShow() {

		if (!isBackBoolean && galleryStatu) {
			MessagesReceiveService.jni.queryMUCRoomMembers(roomName);
			linearLayoutBg.setVisibility(View.VISIBLE);
		}
		if (showCityBoolean) {
			SwitchView.setVisibility(View.VISIBLE);
		}

		String provice = getIntent().getStringExtra("provice");
		String city = getIntent().getStringExtra("city");

		// is back
		// 返回本地时就不用switch按钮了
		if (isBackBoolean && !showCityBoolean) {
			// Return-to-local path: swaps the back buttons and rejoins the local room for the
			// intent's province and city.
			registerAddChatRoomSucced(ChatRoomUI.this);

			findViewById(R.id.chat_room_back_bt).setVisibility(View.INVISIBLE);
			findViewById(R.id.chat_room_back_bt2).setVisibility(View.VISIBLE);
			// 返回到房间
			client.requestJoinLocalChatGroup(provice, city);
		}
		// is chat room
		else {
			// City-switch path: isBackBoolean now tracks showCityBoolean, so a plain room with
			// neither flag set never joins or leaves.
			isBackBoolean = showCityBoolean;
			if (isBackBoolean) {
				registerAddChatRoomSucced(ChatRoomUI.this);
				client.requestJoinChatRoomChatGroup(provice, city);
			}
		}
	}

	/**
	 * Builds a new gallery adapter over contactsAdapter on each call and moves the selection to
	 * the first member.
	 */
	public void setGallery() {
		galleryAdapter = new ChatRoomGalleryAdapter(this, contactsAdapter);
		gallery.setAdapter(galleryAdapter);
		gallery.setSelection(0);
		gallery.setOnItemClickListener(onItemclickListener);
	}

	/**
	 * Back leaves tempRoomName first when this screen joined it; the switch button opens the city
	 * chooser with request code 6, whose result is handled under result code 1 in
	 * onActivityResult.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.chat_room_back_bt2) {
				if (isBackBoolean) {
					try {
						// A failed leave is only logged, so back() still runs.
						MessagesReceiveService.jni
								.leaveMUCRoom(tempRoomName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					back();
				} else {
					back();
				}

			}
			if (v.getId() == SwitchView.getId()) {
				Intent intent = new Intent(ChatRoomUI.this,
						SetUserinfoCity.class);
				startActivityForResult(intent, 6);
			}
		}
	};

	/**
	 * Tapping a gallery member opens that member's profile, but only once the user's own profile
	 * is complete; otherwise a dialog offers userInfoSetUI with comeFrom 1.
	 */
	MyAdapterView.OnItemClickListener onItemclickListener = new MyAdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(MyAdapterView<?> parent, View view,
				int position, long id) {
			final IsCompleteOfSelfInfo selfInfo = new IsCompleteOfSelfInfo(
					ChatRoomUI.this);
			if (!selfInfo.isCompleteOfSelfInfo()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ChatRoomUI.this);
				builder.setCancelable(false)
						.setMessage(
								ChatRoomUI.this
										.getString(R.string.completeSelfInfoTips))
						.setPositiveButton(
								ChatRoomUI.this.getString(R.string.app_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										final Intent intent = new Intent(
												ChatRoomUI.this,
												userInfoSetUI.class);
										intent.putExtra("comeFrom", 1);
										ChatRoomUI.this.startActivity(intent);

									}
								})
						.setNegativeButton(
								ChatRoomUI.this.getString(R.string.app_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {

										dialog.cancel();
									}
								});
				builder.show();
			} else {
				String serverName = MessagesReceiveService.getserverName();
				if ((contactsAdapter.size() >= position)
						&& contactsAdapter.get(position) != null
						&& contactsAdapter.get(position).getName() != null) {
					// The profile screen gets the member's name plus @server as its JID.
					String userJid = contactsAdapter.get(position).getName()
							+ "@" + serverName;
					Intent intent = new Intent(ChatRoomUI.this,
							userInfoUI.class);
					intent.putExtra("userjid", userJid);
					intent.putExtra("userFrom", "userinfo_from_chatui");
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * Two paths. A message with non-zero type, non-empty content and direction other than 1 is
	 * treated as an update: every stored message with the same room, owner and file hash gets its
	 * content, record time, degree and status 5, and nothing is appended. Anything else is added,
	 * at the end for live messages or at the top for history, and shows its send time when it
	 * comes over three minutes after lastMessage; for example a gap of 181000 ms exceeds 180000 ms
	 * and shows the time.
	 */
	private void addHistoryMessage(ChatMessage message, boolean tagHistory) {
		message.setInChatGroup(true);
		if (message.getType() != 0
				&& message.getContent() != null
				&& !message.getContent().equals("")
				&& message.getDirection() != 1) {

			for (int i = 0; i < historyMessages.size(); i++) {
				// 同一房间、同一发送者、同一文件的消息只更新内容
				if (historyMessages.get(i).getRoomJID() != null
						&& historyMessages.get(i).getRoomJID()
								.equals(message.getRoomJID())
						&& (historyMessages.get(i).getOwner() != null && historyMessages
								.get(i).getOwner().equals(message.getOwner()))
						&& historyMessages.get(i).getFileHash() != null
						&& historyMessages.get(i).getFileHash()
								.equals(message.getFileHash())) {
					ChatMessage chatMessage = historyMessages.get(i);
					chatMessage.setContent(message.getContent());
					chatMessage.setRecordTime(message.getRecordTime());
					chatMessage.setStatus(5);
					chatMessage.setDegree(message.getDegree());
					if (!tagHistory) {
						historyMessages.set(i, chatMessage);
					}
				}
			}
		} else {
			if (lastMessage != null
					&& message.getSendTime().getTime()
							- lastMessage.getSendTime().getTime() > 3 * 60 * 1000) {
				message.setShowSendTime(true);
			}
			if (!tagHistory) {
				historyMessages.add(message);
			} else {
				historyMessages.add(0, message);
			}
		}

		adapter.notifyDataSetChanged();
		// Mode 2 is the list's always-scroll transcript mode, so new rows pull the view to the
		// bottom.
		myListView.setTranscriptMode(2);
		// A history insert jumps back to the top, where the older rows were added.
		if (tagHistory) {
			myListView.setSelection(0);
		}
		// Updated on both paths, so an update message also becomes the reference for the next
		// time-gap check.
		lastMessage = message;
	}

	/**
	 * Reads the room from the database and shows its member count minus one. With 4 stored members
	 * the gallery title reads the screen name plus "(3)", with 1 it is just the screen name; the
	 * saved-room title changes only when the count is at least 1. A missing room leaves the title
	 * as it is.
	 */
	public void updateTitle() {
		cr = MessagesReceiveService.dbHelpler.findChatRoom(roomName);
		TextView chatTitle = (TextView) this
				.findViewById(R.id.chatting_contact_name);
		if (cr != null) {
			mucMembersNum = cr.getMenbers_num() - 1;
			if (cr != null && chatTitle != null) {
				if (galleryStatu) {
					if (mucMembersNum == 0) {
						chatTitle.setText(chatRoomScreen);
					} else if (mucMembersNum >= 1) {
						chatTitle.setText((chatRoomScreen) + "("
								+ mucMembersNum + ")");
					}
				} else if (mucMembersNum >= 1) {
					chatTitle.setText(cr.getScreenName() + "(" + mucMembersNum
							+ ")");
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTitle();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground resets the service's lastActiveTime to 0.
		MessagesReceiveService.lastActiveTime = 0;
	}
	
    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}



	/**
	 * Only the first back key event (repeat count 0) leaves a room this screen joined, and the key
	 * still goes to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				if (isBackBoolean) {
					MessagesReceiveService.jni.leaveMUCRoom(tempRoomName);
				}
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The room menu appears only for saved rooms; gallery rooms show none.
		if (!galleryStatu) {
			getMenuInflater().inflate(R.menu.chatting_room_menu, menu);
		}
		return true;
	}

	/**
	 * Handles the city chooser under result code 1. A trimmed value without a space sets only the
	 * city, and the province stays empty; the same-city label takes the user's own province and
	 * city; "Prov City" splits at the first space into province "Prov" and city "City". The room
	 * is then joined, its title set to the city, the temporary fields reset for the next pick and
	 * the old messages cleared. Any exception, such as a missing "city" extra, is only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			switch (resultCode) {
			case 1:
				try {
					Bundle b = data.getExtras();
					if (b != null) {
						String city = b.getString("city");
						// 判断有无空格，没有空格就证明点的是省级直辖市
						if (city.trim().lastIndexOf(" ") == -1) {
							tempcity = city;
						}
						// 有空格证明你点的是==同城圈==或 省级下面的某个市
						else {
							// 点击的是同城圈
							if (city.equals(getString(R.string.app_lookout_sameCity))) {
								tempProvice = userInfo.getProvince();
								tempcity = userInfo.getCity();
							}
							// 点击的是省级下面的某个市
							else {
								tempProvice = city.substring(0,
										city.indexOf(" "));
								tempcity = city.substring(city.indexOf(" "),
										city.length()).trim();
							}
						}
						wlChatRoom.setProvice(tempProvice);
						wlChatRoom.setCity(tempcity);
						application.setWlChatRoom(wlChatRoom);
						progressLinearLayout.setVisibility(View.VISIBLE);
						chatRoomScreen = tempcity;
						// 加入房间
						client.requestJoinChatRoomChatGroup(tempProvice,
								tempcity);
						tempcity = "";
						tempProvice = "";
						// 清除历史消息数据
						historyMessages.clear();
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Clearing the session empties the list, deletes the room's stored messages, resets its unread
	 * count and stores an empty last message dated now.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear_chat_room_session:
			Dialog dialog = DialogShowingHelper.createDialog(this,
					getString(R.string.app_tip),
					getString(R.string.app_confirm_delete_more_conversion_message),
					getString(R.string.app_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								historyMessages.clear();
								// 删除数据库历史记录
								MessagesReceiveService.dbHelpler
										.deleteMessageByRoomJID(roomName);
								// 修改（清除）未读条数
								MessagesReceiveService.dbHelpler
										.updateUnReadMessageCountByRoomJID(
												roomName, 0);
								MessagesReceiveService.dbHelpler
										.updateChatRoomLastMessage(roomName,
												new Date(), "");
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, getString(R.string.app_cancel), null);
			dialog.show();
			break;
		// Leaving asks the server first: code 12 logs in again, 0 deletes the stored messages and
		// the room, and any non-zero code shows a failure toast; back() runs whenever no exception
		// is thrown.
		case R.id.chatting_LeaveRoom:
			dialog = DialogShowingHelper.createDialog(this,
					getString(R.string.app_tip),
					getString(R.string.app_whether_leave_chat_room),
					getString(R.string.app_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								int errcode = MessagesReceiveService.jni
										.leaveMUCRoom(roomName);
								if (errcode == 12) {
									MessagesReceiveService.loginServer(
											ChatRoomUI.this, false);
								}
								if (errcode == 0) {
									Toast.makeText(
											ChatRoomUI.this,
											getString(R.string.app_success_leave_chat_room),
											Toast.LENGTH_SHORT).show();
									// 删除与本聊天室有关的消息
									MessagesReceiveService.dbHelpler
											.deleteMessageByRoomJID(roomName);
									// 删除本聊天室
									MessagesReceiveService.dbHelpler
											.deleteRoom(roomName);
								} else {
									Toast.makeText(
											ChatRoomUI.this,
											getString(R.string.app_request_leave_chat_room_failure),
											Toast.LENGTH_SHORT).show();
								}
								back();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, getString(R.string.app_cancel), null);
			dialog.show();
			break;
		case R.id.chatting_invate_more:
			startChooseContactListUI();
			break;
		case R.id.chatting_set_group_subject:
			// The subject editor starts with the stored screen name; on success the database is
			// updated and the title shows the member list size with a "人" suffix.
			final EditText et = new EditText(this);
			et.setText(MessagesReceiveService.dbHelpler.findChatRoom(roomName)
					.getScreenName());
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_input_chat_room_theme))
					.setIcon(android.R.drawable.ic_dialog_info).setView(et)
					.setPositiveButton(getString(R.string.app_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										String subject = et.getText()
												.toString();
										Log.i(TAG, subject);
										int errcode = MessagesReceiveService.jni
												.setMUCRoomSubject(roomName,
														subject);
										if (errcode == 12)
											MessagesReceiveService.loginServer(
													ChatRoomUI.this, false);
										if (errcode == 0) {
											Toast.makeText(
													ChatRoomUI.this,
													getString(R.string.app_request_server),
													Toast.LENGTH_SHORT).show();
											MessagesReceiveService.dbHelpler
													.updateChatRoomSubject(
															roomName, subject);
											cr = MessagesReceiveService.dbHelpler
													.findChatRoom(roomName);
											((TextView) findViewById(R.id.chatting_contact_name))
													.setText(cr.getScreenName()
															+ "("
															+ Integer.toString(cr
																	.getMenbers()
																	.size())
															+ "人)");
										} else {
											Toast.makeText(
													ChatRoomUI.this,
													getString(R.string.app_server_request_failure),
													Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).setNegativeButton(getString(R.string.app_cancel), null)
					.show();
			break;
		}
		return true;
	}

	/**
	 * Unregisters everything registered in onCreate; the join receiver is unregistered only when
	 * isBackBoolean says it was registered, and the flag is then cleared.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		client.unregReceive(this);
		unregisterImageProgessReceiver(ChatRoomUI.this);

		unregsendFileFailReceiver(ChatRoomUI.this);

		// 注销名字变化广播
		unregisterTitleChangeReceiver(ChatRoomUI.this);
		if (isBackBoolean) {
			unregisterAddChatRoomSucced(ChatRoomUI.this);
			isBackBoolean = false;
		}

		unregisterContactList(ChatRoomUI.this);
		unregisterContactInfo(ChatRoomUI.this);
		unregisterReceiverHistoryMessage(ChatRoomUI.this);
		unregisterReceiverServerTime(ChatRoomUI.this);
	}

	/**
	 * Collects the participants for the invite screen: the user's own JID on the first call only,
	 * then the stored room members. This activity is pushed onto ScreenManager before the invite
	 * screen starts.
	 */
	private void startChooseContactListUI() {
		Intent intent = new Intent(ChatRoomUI.this, InviteContactListUI.class);
		ArrayList<String> participants = new ArrayList<String>();
		if (userinfojid != null) {
			if (addSelf == 0)
				participants.add(userinfojid);
		}
		addSelf = 1;
		String[] members = MessagesReceiveService.dbHelpler
				.getMembersByRoomJid(roomName);
		if (members != null) {
			for (String m : members) {
				participants.add(m);
			}
		}
		intent.putExtra("participants", participants);
		intent.putExtra("IsCreateRoom", false);
		intent.putExtra("roomName", roomName);
		intent.putExtra("mucMembersNum", mucMembersNum);
		ScreenManager.getScreenManager().pushActivity(this);
		startActivity(intent);
	}

	/**
	 * Scrolls the visible list to the bottom, hides the keyboard and sends the text to roomName
	 * through the group client.
	 */
	@Override
	protected void sendMessageAsync(String message, String msgId) {
		if (galleryStatu) {
			myListView.setTranscriptMode(2);
		} else {
			messageHistoryLv.setTranscriptMode(2);
		}
		InputDisappear.inputDisappear(textEditor, ChatRoomUI.this);
		client.sendMessage(roomName, message);
	}

	@Override
	public void sendVibrate(String msgId, String message) {
		Toast.makeText(ChatRoomUI.this, getString(R.string.chat_room_vibart),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Falls back to the intent address while roomName is null.
	 */
	@Override
	protected String getEntityName() {
		return roomName == null ? getIntent().getStringExtra("address")
				: roomName;
	}

	@Override
	protected void setStateEditSent(boolean stateIsEdit) {

	}

	/**
	 * Like a text send, scrolls to the bottom first, then sends the file fields to the room
	 * through the client.
	 */
	@Override
	public void sendFile(String fileName, String encode, int type,
			long recordtime, String msgID, String fileHash, int degree) {
		if (galleryStatu) {
			myListView.setTranscriptMode(2);
		} else {
			messageHistoryLv.setTranscriptMode(2);
		}
		client.sendFileMessage(roomName, fileName, encode, type, recordtime,
				fileHash, degree);
	}

	/** 正在说话的状态 */
	@Override
	protected void sendTalkingState() {
	}

	/** 停止说话 的状态 */
	@Override
	protected void sendStopTalkingState() {
	}

	// 发送图片广播发送进度
	private void imageProgessReceiver(final Context context) {
		// Listens for "sendImageProgress_muc"; a failed registration is only logged.
		try {
			final IntentFilter filter = new IntentFilter(
					"sendImageProgress_muc");
			registerAppReceiver(context, createImageProgessReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every receiver in this class is registered through the service helper.
	 */
	private static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		MessagesReceiveService.registerAppReceiver(context, receiver, filter);
	}

	// 注销发送图片进度广播
	private void unregisterImageProgessReceiver(Context context) {
		context.unregisterReceiver(createImageProgessReceiver);
	}

	/**
	 * For this room, finds a message whose content equals the file path. Only rising progress
	 * counts: it sets status 1 and stores the value, but the row is redrawn only for a jump over 3
	 * or for 100 or 101. For example, shown 40 and received 42 stores 42 and leaves the row at 40;
	 * a later 45 sets and redraws 45. It returns after the first match with rising progress.
	 */
	private BroadcastReceiver createImageProgessReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			int progress = intent.getExtras().getInt("progress");
			String roomName_rec = intent.getStringExtra("roomName");
			String filePath = intent.getStringExtra("filePath");
			if (roomName_rec.equals(roomName)) {
				for (int i = 0; i < historyMessages.size(); i++) {
					String msgContent = historyMessages.get(i).getContent();
					if (msgContent != null) {

						if (msgContent.equals(filePath)) {
							ChatMessage message = historyMessages.get(i);

							if (progress > message.getProgress()) {
								message.setStatus(1);
								MessagesReceiveService.dbHelpler
										.insertMUCMsgProgress(roomName,
												filePath, progress);
								if (progress - message.getProgress() > 3
										|| progress == 100
										|| progress == 101) {
									message.setProgress(progress);
									historyMessages.set(i, message);
									adapter.notifyDataSetChanged();
									return;
								} else {
									return;
								}
							}
						}
					}
				}
			}

		}
	};

	private void sendFileFailReceiver(final Context context) {
		try {
			final IntentFilter filter = new IntentFilter(MessagesReceiveService.SENDFILEFAIL_MUC);
			registerAppReceiver(context, createsendFileFailReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregsendFileFailReceiver(Context context) {
		context.unregisterReceiver(createsendFileFailReceiver);
	}

	/**
	 * Marks every message of the named room whose content equals the failed file path as progress
	 * 100, then redraws once.
	 */
	private BroadcastReceiver createsendFileFailReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String roomName = intent.getStringExtra("roomName");
			String filePath = intent.getStringExtra("filePath");
			for (int i = 0; i < historyMessages.size(); i++) {
				String roomJid = historyMessages.get(i).getRoomJID();
				String msgContent = historyMessages.get(i).getContent();
				if (roomJid != null && roomJid.equals(roomName)) {
					if (msgContent != null && msgContent.equals(filePath)) {
						ChatMessage msg = historyMessages.get(i);
						msg.setProgress(100);
						historyMessages.set(i, msg);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	};

	// 注册群人数改变广播
	private void registerTitleChangeReceiver(Context context) {
		try {
			final IntentFilter filter = new IntentFilter(
					"com.blaze.msgcountchange");
			registerAppReceiver(context, createTitleChangeReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 注销群人数改变广播
	private void unregisterTitleChangeReceiver(Context context) {
		context.unregisterReceiver(createTitleChangeReceiver);
	}

	// 接收群人数改变广播
	private BroadcastReceiver createTitleChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only posts the code, so the title and member refresh run in myHandler.
			myHandler.obtainMessage(TITLECHANGED).sendToTarget();

		}
	};

	// 注册联系人信息改变广播
	private void registerContactInfo(Context context) {
		try {
			final IntentFilter filter = new IntentFilter(
					"com.blaze.receivecontactchange");
			registerAppReceiver(context, createContactInfo, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 注销联系人信息更新广播
	private void unregisterContactInfo(Context context) {
		context.unregisterReceiver(createContactInfo);
	}

	// 接收联系人信息改变广播
	private BroadcastReceiver createContactInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fromWhere = intent.getStringExtra("fromWhere");
			if (fromWhere == null || fromWhere.equals("handlerUserinfo")) {
				String jid = intent.getStringExtra("jid");
				String avatar = intent.getStringExtra("avatar");
				String sex = intent.getStringExtra("sex");
				for (int i = 0; i < contactsAdapter.size(); i++) {
					Contact contact = contactsAdapter.get(i);
					if (contact.getUserJID().equals(jid)) {
						contact.setAvatar(avatar);
						contact.setSex(sex);
						contactsAdapter.set(i, contact);
					}
				}
				if (galleryAdapter != null) {
					galleryAdapter.notifyDataSetChanged();
				}
			}
		}

	};

	private void registerAddChatRoomSucced(Context context) {
		try {
			final IntentFilter filter = new IntentFilter(
					"com.blaze.addchatroomsucced");
			registerAppReceiver(context, AddChatRoomSucced, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterAddChatRoomSucced(Context context) {
		context.unregisterReceiver(AddChatRoomSucced);
	}

	/**
	 * Forwards the joined room name to myHandler, which makes it the current room.
	 */
	private BroadcastReceiver AddChatRoomSucced = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String BackRoomName = intent.getStringExtra("addroomname");
			myHandler.obtainMessage(ADD_CHATROOM_SUCCED_NOTIFY, BackRoomName)
					.sendToTarget();
		}
	};

	private void registerContactList(Context context) {
		try {
			final IntentFilter filter = new IntentFilter(
					"com.blaze.getroommenbers");
			registerAppReceiver(context, createContactList, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterContactList(Context context) {
		context.unregisterReceiver(createContactList);
	}

	/**
	 * Takes the member JIDs from the broadcast, drops the user's own full JID (jid@server) and
	 * rebuilds the gallery from the rest.
	 */
	private BroadcastReceiver createContactList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> participants = intent
					.getStringArrayListExtra("participants");
			for (int i = 0; i < participants.size(); i++) {
				if (participants
						.get(i)
						.equals(userInfo.getJid() + '@'
								+ MessagesReceiveService.getserverName())) {
					participants.remove(i);
				}
			}
			getMenbers(participants);
		}

	};

	private void registerReceiverHistoryMessage(Context context) {
		try {
			final IntentFilter filter = new IntentFilter(
					"com.blaze.findmessage");
			registerAppReceiver(context, ReceiverHistoryMessage, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterReceiverHistoryMessage(Context context) {
		context.unregisterReceiver(ReceiverHistoryMessage);
	}

	/**
	 * Stores the paging flags, advances the page index and stops the spinner; mode 1 is the normal
	 * transcript mode, so rows inserted at the top no longer pull the list to the bottom.
	 */
	private BroadcastReceiver ReceiverHistoryMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			morehistory = intent.getExtras().getBoolean("morehistory");
			queriedLastMsg = intent.getExtras().getBoolean("queriedlastmsg");
			findHistoryIndex++;
			myListView.onRefreshComplete();
			myListView.setTranscriptMode(1);
		}
	};

	private void registerReceiverServerTime(Context context) {
		try {
			final IntentFilter filter = new IntentFilter(
					"com.blaze.getservertime_historymessage");
			registerAppReceiver(context, ReceiverServerTime, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterReceiverServerTime(Context context) {
		context.unregisterReceiver(ReceiverServerTime);
	}

	/**
	 * Keeps the server time that the next history queries use as their anchor.
	 */
	private BroadcastReceiver ReceiverServerTime = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			serverTime = intent.getStringExtra("servertime");
		}
	};

	/**
	 * Rebuilds contactsAdapter from member JIDs. A JID with no stored contact gets a placeholder
	 * with only its entity JID, is added to the database and has its info requested.
	 * UPDATA_GALLERY_DATA is posted even for an empty list, so the gallery is emptied too.
	 */
	public void getMenbers(ArrayList<String> participants) {
		contactsAdapter.clear();
		if (participants.size() > 0) {
			Contact c;
			for (String ujid : participants) {
				c = MessagesReceiveService.dbHelpler.findContact(ujid);
				if (c == null) {
					c = new Contact();
					c.setEntityJID(ujid);

					final String userJid = ujid;
					Contact contact = MessagesReceiveService.dbHelpler
							.findContact(userJid);
					if (contact == null) {
						MessagesReceiveService.dbHelpler.addContactIfNotHave(
								userJid, "", "0");
					}
					MessagesReceiveService.getUserInfo(userJid, contact);
				}
				c.setEntityJID(ujid);

				contactsAdapter.add(c);
			}
		}
		myHandler.obtainMessage(UPDATA_GALLERY_DATA).sendToTarget();
	}
}
