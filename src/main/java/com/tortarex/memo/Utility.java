/*
 * Collects helpers used across the memo app: re-arming one memo's alarm from the database,
 * formatting times, handing out increasing IDs kept in SharedPreferences, mapping priority and
 * mark codes to drawable or color resources, building custom dialogs, and resolving and loading
 * images. The class keeps no instance state; counters live in the passed SharedPreferences and
 * memo data in MemoDatabaseHelper. Mark codes are shared: showSelectMarkerDialog reports 0 to 4
 * for icon marks, 1024 to 1028 for highlight colors and -1 for unmark, which are the ranges
 * getMarkerIcon and getMarkHighlightColor accept. Likewise showSelectPriorityDialog reports 0 to
 * 2, the indices getPriorityIcon uses. Each dialog method fills the given Dialog, or a new
 * CustomDialog when none is passed, and shows it.
 */
package com.tortarex.memo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortarex.memo.alarm.MemoAlarmManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Utility {
    public static final String TAG = "Utility";
    public static final int SELECTOR_TYPE_PRIORITY = 1;
    public static final int SELECTOR_TYPE_MARK = 2;
    /**
     * Callback through which the marker and priority dialogs report the code of the item the user
     * tapped.
     */
    public interface IconSelector {
        void onSelect(int selected_index);
    }

    /**
     * 更新提醒对应的任务ID，保证开机或被清除后能重置提醒
     * @param memoDatabaseHelper
     * @param memoAlarmManager
     * @param wantedMemoId
     */
    public void updateMemoAlarm(MemoDatabaseHelper memoDatabaseHelper,MemoAlarmManager memoAlarmManager,long wantedMemoId) {
        // Walks every row of the everyday table and stops at the first row whose memo_id matches;
        // other memos' alarms are left untouched.
        Cursor c = memoDatabaseHelper.getCursor("memo_everyday_table_name");
        // With no cursor the helper is closed before returning; on the normal path only the cursor
        // is closed.
        if (c == null) {
            memoDatabaseHelper.close();
            return;
        }
        if (c.moveToFirst()) {
            // Column indices are looked up once, before the loop, and reused for every row.
            int memoIdColumnIndex = c.getColumnIndex("memo_id");
            int eftColumnIndex = c.getColumnIndex("expected_finish_time");
            int alarmModeIdx = c.getColumnIndex("alarm_mode");
            do {
                long memoId = c.getLong(memoIdColumnIndex);
                //只做指定MEMO的开机或应用在退出后重启操作
                if (memoId == wantedMemoId) {
                    int alarmMode = c.getInt(alarmModeIdx);
                    long eft = c.getLong(eftColumnIndex);
                    // The stored alarm mode and expected finish time are passed to resetAlarm; the
                    // row's alarm fields are updated with fixed values only when it reports
                    // success.
                    boolean ret = memoAlarmManager.resetAlarm(alarmMode, eft, memoId);
                    if(ret) {
                        memoDatabaseHelper.updateAlarm(memoId,0,-1L,-1);
                    }
                    Log.d(TAG,"memo alrm recovery finish.");
                    // Memo IDs are handed out by getNextMemoId as distinct values, so scanning
                    // stops after the match.
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Thumbnails scale with the screen, e.g. 1080 / 5 = 216 pixels; full images use a fixed 240,
     * or 360 once the screen is at least 700 pixels wide.
     */
    public static int getImageDisplayWidth(boolean thumbNail, int screen_width) {
        int ret;
        if (thumbNail) {
            ret = screen_width / 5;
        } else {
            ret = 240;
            if(screen_width >= 700)
                ret = 360;
        }
        return ret;
    }

    /**
     * 格式化分钟数，不足两位时前补1个0
     * @param calendar
     * @param minute
     * @return
     */
    public String formatMinute(Calendar calendar,int minute) {
        String str_minute = ""+minute;
        if(minute < 10) {
            // The padded text is built from the calendar's MINUTE field rather than from the
            // minute argument.
            str_minute = "0" + calendar.get(Calendar.MINUTE);
        }
        return str_minute;
    }

    /**
     * 格式化时间为String
     * @param format
     * @param time
     * @return
     */
    public String formatTime(String format, long time) {
        Date modifyDate = new Date(time);
        // A new SimpleDateFormat is made on every call and uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return  sdf.format(modifyDate);
    }

    /**
     * 获取格式化时间字符串并将其中可能的日期及时间数字前的0替换掉
     * @param format
     * @param time
     * @return
     */
    public String formatTimeNoZero(String format, long time) {
        Date modifyDate = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String formatTime = sdf.format(modifyDate);
        // The formatted string must have at least one character, since charAt(0) is read
        // unconditionally.
        if(formatTime.charAt(0) == '0') {
            formatTime = formatTime.substring(1);
        }
        // replace acts on every occurrence, so a zero after each dash or line break is dropped
        // too. Example with "MM-dd\nHH:mm" giving "03-05\n09:07": the leading zero goes first
        // ("3-05\n09:07"), then "-0" gives "3-5\n09:07", then "\n0" gives "3-5\n9:07"; the minutes
        // after the colon keep their zero.
        return formatTime
                .replace("-0", "-")
                .replace("\n0", "\n");
    }

    /**
     * 获取所有被标记的当前可见分组中的任务，返回总数量
     * @param dbHelper
     * @param sp
     * @return
     */
    public int getMarkedTaskNumOfAllVisibleGroup(MemoDatabaseHelper dbHelper, SharedPreferences sp) {
        int total = 0;
        // Both visibility flags default to true, so groups of a kind are included until the user
        // turns them off.
        boolean showDaily = sp.getBoolean(
                "MmemoActivity.prefs_name_show_daily_task",
                true);
        boolean showWeekly = sp.getBoolean(
                "prefs_name_show_everyweek_task",
                true);
        // -1L is passed as the first argument alongside both flags; the returned cursor is closed
        // as soon as its group IDs are copied out.
        Cursor cursor = dbHelper.getAllWidgetVisibleGroups(-1L, showDaily, showWeekly);
        if (cursor != null) {
            //获取启用Widget显示的分组ID列表
            ArrayList<Long> gid = dbHelper.getAllGroupIdList(cursor);
            cursor.close();
            if (gid != null) {
                int len = gid.size();
                Log.d(TAG,"Widget visible group num:"+len);
                for (int i = 0; i < len; i++) {
                    int num = dbHelper.getMarkedTaskNumberInThisGroup(
                            "memo_everyday_table_name",
                            gid.get(i)
                    );
                    // Only positive counts are added, so a negative value returned for a group
                    // does not lower the total.
                    if (num > 0)
                        total += num;
                }
            }
        }
        Log.d(TAG,"getMarkedTaskNumOfAllVisibleGroup:"+total);
        return total;
    }

    /**
     * Returns a string resource ID rather than text; days 1 to 7 map Sunday through Saturday, as
     * Calendar numbers them, and any other value falls back to Sunday.
     */
    public int formatWeek() {
        int week_id;
        int day = MemoCalendarHelper.getDayOfWeek();
        switch (day) {
            case 1:
                week_id = R.string.str_settings_sunday;
                break;
            case 2:
                week_id = R.string.str_settings_monday;
                break;
            case 3:
                week_id = R.string.str_settings_tuesday;
                break;
            case 4:
                week_id = R.string.str_settings_wednesday;
                break;
            case 5:
                week_id = R.string.str_settings_thursday;
                break;
            case 6:
                week_id = R.string.str_settings_friday;
                break;
            case 7:
                week_id = R.string.str_settings_saturday;
                break;
            default:
                week_id = R.string.str_settings_sunday;
                break;
        }
        return week_id;
    }

    //基本信息获取工具函数

    /**
     * 获取新的下一个MemoID
     * @param sp
     * @return
     */
    public long getNextMemoId(SharedPreferences sp) {
        // Reads the last issued ID, adds one and stores it back; with no stored value the first ID
        // is 101. commit writes synchronously before the ID is returned, and its result is not
        // checked.
        long memoId = sp.getLong("PREFS_NAME_MEMO_ID", 100L) + 1;
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("PREFS_NAME_MEMO_ID", memoId);
        editor.commit();
        return memoId;
    }

    /**
     * 获取新的下一个组ID
     * @param sp
     * @return
     */
    public long getNextGroupId(SharedPreferences sp) {
        // Same counter pattern as getNextMemoId, but on its own key starting from 200, so the
        // first group ID is 201.
        long memoGroupId = sp.getLong("prefs_name_memo_group_id", 200L) + 1;
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("prefs_name_memo_group_id", memoGroupId);
        editor.commit();
        return memoGroupId;
    }

    /**
     * 获取新的下一个分类ID
     * @param sp
     * @return
     */
    public long getNextCategoryId(SharedPreferences sp) {
        // Independent counter on its own key; the first category ID is 201.
        long memoCategoryId = sp.getLong("prefs_name_memo_category_id", 200L) + 1;
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("prefs_name_memo_category_id", memoCategoryId);
        editor.commit();
        return memoCategoryId;
    }

    /**
     * 获取新的下一个图片ID
     * @param sp
     * @return
     */
    public long getNextImageId(SharedPreferences sp) {
        // Independent counter on its own key; the first image ID is 201.
        long memoImageId = sp.getLong("prefs_name_memo_image_id", 200L) + 1;
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("prefs_name_memo_image_id", memoImageId);
        editor.commit();
        return memoImageId;
    }

    //图标处理工具函数

    /**
     * 获取标记对应高亮颜色
     * @param markType
     * @return
     */
    public int getMarkHighlightColor(int markType) {
        int hl_color_array[] = {
                R.color.mark_bg_yellow,
                R.color.mark_bg_green,
                R.color.mark_bg_red,
                R.color.mark_bg_pink,
                R.color.mark_bg_purple
        };
        // 高亮标记ID从1024开始
        return (markType - 1024 >= 0 && (markType - 1024) <= hl_color_array.length - 1 ?
                hl_color_array[(markType - 1024)] :
                R.color.wx_transparent);
    }

    /**
     * 获取对应MarkId的Icon Id
     * @param markType
     * @return
     */
    public int getMarkerIcon(int markType) {
        int micon_array[] = {
                R.drawable.ic_star,
                R.drawable.ic_question,
                R.drawable.ic_sigh,
                R.drawable.ic_flash,
                R.drawable.ic_light,
        };
        // Codes 0 to 4 select an icon in dialog order (star, question, sigh, flash, light).
        // Anything else, such as -1 or a 1024-based highlight code, gets the ic_40_40 drawable.
        return (markType >= 0 && markType <= micon_array.length - 1 ?
                micon_array[markType] :
                R.drawable.ic_40_40);
    }

    /**
     * 获取对应优先级的Icon Id
     * @param priority
     * @param alarm
     * @param style
     * @return
     */
    public int getPriorityIcon(int priority,boolean alarm,int style) {
        int picon_array_crystal[] = {
                R.drawable.ic_priority_normal,
                R.drawable.ic_priority_medium,
                R.drawable.ic_priority_high,
        };
        int picon_array_crystal_alarm[] = {
                R.drawable.ic_alarm_priority_normal,
                R.drawable.ic_alarm_priority_medium,
                R.drawable.ic_alarm_priority_high,
        };
        int picon_array_basic[] = {
                R.drawable.ic_priority_normal_2,
                R.drawable.ic_priority_medium_2,
                R.drawable.ic_priority_high_2,
        };
        int picon_array_basic_alarm[] = {
                R.drawable.ic_alarm_priority_normal_2,
                R.drawable.ic_alarm_priority_medium_2,
                R.drawable.ic_alarm_priority_high_2,
        };
        // Priorities 0, 1 and 2 map directly, 3 shares index 2 with 2, and any other value stays
        // at index 0.
        int index = 0;
        if (priority == 0) {
            index = 0;
        } else if (priority == 1) {
            index = 1;
        } else if (priority == 2) {
            index = 2;
        } else if (priority == 3) {
            index = 2;
        }
        int picon_array[] = null;
        // Style 2 selects the drawables without a suffix and any other style the "_2" set; the
        // alarm flag then picks the alarm variant of that set.
        if(style == 2) {
            if(alarm)
                picon_array = picon_array_crystal_alarm;
            else
                picon_array = picon_array_crystal;
        }else {
           if(alarm)
               picon_array = picon_array_basic_alarm;
            else
               picon_array = picon_array_basic;
        }
        return picon_array[index];
    }

    /**
     * The listeners only report a code through the selector and never close the dialog, so a
     * caller that wants it closed after a choice must dismiss its own Dialog in onSelect; touching
     * outside also cancels it.
     */
    public void showSelectMarkerDialog(Context context,Dialog dialog,IconSelector selector) {
        LayoutInflater factory = LayoutInflater.from(context);
        View view = factory.inflate(R.layout.dialog_set_marker, null);
        final ImageView iv_marker_star = (ImageView) view.findViewById(R.id.iv_mark_star);
        final ImageView iv_marker_question = (ImageView) view.findViewById(R.id.iv_mark_question);
        final ImageView iv_marker_sigh = (ImageView) view.findViewById(R.id.iv_mark_sigh);
        final ImageView iv_marker_flash = (ImageView) view.findViewById(R.id.iv_mark_flash);
        final ImageView iv_marker_light = (ImageView) view.findViewById(R.id.iv_mark_light);
        final ImageView iv_marker_yellow = (ImageView) view.findViewById(R.id.iv_text_bg_yellow);
        final ImageView iv_marker_green = (ImageView) view.findViewById(R.id.iv_text_bg_green);
        final ImageView iv_marker_red = (ImageView) view.findViewById(R.id.iv_text_bg_red);
        final ImageView iv_marker_pink = (ImageView) view.findViewById(R.id.iv_text_bg_pink);
        final ImageView iv_marker_purple = (ImageView) view.findViewById(R.id.iv_text_bg_purple);
        final TextView tv_unmark = (TextView) view.findViewById(R.id.tv_unmark);
        // Icon marks report 0 to 4 in the same order as getMarkerIcon's array.
        iv_marker_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(0);
            }
        });
        iv_marker_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(1);
            }
        });
        iv_marker_sigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(2);
            }
        });
        iv_marker_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(3);
            }
        });
        iv_marker_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(4);
            }
        });
        // Highlight colors report 1024 to 1028 in the same order as getMarkHighlightColor's array.
        iv_marker_yellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(1024);
            }
        });
        iv_marker_green.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(1025);
            }
        });
        iv_marker_red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(1026);
            }
        });
        iv_marker_pink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(1027);
            }
        });
        iv_marker_purple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(1028);
            }
        });
        // -1 means remove the mark; it falls outside both lookup ranges, so those methods return
        // their defaults for it.
        tv_unmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(-1);
            }
        });
        // A new Dialog is created only when the caller passes null; the caller holds no reference
        // to it.
        if(dialog == null)
            dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void showSelectPriorityDialog(Context context,int statusIconStyle,Dialog dialog,IconSelector selector) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_set_priority, null);
        final RelativeLayout rl_set_high = (RelativeLayout) view
                .findViewById(R.id.rl_set_priority_high);
        final RelativeLayout rl_set_medium = (RelativeLayout) view
                .findViewById(R.id.rl_set_priority_medium);
        final RelativeLayout rl_set_normal = (RelativeLayout) view
                .findViewById(R.id.rl_set_priority_normal);
        //修改ICON——根据风格配置
        final ImageView iv_high = (ImageView) view.findViewById(R.id.iv_priority_high);
        final ImageView iv_medi = (ImageView) view.findViewById(R.id.iv_priority_medium);
        final ImageView iv_norm = (ImageView) view.findViewById(R.id.iv_priority_normal);
        // Uses the same style rule as getPriorityIcon, so style 2 shows the drawables without the
        // "_2" suffix and the dialog matches the icons in the list.
        if(statusIconStyle == 2) {
            iv_high.setImageResource(R.drawable.ic_priority_high);
            iv_medi.setImageResource(R.drawable.ic_priority_medium);
            iv_norm.setImageResource(R.drawable.ic_priority_normal);
        }else {
            iv_high.setImageResource(R.drawable.ic_priority_high_2);
            iv_medi.setImageResource(R.drawable.ic_priority_medium_2);
            iv_norm.setImageResource(R.drawable.ic_priority_normal_2);
        }
        // High, medium and normal report 2, 1 and 0, the indices getPriorityIcon expects; the
        // dialog is left open after a tap.
        rl_set_high.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(2);
            }
        });
        rl_set_medium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(1);
            }
        });
        rl_set_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.onSelect(0);
            }
        });
        if(dialog == null)
            dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 显示通用等待进度框
     * @param context
     * @param dialog
     * @param text_id
     */
    public void showCommonProgressDialog(Context context, Dialog dialog,int text_id){
        //使用ProgressBar显示进度
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_progress, null);
        final TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
        tv_text.setText(text_id);
        // Unlike the selection dialogs, touch-outside cancel is not enabled here; the caller
        // closes the dialog when the work finishes.
        if(dialog == null)
            dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * 显示通用确认框
     * @param context
     * @param dialog
     * @param text_id
     * @param icon_id
     * @param positive_listener
     * @param negative_listener
     */
    public void showCommonConfirmDialog(Context context,Dialog dialog,
                                        int text_id,int icon_id,
                                        View.OnClickListener positive_listener,
                                        View.OnClickListener negative_listener) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_confirm, null);
        final TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
        final ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        final Button btn_positive = (Button) view.findViewById(R.id.btn_ok);
        final Button btn_negative = (Button) view.findViewById(R.id.btn_cancel);
        tv_text.setText(text_id);
        iv_icon.setImageResource(icon_id);
        // The supplied listeners are attached directly, so closing the dialog after OK or Cancel
        // is the listeners' job.
        btn_positive.setOnClickListener(positive_listener);
        btn_negative.setOnClickListener(negative_listener);
        if(dialog == null)
            dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(view);
        dialog.show();
    }

    public String getRealPathFromURI(Context context,Uri contentURI) {
        // A null URI gives null.
        String result = null;
        if(contentURI != null) {
            // Passing a null projection asks the provider for all columns, so "_data" is found
            // whenever the provider has it.
            Cursor cursor = context.getContentResolver().query(contentURI, null, null, null, null);
            // When the resolver returns no cursor, no row or no "_data" column, the URI path
            // itself is used.
            if (cursor == null) {
                result = contentURI.getPath();
            } else {
                int idx = cursor.getColumnIndex("_data");
                // Only the first row is read.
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
     * 根据不同情形加载不同尺寸的图片
     * @param context
     * @param filePath
     * @param sizeFlag
     * @param box_width
     * @return
     */
    public Bitmap getImage(Context context,String filePath,int sizeFlag,int box_width){
        // The context must be an Activity, or the cast on the next line throws ClassCastException.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width and height are both the screen width divided by sizeFlag, giving a square target,
        // e.g. 1080 / 3 = 360 by 360; sizeFlag must not be zero.
        int image_width = dm.widthPixels/sizeFlag;
        int image_height = dm.widthPixels/sizeFlag;
        return FileUtils.decodeSampledBitmapFromResource(filePath, (int)((float)image_width), (int)((float)image_height));
    }

    /**
     * 加载单个图片，指定宽度、高度和缺省图
     * @param imageFilePath
     * @param imageView
     * @return
     */
    public boolean loadSingleBitmap(String imageFilePath,ImageView imageView,int width,int height) {
        // A true result means decoding was started on BitmapWorkerTaskSimple, not that the bitmap
        // is already shown; a missing file or an exception while starting the task shows the small
        // default image and returns false.
        boolean loadOK = false;
        File f = new File(imageFilePath);
        if (!f.exists()) {
            imageView.setImageResource(R.drawable.default_image_small);
        } else {
            //异步加载图片（利用BitmapWorkerTask）
            try {
                //只加载一张图片
                BitmapWorkerTaskSimple task = new BitmapWorkerTaskSimple(imageView,width,height);
                // The task is given the view and the requested size, and the path as its single
                // argument.
                task.execute(imageFilePath);
                loadOK = true;
            }catch (Exception e) {
                e.printStackTrace();
                imageView.setImageResource(R.drawable.default_image_small);
            }
        }
        return loadOK;
    }

    /**
     * Logs the current wall-clock time broken into calendar fields.
     */
    public static void debug_print_current_time() {
        long time = System.currentTimeMillis();
        debug_print_time(time);
    }

    public static void debug_print_time(long time) {
        // Fields are read in the default time zone; MONTH is zero-based, so January logs as 0.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(new Date(time));
        Log.d(TAG,"time                 "+time);
        Log.d(TAG,"mCalendar.year       "+mCalendar.get(Calendar.YEAR));
        Log.d(TAG,"mCalendar.month      "+mCalendar.get(Calendar.MONTH));
        Log.d(TAG,"mCalendar.dayofmonth "+mCalendar.get(Calendar.DAY_OF_MONTH));
        Log.d(TAG,"mCalendar.hour       "+mCalendar.get(Calendar.HOUR_OF_DAY));
        Log.d(TAG,"mCalendar.min        "+mCalendar.get(Calendar.MINUTE));
        Log.d(TAG,"mCalendar.sec        "+mCalendar.get(Calendar.SECOND));
    }
}
