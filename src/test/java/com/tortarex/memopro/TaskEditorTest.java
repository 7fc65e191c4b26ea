/*
 * These tests drive the add and modify editors by clicking their views. Child screens, the alarm
 * editor and the picture popup, are built as separate activities from the intents the editor
 * starts. Their results are fed back with receiveResult, as the framework would deliver them.
 * After a save, the assertions read the stored TaskInfo back through the MemoDatabaseHelper kept
 * in setUp. For the alarm they also read the AlarmManager shadow's next scheduled alarm. New tasks
 * take the id getMaxMemoId() + 1.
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmAlertDialog;
import com.tortarex.memopro.alarm.MemoAlarmEditor;
import com.tortarex.memopro.alarm.MemoAlarmManager;

/** Jobs 2 and 3: adding a task in MemoEditorAddNewTask and editing one in MemoEditorModifyTask. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest {
	private Application mApp;
	private MemoDatabaseHelper mDb;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mDb = MemoDatabaseHelper.getDatabaseHelper(mApp);
	}

	/** Opened as the main screen opens it: the add-memo action with the group's id. */
	private MemoEditorAddNewTask openAddEditor(long groupId) {
		Intent it = new Intent(mApp, MemoEditorAddNewTask.class);
		// The action string and the group extra key are the ones the add editor reads to decide
		// which group receives the new task.
		it.setAction("com.tortarex.memopro.memoeditor.action_add_memo");
		it.putExtra("add_item_action_data_key_group_id", groupId);
		return Robolectric.buildActivity(MemoEditorAddNewTask.class, it).setup().get();
	}

	private static TextView text(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	@Test
	public void addTaskWithAlarmIntoTheOpenedGroup() {
		MemoEditorAddNewTask editor = openAddEditor(101L);
		// The editor's title shows the formatted name of the group it was opened for.
		assertEquals(MemoGroupNameFormator.format(mDb.getGroupNameByGID(101L)),
				text(editor, R.id.tv_title_task_type).getText().toString());
		text(editor, R.id.et_item_content).setText("Call the plumber");
		// The save-and-add-next icon shows once the content is non-empty.
		// anEmptyEditorSavesNothing checks the opposite case.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.iv_save_and_add_next).getVisibility());

		// alarm: switch it on (one time), pick tomorrow 09:30, confirm
		editor.findViewById(R.id.iv_alarm_in_editor).performClick();
		// This intent is used both to build the alarm editor and as the request that receiveResult
		// matches the answer to.
		Intent toAlarm = shadowOf(editor).getNextStartedActivity();
		MemoAlarmEditor alarmEditor = Robolectric.buildActivity(MemoAlarmEditor.class, toAlarm).setup().get();
		alarmEditor.findViewById(R.id.tb_alarm_toggle).performClick();
		Calendar when = Calendar.getInstance();
		// Calendar rolls over month and year, so from Jan 31 this yields Feb 1.
		when.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) alarmEditor.findViewById(R.id.dp)).updateDate(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		TimePicker tp = (TimePicker) alarmEditor.findViewById(R.id.tp);
		tp.setCurrentHour(9);
		tp.setCurrentMinute(30);
		alarmEditor.findViewById(R.id.btn_set_alarm).performClick();
		ShadowActivity alarmShadow = shadowOf(alarmEditor);
		assertTrue(alarmEditor.isFinishing());
		// Delivers the alarm editor's result code and intent to the add editor, as the framework
		// would.
		shadowOf(editor).receiveResult(toAlarm, alarmShadow.getResultCode(), alarmShadow.getResultIntent());
		assertTrue(text(editor, R.id.tv_alarm_time_in_editor).getText().toString().endsWith("09:30"));

		editor.findViewById(R.id.iv_save_and_back).performClick();
		assertTrue(editor.isFinishing());
		// A save that finishes the editor sets result code 2, and the result intent carries the
		// group id.
		assertEquals(2, shadowOf(editor).getResultCode());
		assertEquals(101L, shadowOf(editor).getResultIntent().getLongExtra("add_item_result_key_group_id", -1));

		// The task just saved is the one with the highest memo id.
		TaskInfo task = mDb.getTaskInfo(mDb.getMaxMemoId());
		assertEquals("Call the plumber", task.content);
		assertEquals(101L, task.groupId);
		assertEquals(1, task.alarmMode);
		when.set(Calendar.HOUR_OF_DAY, 9);
		when.set(Calendar.MINUTE, 30);
		// when keeps the current seconds and milliseconds, for example 09:30:42.123. Dividing both
		// values by 60000 compares whole minutes only, so a stored 09:30:00 still matches.
		assertEquals(when.getTimeInMillis() / 60000, task.expectedFinishTime / 60000);

		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// The scheduled trigger time equals the task's stored expected finish time.
		assertEquals(task.expectedFinishTime, alarm.triggerAtTime);
		// The alarm's PendingIntent is opened to check that it starts MemoAlarmAlertDialog for
		// this task's id.
		Intent fires = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MemoAlarmAlertDialog.class.getName(), fires.getComponent().getClassName());
		assertEquals(task.memoId, fires.getLongExtra(MemoAlarmManager.INTENT_DATA_ITEM_ID, -1));
	}

	@Test
	public void anEmptyEditorSavesNothing() {
		long lastId = mDb.getMaxMemoId();
		MemoEditorAddNewTask editor = openAddEditor(100L);
		TextView content = text(editor, R.id.et_item_content);
		// Typing and then clearing the text fires the text watcher, so the hidden icon reflects
		// empty content rather than just the initial state.
		content.setText("x");
		content.setText("");
		assertEquals(View.GONE, editor.findViewById(R.id.iv_save_and_add_next).getVisibility());

		editor.findViewById(R.id.iv_save_and_back).performClick();
		assertTrue(editor.isFinishing());
		// Saving with empty content cancels, and the unchanged max id shows that no row was added.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(lastId, mDb.getMaxMemoId());
	}

	private long addTask(String content) {
		TaskInfo task = new TaskInfo();
		task.initTask(mDb.getMaxMemoId() + 1, 100L, content);
		mDb.insertTask(task);
		return task.memoId;
	}

	private MemoEditorModifyTask openModifyEditor(long memoId) {
		Intent it = new Intent(mApp, MemoEditorModifyTask.class);
		it.putExtra(MemoEditorModifyTask.INTENT_EXTRA_DATA_ITEM_ID, memoId);
		return Robolectric.buildActivity(MemoEditorModifyTask.class, it).setup().get();
	}

	@Test
	public void editTaskContentPriorityAndPicture() {
		// Storage is reported as mounted so the photo can be saved to a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long id = addTask("Buy milk");
		MemoEditorModifyTask editor = openModifyEditor(id);
		TextView content = text(editor, R.id.et_item_content);
		assertEquals("Buy milk", content.getText().toString());
		content.setText("Buy oat milk");

		editor.findViewById(R.id.iv_priority_in_editor).performClick();
		// Choosing high priority in the dialog stores priority 2, as asserted after saving.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_set_priority_high).performClick();

		// picture: the popup's "take photo", the camera answers with a small picture
		editor.findViewById(R.id.iv_add_image).performClick();
		Intent toPicker = shadowOf(editor).getNextStartedActivity();
		SelectPicPopupWindow picker = Robolectric.buildActivity(SelectPicPopupWindow.class, toPicker).setup().get();
		picker.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(picker).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's reply carries an 8 x 8 bitmap under the "data" extra.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, photo);
		assertTrue(picker.isFinishing());
		Intent picked = shadowOf(picker).getResultIntent();
		// The popup returns the path of the file it saved. That path must become the task's image
		// row.
		String path = picked.getStringExtra(SelectPicPopupWindow.EXTRA_DATA_FILE_PATH);
		// The popup's result goes back to the modify editor, which then shows the image preview.
		shadowOf(editor).receiveResult(toPicker, shadowOf(picker).getResultCode(), picked);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.layout_image_preview).getVisibility());

		editor.findViewById(R.id.iv_save_and_back).performClick();
		assertTrue(editor.isFinishing());
		TaskInfo task = mDb.getTaskInfo(id);
		assertEquals("Buy oat milk", task.content);
		assertEquals(2, task.priority);
		assertEquals(1, task.imageNumber);
		assertEquals(path, mDb.getImageUriByTaskId(id).get(0));
	}

	@Test
	public void deletingThePictureAsksFirst() {
		long id = addTask("Photo of the receipt");
		// The image row points at a file that does not exist. The check below shows the preview
		// still appears for the stored row.
		mDb.addNewImage(mDb.getMaxImageId() + 1, id, "/nowhere/receipt.jpg");
		TaskInfo withImage = mDb.getTaskInfo(id);
		withImage.imageNumber = 1;
		// imageNumber is saved as 1 so the editor opens with a picture.
		mDb.modifyTask(withImage);
		MemoEditorModifyTask editor = openModifyEditor(id);
		View preview = editor.findViewById(R.id.layout_image_preview);
		assertEquals(View.VISIBLE, preview.getVisibility());

		editor.findViewById(R.id.iv_delete_image).performClick();
		// Cancelling the confirmation leaves the picture in place. Only OK hides the preview.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.VISIBLE, preview.getVisibility());
		editor.findViewById(R.id.iv_delete_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(View.GONE, preview.getVisibility());

		editor.findViewById(R.id.iv_save_and_back).performClick();
		// Saving after deletion sets the count to 0 and removes the task's image rows.
		assertEquals(0, mDb.getTaskInfo(id).imageNumber);
		assertTrue(mDb.getImageUriByTaskId(id).isEmpty());
	}
}
