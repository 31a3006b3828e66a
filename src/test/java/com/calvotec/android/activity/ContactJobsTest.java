/*
 * Drives the app's contact features end to end under Robolectric against the shared chat server,
 * using the account, login and tapping helpers of ContactJobsBase. Each test creates its own users
 * with phone numbers no other test uses, logs in, taps through screens, and checks three things:
 * the screen text, the app's local database through MessagesReceiveService.dbHelpler, and what
 * other peers receive. The photo helpers answer the implicit intents the app starts in the order
 * it starts them: first the camera shot, then the crop.
 */
package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.service.MessagesReceiveService;

@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest extends ContactJobsBase {
	/**
	 * Writes a 300x200 JPEG of one solid colour into the app's cache directory; the file name
	 * holds the colour value, so a second call with the same colour overwrites the first file. It
	 * needs a running host, so call it only after login.
	 */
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
		// Removing the request means each intent is answered once, and the next call picks up
		// whatever intent the app starts in response to this answer.
		Intent req = host.implicit.remove(host.implicit.size() - 1);
		host.result(host.current(), req, Activity.RESULT_OK, data);
		host.step();
	}

	/** Adds a photo through the app's camera choice: the camera writes its file, the crop returns a bitmap. */
	void camera(int color) throws Exception {
		camera(color, new Intent().putExtra("data", crop(color)));
	}

	void camera(int color, Intent cropped) throws Exception {
		tap(R.id.no_photo_add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
		// Uses get rather than remove, so the following answer(null) takes this same camera intent
		// off the list.
		Intent shot = host.implicit.get(host.implicit.size() - 1);
		// The file the app named in EXTRA_OUTPUT is where the camera's picture goes, so the test
		// copies the JPEG there before answering.
		File out = new File(((Uri) shot.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		java.nio.file.Files.copy(image(color).toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The camera result carries no data because the picture is in the output file; the second
		// answer goes to the crop intent the app starts after the shot.
		answer(null);
		answer(cropped);
	}

	/**
	 * A square solid-colour bitmap, returned to the app under the crop result's "data" extra.
	 */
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
		// 小刚 and this user go offline while 阿红 stays online, so only 阿红's row gets the 在线 status
		// line before 小刚's name.
		gang.close();
		me.close();
		login("13810000011");
		Activity list = tab(R.id.radio_button3);
		assertTrue(list instanceof ContactListUI);
		host.run(1000);
		assertTrue(text(list.getWindow().getDecorView()).contains("阿红\n在线\n小刚"));
		((EditText) list.findViewById(R.id.input_keywords)).setText("小");
		// The keyword "小" matches only 小刚, which leaves a single row at position 0 for the click
		// below.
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
		// The account is closed right after it is made, so the app's login is its only session.
		user("13810000021", "我", "男", "广东", "广州").close();
		Peer ming = user("13810000022", "阿明", "男", "广东", "广州"), hong = user("13810000023", "小红", "女", "广东", "广州");
		login("13810000021");
		// The parent group of the contact list tab holds the search button and the add-friend
		// button used by findByNumber.
		Activity main = host.current(), group = tab(R.id.radio_button3).getParent();
		findByNumber(group, ming.phone);
		// the stranger's profile: one talk row, the add and the blacklist buttons
		String shown = host.screenText();
		// 聊天 must appear exactly once, so a stranger's profile shows one talk row and no chat row
		// of its own.
		assertTrue(shown, shown.contains("阿明") && shown.contains("\n聊天\n语音\n通话\n加为好友\n黑名单\n") && shown.indexOf("聊天") == shown.lastIndexOf("聊天"));
		assertTrue(host.current().findViewById(R.id.text_blank_5).hasOnClickListeners());
		// On a stranger's profile this row sends a buddy request, and 阿明's peer receives it
		// carrying this user's nickname 我.
		tap(R.id.text_talk_5);
		assertEquals("S我", ming.await("handleAddRequest")[3]);

		// 小红's request opens her profile, kept nowhere yet: it stays hers while 阿明 accepts, and she can be blacklisted
		hong.call("addBuddy", "13810000021" + SERVER, "", 0);
		// Gives 小红's request time to arrive before the chats tab is opened.
		host.run(1500);
		Activity chats = tab(main, R.id.radio_button1);
		// Buddy requests show up as links inside the 聊天助手 conversation, so the test finds that row
		// by its text.
		item(chats, R.id.contacts_lv, row((ListView) chats.findViewById(R.id.contacts_lv), "聊天助手"));
		link("\"小红\"请求加你为好友");
		host.run(1000);
		// A null ContactInfo field means the profile opened from the request is not bound to any
		// stored contact.
		assertTrue(ReflectionHelpers.getField(host.current(), "ContactInfo") == null);
		// 阿明 adding this user back counts as accepting, and the local contact state then becomes
		// 1.
		ming.call("addBuddy", "13810000021" + SERVER, "", 0);
		host.waitFor(() -> MessagesReceiveService.dbHelpler.quryContactState(ming.jid()) == 1, 5000);
		assertEquals(1, MessagesReceiveService.dbHelpler.quryContactState(ming.jid()));
		host.run(1000);
		// The masked number keeps the first 3 and the last 4 digits, so 13810000023 shows as
		// 138****0023; 阿明's 0022 must not appear in place of it.
		assertTrue(host.screenText(), host.screenText().contains("138****0023") && !host.screenText().contains("0022"));
		tap(R.id.dtext_blank_not_friend);
		assertTrue(MessagesReceiveService.dbHelpler.isInBlackList(hong.jid()));

		ming.close();
		hong.close();
	}

	void findByNumber(Activity group, String phone) {
		group.findViewById(R.id.search_ib).performClick();
		((View) ReflectionHelpers.getField(group, "addFriendBtn")).performClick();
		host.step();
		assertTrue(host.current() instanceof manualFindFriend);
		((EditText) host.current().findViewById(R.id.bind_weiliao_hao)).setText(phone);
		tap(R.id.bind_find_friend_btn);
		host.waitFor(() -> host.current() instanceof userInfoUI, 5000);
	}

	@Test
	public void editOwnProfile() throws Exception {
		// A fresh account with no profile, so login lands on the profile setup screen rather than
		// the main tabs.
		Peer.online("13810000001", PW).close();
		assertTrue(login("13810000001") instanceof userInfoSetUI);
		tap(R.id.personnickname);
		((EditText) host.current().findViewById(R.id.contact_nick_name)).setText("小明");
		tap(R.id.info_save);
		// The extra step lets the edit screen close and return to the profile before the next tap.
		host.step();
		tap(R.id.text_signature_show);
		((EditText) host.current().findViewById(R.id.contact_signature)).setText("天天向上");
		tap(R.id.info_save);
		host.step();
		tap(R.id.user_pserson_sex);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is picked and then confirmed; the server later reports the sex as 男.
		shadowOf(d).clickOnItem(0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		tap(R.id.pserson_brithday);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is May and the screen shows 1995-05-20.
		dp.updateDate(1995, 4, 20);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		tap(R.id.pserson_city);
		item(R.id.setting_person_city, 2);
		item(R.id.setting_person_city, 0);
		host.step();
		camera(Color.BLUE);
		camera(Color.GREEN);
		// Three photos are attempted, but the last crop returns an empty bundle, so the server
		// counts 2 photos.
		camera(Color.RED, new Intent().putExtras(new Bundle())); // a crop that returns no bitmap adds nothing
		String shown = host.screenText();
		for (String t : new String[] { "小明", "天天向上", "广东  广州", "1995-05-20" }) assertTrue(t, shown.contains(t));
		tap(R.id.info_save);
		// Saving the profile uploads it and moves the app on to the main tabs.
		host.waitFor(() -> host.current() instanceof MainTabUI, 10000);
		assertTrue(host.current() instanceof MainTabUI);

		// the server keeps it: another user sees the profile with both photos
		Peer other = Peer.online("13810000002", PW);
		other.call("getUserinfo", "13810000001@chatservice.example");
		// Joining the reply with spaces puts each field name next to its value, as in "Fnickname
		// S小明".
		String info = String.join(" ", other.await("handlerUserinfo"));
		for (String t : new String[] { "Fnickname S小明", "Fsex S男", "Fsignature S天天向上", "Fprovince S广东", "Fcity S广州", "Fage S1995-05-20", "FphotoCount S2" })
			assertTrue(t, info.contains(t));
		other.close();
	}

	@Test
	public void buddyRequestsRefusedAndAcceptedFromTheirProfiles() throws Exception {
		String me = "13810100031";
		user(me, "我", "男", "广东", "广州").close();
		Peer li = user("13810100032", "小李", "男", "广东", "广州"), wang = user("13810100033", "老王", "男", "广东", "深圳");
		// 老王's request goes out before login and 小李's after it; both show up as links in the chat
		// helper.
		wang.call("addBuddy", me + SERVER, "", 0);
		login(me);
		li.call("addBuddy", me + SERVER, "", 0);
		host.run(1500);
		Activity chats = tab(R.id.radio_button1);
		assertTrue(text(chats.findViewById(R.id.contacts_lv)).contains("聊天助手"));
		// Row 0 is the chat helper, whose presence the line above checks.
		item(chats, R.id.contacts_lv, 0);
		assertTrue(host.current() instanceof ChattingUI);

		// the request's sender opens on the profile with accept and refuse; refusing leaves a stranger
		link("\"小李\"请求加你为好友");
		host.run(1000);
		assertTrue(host.current() instanceof userInfoUI);
		for (String t : new String[] { "小李", "138****0032", "广东  广州", "接受\n拒绝" }) assertTrue(t, host.screenText().contains(t));
		// Refusing hides the accept and refuse buttons; leaving the profile shows an ignored
		// notice in the chat.
		tap(R.id.text_refuse_4);
		assertTrue(!host.screenText().contains("拒绝"));
		host.current().finish();
		host.step();
		assertTrue(host.screenText().contains("已忽略\"小李\"的好友请求"));

		link("\"老王\"请求加你为好友");
		host.run(1000);
		tap(R.id.text_accept_4);
		// The accepted sender receives an add naming this user's JID, which sits after a
		// one-character prefix in element 2.
		assertEquals(me + SERVER, wang.await("handleAddBuddy")[2].substring(1));
		host.waitFor(() -> MessagesReceiveService.dbHelpler.quryContactState(wang.jid()) == 1, 5000);
		assertEquals(1, MessagesReceiveService.dbHelpler.quryContactState(wang.jid()));
		assertTrue(MessagesReceiveService.dbHelpler.findContactIsFriend(li.jid()) == null);

		// a later start does not offer the refused request again
		laterStart();
		Activity chats2 = tab(R.id.radio_button1);
		assertTrue(!host.screenText().contains("好友请求"));
		item(chats2, R.id.contacts_lv, row((ListView) chats2.findViewById(R.id.contacts_lv), "聊天助手"));
		assertTrue(host.screenText().contains("已忽略\"小李\"的好友请求") && !host.screenText().contains("拒绝"));
		li.close();
		wang.close();
	}

	@Test
	public void unregisteredNumberOfferedSmsInvitation() throws Exception {
		user("13810100034", "我", "男", "广东", "广州").close();
		login("13810100034");
		// A ready SIM is what lets the app offer sending an SMS.
		sim();
		Activity group = tab(R.id.radio_button3).getParent();
		group.findViewById(R.id.search_ib).performClick();
		((View) ReflectionHelpers.getField(group, "addFriendBtn")).performClick();
		host.step();
		((EditText) host.current().findViewById(R.id.bind_weiliao_hao)).setText("13810109999");
		tap(R.id.bind_find_friend_btn);
		// No account exists for 13810109999, so the search ends in a dialog offering an SMS
		// invitation and not in a profile.
		host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialog().contains("发短信邀请"), 5000);
		assertTrue(dialog(), dialog().contains("发短信邀请"));
		// Confirming starts an SMS to that number with a non-empty body.
		ok();
		Intent sms = host.implicit.get(host.implicit.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13810109999", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").length() > 0);
	}

	@Test
	public void removeBuddyAndBlacklistFromBuddyList() throws Exception {
		Peer me = user("13810100041", "我", "男", "广东", "广州");
		Peer red = user("13810100042", "阿红", "女", "广东", "广州"), gang = user("13810100043", "小刚", "男", "广东", "深圳"),
				hua = user("13810100044", "小华", "男", "广东", "深圳");
		buddies(me, red);
		buddies(me, gang);
		buddies(me, hua);
		me.close();
		login("13810100041");
		Activity list = tab(R.id.radio_button3);
		host.run(1000);
		longPress(list, R.id.contacts_lv, "阿红");
		// The long-press menu is delete, blacklist, cancel; choose(0) deletes and choose(1)
		// blacklists.
		assertEquals("删除联系人\n加入黑名单\n取消\n", text(ShadowAlertDialog.getLatestAlertDialog().getListView()));
		choose(0);
		host.waitFor(() -> !text(list.findViewById(R.id.contacts_lv)).contains("阿红"), 5000);
		// The two remaining buddies may be listed in either order, hence the pattern.
		assertTrue(text(list.findViewById(R.id.contacts_lv)).matches("聊天助手\n(小刚|小华)\n在线\n(小刚|小华)\n在线\n"));
		assertTrue(MessagesReceiveService.dbHelpler.findContact(red.jid()) == null);

		// blacklisting one buddy leaves the others listed
		longPress(list, R.id.contacts_lv, "小刚");
		choose(1);
		assertEquals("聊天助手\n小华\n在线\n", text(list.findViewById(R.id.contacts_lv)));
		assertTrue(MessagesReceiveService.dbHelpler.isInBlackList(gang.jid()));
		red.close();
		gang.close();
		hua.close();
	}

	@Test
	public void blacklistByNumberAndFromContactsSeenAndRemoved() throws Exception {
		Peer me = user("13810100046", "我", "男", "广东", "广州"), hua = user("13810100047", "小华", "男", "广东", "深圳");
		buddies(me, hua);
		me.close();
		login("13810100046");
		// The fifth tab leads through settings to the blacklist screen.
		Activity more = tab(R.id.radio_button5);
		more.findViewById(R.id.enterset_bt).performClick();
		host.step();
		tap(R.id.blackList);
		assertTrue(host.current() instanceof BlacklistUI);
		((EditText) host.current().findViewById(R.id.BlackList_et)).setText("13810100048");
		// A typed number is added and listed in masked form.
		tap(R.id.Set_BlackList_btn);
		assertTrue(text(host.current().findViewById(R.id.Black_list_lv)).contains("138****0048"));

		tap(R.id.backAdd_bt);
		assertTrue(host.current() instanceof blacklistfromcontact);
		// On the contacts screen, 小华's row is found by the tail of his number, and its button asks
		// for confirmation.
		inRow(host.current(), R.id.Black_list_lv, "0047", R.id.add_to_blacklist).performClick();
		host.step();
		assertTrue(dialog().contains("确定将138****0047加入黑名单吗"));
		ok();
		// Going back to the blacklist screen shows both entries as stored: the buddy masked and
		// the typed number in full.
		host.current().finish();
		host.step();
		// seen again as stored
		assertEquals("138****0047\n13810100048\n", text(host.current().findViewById(R.id.Black_list_lv)));

		// a buddy taken off the blacklist stays a buddy; a stranger's number is forgotten
		inRow(host.current(), R.id.Black_list_lv, "0047", R.id.add_to_blacklist).performClick();
		host.step();
		ok();
		// Long-pressing the typed number and confirming drops it from the blacklist and from the
		// contacts.
		longPress(host.current(), R.id.Black_list_lv, "13810100048");
		ok();
		assertEquals("", text(host.current().findViewById(R.id.Black_list_lv)));
		assertEquals(1, MessagesReceiveService.dbHelpler.quryContactState(hua.jid()));
		assertTrue(!MessagesReceiveService.dbHelpler.isInBlackList(hua.jid()));
		assertTrue(MessagesReceiveService.dbHelpler.findContact("13810100048" + SERVER) == null);
		hua.close();
	}
}
