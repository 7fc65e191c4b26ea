/*
 * Runs the alarm flow under Robolectric against the app's real database and the shadowed
 * AlarmManager. Tasks are inserted directly; alarms are then set through the editor activity or
 * MemoAlarmManager. The ring helper starts the alert activity from the intent held by the
 * scheduled PendingIntent, the same intent the system would fire. The tests check the scheduled
 * trigger time, the text the alert shows, and whether the task's alarm mode survives the ring.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmAlertDialog;
import com.tortarex.memopro.alarm.MemoAlarmEditor;
import com.tortarex.memopro.alarm.MemoAlarmManager;
import com.tortarex.memopro.alarm.MemoSetAlarmAfterBootService;

/** Job 9: an alarm is set on a task, rings with the task's text, and is set again after boot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * Extra names the editor reads and writes; the repeat test passes them directly instead of an
	 * item id.
	 */
	private static final String KEY_MODE = "com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_MODE";
	private static final String KEY_TIME = "com.tortarex.memopro.MemoEditor.EXPECTED_FINISH_TIME";
	private static final String KEY_DAYS = "com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK";

	private Application mApp;
	private MemoDatabaseHelper mDb;
	private ShadowAlarmManager mAlarms;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mDb = MemoDatabaseHelper.getDatabaseHelper(mApp);
		mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Takes the next id past the largest stored memo id, so each call adds a new row.
	 */
	private long addTask(String content, int alarmMode, long time, int days) {
		TaskInfo task = new TaskInfo();
		task.initTask(mDb.getMaxMemoId() + 1, 100L, content);
		task.alarmMode = alarmMode;
		task.expectedFinishTime = time;
		task.alarmDayInWeek = days;
		mDb.insertTask(task);
		return task.memoId;
	}

	/** The activity the scheduled alarm starts, built from the PendingIntent MemoAlarmManager set. */
	private MemoAlarmAlertDialog ring(ShadowAlarmManager.ScheduledAlarm alarm) {
		// The intent saved in the PendingIntent that MemoAlarmManager handed to the AlarmManager.
		Intent fires = shadowOf(alarm.operation).getSavedIntent();
		MemoAlarmAlertDialog alert = Robolectric.buildActivity(MemoAlarmAlertDialog.class, fires).setup().get();
		// Runs work posted during setup, so the alert's views are filled before the asserts read
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		return alert;
	}

	@Test
	public void alarmRingsWithTheTaskAndIsSetAgainAfterBoot() {
		// Mode 0 with time -1: the task starts without an alarm, the mode it is expected to return
		// to once the one-time alarm rings.
		long id = addTask("Take the pills", 0, -1, MemoCalendarHelper.ALARM_DAY_EVERYDAY_IN_WEEK);
		// the task's alarm menu opens the editor with its id: one time, two minutes from now
		Intent open = new Intent(mApp, MemoAlarmEditor.class).putExtra(MemoAlarmEditor.INTENT_DATA_ITEM_ID, id);
		MemoAlarmEditor editor = Robolectric.buildActivity(MemoAlarmEditor.class, open).setup().get();
		// Turns on the alarm toggle before the pickers are set.
		editor.findViewById(R.id.tb_alarm_toggle).performClick();
		Calendar when = Calendar.getInstance();
		// Two minutes ahead keeps the time in the future. The date below comes from the same
		// Calendar, so a run just before midnight still gets the next day's date.
		when.add(Calendar.MINUTE, 2);
		((DatePicker) editor.findViewById(R.id.dp)).updateDate(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		TimePicker tp = (TimePicker) editor.findViewById(R.id.tp);
		tp.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
		// The pickers hold no seconds, so the expected time is read back from the database rather
		// than computed here.
		tp.setCurrentMinute(when.get(Calendar.MINUTE));
		editor.findViewById(R.id.btn_set_alarm).performClick();
		assertEquals(mApp.getString(R.string.str_alarm_added), ShadowToast.getTextOfLatestToast());
		long time = mDb.getTaskInfo(id).expectedFinishTime;
		// Peek leaves the alarm scheduled.
		assertEquals(time, mAlarms.peekNextScheduledAlarm().triggerAtTime);

		// a reboot drops the alarm; BOOT_COMPLETED starts the service that sets it again
		mAlarms.getNextScheduledAlarm();
		// getNextScheduledAlarm removed the only alarm, so nothing is scheduled before the
		// broadcast.
		assertNull(mAlarms.peekNextScheduledAlarm());
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Delivers the broadcast to the receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver only starts the service; Robolectric records the intent without running the
		// service.
		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(MemoSetAlarmAfterBootService.class.getName(), service.getComponent().getClassName());
		// Only create() is called, so the alarm has to be set again by the time onCreate returns.
		Robolectric.buildService(MemoSetAlarmAfterBootService.class, service).create();
		ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
		assertEquals(time, alarm.triggerAtTime);

		MemoAlarmAlertDialog alert = ring(alarm);
		assertFalse(alert.isFinishing());
		// The alert prefixes the task text with " - ".
		assertEquals(" - Take the pills", ((TextView) alert.findViewById(R.id.tv_alarm_content)).getText().toString());
		assertEquals(0, mDb.getTaskInfo(id).alarmMode); // a one-time alarm is used up
		alert.findViewById(R.id.btn_quit).performClick();
		// Quit closes the alert.
		assertTrue(alert.isFinishing());
	}

	@Test
	public void repeatDaysShowAsCheckboxesAndComeBackAsMask() {
		// Bits 1 and 3: 2 | 8 = 10.
		int monWed = (1 << (Calendar.MONDAY - 1)) | (1 << (Calendar.WEDNESDAY - 1));
		// Mode 2, the mode the repeating tests below also store.
		Intent open = new Intent(mApp, MemoAlarmEditor.class).putExtra(KEY_MODE, 2)
				.putExtra(KEY_TIME, System.currentTimeMillis()).putExtra(KEY_DAYS, monWed);
		MemoAlarmEditor editor = Robolectric.buildActivity(MemoAlarmEditor.class, open).setup().get();
		// Sunday first, so box i matches bit i; Monday and Wednesday are at 1 and 3.
		int[] boxes = { R.id.cb_sunday, R.id.cb_monday, R.id.cb_tuesday, R.id.cb_wednesday,
				R.id.cb_thurday, R.id.cb_friday, R.id.cb_saturday };
		for (int i = 0; i < boxes.length; i++) {
			CheckBox cb = (CheckBox) editor.findViewById(boxes[i]);
			assertEquals(i == 1 || i == 3, cb.isChecked());
		}

		// no day left: refused
		editor.findViewById(R.id.cb_monday).performClick();
		// Both days are now unchecked, so the mask would be 0.
		editor.findViewById(R.id.cb_wednesday).performClick();
		editor.findViewById(R.id.btn_set_alarm).performClick();
		assertEquals(mApp.getString(R.string.str_bad_alarm_repeat_day), ShadowToast.getTextOfLatestToast());
		// A refused set leaves the editor open.
		assertFalse(editor.isFinishing());

		editor.findViewById(R.id.cb_wednesday).performClick();
		// Wednesday and Friday give 8 | 32 = 40.
		editor.findViewById(R.id.cb_friday).performClick();
		editor.findViewById(R.id.btn_set_alarm).performClick();
		assertTrue(editor.isFinishing());
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals(2, result.getIntExtra(KEY_MODE, -1));
		assertEquals((1 << (Calendar.WEDNESDAY - 1)) | (1 << (Calendar.FRIDAY - 1)), result.getIntExtra(KEY_DAYS, -1));
	}

	@Test
	public void dailyAlarmAMinuteEarlyOnALaterDayShows() {
		// A moment one minute after now, two days back: only the time of day matches the ring, not
		// the date.
		long base = System.currentTimeMillis() - 2 * MemoCalendarHelper.mDayInMillis + 60000;
		long id = addTask("Gym", 2, base, MemoCalendarHelper.ALARM_DAY_EVERYDAY_IN_WEEK);
		new MemoAlarmManager(mApp).setDailyAlarm(id, base);

		// Rings whatever setDailyAlarm scheduled, whatever its trigger time.
		MemoAlarmAlertDialog alert = ring(mAlarms.peekNextScheduledAlarm());
		assertFalse(alert.isFinishing());
		assertEquals(" - Gym", ((TextView) alert.findViewById(R.id.tv_alarm_content)).getText().toString());
	}

	@Test
	public void repeatAlarmOnAnotherDayDoesNotShow() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Clears today's bit: on a Tuesday (3), 127 & ~4 = 123.
		int otherDays = MemoCalendarHelper.ALARM_DAY_EVERYDAY_IN_WEEK & ~(1 << (today - 1));
		long now = System.currentTimeMillis();
		long id = addTask("Gym", 2, now, otherDays);
		new MemoAlarmManager(mApp).setDailyAlarm(id, now);

		MemoAlarmAlertDialog alert = ring(mAlarms.peekNextScheduledAlarm());
		// The alert closes itself and fills no content.
		assertTrue(alert.isFinishing());
		assertEquals("", ((TextView) alert.findViewById(R.id.tv_alarm_content)).getText().toString());
		// The repeating mode stays set after a skipped day.
		assertEquals(2, mDb.getTaskInfo(id).alarmMode);
		// The alarm repeats once every day.
		assertEquals(MemoCalendarHelper.mDayInMillis, mAlarms.peekNextScheduledAlarm().interval);
	}
}
