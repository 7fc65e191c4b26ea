/*
 * Lays out the main screen, its dialogs, the drawing bar and the performance screen with native
 * graphics, so text layouts and view widths are real measurements. It then asserts three things:
 * buttons and icons get their full natural width inside their parent, text wraps only at
 * whitespace, and dialog list rows contrast with the dialog's background and fit on one line.
 * MainScreenDriver opens menus, clicks and idles, and every test that creates one destroys it at
 * the end.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tortarex.memo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** On a 320 dp screen every control of the main screens and their dialogs shows whole and reads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensFitTest {

	/** The text shows whole: lines break only between words. */
	static void assertWhole(TextView tv) {
		// For each line but the last, the character before the line's end must be whitespace;
		// "Clear " then "history" passes, "Clear hist" then "ory" fails.
		Layout l = tv.getLayout();
		for (int i = 0; i < l.getLineCount() - 1; i++) {
			assertTrue(tv.getText() + " breaks inside a word",
					Character.isWhitespace(tv.getText().charAt(l.getLineEnd(i) - 1)));
		}
	}

	private static float luminance(int c) {
		// Weights red, green and blue by 0.299, 0.587 and 0.114 and scales to 0..1, so white gives
		// 1 and black gives 0.
		return (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255;
	}

	/** Every row name of the dialog's list reads on the dialog's ground. */
	private static void assertRowsRead(Dialog d) {
		// The background is read from the dialog's own themed context; recycle hands the
		// TypedArray back.
		TypedArray a = d.getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		int ground = a.getColor(0, 0);
		a.recycle();
		ListView list = (ListView) d.findViewById(R.id.group_list);
		// populateItems makes the ListView create its rows so getChildAt has children to return.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_group_name);
			// The difference must be over 0.4; black text on white gives 1.0 and passes, while two
			// mid greys fail.
			assertTrue(Math.abs(luminance(name.getCurrentTextColor()) - luminance(ground)) > 0.4f);
			assertEquals(name.getText() + " fits", 1, name.getLayout().getLineCount());
		}
	}

	@Test
	public void tabsOnTheRightShowEachGroupAndSwitchIt() {
		MainScreenDriver s = new MainScreenDriver();
		// Menu item 6 opens the dialog holding the tab-position choice; the dialog is then
		// dismissed by hand.
		s.menu(6);
		s.click(R.id.radio_tab_on_right);
		s.dialog().dismiss();
		s.idle();
		TabWidget tabs = s.activity.getTabHost().getTabWidget();
		// Every tab is expected to be the screen width divided by 4.5, truncated; e.g. 1080 px
		// gives 240.
		int width = (int) (s.activity.getResources().getDisplayMetrics().widthPixels / 4.5);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			assertEquals(width, tabs.getChildTabViewAt(i).findViewById(R.id.tv_tab).getWidth());
		}
		String work = s.groupName(101L);
		tabs.getChildTabViewAt(1).performClick();
		s.idle();
		EditText input = (EditText) s.activity.findViewById(R.id.et_task_inputbox);
		// Tab 1 is expected to be group 101, whose name, shortened by format_length16, becomes the
		// input hint.
		assertEquals(MemoGroupNameFormator.format_length16(work), input.getHint().toString());
		// the tab's content is the group's list, with no bar of its own
		View content = s.activity.getTabHost().getCurrentView();
		assertNotNull(content.findViewById(R.id.schedule_manager_list));
		assertNull(content.findViewById(s.activity.getResources().getIdentifier("action_bar", "id", "android")));
		s.destroy();
	}

	@Test
	public void dialogsShowEveryButtonAndReadableRows() {
		MainScreenDriver s = new MainScreenDriver();
		s.activity.findViewById(R.id.iv_add_task).performClick();
		s.idle();
		ListView tasks = (ListView) s.activity.findViewById(R.id.tts_task_list);
		shadowOf(tasks).populateItems();
		// Long-pressing the task row that the add icon created opens the task menu dialog.
		tasks.getChildAt(0).performLongClick();
		s.idle();
		// The share item's grandparent is the menu container whose width bounds every row.
		ViewGroup menu = (ViewGroup) s.dialog().findViewById(R.id.menu_share).getParent().getParent();
		for (int id : new int[] { R.id.menu_modify, R.id.menu_delete, R.id.menu_mark_as_complete, R.id.menu_priority,
				R.id.menu_set_alarm, R.id.menu_mark, R.id.menu_move_up_task, R.id.menu_share }) {
			TextView b = (TextView) menu.findViewById(id);
			View row = (View) b.getParent();
			// Each button must be wide enough for its compound padding plus its text's full
			// unclipped width.
			assertTrue(b.getWidth() >= b.getCompoundPaddingLeft() + b.getCompoundPaddingRight()
					+ Layout.getDesiredWidth(b.getText(), b.getPaint()));
			// The button's right edge, shifted by its row's left offset, must stay inside the
			// menu.
			assertTrue(row.getLeft() + b.getRight() <= menu.getWidth());
		}
		s.dialog().dismiss();

		// Menu item 2 opens the group menu; rename and delete each open a group list dialog,
		// checked in turn.
		s.menu(2);
		s.click(R.id.menu_rename_group);
		assertRowsRead(s.dialog());
		s.dialog().dismiss();
		s.menu(2);
		s.click(R.id.menu_delete_group);
		assertRowsRead(s.dialog());
		s.dialog().dismiss();
		s.activity.findViewById(R.id.iv_select_group).performClick();
		s.idle();
		assertRowsRead(s.dialog());
		s.destroy();
	}

	@Test
	public void drawingBarAndPerformanceButtonsShowWhole() {
		MainScreenDriver s = new MainScreenDriver();
		// Opening group 107's entry brings up the drawing title bar.
		s.entry(R.id.tts_group_list, s.groupName(107L)).performClick();
		s.idle();
		View bar = s.activity.findViewById(R.id.layout_title_bar_new);
		for (int id : new int[] { R.id.iv_set_pen, R.id.iv_set_eraser, R.id.iv_set_color, R.id.iv_save, R.id.iv_share,
				R.id.iv_import_bitmap, R.id.iv_more }) {
			ImageView iv = (ImageView) bar.findViewById(id);
			// The width must equal the drawable's intrinsic width plus padding exactly, so the
			// icon is neither squeezed nor stretched.
			assertEquals(iv.getDrawable().getIntrinsicWidth() + iv.getPaddingLeft() + iv.getPaddingRight(), iv.getWidth());
			assertTrue(((View) iv.getParent()).getLeft() + iv.getRight() <= bar.getWidth());
		}
		s.destroy();

		// The performance screen is built with nothing extra seeded, and only its button labels
		// are checked for wrapping.
		MemoPerformanceActivity a = Robolectric.buildActivity(MemoPerformanceActivity.class).setup().get();
		for (int id : new int[] { R.id.btn_switch_unit, R.id.btn_last, R.id.btn_next, R.id.btn_clear_history,
				R.id.btn_store_done }) {
			assertWhole((TextView) a.findViewById(id));
		}
	}
}
