/*
 * Tests the main screen's display options through a new MainScreenDriver per test. The options are
 * the display-style dialog and its title-bar colours, the time board with its rows and first day
 * of week, and the task index numbers. Settings are checked in the "MemoActivity" preferences and
 * in which layouts are visible.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tortarex.memo.R;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the display-style dialog, the time board, the task index. */
@RunWith(RobolectricTestRunner.class)
public class MemoDisplayTest {
	private MainScreenDriver s;

	@Before
	public void start() {
		s = new MainScreenDriver();
	}

	@After
	public void end() {
		s.destroy();
	}

	private int visibility(int id) {
		return s.activity.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) s.activity.findViewById(id)).getText().toString();
	}

	@Test
	public void displayDialogSavesStyleAndTitleBarColourAndLinksToMoreSettings() {
		SharedPreferences prefs = s.activity.getSharedPreferences("MemoActivity", 0);
		// Options-menu item 6 opens the display-style dialog.
		s.menu(6);
		Dialog dialog = s.dialog();
		// the first launch shows style 300, the group bar on top
		assertTrue(((RadioButton) dialog.findViewById(R.id.radio_tab_on_top)).isChecked());

		// Each style radio saves at once and switches the layout: 100 is the expandable list, 200
		// puts tabs on the right, and 300 puts the group bar on top.
		s.click(R.id.radio_exp_list);
		assertEquals(100, prefs.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 0));
		assertEquals(View.VISIBLE, visibility(R.id.main_layout_for_theme));
		assertEquals(View.GONE, visibility(R.id.layout_tts_group_on_top));
		s.click(R.id.radio_tab_on_right);
		assertEquals(200, prefs.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 0));
		assertEquals(View.VISIBLE, visibility(R.id.tab_layout_for_theme));
		assertEquals(View.GONE, visibility(R.id.main_layout_for_theme));
		s.click(R.id.radio_tab_on_top);
		assertEquals(300, prefs.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 0));
		assertEquals(View.VISIBLE, visibility(R.id.layout_tts_group_on_top));

		// the flat style is forced at start, so the title-bar colours are offered
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.rg_set_tbc).getVisibility());
		s.click(R.id.radio_tbc_red);
		// The red radio stores 5; reading the default 3 would mean nothing was saved.
		assertEquals(5, prefs.getInt("Style.PREFS_NAME_TBC", 3));

		s.click(R.id.tv_more_body);
		// The more link closes the dialog and starts MemoSettingsDisplay.
		assertFalse(dialog.isShowing());
		Intent started = shadowOf((Activity) s.activity).getNextStartedActivity();
		assertEquals(MemoSettingsDisplay.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void timeBoardShowsTimeLeftAndSavesItsRowsAndFirstDay() {
		SharedPreferences prefs = s.activity.getSharedPreferences("MemoActivity", 0);
		// The board stays hidden until its show setting is turned on.
		assertEquals(View.GONE, visibility(R.id.layout_time_toggle_full));
		s.setting("Cst.PREFS_NAME_SHOW_TIME_TABLE", true);
		assertEquals(View.VISIBLE, visibility(R.id.layout_time_toggle_full));
		s.activity.findViewById(R.id.layout_time_toggle).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.layout_time));
		assertAbout(MemoCalendarHelper.getDayLeftThisYear(), text(R.id.tv_time_day_year));
		assertAbout(MemoCalendarHelper.getHourLeftThisWeek(Calendar.MONDAY), text(R.id.tv_time_hour_week));
		assertEquals(View.GONE, visibility(R.id.layout_time_min_day));
		// Disabled rows and the first-day chooser are hidden outside configuration.
		assertEquals(View.GONE, visibility(R.id.layout_set_first_day));

		// configuring shows every row with its toggle, and the first day of the week
		s.activity.findViewById(R.id.iv_config_time_board).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.layout_time_min_day));
		assertEquals(View.VISIBLE, visibility(R.id.layout_set_first_day));
		// Each toggle inverts its row setting: min-day turns on and day-year turns off.
		s.activity.findViewById(R.id.iv_selected_min_day).performClick();
		s.activity.findViewById(R.id.iv_selected_day_year).performClick();
		assertTrue(prefs.getBoolean("Cst.PREFS_NAME_SHOW_MIN_DAY", false));
		assertFalse(prefs.getBoolean("Cst.PREFS_NAME_SHOW_DAY_YEAR", true));
		s.activity.findViewById(R.id.radio_sunday).performClick();
		assertEquals(Calendar.SUNDAY, prefs.getInt("prefs_name_first_day_of_week", 0));
		// Choosing Sunday saves Calendar.SUNDAY and recomputes the hours left in the week.
		assertAbout(MemoCalendarHelper.getHourLeftThisWeek(Calendar.SUNDAY), text(R.id.tv_time_hour_week));

		// Leaving configuration hides the disabled rows and the first-day chooser again.
		s.activity.findViewById(R.id.iv_config_time_board).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.layout_time_min_day));
		assertEquals(View.GONE, visibility(R.id.layout_time_day_year));
		assertEquals(View.GONE, visibility(R.id.layout_set_first_day));
	}

	@Test
	public void showIndexNumbersTheTasksOfTheGroup() {
		ListView tasks = (ListView) s.activity.findViewById(R.id.tts_task_list);
		// getView with no recycled view builds a new row, so the current index setting applies
		// without a scroll.
		View first = tasks.getAdapter().getView(0, null, tasks);
		assertEquals(View.GONE, first.findViewById(R.id.index).getVisibility());

		s.setting("prefs_name_show_index", true);
		first = tasks.getAdapter().getView(0, null, tasks);
		assertEquals(View.VISIBLE, first.findViewById(R.id.index).getVisibility());
		// Numbering starts at 1.
		assertEquals("1", ((TextView) first.findViewById(R.id.index)).getText().toString());
	}

	/* the board and the test read the clock a moment apart, so an hour or a day may have passed */
	private static void assertAbout(long expected, String shown) {
		// The shown text must parse as a whole number, or parseLong throws.
		assertTrue(Math.abs(expected - Long.parseLong(shown)) <= 1);
	}
}
