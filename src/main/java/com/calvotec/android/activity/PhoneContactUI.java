/*
 * Shows the device's phone contacts in a filterable, alphabetically indexed list and marks which
 * of them are registered or already chat contacts. onCreate shows a progress dialog, registers
 * three broadcast receivers and starts an async query on the device's phone data rows.
 * onQueryComplete turns the rows into PhoneContact entries, marks them from the local database and
 * builds the adapter and section index. Broadcasts are passed through myHandler so that list edits
 * and adapter refreshes happen on the UI thread. A letter side bar jumps to sections, and a
 * floating overlay shows the current letter until a 1.5 s hide timer fires. onDestroy unregisters
 * everything and starts a background sync of the stored phone table.
 */
package com.calvotec.android.activity;

import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.PhoneContactListAdapter;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.EntityListManager;
import com.calvotec.android.sms.PhoneContactManager;
import com.calvotec.android.util.PhoneContactSort;
import com.calvotec.phone.ContactListHeadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs as a child activity: the progress dialog, the empty-list toast and the overlay window all
 * go through getParent().
 */
public class PhoneContactUI extends BaseActivity {
	private static final String TAG = "PhoneContactUI";
	private PhoneContactListAdapter adapter;
	private ListView phoneContactsLv;
	private EditText edInput;
	private EntityListManager entityListManager;
	/**
	 * Static, so it is shared by every instance; it is created in onCreate and dismissed by
	 * NOPERSON or after a non-empty query result.
	 */
	private static ProgressDialog pDialog;
	public String serverName;
	public boolean isFriend = false;
	private PhoneContactManager phoneContactManager;
	/**
	 * Backs the adapter. The query appends to it, the handler cases edit it in place, and the
	 * positions in alphaIndexer and sections refer to its order.
	 */
	private List<PhoneContact> phoneContactList;
	private ContactListHeadUtil headUtil;
	private List<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
	private TextView overlay;
	private AsyncQueryHandler asyncQuery;
	/**
	 * Set in onPause from the list's first visible position.
	 */
	public static int selectPosition = 0;
	/**
	 * Set by a side-bar touch so that the next onScroll takes the overlay letter from the lookup
	 * key instead of from the name.
	 */
	private boolean tagOnclick = false;
	private MyLetterListView letterListView;
	/**
	 * Maps a section letter to the first list position of that section; filled by initSections.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	private Handler handler;
	private OverlayThread overlayThread;
	PhoneContactSort phoneContactSort;
	private String currentText;
	/**
	 * True when the screen opens and again after each onPause, so the first onScroll callback
	 * after either is skipped and the overlay stays hidden.
	 */
	private boolean tagFirstCome = true;
	private ListQueryHandler mQueryHandler;
	/**
	 * Message codes for myHandler; they share one switch, so each value must differ.
	 */
	protected static final int RECEIVE_HAVERG = 1;
	protected static final int NOPERSON = 2;
	protected static final int STATECHANGE = 3;
	private static final int DELETE_FRIEND_SUCCESS = 1004;
	private static final int INITOVERLAY = 10000;
	private static final int UPDATAHEADVIEW = 10001;
	/**
	 * Created when the activity is constructed on the main thread, so receivers and worker code
	 * post here and the list is edited on the UI thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECEIVE_HAVERG:
				PhoneContact pcontact = (PhoneContact) msg.obj;
				Toast.makeText(
						PhoneContactUI.this,
						PhoneContactUI.this
								.getString(R.string.app_success_add_contact),
						Toast.LENGTH_SHORT).show();
				// Builds the JID from the phone and the service's server name, e.g. phone "123"
				// and server "host" give "123@host".
				String userJid = pcontact.getPhone() + '@' + MessagesReceiveService.getserverName();
				addBodySucces(userJid);
				// The add receiver always sends true here. Every list entry with the same phone
				// gets this flag, because the loop does not break.
				boolean isreg = pcontact.isWeiliaoContact();
				for (int i = 0; i < phoneContactList.size(); i++) {
					if (phoneContactList.get(i).getPhone().equals(pcontact.getPhone())) {
						pcontact = phoneContactList.get(i);
						pcontact.setWeiliaoContact(isreg);
						phoneContactList.set(i,pcontact);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case NOPERSON:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// NOPERSON comes from getPContactList, or from onQueryComplete on an empty result
				// or an exception. The toast is shown only when nothing was loaded; otherwise the
				// adapter is rebuilt.
				if (phoneContactList.size() == 0) {
					Toast.makeText(PhoneContactUI.this.getParent(), 
							PhoneContactUI.this.getString(R.string.app_phone_contact_not_person),
							Toast.LENGTH_SHORT).show();
				}else {
					setAdapter();
				}
				break;
			case STATECHANGE:
				String phoneNum = (String) msg.obj;
				PhoneContact pcontact2 = null;
				// Picks the first entry with this phone that is neither registered nor a chat
				// contact. Entries already flagged are left as they are.
				if(phoneContactList.size() != 0){
					for (PhoneContact phoneContact : phoneContactList) {
						if(phoneNum.equals(phoneContact.getPhone())){
							if (!phoneContact.isIshaveReg() && !phoneContact.isWeiliaoContact()) {
								pcontact2 = phoneContact;
								break;
							}
						}
					}
				}
				if(pcontact2 != null){
					// Removing and re-adding puts the entry at the end, so positions shift;
					// setAdapter rebuilds the adapter and the section index to match.
					phoneContactList.remove(pcontact2);
					pcontact2.setIshaveReg(true);
					phoneContactList.add(pcontact2);
					setAdapter();
				}
				break;
				
			case  DELETE_FRIEND_SUCCESS:
				String jid = (String) msg.obj;
				// Takes the part before the first "@", e.g. "123@host" gives "123"; the remove
				// receiver only posts JIDs that contain "@".
				String phone = jid.substring(0, jid.indexOf("@"));
				for (int i = 0; i < phoneContactList.size(); i++) {
					if (phone.equals(phoneContactList.get(i).getPhone())) {
						PhoneContact pcontact3 = phoneContactList.get(i);
						// A removed friend stays registered but is no longer a chat contact.
						pcontact3.setWeiliaoContact(false);
						pcontact3.setIshaveReg(true);
						phoneContactList.set(i,pcontact3);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// Posted by UpdateContactAvatar after icons were set on list entries.
			case UPDATAHEADVIEW:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Indeterminate and cancelable (the last two arguments), shown on the parent activity.
		pDialog = ProgressDialog.show(this.getParent(), null,
				getString(R.string.app_getting_contact_after), true, true);
		// Each receiver registered here is unregistered in onDestroy.
		registerRemoveReceiver(this);
		pcontactChangeReceiver(this);
		registerAddContactReceiver(this);
		setContentView(R.layout.phone_contact_list);
		phoneContactsLv = (ListView) findViewById(R.id.phone_contacts_lv);
		edInput = (EditText) findViewById(R.id.phone_input_keywords);
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView);

		// Kept with its leading "@" so checkIsFriend can append it straight to a phone number.
		serverName = "@" + MessagesReceiveService.getserverName();

		edInput.addTextChangedListener(textWatcher);
		edInput.requestFocus();
		phoneContactList = new ArrayList<PhoneContact>();
		phoneContactsLv.setTextFilterEnabled(true);
		phoneContactManager = new PhoneContactManager(this);
		// Must exist before initUri, which starts the query on it.
		asyncQuery = new ListQueryHandler(getContentResolver());
		initUri();
		headUtil = new ContactListHeadUtil(this);
		entityListManager = EntityListManager.initDefaultEntityListManage(this);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		// Stays empty until setAdapter calls initSections.
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		initOverlay();
	}
	
	/**
	 * Syncs the stored phone table with the device contacts on a worker thread, comparing entries
	 * through PhoneContact's equals. Device contacts missing from the table are inserted, and
	 * stored ones missing from the device are deleted. For each inserted contact whose queryUser
	 * result is 12, loginServer is called. It runs on the first scroll stop and in onDestroy.
	 */
	public void insertPContactList(){
		new Thread(){
			public void run() {
				List<PhoneContact> dbphoneContactList = MessagesReceiveService.dbHelpler.getPhoneList();
				List<PhoneContact> phoneList1 = new ArrayList<PhoneContact>();
				List<PhoneContact> phoneList2 = new ArrayList<PhoneContact>();
				List<PhoneContact> phoneContactLists = phoneContactManager.getPhoneContacts();
				for (int i = 0; i < phoneContactLists.size(); i++) {
					if (!dbphoneContactList.contains(phoneContactLists.get(i))) {
						phoneList1.add(phoneContactLists.get(i));
					}
				}
				for (int i = 0; i < dbphoneContactList.size(); i++) {
					if (!phoneContactLists.contains(dbphoneContactList.get(i))) {
						phoneList2.add(dbphoneContactList.get(i));
					}
				}
				for (PhoneContact phoneContact : phoneList1) {
					MessagesReceiveService.dbHelpler.insertPhoneContacInfo(phoneContact);
					if(MessagesReceiveService.jni.queryUser(phoneContact.getPhone()) == 12){
						MessagesReceiveService.loginServer(PhoneContactUI.this, false);
					}
				}
				for (PhoneContact phoneContact : phoneList2) {
					MessagesReceiveService.dbHelpler.deletePContact(phoneContact.getPhone());
				}
			};
		}.start();
	}

	/**
	 * Synchronous way to load the list: it replaces the list, marks the flags and lets NOPERSON
	 * show the toast or build the adapter on the UI thread.
	 */
	public void getPContactList() {
		phoneContactList = phoneContactManager.getPhoneContacts();
		checkIsFriend();// 检查手机联系人中是否在微聊中
		myHandler.obtainMessage(NOPERSON).sendToTarget();
	}

	/**
	 * A new adapter is built on each call, and initSections must follow because the positions may
	 * have changed.
	 */
	public void setAdapter() {
		adapter = new PhoneContactListAdapter(
				this, 
				phoneContactList);
	
		phoneContactsLv.setAdapter(adapter);
		initSections();
	}

	/**
	 * Example: lookup keys "Anna", "Alex", "Bob" map to A, A, B, giving alphaIndexer {A:0, B:2}
	 * and sections ["A", null, "B"]. At i = 0 the previous value is " ", which getAlpha never
	 * returns, so the first entry always opens a section.
	 */
	public void initSections() {// 索引
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[phoneContactList.size()];
		for (int i = 0; i < phoneContactList.size(); i++) {
			String currentStr = getAlpha(phoneContactList.get(i).getLookupKey());

			String previewStr = (i - 1) >= 0 ? getAlpha(phoneContactList.get(
					i - 1).getLookupKey()) : " ";
			if (!previewStr.equals(currentStr)) {
				String name = getAlpha(phoneContactList.get(i).getLookupKey());
				// If a letter appears again later and not next to its earlier run, put overwrites
				// it with the later position.
				alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}
	}

	private void initOverlay() {
		/*
		 * 放大显示索引
		 */
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with no parent because it is added straight to the window below.
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable and not touchable, so the overlay never takes input from the list under
		// it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this.getParent()
				.getSystemService(Context.WINDOW_SERVICE);
		// Added to the parent's window, and removed from that same window in onDestroy.
		windowManager.addView(overlay, lp);
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			currentText = s.toString();
			
			// Typing before the query builds the adapter only records the text; nothing is
			// filtered.
			if (adapter != null) {
				adapter.getFilter().filter(s);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	};

	private BroadcastReceiver createAddContactReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int which = intent.getIntExtra("which", 0);
			// Only which == 2 is handled; the phone is the JID text before "@".
			if (which == 2) {
				String username = intent
						.getStringExtra("jid");
				PhoneContact pcontact = new PhoneContact();
				pcontact.setPhone(username.substring(0, username.indexOf("@")));
				pcontact.setWeiliaoContact(true);
				myHandler.obtainMessage(RECEIVE_HAVERG,pcontact).sendToTarget();
			}
		}
	};

	private BroadcastReceiver createRemoveReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String jid = intent.getStringExtra("jid");
			// Drops intents with no JID or no "@", so the handler's substring always finds the
			// separator.
			if (jid != null && jid.indexOf("@") >= 0) {
				myHandler.obtainMessage(DELETE_FRIEND_SUCCESS, jid).sendToTarget();
			}
		}
	};

	private BroadcastReceiver pcontactChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra("pcontactState");
			// Only the "stateChange" state is forwarded, together with its phone number.
			if (state != null && state.equals("stateChange")) {
				String stateChange = intent.getStringExtra("phoneNum");
				myHandler.obtainMessage(STATECHANGE,stateChange).sendToTarget();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Cancels the pending delayed hide and posts it at once, so the overlay is hidden on the
		// next loop pass.
		handler.removeCallbacks(overlayThread);
		handler.post(overlayThread);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records the scroll position before the overlay is hidden.
		selectPosition = phoneContactsLv.getFirstVisiblePosition();

		handler.removeCallbacks(overlayThread);
		handler.post(overlayThread);
		// Reset so the first onScroll after resuming is skipped.
		tagFirstCome = true;

		if (overlay != null) {
			overlay.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the three receivers, removes the overlay from the parent window, then starts
		// the background sync.
		unregisterRemoveReceiver(this);
		unregpcontactChangeReceiver(this);
		unregisterAddContactReceiver(this);
		if (overlay != null) {
			WindowManager windowManager = (WindowManager) this.getParent()
					.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(overlay);
		}
		insertPContactList();
	}

	/**
	 * Marks an entry as a contact when a stored buddy exists for phone + serverName, and as
	 * registered when the stored phone list says so. Entries are changed in place.
	 */
	public void checkIsFriend() {
		// The stored list is read once; indexOf uses PhoneContact's equals, and the contact lookup
		// key is phone plus serverName, e.g. "123@host".
		List<PhoneContact> stored = MessagesReceiveService.dbHelpler.getPhoneList();
		for (int i = 0; i < phoneContactList.size(); i++) {
			int k = stored.indexOf(phoneContactList.get(i));
			if (k >= 0) phoneContactList.get(i).setIshaveReg(stored.get(k).isIshaveReg());
			Contact contact = MessagesReceiveService.dbHelpler
					.findContactIsFriend(phoneContactList.get(i).getPhone()
							+ serverName);
			if (contact != null) {
				PhoneContact pcontact = phoneContactList.get(i);
				pcontact.setWeiliaoContact(true);
				phoneContactList.set(i,pcontact);
			}
		}
	}
		
	/**
	 * Queries each phone in turn; every one whose result is 12 triggers its own loginServer call.
	 */
	public void checkIsregFromServer(List<PhoneContact> phoneContactList){
		for (int i = 0; i < phoneContactList.size(); i++) {
			if(MessagesReceiveService.jni.queryUser(phoneContactList.get(i).getPhone()) == 12){
				MessagesReceiveService.loginServer(PhoneContactUI.this, false);
			}
		}
	}

	private void registerAddContactReceiver(Context context) {
		// Exceptions are only printed, so the activity goes on without that receiver.
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.receivehavereg");
			MessagesReceiveService.registerAppReceiver(context, createAddContactReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterAddContactReceiver(Context context) {
		context.unregisterReceiver(createAddContactReceiver);
	}

	private void registerRemoveReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.removecontacts");
			MessagesReceiveService.registerAppReceiver(context, createRemoveReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterRemoveReceiver(Context context) {
		context.unregisterReceiver(createRemoveReceiver);
	}

	private void pcontactChangeReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"pcontact_change");
			MessagesReceiveService.registerAppReceiver(context, pcontactChangeReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregpcontactChangeReceiver(Context context) {
		context.unregisterReceiver(pcontactChangeReceiver);
	}

	/**
	 * 设置phoneContactListView的滚动
	 */
	public void setphoneContactListView() {
		// Installed only after a non-empty query result has built the adapter.
		phoneContactsLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			Thread thread;
			int visibleCount = 0;
			boolean FirstScroll = false;
			int nowPostion = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll state 0 is SCROLL_STATE_IDLE; the sync runs once per installed listener,
				// on the first stop.
				if (!FirstScroll && scrollState == 0) {// 列表尚未滚动过且停止滚动时执行
					insertPContactList();
					FirstScroll = true;
				}
				if (scrollState == 0) {
					try {
						MessagesReceiveService.getserverName();
						phoneContactsLv.getFirstVisiblePosition();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				visibleCount = visibleItemCount;
				nowPostion = phoneContactsLv.getFirstVisiblePosition();

				// 字母索引滚动
				if(tagFirstCome){// 当界面第一次打开，滚动时将第一个索引和手指放开是执行
					// Skips the first callback after opening or resuming.
					tagFirstCome = false;
				}else {
					if (phoneContactList.size() != 0) {
						String name = "";
						// After a side-bar touch the letter comes from the lookup key; otherwise
						// it is the first character of the name.
						if (tagOnclick) {// 当通过点击右边字母时，listView对应显示和拖动对应的字母的索引
							name = phoneContactList.get(firstVisibleItem)
									.getLookupKey().substring(0, 1);
							tagOnclick = false;
						} else {
							name = phoneContactList.get(firstVisibleItem)
									.getName().toString().substring(0, 1);

						}
						String currentStr = phoneContactList.get(firstVisibleItem)
								.getName();
						String previewStr;
						if (firstVisibleItem - 1 >= 0)
							previewStr = phoneContactList
									.get(firstVisibleItem - 1).getName();
						else 
							previewStr = " ";
						// The overlay shows the letter only when the top row's name differs from
						// the row above and it is not row 0; otherwise it is hidden.
						if (!previewStr.equals(currentStr)) {
							if (firstVisibleItem == 0) {// listview第一个呈现
														// 数量为0时将提示框隐藏掉
								overlay.setVisibility(View.GONE);
							} else {// 将对应索引进行提示
								overlay.setVisibility(View.VISIBLE);
								overlay.setText(name);
							}
						} else {// 当没有匹配到索引时将提示框隐藏
							overlay.setVisibility(View.GONE);
						}

						// Each scroll restarts the 1.5 s hide timer.
						handler.removeCallbacks(overlayThread);
						handler.postDelayed(overlayThread, 1500);
					}

				}
			}

		});
	}
	/**
	 * 更新手机联系人头像
	 * @param FIRST_UPDATE 为false时不更新
	 */
	public void UpdateContactAvatar(boolean FIRST_UPDATE){
		for (int j = 0; j < phoneContactList.size(); j++) {
			if (FIRST_UPDATE) {
				if (j <= 6) {
					if (phoneContactList.get(j).getContact_icon() == null) {
						List<PhoneContact> stored = MessagesReceiveService.dbHelpler.getPhoneList();
						for (int i = 0; i < stored.size(); i++) {
							PhoneContact contact = stored.get(i);
							if (phoneContactList.get(j).getPhone().equals(contact.getPhone())
									&& contact.getContactIcon() != null && !contact.getContactIcon().equals("")) {
								PhoneContact phoneContact = phoneContactList.get(j);
								phoneContact.setContactIcon(contact.getContactIcon());
								phoneContactList.set(j, phoneContact);
							}
						}
					}
					if (phoneContactList.get(j).getContact_icon() == null) {
						PhoneContact contact = phoneContactList.get(j);
						String number = phoneContactList.get(j).getPhone();
						String photoId = headUtil.getPhotoIdFromNum(number);
						byte[] headByte = headUtil.loadImageFromUrl(this,photoId);
						if (headByte != null) {
							contact.setContactIcon(headByte);
							phoneContactList.set(j, contact);
							MessagesReceiveService.dbHelpler.updateContactAvatar(headByte, number);
						}
					}
				}
				myHandler.obtainMessage(UPDATAHEADVIEW).sendToTarget();
			}
		}
	}

	public void initUri() {
		// Column order in the projection matches the indices 0 to 3 read in onQueryComplete; rows
		// are sorted by sort_key with localized collation.
		Uri uri = Uri.parse("content://com.android.contacts/data/phones");
		String[] projection = new String[] { "_id", "display_name", "data1",
				"sort_key" };
		// Token 0 and a null cookie; the result arrives in onQueryComplete on the thread that
		// created the handler.
		asyncQuery.startQuery(0, null, uri, projection, null, null,
				"sort_key COLLATE LOCALIZED asc");
	}

	/**
	 * Examples: null or blank gives "#", " bob" gives "B", and a first character outside A to Z
	 * gives "#".
	 */
	public String getAlpha(String str) {
		if (str == null) {
			return "#";
		}
		if (str.trim().length() == 0) {
			return "#";
		}
		char c = str.trim().substring(0, 1).charAt(0);
		// Matches exactly one ASCII letter, since only one character is tested.
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else {
			return "#";
		}
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no section in alphaIndexer are ignored.
			if (alphaIndexer.get(s) != null) {
				tagOnclick = true;
				letterListView.setBackgroundColor(0x40000000);
				int position = alphaIndexer.get(s);
				phoneContactsLv.setSelection(position);
				// Every position stored in alphaIndexer has a non-null entry in sections, so this
				// is the section letter.
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	/**
	 * Despite the name, a Runnable posted to handler, so it runs on the main thread.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	class ListQueryHandler extends AsyncQueryHandler {

		public ListQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {

			// Rows are appended to the existing list. The list, adapter and scroll listener are
			// handled only when count > 0; otherwise NOPERSON dismisses the dialog.
			if (cursor != null) {
				int count = cursor.getCount();
				try {
					if (count > 0) {
						cursor.moveToFirst();
						for (int i = 0; i < cursor.getCount(); i++) {
							// Each row is read by absolute position, with columns in projection
							// order.
							cursor.moveToPosition(i);
							PhoneContact phoneContact = new PhoneContact();
							long id = cursor.getLong(0);
							String name = cursor.getString(1);
							String number = cursor.getString(2);
							String sortKey = cursor.getString(3);
							phoneContact.setId(id);
							phoneContact.setName(name);
							phoneContact.setPhone(number);
							phoneContact.setLookupKey(sortKey);
							phoneContactList.add(phoneContact);
						}
						// Flags are set before the adapter is built; the dialog closes and the
						// scroll listener is added only after that.
						checkIsFriend();
						setAdapter();

						if (pDialog != null) {
							pDialog.dismiss();
						}
						setphoneContactListView();
					} else {
						myHandler.obtainMessage(NOPERSON).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.obtainMessage(NOPERSON).sendToTarget();
				} finally {
					// Closed in finally, so the cursor is released on the empty, error and success
					// paths alike.
					cursor.close();
				}

			}
		}
	}
}
