/*
 * Builds and refreshes a home-screen memo widget whose tasks appear in a scrolling list, and
 * reacts to the app's group and text broadcasts. On Honeycomb and later, onUpdate gives each
 * widget a list backed by WidgetService and a click template that sends the mark-as-done
 * broadcast. It then has WidgetCommon redraw its own widgets and those of the plain, full-screen
 * and transparent providers, so every widget kind is refreshed together. On older systems it falls
 * back to the plain layout. onReceive sends group-switch and text-change broadcasts to
 * WidgetCommon with this class and the matching layout.
 */
package com.tortarex.memopro.widget;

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
    /**
     * Used by SwitchGroupReceiver as the extra key under which a clicked row's memo id is read.
     */
    public static final String ACTION_ITEM_CLICK = "MemoWidgetProviderScrollable.ITEM_CLICK";
    private static final String TAG = "MemoWidgetProviderScrollable";

    private WidgetCommon mWidgetCommon = new WidgetCommon();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        Log.d(TAG, "on update" + " appWidgetIds.length :" + appWidgetIds.length);

        // Collection widgets, via setRemoteAdapter and setPendingIntentTemplate, need API 11, so
        // older systems take the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (int i = 0; i < appWidgetIds.length; i++) {
                RemoteViews rv = new RemoteViews(context.getPackageName(),
                        R.layout.memo_widget_scrollable_layout);
                Intent svcIntent = new Intent(context, WidgetService.class);
                svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // Intent equality ignores extras, so turning the intent into its own data URI
                // makes each widget id's service intent distinct; without it every widget would
                // share one list adapter.
                svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
                rv.setRemoteAdapter(appWidgetIds[i], R.id.listview_task_displayer, svcIntent);

                Intent clickIntent = new Intent(
                        "com.tortarex.memopro.widget.WidgetCommon.ACTION_MARK_TASK_AS_DONE");
                // A clicked row's fill-in extras are merged into this template;
                // SwitchGroupReceiver handles this action and reads the memo id from those extras.
                PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
                rv.setPendingIntentTemplate(R.id.listview_task_displayer, clickPI);

                appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
            }

            // The boolean is true only when paired with the scrollable layout, here and at every
            // other call in these providers.
            mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds,
                    R.layout.memo_widget_scrollable_layout, true);

            // Redraws the widgets of the other providers as well, each with its own layout, so all
            // placed widgets stay in step with this update.
            int[] widget_ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                    MemoWidgetProvider.class));

            mWidgetCommon.doUpdateView(context, appWidgetManager, widget_ids,
                    R.layout.memo_widget_layout, false);

            widget_ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                    MemoWidgetProviderFullScreen.class));

            mWidgetCommon.doUpdateView(context, appWidgetManager, widget_ids,
                    R.layout.memo_widget_layout, false);

            widget_ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                    MemoWidgetProviderTrans.class));

            mWidgetCommon.doUpdateView(context, appWidgetManager, widget_ids,
                    R.layout.memo_transparent_widget_layout, false);

        } else {
            // Without list support the widget is drawn with the plain layout and the false flag,
            // as MemoWidgetProvider's widgets are.
            mWidgetCommon.doUpdateView(context, appWidgetManager, appWidgetIds,
                    R.layout.memo_widget_layout, false);
        }

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "on receive" + " .");
        String action = intent.getAction();

        if (action != null) {

            // Sent by SwitchGroupReceiver after it stores the new current group id.
            if (action.equals("com.tortarex.memopro.widget.WidgetCommon.action.widget_group_updated")) {
                Log.d(TAG, "doSwitchGroup");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mWidgetCommon.doSwitchGroup(context, MemoWidgetProviderScrollable.class,
                            R.layout.memo_widget_layout, false);
                } else {
                    mWidgetCommon.doSwitchGroup(context, MemoWidgetProviderScrollable.class,
                            R.layout.memo_widget_scrollable_layout, true);
                }
                // The transparent provider passes false here; this provider passes true even on
                // the older-system path.
                mWidgetCommon.doUpdateWidget(context, true);
            } else if (action.equals("com.tortarex.memopro.widget.WidgetCommon.text_change")) {
                Log.d(TAG, "do update text of current group");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mWidgetCommon.updateTextOfCurrentGroup(context,
                            MemoWidgetProviderScrollable.class, R.layout.memo_widget_layout, false);
                } else {
                    mWidgetCommon.updateTextOfCurrentGroup(context,
                            MemoWidgetProviderScrollable.class, R.layout.memo_widget_scrollable_layout,
                            true);
                }
                mWidgetCommon.doUpdateWidget(context, true);

            } else {
                Log.d(TAG, "Unknown action:" + action);
            }
        }

        // The base class dispatches standard widget broadcasts such as updates to onUpdate, so
        // this call must stay after the custom handling.
        super.onReceive(context, intent);
    }
}
