/*
 * Re-arms stored alarms after a reboot. onCreate reads every row of the everyday table and, by
 * alarm mode, sets a daily alarm at the next future occurrence or a one-shot alarm. One-shot
 * alarms whose time passed while the device was off are moved to 15 seconds from now, written back
 * and armed.
 */
package com.tortarex.memo.alarm;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.tortarex.memo.MemoCalendarHelper;
import com.tortarex.memo.MemoDatabaseHelper;

public class MemoSetAlarmAfterBootService extends Service {

	private static final String TAG = "MemoSetAlarmAfterBootService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate(){
		
		Log.d(TAG, "onCreate");
		
		MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(this);
		MemoAlarmManager alarmManager = new MemoAlarmManager(this);
		
		if (dbHelper != null) {
			Cursor c = dbHelper.getCursor("memo_everyday_table_name");
			if (c == null) {
				dbHelper.close();
			} else {
				// Get alarm data
				if (c.moveToFirst()) {
					
					int length = c.getCount();
					Log.d(TAG, "length :" + length);

					// Column indexes are looked up once; the loop runs only if moveToFirst found a
					// row.
					int idColumnIndex = c
							.getColumnIndex("memo_id");
					int eftColumnIndex = c
							.getColumnIndex("expected_finish_time");
					int alarmModeColumnIndex = c
							.getColumnIndex("alarm_mode");

					do {
						int alarmMode = c.getInt(alarmModeColumnIndex);
						long memoId = c.getLong(idColumnIndex);
						long eft = c.getLong(eftColumnIndex);
						
						if (alarmMode == 2) {
							if (eft > 0) {
								while (eft < System.currentTimeMillis()) {
									eft += MemoCalendarHelper.mDayInMillis;
								}
								alarmManager.setDailyAlarm(memoId, eft);
							}
						}
						else if(alarmMode == 1){
							if(eft > System.currentTimeMillis()){
								alarmManager.setAlarm(memoId, eft);
							}
							else{
								// A missed one-shot reminder is rescheduled shortly after boot
								// rather than dropped.
								dbHelper.updateAlarm(memoId, 1, System.currentTimeMillis() + 15 * 1000, -1);
								alarmManager.setAlarm(memoId, System.currentTimeMillis() + 15 * 1000);
							}
						}
						
					} while (c.moveToNext());
				}
				
				c.close();
				dbHelper.close();
			}
		}
	}
}
