package com.calvotec.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list and starts no tab content; the app's
 * tab screens (MainTabUI and the others) need the real TabHost, which starts each tab's activity
 * through the ActivityGroup's LocalActivityManager. A test class that opens tabs names these
 * shadows in its @Config, so the framework's code runs.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
