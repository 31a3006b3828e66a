/*
 * Shows the recent-conversation list of one-to-one contacts and chat rooms, and opens a chat, a
 * room or the invite screen from it. onCreate registers ten broadcast receivers and onDestroy
 * unregisters the same ten. Most receivers post a code to myHandler, which re-reads the static
 * entitys list from MessagesReceiveService.dbHelpler, rebuilds the adapter and refreshes the main
 * tab's unread badge. Long-press dialogs change the database and then post SESSION_DELETED to
 * force that reload. The search box either opens a known contact at once or asks the server, whose
 * reply comes back through the createIsReg receiver. Screen state is shared through static fields
 * of MessagesReceiveService such as nowPosition, queryPosition, isOnline and isconnecting.
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.ChatListAdapter;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.ChatRoom;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.Entity;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.ChatMessageCreatorHelper;
import com.calvotec.android.sms.EntityList;
import com.calvotec.android.sms.EntityListManager;
import com.calvotec.android.sms.PhoneContactInvitor;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.CheckSysMsg;
import com.calvotec.android.util.DialogShowingHelper;

import java.util.Date;
import java.util.List;

/**
 * 会话列表Activity
 */
public class ChatListUI extends BaseActivity {

 

	/**
	 * Handler message codes. Every value in myHandler's switch must stay distinct, because
	 * duplicate case labels fail to compile. Of the codes 1 to 6, only SESSION_DELETED is posted
	 * in this class.
	 */
	protected static final int CONTACT_ADD = 6;

	protected static final int CONTACT_REMOVED = 5;

	protected static final int LAST_MESSAGE_CHANGED = 4;

	protected static final int SESSION_DELETED = 3;

	protected static final int CONTACT_LAST_MESSAGE_CHANGED = 2;

	private static final int UREAD_MESSAGE_ADD = 1;

	private static final String TAG = "ChatListUI";

	private static final int MSG_COUNT_CHANGE = 1008;// 未读消息变化

	private static final int MSG_COUNT_RESET = 1009;

	/**
	 * Posted both by the new-message receiver and by the new-file receiver.
	 */
	public static final int RECEIVE_NEW_MESSAGE = 1010;

	/**
	 * Unlike the other codes, this one refreshes only the title text and leaves the list
	 * untouched.
	 */
	public static final int RECEIVE_SELFINFO = 1011;
	
	public static final int RECEIVE_UPDATECONTACT = 1012;
	
	/**
	 * Shared list behind the adapter. It is replaced on every database reload, and the long-press
	 * actions remove items from it directly just before they post a reload.
	 */
	public static List<Entity> entitys;
	
	public static TextView title_text;

	private ImageView InviteContactIcon;

	
	/**
	 * Set only while the long-press menu of a special room is open. That menu has Delete at index
	 * 0, so this flag makes choice 0 delete instead of open.
	 */
	private boolean tagHuaTiIntent = false;

	/**
	 * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
	 * builds the activity. Receivers can therefore post from onReceive and the list work happens
	 * in order there. The reload reads the database before setAdapter because the new adapter
	 * wraps the freshly assigned entitys.
	 */
	private Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UREAD_MESSAGE_ADD:
			case CONTACT_LAST_MESSAGE_CHANGED:
			case SESSION_DELETED:
			case LAST_MESSAGE_CHANGED:
			case CONTACT_REMOVED:
			case CONTACT_ADD:
			case MSG_COUNT_CHANGE:
			case MSG_COUNT_RESET:
			case RECEIVE_NEW_MESSAGE:
			case RECEIVE_UPDATECONTACT:
				initRecentContactListFromDB();
				setAdapter();
				MainTabUI.updateUnreadMsgCnt(ChatListUI.this);
				break;
			case RECEIVE_SELFINFO:
				selfScreenName();
				break;
			}
		}
	};

	public static TextView state;// 连接状态 在线或断开

	// 聊天人列表详情集合
	ListView contactLv;

	// 联系人列表适配器
	ChatListAdapter contactsAdapter;

	Thread getContactsThread;

	// 会话列表管理
	private EntityListManager manager;

	public EntityList<Entity> recentEntity;

	
	/**
	 * Scroll position saved in onPause from the first visible row and restored in setAdapter. It
	 * is static, so it also survives a new instance of this activity.
	 */
	public static int selectPosition = 0;

   /**
    * Assigned in selfScreenName, which setContactListView calls before the invite button's
    * listener can run and read it.
    */
   SPSetting sp;
	
String screenName;
 
	protected SPSetting setting;
	/**
	 * Receivers are registered before the layout exists. Handler codes and receiver callbacks
	 * cannot run until onCreate returns to the looper. manager is set here, before onResume calls
	 * setAdapter, which reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	

		registerMsgCountChangeReceiver(this);
		registerResetMsgCountChangeReceiver(this);
		registerRecMessageReceiver(this);
		registerFinishCreateChatRoomRecever(this);
		registerRecFileReceiver(this);
		registerIsReg(this);
		registerIsconnecting(this);
		registerAddContact(this);
		regUpdateContact(this);
		regLogin_GetInfo(this);
		
		setting = new SPSetting(this);

		setContactListView();
		initEntityListManager();

	}

	/**
	 * 获取联系人列表管理器
	 */
	private void initEntityListManager() {
		manager = EntityListManager.initDefaultEntityListManage(this);
	}

	

	

	/*
	 * 重新连接服务器
	 */
	public void connToserver() {
		
		// Loads the server names from the public database only when the service has none yet, then
		// starts a login with the false flag, the same call the search and leave-room paths make
		// on error code 12.
		if(MessagesReceiveService.ServerNames == null){
			MessagesReceiveService.ServerNames = publicDB.getAllServerNames();
		}
		MessagesReceiveService.loginServer(ChatListUI.this, false);

		
	}

	/**
	 * 设置Activity列表视图
	 */

	private void setContactListView() {
		// setContentView must come first, because every findViewById below depends on it.
		// selfScreenName must run before title_text gets its listener, or title_text would still
		// be null.
		setContentView(R.layout.conversation);

		
		selfScreenName();
		state = (TextView) findViewById(R.id.state);
		state.setVisibility(View.VISIBLE);// 总是显示网络连接状态,便于用户做点击操作

		title_text.setOnClickListener(connStatClickListener);

		state.setOnClickListener(connStatClickListener);

		// Online takes priority over connecting. Only when both flags are false does the status
		// text invite a tap to reconnect.
		if (MessagesReceiveService.isOnline) {

			state.setText(getString(R.string.app_online));
		} else if (MessagesReceiveService.isconnecting) {
			state.setText(getString(R.string.app_connecting));
		} else {

			state.setText(getString(R.string.app_offline_onclick));
		}

		phoneEt = (EditText) findViewById(R.id.input_keywords);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(phoneEt.getWindowToken(), 0);// 强制隐藏键盘

		// The search button works only on input that passes verifier.verifyMobilePhone. The user's
		// own number gives a toast. Otherwise the JID is built as phone + "@" + server name. A
		// known local contact gets its recent-contact time bumped, its chat opened and its info
		// refreshed. An unknown number sets queryPosition to 1 and queries the server, and the
		// reply is handled by createIsReg. Any exception shows the request-failure toast.
		findViewById(R.id.search_friend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String phone = phoneEt.getText().toString();
						if (verifier.verifyMobilePhone(phone)) {
							try {
								String phoneNum = phoneEt.getText().toString();
								if (verifier.verifyMobilePhone(phoneNum)) {
									if (phoneNum != null
											&& phoneNum
													.equals(MessagesReceiveService.lognName)) {
										Toast.makeText(
												ChatListUI.this,
												getString(R.string.app_input_myself_phone_number),
												Toast.LENGTH_SHORT).show();
									} else {
										String userJID = phoneNum
												+ "@"
												+ MessagesReceiveService
														.getserverName();
										Contact contact = MessagesReceiveService.dbHelpler
												.findContact(userJID);
										if (contact == null) {
											Toast.makeText(
													ChatListUI.this,
													getString(R.string.app_looking_for_contact),
													Toast.LENGTH_SHORT).show();
											/** 查询用户信息 **/
											MessagesReceiveService.queryPosition = 1;
											// A return value of 12 from queryUser triggers a
											// re-login. leaveMUCRoom treats the code 12 the same
											// way.
											if (MessagesReceiveService.jni
													.queryUser(phoneNum) == 12) {
												MessagesReceiveService.loginServer(ChatListUI.this,false);
											}
										} else {
											// 更新会话表
											MessagesReceiveService.dbHelpler
													.updateUserRecentContact(
															contact.getUserJID(),
															new Date(),
															"");
											startChattingActivity(
													contact.getUserJID(),
													contact.getScreenName());
											MessagesReceiveService
													.getUserInfo(userJID,
															contact);// 更新联系人信息
										}
									}
								}
							} catch (Exception e) {
								Toast.makeText(
										ChatListUI.this,
										getString(R.string.app_request_failure_after_try),
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				});

		// 设置联系人列表详情
		contactLv = (ListView) findViewById(R.id.contacts_lv);

		// 设置lv的触发click事件
		contactLv.setOnItemLongClickListener(itemLongClickListener);
		contactLv.setOnItemClickListener(listener);

		// Opens InviteContactListUI in room-creation mode and passes the own JID, built from the
		// stored user jid plus "@" plus the server name. Exceptions are only printed.
		InviteContactIcon = (ImageView) findViewById(R.id.chatting_room_icon);// 创建聊天按钮
		InviteContactIcon.setVisibility(View.VISIBLE);
		InviteContactIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(ChatListUI.this,
							InviteContactListUI.class);
					intent.putExtra("IsCreateRoom", true);
					intent.putExtra("userjid",
							sp.getUserInfo().jid + "@"
									+ MessagesReceiveService.getserverName());
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The divider footer makes the ListView one row longer than entitys. A tap on the footer
		// arrives with position equal to entitys.size(), which is why both item listeners check
		// position < size.
		ImageView view = new ImageView(this);
		view.setBackgroundResource(R.drawable.devide_line);
		view.setClickable(false);
		contactLv.addFooterView(view);

	}

	/**
	 * 初始化Activity列表
	 */
	private void initContactList() {

		setAdapter();
	}

	/**
	 * 初始化适配器,ListView等
	 */
	private void setAdapter() {
      
		// Builds a fresh adapter on every call instead of updating the old one. The logged size
		// comes from manager's own list, not from entitys, so the two numbers can differ.
		contactsAdapter = new ChatListAdapter(this, entitys,
				MessagesReceiveService.dbHelpler);
		Log.i(TAG, "recent contact size:" + manager.getRecentContactList().size());
		contactLv.setAdapter(contactsAdapter);
		contactLv.setSelection(selectPosition);

	}

	private EditText phoneEt;

	/**
	 * 查询数据库初始化RecentContact
	 */
	private List<Entity> initRecentContactListFromDB() {
        
		// Replaces the static list reference with a new query result. Code still holding the old
		// list does not see later reloads.
		entitys = MessagesReceiveService.dbHelpler.getRecentEntitys();
		return entitys;
	}

	// 单聊跳转聊天Activity,否则进入聊天室
	private void checkStartActivity(Entity contact, int position) {
		// Contact entries open a one-to-one chat. Every other Entity type opens the room view by
		// its JID.
		String entityJID = contact.getEntityJID();

		if (contact instanceof Contact) {
 		
			startChattingActivity(entityJID, position);
		} else {
			// 进入聊天室视图
			startChatRoomActivity(entityJID);
		}
	}

	/**
	 * Looks the entity up again by list position, not by JID, so position must still match
	 * entitys. The display name is the screen name unless a later rule replaces it: system-message
	 * JIDs use the assistant name. Entries with an empty phone name and an empty vcard nickname
	 * use CheckPhone.getScreenNum. The fixed stock JID gets its own string. The last matching rule
	 * wins. getVcard() must be non-null here.
	 */
	private void startChattingActivity(String entityJID, int position) {
		Entity entity = entitys.get(position);

		Intent intent = new Intent(ChatListUI.this, ChattingUI.class);
		intent.putExtra("user", entityJID);
		
		if ("w-liao.com".equals(entityJID)) {
		
			entity.setScreenName(getString(R.string.app_weiliao_assistant));
		} else if ("13012341234@".equals(entityJID)) {
			entity.setScreenName("股价推送");
		}
				
		// 更新未读消息
		MainTabUI.updateUnreadMsgCnt(ChatListUI.this);
		String showNum = entity.getScreenName();
		if(CheckSysMsg.isSystemMsg(entity.getEntityJID())) {
			showNum = getString(R.string.app_weiliao_assistant);
		}
		String phoneName = entity.getPhoneName();
		String nickName = entity.getVcard().getNickname();
		if((phoneName == null || (phoneName != null && phoneName.equals(""))) && (nickName == null || (nickName != null && nickName.equals("")))) {
			showNum = CheckPhone.getScreenNum(entity);
		}
		if(entity.getEntityJID().equals("13012341234@")) {
			showNum = getString(R.string.weicall_stock_send);
		}
		intent.putExtra("userName", showNum);
		
		startActivity(intent);
	}

	/**
	 * Opens a chat with a caller-supplied display name. The search paths use it when no list
	 * position exists.
	 */
	private void startChattingActivity(String userJID, String userName) {
		Intent intent = new Intent(ChatListUI.this, ChattingUI.class);
		intent.putExtra("user", userJID);
		intent.putExtra("userName", userName);

		startActivity(intent);
	}

	/**
	 * 到达聊天室窗口视图
	 * 
	 * @param entityJID
	 */
	protected void startChatRoomActivity(String entityJID) {
		// Clears every notification, not just this room's. The room's unread count is reset before
		// the main tab badge is recomputed, so the badge already leaves this room out. rooName
		// records the open room in the service.
		Intent intent = new Intent(ChatListUI.this, ChatRoomUI.class);
		intent.putExtra("address", entityJID);

		if (MessagesReceiveService.notifySender.mNotificationManager != null) {
			MessagesReceiveService.notifySender.mNotificationManager.cancelAll();
		}

		manager.resetUnReadMessageCount(entityJID);
		// 更新未读消息
		MainTabUI.updateUnreadMsgCnt(ChatListUI.this);
		MessagesReceiveService.rooName = entityJID;
		startActivity(intent);

	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("onstart.............");

		// Marks the chat list as the service's current page and allows it to re-sort
		// conversations.
		MessagesReceiveService.nowPage = MessagesReceiveService.chatListUIPage;
		MessagesReceiveService.contactListSort = true;// 允许会话排序
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Together with the value 1 set in onResume, this lets createIsReg ignore server replies
		// that arrive while this screen is paused. The search box is cleared so a stale number is
		// not shown on return.
		MessagesReceiveService.nowPosition = 0;// 列表会话

		selectPosition = contactLv.getFirstVisiblePosition();
		phoneEt.setText("");
	}
	/**
	 * Creates a new SPSetting on each call. The title uses the nickname if it has any non-blank
	 * text. For example, a nickname of three spaces trims to "" and the jid is shown instead.
	 */
	public void selfScreenName(){
		sp = new SPSetting(this);
		String nickName = sp.getUserInfo().getNickname();
        if(nickName != null && !nickName.trim().equals("")){
        	screenName = nickName;
        }else{
        	screenName = sp.getUserInfo().getJid();
        }
		
		title_text = (TextView) findViewById(R.id.title_text_chatui);
		title_text.setText(screenName);
	}

	@Override
	protected void onResume() {
		// Each resume re-reads the database and builds a new adapter, so changes made on other
		// screens appear. notifyDataSetChanged then runs on that new adapter.
		System.out.println("onresume...................");
		super.onResume();
		
	
		MessagesReceiveService.nowPosition = 1;// 列表会话
		
		selfScreenName();
		state = (TextView) findViewById(R.id.state);
		state.setVisibility(View.VISIBLE);// 总是显示网络连接状态,便于用户做点击操作

		initRecentContactListFromDB();
		initContactList();
		
			contactsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Undoes exactly the ten registrations made in onCreate. Context.unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, so each register and
		// unregister pair must stay together.
		super.onDestroy();
		unregisterMsgCountChangeReceiver(this);
		unregisterResetMsgCountChangeReceiver(this);
		unregisterRecMessageReceiver(this);
		unregisterFinishCreateChatRoomRecever(this);
		unregisterRecFileReceiver(this);
		unregisterIsReg(this);
		unregisterIsconnecting(this);
		unregisterAddContact(this);
		unregUpdateContact(this);
		unregLogin_GetInfo(this);
	}

	// **********************实现监听*****************************************************

	/**
	 * 点击连接状态，离线且未在连接时自动重连
	 */
	View.OnClickListener connStatClickListener = new View.OnClickListener() {
		// A tap reconnects only when the service is neither online nor already connecting, so
		// repeated taps during a connect start no second login. The status text changes first to
		// give feedback at once.
		@Override
		public void onClick(View v) {
			Log.e("99999999999999999","============isOnline:"+MessagesReceiveService.isOnline+"==========isconnecting:"+MessagesReceiveService.isconnecting );
			if(MessagesReceiveService.isOnline==false && MessagesReceiveService.isconnecting==false ){
				
				state.setText(getString(R.string.app_connecting));
				connToserver();
			}
		}
	};

	/**
	 * Long press builds one of three menus. A Contact gets Open and Delete. A ChatRoom with a
	 * non-zero special value gets only Delete and sets tagHuaTiIntent. Any other entity gets Open,
	 * Delete and Leave. The flag is cleared at the start of every long press, so a menu dismissed
	 * earlier cannot leave it set.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			List<Entity> entity = entitys;
			
			if (position < entity.size()) {
				final Entity contact = entity.get(position);
				final String userJID = contact.getEntityJID();
				final int pos = position;

				boolean tagIntentHaTi = false;
				if (contact instanceof ChatRoom
						&& contact.getSpecial_value() != 0) {
					tagIntentHaTi = true;
				}

				// 清除上一次长按留下的标记
				tagHuaTiIntent = false;
				String[] items;
				if (contact instanceof Contact) {
					items = new String[] {
							getString(R.string.app_open_conversation),
							getString(R.string.app_delete_conversation) };
				} else if (tagIntentHaTi) {
					items = new String[] {
							getString(R.string.app_delete_conversation) };

					tagHuaTiIntent = true;
				} else {
					items = new String[] {
							getString(R.string.app_open_conversation),
							getString(R.string.app_delete_conversation),
							getString(R.string.leaveroom) };
				}

				DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.e(TAG, which + "");
						switch (which) {
						case 0:// 点击打开会话

							// Choice 0 of the special-room menu is its Delete entry. It removes
							// the room's messages and room record, then reloads the list.
							if (tagHuaTiIntent) {
								tagHuaTiIntent = false;
								Dialog dialog1 = DialogShowingHelper
										.createDialog(
												ChatListUI.this,
												getString(R.string.app_tip),
												getString(R.string.app_delte_conversation),
												getString(R.string.app_ok),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														try {

															// The item is removed from the list in memory, but
															// the reload posted below re-reads everything from
															// the database anyway.
															entitys
																	.remove(contact);
															MessagesReceiveService.dbHelpler
																	.deleteMessageByRoomJID(userJID);
															MessagesReceiveService.dbHelpler
																	.deleteRoom(userJID);

															myHandler
																	.obtainMessage(
																			SESSION_DELETED)
																	.sendToTarget();
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												},
												getString(R.string.app_cancel),
												null);
								dialog1.show();
								break;
							}
							checkStartActivity(contact, pos);
							break;
						case 1:// 点击删除会话
							Dialog dialog1 = DialogShowingHelper
									.createDialog(
											ChatListUI.this,
											getString(R.string.app_tip),
											getString(R.string.app_delte_conversation),
											getString(R.string.app_ok),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {

														// For a contact, the recent-contact row is always
														// deleted. The contact record itself is deleted only
														// when quryContactState returns 0, which the code's
														// own comment marks as a non-friend. A room is only
														// removed from the local chat list, using flag 1.
														if (contact instanceof Contact) {
															MessagesReceiveService.dbHelpler
																	.deleteRecentContact(userJID);

															entitys
																	.remove(contact);

															long i = MessagesReceiveService.dbHelpler
																	.quryContactState(userJID);
															if (i == 0) {// 0：更新会话表，非好友
																MessagesReceiveService.dbHelpler
																		.deleteContact(userJID);
															}
															myHandler
																	.obtainMessage(
																			SESSION_DELETED)
																	.sendToTarget();
														} else {

															Toast.makeText(
																	ChatListUI.this,
																	getString(R.string.app_delete_chat_room_success),
																	Toast.LENGTH_SHORT)
																	.show();
															entitys
																	.remove(contact);

															// 群聊只是本地删除型
															MessagesReceiveService.dbHelpler
																	.delFromChatList(
																			contact.getEntityJID(),
																			1);
															myHandler
																	.obtainMessage(
																			SESSION_DELETED)
																	.sendToTarget();

														}

													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											},
											getString(R.string.app_cancel),
											null);
							dialog1.show();
							break;
						case 2:// 离开聊天室，删除会话

							Dialog dialog2 = DialogShowingHelper
									.createDialog(
											ChatListUI.this,
											getString(R.string.app_tip),
											getString(R.string.app_whether_leave_chat_room),
											getString(R.string.app_ok),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														// leaveMUCRoom returns an error code. 12 triggers a
														// re-login, 0 removes the room locally along with
														// its messages, and any other value, 12 included,
														// shows the failure toast. SESSION_DELETED is posted
														// in every case, so the list matches the database
														// afterwards.
														int errcode = MessagesReceiveService.jni
																.leaveMUCRoom(contact
																		.getEntityJID());
														if (errcode == 12) {
															MessagesReceiveService
																	.loginServer(ChatListUI.this,
																			false);
														}
														if (errcode == 0) {
															Toast.makeText(
																	ChatListUI.this,
																	getString(R.string.app_success_leave_chat_room),
																	Toast.LENGTH_SHORT)
																	.show();

															entitys
																	.remove(contact);

															MessagesReceiveService.dbHelpler
																	.deleteMessageByRoomJID(userJID);
															MessagesReceiveService.dbHelpler
																	.deleteRoom(userJID);
														} else {
															Toast.makeText(
																	ChatListUI.this,
																	getString(R.string.app_request_leave_chat_room_failure),
																	Toast.LENGTH_SHORT)
																	.show();
														}
														myHandler
																.obtainMessage(
																		SESSION_DELETED)
																.sendToTarget();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}, getString(R.string.app_cancel),
											null);
							dialog2.show();

							break;
						default:
							break;
						}
					}
				};

				// The dialog is titled with the entity's screen name. Choice indexes match the
				// order of the items array built above.
				AlertDialog dialog = DialogShowingHelper.createDialog(
						ChatListUI.this, contact.getScreenName(), items,
						itemListener);
				dialog.show();
			}

			// Returning true marks the long press as handled, so the item click listener does not
			// also run for the same press.
			return true;
		}
	};

	/**
	 * Ordinary entries (special value 0) go through checkStartActivity. Special rooms open
	 * ChatRoomUI with the screen name as both city and screenName and an empty province. This path
	 * passes no "address" extra and does not reset the room's unread count, unlike
	 * startChatRoomActivity.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 获得点击的项目
			List<Entity> entity = entitys;
			if (position < entity.size()) {
				Entity contact = entity.get(position);
				// 判断点击的是否为特殊聊天室项目
				if (contact.getSpecial_value() == 0) {
					checkStartActivity(contact, position);
				}// 点击的是特殊聊天室
				else {

					Intent intent = new Intent(ChatListUI.this,
							ChatRoomUI.class);
					intent.putExtra("isback", true);
					intent.putExtra("provice", "");
					intent.putExtra("city", contact.getScreenName());
					intent.putExtra("gallerystatu", true);
					
					intent.putExtra("screenName", contact.getScreenName());
					
					if (MessagesReceiveService.notifySender.mNotificationManager != null) {
						MessagesReceiveService.notifySender.mNotificationManager
								.cancelAll();
					}

					// 更新未读消息
					MainTabUI.updateUnreadMsgCnt(ChatListUI.this);
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * Only cancels the dialog it is attached to.
	 */
	DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();

		}
	};

	// ******************************消息未读广播********
	private BroadcastReceiver createMsgCountChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(MSG_COUNT_CHANGE).sendToTarget();
		}
	};

	private BroadcastReceiver createResetMsgCountChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(MSG_COUNT_RESET).sendToTarget();
		}
	};

	// 在此响应收到新消息通知
	private BroadcastReceiver createRecMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The ChatMessage built here rides along as the message object, but handleMessage
			// never reads msg.obj. The list is rebuilt from the database, not from this message.
			String jidFrom = intent.getStringExtra("jidFrom");
			String msg = intent.getStringExtra("message");
			ChatMessage recMsg = ChatMessageCreatorHelper.createNormalMessage(
					jidFrom, 0, 0);
			recMsg.setContent(msg);
			myHandler.obtainMessage(RECEIVE_NEW_MESSAGE, recMsg).sendToTarget();
		}
	};
	// 在此响应收到新文件通知
	private BroadcastReceiver createRecFileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(RECEIVE_NEW_MESSAGE).sendToTarget();
		}
	};

	// 创建聊天组完成
	private BroadcastReceiver finishCreateChatRoomReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Appends the new room in memory and refreshes the current adapter, with no database
			// reload. Nothing happens when the intent has no room address, and getExtras() must
			// not be null. A member list is attached only when one was sent.
			String entityJID = intent.getExtras().getString("chat_group_address");
			List<String> members = intent.getExtras().getStringArrayList(
					"members");
			if (members != null) {
				Log.i(TAG, "members size=" + members.size());
			}
			Log.i(TAG, "entity id=" + entityJID);
			if (entityJID != null) {
				ChatRoom chatRoom = new ChatRoom();
				chatRoom.setEntityJID(entityJID);
				chatRoom.setLastContactTime(new Date());
				if (members != null) {
					chatRoom.addAllMenbers(members);
				}
				entitys.add(chatRoom);
				contactsAdapter.notifyDataSetChanged();
			}
		}
	};

	
	

	private BroadcastReceiver createIsReg = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Only replies to a query (which 1) made from this screen's search (queryPosition 1)
			// while it is resumed (nowPosition 1) are handled.
			if (MessagesReceiveService.nowPosition == 1
					&& MessagesReceiveService.queryPosition == 1
					&& intent.getIntExtra("which", 0) == 1) {
				// A registered user who is missing locally is added with state "0", marked as a
				// friend with value 1, and queued for a user-info fetch. In every registered case
				// the recent-contact time is bumped and the chat opens with the screen name of a
				// Contact that holds only the JID. An unregistered number gets a dialog whose OK
				// button sends an invitation to that number.
				boolean isreg = intent.getBooleanExtra("isReg", false);
				final String userName = intent.getStringExtra("username");
				final String userJid = userName + "@"+MessagesReceiveService.getserverName();
				if (isreg) {
					// 更新Contacts
					if (MessagesReceiveService.dbHelpler
							.findContact(userJid) == null) {
						MessagesReceiveService.dbHelpler
								.addContactIfNotHave(userJid,
										userName, "0");
						// 设置为好友
						MessagesReceiveService.dbHelpler
								.updateShowNumST(userJid, 1);

						MessagesReceiveService
								.getUserInfo(userJid, null);
					}
					MessagesReceiveService.dbHelpler
							.updateUserRecentContact(
									userJid, new Date(), "");
					Contact contact = new Contact();
					contact.setUserJID(userJid);
					// 进入聊天
					String screenName = contact.getScreenName();
					startChattingActivity(userJid,
							screenName);

				} else {
					// 没有安装微聊
					DialogInterface.OnClickListener ll = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							PhoneContactInvitor
									.invite1(ChatListUI.this,
											userName);
						}
					};
					Dialog d = DialogShowingHelper
							.createDialog(
									ChatListUI.this,
									getString(R.string.app_added_directly),
									getString(R.string.app_input_phone_not_weiliao_message),
									getString(R.string.app_ok),
									ll,
									getString(R.string.app_cancel),
									null);
					d.show();
				}
			}
		}
	};

	private BroadcastReceiver createIsconnecting = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the status text directly instead of going through myHandler, so it runs on
			// whatever thread delivers the broadcast.
			state.setText(getString(R.string.app_connecting));
		}
	};
	private BroadcastReceiver connectGetInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			state.setText(getString(R.string.app_getconnect_info));
		}
	};

	private BroadcastReceiver createAddContact = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Posts RECEIVE_SELFINFO, so this receiver refreshes only the title, never the list.
			myHandler.obtainMessage(RECEIVE_SELFINFO).sendToTarget();
		}
	};
	
	private BroadcastReceiver createUpdateContact = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when fromWhere is missing or "handlerUserinfo" and the list exists. It
			// posts one reload for each list entry whose JID equals the broadcast jid. For
			// example, if a JID appears twice in entitys, two full reloads are queued.
			String jid = intent.getStringExtra("jid");
			String fromWhere = intent.getStringExtra("fromWhere");
			
			if((fromWhere==null || fromWhere.equals("handlerUserinfo")) && entitys!=null){
				for(int i=0;i<entitys.size();i++){
					
					if(entitys.get(i)!=null && entitys.get(i).getEntityJID()!=null){
						if(jid!=null && jid.equals(entitys.get(i).getEntityJID())){
							myHandler.obtainMessage(RECEIVE_UPDATECONTACT).sendToTarget();
						}	
					}
				}
			}
			
		}
	};
	
	/**
	 * Every registration goes through the service's helper. Most of them wrap it in try/catch and
	 * only print failures; the chat-group registration has no such wrapper.
	 */
	private void registerMsgCountChangeReceiver(Context context)

	{
		try {
			IntentFilter filter = new IntentFilter("com.blaze.msgcountchange");
			registerAppReceiver(context, createMsgCountChangeReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates to MessagesReceiveService.registerAppReceiver. Every caller ignores the returned
	 * Intent.
	 */
	private static Intent registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		return MessagesReceiveService.registerAppReceiver(context, receiver, filter);
	}

	private void unregisterMsgCountChangeReceiver(Context context)

	{
		context.unregisterReceiver(createMsgCountChangeReceiver);
	}

	private void registerResetMsgCountChangeReceiver(Context context)

	{
		try {
			IntentFilter filter = new IntentFilter("com.blaze.resetmsgcount");
			registerAppReceiver(context, createResetMsgCountChangeReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void unregisterResetMsgCountChangeReceiver(Context context)

	{
		context.unregisterReceiver(createResetMsgCountChangeReceiver);

	}

	private void registerRecMessageReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receivenewmsg");
			registerAppReceiver(context, createRecMsgReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterRecMessageReceiver(Context context) {
		context.unregisterReceiver(createRecMsgReceiver);
	}

	private void registerRecFileReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receivenewfile");
			registerAppReceiver(context, createRecFileReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void unregisterRecFileReceiver(Context context) {
		context.unregisterReceiver(createRecFileReceiver);
	}

	/**
	 * Uses an empty filter with one action added, which has the same effect as the constructor
	 * form used by the other registrations.
	 */
	private void registerFinishCreateChatRoomRecever(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.create.chatgroup.result");
		registerAppReceiver(context, finishCreateChatRoomReceiver, filter);
	}

	private void unregisterFinishCreateChatRoomRecever(Context context) {
		context.unregisterReceiver(finishCreateChatRoomReceiver);
	}

	private void registerIsReg(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receivehavereg");
			registerAppReceiver(context, createIsReg, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterIsReg(Context context) {
		context.unregisterReceiver(createIsReg);
	}

	private void registerIsconnecting(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.isconnecting");
			registerAppReceiver(context, createIsconnecting, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterIsconnecting(Context context) {
		context.unregisterReceiver(createIsconnecting);
	}
	private void registerAddContact(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receiveselfinfo");
			registerAppReceiver(context, createAddContact, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterAddContact(Context context) {
		context.unregisterReceiver(createAddContact);
	}
	
	private void regUpdateContact(Context context){
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receivecontactchange");
			registerAppReceiver(context, createUpdateContact, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void unregUpdateContact(Context context){
		context.unregisterReceiver(createUpdateContact);
	}
	
	private void regLogin_GetInfo(Context context){
		try {
			IntentFilter filter = new IntentFilter("login_getconnect_info");
			registerAppReceiver(context, connectGetInfo, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void unregLogin_GetInfo(Context context){
		context.unregisterReceiver(connectGetInfo);
	}
	
}
