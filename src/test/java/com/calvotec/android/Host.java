package com.calvotec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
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

	static {
		// Android's libcore (BitmapFactory, ParcelFileDescriptor) closes files through reflection
		// on java.io.FileDescriptor, which JDK 17 allows only with --add-opens
		// java.base/java.io=ALL-UNNAMED on the test JVM; until the build passes it, the host opens it.
		try {
			Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			uf.setAccessible(true);
			sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
			Field lf = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
			MethodHandles.Lookup l = (MethodHandles.Lookup) u.getObject(u.staticFieldBase(lf), u.staticFieldOffset(lf));
			l.findVirtual(Module.class, "implAddOpensToAllUnnamed", MethodType.methodType(void.class, String.class))
					.invoke(Object.class.getModule(), "java.io");
		} catch (Throwable e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Intents naming no class (camera, gallery, SMS app): left for the test to answer. */
	public final List<Intent> external = new ArrayList<>();
	private final Map<Activity, Integer> requestCodes = new HashMap<>();

	public Host() throws Exception {
		ensureServer();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Activities inside an ActivityGroup (the main tabs) start through ActivityThread, whose
		// SDK-sandbox check needs a system context the host does not have: the flag is turned off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/**
	 * The device's media provider, as far as the framework asks it when a file:// camera output
	 * is handed to the camera app: its scan answers with the file's own Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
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
			external.add(intent);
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
			if (!stack.isEmpty() && !current().isFinishing()) stack.get(stack.size() - 1).pause().stop();
			ShadowActivity.IntentForResult r = null;
			while (!stack.isEmpty() && (r = shadowOf(current()).getNextStartedActivityForResult()) != null && !r.intent.filterEquals(intent));
			ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
			if (r != null) requestCodes.put(c.get(), r.requestCode);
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
				Integer rc = requestCodes.remove(c.get());
				if (k == stack.size() && k > 0) {
					stack.get(k - 1).restart();
					if (rc != null) shadowOf(current()).callOnActivityResult(rc, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
					stack.get(k - 1).resume();
				}
			}
		}
		showTab(current());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Robolectric's TabHost only records its tabs; as Android's would, the host starts the current
	 * tab's activity inside its ActivityGroup and shows its window in the tab content.
	 */
	private static void showTab(Activity a) {
		TabHost th = a instanceof ActivityGroup ? (TabHost) a.findViewById(android.R.id.tabhost) : null;
		if (th == null || th.getCurrentTabTag() == null) return;
		LocalActivityManager lam = ((ActivityGroup) a).getLocalActivityManager();
		if (th.getCurrentTabTag().equals(lam.getCurrentId())) return;
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(th).getCurrentTabSpec());
		View d = lam.startActivity(th.getCurrentTabTag(), spec.getContentAsIntent()).getDecorView();
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.tabcontent);
		content.removeAllViews();
		if (d.getParent() != null) ((ViewGroup) d.getParent()).removeView(d);
		content.addView(d, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
