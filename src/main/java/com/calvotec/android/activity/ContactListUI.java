/*
 * Shows the user's friends from the service database in a ListView that a search box filters, and
 * keeps that list current by turning broadcasts and worker-thread results into messages for
 * myHandler, which edits contactList on the main thread. Worker threads for sorting, deleting and
 * fetching user info after scrolling hand their results to myHandler rather than touching the
 * adapter. Receivers are registered in onCreate and unregistered in onDestroy. onResume may start
 * a sort, and onPause saves the scroll position that setAdapter and SORT_COMPLETE restore.
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.ContactListAdapter;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.EntityListManager;
import com.calvotec.android.sms.PhoneContactInvitor;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.CheckSysMsg;
import com.calvotec.android.util.DialogShowingHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactListUI extends BaseActivity {
	/**
	 * Loading dialog shown by onCreate while the first contact fetch is pending; CONTACT_ADDED and
	 * NOCONTACT dismiss it. It is static, so every instance of this activity shares it.
	 */
	private static ProgressDialog pDialog;

	private static final String TAG = "ContactListUI";
	/**
	 * Id passed to the inherited showMyDialog and cancelMyDialog calls in the START, SUCCESS and
	 * FAILED cases.
	 */
	private static final int GET_CONTACTS_ID = 1;
	/**
	 * Message codes for myHandler; each value picks one case of its switch, and unmatched codes
	 * fall to default.
	 */
	private static final int START = 1000;
	private static final int SUCCESS = 1001;
	private static final int FAILED = 1002;
	protected static final int LOGIN_SUCCESS = 1003;

	private static final int DELETE_FRIEND_SUCCESS = 1004;
	private static final int DELETE_FRIEND_FAILED = 1005;
	protected static final int CONTACT_ADDED = 1006;
	protected static final int CONTACT_REMOVED = 1007;
	private static final int MSG_COUNT_CHANGE = 1008;
	private static final int MSG_COUNT_RESET = 1009;
	protected static final int NOCONTACT = 1010;
	private EditText inputKeywords;
	protected static final int SORT_COMPLETE = 1011;

	Thread getContactsThread;
	/**
	 * First visible row, saved in onPause and reapplied each time an adapter is set, so the list
	 * reopens where it was left. Being static, it outlives a single activity instance.
	 */
	public static int selectPosition = 0;
	private List<Contact> contactList;
	ContactListAdapter contactsAdapter;
	ListView contactLv;
	private TextView search_friend;

	/**
	 * Last search text seen by textWatcher; CONTACT_ADDED re-runs the filter with it so that a new
	 * contact shows only if it matches.
	 */
	private String currentText;
	private EntityListManager manager;
	public Thread sortConListThread;

	/**
	 * Handler created on the main thread, so every case below runs there. Receivers and worker
	 * threads post here to change contactList, and each case ends by notifying or replacing the
	 * adapter so the ListView redraws.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START:
				showMyDialog(GET_CONTACTS_ID);
				break;
			case SUCCESS:
				// Merge relies on Contact equality: contacts already present keep their place and
				// values, new ones are appended at the end.
				List<Contact> contacts = (List<Contact>) msg.obj;
				for (Contact contact : contacts) {
					if (!contactList.contains(contact)) {
						contactList.add(contact);
					}
				}
				cancelMyDialog(GET_CONTACTS_ID);
				contactsAdapter.notifyDataSetChanged();
				break;
			case FAILED:
				cancelMyDialog(GET_CONTACTS_ID);
				break;

			case DELETE_FRIEND_SUCCESS:
				// Drops entries whose JID matches both from contactList and from the adapter's
				// static currentContactList, the filtered view, so the two stay in step.
				String jid1 = (String) msg.obj;
				for (int i = 0; i < contactList.size(); i++) {
					Contact cList = contactList.get(i);

					if (cList != null) {

						String userJid2 = cList.getUserJID();

						if (userJid2 != null && userJid2.equals(jid1)) {

							contactList.remove(i);
							ContactListAdapter.currentContactList.remove(cList);
							contactsAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case DELETE_FRIEND_FAILED:
				Toast.makeText(ContactListUI.this, getString(R.string.app_delete_failure), Toast.LENGTH_SHORT).show();
				contactsAdapter.notifyDataSetChanged();
				break;

			case CONTACT_ADDED:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// A null contact is ignored. A contact not yet in the list is appended; otherwise
				// each slot whose JID matches is overwritten, so the contact keeps its position
				// while getting fresh details.
				Contact contact = (Contact) msg.obj;
				if (contact != null) {
					if (!contactList.contains(contact)) {
						contactList.add(contact);
					} else {

						for (int i = 0; i < contactList.size(); i++) {
							Contact cList = contactList.get(i);

							if (cList != null) {

								String userJid2 = cList.getUserJID();

								if (userJid2 != null && userJid2.equals(contact.getUserJID())) {
									contactList.set(i, contact);
								}
							}
						}
					}
					// Re-applying the current search rebuilds the filtered rows, so the added
					// contact only appears if it matches the text typed.
					if (currentText != null) {
						contactsAdapter.getFilter().filter(currentText);
					}
					contactsAdapter.notifyDataSetChanged();
				}
				break;
			case CONTACT_REMOVED:
				// Removal relies on Contact equality and is done on both the full list and the
				// adapter's filtered list.
				contactList.remove((Contact) msg.obj);
				contactsAdapter.getCurrentContactList().remove((Contact) msg.obj);
				contactsAdapter.notifyDataSetChanged();
				break;
			// Both count broadcasts only need the rows redrawn; contactList itself is unchanged.
			case MSG_COUNT_CHANGE:
				contactsAdapter.notifyDataSetChanged();
				break;
			case MSG_COUNT_RESET:
				contactsAdapter.notifyDataSetChanged();
				break;
			case NOCONTACT:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				Toast.makeText(ContactListUI.this, getString(R.string.app_not_contact), Toast.LENGTH_SHORT).show();
				break;
			case SORT_COMPLETE:
				// Copies the sorted order over contactList slot by slot, so the same list object
				// is kept and reordered. With [A, B offline, C online] the result is [A, C, B].
				final Object[] args = (Object[]) msg.obj;
				List<Contact> sortedList = (List<Contact>) args[0];
				for (int i = 0; i < sortedList.size(); i++) {
					contactList.set(i, sortedList.get(i));
				}
				// On a worker thread, looks up the stored record of each of the first seven
				// contacts (indices 0 to 6) in the sorted order and asks the service to refresh
				// their user info.
				new Thread(new Runnable() {
					List<Contact> allConList;
					Contact sqliteContact = null;
					String userJid;
					{
						allConList = (List<Contact>) args[0];
					}

					@Override
					public void run() {

						for (int i = 0; i < allConList.size(); i++) {
							if (i < 7) {
								userJid = allConList.get(i).getUserJID();
								sqliteContact = MessagesReceiveService.dbHelpler.findContact(userJid);
								MessagesReceiveService.getUserInfo(userJid, sqliteContact);
							}
						}
					}
				}).start();

				// A new adapter is built on the reordered list and the saved scroll row is
				// restored.
				contactsAdapter = new ContactListAdapter(ContactListUI.this, contactList);
				contactLv.setAdapter(contactsAdapter);
				ContactListUI.this.contactLv.setSelection(selectPosition);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 长按弹出删除/加入黑名单菜单
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Position indexes the adapter's filtered list, not contactList, because a search can
			// hide rows. Only contacts whose JID contains "@" get the menu; others return false so
			// the long press is not consumed.
			Contact contact = contactsAdapter.getCurrentContactList().get(position);

			if (contact != null) {
				String userJID = contact.getUserJID();
				if (userJID != null && userJID.contains("@")) {

					final int itemPosition = position;
					// The index passed as which follows this order: 0 deletes, 1 blacklists, 2
					// reaches default and does nothing besides closing the dialog.
					final String[] items = { getString(R.string.app_delete_contact), getString(R.string.app_set_black),
							getString(R.string.app_space_cance) };
					DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Log.e(TAG, which + "");

							switch (which) {
							case 0:

								// Deletion runs off the main thread. A contact whose stored state
								// is 0 is removed from the list at once through
								// DELETE_FRIEND_SUCCESS; otherwise removeBuddy is called, and a
								// return code of 12 makes the service log in again. Nothing else
								// is posted here, so the row stays until a DELETE_FRIEND_SUCCESS
								// arrives, for example from createRemoveReceiver.
								new Thread() {
									public void run() {

										if (userJID.contains("@")) {
											if (MessagesReceiveService.dbHelpler.quryContactState(userJID) == 0) {

												myHandler.obtainMessage(DELETE_FRIEND_SUCCESS, userJID).sendToTarget();
											} else {

												int code = MessagesReceiveService.jni.removeBuddy(userJID);
												if (code == 12) {

													MessagesReceiveService.loginServer(ContactListUI.this, false);
												}
											}

										}

									}
								}.start();
								break;

							case 1:

								String jid[] = { userJID };
								// Blacklisting runs on the main thread. A code of 12 triggers
								// loginServer; on 0 the database flag is set and the row at
								// itemPosition is taken out of the filtered list, with that same
								// Contact removed from contactList; any other code changes
								// nothing.
								int code = MessagesReceiveService.jni.addToBlacklist(jid);
								if (code == 12) {
									MessagesReceiveService.loginServer(ContactListUI.this, false);
								} else {

									if (code == 0) {

										MessagesReceiveService.dbHelpler.setInBlackList(userJID, true);
										contactList.remove(ContactListAdapter.currentContactList.remove(itemPosition));
										contactsAdapter.notifyDataSetChanged();
									}
								}
								break;

							default:
								break;
							}

						}
					};
					// Built on the parent activity as context, the same context used for the
					// progress dialog in onCreate.
					AlertDialog dialog = DialogShowingHelper.createDialog(ContactListUI.this.getParent(), null, items,
							itemListener);
					dialog.show();
					return true;
				}
			}
			return false;
		}
	};
	/**
	 * 短按进入聊天窗口
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The chat title starts as the screen name, becomes the assistant label for system
			// contacts, and is replaced by CheckPhone.getScreenNum when both the phone-book name
			// and the vCard nickname are null or empty, which overrides the assistant label too.
			Contact contact = contactsAdapter.getCurrentContactList().get(position);

			if (contact != null) {
				String userJID = contact.getUserJID();
				String showNum = contact.getScreenName();
				if (CheckSysMsg.isSystemMsg(contact.getUserJID())) {
					showNum = getString(R.string.app_weiliao_assistant);
				}
				String phoneName = contact.getPhoneName();
				String nickName = contact.getVcard().getNickname();

				if ((phoneName == null) || (phoneName != null && phoneName.equals(""))) {
					if (nickName == null || (nickName != null && nickName.equals(""))) {
						// 手机号码
						showNum = CheckPhone.getScreenNum(contact);
					}
				}
				// The chat is opened first; the user-info request for the contact follows.
				startChattingActivity(userJID, showNum);
				MessagesReceiveService.getUserInfo(userJID, contact);
			}
		}
	};
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receivers are registered before the layout and adapter exist. Their onReceive calls and
		// myHandler both run on the main thread, so posted messages are handled only after
		// onCreate returns.
		registerRemoveReceiver(this);
		registerMsgCountChangeReceiver(this);
		registerResetMsgCountChangeReceiver(this);
		registerAddContact(this);
		registerNoContact(this);
		registerIsReg(this);
		registerReloadList(this);
		// setContactListView must run first because setAdapter uses contactLv and
		// startChattingActivity needs the manager it creates.
		setContactListView();
		setAdapter();

		// With a single list entry, no pending no-contact notice and no login yet, a cancelable
		// spinner waits for CONTACT_ADDED or NOCONTACT to dismiss it. A pending no-contact notice
		// is reported at once instead.
		if (contactList.size() == 1 && MessagesReceiveService.noContact.size() == 0
				&& MessagesReceiveService.haveLogin == false) {

			pDialog = ProgressDialog.show(ContactListUI.this.getParent(), null,
					getString(R.string.app_getting_contact_after), true, true);
		} else if (MessagesReceiveService.noContact.size() != 0) {
			myHandler.obtainMessage(NOCONTACT).sendToTarget();
		}
	}

	private void setContactListView() {
		setContentView(R.layout.contact_list2);

		// The search box gets focus at once; textWatcher filters the adapter on every change of
		// its text.
		inputKeywords = (EditText) findViewById(R.id.input_keywords);
		inputKeywords.addTextChangedListener(textWatcher);
		inputKeywords.requestFocus();

		contactLv = (ListView) findViewById(R.id.contacts_lv);
		contactLv.setOnItemLongClickListener(itemLongClickListener);
		contactLv.setOnItemClickListener(listener);
		contactLv.setTextFilterEnabled(true);
		// When scrolling stops, a worker waits two seconds and, if the first visible row is
		// unchanged, requests user info for each visible contact except index 0. onScroll keeps
		// visibleCount and nowPostion current for that delayed check.
		contactLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			int visibleCount = 0;
			int nowPostion = 0;
			Thread thread;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					try {
						String serverJid = MessagesReceiveService.getserverName();
						final int firstPosition = contactLv.getFirstVisiblePosition();
						// Without a server name no JID can be built, so nothing is fetched.
						if (serverJid != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							thread = new Thread() {
								public void run() {
									super.run();
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Example: idle at row 4 with 6 rows visible; if after 2 s the
									// list still starts at 4, rows 4 to 9 are refreshed, stopping
									// once i reaches contactList.size(). The JID is name@server,
									// and a contact missing from the database gets a bare row
									// first while null is passed to getUserInfo.
									if (nowPostion == firstPosition) {
										for (int i = firstPosition; i < firstPosition + visibleCount; i++) {
											// 跳过列表第一条
											if (i != 0) {
												if (i >= contactList.size()) {
													return;
												}
												String userJid = contactList.get(i).getName() + "@" + serverJid;
												Contact contact = MessagesReceiveService.dbHelpler.findContact(userJid);

												// 数据库中没有时先添加，再取用户信息
												if (contact == null) {
													MessagesReceiveService.dbHelpler.addContactIfNotHave(userJid, "", "0");
												}
												MessagesReceiveService.getUserInfo(userJid, contact);
											}
										}
									}
								}
							};
							thread.start();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				Log.d("LISTVIEW", "firstVisibleItem" + firstVisibleItem + "visibleItemCount" + visibleItemCount
						+ "totalItemCount" + totalItemCount);
				visibleCount = visibleItemCount;
				nowPostion = contactLv.getFirstVisiblePosition();
			}

		});
		search_friend = (TextView) findViewById(R.id.search_friend);
		// The typed number must pass the phone check and differ from the logged-in number. A
		// stored contact gets its recent-contact time updated and its chat opened. An unknown one
		// triggers queryUser, with queryPosition set to 2 so that createIsReg acts on the reply.
		search_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneNum = inputKeywords.getText().toString();
				// verifier is not declared in this file.
				if (verifier.verifyMobilePhoneForContactListUi(phoneNum)) {
					if (phoneNum != null && phoneNum.equals(MessagesReceiveService.lognName)) {
						Toast.makeText(ContactListUI.this, getString(R.string.app_input_myself_phone_number), Toast.LENGTH_SHORT).show();
					} else {

						String userJID = new StringBuffer(phoneNum).append("@")
								.append(MessagesReceiveService.getserverName()).toString();
						Contact contact = MessagesReceiveService.dbHelpler.findContact(userJID);
						if (contact == null) {
							Toast.makeText(ContactListUI.this, getString(R.string.app_looking_for_contact), Toast.LENGTH_SHORT).show();
							MessagesReceiveService.queryPosition = 2; // 发送isReg请求的入口来源
							final int code = MessagesReceiveService.jni.queryUser(phoneNum);
							if (code == 12) {
								MessagesReceiveService.loginServer(ContactListUI.this, false);
							}
						} else {
							MessagesReceiveService.dbHelpler.updateUserRecentContact(contact.getUserJID(), new Date(), "");
							startChattingActivity(contact.getUserJID(), contact.getScreenName());
							MessagesReceiveService.getUserInfo(userJID, contact);
						}

					}
				}

			}
		});

		// Must run before any chat is opened, since startChattingActivity resets unread counts
		// through manager.
		initEntityListManager();
	}

	private void initEntityListManager() {
		manager = EntityListManager.initDefaultEntityListManage(this);
	}

	/**
	 * TextWatcher
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Kept in currentText so CONTACT_ADDED can filter again with the same text; onPause
			// clears the box, which passes through here and clears both the text and the filter.
			currentText = s.toString();
			contactsAdapter.getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	private void getFriends() {
		// Replaces contactList with a new list from the database, so an adapter built on the old
		// list would go stale; setAdapter rebuilds it right after.
		contactList = MessagesReceiveService.dbHelpler.getFriendsList();
	}

	/**
	 * Reloads from the database, binds a new adapter and restores the saved scroll row; used by
	 * onCreate and by the reload-list broadcast.
	 */
	private void setAdapter() {
		getFriends();
		contactsAdapter = new ContactListAdapter(this, contactList);
		contactLv.setAdapter(contactsAdapter);
		contactLv.setSelection(selectPosition);
	}

	/**
	 * Resets the contact's unread count before starting ChattingUI with the extras user, userName
	 * and noSort set to false.
	 */
	private void startChattingActivity(String userJID, String userName) {
		Intent intent = new Intent(this, ChattingUI.class);
		intent.putExtra("user", userJID);
		intent.putExtra("userName", userName);
		intent.putExtra("noSort", false);
		manager.resetUnReadMessageCount(userJID);
		startActivity(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 隐藏输入键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputKeywords.getWindowToken(), 0);
		MessagesReceiveService.nowPosition = 0;
		selectPosition = contactLv.getFirstVisiblePosition();
		inputKeywords.setText("");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// nowPosition 2 marks this screen as active for createIsReg; the list is sorted only when
		// the service's contactListSort flag is set.
		MessagesReceiveService.nowPosition = 2;
		MessagesReceiveService.nowPage = MessagesReceiveService.contactListUIPage;
		if (MessagesReceiveService.contactListSort) {
			sortContactList();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Redraws rows when returning from another screen, using data changed meanwhile.
		contactsAdapter.notifyDataSetChanged();
	}

	/**
	 * Index 0 stays first; the rest go into three buckets that keep their current relative order:
	 * online (non-empty rtPresence entry), offline with an avatar, offline without. Null entries
	 * are dropped. Example: [A, B plain, C avatar, D online] becomes [A, D, C, B]. The result goes
	 * to myHandler as SORT_COMPLETE wrapped in an Object[].
	 */
	public void sortContactList() {
		sortConListThread = new Thread() {
			public void run() {
				List<Contact> allConList = new ArrayList<Contact>();
				List<Contact> conListOnline = new ArrayList<Contact>();
				List<Contact> contListHaveAvatar = new ArrayList<Contact>();
				List<Contact> conLisNoAvatar = new ArrayList<Contact>();
				// 第一条保持在首位，其余按在线、有头像、无头像排序
				for (int i = 0; i < contactList.size(); i++) {
					Contact contact = contactList.get(i);
					if (contact != null) {
						if (i == 0) {
							allConList.add(contact);
						} else {
							String userJid2 = contact.getUserJID();
							String avatar2 = contact.getVcard().getAvatar();
							String userStatus = MessagesReceiveService.rtPresence.get(userJid2);

							if (userStatus != null && !userStatus.equals("")) {

								conListOnline.add(contact);
							} else {
								if (avatar2 != null && !avatar2.equals("")) {
									contListHaveAvatar.add(contact);
								} else {
									conLisNoAvatar.add(contact);
								}
							}
						}
					}

				}
				if (conListOnline != null) {
					allConList.addAll(conListOnline);
				}
				if (contListHaveAvatar != null) {
					allConList.addAll(contListHaveAvatar);
				}
				if (conLisNoAvatar != null) {
					allConList.addAll(conLisNoAvatar);
				}
				if (allConList != null) {
					myHandler.obtainMessage(SORT_COMPLETE, new Object[] { allConList }).sendToTarget();
				}
			}
		};
		sortConListThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the seven receivers registered in onCreate, on the same context.
		unregisterRemoveReceiver(this);
		unregisterMsgCountChangeReceiver(this);
		unregisterResetMsgCountChangeReceiver(this);
		unregisterAddContact(this);
		unregisterNoContact(this);
		unregisterIsReg(this);
		unregisterReloadList(this);
	}

	/**
	 * 删除一个好友
	 */
	private BroadcastReceiver createRemoveReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Reads the "jid" extra and reuses the DELETE_FRIEND_SUCCESS path that the delete menu
			// also uses.
			String jid = intent.getStringExtra("jid");
			myHandler.obtainMessage(DELETE_FRIEND_SUCCESS, jid).sendToTarget();
		}
	};

	/**
	 * Registration failures are caught and only logged, so onCreate goes on; the matching
	 * unregister calls have no such guard.
	 */
	private void registerRemoveReceiver(Context ctx) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.removecontacts");
			registerAppReceiver(ctx, createRemoveReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterRemoveReceiver(Context ctx) {
		ctx.unregisterReceiver(createRemoveReceiver);
	}

	/**
	 * All receivers of this screen are registered through the service's registerAppReceiver.
	 */
	private static void registerAppReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
		MessagesReceiveService.registerAppReceiver(ctx, receiver, filter);
	}

	/**
	 * 消息数量改变时刷新列表
	 */
	private BroadcastReceiver createMsgCountChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			myHandler.obtainMessage(MSG_COUNT_CHANGE).sendToTarget();
		}
	};

	private void registerMsgCountChangeReceiver(Context ctx) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.msgcountchange");
			registerAppReceiver(ctx, createMsgCountChangeReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterMsgCountChangeReceiver(Context ctx) {
		ctx.unregisterReceiver(createMsgCountChangeReceiver);
	}

	/**
	 * 消息数量重置时刷新列表
	 */
	private BroadcastReceiver createResetMsgCountChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(MSG_COUNT_RESET).sendToTarget();
		}
	};

	private void registerResetMsgCountChangeReceiver(Context ctx) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.resetmsgcount");
			registerAppReceiver(ctx, createResetMsgCountChangeReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterResetMsgCountChangeReceiver(Context ctx) {
		ctx.unregisterReceiver(createResetMsgCountChangeReceiver);
	}

	// 联系人添加或更新后刷新列表
	private BroadcastReceiver createAddContact = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// For "handlerUserinfo", a Contact is built from the extras and posted only if an
			// equal contact is already listed, so profile updates never add rows. For
			// "handleRoster", the friend record is loaded from the database. Any other or missing
			// fromWhere posts the empty new Contact.
			Contact contact = new Contact();
			String fromWhere = intent.getStringExtra("fromWhere");
			String jid = intent.getStringExtra("jid");
			// 处理contact
			if (fromWhere != null && fromWhere.equals("handlerUserinfo")) {
				contact.setUserJID(jid);
				contact.getVcard().setNickname(intent.getStringExtra("nickname"));
				contact.getVcard().setAvatar(intent.getStringExtra("avatar"));
				contact.setPhoneName(intent.getStringExtra("phoneName"));
				// 如果当前列表中存在，则只更新，否则不更新。
				if (!contactList.contains(contact)) {
					return;
				}
			} else if (fromWhere != null && fromWhere.equals("handleRoster")) {

				contact = MessagesReceiveService.dbHelpler.findContactIsFriend(jid);
			}

			myHandler.obtainMessage(CONTACT_ADDED, contact).sendToTarget();

		}
	};

	private void registerAddContact(Context ctx) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receivecontactchange");
			registerAppReceiver(ctx, createAddContact, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterAddContact(Context ctx) {
		ctx.unregisterReceiver(createAddContact);
	}

	private BroadcastReceiver createNoContact = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(NOCONTACT).sendToTarget();

		}
	};

	private void registerNoContact(Context ctx) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receivenocontact");
			registerAppReceiver(ctx, createNoContact, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterNoContact(Context ctx) {
		ctx.unregisterReceiver(createNoContact);
	}

	private BroadcastReceiver createIsReg = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// 来自输入框搜索联系人
			int fromWhere = intent.getIntExtra("which", 0);
			if (MessagesReceiveService.queryPosition == 2 && MessagesReceiveService.nowPosition == 2 && fromWhere == 1) {
				final boolean isreg = intent.getBooleanExtra("isReg", false);
				final String userName = intent.getStringExtra("username");
				// String.valueOf turns a missing username into the text "null" instead of
				// throwing.
				String userJid = new StringBuffer(String.valueOf(userName)).append("@")
						.append(MessagesReceiveService.getserverName()).toString();
				// A registered number gets a database row if missing, with showNumST set to 1 and
				// a user-info request, then is marked as a recent contact and opened in a chat
				// titled by the screen name of a Contact holding only the JID.
				if (isreg) {
					if (MessagesReceiveService.dbHelpler.findContact(userJid) == null) {
						MessagesReceiveService.dbHelpler.addContactIfNotHave(userJid, userName, "0");
						MessagesReceiveService.dbHelpler.updateShowNumST(userJid, 1);
						MessagesReceiveService.getUserInfo(userJid, null);
					}
					MessagesReceiveService.dbHelpler.updateUserRecentContact(userJid, new Date(), "");
					Contact contact = new Contact();
					contact.setUserJID(userJid);
					String screenName = contact.getScreenName();
					startChattingActivity(userJid, screenName);
				} else {
					// 该号码未注册，提示邀请
					DialogInterface.OnClickListener inviteListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PhoneContactInvitor.invite1(ContactListUI.this, userName);
						}
					};
					DialogShowingHelper.createDialog(ContactListUI.this.getParent(),
							getString(R.string.app_added_directly), getString(R.string.app_input_phone_not_weiliao_message),
							getString(R.string.app_ok), inviteListener, getString(R.string.app_cancel), null).show();
				}
			} else if (fromWhere == 2) {
				String jid = intent.getStringExtra("jid");
				Contact contact = MessagesReceiveService.dbHelpler.findContactIsFriend(jid);
				myHandler.obtainMessage(CONTACT_ADDED, contact).sendToTarget();
			}
		}
	};

	private void registerIsReg(Context ctx) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receivehavereg");
			registerAppReceiver(ctx, createIsReg, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterIsReg(Context ctx) {
		ctx.unregisterReceiver(createIsReg);
	}

	private BroadcastReceiver createReloadList = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the list from the database and binds a new adapter through setAdapter.
			setAdapter();
		}
	};

	private void registerReloadList(Context ctx) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.nocontact_server");
			registerAppReceiver(ctx, createReloadList, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterReloadList(Context ctx) {
		ctx.unregisterReceiver(createReloadList);
	}

}
