/*
 * Drives the one-to-one chat app end to end under Robolectric, so each test plays the app's user
 * while a Peer client plays the other side and records what it receives. Each test calls start, or
 * accounts then login: these set host, main, peer and me, and every other helper reads them. Tests
 * act through views, then check the screen text, the static lists in ChatListUI and ChattingUI,
 * the MessagesReceiveService database and the peer's recorded events. Delivery runs in the
 * background, so every check waits with a timeout through host.waitFor or await. close() runs
 * after each test, closing the peer and ending the app process.
 */
package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.Entity;
import com.calvotec.android.service.MessagesReceiveService;

/** The one-to-one chat jobs, each from the app's start: log in, the chat tab, a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * Class path given to Peer.Obj as the type of the profile object passed to setUserinfo.
	 */
	static final String USERINFO = "com/calvotec/android/domain/UserInfo";
	/**
	 * Set by login; the app process under test.
	 */
	Host host;
	/**
	 * The tab activity that login returns; the chat tab is looked up through it.
	 */
	MainTabUI main;
	/**
	 * The buddy, kept online through the test so it can send and record events; closed in close().
	 */
	Peer peer;
	String me;

	/** The app's user and a peer, buddies with nicknames; then the app starts and logs in. */
	void start(String user, String other) throws Exception {
		// The accounts and the buddy links must exist before the app logs in, which is why
		// accounts runs first.
		accounts(user, other);
		login(user);
	}

	void accounts(String user, String other) throws Exception {
		me = user + "@chatservice.example";
		Peer self = Peer.online(user, "pw" + user);
		// Nicknames are a prefix plus the digits after index 7, e.g. "13880001002".substring(7)
		// gives "1002", so the peer becomes "友1002", as chatListOpensDeletesAndFindsByNumber
		// expects.
		self.call("setUserinfo", new Peer.Obj(USERINFO, "nickname", "我" + user.substring(7)));
		peer = Peer.online(other, "pw" + other);
		peer.call("setUserinfo", new Peer.Obj(USERINFO, "nickname", "友" + other.substring(7)));
		// The two sides add each other with different last arguments, 0 from the user and 2 from
		// the peer, making them buddies.
		self.call("addBuddy", peer.jid(), "", 0);
		peer.call("addBuddy", self.jid(), "", 2);
		// The user's own client logs off here, so once login runs only the app is signed in as
		// that user.
		self.close();
	}

	void login(String user) throws Exception {
		host = new Host();
		main = (MainTabUI) host.login(user, "pw" + user);
		// Login is only done once the chat tab's activity exists and the service reports online;
		// the helpers below need both.
		assertTrue(host.waitFor(() -> chatList() != null && MessagesReceiveService.isOnline, 10000));
	}

	/** The app's process ends with each test. */
	@After
	public void close() throws Exception {
		// Both fields are checked for null because a test can fail before start or login has set
		// them.
		if (peer != null) peer.close();
		if (host != null) host.processEnds();
	}

	ChatListUI chatList() {
		// Null until the tab host has created the chat tab, which is why login waits for it.
		return (ChatListUI) main.getLocalActivityManager().getActivity("tab_tag_chat");
	}

	ListView rows() {
		return (ListView) chatList().findViewById(R.id.contacts_lv);
	}

	int row(String jid) {
		// Reads the list the chat tab binds, by jid; returns -1 when the jid is missing or the
		// list is still null, so waits can poll it.
		List<Entity> l = ChatListUI.entitys;
		for (int i = 0; l != null && i < l.size(); i++)
			if (jid.equals(l.get(i).getEntityJID())) return i;
		return -1;
	}

	String rowText(int i, int id) {
		// Builds a fresh row view from the adapter instead of reading laid-out children, so a row
		// is readable even when it is scrolled away.
		return ((TextView) rows().getAdapter().getView(i, null, rows()).findViewById(id)).getText().toString();
	}

	/** Types a number into the chat list's search box and taps its button. */
	void chatWith(String phone) {
		((EditText) chatList().findViewById(R.id.input_keywords)).setText(phone);
		// For a registered number this opens ChattingUI; for an unknown one the app shows a
		// dialog, as the first test checks.
		chatList().findViewById(R.id.search_friend).performClick();
	}

	AlertDialog dialog() {
		// Steps first so that a dialog posted by pending UI work is shown before the latest one is
		// read.
		host.step();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void waitScreen(String text) {
		// On failure the message carries the whole screen text.
		assertTrue("screen shows " + text + ":\n" + host.screenText(), host.waitFor(() -> host.screenText().contains(text), 10000));
	}

	ChatMessage last() {
		// The newest message of the open chat; throws when the history is empty.
		return ChattingUI.historyMessages.get(ChattingUI.historyMessages.size() - 1);
	}

	static ShadowAlarmManager.ScheduledAlarm lightAlarm(ShadowAlarmManager am) {
		// Picks out the alarm whose PendingIntent carries the I_AM_BREATH_LIGHT action; null when
		// there is none, which receiveMessage uses to see that the screen turning on cancels it.
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
			if ("I_AM_BREATH_LIGHT".equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		return null;
	}

	static boolean is(String[] evt, int i, String token) {
		// Peer events are arrays of tokens; the length check keeps a short event from throwing
		// when a matcher looks past its end.
		return evt.length > i && evt[i].equals(token);
	}

	/** Recent chats with last message and unread count; open, delete; chat with a typed number. */
	@Test
	public void chatListOpensDeletesAndFindsByNumber() throws Exception {
		// The stranger is registered and then logged off, so its number exists but is no buddy;
		// 13880001009 is never registered.
		start("13880001001", "13880001002");
		Peer stranger = Peer.online("13880001003", "pw");
		stranger.close();
		peer.call("sendMessage", me, "晚上好");
		assertTrue(host.waitFor(() -> row(peer.jid()) >= 0, 10000));
		int r = row(peer.jid());
		assertEquals("友1002", rowText(r, R.id.nickname_tv));
		assertEquals("晚上好", rowText(r, R.id.last_msg_tv));
		// One message arrived while the chat was closed, so the unread count reads "1".
		assertEquals("1", rowText(r, R.id.tipcnt_tv));
		assertEquals(View.VISIBLE, rows().getAdapter().getView(r, null, rows()).findViewById(R.id.tipcnt_tv).getVisibility());

		rows().performItemClick(null, r, r);
		host.await(ChattingUI.class, 5000);
		waitScreen("晚上好");
		host.current().findViewById(R.id.chat_room_back_bt).performClick();
		host.await(MainTabUI.class, 5000);
		r = row(peer.jid());
		// After the chat has been opened and left, the count view is hidden: opening marks the
		// messages read.
		assertEquals(View.INVISIBLE, rows().getAdapter().getView(r, null, rows()).findViewById(R.id.tipcnt_tv).getVisibility());

		rows().getOnItemLongClickListener().onItemLongClick(rows(), null, r, r);
		// dialog() is called twice: first for the long-press item list (item 1 is chosen), then
		// for the confirmation that item opens.
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(() -> row(peer.jid()) < 0, 5000));

		chatWith("13880001003");
		ChattingUI chat = host.await(ChattingUI.class, 10000);
		// A registered non-buddy still opens a chat addressed to its full jid.
		assertEquals("13880001003@chatservice.example", chat.getIntent().getStringExtra("user"));
		chat.findViewById(R.id.chat_room_back_bt).performClick();
		host.await(MainTabUI.class, 5000);

		chatWith("13880001009");
		// The unknown number brings a dialog; its positive button sends an implicit SENDTO intent,
		// which Host records in implicit, addressed to smsto plus the number.
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		Intent sms = host.implicit.get(host.implicit.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13880001009", sms.getDataString());
	}

	/** A text with an emoji is shown at once, then sent, reached and read; the peer sees the typing. */
	@Test
	public void sendTextWithEmoji() throws Exception {
		start("13880002001", "13880002002");
		chatWith("13880002002");
		ChattingUI chat = host.await(ChattingUI.class, 5000);
		// The chat opening and then text being typed each make the peer record a
		// handleMessageStatus event, with "I3" and then "I0" as their fourth token.
		peer.await("handleMessageStatus", e -> is(e, 3, "I3"), 5000);

		((EditText) chat.findViewById(R.id.text_editor)).setText("早上好");
		peer.await("handleMessageStatus", e -> is(e, 3, "I0"), 5000);
		chat.findViewById(R.id.switch_to_audio).performClick();
		chat.viewPopu.findViewById(R.id.emotion_btn).performClick();
		GridView emotions = (GridView) chat.findViewById(R.id.emotion_gv);
		// The emoji is found by its code in BaseActivity.strEmotions, so the grid click picks it
		// wherever it sits; the click appends it to the typed text.
		int smile = Arrays.asList(BaseActivity.strEmotions).indexOf("\ue415");
		emotions.performItemClick(null, smile, smile);
		chat.findViewById(R.id.send_button).performClick();
		host.step();
		// After a single step the message already shows as the last one, before any delivery state
		// comes back.
		assertEquals("早上好\ue415", last().getContent());
		String[] got = peer.await("handleMessage");
		// The peer receives the content as its fourth token, with an "S" in front.
		assertEquals("S早上好\ue415", got[3]);
		assertTrue(host.waitFor(() -> last().getStatus() == 1, 5000));
		waitScreen("已发送");

		// The peer's read state moves the message to status 3 and the screen to "已读"; the app then
		// reports back a status event with "I2".
		peer.call("sendMessageState", me, 3, "");
		assertTrue(host.waitFor(() -> last().getStatus() == 3, 5000));
		waitScreen("已读");
		peer.await("handleMessageStatus", e -> is(e, 3, "I2"), 10000);

		peer.call("sendMessageState", me, 4, "");
		((EditText) chat.findViewById(R.id.text_editor)).setText("再见");
		chat.findViewById(R.id.send_button).performClick();
		assertTrue(host.waitFor(() -> "再见".equals(last().getContent()) && last().getStatus() == 2, 5000));
		waitScreen("已送达");
		// Text of spaces only is neither listed nor sent: the last message is unchanged and the
		// peer's handleMessage count stays at 1.
		send(chat, "   ");
		host.run(1000);
		assertEquals("再见", last().getContent());
		assertEquals(1, peer.events("handleMessage"));

		// opened again, the chat shows the states it showed
		chat.findViewById(R.id.chat_room_back_bt).performClick();
		host.await(MainTabUI.class, 5000);
		rows().performItemClick(null, row(peer.jid()), 0);
		host.await(ChattingUI.class, 5000);
		waitScreen("已读");
		waitScreen("已送达");
		// Reopening reads the states back from storage, so no message is left showing as still
		// sending.
		assertFalse(host.screenText().contains("发送中"));
	}

	/** A message is stored, listed with its unread count, notified (LED when the screen is off) and shown in the open chat. */
	@Test
	public void receiveMessage() throws Exception {
		start("13880003001", "13880003002");
		// With the screen off, a new message also schedules the light alarm checked below.
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		peer.call("sendMessage", me, "在吗");
		assertTrue(host.waitFor(() -> row(peer.jid()) >= 0, 10000));
		int r = row(peer.jid());
		assertEquals("在吗", rowText(r, R.id.last_msg_tv));
		assertEquals("1", rowText(r, R.id.tipcnt_tv));
		// The stored list's second entry holds the received text.
		assertEquals("在吗", MessagesReceiveService.dbHelpler.getMessagesByUser(peer.jid()).get(1).getContent());
		ShadowNotificationManager nm = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));

		assertTrue(host.waitFor(() -> nm.getNotification(1) != null, 5000));
		Notification n = nm.getNotification(1);
		// the nickname, or the masked number while the peer's profile is still on its way
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().matches("(友|138\\*\\*\\*\\*)3002"));
		assertEquals("在吗", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ShadowAlarmManager am = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(host.waitFor(() -> lightAlarm(am) != null, 5000));
		// The alarm is fired by hand; its notification, id 8888, must ask for the lights.
		lightAlarm(am).operation.send();
		host.step();
		assertTrue((nm.getNotification(8888).flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.step();
		assertEquals(null, lightAlarm(am));

		rows().performItemClick(null, r, r);
		ChattingUI chat = host.await(ChattingUI.class, 5000);
		// Opening the chat clears every notification, and a message arriving while it is open adds
		// none and leaves no unread count.
		assertEquals(0, nm.size());
		peer.call("sendMessage", me, "好的");
		assertTrue(host.waitFor(() -> "好的".equals(last().getContent()), 10000));
		waitScreen("好的");
		// within three minutes of the first, the second shows no time
		assertFalse(last().isShowSendTime());
		assertEquals(0, nm.size());
		assertEquals(0, MessagesReceiveService.dbHelpler.getUnReadMessageCountByUserJID(peer.jid()));
	}

	static byte[] jpeg(int w, int h, int color) {
		// A solid-colour picture of the given size, compressed as JPEG at quality 90; used as a
		// file the app sends or receives.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Taps the chat's "+" and one of its functions (camera, emotion, voice, image). */
	void function(ChattingUI chat, int id) {
		// The "+" button opens the popup viewPopu, which holds the function buttons; the step lets
		// the intent the button starts be recorded.
		chat.findViewById(R.id.switch_to_audio).performClick();
		chat.viewPopu.findViewById(id).performClick();
		host.step();
	}

	Intent external(String action) {
		// The first recorded implicit intent with this action, e.g. the gallery or camera request;
		// fails listing all of them when none matches.
		for (Intent i : host.implicit)
			if (action.equals(i.getAction())) return i;
		throw new AssertionError("no intent " + action + " in " + host.implicit);
	}

	/** Pictures from the gallery and the camera go through ImageBrowserUI to the peer; a received one opens with its original. */
	@Test
	public void sendAndReceivePictures() throws Exception {
		start("13880004001", "13880004002");
		chatWith("13880004002");
		ChattingUI chat = host.await(ChattingUI.class, 5000);

		function(chat, R.id.image_btn);
		File picked = new File(host.app.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), jpeg(1600, 1200, Color.RED));
		// The gallery answers with a file Uri; the app then opens ImageBrowserUI, whose
		// send-original button shows the size in brackets.
		shadowOf(chat).receiveResult(external(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ImageBrowserUI browser = host.await(ImageBrowserUI.class, 5000);
		assertTrue(host.screenText().contains("发送原图("));
		// The compressed option is sent; the picture message reaches type 1 and status 2 ("已送达"),
		// and the peer's file tokens include "FlocalPath".
		browser.findViewById(R.id.sendEncodeImage).performClick();
		host.await(ChattingUI.class, 5000);
		assertTrue(host.waitFor(() -> last().getType() == 1 && last().getStatus() == 2, 10000));
		waitScreen("已送达");
		peer.await("handleFileNotify", e -> is(e, 4, "I1"), 5000);
		assertTrue(Arrays.asList(peer.await("handleFile")).contains("FlocalPath"));

		function(chat, R.id.cameror_btn);
		// The camera's output Uri comes from the app's own request; the file is written before the
		// result, which carries no data, returns.
		Uri shot = external(MediaStore.ACTION_IMAGE_CAPTURE).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(shot.getPath()).toPath(), jpeg(1200, 1600, Color.GREEN));
		shadowOf(chat).receiveResult(external(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
		browser = host.await(ImageBrowserUI.class, 5000);
		browser.findViewById(R.id.sendOriginalImage).performClick();
		host.await(ChattingUI.class, 5000);
		assertTrue(host.waitFor(() -> shot.getPath().equals(last().getContent()) && last().getStatus() == 2, 10000));
		peer.await("handleFileNotify", e -> is(e, 4, "I1"), 5000);
		assertTrue(Arrays.asList(peer.await("handleFile")).contains("FlocalPath"));

		// The peer sends a 1600-wide picture; the app lists it as incoming (direction 0) with
		// status 5.
		byte[] original = jpeg(1600, 1200, Color.BLUE);
		peer.call("sendFile", me, "/sdcard/blue.jpg", 1, "", original);
		assertTrue(host.waitFor(() -> last().getDirection() == 0 && last().getType() == 1 && last().getStatus() == 5, 10000));
		ListView lv = chat.getMessageHistoryLv();
		View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		row.findViewById(R.id.chatting_content_iv).performClick();
		ImageBrowserUI view = host.await(ImageBrowserUI.class, 5000);
		// The browser is loaded once both the cancel button and the large progress bar are gone.
		assertTrue(host.waitFor(() -> view.findViewById(R.id.cancelReceive).getVisibility() == View.GONE
				&& view.findViewById(R.id.progress_large).getVisibility() == View.GONE, 10000));
		// The fourth stored entry for this peer is the received picture; its file keeps the full
		// width, while the browser shows a bitmap half as wide.
		String org = MessagesReceiveService.dbHelpler.getMessagesByUser(peer.jid()).get(3).getEncodePath();
		assertEquals(1600, BitmapFactory.decodeFile(org).getWidth());
		assertEquals(800, ((Bitmap) ReflectionHelpers.getField(view, "mBitmap")).getWidth()); // shown sampled down
	}

	/** The microphone: a 440 Hz tone in 16-bit PCM, delivered at the rate it is asked for (8000 Hz mono). */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Sample count across reads, so the tone keeps its phase from one read to the next.
		 */
		int t;

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			// Stops before a last odd byte, so each write fills a whole sample.
			for (int i = offset; i + 1 < offset + size; i += 2, t++) {
				// Amplitude 8000 out of 32767; at t = 5 the phase is 2π·440·5/8000 ≈ 1.73 rad.
				short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
				data[i] = (byte) v;
				data[i + 1] = (byte) (v >> 8);
			}
			try {
				// 16000 bytes make one second (8000 samples of 2 bytes), so a read of 3200 bytes
				// sleeps 200 ms; recording lasts as long as the finger is held.
				Thread.sleep(size * 1000L / 16000);
			} catch (InterruptedException e) {
				// An interrupted read returns 0 bytes.
				return 0;
			}
			return size;
		}
	}

	void touch(View v, int action) {
		// A single event at (10, 10) with down time 0, used to press and release the talk button.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
	}

	/** A recorded voice note is encoded (jni.encode) and sent; a received one plays. */
	@Test
	public void recordSendAndPlayVoiceNotes() throws Exception {
		start("13880005001", "13880005002");
		chatWith("13880005002");
		ChattingUI chat = host.await(ChattingUI.class, 5000);
		ShadowAudioRecord.setSource(new Microphone());
		function(chat, R.id.voice_btn);
		View mic = chat.findViewById(R.id.recording_icon);
		touch(mic, MotionEvent.ACTION_DOWN);
		// Holding about 2.2 s gives a voice note recorded as 2 seconds and shown as 2".
		host.run(2200);
		touch(mic, MotionEvent.ACTION_UP);
		assertTrue(host.waitFor(() -> last().getType() == 2 && last().getStatus() == 2, 10000));
		assertEquals(2, last().getRecordTime());
		assertTrue(last().getEncodePath().endsWith("_1.spx"));
		waitScreen("2\"");
		peer.await("handleFileNotify", e -> is(e, 4, "I2"), 5000);
		List<String> file = Arrays.asList(peer.await("handleFile"));
		// The audio is the token two after "FlocalPath", Base64 without its first character; it
		// must start with the bytes "SPXV".
		byte[] voice = Base64.getDecoder().decode(file.get(file.indexOf("FlocalPath") + 2).substring(1));
		assertEquals("SPXV", new String(voice, 0, 4, "US-ASCII"));
		assertEquals("I2", file.get(file.indexOf("Fduration") + 1));
		assertEquals("I1", file.get(file.indexOf("Fdegree") + 1));

		// The same encoded bytes come back from the peer; the app keeps the decoded file, whose
		// name ends ".inspeex".
		peer.call("sendFile", me, "/sdcard/reply_1.spx", 2, "", voice);
		assertTrue(host.waitFor(() -> last().getDirection() == 0 && last().getType() == 2 && last().getStatus() == 5, 10000));
		ChatMessage note = last();
		assertTrue(note.getContent().endsWith(".inspeex"));
		List<byte[]> played = new ArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		ListView lv = chat.getMessageHistoryLv();
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.chatting_content).performClick();
		// Tapping the row sets the note to status 3 at once, before playback starts.
		assertEquals(3, note.getStatus());
		assertTrue(host.waitFor(() -> played.size() > 0, 5000));
		// The condition never holds, so this only lets the app run 500 ms more for the rest of the
		// audio to play; its result is ignored.
		host.waitFor(() -> false, 500);
		int bytes = 0;
		for (byte[] b : played) bytes += b.length;
		// Every decoded byte is played: the total passed to AudioTrack equals the file's length.
		assertEquals(new File(note.getContent()).length(), bytes);
	}

	/** A nudge reaches the peer, a second one within 120 s is refused; a received nudge vibrates the phone. */
	@Test
	public void nudgeWithinTheTwoMinuteRule() throws Exception {
		start("13880007001", "13880007002");
		chatWith("13880007002");
		ChattingUI chat = host.await(ChattingUI.class, 5000);
		chat.findViewById(R.id.send_vibrate).performClick();
		host.step();
		peer.await("handleVibrate");
		// A sent nudge is listed as a message of type 6.
		assertEquals(6, last().getType());
		waitScreen("发送了一个振动");
		chat.findViewById(R.id.send_vibrate).performClick();
		host.step();
		// A second tap within the time limit only shows a toast; after a further second the peer's
		// handleVibrate count is 0.
		assertEquals("振动太频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
		host.run(1000);
		assertEquals(0, peer.events("handleVibrate"));

		peer.call("vibrate", me);
		assertTrue(host.waitFor(() -> last().getDirection() == 0 && last().getContent().endsWith("振了你一下"), 10000));
		waitScreen("振了你一下");
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration comes after the row is shown, lasting 260 ms.
		assertTrue(host.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 260, 5000)); // the service vibrates after the row shows
		List<ChatMessage> stored = MessagesReceiveService.dbHelpler.getMessagesByUser(peer.jid());
		long when = stored.get(stored.size() - 1).getSendTime().getTime();
		// The stored nudge is timed by this device's clock, within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - when) < 60000);
	}

	/** A picture and a text sent while the user was offline arrive after login. */
	@Test
	public void offlineFilesArriveAfterLogin() throws Exception {
		// Only accounts runs, so the file and text are sent while the app is logged off.
		accounts("13880006001", "13880006002");
		peer.call("sendFile", me, "/sdcard/while_away.jpg", 1, "", jpeg(800, 600, Color.YELLOW));
		peer.call("sendMessage", me, "收到请回复");
		login("13880006001");
		// After login the peer receives a status event with "I5"; its fifth token, without its
		// first character, is the hash of the picture.
		String[] got = peer.await("handleMessageStatus", e -> is(e, 3, "I5"), 10000);
		// Both offline items count as unread: "2".
		assertTrue(host.waitFor(() -> row(peer.jid()) >= 0 && "2".equals(rowText(row(peer.jid()), R.id.tipcnt_tv)), 10000));

		rows().performItemClick(null, row(peer.jid()), 0);
		ChattingUI chat = host.await(ChattingUI.class, 5000);
		waitScreen("收到请回复");
		ChatMessage picture = null;
		for (ChatMessage m : ChattingUI.historyMessages)
			if (m.getType() == 1) picture = m;
		assertEquals(got[4].substring(1), picture.getFileHash());
		assertEquals(5, picture.getStatus());
		// The picture is stored with status 5 and its listed file is 160 pixels wide, though 800
		// were sent.
		assertEquals(160, BitmapFactory.decodeFile(picture.getContent()).getWidth());
	}

	void send(ChattingUI chat, String text) {
		((EditText) chat.findViewById(R.id.text_editor)).setText(text);
		chat.findViewById(R.id.send_button).performClick();
		// The step lets the send's UI work run before the caller checks the list.
		host.step();
	}

	/** The chat's row showing this message, as the list binds it. */
	View row(ChattingUI chat, ChatMessage m) {
		ListView lv = chat.getMessageHistoryLv();
		// The adapter may hold only the newest messages; the index is shifted by the difference,
		// e.g. 12 messages and 10 rows put message 5 at row 3.
		int i = ChattingUI.historyMessages.indexOf(m) - (ChattingUI.historyMessages.size() - lv.getAdapter().getCount());
		return lv.getAdapter().getView(i, null, lv);
	}

	ChatMessage message(String content) {
		// The first message with exactly this content, or null.
		for (ChatMessage m : ChattingUI.historyMessages)
			if (content.equals(m.getContent())) return m;
		return null;
	}

	/** Long-press a message to delete, copy or resend it; clear the history from the menu and from the first row. */
	@Test
	public void longPressDeleteCopyResendAndClear() throws Exception {
		start("13880008001", "13880008002");
		chatWith("13880008002");
		ChattingUI chat = host.await(ChattingUI.class, 5000);
		send(chat, "第一句");
		send(chat, "第二句");
		row(chat, message("第一句")).findViewById(R.id.chatting_content).performLongClick();
		// Item 0 deletes: the message leaves the list, the screen and the database.
		shadowOf(dialog()).clickOnItem(0);
		host.step();
		assertEquals(null, message("第一句"));
		assertFalse(host.screenText().contains("第一句"));
		for (ChatMessage m : MessagesReceiveService.dbHelpler.getMessagesByUser(peer.jid()))
			assertFalse("第一句".equals(m.getContent()));

		row(chat, message("第二句")).findViewById(R.id.chatting_content).performLongClick();
		// Item 1 copies the text; on the editor, item 1 of its long-press list pastes it.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("第二句", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		EditText editor = (EditText) chat.findViewById(R.id.text_editor);
		editor.performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("第二句", editor.getText().toString());
		editor.setText("");

		// a picture whose file is gone when it is sent fails, and is sent again once the file is back
		function(chat, R.id.cameror_btn);
		Uri shot = external(MediaStore.ACTION_IMAGE_CAPTURE).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(shot.getPath());
		byte[] jpeg = jpeg(640, 480, Color.MAGENTA);
		Files.write(photo.toPath(), jpeg);
		shadowOf(chat).receiveResult(external(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
		ImageBrowserUI browser = host.await(ImageBrowserUI.class, 5000);
		// The photo is removed before sending, so the send fails with status 4 and a fail mark;
		// once the file is written back, item 1 of the picture's menu sends it again.
		photo.delete();
		browser.findViewById(R.id.sendOriginalImage).performClick();
		host.await(ChattingUI.class, 5000);
		ChatMessage picture = message(photo.getPath());
		assertTrue(host.waitFor(() -> picture.getStatus() == 4, 5000));
		assertEquals(View.VISIBLE, row(chat, picture).findViewById(R.id.chatting_fail).getVisibility());
		Files.write(photo.toPath(), jpeg);
		row(chat, picture).findViewById(R.id.chatting_content_iv).performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		host.step();
		assertTrue(host.waitFor(() -> message(photo.getPath()).getStatus() == 2, 5000));
		peer.await("handleFileNotify", e -> is(e, 4, "I1"), 5000);
		int rows = 0;
		for (ChatMessage m : MessagesReceiveService.dbHelpler.getMessagesByUser(peer.jid()))
			if (photo.getPath().equals(m.getContent())) rows++;
		// Resending reuses the same stored message rather than adding a row.
		assertEquals(1, rows);
		// a copied picture, then another app's text on the clipboard: paste inserts the text
		row(chat, message(photo.getPath())).findViewById(R.id.chatting_content_iv).performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		// A plain path text replaces the copied picture on the clipboard; pasting inserts it as
		// text and no picture message is made.
		String other = new File(photo.getParent(), "other.jpg").getPath();
		((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).setText(other);
		editor.performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		host.step();
		assertEquals(other, editor.getText().toString());
		assertEquals(null, message(other));
		editor.setText("");
		send(chat, "还在吗");
		assertEquals("还在吗", last().getContent());

		shadowOf(chat).clickMenuItem(R.id.chatting_clear_session);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		// Clearing from the menu leaves one message in the list and in the database.
		assertEquals(1, ChattingUI.historyMessages.size());
		assertEquals(1, MessagesReceiveService.dbHelpler.getMessagesByUser(peer.jid()).size());

		peer.call("sendMessage", me, "又来了");
		assertTrue(host.waitFor(() -> message("又来了") != null, 5000));
		ListView lv = chat.getMessageHistoryLv();
		// The first row carries its own clear button, with the same confirmation.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.clear_button).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		assertEquals(null, message("又来了"));
		assertEquals(1, MessagesReceiveService.dbHelpler.getMessagesByUser(peer.jid()).size());
	}

	/** What another user sends or reads while a chat is open stays out of that chat. */
	@Test
	public void anotherUsersMessageAndReadingLeaveTheOpenChatAlone() throws Exception {
		start("13880009001", "13880009002");
		// try-with-resources logs the third user off at the end, even when an assertion fails.
		try (Peer other = Peer.online("13880009003", "pw")) {
			chatWith("13880009002");
			ChattingUI chat = host.await(ChattingUI.class, 5000);
			send(chat, "你好");
			assertTrue(host.waitFor(() -> message("你好").getStatus() == 1, 5000));

			other.call("sendMessage", me, "打扰一下");
			other.call("sendMessageState", me, 3, "");
			// The other user's message is stored as unread, while the open chat's message keeps
			// status 1 and its screen shows no read mark.
			assertTrue(host.waitFor(() -> MessagesReceiveService.dbHelpler.getUnReadMessageCountByUserJID(other.jid()) == 1, 5000));
			host.run(500);
			assertEquals(null, message("打扰一下"));
			assertEquals(1, message("你好").getStatus());
			assertFalse(host.screenText().contains("已读"));

			peer.call("sendMessageState", me, 3, "");
			// Only the chat partner's read state moves the message to status 3.
			assertTrue(host.waitFor(() -> message("你好").getStatus() == 3, 5000));
		}
	}

	/** After a search from the chat list, a buddy request accepted elsewhere brings no invitation offer. */
	@Test
	public void anAcceptedRequestAfterASearchOffersNoInvitation() throws Exception {
		accounts("13880010001", "13880010002");
		// The friend exists as a buddy of the user before login; all three clients log off again
		// before the app starts.
		try (Peer self = Peer.online("13880010001", "pw13880010001"); Peer friend = Peer.online("13880010003", "pw");
				Peer stranger = Peer.online("13880010004", "pw")) {
			self.call("addBuddy", friend.jid(), "", 0);
		}
		login("13880010001");
		chatWith("13880010004");
		host.await(ChattingUI.class, 5000).findViewById(R.id.chat_room_back_bt).performClick();
		host.await(MainTabUI.class, 5000);
		try (Peer friend = Peer.online("13880010003", "pw")) {
			// The friend, online again, adds the user with 2 while the app runs; the contact being
			// stored shows the request was handled.
			friend.call("addBuddy", me, "", 2);
			assertTrue(host.waitFor(() -> MessagesReceiveService.dbHelpler.findContact(friend.jid()) != null, 5000));
		}
		host.run(500);
		// Passes when no dialog was ever shown or the latest one is closed.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}
}
