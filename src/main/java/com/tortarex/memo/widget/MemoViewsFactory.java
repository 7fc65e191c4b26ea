/*
 * Supplies the rows of a home-screen collection widget that lists memo tasks. updateData reads the
 * widget's current group through WidgetCommon, queries either all tasks or one group's tasks, and
 * copies each cursor row into a ViewHolder list; onCreate and onDataSetChanged both call it.
 * getViewAt builds one RemoteViews row from that cached list. For each row it re-reads the display
 * preferences and opens the database helper again for image paths and marked-task counts. getCount
 * reports zero while the list is null, which happens when the helper or the cursor could not be
 * obtained.
 */
package com.tortarex.memo.widget;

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

import com.tortarex.memo.FileUtils;
import com.tortarex.memo.MemoDatabaseHelper;
import com.tortarex.memo.R;
import com.tortarex.memo.Utility;

import java.util.ArrayList;

public class MemoViewsFactory implements 
		RemoteViewsService.RemoteViewsFactory {
	private static final String TAG = "MemoViewsFactory";
	/**
	 * Cached rows, replaced as a whole on each reload; null after a failed load, empty when the
	 * query returned no rows.
	 */
	private ArrayList<ViewHolder> mItems;
	boolean mInReorderStatus = false;
	private Context mContext = null;
	private WidgetCommon mWidgetCommon = new WidgetCommon();
	/**
	 * This field and the index, status-icon and alarm fields below are overwritten from
	 * preferences on every getViewAt call.
	 */
	int mTheme;
	/**
	 * Screen size in pixels, set in the constructor; mWidth sets the size of the decoded preview
	 * images.
	 */
	int mHeight = -1;
	int mWidth = -1;
	private int mAppWidgetId;
	boolean mShowIndex;
	int mFirstDayOfWeek;
	Utility mUtility;
	private SharedPreferences mPreferences;
	int mStatusIconStyle;
	boolean mShowAlarmTime;
	String mAlarmTimeNormalFormat;
	String mAlarmTimeRepeartFormat;
	boolean mShowStatusIcon;
	/**
	 * Read in updateData rather than getViewAt, so a change only takes effect after the next data
	 * reload.
	 */
	boolean mShowImageInThumbnail;

	/**
	 * Takes the widget id from the intent, with INVALID_APPWIDGET_ID when it is absent. Also loads
	 * the screen metrics and the two alarm-time format strings once for the factory's lifetime.
	 */
	public MemoViewsFactory(Context context, Intent intent) {
		mContext = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		final DisplayMetrics metrics = context.getResources()
				.getDisplayMetrics();
		mHeight = metrics.heightPixels;
		mWidth = metrics.widthPixels;
		mUtility = new Utility();
		mPreferences = context.getSharedPreferences("MemoActivity",
				Context.MODE_PRIVATE);
		mAlarmTimeNormalFormat = mContext.getResources().getString(
				R.string.alarm_format_in_main_activity);
		mAlarmTimeRepeartFormat = mContext.getResources().getString(
				R.string.format_alarm_repeat);

	}

	/**
	 * The list is replaced before any query runs, so a missing helper or cursor leaves it null,
	 * not stale.
	 */
	void updateData() {
		mItems = new ArrayList<ViewHolder>();
		// The daily and weekly flags only reach the all-tasks query below; the single-group query
		// does not take them.
		final boolean showWeekly = mPreferences.getBoolean(
				"prefs_name_show_everyweek_task", false);
		final boolean showDaily = mPreferences.getBoolean(
				"MmemoActivity.prefs_name_show_daily_task", false);
		mShowImageInThumbnail = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL", false);
		final MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(mContext);
		if (null == dbHelper) {
			mItems = null;
			return;
		}

		Cursor cursor = null;
		long widgetCurentGroupId = mWidgetCommon
				.getWidgetCurrentGroupId(mContext);

		Log.d(TAG, "widgetCurentGroupId : " + widgetCurentGroupId);
		// group id 3 stands for all tasks
		if (widgetCurentGroupId == 3L) {
			cursor = dbHelper.getAllTaskCursor(true, true, showDaily,
					showWeekly);
		} else {
			cursor = dbHelper.getChildCursorByGroupId(widgetCurentGroupId,
					true, true);
		}

		// The helper obtained above is closed on this early exit as well as at the end.
		if (cursor == null) {
			mItems = null;
			dbHelper.close();
			return;
		}

		// get current row data.
		if (cursor.moveToFirst()) {
			long recordID;
			boolean isChecked;
			String content;
			int priority;
			int markType;
			int alarmMode;
			long expectedFinishTime;
			int imageNum;

			// Column indexes are looked up once, before the loop. getColumnIndex returns -1 for an
			// absent column, so both queries must return every column named here.
			final int length = cursor.getCount();
			Log.d(TAG, "length :" + length);
			final int memoIdCloumnIndex = cursor
					.getColumnIndex("memo_id");
			final int finishColumnIndex = cursor
					.getColumnIndex("is_finish");
			final int contentColumnIndex = cursor
					.getColumnIndex("content");
			final int priorityColumnIndex = cursor
					.getColumnIndex("priority");
			final int markTypeColumnIndex = cursor
					.getColumnIndex("memo_mark_type");
			final int alarmModeColumnIndex = cursor
					.getColumnIndex("alarm_mode");
			final int alarmTimeColumnIndex = cursor
					.getColumnIndex("expected_finish_time");
			final int imageNumIdx = cursor.getColumnIndex("memo_image_number");

			do {
				recordID = cursor.getLong(memoIdCloumnIndex);
				// is_finish is stored as an integer; only exactly 1 counts as finished.
				isChecked = (1 == cursor.getInt(finishColumnIndex));
				content = cursor.getString(contentColumnIndex);

				priority = cursor.getInt(priorityColumnIndex);
				markType = cursor.getInt(markTypeColumnIndex);
				alarmMode = cursor.getInt(alarmModeColumnIndex);
				expectedFinishTime = cursor.getLong(alarmTimeColumnIndex);
				imageNum = cursor.getInt(imageNumIdx);

				final ViewHolder vh = new ViewHolder();
				vh.memoId = recordID;
				vh.content = content;
				vh.priority = priority;
				vh.markType = markType;
				vh.alarmMode = alarmMode;
				vh.isFinish = isChecked;
				vh.expectedFinishTime = expectedFinishTime;
				vh.imageNum = imageNum;

				mItems.add(vh);

			} while (cursor.moveToNext());
		}

		// The holders keep plain copied values, so the cursor and helper can be closed here.
		cursor.close();
		dbHelper.close();
		return;

	}

	@Override
	public void onCreate() {
		updateData();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.widget_listview_child_layout);

		rv.setInt(R.id.layout, "setBackgroundColor", 0);

		// hide the day-of-week view and the move up / move down images initially.
		rv.setViewVisibility(R.id.finish_day_of_week, View.GONE);
		rv.setViewVisibility(R.id.iv_move_down, View.GONE);
		rv.setViewVisibility(R.id.iv_move_up, View.GONE);
		rv.setTextViewText(R.id.index, new StringBuilder().append(position + 1)
				.toString());

		rv.setTextViewText(R.id.content, "");

		if (mItems == null) {
			// do nothing.
			return rv;
		}

		// A position beyond the cached list gets the default row and is logged, not an exception.
		if (mItems.size() <= position) {
			Log.d(TAG, "getViewAt() position too big.");
			return rv;
		}

		final ViewHolder vh = mItems.get(position);
		final String content = vh.content;
		final int priority = vh.priority;
		final int markType = vh.markType;
		final int alarmMode = vh.alarmMode;
		boolean isFinish = vh.isFinish;
		long expectedFinishTime = vh.expectedFinishTime;
		int imageNum = vh.imageNum;

		// Fetched for each row and closed at the end of this method. It is used for image paths
		// and marked-task counts.
		final MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(mContext);
		final long widgetCurentGroupId = mWidgetCommon
				.getWidgetCurrentGroupId(mContext);

		rv.setTextViewText(R.id.index,
				new StringBuilder().append(position + 1).toString());
		rv.setTextViewText(R.id.content, content);
		
		// When a task has images, exactly one of the two preview views is shown: the small one
		// when thumbnails are enabled, the large one otherwise.
		if(imageNum>0)
		{
			if(mShowImageInThumbnail)
			 {
				rv.setViewVisibility(R.id.iv_image_preview, View.GONE);
				rv.setViewVisibility(R.id.iv_image_preview_small, View.VISIBLE);
			}else
			{
				rv.setViewVisibility(R.id.iv_image_preview, View.VISIBLE);
				rv.setViewVisibility(R.id.iv_image_preview_small, View.GONE);
			}
		    //only show the first image
		    ArrayList<String> al = dbHelper.getImageUriByTaskId(vh.memoId);
		    // Both views get a placeholder first; a decoded bitmap replaces it only when decoding
		    // returns non-null.
		    if (al != null && al.size() > 0) {				
			    String imagePath = al.get(0);
				rv.setImageViewResource(R.id.iv_image_preview_small, R.drawable.default_image_small);
				rv.setImageViewResource(R.id.iv_image_preview, R.drawable.default_image_small);
				if(mShowImageInThumbnail) {
					// The decode target is a square whose side Utility computes from the screen
					// width for the small view.
					final int w = Utility.getImageDisplayWidth(true, mWidth);
					Bitmap bitmap = FileUtils.decodeSampledBitmapFromResource(
							imagePath, w, w);
					if (bitmap != null)
						rv.setImageViewBitmap(R.id.iv_image_preview_small, bitmap);
					
				}
				else {
					// Same decode as above, but the side is computed for the large view.
					final int w = Utility.getImageDisplayWidth(false, mWidth);
					Bitmap bitmap = FileUtils.decodeSampledBitmapFromResource(
							imagePath, w, w);
					if (bitmap != null)
						rv.setImageViewBitmap(R.id.iv_image_preview, bitmap);
					
				}
			}
		}
		else
		{
			rv.setViewVisibility(R.id.iv_image_preview, View.GONE);
			rv.setViewVisibility(R.id.iv_image_preview_small, View.GONE);
			
		}
		
		// The fill-in intent carries this memo's id under ACTION_ITEM_CLICK. It is merged into the
		// list's pending intent template when the row is tapped.
		Intent fillInIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putLong(MemoWidgetProviderScrollable.ACTION_ITEM_CLICK, vh.memoId);
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.layout, fillInIntent);

		// Preferences are re-read for each row, so a change shows up the next time rows are built.
		mShowIndex = mPreferences.getBoolean("prefs_name_show_index", false);
		mFirstDayOfWeek = mPreferences.getInt(
				"prefs_name_first_day_of_week", 2);
		mTheme = mPreferences.getInt("prefs_name_theme", 100);
		mStatusIconStyle = mPreferences.getInt(
				"Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
		mShowAlarmTime = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME",
				false);
		// icon style 3 hides the status icon
		if (3 == mStatusIconStyle) {
			mShowStatusIcon = false;
		} else {
			mShowStatusIcon = true;
		}

		// Group id 3 counts marked tasks across all visible groups, any other id counts one group.
		// If any task is marked, every row shows the mark view, with the icon getMarkerIcon
		// returns for that row's type.
		int markedTaskNumberInThisGroup = 0;
		if (widgetCurentGroupId == 3L) {
			markedTaskNumberInThisGroup = mUtility.getMarkedTaskNumOfAllVisibleGroup(
					dbHelper, mPreferences);
		} else {
			markedTaskNumberInThisGroup = dbHelper.getMarkedTaskNumberInThisGroup(
					"memo_everyday_table_name", widgetCurentGroupId);
		}

		if (markedTaskNumberInThisGroup > 0) {
			rv.setViewVisibility(R.id.iv_mark, View.VISIBLE);
			rv.setImageViewResource(R.id.iv_mark,
					mUtility.getMarkerIcon(markType));
		} else {
			rv.setViewVisibility(R.id.iv_mark, View.GONE);
		}

		rv.setViewVisibility(R.id.index, mShowIndex ? View.VISIBLE : View.GONE);
		rv.setViewVisibility(R.id.iv_state_marker,
				mShowStatusIcon ? View.VISIBLE : View.GONE);
		// The alarm text starts hidden; only the unfinished-task branch below can show it.
		rv.setViewVisibility(R.id.tv_alarm, View.GONE);

		// Finished tasks get ic_done for icon style 2 and ic_done_2 for any other style. Their
		// text is gray and struck through; setPaintFlags replaces all flags, so 0 below clears the
		// strike-through.
		if (isFinish) {
			if (mStatusIconStyle == 2) {
				rv.setImageViewResource(R.id.iv_state_marker,
						R.drawable.ic_done);
			} else {
				rv.setImageViewResource(R.id.iv_state_marker,
						R.drawable.ic_done_2);
			}
			rv.setTextColor(R.id.content, Color.GRAY);
			rv.setInt(R.id.content, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			rv.setTextColor(R.id.content, Color.BLACK);
			rv.setInt(R.id.content, "setPaintFlags", 0);
			boolean isAlarmOn = true;
			// Alarm mode 0 means no alarm. Mode 1 uses the normal format, and any other nonzero
			// mode uses the repeat format.
			if (0 == alarmMode) {
				isAlarmOn = false;
			}

			if (mShowAlarmTime && isAlarmOn) {
				rv.setViewVisibility(R.id.tv_alarm, View.VISIBLE);

				String alarmTime;
				if (1 == alarmMode) {
					alarmTime = mUtility.formatTimeNoZero(mAlarmTimeNormalFormat,
							expectedFinishTime);
				} else {
					alarmTime = mUtility.formatTimeNoZero(mAlarmTimeRepeartFormat,
							expectedFinishTime);
				}
				rv.setTextViewText(R.id.tv_alarm, alarmTime);
			}

			// For unfinished tasks the status icon depends on priority, whether an alarm is set,
			// and the icon style.
			rv.setImageViewResource(
					R.id.iv_state_marker,
					mUtility.getPriorityIcon(priority, isAlarmOn, mStatusIconStyle));
		}

		// Closes the helper fetched for this row.
		dbHelper.close();
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return new RemoteViews(mContext.getPackageName(),
				R.layout.widget_loading);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		Log.d(TAG, "onDataSetChanged");
		updateData();
	}

	/**
	 * Values copied from one cursor row, so rows can be built after the cursor is closed.
	 */
	class ViewHolder {
		public String content;
		public boolean isFinish;
		public long memoId;
		long expectedFinishTime;
		public int priority;
		public int markType;
		public int alarmMode;
		public int imageNum;
	}

}
