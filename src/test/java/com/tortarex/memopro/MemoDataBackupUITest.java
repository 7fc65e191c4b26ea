/*
 * Tests MemoDataBackupUI's backup and restore with external storage mounted through
 * ShadowEnvironment. Tasks with alarms are added straight through MemoDatabaseHelper and
 * MemoAlarmManager. Alarms are read back from ShadowAlarmManager by the item id each one carries.
 * A restore is expected to bring back the backed-up database, drop later tasks and their alarms,
 * raise the stored memo id counter, and flag the UI for an update.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemoDataBackupUITest {
	private Context mCtx;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		// Storage is mounted before each test; the no-storage test unmounts it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mCtx = RuntimeEnvironment.getApplication();
		mPrefs = mCtx.getSharedPreferences("MemoActivity", 0);
	}

	/** Adds a task with a one-shot alarm an hour ahead, as the editor and alarm manager do. */
	private long addTaskWithAlarm(String content) {
		MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(mCtx);
		TaskInfo task = new TaskInfo();
		// The id comes from Utility.getNextMemoId over the app's preferences, so the stored id
		// counter advances.
		task.initTask(new Utility().getNextMemoId(mPrefs), 100, content);
		task.alarmMode = 1;
		// 3600000 ms is one hour.
		task.expectedFinishTime = System.currentTimeMillis() + 3600000L;
		assertTrue(db.insertTask(task) > 0);
		new MemoAlarmManager(mCtx).setAlarm(task.memoId, task.expectedFinishTime);
		db.close();
		return task.memoId;
	}

	private List<Long> alarmedTaskIds() {
		List<Long> ids = new ArrayList<Long>();
		AlarmManager am = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			ids.add(shadowOf(a.operation).getSavedIntent().getLongExtra(MemoAlarmManager.INTENT_DATA_ITEM_ID, -1));
		return ids;
	}

	@Test
	public void backupThenRestoreBringsTheBackedUpDataBack() {
		long before = addTaskWithAlarm("pay rent");
		MemoDataBackupUI ui = Robolectric.buildActivity(MemoDataBackupUI.class).setup().get();

		ui.findViewById(R.id.layout_backup_data).performClick();
		// Idling runs the backup's posted work, so the done dialog exists afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog done = ShadowDialog.getLatestDialog();
		String body = ((TextView) done.findViewById(R.id.tv_dialog_body)).getText().toString();
		// The backup folder is read from the dialog body, starting where the main backup path
		// appears, and it must contain memo.db.
		String dir = body.substring(body.indexOf(FileUtils.getDpMainDirPath()));
		assertTrue(new File(dir, "memo.db").isFile());
		done.findViewById(R.id.btn_ok).performClick();

		// This task is added after the backup, so the restore should remove it and its alarm.
		long after = addTaskWithAlarm("buy milk");
		assertTrue(alarmedTaskIds().contains(after));

		ui.findViewById(R.id.layout_recovery_data).performClick();
		ListView dirs = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dir_list);
		assertEquals(1, dirs.getAdapter().getCount()); // the images folder is not offered
		assertEquals(new File(dir).getName(), dirs.getAdapter().getItem(0));
		shadowOf(dirs).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mCtx.getString(R.string.str_recovery_data_success), ShadowToast.getTextOfLatestToast());

		MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(mCtx);
		String tasks = MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME;
		assertEquals("pay rent", db.getContentByMemoId(tasks, before));
		assertEquals(-1, db.getGroupId(tasks, after));
		// After the restore the id counter sits 100 above the largest memo id.
		assertEquals(db.getMaxMemoId() + 100, mPrefs.getLong("PREFS_NAME_MEMO_ID", -1));
		db.close();
		// Alarms are rebuilt from the restored data: the old task's alarm is present and the later
		// task's alarm is gone.
		assertTrue(alarmedTaskIds().contains(before));
		assertFalse(alarmedTaskIds().contains(after));
		assertTrue(mPrefs.getBoolean("Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", false));
	}

	@Test
	public void restoreFromAFolderWithoutADatabaseKeepsTheAlarms() {
		long id = addTaskWithAlarm("pay rent");
		// mkdirs returns false for a folder that already exists, so the folder must be new; it is
		// the only folder offered, hence item 0.
		assertTrue(new File(FileUtils.getDpMainDirPath(), "dp_data_backup__empty").mkdirs());
		MemoDataBackupUI ui = Robolectric.buildActivity(MemoDataBackupUI.class).setup().get();
		ui.findViewById(R.id.layout_recovery_data).performClick();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dir_list)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mCtx.getString(R.string.str_recovery_data_error_memo_db_not_found), ShadowToast.getTextOfLatestToast());
		// A failed restore leaves the existing alarms alone.
		assertTrue(alarmedTaskIds().contains(id));
	}

	@Test
	public void withoutStorageNothingIsBackedUpOrOffered() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MemoDataBackupUI ui = Robolectric.buildActivity(MemoDataBackupUI.class).setup().get();
		ui.findViewById(R.id.layout_backup_data).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Without storage, backup shows a write error and recovery reports that the main folder is
		// missing.
		assertEquals(mCtx.getString(R.string.str_write_sdcard_error), ShadowToast.getTextOfLatestToast());
		ui.findViewById(R.id.layout_recovery_data).performClick();
		assertEquals(mCtx.getString(R.string.str_recovery_data_error_dp_main_dir_not_found), ShadowToast.getTextOfLatestToast());
	}
}
