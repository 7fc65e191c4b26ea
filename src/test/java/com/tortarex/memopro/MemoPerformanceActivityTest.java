/*
 * Seeds three finished-task records around the start of the current week, then drives
 * MemoPerformanceActivity to check the day and week counts, paging between weeks, the export to
 * storage and clearing the history. The first day of the week is set to Sunday in preferences, and
 * the week start is computed with the same calendar helper. So the record at weekStart falls in
 * this week and the one a millisecond earlier falls in the last week. The export's result dialog
 * appears later, so the test polls the latest dialog while idling the main looper.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tortarex.memo.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoPerformanceActivityTest {

	/** A finished-task record as ticking a task done writes it (parent = the task, hidden). */
	private static void addDone(MemoDatabaseHelper db, String content, long when) {
		// The id is max plus one so it cannot clash with any record already in the table.
		db.insertData(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, db.getMaxMemoId() + 1, 100, when, when, when,
				100, content, 0, true, false, -1L, 0);
	}

	private static int rows(MemoPerformanceActivity a) {
		return ((ListView) a.findViewById(R.id.performance_list)).getAdapter().getCount();
	}

	private static String text(MemoPerformanceActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void countsDayAndWeekSavesAndClearsHistory() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = RuntimeEnvironment.getApplication();
		// This literal key must match the one the screen reads for the first day of the week.
		ctx.getSharedPreferences("MemoActivity", 0).edit().putInt("prefs_name_first_day_of_week", Calendar.SUNDAY).commit();
		long weekStart = MemoCalendarHelper.getThisWeekMinTimeMillis(Calendar.SUNDAY);
		// On a Sunday the fix bike record at weekStart is also today's, so the day view then
		// counts two rows.
		boolean todayStartsTheWeek = weekStart == MemoCalendarHelper.getTodayMinTimeMillis();
		MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(ctx);
		addDone(db, "call mum", System.currentTimeMillis());
		addDone(db, "fix bike", weekStart);
		addDone(db, "old chore", weekStart - 1);
		db.close();

		MemoPerformanceActivity a = Robolectric.buildActivity(MemoPerformanceActivity.class).setup().get();
		// For example, on a Wednesday only call mum is today's, so one row.
		assertEquals(todayStartsTheWeek ? 2 : 1, rows(a));

		a.findViewById(R.id.btn_switch_unit).performClick();
		// The week view holds call mum and fix bike; old chore is in the previous week.
		assertEquals(2, rows(a));
		assertEquals(ctx.getString(R.string.str_this_week), text(a, R.id.tv_title));
		assertEquals(ctx.getString(R.string.str_view_by_week), text(a, R.id.btn_switch_unit));
		// Idling lets the list lay out its rows so getChildAt returns one.
		shadowOf(Looper.getMainLooper()).idle();
		View first = ((ListView) a.findViewById(R.id.performance_list)).getChildAt(0);
		// Fix bike, the record at the week's first instant, is listed first, and its weekday reads
		// as Sunday.
		assertEquals("fix bike", ((TextView) first.findViewById(R.id.content)).getText().toString());
		assertEquals(ctx.getString(R.string.str_sunday), ((TextView) first.findViewById(R.id.finish_day_of_week)).getText().toString());
		a.findViewById(R.id.btn_last).performClick();
		// The previous week holds only old chore.
		assertEquals(1, rows(a));
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(ctx.getString(R.string.str_this_week), text(a, R.id.tv_title));

		a.findViewById(R.id.btn_store_done).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_store_to_sdcard).performClick();
		// A ten-second deadline; the loop stops as soon as the latest dialog has an OK button.
		long end = System.currentTimeMillis() + 10000;
		Dialog shown = null;
		while (System.currentTimeMillis() < end && (shown = ShadowDialog.getLatestDialog()).findViewById(R.id.btn_ok) == null) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String where = ((TextView) shown.findViewById(R.id.tv_text)).getText().toString();
		// The path is cut from the message, from the first '/' up to and including ".txt", e.g.
		// "Saved to /sdcard/a.txt" gives "/sdcard/a.txt".
		String saved = new String(Files.readAllBytes(new File(where.substring(where.indexOf('/'), where.indexOf(".txt") + 4)).toPath()), "UTF-8");
		// The file lists this week's tasks numbered and leaves out old chore; its text is the
		// failure message.
		assertTrue(saved, saved.contains("1. fix bike") && saved.contains("call mum") && !saved.contains("old chore"));
		shown.findViewById(R.id.btn_cancel).performClick();

		a.findViewById(R.id.btn_clear_history).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		// Cancelling the clear dialog keeps both rows.
		assertEquals(2, rows(a));
		a.findViewById(R.id.btn_clear_history).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(0, rows(a));
		// Once the history is cleared there is nothing to save, so the save button is disabled.
		assertFalse(((Button) a.findViewById(R.id.btn_store_done)).isEnabled());
	}
}
