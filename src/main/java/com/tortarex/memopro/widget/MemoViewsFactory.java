/*
 * Supplies the rows of a collection widget. It snapshots task rows from the database into a list,
 * then builds one RemoteViews row per position from that snapshot. updateData fills the snapshot
 * on onCreate and on each onDataSetChanged. getViewAt reads the snapshot and, for every row,
 * rereads display preferences and queries the database for images and the marked-task count. The
 * widget's current group, read through WidgetCommon, decides which tasks are loaded, and group 3
 * means all visible groups. A null snapshot, left when the helper or cursor is unavailable, is
 * shown as an empty list.
 */
package com.tortarex.memopro.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.tortarex.memo.R;
import com.tortarex.memopro.FileUtils;
import com.tortarex.memopro.MemoDatabaseHelper;
import com.tortarex.memopro.Utility;

import java.util.ArrayList;

public class MemoViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "MemoViewsFactory";

    /**
     * Read in updateData, and chooses between the small and the large image preview in getViewAt.
     */
    boolean mShowImageInThumbnail;
    boolean mShowAlarmTime;

    Utility mUtility;

    /**
     * Widget id from the launching intent, or INVALID_APPWIDGET_ID when the extra is absent.
     */
    private int mAppWidgetId;
    /**
     * mShowIndex through mShowStatusIcon, and mShowAlarmTime, are reloaded from preferences on
     * every getViewAt call, so they follow setting changes without a data reload.
     */
    boolean mShowIndex;
    int mFirstDayOfWeek;
    int mTheme;
    int mStatusIconStyle;
    int mStatusIconPosition;
    boolean mShowStatusIcon;


    private SharedPreferences mPreferences;
    /**
     * Snapshot of rows indexed by list position. Null means loading failed, and an empty list
     * means no tasks.
     */
    private ArrayList<ViewHolder> mItems;

    boolean mInReorderStatus = false;


    private Context mContext = null;

    private WidgetCommon mWidgetCommon = new WidgetCommon();

    /**
     * Screen size in pixels, taken in the constructor. mWidth sizes the decoded preview images.
     */
    int mHeight = -1;
    int mWidth = -1;

    /**
     * Time patterns for alarm labels, picked by the 24-hour preference in the constructor and
     * again in each updateData.
     */
    String mAlarmTimeNormalFormat;
    String mAlarmTimeRepeartFormat;

    /**
     * Reads the widget id, the screen size and the alarm formats. No tasks are loaded until
     * onCreate calls updateData.
     */
    public MemoViewsFactory (Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mHeight = dm.heightPixels;
        mWidth = dm.widthPixels;

        mUtility = new Utility();
        mPreferences = context.getSharedPreferences("MemoActivity", Context.MODE_PRIVATE);

        boolean time24Format = mPreferences.getBoolean("Cst.PREFS_NAME_USE_24_HOUR_FORMAT", true);
        if (time24Format) {
            mAlarmTimeNormalFormat = mContext.getResources().getString(R.string.alarm_format_in_main_activity);
            mAlarmTimeRepeartFormat = mContext.getResources().getString(R.string.format_alarm_repeat);
        } else {
            mAlarmTimeNormalFormat = mContext.getResources().getString(R.string.alarm_format_in_main_activity_12hour);
            mAlarmTimeRepeartFormat = mContext.getResources().getString(R.string.format_alarm_repeat_12hour);
        }
    }

    /**
     * Rebuilds mItems from scratch. The preferences are reread first, so the daily and weekly
     * filters and the thumbnail choice match the current settings.
     */
    void updateData() {
        mItems = new ArrayList<ViewHolder>();


        boolean prefs_name_show_everyweek_task = mPreferences.getBoolean("prefs_name_show_everyweek_task", false);
        boolean prefs_name_show_daily_task = mPreferences.getBoolean("MmemoActivity.prefs_name_show_daily_task", false);
        mShowImageInThumbnail = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL", false);
        boolean time24Format = mPreferences.getBoolean("Cst.PREFS_NAME_USE_24_HOUR_FORMAT", true);
        if (time24Format) {
            mAlarmTimeNormalFormat = mContext.getResources().getString(R.string.alarm_format_in_main_activity);
            mAlarmTimeRepeartFormat = mContext.getResources().getString(R.string.format_alarm_repeat);
        } else {
            mAlarmTimeNormalFormat = mContext.getResources().getString(R.string.alarm_format_in_main_activity_12hour);
            mAlarmTimeRepeartFormat = mContext.getResources().getString(R.string.format_alarm_repeat_12hour);
        }

        // If the helper cannot be obtained, the snapshot becomes null and getCount reports 0.
        MemoDatabaseHelper helper = MemoDatabaseHelper.getDatabaseHelper(mContext);

        if (helper == null) {
            mItems = null;
            return;
        }
        // The group shown by the widget decides the query; any id other than 3 loads only that
        // group's children.
        long widgetCurentGroupId = mWidgetCommon.getWidgetCurrentGroupId(mContext);
        Log.d(TAG, "widgetCurentGroupId : " + widgetCurentGroupId);
        Cursor cursor = null;
        // group id 3 stands for all visible groups
        if (widgetCurentGroupId == 3L)
            cursor = helper.getAllTaskCursor(true, true, prefs_name_show_daily_task, prefs_name_show_everyweek_task);
        else
            cursor = helper.getChildCursorByGroupId(widgetCurentGroupId, true, true);

        // On a null cursor the helper is still closed before returning.
        if (cursor == null ) {
            mItems = null;
            helper.close();
            return;
        }
        // An empty cursor skips the loop and leaves an empty list, unlike the null cases above.
        if (cursor.moveToFirst()) {
            int length = cursor.getCount();
            Log.d(TAG, "length :" + length);
            // Column positions are looked up once and reused for every row.
            int memo_id_column_idx = cursor.getColumnIndex("memo_id");
            int is_finish_column_idx = cursor.getColumnIndex("is_finish");
            int content_column_idx = cursor.getColumnIndex("content");
            int priority_column_idx = cursor.getColumnIndex("priority");
            int mark_type_column_idx = cursor.getColumnIndex("memo_mark_type");
            int alarm_mode_column_idx = cursor.getColumnIndex("alarm_mode");
            int alarm_time_column_idx = cursor.getColumnIndex("expected_finish_time");
            int memo_image_number_idx = cursor.getColumnIndex("memo_image_number");


            do {
                ViewHolder holder = new ViewHolder();
                holder.memoId = cursor.getLong(memo_id_column_idx);
                holder.content = cursor.getString(content_column_idx);
                holder.priority = cursor.getInt(priority_column_idx);
                holder.markType = cursor.getInt(mark_type_column_idx);
                holder.alarmMode = cursor.getInt(alarm_mode_column_idx);
                // Only a stored 1 counts as finished; 0 or any other value is unfinished.
                holder.isFinish = (1 == cursor.getInt(is_finish_column_idx));
                holder.expectedFinishTime = cursor.getLong(alarm_time_column_idx);
                holder.imageNum = cursor.getInt(memo_image_number_idx);

                mItems.add(holder);
            } while (cursor.moveToNext());
        }
        // Both are closed here, so the snapshot holds plain values and no cursor stays open
        // between calls.
        cursor.close();
        helper.close();
    }

    @Override
    public void onCreate() {
        // First load of the snapshot when the factory is created.
        updateData();
    }

    /**
     * Nothing is held open between calls, because updateData and getViewAt close what they open,
     * so there is nothing to release here.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return (mItems == null) ? 0 : mItems.size();
    }

    /**
     * Builds one row. Defaults are set first; then, if the position is inside the snapshot, the
     * row's content, image, click intent, mark, alarm label and status icons are applied using
     * preferences read now.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_listview_child_layout);

        // These defaults mean an out-of-range position still returns a blank row showing only its
        // index.
        rv.setInt(R.id.layout, "setBackgroundColor", Color.TRANSPARENT);
        rv.setViewVisibility(R.id.finish_day_of_week, View.GONE);
        rv.setViewVisibility(R.id.iv_move_down, View.GONE);
        rv.setViewVisibility(R.id.iv_move_up, View.GONE);

        // The index is 1-based: position 0 shows "1".
        rv.setTextViewText(R.id.index, (position + 1) + "");
        rv.setTextViewText(R.id.content, "");

        if (mItems!= null) {
            // A stale position past the end, e.g. 5 when the snapshot holds 5 rows, is only
            // logged.
            if (mItems.size() <= position) {
                Log.d(TAG, "getViewAt() position too big.");
            } else {
                ViewHolder holder = mItems.get(position);

                String content = holder.content;
                int priority = holder.priority;
                int markType = holder.markType;
                int alarmMode = holder.alarmMode;
                boolean isFinish = holder.isFinish;
                long expectedFinishTime = holder.expectedFinishTime;
                int imageNum = holder.imageNum;

                // The helper opened here is closed at the end of this branch.
                MemoDatabaseHelper helper = MemoDatabaseHelper.getDatabaseHelper(mContext);

                // The group id is read again because the marked-count query below depends on it.
                long widgetCurentGroupId = mWidgetCommon.getWidgetCurrentGroupId(mContext);

                rv.setTextViewText(R.id.index, (position + 1) + "");
                rv.setTextViewText(R.id.content, content);
                rv.setViewVisibility(R.id.iv_view_all, View.GONE);

                // With images, exactly one of the two preview views is shown: the small one when
                // thumbnails are on, the large one otherwise.
                if (imageNum > 0) {
                    if (mShowImageInThumbnail) {
                        rv.setViewVisibility(R.id.iv_image_preview, View.GONE);
                        rv.setViewVisibility(R.id.iv_image_preview_small, View.VISIBLE);
                    } else {
                        rv.setViewVisibility(R.id.iv_image_preview, View.VISIBLE);
                        rv.setViewVisibility(R.id.iv_image_preview_small, View.GONE);
                    }

                    ArrayList<String> al = helper.getImageUriByTaskId(holder.memoId);
                    if (al != null && al.size() > 0) {
                        String imagePath = al.get(0);
                        // Only the first stored image path is used. The placeholder is set on both
                        // views first, so a null bitmap from decoding still leaves an image
                        // showing.
                        rv.setImageViewResource (R.id.iv_image_preview_small, R.drawable.default_image_small);
                        rv.setImageViewResource (R.id.iv_image_preview, R.drawable.default_image_small);
                        if (mShowImageInThumbnail) {
                            // The display width derives from the screen width and is passed as
                            // both target dimensions for decoding.
                            int width = Utility.getImageDisplayWidth(true, mWidth);
                            Bitmap bitmap = FileUtils.decodeSampledBitmapFromResource(imagePath, width, width);
                            if (bitmap != null)
                                rv.setImageViewBitmap(R.id.iv_image_preview_small, bitmap);
                        } else {
                            int width = Utility.getImageDisplayWidth(false, mWidth);
                            Bitmap bitmap = FileUtils.decodeSampledBitmapFromResource(imagePath, width, width);
                            if (bitmap != null)
                                rv.setImageViewBitmap(R.id.iv_image_preview, bitmap);
                        }
                    }
                } else {
                    rv.setViewVisibility(R.id.iv_image_preview, View.GONE);
                    rv.setViewVisibility(R.id.iv_image_preview_small, View.GONE);
                }

                // The fill-in intent carries the memo id under the item-click key. The host merges
                // it into the widget's click template when the row is tapped.
                Intent fillInIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putLong("MemoWidgetProviderScrollable.ITEM_CLICK", holder.memoId);
                fillInIntent.putExtras(bundle);
                rv.setOnClickFillInIntent(R.id.layout, fillInIntent);

                mShowIndex = mPreferences.getBoolean("prefs_name_show_index", false);
                mFirstDayOfWeek = mPreferences.getInt("prefs_name_first_day_of_week", 2);
                mTheme = mPreferences.getInt("prefs_name_theme", 100);

                mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
                mStatusIconPosition = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_POSITION", 2);
                mShowAlarmTime = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME", false);
                // Style 3 hides both status icons; every other style shows them.
                if (mStatusIconStyle == 3) {
                    mShowStatusIcon = false;
                } else {
                    mShowStatusIcon = true;
                }

                // Marked tasks are counted across all visible groups for id 3, and otherwise
                // within the single group.
                int markedTaskNumberInThisGroup = 0;
                if (widgetCurentGroupId == 3L)
                    markedTaskNumberInThisGroup = mUtility.getMarkedTaskNumOfAllVisibleGroup(helper, mPreferences);
                else
                    markedTaskNumberInThisGroup = helper.getMarkedTaskNumberInThisGroup("memo_everyday_table_name", widgetCurentGroupId);

                // If any task in the group is marked, every row shows a mark icon chosen by its
                // own markType; otherwise no row shows one.
                if (markedTaskNumberInThisGroup > 0) {
                    rv.setViewVisibility(R.id.iv_mark, View.VISIBLE);
                    rv.setImageViewResource(R.id.iv_mark, mUtility.getMarkerIcon(markType));
                } else {
                    rv.setViewVisibility(R.id.iv_mark, View.GONE);
                }
                rv.setViewVisibility(R.id.index, (mShowIndex) ? View.VISIBLE : View.GONE);
                // The alarm label starts hidden and is shown only for unfinished tasks below.
                rv.setViewVisibility(R.id.tv_alarm, View.GONE);

                if (isFinish) {   // finished task: done icon, grey struck-through text.
                    // Only iv_state_marker gets a done icon; iv_state_marker_new gets no image
                    // here, and the visibility step below hides it for finished tasks.
                    if (mStatusIconStyle == 2) {
                        rv.setImageViewResource(R.id.iv_state_marker, R.drawable.ic_done);
                    } else {
                        rv.setImageViewResource(R.id.iv_state_marker, R.drawable.ic_done_2);
                    }
                    rv.setTextColor(R.id.content, Color.GRAY);
                    rv.setInt(R.id.content, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG);
                } else {   // ordinary task, use corresponding icon to represent its priority.
                    rv.setTextColor(R.id.content, Color.BLACK);
                    // Paint flags are set to 0 explicitly, the counterpart of the strike-through
                    // set for finished tasks.
                    rv.setInt(R.id.content, "setPaintFlags", 0);
                    boolean isAlarm = true;
                    // Alarm mode 0 means no alarm. Mode 1 uses the normal time pattern, and any
                    // other nonzero mode uses the repeat pattern.
                    if (alarmMode == 0)
                        isAlarm = false;
                    if (mShowAlarmTime && isAlarm) {
                        rv.setViewVisibility(R.id.tv_alarm, View.VISIBLE);
                        String alarmTime;
                        if (alarmMode == 1) {
                            alarmTime = mUtility.formatTimeNoZero(mAlarmTimeNormalFormat, expectedFinishTime);
                        } else {
                            alarmTime = mUtility.formatTimeNoZero(mAlarmTimeRepeartFormat, expectedFinishTime);
                        }
                        rv.setTextViewText(R.id.tv_alarm, alarmTime);
                    }
                    // Both marker views get a priority icon; the position setting below decides
                    // which one shows.
                    rv.setImageViewResource(R.id.iv_state_marker,
                            mUtility.getPriorityIcon(priority, isAlarm, mStatusIconStyle));

                    rv.setImageViewResource(R.id.iv_state_marker_new,
                            mUtility.getPriorityIconNew(priority, isAlarm, mStatusIconStyle));
                }
                // For example, position 2 with a finished task hides both views, so a finished
                // task shows its done icon only at position 1.
                if (mStatusIconPosition == 1) {
                    rv.setViewVisibility(R.id.iv_state_marker, View.VISIBLE);
                    rv.setViewVisibility(R.id.iv_state_marker_new, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.iv_state_marker, View.GONE);
                    if (isFinish) {
                        rv.setViewVisibility(R.id.iv_state_marker_new, View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.iv_state_marker_new, View.VISIBLE);
                    }
                }
                // toggle visibility of iv_state_marker  and iv_state_marker_new according to setting
                if (mShowStatusIcon == false) {
                    // Applied after the position step, so style 3 wins over it.
                    rv.setViewVisibility(R.id.iv_state_marker, View.GONE);
                    rv.setViewVisibility(R.id.iv_state_marker_new, View.GONE);
                }
                helper.close();

            }
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Shown by the host while rows are still being built.
        return new RemoteViews(mContext.getPackageName(), R.layout.widget_loading);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, not memo ids.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        Log.d(TAG, "onDataSetChanged");
        // Reloads the snapshot when the widget's data is marked changed, so getCount and getViewAt
        // then see the new list.
        updateData();
    }

    /**
     * Plain snapshot of one task row, copied from the cursor in updateData so rows can be built
     * after the cursor is closed.
     */
    class ViewHolder {
        public String content;
        public int priority;
        public int markType;
        public int alarmMode;
        public boolean isFinish;
        public int imageNum;
        public long memoId;
        long expectedFinishTime;
    }
}
