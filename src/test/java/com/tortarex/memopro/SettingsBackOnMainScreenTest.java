/*
 * Opens the settings from the main screen's menu and changes three settings across the main,
 * advanced and display settings screens. It then brings the same MemoActivity instance back
 * through restart and resume, and checks the category bar, the tab count and the title bar colour.
 * The main screen is paused and stopped while the settings run, so its return path, not a fresh
 * create, has to pick up the changes. The open helper follows a click to the screen it started and
 * builds that screen from the intent.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;

/** Job 11: settings changed from the main screen's menu show on the main screen when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackOnMainScreenTest {


	/** Clicks the view, then opens the screen it started. */
	private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		from.findViewById(id).performClick();
		Intent it = shadowOf(from).getNextStartedActivity();
		// The class name is checked before building, so a click that opened the wrong screen fails
		// here.
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(screen, it).setup().get();
	}

	@Test
	public void mainScreenShowsTheChangedSettingsWhenItComesBack() {
		ActivityController<MemoActivity> c = Robolectric.buildActivity(MemoActivity.class).setup();
		MemoActivity main = c.get();
		// settle lets posted work finish before the tabs are counted.
		MainScreenTest.settle();
		int tabs = main.getTabHost().getTabWidget().getTabCount();
		assertEquals(View.GONE, main.findViewById(R.id.category_layout).getVisibility());

		// Menu item 4 is expected to start the settings screen.
		shadowOf((Activity) main).clickMenuItem(4);
		Intent it = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(MemoSettingsActivity.class.getName(), it.getComponent().getClassName());
		// Pausing and stopping before the settings are built mirrors the main screen going to the
		// background.
		c.pause().stop();
		MemoSettingsActivity settings = Robolectric.buildActivity(MemoSettingsActivity.class, it).setup().get();
		settings.findViewById(R.id.cb_show_category_bar).performClick();
		// The advanced and display screens are never finished; only their preference writes
		// matter.
		open(settings, R.id.tv_as_body, MemoSettingsAdvancedActivity.class)
				.findViewById(R.id.cb_show_daily_task).performClick();
		open(settings, R.id.tv_config_display, MemoSettingsDisplay.class)
				.findViewById(R.id.radio_tbc_red).performClick();
		settings.findViewById(R.id.btn_back).performClick();

		// Restart then resume goes through the return path, which must reread the changed
		// preferences.
		c.restart().resume();
		MainScreenTest.settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.category_layout).getVisibility());
		// the daily group joins the list
		assertEquals(tabs + 1, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(Style.COLOR_RED_TITLE,
				((ColorDrawable) main.findViewById(R.id.layout_title_bar).getBackground()).getColor());
		// Destroys the main screen, since this test has no teardown of its own.
		c.pause().stop().destroy();
	}
}
