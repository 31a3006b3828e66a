package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.service.MessagesReceiveService;

@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
	Host host;

	static final String PW = "pw123456";

	@Before
	public void freshProcess() {
		// a new app process per test: the service's statics start over (the server keeps its accounts)
		MessagesReceiveService.dbHelpler = null;
		MessagesReceiveService.publicDB = null;
		MessagesReceiveService.isOnline = false;
		MessagesReceiveService.havaNickName = true;
		MessagesReceiveService.rtPresence.clear();
	}

	/** Another user on the server, online, with a profile. */
	static Peer user(String phone, String nick, String sex, String province, String city) throws Exception {
		Peer p = Peer.online(phone, PW);
		Map<String, String> u = new HashMap<>();
		u.put("nickname", nick);
		u.put("sex", sex);
		u.put("province", province);
		u.put("city", city);
		u.put("age", "1990-01-01");
		p.call("setUserinfo", u);
		return p;
	}

	/** Makes two users buddies on the server, as a request and its acceptance would. */
	static void buddies(Peer a, Peer b) throws Exception {
		a.call("addBuddy", b.jid(), "", 0);
		b.call("addBuddy", a.jid(), "", 0);
	}

	/** Starts the app and logs in through its login view; returns the screen the app goes to. */
	Activity login(String phone) throws Exception {
		host = new Host();
		host.launch();
		host.waitFor(() -> host.current().findViewById(R.id.startBtn) != null, 5000);
		host.current().findViewById(R.id.startBtn).performClick();
		host.waitFor(() -> host.current() instanceof MainTabUI && host.current().findViewById(R.id.intro_login) != null, 10000);
		Activity a = host.current();
		((EditText) a.findViewById(R.id.intro_phone_number)).setText(phone);
		((EditText) a.findViewById(R.id.intro_passworld)).setText(PW);
		a.findViewById(R.id.intro_login).performClick();
		host.waitFor(() -> host.current().findViewById(R.id.main_tab) != null || !(host.current() instanceof MainTabUI), 10000);
		host.run(1000);
		return host.current();
	}

	/** Chooses a main tab and returns the screen shown in it (inside nested tab groups). */
	Activity tab(int radio) {
		((RadioButton) host.current().findViewById(R.id.main_tab).findViewById(radio)).setChecked(true);
		host.run(500);
		Activity a = host.current();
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

	void tap(int id) {
		host.current().findViewById(id).performClick();
		host.step();
	}

	void item(int listId, int pos) {
		ListView lv = (ListView) host.current().findViewById(listId);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		host.step();
	}

	File image(int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(host.app.getCacheDir(), "img" + color + ".jpg");
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/** Answers the last activity the app started by action (gallery, camera, crop). */
	void answer(Intent data) {
		Intent req = host.implicit.remove(host.implicit.size() - 1);
		host.result(host.current(), req, Activity.RESULT_OK, data);
		host.step();
	}

	/** The device's media store as far as the camera needs it: a scanned file keeps its own Uri. */
	public static class MediaStub extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Adds a photo through the app's camera choice: the camera writes its file, the crop returns a bitmap. */
	void camera(int color) throws Exception {
		Robolectric.setupContentProvider(MediaStub.class, "media");
		tap(R.id.no_photo_add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
		Intent shot = host.implicit.get(host.implicit.size() - 1);
		File out = new File(((Uri) shot.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		java.nio.file.Files.copy(image(color).toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		answer(null);
		answer(new Intent().putExtra("data", crop(color)));
	}

	Bitmap crop(int color) {
		Bitmap b = Bitmap.createBitmap(156, 156, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void buddyListWithPresenceFilterAndChat() throws Exception {
		Peer me = user("13810000011", "我", "男", "广东", "广州");
		Peer red = user("13810000012", "阿红", "女", "广东", "广州"), gang = user("13810000013", "小刚", "男", "广东", "深圳");
		buddies(me, red);
		buddies(me, gang);
		gang.close();
		me.close();
		login("13810000011");
		Activity list = tab(R.id.radio_button3);
		assertTrue(list instanceof ContactListUI);
		host.run(1000);
		assertTrue(text(list.getWindow().getDecorView()).contains("阿红\n在线\n小刚"));
		((EditText) list.findViewById(R.id.input_keywords)).setText("小");
		host.run(500);
		String shown = text(list.findViewById(R.id.contacts_lv));
		assertTrue(shown.contains("小刚") && !shown.contains("阿红"));
		ListView lv = (ListView) list.findViewById(R.id.contacts_lv);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		host.step();
		assertTrue(host.current() instanceof ChattingUI);
		assertTrue(host.screenText().contains("小刚"));
		red.close();
	}

	@Test
	public void addBuddyByNumberAccepted() throws Exception {
		user("13810000021", "我", "男", "广东", "广州").close();
		Peer ming = user("13810000022", "阿明", "男", "广东", "广州");
		login("13810000021");
		Activity group = tab(R.id.radio_button3).getParent();
		group.findViewById(R.id.search_ib).performClick();
		((View) ReflectionHelpers.getField(group, "addFriendBtn")).performClick();
		host.step();
		assertTrue(host.current() instanceof manualFindFriend);
		((EditText) host.current().findViewById(R.id.bind_weiliao_hao)).setText(ming.phone);
		tap(R.id.bind_find_friend_btn);
		host.waitFor(() -> host.current() instanceof userInfoUI, 5000);
		assertTrue(host.screenText().contains("阿明"));
		host.current().findViewById(R.id.dtext_add_friend_not_friend).performClick();
		assertEquals("S我", ming.await("handleAddRequest")[3]);
		ming.call("addBuddy", "13810000021@chatservice.example", "", 0);
		host.waitFor(() -> MessagesReceiveService.dbHelpler.quryContactState(ming.jid()) == 1, 5000);
		assertEquals(1, MessagesReceiveService.dbHelpler.quryContactState(ming.jid()));

		ming.close();
	}

	@Test
	public void editOwnProfile() throws Exception {
		Peer.online("13810000001", PW).close();
		assertTrue(login("13810000001") instanceof userInfoSetUI);
		tap(R.id.personnickname);
		((EditText) host.current().findViewById(R.id.contact_nick_name)).setText("小明");
		tap(R.id.info_save);
		host.step();
		tap(R.id.text_signature_show);
		((EditText) host.current().findViewById(R.id.contact_signature)).setText("天天向上");
		tap(R.id.info_save);
		host.step();
		tap(R.id.user_pserson_sex);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		tap(R.id.pserson_brithday);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(1995, 4, 20);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		tap(R.id.pserson_city);
		item(R.id.setting_person_city, 2);
		item(R.id.setting_person_city, 0);
		host.step();
		camera(Color.BLUE);
		camera(Color.GREEN);
		String shown = host.screenText();
		for (String t : new String[] { "小明", "天天向上", "广东  广州", "1995-05-20" }) assertTrue(t, shown.contains(t));
		tap(R.id.info_save);
		host.waitFor(() -> host.current() instanceof MainTabUI, 10000);
		assertTrue(host.current() instanceof MainTabUI);

		// the server keeps it: another user sees the profile with both photos
		Peer other = Peer.online("13810000002", PW);
		other.call("getUserinfo", "13810000001@chatservice.example");
		String info = String.join(" ", other.await("handlerUserinfo"));
		for (String t : new String[] { "Fnickname S小明", "Fsex S男", "Fsignature S天天向上", "Fprovince S广东", "Fcity S广州", "Fage S1995-05-20", "FphotoCount S2" })
			assertTrue(t, info.contains(t));
		other.close();
	}
}
