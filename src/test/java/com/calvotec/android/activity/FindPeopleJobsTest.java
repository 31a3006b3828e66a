/*
 * Drives the app end to end under Robolectric to check the ways of finding people: phone contacts
 * marked by their registration and buddy state, a nickname search online with paging, a looked-up
 * profile with its gallery and full-size preview, and the same-city grid with its filters and city
 * picker. Each test creates server-side users as Peer objects, logs in through the inherited
 * helpers and taps views. It then polls with host.waitFor until the asynchronous server replies
 * reach the screen, and closes the Peers it kept open at the end. The static helpers build
 * solid-color JPEG photos and read images back as coarse colors and bitmap widths.
 */
package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.gallery.MyGallery;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.util.PreviewScrollLayout;

@RunWith(RobolectricTestRunner.class)
public class FindPeopleJobsTest extends ContactJobsBase {

	@Test
	public void phoneContactsByLetterMarkedAddedAndInvited() throws Exception {
		// Of the five phone-book entries added below, one number is this user's buddy, two belong
		// to registered users who are not buddies, and two have no account, so every add-icon
		// state the list can show appears once.
		Peer me = user("13810100051", "我", "男", "广东", "广州");
		Peer red = user("13810100052", "阿红", "女", "广东", "广州"), gang = user("13810100053", "小刚", "男", "广东", "深圳");
		Peer qian = user("13810100056", "钱七", "男", "广东", "深圳");
		buddies(me, red);
		me.close();
		phoneBook("阿红", "A 阿 HONG 红", "13810100052");
		phoneBook("小刚", "XIAO 小 GANG 刚", "13810100053");
		phoneBook("王五", "WANG 王 WU 五", "13810100054");
		phoneBook("Bob", "Bob", "13810100055");
		phoneBook("钱七", "QIAN 钱 QI 七", "13810100056");
		sim();
		login("13810100051");
		// The contacts page is a child activity: the third tab's parent group is taken, and its
		// second button opens the page.
		Activity group = tab(R.id.radio_button3).getParent();
		Activity pc = tab(group, R.id.radio_button2);
		host.run(1000);
		assertTrue(pc instanceof PhoneContactUI);
		int lv = R.id.phone_contacts_lv, add = R.id.sug_fri_add;
		// Rows are grouped under the first letter of each entry's sort key, the second phoneBook
		// argument, in letter order, so "Bob" lands under B between A and Q; each group gives its
		// letter, then the name and the number.
		assertEquals("A\n阿红\n13810100052\nB\nBob\n13810100055\nQ\n钱七\n13810100056\nW\n王五\n13810100054\nX\n小刚\n13810100053\n", text(pc.findViewById(lv)));
		// Before any registration check, the buddy already shows the buddy icon while every other
		// number shows the invite icon.
		assertEquals(R.drawable.mm_submenu_down, image(pc, lv, "阿红", add));
		assertEquals(R.drawable.contacts_invite, image(pc, lv, "小刚", add));

		// the first scroll asks the server which numbers are registered
		ListView list = (ListView) pc.findViewById(lv);
		// The list's scroll listener is read by reflection so the test can hand it a touch-scroll
		// and then an idle state directly; that pair is what starts the registration query.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The answer arrives asynchronously: only the registered numbers switch to the add-friend
		// icon, and the number with no account keeps the invite icon.
		host.waitFor(() -> image(pc, lv, "小刚", add) == R.drawable.contacts_addfriend, 5000);
		assertEquals(R.drawable.contacts_addfriend, image(pc, lv, "小刚", add));
		assertEquals(R.drawable.contacts_invite, image(pc, lv, "王五", add));

		// Add on a registered non-buddy asks for confirmation naming them; confirming sends the
		// request, which the peer sees as handleAddRequest and accepts by adding this user back,
		// after which the row flips to the buddy icon and the local contact state reads 1.
		inRow(pc, lv, "小刚", add).performClick();
		host.step();
		assertTrue(dialog().contains("小刚"));
		ok();
		gang.await("handleAddRequest");
		gang.call("addBuddy", "13810100051" + SERVER, "", 0);
		host.waitFor(() -> image(pc, lv, "小刚", add) == R.drawable.mm_submenu_down, 5000);
		assertEquals(R.drawable.mm_submenu_down, image(pc, lv, "小刚", add));
		assertEquals(1, MessagesReceiveService.dbHelpler.quryContactState(gang.jid()));

		// For a number with no account the same button starts an SMS intent to that number
		// instead; the host records implicit intents, so the newest one is the invite.
		inRow(pc, lv, "王五", add).performClick();
		host.step();
		Intent sms = host.implicit.get(host.implicit.size() - 1);
		assertEquals("smsto:13810100054", sms.getDataString());

		// 钱七's profile is viewed; on a later start he still shows as registered, not as a buddy or 邀请
		assertEquals(R.drawable.contacts_addfriend, image(pc, lv, "钱七", add));
		// Tapping the row's main area, not its add button, opens that user's profile.
		inRow(pc, lv, "钱七", R.id.sug_fri_main).performClick();
		host.waitFor(() -> host.screenText().contains("钱七\n"), 5000);
		assertTrue(host.current() instanceof userInfoUI);
		host.current().finish();
		host.step();
		// After the later start the icons are read with no scroll, so the registered and buddy
		// states shown come from what the app kept rather than from a new query.
		laterStart();
		Activity pc2 = tab(tab(R.id.radio_button3).getParent(), R.id.radio_button2);
		host.run(1000);
		assertEquals(R.drawable.contacts_addfriend, image(pc2, lv, "钱七", add));
		assertEquals(R.drawable.mm_submenu_down, image(pc2, lv, "小刚", add));
		assertEquals(R.drawable.contacts_invite, image(pc2, lv, "王五", add));
		red.close();
		gang.close();
		qian.close();
	}

	@Test
	public void emptyPhoneBookSaysSo() throws Exception {
		// The user is made and closed at once and no phone-book rows are added; with a fresh Host
		// and only the contacts provider registered under the platform's contacts authority, the
		// list finds nothing and the empty-book toast is expected.
		user("13810100057", "我", "男", "广东", "广州").close();
		host = new Host();
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		sim();
		login("13810100057");
		Activity pc = tab(tab(R.id.radio_button3).getParent(), R.id.radio_button2);
		host.run(1000);
		assertTrue(pc instanceof PhoneContactUI);
		assertEquals(pc.getString(R.string.app_phone_contact_not_person), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchPeopleOnlineByNicknamePagedAndAddOne() throws Exception {
		user("13810100061", "我", "男", "广东", "广州").close();
		List<Peer> flowers = new ArrayList<>();
		// Twenty-two users whose nicknames are a two-character prefix plus the numbers 10 to 31:
		// enough to fill one page of twenty and spill two onto the next.
		for (int i = 10; i < 32; i++) flowers.add(user("138101061" + i, "翠花" + i, "女", "广东", "广州"));
		login("13810100061");
		Activity group = tab(R.id.radio_button3).getParent();
		// The find-online button is then taken from the group's field by reflection and clicked.
		group.findViewById(R.id.search_ib).performClick();
		((View) ReflectionHelpers.getField(group, "findOnlineBtn")).performClick();
		host.step();
		assertTrue(host.current() instanceof OnlinePeopleUI);
		host.run(1000);

		tap(R.id.onlinePeople_lookOut);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.nickNameOrPhoneRb).performClick();
		((EditText) d.findViewById(R.id.nickNameOrPhoneEdit)).setText("翠花");
		ok();
		ListView lv = (ListView) host.current().findViewById(R.id.online_contacts_lv);
		// The first page is 20 rows plus the footer, 21 in all.
		host.waitFor(() -> lv.getAdapter().getCount() == 21, 5000);
		assertEquals(21, lv.getAdapter().getCount()); // a page of 20 and the footer
		assertTrue(rows(lv), rows(lv).endsWith("查看更多\n"));
		tap(R.id.onlinePeople_lookOut); // an empty condition is refused, and nothing is searched
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nickNameOrPhoneRb).performClick();
		ok();
		host.run(1000);
		assertEquals(21, lv.getAdapter().getCount());
		// Position 20 is the footer; tapping it loads the last two users, giving 22 rows plus a
		// footer that now reads as fully loaded.
		lv.getAdapter().getView(20, null, lv).performClick(); // the footer
		host.waitFor(() -> lv.getAdapter().getCount() == 23, 5000);
		assertEquals(23, lv.getAdapter().getCount());
		String shown = rows(lv);
		for (int i = 10; i < 32; i++) assertTrue(shown, shown.contains("翠花" + i));
		assertTrue(shown, shown.endsWith("已全部加载\n"));

		// added from the results: the request goes out, and once accepted the add icon goes away
		View row = lv.getAdapter().getView(0, null, lv);
		String first = ((TextView) row.findViewById(R.id.online_people_name)).getText().toString();
		// A nickname is the two-character prefix followed by its number, so substring(2) gives
		// that number and subtracting 10 gives the index into flowers; a first row ending in 17,
		// for example, picks flowers.get(7), the Peer that owns it.
		Peer flower = flowers.get(Integer.parseInt(first.substring(2)) - 10);
		row.findViewById(R.id.online_people_add).performClick();
		flower.await("handleAddRequest");
		flower.call("addBuddy", "13810100061" + SERVER, "", 0);
		// Success shows as that row's add button turning GONE; the row view is fetched again on
		// each poll so its current state is read.
		host.waitFor(() -> lv.getAdapter().getView(0, null, lv).findViewById(R.id.online_people_add).getVisibility() == View.GONE, 5000);
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.online_people_add).getVisibility());
		assertEquals(1, MessagesReceiveService.dbHelpler.quryContactState(flower.jid()));
		for (Peer p : flowers) p.close();
	}

	/**
	 * Encodes a 300 by 200 bitmap of one solid color as a JPEG at quality 90; the width 300 is
	 * what the preview test expects of a photo shown at full size.
	 */
	static byte[] jpeg(int color) {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	/**
	 * Reads the pixel at (20, 20) and rounds each channel to 0 or 255 by integer division,
	 * absorbing JPEG color drift: a decoded (250, 3, 0) gives 250/128*255 = 255, then 0 and 0, so
	 * it equals Color.RED. The drawable must be a BitmapDrawable or the cast throws.
	 */
	static int pixel(Drawable d) {
		int c = ((BitmapDrawable) d).getBitmap().getPixel(20, 20);
		return Color.rgb(Color.red(c) / 128 * 255, Color.green(c) / 128 * 255, Color.blue(c) / 128 * 255);
	}

	/**
	 * Gives the bitmap width on one page of the preview, or 0 while that page's ImageView has no
	 * drawable yet; 300 means the full photo made by jpeg.
	 */
	static int width(ViewGroup pages, int page) {
		Drawable d = ((ImageView) pages.getChildAt(page)).getDrawable();
		return d == null ? 0 : ((BitmapDrawable) d).getBitmap().getWidth();
	}

	/** Drags the pages sideways by dx pixels, slowly, as a finger would. */
	void swipe(View pages, int dx) {
		long t = android.os.SystemClock.uptimeMillis();
		// All three events share the down time t, which ties them into one gesture; the finger
		// goes down at (100, 200) and moves dx to the right, and in the preview test a dx of 200
		// takes the layout from page 2 back to page 1.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100 + dx, 200, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100 + dx, 200, 0));
		host.step();
	}

	@Test
	public void profileWithPhotosAndPreview() throws Exception {
		user("13810100071", "我", "男", "广东", "广州").close();
		Peer hua = user("13810100072", "小花", "女", "广东", "佛山");
		// The result of storePhoto without its first character serves as the avatar hash; the red
		// photo becomes the avatar and the green and blue ones are what the gallery should list.
		String avatar = hua.call("storePhoto", "/sdcard/a.jpg", "/sdcard/a_s.jpg", jpeg(Color.RED)).substring(1);
		hua.call("storePhoto", "/sdcard/b.jpg", "/sdcard/b_s.jpg", jpeg(Color.GREEN));
		hua.call("storePhoto", "/sdcard/c.jpg", "/sdcard/c_s.jpg", jpeg(Color.BLUE));
		hua.call("setUserinfo", new Peer.Obj(USERINFO, "avatarHash", avatar, "signature", "爱拍照"));
		login("13810100071");
		Activity group = tab(R.id.radio_button3).getParent();
		group.findViewById(R.id.search_ib).performClick();
		((View) ReflectionHelpers.getField(group, "addFriendBtn")).performClick();
		host.step();
		((EditText) host.current().findViewById(R.id.bind_weiliao_hao)).setText(hua.phone);
		// Looking up by phone number leads straight to that user's profile screen.
		tap(R.id.bind_find_friend_btn);
		host.waitFor(() -> host.current() instanceof userInfoUI, 5000);
		Activity info = host.current();
		MyGallery gallery = (MyGallery) info.findViewById(R.id.userinfo_gallery);
		// Only two gallery entries are expected, the green and the blue photo, so the avatar photo
		// is not among them.
		host.waitFor(() -> gallery.getAdapter().getCount() == 2, 5000);
		host.run(500);
		// The profile shows the phone with its middle four digits masked, and province and city
		// separated by two spaces.
		for (String t : new String[] { "小花", "138****0072", "广东  佛山", "爱拍照" }) assertTrue(t, host.screenText().contains(t));
		assertEquals(Color.RED, pixel(((ImageView) info.findViewById(R.id.person_image_show)).getDrawable()));
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(Color.GREEN, pixel(gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.imageView).getBackground()));

		// the second photo opens large; swiping back to the first loads it large too
		gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
		host.step();
		assertTrue(host.current() instanceof PreviewBuddyImagesActivity);
		PreviewScrollLayout pages = (PreviewScrollLayout) host.current().findViewById(R.id.ScrollLayoutTest);
		// Gallery item 1 is the blue photo; the preview opens on page 2 and loads it at the full
		// width of 300, while page 1 still holds a bitmap only 160 wide until it is reached.
		host.waitFor(() -> width(pages, 2) == 300, 5000);
		assertEquals(2, pages.getCurrentScreen());
		assertEquals(300, width(pages, 2));
		assertEquals(Color.BLUE, pixel(((ImageView) pages.getChildAt(2)).getDrawable()));
		assertEquals(160, width(pages, 1));
		// Swiping right by 200 pixels moves back one page, and page 1 then gets its green photo at
		// full width.
		swipe(pages, 200);
		assertEquals(1, pages.getCurrentScreen());
		host.waitFor(() -> width(pages, 1) == 300, 5000);
		assertEquals(300, width(pages, 1));
		assertEquals(Color.GREEN, pixel(((ImageView) pages.getChildAt(1)).getDrawable()));
		hua.close();
	}

	/** A user of this age (born on a 1 January) with a photo as avatar or none, online. */
	static Peer withAvatar(String phone, String nick, String sex, String city, int age, boolean avatar) throws Exception {
		Peer p = user(phone, nick, sex, "广东", city);
		// The birth date is the current year minus age, on 1 January; for age 36 the year is 36
		// below the current one.
		String born = (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - age) + "-01-01";
		// With an avatar, a red photo is stored first and its hash goes in with the birth date;
		// without one only the date is set, so that user's tile keeps the placeholder.
		p.call("setUserinfo", avatar ? new Peer.Obj(USERINFO, "age", born, "avatarHash",
				p.call("storePhoto", "/sdcard/a.jpg", "/sdcard/a_s.jpg", jpeg(Color.RED)).substring(1)) : new Peer.Obj(USERINFO, "age", born));
		return p;
	}

	@Test
	public void sameCityFriendsFilteredSortedAndCityPicked() throws Exception {
		// The user logging in is 36 and in Guangzhou; of the four others, two share the city and
		// have avatars, one shares it without an avatar and one lives in Shenzhen.
		withAvatar("13810100081", "我", "男", "广州", 36, true).close();
		List<Peer> ps = new ArrayList<>();
		ps.add(withAvatar("13810100082", "阿美", "女", "广州", 36, true));
		ps.add(withAvatar("13810100083", "小强", "男", "广州", 28, true));
		ps.add(withAvatar("13810100084", "阿丽", "女", "广州", 28, false));
		ps.add(withAvatar("13810100085", "大刘", "男", "深圳", 36, true));
		// Closing the first user and bringing them back online after 10 ms makes them the one
		// online most recently.
		ps.get(0).close();
		Thread.sleep(10);
		ps.set(0, Peer.online("13810100082", PW)); // 阿美 was on last
		login("13810100081");
		tab(R.id.radio_button5).findViewById(R.id.find_cityFriend_ib).performClick();
		host.step();
		Activity city = host.current();
		assertTrue(city instanceof CityFriendsActivity);
		GridView grid = (GridView) city.findViewById(R.id.grid_view);
		// the same city, with an avatar, who was on last first; their avatars come afterwards
		host.waitFor(() -> text(grid).equals("阿美\n小强\n") && avatars(grid) == 2, 8000);
		assertEquals("阿美\n小强\n", text(grid));
		assertEquals(2, avatars(grid));
		// The latest button lists the same two users in the opposite order.
		tap(R.id.cityFriendLatest);
		host.waitFor(() -> text(grid).equals("小强\n阿美\n"), 5000);
		assertEquals("小强\n阿美\n", text(grid));

		// women, with an avatar or not; then any sex aged 26 to 30
		tap(R.id.cityFriend_lookOut);
		// Women with any avatar brings in the one with none, so only one of the two tiles turns
		// red.
		filter(R.id.lookOutSex_female, R.id.lookOutAvatar_unlimit);
		host.waitFor(() -> text(grid).equals("阿丽\n阿美\n"), 5000);
		assertEquals("阿丽\n阿美\n", text(grid));
		host.waitFor(() -> avatars(grid) == 1, 8000);
		assertEquals(1, avatars(grid));
		tap(R.id.cityFriend_lookOut);
		((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lookoutAgeRange)).setSelection(2);
		// Age-range index 2 keeps the two 28-year-olds and drops the 36-year-old; the avatar
		// choice from the last filter still holds, since the user without an avatar stays in.
		filter(R.id.lookOutSex_unLimit);
		host.waitFor(() -> text(grid).equals("阿丽\n小强\n"), 5000);
		assertEquals("阿丽\n小强\n", text(grid));
		// a cancelled choice goes back to the saved ages
		tap(R.id.cityFriend_lookOut);
		((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lookoutAgeRange)).setSelection(0);
		// The spinner is moved to 0 and the dialog cancelled, which must leave the saved index 2,
		// checked on reopening below.
		host.step();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.step();

		// another city from the picker
		tap(R.id.cityFriend_lookOut);
		// The dialog opens with the last confirmed age index, 2, not the 0 chosen before
		// cancelling.
		assertEquals(2, ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lookoutAgeRange)).getSelectedItemPosition());
		((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lookoutAgeRange)).setSelection(0);
		// The city row opens the picker: item 4 leads to a list that includes Guangdong, and item
		// 1 there returns to the grid with the new city chosen.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lookoutcityRange).performClick();
		host.step();
		assertTrue(host.current() instanceof SetUserinfoCity);
		item(R.id.setting_person_city, 4);
		assertTrue(host.screenText().contains("广东"));
		item(R.id.setting_person_city, 1);
		assertEquals(city, host.current());
		// Confirming with no taps applies age index 0 and the picked city, where only the
		// 36-year-old in Shenzhen lives; that user has an avatar, so one tile turns red.
		filter();
		host.waitFor(() -> text(grid).equals("大刘\n"), 5000);
		assertEquals("大刘\n", text(grid));
		host.waitFor(() -> avatars(grid) == 1, 5000);
		assertEquals(1, avatars(grid));
		// The switch button shows the same results as a list, whose first row starts with the
		// nickname and then the age.
		city.findViewById(R.id.cityFriend_switch_gridview).performClick();
		host.run(500);
		String rows = rows((ListView) city.findViewById(R.id.city_listview));
		assertTrue(rows, rows.startsWith("大刘\n    36岁"));
		// Tapping the first list row opens that user's profile, which shows their province and
		// city.
		item(city, R.id.city_listview, 0);
		host.run(1000);
		assertTrue(host.current() instanceof userInfoUI);
		assertTrue(host.screenText().contains("广东  深圳"));
		for (Peer p : ps) p.close();
	}

	/** Taps these choices in the filter dialog and confirms it. */
	void filter(int... choices) {
		// Each id is looked up in the newest alert dialog, so the filter dialog must already be
		// open; with no ids it is just confirmed unchanged.
		for (int c : choices) ShadowAlertDialog.getLatestAlertDialog().findViewById(c).performClick();
		ok();
	}

	/** How many tiles of the grid show their user's photo (red) rather than the placeholder. */
	static int avatars(GridView grid) {
		// Only the children attached to the grid are checked, not every item of its adapter.
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++)
			if (pixel(grid.getChildAt(i).findViewById(R.id.gridViewImage).getBackground()) == Color.RED) n++;
		return n;
	}
}
