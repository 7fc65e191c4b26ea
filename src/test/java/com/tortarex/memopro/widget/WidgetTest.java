/*
 * These tests create widgets of each provider class through ShadowAppWidgetManager, which runs the
 * provider's update and inflates its RemoteViews, so the tests read the TextViews directly. The
 * group shown is read from the "prefs_name_widget_current_group_id" key in the "MemoActivity"
 * preferences, which is set before a widget is created. Tasks are inserted through
 * MemoDatabaseHelper with the id getMaxMemoId() + 1. The tests cover the list of unfinished tasks,
 * the password lock, switching groups by tapping the title, refreshing after the text-change
 * broadcast, and the rows from the scrollable widget's RemoteViewsFactory.
 */
package com.tortarex.memopro.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.tortarex.memo.R;
import com.tortarex.memopro.MemoDatabaseHelper;
import com.tortarex.memopro.MemoEditorAddNewTask;
import com.tortarex.memopro.MemoGroupNameFormator;
import com.tortarex.memopro.TaskInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private static final String TASKS = MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME;
	private Application mApp;
	private MemoDatabaseHelper mDb;
	/**
	 * The shadow creates widgets and returns their inflated views by widget id.
	 */
	private ShadowAppWidgetManager mWidgets;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mDb = MemoDatabaseHelper.getDatabaseHelper(mApp);
		mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
	}

	private long addTask(long groupId, String content, boolean done) {
		TaskInfo task = new TaskInfo();
		task.initTask(mDb.getMaxMemoId() + 1, groupId, content);
		// A positive return from insertTask means the row was inserted.
		assertTrue(mDb.insertTask(task) > 0);
		if (done)
			mDb.setIsFinish(TASKS, task.memoId, true);
		return task.memoId;
	}

	/** The group the main screen stores for the widgets. */
	private void setWidgetGroup(long groupId) {
		// commit() writes synchronously, so the group is stored before createWidget runs the
		// provider's update.
		mApp.getSharedPreferences("MemoActivity", Context.MODE_PRIVATE).edit()
				.putLong("prefs_name_widget_current_group_id", groupId).commit();
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) mWidgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private String groupTitle(long groupId) {
		// Group names are read from the group table by its literal name, then formatted the same
		// way the widget formats them.
		return MemoGroupNameFormator.format(mDb.getGroupName("memo_group_table_name", groupId));
	}

	@Test
	public void updateShowsTheChosenGroupsUnfinishedTasksAndAddOpensTheEditor() {
		// Only the first task should be listed: the second is finished and the third belongs to
		// group 100.
		addTask(101, "call the bank", false);
		addTask(101, "send the invoice", true);
		addTask(100, "not in this group", false);
		setWidgetGroup(101);

		// createWidget runs each provider's update at once. The full-screen provider uses the same
		// layout as the plain one.
		int plain = mWidgets.createWidget(MemoWidgetProvider.class, R.layout.memo_widget_layout);
		int trans = mWidgets.createWidget(MemoWidgetProviderTrans.class, R.layout.memo_transparent_widget_layout);
		int full = mWidgets.createWidget(MemoWidgetProviderFullScreen.class, R.layout.memo_widget_layout);
		int list = mWidgets.createWidget(MemoWidgetProviderScrollable.class, R.layout.memo_widget_scrollable_layout);

		for (int id : new int[] { plain, trans, full }) {
			assertEquals(groupTitle(101), text(id, R.id.w_tv_task_name));
			// Each task appears as its number, a dot, two spaces and its text, ending in a
			// newline, so one task gives exactly this string.
			assertEquals("1.  call the bank\n", text(id, R.id.w_tv_task_displayer));
		}
		assertEquals(groupTitle(101), text(list, R.id.w_tv_task_name));
		// The scrollable widget shows its list view and hides the plain text view.
		assertEquals(View.VISIBLE, mWidgets.getViewFor(list).findViewById(R.id.listview_task_displayer).getVisibility());
		assertEquals(View.GONE, mWidgets.getViewFor(list).findViewById(R.id.w_tv_task_displayer).getVisibility());

		// the add button opens the editor in its from-widget mode, which reads the same group key
		mWidgets.getViewFor(plain).findViewById(R.id.w_iv_add_task).performClick();
		// The add button's intent is started from the application context, so it is read from the
		// application's shadow.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MemoEditorAddNewTask.class.getName(), started.getComponent().getClassName());
		assertEquals(WidgetCommon.ACTION_ADD_TASK_FROM_WIDGET, started.getAction());
	}

	@Test
	public void lockedWidgetHidesTheTasksWhilePasswordIsOn() {
		addTask(101, "call the bank", false);
		setWidgetGroup(101);
		// Both flags are set, the password requirement and the option to lock the widget while it
		// is on.
		mApp.getSharedPreferences("MemoActivity", Context.MODE_PRIVATE).edit()
				.putBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", true)
				.putBoolean("Cst.PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON", true).commit();

		int plain = mWidgets.createWidget(MemoWidgetProvider.class, R.layout.memo_widget_layout);
		int list = mWidgets.createWidget(MemoWidgetProviderScrollable.class, R.layout.memo_widget_scrollable_layout);

		String locked = mApp.getString(R.string.str_show_data_on_widget_when_password_on);
		assertEquals(locked, text(plain, R.id.w_tv_task_displayer));
		assertEquals(locked, text(list, R.id.w_tv_task_displayer));
		// While locked, the scrollable widget hides its list and shows the lock message in the
		// text view.
		assertEquals(View.GONE, mWidgets.getViewFor(list).findViewById(R.id.listview_task_displayer).getVisibility());
	}

	@Test
	public void tappingTheGroupNameSwitchesToTheNextGroup() {
		addTask(100, "buy milk", false);
		addTask(101, "call the bank", false);
		setWidgetGroup(100);
		int id = mWidgets.createWidget(MemoWidgetProvider.class, R.layout.memo_widget_layout);
		assertTrue(text(id, R.id.w_tv_task_displayer).contains("buy milk"));
		assertFalse(text(id, R.id.w_tv_task_displayer).contains("call the bank"));

		// the ongoing group is followed by all tasks
		mWidgets.getViewFor(id).findViewById(R.id.w_tv_task_name).performClick();
		// Idling the main looper lets the broadcast from the click reach the provider before the
		// texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MemoGroupNameFormator.format(mApp.getString(R.string.str_group_all_title)), text(id, R.id.w_tv_task_name));
		assertTrue(text(id, R.id.w_tv_task_displayer).contains("buy milk"));
		assertTrue(text(id, R.id.w_tv_task_displayer).contains("call the bank"));

		// then by the widget-visible groups in their order, wrapping round to the first one
		mWidgets.getViewFor(id).findViewById(R.id.w_tv_task_name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second tap stores 107 as the widget's current group, and the title follows it.
		assertEquals(107L, new WidgetCommon().getWidgetCurrentGroupId(mApp));
		assertEquals(groupTitle(107), text(id, R.id.w_tv_task_name));
	}

	@Test
	public void taskAddedInTheAppShowsAfterTheTextChangeBroadcast() {
		setWidgetGroup(101);
		int id = mWidgets.createWidget(MemoWidgetProviderTrans.class, R.layout.memo_transparent_widget_layout);
		// A group with no unfinished tasks leaves the text empty.
		assertEquals("", text(id, R.id.w_tv_task_displayer));

		addTask(101, "water the plants", false);
		// The widget refreshes only after this broadcast. Adding the row alone does not update it.
		mApp.sendBroadcast(new Intent(WidgetCommon.MAIN_ACTIVITY_TEXT_CHANGE));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("1.  water the plants\n", text(id, R.id.w_tv_task_displayer));
	}

	@Test
	public void listRowsShowTextDoneStateAndPicture() throws Exception {
		long open = addTask(101, "call the bank", false);
		addTask(101, "send the invoice", true);
		// a picture saved with the task is drawn from its file
		File png = new File(mApp.getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		mDb.addNewImage(1L, open, png.getAbsolutePath());
		// The image count column is set directly so the task row counts as having a picture.
		mDb.getWritableDatabase().execSQL("UPDATE " + TASKS + " SET memo_image_number = 1 WHERE memo_id = ?",
				new Object[] { open });
		setWidgetGroup(101);

		// The widget id extra tells the factory which widget it serves.
		Intent intent = new Intent(mApp, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
				.onGetViewFactory(intent);
		// onCreate must run before getCount, since the count is checked right after it.
		factory.onCreate();
		// Unlike the text widgets, the list counts finished tasks too, so both tasks of group 101
		// give 2.
		assertEquals(2, factory.getCount());

		View first = apply(factory.getViewAt(0));
		TextView content = (TextView) first.findViewById(R.id.content);
		assertEquals("call the bank", content.getText().toString());
		// The open task's text has no strike-through, while the finished task's text below has it.
		assertEquals(0, content.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		ImageView picture = (ImageView) first.findViewById(R.id.iv_image_preview);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);

		View second = apply(factory.getViewAt(1));
		content = (TextView) second.findViewById(R.id.content);
		assertEquals("send the invoice", content.getText().toString());
		assertTrue((content.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(View.GONE, second.findViewById(R.id.iv_image_preview).getVisibility());
		// The finished task without a picture shows neither the preview nor the new-state marker.
		assertEquals(View.GONE, second.findViewById(R.id.iv_state_marker_new).getVisibility());
	}

	private View apply(RemoteViews rv) {
		// apply inflates the RemoteViews into a real view tree, using a FrameLayout as the parent,
		// so the rows can be inspected.
		return rv.apply(mApp, new FrameLayout(mApp));
	}
}
