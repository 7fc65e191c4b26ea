/*
 * Wraps the system AlarmManager to schedule, repeat and cancel the alarm dialog for one memo. Each
 * PendingIntent targets MemoAlarmAlertDialog with the memo id as extra and (int) memoId as request
 * code, so cancelAlarm matches an alarm by rebuilding the same intent. On one device brand the
 * trigger time is moved six minutes earlier, and the dialog waits out that gap before showing.
 */
package com.tortarex.memo.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.tortarex.memo.MemoCalendarHelper;

public class MemoAlarmManager {

	public static final String	TAG = "MemoAlarmManager";
	public static final String INTENT_DATA_ITEM_ID = "memo.alarm.MemoAlarmEditor.INTENT_DATA_ITEM_ID";
	
	private Context	mContext 	= null;
	private AlarmManager mAlarmManager = null;
	
	public MemoAlarmManager(Context ctx) {
		mContext = ctx;
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void setAlarm(long memoId, long expected_time) {
		
		Log.d(TAG, "setAlarm memoId: " + memoId);
		if (Build.BRAND.equals("Xiaomi")) {
            Log.d(TAG, "Xiaomi phone detected");
            expected_time -= 1000 * 60 * 6; // 6 minutes ahead
        }

		Intent it = new Intent(mContext, MemoAlarmAlertDialog.class);
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra(INTENT_DATA_ITEM_ID, memoId);
		PendingIntent pi = PendingIntent.getActivity(mContext, (int)memoId,
				it, 0);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, expected_time, pi);
	}

	public void cancelAlarm(long memoId) {
		
		Log.d(TAG, "cancelAlarm memoId: " + memoId);
		
		Intent it = new Intent(mContext, MemoAlarmAlertDialog.class);
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra(INTENT_DATA_ITEM_ID, memoId);
		PendingIntent pi = PendingIntent.getActivity(mContext, (int)memoId,
				it, 0);
		mAlarmManager.cancel(pi);
	}

	public void setDailyAlarm(long memoId, long expected_time) {
		
		Log.d(TAG, "setAlarm memoId: " + memoId);
		
		Intent it = new Intent(mContext, MemoAlarmAlertDialog.class);
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra(INTENT_DATA_ITEM_ID, memoId);
		PendingIntent pi = PendingIntent.getActivity(mContext, (int)memoId,
				it, 0);
		
		// Rolls a past start forward by whole days: yesterday 08:00 becomes today 08:00, or
		// tomorrow 08:00 if today's has passed.
		while(expected_time < System.currentTimeMillis()){
			expected_time += MemoCalendarHelper.mDayInMillis;
		}

		if (Build.BRAND.equals("Xiaomi")) {
            Log.d(TAG, "Xiaomi phone detected");
            expected_time -= 1000 * 60 * 6; // 6 minutes ahead
        }
		
		// Repeats once a day from that first trigger.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, expected_time,
				MemoCalendarHelper.mDayInMillis, pi);
	}

	// @return need update database
	public boolean resetAlarm(int alarmMode, long eft, long memoId) {
		// A daily alarm with a positive time is re-armed at its next future occurrence; a one-shot
		// alarm is re-armed only if still ahead, and a past one returns true so the caller can
		// clear it. Other modes do nothing and return false.
		boolean ret = false;
		if (alarmMode == 2) {
			if (eft > 0) {
				while (eft < System.currentTimeMillis()) {
					eft += MemoCalendarHelper.mDayInMillis;
				}
				setDailyAlarm(memoId, eft);
			}
		} else if (alarmMode == 1) {
			if (eft > System.currentTimeMillis()) {
				setAlarm(memoId, eft);
			} else {
				ret = true;
			}
		}
		return ret;
	}
}
