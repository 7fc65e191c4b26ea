/*
 * Provider for the scrollable memo widget, whose list rows come from WidgetService. On API level
 * 11 (Honeycomb) and newer, onUpdate binds each instance's list view to WidgetService with a
 * per-widget intent and a broadcast pending-intent template. It pushes that layout, then has
 * WidgetCommon refresh these instances and all instances of the other three variants. On older
 * platforms it falls back to the plain memo_widget_layout and refreshes only its own instances.
 * onReceive picks the layout and flag by API level in the same way, and calls doUpdateWidget with
 * true.
 */
package com.tortarex.memo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.tortarex.memo.R;

public class MemoWidgetProviderScrollable extends AppWidgetProvider {

	private static final String TAG = "MemoWidgetProviderScrollable";
	/**
	 * Extra key under which each row's fill-in intent stores the memo id.
	 */
	public static final String ACTION_ITEM_CLICK = "MemoWidgetProviderScrollable.ITEM_CLICK";
	private WidgetCommon mWidgetCommon = new WidgetCommon();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "on update appWidgetIds.length :"
				+ appWidgetIds.length);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Here we set up the intent which points to the WidgetService which will
            // be providing the views for this collection. 
			for (int i=0; i<appWidgetIds.length; i++) {
				// Each widget id gets its own RemoteViews so each list can be bound to its own
				// service intent.
				RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.memo_widget_scrollable_layout);
				
				Intent intent = new Intent(context, WidgetService.class);
				// Add the app widget ID to the intent extras. 
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				// Intent equality ignores extras. Turning the intent into its URI and setting that
				// as its data makes intents for different widget ids unequal, so they are not
				// treated as the same adapter request.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));            
				widget.setRemoteAdapter(appWidgetIds[i], R.id.listview_task_displayer, intent);
				
				// Here we setup a pending intent template. Individual items of
                // a collection cannot setup their own pending intents, instead, the
                // collection as a whole sets up a pending intent template, and the
                // individual items set a fillInIntent to make it unique on
                // an item to item basis.
				Intent toastIntent = new Intent("com.tortarex.memo.widget.WidgetCommon.ACTION_MARK_TASK_AS_DONE");
				// Row taps merge their fill-in intent into this broadcast. With request code 0 and
				// no flags, every widget id ends up with the same pending intent.
				PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context,
                        0, toastIntent, 0);
				widget.setPendingIntentTemplate(R.id.listview_task_displayer, toastPendingIntent);
				
				// Pushes the adapter binding and template before WidgetCommon refreshes the
				// content below.
				appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
			}
			
			// True is passed only with the scrollable layout.
			mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_scrollable_layout, true);
			
			int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider.class));
			mWidgetCommon.doUpdateView(context, appWidgetManager, widgetIds, R.layout.memo_widget_layout, false);
			
			widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderFullScreen.class));
			mWidgetCommon.doUpdateView(context, appWidgetManager, widgetIds, R.layout.memo_widget_layout, false);
			
			widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderTrans.class));
			mWidgetCommon.doUpdateView(context, appWidgetManager, widgetIds, R.layout.memo_transparent_widget_layout, false);
		} else {
			// Before Honeycomb, collection views cannot be used, so instances are drawn with the
			// plain layout and flag false.
			mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_layout, false);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "on receive .");

		String action = intent.getAction();
		if (action != null) {
			if (action
					.equals("com.tortarex.memo.widget.WidgetCommon.action.widget_group_updated")) {
				Log.d(TAG, "doSwitchGroup");
				// The layout and flag match the API-level choice in onUpdate.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					mWidgetCommon.doSwitchGroup(context, MemoWidgetProviderScrollable.class, R.layout.memo_widget_layout, false);
				} else {
					mWidgetCommon.doSwitchGroup(context, MemoWidgetProviderScrollable.class, R.layout.memo_widget_scrollable_layout, true);
				}
				// Unlike the other providers, this one passes true here.
				mWidgetCommon.doUpdateWidget(context, true);
			} else if (action
					.equals("com.tortarex.memo.widget.WidgetCommon.text_change")) {
				// update
				Log.d(TAG, "do update text of current group");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					mWidgetCommon.updateTextOfCurrentGroup(context, MemoWidgetProviderScrollable.class, R.layout.memo_widget_layout, false);
				}
				else {
					mWidgetCommon.updateTextOfCurrentGroup(context, MemoWidgetProviderScrollable.class, R.layout.memo_widget_scrollable_layout, true);
				}
				mWidgetCommon.doUpdateWidget(context, true);
				
			} else {
				Log.d(TAG, "Unknown action:"+action);	
			}
		}

		// Called last so standard widget broadcasts still reach onUpdate and the other callbacks.
		super.onReceive(context, intent);
	}
}
