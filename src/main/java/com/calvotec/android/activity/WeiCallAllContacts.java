/*
 * Builds one call history list from two sources. The first is the conversations stored through
 * DBPersistentHelper, all flagged as app contacts; the second is the device call log, loaded by an
 * AsyncQueryHandler and appended when the query completes. An entry whose jid (phone, "@", server
 * name) is found in MessagesReceiveService.dbHelpler is flagged as an app contact. That flag, or a
 * history type of 1, makes a tap or the dial menu item send an audio request over
 * MessagesReceiveService.jni instead of placing an ordinary call. On later resumes, lists left in
 * MyApplication are merged in and cleared, and deletions made here are recorded there.
 */
package com.calvotec.android.activity;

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

public class WeiCallAllContacts extends BaseActivity implements AdapterView.OnItemLongClickListener {

	private ListView mListview;
	private DBPersistentHelper dbHelper;
	private ListQueryHandler mQueryHandler;
	private MyApplication application;
	private ContactHistoryAdapter adapter;
	/**
	 * Reused as the holder for each row built in onQueryComplete.
	 */
	private PhoneContact phoneContact;
	/**
	 * sdkVersion and the column names are set by queryList and read later by onQueryComplete, so
	 * queryList must run before the query result arrives.
	 */
	private int sdkVersion = 4;
	private String mColumnName = null;
	private String mColumnNumber = null;
	private String mColumnType = null;
	private String mColumnDate = null;
	/**
	 * Backs the adapter; taps and context-menu actions use list positions as indices into this
	 * list.
	 */
	private List<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
	private String serverName;
	/**
	 * True from onCreate until the first onResume, which then discards any pending contact history
	 * instead of merging it, since onCreate has just loaded everything.
	 */
	private boolean FIRSTINCOMING = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weicall_contact_missedcall);
		mListview = (ListView) findViewById(R.id.contacts_missed_lv);
		// Opened for the account name held in MessagesReceiveService.lognName.
		dbHelper = new DBPersistentHelper(this, MessagesReceiveService.lognName);
		application = (MyApplication) getApplication();
		mQueryHandler = new ListQueryHandler(getContentResolver());
		phoneContacts = getWeiliaoData();
		FIRSTINCOMING = true;
		registerForContextMenu(mListview);
		queryList(mQueryHandler);
		// Must be set before checkIsFriend, which appends it directly to each phone number.
		serverName = "@" + MessagesReceiveService.getserverName();
		// Both passes run before the async call-log query can deliver rows; onQueryComplete marks
		// app contacts among those rows again.
		getAvater();
		checkIsFriend();
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent it = new Intent(WeiCallAllContacts.this, WeiCall_DialInterface.class);
				it.putExtra("diall_num", phoneContacts.get(position).getPhone());
				String url = createTelUrl(phoneContacts.get(position).getPhone());
				// App contacts and entries of history type 1 are called through the app: an audio
				// request to the jid's "/wl" resource with arguments 8000, 1 and the local IP,
				// followed by the dial screen with the number under "diall_num". Every other entry
				// gets a normal ACTION_CALL phone call.
				if (phoneContacts.get(position).isWeiliaoContact() || phoneContacts.get(position).getHistory_type() == 1) {
					LocalIpAddress address = new LocalIpAddress();
					String ip = address.getLocalIpAddress();
					MessagesReceiveService.jni.sendAudioRequest(phoneContacts.get(position).getPhone() + "@"
							+ MessagesReceiveService.getserverName() + "/wl", 8000, 1, ip);
					application.setDIAL_TAG(true);
					application.setDial_Jid(phoneContacts.get(position).getPhone() + "@" + MessagesReceiveService.getserverName());
					startActivity(it);

				} else {
					if (url != null) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}

		});

	}

	protected void onResume() {
		super.onResume();
		if (application == null)
			return;
		if (FIRSTINCOMING) {
			FIRSTINCOMING = false;
			application.setContactHistory(null);
		} else {
			// Contacts handed over through MyApplication are checked against the app's contact
			// store and each is inserted at position 0, so a handed-over list [A, B] makes the
			// list start with B, A.
			if (application.getContactHistory() != null && application.getContactHistory().size() > 0) {
				List<PhoneContact> HistoryContacts = application.getContactHistory();
				List<PhoneContact> MissedContacts1 = new ArrayList<PhoneContact>();
				if (HistoryContacts == null) {
					return;
				}
				for (int i = 0; i < HistoryContacts.size(); i++) {
					PhoneContact contact = HistoryContacts.get(i);
					Contact WLContact = MessagesReceiveService.dbHelpler.findContact(contact.getPhone() + "@"
							+ MessagesReceiveService.getserverName());
					if (WLContact != null) {
						contact.setWeiliaoContact(true);
					}
					phoneContacts.add(0, contact);
					// Phone type 3 is the call log's missed-call type; these entries are passed on
					// through setMissedCallContacts1.
					if ((contact.getPhone_type() == 3)) {
						MissedContacts1.add(contact);
					}
				}
				application.setMissedCallContacts1(MissedContacts1);
				application.setContactHistory(null);
			}

			// Missed calls are merged the same way, checked and placed at the front, but are not
			// collected again.
			if (application.getMissedCallContacts() != null && application.getMissedCallContacts().size() > 0) {
				List<PhoneContact> MissedContacts = application.getMissedCallContacts();
				if (MissedContacts == null) {
					return;
				}
				for (int i = 0; i < MissedContacts.size(); i++) {
					PhoneContact contact = MissedContacts.get(i);
					Contact WLContact = MessagesReceiveService.dbHelpler.findContact(contact.getPhone() + "@"
							+ MessagesReceiveService.getserverName());
					if (WLContact != null) {
						contact.setWeiliaoContact(true);
					}
					phoneContacts.add(0, contact);
				}
				application.setMissedCallContacts(null);
			}

			// Entries deleted on other screens are removed by equals matching. Clearing the
			// application's list inside the loop does not cut the loop short, because deleteCatLog
			// still refers to that list. The adapter is rebuilt only in this case; otherwise a
			// change notification is enough.
			if (application.getDeleteMissedCatLog() != null && application.getDeleteMissedCatLog().size() > 0) {
				List<PhoneContact> deleteCatLog = application.getDeleteMissedCatLog();
				for (int i = 0; i < deleteCatLog.size(); i++) {
					if (phoneContacts.contains(deleteCatLog.get(i))) {
						phoneContacts.remove(deleteCatLog.get(i));
					}
					application.setDeleteMissedCatLog(null);
				}
				adapter = new ContactHistoryAdapter(phoneContacts, this);
				mListview.setAdapter(adapter);
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Flags an entry as an app contact when its phone number plus serverName is found. It runs
	 * once in onCreate and again after the call log arrives.
	 */
	public void checkIsFriend() {
		for (int i = 0; i < phoneContacts.size(); i++) {
			Contact contact = MessagesReceiveService.dbHelpler.findContact(phoneContacts.get(i).getPhone() + serverName);
			if (contact != null) {
				PhoneContact pcontact = phoneContacts.get(i);
				pcontact.setWeiliaoContact(true);
				phoneContacts.set(i, pcontact);
			}

		}
	}

	/**
	 * Flags every stored conversation entry as an app contact, whatever the contact store holds.
	 */
	private List<PhoneContact> getWeiliaoData() {
		List<PhoneContact> phoneContacts = dbHelper.getAllConverseHistory();
		List<PhoneContact> AlldContacts = new ArrayList<PhoneContact>();
		for (int i = 0; i < phoneContacts.size(); i++) {
			PhoneContact contact = phoneContacts.get(i);
			contact.setWeiliaoContact(true);
			AlldContacts.add(contact);
		}
		return AlldContacts;
	}

	private String createTelUrl(String number) {
		StringBuilder buf = new StringBuilder();
		buf.append("tel:").append(number);
		return buf.toString();
	}

	/**
	 * Copies a known contact's vcard avatar and nickname onto an entry whose avatar is non-null
	 * but empty, then writes the entry back with insertContactData. A contact with a null avatar
	 * is skipped. An unknown number leaves avater empty, so the entry is left unchanged.
	 */
	private void getAvater() {
		String serverJid = MessagesReceiveService.getserverName();
		for (int s = 0; s < phoneContacts.size(); s++) {
			String userJid = phoneContacts.get(s).getPhone() + "@" + serverJid;
			Contact contact = MessagesReceiveService.dbHelpler.findContact(userJid);
			String avater = "";
			String name = "";
			if (contact != null) {
				avater = contact.getVcard().getAvatar();
				name = contact.getNickname();
				if (avater == null)
					continue;
			}

			if (phoneContacts == null && phoneContacts.get(s) == null) {
				return;
			}
			if ((phoneContacts.get(s).getAvatar() != null) && phoneContacts.get(s).getAvatar().equals("") && !avater.equals("")) {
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
	 * Parses the SDK level from Build.VERSION.SDK and falls back to 3 if it is not a number. Above
	 * 4, it queries the call log with its name, number, type and date columns. Otherwise it
	 * queries the old Contacts people table and sets only the name column. The query uses token 0
	 * with no projection, selection or sort order, and the result arrives in
	 * ListQueryHandler.onQueryComplete.
	 */
	private void queryList(AsyncQueryHandler async) {
		if (async == null) {
			return;
		}
		try {
			sdkVersion = Integer.parseInt(Build.VERSION.SDK.trim());
		} catch (Exception e) {
			sdkVersion = 3;
		}
		Uri personUri = null;
		if (sdkVersion > 4) {
			personUri = Uri.parse("content://call_log/calls");
			mColumnName = CallLog.Calls.CACHED_NAME;
			mColumnNumber = CallLog.Calls.NUMBER;
			mColumnType = CallLog.Calls.TYPE;
			mColumnDate = CallLog.Calls.DATE;
		} else {
			personUri = Contacts.People.CONTENT_URI;
			mColumnName = Contacts.PeopleColumns.NAME;
		}
		async.startQuery(0, null, personUri, null, null, null, null);
	}

	private static final int ITEM1 = Menu.FIRST;
	private static final int ITEM2 = Menu.FIRST + 1;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, ITEM1, 0, R.string.weicall_delete_converse);
		menu.add(0, ITEM2, 0, R.string.weicall_dial_phone);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Uses the adapter item id as an index into phoneContacts.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int id = (int) info.id;
		if (-1 == id)
			super.onContextItemSelected(item);
		int flag = item.getItemId();
		switch (flag) {
		case ITEM1:
			PhoneContact deletePhoneContact = new PhoneContact();
			// History type 0 means the entry came from the device call log, so it is deleted there
			// through deleteLog. Other types are deleted from the app's history by phone and time.
			// The removed entry is then appended to MyApplication's delete list.
			if (phoneContacts.get(id).getHistory_type() == 0) {
				deleteLog(phoneContacts.get(id).getPhone());
				deletePhoneContact = phoneContacts.get(id);
				phoneContacts.remove(id);
			} else {
				dbHelper.deleteContaData(phoneContacts.get(id).getPhone(), phoneContacts.get(id).getPhone_time());
				deletePhoneContact = phoneContacts.get(id);
				phoneContacts.remove(id);
			}
			adapter.notifyDataSetChanged();
			List<PhoneContact> allCatLog = application.getDeleteALLCatLog();
			if (allCatLog == null) {
				allCatLog = new ArrayList<PhoneContact>();
			}
			allCatLog.add(deletePhoneContact);
			application.setDeleteALLCatLog(allCatLog);
			Toast.makeText(this, "删除通话记录成功", Toast.LENGTH_SHORT).show();
			break;
		case ITEM2:
			String number = phoneContacts.get(id).getPhone();
			PhoneContact phoneContact = phoneContacts.get(id);
			Intent it = new Intent(this, WeiCall_DialInterface.class);
			it.putExtra("diall_num", number);
			String url = createTelUrl(number);
			// Same calling rule as a tap: an app contact or history type 1 gets an audio request
			// and the dial screen, and anything else gets a normal phone call.
			if (phoneContact.isWeiliaoContact() || phoneContact.getHistory_type() == 1) {
				LocalIpAddress address = new LocalIpAddress();
				String ip = address.getLocalIpAddress();
				MessagesReceiveService.jni.sendAudioRequest(number + "@" + MessagesReceiveService.getserverName() + "/wl", 8000, 1, ip);
				application.setDIAL_TAG(true);
				application.setDial_Jid(number + "@" + MessagesReceiveService.getserverName());
				startActivity(it);
			} else {
				if (url == null) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	class ListQueryHandler extends AsyncQueryHandler {

		public ListQueryHandler(ContentResolver cr) {
			super(cr);
		}

		/**
		 * Each row becomes a PhoneContact appended after the stored history, with the date column
		 * parsed as a long. An exception, such as a non-numeric date, ends processing before a new
		 * adapter is set.
		 */
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {
			try {
				if (cursor != null) {
					int index_name = cursor.getColumnIndex(mColumnName);
					int index_number = cursor.getColumnIndex(mColumnNumber);
					int index_type = cursor.getColumnIndex(mColumnType);
					int index_date = cursor.getColumnIndex(mColumnDate);
					while (cursor.moveToNext()) {
						phoneContact = new PhoneContact();
						String number = cursor.getString(index_number);
						String name = cursor.getString(index_name);
						int type = cursor.getInt(index_type);
						phoneContact.setName(name);
						phoneContact.setPhone(number);
						phoneContact.setPhone_type(type);
						phoneContact.setPhone_time(Long.parseLong(cursor.getString(index_date)));
						phoneContacts.add(phoneContact);
					}
					cursor.close();
					// newest calls first
					Collections.sort(phoneContacts, new Comparator<PhoneContact>() {

						public int compare(PhoneContact object1, PhoneContact object2) {
							// Compares the string forms of the two times with object2 first, which
							// reverses the order.
							int compareName = String.valueOf(object2.getPhone_time())
									.compareTo(String.valueOf(object1.getPhone_time()));
							return compareName;
						}

					});
					// Runs again because the call-log rows were added after the first check in
					// onCreate.
					checkIsFriend();
					adapter = new ContactHistoryAdapter(phoneContacts, WeiCallAllContacts.this);
					mListview.setAdapter(adapter);
				} else {
					return;
				}
			} catch (Exception e1) {
				return;
			}
		}
	}

	/**
	 * Removes only the newest matching row: rows come sorted by DATE descending, only the first is
	 * read, and it is deleted by its _ID. A null number or no matching row does nothing.
	 */
	public void deleteLog(String phoneNumber) {
		if (phoneNumber == null) {
			return;
		}
		String selection = CallLog.Calls.NUMBER + "= ?";
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls._ID },
				selection, new String[] { phoneNumber }, CallLog.Calls.DATE + " DESC");
		if (c != null) {
			if (c.moveToFirst()) {
				String num = c.getString(0);
				String id = c.getString(1);
				if (num != null && phoneNumber != null && num.equals(phoneNumber)) {
					getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + id, null);
				}
			}
			c.close();
		}
	}

	/**
	 * Returning false leaves the long click unconsumed.
	 */
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		return false;
	}

}
