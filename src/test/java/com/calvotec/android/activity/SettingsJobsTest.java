/*
 * Exercises the More tab's entries and the settings behind them from a fresh launch: loginToMore
 * walks through the real start and login views, and each test then opens a screen, acts on it and
 * checks the outcome in saved preferences, the service's message database, posted notifications or
 * the server's copy of the profile. Peer objects stand for other users online who send messages
 * and files or read profiles. serveUpdate writes an update notice and a package into the server's
 * data folder for the version checks. After each test end() stops the app's process and deletes
 * the notice, so nothing carries over to the next test.
 */
package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.security.Permission;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;

/** The More tab and the settings behind it, each from the app's start with a user logged in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Replaced at each launch; end() uses it to stop the app, and it stays null when a test fails
	 * before creating it.
	 */
	private Host host;
	/**
	 * The main tab activity of the latest login; it holds the login fields and the tab buttons.
	 */
	private MainTabUI main;
	/**
	 * The package bytes last served, kept to compare with the file the app downloads.
	 */
	private byte[] apk;

	/**
	 * Launches the app and logs in as a returning user whose profile (a nickname, set from another
	 * client of theirs) is complete, so the app keeps them on the main tabs; returns the More tab.
	 */
	private More loginToMore(String phone) throws Exception {
		return loginToMore(phone, null);
	}

	/**
	 * The same; with enforce ("0" or "1") the server announces a newer version from then on: once the
	 * login view has asked for the notice (none yet), so that the app hears of it at login.
	 */
	private More loginToMore(String phone, String enforce) throws Exception {
		// The nickname, "小" plus the last four digits, is set from another session first;
		// "13811000001" gives "小0001", which the More tab later shows, and login's final wait
		// needs a saved nickname.
		try (Peer p = Peer.online(phone, "pass1234")) {
			p.call("setUserinfo", new Peer.Obj("com/calvotec/android/domain/UserInfo", "nickname", "小" + phone.substring(7)));
		}
		host = new Host();
		// Counting CheckNewVersion log lines before launch lets the code tell when the login view
		// makes its own check: only a count above this one means a new check was logged.
		int asked = ShadowLog.getLogsForTag("CheckNewVersion").size();
		host.launch();
		host.waitFor(() -> host.current().findViewById(R.id.startBtn) != null, 5000);
		host.current().findViewById(R.id.startBtn).performClick();
		main = host.await(MainTabUI.class, 5000);
		// The notice is written only after that first check, so the login view finds none and the
		// app learns of the update at login.
		if (enforce != null) {
			assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("CheckNewVersion").size() > asked, 10000));
			serveUpdate(enforce);
		}
		((EditText) main.findViewById(R.id.intro_phone_number)).setText(phone);
		((EditText) main.findViewById(R.id.intro_passworld)).setText("pass1234");
		main.findViewById(R.id.intro_login).performClick();
		// Login is done once the fifth tab button exists and the saved user info has a nickname,
		// waiting up to 15 s.
		assertTrue(host.waitFor(() -> main.findViewById(R.id.radio_button5) != null && new SPSetting(host.app).getUserInfo().getNickname() != null, 15000));
		main.findViewById(R.id.radio_button5).performClick();
		host.step();
		// The More tab runs as a child activity, so it is read from the tab host's
		// LocalActivityManager.
		return (More) main.getLocalActivityManager().getCurrentActivity();
	}

	private SettingChooseUI openSettings(More more) {
		more.findViewById(R.id.enterset_bt).performClick();
		return host.await(SettingChooseUI.class, 5000);
	}

	/** Puts a newer version (2.0.0) on the server: its update notice and its package for download. */
	private void serveUpdate(String enforce) throws Exception {
		Host.ensureServer();
		// Seeding Random with 11 gives the same 300000 bytes on every run.
		apk = new byte[300000];
		new Random(11).nextBytes(apk);
		File download = new File(Host.data, "download");
		download.mkdirs();
		Files.write(new File(download, "app-2.0.0.apk").toPath(), apk);
		// The notice is one comma-separated line of the enforce flag, the version and the
		// package's address on the local server, whose port comes from the gloox.http.port
		// property or 18080 if unset.
		Files.write(new File(Host.data, "update.txt").toPath(), (enforce + ",2.0.0,http://chatservice.example:"
				+ System.getProperty("gloox.http.port", "18080") + "/app-2.0.0.apk").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Ends the test as the app's process would end: the service's timers stop and the screens' shared
	 * public database goes (the next test has a new app with its own); no update notice is left.
	 */
	@After
	public void end() {
		// Stops the service's timers and drops the app's shared database for this process.
		if (host != null) host.processEnds();
		// Deleting the notice keeps the next test's server from announcing an update.
		if (Host.data != null) new File(Host.data, "update.txt").delete();
	}

	private void back() {
		host.current().finish();
		host.step();
	}

	/** Taps the preference row with this key, as the user does on the list. */
	private void tapPreference(PreferenceActivity screen, String key) {
		// Rows are matched by key through the root adapter, and the matching index is used as the
		// list position for performItemClick; an unknown key fails with an AssertionError.
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				screen.getListView().performItemClick(null, i, i);
				host.step();
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	private List<Notification> notifications() {
		// The shadow NotificationManager returns every notification the app has posted and not
		// cancelled.
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void moreEntriesOpenTheirScreens() throws Exception {
		More more = loginToMore("13811000001");
		assertTrue(host.screenText().contains("小0001"));
		// The two arrays pair by index: each entry button must open the screen at the same index,
		// and going back from it must return to MainTabUI.
		int[] entries = { R.id.enterset_bt, R.id.enter_info, R.id.find_chatroom_ib, R.id.find_cityFriend_ib, R.id.find_stock_push_ib };
		Class<?>[] screens = { SettingChooseUI.class, userInfoSetUI.class, WeiLiaoChatRoom.class, CityFriendsActivity.class, WeiStockMarket.class };
		for (int i = 0; i < entries.length; i++) {
			more.findViewById(entries[i]).performClick();
			host.await(screens[i].asSubclass(android.app.Activity.class), 5000);
			back();
			host.await(MainTabUI.class, 5000);
		}
	}

	@Test
	public void notificationSwitchesShapeTheMessageNotice() throws Exception {
		SettingChooseUI settings = openSettings(loginToMore("13811000002"));
		settings.findViewById(R.id.noticeSet).performClick();
		NotificationSettingUI ui = host.await(NotificationSettingUI.class, 5000);
		// Tapping the sound switch turns sound off, so the first message's notice must carry
		// exactly DEFAULT_VIBRATE as its defaults.
		tapPreference(ui, "settings_sound");
		try (Peer peer = Peer.online("13811010002", "pass1234")) {
			peer.call("sendMessage", "13811000002@chatservice.example", "第一条");
			assertTrue(host.waitFor(() -> !notifications().isEmpty(), 10000));
			assertEquals(Notification.DEFAULT_VIBRATE, notifications().get(0).defaults);

			tapPreference(ui, "settings_new_msg_notification");
			assertFalse(new SPSetting(host.app).isNotificationOn());
			((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			// The first notice was cancelled above, so the empty check below shows that the second
			// message posted none.
			peer.call("sendMessage", "13811000002@chatservice.example", "第二条");
			host.run(2000);
			assertTrue(notifications().isEmpty());
		}
	}

	@Test
	public void chosenVoiceQualityIsSavedAndSentToTheClient() throws Exception {
		SettingChooseUI settings = openSettings(loginToMore("13811000003"));
		settings.findViewById(R.id.voiceSet).performClick();
		SettingVoiceUI ui = host.await(SettingVoiceUI.class, 5000);
		ListView list = (ListView) ui.findViewById(R.id.setting_voice_lv);
		// Row 0 of the voice list is the quality saved as degree 4 once back is pressed.
		list.performItemClick(null, 0, 0);
		host.step();
		ui.findViewById(R.id.back_bt).performClick();
		host.step();
		assertEquals(4, new SPSetting(host.app).getDegree());
		File pcm = new File(host.app.getCacheDir(), "note.inspeex");
		try (FileOutputStream out = new FileOutputStream(pcm)) {
			// The file holds 48000 * 4 * 3 zero bytes; the note built from it is expected to
			// report a length of 3.
			out.write(new byte[48000 * 4 * 3]);
		}
		// The encoder's output file name ends with "_4.spx", carrying the saved degree.
		String spx = MessagesReceiveService.jni.encode(pcm.getPath());
		assertTrue(spx.endsWith("_4.spx"));
		// such a 3 s note, sent by another user, arrives with its quality and length
		try (Peer peer = Peer.online("13811010003", "pass1234")) {
			// The peer sends the encoded note under a name with the same suffix; the wait ends
			// once some stored message has a record time above 0, and the entry at index 1 is then
			// read.
			peer.call("sendFile", "13811000003@chatservice.example", "/sdcard/note_4.spx", 2, "", Files.readAllBytes(new File(spx).toPath()));
			assertTrue(host.waitFor(() -> MessagesReceiveService.dbHelpler.getMessagesByUser(peer.jid()).stream().anyMatch(m -> m.getRecordTime() > 0), 10000));
			ChatMessage note = MessagesReceiveService.dbHelpler.getMessagesByUser(peer.jid()).get(1);
			assertEquals(4, note.getDegree());
			assertEquals(3, note.getRecordTime());
		}
	}

	@Test
	public void clearAllChatsEmptiesTheChatList() throws Exception {
		More more = loginToMore("13811000004");
		try (Peer peer = Peer.online("13811010004", "pass1234")) {
			peer.call("sendMessage", "13811000004@chatservice.example", "在吗");
			// The unread count must reach exactly 1 before the peer goes offline.
			assertTrue(host.waitFor(() -> MessagesReceiveService.dbHelpler.getAllUnReadMessageCount() == 1, 10000));
		}
		main.findViewById(R.id.radio_button1).performClick();
		assertTrue(host.waitFor(() -> host.screenText().contains("在吗"), 5000));
		main.findViewById(R.id.radio_button5).performClick();
		host.step();
		SettingChooseUI settings = openSettings(more);
		settings.findViewById(R.id.clearChatMsg).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog clears all chats: unread count 0, no notification left and the
		// text gone from the chat tab.
		host.step();
		assertEquals(0, MessagesReceiveService.dbHelpler.getAllUnReadMessageCount());
		assertTrue(notifications().isEmpty());
		back();
		main.findViewById(R.id.radio_button1).performClick();
		host.step();
		assertFalse(host.screenText().contains("在吗"));
	}

	@Test
	public void nameAndEmailAreCheckedThenSaved() throws Exception {
		loginToMore("13811000005");
		host.app.startActivity(new Intent(host.app, UserInfoSettingUI.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		UserInfoSettingUI account = host.await(UserInfoSettingUI.class, 5000);

		tapPreference(account, "settings_name");
		SettingModifyNameUI name = host.await(SettingModifyNameUI.class, 5000);
		((EditText) name.findViewById(R.id.bind_access_content)).setText("  ");
		// A name of only spaces is refused: the screen stays open and a dialog shows.
		name.findViewById(R.id.bind_access_btn_1).performClick();
		host.step();
		assertTrue(host.current() == name && ShadowAlertDialog.getLatestDialog().isShowing());
		((EditText) name.findViewById(R.id.bind_access_content)).setText("新名字");
		name.findViewById(R.id.bind_access_btn_1).performClick();
		host.await(UserInfoSettingUI.class, 5000);
		assertEquals("新名字", new SPSetting(host.app).getUserInfo().getNickname());

		tapPreference(account, "settings_email_addr");
		SettingModifyEmailUI email = host.await(SettingModifyEmailUI.class, 5000);
		((EditText) email.findViewById(R.id.bind_access_content)).setText("bad@mail");
		// "bad@mail" is refused as an address, so the screen stays open.
		email.findViewById(R.id.bind_access_btn_1).performClick();
		host.step();
		assertTrue(host.current() == email);
		((EditText) email.findViewById(R.id.bind_access_content)).setText("li.ming@mail.example.com");
		email.findViewById(R.id.bind_access_btn_1).performClick();
		host.await(UserInfoSettingUI.class, 5000);
		assertTrue(host.screenText().contains("新名字") && host.screenText().contains("li.ming@mail.example.com"));
		// the server keeps both: another user sees them in the profile
		try (Peer other = Peer.online("13811000015", "pass1234")) {
			other.call("getUserinfo", "13811000005@chatservice.example");
			// The reply's parts are joined with spaces so each field name and its value stand side
			// by side, which the two contains checks rely on.
			String info = String.join(" ", other.await("handlerUserinfo"));
			assertTrue(info, info.contains("Fnickname S新名字") && info.contains("Femail Sli.ming@mail.example.com"));
		}
	}

	@Test
	public void stockMarketPageLoadsFromTheServer() throws Exception {
		loginToMore("13811000006").findViewById(R.id.find_stock_push_ib).performClick();
		WeiStockMarket stock = host.await(WeiStockMarket.class, 5000);
		WebView web = (WebView) stock.findViewById(R.id.stockmarket_web);
		// The page last loaded is fetched directly from its URL to check that the server really
		// serves the stock page.
		String url = shadowOf(web).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("股票行情"));
		}
		// Robolectric's WebView renders nothing: the page having come, the test tells the page's client so
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// Once told the page finished, the activity hides its loading view.
		assertEquals(View.GONE, stock.findViewById(R.id.stock_loading).getVisibility());
	}

	@Test
	public void aboutShowsTheVersionAndDownloadsTheUpdate() throws Exception {
		// An enforce flag of "0" announces the update without forcing it, and the settings screen
		// shows the new-version tip.
		SettingChooseUI settings = openSettings(loginToMore("13811000007", "0"));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.newVersionTips).getVisibility());
		settings.findViewById(R.id.aboutWeiLiao).performClick();
		AboutWeiliaoUI about = host.await(AboutWeiliaoUI.class, 5000);
		assertTrue(host.screenText().contains("1.0.0") && host.screenText().contains("2.0.0"));

		// Tapping the version row asks whether to update; confirming starts the download.
		about.findViewById(R.id.version).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Set<String> progress = new HashSet<>();
		// The poll also records each progress message seen while downloading, until the app fires
		// its first implicit intent, the install request.
		assertTrue(host.waitFor(() -> {
			if (ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				progress.add(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
			return !host.implicit.isEmpty();
		}, 15000));
		Intent install = host.implicit.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, whose bytes must equal the served
		// package.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(progress.toString().contains("%"));
	}

	@Test
	public void forcedUpdateKnownAtTheLoginViewHoldsOffTheLogin() throws Exception {
		// Here the notice is on the server before launch, so the login view itself finds the
		// forced update.
		serveUpdate("1");
		host = new Host();
		host.launch();
		host.waitFor(() -> host.current().findViewById(R.id.startBtn) != null, 5000);
		host.current().findViewById(R.id.startBtn).performClick();
		MainTabUI main = host.await(MainTabUI.class, 5000);
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After dismissing with the negative button, the shadow is reset so that a dialog found
		// after login must be a new one.
		ShadowAlertDialog.reset();
		((EditText) main.findViewById(R.id.intro_phone_number)).setText("13811000009");
		((EditText) main.findViewById(R.id.intro_passworld)).setText("pass1234");
		main.findViewById(R.id.intro_login).performClick();
		host.run(1000);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The main tabs never appear, so the forced notice holds off the login.
		assertNull(main.findViewById(R.id.main_tab));
	}

	@Test
	public void declinedForcedUpdateEndsTheApp() throws Exception {
		loginToMore("13811000008", "1");
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// A back press, down and up, leaves the forced notice showing.
		notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.step();
		assertTrue(notice.isShowing());

		List<Integer> exits = new ArrayList<>();
		// This security manager lets every permission pass but turns System.exit into an exception
		// recorded with its status, so the app's exit is seen without ending the test JVM; the
		// finally clause removes it even when the click throws.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("the test keeps the JVM");
			}
		});
		try {
			notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			host.step();
		} finally {
			System.setSecurityManager(null);
		}
		// Declining exits exactly once with status 0, and the saved user info has no jid
		// afterwards.
		assertEquals(List.of(0), exits);
		assertNull(new SPSetting(host.app).getUserInfo().getJid());
	}
}
