/*
 * Shows a memo's alarm as a dialog, rings and vibrates, and re-arms or clears the stored alarm.
 * onCreate reads the memo id from the launching intent, creates the handler and calls handleAlarm.
 * handleAlarm loads the task, drops early, off-time, off-day or finished alarms, and otherwise
 * posts the task text to MyHandler. The handler's first message starts playRingtone; later ones,
 * arriving through onNewIntent, only append text. Sound and vibration stop on Quit, onStop,
 * onDestroy or the timer from setRingDuration, and leaving without Quit posts a notification that
 * onResume cancels.
 */
package com.tortarex.memo.alarm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tortarex.memo.Cst;
import com.tortarex.memo.MemoCalendarHelper;
import com.tortarex.memo.MemoDatabaseHelper;
import com.tortarex.memo.R;
import com.tortarex.memo.TaskInfo;

public class MemoAlarmAlertDialog extends Activity {
	// Log tag
	private static final String TAG = "MemoAlarmAlertDialog";

	// Handler message data
	private static final String DATA_KEY_TASK_CONTENT = "MemoAlarmAlertDialog.DATA_KEY_TASK_CONTENT";
	/**
	 * Largest accepted gap between the alarm's time of day and now: 3 * 60 * 1000 = 180000 ms.
	 */
	private static final long ALARM_ERROR_MAX = 3 * 60 * 1000;

	// UI
	private TextView mTvContent = null;
	private Button mBtnQuit = null;

	// Ringtone approach
	private MediaPlayer mAlarmPlayer = null;
	private Vibrator mVibrator = null;

	// Use to update UI
	private MyHandler mHandler = null;

	// Notification data
	private String mContent = "";
	/**
	 * Set from the launching intent in onCreate and used, cast to int, as the notification id in
	 * both onStop and onResume so they match.
	 */
	private long mMemoId = -1;
	/**
	 * Set only by the Quit button; onStop then skips the reminder notification.
	 */
	private boolean mQuit = false;

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();

		// stop ringing
		if (mAlarmPlayer != null) {
			mAlarmPlayer.stop();
			mAlarmPlayer.release();
			mAlarmPlayer = null;
		}

		if (mVibrator != null) {
			mVibrator.cancel();
		}
	}

	/**
	 * Compares only the time of day. The remainder by a day length is taken towards the nearest
	 * day boundary, so an alarm up to three minutes early or late passes. For example, firing two
	 * days and one minute late leaves 60000, which is accepted.
	 */
	boolean checkAlarm(TaskInfo task) {
		long interval = System.currentTimeMillis() - task.expectedFinishTime;
		interval = interval % MemoCalendarHelper.mDayInMillis;
		if (interval > MemoCalendarHelper.mDayInMillis / 2) {
			interval -= MemoCalendarHelper.mDayInMillis;
		} else if (interval < -(MemoCalendarHelper.mDayInMillis / 2)) {
			interval += MemoCalendarHelper.mDayInMillis;
		}
		Log.d(TAG, "interval:" + interval);
		if (Math.abs(interval) < ALARM_ERROR_MAX) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true only when the task text was posted to mHandler; onCreate finishes the dialog on
	 * false. mHandler must already exist, since the accepting path posts to it.
	 */
	boolean handleAlarm(long mid) {
		Log.d(TAG, "handleAlarm memoId : " + mid);
		boolean ret = false;
		MemoDatabaseHelper dbHelper = MemoDatabaseHelper
				.getDatabaseHelper(this);
		if (dbHelper == null) {
			Log.e(TAG, "Error null db helper.");
			return false;
		} else {

			MemoAlarmManager mAlarmManager = new MemoAlarmManager(this);
			TaskInfo info = dbHelper.getTaskInfo(mid);
			if (info == null) {
				Log.e(TAG, "Error task null. Should never happen.");
				return false;
			}

			// Java's % keeps the sign of the left side, so an early firing leaves a negative
			// remainder; six minutes early gives -360000.
			long interval = System.currentTimeMillis() - info.expectedFinishTime;
			interval = interval % MemoCalendarHelper.mDayInMillis;
			Log.d(TAG, "interval:" + interval);

			// On this brand MemoAlarmManager arms alarms six minutes early, so an early firing is
			// held back here instead of shown.
			if (Build.BRAND.equals("Xiaomi")) {
				Log.d(TAG, "Xiaomi phone detected");
				if ((interval < 0) && (Math.abs(interval) > 30 * 1000)) {
					// count * 5000 = delay time
					final long count = (Math.abs(interval)) / (5 * 1000);
					Log.d(TAG, "count " + count);

					Thread newThread = new Thread() {
						public void run() {
							Log.d(TAG, "Sub thread run");
							// PowerManager
							PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
							// Keeps the CPU running through the sleeps so the relaunch happens
							// with the screen off.
							PowerManager.WakeLock wakeLock = pm
									.newWakeLock(
											PowerManager.PARTIAL_WAKE_LOCK
													| PowerManager.ON_AFTER_RELEASE,
											"MemoAlarmAlertDialog");
							wakeLock.acquire();

							try {
								for (int i = 0; i < count; i++) {
									sleep(5 * 1000);
									Log.d(TAG, "Sub thread still alive " + i
											+ "/" + count);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Whether a new instance starts or the one on top gets onNewIntent,
							// handleAlarm runs again with under 5 seconds of the gap left, inside
							// the 30-second limit.
							Intent it = new Intent(MemoAlarmAlertDialog.this,
									MemoAlarmAlertDialog.class);
							it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							it.putExtra(MemoAlarmManager.INTENT_DATA_ITEM_ID,
									mMemoId);
							startActivity(it);
							wakeLock.release();
						}
					};
					newThread.start();
					dbHelper.close();
					return false;
				}
			}

			// A one-shot alarm (mode 1) is cleared before the checks below, so it is marked done
			// whether or not it is shown.
			if (info.alarmMode == 1) {
				dbHelper.updateAlarm(mid, 0,
						-1, -1);
			}

			// Mode 0 is the value written when clearing, so firing in it is unexpected and the row
			// is just cleared again.
			if (info.alarmMode == 0) {
				Log.e(TAG, "Error unexpected alarm");
				dbHelper.updateAlarm(mid, 0,
						-1, -1);
				dbHelper.close();
				ret = false;
			} else if (info.alarmMode == 2
					&& !MemoCalendarHelper.isTodayAlarmDay(info.alarmDayInWeek)) {
				Log.d(TAG, "Today not alarm daiy in week.");
				dbHelper.close();
				ret = false;
			} else if (!checkAlarm(info)) {
				// Off-time firing: a one-shot alarm still ahead is re-armed and one in the past
				// cleared; a daily alarm is moved forward a day at a time until after now and
				// re-armed.
				Log.e(TAG,
						"Error unexpected alarm. checkAlarm() failed.");
				// ignore the alarm

				// reset manager
				if (info.alarmMode == 1) {
					if (info.expectedFinishTime > System.currentTimeMillis()) {
						mAlarmManager.setAlarm(mid, info.expectedFinishTime);
					} else {
						dbHelper.updateAlarm(mid,
								0, -1, -1);
					}
				} else if (info.alarmMode == 2) {
					while (info.expectedFinishTime < System
							.currentTimeMillis()) {
						info.expectedFinishTime += MemoCalendarHelper.mDayInMillis;
					}
					mAlarmManager.setDailyAlarm(mid, info.expectedFinishTime);
				}
				dbHelper.close();
				ret = false;
			} else if (info.isFinish) {
				Log.e(TAG, "task is finished. do not alarm");
				if (info.alarmMode == 1) {
					dbHelper.updateAlarm(mid,
							0, -1, -1);
				}
				dbHelper.close();
				ret = false;
			} else {
				dbHelper.close();

				// Get alarm content

				Message msg = new Message();
				// The message is handled on the main thread after this returns, where MyHandler
				// starts the ringtone.
				if (info.content != null) {
					Bundle bd = new Bundle();
					bd.putString(DATA_KEY_TASK_CONTENT, info.content);
					msg.setData(bd);
					mHandler.sendMessage(msg);
					ret = true;
				} else {
					Log.e(TAG, "Error null task.content");
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Reached when an intent targets the dialog already on top, such as another alarm or the
	 * delayed relaunch; its text is appended. Ids of 0 or less are skipped, but the widget
	 * broadcast is still sent.
	 */
	@Override
	public void onNewIntent(Intent it) {

		Log.d(TAG, "onNewIntent");

		// get Data from bundle.
		Bundle bd = it.getExtras();
		if (bd == null) {
			Log.e(TAG, "Error null bundle");
		} else {
			long memoId = bd
					.getLong(MemoAlarmManager.INTENT_DATA_ITEM_ID);
			if (memoId > 0) {
				handleAlarm(memoId);
			}

			// send broadcast to update widget
			Intent intent = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onResume() {

		Log.d(TAG, "onResume");
		super.onResume();

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Removes the reminder that onStop posted under the same id.
		mNotificationManager.cancel((int) mMemoId);
	}

	@Override
	public void onStart() {

		Log.d(TAG, "onStart");
		super.onStart();
	}

	/**
	 * With no ringtone chosen only vibration runs, and its stop timer is set only if vibration is
	 * on. If creating or starting the chosen ringtone throws, for example when MediaPlayer.create
	 * returns null, the bundled alarm sound plays instead.
	 */
	void playRingtone() {

		SharedPreferences settings = getSharedPreferences(
				"MemoActivity", 0);
		boolean vibrateWhenAlarm = settings.getBoolean(
				"Cst.PREFS_NAME_VIBRATE_WHEN_ALARM", false);

		if (vibrateWhenAlarm) {
			// Waits 700 ms, buzzes 1000 ms, twice, and repeats from index 0 until cancelled.
			mVibrator.vibrate(new long[] { 700, 1000, 700, 1000 }, 0);
		}

		String ringtoneStr = settings.getString(
				"prefs_name_ringtone", "");
		try {
			if (ringtoneStr.equals("")) {
				if (vibrateWhenAlarm) {
					setRingDuration(settings);
				}
			} else {
				mAlarmPlayer = MediaPlayer.create(this,
						Uri.parse(ringtoneStr));
				mAlarmPlayer.setLooping(true);
				mAlarmPlayer.start();
				setRingDuration(settings);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mAlarmPlayer = MediaPlayer.create(this, R.raw.alarm_classic);
			mAlarmPlayer.setLooping(true);
			mAlarmPlayer.start();
			setRingDuration(settings);
		}

	}

	/**
	 * Schedules one stop of sound and vibration after ringDuration * 30 seconds; with no stored
	 * index the default 10 gives 300000 ms. A table entry of -1 schedules no stop. The stored
	 * index must lie inside Cst.ring_duration.
	 */
	void setRingDuration(SharedPreferences settings) {
		int ring_duration_index = settings.getInt("Cst.PREFS_NAME_RING_DURATION_INDEX", -1);
		int ringDuration = 10;
		if(ring_duration_index != -1){
			ringDuration = Cst.ring_duration[ring_duration_index];
		}
		if (ringDuration != -1) {
			Log.d(TAG, "current time: " + System.currentTimeMillis());
			Log.d(TAG, "ringDuration: " + ringDuration);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "[run] current time: "
							+ System.currentTimeMillis());
					// stop ringing
					if (mAlarmPlayer != null) {
						mAlarmPlayer.stop();
						mAlarmPlayer.release();
						mAlarmPlayer = null;
					}
					if (mVibrator != null) {
						mVibrator.cancel();
					}
				}
			}, ringDuration * 30 * 1000);
		}
	}

	/**
	 * mHandler and the views must exist before handleAlarm, whose accepting path posts to the
	 * handler that writes mTvContent. A missing bundle, an id of 0 or less, or a refused alarm
	 * finishes the dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "on create");
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.alert_dialog);
		getWindow().setTitle(getString(R.string.str_app_name));
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_alarm_tiny);

		mHandler = new MyHandler();

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mTvContent = (TextView) findViewById(R.id.tv_alarm_content);
		mBtnQuit = (Button) findViewById(R.id.btn_quit);
		mTvContent.setText("");

		mBtnQuit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// stop ringing
				if (mAlarmPlayer != null) {
					mAlarmPlayer.stop();
					mAlarmPlayer.release();
					mAlarmPlayer = null;
				}

				if (mVibrator != null) {
					mVibrator.cancel();
				}

				mQuit = true;
				finish();
			}
		});

		// get Data from bundle.
		Bundle bd = getIntent().getExtras();
		if (bd == null) {
			Log.e(TAG, "Error null bundle");
			finish();
		} else {
			long mid = bd.getLong(MemoAlarmManager.INTENT_DATA_ITEM_ID);
			if (mid <= 0) {
				Log.e(TAG, "Error memoId <= 0");
				finish();
			} else {

				Log.d(TAG, "memoId : " + mid);
				mMemoId = mid;

				if (!handleAlarm(mid)) {
					finish();
				}

				// send broadcast to update widget
				Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			}
		}
	}

	@Override
	public void onStop() {

		Log.d(TAG, "on stop");
		super.onStop();

		// stop ringing
		if (mAlarmPlayer != null) {
			mAlarmPlayer.stop();
			mAlarmPlayer.release();
			mAlarmPlayer = null;
		}

		if (mVibrator != null) {
			mVibrator.cancel();
		}

		// Leaving without Quit, for example with the home key, posts a notification with the task
		// text; tapping it reopens the dialog and auto-cancel removes it.
		if (!mQuit) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			int icon = R.drawable.icon;

			CharSequence tickerText = getString(R.string.str_app_name);
			if (mContent != null) {
				tickerText = mContent;
			}

			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);

			CharSequence contentTitle = getString(R.string.str_app_name);
			CharSequence contentText = tickerText;
			Intent notificationIntent = new Intent(this,
					MemoAlarmAlertDialog.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(this, contentTitle, contentText,
					contentIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;

			mNotificationManager.notify((int) mMemoId, notification);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the Quit button is the user's way out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back key is ignored
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created in onCreate on the main thread, so it may touch the views. An empty text view marks
	 * the first alarm, which starts the ringtone; later alarms only append after a blank line.
	 * mContent mirrors the text for the notification in onStop.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Get bundle.
			Bundle bd = msg.getData();
			if (bd == null) {
				Log.e(TAG, "Error null message bundle");
			} else {
				// Set string to TextView.
				String taskContent = bd.getString(DATA_KEY_TASK_CONTENT);
				if (taskContent != null) {
					String content = mTvContent.getText().toString();
					if (content.equals("")) {
						playRingtone();
						mContent = new String(" - " + taskContent);
						mTvContent.setText(" - " + taskContent);
					} else {
						mContent = new String(content + "\n\n - "
								+ taskContent);
						mTvContent.setText(content + "\n\n - " + taskContent);
					}
				} else {
					Log.e(TAG, "Error null task content");
				}
			}
		}
	}
}
