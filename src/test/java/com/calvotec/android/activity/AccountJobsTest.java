package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;

/**
 * The start and account jobs, each from the launcher through the app's own screens, against the
 * stand-in server. A logout or a remote-login kick ends the process with System.exit: the runner
 * below turns that call in the screens' code into a no-op, so the test sees what came before it.
 */
@RunWith(AccountJobsTest.ExitCatchingRunner.class)
public class AccountJobsTest {
	/** An old user: an account from before passwords, which the server is started with. */
	static final String OLD_USER = "13800070100";

	static {
		System.setProperty("gloox.users", OLD_USER);
	}

	/** Robolectric's runner, with System.exit intercepted (a no-op) in the app's activity classes. */
	public static class ExitCatchingRunner extends RobolectricTestRunner {
		public ExitCatchingRunner(Class<?> c) throws InitializationError {
			super(c);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedPackage("com.calvotec.android.activity")
					.addInterceptedMethod(new MethodRef(System.class, "exit")).build();
		}
	}

	Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		processEnds();
	}

	void processEnds() {
		host.run(300);
		host.processEnds();
	}

	/** A later start of the app: the process ended, saved settings and databases stay. */
	void restart() throws Exception {
		processEnds();
		host = new Host();
	}

	/** A registered user with a nickname, offline. */
	static void account(String phone, String password) throws Exception {
		try (Peer p = Peer.online(phone, password)) {
			p.call("setUserinfo", new Peer.Obj("com/calvotec/android/domain/UserInfo", "nickname", "用户" + phone.substring(7)));
		}
	}

	// ---- the host's hands

	void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	void tap(Activity a, int id) {
		assertTrue("not shown: " + a.getResources().getResourceEntryName(id), a.findViewById(id).isShown());
		a.findViewById(id).performClick();
		host.step();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	boolean toastSaid(int resId, long millis) {
		String s = host.app.getString(resId);
		return host.waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()), millis);
	}

	/** Waits for the main tabs of a MainTabUI on the stack (a user without a nickname also gets userInfoSetUI on top). */
	MainTabUI awaitMainTabs() {
		MainTabUI[] m = new MainTabUI[1];
		assertTrue("no main tabs", host.waitFor(() -> {
			for (ActivityController<? extends Activity> c : host.stack)
				if (c.get() instanceof MainTabUI && !c.get().isFinishing() && c.get().findViewById(R.id.main_tab) != null)
					m[0] = (MainTabUI) c.get();
			return m[0] != null && MessagesReceiveService.isOnline;
		}, 15000));
		return m[0];
	}

	/** Launch, the guide's start button, and the login view. */
	MainTabUI loginView() {
		host.launch();
		host.step();
		tap(host.current(), R.id.startBtn);
		MainTabUI main = host.await(MainTabUI.class, 5000);
		assertNotNull(main.findViewById(R.id.intro_login));
		// a user takes a moment to type; the service's first keep-alive tick (1 s) comes before a login
		host.run(1100);
		return main;
	}

	MainTabUI logIn(String phone, String password) {
		MainTabUI main = loginView();
		type(main, R.id.intro_phone_number, phone);
		type(main, R.id.intro_passworld, password);
		tap(main, R.id.intro_login);
		return awaitMainTabs();
	}

	/** Taps a tab of the main tabs and returns its activity. */
	Activity openTab(MainTabUI main, int radioId) {
		((RadioButton) main.findViewById(radioId)).setChecked(true);
		host.step();
		return host.tab(main);
	}

	/** The settings screen, from the main tabs' More tab. */
	SettingChooseUI settings(MainTabUI main) {
		Activity more = openTab(main, R.id.radio_button5);
		more.findViewById(R.id.enterset_bt).performClick();
		host.step();
		return host.await(SettingChooseUI.class, 5000);
	}

	// ---- jobs

	/** The guide pages and start button, then the splash, then the login view. */
	@Test
	public void launchShowsGuideThenLoginView() {
		Activity guide = host.launch();
		host.step();
		assertTrue(guide instanceof StartGuide);
		assertEquals(4, ((ViewGroup) guide.findViewById(R.id.ScrollLayout)).getChildCount());
		assertTrue(host.screenText().contains(text(guide, R.id.startBtn)));
		tap(guide, R.id.startBtn);
		assertNull(guide.findViewById(R.id.ScrollLayout)); // the splash
		MainTabUI main = host.await(MainTabUI.class, 5000);
		assertTrue(main.findViewById(R.id.intro_login).isShown());
		assertTrue(host.screenText().contains(host.app.getString(R.string.olduser_setpassworld)));
	}

	/** A later start with a saved account skips guide and login (the profile first while it has no nickname); all five tabs open. */
	@Test
	public void laterStartOpensMainTabsWithFiveTabs() throws Exception {
		Peer.online("13800070001", "secret1").close(); // no nickname yet: the profile screen comes first
		logIn("13800070001", "secret1");
		restart();
		host.launch();
		host.await(userInfoSetUI.class, 15000);
		account("13800070001", "secret1");
		restart();
		host.launch();
		MainTabUI main = awaitMainTabs();
		assertNull(main.findViewById(R.id.intro_login));
		int[] buttons = { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4, R.id.radio_button5 };
		Class<?>[] screens = { ChatListUI.class, WeiCall_CallTabUI.class, WeiCall_FIndFriendsTabUI.class, WeiCall_Dial.class, More.class };
		for (int i = 0; i < buttons.length; i++) {
			Activity tab = openTab(main, buttons[i]);
			assertTrue(screens[i].isInstance(tab));
			assertTrue(tab.getWindow().getDecorView().isShown());
		}
	}

	/** Register with phone and password (a comma in it too) twice and the terms; the app logs in. */
	@Test
	public void registerLogsInToMainTabs() {
		tap(loginView(), R.id.intro_register);
		RegisterActivity reg = host.await(RegisterActivity.class, 5000);
		type(reg, R.id.register_phone_number, "13800070002");
		type(reg, R.id.register_passworld, "sec,ret2");
		type(reg, R.id.register_affirm_passworld, "sec,ret2");
		((CheckBox) reg.findViewById(R.id.register_promptbox)).setChecked(true);
		tap(reg, R.id.register_commitpassworld);
		awaitMainTabs();
		assertEquals("13800070002", new SPSetting(host.app).getUserInfo().getJid());
	}

	/** Mismatched passwords and a number already registered are told, and nothing is registered. */
	@Test
	public void registerTellsMismatchAndTakenNumber() throws Exception {
		account("13800070003", "secret3");
		tap(loginView(), R.id.intro_register);
		RegisterActivity reg = host.await(RegisterActivity.class, 5000);
		type(reg, R.id.register_phone_number, "13800070003");
		type(reg, R.id.register_passworld, "secret3");
		type(reg, R.id.register_affirm_passworld, "secret4");
		((CheckBox) reg.findViewById(R.id.register_promptbox)).setChecked(true);
		tap(reg, R.id.register_commitpassworld);
		assertTrue(toastSaid(R.string.passworld_disagreement, 1000));
		type(reg, R.id.register_affirm_passworld, "secret3");
		tap(reg, R.id.register_commitpassworld);
		assertTrue(toastSaid(R.string.register_number_exit, 10000));
		assertTrue(host.current() == reg);
		assertNull(new SPSetting(host.app).getUserInfo().getJid());
	}

	/** A password with a comma logs in. */
	@Test
	public void loginWithCommaInPassword() throws Exception {
		account("13800070014", "sec,ret14");
		logIn("13800070014", "sec,ret14");
	}

	/** Good credentials reach the main tabs; a login elsewhere shows the remote-login notice. */
	@Test
	public void loginThenRemoteLoginNotice() throws Exception {
		account("13800070004", "secret4");
		logIn("13800070004", "secret4");
		assertTrue(host.current() instanceof MainTabUI);
		try (Peer elsewhere = Peer.online("13800070004", "secret4")) {
			assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
			assertEquals(host.app.getString(R.string.app_you_account_other_login),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	/** A wrong password is refused with a message, and the login view stays. */
	@Test
	public void wrongPasswordIsRefusedWithMessage() throws Exception {
		account("13800070005", "secret5");
		MainTabUI main = loginView();
		type(main, R.id.intro_phone_number, "13800070005");
		type(main, R.id.intro_passworld, "wrong55");
		tap(main, R.id.intro_login);
		assertTrue(toastSaid(R.string.input_right_passworld, 10000));
		assertTrue(main.findViewById(R.id.intro_login).isShown());
		assertTrue(!MessagesReceiveService.isOnline);
	}

	/** An old user asks to set a password, confirms, sets one and is logged in with it. */
	@Test
	public void oldUserSetsPassword() throws Exception {
		MainTabUI main = loginView();
		type(main, R.id.intro_phone_number, OLD_USER);
		tap(main, R.id.intro_old_setpassworld);
		String ask = host.app.getString(R.string.notsetpassworld_ask_setpassworld);
		assertTrue(host.waitFor(() -> ask.equals(text(main, R.id.register_bg_tv)), 10000));
		tap(main, R.id.registerbg_confirm);
		OldUserSetPassWorld set = host.await(OldUserSetPassWorld.class, 5000);
		assertEquals(OLD_USER, text(set, R.id.olduset_phone_number));
		type(set, R.id.olduset_passworld, "newpw1");
		type(set, R.id.olduset_affirm_passworld, "newpw1");
		tap(set, R.id.oldu_commitpassworld);
		awaitMainTabs();
		assertEquals("newpw1", new SPSetting(host.app).getUserInfo().getPassword());
		Peer.online(OLD_USER, "newpw1").close();
	}

	/** An unregistered number is told, with register or cancel; a forgotten password comes anew by SMS and logs in. */
	@Test
	public void forgottenPasswordIsRecoveredAndSetAnew() throws Exception {
		account("13800070006", "secret6");
		MainTabUI main = loginView();
		tap(main, R.id.lose_passworld);
		Find_PassWorld find = host.await(Find_PassWorld.class, 5000);
		host.stack.get(host.stack.size() - 1).pause().stop().restart().resume(); // Home, and back to the screen
		type(find, R.id.find_phone_et, "13800070066");
		tap(find, R.id.find_passworld_bt);
		String unknown = host.app.getString(R.string.find_passworldnotwl);
		assertTrue(host.waitFor(() -> unknown.equals(text(find, R.id.register_bg_tv)), 10000));
		tap(find, R.id.registerbg_cancle);
		assertTrue(!find.findViewById(R.id.register_grayfl).isShown());
		type(find, R.id.find_phone_et, "13800070006");
		tap(find, R.id.find_passworld_bt);
		String sent = host.app.getString(R.string.find_passworld_succed_tip);
		assertTrue(host.waitFor(() -> sent.equals(text(find, R.id.register_bg_tv)), 10000));
		tap(find, R.id.register_ok);
		try (Peer other = new Peer("13800070006")) { // one who only knows the number cannot set its password
			other.call("setPassword", "13800070006", "stolen", "", "chatservice.example");
			other.await("handlePasswordSetted");
		}
		String sms = null; // the stand-in server prints the SMS it sends
		for (String l : Files.readAllLines(new File(Host.data, "server.log").toPath()))
			if (l.startsWith("new password for 13800070006: ")) sms = l.substring(l.lastIndexOf(' ') + 1);
		type(main, R.id.intro_phone_number, "13800070006");
		type(main, R.id.intro_passworld, sms);
		tap(main, R.id.intro_login);
		awaitMainTabs();
	}

	/** Recovery asks at most three times a day, and without a network it says so. */
	@Test
	public void recoveryIsLimitedToThreeADay() throws Exception {
		account("13800070007", "secret7");
		MainTabUI main = loginView();
		String sent = host.app.getString(R.string.find_passworld_succed_tip);
		for (int i = 0; i < 3; i++) {
			tap(main, R.id.lose_passworld);
			Find_PassWorld f = host.await(Find_PassWorld.class, 5000);
			type(f, R.id.find_phone_et, "13800070007");
			tap(f, R.id.find_passworld_bt);
			assertTrue(host.waitFor(() -> sent.equals(text(f, R.id.register_bg_tv)), 10000));
			tap(f, R.id.register_ok);
		}
		tap(main, R.id.lose_passworld);
		Find_PassWorld find = host.await(Find_PassWorld.class, 5000);
		type(find, R.id.find_phone_et, "13800070007");
		tap(find, R.id.find_passworld_bt);
		assertTrue(toastSaid(R.string.find_passworld_limti, 5000));
		assertTrue(!find.findViewById(R.id.register_grayfl).isShown());

		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(find, R.id.find_passworld_bt);
		host.run(300);
		assertEquals(host.app.getString(R.string.app_network_anomaly), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A user whose password was reset asks for a code and is sent to activation; a launch
	 * while it is pending returns there; a wrong code is told, the code logs in.
	 */
	@Test
	public void activationWithCode() throws Exception {
		try (Peer p = Peer.online("13800070008", "secret8")) {
			p.call("forgotPassword", "13800070008", "", "chatservice.example", "1.0.0");
		}
		MainTabUI main = loginView();
		type(main, R.id.intro_phone_number, "13800070008");
		tap(main, R.id.intro_old_setpassworld);
		ActivateUI act = host.await(ActivateUI.class, 10000);
		assertTrue(text(act, R.id.activate_tip1).contains("13800070008"));
		String code = null;
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if ("com.blaze.authcode".equals(i.getAction())) code = i.getStringExtra("authCode");
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.await(MainTabUI.class, 5000);
		host.launch();
		act = host.await(ActivateUI.class, 5000);
		assertTrue(text(act, R.id.activate_tip1).contains("13800070008"));
		type(act, R.id.activate_eidt, "wrong");
		tap(act, R.id.activate_button);
		assertTrue(toastSaid(R.string.activate_code_error, 10000));
		type(act, R.id.activate_eidt, code);
		tap(act, R.id.activate_button);
		assertTrue(toastSaid(R.string.activate_success, 10000));
		awaitMainTabs();
	}

	/** A wrong old password is refused; the new one logs in again, in the session and at the next start. */
	@Test
	public void changePasswordAndLogInWithNewOne() throws Exception {
		account("13800070009", "secret9");
		SettingChooseUI set = settings(logIn("13800070009", "secret9"));
		tap(set, R.id.modify_passworld);
		ModifiPassworld mod = host.await(ModifiPassworld.class, 5000);
		type(mod, R.id.chang_old_passworld, "wrong99");
		type(mod, R.id.change_new_passworld, "secret99");
		type(mod, R.id.change_affirm_new_passworld, "secret99");
		tap(mod, R.id.change_commitpassworld);
		assertEquals(host.app.getString(R.string.oldpassworld_error), text(mod, R.id.register_bg_tv));
		tap(mod, R.id.register_ok);
		type(mod, R.id.chang_old_passworld, "secret9");
		tap(mod, R.id.change_commitpassworld);
		assertTrue(toastSaid(R.string.modify_passworld_succed, 10000));
		assertTrue(host.waitFor(() -> host.current() == set, 5000));

		// the connection drops; the service's keep-alive logs in again
		int logins = count("login_sucess");
		MessagesReceiveService.jni.logout();
		MessagesReceiveService svc = (MessagesReceiveService) host.services.get(MessagesReceiveService.class.getName()).get();
		((TimerTask) ReflectionHelpers.getField(svc, "task")).run();
		assertTrue(host.waitFor(() -> count("login_sucess") > logins, 10000));

		restart();
		host.launch();
		awaitMainTabs();
	}

	int count(String action) {
		int n = 0;
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
		return n;
	}

	/** Logging out clears the saved account, logs out and stops the service, then ends the process. */
	@Test
	public void logoutClearsAccountAndStopsService() throws Exception {
		account("13800070010", "secret10");
		SettingChooseUI set = settings(logIn("13800070010", "secret10"));
		tap(set, R.id.login_out);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.settings_logout_empty_message), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		assertNull(new SPSetting(host.app).getUserInfo().getJid());
		assertTrue(host.services.isEmpty());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** At boot the saved account is logged in; at shutdown the service stops. */
	@Test
	public void bootLogsInAndShutdownStopsService() throws Exception {
		account("13800070012", "secret12");
		logIn("13800070012", "secret12");
		restart();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.waitFor(() -> MessagesReceiveService.isOnline
				&& host.services.containsKey(MessagesReceiveService.class.getName()), 10000));
		host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		assertTrue(host.waitFor(() -> host.services.isEmpty(), 5000));
	}
}
