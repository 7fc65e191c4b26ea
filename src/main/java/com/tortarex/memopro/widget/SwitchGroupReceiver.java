/*
 * Receives the widget's button and list-row broadcasts and turns them into stored changes. A
 * switch-group action moves the current widget group id kept in the "MemoActivity" preferences. It
 * then broadcasts widget_group_updated so the providers redraw. A mark-as-done action reads the
 * clicked task's current finished flag and text, and taskToggleFinish flips that flag in the
 * database. When marking done, it adds a result row and cancels the alarm; when undoing, it
 * deletes the result row for the current day, week or period and refreshes the alarm. A
 * text_change broadcast follows. A third action only shows a hint toast.
 */
package com.tortarex.memopro.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.tortarex.memo.R;
import com.tortarex.memopro.MemoDatabaseHelper;
import com.tortarex.memopro.MemoEditor;
import com.tortarex.memopro.MemoTaskModel;
import com.tortarex.memopro.Utility;
import com.tortarex.memopro.alarm.MemoAlarmManager;

import java.util.Calendar;

public class SwitchGroupReceiver extends BroadcastReceiver {

    private static final String TAG = "SwitchGroupReceiver";
    private long mCurrentCategoryId = 102L;


    /**
     * isFinish is the state before the toggle; the stored flag becomes its negation, and that same
     * value chooses between adding and deleting a result row.
     */
    void taskToggleFinish(Context context, String content, boolean isFinish, long memoId) {

        Utility utility = new Utility();

        // update alarm
        MemoAlarmManager memoAlarmManager = new MemoAlarmManager(context);

        SharedPreferences mPreferences;
        mPreferences = context.getSharedPreferences("MemoActivity", Context.MODE_PRIVATE);
        // Used only when undoing a weekly task, to decide where the current week starts; Monday
        // when unset.
        int firstDayOfWeek = mPreferences.getInt("prefs_name_first_day_of_week", Calendar.MONDAY);

        MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(context);

        int imageNum = dbHelper.getTaskImageNumber(memoId);

        // tasks with this image number cannot be marked as done
        if (imageNum == MemoTaskModel.HW_GROUP_FAKE_IMAGE_NUMBER) {
            Toast.makeText(context, R.string.str_hw_group_can_not_mark_as_done, Toast.LENGTH_SHORT).show();
        } else {
            dbHelper.setIsFinish("memo_everyday_table_name", memoId, !isFinish);

            MemoEditor.TaskType type = dbHelper.getTaskTypeByMemoId("memo_everyday_table_name", memoId);

            // Maps the task type to the group of the result row: EVERYDAY to 2, EVERYWEEK to 1,
            // and CURRENT or any other type to 100.
            long group_id_wanted = 100L;
            if (type == MemoEditor.TaskType.EVERYDAY) {
                group_id_wanted = 2L;
            } else if (type == MemoEditor.TaskType.EVERYWEEK) {
                group_id_wanted = 1L;
            } else if (type == MemoEditor.TaskType.CURRENT) {
                group_id_wanted = 100L;
            }

            long time = System.currentTimeMillis();

            if (!isFinish) {
                // Marking done, for example a daily task with id 42: a fresh id is taken and a row
                // with parent 42 and group 2 is inserted.
                long newMemoId = utility.getNextMemoId(mPreferences);

                // Passing memoId as the parent is what lets the deletes below find this row by
                // parent memo id when the task is unmarked.
                dbHelper.insertData("memo_everyday_table_name", newMemoId, memoId,
                        time, time, time, group_id_wanted, content, 0, true, false, -1L, imageNum);
                memoAlarmManager.cancelAlarm(memoId);
            } else {
                // Undoing removes only the result row of the current period, today or this week or
                // current, so rows of earlier periods remain.
                if (type == MemoEditor.TaskType.EVERYDAY) {
                    dbHelper.deleteTodayResultTaskByParentMemoId("memo_everyday_table_name", memoId);
                } else if (type == MemoEditor.TaskType.EVERYWEEK) {
                    dbHelper.deleteThisWeekResultTaskByParentMemoId("memo_everyday_table_name", memoId, firstDayOfWeek);
                } else if (type == MemoEditor.TaskType.CURRENT) {
                    dbHelper.deleteCurrentResultTaskByParentMemoId("memo_everyday_table_name", memoId);
                }

                // The task is open again, so its alarm is rebuilt from the database rather than
                // left cancelled.
                utility.updateMemoAlarm(dbHelper, memoAlarmManager, memoId);
            }

            dbHelper.close();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "on receive");
        String action = intent.getAction();

        if (action != null && action.equals("com.tortarex.memopro.widget.WidgetCommon.action_switch_group")) {
            Log.d(TAG, "ACTION_SWITCH_GROUP");
            SharedPreferences settings = context.getSharedPreferences("MemoActivity",
                    Context.MODE_PRIVATE);

            boolean showWeekly = settings.getBoolean("prefs_name_show_everyweek_task", false);
            boolean showDaily = settings.getBoolean("MmemoActivity.prefs_name_show_daily_task", false);

            long widgetCurentGroupId = settings.getLong("prefs_name_widget_current_group_id",
                    100L);

            // group 100 moves to 3; otherwise the database picks the next group
            if (widgetCurentGroupId == 100L) {
                widgetCurentGroupId = 3L;
            } else {
                if (widgetCurentGroupId == 3L) {
                    widgetCurentGroupId = 100L;
                }
                MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(context);
                widgetCurentGroupId = dbHelper.getWidgetNextGroupId(-1L, "memo_group_table_name", widgetCurentGroupId, showDaily, showWeekly);
                dbHelper.close();
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("prefs_name_widget_current_group_id", widgetCurentGroupId);
            // commit writes synchronously, so the new id is stored before the broadcast below goes
            // out.
            editor.commit();
            Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.action.widget_group_updated");
            context.sendBroadcast(it);
        } else if (action != null && action.equals("com.tortarex.memopro.widget.WidgetCommon.ACTION_MARK_TASK_AS_DONE")) {
            Log.d(TAG, "ACTION_MARK_TASK_AS_DONE");
            // The id arrives in the fill-in extras of the clicked row under ACTION_ITEM_CLICK; -1
            // means the extra was absent.
            long memoId = intent.getLongExtra(MemoWidgetProviderScrollable.ACTION_ITEM_CLICK, -1L);
            if (memoId == -1L) {
                Log.d(TAG, "bad memoId received.");
            }

            MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(context);
            // Flag and text are read and this helper is closed before taskToggleFinish opens its
            // own.
            boolean isFinish = dbHelper.getIsFinishByMemoId("memo_everyday_table_name", memoId);
            String task_content = dbHelper.getContentByMemoId("memo_everyday_table_name", memoId);
            dbHelper.close();
            taskToggleFinish(context, task_content, isFinish, memoId);

            // Tells the providers to redraw the text of the current group after the toggle.
            Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
            context.sendBroadcast(it);
        } else if (action != null && action.equals("com.tortarex.memopro.widget.WidgetCommon.ACTION_SCROLLABLE_WIDGET_NOT_SUPPORT")) {
            Log.d(TAG, "ACTION_SCROLLABLE_WIDGET_NOT_SUPPORT");
            Toast.makeText(context, R.string.str_widget_hint, Toast.LENGTH_LONG).show();
        } else {
            Log.e(TAG, "Unexpected intent");
        }
    }
}
