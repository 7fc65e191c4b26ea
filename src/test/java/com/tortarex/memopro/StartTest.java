/*
 * These tests cover the main screen's first start. The first test resolves the launcher activity
 * from the package manager's launch intent, builds it under Robolectric and checks what a first
 * start shows: the help screen is started, and the tab host and the top group bar each hold one
 * entry per group counted in the database. It then draws the window into a PNG under
 * target/screens. The second test stores the password flag in the "MemoActivity" preferences
 * before setup. The main activity then starts the password login for a result, with request code
 * 3.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.tortarex.memo.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The app's start: the launcher activity opens the main screen, a tab per group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherOpensMainScreenWithATabPerGroup() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.tortarex.memo");
		assertNotNull(launch);
		// The class comes from the manifest's launcher entry, so the test follows whichever
		// activity is declared there. asSubclass throws ClassCastException if that class is not an
		// Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
		// This cast fails if the launcher activity is not MemoActivity.
		MemoActivity activity = (MemoActivity) controller.get();
		// Runs work that was posted to the main looper during setup, so its effects are in place
		// before the checks.
		shadowOf(activity.getMainLooper()).idle();
		// the first start shows the help, until it is told not to
		assertEquals(MemoHelpActivity.class.getName(),
				shadowOf((Activity) activity).getNextStartedActivity().getComponent().getClassName());

		MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(activity);
		Cursor groups = db.getAllGroups(102L, false, false);
		int groupCount = groups.getCount();
		groups.close();
		// A positive count keeps the two equality checks below from passing trivially as 0 == 0.
		assertTrue(groupCount > 0);
		assertEquals(groupCount, activity.getTabHost().getTabWidget().getTabCount());
		// the first launch shows style 300: the group bar on top, one entry per group
		LinearLayout bar = (LinearLayout) activity.findViewById(R.id.tts_group_list);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_tts_group_on_top).getVisibility());
		assertEquals(groupCount, bar.getChildCount());

		View root = activity.getWindow().getDecorView();
		// The decor view may not have been laid out, and a width of 0 would make createBitmap
		// throw. It is therefore measured and laid out at a fixed 480 x 800.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
			// compress returns false when encoding or writing fails, so a failed capture fails the
			// test.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		controller.pause().stop().destroy();
	}

	@Test
	public void passwordSetOpensLoginFirst() {
		// commit() writes synchronously, so the flag is stored before setup() lets the activity
		// read it.
		RuntimeEnvironment.getApplication().getSharedPreferences("MemoActivity", 0).edit()
				.putBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", true).commit();
		ActivityController<MemoActivity> controller = Robolectric.buildActivity(MemoActivity.class).setup();
		ShadowActivity.IntentForResult started = shadowOf((Activity) controller.get()).getNextStartedActivityForResult();
		assertEquals(MemoPasswordLogin.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(3, started.requestCode);
		controller.pause().stop().destroy();
	}
}
