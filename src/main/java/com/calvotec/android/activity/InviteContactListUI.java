/*
 * Lets the user pick contacts either to create a new group chat or to invite people into an
 * existing room, chosen by the "IsCreateRoom" intent extra. In invite mode the room's current
 * participants fill the head of the list as checked, locked rows between a "member" and a "more"
 * marker row, followed by friends not yet in the room. A "com.blaze.getroommenbers" broadcast
 * rebuilds that head and the whole list. Checking rows maintains choosedContacts and the count in
 * the title. On confirm, a single pick opens a one-to-one chat or just finishes; otherwise
 * isNotCreate (after a subject dialog when onlyOne is 0) invites each new pick and stores the
 * room's members, or asks ChatGroupClient to create the room and waits for its listener.
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.ChooseContactAdapter;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.groupchat.ChatGroupClient;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.ScreenManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InviteContactListUI extends BaseActivity {

	protected static final String TAG = "ChooseContactListUI";
	/**
	 * Contacts currently checked; these are what isNotCreate invites or hands to room creation,
	 * and getMenbers empties the list each time it runs.
	 */
	private ArrayList<Contact> choosedContacts = new ArrayList<Contact>();
	/**
	 * Existing room members built by getMenbers; getContact uses it to skip friends already in the
	 * room and to know how many head rows to keep.
	 */
	private List<Contact> memberscontact = new ArrayList<Contact>();
	/**
	 * Rows backing the list view; in invite mode the order is the "member" marker, each member,
	 * the "more" marker, then selectable friends.
	 */
	private List<Contact> contactsAdapter = new ArrayList<Contact>();
	ListView contactLv;
	ChooseContactAdapter adapter;
	ChatGroupClient client;
	String jid;
	private TextView titleTextView;
	private boolean isCreate = false;
	/**
	 * Starts from the "mucMembersNum" extra and moves up or down as rows are toggled; it only
	 * feeds the title text.
	 */
	private int mucMembersNum = 0;
	private String roomName;
	/**
	 * Participant count from the last getMenbers call; it lets confirm reach the group branch even
	 * when nothing new is picked.
	 */
	private int selectFriendSize;
	/**
	 * Being static, it holds the mode set by the most recently created instance.
	 */
	private static int onlyOne = 0;// 为0时弹出输入群主题的对话框，为1时直接邀请
	
	/**
	 * Runs for "com.blaze.getroommenbers": rebuilds the member head rows from the broadcast's
	 * participants, then rebuilds the friend rows and adapter.
	 */
	private BroadcastReceiver createContactList = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> participants = intent
					.getStringArrayListExtra("participants");
			getMenbers(participants);
			getContact();
		}
	};

	/**
	 * Pairs with registerContactList in onCreate so the receiver does not outlive the activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterContactList(this);
	}
	
	/**
	 * Rebuilds the list each time the activity comes to the front, after onCreate has already set
	 * the mode and member rows.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getContact();
	}

	/**
	 * Invite mode: starts from the stored member JIDs and count, calls inviteToMUCRoom for each
	 * pick not already in the "participants" extra, and counts only results of 0. Example: stored
	 * "a","b" and a successful invite of c give "a,b,c," and count 3, trimmed to "a,b,c" before
	 * saving. Create mode shows dialog 4356 and requests the room.
	 */
	public void isNotCreate() {
		if (!isCreate) {// 如果不是创建群的功能
			/**
			 * 邀请成员
			 */
			String[] members = MessagesReceiveService.dbHelpler
					.getMembersByRoomJid(roomName);
			String strMembers = "";
			int menbersCount = MessagesReceiveService.dbHelpler
					.getMenbersCount(roomName);
			for (String m : members) {
				strMembers += m + ",";
			}
			for (Contact c : choosedContacts) {
				boolean is = true;
				ArrayList<String> participants = getIntent()
						.getStringArrayListExtra("participants");
				// A pick whose entity JID matches any current participant is skipped, so existing
				// members are never re-invited.
				for (String ujid : participants) {
					if (c.getEntityJID().equals(ujid)) {
						is = false;
					}
				}
				if (is) {
					int inviteRes = MessagesReceiveService.jni
							.inviteToMUCRoom(roomName, c.getEntityJID());
					// A result of 12 triggers a re-login and the contact is neither counted nor
					// added to the stored members.
					if(inviteRes == 12){
			    		MessagesReceiveService.loginServer(InviteContactListUI.this,false);//如果服务连接断开就重新登录服务器
			    	}else if(inviteRes == 0){
			    		menbersCount++;
			    		strMembers += c.getEntityJID() + ",";
			    	}
				}
			}
			MessagesReceiveService.dbHelpler.updateMenbersCount(roomName,
					menbersCount);
			// Drops the trailing comma left by the loops.
			strMembers = strMembers.substring(0, strMembers.length() - 1);

			MessagesReceiveService.dbHelpler.updateChatRoomMembers(roomName,
					strMembers);
			back();
		} else {
			// Both listener callbacks in onCreate cancel this same dialog id.
			showMyDialog(4356);
			/**
			 * 创建群
			 */
			MessagesReceiveService.MUCChooserNum = (choosedContacts.size() + 1);
			client.requestCreateChatGroup(choosedContacts);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_chat_group_contact_list);
		// Registered before the member rows are built so a broadcast arriving during setup is not
		// missed.
		registerContactList(this);
		findViewById(R.id.back_bt).setVisibility(View.VISIBLE);
		jid = getIntent().getStringExtra("userjid");
		mucMembersNum = getIntent().getIntExtra("mucMembersNum", 0);
		titleTextView = (TextView) findViewById(R.id.title_text);
		titleTextView.setText(getString(R.string.address_title_select_contact)
				+ "(" + mucMembersNum + ")");
		contactLv = (ListView) findViewById(R.id.contacts_lv);
		isCreate = getIntent()
				.getBooleanExtra("IsCreateRoom", false);
		// Create mode from an existing chat: the first participant is preselected; getContact
		// later clears contactsAdapter in create mode, so this contact stays chosen without being
		// a row, and friends with its user JID are skipped.
		if (isCreate) {
			if (getIntent().getStringArrayListExtra("participants") != null) {
				String entityJID = getIntent().getStringArrayListExtra(
						"participants").get(0);
				Contact c = MessagesReceiveService.dbHelpler
						.findContact(entityJID);
				if (c == null) {
					c = new Contact();
					c.setEntityJID(entityJID);
				}
				
				c.setChecked(true);
				choosedContacts.add(c);
				contactsAdapter.add(c);
			}
			client = new ChatGroupClient(this);
			// On success the new room opens with CLEAR_TOP, and ScreenManager pushes this activity
			// and then pops the whole stack.
			client.addCreateChatRoomListener(new ChatGroupClient.CreateChatRoomListener() {

				@Override
				public void onCreateChatRoomFinish(String address,
						List<String> members) {
					cancelMyDialog(4356);
					Intent intent = new Intent(InviteContactListUI.this,
							ChatRoomUI.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("address", address);
					intent.putExtra("userinfojid", jid);
					intent.putStringArrayListExtra("members",
							(ArrayList<String>) members);
					Log.i(TAG, "address:" + address);
					Log.i(TAG, "members:" + members);
					startActivity(intent);
					ScreenManager.getScreenManager().pushActivity(InviteContactListUI.this);
					ScreenManager.getScreenManager().popAllActivity();
				}

				@Override
				public void onCreateChatRoomFailed() {
					cancelMyDialog(4356);
					Toast.makeText(InviteContactListUI.this,
							getString(R.string.app_create_chat_room_failure),
							Toast.LENGTH_SHORT).show();
				}

			});
			onlyOne = 0;
		} else {
			// Invite mode requires the "participants" extra, since getMenbers calls size() on it.
			ArrayList<String> participants = getIntent()
					.getStringArrayListExtra("participants");
			getMenbers(participants);
			MessagesReceiveService.jni
					.queryMUCRoomMembers(roomName);
			onlyOne = 1;
		}

		findViewById(R.id.determine_to_add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ArrayList<String> beginningMembers = getIntent()
								.getStringArrayListExtra("participants");
						// Started from a one-to-one chat with nothing added beyond that person:
						// just close.
						if (beginningMembers != null
								&& beginningMembers.size() == 1
								&& choosedContacts.size() == 1) {// 如果创建群的时候两个人聊天的时候，就退出
							finish();
						} else if (beginningMembers == null
								&& choosedContacts.size() == 1) {
							Contact contact = choosedContacts.get(0);
							if (contact != null) {
								MessagesReceiveService.dbHelpler
										.updateUserRecentContact(contact
												.getUserJID(), new Date(), "");
								contact.setUserJID(contact.getUserJID());

								String screenName = contact.getScreenName();
								String name = contact.getName();
								// When the screen name equals the plain name,
								// CheckPhone.getScreenNum supplies the title instead.
								if (screenName.equals(name)) {
									screenName = CheckPhone.getScreenNum(contact);
								}
								startChattingActivity(contact.getUserJID(),
										screenName);
							}
						} else { // 群聊
							// Group path is allowed when there are picks or existing participants;
							// otherwise the toast below asks for at least one.
							if (choosedContacts.size() > 0
									|| selectFriendSize > 0) { // 多个人聊天
								final EditText et = new EditText(
										InviteContactListUI.this);
								// Only create mode asks for a subject; invite mode goes straight
								// to isNotCreate.
								if (onlyOne == 0) {
									new AlertDialog.Builder(
											InviteContactListUI.this)
											.setTitle(
													getString(R.string.app_input_chat_room_theme))
											.setIcon(
													android.R.drawable.ic_dialog_info)
											.setView(et)
											.setPositiveButton(
													getString(R.string.app_ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															try {
																String subject = et
																.getText()
																.toString();
																if ("".equals(subject)
																		|| subject == null) {
																	// Clearing the Dialog superclass's mShowing field
																	// makes the button's automatic dismiss treat the
																	// dialog as already closed, so an empty subject
																	// keeps it on screen.
																	Field field = dialog
																			.getClass()
																			.getSuperclass()
																			.getDeclaredField(
																					"mShowing");
																	field
																	.setAccessible(true);
																	// Same for a subject of only whitespace, judged
																	// after trim.
																	field
																	.set(dialog,
																			false);
																} else {
																	// 获取群聊主题并进行判断
																	String newSubject = subject
																	.trim();
																	if ("".equals(newSubject)) {
																		Field field = dialog
																		.getClass()
																		.getSuperclass()
																		.getDeclaredField(
																				"mShowing");
																		field
																		.setAccessible(true);
																		field
																		.set(
																				dialog,
																				false);
																	} else {
																		Field field = dialog
																		.getClass()
																		.getSuperclass()
																		.getDeclaredField(
																				"mShowing");
																		field
																		.setAccessible(true);
																		// Restores mShowing so the dismiss after this click
																		// really closes the dialog, even after an earlier
																		// empty attempt cleared it.
																		field
																		.set(
																				dialog,
																				true);
																		// Stores the untrimmed text, not newSubject.
																		MessagesReceiveService.updateSubject = et
																		.getText()
																		.toString();
																		isNotCreate();
																	}
																}
															} catch (Exception e) {
																e
																.printStackTrace();
															}
														}
													})
													.setNegativeButton(
															getString(R.string.app_cancel),
															new android.content.DialogInterface.OnClickListener() {

																// Cancel sets mShowing back to true so the dialog
																// closes even if an earlier empty subject had
																// cleared it.
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	try {
																		Field field = dialog
																				.getClass()
																				.getSuperclass()
																				.getDeclaredField(
																						"mShowing");
																		field
																				.setAccessible(true);
																		field
																				.set(
																						dialog,
																						true);
																	} catch (Exception e) {
																		e
																				.printStackTrace();
																	}
																}
															}).show();
								} else {
									isNotCreate();
								}
							} else {
								Toast.makeText(
										InviteContactListUI.this,
										getString(R.string.app_less_one_select_contact),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * Rebuilds the head rows and resets picks; participants must not be null. Example:
	 * participants [x, y] give rows "member", x, y, "more", which is size plus 2, the count
	 * getContact keeps. Members are checked but cannot be toggled and are not added to
	 * choosedContacts.
	 */
	public void getMenbers(ArrayList<String> participants ) {
		memberscontact.clear();
		contactsAdapter.clear();
		choosedContacts.clear();
		roomName = getIntent().getStringExtra("roomName");
		selectFriendSize = participants.size();
		if (selectFriendSize > 0) {
			Contact c = new Contact();
			c.setEntityJID("member");
			contactsAdapter.add(c);
			for (String ujid : participants) {
				Log.e("1111111111111111111","===========roomName:"+roomName+"========selectFriendSize:"+selectFriendSize+"===jid:");
				// 获取Contact
				Contact c1 = MessagesReceiveService.dbHelpler
						.findContact(ujid);
				if (c1 == null) {
					c1 = new Contact();
					c1.setEntityJID(ujid);
				}
				c1.setEntityJID(ujid);
				c1.setChecked(true);
				c1.setCanCheck(false);
				memberscontact.add(c1);
				contactsAdapter.add(c1);
			}
			Contact c1 = new Contact();
			c1.setEntityJID("more");
			contactsAdapter.add(c1);
		}
	}

	/**
	 * Drops only the first friend whose user JID lacks "@"; the break right after remove ends the
	 * loop before the iterator is used again, which avoids a ConcurrentModificationException.
	 */
	public void getContact() {
		List<Contact> contacts = MessagesReceiveService.dbHelpler
				.getFriendsList();
		for (Contact c : contacts) {
			if (!c.getUserJID().contains("@")) {
				contacts.remove(c);
				break;
			}
		}
		// Create mode rebuilds every row; invite mode keeps the head rows. Example: 3 members keep
		// 5 rows and remove the rest, so repeated onStart calls or broadcasts do not duplicate
		// friends.
		if (isCreate) {
			contactsAdapter.clear();
		} else {
			int kept = memberscontact.isEmpty() ? 0 : memberscontact.size() + 2;
			if (contactsAdapter.size() > kept) {
				contactsAdapter.subList(kept, contactsAdapter.size()).clear();
			}
		}
		for (Contact c : contacts) {
			if (isCreate) {
				if (getIntent().getStringArrayListExtra("participants") != null) {// 两人聊天的时候簡歷群組
					if (!c.getUserJID().equals(
							choosedContacts.get(0).getUserJID())) {
						c.setChecked(false);
						contactsAdapter.add(c);
					}
				} else {// 创建群组
					c.setChecked(false);
					contactsAdapter.add(c);
				}
			} else {// 邀请人员
				// Friends already in the room, matched by user JID, are left out.
				boolean isExist = false;
				for (Contact membersc : memberscontact) {
					if (c.getUserJID().equals(membersc.getUserJID())) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					c.setChecked(false);
					contactsAdapter.add(c);
				}
			}
		}
		// A new adapter on every rebuild; its listener ignores duplicate checks, while every
		// uncheck removes the contact and lowers the title count.
		adapter = new ChooseContactAdapter(this, contactsAdapter,
				new ChooseContactAdapter.ContactChooseChangedListener() {

					@Override
					public void onContactCheckedChanged(Contact contact,
							int position, boolean isChecked) {
						Log.i(TAG, "position:" + position + " is checked:"
								+ isChecked);
						if (isChecked) {
							if (!choosedContacts.contains(contact)) {
								choosedContacts.add(contact);
								mucMembersNum++;
								titleTextView
								.setText(getString(R.string.address_title_select_contact)
										+ "(" + mucMembersNum + ")");
							}
						} else {
							choosedContacts.remove(contact);
							mucMembersNum--;
							titleTextView
									.setText(getString(R.string.address_title_select_contact)
											+ "(" + mucMembersNum + ")");
						}
					}

				}, getIntent().getStringArrayListExtra("participants"));
		contactLv.setAdapter(adapter);
	}

	private void startChattingActivity(String userJID, String userName) {
		Intent intent = new Intent(this, ChattingUI.class);
		intent.putExtra("user", userJID);
		intent.putExtra("userName", userName);
		startActivity(intent);
	}

	/**
	 * Registration goes through MessagesReceiveService.registerAppReceiver, and any exception is
	 * printed and swallowed.
	 */
	private void registerContactList(Context context) {
		try {
			IntentFilter intentFilter = new IntentFilter(
					"com.blaze.getroommenbers");
			MessagesReceiveService.registerAppReceiver(context, createContactList, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterContactList(Context context) {
		context.unregisterReceiver(createContactList);
	}
}
