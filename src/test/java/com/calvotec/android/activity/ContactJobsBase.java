package com.calvotec.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;


import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.service.MessagesReceiveService;

/** What the contact job tests share: users on the server, logging in, and tapping through screens. */
public abstract class ContactJobsBase {
	Host host;

	static final String PW = "pw123456";
	static final String USERINFO = "com/calvotec/android/domain/UserInfo";
	static final String SERVER = "@chatservice.example";

	/** A new app process per test (the server keeps its accounts). */
	@After
	public void endProcess() {
		if (host != null) host.processEnds();
	}

	/** Another user on the server, online, with a profile. */
	static Peer user(String phone, String nick, String sex, String province, String city) throws Exception {
		Peer p = Peer.online(phone, PW);
		p.call("setUserinfo", new Peer.Obj(USERINFO, "nickname", nick, "sex", sex, "province", province, "city", city, "age", "1990-01-01"));
		return p;
	}

	/** Makes two users buddies on the server, as a request and its acceptance would. */
	static void buddies(Peer a, Peer b) throws Exception {
		a.call("addBuddy", b.jid(), "", 0);
		b.call("addBuddy", a.jid(), "", 0);
	}

	/** Starts the app and logs in through its login view; returns the screen the app goes to. */
	Activity login(String phone) throws Exception {
		if (host == null) host = new Host();
		Activity a = host.login(phone, PW);
		host.run(500);
		return a;
	}

	/** A later start: the app's process ends, then the launcher starts it and it logs in with the saved account. */
	void laterStart() throws Exception {
		host.processEnds();
		host = new Host();
		host.launch();
		host.waitFor(() -> host.current().findViewById(R.id.main_tab) != null && MessagesReceiveService.isOnline, 15000);
		host.run(500);
	}

	/** Chooses a tab of the current tab screen and returns the screen shown in it (inside nested tab groups). */
	Activity tab(int radio) {
		return tab(host.current(), radio);
	}

	Activity tab(Activity group, int radio) {
		((RadioButton) group.findViewById(R.id.main_tab).findViewById(radio)).setChecked(true);
		host.run(500);
		Activity a = group;
		while (a instanceof ActivityGroup && ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() != null)
			a = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
		return a;
	}

	static String text(View v) {
		StringBuilder b = new StringBuilder();
		if (v.isShown() && v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** The texts of every row of a list, shown on screen or not. */
	static String rows(ListView lv) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) b.append(texts(lv.getAdapter().getView(i, null, lv)));
		return b.toString();
	}

	private static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	void tap(int id) {
		host.current().findViewById(id).performClick();
		host.step();
	}

	void item(int listId, int pos) {
		item(host.current(), listId, pos);
	}

	void item(Activity a, int listId, int pos) {
		ListView lv = (ListView) a.findViewById(listId);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		host.step();
	}

	/** The position of the first row of a list showing these words. */
	static int row(ListView lv, String words) {
		for (int i = 0; i < lv.getChildCount(); i++)
			if (text(lv.getChildAt(i)).contains(words)) return lv.getFirstVisiblePosition() + i;
		throw new AssertionError("no row " + words + " in " + text(lv));
	}

	void longPress(Activity a, int listId, String words) {
		ListView lv = (ListView) a.findViewById(listId);
		int pos = row(lv, words);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
		host.step();
	}

	/** A view inside the row that shows these words. */
	static View inRow(Activity a, int listId, String words, int id) {
		ListView lv = (ListView) a.findViewById(listId);
		return lv.getChildAt(row(lv, words) - lv.getFirstVisiblePosition()).findViewById(id);
	}

	/** The drawable resource an image of a row shows. */
	static int image(Activity a, int listId, String words, int id) {
		return shadowOf(((ImageView) inRow(a, listId, words, id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the link in the text on screen that shows these words. */
	void link(String words) {
		TextView tv = find(host.current().getWindow().getDecorView(), words);
		Spanned sp = (Spanned) tv.getText();
		sp.getSpans(0, sp.length(), ClickableSpan.class)[0].onClick(tv);
		host.step();
	}

	static TextView find(View v, String words) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) return (TextView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), words);
			if (t != null) return t;
		}
		return null;
	}

	/** The text of the dialog shown last. */
	static String dialog() {
		return text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
	}

	/** Confirms the dialog shown last. */
	void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	/** Chooses an entry of the menu shown last. */
	void choose(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(which);
		host.step();
	}

	/** The device has a SIM card, so it can send SMS. */
	void sim() {
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	/** The device's phone book as far as the app reads it: one row per number (contacts, phones, data). */
	public static class PhoneBook extends ContentProvider {
		SQLiteDatabase db;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, sort_key TEXT,"
					+ " lookup TEXT, has_phone_number INTEGER DEFAULT 1, photo_id TEXT, data15 BLOB)");
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			String from = u.getPath().equals("/contacts")
					? "(SELECT contact_id AS _id, display_name, lookup, has_phone_number FROM data GROUP BY contact_id)" : "data";
			// the device's sqlite collates by locale; sort keys here are plain letters
			return db.query(from, p, s, a, null, null, o == null ? null : o.replace("COLLATE LOCALIZED", ""));
		}

		public Uri insert(Uri u, ContentValues v) {
			long id = db.insert("data", null, v);
			db.execSQL("UPDATE data SET contact_id=_id, lookup='k'||_id WHERE _id=" + id);
			return Uri.withAppendedPath(u, String.valueOf(id));
		}

		public String getType(Uri u) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Puts a person into the device's phone book (before the app starts). */
	void phoneBook(String name, String sortKey, String number) throws Exception {
		if (host == null) {
			host = new Host();
			Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		}
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("sort_key", sortKey);
		v.put("data1", number);
		host.app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), v);
	}
}
