package com.tortarex.memopro.shadows;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own TabActivity, TabHost and TabSpec run, as on a device; set for all
 * tests in robolectric.properties. Robolectric's default shadows hand out a new TabHost that is
 * not the layout's {@code @android:id/tabhost} and was never set up (MemoActivity's
 * clearAllTabs() fails on it), and only keep a list of tab specs, so no tab shows.
 */
public class PlatformTabs {

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/**
	 * A tab's content activity: the platform starts it through ActivityThread, which Robolectric
	 * does not carry that far, so it is built and resumed here and its window handed to the tab,
	 * one activity per tab tag.
	 */
	@Implements(LocalActivityManager.class)
	public static class Embedded {
		/**
		 * Keyed by tab tag. A later start with the same tag returns the first activity's window
		 * instead of building a new one.
		 */
		private final Map<String, android.app.Activity> mStarted = new HashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			android.app.Activity a = mStarted.get(id);
			if (a == null) {
				// Throws ClassNotFoundException, as declared, if the intent names a class that is
				// not there.
				Class<? extends android.app.Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(android.app.Activity.class);
				// The activity is only created, started and resumed here. The later lifecycle
				// steps are never driven for it.
				a = Robolectric.buildActivity(cls, intent).create().start().resume().get();
				mStarted.put(id, a);
			}
			return a.getWindow();
		}
	}
}
