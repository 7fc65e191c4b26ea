/*
 * Shared drawing logic for all memo widget kinds. For each widget it builds RemoteViews that hold
 * three things: click targets for adding a task, switching group and opening the app; the current
 * group name in the title; and either a numbered text list of unfinished tasks or, on the
 * scrollable widget, a list bound to WidgetService. The current group id lives in the MemoActivity
 * shared preferences and is read fresh on every redraw, so code that changes it only needs to
 * store it and then call one of the update methods. Full redraws go through doUpdateView, while
 * doSwitchGroup and updateTextOfCurrentGroup push only the title and the task text.
 */
package com.tortarex.memo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.tortarex.memo.MemoActivity;
import com.tortarex.memo.MemoDatabaseHelper;
import com.tortarex.memo.MemoEditorAddNewTask;
import com.tortarex.memo.MemoGroupNameFormator;
import com.tortarex.memo.R;

public class WidgetCommon {
	/**
	 * Intent actions used by the widget click targets and the in-app broadcasts;
	 * SwitchGroupReceiver and the providers compare against these exact strings.
	 */
	public static final String ACTION_ADD_TASK_FROM_WIDGET = "com.tortarex.memo.widget.WidgetCommon.action_add_task_from_widget";
	public static final String ACTION_SWITCH_GROUP = "com.tortarex.memo.widget.WidgetCommon.action_switch_group";
	public static final String ACTION_JUMP_TO_MAIN_ACTIVITY = "com.tortarex.memo.widget.WidgetCommon.action_jump_to_main_activity";
	public static final String ACTION_WIDGET_GROUP_UPDATED = "com.tortarex.memo.widget.WidgetCommon.action.widget_group_updated";
	public static final String ACTION_MARK_TASK_AS_DONE = "com.tortarex.memo.widget.WidgetCommon.ACTION_MARK_TASK_AS_DONE";
	public static final String MAIN_ACTIVITY_TEXT_CHANGE = "com.tortarex.memo.widget.WidgetCommon.text_change";
	public static final String ACTION_SCROLLABLE_WIDGET_NOT_SUPPORT = "com.tortarex.memo.widget.WidgetCommon.ACTION_SCROLLABLE_WIDGET_NOT_SUPPORT";
	
	private static final String TAG = "WidgetCommon";

	/**
	 * @param context 
	 * @return true if password supported is on, and show memo on widget is disabled.
	 * Or return false if there's no password set or show memo on widget is not disabled.
	 */
	public boolean isWidgetLocked(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"MemoActivity", Context.MODE_PRIVATE);
		boolean disableWidgetWhenPPOn = preferences.getBoolean(
				"Cst.PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON", false);
		boolean ppOn = preferences.getBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false);
		return ppOn && disableWidgetWhenPPOn;
	}
	
	/**
	 * Returns either the locked-widget message or the unfinished tasks of the group as numbered
	 * lines. Example: rows A unfinished, B finished and C unfinished give "1.  A\n2.  C\n", since
	 * the counter advances only for kept rows. An empty group gives an empty string. Null comes
	 * back only when the query returns no cursor, and callers then leave the text view as it was.
	 */
	public String buildWidgetTextByGroupId(Context context, long groupId) {
		Log.d(TAG, "buildWidgetTextByGroupId");
		SharedPreferences preferences = context.getSharedPreferences(
				"MemoActivity", Context.MODE_PRIVATE);
		boolean disableWidgetWhenPPOn = preferences.getBoolean(
				"Cst.PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON", false);
		boolean ppOn = preferences.getBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false);
		boolean showWeekly = preferences.getBoolean(
				"prefs_name_show_everyweek_task", false);
		boolean showDaily = preferences.getBoolean("MmemoActivity.prefs_name_show_daily_task", false);
		
		String widgetText = null;
		if (ppOn && disableWidgetWhenPPOn) {
			widgetText = context.getString(R.string.str_show_data_on_widget_when_password_on);
		} else {
			MemoDatabaseHelper dbHelper = MemoDatabaseHelper
					.getDatabaseHelper(context);

			Cursor cursor;
			// For group 3 the daily and weekly flags decide which task kinds join the list; any
			// other id queries that group's child tasks.
			if (groupId == 3L) {
				// all groups need to be displayed
				cursor = dbHelper.getAllTaskCursor(true, true, showDaily,
						showWeekly);
			} else {
				// just a simple query by category
				cursor = dbHelper.getChildCursorByGroupId(groupId,
						true, true);
			}
			
			StringBuilder sb = new StringBuilder("");
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToFirst()) {
				int idContentIndex = cursor.getColumnIndex("content");
				int doneFlagIndex = cursor.getColumnIndex("is_finish");

				int i = 1;
				do {
					// is_finish is stored as an integer and only 1 counts as finished.
					boolean isFinish = 1 == cursor.getInt(doneFlagIndex);
					String taskContent = cursor.getString(idContentIndex);
					// skip finished tasks
					if (null != taskContent && !isFinish) {
						sb.append(i++ +".  ");
						sb.append(taskContent + "\n");
					}
				} while (cursor.moveToNext());
			}
			
			cursor.close();
			dbHelper.close();
			
			widgetText = sb.toString();
		}
		return widgetText;
	}
	
	/**
	 * Defaults to 100 when the preference was never written, the same default SwitchGroupReceiver
	 * uses.
	 */
	long getWidgetCurrentGroupId(Context context) {
		long mCurrentCategoryId = 100L;
		SharedPreferences settings = context.getSharedPreferences("MemoActivity", 0);
		return settings.getLong("prefs_name_widget_current_group_id",
				mCurrentCategoryId);
	}
	
	/**
	 * Rebuilds each widget in appWidgetIds from scratch with the given layout and pushes it to the
	 * manager; an empty array does nothing. The group id is read once before the loop, so all
	 * widgets in one call show the same group. A layout passed with scrollableWidget true must
	 * contain the list, app-entry icon and fallback text view ids used below.
	 */
	void doUpdateView(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int layout_id, boolean scrollableWidget) {
		Log.d(TAG, "doUpdateView.");
		final int count = appWidgetIds.length;

		long widgetCurentGroupId = getWidgetCurrentGroupId(context);
				
		for (int i = 0; i < count; i++) {
			int appWidgetId = appWidgetIds[i];
			// Get the layout for the App Widget and attach an on-click listener to the
			// button
			RemoteViews views = new RemoteViews(context.getPackageName(), layout_id);
			
			/* add new task */
			// Create an Intent to launch Memo Editor activity
			Intent intent = new Intent(context, MemoEditorAddNewTask.class);
			intent.setAction(ACTION_ADD_TASK_FROM_WIDGET);
			PendingIntent pendingIntent;
			// All pending intents here use request code 0 and no flags, so widgets of every kind
			// share one pending intent per target component and action.
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.w_iv_add_task, pendingIntent);

			// tap the group name to broadcast a group switch
			Intent intentSwitch = new Intent(context, SwitchGroupReceiver.class);
			intentSwitch.setAction(ACTION_SWITCH_GROUP);
			PendingIntent pPIntent = PendingIntent.getBroadcast(context,
					0, intentSwitch, 0);
			views.setOnClickPendingIntent(R.id.w_tv_task_name, pPIntent);

			/* update group name on title area */
			String gName = null;
			// For group 3 this is the all-groups string resource; otherwise it is the name stored
			// for the group.
			gName = getGroupNameForWidget(context, widgetCurentGroupId);
			views.setTextViewText(R.id.w_tv_task_name, MemoGroupNameFormator.format(gName));

			if (scrollableWidget) {
				Log.d(TAG, "doUpdateView. scrollableWidget");
				// tap the view to enter main activity
				Intent mIntent = new Intent(context, MemoActivity.class);
				mIntent.setAction(ACTION_JUMP_TO_MAIN_ACTIVITY);
				PendingIntent pMIntent = PendingIntent
						.getActivity(context, 0, mIntent, 0);
				views.setOnClickPendingIntent(R.id.w_iv_enter_app, pMIntent);
				
				/* bind the list to the widget service, tapping an item marks it done */
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					Intent svcIntent = new Intent(context, WidgetService.class);
					svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
					// Putting the intent's own URI into its data makes the intents for different
					// widget ids compare unequal. The system then keeps a separate adapter per
					// widget instead of reusing the first one.
					svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
					views.setRemoteAdapter(appWidgetIds[i], R.id.listview_task_displayer, svcIntent);
					
					Intent intentClick = new Intent(context, SwitchGroupReceiver.class);
					intentClick.setAction(ACTION_MARK_TASK_AS_DONE);
					PendingIntent clickPI = PendingIntent.getBroadcast(context,
							0, intentClick, 0);
					// Each list item's tap is merged into this template, so every tap reaches
					// SwitchGroupReceiver as ACTION_MARK_TASK_AS_DONE with that item's own extras.
					views.setPendingIntentTemplate(R.id.listview_task_displayer, clickPI);
				}
				
				// When locked, the list is hidden and the text view shows the lock message from
				// buildWidgetTextByGroupId instead of task data.
				if (isWidgetLocked(context)) {
					views.setViewVisibility(R.id.listview_task_displayer, View.GONE);
					views.setViewVisibility(R.id.w_tv_task_displayer, View.VISIBLE);
					// tap the textView or empty area to enter main activity
					Intent jIntent = new Intent(context, MemoActivity.class);
					jIntent.setAction(ACTION_JUMP_TO_MAIN_ACTIVITY);
					PendingIntent jPIntent = PendingIntent
							.getActivity(context, 0, jIntent, 0);
					views.setOnClickPendingIntent(R.id.w_tv_task_displayer, jPIntent);
					
					/* add new content */
					String text = buildWidgetTextByGroupId(context, widgetCurentGroupId);
					if (null != text) {
						views.setTextViewText(R.id.w_tv_task_displayer, text);
					}
				} else {
					views.setViewVisibility(R.id.listview_task_displayer, View.VISIBLE);
					views.setViewVisibility(R.id.w_tv_task_displayer, View.GONE);
				}
			} else {
				// tap the textView or empty area to enter main activity
				Intent jIntent = new Intent(context, MemoActivity.class);
				jIntent.setAction(ACTION_JUMP_TO_MAIN_ACTIVITY);
				PendingIntent jPIntent = PendingIntent
						.getActivity(context, 0, jIntent, 0);
				views.setOnClickPendingIntent(R.id.w_tv_task_displayer, jPIntent);
				// display the tasks of the current group
				String text = buildWidgetTextByGroupId(context, widgetCurentGroupId);
				if (null != text) {
					views.setTextViewText(R.id.w_tv_task_displayer, text);
				}
			}

			// Tell the widget manager
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Redraws every installed widget kind by looking up each provider's ids. The transparent kind
	 * keeps its own layout. The scrollable kind is redrawn only when updateScrollable is true.
	 * Below API 11 it falls back to the plain text layout, because list adapters are not available
	 * there.
	 */
	void doUpdateWidget(Context context, boolean updateScrollable) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		// Get all ids
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
						MemoWidgetProvider.class));
		doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_layout, false);
		
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
				MemoWidgetProviderFullScreen.class));
		doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_layout, false);
		
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
				MemoWidgetProviderTrans.class));
		doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_transparent_widget_layout, false);
		
		if (updateScrollable) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
					MemoWidgetProviderScrollable.class));
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_layout, false);
			} else {
				doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_scrollable_layout, true);
			}
		}
	}
	
	/**
	 * Group 3 is not looked up and uses the all-groups string; any other id is looked up in the
	 * group table.
	 */
	String getGroupNameForWidget(Context context, long widgetCurentGroupId) {
		MemoDatabaseHelper dbHelper = MemoDatabaseHelper
				.getDatabaseHelper(context);
		String currGroupName = null;
		if (widgetCurentGroupId == 3L) {
			currGroupName = context.getResources().getString(R.string.str_group_all_title);
		} else {
			currGroupName = dbHelper.getGroupName("memo_group_table_name",
					widgetCurentGroupId);
		}

		dbHelper.close();
		return currGroupName;
	}

	/**
	 * Partial refresh for every widget of class cls after task content changed. It sets only the
	 * title and, for plain widgets, the task text, then applies these views to all ids. Scrollable
	 * widgets instead tell their list to reload its data through WidgetService's factory.
	 */
	void updateTextOfCurrentGroup(Context context, Class<?> cls, int layout_id, boolean scrollableWidget) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				layout_id);
		long widgetCurentGroupId = getWidgetCurrentGroupId(context);

		// set group name for widget
		views.setTextViewText(R.id.w_tv_task_name, MemoGroupNameFormator
				.format(getGroupNameForWidget(context, widgetCurentGroupId)));
		
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, cls));
		if (scrollableWidget) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listview_task_displayer);
			}
		} else {
			// update text all other widgets
			String text = buildWidgetTextByGroupId(context, widgetCurentGroupId);
			if (null != text) {
				views.setTextViewText(R.id.w_tv_task_displayer, text);
			}
		}
		
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
	
	
	/**
	 * Same steps as updateTextOfCurrentGroup, run after SwitchGroupReceiver has stored a new group
	 * id. The id is read back from the preferences here, so that store must finish before this
	 * runs.
	 */
	void doSwitchGroup(Context context, Class<?> cls, int layout_id, boolean scrollableWidget) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				layout_id);
		long widgetCurentGroupId = getWidgetCurrentGroupId(context);

		// set group name for widget
		Log.d(TAG, "widgetCurentGroupId : " + widgetCurentGroupId);
		views.setTextViewText(R.id.w_tv_task_name, MemoGroupNameFormator
				.format(getGroupNameForWidget(context, widgetCurentGroupId)));
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, cls));
		
		if (scrollableWidget) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listview_task_displayer);
			}
		} else {
			// update text all other widgets
			String text = buildWidgetTextByGroupId(context, widgetCurentGroupId);
			if (null != text) {
				views.setTextViewText(R.id.w_tv_task_displayer, text);
			}
		}
		
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
