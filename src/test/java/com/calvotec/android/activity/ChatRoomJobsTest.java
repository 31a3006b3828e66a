/*
 * Tests for group chat rooms, each starting the app and logging in through Host while Peer clients
 * play the other members and record the room events they receive. login must run first: it gives
 * the user a profile and mutual buddies, then waits for the chat list. The static helpers read the
 * screen by walking view trees (texts, items, row, find, lines), and tap and pull act on lists;
 * camera, png and Mic stand in for the device's camera and microphone. event steps the app between
 * short peer waits, so UI work can run while a test waits for a peer's event. endProcess ends the
 * app after each test.
 */
package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.service.MessagesReceiveService;

/** The chat-room jobs, each from the app's start: log in, then as a user would; the other members are Peers. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomJobsTest {
	/**
	 * The one password all accounts here use.
	 */
	static final String PW = "pw1234";
	Host host;
	MainTabUI main;

	/** The process ends with the test: its service's timers, which poll the native client, stop with it. */
	@After
	public void endProcess() {
		if (host != null) host.processEnds();
	}

	/** The user exists with a profile and these buddies; the app is started and logs in as a user would. */
	void login(String phone, Peer... buddies) throws Exception {
		// The user's own client logs off when the try ends, so only the app is signed in as it
		// once Host logs in.
		try (Peer me = Peer.online(phone, PW)) {
			me.call("setUserinfo", new Peer.Obj("com/calvotec/android/domain/UserInfo", "nickname", "me" + phone.substring(7), "sex", "1",
					"province", "广东", "city", "深圳"));
			for (Peer b : buddies) {
				// Each buddy adds the user with 0 and the user adds it with 2, as ChatJobsTest
				// does.
				b.call("addBuddy", me.jid(), "", 0);
				me.call("addBuddy", b.jid(), "", 2);
			}
		}
		host = new Host();
		main = (MainTabUI) host.login(phone, PW);
		// Up to 15 s for the chat list to become the tab's current activity.
		assertTrue(host.waitFor(() -> main.getCurrentActivity() instanceof ChatListUI, 15000));
	}

	/** Chat tab → create room → pick the peers → subject: the room opens, and is listed on the way back. */
	@Test
	public void createRoomFromContacts() throws Exception {
		Peer b = Peer.online("13890000002", PW), c = Peer.online("13890000003", PW);
		login("13890000001", b, c);
		main.getCurrentActivity().findViewById(R.id.chatting_room_icon).performClick();
		InviteContactListUI pick = host.await(InviteContactListUI.class, 5000);
		ListView lv = (ListView) pick.findViewById(R.id.contacts_lv);
		// Rows are found by the last digits of the masked numbers, e.g. "138****0002".
		row(lv, "0002").findViewById(R.id.select_check_box).performClick();
		row(lv, "0003").findViewById(R.id.select_check_box).performClick();
		assertTrue(host.screenText().contains("选择联系人(2)"));
		pick.findViewById(R.id.determine_to_add).performClick();
		host.step();
		AlertDialog subject = ShadowAlertDialog.getLatestAlertDialog();
		// The subject dialog's only edit field is found by walking its view tree.
		find(subject.getWindow().getDecorView(), EditText.class).setText("周末爬山");
		subject.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		ChatRoomUI room = host.await(ChatRoomUI.class, 10000);
		assertTrue(host.waitFor(() -> host.screenText().contains("周末爬山(2)"), 5000));
		assertTrue(host.screenText().contains("你邀请138****0002、138****0003加入了群聊"));
		// Both invitations name the same room; its jid is the third token without its first
		// character.
		String jid = event(b, "handleMUCInvitation", e -> true)[2].substring(1);
		assertEquals(jid, event(c, "handleMUCInvitation", e -> true)[2].substring(1));
		assertEquals("S周末爬山", event(b, "handleMUCSubject", e -> true)[3]);

		room.findViewById(R.id.chat_room_back_bt).performClick();
		host.await(MainTabUI.class, 5000);
		assertTrue(items((ListView) main.getCurrentActivity().findViewById(R.id.contacts_lv)).contains("周末爬山"));
	}

	/** A room a buddy made: opened from the chat list; text, a photo and a voice note both ways. */
	@Test
	public void roomMessages() throws Exception {
		Peer b = Peer.online("13890000022", PW);
		login("13890000021", b);
		// The call returns the room's jid as one token; its first character is dropped.
		String jid = b.call("createMUCRoom").substring(1);
		b.call("inviteToMUCRoom", jid, "13890000021@chatservice.example");
		b.call("setMUCRoomSubject", jid, "读书会");
		ChatListUI list = (ChatListUI) main.getCurrentActivity();
		ListView lv = (ListView) list.findViewById(R.id.contacts_lv);
		assertTrue(host.waitFor(() -> items(lv).contains("读书会"), 5000));
		tap(lv, "读书会");
		ChatRoomUI room = host.await(ChatRoomUI.class, 5000);
		ListView history = (ListView) room.findViewById(R.id.chatting_history_lv);

		room.textEditor.setText("大家好");
		room.findViewById(R.id.send_button).performClick();
		assertEquals("S大家好", event(b, "handleMUCMessage", e -> true)[4]);
		room.textEditor.setText("   ");
		room.findViewById(R.id.send_button).performClick();
		host.run(1000);
		// A subject of spaces only is not sent: b's handleMUCMessage count is 0 after a second.
		assertEquals(0, b.events("handleMUCMessage"));
		b.call("sendMUCRoomMessage", jid, "你好呀");
		// Incoming rows show the masked sender and then the text.
		assertTrue(host.waitFor(() -> items(history).contains("138****0022 你好呀"), 5000));

		// a photo from the camera, sent compressed
		room.findViewById(R.id.switch_to_audio).performClick();
		room.viewPopu.findViewById(R.id.cameror_btn).performClick();
		host.step();
		camera(room, 0xff3366cc);
		host.await(ImageBrowserUI.class, 5000).findViewById(R.id.sendEncodeImage).performClick();
		host.await(ChatRoomUI.class, 5000);
		// The photo reaches b as a file notice with "I1" as its sixth token.
		assertEquals("I1", event(b, "handleMUCFileNotify", e -> true)[5]);
		assertTrue(String.join(" ", event(b, "handleMUCFile", e -> true)).contains("Ftype I1"));
		byte[] png = png(0xffcc3333);
		b.call("sendMUCRoomFile", jid, "/sdcard/red.png", 1, "", png);
		// Waits for an incoming picture row (direction 0, type 1) whose content is set.
		assertTrue(host.waitFor(() -> messages(room).stream().anyMatch(m -> m.getDirection() == 0 && m.getType() == 1 && m.getContent() != null), 5000));

		// a voice note: hold the talk button about 1.6 s
		ShadowAudioRecord.setSource(new Mic());
		room.findViewById(R.id.switch_to_audio).performClick();
		room.viewPopu.findViewById(R.id.voice_btn).performClick();
		View talk = room.findViewById(R.id.recording_icon);
		assertTrue(talk.isShown());
		// The press and the release are 1600 ms apart in event time, and host.run lets the
		// recording last that long.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		host.run(1600);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 1600, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("I2", event(b, "handleMUCFileNotify", e -> true)[5]);
		assertTrue(String.join(" ", event(b, "handleMUCFile", e -> true)).contains(".spx B"));
		// 1.6 s of recording is shown as 1".
		assertTrue(host.waitFor(() -> items(history).contains("1\""), 5000)); // the row comes once the UI has run
		// and one from the buddy, 2 s long, encoded as its client does
		File pcm = new File(host.app.getCacheDir(), "b.inspeex");
		// 32000 bytes are 16000 samples, 2 s at 8000 Hz mono, hence the 2" row.
		byte[] raw = new byte[32000];
		for (int k = 0; k + 1 < raw.length; k += 2) {
			short v = (short) (8000 * Math.sin(k / 7.0));
			raw[k] = (byte) v;
			raw[k + 1] = (byte) (v >> 8);
		}
		Files.write(pcm.toPath(), raw);
		// The app's own encoder turns the raw file into an .spx file, whose path it returns; b
		// sends that file's bytes.
		String spx = MessagesReceiveService.jni.encode(pcm.toString());
		b.call("sendMUCRoomFile", jid, spx, 2, "", Files.readAllBytes(new File(spx).toPath()));
		assertTrue(host.waitFor(() -> items(history).contains("138****0022 2\" 未听"), 5000));
		// Saves the screen as a picture for a person to look at.
		host.savePng(new File("target/room-messages.png"));
	}

	/** Invite one more buddy, set the subject, leave: the room is gone from the chat list. */
	@Test
	public void inviteSubjectLeave() throws Exception {
		Peer b = Peer.online("13890000032", PW), d = Peer.online("13890000034", PW);
		login("13890000031", b, d);
		String jid = b.call("createMUCRoom").substring(1);
		b.call("inviteToMUCRoom", jid, "13890000031@chatservice.example");
		b.call("setMUCRoomSubject", jid, "羽毛球");
		ListView lv = (ListView) main.getCurrentActivity().findViewById(R.id.contacts_lv);
		assertTrue(host.waitFor(() -> items(lv).contains("羽毛球"), 5000));
		tap(lv, "羽毛球");
		ChatRoomUI room = host.await(ChatRoomUI.class, 5000);

		shadowOf(room).clickMenuItem(R.id.chatting_invate_more);
		InviteContactListUI pick = host.await(InviteContactListUI.class, 5000);
		ListView cl = (ListView) pick.findViewById(R.id.contacts_lv);
		// The list opens with a room members header before the buddies.
		assertTrue(host.waitFor(() -> items(cl).startsWith("聊天室成员\n"), 5000));
		row(cl, "0034").findViewById(R.id.select_check_box).performClick();
		pick.findViewById(R.id.determine_to_add).performClick();
		host.await(ChatRoomUI.class, 5000);
		// d's invitation carries the room jid with "S" in front.
		assertEquals("S" + jid, event(d, "handleMUCInvitation", e -> true)[2]);

		shadowOf(room).clickMenuItem(R.id.chatting_set_group_subject);
		host.step();
		AlertDialog subject = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定", subject.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		find(subject.getWindow().getDecorView(), EditText.class).setText("周日羽毛球");
		subject.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		// The title line changes to the new subject followed by the member count.
		assertTrue(host.screenText().startsWith("返回\n周日羽毛球("));
		assertTrue(event(b, "handleMUCSubject", e -> e[3].equals("S周日羽毛球")) != null);

		shadowOf(room).clickMenuItem(R.id.chatting_LeaveRoom);
		host.step();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.await(MainTabUI.class, 5000);
		assertEquals("已退出聊天室", ShadowToast.getTextOfLatestToast());
		// Leaving makes b receive a presence event for the user with "I9".
		event(b, "handleMUCParticipantPresence", e -> e[3].equals("S13890000031") && e[4].equals("I9"));
		assertFalse(items((ListView) main.getCurrentActivity().findViewById(R.id.contacts_lv)).contains("羽毛球"));
	}

	/** More → chat rooms: a topic room joined with its members shown, left on back; the city room, switched to another city. */
	@Test
	public void topicAndCityRooms() throws Exception {
		Peer b = Peer.online("13890000042", PW);
		login("13890000041");
		main.findViewById(R.id.radio_button5).performClick();
		host.step();
		main.getCurrentActivity().findViewById(R.id.find_chatroom_ib).performClick();
		WeiLiaoChatRoom rooms = host.await(WeiLiaoChatRoom.class, 5000);
		ListView lv = (ListView) rooms.findViewById(R.id.wl_chatroom_lv);
		// The room list's items, with their four-space indents removed.
		assertEquals("话题聊天室\n股票\n音乐\n电影\n明星\n校园\n同城聊天室\n同城聊天\n", items(lv).replace("    ", ""));

		// b joins the topic room first, with an empty first argument, so the room has a member
		// when the app joins.
		String topic = b.call("joinMUCRoomByCity", "", "股票").substring(1);
		tap(lv, "股票");
		ChatRoomUI room = host.await(ChatRoomUI.class, 5000);
		event(b, "handleMUCParticipantPresence", e -> e[3].equals("S13890000041") && e[4].equals("I0"));
		// The title counts one member and the gallery holds one entry.
		assertTrue(host.waitFor(() -> host.screenText().startsWith("返回\n股票(1)\n"), 5000));
		assertEquals(1, ((com.calvotec.android.gallery.MyGallery) room.findViewById(R.id.chatting_gallery)).getAdapter().getCount());
		b.call("sendMUCRoomMessage", topic, "涨了");
		assertTrue(host.waitFor(() -> items((ListView) room.findViewById(R.id.chatting_history_mylv)).contains("涨了"), 5000));
		room.findViewById(R.id.chat_room_back_bt2).performClick();
		host.await(WeiLiaoChatRoom.class, 5000);
		// Going back makes b receive the user's presence with "I9", as leaving does.
		event(b, "handleMUCParticipantPresence", e -> e[3].equals("S13890000041") && e[4].equals("I9"));

		tap(lv, "同城聊天");
		ChatRoomUI city = host.await(ChatRoomUI.class, 5000);
		// The city room opens in the profile's city.
		assertTrue(host.waitFor(() -> host.screenText().startsWith("返回\n深圳\n切换城市\n"), 5000));
		city.findViewById(R.id.chatting_room_switch).performClick();
		SetUserinfoCity pick = host.await(SetUserinfoCity.class, 5000);
		ListView pl = (ListView) pick.findViewById(R.id.setting_person_city);
		tap(pl, "浙江");
		host.step();
		tap(pl, "杭州");
		host.await(ChatRoomUI.class, 5000);
		assertTrue(host.waitFor(() -> host.screenText().startsWith("返回\n杭州\n"), 5000));
		city.findViewById(R.id.chat_room_back_bt2).performClick();
		host.await(WeiLiaoChatRoom.class, 5000);
		// The switched city is listed before the profile's one.
		assertTrue(items(lv), items(lv).endsWith("同城聊天\n浙江 杭州\n广东 深圳\n"));
	}

	/** A public room's history comes a page of five a pull, then "no more". */
	@Test
	public void historyByPage() throws Exception {
		Peer b = Peer.online("13890000052", PW);
		// Seven messages are sent before the app joins, so none arrives live; they come only as
		// history.
		String topic = b.call("joinMUCRoomByCity", "", "音乐").substring(1);
		for (int k = 0; k < 7; k++) b.call("sendMUCRoomMessage", topic, "歌" + k);
		login("13890000051");
		main.findViewById(R.id.radio_button5).performClick();
		host.step();
		main.getCurrentActivity().findViewById(R.id.find_chatroom_ib).performClick();
		ListView lv = (ListView) host.await(WeiLiaoChatRoom.class, 5000).findViewById(R.id.wl_chatroom_lv);
		tap(lv, "音乐");
		ChatRoomUI room = host.await(ChatRoomUI.class, 5000);
		ListView history = (ListView) room.findViewById(R.id.chatting_history_mylv);
		host.run(1000);
		assertFalse(items(history).contains("歌"));
		pull(history);
		// Each pull loads five older messages: the first brings 歌2 to 歌6, the second the last two,
		// the third finds none and shows a toast.
		assertTrue(host.waitFor(() -> lines(history, "歌").equals("歌2 歌3 歌4 歌5 歌6"), 5000));
		pull(history);
		assertTrue(host.waitFor(() -> lines(history, "歌").equals("歌0 歌1 歌2 歌3 歌4 歌5 歌6"), 5000));
		pull(history);
		assertTrue(host.waitFor(() -> "没有更多历史消息了".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	// ---- the device around the app: camera, microphone, media scanner

	/** The camera app: writes a photo to the intent's output and returns OK. */
	void camera(Activity caller, int color) throws Exception {
		// Takes the oldest recorded implicit intent off the queue and fails if it is not a capture
		// request, so intents must be consumed in the order they were sent.
		Intent shot = host.implicit.remove(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo goes to the path the app asked for; the result carries no data, as the
		// camera's does.
		Files.write(new File(out.getPath()).toPath(), png(color));
		shadowOf(caller).receiveResult(shot, Activity.RESULT_OK, null);
	}

	static byte[] png(int color) throws Exception {
		// A 200×150 solid-colour picture, lossless PNG.
		Bitmap bm = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	/** The microphone: a tone, delivered in real time. */
	static class Mic implements ShadowAudioRecord.AudioRecordSource {
		public int readInByteArray(byte[] a, int off, int size, boolean blocking) {
			try {
				Thread.sleep(size / 16);
			} catch (InterruptedException e) {
				return 0;
			}
			// The phase restarts with each read, since k runs from 0 for every buffer.
			for (int k = 0; k + 1 < size; k += 2) {
				short v = (short) (8000 * Math.sin(k / 10.0));
				a[off + k] = (byte) v;
				a[off + k + 1] = (byte) (v >> 8);
			}
			return size;
		}
	}

	// ---- reading and touching the screen

	/** A finger pulling the list down from its top (scrolled there first). */
	static void pull(ListView lv) {
		// Scrolls to the top and lets the list lay out before the gesture.
		lv.setSelection(0);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
		// Ten moves of 40 px each, from y 40 to 400, then a release 500 ms after the press.
		for (int y = 40; y <= 400; y += 40) lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 300, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 300, 400, 0));
	}

	/** Runs the app until the peer has this event, and returns it. */
	String[] event(Peer p, String method, java.util.function.Predicate<String[]> match) throws Exception {
		// Gives up after 15 s, rethrowing the last peer failure.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			host.step();
			try {
				// A 50 ms wait per round; its AssertionError means not yet, and the loop steps the
				// app again.
				return p.await(method, match, 50);
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}

	/** A tap on the item of a list that shows this text, scrolled to first. */
	static void tap(ListView lv, String text) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			// Matches an item whose trimmed text equals the one given, using a fresh view per
			// position.
			if (v != null && texts(v).stream().anyMatch(t -> t.trim().equals(text))) {
				lv.setSelection(i);
				// The list lays out after scrolling, so the clicked child exists; its index is the
				// position minus the first visible one.
				org.robolectric.shadows.ShadowLooper.idleMainLooper();
				lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, a.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no item " + text + " in\n" + items(lv));
	}

	static <T extends View> T find(View v, Class<T> type) {
		// Depth first, the root included; the first match wins, null when none.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}

	/** The shown row of a list with a text ending in this (as masked numbers do). */
	static View row(ListView lv, String text) {
		// Only rows laid out on screen are searched, unlike tap and items.
		for (int i = 0; i < lv.getChildCount(); i++)
			for (String t : texts(lv.getChildAt(i)))
				if (t.trim().endsWith(text)) return lv.getChildAt(i);
		return null;
	}

	static List<String> texts(View v) {
		List<String> l = new ArrayList<>();
		// Subtrees that are not visible give no text, and neither do empty TextViews.
		if (v.getVisibility() != View.VISIBLE) return l;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) l.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return l;
	}

	/** The texts of every item of a list, shown or scrolled away, a line each. */
	static String items(ListView lv) {
		StringBuilder b = new StringBuilder();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			// Items are joined by spaces and trimmed, one per line; items with no text are
			// skipped, and a list without an adapter gives "".
			if (v != null && !texts(v).isEmpty()) b.append(String.join(" ", texts(v)).trim()).append('\n');
		}
		return b.toString();
	}

	/** The texts of a list's items that start with this, in order. */
	static String lines(ListView lv, String start) {
		List<String> l = new ArrayList<>();
		// Splits each item into words and keeps those with the prefix, e.g. "138****0052 歌3" gives
		// "歌3".
		for (String s : items(lv).split("\n"))
			for (String t : s.split(" "))
				if (t.startsWith(start)) l.add(t);
		return String.join(" ", l);
	}

	/** The messages the room screen lists. */
	static List<ChatMessage> messages(ChatRoomUI room) {
		// Reads ChatRoomUI's historyMessages field by reflection.
		return ReflectionHelpers.getField(room, "historyMessages");
	}
}
