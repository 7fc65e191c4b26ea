/*
 * Binds each task row of the memo list from a database cursor and carries out the actions a user
 * can take on one task: toggling done, deleting, marking, setting priority, opening the alarm
 * editor, editing, sharing and moving it. Each change goes through MemoDatabaseHelper. It is
 * followed by a widget broadcast and a Handler message with HANDLER_MSG_UPDATE_CURRENT_VIEW that
 * asks the host activity to redraw. Display settings are held in fields set by the constructor and
 * updatePreferenceValue, so updatePreferenceValue must run before bindView, which relies on the
 * screen width, theme and icon options it stores. Row images load through BitmapWorkerTask, and
 * AsyncDrawable ties an ImageView to its pending task so cancelPotentialWork can drop a stale
 * load.
 */
package com.tortarex.memopro;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmEditor;
import com.tortarex.memopro.alarm.MemoAlarmManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * One instance serves one list. mContext must be an Activity because updatePreferenceValue casts
 * it to read display metrics. mHandler must handle both HANDLER_MSG_UPDATE_CURRENT_VIEW and
 * HANDLER_MSG_SHOW_LONG_CLICK_MENU, the two messages this class posts.
 */
public class ItemOperateHelper {

    final public static String TAG = "ItemOperateHelper";
    /**
     * When true, bindView picks the row background from mTheme (100, 200 or 300). When false it
     * always uses the white background and sets mTheme to 200.
     */
    boolean mUseInExpandableList;
    Context mContext;
    Handler mHandler;
    MemoDatabaseHelper mMemoDatabaseHelper;
    Utility mUtility;
    boolean mShowIndex;
    /**
     * First day of the week passed to the this-week cleanup in taskToggleFinish; it stays 0 until
     * updatePreferenceValue runs.
     */
    int mFirstDayOfWeek;
    /**
     * A value of 1 puts the status icon in stateMarker; any other value uses stateMarkerNew, which
     * bindView hides for finished tasks.
     */
    int mStatusIconPosition;
    /**
     * Holds an integer preference. bindView treats exactly 1 as 18sp content text and anything
     * else as 23sp.
     */
    float mTaskTextSize;
    /**
     * Style 2 selects ic_done for finished tasks and style 3 hides status icons. Any other value
     * goes to Utility's icon lookups unchanged.
     */
    int mStatusIconStyle;
    SharedPreferences mPreferences;
    MemoAlarmManager mMemoAlarmManager;
    int mTheme;
    /**
     * The show methods create a new dialog and store it in these fields on every call. Button
     * listeners read the field when clicked, so they dismiss the dialog that is currently shown.
     */
    Dialog mItemLongClickDialog;
    Dialog mDeleteConfirmDialog;
    Dialog mMarkerSelectorDialog;

    boolean mShowAlarmTime;
    Dialog mPrioritySelectorDialog;
    /**
     * Maximum lines of task text before bindView truncates; Cst.MAX_LINE_NUMBER_OF_TASK_NO_LIMIT
     * turns the limit off.
     */
    int mMaxLineNumber;
    /**
     * Screen size in pixels, filled by updatePreferenceValue and zero until then.
     */
    int mWidth = 0;
    int mHeight = 0;
    /**
     * Pixel width of one "a" in the content font, measured on the first bind that applies a line
     * limit and then reused for every row.
     */
    int mCharWidth = 0;
    boolean mUser24HourFormat;
    /**
     * Chosen by the 24-hour preference: the normal format is used for alarm mode 1 and the repeat
     * format for any other nonzero mode.
     */
    String mAlarmTimeNormalFormat;
    String mAlarmTimeRepeartFormat;

    boolean mShowImageInThumbnail;
    /**
     * When true, bindView shows the move-up and move-down arrows on every row.
     */
    boolean mInReorderStatus = false;
    /**
     * Derived from mStatusIconStyle in updatePreferenceValue; it is false only for style 3.
     */
    boolean mShowStatusIcon;

    /**
     * Posts a redraw after changing the flag, because the arrows appear or vanish only when rows
     * are bound again.
     */
    public void setInReorderStatus(boolean b){
        mInReorderStatus = b;
        UIUpdate();
    }

    /**
     * Builds a confirmation dialog for one task; nothing is deleted unless the OK button is
     * pressed.
     */
    public void showDeleteConfirm(final long memoId) {
        View my_view = LayoutInflater.from(mContext).inflate(R.layout.dialog_confirm, null);
        TextView tv_text = (TextView) my_view.findViewById(R.id.tv_text);
        ImageView iv_icon = (ImageView) my_view.findViewById(R.id.iv_icon);
        Button btn_positive = (Button) my_view.findViewById(R.id.btn_ok);
        Button btn_negative = (Button) my_view.findViewById(R.id.btn_cancel);
        tv_text.setText(R.string.str_delete_confirm);
        iv_icon.setImageResource(R.drawable.ic_delete_small);

        btn_positive.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {
                mDeleteConfirmDialog.dismiss();
                // Removes the row and cancels the alarm under the same memo id. It then notifies
                // the widget and posts a redraw so the list drops the task.
                mMemoDatabaseHelper.deleteById("memo_everyday_table_name",memoId);
                mMemoAlarmManager.cancelAlarm(memoId);

                Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
                mContext.sendBroadcast(it);
                UIUpdate();
            }
        });
        btn_negative.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {
                mDeleteConfirmDialog.dismiss();
            }
        });
        // Assigned after the listeners are built, which works because they read the field only on
        // click, by which time it holds this dialog.
        mDeleteConfirmDialog = new Dialog(mContext, R.style.CustomDialog);
        mDeleteConfirmDialog.setContentView(my_view);
        mDeleteConfirmDialog.show();
    }

    public void showMarkDialog(final long memoId) {
        // The dialog is created before the selector so the callback can dismiss it. The selected
        // position is stored as the task's marker type.
        mMarkerSelectorDialog = new Dialog(mContext, R.style.CustomDialog);
        Utility.IconSelector selector = new Utility.IconSelector(){
            public void onSelect(int position){
                mMemoDatabaseHelper.setMarkerType("memo_everyday_table_name",memoId,position);
                mMarkerSelectorDialog.dismiss();
                UIUpdate();
                Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
                mContext.sendBroadcast(it);
            }
        };
        mUtility.showSelectMarkerDialog(mContext, mMarkerSelectorDialog, selector);
    }

    public void showSelectPriorityDialog(final long memoId) {
        // Re-reads the icon style here instead of trusting the field, so the selector matches the
        // stored preference even if updatePreferenceValue has not run since it changed.
        mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE",2);
        mPrioritySelectorDialog = new Dialog(mContext, R.style.CustomDialog);
        Utility.IconSelector selector = new Utility.IconSelector(){
            public void onSelect(int priority){
                mMemoDatabaseHelper.setPriority("memo_everyday_table_name", memoId, priority);
                mPrioritySelectorDialog.dismiss();
                UIUpdate();
                Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
                mContext.sendBroadcast(it);
            }
        };
        mUtility.showSelectPriorityDialog(mContext, mStatusIconStyle, mPrioritySelectorDialog,selector);
    }

    /**
     * Builds the per-task menu dialog. Each button first dismisses the menu, then hands off to
     * another dialog, an activity or a broadcast.
     */
    public void showItemLongClickMenu(final long memoId) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        final View itemLongClickMenu = factory.inflate(R.layout.item_long_click_menu, null);

        Button menu_modify = (Button) itemLongClickMenu.findViewById(R.id.menu_modify);
        Button menu_delete = (Button) itemLongClickMenu.findViewById(R.id.menu_delete);
        Button menu_share = (Button) itemLongClickMenu.findViewById(R.id.menu_share);
        Button menu_priority = (Button) itemLongClickMenu.findViewById(R.id.menu_priority);
        Button menu_set_alarm = (Button) itemLongClickMenu.findViewById(R.id.menu_set_alarm);
        Button menu_move_up_task = (Button) itemLongClickMenu.findViewById(R.id.menu_move_up_task);
        Button menu_mark = (Button) itemLongClickMenu.findViewById(R.id.menu_mark);

        Button menu_done = (Button) itemLongClickMenu.findViewById(R.id.menu_mark_as_complete);
        // Read once when the menu opens. The done label, the alarm button state and the value
        // later passed to taskToggleFinish all come from it.
        boolean isFinish = mMemoDatabaseHelper.getIsFinishByMemoId("memo_everyday_table_name", memoId);

        if (MemoEditor.TaskType.EVERYDAY == mMemoDatabaseHelper.getTaskTypeByMemoId("memo_everyday_table_name", memoId)) {
        }
        if (MemoEditor.TaskType.EVERYWEEK == mMemoDatabaseHelper.getTaskTypeByMemoId("memo_everyday_table_name", memoId)) {
        }
        // A finished task cannot get a new alarm, so the alarm button gets the disabled icon and
        // stops responding.
        if (isFinish) {
            menu_set_alarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alarm_disabled, 0, 0);
            menu_set_alarm.setEnabled(false);
        } else {
            menu_set_alarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alarm, 0, 0);
            menu_set_alarm.setEnabled(true);
        }

        if (isFinish) {
            menu_done.setText(R.string.str_mark_as_undone);
        } else {
            menu_done.setText(R.string.str_mark_as_done);
        }


        menu_done.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {

                // items of this image type can't be marked as done; let the user know.
                if (mMemoDatabaseHelper.getTaskImageNumber(memoId) == MemoTaskModel.HW_GROUP_FAKE_IMAGE_NUMBER) {
                    Toast.makeText(mContext, R.string.str_hw_group_can_not_mark_as_done, Toast.LENGTH_SHORT).show();
                } else {
                    if (mItemLongClickDialog.isShowing()) {
                        mItemLongClickDialog.dismiss();
                    }
                    // Content is read again from the database because taskToggleFinish copies it
                    // into the new row it inserts when marking done.
                    String task_content = mMemoDatabaseHelper.getContentByMemoId("memo_everyday_table_name", memoId);
                    taskToggleFinish(task_content, isFinish, memoId);
                }
            }
        });

        menu_mark.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {
                if (mItemLongClickDialog.isShowing()) {
                    mItemLongClickDialog.dismiss();
                }
                showMarkDialog(memoId);
            }
        });

        menu_set_alarm.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {
                if (mItemLongClickDialog.isShowing()) {
                    mItemLongClickDialog.dismiss();
                }
                Intent it = new Intent(mContext, MemoAlarmEditor.class);
                Bundle bd = new Bundle();
                // The alarm editor receives only the task id, packed into a bundle under its own
                // key.
                bd.putLong("memo.alarm.MemoAlarmEditor.INTENT_DATA_ITEM_ID", memoId);
                it.putExtras(bd);
                mContext.startActivity(it);
            }
        });

        menu_priority.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {
                if (mItemLongClickDialog.isShowing()) {
                    mItemLongClickDialog.dismiss();
                }
                showSelectPriorityDialog(memoId);
            }
        });

        menu_modify.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {
                if (mItemLongClickDialog.isShowing()) {
                    mItemLongClickDialog.dismiss();
                }
                String content = mMemoDatabaseHelper.getContentByMemoId("memo_everyday_table_name", memoId);
                Intent it = new Intent();
                // When no content is found, the editor is started without either extra.
                if (content != null) {
                    it.putExtra("intent_extra_data_item_content", content);
                    it.putExtra("intent_extra_data_item_id", memoId);
                }
                it.setClass(mContext, MemoEditorModifyTask.class);
                mContext.startActivity(it);
            }
        });

        menu_delete.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {
                if (mItemLongClickDialog.isShowing()) {
                    mItemLongClickDialog.dismiss();
                }
                showDeleteConfirm(memoId);
            }
        });
        menu_share.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {
                if (mItemLongClickDialog.isShowing()) {
                    mItemLongClickDialog.dismiss();
                }

                String content = mMemoDatabaseHelper.getContentByMemoId("memo_everyday_table_name", memoId);
                // Sends the task text as plain text to whichever app handles ACTION_SEND.
                Intent it = new Intent(android.content.Intent.ACTION_SEND);
                it.putExtra(android.content.Intent.EXTRA_TEXT, content);
                it.setType("text/plain");
                mContext.startActivity(it);
            }
        });

        menu_move_up_task.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View arg0) {
                if (mItemLongClickDialog.isShowing()) {
                    mItemLongClickDialog.dismiss();
                }

                // This item moves nothing itself; it broadcasts a request to switch to reorder
                // mode. Actual moves come from the arrow listeners that bindView installs.
                Intent it = new Intent("MemoActivity.ACTION_SWITCH_TO_REORDER_MODE");
                mContext.sendBroadcast(it);
            }
        });

        // A new dialog replaces the one passed to the constructor; the button listeners above read
        // this field at click time.
        mItemLongClickDialog = new Dialog(mContext, R.style.CustomDialog);
        mItemLongClickDialog.setContentView(itemLongClickMenu);
        mItemLongClickDialog.setCanceledOnTouchOutside(true);
        mItemLongClickDialog.show();
    }


    /**
     * Asks the Handler's owner to refresh the current view; every database change in this class
     * ends with this message or an identical one.
     */
    void UIUpdate() {
        Message msg = new Message();
        msg.arg1 = MemoActivity.HANDLER_MSG_UPDATE_CURRENT_VIEW;
        mHandler.sendMessage(msg);
    }


    /**
     * Stores the collaborators and reads the line limit and the 24-hour setting. The other display
     * settings keep their defaults until updatePreferenceValue is called. The priority dialog
     * passed in is replaced on every showSelectPriorityDialog call.
     */
    public ItemOperateHelper(
            boolean useInExpandableList,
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

        mMaxLineNumber = mPreferences.getInt("Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK", Cst.PREFS_DEF_VAL_MAX_LINE_NUMBER_OF_TASK);
        mUser24HourFormat = mPreferences.getBoolean("Cst.PREFS_NAME_USE_24_HOUR_FORMAT", true);
        if (mUser24HourFormat) {
            mAlarmTimeNormalFormat = mContext.getResources().getString(R.string.alarm_format_in_main_activity);
            mAlarmTimeRepeartFormat = mContext.getResources().getString(R.string.format_alarm_repeat);
        } else {
            mAlarmTimeNormalFormat = mContext.getResources().getString(R.string.alarm_format_in_main_activity_12hour);
            mAlarmTimeRepeartFormat = mContext.getResources().getString(R.string.format_alarm_repeat_12hour);
        }

        // Below API 12 no image cache is created. loadBitmap then starts a worker for every image,
        // and updatePreferenceValue skips the cache refresh.
        if (Build.VERSION.SDK_INT >= 12) {
            mImageCacheHelper = new ImageCacheHelper();
        } else {
            mImageCacheHelper = null;
        }
    }

    /**
     * Looks up the task's group, order time and priority and passes them to the database move. A
     * missing task changes nothing and sends no broadcast. The caller posts the redraw.
     */
    void moveDownTask(final long memoId) {
        TaskInfo taskInfo = mMemoDatabaseHelper.getTaskInfo(memoId);
        if (taskInfo != null) {
            mMemoDatabaseHelper.moveDownTask(memoId, taskInfo.groupId, taskInfo.orderTime, taskInfo.priority);
            Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
            mContext.sendBroadcast(it);
        }
    }

    void moveUpTask(final long memoId) {
        TaskInfo taskInfo = mMemoDatabaseHelper.getTaskInfo(memoId);

        if (taskInfo != null) {
            mMemoDatabaseHelper.moveUpTask(memoId, taskInfo.groupId, taskInfo.orderTime, taskInfo.priority);

            Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
            mContext.sendBroadcast(it);
        }
    }

    /**
     * Flips the finished flag and keeps the companion result row and the alarm in step with it.
     * isFinish is the state before the toggle.
     */
    void taskToggleFinish(String content, boolean isFinish, final long memoId) {
        mMemoDatabaseHelper.setIsFinish("memo_everyday_table_name", memoId, !isFinish);
        // update AppWidget
        Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
        mContext.sendBroadcast(it);

        MemoEditor.TaskType type = mMemoDatabaseHelper.getTaskTypeByMemoId("memo_everyday_table_name", memoId);
        int imageNum = mMemoDatabaseHelper.getTaskImageNumber(memoId);

        // Maps the task type to the group id of the result row: EVERYDAY gives 2, EVERYWEEK gives
        // 1, and CURRENT or any other type gives 100.
        long group_id_wanted = 100L;
        if (type == MemoEditor.TaskType.EVERYDAY) {
            group_id_wanted = 2L;
        } else if (type == MemoEditor.TaskType.EVERYWEEK) {
            group_id_wanted = 1L;
        } else if (type == MemoEditor.TaskType.CURRENT) {
            group_id_wanted = 100L;
        }
        long time = System.currentTimeMillis();
        // Marking done inserts a row whose id comes from Utility.getNextMemoId. It records memoId
        // as its source, copies the content and image number, and passes the current time for all
        // three time arguments. The task's alarm is then cancelled.
        if (!isFinish) {
            long newMemoId = mUtility.getNextMemoId(mPreferences);
            long FROM_MEMO_ID = memoId;
            mMemoDatabaseHelper.insertData("memo_everyday_table_name", newMemoId, FROM_MEMO_ID, time, time, time, group_id_wanted, content, 0, true, false, -1L, imageNum);
            mMemoAlarmManager.cancelAlarm(memoId);
        } else {
            if (type == MemoEditor.TaskType.EVERYDAY) {
                mMemoDatabaseHelper.deleteTodayResultTaskByParentMemoId("memo_everyday_table_name", memoId);
            } else if (type == MemoEditor.TaskType.EVERYWEEK) {
                mMemoDatabaseHelper.deleteThisWeekResultTaskByParentMemoId("memo_everyday_table_name", memoId, mFirstDayOfWeek);
            } else if (type == MemoEditor.TaskType.CURRENT) {
                mMemoDatabaseHelper.deleteCurrentResultTaskByParentMemoId("memo_everyday_table_name", memoId);
            }
            mUtility.updateMemoAlarm(mMemoDatabaseHelper, mMemoAlarmManager, memoId);
        }
        // Same message UIUpdate sends.
        Message msg = new Message();
        msg.arg1 = MemoActivity.HANDLER_MSG_UPDATE_CURRENT_VIEW;
        mHandler.sendMessage(msg);
    }

    /**
     * Must run before the first bindView and again whenever settings change. It reloads every
     * display option that bindView reads from fields, plus the screen size.
     */
    public void updatePreferenceValue(boolean showIndex, int firstDayOfWeek, int theme) {
        mShowIndex = showIndex;
        mFirstDayOfWeek = firstDayOfWeek;
        mTheme = theme;

        mStatusIconPosition = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_POSITION",1);
        // Stored into a float; bindView compares it with 1.0F, so a preference of 1 gives 18sp and
        // any other integer gives 23sp.
        mTaskTextSize = mPreferences.getInt("Style.PREFS_NAME_TASK_TEXT_SIZE",1);
        mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE",2);
        mShowAlarmTime = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME", false);
        mMaxLineNumber = mPreferences.getInt("Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK", Cst.PREFS_DEF_VAL_MAX_LINE_NUMBER_OF_TASK);
        mUser24HourFormat = mPreferences.getBoolean("Cst.PREFS_NAME_USE_24_HOUR_FORMAT", true);
        if (mUser24HourFormat) {
            mAlarmTimeNormalFormat = mContext.getResources().getString(R.string.alarm_format_in_main_activity);
            mAlarmTimeRepeartFormat = mContext.getResources().getString(R.string.format_alarm_repeat);
        } else {
            mAlarmTimeNormalFormat = mContext.getResources().getString(R.string.alarm_format_in_main_activity_12hour);
            mAlarmTimeRepeartFormat = mContext.getResources().getString(R.string.format_alarm_repeat_12hour);
        }

        // The cache is consulted by file path alone, but bindView asks for a width that depends on
        // this setting, so the cache is refreshed when the setting flips. mShowImageInThumbnail
        // starts false, so a first call with the setting off does not refresh.
        boolean showImageInThumbnail = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL",false);
        if(showImageInThumbnail != mShowImageInThumbnail){
            if(mImageCacheHelper != null){
                mImageCacheHelper.refreshCache();
            }
        }

        mShowImageInThumbnail = showImageInThumbnail;

        // style 3 means no status icon
        if(mStatusIconStyle == 3){
            mShowStatusIcon = false;
        }else{
            mShowStatusIcon = true;
        }

        // The width feeds both the image width and the characters-per-line estimate in bindView.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mWidth = displaymetrics.widthPixels;
        mHeight = displaymetrics.heightPixels;
    }

    /**
     * Null below API 12; shared by loadBitmap and the worker tasks it starts.
     */
    private ImageCacheHelper mImageCacheHelper;
    /**
     * Fills one row view from the cursor's current position. The content TextView must already
     * hold the task text, because truncation reads it back from the view instead of the cursor.
     */
    public void bindView(View view,
                         Context context,
                         Cursor cursor
    ) {
        int idxGroupId = cursor.getColumnIndex("memo_group_id");
        int idxMarkType = cursor.getColumnIndex("memo_mark_type");
        int idxMemoId = cursor.getColumnIndex("memo_id");
        int idxPriority = cursor.getColumnIndex("priority");
        int idxIsFinish = cursor.getColumnIndex("is_finish");
        int idxAlarmMode = cursor.getColumnIndex("alarm_mode");
        // get expected finish time
        int idxExpectedFinishTime = cursor.getColumnIndex("expected_finish_time");
        // get task image number
        int idxTaskImageNumber = cursor.getColumnIndex("memo_image_number");

        ImageView iv_preview = (ImageView) view.findViewById(R.id.iv_image_preview);
        ImageView iv_preview_small = (ImageView) view.findViewById(R.id.iv_image_preview_small);
        int imageNum = cursor.getInt(idxTaskImageNumber);

        TextView index = (TextView) view.findViewById(R.id.index);
        TextView tv_alarm = (TextView) view.findViewById(R.id.tv_alarm);
        TextView content = (TextView) view.findViewById(R.id.content);
        ImageView stateMarker = (ImageView) view.findViewById(R.id.iv_state_marker);
        ImageView stateMarkerNew = (ImageView) view.findViewById(R.id.iv_state_marker_new);
        ImageView ivMarker = (ImageView) view.findViewById(R.id.iv_mark);
        ImageView ivTmp = (ImageView) view.findViewById(R.id.iv_tmp);
        ImageView ivMarkTmp = (ImageView) view.findViewById(R.id.iv_mark_tmp);

        long groupId = cursor.getLong(idxGroupId);
        // Counted per group, so either every row of a group shows ivMarker or none does.
        int markedTaskNumberInThisGroup = mMemoDatabaseHelper.getMarkedTaskNumberInThisGroup("memo_everyday_table_name",groupId);
        int markType = cursor.getInt(idxMarkType);

        if(markedTaskNumberInThisGroup > 0){
            ivMarker.setVisibility(View.VISIBLE);
            ivMarker.setImageResource(mUtility.getMarkerIcon(markType));
        }else{
            ivMarker.setVisibility(View.GONE);
        }

        ImageView ivMoveUp = (ImageView)view.findViewById(R.id.iv_move_up);
        ImageView ivMoveDown = (ImageView)view.findViewById(R.id.iv_move_down);
        if(mInReorderStatus){
            ivMoveUp.setVisibility(View.VISIBLE);
            ivMoveDown.setVisibility(View.VISIBLE);
        }else{
            ivMoveUp.setVisibility(View.GONE);
            ivMoveDown.setVisibility(View.GONE);
        }

        TextView finishDayOfWeek = (TextView) view.findViewById(R.id.finish_day_of_week);
        finishDayOfWeek.setVisibility(View.GONE);

        // the index of memo list item
        index.setText((cursor.getPosition() + 1) + "");
        // Cursor position 0 is shown as 1, so the third row reads 3. The index is hidden unless
        // mShowIndex is set.
        index.setVisibility(mShowIndex ? View.VISIBLE : View.GONE);

        if (mUseInExpandableList) {
            // Theme 100 gets white index text and themes 200 and 300 get black. Any other value
            // only logs an error and leaves the background as it was.
            if (mTheme == 100) {
                view.setBackgroundResource(R.drawable.child_list_bg);
                index.setTextColor(Color.WHITE);
            } else if (mTheme == 200) {
                view.setBackgroundResource(R.drawable.child_list_bg_white);
                index.setTextColor(Color.BLACK);
            } else if(mTheme == 300){
                view.setBackgroundResource(R.drawable.child_list_bg_pink);
                index.setTextColor(Color.BLACK);
            }else{
                Log.e(TAG, "Error unknown theme");
            }
        } else {
            // Setting mTheme to 200 here means every later color choice in this and later binds
            // takes the non-100 branch.
            view.setBackgroundResource(R.drawable.child_list_bg_white_new);
            mTheme = 200;
        }

        int alarmMode = cursor.getInt(idxAlarmMode);
        long memoId = cursor.getLong(idxMemoId);
        // Only an exact 1 in is_finish counts as finished.
        boolean isFinish = (1 == cursor.getInt(idxIsFinish));
        long expectedFinishTime = cursor.getLong(idxExpectedFinishTime);

        // Hidden by default. It is shown further down only for an unfinished task with an alarm
        // while mShowAlarmTime is on.
        tv_alarm.setVisibility(View.GONE);
        if(imageNum > 0){//need to handle small images
            // The thumbnail setting decides which of the two image views is visible and which
            // width is requested from Utility.getImageDisplayWidth.
            if(mShowImageInThumbnail){
                iv_preview.setVisibility(View.GONE);
                iv_preview_small.setVisibility(View.VISIBLE);
            }else{
                iv_preview.setVisibility(View.VISIBLE);
                iv_preview_small.setVisibility(View.GONE);
            }
            ArrayList<String> al = mMemoDatabaseHelper.getImageUriByTaskId(memoId);
            if(al != null && al.size() > 0){
                // Only the first image path is previewed, even when the task has several.
                final String imagePath = al.get(0);
                boolean ret = false;
                if(mShowImageInThumbnail){
                    // The same value is used for width and height, so the request is square.
                    int w = Utility.getImageDisplayWidth(true,mWidth);
                    ret = loadBitmap(imagePath,iv_preview_small,w,w);
                }else{
                    int w = Utility.getImageDisplayWidth(false,mWidth);
                    ret = loadBitmap(imagePath,iv_preview,w,w);
                }

                View.OnClickListener listener = new View.OnClickListener(){
                    public void onClick(View v){
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
                        mContext.startActivity(intent);
                    }
                };

                View.OnClickListener imageNotFoundListener = new View.OnClickListener(){
                    public void onClick(View v){
                        Toast.makeText(mContext, R.string.str_image_not_found, Toast.LENGTH_SHORT).show();
                    }
                };
                Log.d(TAG,"ret:"+ret);
                // loadBitmap returns false only for a missing file or a load error. In that case
                // tapping shows a not-found toast instead of opening the image viewer.
                if(ret){
                    iv_preview_small.setOnClickListener(listener);
                    iv_preview.setOnClickListener(listener);
                }else{
                    iv_preview_small.setOnClickListener(imageNotFoundListener);
                    iv_preview.setOnClickListener(imageNotFoundListener);
                }
            }

        }else{

            iv_preview.setVisibility(View.GONE);
            iv_preview_small.setVisibility(View.GONE);
        }

        TextView tvViewAll = (TextView)view.findViewById(R.id.iv_view_all);
        tvViewAll.setVisibility(View.GONE);

        String contentInString = content.getText().toString();
        // Clears any line limit left from an earlier bind before a new limit is decided.
        content.setMaxLines(Cst.MAX_LINE_NUMBER_OF_TASK_NO_LIMIT);

        if(mMaxLineNumber != Cst.MAX_LINE_NUMBER_OF_TASK_NO_LIMIT){
            if(mCharWidth == 0){
                Paint textPaint = content.getPaint();
                mCharWidth = (int)(textPaint.measureText("a"));
                Log.d(TAG,"screenWidth:"+mWidth);
                Log.d(TAG,"mCharWidth:"+mCharWidth);
            }
            // Integer division runs first, then the result is scaled by 0.86. For example, a
            // 1080-pixel screen and a 20-pixel "a" give 54 * 0.86 = 46.44, cut to 46 characters
            // per line.
            int charNumEachLine = (int)(mWidth/mCharWidth*0.86);

            int minLineNum = Utility.countMatches(contentInString,"\n");

            // With more newlines than the limit, the line count is capped and view-all is shown.
            // Otherwise text longer than charNumEachLine * limit + 8 is cut to charNumEachLine *
            // limit characters; with 46 per line and 3 lines, text over 146 characters is cut to
            // 138.
            if(minLineNum > mMaxLineNumber) {
                tvViewAll.setVisibility(View.VISIBLE);
                content.setMaxLines(mMaxLineNumber);
            } else if(contentInString.length() > charNumEachLine * mMaxLineNumber + 8 ){
                tvViewAll.setVisibility(View.VISIBLE);
                content.setText(contentInString.substring(0,charNumEachLine * mMaxLineNumber));
            }
        }
        if (isFinish) {

            // Finished tasks show ic_done for style 2 and ic_done_2 for every other style, then
            // get strike-through and grey text (light grey under theme 100).
            if(mStatusIconStyle == 2){
                stateMarker.setImageResource(R.drawable.ic_done);
            }else{
                stateMarker.setImageResource(R.drawable.ic_done_2);
            }

            content.getPaint().setFlags(
                    (content.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG));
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
            // The strike-through flag lives on the view's paint and stays set after a
            // finished-task bind, so it is cleared here. XOR runs only after the check confirms
            // the flag is set, so it can only turn it off.
            if((content.getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0){
                Log.d(TAG, "nnnnn");
                content.getPaint().setFlags(content.getPaint().getFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
            }
            int memoPriority = cursor.getInt(idxPriority);
            boolean alarm = true;
            // Alarm mode 0 means no alarm. The resulting flag also selects the priority icon
            // variant in both marker views.
            if(alarmMode == 0){
                alarm = false;
            }
            if(mShowAlarmTime && alarm){

                tv_alarm.setVisibility(View.VISIBLE);

                String formatFinishTime = "";
                // Mode 1 uses the normal format; every other nonzero mode uses the repeat format.
                if(alarmMode == 1){
                    formatFinishTime = mUtility.formatTimeNoZero(mAlarmTimeNormalFormat,expectedFinishTime);
                }else{
                    formatFinishTime = mUtility.formatTimeNoZero(mAlarmTimeRepeartFormat,expectedFinishTime);
                }
                tv_alarm.setText(formatFinishTime);
            }
            stateMarker.setImageResource(mUtility.getPriorityIcon(memoPriority, alarm,mStatusIconStyle));
            stateMarkerNew.setImageResource(mUtility.getPriorityIconNew(memoPriority, alarm,mStatusIconStyle));
        }

        // Position 1 shows stateMarker for every task; otherwise stateMarkerNew shows only for
        // unfinished tasks. The next check then hides both when style 3 turned status icons off.
        if(mStatusIconPosition == 1){
            stateMarker.setVisibility(View.VISIBLE);
            stateMarkerNew.setVisibility(View.GONE);
        }else{
            stateMarker.setVisibility(View.GONE);
            if(isFinish){
                stateMarkerNew.setVisibility(View.GONE);
            }else{
                stateMarkerNew.setVisibility(View.VISIBLE);
            }
        }

        if(!mShowStatusIcon){
            stateMarker.setVisibility(View.GONE);
            stateMarkerNew.setVisibility(View.GONE);
        }



        // ivTmp is visible only when the row has no status icon at position 1, no group marker and
        // no index.
        if((mShowStatusIcon && mStatusIconPosition == 1) || markedTaskNumberInThisGroup > 0 || mShowIndex){
            ivTmp.setVisibility(View.GONE);
        }else{
            ivTmp.setVisibility(View.VISIBLE);
        }

        // ivMarkTmp shows only when the group has marked tasks and the status icon is not shown at
        // position 1.
        if(markedTaskNumberInThisGroup > 0){
            if(mShowStatusIcon && mStatusIconPosition == 1){
                ivMarkTmp.setVisibility(View.GONE);
            }else{
                ivMarkTmp.setVisibility(View.VISIBLE);
            }
        }else{
            ivMarkTmp.setVisibility(View.GONE);
        }

        // mark types in [1024, 2000) are highlight colors, 2000 and above are text colors
        if(markType >= 1024 && markType < 2000){
            view.setBackgroundResource(mUtility.getMarkHighlightColor(markType));
            index.setTextColor(Color.BLACK);
            tv_alarm.setTextColor(Color.BLACK);
            content.setTextColor(Color.BLACK);
        }

        if(markType >= 2000){
            index.setTextColor(mUtility.getMarkTextColor(markType));
            tv_alarm.setTextColor(mUtility.getMarkTextColor(markType));
            content.setTextColor(mUtility.getMarkTextColor(markType));
        }

        // The view-all label takes whatever color the content text ended with after all the rules
        // above.
        tvViewAll.setTextColor(content.getTextColors());

        if(mTaskTextSize == 1.0F){
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0F);
        }else{
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP,23.0F);
        }

        // Each listener captures this row's memoId. The move helpers do not post a redraw, so
        // UIUpdate follows each move.
        ivMoveUp.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View v) {
                moveUpTask(memoId);
                UIUpdate();
            }
        });
        ivMoveDown.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View v) {
                moveDownTask(memoId);
                UIUpdate();
            }
        });

        // Read on every bind, so a change to this setting applies without a call to
        // updatePreferenceValue.
        int mode = mPreferences.getInt("Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE",2);

        // mode 1: clicking an item only shows the menu
        if(mode == 1){
            view.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(final View v) {

                    Message msg2 = new Message();
                    msg2.arg1 = MemoActivity.HANDLER_MSG_SHOW_LONG_CLICK_MENU;
                    Bundle data = new Bundle();
                    data.putLong("msg_data_memo_id",memoId);
                    msg2.setData(data);

                    mHandler.sendMessage(msg2);
                }
            });
        }else{
            // Captured at bind time, so each tap toggles from the state the row had when it was
            // last bound.
            final boolean finalIsFinish = isFinish;
            final int finalImageNum = imageNum;

            view.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(final View v) {

                    if(finalImageNum == MemoTaskModel.HW_GROUP_FAKE_IMAGE_NUMBER) {
                        Toast.makeText(mContext, R.string.str_hw_group_can_not_mark_as_done, Toast.LENGTH_SHORT).show();
                    }else{
                        String task_content = mMemoDatabaseHelper.getContentByMemoId("memo_everyday_table_name", memoId);
                        taskToggleFinish(task_content, finalIsFinish, memoId);
                    }
                }
            });
        }

        // Returning true consumes the long press, so the click listener does not also fire. The
        // long-press menu is reached this way in every mode.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                Message msg2 = new Message();
                msg2.arg1 = MemoActivity.HANDLER_MSG_SHOW_LONG_CLICK_MENU;
                Bundle data = new Bundle();
                data.putLong("msg_data_memo_id",memoId);
                msg2.setData(data);
                mHandler.sendMessage(msg2);
                return true;
            }
        });

    }

    /**
     * Shows the file at imageFilePath in imageView, from the memory cache when present, else
     * through a background BitmapWorkerTask behind a placeholder. Returns true when the file
     * exists and the image was cached, started, or already loading for the same path. Returns
     * false for a missing file or an exception, both of which show default_image_small.
     */
    public boolean loadBitmap(String imageFilePath, ImageView imageView,int w,int h) {
        boolean ret = false;
        File f = new File(imageFilePath);
        if(!f.exists()){
            imageView.setImageResource(R.drawable.default_image_small);
        }else{
            Bitmap bitmap = null;
            if(mImageCacheHelper != null){
                bitmap = mImageCacheHelper.getBitmapFromMemCache(imageFilePath);
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                ret = true;
            } else {
                try{
                    // A false result here means a worker for this same path is already attached,
                    // so no task starts but ret still becomes true.
                    if (cancelPotentialWork(imageFilePath, imageView)) {
                        final BitmapWorkerTask task = new BitmapWorkerTask(imageView,mImageCacheHelper, w, h);
                        // The placeholder drawable holds the task, so a later bind of the same
                        // ImageView can find it and cancel it.
                        final AsyncDrawable asyncDrawable =
                                new AsyncDrawable(mContext.getResources(),
                                        ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.default_image_small)).getBitmap(),
                                        task);
                        imageView.setImageDrawable(asyncDrawable);
                        // The drawable is set on the view before execute, so the task is already
                        // reachable from the view when it starts.
                        task.execute(imageFilePath);
                    }
                    ret = true;
                }catch(Exception e){
                    e.printStackTrace();
                    imageView.setImageResource(R.drawable.default_image_small);
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * Returns true when a new load should start: no task is attached, the attached task has a null
     * path, or its path differs, in which case that task is cancelled with interruption. Returns
     * false when the attached task is already loading filePath.
     */
    public static boolean cancelPotentialWork(String filePath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = BitmapWorkerTask.getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null ) {
            if(bitmapWorkerTask.mFilePath != null){
                if (!bitmapWorkerTask.mFilePath.equals(filePath)) {
                    // Cancel previous task
                    bitmapWorkerTask.cancel(true);
                } else {
                    // The same work is already in progress
                    return false;
                }
            }

        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }


    /**
     * Placeholder drawable that remembers the worker loading its view's image. The weak reference
     * keeps the drawable from holding the task in memory after nothing else refers to it.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        /**
         * Returns null once the task has been garbage collected.
         */
        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }


}
