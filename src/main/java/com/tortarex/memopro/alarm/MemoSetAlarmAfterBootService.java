/*
 * Restores memo alarms after a reboot by reading every row of the everyday table and registering
 * each alarm again through MemoAlarmManager. Daily alarms move to their next future time, and
 * one-time alarms still ahead are set as stored. All the work runs in onCreate.
 */
package com.tortarex.memopro.alarm;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.tortarex.memopro.MemoCalendarHelper;
import com.tortarex.memopro.MemoDatabaseHelper;

public class MemoSetAlarmAfterBootService extends Service {
	private static final String TAG = "MemoSetAlarmAfterBootService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate(){
		Log.d(TAG, "onCreate");
		
	   	MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(this);
	   	MemoAlarmManager alarmManager = new MemoAlarmManager(this);
	   	
	   	if(db != null){
	   		Cursor c = db.getCursor("memo_everyday_table_name");
	   		if(c != null){
	   		   	if(c.moveToFirst()){
	   		   		int length = c.getCount();
	   		   		Log.d(TAG, "length :" + length);
	   		   		
	   		    	int memoIdColumnIndex = c.getColumnIndex("memo_id");
	   		   		int eftColumnIndex = c.getColumnIndex("expected_finish_time");
	   		   		int alarmModeId = c.getColumnIndex("alarm_mode");
	   		   		   		
	   		   		do{   		   			
	   		   			int alarmMode = c.getInt(alarmModeId);
	   		   	    	long memoId = c.getLong(memoIdColumnIndex);
	   		   			long eft = c.getLong(eftColumnIndex);
	   		   			
	   		   			if(alarmMode == 2){
	   		   				if(eft > 0){
	   		   					while(eft < System.currentTimeMillis()) eft += MemoCalendarHelper.mDayInMillis;
	   		   					alarmManager.setDailyAlarm(memoId, eft);
	   		   				}
	   		   			}else if(alarmMode == 1){
	   		   				if(eft > System.currentTimeMillis()){
	   		   					alarmManager.setAlarm(memoId, eft);
	   		   				}else{
	   		   					// A one-time alarm missed while the device was off is rescheduled
	   		   					// 15 seconds ahead, with the stored time updated to match, so the
	   		   					// dialog's three-minute checkAlarm window accepts it and shows it.
	   		   					db.updateAlarm(memoId, 1, System.currentTimeMillis() + 15000, -1);
	   		   					alarmManager.setAlarm(memoId, System.currentTimeMillis() + 15000);
	   		   				}
	       				}
	   		   		}while(c.moveToNext());
	   		   	}
	   		   	c.close();
	        	db.close();
	   		}else{
	   			db.close();
	   		}
	   	}
	}
}
