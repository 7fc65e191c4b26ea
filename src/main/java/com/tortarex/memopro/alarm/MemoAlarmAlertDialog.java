/*
 * Shows a dialog-styled alarm screen for memo tasks that rings or vibrates until the user presses
 * Quit or the ring duration runs out. onCreate and onNewIntent pass the memo id from the alarm
 * intent to handleAlarm. handleAlarm loads the task, drops or reschedules alarms that are not due,
 * and otherwise posts the task text to MyHandler. MyHandler shows the text and starts the sound
 * for the first task, and setRingDuration schedules the stop on that same handler. If the screen
 * is left without Quit, onStop posts a notification under the memo id, and onResume cancels it
 * when the screen returns.
 */
package com.tortarex.memopro.alarm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tortarex.memo.R;
import com.tortarex.memopro.Cst;
import com.tortarex.memopro.MemoCalendarHelper;
import com.tortarex.memopro.MemoDatabaseHelper;
import com.tortarex.memopro.TaskInfo;

public class MemoAlarmAlertDialog extends Activity{
	private static final String TAG = "MemoAlarmAlertDialog";
	
	/**
	 * Largest gap allowed, in milliseconds (three minutes), between now and the task's time of day
	 * for an alarm to count as due.
	 */
	private static final long ALARM_ERROR_MAX = 180000;
	private static final String DATA_KEY_TASK_CONTENT = "MemoAlarmAlertDialog.DATA_KEY_TASK_CONTENT";
	
	private TextView mTvContent = null;
	private Button mBtnQuit = null;
	private MediaPlayer mAlarmPlayer = null;
	private Vibrator mVibrator;
	/**
	 * Mirrors the text shown in mTvContent so onStop can use it as the notification text.
	 */
	private String mContent = "";
	private long mMemoId = -1;
	/**
	 * Set only by the Quit button; onStop posts the reminder notification only while this is
	 * false.
	 */
	private boolean mQuit = false;
	private MyHandler mHandler;
		
	@Override
	public void onDestroy(){
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		if(mAlarmPlayer != null){
			mAlarmPlayer.stop();
			mAlarmPlayer.release();
			mAlarmPlayer = null;
		}
		if(mVibrator != null) mVibrator.cancel();
	}
	
	/**
	 * Compares only the time of day. The difference is reduced modulo one day towards the nearest
	 * day boundary, so a daily task set for 08:00 passes at 07:58 or 08:02 on any later day, and
	 * abs() covers both sides.
	 */
	boolean checkAlarm(TaskInfo task){
		long interval = System.currentTimeMillis() - task.expectedFinishTime;
		
		// Java's remainder keeps the sign of the dividend, so the value lands between minus one
		// day and one day, and the branches fold it into half a day: 2 days and 2 minutes late
		// gives 120000, 2 days and 2 minutes early gives -120000, both under ALARM_ERROR_MAX.
		interval %= MemoCalendarHelper.mDayInMillis;
		if (interval > MemoCalendarHelper.mDayInMillis / 2)
			interval -= MemoCalendarHelper.mDayInMillis;
		else if (interval < -(MemoCalendarHelper.mDayInMillis / 2))
			interval += MemoCalendarHelper.mDayInMillis;
		Log.d(TAG, "interval:" + interval);
		return Math.abs(interval) < ALARM_ERROR_MAX;
	}
	
	/**
	 * Returns true only when the task text was posted to mHandler, so mHandler must already exist;
	 * onCreate finishes the activity on false, while onNewIntent ignores the result.
	 */
	boolean handleAlarm(long memoId){
		Log.d(TAG, "handleAlarm memoId : " + memoId);
		
		MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(this);
		if(db == null){
			Log.e(TAG, "Error null db helper.");
			return false;
		}
		
		MemoAlarmManager manager = new MemoAlarmManager(this);
		TaskInfo task = db.getTaskInfo(memoId);
		if(task == null){
			Log.e(TAG, "Error task null. Should never happen.");
			return false;
		}

		if(task.alarmMode == 1){
			/** Alarm with data/time is valid only once. */
			db.updateAlarm(memoId, 0, -1, -1);
		}
		
		Log.d(TAG, ">>>task.alarmDayInWeek:" + Integer.toHexString(task.alarmDayInWeek));
		Log.d(TAG, ">>>task.alarmMode:" + task.alarmMode);
		Log.d(TAG, ">>>task.memoId:" + task.memoId);
		
		// Mode 0 is the value written to cancel an alarm, so a fire in this mode is stale and the
		// record is cleared again.
		if(task.alarmMode == 0){
			Log.e(TAG, "Error unexpected alarm");
			db.updateAlarm(memoId, 0, -1, -1);
			db.close();
			return false;
		}
		
		// The system alarm for mode 2 repeats every day, so days rejected by isTodayAlarmDay are
		// simply skipped and the repeating alarm stays registered.
		if((task.alarmMode == 2) && !MemoCalendarHelper.isTodayAlarmDay(task.alarmDayInWeek)){
			Log.d(TAG, "Today not alarm daiy in week.");
			db.close();
			return false;
		}

		// A fire more than three minutes off the task's time of day is treated as stray: a
		// one-time alarm still ahead is set again, a past one is cancelled, and a daily one moves
		// to its next future time.
		if(!checkAlarm(task)){
			Log.e(TAG, "Error unexpected alarm. checkAlarm() failed.");
			
			if(task.alarmMode == 1){
				if(task.expectedFinishTime > System.currentTimeMillis()){
					/** Set alarm again if the expected finish time is bigger than current time. */
					manager.setAlarm(memoId, task.expectedFinishTime);
				}else{
					/** Cancel alarm. */
					db.updateAlarm(memoId, 0, -1, -1);
				}				
			}else if(task.alarmMode == 2){
				// Steps whole days until the time is in the future: a daily 08:00 stored three
				// days back and checked at 12:00 ends at 08:00 tomorrow.
				while(task.expectedFinishTime < System.currentTimeMillis()){
					task.expectedFinishTime += MemoCalendarHelper.mDayInMillis;
				}
				
				/** Set alarm again for daily alarm. */
				manager.setDailyAlarm(memoId, task.expectedFinishTime);
			}
			
			db.close();
			return false;
		}
		
		/** Do not show alarm dialog for finished task. */
		if(task.isFinish){
			Log.e(TAG, "task is finished. do not alarm");
			if(task.alarmMode == 1) db.updateAlarm(memoId, 0, -1, -1);
			db.close();
			return false;
		}
		
		db.close();
		
		// The text goes through mHandler rather than straight to the view, and MyHandler decides
		// whether it is the first text, which also starts the sound.
		Message msg = new Message();
		if(task.content != null){
			Bundle bd = new Bundle();
			bd.putString(DATA_KEY_TASK_CONTENT, task.content);
			msg.setData(bd);
			
			mHandler.sendMessage(msg);
		}else{
			Log.e(TAG, "Error null task.content");
			return false;
		}	
		
		return true;
	}
	
	/**
	 * FLAG_ACTIVITY_SINGLE_TOP, set by MemoAlarmManager, routes an alarm that fires while this
	 * screen is on top here instead of into a new screen. Its text is appended to what is shown,
	 * and mMemoId keeps the first id.
	 */
	public void onNewIntent(Intent it){
		Log.d(TAG, "onNewIntent");
		
		Bundle bd = it.getExtras();
		if(bd == null){
			Log.e(TAG, "Error null bundle");
			return;
		}
		
        long memoId = bd.getLong(MemoAlarmManager.INTENT_DATA_ITEM_ID);
        if(memoId > 0) handleAlarm(memoId);
   		
        Intent intent = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
   		sendBroadcast(intent);
	}
	
	public void onResume(){
		Log.d(TAG, "onResume");
		
		super.onResume();
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
		// Removes the notification that onStop posted under the same id.
		notificationManager.cancel((int) mMemoId);
	}
	
	public void onStart(){
		Log.d(TAG, "onStart");
		super.onStart();
	}

    @Override
	public void onCreate(Bundle savedInstanceState){
		Log.d(TAG, "on create");
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
       
		setContentView(R.layout.alert_dialog);
        getWindow().setTitle(getString(R.string.str_app_name));
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_alarm_tiny);
           
        // Must exist before handleAlarm posts to it. It is created on the main thread, so its
        // messages are handled after onCreate returns.
        mHandler = new MyHandler();
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
       	mTvContent = (TextView)findViewById(R.id.tv_alarm_content);
        mBtnQuit = (Button)findViewById(R.id.btn_quit);
        mTvContent.setText("");
        mBtnQuit.setOnClickListener(new View.OnClickListener(){
       	public void onClick(View v){
   				if(mAlarmPlayer != null){
   					mAlarmPlayer.stop();
   					mAlarmPlayer.release();
   					mAlarmPlayer = null;
   				}
   				if(mVibrator != null) mVibrator.cancel();
   				mQuit = true;
   				finish();
   			}
       	});
        
        Bundle bd = getIntent().getExtras();
        if(bd == null){
   			Log.e(TAG, "Error null bundle");
   			finish();
   		}else{
   			long memoId = bd.getLong(MemoAlarmManager.INTENT_DATA_ITEM_ID);
   			if(memoId <= 0){
   				Log.e(TAG, "Error memoId <= 0");
   				finish();
   			}else{
   				
   		   		Log.d(TAG, "memoId : " + memoId);
   		    	mMemoId = memoId;
   		    	// On false nothing is shown and the activity closes; the widget broadcast below is
   		    	// still sent.
   		    	if(!handleAlarm(memoId)) finish();
   		        Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
   		   		sendBroadcast(it);
   		   		
   			}
   		}
	}
	
	@Override
	public void onStop(){
		Log.d(TAG, "on stop");
		super.onStop();
		
		if(mAlarmPlayer != null){
			mAlarmPlayer.stop();
			mAlarmPlayer.release();
			mAlarmPlayer = null;
		}
		if(mVibrator != null) mVibrator.cancel();
		
		// Leaving by any route other than Quit leaves the alarm unanswered. A notification with
		// default sound then reopens this activity, and its id matches the cancel in onResume.
		if(!mQuit){
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
			int icon = R.drawable.icon;
			CharSequence tickerText = getString(R.string.str_app_name);
			if(mContent != null) tickerText = mContent;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			CharSequence contentTitle = getString(R.string.str_app_name);
			CharSequence contentText = tickerText;
			Intent notificationIntent = new Intent(this, MemoAlarmAlertDialog.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			          
			notificationManager.notify((int) mMemoId, notification);
		}
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is swallowed so that only Quit, which sets mQuit, dismisses the alarm.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg){
			Bundle bd = msg.getData();
			if(bd == null){
				Log.e(TAG, "Error null message bundle");
				return;
			}
			
			String taskContent = bd.getString(DATA_KEY_TASK_CONTENT);
			if(taskContent != null){
				String tmpStr = mTvContent.getText().toString();
				// Empty text marks the first task on this screen, so sound starts only once; later
				// tasks are appended after a blank line.
				if(tmpStr.equals("")){
					playRingtone();
					mContent = " - " + taskContent;
					mTvContent.setText(" - " + taskContent);
				}else{
					mContent = tmpStr + "\n\n - " + taskContent;
					mTvContent.setText(tmpStr + "\n\n - " + taskContent);
				}
			}else{
				Log.e(TAG, "Error null task content");
			}
		}
	}

	void playRingtone(){
		SharedPreferences settings = getSharedPreferences("MemoActivity", 0);
		
		boolean vibrate = settings.getBoolean("Cst.PREFS_NAME_VIBRATE_WHEN_ALARM", false);
		// The pattern waits 700 ms, vibrates 1000 ms, waits 700 ms and vibrates 1000 ms. Repeat
		// index 0 loops it until cancel() is called by Quit, onStop, onDestroy or the duration
		// timer.
		if(vibrate) mVibrator.vibrate(new long[]{700, 1000, 700, 1000}, 0);
		
		String ringtone = settings.getString("prefs_name_ringtone", "");
		try {
			// An empty value is what RingtoneHelper stores for silent, so no player is created and
			// the stop timer is needed only for vibration.
			if(ringtone.equals("")){
				if(vibrate) setRingDuration(settings);
			}else{
				mAlarmPlayer = MediaPlayer.create(this, Uri.parse(ringtone));
				mAlarmPlayer.setLooping(true);
				mAlarmPlayer.start();
				setRingDuration(settings);
			}
		} catch (Exception e) {
			// Any failure, such as MediaPlayer.create returning null for an unplayable URI, falls
			// back to the bundled alarm sound.
			e.printStackTrace();
			mAlarmPlayer = MediaPlayer.create(this, R.raw.alarm_classic);
			mAlarmPlayer.setLooping(true);
			mAlarmPlayer.start();
			setRingDuration(settings);
		}
	}
	
	void setRingDuration(SharedPreferences settings){
		int ring_duration_index = settings.getInt("Cst.PREFS_NAME_RING_DURATION_INDEX", -1);
		// Units are 30 seconds: the default of 10, used when no index is stored, stops after
		// 300000 ms (five minutes); a table value of -1 rings until stopped.
		int ringDuration = 10;
		if(ring_duration_index != -1 ) ringDuration = Cst.ring_duration[ring_duration_index];
		if(ringDuration != -1){
			Log.d(TAG, "current time: " + System.currentTimeMillis());
			Log.d(TAG, "ringDuration: " + ringDuration);
			
			// Runs on the main thread like Quit and the lifecycle methods; if they already
			// released the player, only the vibrator cancel takes effect.
			mHandler.postDelayed(new Runnable(){
				public void run(){
					Log.d(TAG, "[run] current time: " + System.currentTimeMillis());
					if(mAlarmPlayer != null){
						mAlarmPlayer.stop();
						mAlarmPlayer.release();
						mAlarmPlayer = null;
					}
					if(mVibrator != null) mVibrator.cancel();
				}
			}, ringDuration * 30000);
		}		
	}
}
