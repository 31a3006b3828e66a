/*
 * Lists missed calls merged from two sources, the app's own conversation history and the system
 * call log, and lets the user call back or delete an entry. onCreate fills phoneContacts with
 * stored history entries of phone_type 3, then starts an asynchronous call-log query. Its handler
 * appends missed-call rows, sorts them, marks numbers known to the service's contact store and
 * rebuilds the adapter. On later resumes, onResume merges lists that other screens left in
 * MyApplication and applies their deletions. A tap or the redial item starts an in-app audio call
 * for app contacts and history_type 1 entries, and a normal phone call otherwise.
 */
package com.calvotec.android.activity;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Contacts;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.ContactHistoryAdapter;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.util.LocalIpAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WeiCallMissedCall extends Activity {
	/**
	 * Overwritten by queryList from Build.VERSION.SDK, or set to 3 when that string does not
	 * parse.
	 */
	private int sdkVersion = 4;

	/**
	 * Column names chosen by queryList for the queried provider and read by ListQueryHandler. On
	 * SDK 4 or lower only mColumnName is set and the other three stay null.
	 */
	private String mColumnName = null;

	private String mColumnNumber = null;

	private String mColumnType = null;

	private String mColumnDate = null;

	private ListView mListview;
	private List<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
	private ContactHistoryAdapter adapter;
	/**
	 * Reassigned to a new instance for every cursor row in onQueryComplete, so each list entry is
	 * a distinct object.
	 */
	private PhoneContact phoneContact;
	private ListQueryHandler mQueryHandler;
	private MyApplication application;
	private static final int ITEM1 = Menu.FIRST;
	private static final int ITEM2 = Menu.FIRST + 1;

	private DBPersistentHelper dbHelper;

	/**
	 * Set at the end of onCreate so the first onResume, which directly follows it, skips the merge
	 * step.
	 */
	private boolean FIRSTINCOMING = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weicall_contact_missedcall);

		mListview = (ListView) findViewById(R.id.contacts_missed_lv);
		application = (MyApplication) getApplication();
		mQueryHandler = new ListQueryHandler(getContentResolver());
		dbHelper = new DBPersistentHelper(WeiCallMissedCall.this,
				MessagesReceiveService.lognName);

		// Null when the database helper returns no history list.
		phoneContacts = getWeiliaoData();
		FIRSTINCOMING = true;
		registerForContextMenu(mListview);
		queryList(mQueryHandler);
		// These two steps see only the entries loaded so far. Rows from the call-log query arrive
		// afterwards; onQueryComplete marks app contacts among them again.
		getAvater();
		checkIsFriend();
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent(WeiCallMissedCall.this,
						WeiCall_DialInterface.class);
				it.putExtra("diall_num", phoneContacts.get(position).getPhone());
				String telUrl = createTelUrl(phoneContacts.get(position)
						.getPhone());
				// App contacts and history_type 1 entries go through the service's audio request
				// to phone@server/wl and open the dial screen with the number under "diall_num".
				// Every other entry uses the system dialer with a tel: URI.
				if (phoneContacts.get(position).isWeiliaoContact()
						|| phoneContacts.get(position).getHistory_type() == 1) {
					LocalIpAddress locIpAddress = new LocalIpAddress();
					String clientip = locIpAddress.getLocalIpAddress();
					MessagesReceiveService.jni.sendAudioRequest(phoneContacts
							.get(position).getPhone()
							+ "@"
							+ MessagesReceiveService
									.getserverName()
							+ "/wl", 8000, 1, clientip);
					// Records in MyApplication the dial flag and the target JID, phone@server
					// without the /wl suffix.
					application.setDIAL_TAG(true);
					application
							.setDial_Jid(phoneContacts.get(position).getPhone()
									+ "@"
									+ MessagesReceiveService.getserverName());
					startActivity(it);

				} else {

					if (telUrl != null) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri
								.parse(telUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 新堆栈运行
						startActivity(intent);
					}

				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (application == null) {
			return;
		}
		// 读取其他页面传来的通话记录
		if (FIRSTINCOMING) {
			// onCreate has just loaded everything, so the first resume only drops any pending
			// contact history instead of merging it.
			FIRSTINCOMING = false;
			application.setContactHistory(null);

		} else {
			List<PhoneContact> MissedContacts;

			// Missed calls handed over by another screen. Each is marked when phone@server exists
			// in the contact store and inserted at index 0, so a list [a, b, c] ends up as c, b, a
			// ahead of the existing entries. The shared list is then cleared so it is merged only
			// once.
			if ((application.getMissedCallContacts1() != null)
					&& (application.getMissedCallContacts1().size() > 0)) {
				MissedContacts = application.getMissedCallContacts1();
				if (MissedContacts != null) {
					for (int j = 0; j < MissedContacts.size(); j++) {
						PhoneContact contact = MissedContacts.get(j);
						Contact WLContact = MessagesReceiveService.dbHelpler
								.findContact(contact.getPhone() + "@"
										+ MessagesReceiveService.getserverName());
						if (WLContact != null) {
							contact.setWeiliaoContact(true);
						}
						phoneContacts.add(0, contact);
					}
					application.setMissedCallContacts1(null);
				}
			}
			if ((application.getContactHistory() != null)
					&& ((application.getContactHistory().size() > 0))) {

				// Moves only phone_type 3 entries out of the shared history, to the front of this
				// list and into MissedContacts; the other entries stay in the history.
				List<PhoneContact> HistoryContacts = application
						.getContactHistory();
				MissedContacts = new ArrayList<PhoneContact>();
				if (HistoryContacts != null) {

					for (int i = 0; i < HistoryContacts.size(); i++) {
						PhoneContact contact = HistoryContacts.get(i);
						Contact WLContact = MessagesReceiveService.dbHelpler
								.findContact(contact.getPhone() + "@"
										+ MessagesReceiveService.getserverName());
						if (WLContact != null) {
							contact.setWeiliaoContact(true);
						}
						if (contact.getPhone_type() == 3){
							phoneContacts.add(0, contact);
							HistoryContacts.remove(contact);
							MissedContacts.add(contact);
							// 删除后下一项移到当前位置
							i--;
						}
					}

				}

				// MissedContacts holds just the entries moved in this pass and may be empty. The
				// remaining history is written back, or null when every entry was moved.
				application.setMissedCallContacts(MissedContacts);
				if (HistoryContacts.size() != 0) {

					application.setContactHistory(HistoryContacts);
				} else {
					application.setContactHistory(null);
				}
			}
			// Entries deleted on another screen are dropped from this list by equals. A new
			// adapter is installed only when such a deletion list was present.
			if ((application.getDeleteALLCatLog() != null)
					&& (application.getDeleteALLCatLog().size() > 0)) {
				List<PhoneContact> deleteCatLog = application
						.getDeleteALLCatLog();

				for (int i = 0; i < deleteCatLog.size(); i++) {
					if (phoneContacts.contains(deleteCatLog.get(i))) {
						phoneContacts.remove(deleteCatLog.get(i));
					}
					application.setDeleteALLCatLog(null);
				}

				adapter = new ContactHistoryAdapter(phoneContacts,
						WeiCallMissedCall.this);
				mListview.setAdapter(adapter);
			}
			// Redraws after the merges above. adapter is still null if the call-log query has not
			// yet completed.
			if (adapter != null) {

				adapter.notifyDataSetChanged();
			}

		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Marks each entry whose phone plus "@" plus the server name matches a contact in the
	 * service's store. Entries are updated in place and never unmarked.
	 */
	public void checkIsFriend() {
		String phoneNumber;
		String add = "@";
		add = add + MessagesReceiveService.getserverName();
		for (int i = 0; i < phoneContacts.size(); i++) {
			phoneNumber = phoneContacts.get(i).getPhone();
			Contact contact = MessagesReceiveService.dbHelpler
					.findContact(phoneNumber + add);
			if (contact != null) {
				PhoneContact pcontact = phoneContacts.get(i);
				pcontact.setWeiliaoContact(true);
				phoneContacts.set(i, pcontact);
			}

		}
	}

	private String createTelUrl(String phoneNumber) {
		String prefix = "tel:";
		return prefix + phoneNumber;
	}

	/**
	 * Loads the app's conversation history, marks every entry as an app contact and keeps only
	 * those with phone_type 3. Returns null when the helper returns null.
	 */
	private List<PhoneContact> getWeiliaoData() {
		List<PhoneContact> weiliaoContacts = new ArrayList<PhoneContact>();
		List<PhoneContact> missedContacts = new ArrayList<PhoneContact>();
		PhoneContact contact;
		weiliaoContacts = dbHelper.getAllConverseHistory();
		if (weiliaoContacts != null) {
			for (int i = 0; i < weiliaoContacts.size(); i++) {
				contact = weiliaoContacts.get(i);
				contact.setWeiliaoContact(true);
				if(contact.getPhone_type()==3){
					
					missedContacts.add(contact);
				}

			}
			return missedContacts;
		}
		return null;
	}

	/**
	 * 获得好友的头像
	 * 
	 */
	private void getAvater() {
		// For each entry, looks up phone@server in the contact store. When found with an avatar,
		// and the entry's avatar is an empty string, it copies that avatar and the nickname onto
		// the entry and writes the entry back with insertContactData. For an entry that is not
		// found, avater stays "" and the entry is left unchanged.
		String serverJid = MessagesReceiveService.getserverName();
		String userJid;
		Contact contact;
		for (int s = 0; s < phoneContacts.size(); s++) {
			userJid = phoneContacts.get(s).getPhone() + "@" + serverJid;
			contact = MessagesReceiveService.dbHelpler.findContact(userJid);
			String avater = "";
			String name = "";
			if (contact != null) {
				avater = contact.getVcard().getAvatar();
				name = contact.getNickname();
				if (avater == null)
					continue;
			}
			if (phoneContacts == null && phoneContacts.get(s) == null)
				break;
			if (phoneContacts.get(s).getAvatar() != null
					&& phoneContacts.get(s).getAvatar().equals("")
					&& !avater.equals("")) {
				PhoneContact phoneContact = new PhoneContact();
				phoneContact = phoneContacts.get(s);
				phoneContact.setAvatar(avater);
				phoneContact.setName(name);
				phoneContacts.set(s, phoneContact);
				MessagesReceiveService.dbHelpler.insertContactData(phoneContact);
			}

		}

	}

	/**
	 * Replaces the adapter with one over the current phoneContacts list.
	 */
	private void setAdapter() {
		adapter = new ContactHistoryAdapter(phoneContacts, this);
		mListview.setAdapter(adapter);
	}

	/**
	 * Runs one asynchronous query with no projection, selection or sort order. On SDK above 4 it
	 * reads the call log, otherwise the legacy People table. Results arrive in
	 * ListQueryHandler.onQueryComplete on the thread that created the handler.
	 */
	private void queryList(AsyncQueryHandler async) {
		if (null == async) {
			return;
		}
		Uri uri = null;
		try {
			// Build.VERSION.SDK holds the version number as text; any parse failure falls back to
			// 3, which selects the People branch.
			sdkVersion = Integer.parseInt(Build.VERSION.SDK.trim());
		} catch (Exception e) {
			sdkVersion = 3;
		}
		if (sdkVersion > 4) {
			uri = CallLog.Calls.CONTENT_URI;
			mColumnName = CallLog.Calls.CACHED_NAME;
			mColumnNumber = CallLog.Calls.NUMBER;
			mColumnType = CallLog.Calls.TYPE;
			mColumnDate = CallLog.Calls.DATE;
		} else {
			uri = Contacts.People.CONTENT_URI;
			mColumnName = Contacts.PeopleColumns.NAME;
		}
		async.startQuery(0, null, uri, null, null, null, null);
	}

	/**
	 * Receives the call-log cursor, keeps rows whose type is 3, the value of
	 * CallLog.Calls.MISSED_TYPE, and refreshes the list.
	 */
	class ListQueryHandler extends AsyncQueryHandler {

		public ListQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@SuppressWarnings("static-access")
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// An exception anywhere in this block is swallowed. Rows added before it stay in the
			// list, and any later checkIsFriend or setAdapter call is skipped.
			try {

				if (cursor != null) {
					String name;
					String number;
					int type;
					// Indexes come from the column names queryList chose. DATE is read as text and
					// parsed to a long.
					int indexName = cursor.getColumnIndex(mColumnName);
					int indexNumber = cursor.getColumnIndex(mColumnNumber);
					int indexType = cursor.getColumnIndex(mColumnType);
					int indexDate = cursor.getColumnIndex(mColumnDate);
					while (cursor.moveToNext()) {
						phoneContact = new PhoneContact();
						number = cursor.getString(indexNumber);
						name = cursor.getString(indexName);
						type = cursor.getInt(indexType);
						phoneContact.setName(name);
						phoneContact.setPhone(number);
						phoneContact.setPhone_type(type);
						phoneContact.setPhone_time(Long.parseLong(cursor
								.getString(indexDate)));
						if (type==3) {
							phoneContacts.add(phoneContact);
							
						}
					}
					cursor.close();
					// Sorts on the decimal text of phone_time with o2 before o1. For times with
					// the same digit count the newest comes first, e.g. 1700000000500 before
					// 1700000000100.
					Collections.sort(phoneContacts,
							new Comparator<PhoneContact>() {

								public int compare(PhoneContact o1,
										PhoneContact o2) {
									return String.valueOf(o2.getPhone_time())
											.compareTo(
													String
															.valueOf(o1
																	.getPhone_time()));

								};
							});

					// Runs after the sort so the marks and the new adapter cover both stored
					// history and call-log rows.
					checkIsFriend();
					setAdapter();

				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both items are offered for every row: ITEM1 deletes the entry and ITEM2 calls it back.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, ITEM1, 0, R.string.weicall_delete_converse);
		menu.add(0, ITEM2, 0, R.string.weicall_dial_phone);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The adapter's row id is used directly as the index into phoneContacts.
		int id = (int) info.id;// 在这里转成int型

		if (-1 == id) {
			super.onContextItemSelected(item);
		}

		int flag = item.getItemId();

		switch (flag) {
		case ITEM1:
			PhoneContact deletePhoneContact = new PhoneContact();
			// history_type 0 entries are removed from the system call log by deleteLog. Other
			// entries are removed from the app database by phone number and phone_time.
			if(phoneContacts.get(id).getHistory_type()==0){
				// 在通话记录中删除该通话
				deleteLog(phoneContacts.get(id).getPhone());
				deletePhoneContact = phoneContacts.get(id);
				phoneContacts.remove(id);
			}else{
				dbHelper.deleteContaData(phoneContacts
						.get(id).getPhone(),phoneContacts.get(id).getPhone_time());
				deletePhoneContact = phoneContacts.get(id);
				phoneContacts.remove(id);
			}
			
			// 刷新
			adapter.notifyDataSetChanged();
			// The removed entry is appended to MyApplication's deleted-missed list, which is
			// created when it is null, and the list is stored back.
			List<PhoneContact> allCatLog = application.getDeleteMissedCatLog();
			if (allCatLog == null) {
				allCatLog = new ArrayList<PhoneContact>();
			}

			allCatLog.add(deletePhoneContact);
			application.setDeleteMissedCatLog(allCatLog);
			Toast.makeText(WeiCallMissedCall.this, "删除通话记录成功", Toast.LENGTH_SHORT)
					.show();
			break;
		// 重拨电话
		case ITEM2:
			String number = phoneContacts.get(id).getPhone();
			PhoneContact phoneContact = phoneContacts.get(id);
			Intent it = new Intent(WeiCallMissedCall.this,
					WeiCall_DialInterface.class);
			it.putExtra("diall_num", number);
			String telUrl = createTelUrl(number);
			// Same routing as a tap on the row: in-app audio call for app contacts and
			// history_type 1 entries, system dialer otherwise.
			if (phoneContact.isWeiliaoContact()
					|| phoneContact.getHistory_type() == 1) {
				LocalIpAddress locIpAddress = new LocalIpAddress();
				String clientip = locIpAddress.getLocalIpAddress();
				MessagesReceiveService.jni.sendAudioRequest(
						number
								+ "@"
								+ MessagesReceiveService
										.getserverName()
								+ "/wl", 8000, 1,
						clientip);
				application.setDIAL_TAG(true);
				application.setDial_Jid(number
						+ "@"
						+ MessagesReceiveService.getserverName());
				startActivity(it);
			} else {
				
				if(telUrl==null){
					return false;
				}
				
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse(telUrl));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 新堆栈运行
				startActivity(intent);
				
			}

			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Deletes only the newest missed-call row whose number equals phoneNumber exactly: the query is
	 * sorted by DATE DESC and only the first row is used. Older calls from that number stay.
	 */
	public void deleteLog(String phoneNumber) {
		// Matches call-log rows whose TYPE equals MISSED_TYPE; the number is bound through the ?
		// argument rather than concatenated.
		String CALL_LOG_CALL_SELECTION = "number"
				+ "= ? AND " + CallLog.Calls.TYPE + "="
				+ CallLog.Calls.MISSED_TYPE;
		ContentResolver cr = this.getContentResolver();
		// 属性说明
		// CallLog.Calls.DATE 日志产生的时间
		// CallLog.Calls.CONTENT_URI 日志的URI
		// CallLog.Calls.NUMBER phone number
		// query function(...) : 参数说明
		// URI : 日志的URI
		// projection : 查询字段
		// selection where 字句(也就是查询日志的条件 ，会把where字句拼装起来的字符串)
		// selectionArgs 如果where字串中有？这个字符用这个数组值替换
		// sortOrder 日志的排序
		Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[] {
				CallLog.Calls.NUMBER,
				CallLog.Calls._ID }, CALL_LOG_CALL_SELECTION,
				new String[] { String.valueOf(phoneNumber) },
				CallLog.Calls.DATE + " DESC");

		if (c != null) {

			if (c.moveToFirst()) {

				String num = c.getString(0);// phone number

				String id = c.getString(1);// 通话的id

				// The row's number is compared again for exact equality before its _ID is used in
				// the delete.
				if (num != null && phoneNumber != null) {

					if (num.equals(phoneNumber)) {
						getContentResolver().delete(
								CallLog.Calls.CONTENT_URI,
								CallLog.Calls._ID + "=" + id, null);

					}

				}

			}

			c.close();

		}

	}
}
