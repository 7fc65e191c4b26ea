/*
 * Receives broadcasts for the standard memo widget. onUpdate redraws its own instances through
 * WidgetCommon and then every instance of the full-screen, transparent and scrollable variants, so
 * an update for this kind refreshes all four. onReceive handles two custom actions, group switch
 * and text change, each followed by doUpdateWidget. The intent is then always passed to the
 * superclass so standard broadcasts are still dispatched.
 */
package com.tortarex.memo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortarex.memo.R;

public class MemoWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "MemoWidgetProvider";
	private WidgetCommon mWidgetCommon = new WidgetCommon();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "on update appWidgetIds.length :" + appWidgetIds.length);
		// The standard and full-screen variants share memo_widget_layout; only the scrollable call
		// passes true.
		mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds,
				R.layout.memo_widget_layout, false);

		int[] widgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						MemoWidgetProviderFullScreen.class));
		mWidgetCommon.doUpdateView(context, appWidgetManager, widgetIds,
				R.layout.memo_widget_layout, false);

		widgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						MemoWidgetProviderTrans.class));
		mWidgetCommon.doUpdateView(context, appWidgetManager, widgetIds,
				R.layout.memo_transparent_widget_layout, false);

		widgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						MemoWidgetProviderScrollable.class));
		mWidgetCommon.doUpdateView(context, appWidgetManager, widgetIds,
				R.layout.memo_widget_scrollable_layout, true);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "on receive .");

		String action = intent.getAction();
		if (action != null) {
			// Actions are matched by exact string; any other non-null action is only logged.
			if (action
					.equals("com.tortarex.memo.widget.WidgetCommon.action.widget_group_updated")) {
				Log.d(TAG, "doSwitchGroup");
				mWidgetCommon.doSwitchGroup(context, MemoWidgetProvider.class,
						R.layout.memo_widget_layout, false);
				// Runs after this provider's own views are switched to the new group.
				mWidgetCommon.doUpdateWidget(context, false);
			} else if (action
					.equals("com.tortarex.memo.widget.WidgetCommon.text_change")) {
				// update
				Log.d(TAG, "do update text of current group");
				mWidgetCommon.updateTextOfCurrentGroup(context,
						MemoWidgetProvider.class, R.layout.memo_widget_layout,
						false);
				mWidgetCommon.doUpdateWidget(context, false);

			} else {
				Log.d(TAG, "Unknown action.");
			}
		}

		// Must run after the custom handling so AppWidgetProvider still turns update, delete and
		// other standard broadcasts into callbacks such as onUpdate.
		super.onReceive(context, intent);
	}
}
