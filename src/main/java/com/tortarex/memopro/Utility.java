/*
 * Provides helpers for the memo app: ID counters in SharedPreferences, re-seeding after restored
 * data, time and weekday formatting, mapping numeric codes to colors and icons, building custom
 * dialogs, and image loading. The recovery method and the getNext*Id methods share the same four
 * preference keys, so recovery must run after the restored rows are in the database for newly
 * issued IDs to land above them. The marker dialog reports codes in the ranges that getMarkerIcon
 * (0 to 14), getMarkHighlightColor (1024 to 1028) and getMarkTextColor (2000 to 2004) accept, plus
 * -1 for unmark.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Utility {
	public final static String TAG = "Utility";
	/**
	 * Re-seeds the four ID counters from the highest IDs now in the database, then reschedules
	 * every alarm and closes the helper. The positive branch needs only group, memo and category
	 * maxima above zero; the image maximum is written as max + 100 even if it is not. Example:
	 * maxMemoId 57 stores 157, so the next getNextMemoId returns 158. In the other branch only
	 * negative maxima are overwritten with 3650000, and a maximum of exactly zero leaves its key
	 * unchanged. The caller supplies the editor, but this method commits it.
	 */
	void updateItemStartIdAfterRecoveryData(SharedPreferences.Editor prefs,Context ctx) {
		MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(ctx);
		long maxImageId = dbHelper.getMaxImageId();
		long maxCategoryId = dbHelper.getMaxCategoryId();
		long maxGroupId = dbHelper.getMaxGroupId();
		long maxMemoId = dbHelper.getMaxMemoId();

		if (maxGroupId > 0 && maxMemoId > 0 && maxCategoryId > 0) {
			prefs.putLong("prefs_name_memo_image_id", maxImageId + 100);
			prefs.putLong("prefs_name_memo_category_id", maxCategoryId
					+ 100);
			prefs.putLong("prefs_name_memo_group_id", maxGroupId + 100);
			prefs.putLong("PREFS_NAME_MEMO_ID", maxMemoId + 100);
			prefs.commit();
		} else {
			Log.e(TAG,
					"Error maxImageId < 0 or maxGroupId < 0 or maxMemoId < 0 or maxCategoryId < 0");
			if (maxImageId < 0) {
				prefs.putLong("prefs_name_memo_image_id", 3650000);
			}
			if (maxCategoryId < 0) {
				prefs.putLong("prefs_name_memo_category_id", 3650000);
			}
			if (maxGroupId < 0) {
				prefs.putLong("prefs_name_memo_group_id", 3650000);
			}
			if (maxMemoId < 0) {
				prefs.putLong("PREFS_NAME_MEMO_ID", 3650000);
			}
			prefs.commit();
		}

		// Alarm rebuilding follows the counter update, and the helper is closed here, so the
		// caller must not reuse dbHelper afterwards.
		MemoAlarmManager mmam = new MemoAlarmManager(ctx);
		dbHelper.recoveryAllAlarm(mmam);
		dbHelper.close();
	}
	
	/**
	 * Scans the everyday table for the first row whose memo_id equals memoId and reschedules its
	 * alarm from that row's alarm_mode and expected_finish_time. Rows after the first match are
	 * never visited. The helper is closed only when no cursor comes back; on the normal path it
	 * stays open for the caller.
	 */
	public void updateMemoAlarm(MemoDatabaseHelper dbHelper, MemoAlarmManager mmam, long memoId) {
		Cursor mCursor = dbHelper.getCursor("memo_everyday_table_name");
		if(mCursor == null) {
			dbHelper.close();
		}else {
			if(mCursor.moveToFirst()) {
				int memo_id_idx = mCursor.getColumnIndex("memo_id");
				int expected_finish_time_idx = mCursor.getColumnIndex("expected_finish_time");
				int alarm_mode_idx = mCursor.getColumnIndex("alarm_mode");
				do {
					long memoid = mCursor.getLong(memo_id_idx);
					if(memoid == memoId) {
						int alarmMode = mCursor.getInt(alarm_mode_idx);
						long timeInMillis = mCursor.getLong(expected_finish_time_idx);
						boolean ret = mmam.resetAlarm(alarmMode, timeInMillis, memoid);
						// The database alarm fields are rewritten only when resetAlarm reports
						// success.
						if(ret) dbHelper.updateAlarm(memoid, 0, -1L, -1);
						Log.d(TAG, "memo alrm recovery finish.");
						break;
					}
				} while(mCursor.moveToNext());
			}
			mCursor.close();
		}
	}

	/**
	 * Thumbnails scale with the screen, for example 1080 / 5 = 216 px. Full images use one of two
	 * fixed widths, switching at 700: a 720 px screen gives 360 and a 600 px screen gives 240.
	 */
	public static int getImageDisplayWidth(boolean thumbNail, int screen_width) {
		int ret = 240;
		if (thumbNail) {
			ret = screen_width / 5;
		} else {
			if (screen_width >= 700)
				ret = 360;
			else
				ret = 240;
		}
		return ret;
	}

	/**
	 * Returns i_minute as text when it is 10 or more. Below 10, the padded value is built from the
	 * calendar's MINUTE field rather than from i_minute.
	 */
	public String formatMinute(Calendar mCalendar, int i_minute) {
		String str_minute = "" + i_minute;
		if (i_minute < 10) {
			str_minute = "0" + mCalendar.get(Calendar.MINUTE);
		}
		return str_minute;
	}

	public String formatTime(String str, long timeInMillis) {
		Date modifyDate = new Date(timeInMillis);
		// A new SimpleDateFormat is built on each call, using the pattern str in the default
		// locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(str);
		return sdf.format(modifyDate);
	}

	/**
	 * Strips one leading zero from the whole string and from every field that follows a hyphen or
	 * newline. For example, "03-05\n09:07" becomes "3-05\n09:07", then "3-5\n09:07", then
	 * "3-5\n9:07". Zeros after other separators such as ':' are kept. charAt(0) requires the
	 * formatted result to be non-empty.
	 */
	public String formatTimeNoZero(String str, long timeInMillis) {
		Date modifyDate = new Date(timeInMillis);
		SimpleDateFormat sdf = new SimpleDateFormat(str);
		String formatTime = sdf.format(modifyDate);
		if (formatTime.charAt(0) == '0') {
			formatTime = formatTime.substring(1);
		}
		return formatTime.replace("-0", "-").replace("\n0", "\n");
	}

	/**
	 * Sums marked-task counts over the groups that getAllWidgetVisibleGroups returns. The two
	 * visibility flags come from preferences and default to true. Counts of zero or below are
	 * ignored, and a null cursor or list yields 0.
	 */
	public int getMarkedTaskNumOfAllVisibleGroup(MemoDatabaseHelper dbHelper,
			SharedPreferences sp) {
		int ret = 0;
		boolean showDailyTask = sp.getBoolean(
				"MmemoActivity.prefs_name_show_daily_task", true);
		boolean showWeeklyTask = sp.getBoolean(
				"prefs_name_show_everyweek_task", true);
		Cursor cur = dbHelper.getAllWidgetVisibleGroups(-1L,
				showDailyTask, showWeeklyTask);
		if (cur != null) {
			ArrayList<Long> gid = dbHelper.getAllGroupIdList(cur);
			// The cursor is closed as soon as the IDs are copied out, before the per-group queries
			// run.
			cur.close();
			if (gid != null) {
				int len = gid.size();
				Log.d(TAG, "Widget visible group num:" + len);
				for (int i = 0; i < len; i++) {
					int num = dbHelper.getMarkedTaskNumberInThisGroup(
							"memo_everyday_table_name",
							gid.get(i).longValue());
					if (num > 0)
						ret += num;
				}
			}
		}
		Log.d(TAG, "getMarkedTaskNumOfAllVisibleGroup:" + ret);
		return ret;
	}
	
	/**
	 * Maps day-of-week values 1 to 7 onto the string resources Sunday to Saturday and returns a
	 * resource ID, not text. Any other value falls back to Sunday.
	 */
	public int formatWeek() {
		int ret = R.string.str_settings_sunday;
		int weekday = MemoCalendarHelper.getDayOfWeek();
		switch (weekday) {
		case 1:
			ret = R.string.str_settings_sunday;
			break;
		case 2:
			ret = R.string.str_settings_monday;
			break;
		case 3:
			ret = R.string.str_settings_tuesday;
			break;
		case 4:
			ret = R.string.str_settings_wednesday;
			break;
		case 5:
			ret = R.string.str_settings_thursday;
			break;
		case 6:
			ret = R.string.str_settings_friday;
			break;
		case 7:
			ret = R.string.str_settings_saturday;
			break;
		default:
			ret = R.string.str_settings_sunday;
			break;
		}
		return ret;
	}
	
	/**
	 * Increments and persists the memo counter before returning it. With no stored value the first
	 * ID is 101. commit() writes synchronously, so the new value is stored before the ID is handed
	 * out, and two calls never return the same number from one preferences file.
	 */
	public long getNextMemoId(SharedPreferences sp) {
		long memoId = sp.getLong("PREFS_NAME_MEMO_ID", 100) + 1;
		SharedPreferences.Editor prefs = sp.edit();
		prefs.putLong("PREFS_NAME_MEMO_ID", memoId);
		prefs.commit();
		return memoId;
	}

	/**
	 * Same counter scheme as getNextMemoId, but this counter and the two that follow default to
	 * 200, so their first ID is 201.
	 */
	public long getNextGroupId(SharedPreferences sp) {
		long memoGroupId = sp.getLong("prefs_name_memo_group_id", 200) + 1;
		SharedPreferences.Editor prefs = sp.edit();
		prefs.putLong("prefs_name_memo_group_id", memoGroupId);
		prefs.commit();
		return memoGroupId;
	}

	public long getNextCategoryId(SharedPreferences sp) {
		long memoCategoryId = sp.getLong("prefs_name_memo_category_id", 200) + 1;
		SharedPreferences.Editor prefs = sp.edit();
		prefs.putLong("prefs_name_memo_category_id", memoCategoryId);
		prefs.commit();
		return memoCategoryId;
	}

	public long getNextImageId(SharedPreferences sp) {
		long memoImageId = sp.getLong("prefs_name_memo_image_id", 200) + 1;
		SharedPreferences.Editor prefs = sp.edit();
		prefs.putLong("prefs_name_memo_image_id", memoImageId);
		prefs.commit();
		return memoImageId;
	}
	
	/**
	 * Text-color codes start at 2000, so 2000 to 2004 index the five colors; for example 2002
	 * returns color_array[2]. Any other code, including marker and highlight codes, gives black.
	 */
	public int getMarkTextColor(int text_color_id) {
		int[] color_array = {Color.RED, 0xFF125F00, 0xFF3788F7, 0xFFDB5503,
				0xFFFA0578};
		if (text_color_id >= 0
				&& text_color_id - 2000 >= 0
				&& text_color_id - 2000 <= color_array.length - 1)
			return color_array[(text_color_id - 2000)];
		else
			return Color.BLACK;
	}
	
	/**
	 * Highlight codes 1024 to 1028 map to color resource IDs; for example 1026 gives
	 * R.color.mark_bg_red. Anything else gives the transparent resource. The result is a resource
	 * ID, not a color value, so callers must resolve it.
	 */
	public int getMarkHighlightColor(int highlight_color_id) {
		int[] hl_color_array = { R.color.mark_bg_yellow,
				R.color.mark_bg_green, R.color.mark_bg_red, R.color.mark_bg_pink,
				R.color.mark_bg_purple };
		if (highlight_color_id >= 0
				&& highlight_color_id - 1024 >= 0
				&& (highlight_color_id - 1024 <= hl_color_array.length - 1))
			return hl_color_array[(highlight_color_id - 1024)];
		else
			return R.color.wx_transparent;
	}
	
	/**
	 * Indices 0 to 14 follow the same order as the icon views in showSelectMarkerDialog. Any other
	 * value, such as -1 for unmark, falls back to ic_40_40.
	 */
	public int getMarkerIcon(int type) {
		int[] micon_array = {
				R.drawable.ic_star,
				R.drawable.ic_question,
				R.drawable.ic_sigh,
				R.drawable.ic_flash,
				R.drawable.ic_light,
				R.drawable.ic_marker_lock,
				R.drawable.ic_marker_message,
				R.drawable.ic_marker_flag,
				R.drawable.ic_marker_search,
				R.drawable.ic_marker_gift,
				R.drawable.ic_marker_doc,
				R.drawable.ic_marker_dollar,
				R.drawable.ic_marker_calendar,
				R.drawable.ic_marker_create,
				R.drawable.ic_marker_sun };
		if (type >= 0 && type <= micon_array.length - 1)
			return micon_array[type];
		else
			return R.drawable.ic_40_40;
	}
	
	/**
	 * Swaps the normal-priority icon of either non-alarm set, and the crystal alarm normal icon,
	 * for their _new variants. The basic alarm normal icon and all medium and high icons pass
	 * through unchanged.
	 */
	public int getPriorityIconNew(int priority, boolean has_alarm, int statusIconStyle) {
		int ret = getPriorityIcon(priority, has_alarm, statusIconStyle);
		if(ret == R.drawable.ic_priority_normal || ret ==  R.drawable.ic_priority_normal_2) {
			ret = R.drawable.ic_priority_normal_new;
		}else if(ret == R.drawable.ic_alarm_priority_normal) {
			ret = R.drawable.ic_alarm_priority_normal_new;
		}
		return ret;
	}
	
	public int getPriorityIcon(int priority, boolean has_alarm,int statusIconStyle) {
		int[] picon_array = null;
		int[] picon_array_crystal = { R.drawable.ic_priority_normal,
				R.drawable.ic_priority_medium, R.drawable.ic_priority_high };
		int[] picon_array_crystal_alarm = { R.drawable.ic_alarm_priority_normal,
				R.drawable.ic_alarm_priority_medium, R.drawable.ic_alarm_priority_high };
		int[] picon_array_basic = {R.drawable.ic_priority_normal_2,
				R.drawable.ic_priority_medium_2, R.drawable.ic_priority_high_2 };		
		int[] picon_array_basic_alarm = { R.drawable.ic_alarm_priority_normal_2,
				R.drawable.ic_alarm_priority_medium_2, R.drawable.ic_alarm_priority_high_2 };
		// Priorities 2 and 3 share the high icon. Any value outside 0 to 3 stays at index 0 and
		// shows as normal, so the array index is always in range.
		int indx = 0;
		if (priority == 0)
			indx = 0;
		else if (priority == 1)
			indx = 1;
		else if (priority == 2)
			indx = 2;
		else if (priority == 3)
			indx = 2;

		// style 2 is the crystal icon set, anything else uses the basic set
		if(statusIconStyle == 2) {
			if(has_alarm) 
				picon_array = picon_array_crystal_alarm;
			else
				picon_array = picon_array_crystal;
		}else {
			if(has_alarm) 
				picon_array = picon_array_basic_alarm;
			else
				picon_array = picon_array_basic;
		}
		return picon_array[indx];
	}

	/**
	 * Callback through which the dialogs below report the code the user tapped.
	 */
	public interface IconSelector {
		void onSelect(int id);
	}
	public static final int SELECTOR_TYPE_PRIORITY = 1;
	public static final int SELECTOR_TYPE_MARK = 2;
	/**
	 * Wires twenty icon views to codes 0 to 14 and 1024 to 1028, five text views to 2000 to 2004,
	 * and the unmark view to -1. id_list and marker_list must stay the same length and order. Taps
	 * only call the selector; dismissing the dialog is left to the callback.
	 */
	public void showSelectMarkerDialog(Context context, Dialog dialog, final IconSelector selector) {
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_set_marker, null);
		int[] id_list = { R.id.iv_mark_star, R.id.iv_mark_question,
				R.id.iv_mark_sigh, R.id.iv_mark_flash, R.id.iv_mark_light,R.id.iv_mark_lock,  R.id.iv_mark_message,
				R.id.iv_mark_flag, R.id.iv_mark_search, R.id.iv_mark_gift,
				R.id.iv_mark_doc, R.id.iv_mark_dollar, R.id.iv_mark_calendar,R.id.iv_mark_create,R.id.iv_mark_sun, 
				R.id.iv_text_bg_yellow,R.id.iv_text_bg_green,R.id.iv_text_bg_red,R.id.iv_text_bg_pink,R.id.iv_text_bg_purple};
		final int[] marker_list = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 ,13,14, 1024,1025,1026,1027,1028};
		for (int i = 0; i < id_list.length; i++) {
			// A final copy of i is needed so each listener captures its own index.
			final int j = i;
			ImageView iv = (ImageView) dialogView.findViewById(id_list[i]);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "j:" + j);
					Log.d(TAG, "marker_list[j]:" + marker_list[j]);
					selector.onSelect(marker_list[j]);
				}
			});
		}
		
		int[] markTextColorViewIdArray = { R.id.iv_text_red, R.id.iv_text_green,
				R.id.iv_text_blue, R.id.iv_text_orange, R.id.iv_text_pink };
		int[] markTextColor = {2000, 2001, 2002, 2003, 2004 };		
		for (int u = 0; u < markTextColorViewIdArray.length; u++) {
			TextView tv = (TextView) dialogView.findViewById(markTextColorViewIdArray[u]);
			final int c = markTextColor[u];
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selector.onSelect(c);
				}
			});
		}
		final TextView tv_unmark = (TextView) dialogView.findViewById(R.id.tv_unmark);
		tv_unmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selector.onSelect(-1);
			}
		});
		
		// A dialog created here is not handed back, so a caller that needs to dismiss it later
		// must pass its own dialog in.
		if (null == dialog) {
			dialog = new Dialog(context, R.style.CustomDialog);
		}
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Shows the three priority rows with icons from the same set getPriorityIcon uses for
	 * statusIconStyle 2 or any other style. It reports 2, 1 or 0, matching that method's indices
	 * for high, medium and normal.
	 */
	public void showSelectPriorityDialog(Context context, int statusIconStyle, Dialog dialog, final IconSelector selector) {
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_set_priority, null);
		RelativeLayout rl_set_priority_high = (RelativeLayout) dialogView
				.findViewById(R.id.rl_set_priority_high);
		RelativeLayout rl_set_priority_medium = (RelativeLayout) dialogView
				.findViewById(R.id.rl_set_priority_medium);
		RelativeLayout rl_set_priority_normal = (RelativeLayout) dialogView
				.findViewById(R.id.rl_set_priority_normal);
		
		ImageView iv_priority_high = (ImageView) dialogView.findViewById(R.id.iv_priority_high);
		ImageView iv_priority_medium = (ImageView) dialogView.findViewById(R.id.iv_priority_medium);
		ImageView iv_priority_normal = (ImageView) dialogView.findViewById(R.id.iv_priority_normal);
		
		if(statusIconStyle == 2) {
			iv_priority_high.setImageResource(R.drawable.ic_priority_high);
			iv_priority_medium.setImageResource(R.drawable.ic_priority_medium);
			iv_priority_normal.setImageResource(R.drawable.ic_priority_normal);
		}else {
			iv_priority_high.setImageResource(R.drawable.ic_priority_high_2);
			iv_priority_medium.setImageResource(R.drawable.ic_priority_medium_2);
			iv_priority_normal.setImageResource(R.drawable.ic_priority_normal_2);
		}
		
		rl_set_priority_high.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selector.onSelect(2);
			}
		});
		rl_set_priority_medium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selector.onSelect(1);
			}
		});
		rl_set_priority_normal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selector.onSelect(0);
			}
		});
		if (null == dialog) {
			dialog = new Dialog(context, R.style.CustomDialog);
		}
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Shows a progress layout with a text resource. Unlike the selector dialogs, outside taps are
	 * left at the dialog's default behavior, and nothing here dismisses it.
	 */
	public void showCommonProgressDialog(Context context, Dialog dialog, int text_id) {
		View dialogView = LayoutInflater.from(context)
				.inflate(R.layout.dialog_progress, null);

		TextView tv_text = (TextView) dialogView.findViewById(R.id.tv_text);
		tv_text.setText(text_id);

		if (null == dialog) {
			dialog = new Dialog(context, R.style.CustomDialog);
		}
		dialog.setContentView(dialogView);
		dialog.show();
	}
	
	/**
	 * The two listeners are attached as they are, so closing the dialog is up to them.
	 */
	public void showCommonConfirmDialog(Context context, Dialog dialog, int text_id, int icon_id,
			View.OnClickListener positive_listener,
			View.OnClickListener negative_listener) {
		View dialogView = LayoutInflater.from(context)
				.inflate(R.layout.dialog_confirm, null);
		TextView tv_text = (TextView) dialogView.findViewById(R.id.tv_text);
		ImageView iv_icon = (ImageView) dialogView.findViewById(R.id.iv_icon);
		Button btn_positive = (Button) dialogView.findViewById(R.id.btn_ok);
		Button btn_negative = (Button) dialogView.findViewById(R.id.btn_cancel);

		tv_text.setText(text_id);
		iv_icon.setImageResource(icon_id);
		btn_positive.setOnClickListener(positive_listener);
		btn_negative.setOnClickListener(negative_listener);
		if (null == dialog) {
			dialog = new Dialog(context, R.style.CustomDialog);
		}
		dialog.setContentView(dialogView);
		dialog.show();
	}
	
	public void showCommonInfoDialog(Context context, Dialog dialog, String title_text, String body_text,
			View.OnClickListener positive_listener) {
		View dialogView = LayoutInflater.from(context)
				.inflate(R.layout.dialog_common, null);
		TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
		TextView tv_body = (TextView) dialogView.findViewById(R.id.tv_dialog_body);
		Button btn_positive = (Button) dialogView.findViewById(R.id.btn_ok);
		tv_title.setText(title_text);
		tv_body.setText(body_text);
		btn_positive.setOnClickListener(positive_listener);
		if (null == dialog) {
			dialog = new Dialog(context, R.style.CustomDialog);
		}
		dialog.setContentView(dialogView);
		dialog.show();
	}
	
	/**
	 * Counts non-overlapping occurrences by jumping past each match. For example, "aaaa" searched
	 * for "aa" gives 2, not 3.
	 */
	public static int countMatches(String str, String findStr) {
		int lastIndex = 0;
		int count = 0;

		while (lastIndex != -1) {

			lastIndex = str.indexOf(findStr, lastIndex);

			if (lastIndex != -1) {
				count++;
				lastIndex += findStr.length();
			}
		}
		Log.d(TAG,"count:"+count);
		return count;
	}
	
	/**
	 * Returns the DATA column of the first row. If the resolver returns no cursor, no row or no DATA
	 * column, it returns the URI path instead, and it returns null when the URI is null.
	 */
	public String getRealPathFromURI(Context context,Uri contentURI) {
		String result = null;
		if (contentURI != null) {
			Cursor cursor = context.getContentResolver().query(contentURI,
					null, null, null, null);
			if (cursor == null) {
				result = contentURI.getPath();
			} else {
				int idx = cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				if (cursor.moveToFirst() && idx >= 0) {
					result = cursor.getString(idx);
				} else {
					result = contentURI.getPath();
				}
			}
		}
		return result;
	}
	
	/**
	 * The context must be an Activity, because the cast fails otherwise. The decode target is a
	 * square of screen width divided by columnNum, for example 1080 / 3 = 360 px, so columnNum
	 * must be non-zero.
	 */
	public Bitmap getImage(Context context,String strImagePath,int columnNum,int scale) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		Bitmap bmp = FileUtils.decodeSampledBitmapFromResource(strImagePath,
				width / columnNum, width / columnNum);
		return bmp;
	}
	
	/**
	 * Returns true once the background task has started, not once the bitmap is shown. A missing
	 * file or a failure to start shows the small default image and returns false.
	 */
	public boolean loadSingleBitmap(String imageFilePath, ImageView imageView,
			int w, int h) {
		boolean ret = false;
		File f=new File(imageFilePath);
		if(!f.exists()){
			imageView.setImageResource(R.drawable.default_image_small);
		}else{
			try {
				BitmapWorkerTaskSimple task = new BitmapWorkerTaskSimple(imageView,
						w, h);
				task.execute(imageFilePath);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
				imageView.setImageResource(R.drawable.default_image_small);
			}
		}
		return ret;
	}
	
	public static void debug_print_current_time() {
		long timeInMillis = System.currentTimeMillis();
		debug_print_time(timeInMillis);
	}

	/**
	 * Logs the fields of a time in the default time zone. MONTH is zero-based as Calendar defines
	 * it, so January logs as 0.
	 */
	public static void debug_print_time(long timeInMillis) {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTime(new Date(timeInMillis));

		Log.d("Utility", "time                 " + timeInMillis);
		Log.d("Utility", "mCalendar.year       " + mCalendar.get(Calendar.YEAR));
		Log.d("Utility", "mCalendar.month      " + mCalendar.get(Calendar.MONTH));
		Log.d("Utility",
				"mCalendar.dayofmonth " + mCalendar.get(Calendar.DAY_OF_MONTH));
		Log.d("Utility", "mCalendar.hour       "
				+ mCalendar.get(Calendar.HOUR_OF_DAY));
		Log.d("Utility", "mCalendar.min        " + mCalendar.get(Calendar.MINUTE));
		Log.d("Utility", "mCalendar.sec        " + mCalendar.get(Calendar.SECOND));
	}
}
