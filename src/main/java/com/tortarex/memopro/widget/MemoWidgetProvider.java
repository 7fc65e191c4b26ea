/*
 * Handles broadcasts for one kind of memo widget. An update for its instances redraws them, and
 * also every instance of the full-screen, transparent and scrollable widgets, each with its own
 * layout, through a shared WidgetCommon. Two custom actions, a group switch and a text change,
 * re-render this provider's widgets and then call doUpdateWidget.
 */
package com.tortarex.memopro.widget;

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
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d(TAG, "on update appWidgetIds.length :" + appWidgetIds.length);
        // Only the scrollable kind passes true and uses the scrollable layout; the full-screen
        // kind shares this provider's layout.
        mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds, R.layout.memo_widget_layout, false);

        int[] otherWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderFullScreen.class));
        mWidgetCommon.doUpdateView(context, appWidgetManager, otherWidgetIds, R.layout.memo_widget_layout, false);

        otherWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderTrans.class));
        mWidgetCommon.doUpdateView(context, appWidgetManager, otherWidgetIds, R.layout.memo_transparent_widget_layout, false);

        otherWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderScrollable.class));
        mWidgetCommon.doUpdateView(context, appWidgetManager, otherWidgetIds, R.layout.memo_widget_scrollable_layout, true);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "on receive .");
        final String action = intent.getAction();
        // A null action is neither handled nor logged here, but super.onReceive still runs.
        if (action != null) {
            if (action.equals("com.tortarex.memopro.widget.WidgetCommon.action.widget_group_updated")) {
                Log.d(TAG, "doSwitchGroup");
                mWidgetCommon.doSwitchGroup(context, MemoWidgetProvider.class, R.layout.memo_widget_layout, false);
                mWidgetCommon.doUpdateWidget(context, false);
            } else if (action.equals("com.tortarex.memopro.widget.WidgetCommon.text_change")) {
                Log.d(TAG, "do update text of current group");
                mWidgetCommon.updateTextOfCurrentGroup(context, MemoWidgetProvider.class, R.layout.memo_widget_layout, false);
                mWidgetCommon.doUpdateWidget(context, false);
            }else {
                // System broadcasts such as the widget update also land here and are only logged;
                // the call below still dispatches them.
                Log.d(TAG, "Unknown action.");
            }
        }

        // Called for every intent, so the standard widget broadcasts still reach onUpdate through
        // AppWidgetProvider.
        super.onReceive(context, intent);
    }


}
