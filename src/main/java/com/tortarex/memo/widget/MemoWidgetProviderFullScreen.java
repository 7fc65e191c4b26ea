/*
 * Receives broadcasts for the full-screen memo widget, which uses the same layout as the standard
 * one. onUpdate redraws this provider's instances and then every instance of the standard,
 * transparent and scrollable variants through WidgetCommon. onReceive handles the group-switch and
 * text-change actions for this class, follows each with doUpdateWidget(false), and then hands the
 * intent to the superclass.
 */
package com.tortarex.memo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortarex.memo.R;

public class MemoWidgetProviderFullScreen extends AppWidgetProvider {

	private static final String TAG = "MemoWidgetProviderFullScreen";
	private WidgetCommon mWidgetCommon = new WidgetCommon();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "on update appWidgetIds.length :"
				+ appWidgetIds.length);
		// The ids passed in belong to this provider; the other three variants' ids are looked up
		// from AppWidgetManager below.
		mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_layout, false);
		
		int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider.class));
		mWidgetCommon.doUpdateView(context, appWidgetManager, widgetIds, R.layout.memo_widget_layout, false);
		
		widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderTrans.class));
		mWidgetCommon.doUpdateView(context, appWidgetManager, widgetIds, R.layout.memo_transparent_widget_layout, false);
		
		widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderScrollable.class));
		// Only the scrollable variant gets its own layout and a true flag.
		mWidgetCommon.doUpdateView(context, appWidgetManager, widgetIds, R.layout.memo_widget_scrollable_layout, true);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "on receive .");

		String action = intent.getAction();
		if (action != null) {
			if (action
					.equals("com.tortarex.memo.widget.WidgetCommon.action.widget_group_updated")) {
				Log.d(TAG, "doSwitchGroup");
				// The class argument tells WidgetCommon which provider's instances to redraw.
				mWidgetCommon.doSwitchGroup(context, MemoWidgetProviderFullScreen.class, R.layout.memo_widget_layout, false);
				mWidgetCommon.doUpdateWidget(context, false);
			} else if (action
					.equals("com.tortarex.memo.widget.WidgetCommon.text_change")) {
				// update
				Log.d(TAG, "do update text of current group");
				// Same layout and flag as the group-switch branch; only the WidgetCommon method
				// differs.
				mWidgetCommon.updateTextOfCurrentGroup(context, MemoWidgetProviderFullScreen.class, R.layout.memo_widget_layout, false);
				mWidgetCommon.doUpdateWidget(context, false);
				
			} else {
				Log.d(TAG, "Unknown action.");	
			}
		}

		// Called last so standard widget broadcasts still reach onUpdate and the other callbacks.
		super.onReceive(context, intent);
	}
}
