package com.calvotec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.TabActivity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.calvotec.android.activity.BaseActivity;
import com.calvotec.android.activity.ChatListUI;
import com.calvotec.android.activity.MainTabUI;
import com.calvotec.android.activity.StartGuide;
import com.calvotec.phone.PlayCallSound;
import com.calvotec.android.service.MessagesReceiveService;

/**
 * The host's part under Robolectric: what Android does around the app. It grants the manifest's
 * permissions as an install would, launches StartGuide, creates the activities and services the app
 * itself starts, runs the main looper, and shows what is on the screen. It also starts the stand-in
 * chat server (stubs/server) when none is listening.
 */
public class Host {
	public static final int PORT = Integer.getInteger("gloox.port", 15222);
	private static Process server;
	/** The data folder of the server this JVM started (update.txt, download/, stock.html), or null. */
	public static File data;

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Activities started by action only (gallery, camera, crop, SMS): the test answers them. */
	public final List<Intent> implicit = new ArrayList<>();
	/** Every service the app created: a stopped one's timers run on, as they do while its process lives. */
	private final List<Service> created = new ArrayList<>();

	public Host() throws Exception {
		ensureServer();
		// each screen gets its own context, whose outer context is the screen, as on a device
		System.setProperty("robolectric.createActivityContexts", "true");
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// LocalActivityManager (the tab screens) starts activities through ActivityThread, whose SDK-sandbox
		// check (a flag on in SDK 35) asks a system service Robolectric lacks: the flag off, as before it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", new com.android.sdksandbox.flags.CustomFeatureFlags((name, f) -> false));
	}

	/**
	 * Robolectric's stand-ins for TabHost, TabActivity and ActivityGroup only note the tabs; these
	 * shadows add nothing, so the framework's own code runs and tab screens open as on a device.
	 * robolectric.properties names them for every test.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** A tab screen's parent is the group that holds it, as Activity itself records. */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@RealObject
		private Activity self;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(self, "mParent");
		}
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealParentActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	/**
	 * A receiver gets the context it was registered with (a screen registering it gets that screen),
	 * as on a device; Robolectric hands it the sender's context.
	 */
	@Implements(BroadcastReceiver.class)
	public static class RegisteringContext extends ShadowBroadcastReceiver {
		@RealObject
		private BroadcastReceiver self;

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
				if (w.broadcastReceiver == self && w.context.getClass().getName().equals("android.app.ContextImpl")) {
					context = ReflectionHelpers.callInstanceMethod(w.context, "getOuterContext");
					break;
				}
			super.onReceive(context, intent, abort);
		}
	}

	/** The device's media scanner, which a camera intent with a file output asks for the file's uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle(); // scan_file: arg is the file's path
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

	public static synchronized void ensureServer() throws Exception {
		if (listening()) return;
		data = new File("target/serverdata/" + System.nanoTime());
		data.mkdirs();
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "-cp", "target/stubs", "-Dgloox.data=" + data, "-Dgloox.port=" + PORT,
				"-Dgloox.http.port=" + Integer.getInteger("gloox.http.port", 18080),
				"-Dgloox.users=" + System.getProperty("gloox.users", ""), "ChatServer")
				.redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
		Process started = server;
		// the next test class's JVM starts its own server: this one is gone, its port free, before then
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			started.destroy();
			try {
				started.waitFor(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}));
		for (int i = 0; i < 200 && !listening(); i++) Thread.sleep(50);
	}

	private static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Starts the app as the launcher does. */
	public Activity launch() {
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartGuide.class));
		return current();
	}

	/**
	 * From the app's start, past the guide, logs in through the login view as a user would, and
	 * returns the screen the app then shows (the main tabs, or the profile for a user with no nickname).
	 */
	public Activity login(String phone, String password) {
		launch();
		waitFor(() -> current().findViewById(R.id.startBtn) != null, 5000);
		current().findViewById(R.id.startBtn).performClick();
		waitFor(() -> current() instanceof MainTabUI && current().findViewById(R.id.intro_login) != null, 10000);
		run(1500); // a user takes a while to type; the service's first check (at 1 s) comes before the login
		Activity a = current();
		((EditText) a.findViewById(R.id.intro_phone_number)).setText(phone);
		((EditText) a.findViewById(R.id.intro_passworld)).setText(password);
		a.findViewById(R.id.intro_login).performClick();
		waitFor(() -> current().findViewById(R.id.main_tab) != null || !(current() instanceof MainTabUI), 10000);
		run(500);
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		if (intent.getComponent() == null) {
			implicit.add(intent);
			return;
		}
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (Service.class.isAssignableFrom(cls)) {
				ServiceController<? extends Service> c = services.get(cls.getName());
				if (c == null) {
					c = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
					services.put(cls.getName(), c);
					created.add(c.get());
				}
				c.withIntent(intent).startCommand(0, 1);
				return;
			}
			if (!stack.isEmpty() && !current().isFinishing()) stack.get(stack.size() - 1).pause().stop();
			ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
			stack.add(c);
			c.setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The app's process ends (at a test's end, or before a later start): its screens, service, timers and
	 * connection go and its statics start over; saved settings, databases and the server's state stay.
	 */
	public void processEnds() {
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = stack.get(k);
			if (c.get().isDestroyed()) continue;
			if (k == stack.size() - 1) c.pause().stop();
			c.destroy();
		}
		stack.clear();
		for (ServiceController<? extends Service> c : services.values()) c.destroy();
		services.clear();
		// a thread of the app's that a screen or service starts as it closes (PhoneContactUI's phone-book sync) ends before the process does
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (running.contains(t) || !t.getClass().getName().startsWith(app.getPackageName())) continue;
			try {
				t.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		for (Service s : created) {
			for (String task : new String[] { "task", "task3" }) ((TimerTask) ReflectionHelpers.getField(s, task)).cancel();
			Timer join = ReflectionHelpers.getField(s, "JoinMucTimer");
			if (join != null) join.cancel();
		}
		created.clear();
		MessagesReceiveService.jni.logout();
		MessagesReceiveService.haveLogin = MessagesReceiveService.isOnline = MessagesReceiveService.isconnecting = false;
		MessagesReceiveService.isConnConflictError = false;
		MessagesReceiveService.disconnectionISReconnect = MessagesReceiveService.havaNickName = MessagesReceiveService.isFirstGetUserInfo = true;
		MessagesReceiveService.lognName = MessagesReceiveService.loginPassword = null;
		MessagesReceiveService.ServerNames = null;
		MessagesReceiveService.serverNo = 0;
		MessagesReceiveService.dbHelpler = null;
		MessagesReceiveService.publicDB = null;
		MessagesReceiveService.rtPresence.clear();
		ReflectionHelpers.setStaticField(BaseActivity.class, "publicDB", null);
		MainTabUI.unReadMsgcount = MainTabUI.newVersion = null;
		ChatListUI.state = null;
		PlayCallSound.mediaPlayer = null;
	}

	/** One turn of the host: the main looper, then what the app started, stopped or finished. */
	public void step() {
		ShadowLooper.idleMainLooper();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) start(i);
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
			if (c != null) c.destroy();
		}
		while ((i = shadowOf(app).getNextStartedActivity()) != null) start(i);
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = stack.get(k);
			if (c.get().isFinishing()) {
				stack.remove(k);
				c.pause().stop().destroy();
				if (k == stack.size() && k > 0) {
					ActivityController<? extends Activity> below = stack.get(k - 1);
					below.restart();
					result(below.get(), c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
					below.resume();
				}
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Hands a result to the activity (or its tab child) that started this intent for one. */
	public void result(Activity caller, Intent request, int code, Intent data) {
		Map<?, ?> forResult = ReflectionHelpers.getField(Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread())
				.getInstrumentation()), "intentRequestCodeMap");
		if (forResult.containsKey(new Intent.FilterComparison(request))) shadowOf(caller).receiveResult(request, code, data);
	}

	/** The activity shown in the group's current tab. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T tab(Activity group) {
		return (T) ((ActivityGroup) group).getCurrentActivity();
	}

	/** Runs the host until the condition holds or the time is up; returns the condition. */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public void run(long millis) {
		waitFor(() -> false, millis);
	}

	/** Waits until an activity of this class is on top, and returns it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T await(Class<T> cls, long millis) {
		waitFor(() -> cls.isInstance(current()), millis);
		if (!cls.isInstance(current())) throw new AssertionError("expected " + cls.getSimpleName() + ", on screen: " + current());
		return (T) current();
	}

	/** The texts shown on the current screen. */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		texts(current().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	public void savePng(File file) throws Exception {
		View root = current().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
