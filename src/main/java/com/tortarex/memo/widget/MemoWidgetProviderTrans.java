/*
 * Drives the transparent memo widget. On each periodic update it redraws its own instances with
 * the transparent layout, then redraws the plain, full-screen and scrollable memo widgets, so
 * every kind shows the same group. It also listens for the group-switch and text-change broadcasts
 * sent by SwitchGroupReceiver. For each one it updates its own instances first, then asks
 * WidgetCommon to refresh all non-scrollable kinds.
 */
package com.tortarex.memo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortarex.memo.R;

public class MemoWidgetProviderTrans extends AppWidgetProvider {

	private static final String TAG = "MemoWidgetProviderTrans";
	/**
	 * WidgetCommon has no instance fields, so all state it uses comes from the shared preferences
	 * and the database, not from this helper.
	 */
	private WidgetCommon mWidgetCommon = new WidgetCommon();
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "on update appWidgetIds.length :" + appWidgetIds.length);
		// The ids passed in belong only to this provider; the ids of the other widget kinds are
		// looked up from the manager below.
		mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_transparent_widget_layout, false);

		// refresh the other widget kinds as well
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
						MemoWidgetProvider.class));
		mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_layout, false);
		
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
				MemoWidgetProviderFullScreen.class));
		mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_layout, false);
		
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
				MemoWidgetProviderScrollable.class));
		// Only the scrollable kind is passed true, so only it gets a list bound to WidgetService
		// instead of a plain text block.
		mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_scrollable_layout, true);
	}


	/**
	 * Handles the package-local broadcasts first, then passes the intent to the superclass, which
	 * still dispatches the standard widget actions such as updates to onUpdate.
	 */
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "on receive .");
		String action = intent.getAction();
		if (action != null) {
			if (action.equals(WidgetCommon.ACTION_WIDGET_GROUP_UPDATED)) {
				// the displayed group changed, show the new one
				Log.d(TAG, "doSwitchGroup");
				mWidgetCommon.doSwitchGroup(context, MemoWidgetProviderTrans.class, R.layout.memo_transparent_widget_layout, false);
				// With false, doUpdateWidget redraws the plain, full-screen and transparent
				// widgets and leaves the scrollable ones alone.
				mWidgetCommon.doUpdateWidget(context, false);
			} else if (action.equals(WidgetCommon.MAIN_ACTIVITY_TEXT_CHANGE)) {
				// updated task list
				Log.d(TAG, "do update text of current group");
				mWidgetCommon.updateTextOfCurrentGroup(context, MemoWidgetProviderTrans.class, R.layout.memo_transparent_widget_layout, false);
				mWidgetCommon.doUpdateWidget(context, false);
			} else {
				Log.d(TAG, "Unknown action.");
			}
		}
		
		super.onReceive(context, intent);
	}

}
