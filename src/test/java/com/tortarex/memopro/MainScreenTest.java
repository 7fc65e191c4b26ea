/*
 * Runs Robolectric tests on MemoActivity's main screen: adding a task, working it through its menu
 * or a tap, reordering, and clearing finished tasks. Each test gets a new activity from start()
 * and tears it down in finish(). The tests act on views, then call settle() so worker threads and
 * posted main-looper messages finish before results are read. Results are checked in the database
 * through MemoDatabaseHelper and in the rows of the task list. The helpers chain together: addTask
 * types and clicks, then settles and finds the new id through memoId. longClickMenu finds a row
 * with row() and returns the dialog it opens, and click presses a view in that dialog.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortarex.memo.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-4 on the main screen: add a task, work a task, clear finished tasks. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The table holding ordinary tasks, passed to every per-memo lookup below.
	 */
	private static final String TASKS = MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME;
	private ActivityController<MemoActivity> mController;
	private MemoActivity mActivity;
	private MemoDatabaseHelper mDb;

	@Before
	public void start() {
		// setup() drives the activity through create, start and resume, so its views exist before
		// settle() lets the first load finish.
		mController = Robolectric.buildActivity(MemoActivity.class).setup();
		mActivity = mController.get();
		// The tests read the same database the activity writes.
		mDb = MemoDatabaseHelper.getDatabaseHelper(mActivity);
		settle();
	}

	/* closes the activity's cursors here rather than leaving them to the garbage collector */
	@After
	public void finish() {
		mController.pause().stop().destroy();
	}

	/** Lets the activity's worker threads finish and the main looper run what they posted. */
	static void settle() {
		// Ten rounds of a real 20 ms sleep and a 20 ms looper idle are needed together: sleeping
		// alone runs no posted messages, and idling alone gives the worker threads no wall-clock
		// time.
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Wrapping the interrupt in an unchecked exception keeps the helpers and tests
				// free of throws clauses.
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private ShadowActivity shadow() {
		// The cast picks the shadowOf overload that returns a ShadowActivity.
		return shadowOf((Activity) mActivity);
	}

	private long addTask(String text) {
		// Group 100 is the current group at first launch, as
		// typedTaskIsSavedIntoCurrentGroupAndListed asserts.
		return addTask(100, text);
	}

	private long addTask(long groupId, String text) {
		((EditText) mActivity.findViewById(R.id.et_task_inputbox)).setText(text);
		mActivity.findViewById(R.id.iv_add_task).performClick();
		settle();
		// Returns -1 when nothing was saved, so callers check that the id is above 0.
		return memoId(groupId, text);
	}

	/** The id of the task of that group with that text, or -1. */
	private long memoId(long groupId, String text) {
		// The scan is linear and stops at the first match, so with duplicate texts the first row
		// found wins; the finally block closes the cursor on the early return as well.
		Cursor c = mDb.getChildCursorByGroupId(groupId, true, true);
		try {
			while (c.moveToNext()) {
				if (text.equals(c.getString(c.getColumnIndex("content")))) {
					return c.getLong(c.getColumnIndex("memo_id"));
				}
			}
			return -1;
		} finally {
			c.close();
		}
	}

	/** The task list's row showing that text, or null. */
	private View row(String text) {
		// Only views attached to the list are searched, so a row scrolled out of view counts as
		// missing and gives null.
		ListView list = (ListView) mActivity.findViewById(R.id.tts_task_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (text.equals(((TextView) v.findViewById(R.id.content)).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	private Dialog longClickMenu(String text) {
		// Throws a NullPointerException if no row shows the text.
		row(text).performLongClick();
		settle();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Checks that the latest dialog is the task menu and not some earlier dialog.
		assertNotNull(menu.findViewById(R.id.menu_mark_as_complete));
		return menu;
	}

	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		settle();
	}

	@Test
	public void typedTaskIsSavedIntoCurrentGroupAndListed() {
		long id = addTask("buy milk");
		assertTrue(id > 0);
		assertEquals(100, mDb.getGroupId(TASKS, id));
		// A successful save empties the input box.
		assertEquals("", ((EditText) mActivity.findViewById(R.id.et_task_inputbox)).getText().toString());
		assertEquals(mActivity.getString(R.string.str_item_saved), ShadowToast.getTextOfLatestToast());
		assertNotNull(row("buy milk"));
	}

	@Test
	public void emptyInputBoxOpensTheEditor() {
		mActivity.findViewById(R.id.iv_add_task).performClick();
		// With an empty box nothing is saved; the editor is started for a result instead, with
		// request code 1 and the current group 100 as an extra.
		ShadowActivity.IntentForResult started = shadow().getNextStartedActivityForResult();
		assertEquals(MemoEditorAddNewTask.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("com.tortarex.memopro.memoeditor.action_add_memo", started.intent.getAction());
		assertEquals(100L, started.intent.getLongExtra("add_item_action_data_key_group_id", -1));
		assertEquals(1, started.requestCode);
	}

	@Test
	public void taskIsTickedDoneAndUndoneFromItsMenu() {
		long id = addTask("call bob");
		// a tap on a row opens its menu (task menu display mode 1, set at first launch)
		row("call bob").performClick();
		settle();
		click(ShadowDialog.getLatestDialog(), R.id.menu_mark_as_complete);
		assertTrue(mDb.getIsFinishByMemoId(TASKS, id));
		TextView content = (TextView) row("call bob").findViewById(R.id.content);
		// A finished task is drawn struck through, which shows through the paint's strike-through
		// flag.
		assertTrue((content.getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		Dialog menu = longClickMenu("call bob");
		// Once the task is finished, the same menu item is labelled as mark-as-undone, and
		// pressing it clears the flag.
		assertEquals(mActivity.getString(R.string.str_mark_as_undone),
				((TextView) menu.findViewById(R.id.menu_mark_as_complete)).getText().toString());
		click(menu, R.id.menu_mark_as_complete);
		assertFalse(mDb.getIsFinishByMemoId(TASKS, id));
	}

	@Test
	public void tapTicksTheTaskInTapMode() {
		// Preferences file "MemoActivity" in mode 0 is private. Display mode 2 makes a tap tick
		// the task directly. The activity is not restarted, so the test expects the mode to be
		// read at click time.
		mActivity.getSharedPreferences("MemoActivity", 0).edit()
				.putInt("Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE", 2).commit();
		long id = addTask("feed cat");
		row("feed cat").performClick();
		settle();
		assertTrue(mDb.getIsFinishByMemoId(TASKS, id));
	}

	@Test
	public void tapOnALongTaskCutToOneLineKeepsItsWholeTextInTheResult() {
		mActivity.getSharedPreferences("MemoActivity", 0).edit()
				.putInt("Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE", 2)
				.putInt("Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK", 1).commit();
		// Pausing and resuming makes the activity pick up the one-line limit before any task row
		// is drawn.
		mController.pause().resume();
		// Each of the 80 NUL chars becomes "plant ", giving a 480-char text that cannot fit on one
		// line.
		String text = new String(new char[80]).replace("\0", "plant ");
		long id = addTask(text);
		ListView list = (ListView) mActivity.findViewById(R.id.tts_task_list);
		View cut = null;
		// The last row starting with "plant" is kept.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString().startsWith("plant")) {
				cut = list.getChildAt(i);
			}
		}
		// The shown text differs from the stored text, which proves the row was cut.
		assertNotEquals(text, ((TextView) cut.findViewById(R.id.content)).getText().toString());
		cut.performClick();
		settle();
		assertTrue(mDb.getIsFinishByMemoId(TASKS, id));
		// The newest memo must hold the whole 480-char text, not the cut text shown in the row.
		assertEquals(text, mDb.getContentByMemoId(TASKS, mDb.getMaxMemoId()));
	}

	@Test
	public void widgetLaunchOpensTheWidgetsGroup() {
		// The loop picks the first group of category 102 that is not 100 and not a handwriting
		// group. For example, rows 100, 107 (handwriting), 101 end with 101. If no row qualifies,
		// the last id read is kept.
		Cursor groups = mDb.getAllGroups(102L, false, false);
		long groupId = -1;
		while (groups.moveToNext() && (groupId == -1 || groupId == 100 || mDb.isHandwriteGroup(groupId))) {
			groupId = groups.getLong(groups.getColumnIndex("group_id"));
		}
		groups.close();
		// This preference names the group the widget shows, which the widget-launched activity
		// opens.
		mActivity.getSharedPreferences("MemoActivity", 0).edit()
				.putLong("prefs_name_widget_current_group_id", groupId).commit();
		Intent fromWidget = new Intent("com.tortarex.memopro.widget.WidgetCommon.action_jump_to_main_activity");
		// The first activity is destroyed before the one built from the widget intent, so two
		// instances never share the screen.
		mController.pause().stop().destroy();
		mController = Robolectric.buildActivity(MemoActivity.class, fromWidget).setup();
		mActivity = mController.get();
		settle();

		String name = mDb.getGroupName(MemoDatabaseHelper.MEMO_GROUP_TABLE_NAME, groupId);
		// The input box hint carries the current group's name, shortened by format_length16.
		assertEquals(MemoGroupNameFormator.format_length16(name),
				((EditText) mActivity.findViewById(R.id.et_task_inputbox)).getHint().toString());
		// The group id is passed because memoId searches only that group.
		assertTrue(addTask(groupId, "from widget") > 0);
		assertNotNull(row("from widget"));
	}

	@Test
	public void longClickMenuEditsDeletesAndSetsPriority() {
		long id = addTask("water plants");

		click(longClickMenu("water plants"), R.id.menu_modify);
		Intent edit = shadow().getNextStartedActivity();
		assertEquals(MemoEditorModifyTask.class.getName(), edit.getComponent().getClassName());
		// The modify editor receives the task's id as an extra.
		assertEquals(id, edit.getLongExtra("intent_extra_data_item_id", -1));

		click(longClickMenu("water plants"), R.id.menu_priority);
		click(ShadowDialog.getLatestDialog(), R.id.rl_set_priority_high);
		// The high setting is stored as priority 2.
		assertEquals(2, mDb.getPriorityByMemoId(TASKS, id));

		click(longClickMenu("water plants"), R.id.menu_delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.str_delete_confirm),
				((TextView) confirm.findViewById(R.id.tv_text)).getText().toString());
		click(confirm, R.id.btn_ok);
		// After the confirm, the task is gone from both the database and the list.
		assertEquals(-1, memoId(100, "water plants"));
		assertNull(row("water plants"));
	}

	@Test
	public void moveFromTheMenuReordersTasks() {
		addTask("first");
		addTask("second");
		View add = mActivity.findViewById(R.id.iv_add_task);
		View done = mActivity.findViewById(R.id.iv_reorder_done);

		// Moving up enters reorder mode: the add button hides, a done button shows, and the rows
		// show move arrows.
		click(longClickMenu("second"), R.id.menu_move_up_task);
		assertEquals(View.GONE, add.getVisibility());
		assertEquals(View.VISIBLE, done.getVisibility());
		View moveDown = row("second").findViewById(R.id.iv_move_down);
		assertEquals(View.VISIBLE, moveDown.getVisibility());
		ListView list = (ListView) mActivity.findViewById(R.id.tts_task_list);
		// Positions are indexes among the attached rows; a move down shifts the row by exactly
		// one.
		int before = list.indexOfChild(row("second"));
		moveDown.performClick();
		settle();
		assertEquals(before + 1, list.indexOfChild(row("second")));

		// Done leaves reorder mode and hides the arrows again.
		done.performClick();
		settle();
		assertEquals(View.VISIBLE, add.getVisibility());
		assertEquals(View.GONE, row("second").findViewById(R.id.iv_move_down).getVisibility());
	}

	@Test
	public void finishedTasksAreClearedFromTheMenuAfterConfirm() {
		long finished = addTask("old job");
		long open = addTask("new job");
		click(longClickMenu("old job"), R.id.menu_mark_as_complete);

		// Options-menu item id 1 is expected to ask for the clear-finished confirmation.
		shadow().clickMenuItem(1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.str_clear_done_confirm),
				((TextView) confirm.findViewById(R.id.tv_text)).getText().toString());
		click(confirm, R.id.btn_ok);
		// Only the finished task is deleted; the open one stays in group 100.
		assertEquals(-1, mDb.getGroupId(TASKS, finished));
		assertEquals(100, mDb.getGroupId(TASKS, open));
		assertNull(row("old job"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
