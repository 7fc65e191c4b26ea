/*
 * Binds memo rows from a database cursor into list item views and carries out the task actions
 * offered from them: toggling the finished state, deleting, marking, setting priority, sharing,
 * editing, setting alarms and reordering. Changes go through MemoDatabaseHelper on the
 * "memo_everyday_table_name" table. Most handlers then send the widget text-change broadcast and
 * post a message with arg1 = 1 to the supplied Handler so the host can refresh. Row clicks and
 * long clicks post arg1 = 2 with the memo id, leaving the menu decision to the host.
 * updatePreferenceValue fills the display and style fields that bindView reads, so it should run
 * before rows are bound. Image previews load asynchronously through BitmapWorkerTask, and
 * AsyncDrawable ties each ImageView to its pending task so a stale load can be cancelled.
 */
package com.tortarex.memo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.alarm.MemoAlarmEditor;
import com.tortarex.memo.alarm.MemoAlarmManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ItemOperateHelper {

    public static final String TAG = "ItemOperateHelper";

    /**
     * Memory cache of decoded bitmaps keyed by file path. It is null below API 12, so every use
     * checks for null first.
     */
    private ImageCacheHelper mImageCacheHelper;

    Context mContext;
    Handler mHandler;
    MemoDatabaseHelper mMemoDatabaseHelper;
    MemoAlarmManager mMemoAlarmManager;
    /**
     * Each show method replaces its dialog field with a new Dialog. Button listeners read the
     * field when clicked, so they always dismiss the most recently created instance.
     */
    Dialog mItemLongClickDialog;
    Dialog mPrioritySelectorDialog;
    Dialog mMarkerSelectorDialog;
    Utility mUtility;
    Dialog mDeleteConfirmDialog;
    SharedPreferences mPreferences;

    /**
     * When true, bindView picks a background by mTheme. When false, every row gets the plain white
     * background and mTheme is forced to 200.
     */
    boolean mUseInExpandableList;
    //preference variable
    boolean mShowIndex;
    /**
     * Passed to the weekly result delete in taskToggleFinish. It stays 0 until
     * updatePreferenceValue sets it.
     */
    int mFirstDayOfWeek;
    int mTheme;
    /**
     * Style 3 hides the status icon. Style 2 uses ic_done for finished tasks, and any other value
     * uses ic_done_2.
     */
    int mStatusIconStyle;
    /**
     * Read from an int preference and compared against 1.0F. A value of 1 gives 18sp text, and
     * anything else gives 23sp.
     */
    float mTaskTextSize;
    boolean mShowAlarmTime;
    boolean mShowImageInThumbnail;
    boolean mShowStatusIcon;

    String mAlarmTimeNormalFormat;
    String mAlarmTimeRepeartFormat;
    /**
     * Screen size in pixels, set by updatePreferenceValue. The width is the basis for the image
     * preview size and stays 0 until that call.
     */
    int mWidth = 0;
    int mHeight = 0;

    /**
     * When true, bindView shows the move up and move down arrows on every row.
     */
    boolean mInReorderStatus = false;

    public ItemOperateHelper(boolean useInExpandableList,
            Context context,
            Handler handler,
            MemoDatabaseHelper memoDatabaseHelper,
            SharedPreferences preferences,
            MemoAlarmManager memoAlarmManager,
            Utility utility,
            Dialog itemLongClickDialog,
            AlertDialog prioritySelectorDialog) {

        mUseInExpandableList = useInExpandableList;
        mContext = context;
        mHandler = handler;
        mMemoDatabaseHelper = memoDatabaseHelper;
        mUtility = utility;
        mPreferences = preferences;
        mMemoAlarmManager = memoAlarmManager;
        mItemLongClickDialog = itemLongClickDialog;
        mPrioritySelectorDialog = prioritySelectorDialog;
        // Both alarm formats are loaded once here. alarm_mode 1 uses the normal format, and any
        // other non-zero mode uses the repeat format.
        mAlarmTimeNormalFormat = mContext.getResources().getString(R.string.alarm_format_in_main_activity);
        mAlarmTimeRepeartFormat = mContext.getResources().getString(R.string.format_alarm_repeat);

        // Below API 12 no cache is created, so loadBitmap skips the memory lookup and hands a null
        // cache to BitmapWorkerTask.
        if(Build.VERSION.SDK_INT >= 12)
            mImageCacheHelper = new ImageCacheHelper();
        else
            mImageCacheHelper = null;

    }

    /**
     * Posts a refresh after changing the flag, so the rows are rebound and the arrows appear or
     * disappear at once.
     */
    public void setInReorderStatus(boolean value){
        mInReorderStatus = value;
        UIUpdate();
    }

    /**
     * Builds a confirmation dialog from the dialog_confirm layout. Only the OK button deletes;
     * cancel just closes the dialog.
     */
    public void showDeleteConfirm(final long memoId) {

        View view = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_confirm, null);

        TextView tv_text = (TextView)view.findViewById(R.id.tv_text);
        ImageView iv_icon = (ImageView)view.findViewById(R.id.iv_icon);
        Button btn_positive = (Button)view.findViewById(R.id.btn_ok);
        Button btn_negative = (Button)view.findViewById(R.id.btn_cancel);

        tv_text.setText(R.string.str_delete_confirm);
        iv_icon.setImageResource(R.drawable.ic_delete_small);

        btn_positive.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                mDeleteConfirmDialog.dismiss();

                // The row and its alarm are removed by the same memo id, so cancelAlarm receives
                // exactly the id of the deleted row.
                mMemoDatabaseHelper.deleteById("memo_everyday_table_name",
                        memoId);

                //cancel alarm
                mMemoAlarmManager.cancelAlarm(memoId);

                // Sent after the database write, so anything that reloads on the widget
                // text-change action sees the deletion.
                Intent it = new Intent(
                        "com.tortarex.memo.widget.WidgetCommon.text_change");
                mContext.sendBroadcast(it);

                UIUpdate();
            }

        });

        btn_negative.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                mDeleteConfirmDialog.dismiss();
            }

        });

        // The dialog is created only after the listeners are attached. This works because they
        // look up mDeleteConfirmDialog at click time, not at creation.
        mDeleteConfirmDialog = new Dialog(mContext,
                R.style.CustomDialog);
        mDeleteConfirmDialog.setContentView(view);

        mDeleteConfirmDialog.show();
    }

    public void showMarkDialog(final long memoId) {

        // A fresh dialog on every call. Utility fills it and calls onSelect with the chosen marker
        // value, which is then stored for this memo.
        mMarkerSelectorDialog = new Dialog(mContext,R.style.CustomDialog);

        Utility.IconSelector selector = new Utility.IconSelector(){

            @Override
            public void onSelect(int value) {

                mMemoDatabaseHelper.setMarkerType("memo_everyday_table_name", memoId, value);

                mMarkerSelectorDialog.dismiss();

                UIUpdate();

                Intent it = new Intent(
                        "com.tortarex.memo.widget.WidgetCommon.text_change");
                mContext.sendBroadcast(it);
            }

        };

        mUtility.showSelectMarkerDialog(mContext, mMarkerSelectorDialog, selector);
    }

    public void showSelectPriorityDialog(final long memoId) {

        // Re-read here so the selector's icons match the current style, even if the setting
        // changed after the last updatePreferenceValue call.
        mStatusIconStyle = mPreferences.getInt(
                "Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);

        mPrioritySelectorDialog = new Dialog(mContext,R.style.CustomDialog);

        Utility.IconSelector selector = new Utility.IconSelector(){

            @Override
            public void onSelect(int value) {

                mMemoDatabaseHelper.setPriority("memo_everyday_table_name", memoId, value);

                mPrioritySelectorDialog.dismiss();

                UIUpdate();

                Intent it = new Intent(
                        "com.tortarex.memo.widget.WidgetCommon.text_change");
                mContext.sendBroadcast(it);
            }

        };

        mUtility.showSelectPriorityDialog(mContext, mStatusIconStyle,
                mPrioritySelectorDialog, selector);

    }

    /**
     * Builds the per-task menu. Every button first dismisses the menu and then delegates to an
     * action. isFinish is read once here, and each button's click captures that value.
     */
    public void showItemLongClickMenu(final long memoId) {

        LayoutInflater factory = LayoutInflater.from(mContext);
        View itemLongClickMenu = factory.inflate(R.layout.item_long_click_menu,
                null);

        Button menu_modify = (Button) itemLongClickMenu
                .findViewById(R.id.menu_modify);
        Button menu_delete = (Button) itemLongClickMenu
                .findViewById(R.id.menu_delete);
        Button menu_share = (Button) itemLongClickMenu.findViewById(R.id.menu_share);
        Button menu_priority = (Button) itemLongClickMenu.findViewById(R.id.menu_priority);
        Button menu_set_alarm = (Button) itemLongClickMenu.findViewById(R.id.menu_set_alarm);
        Button menu_move_up_task = (Button) itemLongClickMenu.findViewById(R.id.menu_move_up_task);
        Button menu_mark = (Button) itemLongClickMenu.findViewById(R.id.menu_mark);

        Button menu_done = (Button) itemLongClickMenu.findViewById(R.id.menu_mark_as_complete);

        final boolean isFinish = mMemoDatabaseHelper.getIsFinishByMemoId("memo_everyday_table_name", memoId);

        if(MemoEditor.TaskType.EVERYDAY == mMemoDatabaseHelper.getTaskTypeByMemoId("memo_everyday_table_name", memoId)){
        }
        if(MemoEditor.TaskType.EVERYWEEK == mMemoDatabaseHelper.getTaskTypeByMemoId("memo_everyday_table_name", memoId)){
        }

        // A finished task gets a disabled alarm button with the disabled alarm icon.
        if(isFinish){
            menu_set_alarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alarm_disabled, 0, 0);
            menu_set_alarm.setEnabled(false);
        }

        // The label names the state the task will move to. For example, a finished task shows
        // "mark as undone".
        if(isFinish) {
            menu_done.setText(R.string.str_mark_as_undone);
        }else{
            menu_done.setText(R.string.str_mark_as_done);
        }

        menu_done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mItemLongClickDialog.isShowing())
                    mItemLongClickDialog.dismiss();

                // Content is fetched fresh from the database here. The row's own click handler
                // uses the text shown in the row instead.
                String task_content = mMemoDatabaseHelper.getContentByMemoId("memo_everyday_table_name", memoId);
                taskToggleFinish(task_content, isFinish, memoId);

            }
        });

        menu_mark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mItemLongClickDialog.isShowing())
                    mItemLongClickDialog.dismiss();

                showMarkDialog(memoId);
            }
        });

        menu_set_alarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mItemLongClickDialog.isShowing())
                    mItemLongClickDialog.dismiss();

                Intent it = new Intent(mContext,
                        MemoAlarmEditor.class);
                // MemoAlarmEditor receives only the memo id, under this bundle key.
                Bundle bd = new Bundle();
                bd.putLong("memo.alarm.MemoAlarmEditor.INTENT_DATA_ITEM_ID", memoId);
                it.putExtras(bd);
                mContext.startActivity(it);
            }
        });

        menu_priority.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mItemLongClickDialog.isShowing())
                    mItemLongClickDialog.dismiss();

                showSelectPriorityDialog(memoId);
            }
        });

        menu_modify.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mItemLongClickDialog.isShowing())
                    mItemLongClickDialog.dismiss();

                String content = mMemoDatabaseHelper.getContentByMemoId("memo_everyday_table_name", memoId);

                Intent it = new Intent();
                // If the lookup returns null, neither the content nor the id is added, and the
                // editor starts with no extras.
                if (content != null) {
                    it.putExtra("intent_extra_data_item_content", content);
                    it.putExtra("intent_extra_data_item_id", memoId);
                }
                it.setClass(mContext, MemoEditorModifyTask.class);
                mContext.startActivity(it);
            }
        });

        menu_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mItemLongClickDialog.isShowing())
                    mItemLongClickDialog.dismiss();

                showDeleteConfirm(memoId);
            }
        });

        menu_share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mItemLongClickDialog.isShowing())
                    mItemLongClickDialog.dismiss();

                String content = mMemoDatabaseHelper.getContentByMemoId("memo_everyday_table_name", memoId);

                // Shares the stored task text as plain text through ACTION_SEND.
                Intent it = new Intent(Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_TEXT, content);
                it.setType("text/plain");
                mContext.startActivity(it);
            }
        });

        menu_move_up_task.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mItemLongClickDialog.isShowing())
                    mItemLongClickDialog.dismiss();

                //send a broadcast
                mContext.sendBroadcast(new Intent("MemoActivity.ACTION_SWITCH_TO_REORDER_MODE"));
            }
        });

        // This replaces whatever dialog came from the constructor or an earlier call. The
        // listeners above read the field when clicked, so they dismiss this one.
        mItemLongClickDialog = new Dialog(mContext, R.style.CustomDialog);
        mItemLongClickDialog.setContentView(itemLongClickMenu);
        mItemLongClickDialog.setCanceledOnTouchOutside(true);
        mItemLongClickDialog.show();

    }

    /**
     * arg1 = 1 is the refresh code the host Handler receives. The message is queued and handled on
     * the Handler's thread after the current callback returns.
     */
    void UIUpdate(){
        Message msg = new Message();
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
    }

    void moveDownTask(long memoId){

        // Looks up the group, order time and priority needed to place the task. If the id has no
        // TaskInfo, nothing moves and no broadcast is sent. Callers post their own refresh.
        TaskInfo taskInfo = mMemoDatabaseHelper.getTaskInfo(memoId);

        if(taskInfo != null){
            mMemoDatabaseHelper.moveDownTask(memoId, taskInfo.groupId, taskInfo.orderTime, taskInfo.priority);

            Intent it = new Intent(
                    "com.tortarex.memo.widget.WidgetCommon.text_change");
            mContext.sendBroadcast(it);
        }
    }

    void moveUpTask(long memoId){

        // Mirrors moveDownTask in the other direction, with the same lookup and the same silent
        // return when the task is not found.
        TaskInfo taskInfo = mMemoDatabaseHelper.getTaskInfo(memoId);

        if(taskInfo != null){

            mMemoDatabaseHelper.moveUpTask(memoId, taskInfo.groupId, taskInfo.orderTime, taskInfo.priority);

            Intent it = new Intent(
                    "com.tortarex.memo.widget.WidgetCommon.text_change");
            mContext.sendBroadcast(it);
        }

    }

    /**
     * Toggles the finish state of a task. When the task gets marked as done,
     * a copy of it is inserted into the matching result group and its alarm
     * is cancelled; otherwise the copy created by the earlier toggle is deleted
     * and the alarm is updated again.
     * @param content task content
     * @param isFinish is finished before
     * @param memoId id of the task
     */
    void taskToggleFinish(String content, boolean isFinish, long memoId) {

        // isFinish is the state before the toggle, so the inverse is stored. For example, true
        // (finished) is written as false.
        mMemoDatabaseHelper.setIsFinish("memo_everyday_table_name", memoId, isFinish ? false : true);

        Intent it = new Intent(
                "com.tortarex.memo.widget.WidgetCommon.text_change");
        mContext.sendBroadcast(it);

        MemoEditor.TaskType type = mMemoDatabaseHelper.getTaskTypeByMemoId("memo_everyday_table_name", memoId);

        int imageNum = mMemoDatabaseHelper.getTaskImageNumber(memoId);

        // Picks the group for the result copy: EVERYDAY goes to 2, EVERYWEEK to 1, and CURRENT or
        // any other type keeps the default 100.
        long group_id_wanted = 100L;
        if(type == MemoEditor.TaskType.EVERYDAY){
            group_id_wanted = 2L;
        }else if(type == MemoEditor.TaskType.EVERYWEEK){
            group_id_wanted = 1L;
        }else if(type == MemoEditor.TaskType.CURRENT){
            group_id_wanted = 100L; //current
        }
        // One timestamp fills all three time columns of the copy, so they match exactly.
        long time = System.currentTimeMillis();

        if(!isFinish){

            // The copy gets a new id from Utility and records memoId as its parent. The
            // delete-by-parent calls in the other branch use that link to find it.
            long newMemoId = mUtility.getNextMemoId(mPreferences);
            mMemoDatabaseHelper.insertData("memo_everyday_table_name", newMemoId, memoId,
                    time,
                    time,
                    time,
                    group_id_wanted,
                    content,
                    0,
                    true,
                    false,
                    -1L,
                    imageNum);

            //cancel alarm
            mMemoAlarmManager.cancelAlarm(memoId);
        }else{
            //delete newly created task by toggle
            if(type == MemoEditor.TaskType.EVERYDAY){
                // The delete is chosen by the same task type that picked the group above, so it
                // targets the copy's kind. The weekly delete depends on mFirstDayOfWeek.
                mMemoDatabaseHelper.deleteTodayResultTaskByParentMemoId("memo_everyday_table_name", memoId);
            }else if(type == MemoEditor.TaskType.EVERYWEEK){
                mMemoDatabaseHelper.deleteThisWeekResultTaskByParentMemoId("memo_everyday_table_name", memoId, mFirstDayOfWeek);
            }else if(type == MemoEditor.TaskType.CURRENT){
                mMemoDatabaseHelper.deleteCurrentResultTaskByParentMemoId("memo_everyday_table_name", memoId);
            }

            // Once the task is unfinished again, Utility recomputes its alarm from the database,
            // reversing the cancel done on completion.
            mUtility.updateMemoAlarm(mMemoDatabaseHelper, mMemoAlarmManager, memoId);
        }

        // Same refresh message that UIUpdate posts, built inline.
        Message msg = new Message();
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * The caller supplies the index, first-day and theme values, and the rest are read from
     * preferences. mContext must be an Activity, or the cast below throws ClassCastException.
     */
    public void updatePreferenceValue(boolean showIndex, int firstDayOfWeek, int theme) {

        mShowIndex = showIndex;
        mFirstDayOfWeek = firstDayOfWeek;
        mTheme = theme;

        mTaskTextSize = mPreferences.getInt("Style.PREFS_NAME_TASK_TEXT_SIZE", 1);
        mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
        mShowAlarmTime = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME", false);

        boolean showImageInThumbnail = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL", false);
        // The cache is cleared only when the thumbnail setting flips. Cache entries are keyed by
        // path alone, and the two modes request different sizes. On the first call the field is
        // false, so a stored false triggers no refresh.
        if(showImageInThumbnail != mShowImageInThumbnail) {
            if(mImageCacheHelper != null) {
                mImageCacheHelper.refreshCache();
            }
        }
        mShowImageInThumbnail = showImageInThumbnail;
        if(mStatusIconStyle == 3){
            mShowStatusIcon = false;
        }else{
            mShowStatusIcon = true;
        }

        // Reads the size of the Activity's default display. Only the width is used for preview
        // sizing.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager()
                              .getDefaultDisplay()
                              .getMetrics(displaymetrics);

        mWidth = displaymetrics.widthPixels;
        mHeight = displaymetrics.heightPixels;
    }

    /**
     * Recycled views arrive carrying an earlier row's state. That is why each visibility, color
     * and paint flag is set on both branches rather than only when turned on.
     */
    public void bindView(View view, Context context, Cursor cursor) {

        final int groupIdIdx  = cursor.getColumnIndex("memo_group_id");
        final int markTypeIdx = cursor.getColumnIndex("memo_mark_type");

        final int memoIdIdx   = cursor.getColumnIndex("memo_id");
        final int priorityIdx = cursor.getColumnIndex("priority");
        final int isFinishIdx = cursor.getColumnIndex("is_finish");
        final int alarmModeIdx= cursor.getColumnIndex("alarm_mode");
        final int eftIdx      = cursor.getColumnIndex("expected_finish_time");
        final int imageNumIdx   = cursor.getColumnIndex("memo_image_number");

        ImageView iv_preview = (ImageView) view.findViewById(R.id.iv_image_preview);
        ImageView iv_preview_small = (ImageView) view.findViewById(R.id.iv_image_preview_small);

        int imageNum = cursor.getInt(imageNumIdx);

        TextView index = (TextView) view.findViewById(R.id.index);
        TextView tv_alarm = (TextView) view.findViewById(R.id.tv_alarm);
        final TextView content = (TextView) view.findViewById(R.id.content);
        ImageView stateMarker = (ImageView) view
                .findViewById(R.id.iv_state_marker);

        ImageView ivMarker = (ImageView) view.findViewById(R.id.iv_mark);

        final long groupId = cursor.getLong(groupIdIdx);
        // One database query per bound row. If any task in the group is marked, every row in that
        // group shows a marker icon for its own markType, including unmarked rows.
        final int markedTaskNumberInThisGroup =
                mMemoDatabaseHelper.getMarkedTaskNumberInThisGroup("memo_everyday_table_name", groupId);
        final int markType = cursor.getInt(markTypeIdx);
        if (markedTaskNumberInThisGroup > 0) {
            ivMarker.setVisibility(View.VISIBLE);
            ivMarker.setImageResource(mUtility.getMarkerIcon(markType));
        } else {
            ivMarker.setVisibility(View.GONE);
        }

        final ImageView ivMoveUp = (ImageView) view.findViewById(R.id.iv_move_up);
        final ImageView ivMoveDown = (ImageView) view.findViewById(R.id.iv_move_down);

        if(mInReorderStatus){
            ivMoveUp.setVisibility(View.VISIBLE);
            ivMoveDown.setVisibility(View.VISIBLE);
        }else{
            ivMoveUp.setVisibility(View.GONE);
            ivMoveDown.setVisibility(View.GONE);
        }

        final TextView finishDayOfWeek = (TextView) view.findViewById(R.id.finish_day_of_week);
        finishDayOfWeek.setVisibility(View.GONE);

        // update view
        index.setText(String.valueOf(cursor.getPosition() + 1));

        // The index text is the cursor position plus one, so position 0 shows "1". When mShowIndex
        // is off the view is hidden, not cleared.
        if (mShowIndex) {
            index.setVisibility(View.VISIBLE);
        } else {
            index.setVisibility(View.GONE);
        }

        if(mShowStatusIcon){
            stateMarker.setVisibility(View.VISIBLE);
        }else{
            stateMarker.setVisibility(View.GONE);
        }

        // Theme codes 100, 200 and 300 each choose a background and index color. An unknown code
        // is only logged, and the recycled view keeps its previous background.
        if (mUseInExpandableList) {

            if (mTheme == 100) {
                view.setBackgroundResource(R.drawable.child_list_bg);
                index.setTextColor(Color.WHITE);
            } else if (mTheme == 200) {
                view.setBackgroundResource(R.drawable.child_list_bg_white);
                index.setTextColor(Color.BLACK);
            } else if (mTheme == 300) {
                view.setBackgroundResource(R.drawable.child_list_bg_pink);
                index.setTextColor(Color.BLACK);
            } else {
                Log.e(TAG, "Error unknown theme");
            }
        } else {
            view.setBackgroundResource(R.drawable.child_list_bg_white_new);
            // This overwrites the field itself, so text colors in this and later binds use the
            // non-100 branches until updatePreferenceValue sets mTheme again.
            mTheme = 200;
        }

        int alarmMode = cursor.getInt(alarmModeIdx);
        final long memoId = cursor.getLong(memoIdIdx);
        // is_finish is stored as an int, and only 1 counts as finished.
        final boolean isFinish = (1 == cursor.getInt(isFinishIdx)) ? true : false;
        long expectedFinishTime = cursor.getLong(eftIdx);

        // The alarm text starts hidden, and only unfinished rows with an alarm and mShowAlarmTime
        // can show it again.
        tv_alarm.setVisibility(View.GONE);

        if(imageNum > 0){
            // The thumbnail setting decides which of the two preview views is visible. The other
            // one is hidden.
            if(mShowImageInThumbnail){
                iv_preview.setVisibility(View.GONE);
                iv_preview_small.setVisibility(View.VISIBLE);
            }else{
                iv_preview.setVisibility(View.VISIBLE);
                iv_preview_small.setVisibility(View.GONE);
            }

            // Only the first stored image is previewed.
            ArrayList<String> al = mMemoDatabaseHelper.getImageUriByTaskId(memoId);
            if(al != null && al.size() > 0){
                //just get the first image to show

                final String imagePath = al.get(0);
                boolean ret;

                if(mShowImageInThumbnail){
                    // The target size is square: w by w pixels, derived from the screen width for
                    // the chosen mode.
                    int w = Utility.getImageDisplayWidth(true, mWidth);
                    ret = loadBitmap(imagePath, iv_preview_small, w, w);
                }else{
                    int w = Utility.getImageDisplayWidth(false, mWidth);
                    ret = loadBitmap(imagePath, iv_preview, w, w);
                }

                final OnClickListener listener = new OnClickListener(){

                    @Override
                    public void onClick(View v) {

                        // Opens the image file in an external viewer by file URI with a generic
                        // image MIME type.
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
                        mContext.startActivity(intent);
                    }
                };

                final OnClickListener listener2 = new OnClickListener(){

                    @Override
                    public void onClick(View v) {
                            Toast.makeText(mContext, R.string.str_image_not_found,
                                    Toast.LENGTH_SHORT).show();
                    }
                };

                Log.d(TAG, "ret:"+ret);
                // ret is false only when the file is missing or starting the load threw. In that
                // case a tap shows the not-found toast instead of opening a viewer.
                if(ret){
                    iv_preview_small.setOnClickListener(listener);
                    iv_preview.setOnClickListener(listener);
                }else{
                    iv_preview_small.setOnClickListener(listener2);
                    iv_preview.setOnClickListener(listener2);
                }
            }

        }else{
            iv_preview.setVisibility(View.GONE);
            iv_preview_small.setVisibility(View.GONE);
        }

        if (isFinish) {
            if(mStatusIconStyle == 2){
                stateMarker.setImageResource(R.drawable.ic_done);
            }else{
                stateMarker.setImageResource(R.drawable.ic_done_2);
            }

            // Strike-through is added by OR-ing the paint flag. Because the paint belongs to a
            // recycled TextView, the unfinished branch has to remove it again.
            content.getPaint().setFlags(content.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            //set gray text color
            if (mTheme == 100) {
                content.setTextColor(Color.LTGRAY);
            } else {
                content.setTextColor(Color.GRAY);
            }
        } else {

            if (mTheme == 100) {
                content.setTextColor(Color.WHITE);
                tv_alarm.setTextColor(Color.WHITE);
            } else {
                content.setTextColor(Color.BLACK);
                tv_alarm.setTextColor(Color.BLACK);
            }
            // XOR is applied only when the flag is set, so it always clears the flag and never
            // turns it on.
            if ((content.getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
                Log.d(TAG, "nnnnn");
                content.getPaint().setFlags(
                        content.getPaint().getFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
            }

            int memoPriority = cursor.getInt(priorityIdx);
            // Any non-zero alarm_mode counts as having an alarm. Mode 1 picks the normal time
            // format, and other values pick the repeat format.
            boolean alarm = (alarmMode == 0) ? false : true;

            if(mShowAlarmTime && alarm){
                tv_alarm.setVisibility(View.VISIBLE);

                String formatFinishTime;
                if(alarmMode == 1){
                    formatFinishTime = mUtility.formatTimeNoZero(mAlarmTimeNormalFormat, expectedFinishTime);
                }else{
                    formatFinishTime = mUtility.formatTimeNoZero(mAlarmTimeRepeartFormat, expectedFinishTime);
                }
                tv_alarm.setText(formatFinishTime);
            }

            // For unfinished tasks the status icon combines priority, whether an alarm exists, and
            // the icon style.
            stateMarker.setImageResource(mUtility.getPriorityIcon(memoPriority, alarm, mStatusIconStyle));
        }

        // Mark types of 1024 and above override the theme background with a highlight and force
        // black text. This runs after all the other coloring, so it wins.
        if (markType >= 1024) {
            view.setBackgroundResource(mUtility.getMarkHighlightColor(markType));
            index.setTextColor(Color.BLACK);

            tv_alarm.setTextColor(Color.BLACK);

            content.setTextColor(Color.BLACK);
        }

        // For example, a stored size of 2 makes mTaskTextSize 2.0F, which gives 23sp.
        if(mTaskTextSize == 1.0F){
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        }else{
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
        }

        // The arrow listeners are set even when the arrows are hidden. Each one moves the row in
        // the database and then posts a refresh so the new order is shown.
        ivMoveUp.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                moveUpTask(memoId);
                UIUpdate();
            }

        });

        ivMoveDown.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                moveDownTask(memoId);
                UIUpdate();
            }

        });

        // Read on every bind, so a change takes effect at the next rebind. Mode 1 makes a click
        // post the same arg1 = 2 message as a long click; any other value, including the default
        // 2, makes a click toggle the task.
        int mode = mPreferences.getInt("Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE", 2);
        if(mode == 1) {
            // a single click opens the task menu
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    msg.arg1 = 2;

                    Bundle data = new Bundle();
                    data.putLong("msg_data_memo_id", memoId);
                    msg.setData(data);

                    mHandler.sendMessage(msg);
                }
            });

        }else{

            // a single click toggles the finish state
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // isFinish was captured when this row was bound. taskToggleFinish posts a
                    // refresh so the row can be rebound before the next click toggles it back.
                    String task_content = content.getText().toString();
                    taskToggleFinish(task_content, isFinish, memoId);
                }
            });
        }

        view.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                Message msg = new Message();
                msg.arg1 = 2;

                Bundle data = new Bundle();
                data.putLong("msg_data_memo_id", memoId);
                msg.setData(data);

                mHandler.sendMessage(msg);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * Returns false only when the file is missing or the load could not be started. It returns
     * true when a cached bitmap is set, when a new load starts, or when the same path is already
     * loading into this view.
     */
    public boolean loadBitmap(String imageFilePath, ImageView imageView, int w, int h) {

        final File f = new File(imageFilePath);

        if (!f.exists()) {
            imageView.setImageResource(R.drawable.default_image_small);
            return false;
        } else {
            Bitmap bitmap = null;
            if (mImageCacheHelper != null) {
                bitmap = mImageCacheHelper.getBitmapFromMemCache(imageFilePath);
            }

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return true;
            } else {
                //asynctask to create image bitmap
                try {
                    // If this view is already loading the same path, no second task starts, but
                    // the method still reports success.
                    if (cancelPotentialWork(imageFilePath, imageView)) {
                        final BitmapWorkerTask task = new BitmapWorkerTask(imageView, mImageCacheHelper, w, h);
                        // The placeholder is wrapped in an AsyncDrawable, so the view's drawable
                        // carries its task. cancelPotentialWork finds that task on later binds.
                        BitmapDrawable drawTable = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_image_small));
                        final AsyncDrawable asyncDrawable =
                                new AsyncDrawable(mContext.getResources(), drawTable.getBitmap(), task);
                        imageView.setImageDrawable(asyncDrawable);
                        task.execute(imageFilePath);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while starting the load leaves the placeholder image and reports
                    // false.
                    imageView.setImageResource(R.drawable.default_image_small);
                    return false;
                }
            }
        }
    }

    /**
     * Returns true when the caller should start a load: there is no task, the task has no path, or
     * the task was for a different path and has just been cancelled. For example, a row recycled
     * from a.jpg to b.jpg cancels the a.jpg load.
     */
    public static boolean cancelPotentialWork(String filePath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = BitmapWorkerTask.getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null && bitmapWorkerTask.mFilePath != null) {
            if (!bitmapWorkerTask.mFilePath.equals(filePath)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable does not keep its task alive. getBitmapWorkerTask
         * returns null once the task has been collected.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

}
