/*
 * Builds and pushes RemoteViews for the memo home-screen widgets, reading settings from the
 * "MemoActivity" shared preferences and task text through MemoDatabaseHelper. doUpdateWidget looks
 * up the ids of each widget provider class and calls doUpdateView with the matching layout.
 * doUpdateView wires the click PendingIntents, sets the group title through getGroupNameForWidget,
 * and fills either a remote list adapter (scrollable widgets on HONEYCOMB and later) or a numbered
 * text from buildWidgetTextByGroupId. The widget's current group id is shared state kept in
 * preferences, and group id 3 means all tasks.
 */
package com.tortarex.memopro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.tortarex.memo.R;
import com.tortarex.memopro.MemoActivity;
import com.tortarex.memopro.MemoDatabaseHelper;
import com.tortarex.memopro.MemoEditorAddNewTask;
import com.tortarex.memopro.MemoGroupNameFormator;

public class WidgetCommon
{
	/**
	 * Intent action strings; receivers must compare against these exact values, and four of them
	 * are set on the PendingIntents built in doUpdateView.
	 */
	final public static String ACTION_JUMP_TO_MAIN_ACTIVITY = "com.tortarex.memopro.widget.WidgetCommon.action_jump_to_main_activity";
	final public static String ACTION_WIDGET_GROUP_UPDATED = "com.tortarex.memopro.widget.WidgetCommon.action.widget_group_updated";
	final public static String ACTION_ADD_TASK_FROM_WIDGET = "com.tortarex.memopro.widget.WidgetCommon.action_add_task_from_widget";
	final public static String ACTION_SWITCH_GROUP = "com.tortarex.memopro.widget.WidgetCommon.action_switch_group";
	final public static String MAIN_ACTIVITY_TEXT_CHANGE = "com.tortarex.memopro.widget.WidgetCommon.text_change";
	final public static String ACTION_MARK_TASK_AS_DONE = "com.tortarex.memopro.widget.WidgetCommon.ACTION_MARK_TASK_AS_DONE";
	final public static String ACTION_SCROLLABLE_WIDGET_NOT_SUPPORT = "com.tortarex.memopro.widget.WidgetCommon.ACTION_SCROLLABLE_WIDGET_NOT_SUPPORT";

	private final static String TAG = "WidgetCommon";

	public WidgetCommon()
	{
	}
	
	/**
	 * Returns true only when both the password preference and the hide-widget-while-password
	 * preference are true; an unset key reads as false, so fresh installs are unlocked.
	 */
	public boolean isWidgetLocked(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(
				"MemoActivity", Context.MODE_PRIVATE);
		
		// Keys are read exactly as spelled, so they must stay identical to the keys the settings
		// code writes.
		boolean b_disable_widget_when_password_on = prefs.getBoolean(
				"Cst.PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON", false);
		boolean b_password_on = prefs.getBoolean(
				"MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false);
		
		if(b_password_on && b_disable_widget_when_password_on)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns a numbered list of unfinished task contents, one per line: for rows "milk" (open),
	 * "eggs" (finished), "bread" (open) the result is "1.  milk\n2.  bread\n". It returns the
	 * localized lock notice when locked, an empty string when no row qualifies, and null when the
	 * cursor is null.
	 */
	public String buildWidgetTextByGroupId(Context context, long groupId)
	{
		Log.d(TAG, "buildWidgetTextByGroupId");
		final SharedPreferences prefs = context.getSharedPreferences(
				"MemoActivity", Context.MODE_PRIVATE);
		
		String content = null;

		// 1. check if the content is forbidden to be shown on widget while the password is on
		boolean b_disable_widget_when_password_on = prefs.getBoolean(
				"Cst.PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON", false);
		boolean b_password_on = prefs.getBoolean(
				"MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false);
		// Same test as isWidgetLocked; the notice string is returned in place of the tasks, so
		// callers display it without knowing the widget is locked.
		if (b_password_on && b_disable_widget_when_password_on)
		{
			return context
					.getString(R.string.str_show_data_on_widget_when_password_on);
		}
		
		MemoDatabaseHelper db_helper = MemoDatabaseHelper
				.getDatabaseHelper(context);
		Cursor cur = null;
		
		final boolean b_show_every_week_task = prefs.getBoolean(
				"prefs_name_show_everyweek_task", false);

		final boolean b_show_daily_task = prefs.getBoolean(
				"MmemoActivity.prefs_name_show_daily_task", false);
		
		// Only the all-tasks pseudo-group honours the daily and weekly display preferences; a
		// normal group is queried by id alone.
		if (groupId == 3)
		{
			// All task 
			cur = db_helper.getAllTaskCursor(true, true, b_show_daily_task, b_show_every_week_task);
		}
		else
		{
			// Normal group
			cur = db_helper.getChildCursorByGroupId(groupId, true, true);
		}
		
		StringBuilder builder = new StringBuilder("");
		if (cur != null)
		{
			int index = 1;
			if (cur.moveToFirst())
			{
				int count = cur.getCount();
				int content_index = cur.getColumnIndex("content");
				int is_finish_index = cur.getColumnIndex("is_finish");
				do
				{
					// A task counts as finished only when is_finish is exactly 1; any other value
					// is treated as open.
					int i_is_finish = (1 == cur.getInt(is_finish_index))? 1 : 0;
					String str_content = cur.getString(content_index);
					// Null contents and finished rows are skipped without consuming a number, so
					// the numbering stays consecutive.
					if(str_content != null && i_is_finish == 0)
					{
						builder.append(String.valueOf(index) + ".  ");
						index++;
						builder.append(str_content +"\n");
					}
				} while (cur.moveToNext());
			}
			cur.close();
			db_helper.close();
			content = builder.toString();
		}
		
		return content;
	}
	
	/**
	 * Falls back to 100 when the preference has never been written.
	 */
	long getWidgetCurrentGroupId(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("MemoActivity",
		Context.MODE_PRIVATE);
		return prefs.getLong("prefs_name_widget_current_group_id" ,100);
	}
	
	/**
	 * Each widget id gets its own freshly built RemoteViews, but the group id is read once before
	 * the loop, so every widget passed in shows the same group; an empty id array updates nothing.
	 */
	void doUpdateView(final Context context, AppWidgetManager appWidgetManager, int appWidgetIds[], int layout_id, boolean scrollableWidget) {
        
		Log.d(TAG, "doUpdateView.");
		long widgetCurentGroupId = getWidgetCurrentGroupId(context);
		
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) 
		{
			int appWidgetId = appWidgetIds[i];
			
			// Add a new task by a button
			RemoteViews views = new RemoteViews(context.getPackageName(), layout_id);
			Intent new_task_intent = new Intent(context,
					MemoEditorAddNewTask.class);
			new_task_intent.setAction(ACTION_ADD_TASK_FROM_WIDGET);
			// Request code 0 and flags 0: PendingIntents whose intents match by action and
			// component are reused rather than recreated.
			PendingIntent pi = PendingIntent.getActivity(context, 0,
					new_task_intent, 0);
			views.setOnClickPendingIntent(R.id.w_iv_add_task, pi);

			// Switch group when pressing the text view
			Intent switch_group_intent = new Intent(ACTION_SWITCH_GROUP);
			// Broadcast with only an action set, so it reaches whichever receiver registered for
			// ACTION_SWITCH_GROUP.
			PendingIntent pi_group = PendingIntent.getBroadcast(context, 0,
					switch_group_intent, 0);
			views.setOnClickPendingIntent(R.id.w_tv_task_name, pi_group);
			views.setTextViewText(R.id.w_tv_task_name, MemoGroupNameFormator.format(getGroupNameForWidget(context, widgetCurentGroupId)));

			// Only for scrollable widgets
			if(scrollableWidget)
			{
				Log.d(TAG, "doUpdateView. scrollableWidget");
				// Jump to main activity when pressing the enter-app button
				Intent jump_to_main_db_intent = new Intent(context,
						MemoActivity.class);
				jump_to_main_db_intent.setAction(ACTION_JUMP_TO_MAIN_ACTIVITY);
				PendingIntent pi_jump_to_main_db = PendingIntent.getActivity(
						context, 0, jump_to_main_db_intent, 0);
				views.setOnClickPendingIntent(R.id.w_iv_enter_app, pi_jump_to_main_db);
				
				// setRemoteAdapter and setPendingIntentTemplate need API 11, so older devices get
				// no list wiring here.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// use the new scrollable list
					// update the content in the remoteView adapter
					
					Intent service_intent = new Intent(context,
							WidgetService.class);
					service_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							appWidgetIds[i]);
					// Setting the data to the intent's own URI makes intents for different widget
					// ids unequal; without it they would differ only in extras and share one
					// adapter.
					service_intent.setData(Uri.parse(service_intent
							.toUri(Intent.URI_INTENT_SCHEME)));
					views.setRemoteAdapter(appWidgetIds[i],
							R.id.listview_task_displayer, service_intent);

					// mark a task as done when pressing an item
					Intent mark_task_as_done_intent = new Intent(
							ACTION_MARK_TASK_AS_DONE);
					PendingIntent pi_mark_task_as_done = PendingIntent
							.getBroadcast(context, 0, mark_task_as_done_intent,
									0);
					// Each list item's fill-in intent is merged into this template when tapped, so
					// one broadcast action serves every row.
					views.setPendingIntentTemplate(
							R.id.listview_task_displayer, pi_mark_task_as_done);
				}
				
				// While locked, the list is hidden and the plain text view shows the lock notice
				// that buildWidgetTextByGroupId returns.
				if(isWidgetLocked(context) == true)
				{
					// show the plain text view instead of the list while locked
					views.setViewVisibility(R.id.listview_task_displayer, View.GONE);
					views.setViewVisibility(R.id.w_tv_task_displayer, View.VISIBLE);
					
					// jump action when pressing the text
					Intent jump_to_main_db_intent2 = new Intent(context,
							MemoActivity.class);
					jump_to_main_db_intent2.setAction(ACTION_JUMP_TO_MAIN_ACTIVITY);
					PendingIntent pi_jump_to_main_db2 = PendingIntent.getActivity(
							context, 0, jump_to_main_db_intent2, 0);
					views.setOnClickPendingIntent(R.id.w_tv_task_displayer, pi_jump_to_main_db2);
					
					String str_content = buildWidgetTextByGroupId(context, widgetCurentGroupId);
					if (str_content != null)
					{
						views.setTextViewText(R.id.w_tv_task_displayer, str_content);
					}
				}
				else
				{
					views.setViewVisibility(R.id.listview_task_displayer, View.VISIBLE);
					views.setViewVisibility(R.id.w_tv_task_displayer, View.GONE);
				}
				
			}
			else
			{
				// jump action when pressing the text
				Intent jump_to_main_db_intent2 = new Intent(context,
						MemoActivity.class);
				jump_to_main_db_intent2.setAction(ACTION_JUMP_TO_MAIN_ACTIVITY);
				PendingIntent pi_jump_to_main_db2 = PendingIntent.getActivity(
						context, 0, jump_to_main_db_intent2, 0);
				views.setOnClickPendingIntent(R.id.w_tv_task_displayer,
						pi_jump_to_main_db2);
				
				// A null result leaves whatever text the layout already held.
				String str_content = buildWidgetTextByGroupId(context, widgetCurentGroupId);
				if (str_content != null)
				{
					views.setTextViewText(R.id.w_tv_task_displayer, str_content);
				}
			}
			// Replaces the whole widget view for this id with the views built in this pass.
			appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
	
	/**
	 * The three fixed-size providers are always refreshed as non-scrollable; the scrollable
	 * provider is refreshed only when requested, and below HONEYCOMB it falls back to the plain
	 * layout.
	 */
	void doUpdateWidget(final Context context, boolean update_scrollable)
	{
		
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		int[] ids = awm.getAppWidgetIds(new ComponentName(context,
				MemoWidgetProvider.class));
		doUpdateView(context, awm, ids, R.layout.memo_widget_layout, false);
		
		ids = awm.getAppWidgetIds(new ComponentName(context,
				MemoWidgetProviderFullScreen.class));
		// The full-screen provider shares the basic layout.
		doUpdateView(context, awm, ids, R.layout.memo_widget_layout,
				false);
		
		ids = awm.getAppWidgetIds(new ComponentName(context,
				MemoWidgetProviderTrans.class));
		doUpdateView(context, awm, ids,
				R.layout.memo_transparent_widget_layout, false);
		
		if(update_scrollable)
		{
			ids = awm.getAppWidgetIds(new ComponentName(context,
					MemoWidgetProviderScrollable.class));
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				doUpdateView(context, awm, ids, R.layout.memo_widget_layout,
						false);
			}
			else
			{
				// different layout of scrollable widget
				doUpdateView(context, awm, ids,
						R.layout.memo_widget_scrollable_layout, true);
			}
		}
	}
    
    /**
     * Id 3 maps to the localized all-tasks title; any other id is looked up in
     * "memo_group_table_name". The helper is opened and closed on every call.
     */
    String getGroupNameForWidget(Context context, long groupId)
    {
        String currGroupName;
        MemoDatabaseHelper dbhelper;

        dbhelper = MemoDatabaseHelper.getDatabaseHelper(context);

        // Group id 3 stands for all tasks
        if(groupId == 3) 
        {
            Resources res = context.getResources();
            currGroupName = res.getString(R.string.str_group_all_title);
        }
        else
        {
            currGroupName = dbhelper.getGroupName(
                    "memo_group_table_name", groupId);
        }
        dbhelper.close();
        return currGroupName;
    }

 // Update text from the widget's default group
	void updateTextOfCurrentGroup(Context context, Class<?> cls,
			int layout_id, boolean scrollableWidget)
	{
		// requets to update the content
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// Only the texts are set on these views before they are pushed to every widget of the
		// given provider.
		RemoteViews views = new RemoteViews(context.getPackageName(),
				layout_id);
		long widgetCurentGroupId = getWidgetCurrentGroupId(context);
		views.setTextViewText(R.id.w_tv_task_name,
				MemoGroupNameFormator
						.format(getGroupNameForWidget(context, widgetCurentGroupId)));

		// update all the widgets with the provider
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				context, cls));
		
		// Scrollable widgets just get a data-changed notice, so their adapter reloads the list;
		// the text view is left untouched.
		if (scrollableWidget)
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listview_task_displayer);
			}
		}
		else 
		{
			String str_content = buildWidgetTextByGroupId(context, widgetCurentGroupId);
			if (str_content != null)
			{
				views.setTextViewText(R.id.w_tv_task_displayer, str_content);
			}
		}
		// The same views are applied to all ids at once; an empty id array updates nothing.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
	
 // Update text from the widget's default group when there is any change
	// Special Prerequite: the next group has been stored in preference
	void doSwitchGroup(Context context, Class<?> cls,
			int layout_id, boolean scrollableWidget)
	{
		// requets to update the content
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				layout_id);
		// Read after the caller has stored the new group, so the title and text below reflect the
		// switched-to group.
		long widgetCurentGroupId = getWidgetCurrentGroupId(context);
		Log.d(TAG, "widgetCurentGroupId : " + widgetCurentGroupId);
		views.setTextViewText(R.id.w_tv_task_name,
				MemoGroupNameFormator
						.format(getGroupNameForWidget(context, widgetCurentGroupId)));

		// update all the widgets with the provider
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				context, cls));
		// Mirrors updateTextOfCurrentGroup: the list is refreshed by notification, and the plain
		// text only for non-scrollable layouts.
		if (scrollableWidget)
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listview_task_displayer);
			}
		} else
		{
			String str_content = buildWidgetTextByGroupId(context, widgetCurentGroupId);
			if (str_content != null)
			{
				views.setTextViewText(R.id.w_tv_task_displayer, str_content);
			}
		}
		// Pushes the rebuilt title and text to every widget of the given provider class.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
