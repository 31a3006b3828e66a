package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.service.MessagesReceiveService;

@RunWith(RobolectricTestRunner.class)
public class ContactJobs2Test extends ContactJobsBase {

	@Test
	public void phoneContactsByLetterMarkedAddedAndInvited() throws Exception {
		Peer me = user("13810100051", "我", "男", "广东", "广州");
		Peer red = user("13810100052", "阿红", "女", "广东", "广州"), gang = user("13810100053", "小刚", "男", "广东", "深圳");
		buddies(me, red);
		me.close();
		phoneBook("阿红", "A 阿 HONG 红", "13810100052");
		phoneBook("小刚", "XIAO 小 GANG 刚", "13810100053");
		phoneBook("王五", "WANG 王 WU 五", "13810100054");
		phoneBook("Bob", "Bob", "13810100055");
		sim();
		login("13810100051");
		Activity group = tab(R.id.radio_button3).getParent();
		Activity pc = tab(group, R.id.radio_button2);
		host.run(1000);
		assertTrue(pc instanceof PhoneContactUI);
		int lv = R.id.phone_contacts_lv, add = R.id.sug_fri_add;
		assertEquals("A\n阿红\n13810100052\nB\nBob\n13810100055\nW\n王五\n13810100054\nX\n小刚\n13810100053\n", text(pc.findViewById(lv)));
		assertEquals(R.drawable.mm_submenu_down, image(pc, lv, "阿红", add));
		assertEquals(R.drawable.contacts_invite, image(pc, lv, "小刚", add));

		// the first scroll asks the server which numbers are registered
		ListView list = (ListView) pc.findViewById(lv);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.waitFor(() -> image(pc, lv, "小刚", add) == R.drawable.contacts_addfriend, 5000);
		assertEquals(R.drawable.contacts_addfriend, image(pc, lv, "小刚", add));
		assertEquals(R.drawable.contacts_invite, image(pc, lv, "王五", add));

		inRow(pc, lv, "小刚", add).performClick();
		host.step();
		assertTrue(dialog().contains("小刚"));
		ok();
		gang.await("handleAddRequest");
		gang.call("addBuddy", "13810100051" + SERVER, "", 0);
		host.waitFor(() -> image(pc, lv, "小刚", add) == R.drawable.mm_submenu_down, 5000);
		assertEquals(R.drawable.mm_submenu_down, image(pc, lv, "小刚", add));
		assertEquals(1, MessagesReceiveService.dbHelpler.quryContactState(gang.jid()));

		inRow(pc, lv, "王五", add).performClick();
		host.step();
		Intent sms = host.implicit.get(host.implicit.size() - 1);
		assertEquals("smsto:13810100054", sms.getDataString());
		red.close();
		gang.close();
	}

	@Test
	public void searchPeopleOnlineByNicknamePagedAndAddOne() throws Exception {
		user("13810100061", "我", "男", "广东", "广州").close();
		List<Peer> flowers = new ArrayList<>();
		for (int i = 10; i < 32; i++) flowers.add(user("138101061" + i, "翠花" + i, "女", "广东", "广州"));
		login("13810100061");
		Activity group = tab(R.id.radio_button3).getParent();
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
		host.waitFor(() -> lv.getAdapter().getCount() == 21, 5000);
		assertEquals(21, lv.getAdapter().getCount()); // a page of 20 and the footer
		assertTrue(rows(lv), rows(lv).endsWith("查看更多\n"));
		lv.getAdapter().getView(20, null, lv).performClick(); // the footer
		host.waitFor(() -> lv.getAdapter().getCount() == 23, 5000);
		assertEquals(23, lv.getAdapter().getCount());
		String shown = rows(lv);
		for (int i = 10; i < 32; i++) assertTrue(shown, shown.contains("翠花" + i));
		assertTrue(shown, shown.endsWith("已全部加载\n"));

		// added from the results: the request goes out, and once accepted the add icon goes away
		View row = lv.getAdapter().getView(0, null, lv);
		String first = ((TextView) row.findViewById(R.id.online_people_name)).getText().toString();
		Peer flower = flowers.get(Integer.parseInt(first.substring(2)) - 10);
		row.findViewById(R.id.online_people_add).performClick();
		flower.await("handleAddRequest");
		flower.call("addBuddy", "13810100061" + SERVER, "", 0);
		host.waitFor(() -> lv.getAdapter().getView(0, null, lv).findViewById(R.id.online_people_add).getVisibility() == View.GONE, 5000);
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.online_people_add).getVisibility());
		assertEquals(1, MessagesReceiveService.dbHelpler.quryContactState(flower.jid()));
		for (Peer p : flowers) p.close();
	}
}
