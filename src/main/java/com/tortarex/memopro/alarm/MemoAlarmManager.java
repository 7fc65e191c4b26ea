/*
 * Registers and cancels system alarms that open MemoAlarmAlertDialog with a memo id extra. Each
 * PendingIntent uses the memo id as its request code. As a result, setAlarm, setDailyAlarm and
 * cancelAlarm for the same memo build matching PendingIntents that replace or cancel one another.
 * resetAlarm picks the one-time or daily path from the alarm mode.
 */
package com.tortarex.memopro.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortarex.memopro.MemoCalendarHelper;

public class MemoAlarmManager {
	public static final String TAG = "MemoAlarmManager";
	public static final String INTENT_DATA_ITEM_ID = "memo.alarm.MemoAlarmEditor.INTENT_DATA_ITEM_ID";
	
	private Context mContext;
	private AlarmManager mAlarmManager = null;
	
	public MemoAlarmManager(Context context){
		mContext = context;
		/** 设置定时器管理服务 */
		mAlarmManager =  (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void setAlarm(long memoId, long expected_time){
		Log.d(TAG, "setAlarm memoId: " + memoId);
		
		Intent it = new Intent(mContext, MemoAlarmAlertDialog.class);
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra(INTENT_DATA_ITEM_ID, memoId);
		// The request code keeps memos apart, because extras are not compared when Android matches
		// intents.
		PendingIntent pi = PendingIntent.getActivity(mContext, (int)memoId, it, 0);   
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, expected_time, pi);
	}
	
	public void cancelAlarm(long memoId){
		Log.d(TAG, "cancelAlarm memoId: " + memoId);
		
		Intent it = new Intent(mContext, MemoAlarmAlertDialog.class);
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra(INTENT_DATA_ITEM_ID, memoId);
		PendingIntent pi = PendingIntent.getActivity(mContext, (int)memoId, it, 0);   
		mAlarmManager.cancel(pi);
	}
	
	public void setDailyAlarm(long memoId, long expected_time){
		Log.d(TAG, "setAlarm memoId: " + memoId);
		
		Intent it = new Intent(mContext, MemoAlarmAlertDialog.class);
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra(INTENT_DATA_ITEM_ID, memoId);
		PendingIntent pi = PendingIntent.getActivity(mContext, (int)memoId, it, 0);
		// Moves a past start forward by whole days so the first fire is in the future; later fires
		// repeat every mDayInMillis.
		while(expected_time < System.currentTimeMillis()){
			expected_time += MemoCalendarHelper.mDayInMillis;
		}
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, expected_time, MemoCalendarHelper.mDayInMillis, pi);
	}
	
	/**
	 * Returns true only for a one-time alarm whose time has passed, leaving it to the caller; a
	 * daily alarm with no positive time sets nothing.
	 */
	public boolean resetAlarm(int alarmMode, long eft, long memoId){
		boolean misfit = false;
		if(alarmMode == 2){
			if(eft > 0){
				while(eft < System.currentTimeMillis()) eft += MemoCalendarHelper.mDayInMillis;
				setDailyAlarm(memoId, eft);
			}
		}else if(alarmMode == 1){
			if(eft > System.currentTimeMillis()){
				setAlarm(memoId, eft);
			}else{
				misfit = true;
			}
		}
		return misfit;
	}
}
