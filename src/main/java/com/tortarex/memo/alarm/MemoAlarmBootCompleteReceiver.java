/*
 * Starts MemoSetAlarmAfterBootService once booting completes, since AlarmManager alarms do not
 * survive a reboot; any other action is only logged.
 */
package com.tortarex.memo.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MemoAlarmBootCompleteReceiver extends BroadcastReceiver {

	private static final String TAG = "MemoAlarmBootCompleteReceiver"; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "on receive");
		
		String action = intent.getAction();
		if(action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)){
			Log.d(TAG, "ACTION_BOOT_COMPLETED");
			
			Intent it = new Intent(context, MemoSetAlarmAfterBootService.class);
			context.startService(it);
		}
		else{
			Log.e(TAG, "Unexpected intent");
		}
	}
}
