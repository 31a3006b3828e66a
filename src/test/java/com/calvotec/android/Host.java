package com.calvotec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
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

	public Host() throws Exception {
		ensureServer();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	public static synchronized void ensureServer() throws Exception {
		if (listening()) return;
		File data = new File("target/serverdata/" + System.nanoTime());
		data.mkdirs();
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "-cp", "target/stubs", "-Dgloox.data=" + data, "-Dgloox.port=" + PORT,
				"-Dgloox.http.port=" + Integer.getInteger("gloox.http.port", 18080),
				"-Dgloox.users=" + System.getProperty("gloox.users", ""), "ChatServer")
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
			if (!stack.isEmpty() && !current().isFinishing()) stack.get(stack.size() - 1).pause().stop();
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
				if (k == stack.size() && k > 0) stack.get(k - 1).restart().resume();
			}
		}
		ShadowLooper.idleMainLooper();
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
