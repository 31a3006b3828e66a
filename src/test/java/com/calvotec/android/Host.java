package com.calvotec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import com.calvotec.android.activity.StartGuide;

/**
 * The host's part under Robolectric: what Android does around the app. It grants the manifest's
 * permissions as an install would, launches StartGuide, creates the activities and services the app
 * itself starts, runs the main looper, and shows what is on the screen. It also starts the stand-in
 * chat server (stubs/server) when none is listening.
 */
public class Host {
	public static final int PORT = Integer.getInteger("gloox.port", 15222);
	private static Process server;

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The activities of ActivityGroups' tabs (Android's LocalActivityManager): by group, then tab tag; and the one shown. */
	private final Map<Activity, Map<String, ActivityController<? extends Activity>>> tabs = new HashMap<>();
	private final Map<Activity, ActivityController<? extends Activity>> shownTab = new HashMap<>();
	/** Implicit intents the app started (a picture pick, the camera, ...): the device's apps are the test's to play. */
	public final List<Intent> implicit = new ArrayList<>();

	public Host() throws Exception {
		ensureServer();
		try {
			openJavaIo();
		} catch (Throwable t) {
			throw new Exception(t);
		}
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/**
	 * Robolectric's FileDescriptor interceptor, which closing any file under the app's BitmapFactory
	 * and ParcelFileDescriptor goes through, reaches into java.io: this is what the JVM option
	 * --add-opens java.base/java.io=ALL-UNNAMED does.
	 */
	private static void openJavaIo() throws Throwable {
		java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
		java.lang.reflect.Field l = java.lang.invoke.MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
		java.lang.invoke.MethodHandles.Lookup lookup = (java.lang.invoke.MethodHandles.Lookup) u.getObject(u.staticFieldBase(l), u.staticFieldOffset(l));
		lookup.findVirtual(Module.class, "implAddOpens", java.lang.invoke.MethodType.methodType(void.class, String.class))
				.invoke(Object.class.getModule(), "java.io");
	}

	public static synchronized void ensureServer() throws Exception {
		if (listening()) return;
		File data = new File("target/serverdata/" + System.nanoTime());
		data.mkdirs();
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "-cp", "target/stubs", "-Dgloox.data=" + data, "-Dgloox.port=" + PORT,
				"-Dgloox.http.port=" + Integer.getInteger("gloox.http.port", 18080), "ChatServer")
				.redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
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
				}
				c.withIntent(intent).startCommand(0, 1);
				return;
			}
			if (!stack.isEmpty() && !current().isFinishing()) {
				stack.get(stack.size() - 1).pause().stop();
				for (ActivityController<? extends Activity> t : shownTabs(current())) down(t, false);
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
			stack.add(c);
			c.setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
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
				Map<String, ActivityController<? extends Activity>> m = tabs.remove(c.get());
				if (m != null) for (ActivityController<? extends Activity> t : m.values()) down(t, true);
				shownTab.remove(c.get());
				if (k == stack.size() && k > 0) {
					result(c.get(), stack.get(k - 1).get());
					stack.get(k - 1).restart().resume();
					for (ActivityController<? extends Activity> t : shownTabs(current())) up(t);
				}
			}
		}
		ShadowLooper.idleMainLooper();
		if (!stack.isEmpty()) tabs(current());
		ShadowLooper.idleMainLooper();
	}

	/** Hands a finished activity's result to the one that started it for a result. */
	private static void result(Activity done, Activity caller) {
		Object tr;
		try {
			tr = ReflectionHelpers.callInstanceMethod(Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
					"getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, done.getIntent()));
		} catch (RuntimeException e) {
			return;
		}
		if ((Integer) ReflectionHelpers.getField(tr, "requestCode") >= 0)
			shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Starts the current tab's activity of an ActivityGroup's TabHost (ShadowTabHost only records the tabs) and shows it in the tab content. */
	@SuppressWarnings("unchecked")
	private void tabs(Activity group) {
		View v = group instanceof ActivityGroup ? group.findViewById(android.R.id.tabhost) : null;
		if (!(v instanceof TabHost) || ((TabHost) v).getCurrentTabTag() == null) return;
		TabHost th = (TabHost) v;
		Map<String, ActivityController<? extends Activity>> m = tabs.computeIfAbsent(group, k -> new HashMap<>());
		ActivityController<? extends Activity> c = m.get(th.getCurrentTabTag()), old = shownTab.get(group);
		if (c == null || c != old) {
			if (old != null) old.pause();
			if (c == null) {
				Intent in = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(((ShadowTabHost) Shadow.extract(th)).getCurrentTabSpec())).getContentAsIntent();
				try {
					c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(in.getComponent().getClassName()), in);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				ReflectionHelpers.setField(c.get(), "mParent", group);
				c.create().start().postCreate(null);
				m.put(th.getCurrentTabTag(), c);
			}
			c.resume();
			th.getTabContentView().removeAllViews();
			th.getTabContentView().addView(c.get().getWindow().getDecorView());
			shownTab.put(group, c);
			((ShadowActivityGroup) Shadow.extract(group)).setCurrentActivity(c.get());
			ShadowLooper.idleMainLooper();
		}
		tabs(c.get());
	}

	/** The tab activities shown in a group, nested groups' too: they follow the group's lifecycle. */
	private List<ActivityController<? extends Activity>> shownTabs(Activity group) {
		List<ActivityController<? extends Activity>> l = new ArrayList<>();
		for (ActivityController<? extends Activity> t = shownTab.get(group); t != null; t = shownTab.get(t.get())) l.add(t);
		return l;
	}

	private static void down(ActivityController<? extends Activity> c, boolean destroy) {
		if ((Boolean) ReflectionHelpers.getField(c.get(), "mResumed")) c.pause();
		if (!(Boolean) ReflectionHelpers.getField(c.get(), "mStopped")) c.stop();
		if (destroy) c.destroy();
	}

	private static void up(ActivityController<? extends Activity> c) {
		if ((Boolean) ReflectionHelpers.getField(c.get(), "mStopped")) c.restart();
		c.resume();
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
