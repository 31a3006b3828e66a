package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.service.MessagesReceiveService;

/** Internet calls and call history, from the app's start; the other side is a Peer. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
	static final String PW = "pw1212";
	static final byte MIC = 0x11, SPEAKER = 0x22;

	Host host;
	MainTabUI main;
	final List<Peer> peers = new ArrayList<>();
	/** What the app played through AudioTrack; every MediaPlayer it made. */
	final ByteArrayOutputStream played = new ByteArrayOutputStream();
	final List<MediaPlayer> players = new ArrayList<>();
	final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (t, data, f) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	/** The device around the app: a microphone hearing MIC bytes in real time, a speaker, media that plays. */
	@Before
	public void device() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				Arrays.fill(b, off, off + len, MIC);
				try {
					Thread.sleep(len / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return len;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
	}

	@After
	public void processEnds() throws Exception {
		for (Peer p : peers) p.close();
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
		if (host != null) host.processEnds();
	}

	// ---- shared with the other call tests (PhoneStateReceiverTest)

	/** The user's account, used before with a nickname set; logged in from the app's start. */
	public static MainTabUI login(Host host, String phone) throws Exception {
		try (Peer me = Peer.online(phone, PW)) {
			me.call("setUserinfo", new Peer.Obj("com/calvotec/android/domain/UserInfo", "nickname", "用户" + phone.substring(7)));
		}
		MainTabUI main = (MainTabUI) host.login(phone, PW);
		assertNotNull(main.findViewById(R.id.main_tab));
		return main;
	}

	/** Dials the number on the dial tab, as typed; returns the call screen. */
	public static WeiCall_DialInterface dial(Host host, MainTabUI main, String number) {
		main.findViewById(R.id.main_tab).findViewById(R.id.radio_button4).performClick();
		host.step();
		WeiCall_Dial pad = host.tab(main);
		((EditText) pad.findViewById(R.id.digits)).setText(number);
		pad.findViewById(R.id.start_dial).performClick();
		return host.await(WeiCall_DialInterface.class, 3000);
	}


	// ---- helpers

	Peer peer(String phone) throws Exception {
		Peer p = Peer.online(phone, PW);
		peers.add(p);
		return p;
	}

	void start(String me) throws Exception {
		host = new Host();
		main = login(host, me);
	}

	public static String jid(String[] event) {
		return event[2].substring(1);
	}

	static boolean all(byte[] data, byte b) {
		for (byte x : data)
			if (x != b) return false;
		return data.length > 0;
	}

	String[] await(Peer p, String method) {
		return await(host, p, method);
	}

	/** Waits for the peer's next event of this method while the app runs. */
	public static String[] await(Host host, Peer p, String method) {
		String[][] got = new String[1][];
		assertTrue("no " + method, host.waitFor(() -> (got[0] = poll(p, method)) != null, 8000));
		return got[0];
	}

	static String[] poll(Peer p, String method) {
		try {
			return p.await(method, e -> true, 1);
		} catch (Exception | AssertionError e) {
			return null;
		}
	}

	/** Forgets the events of this method had so far. */
	static void drain(Peer p, String method) {
		while (poll(p, method) != null);
	}

	byte[] playedBytes() {
		synchronized (played) {
			return played.toByteArray();
		}
	}

	boolean playing(int raw) {
		for (MediaPlayer p : players)
			if (p.isPlaying() && shadowOf(p).getSourceResId() == raw) return true;
		return false;
	}

	boolean ringing() {
		for (MediaPlayer p : players)
			if (p.isPlaying() && DataSource.toDataSource(host.app, Settings.System.DEFAULT_RINGTONE_URI).equals(shadowOf(p).getDataSource())) return true;
		return false;
	}

	// ---- the jobs

	/** Caller: dial a number, the dialling tone plays; the peer accepts; voice flows both ways; the peer hangs up. */
	@Test
	public void dialAPeerWhoAcceptsTalkAndHangsUp() throws Exception {
		Peer peer = peer("13812000002");
		start("13812000001");
		WeiCall_DialInterface call = dial(host, main, peer.phone);
		assertTrue(host.screenText(), host.screenText().contains("正在呼叫"));
		assertTrue(playing(R.raw.dialling_tone));

		String[] req = await(peer, "handleAudioRequest");
		assertEquals("13812000001@chatservice.example", jid(req));
		assertEquals("I0", peer.call("acceptAudioRequest", jid(req) + "/wl", 8000, 1, "127.0.0.1"));
		assertTrue(host.waitFor(() -> host.screenText().contains("通话中"), 5000));
		assertFalse(playing(R.raw.dialling_tone));
		talk(peer, jid(req));

		// Back shows the prompt and the call goes on; past 2 s a Back shows it again
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertEquals("再按一次结束通话", ShadowToast.getTextOfLatestToast());
			host.run(2500);
			assertTrue(host.current() == call && !call.isFinishing());
		}

		peer.call("hangup", jid(req) + "/wl");
		assertTrue(host.waitFor(() -> host.current() == main, 5000));
		assertTrue(call.isDestroyed());
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getMode());
	}

	/** Callee: the peer calls, the call screen rings; the user accepts, they talk; the user hangs up. */
	@Test
	public void receiveACallAcceptTalkAndHangUp() throws Exception {
		Peer peer = peer("13812000004");
		start("13812000003");
		peer.call("sendAudioRequest", "13812000003@chatservice.example/wl", 8000, 1, "127.0.0.1");
		WeiCall_dialReceiverCVoice ring = host.await(WeiCall_dialReceiverCVoice.class, 5000);
		assertTrue(host.waitFor(() -> host.screenText().contains("138****0004") && host.screenText().contains("来电"), 3000));
		assertTrue(ringing());

		ring.findViewById(R.id.weicall_first_btn).performClick();
		host.await(WeiCall_DialInterface.class, 3000);
		assertFalse(ringing());
		await(peer, "handleAcceptAudioRequest");
		assertTrue(host.waitFor(() -> host.screenText().contains("通话中"), 5000));
		talk(peer, "13812000003@chatservice.example");

		// the call screen goes to the background and comes back while the peer speaks; voice still plays
		ActivityController<? extends Activity> screen = host.stack.get(host.stack.size() - 1);
		screen.pause().stop();
		host.run(300);
		talk(peer, "13812000003@chatservice.example");
		screen.restart().resume();
		talk(peer, "13812000003@chatservice.example");

		host.current().findViewById(R.id.weicall_seconde_btn).performClick();
		assertEquals("13812000003@chatservice.example", jid(await(peer, "handleHangup")));
		assertTrue(host.waitFor(() -> host.current() == main, 3000));
	}

	/** The peer speaks, the app plays it; the app's microphone reaches the peer, also after that. */
	void talk(Peer peer, String app) throws Exception {
		byte[] voice = new byte[1600];
		Arrays.fill(voice, SPEAKER);
		int before = playedBytes().length;
		assertEquals("I0", peer.call("sendVoice", app, voice));
		assertTrue(host.waitFor(() -> all(playedBytes(), SPEAKER) && playedBytes().length == before + voice.length, 5000));
		drain(peer, "handleVoiceData");
		String[] heard = await(peer, "handleVoiceData");
		assertEquals(app, jid(heard));
		assertTrue(all(Base64.getDecoder().decode(heard[3].substring(1)), MIC));
	}

	/** The user declines an incoming call; the caller is told, the call screen closes. Declined by the caller after the user accepted, the call ends too. */
	@Test
	public void receiveACallAndDeclineIt() throws Exception {
		Peer peer = peer("13812000006");
		start("13812000005");
		peer.call("sendAudioRequest", "13812000005@chatservice.example/wl", 8000, 1, "127.0.0.1");
		host.await(WeiCall_dialReceiverCVoice.class, 5000).findViewById(R.id.weicall_seconde_btn).performClick();
		String[] no = await(peer, "handleDeclineAudioRequest");
		assertEquals("13812000005@chatservice.example", jid(no));
		assertEquals("I0", no[3]);
		assertTrue(host.waitFor(() -> host.current() == main, 3000));
		assertFalse(ringing());

		// a call the user accepts and the caller then declines: the call screen closes, the microphone stops
		peer.call("sendAudioRequest", "13812000005@chatservice.example/wl", 8000, 1, "127.0.0.1");
		host.await(WeiCall_dialReceiverCVoice.class, 5000).findViewById(R.id.weicall_first_btn).performClick();
		await(peer, "handleVoiceData");
		peer.call("declineAudioRequest", "13812000005@chatservice.example/wl", 0);
		assertTrue(host.waitFor(() -> host.current() == main, 3000));
		host.run(300);
		drain(peer, "handleVoiceData");
		host.run(500);
		assertEquals(null, poll(peer, "handleVoiceData"));
	}

	/** The caller hears busy, or is told of a refusal, an offline or an unknown user. */
	@Test
	public void callerIsToldOfBusyRefusalOfflineOrUnknown() throws Exception {
		Peer peer = peer("13812000008");
		peer("13812000009").close();
		start("13812000007");

		dial(host, main, peer.phone);
		String me = jid(await(peer, "handleAudioRequest"));
		peer.call("declineAudioRequest", me + "/wl", 1);
		assertTrue(host.waitFor(() -> playing(R.raw.busy_tone), 3000));
		host.current().findViewById(R.id.weicall_seconde_btn).performClick();
		assertTrue(host.waitFor(() -> host.current() == main, 3000));
		assertFalse(playing(R.raw.busy_tone));

		dial(host, main, peer.phone);
		await(peer, "handleAudioRequest");
		peer.call("declineAudioRequest", me + "/wl", 0);
		assertTrue(host.waitFor(() -> host.current() == main, 3000));
		assertEquals("对方拒绝了你的语音请求", ShadowToast.getTextOfLatestToast());

		dial(host, main, "13812000009");
		assertTrue(host.waitFor(() -> host.screenText().contains(main.getString(R.string.weicall_dial_voice_offline)), 3000));
		assertFalse(playing(R.raw.dialling_tone));
		host.current().findViewById(R.id.weicall_seconde_btn).performClick();
		host.step();

		dial(host, main, "13812000099");
		assertTrue(host.waitFor(() -> host.screenText().contains(main.getString(R.string.weicall_dial_dontweiliao)), 3000));
	}

	/** A call arriving while the user is calling is declined as busy, and kept as missed. */
	@Test
	public void callWhileCallingIsDeclinedAsBusy() throws Exception {
		Peer peer = peer("13812000012"), other = peer("13812000013");
		start("13812000011");
		WeiCall_DialInterface call = dial(host, main, peer.phone);
		await(peer, "handleAudioRequest");
		other.call("sendAudioRequest", "13812000011@chatservice.example/wl", 8000, 1, "127.0.0.1");
		assertEquals("I1", await(other, "handleDeclineAudioRequest")[3]);
		host.run(300);
		assertTrue(host.current() == call);
		boolean missed = false;
		for (PhoneContact c : MessagesReceiveService.dbHelpler.getAllConverseHistory())
			missed |= c.getPhone().equals(other.phone) && c.getPhone_type() == 3;
		assertTrue(missed);
	}

	/** After calls the history lists them with the device's call log; missed calls apart; entries deleted; a call back. */
	@Test
	public void callHistoryListsDeletesAndCallsBack() throws Exception {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		ContentValues gsm = new ContentValues();
		gsm.put(CallLog.Calls.NUMBER, "13912001234");
		gsm.put(CallLog.Calls.CACHED_NAME, "老王");
		gsm.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		gsm.put(CallLog.Calls.DATE, System.currentTimeMillis() - 60000);
		host = new Host();
		host.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, gsm);
		Peer peer = peer("13812000015");
		main = login(host, "13812000014");
		String me = "13812000014@chatservice.example/wl";

		// a call missed, then one answered
		peer.call("sendAudioRequest", me, 8000, 1, "127.0.0.1");
		host.await(WeiCall_dialReceiverCVoice.class, 5000);
		peer.call("hangup", me);
		assertTrue(host.waitFor(() -> host.current() == main, 3000));
		peer.call("sendAudioRequest", me, 8000, 1, "127.0.0.1");
		host.await(WeiCall_dialReceiverCVoice.class, 5000).findViewById(R.id.weicall_first_btn).performClick();
		assertTrue(host.waitFor(() -> host.screenText().contains("通话中"), 5000));
		peer.call("hangup", me);
		assertTrue(host.waitFor(() -> host.current() == main, 3000));

		main.findViewById(R.id.main_tab).findViewById(R.id.radio_button2).performClick();
		host.step();
		WeiCall_CallTabUI calls = host.tab(main);
		WeiCallAllContacts all = host.tab(calls);
		ListView allList = (ListView) all.findViewById(R.id.contacts_missed_lv);
		assertTrue(host.waitFor(() -> types(allList).equals("1 3 3"), 3000));
		assertTrue(host.screenText(), host.screenText().contains("138****0015") && host.screenText().contains("老王"));

		calls.findViewById(R.id.radio_button2).performClick();
		host.step();
		WeiCallMissedCall missed = host.tab(calls);
		ListView missedList = (ListView) missed.findViewById(R.id.contacts_missed_lv);
		assertTrue(host.waitFor(() -> types(missedList).equals("3 3"), 3000));
		assertTrue(host.screenText().contains("老王"));

		// the peer's missed call is deleted here, and goes from the other list too
		contextItem(missed, missedList, 0, Menu.FIRST);
		assertEquals("3", types(missedList));
		calls.findViewById(R.id.radio_button1).performClick();
		host.step();
		assertEquals("1 3", types(allList));

		// the phone's missed call is deleted from the device's log
		contextItem(all, allList, 1, Menu.FIRST);
		try (Cursor log = host.app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, log.getCount());
		}

		// a call back to the answered call
		allList.performItemClick(allList.getAdapter().getView(0, null, allList), 0, 0);
		host.await(WeiCall_DialInterface.class, 3000);
		assertTrue(host.screenText(), host.screenText().contains("正在呼叫"));
		assertEquals("13812000014@chatservice.example", jid(await(peer, "handleAudioRequest")));
		peer.call("declineAudioRequest", "13812000014@chatservice.example/wl", 0);
		assertTrue(host.waitFor(() -> host.current() == main, 3000));
		assertEquals("2 1", types(allList));
		calls.findViewById(R.id.radio_button2).performClick();
		host.step();
		assertEquals("", types(missedList));
	}

	/** Deleting a missed call of the device's log leaves a later call of that number. */
	@Test
	public void deleteMissedCallKeepsLaterCallOfThatNumber() throws Exception {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		host = new Host();
		long now = System.currentTimeMillis();
		ContentValues missedCall = new ContentValues(), outgoing = new ContentValues();
		missedCall.put(CallLog.Calls.NUMBER, "13912001235");
		missedCall.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		missedCall.put(CallLog.Calls.DATE, now - 120000);
		host.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, missedCall);
		outgoing.put(CallLog.Calls.NUMBER, "13912001235");
		outgoing.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		outgoing.put(CallLog.Calls.DATE, now - 60000);
		host.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, outgoing);
		main = login(host, "13812000031");

		main.findViewById(R.id.main_tab).findViewById(R.id.radio_button2).performClick();
		host.step();
		WeiCall_CallTabUI calls = host.tab(main);
		calls.findViewById(R.id.radio_button2).performClick();
		host.step();
		WeiCallMissedCall missed = host.tab(calls);
		ListView missedList = (ListView) missed.findViewById(R.id.contacts_missed_lv);
		assertTrue(host.waitFor(() -> types(missedList).equals("3"), 3000));

		contextItem(missed, missedList, 0, Menu.FIRST);
		try (Cursor log = host.app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, log.getCount());
			log.moveToFirst();
			assertEquals(CallLog.Calls.OUTGOING_TYPE, log.getInt(log.getColumnIndex(CallLog.Calls.TYPE)));
		}
	}

	/** The favourite numbers the app keeps are listed. */
	@Test
	public void favouritesListWhatIsStored() throws Exception {
		start("13812000016");
		Contact love = new Contact();
		love.setName("小李");
		love.getVcard().setPhoneNumber("13912005678");
		MessagesReceiveService.dbHelpler.addCollectnum(love);
		main.startActivity(new Intent(main, WeiCallLove.class));
		host.await(WeiCallLove.class, 3000);
		assertTrue(host.screenText(), host.screenText().contains("小李\n13912005678"));
	}

	/** The phone types of the listed calls, in order. */
	static String types(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			b.append(i > 0 ? " " : "").append(((PhoneContact) list.getAdapter().getItem(i)).getPhone_type());
		return b.toString();
	}

	/** The user long-presses a row and picks this item of its context menu. */
	void contextItem(Activity a, ListView list, int position, int item) {
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, position);
		a.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		host.step();
	}

	/** The device's call log, which the phone app keeps (Robolectric has none). */
	public static class CallLogProvider extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER, new INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query("calls", projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("calls", selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("calls", values, selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
