/*
 * Handles clicks coming from the memo widgets. A group-switch click moves the widget group id kept
 * in shared preferences to the next group and broadcasts ACTION_WIDGET_GROUP_UPDATED. A tap on a
 * list item in the scrollable widget flips that task's finished state in the database and
 * broadcasts MAIN_ACTIVITY_TEXT_CHANGE. The unsupported-widget action shows a hint toast.
 * Preferences and database are written before each broadcast goes out, because the providers that
 * receive it read that stored state to redraw.
 */
package com.tortarex.memo.widget;

import java.util.Calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.tortarex.memo.MemoDatabaseHelper;
import com.tortarex.memo.MemoEditor;
import com.tortarex.memo.R;
import com.tortarex.memo.Utility;
import com.tortarex.memo.alarm.MemoAlarmManager;

/**
 * A broadcast receiver to handle widget events: the "Switch group" button click,
 * marking a task as done from the scrollable widget, and the hint shown when the
 * scrollable widget is not supported.
 */
public class SwitchGroupReceiver extends BroadcastReceiver {
	
	private static final String TAG = "SwitchGroupReceiver";
	private long mCurrentCategoryId = 102L;

	/**
	 * isFinish is the state before the tap, and the stored flag is set to its opposite. Finishing
	 * inserts a new row whose parent is memoId, with a fresh id from the preferences counter and a
	 * group chosen from the task type, then cancels the task's alarm. Unfinishing deletes that
	 * result row for today, this week or the current period, depending on the type, and lets
	 * Utility reschedule the alarm.
	 */
	void taskToggleFinish(Context context, String content, boolean isFinish, long memoId) {
		Utility utility = new Utility();
		MemoAlarmManager memoAlarmManager = new MemoAlarmManager(context);
		SharedPreferences mPreferences = context.getSharedPreferences(
				"MemoActivity", Context.MODE_PRIVATE);

		// Used only for weekly tasks, where the result row of this week is found from week
		// boundaries that start on this day; defaults to Monday.
		int firstDayOfWeek = mPreferences.getInt(
				"prefs_name_first_day_of_week",
				Calendar.MONDAY);

		MemoDatabaseHelper dbHelper = MemoDatabaseHelper
				.getDatabaseHelper(context);
		// update finish state
		dbHelper.setIsFinish("memo_everyday_table_name", memoId, !isFinish);
		MemoEditor.TaskType type = dbHelper.getTaskTypeByMemoId("memo_everyday_table_name", memoId);
		int imageNum = dbHelper.getTaskImageNumber(memoId);
		long group_id_wanted = 100L;
		// Group of the result row: EVERYDAY maps to 2, EVERYWEEK to 1, and CURRENT or any other
		// type keeps 100.
		if (type == MemoEditor.TaskType.EVERYDAY) {
			group_id_wanted = 2L;
		} else if (type == MemoEditor.TaskType.EVERYWEEK) {
			group_id_wanted = 1L;
		} else if (type == MemoEditor.TaskType.CURRENT) {
			group_id_wanted = 100L;
		}

		// One timestamp fills all three time columns of the new result row.
		long time = System.currentTimeMillis();
		if (!isFinish) {
			// Task state change from unfinished to finished.
			long newMemoId = utility.getNextMemoId(mPreferences);
			
			dbHelper.insertData("memo_everyday_table_name", newMemoId, memoId, time,
					time, time, group_id_wanted, content, 0, true, false, -1,
					imageNum);
			memoAlarmManager.cancelAlarm(memoId);
			
		} else {
			// Task state change from finished to unfinished.
			if (type == MemoEditor.TaskType.EVERYDAY) {
				// clear its result task of today.
				dbHelper.deleteTodayResultTaskByParentMemoId(
						"memo_everyday_table_name", memoId);
			} else if (type == MemoEditor.TaskType.EVERYWEEK) {
				// clear its result task of this week.
				dbHelper.deleteThisWeekResultTaskByParentMemoId(
						"memo_everyday_table_name", memoId, firstDayOfWeek);
			} else if (type == MemoEditor.TaskType.CURRENT) {
				// clear its current result task.
				dbHelper.deleteCurrentResultTaskByParentMemoId(
						"memo_everyday_table_name", memoId);
			}
			// update alarm if we need
			utility.updateMemoAlarm(dbHelper,memoAlarmManager, memoId);
		}
		dbHelper.close();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "on receive");
		
		String action = intent.getAction();
		if (action != null && action.equals(WidgetCommon.ACTION_SWITCH_GROUP)) {
			Log.d(TAG, "ACTION_SWITCH_GROUP");
			SharedPreferences settings = context.getSharedPreferences(
					"MemoActivity", 0);
			boolean showWeekly = settings.getBoolean(
					"prefs_name_show_everyweek_task", false);
			boolean showDaily = settings.getBoolean(
					"MmemoActivity.prefs_name_show_daily_task", false);
			long widgetCurentGroupId = settings.getLong(
					"prefs_name_widget_current_group_id",
					100L);
			
			// A stored 100, which is also the default when nothing is stored, moves to 3; the
			// widget text code treats 3 as all groups. A stored 3 is mapped back to 100 before the
			// database is asked for the next group, so 3 is followed by whatever comes after 100.
			// Any other id moves to the next group the database returns, given the daily and
			// weekly visibility flags.
			if (widgetCurentGroupId == 100L) {
				// we'll display all task when we switch group to default ALL group.
				widgetCurentGroupId = 3L;
			} else {
				if (widgetCurentGroupId == 3L) {
					widgetCurentGroupId = 100L;
				}
				MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(context);
				widgetCurentGroupId = dbHelper.getWidgetNextGroupId(-1,
						"memo_group_table_name", widgetCurentGroupId, showDaily, showWeekly);
				dbHelper.close();
			}
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("prefs_name_widget_current_group_id",
					widgetCurentGroupId);
			// commit writes synchronously, so the providers that react to the broadcast below read
			// the new id.
			editor.commit();
			
			// broadcast new view
			Intent it = new Intent(WidgetCommon.ACTION_WIDGET_GROUP_UPDATED);
			it.setPackage(context.getPackageName());
			context.sendBroadcast(it);
		} else if (action != null && action.equals(WidgetCommon.ACTION_MARK_TASK_AS_DONE)) {
			Log.d(TAG, "ACTION_MARK_TASK_AS_DONE");
			// The id comes from the tapped list item's extras, merged into the template intent
			// that WidgetCommon sets on the list; -1 means no id was supplied.
			long memoId = intent.getLongExtra("MemoWidgetProviderScrollable.ITEM_CLICK", -1);
			if (memoId == -1) {
				Log.d(TAG, "bad memoId received.");
			}
			MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(context);
			// State and content are read before the toggle, because taskToggleFinish needs the old
			// state and copies the content into the result row.
			boolean isFinish = dbHelper.getIsFinishByMemoId("memo_everyday_table_name", memoId);
			String task_content = dbHelper.getContentByMemoId("memo_everyday_table_name", memoId);
			dbHelper.close();
			taskToggleFinish(context, task_content, isFinish, memoId);
			
			// Providers receiving this refresh the task text of the current group.
			Intent it = new Intent(WidgetCommon.MAIN_ACTIVITY_TEXT_CHANGE);
			it.setPackage(context.getPackageName());
			context.sendBroadcast(it);
		} else if (action != null && action.equals(WidgetCommon.ACTION_SCROLLABLE_WIDGET_NOT_SUPPORT)) {
			Log.d(TAG, "ACTION_SCROLLABLE_WIDGET_NOT_SUPPORT");
			Toast.makeText(context, R.string.str_widget_hint,
					Toast.LENGTH_LONG).show();
		} else {
			Log.e(TAG, "Unexpected intent");
		}
		
	}

}
