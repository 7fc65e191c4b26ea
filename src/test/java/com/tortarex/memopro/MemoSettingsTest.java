/*
 * Builds each settings screen on its own, clicks its controls and reads the results back from the
 * "MemoActivity" preferences, under the constants or literal keys the other screens read. Which
 * activity each entry opens is checked through the shadow's queue of started intents. The setup
 * stores style value 2 before every test, and the traditional-style test overwrites it with 1
 * before building its screen. Some started screens, such as the FAQ page and the help screen, are
 * then built from the captured intents so their own behaviour can be checked.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoThemeHelper;

/** Settings screens driven by clicks; each setting is read back under the key its readers use. */
@RunWith(RobolectricTestRunner.class)
public class MemoSettingsTest {

	private SharedPreferences prefs;

	@Before
	public void flatStyleAsTheMainScreenSeedsIt() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MemoActivity", Context.MODE_PRIVATE);
		// Committed before any activity is built, because the screens read the style when they are
		// created.
		prefs.edit().putInt("Style.PREFS_NAME_STYLE", 2).commit();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static Class<?> nextStarted(Activity a) {
		// Each call takes the next unread started intent off the queue; if a click started
		// nothing, the result is null and classOf fails on it.
		return classOf(shadowOf(a).getNextStartedActivity());
	}

	private static Class<?> classOf(Intent it) {
		try {
			// A missing class is turned into an AssertionError so the test fails rather than
			// erroring.
			return Class.forName(it.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void mainSettingsSaveUnderTheMainScreensKeysAndOpenEachEntry() {
		MemoSettingsActivity a = Robolectric.buildActivity(MemoSettingsActivity.class).setup().get();
		click(a, R.id.cb_str_expand_all_group_when_application_start);
		click(a, R.id.cb_show_new_task_at_group_bottom);
		click(a, R.id.cb_show_time_table);
		// Each click flips a box from its default, and each read uses the opposite default so an
		// unwritten key fails; expand-all starts on, the other two start off.
		assertFalse(prefs.getBoolean(MemoActivity.PREFS_NAME_EXPAND_ALL_GROUPS_AT_START, true));
		assertTrue(prefs.getBoolean(Cst.PREFS_NAME_SHOW_NEW_TASK_ON_GROUP_BOTTOM, false));
		assertTrue(prefs.getBoolean(Cst.PREFS_NAME_SHOW_TIME_TABLE, false));

		// Without a stored password the "password on" box cannot be ticked.
		assertFalse(a.findViewById(R.id.cb_password_on).isEnabled());

		// These are parallel arrays: entry i must start screens[i], so keep both the same length
		// when adding an entry.
		int[] entries = {R.id.tv_config_display, R.id.tv_as_body, R.id.tv_help_more, R.id.tv_share_app,
				R.id.tv_password_body, R.id.tv_backup_body, R.id.tv_sync_body, R.id.tv_get_ads_free};
		Class<?>[] screens = {MemoSettingsDisplay.class, MemoSettingsAdvancedActivity.class, MemoSettingsUsage.class,
				MemoSettingsShareRate.class, MemoPasswordSettings.class, MemoDataBackupUI.class, SyncActivity.class,
				UpgradeByKey.class};
		for (int i = 0; i < entries.length; i++) {
			click(a, entries[i]);
			// Checking straight after each click keeps every intent paired with the click that
			// started it.
			assertEquals(screens[i], nextStarted(a));
		}
		click(a, R.id.btn_back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void advancedSettingsSaveUnderTheKeysListsWidgetsAndEditorsRead() {
		MemoSettingsAdvancedActivity a = Robolectric.buildActivity(MemoSettingsAdvancedActivity.class).setup().get();
		click(a, R.id.cb_use_24_hour_format);
		click(a, R.id.cb_show_everyweek_task);
		click(a, R.id.cb_show_data_on_widget_when_password_on);
		click(a, R.id.radio_sunday);
		click(a, R.id.radio_tap);
		// The 24-hour box starts ticked, so one click stores false.
		assertFalse(prefs.getBoolean(Cst.PREFS_NAME_USE_24_HOUR_FORMAT, true));
		assertTrue(prefs.getBoolean(MemoActivity.PREFS_NAME_SHOW_EVERYWEEK_TASK, false));
		// The box named for showing data on the widget writes the key named for disabling it; both
		// end up true after one click.
		assertTrue(prefs.getBoolean(Cst.PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON, false));
		// A default of 0 is not a Calendar day, so a missing write fails.
		assertEquals(java.util.Calendar.SUNDAY, prefs.getInt(MemoActivity.PREFS_NAME_FIRST_DAY_OF_WEEK, 0));
		assertEquals(1, prefs.getInt(Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE, 0));

		click(a, R.id.tv_clear_all_alarm);
		assertEquals(a.getString(R.string.str_clear_all_alarm_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void displaySettingsChangeSizesColoursDividerAndStatusIcons() {
		MemoSettingsDisplay a = Robolectric.buildActivity(MemoSettingsDisplay.class).setup().get();
		// Flat style: title bar colours are offered (SettingsBackOnMainScreenTest picks one), the theme comes from MemoThemeHelper.
		assertEquals(View.VISIBLE, a.findViewById(R.id.rg_set_tbc).getVisibility());
		// The theme layout's background is compared as an exact ARGB value read from its
		// ColorDrawable.
		assertEquals(0xfff8f8f8, ((ColorDrawable) a.findViewById(R.id.layout_for_theme).getBackground()).getColor());

		click(a, R.id.radio_task_text_size_big);
		click(a, R.id.radio_group_text_size_big);
		click(a, R.id.radio_group_text_color_blue);
		click(a, R.id.radio_limit_3);
		click(a, R.id.radio_set_divider_none);
		click(a, R.id.cb_show_index);
		assertEquals(Style.TTS_BIG, prefs.getInt(Style.PREFS_NAME_TASK_TEXT_SIZE, 0));
		// Both the stored size constant and the preview's rendered text size change; the float is
		// compared within 0.01.
		assertEquals(Style.TTS_BIG_IN_PS, ((TextView) a.findViewById(R.id.content1)).getTextSize(), 0.01f);
		assertEquals(Style.GTS_BIG, prefs.getInt(Style.PREFS_NAME_GROUP_TEXT_SIZE, 0));
		assertEquals(Style.GTC_BLUE, prefs.getInt(Style.PREFS_NAME_GROUP_TEXT_COLOR, 0));
		// Literal keys, including the "Cst." prefix inside the string, must match the readers'
		// strings character for character.
		assertEquals(3, prefs.getInt("Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK", 0));
		assertEquals(4, prefs.getInt("Cst.PREFS_NAME_DIVIDER_STYLE", 0));
		assertTrue(prefs.getBoolean(MemoActivity.PREFS_NAME_SHOW_INDEX, false));
		// Turning on the index also shows it in the preview row.
		assertEquals(View.VISIBLE, a.findViewById(R.id.index1).getVisibility());

		click(a, R.id.tv_status_icon_style);
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_hide).performClick();
		// Choosing hide in the dialog stores 3, hides the preview's marker and closes the dialog.
		assertEquals(3, prefs.getInt(Cst.PREFS_NAME_STATUS_ICON_STYLE, 0));
		assertEquals(View.GONE, a.findViewById(R.id.iv_state_marker1).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void traditionalStyleOffersTheThemesThroughTheThemeHelper() {
		// Overwrites the setup's value before the screen is built, so the screen offers the theme
		// choices.
		prefs.edit().putInt("Style.PREFS_NAME_STYLE", 1).commit();
		MemoSettingsDisplay a = Robolectric.buildActivity(MemoSettingsDisplay.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rg_set_theme).getVisibility());
		click(a, R.id.radio_pink);
		assertEquals(300, prefs.getInt("prefs_name_theme", 0));
		// Reading the index back through MemoThemeHelper checks that the writer and the reader
		// agree on the key.
		assertEquals(300, new MemoThemeHelper(prefs).getThemeIndex());
		assertEquals(0xfffedfed, ((ColorDrawable) a.findViewById(R.id.layout_for_theme).getBackground()).getColor());
	}

	@Test
	public void shareSendsThePlainTextShareIntent() {
		MemoSettingsShareRate a = Robolectric.buildActivity(MemoSettingsShareRate.class).setup().get();
		click(a, R.id.tv_share_app);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals("text/plain", it.getType());
		// The shared text is the app's own share string, sent as plain text.
		assertEquals(a.getString(R.string.str_share_app_text), it.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void usageSendsFeedbackMailAndOpensTheFaqPageAndHelp() {
		MemoSettingsUsage a = Robolectric.buildActivity(MemoSettingsUsage.class).setup().get();
		click(a, R.id.tv_feedback);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// Feedback goes out as a mailto SENDTO whose subject starts with the app's name.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(a.getString(R.string.str_app_name)));

		click(a, R.id.tv_help_faq);
		Intent faq = shadowOf(a).getNextStartedActivity();
		assertEquals(More.class, classOf(faq));
		// The page's server is unreachable here: the WebView shows its own error, the screen stays up.
		More more = Robolectric.buildActivity(More.class, faq).setup().get();
		WebView web = more.findViewById(R.id.webview);
		// The exact URL is compared, so a changed address fails here.
		assertEquals("http://faq.example/faq.html", shadowOf(web).getLastLoadedUrl());
		click(more, R.id.btn_back);
		assertTrue(more.isFinishing());

		click(a, R.id.tv_help_more);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(MemoHelpActivity.class, classOf(help));
		// Building from the captured intent is what sets this case apart from the next test, where
		// the help screen is built with no intent.
		MemoHelpActivity h = Robolectric.buildActivity(MemoHelpActivity.class, help).setup().get();
		// Opened from the settings: no "don't show again" box, the close button only closes.
		assertEquals(View.GONE, h.findViewById(R.id.cb_show_help).getVisibility());
		click(h, R.id.btn_close_help);
		assertTrue(h.isFinishing());
		// Closing stores nothing under the help key.
		assertFalse(prefs.contains(MemoActivity.PREFS_NAME_SHOW_HELP_DIALOG));
	}

	@Test
	public void helpOpenedOutsideTheSettingsStoresDontShowAgain() {
		// Built with no intent, so the box shows, and ticking it then closing stores false.
		MemoHelpActivity h = Robolectric.buildActivity(MemoHelpActivity.class).setup().get();
		assertEquals(View.VISIBLE, h.findViewById(R.id.cb_show_help).getVisibility());
		click(h, R.id.cb_show_help);
		click(h, R.id.btn_close_help);
		assertTrue(h.isFinishing());
		assertFalse(prefs.getBoolean(MemoActivity.PREFS_NAME_SHOW_HELP_DIALOG, true));
	}
}
