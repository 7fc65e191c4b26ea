package com.tortarex.memopro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.fingerpainthelper.ColorPickerView;
import com.tortarex.fingerpainthelper.MyView;
import com.tortarex.http.HttpGetter;
import com.tortarex.memo.R;
import com.tortarex.memopro.CategoryModifyAdapter.CategoryModification;
import com.tortarex.memopro.CategoryModifyAdapter.CategoryOperationEnum;
import com.tortarex.memopro.alarm.MemoAlarmManager;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.newentry.MemoManagerSubViewNew;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;
import com.tortarex.memopro.upgrade_key_helper.ProJudger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The class-level suppression covers the deprecated TabActivity base and the Cursor.requery calls
 * used throughout. The activity is itself the click listener for most toolbar views, the
 * checked-change listener for the first-day-of-week radio group and the colour listener for the
 * pen colour picker.
 */
@SuppressWarnings("deprecation")
public class MemoActivity extends TabActivity
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, ColorPickerDialog.OnColorChangedListener {


    /**
     * Log tag for the handler and the inner classes; most methods of the activity log with the
     * same literal text instead.
     */
    public static final String TAG = "MemoActivity";


    /** request code for add item action */
    public static final int ADD_ITEM_REQUEST_CODE = 1;
    /** result code for add item action */
    public static final int ADD_ITEM_RESULT_CODE = 2;

    /** request code for password login action */
    public static final int PASSOWRD_LOGIN_REQUEST_CODE = 3;
    /** result code for password login action */
    public static final int PASSOWRD_LOGIN_RESULT_CODE = 4;

    /** key for set/get group id from add item Action data */
    public static final String ADD_ITEM_ACTION_DATA_KEY_GROUP_ID = "add_item_action_data_key_group_id";
    /** key for set/get group id from add item Action result */
    public static final String ADD_ITEM_RESULT_KEY_GROUP_ID = "add_item_result_key_group_id";

    /**
     * Values of mStatus. Every width or colour change reapplies the active tool from it, treating
     * STATUS_PEN as pen and any other value as eraser.
     */
    static final int STATUS_PEN                      = 1;
    static final int STATUS_ERASER                   = 2;

    /**
     * preference name of MemoActivity
     */
    public static final String PREFS_NAME = "MemoActivity";
    
    /**
     * preference name of show index state
     */
    public static final String PREFS_NAME_SHOW_INDEX = "prefs_name_show_index";      
    
    /**
     * Preference keys. The code in this class reads and writes them through literal strings with
     * the same text rather than through these constants, so changing a constant's text alone does
     * not move the stored value.
     */
    public static final String PREFS_NAME_MEMO_CATEGORY_ID = "prefs_name_memo_category_id";        
    public static final String PREFS_NAME_MEMO_GROUP_ID = "prefs_name_memo_group_id";
    public static final String PREFS_NAME_MEMO_IMAGE_ID = "prefs_name_memo_image_id";
    
    public static final String PREFS_NAME_SHOW_DONE_AT_LIST_BOTTOM = "prefs_name_show_done_at_list_bottom";
    public static final String PREFS_NAME_SHOW_UNDERLINE_WHEN_EDIT = "prefs_name_show_underline_when_edit";
    public static final String PREFS_NAME_FIRST_DAY_OF_WEEK = "prefs_name_first_day_of_week";
    /**
     * The key text carries its own prefix and must stay exactly as written, since onCreate and
     * onResume look the stored flag up by this literal.
     */
    public static final String PREFS_NAME_SHOW_DAILY_TASK = "MmemoActivity.prefs_name_show_daily_task";
    public static final String PREFS_NAME_SHOW_EVERYWEEK_TASK = "prefs_name_show_everyweek_task";
    /**
     * Default for the daily-task flag; it equals the literal false used wherever that flag is
     * read.
     */
    public static final boolean PREFS_DV_SHOW_DAILY_TASK = false;
    public static final String PREFS_NAME_EXPAND_ALL_GROUPS_AT_START = "prefs_name_expand_all_groups_at_start";
    public static final String PREFS_NAME_ALARM_WITH_RINGTONE = "prefs_name_alarm_with_ringtone";    
    public static final String PREFS_NAME_WIDGET_CURRENT_GROUP_ID = "prefs_name_widget_current_group_id";

    /**
     * Password key pair: onCreate reads the second one to decide whether MemoPasswordLogin is
     * started on top of this screen.
     */
    public static final String PREFS_NAME_PASSWORD = "MmemoActivity.PREFS_NAME_PASSWORD";
    public static final String PREFS_NAME_NEED_TO_INPUT_PASSWORD = "MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD";


    /** menu item ID for Clear Finish tasks  */
    protected static final int MENU_CLEAR_FINISH_TASKS              = Menu.FIRST + 0;

    /**
     * menu item for Group operations
     */
    protected static final int MENU_GROUP_OPERATIONS                = Menu.FIRST + 1;

    /**
     * Menu ids run consecutively from Menu.FIRST, so each item added in onCreateOptionsMenu has a
     * distinct id for the switch in onOptionsItemSelected.
     */
    protected static final int MENU_EXPAND_ALL                      = Menu.FIRST + 2;
    protected static final int MENU_SETTINGS_ENTRY                  = Menu.FIRST + 3;
    protected static final int MENU_PERFORMANCE_ENTRY              = Menu.FIRST + 4;
    protected static final int MENU_MANAGER_ENTRY                   = Menu.FIRST + 5;

    
    /**
     * Bundle keys for handler messages: the group long-click message carries a group id and name
     * under the second and third keys, and the item long-click message a memo id under the first.
     */
    public static final String MSG_DATA_MEMO_ID = "msg_data_memo_id";
    public static final String MSG_DATA_GROUP_ID = "msg_data_group_id";
    public static final String MSG_DATA_CURRENT_GROUP_NAME = "msg_data_group_name";            

    /**
     * Message codes for MyHandler, carried in Message.arg1 rather than in what. Each value must
     * stay distinct and non-zero, because zero is the arg1 of any message that sets no code.
     */
    public static final int HANDLER_MSG_UPDATE_CURRENT_VIEW = 1;
    public static final int HANDLER_MSG_SHOW_LONG_CLICK_MENU = 2;
    public static final int HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_CLEAR_DONE = 3;
    public static final int HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA = 4;
    public static final int HANDLER_MSG_SHOW_GROUP_LONG_CLICK_MENU = 5;
    public static final int HANDLER_MSG_UPDATE_SELECTED_GROUP = 6;
    public static final int HANDLER_MSG_UPDATE_SELECTED_CATEGORY = 7;
            
    /**
     * Broadcast actions. onResume registers the receiver for the reorder-mode action under the
     * same literal text, and the reorder-done action is sent when the user taps the done button.
     */
    public static final String ACTION_SWITCH_TO_REORDER_MODE = "MemoActivity.ACTION_SWITCH_TO_REORDER_MODE";
    public static final String ACTION_REORDER_DONE = "MemoActivity.ACTION_REORDER_DONE";
    
    /**
     * Created in onCreate before any worker thread or helper receives it, so messages posted from
     * background threads are handled on the UI thread.
     */
    MyHandler mHandler;

    /**
     * Text views of the countdown board; updateTimeBoard fills each with a value from
     * MemoCalendarHelper.
     */
    private TextView mTvTimeHourYear;
    private TextView mTvTimeDayYear;
    private TextView mTvTimeDaySeason;
    private LinearLayout mLayoutTimeWeekSeason;
    private TextView mTvTimeMinDay;
    private TextView mTvTimeSecHour;
    private TextView mTvTimeHourMonth;
    private TextView mTvTimeHourWeek;
    private LinearLayout mLayoutTimeHourWeek;
    

    /**
     * Confirmation and progress dialogs for clearing finished tasks; the progress dialog is
     * dismissed by the handler once the worker thread reports back.
     */
    private Dialog mClearDoneConfirmDialog;
    private Dialog mClearDoneProgressDialog;

    /**
     * Shared helper for common dialogs, time formatting and the allocation of new memo, group,
     * category and image ids from counters kept in the preferences.
     */
    private Utility mUtility;
    
    /**
     * Set when the user taps save or share, read by MyBroadcastReceiver when a canvas reports its
     * save result, and cleared there on success or failure.
     */
    boolean mWaitSaveResult;
    boolean mWaitToShareImage;

    /**
     * Two handwriting canvases kept in step: mHWView serves the group-bar layout (300) and
     * mHWViewForTab the tab layout (200). Pen colour, widths and tool changes are applied to both.
     */
    MyView mHWView;
    MyView mHWViewForTab;
    
    /**
     * Obtained in onCreate and closed in onDestroy; every cursor in this class is opened through
     * it.
     */
    MemoDatabaseHelper mMemoDatabaseHelper = null;   
    
    private SharedPreferences mPreferences;
    
    /**
     * Preference mirrors, reloaded in onCreate and onResume. mShowDailyTask and mShowEveryweekTask
     * also decide which groups getAllGroups returns.
     */
    private boolean mShowIndex = false;

    private boolean mShowStatusIcon = true;
    private boolean mShowEveryweekTask = true;
    private boolean mShowDailyTask = PREFS_DV_SHOW_DAILY_TASK;    
    private boolean mShowCategoryBar = false;    
    private boolean mShowTimeTable = false;
    
    private boolean mExpandAllGroupsAtStart = true;
    
    /**
     * Names of groups 2 and 1, read once in onCreate and shown in the hints that list groups which
     * cannot be moved, deleted or renamed.
     */
    private String mDailyGroupName;
    private String mWeeklyGroupName;

    private LinearLayout mLayoutTime;
    private ImageView mIvShowMenu;
    private ImageView mIvConfigTimeBoard;
    private ImageView mIv_reorder_done;
    
    private ImageView mIv_select_group;
    
    private LinearLayout mLayoutTimeToggle;

    private TextView mTvTime;
    private TextView mTvWeek;
    
    ImageView mIvSetPen;
    ImageView mIvSetEraser;
    TextView mTvSetPenSize;
    TextView mTvSetEraserSize;
    ImageView mIvSetColor;
    ImageView mIvImportBitmap;
    
    ImageView mIvSave;
    ImageView mIvMoreHW;
    ImageView mIvShare;    
    
    private LinearLayout mLayoutTimeMinDay;
    private LinearLayout mLayoutTimeHourMonth;
    private LinearLayout mLayoutTimeHourYear;
    private LinearLayout mLayoutTimeDaySeason;
    private LinearLayout mLayoutTimeDayYear;
    private LinearLayout mLayoutTimeSecHour;
    private TextView mTvTimeDayMonth;    
    
    /**
     * True while the time board is in configuration mode; the config button flips it and switches
     * between SHOW_ALL and SHOW_NEED_TO_SHOW.
     */
    boolean mConfigingTimeBoard = false;
    
    boolean mWaitToQuit = false;    
    private ImageView mIvMore;
    private ImageView mIvConfigCategory;
    /**
     * Group position to scroll to after the next data refresh, or -1 for none; onActivityResult
     * sets it and the handler resets it after use.
     */
    private int mLastAddedGroupPos = -1;
    private ImageView mIvShowCategory;
    ImageView mIvMoreTextTitleBar;
    
    /**
     * Cursors owned by this activity. The overridden startManagingCursor stores them here instead
     * of handing them to the framework, and destroyManagedCursors closes them in onDestroy.
     */
    private ArrayList<Cursor> mManagedCursors = new ArrayList<Cursor>();

    /**
     * Item behaviour for the two task lists: the first binds rows of the expandable list, the
     * second rows of the flat list of layout 300. Both receive the same handler, preferences and
     * dialog fields.
     */
    private ItemOperateHelper mItemOperateHelper;
    private ItemOperateHelper mTTSItemOperateHelper;
    
    private long mMemoId = 100;
    
    /**
     * Calendar day constant for the first day of the week; 2 equals Calendar.MONDAY. Week-based
     * countdowns and the weekly-item update depend on it.
     */
    private int mFirstDayOfWeek = 2;
    
    private AlertDialog mPrioritySelectorDialog = null;
    private Dialog mItemLongClickDialog = null;
    private Dialog mGroupLongClickDialog = null;
    private Dialog mTypeSelectorDialog = null;
    private Dialog mGroupModifyDialog = null;
    
    /**
     * Selected group and the group selected before it. mLastGroupId is used only to save the
     * handwriting canvas of the group being left; -1 means there is no earlier group.
     */
    private long mCurrentGroupId = 100;
    private long mLastGroupId = -1;

    private Dialog mAddRenameGroupDialog;

    private Dialog mGroupRenameDialog;
    private Dialog mGroupOperationsDialog;
    private Dialog mGroupReorderAndMoveDialog;
    private Dialog mGroupDeleteDialog;
    /**
     * Group cursor for the current category. It feeds the expandable list adapter, the tab builder
     * and the group count checked for the free-edition limit.
     */
    private Cursor mCurrentGroupCursor;
    private ExpandableListAdapter mCurrentAdapter;
    private ExpandableListView mCurrentListView;
    /**
     * Expanded state per group position, snapshotted in onPause and replayed in onResume; its
     * length follows the group count at the last snapshot.
     */
    private boolean[] mGroupState;
    /**
     * Column index of group_id, taken from the first group cursor in onCreate and reused by
     * getChildrenCursor for every later cursor, so each group cursor must keep group_id at that
     * same position.
     */
    private int mGroupIdIndex;
    private TTSAdapter mTTSAdapter;
    private Cursor mTTSCurrentGroupCursor;
    private Cursor mTTSGroupNameCursor;
    private ListView mTTSTaskList;
    private EditText mEtTaskInputbox;

    private Dialog mAddRenameCategoryDialog;

    private Dialog mCategoryModifyDialog;
    private Dialog mCategorySelectDialog;
    
    /**
     * Selected category id; 102 is the default category that is restored after data recovery and
     * is kept when a delete is confirmed.
     */
    private long mCurrentCategoryId = 100;
    
    private Dialog mDeleteCategoryConfirmDialog;
    private Dialog mDeleteGroupConfirmDialog;        
    
    private Dialog mConfigDisplayDialog;
    
    /**
     * Set when the activity is launched from a widget; the handler opens mShowWidgetGroupId once
     * after the first data refresh and then clears the flag.
     */
    private boolean mEnterFromWidget = false;
    private long mShowWidgetGroupId = 100;
    
    private MemoAlarmManager mMemoAlarmManager = null;
        

    
    private int mGroupTextSize;
    
    private int mTaskTextSize;


    private int mGroupTextColor;

    private int mStyle;

    public static final String PREFS_NAME_SHOW_HELP_DIALOG = "prefs_name_show_help_dialog";

    public static final String PREFS_NAME_MEMO_ID = "PREFS_NAME_MEMO_ID";


    public static final String PREFS_NAME_RINGTONE = "prefs_name_ringtone";
    

    public static final String PREFS_NAME_THEME = "prefs_name_theme";


    /**
     * Theme index 100, 200 or 300; updateUI and bindGroupView choose backgrounds and text colours
     * from it and only log any other value.
     */
    private int mTheme;

    /**
     * Cursors behind the list inside whichever group or category dialog is open. Several dialogs
     * reuse these fields, so a dialog's callbacks act on whatever was assigned last.
     */
    private Cursor mCursorForGroupNameList;

    private Cursor mCursorForCategoryNameList;

    Dialog mColorPicker;

    private MemoThemeHelper mThemeHelper;
    
    /**
     * Active layout: 100 expandable list, 200 tab host, 300 group bar on top. It stays at 100
     * until doUpdateDisplayStyle reads the stored value.
     */
    private int mTaskDisplayStyle = 100;
    

    private RadioButton mRdbtn_monday;
    private RadioButton mRdbtn_sunday;
    private RadioGroup mRadioGroup;

    private Dialog mRateDialog;
    private InputMethodManager mIMEmanager = null;

    Dialog mSetPenWidthDialog;  

    
    /**
     * Current drawing settings, restored from preferences in onCreate and written back whenever a
     * dialog changes them.
     */
    int mPenColor = Color.BLACK;
    int mPenWidth = 2;
    int mEraserWidth = 15;
    int mStatus = STATUS_PEN;    
    Dialog mSaveingImageDialog;
    

    private RelativeLayout mMain_layout_for_theme;
    private LinearLayout mTab_main_layout;   
    
    /**
     * Registered in onResume and unregistered in onPause; the two calls must stay paired.
     */
    MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();

    private ProgressBar mPb_update_data;

    private FrameLayout mLayoutTimeToggleFull;

    private TextView mTimeTableToggle2;
    

    private LinearLayout mTitleBarLayout;

    private LinearLayout mTitleBarLayoutNew;

    private ImageView mIvTimeDayMonth;

    private ImageView mIvTimeDayYear;

    private ImageView mIvTimeDaySeason;

    private ImageView mIvTimeWeekSeason;

    private ImageView mIvTimeMinDay;

    private ImageView mIvTimeSecHour;

    private ImageView mIvTimeHourMonth;

    private ImageView mIvTimeHourWeek;

    private ImageView mIvTimeHourYear;

    private ImageView mIvTimeWeekYear;

    private TextView mTvTimeWeekYear;
    
    private TextView mTvTimeWeekSeason;

    private TextView mTvTimeHourDay;

    private LinearLayout mLayoutTimeHourDay;

    private ImageView mIvTimeHourDay;

    private LinearLayout mLayoutTimeDayMonth;

    private LinearLayout mLayoutTimeWeekYear;

    /**
     * Read from preferences in onResume; when true the lists are rebuilt for the default group and
     * category, and the flag is written back as false.
     */
    private boolean mNeedUpdateUIAfterDataRecovery;

    private LinearLayout mCategoryLayout;

    private ImageView mIv_add_task;

    private LinearLayout mLayoutSetFirstDayOfWeek;

    private LinearLayout mTTSLayoutGroupListHolder;
    
    private LinearLayout mTTSLayoutGroupList;
    
    private LinearLayout mCategoryList;
    private ListView mGroupNameList;
    private ListView mCategoryNameList;

    private LinearLayout mTTSLayoutGroupOnTop;    
    private TabWidget mTabWidget;
    private ScrollView mTabScrollView;

    private TabHost mTabHost;
    
    /**
     * Overrides the framework's managed-cursor tracking without calling super: the cursor is only
     * added to mManagedCursors, once even if passed twice, so the activity lifecycle never
     * deactivates or requeries it and it stays open until onDestroy.
     */
    @Override
    public void startManagingCursor(Cursor c) {
        synchronized (mManagedCursors) {
            if(!mManagedCursors.contains(c)){
                mManagedCursors.add(c);
            }
        }
    }

    /**
     * Removes the cursor from the list without closing it; updateTTSRebuild and buildTTSGroupList
     * close the cursor themselves right after.
     */
    @Override
    public void stopManagingCursor(Cursor c) {
        synchronized (mManagedCursors) {
            mManagedCursors.remove(c);
        }
    }
    
    /**
     * Closes every cursor still listed, skipping null entries. Called from onDestroy after the
     * database helper is closed.
     */
    private void destroyManagedCursors(){
        synchronized (mManagedCursors) {
            int len = mManagedCursors.size();
            for(int i=0; i<len; i++){
                Cursor cursor = mManagedCursors.get(i);
                if(cursor != null){
                    cursor.close();
                }
            }
        }
    }

    /**
     * Confirms a saved drawing by naming its group. When the name lookup returns null, for example
     * for the -1 id the receiver uses when its extra is absent, a generic message is shown
     * instead.
     */
    void showImageSavedHint(long gid) {
        String groupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", gid);
        if(groupName != null){
            Toast.makeText(this, getString(R.string.str_saving_image_prefix) + groupName + getString(R.string.str_saving_image_suffix),
                    Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, R.string.str_saving_image_done,
                    Toast.LENGTH_SHORT).show();            
        }
    
    }
    

    /**
     * A new dialog is created for each save and kept in mSaveingImageDialog so that the receiver
     * can dismiss it when the save result arrives.
     */
    void showSaveImageDialog(){
        mSaveingImageDialog = new Dialog(this, R.style.CustomDialog);
        mUtility.showCommonProgressDialog(this, mSaveingImageDialog, R.string.str_saving_image);
                        
    }    
    /**
     * Shares the group's drawing as a JPEG. The file path is derived from the group id through
     * MyView.buildImageName, the same path stored when a handwriting group's image row is created,
     * so the file must be saved first; the receiver calls this only after a saved or not-changed
     * result.
     */
    void shareImage(long gid) {         
          Intent share = new Intent(Intent.ACTION_SEND);          
          share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(FileUtils.getImageFullPath(MyView.buildImageName(gid))))); 
          share.setType("image/jpeg");  
          startActivity(Intent.createChooser(share, getString(R.string.str_share_image)));                      
      } 
        

      /**
       * Selects the tab of a group position. -1 means look up mCurrentGroupId's position in the
       * current category; a position outside the tab range falls back to the first tab, for
       * example 5 with 3 tabs gives tab 0, and an empty category leaves the tabs alone. The input
       * hint is then set from mCurrentGroupId.
       */
      void switchTabToCurrentGroup(int groupPos){
          int groupPosition = groupPos;
          if(groupPos == -1){
              groupPosition = mMemoDatabaseHelper.getGroupPositionByGroupId(mCurrentCategoryId, mCurrentGroupId, mShowDailyTask, mShowEveryweekTask);
          }
          Log.d(TAG, "switchTabToCurrentGroup mCurrentGroupId : " + mCurrentGroupId);
          Log.d(TAG, "switchTabToCurrentGroup groupPosition : " + groupPosition);
          // setCurrentTab runs the listener installed in buildTab when the tab actually changes,
          // which moves mCurrentGroupId and mLastGroupId and refreshes the handwriting canvas.
          if((groupPosition >= 0) && (groupPosition < mTabHost.getTabWidget().getTabCount())){
              mTabHost.setCurrentTab(groupPosition);
          } else if (mTabHost.getTabWidget().getTabCount() > 0) {
              mTabHost.setCurrentTab(0);
          } else {
              Log.d(TAG, "Empty category.");
          }
          String currentGroupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", mCurrentGroupId);
          mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(currentGroupName));
          
      }    

    /**
     * Handles three request codes: ADD_ITEM_REQUEST_CODE from the task editor,
     * PASSOWRD_LOGIN_REQUEST_CODE from the password screen, and 2 from the image picker started by
     * the import button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.d(TAG, "onActivityResult");
        if(requestCode == ADD_ITEM_REQUEST_CODE){
            if(resultCode == ADD_ITEM_RESULT_CODE){                
                // The returned group id falls back to -1 when the extra is missing;
                // getGroupPositionByGroupId then decides whether any position matches.
                long groupId = data.getLongExtra(ADD_ITEM_RESULT_KEY_GROUP_ID, -1); 
                // The category compared here is that of mCurrentGroupId, not of the returned
                // group; only when it equals the shown category is the returned group expanded and
                // its tab selected.
                long cid = mMemoDatabaseHelper.getCategoryIdByGroupId(mCurrentGroupId);
                if(cid == mCurrentCategoryId){
                    int groupPosition = mMemoDatabaseHelper.getGroupPositionByGroupId(mCurrentCategoryId, groupId, mShowDailyTask, mShowEveryweekTask);
                    Log.d(TAG, "onActivityResult groupPosition : " + groupPosition);
                    Log.d(TAG, "onActivityResult mGroupState.length : " + mGroupState.length);
                    // Bounds check against the snapshot array, whose length can lag behind the
                    // list. A valid position is marked expanded so onResume's replay opens it, and
                    // remembered so the handler scrolls to it after the refresh.
                    if(groupPosition >= 0 && (mGroupState.length > (groupPosition))){
                        mGroupState[groupPosition] = true;
                        mLastAddedGroupPos = groupPosition;
                    }                        
                    switchTabToCurrentGroup(groupPosition);
                }
            }
        } else if(requestCode == PASSOWRD_LOGIN_REQUEST_CODE){
            // A cancelled or backed-out login also returns a code other than the success code, so
            // it too ends the activity.
            if(resultCode != PASSOWRD_LOGIN_RESULT_CODE){ /*지정된 암호를 입력하지 못하였으므로 프로그람종료*/                
                finish();
            }
        } else if(requestCode == 2){   
            Log.d(TAG, "REQUEST_CODE_SELECT_IMAGE");
            // The picker returns either a content Uri, converted to a file path by Utility, or no
            // Uri and the path in an extras string; filePath stays null when neither is present.
            String filePath = null;
            Utility utility = new Utility();
            if(data != null){
                Uri imageUri = data.getData();
                if(imageUri != null){                    
                     Log.d(TAG, "imageUri: " + imageUri.toString());                    
                     filePath = utility.getRealPathFromURI(this, imageUri);                  
                } else {
                     Log.d(TAG, "imageUri null");
                     Bundle bundle = data.getExtras();                                     
                     if (bundle != null) {
                          filePath = bundle.getString("SelectPicPopupWindow.EXTRA_DATA_FILE_PATH");
                     }                    
                }      
                final String fileFullPath = filePath;                
                // Loading is posted 150 ms later on the handler, so it runs on the UI thread after
                // this callback returns. Only layouts 200 and 300 show a canvas; in layout 100 the
                // picked file is not loaded.
                mHandler.postDelayed(new Runnable(){
                    public void run(){           
                        if(mTaskDisplayStyle == 200){
                            mHWViewForTab.loadBitmap(fileFullPath);
                        } else if(mTaskDisplayStyle == 300){
                            mHWView.loadBitmap(fileFullPath);
                        }
                    }
                }, 150);
            }            
        } 
    }   
    

    

    /**
     * The database helper is closed first, then every managed cursor. The current group and
     * category are written under the keys onCreate reads, so the next launch reopens the same
     * selection.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");        
        
        if(mMemoDatabaseHelper != null){
            mMemoDatabaseHelper.close();
        }
        
        destroyManagedCursors();   

        
        SharedPreferences.Editor editor = mPreferences.edit();        
        editor.putLong("Cst.PREFS_NAME_LAST_SELECTED_GROUP", mCurrentGroupId);
        editor.putLong("Cst.PREFS_NAME_CURRENT_CATEGORY", mCurrentCategoryId);
        editor.commit();
        
        super.onDestroy();        
    }
    
    /**
     * Unregisters the receiver that onResume registered and records each group's expanded state.
     * When the group count changed since the last snapshot, the array is reallocated to the new
     * count before it is filled.
     */
    @Override
    public void onPause(){
        super.onPause();        
        Log.d(TAG, "onPause");
        unregisterReceiver(mReceiver);
        
        int oldRowNumber = mGroupState.length;
        int rowNumber = mCurrentListView.getCount();
        if(oldRowNumber != rowNumber){                
            mGroupState = new boolean[rowNumber];                
        }
        for (int i = 0; i < mGroupState.length; i++) {                
            mGroupState[i] = mCurrentListView.isGroupExpanded(i);                
        }
    }

    /**
     * Row adapter for the flat task list of layout 300. The superclass fills the content column,
     * then the flat-list ItemOperateHelper adds the row's icons and actions, so that helper must
     * exist before the list binds rows.
     */
    class TTSAdapter extends SimpleCursorAdapter {

        public static final String TAG = "TTSAdapter";

        public TTSAdapter(Context context, int layout, Cursor c, String[] from,
                int[] to) {
            super(context, layout, c, from, to);
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Log.d(TAG, "bindView");
            super.bindView(view, context, cursor);
            mTTSItemOperateHelper.bindView(view, context, cursor);
        }
    }

	/**
	 * Applies the visual style stored under the style key (1 traditional, 2 flat) and the
	 * title-bar colour to both title bars, the category bar, the toolbar icons and the theme
	 * background. It reads preferences on every call, so it can be rerun after a setting changes.
	 */
	void updateUI() {
		Style style = new Style();
		// Only the text title bar is given the input box, so the box's colours follow the bar; the
		// handwriting toolbar gets none.
		style.updateTbc(mTitleBarLayout, mEtTaskInputbox, mPreferences, true);
		style.updateTbc(mTitleBarLayoutNew, null, mPreferences, false);

		int styleId = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
		if (Build.VERSION.SDK_INT <= 7) {
			mCurrentListView.setGroupIndicator(this.getResources().getDrawable(R.drawable.expander_ic_folde_for_android_2_1));
		} else {
			if (styleId == 2)
				mCurrentListView.setGroupIndicator(this.getResources().getDrawable(R.drawable.expander_ic_folder_flat));
			else
				mCurrentListView.setGroupIndicator(this.getResources().getDrawable(R.drawable.expander_ic_folder));
		}
		mCurrentListView.setGroupIndicator(null);


		if (styleId == 2) {
			mCategoryLayout.setBackgroundResource(R.drawable.control_area_bg3);
			mIv_select_group.setImageResource(R.drawable.ic_select_group_flat);
			mIvConfigCategory.setImageResource(R.drawable.ic_time_board_show_menu_flat);
			mTTSLayoutGroupList.setBackgroundColor(style.getTBC(mPreferences));


			// Title-bar colour index 0 to 7 as stored by showConfigDisplayDialog, defaulting to 3.
			// Index 1 is the white choice there, which takes the dark icon set and a light grey
			// group bar.
			int tbc = mPreferences.getInt("Style.PREFS_NAME_TBC", 3);
			if (tbc == 1) {
				mIv_select_group.setImageResource(R.drawable.ic_select_group_flat_tbc_white);
				mIvMore.setImageResource(R.drawable.ic_more1_tbc_white);
				mIv_add_task.setImageResource(R.drawable.ic_add2_for_tbc_white);
				mIv_reorder_done.setImageResource(R.drawable.ic_edit_done2_for_tbc_white);
				mTTSLayoutGroupList.setBackgroundColor(0xFFCFCFCF);
			} else {
				mIv_select_group.setImageResource(R.drawable.ic_select_group2);
				mIv_reorder_done.setImageResource(R.drawable.ic_edit_done2);
				mIvMore.setImageResource(R.drawable.ic_more1);
				mIv_add_task.setImageResource(R.drawable.ic_add2);
			}
			mIvMore.setVisibility(View.VISIBLE);
		} else {
			mCategoryLayout.setBackgroundResource(R.drawable.control_area_bg2);
			mIv_select_group.setImageResource(R.drawable.ic_select_group);
			mIvConfigCategory.setImageResource(R.drawable.ic_time_board_show_menu);
			mTTSLayoutGroupList.setBackgroundColor(0xFFCFCFCF);

			// The traditional style pins the add and reorder-done buttons to the right edge with a
			// 10 dip right margin converted to pixels; at a display density of 2.0 that is 20 px.
			// Both buttons receive the same layout parameters.
			float widthInDip = 10;
			float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDip, getResources().getDisplayMetrics());

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);

			params.setMargins(0, 0, (int) width, 0);
			mIv_add_task.setLayoutParams(params);
			mIv_reorder_done.setLayoutParams(params);
			// The extra menu button appears only in the flat style.
			mIvMore.setVisibility(View.GONE);

		}



		// The theme decides between a drawable background and a plain colour for the main list
		// layout.
		MemoTheme theme = mThemeHelper.getTheme();
		if (theme.mUseDrawableResource) {
			mMain_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
		} else {
			mMain_layout_for_theme.setBackgroundColor(theme.mBgColor);
		}


		// The tab layout's background follows the theme index separately; an unknown index only
		// logs.
		if (mTheme == 100) {
			mTab_main_layout.setBackgroundColor(0xFFACC2E6);
		} else if (mTheme == 200) {
			mTab_main_layout.setBackgroundColor(0xFFF8F8F8);
		} else if (mTheme == 300) {
			mTab_main_layout.setBackgroundColor(0xFFF7CCE0);
		} else {
			Log.e("MemoActivity", "Error unknown theme");
		}
	}

	/**
	 * Re-reads every preference another screen may have changed, reapplies the UI, rebuilds group
	 * data when the daily or weekly switches or a data recovery require it, replays the saved
	 * expansion, then starts the background refresh and reapplies the display style and dividers.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("MemoActivity", "onResume");

		// Registered for the reorder-mode action and the canvas save events; the receiver compares
		// the save actions against MyView's constants.
		IntentFilter filter = new IntentFilter("MemoActivity.ACTION_SWITCH_TO_REORDER_MODE");
		filter.addAction("IA_FILE_SAVE_FAILED");
		filter.addAction("IA_FILE_SAVED");
		filter.addAction("IA_FILE_NOT_CHANGED");
		filter.addAction("IA_FILE_SAVING_START");
		filter.addAction("IA_KEYBACK_DOWN");

		registerReceiver(mReceiver, filter);
		// Values that other screens can change are reloaded here, not only in onCreate.
		mMemoId = mPreferences.getLong("PREFS_NAME_MEMO_ID", 100L);
		mShowIndex = mPreferences.getBoolean("prefs_name_show_index", false);
		mFirstDayOfWeek = mPreferences.getInt("prefs_name_first_day_of_week", 2);
		mNeedUpdateUIAfterDataRecovery = mPreferences.getBoolean("Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", false);
		mTheme = mThemeHelper.getThemeIndex();

		mShowCategoryBar = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", false);
		mShowTimeTable = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_TIME_TABLE", false);
		mTaskTextSize = mPreferences.getInt("Style.PREFS_NAME_TASK_TEXT_SIZE", 1);
		mGroupTextSize = mPreferences.getInt("Style.PREFS_NAME_GROUP_TEXT_SIZE", 1);
		mGroupTextColor = mPreferences.getInt("Style.PREFS_NAME_GROUP_TEXT_COLOR", 1);
		// The category bar and the full-width time toggle share one space, so showing one hides
		// the other. With the time table off, both time toggles are hidden whatever the category
		// bar does; with bar on and table on, only the small toggle is visible.
		if (mShowCategoryBar == true) {
			mCategoryLayout.setVisibility(View.VISIBLE);
			mLayoutTimeToggleFull.setVisibility(View.GONE);
		} else {
			mCategoryLayout.setVisibility(View.GONE);
			mLayoutTimeToggleFull.setVisibility(View.VISIBLE);
		}
		if (mShowTimeTable == true) {
			mTimeTableToggle2.setVisibility(View.VISIBLE);
		} else {
			mLayoutTimeToggleFull.setVisibility(View.GONE);
			mTimeTableToggle2.setVisibility(View.GONE);
		}
		mStyle = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);

		// The list helper receives the new index, week and theme values before any row is rebound
		// below.
		mItemOperateHelper.updatePreferenceValue(mShowIndex, mFirstDayOfWeek, mTheme);


		updateUI();
		// The group-bar layout is rebuilt here only while visible; doUpdateDisplayStyle rebuilds
		// it when switching to it.
		if (mTTSLayoutGroupOnTop.getVisibility() == View.VISIBLE) {
			updateTTSRebuild();
		}

		boolean allowExpandList = true;
		// The previous daily and weekly flags are kept so a change can be detected after
		// rereading. Those flags change which groups getAllGroups returns, and the change is acted
		// on only while category 102 is shown.
		boolean tmp_show_daily_task = mShowDailyTask;
		boolean tmp_show_everyweek_task = mShowEveryweekTask;
		mShowEveryweekTask = mPreferences.getBoolean("prefs_name_show_everyweek_task", true);
		mShowDailyTask = mPreferences.getBoolean("MmemoActivity.prefs_name_show_daily_task", false);
		if (mCurrentCategoryId == 102L) {
			if ((tmp_show_everyweek_task != mShowEveryweekTask) ||
					(tmp_show_daily_task != mShowDailyTask)) {
				mCurrentGroupCursor = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
				this.startManagingCursor(mCurrentGroupCursor);
				// A new adapter over the new cursor; the old cursor stays open in mManagedCursors
				// until onDestroy.
				mCurrentAdapter = new MyExpandableListAdapter(
						mCurrentGroupCursor, this,
						R.layout.memo_listview_parent_layout,
						R.layout.memo_listview_child_layout,
						new String[]{"group_name"},
						new int[]{R.id.tv_group_name},
						new String[]{"content"},
						new int[]{R.id.content}
				);
				mCurrentListView.setAdapter(mCurrentAdapter);
				/* begin update data*/
				if (mNeedUpdateUIAfterDataRecovery == true) {
					// A pending recovery is folded into this rebuild: the selection returns to the
					// default group and category, and the flag is cleared and persisted so the
					// recovery block further down does not rebuild again.
					mCurrentGroupId = 100L;
					mCurrentCategoryId = 102L;
				}
				buildCategoryList();
				updateTab();
				mNeedUpdateUIAfterDataRecovery = false; // reset
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", false);
				editor.commit();
				// A freshly set adapter starts with every group collapsed and the snapshot
				// positions may no longer match, so the replay below is skipped.
				allowExpandList = false;
			}
		}

		// Recovery path: the flag is cleared in memory and in preferences first, so later resumes
		// skip this rebuild.
		if (mNeedUpdateUIAfterDataRecovery == true) {
			Log.d("MemoActivity", "onResume mNeedUpdateUIAfterDataRecovery");
			mNeedUpdateUIAfterDataRecovery = false; // reset
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", false);
			editor.commit();
			/* begin update data*/
			mCurrentGroupId = 100L;
			mCurrentCategoryId = 102L;
			// Group order is initialised for the default category before its groups are read.
			mMemoDatabaseHelper.initGroupOrderIfNeedBe(mCurrentCategoryId);
			mCurrentGroupCursor = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
			this.startManagingCursor(mCurrentGroupCursor);
			mCurrentAdapter = new MyExpandableListAdapter(
					mCurrentGroupCursor, this,
					R.layout.memo_listview_parent_layout,
					R.layout.memo_listview_child_layout,
					new String[]{"group_name"},
					new int[]{R.id.tv_group_name},
					new String[]{"content"},
					new int[]{R.id.content}
			);
			mCurrentListView.setAdapter(mCurrentAdapter);
			buildCategoryList();
			updateTab();
			allowExpandList = false;
		}

		// Replays the expansion snapshot from onPause, or the start-up choice from onCreate, one
		// position at a time.
		if (allowExpandList == true) {
			Log.d("MemoActivity", "allowExpandList");
			for (int i = 0; i < mGroupState.length; i++) {
				if (mGroupState[i] == true) {
					mCurrentListView.expandGroup(i);
				}
			}
		}
		// updateData returns at once, and its worker thread posts the refresh message when done.
		// The display style is applied on every resume, so a layout chosen elsewhere takes effect
		// here.
		updateData();
		this.doUpdateDisplayStyle();
		updateDivider();
	}

	/**
	 * Makes the group divider transparent and picks the child divider from the stored style 1 to
	 * 4, any other value giving a faint default. Styles 1 and 4 turn transparent in the
	 * expandable-list layout, and style 4 there also gets zero height, so style 4 with layout 100
	 * shows no divider.
	 */
	public void updateDivider() {
		int dividerStyle = mPreferences.getInt("Cst.PREFS_NAME_DIVIDER_STYLE", 1);
		mCurrentListView.setDivider(new ColorDrawable(0x0000000));
		if (dividerStyle == 1) {
			mCurrentListView.setChildDivider(new ColorDrawable(0xAAEBEBEB));
			mCurrentListView.setDividerHeight(1);
			if (mTaskDisplayStyle == 100) {
				mCurrentListView.setChildDivider(new ColorDrawable(0x00000000));
				mCurrentListView.setDividerHeight(1);
			}
		} else if (dividerStyle == 2) {
			mCurrentListView.setChildDivider(new ColorDrawable(0x22000000));
			mCurrentListView.setDividerHeight(1);
		} else if (dividerStyle == 3) {
			mCurrentListView.setChildDivider(new ColorDrawable(0x55000000));
			mCurrentListView.setDividerHeight(1);
		} else if (dividerStyle == 4) {
			mCurrentListView.setChildDivider(new ColorDrawable(0x00000000));
			mCurrentListView.setDividerHeight(1);
			if (mTaskDisplayStyle == 100) {
				mCurrentListView.setChildDivider(new ColorDrawable(0x00000000));
				mCurrentListView.setDividerHeight(0);
			}
		}else {
			mCurrentListView.setChildDivider(new ColorDrawable(0x11000000));
			mCurrentListView.setDividerHeight(1);
		}
	}

	/**
	 * Runs the daily and weekly item updates on a new thread, then posts
	 * HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA so the handler refreshes the list on the
	 * UI thread, and broadcasts so open tab pages reload their tasks.
	 */
	public void updateData() {
		Thread t = new Thread() {

			public void run() {
				mMemoDatabaseHelper.updateEverydayItems(MemoActivity.this);
				mMemoDatabaseHelper.updateEveryweekItems(mFirstDayOfWeek, MemoActivity.this);
				Message msg = new Message();
				// arg1 tells mHandler that the background update finished.
				msg.arg1 = HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA;
				mHandler.sendMessage(msg);
				Intent intent = new Intent(
						"MemoManagerSubViewNew.INTENT_ACTION_NEW_TASK_ADDED");
				sendBroadcast(intent);
			}
		};
		t.start();
	}

	/**
	 * Rebuilds the tab host from mCurrentGroupCursor. The current group id is saved first because
	 * the tab-change listener from the previous buildTab is still attached and can overwrite it
	 * while tabs are reset, cleared and re-added; it is restored before switchTabToCurrentGroup
	 * selects the matching tab.
	 */
	void updateTab() {
		long lastGroupId = mCurrentGroupId;
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		buildTab();
		mCurrentGroupId = lastGroupId;
		switchTabToCurrentGroup(-1);
	}

	/**
	 * Adds one tab per row of the group cursor, each hosting a MemoManagerSubViewNew page for that
	 * group id; an empty cursor adds none. The tab widget is made vertical and the change listener
	 * is replaced on every call.
	 */
	void buildTab() {
		// create all the tabs here
		int mGroupIdColumn = mCurrentGroupCursor.getColumnIndex("group_id");
		int mGroupNameColumn = mCurrentGroupCursor.getColumnIndex("group_name");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int tabWidth;
		if (mCurrentGroupCursor.moveToFirst()) {
			do {
				long tmpGroupId = mCurrentGroupCursor.getLong(mGroupIdColumn);
				String tmpGroupName = mCurrentGroupCursor.getString(mGroupNameColumn);

				Intent intent = new Intent(this, MemoManagerSubViewNew.class);
				intent.putExtra("extra_data_group_id", tmpGroupId);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LayoutInflater factory = LayoutInflater.from(this);
				View tabIndicator = factory.inflate(R.layout.my_tab_indicator_new, mTabHost.getTabWidget(), false);
				TextView tv = (TextView) tabIndicator.findViewById(R.id.tv_tab);

				tv.setText(MemoGroupNameFormator.format(tmpGroupName));
				// Each label is 1/4.5 of the screen width, so a 1080 px screen gives 240 px, with
				// a fixed 80 px height and at most two lines of text.
				tabWidth = (int) (screenWidth / 4.5);
				tv.setWidth(tabWidth);
				tv.setHeight(80);
				tv.setMaxLines(2);
				// Final copies capture this row's id and name, since the cursor has moved on by
				// the time a long press happens.
				final long group_id_for_longclick = tmpGroupId;
				final String tmpGroupName2 = tmpGroupName;
				tabIndicator.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						showGroupLongClickMenu(group_id_for_longclick, tmpGroupName2);
						return true;
					}


				});
				// The tab tag is the group id as text; onTabChanged parses it back with
				// Long.valueOf, so tags must stay numeric.
				TabHost.TabSpec spec = mTabHost.newTabSpec("" + tmpGroupId).setIndicator(tabIndicator).setContent(intent);

				if (spec != null) {
					mTabHost.addTab(spec);
				} else {
					Log.d("MemoActivity", "Error null spec");
				}

			} while (mCurrentGroupCursor.moveToNext());
		}

		mTabWidget = mTabHost.getTabWidget();
		mTabWidget.setOrientation(LinearLayout.VERTICAL);// make it vertical

		// On each tab change the previous group is remembered, the selection and input hint follow
		// the new tab, and the handwriting canvas is saved and swapped as needed.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				mLastGroupId = mCurrentGroupId;
				mCurrentGroupId = Long.valueOf(tabId);
				String groupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", mCurrentGroupId);
				mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(groupName));
				Log.d("MemoActivity", "[onTabChanged] mCurrentGroupId: " + mCurrentGroupId);
				Log.d("MemoActivity", "[onTabChanged] groupName: " + groupName);

				updateHWViewForTab();
			}

		});
	}

	/**
	 * Handles the tab layout's canvas after a tab change. The group being left is saved first,
	 * while the canvas still holds it, before setGroupId and loadBitmap switch the single shared
	 * canvas to the new group.
	 */
	private void updateHWViewForTab() {
		if (mMemoDatabaseHelper.isHandwriteGroup(mLastGroupId)) {
			mHWViewForTab.saveBitmapToSdcard2();
		}
		if (mMemoDatabaseHelper.isHandwriteGroup(mCurrentGroupId)) {
			// A handwriting group hides the tab page and the flat list and shows the canvas, with
			// the drawing toolbar in place of the text title bar; a text group reverses all four.
			mTabHost.getTabContentView().setVisibility(View.GONE);
			mTTSTaskList.setVisibility(View.GONE);
			mHWViewForTab.setGroupId(mCurrentGroupId);
			mHWViewForTab.setVisibility(View.VISIBLE);

			mHWViewForTab.loadBitmap();
			mHWViewForTab.invalidate();


			mTitleBarLayoutNew.setVisibility(View.VISIBLE);
			mTitleBarLayout.setVisibility(View.GONE);
		} else {
			mTabHost.getTabContentView().setVisibility(View.VISIBLE);
			mTTSTaskList.setVisibility(View.VISIBLE);
			mHWViewForTab.setVisibility(View.GONE);
			mTitleBarLayoutNew.setVisibility(View.GONE);
			mTitleBarLayout.setVisibility(View.VISIBLE);
		}
		// STATUS_PEN selects the pen; any other value selects the eraser.
		if (mStatus == STATUS_PEN) {
			mHWViewForTab.usePen();
		} else {
			mHWViewForTab.useEraser();
		}
	}


	/**
	 * Update modes of the time board: SHOW_ALL is configuration mode with every row and its
	 * selection icon, SHOW_NEED_TO_SHOW shows only the rows switched on, and UPDATE_NUMBER_ONLY
	 * refreshes values without touching visibility.
	 */
	enum TBUpdateEnum {
		SHOW_ALL, SHOW_NEED_TO_SHOW, UPDATE_NUMBER_ONLY,
	}

	/**
	 * Numbers and the first-day radio buttons are refreshed in every mode before the early return;
	 * the visibility preferences are read only for the other two modes.
	 */
	void updateTimeBoard(TBUpdateEnum type) {
		mTvTimeSecHour.setText(""
				+ MemoCalendarHelper.getSecondLeftThisHour());
		mTvTimeMinDay.setText("" + MemoCalendarHelper.getMinLeftToday());
		mTvTimeHourDay.setText("" + MemoCalendarHelper.getHourLeftToday());
		// Hours left this week depend on the first day of the week shown in the radio buttons
		// below.
		mTvTimeHourWeek.setText("" + MemoCalendarHelper.getHourLeftThisWeek(mFirstDayOfWeek));
		mTvTimeHourMonth.setText("" + MemoCalendarHelper.getHourLeftThisMonth());
		mTvTimeHourYear.setText("" + MemoCalendarHelper.getHourLeftThisYear());
		mTvTimeDayMonth.setText("" + MemoCalendarHelper.getDayLeftThisMonth());
		mTvTimeDaySeason.setText("" + MemoCalendarHelper.getDayLeftThisSeason());
		mTvTimeDayYear.setText("" + MemoCalendarHelper.getDayLeftThisYear());
		mTvTimeWeekSeason.setText("" + MemoCalendarHelper.getWeekLeftThisSeason());
		mTvTimeWeekYear.setText("" + MemoCalendarHelper.getWeekLeftThisYear());

		// Only Monday and Sunday are mirrored into the radio buttons; any other stored day leaves
		// them as they are.
		if (mFirstDayOfWeek == Calendar.MONDAY) {
			Log.d("MemoActivity", "MONDAY");
			mRdbtn_monday.setChecked(true);
			mRdbtn_sunday.setChecked(false);
		} else if (mFirstDayOfWeek == Calendar.SUNDAY) {
			Log.d("MemoActivity", "SUNDAY");
			mRdbtn_monday.setChecked(false);
			mRdbtn_sunday.setChecked(true);
		}

		if (type == TBUpdateEnum.UPDATE_NUMBER_ONLY) {
			return;
		}
		
		// update the visibility
		boolean show_sec_hour = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_SEC_HOUR", true);
		// Each default read here must equal the default used by that row's toggle in onCreate, or
		// a row and its icon disagree until the first toggle; both places use true for seconds per
		// hour and false for minutes per day.
		boolean show_min_day = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_MIN_DAY", false);
		boolean show_hour_day = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_HOUR_DAY", true);
		boolean show_hour_week = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_HOUR_WEEK", true);
		boolean show_hour_month = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_HOUR_MONTH", false);
		boolean show_hour_year = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_HOUR_YEAR", false);
		boolean show_day_month = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_DAY_MONTH", false);
		boolean show_day_season = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_DAY_SEASON", false);
		boolean show_day_year = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_DAY_YEAR", true);
		boolean show_week_season = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_WEEK_SEASON", false);
		boolean show_week_year = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_WEEK_YEAR", false);

		// Configuration mode shows every row, the first-day selector and the selection icons, each
		// icon reflecting its row's preference.
		if (type == TBUpdateEnum.SHOW_ALL) {
			mIvTimeSecHour.setVisibility(View.VISIBLE);
			mIvTimeMinDay.setVisibility(View.VISIBLE);
			mIvTimeHourDay.setVisibility(View.VISIBLE);
			mIvTimeHourWeek.setVisibility(View.VISIBLE);
			mIvTimeHourMonth.setVisibility(View.VISIBLE);
			mIvTimeHourYear.setVisibility(View.VISIBLE);
			mIvTimeDayMonth.setVisibility(View.VISIBLE);
			mIvTimeDaySeason.setVisibility(View.VISIBLE);
			mIvTimeDayYear.setVisibility(View.VISIBLE);
			mIvTimeWeekSeason.setVisibility(View.VISIBLE);
			mIvTimeWeekYear.setVisibility(View.VISIBLE);
			mLayoutTimeSecHour.setVisibility(View.VISIBLE);
			mLayoutTimeMinDay.setVisibility(View.VISIBLE);
			mLayoutTimeHourDay.setVisibility(View.VISIBLE);
			mLayoutTimeHourWeek.setVisibility(View.VISIBLE);
			mLayoutTimeHourMonth.setVisibility(View.VISIBLE);
			mLayoutTimeHourYear.setVisibility(View.VISIBLE);
			mLayoutTimeDayMonth.setVisibility(View.VISIBLE);
			mLayoutTimeDaySeason.setVisibility(View.VISIBLE);
			mLayoutTimeDayYear.setVisibility(View.VISIBLE);
			mLayoutTimeWeekSeason.setVisibility(View.VISIBLE);
			mLayoutTimeWeekYear.setVisibility(View.VISIBLE);
			mLayoutSetFirstDayOfWeek.setVisibility(View.VISIBLE);

			mIvTimeSecHour
					.setImageResource(show_sec_hour ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeMinDay
					.setImageResource(show_min_day ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeHourDay
					.setImageResource(show_hour_day ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeHourWeek
					.setImageResource(show_hour_week ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeHourMonth
					.setImageResource(show_hour_month ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeHourYear
					.setImageResource(show_hour_year ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeDayMonth
					.setImageResource(show_day_month ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeDaySeason
					.setImageResource(show_day_season ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeDayYear
					.setImageResource(show_day_year ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeWeekSeason
					.setImageResource(show_week_season ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeWeekYear
					.setImageResource(show_week_year ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
		} else {
			// Normal mode shows only the rows switched on and hides the selector and every icon.
			mLayoutTimeSecHour.setVisibility(show_sec_hour ? View.VISIBLE
					: View.GONE);
			mLayoutTimeMinDay.setVisibility(show_min_day ? View.VISIBLE
					: View.GONE);
			mLayoutTimeHourDay.setVisibility(show_hour_day ? View.VISIBLE
					: View.GONE);
			mLayoutTimeHourWeek.setVisibility(show_hour_week ? View.VISIBLE
					: View.GONE);
			mLayoutTimeHourMonth.setVisibility(show_hour_month ? View.VISIBLE
					: View.GONE);
			mLayoutTimeHourYear.setVisibility(show_hour_year ? View.VISIBLE
					: View.GONE);
			mLayoutTimeDayMonth.setVisibility(show_day_month ? View.VISIBLE
					: View.GONE);
			mLayoutTimeDaySeason.setVisibility(show_day_season ? View.VISIBLE
					: View.GONE);
			mLayoutTimeDayYear.setVisibility(show_day_year ? View.VISIBLE
					: View.GONE);
			mLayoutTimeWeekSeason.setVisibility(show_week_season ? View.VISIBLE
					: View.GONE);
			mLayoutTimeWeekYear.setVisibility(show_week_year ? View.VISIBLE
					: View.GONE);
			mLayoutSetFirstDayOfWeek.setVisibility(View.GONE);

			mIvTimeSecHour.setVisibility(View.GONE);
			mIvTimeMinDay.setVisibility(View.GONE);
			mIvTimeHourDay.setVisibility(View.GONE);
			mIvTimeHourWeek.setVisibility(View.GONE);
			mIvTimeHourMonth.setVisibility(View.GONE);
			mIvTimeHourYear.setVisibility(View.GONE);
			mIvTimeDayMonth.setVisibility(View.GONE);
			mIvTimeDaySeason.setVisibility(View.GONE);
			mIvTimeDayYear.setVisibility(View.GONE);
			mIvTimeWeekSeason.setVisibility(View.GONE);
			mIvTimeWeekYear.setVisibility(View.GONE);
		}

		// season rows are always hidden
		mLayoutTimeDaySeason.setVisibility(View.GONE);
		mLayoutTimeWeekSeason.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the category bar as one TextView per category with the selected one highlighted;
	 * when the name and id lists differ in length the old bar is kept. A tap selects the category,
	 * redraws the bar, persists the choice and posts HANDLER_MSG_UPDATE_SELECTED_CATEGORY so the
	 * handler reloads that category's groups.
	 */
	void buildCategoryList() {
		final ArrayList<String> name_list = mMemoDatabaseHelper
				.getAllCagetoryNameList();
		final ArrayList<Long> id_list = mMemoDatabaseHelper
				.getAllCagetoryIdList();
		if (name_list.size() == id_list.size()) {
			mCategoryList.removeAllViews();
			for (int i = 0, len = name_list.size(); i < len; i++) {
				// Captured per row so that each click listener selects its own category.
				final long id = id_list.get(i);
				final TextView tv = new TextView(this);
				tv.setTextAppearance(this, R.style.textview_category_list_style);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				tv.setLayoutParams(lp);
				tv.setPadding(10, 10, 10, 10);
				tv.setText(name_list.get(i));
				if (mCurrentCategoryId == id) {
					tv.setBackgroundResource(R.drawable.cl_selected);
				} else {
					tv.setBackgroundResource(R.drawable.cl_unselected);
				}
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrentCategoryId = id;
						buildCategoryList();
						{
							// A new Message is built for every click and handed to mHandler with
							// arg1 set to HANDLER_MSG_UPDATE_SELECTED_CATEGORY.
							Message msg = new Message();
							msg.arg1 = HANDLER_MSG_UPDATE_SELECTED_CATEGORY;
							mHandler.sendMessage(msg);
						}
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putLong("Cst.PREFS_NAME_CURRENT_CATEGORY", mCurrentCategoryId);
						editor.commit();
					}

				});
				mCategoryList.addView(tv);
			}
		}
	}

	/**
	 * Start-up order matters: preferences are opened before the theme helper and the first-launch
	 * defaults, the database helper before any group name is read, views before their listeners,
	 * and mTabHost before updateTab. The widget launch check runs before the group cursor is
	 * built, so the cursor already covers the widget's category.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);                  
        Log.d("MemoActivity", "onCreate");                

        setContentView(R.layout.memo_main_layout);
                
        mIMEmanager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    
        mPreferences = getSharedPreferences("MemoActivity", MODE_PRIVATE);            
        mThemeHelper = new MemoThemeHelper(mPreferences);

        // -1 comes back only when the memo id has never been stored, which is taken as the first
        // launch.
        mMemoId = mPreferences.getLong("PREFS_NAME_MEMO_ID", -1);
        /* Dealing with the very first launch, init default data */
        Editor ed = mPreferences.edit();        
        // First launch only: seeds the memo and group counters, display flags, Monday as first
        // day, theme 100, widget group 100, the install time with its checksum, and layout 300 as
        // the display style.
        if (-1 == mMemoId) { 
             // Init memo id
             ed.putLong("PREFS_NAME_MEMO_ID", 100L);
             // Init group id
             ed.putLong("prefs_name_memo_group_id", 200L);
             // Init show index
             ed.putBoolean("prefs_name_show_index", false);
             // 无分组时，完成事件排到最底端
             ed.putBoolean("prefs_name_show_done_at_list_bottom", true);
             // 今日事今日毕显示
             ed.putBoolean("MmemoActivity.prefs_name_show_daily_task", false);
             // 显示每周工作
             ed.putBoolean("prefs_name_show_everyweek_task", false);
             // Show underline when show done item
             ed.putBoolean("prefs_name_show_underline_when_edit", true);
             // Expend all groups when launch
             ed.putBoolean("prefs_name_expand_all_groups_at_start", true);
             // First day of week
             ed.putInt("prefs_name_first_day_of_week", Calendar.MONDAY);
             // Application theme
             ed.putInt("prefs_name_theme", 100);
             // Current group id from widget
             ed.putLong("prefs_name_widget_current_group_id", 100L);
             // Status icon position in task list
             ed.putInt("Cst.PREFS_NAME_STATUS_ICON_POSITION", 2);
             // 任务菜单显示模式
             ed.putInt("Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE", 1);
             // 显示提醒时间
             ed.putBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME", true);
             //  记录本app安装时间
             long timeInstall = System.currentTimeMillis();
             // The install time is stored with a checksum derived from it; later launches
             // recompute the checksum and treat a mismatch like an expired ad-free period.
             ed.putLong("Cst.PREFS_NAME_INSTALL_TIME", timeInstall);
             ed.putString("Cst.PREFS_NAME_INSTALL_TIME_CHECKSUM", 
                          SHA1Helper.getHash(SHA1Helper.encrypt(String.valueOf(timeInstall))));
             
             // 显示时间表
             ed.putBoolean("Cst.PREFS_NAME_SHOW_TIME_TABLE", false);
             
             // 主题
             ed.putInt("Style.PREFS_NAME_STYLE", 2);
             
             // 任务展现方式
             ed.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 300);
             
             ed.commit();
        }

        // 主题
        ed.putInt("Style.PREFS_NAME_STYLE", 2);
        // This runs on every launch, so the stored style is 2 after start-up whatever was saved
        // before; the style chooser in showConfigDisplayDialog is hidden.
        ed.commit();        
                 
        long timeInstall = mPreferences.getLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
        // A zero install time means it was never written or was reset after expiry or a checksum
        // mismatch, and ads are switched on.
        if (timeInstall == 0) {
             Log.d("MemoActivity", "Bad install time. Do show ads");
             ed.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
             ed.commit();             
        } else {
        	
             String cs = SHA1Helper.getHash(SHA1Helper.encrypt(String.valueOf(timeInstall)));
             String csSaved = mPreferences.getString("Cst.PREFS_NAME_INSTALL_TIME_CHECKSUM", "");
             
             if (cs.equals(csSaved)) {
                 
                 long timeNow = System.currentTimeMillis();
                 // The ad-free window holds while now lies between the install time and the
                 // install time plus the free duration. Days left are the remaining time divided
                 // by one day with truncation, plus one to count a partial day, so 2.5 days
                 // remaining logs 3.
                 if ((timeNow <= timeInstall + Cst.FREE_DURATION) && (timeNow >= timeInstall))  {                  
                     long days = ((timeInstall + Cst.FREE_DURATION) - timeNow) / MemoCalendarHelper.mDayInMillis;
                     days += 1;
                     Log.d("MemoActivity", "Still [" + days + "] days ads free.");
                     
                     ed.putBoolean("Cst.PREFS_NAME_SHOW_ADS", false);
                     ed.commit();
                     
                 } else {
                     // Outside the window, including a clock set before the install time, ads are
                     // switched on and the install time is reset to 0, so later launches take the
                     // zero branch directly.
                     Log.d("MemoActivity", "Ads free time expired or wired installTime. Do show ads.");
                     ed.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
                     ed.putLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
                     ed.commit();
                 }
             } else {
            	 // check sum fail. do as above.
            	 Log.d("MemoActivity", "Checksum error. Do show ads.");
                 // A checksum mismatch is handled the same way and also resets the install time to
                 // 0.
                 ed.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
                 ed.putLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
                 ed.commit();
             }
        }    
             
        // The handler and database helper are created before the helpers and worker threads that
        // use them.
        mHandler = new MyHandler();
        mMemoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(MemoActivity.this);
        // Init the group name
        mDailyGroupName = mMemoDatabaseHelper.getGroupNameByGID(2L);
        // Group 2 above is read as the daily group and group 1 here as the weekly group; both
        // names appear in the hints of the reorder, delete and rename dialogs.
        mWeeklyGroupName = mMemoDatabaseHelper.getGroupNameByGID(1L);

        mIv_select_group = (ImageView) findViewById(R.id.iv_select_group);
        mIv_add_task = (ImageView) findViewById(R.id.iv_add_task); 
        mIv_reorder_done = (ImageView) findViewById(R.id.iv_reorder_done);
        
        mIv_select_group.setOnClickListener(this);        
        mIv_add_task.setOnClickListener(this);
        mIv_reorder_done.setOnClickListener(this); 
        // The reorder-done button stays hidden until the receiver gets
        // ACTION_SWITCH_TO_REORDER_MODE.
        mIv_reorder_done.setVisibility(View.GONE);
             
        mIvMore = (ImageView)findViewById(R.id.iv_more1);
        // This menu button and the one in the drawing toolbar both open the options menu.
        mIvMore.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}});

        mIvSetPen = (ImageView) findViewById(R.id.iv_set_pen);
        mIvSetEraser = (ImageView) findViewById(R.id.iv_set_eraser);
        mTvSetPenSize = (TextView) findViewById(R.id.iv_set_pen_size);
        mTvSetEraserSize = (TextView) findViewById(R.id.iv_set_eraser_size);
        mIvSetColor = (ImageView) findViewById(R.id.iv_set_color);
        mIvMoreHW = (ImageView) findViewById(R.id.iv_more);
        mIvShare = (ImageView) findViewById(R.id.iv_share);
        mIvSave = (ImageView) findViewById(R.id.iv_save);
        mIvImportBitmap = (ImageView) findViewById(R.id.iv_import_bitmap);
        
        //默认为画笔状态
        mIvSetPen.setImageResource(R.drawable.ic_pen_select);
        
        mIvMoreHW.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}});

        mIvSetPen.setOnClickListener(this);
        mIvSetEraser.setOnClickListener(this);
        mTvSetPenSize.setOnClickListener(this);
        mTvSetEraserSize.setOnClickListener(this);
        mIvSetColor.setOnClickListener(this);
        
        mIvShare.setOnClickListener(this);
        mIvSave.setOnClickListener(this);
        mIvImportBitmap.setOnClickListener(this);
        
      
        // The stored pen width, eraser width and pen colour, defaulting to 2, 45 and black, are
        // given to both canvases so that either layout draws with the same settings.
        mPenWidth = mPreferences.getInt("Cst.PREFS_NAME_PEN_WIDTH", 2);
        mEraserWidth = mPreferences.getInt("Cst.PREFS_NAME_ERASER_WIDTH", 45);
        mPenColor = mPreferences.getInt("Cst.PREFS_NAME_PEN_COLOR", Color.BLACK);

        mTvSetPenSize.setText(new StringBuilder().append(mPenWidth).toString());
        mTvSetEraserSize.setText(new StringBuilder().append(mEraserWidth).toString());
        
        mHWView = (MyView) findViewById(R.id.hwview);
        
        mHWView.setPenColor(mPenColor);
        Log.d("MemoActivity", "-----------mPenWidth------- " + mPenWidth);
        mHWView.setPenWidth(mPenWidth);
        mHWView.setEraserWidth(mEraserWidth);
        mHWView.initView();


        mHWViewForTab = (MyView) findViewById(R.id.hwview2);
        mHWViewForTab.setPenColor(mPenColor);
        Log.d("MemoActivity", "-----------mPenWidth------- " + mPenWidth);
        mHWViewForTab.setPenWidth(mPenWidth);
        mHWViewForTab.setEraserWidth(mEraserWidth);
        mHWViewForTab.initView();    
                        
        mTitleBarLayout = (LinearLayout) findViewById(R.id.layout_title_bar);
        mTitleBarLayoutNew = (LinearLayout) findViewById(R.id.layout_title_bar_new);
        
        // Selection saved by onDestroy; the defaults select group 100 in category 102.
        mCurrentGroupId = mPreferences.getLong("Cst.PREFS_NAME_LAST_SELECTED_GROUP", 100L);
        mCurrentCategoryId = mPreferences.getLong("Cst.PREFS_NAME_CURRENT_CATEGORY", 102L);
        
        mEtTaskInputbox = (EditText) findViewById(R.id.et_task_inputbox);
        String name = mMemoDatabaseHelper.getGroupName("memo_group_table_name", mCurrentGroupId);
        mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(name));

        mMemoAlarmManager = new MemoAlarmManager(MemoActivity.this);
        
    	mUtility = new Utility();

        // Handle the launch from a widget
        Intent it = getIntent();        
        // A widget launch reads the widget's current group from preferences, and the handler opens
        // that group after the first data refresh.
        if (it != null) {
             String action = it.getAction();        
             if ((action != null) && action.equals("com.tortarex.memopro.widget.WidgetCommon.action_jump_to_main_activity"))
             {
                  // Consumed once by the handler when the first data refresh finishes.
                  mEnterFromWidget = true;
                  long widgetSendGroupId = 100L;
                  widgetSendGroupId = mPreferences.getLong("prefs_name_widget_current_group_id", widgetSendGroupId);
                  Log.d("MemoActivity", "widgetSendGroupId : " + widgetSendGroupId);                  

                  // Group id 3 from the widget is mapped back to the default group
                  if (widgetSendGroupId == 3L) {
                      widgetSendGroupId = 100L;
                      mCurrentCategoryId = 102L;
                  }
                  // Open the group the widget sent
                  mShowWidgetGroupId = widgetSendGroupId;
                  
                  // The category is taken from the widget's group, so the group list built below
                  // contains it.
                  mCurrentCategoryId = mMemoDatabaseHelper.getCategoryIdByGroupId(mShowWidgetGroupId);
             }            
        }

        // Preference mirrors are read after the widget check. The theme here comes straight from
        // preferences, while onResume reads it through the theme helper.
        mMemoId = mPreferences.getLong("PREFS_NAME_MEMO_ID", 100L);
        mShowIndex = mPreferences.getBoolean("prefs_name_show_index", false);
        mFirstDayOfWeek = mPreferences.getInt("prefs_name_first_day_of_week", Calendar.MONDAY);
        mShowEveryweekTask = mPreferences.getBoolean("prefs_name_show_everyweek_task", true);
        mShowDailyTask = mPreferences.getBoolean("MmemoActivity.prefs_name_show_daily_task", false);     
        mExpandAllGroupsAtStart = mPreferences.getBoolean("prefs_name_expand_all_groups_at_start", true);
        mTheme = mPreferences.getInt("prefs_name_theme", 100);
        mMain_layout_for_theme = (RelativeLayout) findViewById(R.id.main_layout_for_theme);
        
        mCategoryList = (LinearLayout) findViewById(R.id.category_list);
        mCategoryLayout = (LinearLayout) findViewById(R.id.category_layout);
        mIvConfigCategory = (ImageView) findViewById(R.id.iv_config_category);      
        
        // Needs mCategoryList, found just above, and uses the category possibly changed by the
        // widget launch.
        buildCategoryList();        
        mIvConfigCategory.setOnClickListener(this);
        
        // 时间表
        mLayoutTimeToggle = (LinearLayout) findViewById(R.id.layout_time_toggle);
        mLayoutTime = (LinearLayout) findViewById(R.id.layout_time);
        // The time board starts hidden; the time toggles in onClick open it.
        mLayoutTime.setVisibility(View.GONE);
        
        mLayoutTimeToggleFull = (FrameLayout) findViewById(R.id.layout_time_toggle_full);
        
        mTvTimeSecHour = (TextView) findViewById(R.id.tv_time_sec_hour);
        mTvTimeMinDay = (TextView) findViewById(R.id.tv_time_min_day);
        mTvTimeHourDay = (TextView) findViewById(R.id.tv_time_hour_day);
        mTvTimeHourWeek = (TextView) findViewById(R.id.tv_time_hour_week);
        mTvTimeHourMonth = (TextView) findViewById(R.id.tv_time_hour_month);
        mTvTimeHourYear = (TextView) findViewById(R.id.tv_time_hour_year);
        mTvTimeDayMonth = (TextView) findViewById(R.id.tv_time_day_month);
        mTvTimeDaySeason = (TextView) findViewById(R.id.tv_time_day_season);
        mTvTimeDayYear = (TextView) findViewById(R.id.tv_time_day_year);
        mTvTimeWeekSeason = (TextView) findViewById(R.id.tv_time_week_season);
        mTvTimeWeekYear = (TextView) findViewById(R.id.tv_time_week_year);
        
        mLayoutTimeSecHour = (LinearLayout) findViewById(R.id.layout_time_sec_hour);
        mLayoutTimeMinDay = (LinearLayout) findViewById(R.id.layout_time_min_day);
        mLayoutTimeHourDay = (LinearLayout) findViewById(R.id.layout_time_hour_day);
        mLayoutTimeHourWeek = (LinearLayout) findViewById(R.id.layout_time_hour_week);
        mLayoutTimeHourMonth = (LinearLayout) findViewById(R.id.layout_time_hour_month);
        mLayoutTimeHourYear = (LinearLayout) findViewById(R.id.layout_time_hour_year);
        mLayoutTimeDayMonth = (LinearLayout) findViewById(R.id.layout_time_day_month);
        mLayoutTimeDaySeason = (LinearLayout) findViewById(R.id.layout_time_day_season);
        mLayoutTimeDayYear = (LinearLayout) findViewById(R.id.layout_time_day_year);
        mLayoutTimeWeekSeason = (LinearLayout) findViewById(R.id.layout_time_week_season);
        mLayoutTimeWeekYear = (LinearLayout) findViewById(R.id.layout_time_week_year);
    
        mLayoutSetFirstDayOfWeek = (LinearLayout) findViewById(R.id.layout_set_first_day);
        mRadioGroup = (RadioGroup)findViewById(R.id.rg_set_the_first_day_of_week);
        mRadioGroup.setOnCheckedChangeListener(this);
        mRdbtn_monday = (RadioButton)findViewById(R.id.radio_monday);
        mRdbtn_sunday = (RadioButton)findViewById(R.id.radio_sunday);                                      
        
        mIvTimeSecHour = (ImageView) findViewById(R.id.iv_selected_sec_hour);
        mIvTimeMinDay = (ImageView) findViewById(R.id.iv_selected_min_day);
        mIvTimeHourDay = (ImageView) findViewById(R.id.iv_selected_hour_day);
        mIvTimeHourWeek = (ImageView) findViewById(R.id.iv_selected_hour_week);
        mIvTimeHourMonth = (ImageView) findViewById(R.id.iv_selected_hour_month);
        mIvTimeHourYear = (ImageView) findViewById(R.id.iv_selected_hour_year);
        mIvTimeDayMonth = (ImageView) findViewById(R.id.iv_selected_day_month);
        mIvTimeDaySeason = (ImageView) findViewById(R.id.iv_selected_day_season);
        mIvTimeDayYear = (ImageView) findViewById(R.id.iv_selected_day_year);
        mIvTimeWeekSeason = (ImageView) findViewById(R.id.iv_selected_week_season);
        mIvTimeWeekYear = (ImageView) findViewById(R.id.iv_selected_week_year);
        
        // Each board row has a toggle that flips its preference and changes the icon only; row
        // visibility changes when configuration mode ends and SHOW_NEED_TO_SHOW runs.
        mIvTimeSecHour.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {   
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_SEC_HOUR", true);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_SEC_HOUR", !value);
                ed.commit();
                mIvTimeSecHour.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });
        
        // Minutes-left-today row, off by default.
        mIvTimeMinDay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {  
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_MIN_DAY", false);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_MIN_DAY", !value);
                ed.commit();
                mIvTimeMinDay.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });
        
        // Hours-left-today row, on by default.
        mIvTimeHourDay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_HOUR_DAY", true);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_HOUR_DAY", !value);
                ed.commit();
                mIvTimeHourDay.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });
        
        // Hours-left-this-week row, on by default.
        mIvTimeHourWeek.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_HOUR_WEEK", true);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_HOUR_WEEK", !value);
                ed.commit();
                mIvTimeHourWeek.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });
        
        // Hours-left-this-month row, off by default.
        mIvTimeHourMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_HOUR_MONTH", false);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_HOUR_MONTH", !value);
                ed.commit();
                mIvTimeHourMonth.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });
        
        // Hours-left-this-year row, off by default.
        mIvTimeHourYear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_HOUR_YEAR", false);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_HOUR_YEAR", !value);
                ed.commit();
                mIvTimeHourYear.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);                
            }
        });
        
        // Days-left-this-month row, off by default.
        mIvTimeDayMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_DAY_MONTH", false);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_DAY_MONTH", !value);
                ed.commit();
                mIvTimeDayMonth.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });
        
        // Days-left-this-season row, off by default; updateTimeBoard keeps this row hidden
        // regardless.
        mIvTimeDaySeason.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_DAY_SEASON", false);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_DAY_SEASON", !value);
                ed.commit();
                mIvTimeDaySeason.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });
        
        // Days-left-this-year row, on by default.
        mIvTimeDayYear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_DAY_YEAR", true);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_DAY_YEAR", !value);
                ed.commit();
                mIvTimeDayYear.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });
        
        // Weeks-left-this-season row, off by default; updateTimeBoard keeps this row hidden
        // regardless.
        mIvTimeWeekSeason.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_WEEK_SEASON", false);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_WEEK_SEASON", !value);
                ed.commit();
                mIvTimeWeekSeason.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });
        
        // Weeks-left-this-year row, off by default.
        mIvTimeWeekYear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_WEEK_YEAR", false);
                Editor ed = mPreferences.edit();
                ed.putBoolean("Cst.PREFS_NAME_SHOW_WEEK_YEAR", !value);
                ed.commit();
                mIvTimeWeekYear.setImageResource(!value ? R.drawable.ic_selected : R.drawable.ic_unselected);
            }
        });

        mIvConfigTimeBoard = (ImageView) findViewById(R.id.iv_config_time_board);
        mIvShowMenu = (ImageView) findViewById(R.id.iv_show_menu); 
        
        mIvShowCategory = (ImageView) findViewById(R.id.iv_toggle_category);
                 
        mTvTime = (TextView) findViewById(R.id.tv_time);
        // Both time toggles start with the current time text; the first one shows the board title
        // instead while the board is open.
        mTvTime.setText(getFormatCurrentTime());
        
        mTimeTableToggle2 = (TextView) findViewById(R.id.tv_time_table_toggle2);
        mTimeTableToggle2.setText(getFormatCurrentTime());
        mTimeTableToggle2.setOnClickListener(this);
        
        mIvConfigTimeBoard.setOnClickListener(this);       
        mIvShowMenu.setOnClickListener(this);
        mIvShowCategory.setOnClickListener(this);      
        mLayoutTimeToggle.setOnClickListener(this);    
       
        // The initial board shows only the rows switched on.
        updateTimeBoard(TBUpdateEnum.SHOW_NEED_TO_SHOW);
        
        mPb_update_data = (ProgressBar) findViewById(R.id.pb_update_data);
        
        mTab_main_layout = (LinearLayout) findViewById(R.id.tab_layout_for_theme);

        mTabScrollView = (ScrollView) findViewById(R.id.tab_scroll_view);
                
        // 分组
        mCurrentListView = (ExpandableListView) findViewById(R.id.schedule_current_list);
        
        if (Build.VERSION.SDK_INT <= 7) {
            mCurrentListView.setGroupIndicator(this.getResources().getDrawable(R.drawable.expander_ic_folde_for_android_2_1));
        } else {
            mCurrentListView.setGroupIndicator(this.getResources().getDrawable(R.drawable.expander_ic_folder));
        }
         
        mCurrentListView.setGroupIndicator(null);
        
        // Groups of the current category; the daily and weekly flags decide whether those two
        // groups are included.
        mCurrentGroupCursor = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);        
        startManagingCursor(mCurrentGroupCursor);
        
        // Throws if the cursor has no group_id column; the index is reused for every later group
        // cursor.
        mGroupIdIndex = mCurrentGroupCursor.getColumnIndexOrThrow("group_id");       
       
        mCurrentAdapter = new MyExpandableListAdapter(
                                mCurrentGroupCursor,
                                MemoActivity.this,
                                R.layout.memo_listview_parent_layout,
                                R.layout.memo_listview_child_layout,
                                new String[] {"group_name"},           
                                new int[] {R.id.tv_group_name},   
                                new String[] {"content"},   
                                new int[] {R.id.content}
                                );   

        mCurrentListView.setAdapter(mCurrentAdapter);
        
        // Customize the expandable list view with some specific operates
        int rowNumber = mCurrentListView.getCount();
        // Initial expansion state: every group open or every group closed, per the start-up
        // preference; onResume replays this array.
        mGroupState = new boolean[rowNumber];
        for (int i = 0; i < rowNumber; i++) {
             // Set the part group to be expandable based on the application settings
             if (mExpandAllGroupsAtStart) {
                 mGroupState[i] = true;
             } else {
                 mGroupState[i] = false;
             }
        }     
        
        // The help and password screens start on top of this activity when their preferences ask
        // for them; a failed login finishes the activity in onActivityResult.
        showHelpDialog(mPreferences.getBoolean(PREFS_NAME_SHOW_HELP_DIALOG, true));
        // PASSWORD
        showPassworLogin(mPreferences.getBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false));

        // 标签列表
        mTTSLayoutGroupOnTop = (LinearLayout) findViewById(R.id.layout_tts_group_on_top);
        mTTSLayoutGroupListHolder = (LinearLayout) findViewById(R.id.layout_tts_group_list);
        mTTSLayoutGroupList = (LinearLayout) findViewById(R.id.tts_group_list);
        mTTSTaskList = (ListView) findViewById(R.id.tts_task_list);
               
        // The group-bar layout starts hidden; doUpdateDisplayStyle in onResume shows it for layout
        // 300.
        mTTSLayoutGroupOnTop.setVisibility(View.GONE);
        buildTTSGroupList();        

        // The flat-list helper is built with false and the expandable-list helper below with true;
        // both share the handler, database helper, preferences, alarm manager and dialog fields.
        mTTSItemOperateHelper = new ItemOperateHelper(
                false, MemoActivity.this, mHandler, mMemoDatabaseHelper, mPreferences,
                mMemoAlarmManager, mUtility, mItemLongClickDialog, mPrioritySelectorDialog);
        // Build the tab host
        mTabHost = getTabHost();
        // First tab build; it needs mTabHost from getTabHost and the group cursor built above.
        updateTab();

        mItemOperateHelper = new ItemOperateHelper(
                              true, MemoActivity.this, mHandler, mMemoDatabaseHelper, mPreferences,
                              mMemoAlarmManager, mUtility, mItemLongClickDialog, mPrioritySelectorDialog);
            
        mMemoDatabaseHelper.initGroupOrderIfNeedBe(mCurrentCategoryId);

        updateHandwriteGroupBottomBar();
        updateActiveUserCountOnRemoteServer();
	}

	/**
	 * Passes the handler, fixed request values and the request address to HttpGetter and starts
	 * the request with get().
	 */
	void updateActiveUserCountOnRemoteServer() {
		HttpGetter hg = new HttpGetter(mHandler, "321", "updateActiveUserCountOnRemoteServer",-1, -1, "http://www.memo-stats.example/update_active_user_count.php" );
		hg.get();
		
	}
	
	/**
	 * Chooses between the text title bar and the drawing toolbar for the current group. For a text
	 * group the full-width time toggle follows the time-table preference; for a handwriting group
	 * it and the time board are hidden. A visible category bar hides the toggle in both cases, so
	 * a text group with table on and bar on shows no toggle.
	 */
	public void updateHandwriteGroupBottomBar() {
		if(!mMemoDatabaseHelper.isHandwriteGroup(mCurrentGroupId)) {
			mTitleBarLayout.setVisibility(View.VISIBLE);
			mTitleBarLayoutNew.setVisibility(View.GONE);
			if(mShowTimeTable) {
				mLayoutTimeToggleFull.setVisibility(View.VISIBLE);
			} else {
				mLayoutTimeToggleFull.setVisibility(View.GONE);
			}
		} else {
			mTitleBarLayout.setVisibility(View.GONE);
			mTitleBarLayoutNew.setVisibility(View.VISIBLE);
			mLayoutTimeToggleFull.setVisibility(View.GONE);
			mLayoutTime.setVisibility(View.GONE);
		}
		
		if(mShowCategoryBar) {
			mLayoutTimeToggleFull.setVisibility(View.GONE);
		}	
	}	
	
	
	/**
	 * Requeries the existing flat-list cursor and redraws rows without a new adapter; it does
	 * nothing until updateTTSRebuild has created the cursor.
	 */
	void updateTTSRefreshOnly() {
		if (mTTSCurrentGroupCursor != null && mTTSTaskList != null) {
			mTTSCurrentGroupCursor.requery();
			mTTSTaskList.invalidateViews();	
		}
	}
	
	/**
	 * Full rebuild of layout 300 for mCurrentGroupId. The group bar is rebuilt first because it
	 * can reset mCurrentGroupId to 100 when the group is not in the category, and the task cursor
	 * must follow that id.
	 */
	void updateTTSRebuild() {
		buildTTSGroupList();
    	
    	mTTSItemOperateHelper.updatePreferenceValue(mShowIndex, mFirstDayOfWeek, mTheme);
    	mTTSLayoutGroupOnTop.setBackgroundColor(0xfff8f8f8);
    	// The old cursor is closed only after the new adapter is set, so the list never holds a
    	// closed cursor.
    	Cursor oldTTSCursor = mTTSCurrentGroupCursor;
    	mTTSCurrentGroupCursor = mMemoDatabaseHelper.getChildCursorByGroupId(mCurrentGroupId, true, true);
    	startManagingCursor(mTTSCurrentGroupCursor);
    	mTTSAdapter = new TTSAdapter(this, R.layout.memo_listview_child_layout, mTTSCurrentGroupCursor, 
    			new String[] { "content" }, new int[] { R.id.content });
    	mTTSTaskList.setAdapter(mTTSAdapter);
    	if (oldTTSCursor != null) {
    		stopManagingCursor(oldTTSCursor);
    		oldTTSCursor.close();
    	}
    	// Same colour mapping as the child divider in updateDivider, with the height fixed at 1.
    	int dividerStyle = mPreferences.getInt("Cst.PREFS_NAME_DIVIDER_STYLE", 1);
    	if(dividerStyle == 1)
    		mTTSTaskList.setDivider(new ColorDrawable(0xAAEBEBEB));
    	else if (dividerStyle == 2)
    		mTTSTaskList.setDivider(new ColorDrawable(0x22000000));
    	else if (dividerStyle == 3)
    		mTTSTaskList.setDivider(new ColorDrawable(0x55000000));
    	else if (dividerStyle == 4)
    		mTTSTaskList.setDivider(new ColorDrawable(0x00000000));
    	else
    		mTTSTaskList.setDivider(new ColorDrawable(0x11000000));
    	mTTSTaskList.setDividerHeight(1);

    	// The canvas is saved for the group being left before it is reassigned, as in
    	// updateHWViewForTab.
    	if(mMemoDatabaseHelper.isHandwriteGroup(mLastGroupId)) {
    		mHWView.saveBitmapToSdcard2();
    	}
    	
    	if(mMemoDatabaseHelper.isHandwriteGroup(mCurrentGroupId)) {
    		mTTSTaskList.setVisibility(View.GONE);

    		mHWView.setGroupId(mCurrentGroupId);
    		mHWView.setVisibility(View.VISIBLE);
    		mHWView.loadBitmap();
    		mHWView.invalidate();

    		mTitleBarLayoutNew.setVisibility(View.VISIBLE);
    		mTitleBarLayout.setVisibility(View.GONE);
    	} else {
    		mTTSTaskList.setVisibility(View.VISIBLE);
    		mHWView.setVisibility(View.GONE);
    		
    		mTitleBarLayoutNew.setVisibility(View.GONE);
    		mTitleBarLayout.setVisibility(View.VISIBLE);
    	}
    	
        // Reapplies the pen or eraser mode after a group switch; STATUS_PEN means pen, any other
        // value means eraser.
        if (mStatus == STATUS_PEN) {
            mHWView.usePen();
        }
        else {
            mHWView.useEraser();
        }
        // Title bars and the time toggle are settled once more for the final group.
        updateHandwriteGroupBottomBar();
	}
	
	/**
	 * Rebuilds the horizontal group bar from a new cursor over the current category and closes the
	 * previous one. An empty category or mismatched lists leave the bar as it was. A tap selects
	 * the group and rebuilds the bar and task list; a long press opens the group menu.
	 */
	public void buildTTSGroupList() {

		if (mTTSGroupNameCursor != null) {
			stopManagingCursor(mTTSGroupNameCursor);
			mTTSGroupNameCursor.close();
		}
		mTTSGroupNameCursor = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(mTTSGroupNameCursor);
        ArrayList<String> nameList = mMemoDatabaseHelper.getAllGroupNameList(mTTSGroupNameCursor);
        ArrayList<Long> idList = mMemoDatabaseHelper.getAllGroupIdList(mTTSGroupNameCursor);

        if (nameList != null && idList != null && nameList.size() == idList.size() && idList.size() != 0) {
	        	mTTSLayoutGroupList.removeAllViews();
	        	int j;
	        	int len = idList.size();
	        	// Linear search for the selected group; j equals len when it is absent.
	        	for(j = 0; j < len; j++) {
	        		long gid = idList.get(j);
	        		if(gid == mCurrentGroupId)
	        			break;
	        	}
	        	// Current group is not in the list: fall back to the default group
	        	if(j == len) {
	        		// Group 100 is the fallback selection wherever the current group disappears;
	        		// the typed text is cleared and the hint names that group.
	        		mCurrentGroupId = 100;
	        		
	        		String currGroupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", 100L);
	        		mEtTaskInputbox.setText("");
	        		mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(currGroupName));
	        	}
	        	
	    		for (int i=0;i<len;i++) {
	    			final long id = idList.get(i);
	    			final String name = nameList.get(i);
	    			
	    			TextView tv = new TextView(this);
	    			tv.setTextAppearance(this, R.style.textview_tts_style);
	    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
	    			lp.gravity = Gravity.CENTER_VERTICAL;
	    			tv.setLayoutParams(lp);
	    			tv.setPadding(12, 17,12, 17);
	    			tv.setText(name);
	    			if(mCurrentGroupId == id)
	    				tv.setBackgroundResource(R.drawable.tts_selected);
	    			else
	    				tv.setBackgroundResource(R.drawable.tts_unselected);
	    			tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The group being left is kept in mLastGroupId so that
							// updateTTSRebuild can save its drawing.
							mLastGroupId = mCurrentGroupId;
							mCurrentGroupId = id;
							buildTTSGroupList();
							updateTTSRebuild();

				    		String currGroupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", mCurrentGroupId);
				    		mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(currGroupName));
						}
					});
	    			tv.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							showGroupLongClickMenu(id, name);
							return true;
						}
					});
	    			
	    			mTTSLayoutGroupList.addView(tv);
	    		}
        }
    }

	

	/**
	 * Asks before deleting a group and its tasks. This method does not check the protected groups;
	 * showGroupLongClickMenu disables deletion of groups 1, 2 and 100 instead. Afterwards the
	 * selection falls back to group 100 if needed, lists and open dialogs are requeried, the
	 * widget is moved off the deleted group, and the tabs and group bar are rebuilt.
	 */
	public void showDeleteGroupConfirm(final long groupId) {
  	  	mDeleteGroupConfirmDialog = new Dialog(this, R.style.CustomDialog);
  	  	
		OnClickListener positive_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteGroupConfirmDialog.dismiss();
				
				// The group row is deleted first, then its tasks.
				mMemoDatabaseHelper.deleteGroupById(groupId);
				mMemoDatabaseHelper.deleteItemsByGroupId(groupId);				
				if(mCurrentGroupId == groupId) {
					mCurrentGroupId = 100;
					
					String currGroupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", 100L);
					mEtTaskInputbox.setText("");
					mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(currGroupName));					
				}
				
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();				
				
				// The modify and delete dialogs share mCursorForGroupNameList, so whichever of
				// them is open gets refreshed.
				if(mGroupModifyDialog != null && mGroupModifyDialog.isShowing()) {
					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
				}
						
                if(mGroupDeleteDialog != null && mGroupDeleteDialog.isShowing()) {
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();                
                }
                               
                // If the widget was showing the deleted group it is switched to group 100 and
                // notified by broadcast; the text-change broadcast after it is sent in every case.
                long widgetCurentGroupId = mPreferences.getLong("prefs_name_widget_current_group_id",
                                100L);
                if (widgetCurentGroupId == groupId) {
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putLong("prefs_name_widget_current_group_id", 100L);
                    editor.commit();

                    Intent i = new Intent("com.tortarex.memopro.widget.WidgetCommon.action.widget_group_updated");
                    MemoActivity.this.sendBroadcast(i);
                }

				Intent intent = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(intent);
				
                updateTab(); 
                
                updateTTSRebuild();
			}};
		
		OnClickListener negative_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteGroupConfirmDialog.dismiss();
			}};     	
			
		mUtility.showCommonConfirmDialog(this, mDeleteGroupConfirmDialog, R.string.str_delete_group_confirm, R.drawable.ic_delete_small, positive_listener, negative_listener);	
	}
	
	/**
	 * Asks before deleting a category with all its groups and tasks. Category 102 is kept even
	 * after confirmation.
	 */
	public void showDeleteCategoryConfirm(final long categoryId) {
  	  	mDeleteCategoryConfirmDialog = new Dialog(this, R.style.CustomDialog);
  	  	
		OnClickListener positive_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteCategoryConfirmDialog.dismiss();				
						
				// Category 102 is never deleted
				if(categoryId != 102L) {
					// The widget's category is looked up before deletion, while the widget's group
					// still exists.
					long widgetCurentGroupId = mPreferences.getLong("prefs_name_widget_current_group_id", 100);
					long widgetCategoryId = mMemoDatabaseHelper.getCategoryIdByGroupId(widgetCurentGroupId);
					// Both flags are false here; the list covers the groups of the category being
					// deleted.
					Cursor cursor = mMemoDatabaseHelper.getAllGroups(categoryId, 
							false, false);
					if(cursor != null) {
						ArrayList<Long> gidList = mMemoDatabaseHelper.getAllGroupIdList(cursor);
						cursor.close();
						
						if(gidList != null) {
							int len = gidList.size();
							if (len > 0) {
								for(int i = 0; i < len; i++) {
									long gid = gidList.get(i);
									// Tasks are deleted before their group, and a deleted current
									// group falls back to group 100.
									mMemoDatabaseHelper.deleteItemsByGroupId(gid);
									mMemoDatabaseHelper.deleteGroupById(gid);
									if(mCurrentGroupId == gid) {
										mCurrentGroupId = 100;
										
										String currGroupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", 100L);
										Log.d("MemoActivity", "currGroupName " + currGroupName);
										mEtTaskInputbox.setText("");
										mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(currGroupName));	
									}
										
								}
							}
						}
					}

					
					// The category row goes last, after all of its groups.
					mMemoDatabaseHelper.deleteCategoryById(categoryId);
					if(mCurrentCategoryId == categoryId) {
						mCurrentCategoryId = 102L;	
					}

					// sendMessage only queues the message, so updateTab and buildCategoryList
					// below run first with the cursor still held, and the handler later reloads
					// the groups of mCurrentCategoryId.
					Message msg = new Message();
					// The message carries only arg1 and is handled by mHandler.
					msg.arg1 = HANDLER_MSG_UPDATE_SELECTED_CATEGORY;
					mHandler.sendMessage(msg);								
					updateTab();					

					buildCategoryList();
					
					if (mCategoryModifyDialog != null && mCategoryModifyDialog.isShowing()) {
						mCursorForCategoryNameList.requery();
						mCategoryNameList.invalidateViews();
					}
					
					// The widget is moved to group 100 only when its group belonged to the deleted
					// category.
					if(widgetCategoryId == categoryId) {
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putLong("prefs_name_widget_current_group_id", 100L);
						editor.commit();

						Intent i = new Intent("com.tortarex.memopro.widget.WidgetCommon.action.widget_group_updated");
						MemoActivity.this.sendBroadcast(i);
					}
					
					Intent intent = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
					sendBroadcast(intent);
				}
				
			}};
		
		OnClickListener negative_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteCategoryConfirmDialog.dismiss();
			}};     	
			
		mUtility.showCommonConfirmDialog(this, mDeleteCategoryConfirmDialog, R.string.str_delete_category_confirm, R.drawable.ic_delete_small, positive_listener, negative_listener);	 	
	}	
	
	/**
	 * Confirmation before clearing finished tasks; the work itself runs in doClearFinishTasks.
	 */
	public void showClearFinishTasksConfirm() {
		mClearDoneConfirmDialog = new Dialog(this, R.style.CustomDialog);
		OnClickListener positive_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClearDoneConfirmDialog.dismiss();
				doClearFinishTasks();
			}};
		
		OnClickListener negative_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClearDoneConfirmDialog.dismiss();

			}};			
			
		mUtility.showCommonConfirmDialog(this, mClearDoneConfirmDialog, R.string.str_clear_done_confirm, R.drawable.ic_delete_small, positive_listener, negative_listener);	
	}

	/**
	 * Width picker for the pen. idArray and widthArray are matched by index and must keep the same
	 * length and order; the fourth row, rl_set_with_6, sets width 6. A pick is persisted, shown on
	 * the size label and given to both canvases, and the active tool is reapplied.
	 */
	public void showSetPenWidthDialog() {
		View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_set_stroken_width, null);
        mSetPenWidthDialog  = new Dialog(this,R.style.CustomDialog);
        int [] idArray = {R.id.rl_set_with_1,
                                            R.id.rl_set_with_2,
                                            R.id.rl_set_with_4,
                                            R.id.rl_set_with_6,
                                            R.id.rl_set_with_8,
                                            R.id.rl_set_with_10, 
                                            R.id.rl_set_with_12,
                                            R.id.rl_set_with_14,
                                            R.id.rl_set_with_20,
                                            R.id.rl_set_with_26,
                                            R.id.rl_set_with_32,
                                            R.id.rl_set_with_45};
        int [] widthArray = {1,2,4,6,8,10,12,14,20,26,32,45};
        
        for(int i = 0; i < idArray.length; i++) {
	        	RelativeLayout rl = (RelativeLayout) view.findViewById(idArray[i]);
	        	final int width = widthArray[i];
	        	rl.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
	        		mPenWidth = width;
	        		SharedPreferences.Editor editor = mPreferences.edit();
					editor.putInt("Cst.PREFS_NAME_PEN_WIDTH", width);
					editor.commit();
					
                    mTvSetPenSize.setText(mPenWidth+"");
                    mHWView.setPenWidth(width);
                    mHWViewForTab.setPenWidth(width);
                    mSetPenWidthDialog.dismiss();
                    
                    if (mStatus == STATUS_PEN) {
                        mHWView.usePen();
                        mHWViewForTab.usePen();
                    }
                    else {
                        mHWView.useEraser();
                        mHWViewForTab.useEraser();
                    }
				}});
        }
        
        mSetPenWidthDialog.setContentView(view);
        mSetPenWidthDialog.setCanceledOnTouchOutside(true);
        mSetPenWidthDialog.show();	
	}

	/**
	 * Width picker for the eraser, built the same way with nine sizes; the eighth row sets 100. It
	 * reuses the mSetPenWidthDialog field.
	 */
	public void showSetEraserWidthDialog(){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_eraser_width, null);
		mSetPenWidthDialog = new Dialog(this, R.style.CustomDialog);
    	
    	int[] idArray = {R.id.rl_set_with_8,R.id.rl_set_with_16,
    			R.id.rl_set_with_24,R.id.rl_set_with_28,
    			R.id.rl_set_with_35,R.id.rl_set_with_45,
    			R.id.rl_set_with_60,R.id.rl_set_with_100,R.id.rl_set_with_300};
    	int[] widthArray = {8,16,24,28,35,45,60,100,300};

    	for (int i=0;i<idArray.length;i++){
    		RelativeLayout rl = (RelativeLayout) view.findViewById(idArray[i]);
    		final int width = widthArray[i];
    		rl.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mEraserWidth = width;
		    		SharedPreferences.Editor editor = mPreferences.edit();
					editor.putInt("Cst.PREFS_NAME_ERASER_WIDTH", width);
					editor.commit();
					mTvSetEraserSize.setText(""+mEraserWidth);
					mHWView.setEraserWidth(width);
					mHWViewForTab.setEraserWidth(width);
					
					mSetPenWidthDialog.dismiss();
					// Changing the width reapplies the active tool. STATUS_PEN means pen, and
					// any other value means eraser, on both drawing views.
					if(mStatus == STATUS_PEN){
						mHWView.usePen();
						mHWViewForTab.usePen();
					}else {
						mHWView.useEraser();
						mHWViewForTab.useEraser();						
					}				
				}
			});
    	}
    	
    	mSetPenWidthDialog.setContentView(view);
    	mSetPenWidthDialog.setCanceledOnTouchOutside(true);
    	mSetPenWidthDialog.show();
	}
	

	/**
	 * Dialog for adding a group to the current category or renaming one. In rename mode the
	 * checkboxes are hidden and the name is prefilled. In add mode a handwriting group is made as
	 * a group holding one placeholder task plus one image row for its drawing file. When
	 * ProJudger.isPro is false and the cursor holds more than three groups, the dialog turns into
	 * an upgrade prompt.
	 */
	public void showAddOrRenameGroupDialog(
			GroupOperation option, final long groupId, final String currentGroupName) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_rename_group, null);
		mAddRenameGroupDialog = new Dialog(this, R.style.CustomDialog);
		final Button btn_positive = (Button) view.findViewById(R.id.btn_ok);
		final Button btn_negative = (Button) view.findViewById(R.id.btn_cancel);
		final EditText et_inputbox = (EditText) view.findViewById(R.id.et_new_group_name);	
		final CheckBox cb_showOnWidget = (CheckBox) view.findViewById(R.id.cb_show_on_widget);	
		cb_showOnWidget.setChecked(true);
		final CheckBox cb_createAsHwGroup = (CheckBox) view.findViewById(R.id.cb_hw_group);	
		cb_showOnWidget.setChecked(true);
		
		if(option==GroupOperation.RENAME_GROUP){
			TextView tv_hint = (TextView) view.findViewById(R.id.tv_hint);
	    	tv_hint.setText(R.string.str_please_rename_group);
	    	cb_showOnWidget.setVisibility(View.GONE);
	    	cb_createAsHwGroup.setVisibility(View.GONE);
		    // Prefill the current name and put the cursor at its end
	    	et_inputbox.setText(currentGroupName);
		    et_inputbox.setSelection(et_inputbox.getText().length());
		}
		
		btn_positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String newGroupName = et_inputbox.getText().toString();;
				// The option parameter is captured by this listener, so it must not be reassigned
				// inside the method.
				if(option==GroupOperation.RENAME_GROUP){
					mMemoDatabaseHelper.renameGroup(groupId, newGroupName);
					
					// Renaming the selected group also updates the input hint; the text-change
					// broadcast follows.
					if (groupId == mCurrentGroupId) {
						mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(newGroupName));
					}
					
					Log.v("MemoActivity","modify group id"+groupId);	
					
					//发送广播
					Intent it=new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
					sendBroadcast(it);
										
				}				
				else if (option==GroupOperation.ADD_GROUP){
					// New ids come from preference counters through Utility; the widget flag is 1
					// when the show-on-widget box is checked, else 0.
					long memoGroupId = mUtility.getNextGroupId(mPreferences);
					long flag = cb_showOnWidget.isChecked() ? 1 : 0;
					mMemoDatabaseHelper.addNewGroup(memoGroupId, mCurrentCategoryId, 
							newGroupName, flag);
					
					if(cb_createAsHwGroup.isChecked()){
						// The placeholder task uses the same parent id, 10, that doAddNewTask
						// passes, a finish time of -1 and alarm mode 0; its image number is the
						// handwriting-group marker from MemoTaskModel.
						TaskInfo task  = new TaskInfo();
						task.memoId = mUtility.getNextMemoId(mPreferences);
						task.groupId = memoGroupId;
						task.content = "";
						task.createTime = System.currentTimeMillis();
						task.finishTime = -1;
						task.alarmMode = 0;
						task.orderTime = task.createTime;
						task.parentId = 10L;
						task.imageNumber = MemoTaskModel.HW_GROUP_FAKE_IMAGE_NUMBER;
						Log.d("MemoActivity","Add task for handwrite group: "+task.toString());
						mMemoDatabaseHelper.insertTask(task);
						// The image row points at the file named by MyView.buildImageName for the
						// new group, the same path shareImage sends.
						mMemoDatabaseHelper.addNewImage(
								mUtility.getNextImageId(mPreferences),
								task.memoId, FileUtils.getImageFullPath(
										MyView.buildImageName(memoGroupId)));
					}

					
					Log.v("MemoActivity","new group id"+memoGroupId);	
				}				
				Log.v("MemoActivity","new group name " + newGroupName);	
				
		    	// Refresh the group list
				mCurrentGroupCursor.requery();
				// The group cursor is requeried and any open modify or rename dialog refreshed
				// before the tabs and the group bar are rebuilt.
				mCurrentListView.invalidateViews();
				
				// 刷新 mGroupNameList 上显示的 Group List
				if (mGroupModifyDialog != null && mGroupModifyDialog.isShowing()) {
					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
				}
				if (mGroupRenameDialog != null && mGroupRenameDialog.isShowing()) {
					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
				}
				
				// The keyboard is hidden through the input box's window token before the dialog
				// closes.
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
				updateTab();
				updateTTSRebuild();
				
				// Dismiss self
				mAddRenameGroupDialog.dismiss();
			}
		});
		btn_negative.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
				
				// Dismiss self
				mAddRenameGroupDialog.dismiss();
			}
		});

		//	如果不是pro版本则只能创建4个组
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_hint);
		TextView tvProEditorHint = (TextView) view.findViewById(R.id.tv_hint_pro_edition);
		tvProEditorHint.setVisibility(View.GONE);
		// Free-edition limit: with more than three groups in the current cursor, for example four,
		// the input and checkboxes are hidden and the positive button is rebound to open
		// UpgradeByKey instead of adding. Renames are not limited.
		if(option == GroupOperation.ADD_GROUP && !ProJudger.isPro(MemoActivity.this) ){
			ArrayList<Long> idList = mMemoDatabaseHelper
					.getAllGroupIdList(mCurrentGroupCursor);
			int size = 0;
			if (idList != null) {
				size = idList.size();
			}
			if(size >3){
				tvTitle.setVisibility(View.GONE);
				tvProEditorHint.setVisibility(View.VISIBLE);
				et_inputbox.setVisibility(View.GONE);
				cb_showOnWidget.setVisibility(View.GONE);
				cb_createAsHwGroup.setVisibility(View.GONE);
				btn_positive.setText(R.string.str_get);
				btn_positive.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
						
						// Dismiss self
						mAddRenameGroupDialog.dismiss();
						
				    	Intent intent = new Intent(MemoActivity.this,UpgradeByKey.class);
				    	startActivity(intent);
					}
				});
			}
		}
		
		
		// Hides the keyboard also when the dialog is closed by back or an outside touch.
		mAddRenameGroupDialog.setOnDismissListener(new OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
			}
		});
		
		mAddRenameGroupDialog.setContentView(view);
		// The keyboard opens with the dialog so that a name can be typed at once.
		mAddRenameGroupDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mAddRenameGroupDialog.show();
	}
	
	/**
	 * Dialog for adding or renaming a category. When ProJudger.isPro is false a fixed upgrade
	 * message is shown and the method returns before building the dialog, for renames as well.
	 * Adding creates the category and a first group in it, marked for the widget, titled from a
	 * string resource.
	 */
	public void showAddOrRenameCategoryDialog(
			final CategoryOperationEnum option, final long categoryId, final String currentName) {
		if(!ProJudger.isPro(MemoActivity.this)){
			Toast.makeText(MemoActivity.this, "对不起，你需要升级为专业版之后，才可以添加新分类", Toast.LENGTH_LONG).show();
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_rename_category, null);
		mAddRenameCategoryDialog = new Dialog(this, R.style.CustomDialog);
		final Button btn_positive = (Button) view.findViewById(R.id.btn_ok);
		final Button btn_negative = (Button) view.findViewById(R.id.btn_cancel);
		final EditText et_inputbox = (EditText) view.findViewById(R.id.et_new_group_name);	
		if(option==CategoryOperationEnum.RENAME){
			TextView tv_hint = (TextView) view.findViewById(R.id.tv_hint);
	    	tv_hint.setText(R.string.str_please_rename_category);
		    // Prefill the current name and put the cursor at its end
	    	et_inputbox.setText(currentName);
		    et_inputbox.setSelection(et_inputbox.getText().length());
		}
		
		btn_positive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String newName = et_inputbox.getText().toString();
				if(option==CategoryOperationEnum.RENAME){
					mMemoDatabaseHelper.renameCategory(categoryId,newName);
					Log.d("MemoActivity","modify category id"+categoryId);	
				}else if (option==CategoryOperationEnum.ADD){
					// The category id and the group id come from separate counters; the new
					// group's widget flag is 1.
					long memoCagetoryId = mUtility.getNextCategoryId(mPreferences);
					mMemoDatabaseHelper.addNewCategory(memoCagetoryId,newName);
					Log.v("MemoActivity","new category id"+memoCagetoryId);
					//	创建一个默认组
	            	long memoGroupId = mUtility.getNextGroupId(mPreferences);
	            	//	姓名写死吧
					mMemoDatabaseHelper.addNewGroup(memoGroupId, memoCagetoryId, 
	            			 getString(R.string.str_new_group_title), 1L);	
				}
				
				Log.d("MemoActivity","new category name " + newName);	
				
				// The category bar and any open category editor are refreshed with the new name.
				buildCategoryList();
				
		    	// 刷新 mCategoryNameList 上显示的 Category List
				if (mCategoryModifyDialog != null && mCategoryModifyDialog.isShowing()) {
					mCursorForCategoryNameList.requery();
					mCategoryNameList.invalidateViews();
				}
				
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
				
				// Dismiss self
				mAddRenameCategoryDialog.dismiss();

			}
		});
		btn_negative.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
				
				// Dismiss self
				mAddRenameCategoryDialog.dismiss();
			}
		});

		mAddRenameCategoryDialog.setOnDismissListener(new OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
			}
		});
		
		mAddRenameCategoryDialog.setContentView(view);
		mAddRenameCategoryDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mAddRenameCategoryDialog.show();
	}
	
	/**
	 * Category editor listing every category. Delete and rename go through their own dialogs; move
	 * up and move down reorder in the database, requery this list and rebuild the category bar.
	 */
	public void showConfigCategoryDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_category_modify, null);
		mCategoryNameList = (ListView) view.findViewById(R.id.category_list);
		mCursorForCategoryNameList = mMemoDatabaseHelper.getAllCategorys();
		// The activity keeps this cursor and closes it in onDestroy.
		startManagingCursor(mCursorForCategoryNameList);
		
		final Button done = (Button) view.findViewById(R.id.btn_ok);
		ImageView ivAdd = (ImageView) view.findViewById(R.id.iv_add_category);
		ivAdd.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				showAddOrRenameCategoryDialog(CategoryOperationEnum.ADD, -1L, null);
			}
		});
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCategoryModifyDialog.dismiss();
			}
		});
		
		CategoryModification categoryModification = new CategoryModification() {
			@Override
			public void onModify(CategoryOperationEnum operation,
					long categoryId, String categoryName, long order) {
				if (operation == CategoryOperationEnum.DELETE) {
					showDeleteCategoryConfirm(categoryId);
				} else if (operation == CategoryOperationEnum.RENAME) {
					showAddOrRenameCategoryDialog(CategoryOperationEnum.RENAME, categoryId, categoryName);
				} else if (operation == CategoryOperationEnum.MOVEUP) {
					// The move uses the dialog's cursor and the row's order value.
					mMemoDatabaseHelper.moveUpCategory(mCursorForCategoryNameList,  categoryId, order);
					mCursorForCategoryNameList.requery();
					mCategoryNameList.invalidateViews();
					//	重建分类列表
					buildCategoryList();
				} else if (operation == CategoryOperationEnum.MOVEDOWN) {
					mMemoDatabaseHelper.moveDownCategory(mCursorForCategoryNameList,  categoryId, order);
					mCursorForCategoryNameList.requery();
					mCategoryNameList.invalidateViews();
					//	重建分类列表
					buildCategoryList();
				}
			}
		};
		
		mCategoryNameList.setAdapter(new CategoryModifyAdapter(this, 
				R.layout.dialog_category_modify_subview, mCursorForCategoryNameList,
				new String[] { "category_name" },
				new int[] { R.id.tv_group_name }, categoryModification));
		mCategoryNameList.setDivider(null);

		mCategoryModifyDialog = new Dialog(this, R.style.CustomDialog);
		mCategoryModifyDialog.setContentView(view);
		mCategoryModifyDialog.show();	
	}

    /**
     * Mode of showAddOrRenameGroupDialog.
     */
    enum GroupOperation {
        ADD_GROUP, RENAME_GROUP
    }

    /**
     * Menu of group operations; each button closes the menu before opening its own dialog or
     * MemoShare.
     */
    public void showGroupOperationDialog() {
        View v = LayoutInflater.from(this).inflate(
                R.layout.dialog_group_operation, null);
        mGroupOperationsDialog = new Dialog(this, R.style.CustomDialog);
        Button menu_modify = (Button) v.findViewById(R.id.menu_modify_group);
        Button menu_add = (Button) v.findViewById(R.id.menu_add_new_group);
        Button menu_share = (Button) v.findViewById(R.id.menu_share_group_content);
        Button menu_delete = (Button) v.findViewById(R.id.menu_delete_group);
        Button menu_rename = (Button) v.findViewById(R.id.menu_rename_group);
        Button menu_reorder_move = (Button) v.findViewById(R.id.menu_reorder_move_group);
        menu_reorder_move.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // The listener reads mGroupOperationsDialog when clicked, so it sees the dialog
                // assigned at the end of this method, the one that is shown.
                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }
                showReorderAndMoveGroupDialog();

            }
        });

        menu_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }
                showDeleteGroupDialog();

            }
        });

        menu_rename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }
                showRenameGroupDialog();

            }
        });

        menu_modify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }
                showModifyGroupDialog();

            }
        });

        menu_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }

                showAddOrRenameGroupDialog(GroupOperation.ADD_GROUP,
                        -1L, null);
            }
        });
        menu_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }

                Intent it = new Intent(MemoActivity.this,
                        MemoShare.class);
                startActivity(it);
            }
        });
        mGroupOperationsDialog = new Dialog(this, R.style.CustomDialog);
        mGroupOperationsDialog.setContentView(v);
        mGroupOperationsDialog.setCanceledOnTouchOutside(true);
        mGroupOperationsDialog.show();
    }


    /**
     * Item menus always go through the expandable-list helper, including long clicks that arrive
     * through the handler.
     */
    public void showItemLongClickMenu(final long memoId) {

        mItemOperateHelper.showItemLongClickMenu(memoId);


    }

    /**
     * Long-press menu for one group with rename, delete, add and share; disabled buttons also get
     * disabled icons. Each listener closes the menu through mGroupLongClickDialog, which is
     * assigned below before the menu is shown.
     */
    public void showGroupLongClickMenu(final long groupId,
                                       final String currentGroupName) {

        View groupLongClickMenu = LayoutInflater.from(this).inflate(
                R.layout.group_long_click_menu, null);

        Button menu_rename = (Button) groupLongClickMenu
                .findViewById(R.id.menu_rename_group);
        Button menu_delete = (Button) groupLongClickMenu
                .findViewById(R.id.menu_delete_group);
        Button menu_add = (Button) groupLongClickMenu
                .findViewById(R.id.menu_add_new_group);
        Button menu_share = (Button) groupLongClickMenu
                .findViewById(R.id.menu_share_group_content);
        // Groups 1 and 2 can be neither deleted nor renamed; group 100 cannot be deleted
        if ((groupId == 2L)
                || (groupId == 1L)) {
            menu_delete.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_delete_disabled, 0, 0);
            menu_rename.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_rename_disabled, 0, 0);
            menu_delete.setEnabled(false);
            menu_rename.setEnabled(false);
        } else if (groupId == 100L) {
            menu_delete.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_delete_disabled, 0, 0);
            menu_delete.setEnabled(false);
        }

        menu_rename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mGroupLongClickDialog.isShowing()) {
                    mGroupLongClickDialog.dismiss();
                }
                showAddOrRenameGroupDialog(GroupOperation.RENAME_GROUP,
                        groupId, currentGroupName);
            }
        });
        menu_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mGroupLongClickDialog.isShowing()) {
                    mGroupLongClickDialog.dismiss();
                }
                showDeleteGroupConfirm(groupId);
            }
        });
        menu_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mGroupLongClickDialog.isShowing()) {
                    mGroupLongClickDialog.dismiss();
                }
                showAddOrRenameGroupDialog(GroupOperation.ADD_GROUP,
                        -1L, null);
            }
        });
        menu_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mGroupLongClickDialog.isShowing()) {
                    mGroupLongClickDialog.dismiss();
                }
                Intent it = new Intent(MemoActivity.this,
                        MemoShare.class);
                startActivity(it);
            }
        });
        mGroupLongClickDialog = new Dialog(this, R.style.CustomDialog);
        mGroupLongClickDialog.setContentView(groupLongClickMenu);
        mGroupLongClickDialog.setCanceledOnTouchOutside(true);
        mGroupLongClickDialog.show();

    }

    /**
     * Shows a progress dialog and clears finished tasks on a new thread. The handler dismisses the
     * dialog and refreshes the lists when the thread's message arrives, and the text-change
     * broadcast is sent from the thread.
     */
    private void doClearFinishTasks() {

        mClearDoneProgressDialog = new Dialog(this, R.style.CustomDialog);
        mUtility.showCommonProgressDialog(this,
                mClearDoneProgressDialog, R.string.str_deleting);
        Thread thread = new Thread() {  // 创建一个线程类。
            public void run() {
                mMemoDatabaseHelper
                        .clearFinishTasks("memo_everyday_table_name");

                // arg1 tells mHandler which job has finished. Sending the message is the only
                // way this thread hands control back to the UI thread.
                Message msg = new Message();
                msg.arg1 = HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_CLEAR_DONE;
                mHandler.sendMessage(msg);

                Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
                sendBroadcast(it);

            }
        };
        thread.start();

    }

    /**
     * The MENU_ item ids set here are the ones onOptionsItemSelected switches on and
     * onPrepareOptionsMenu looks up, so the three must stay in step.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_CLEAR_FINISH_TASKS, 0, R.string.str_menu_clear_finish_tasks).setIcon(
                R.drawable.ic_delete);
        menu.add(0, MENU_GROUP_OPERATIONS, 0, R.string.str_group_operation).setIcon(
                R.drawable.ic_group_operation);
        menu.add(0, MENU_EXPAND_ALL, 0, R.string.str_expand_all).setIcon(
                R.drawable.ic_expand_all);
        menu.add(0, MENU_SETTINGS_ENTRY, 0, R.string.str_settings).setIcon(R.drawable.ic_settings);
        menu.add(0, MENU_PERFORMANCE_ENTRY, 0, R.string.str_menu_preformance).setIcon(
                R.drawable.ic_performance);
        menu.add(0, MENU_MANAGER_ENTRY, 0, R.string.str_menu_toggle_tds).setIcon(
                R.drawable.ic_notebook);
        return true;
    }

    /**
     * True when no group is expanded, including an empty list where the loop never runs.
     */
    private boolean isCurrentGroupsAllShrink() {
        int rowNumber = mCurrentListView.getCount();
        Log.d("MemoActivity", "rowNumber : " + rowNumber);
        for (int i = 0; i < rowNumber; i++) {
            if (mCurrentListView.isGroupExpanded(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Setting the same adapter again starts the list with every group collapsed, which serves as
     * collapse-all.
     */
    private void doShrinkAllGroups() {

        mCurrentListView.setAdapter(mCurrentAdapter);

    }

    /**
     * Expands each group not already open.
     */
    private void doExpandAllGroups() {

        int rowNumber = mCurrentListView.getCount();
        Log.d("MemoActivity", "rowNumber : " + rowNumber);
        for (int i = 0; i < rowNumber; i++) {
            if (!mCurrentListView.isGroupExpanded(i)) {
                mCurrentListView.expandGroup(i);
            }
        }

    }

    /**
     * If any group is open, all are collapsed; only an all-collapsed list is expanded.
     */
    private void doExpandOrShrinkAllGroups() {

        if (isCurrentGroupsAllShrink()) {
            doExpandAllGroups();
        } else {
            doShrinkAllGroups();
        }
    }

    /**
     * The expand-all item's label depends on the layout: in 200 it hides or shows the tab strip,
     * in 300 the group bar, otherwise it offers expand or shrink from the current expansion. It
     * must match what onOptionsItemSelected does for the same item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mTaskDisplayStyle == 200) {
            if ((mTabScrollView != null)
                    && (mTabScrollView.getVisibility() == View.VISIBLE)) {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_hide_group_bar).setIcon(
                        R.drawable.ic_shrink_all);
            } else {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_show_group_bar).setIcon(
                        R.drawable.ic_expand_all);
            }
        } else if (mTaskDisplayStyle == 300) {
            if ((mTTSLayoutGroupListHolder != null)
                    && (mTTSLayoutGroupListHolder.getVisibility() == View.VISIBLE)) {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_hide_group_bar).setIcon(
                        R.drawable.ic_shrink_all);
            } else {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_show_group_bar).setIcon(
                        R.drawable.ic_expand_all);
            }
        } else {
            if (isCurrentGroupsAllShrink()) {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_expand_all).setIcon(
                        R.drawable.ic_expand_all);
            } else {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_shrink_all).setIcon(
                        R.drawable.ic_shrink_all);
            }
        }

        return true;
    }

    /**
     * Applies the stored display style, defaulting to 100 when unset. Layout 200 shows the tab
     * host and refreshes its canvas, 100 the expandable list, 300 the group bar with a full
     * rebuild; an unknown value changes only the dividers. A stored false for the tab preference
     * hides the strip or bar, while true leaves its visibility as it is.
     */
    void doUpdateDisplayStyle() {

        mTaskDisplayStyle = mPreferences.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
        Log.d("MemoActivity", "mTaskDisplayStyle:" + mTaskDisplayStyle);

        if (mTaskDisplayStyle == 200) {
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTab_main_layout.setVisibility(View.VISIBLE);
            mTTSLayoutGroupOnTop.setVisibility(View.GONE);
            boolean showTab = mPreferences.getBoolean(
                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
            if (!showTab) {
                mTabScrollView.setVisibility(View.GONE);
            }
            mTitleBarLayout.setVisibility(View.VISIBLE);
            mTitleBarLayoutNew.setVisibility(View.GONE);
            updateHWViewForTab();
        } else if (mTaskDisplayStyle == 100) {
            mMain_layout_for_theme.setVisibility(View.VISIBLE);
            mTab_main_layout.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.GONE);
            mTitleBarLayout.setVisibility(View.VISIBLE);
            mTitleBarLayoutNew.setVisibility(View.GONE);
        } else if (mTaskDisplayStyle == 300) {
            mTab_main_layout.setVisibility(View.GONE);
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.VISIBLE);
            boolean showTab = mPreferences.getBoolean(
                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
            if (!showTab) {
                mTTSLayoutGroupListHolder.setVisibility(View.GONE);
            }
            updateTTSRebuild();
        }
        updateDivider();
    }

    /**
     * Cycles the layout from 100 to 200 to 300 and back to 100, refreshes what the new layout
     * needs, and stores the new value.
     */
    void doToggleDisplayStyle() {

        mTaskDisplayStyle = mPreferences.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
        if (mTaskDisplayStyle == 200) {
            mTaskDisplayStyle = 300;
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTab_main_layout.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.VISIBLE);
            updateTTSRebuild();
        } else if (mTaskDisplayStyle == 100) {
            mTaskDisplayStyle = 200;
            mTab_main_layout.setVisibility(View.VISIBLE);
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.GONE);
            updateTab();
        } else if (mTaskDisplayStyle == 300) {
            mTaskDisplayStyle = 100;
            mMain_layout_for_theme.setVisibility(View.VISIBLE);
            mTab_main_layout.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.GONE);
            updateData();
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", mTaskDisplayStyle);
        editor.commit();

    }

    /**
     * Dispatches menu items. For expand-all, layouts 200 and 300 toggle the tab strip or the group
     * bar and store the choice under one shared key that doUpdateDisplayStyle reads for both; the
     * expandable list toggles expansion instead. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent it = new Intent();
        switch (item.getItemId()) {
            case MENU_CLEAR_FINISH_TASKS:

                showClearFinishTasksConfirm();
                break;
            case MENU_GROUP_OPERATIONS:

                showGroupOperationDialog();

                break;
            case MENU_EXPAND_ALL:

                if (mTaskDisplayStyle == 200) {

                    if (mTabScrollView != null) {
                        SharedPreferences.Editor editor = mPreferences.edit();
                        if (mTabScrollView.getVisibility() == View.VISIBLE) {
                            mTabScrollView.setVisibility(View.GONE);
                            editor.putBoolean(
                                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", false);
                        } else {
                            mTabScrollView.setVisibility(View.VISIBLE);
                            editor.putBoolean(
                                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
                        }
                        editor.commit();
                    }
                } else if (mTaskDisplayStyle == 300) {

                    if (mTTSLayoutGroupListHolder != null) {
                        SharedPreferences.Editor editor = mPreferences.edit();
                        if (mTTSLayoutGroupListHolder.getVisibility() == View.VISIBLE) {
                            mTTSLayoutGroupListHolder
                                    .setVisibility(View.GONE);
                            editor.putBoolean(
                                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", false);
                        } else {
                            mTTSLayoutGroupListHolder
                                    .setVisibility(View.VISIBLE);
                            editor.putBoolean(
                                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
                        }
                        editor.commit();
                    }

                } else {

                    doExpandOrShrinkAllGroups();
                }

                break;
            case MENU_SETTINGS_ENTRY:

                it.setClass(this, MemoSettingsActivity.class);
                startActivity(it);
                break;
            case MENU_PERFORMANCE_ENTRY:

                it.setClass(this, MemoPerformanceActivity.class);
                startActivity(it);
                break;
            case MENU_MANAGER_ENTRY:

                showConfigDisplayDialog();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Display options dialog: layout choice, style, title-bar colour and a link to more display
     * settings. Layout and colour changes are stored and applied at once.
     */
    public void showConfigDisplayDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.memo_settings_outlook_on_main_activity, null);

        final RadioGroup organizeStyleGroup = (RadioGroup)view.findViewById(R.id.rg_set_organize_style);

        final RadioButton rdbtn_exp_list = (RadioButton) view.findViewById(R.id.radio_exp_list);
        final RadioButton rdbtn_tab_on_right = (RadioButton) view.findViewById(R.id.radio_tab_on_right);
        final RadioButton rdbtn_tab_on_top = (RadioButton) view.findViewById(R.id.radio_tab_on_top);
        
        // Checks the radio button of the stored layout; any value other than 100 or 200 shows as
        // the group-bar layout.
        int displayStyle = mPreferences.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
        if(displayStyle == 100) {
            rdbtn_exp_list.setChecked(true);
            rdbtn_tab_on_right.setChecked(false);
            rdbtn_tab_on_top.setChecked(false);
        } else if(displayStyle == 200) {
            rdbtn_exp_list.setChecked(false);
            rdbtn_tab_on_right.setChecked(true);
            rdbtn_tab_on_top.setChecked(false);
        } else {
            rdbtn_exp_list.setChecked(false);
            rdbtn_tab_on_right.setChecked(false);
            rdbtn_tab_on_top.setChecked(true);
        }
        organizeStyleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = mPreferences.edit();
                // Any button other than the first two stores 300.
                if (checkedId == R.id.radio_exp_list) {
                    editor.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
                } else if (checkedId == R.id.radio_tab_on_right) {
                    editor.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 200);
                } else {
                    editor.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 300);
                }
                editor.commit();
                
                doUpdateDisplayStyle();
            }
        });
        final TextView tbcTitle = (TextView) view.findViewById(R.id.tv_tbc_title);
        final RadioGroup radioTbcGroup = (RadioGroup) view.findViewById(R.id.rg_set_tbc);
        final RadioButton rdbtn_tbc_blue = (RadioButton) view.findViewById(R.id.radio_tbc_blue);
        final RadioButton rdbtn_tbc_white = (RadioButton) view.findViewById(R.id.radio_tbc_white);
        final RadioButton rdbtn_tbc_pink = (RadioButton) view.findViewById(R.id.radio_tbc_pink);
        final RadioButton rdbtn_tbc_green = (RadioButton) view.findViewById(R.id.radio_tbc_green);
        final RadioButton rdbtn_tbc_purple = (RadioButton) view.findViewById(R.id.radio_tbc_purple);
        final RadioButton rdbtn_tbc_red = (RadioButton) view.findViewById(R.id.radio_tbc_red);
        final RadioButton rdbtn_tbc_black = (RadioButton) view.findViewById(R.id.radio_tbc_black);
        final RadioButton rdbtn_tbc_orange = (RadioButton) view.findViewById(R.id.radio_tbc_orange);
        final RadioGroup radioStyleGroup = (RadioGroup) view.findViewById(R.id.rg_set_style);
        final RadioButton rdbtn_traditional = (RadioButton) view.findViewById(R.id.radio_traditional);
        final RadioButton rdbtn_flat = (RadioButton) view.findViewById(R.id.radio_flat);
        final TextView tvStyleTitle = (TextView) view.findViewById(R.id.tv_style_title2);
        tvStyleTitle.setVisibility(View.GONE);
        radioStyleGroup.setVisibility(View.GONE);
        TextView tvMore = (TextView) view.findViewById(R.id.tv_more_body);
        tvMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mConfigDisplayDialog.dismiss();
                Intent it = new Intent();
                it.setClass(MemoActivity.this, MemoSettingsDisplay.class);
                startActivity(it);
            }
        });
        // Style 1 hides the colour choices, which apply only to the flat style.
        int style = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
        if (style == 2) {
            Log.d("MemoActivity", "STYLE_FLAT");
            rdbtn_flat.setChecked(true);
            rdbtn_traditional.setChecked(false);
        } else if (style == 1) {
            Log.d("MemoActivity", "STYLE_TRADITIONAL");
            rdbtn_flat.setChecked(false);
            rdbtn_traditional.setChecked(true);
            tbcTitle.setVisibility(View.GONE);
            radioTbcGroup.setVisibility(View.GONE);
        }
        // A style change is stored and onResume is run again to reapply the whole UI; an exception
        // from it is only printed.
        radioStyleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = mPreferences.edit();
                if (checkedId == R.id.radio_traditional) {
                    editor.putInt("Style.PREFS_NAME_STYLE", 1);
                    tbcTitle.setVisibility(View.GONE);
                    radioTbcGroup.setVisibility(View.GONE);
                } else if (checkedId == R.id.radio_flat) {
                    editor.putInt("Style.PREFS_NAME_STYLE", 2);
                    tbcTitle.setVisibility(View.VISIBLE);
                    radioTbcGroup.setVisibility(View.VISIBLE);
                }
                editor.commit();
                try {
                    onResume();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // rbArr and tbcArray are matched by index, so the stored index checks the button at that
        // position; the default 3 checks the green button.
        final RadioButton[] rbArr = {rdbtn_tbc_blue, rdbtn_tbc_white, rdbtn_tbc_pink, rdbtn_tbc_green, rdbtn_tbc_purple,
                rdbtn_tbc_red, rdbtn_tbc_black, rdbtn_tbc_orange};
        final int[] tbcArray = {0, 1, 2, 3, 4,
                5, 6, 7};
        int tbc = mPreferences.getInt("Style.PREFS_NAME_TBC", 3);
        for (int i = 0; i < rbArr.length; i++) {
            rbArr[i].setChecked(false);
            if (tbc == tbcArray[i]) {
                rbArr[i].setChecked(true);
            }
        }
        radioTbcGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = mPreferences.edit();
                // The checked button's position in rbArr gives the stored index, and updateUI then
                // repaints the title bars.
                for (int i = 0; i < rbArr.length; i++) {
                    if (checkedId == rbArr[i].getId()) {
                        editor.putInt("Style.PREFS_NAME_TBC", tbcArray[i]);
                    }
                }
                editor.commit();
                updateUI();
            }
        });

        // Tapping this area of the dialog closes it.
        LinearLayout layout_for_theme = (LinearLayout) view.findViewById(R.id.layout_for_theme);
        layout_for_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfigDisplayDialog.isShowing()) {
                    mConfigDisplayDialog.dismiss();
                }
            }
        });

        mConfigDisplayDialog = new Dialog(this, R.style.ConfigDisplayCustomDialog);
        mConfigDisplayDialog.setContentView(view);
        mConfigDisplayDialog.setCanceledOnTouchOutside(true);

        mConfigDisplayDialog.show();
    }

    /**
     * Category picker for moving one group. It refreshes mCursorForGroupNameList and
     * mGroupNameList, so it must be opened only from a group dialog that has set them, as the
     * modify and reorder dialogs do; after the move the main list, tabs and group bar are rebuilt.
     */
    public void showSelectCategoryDialog(final long groupId) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_category_select, null);

        mCategoryNameList = (ListView)view.findViewById(R.id.category_list);
        mCursorForCategoryNameList = mMemoDatabaseHelper.getAllCategorys();
        startManagingCursor(mCursorForCategoryNameList);
        
        CategorySelectorAdapter.GroupSelector sl = new CategorySelectorAdapter.GroupSelector() {
            @Override
            public void onSelect(long categoryId) {
                mMemoDatabaseHelper.moveGroupToCategory(groupId, categoryId);
                mCursorForGroupNameList.requery();
                mGroupNameList.invalidateViews();
                mCategorySelectDialog.dismiss();
                //refresh current task page
                mCurrentGroupCursor.requery();
                mCurrentListView.invalidateViews();
                updateTab();
                updateTTSRebuild();
            }
        };
        
        mCategoryNameList.setAdapter(new CategorySelectorAdapter(this, 
                R.layout.dialog_category_select_subview, 
                mCursorForCategoryNameList, 
                new String[] {"category_name"}, 
                new int[] { R.id.tv_group_name }, 
                sl));
        mCategoryNameList.setDivider(null);

        mCategorySelectDialog = new Dialog(this, R.style.CustomDialog);
        mCategorySelectDialog.setContentView(view);
        mCategorySelectDialog.setCanceledOnTouchOutside(true);
        mCategorySelectDialog.show();
    }
    
    /**
     * Full group editor for the current category: delete and rename through their dialogs, move up
     * or down with an immediate rebuild of every layout, move to another category, and the
     * show-on-widget flag.
     */
    public void showModifyGroupDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_group_modify, null);
        mGroupNameList = (ListView)view.findViewById(R.id.group_list);   
        mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(
                mCurrentCategoryId, 
                mShowDailyTask, 
                mShowEveryweekTask);        
        startManagingCursor(mCursorForGroupNameList);
        TextView tv_title = (TextView)view.findViewById(R.id.textview_dialog_title);
        TextView tv_hint = (TextView)view.findViewById(R.id.textview_dialog_hint);
        tv_title.setText(R.string.str_menu_group_modify_others);
        tv_hint.setVisibility(View.GONE);
        
        Button done = (Button) view.findViewById(R.id.btn_ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupModifyDialog.dismiss();
            }
        });

        GroupModification gm = new GroupModification() {
            @Override
            public void onModify(GroupOperationEnum operation, long groupId, String groupName, long order, long flag) {
                if (operation == GroupOperationEnum.DELETE) {
                    showDeleteGroupConfirm(groupId);
                } else if (operation == GroupOperationEnum.RENAME) {
                    showAddOrRenameGroupDialog(GroupOperation.RENAME_GROUP, groupId, groupName);
                } else if (operation == GroupOperationEnum.MOVEUP) {
                    mMemoDatabaseHelper.moveUpGroup(mCursorForGroupNameList, groupId, order);
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    //refresh current task page
                    mCurrentGroupCursor.requery();
                    mCurrentListView.invalidateViews();
                    updateTab();
                    updateTTSRebuild();
                } else if (operation == GroupOperationEnum.MOVEDOWN) {
                    mMemoDatabaseHelper.moveDownGroup(mCursorForGroupNameList, groupId, order);
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    //refresh current task page
                    mCurrentGroupCursor.requery();
                    mCurrentListView.invalidateViews();
                    updateTab();
                    updateTTSRebuild();
                } else if (operation == GroupOperationEnum.MOVETOCATEGORY) {
                	showSelectCategoryDialog(groupId);
                } else if (operation == GroupOperationEnum.SHOW_ON_WIDGET) {
                	// After the flag changes, a widget that was showing this group is switched to
                	// group 100, whichever way the flag was set.
                	mMemoDatabaseHelper.setNeedToShowOnWidget(groupId, flag);
                	mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    long widgetCurentGroupId = mPreferences.getLong("prefs_name_widget_current_group_id", 100L);
                    if (widgetCurentGroupId == groupId) {
                    	SharedPreferences.Editor editor = mPreferences.edit();
                		editor.putLong("prefs_name_widget_current_group_id", 100L);
                		editor.commit();
                		Intent switchIntent = new Intent("com.tortarex.memopro.widget.WidgetCommon.action.widget_group_updated");
                        sendBroadcast(switchIntent);
                    }
                }
            }
        };
        mGroupNameList.setAdapter(new GroupModifyAdapter(this, 
                R.layout.dialog_group_modify_subview, 
                mCursorForGroupNameList, 
                new String[] {"group_name"}, 
                new int[] { R.id.tv_group_name }, 
                gm));
        mGroupNameList.setDivider(null);

        mGroupModifyDialog = new Dialog(this, R.style.CustomDialog);
        mGroupModifyDialog.setContentView(view);
        mGroupModifyDialog.show();
    }
    
    /**
     * Reorder-and-move version of the group editor. In category 102 the hint lists group 100 and,
     * when shown, the daily and weekly groups as unmovable, for example the name of group 100 and
     * the daily name in brackets followed by the unmovable text.
     */
    public void showReorderAndMoveGroupDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_group_modify, null);
        mGroupNameList = (ListView)view.findViewById(R.id.group_list);   
        mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(
                mCurrentCategoryId, 
                mShowDailyTask, 
                mShowEveryweekTask);        
        startManagingCursor(mCursorForGroupNameList);
        TextView tv_title = (TextView)view.findViewById(R.id.textview_dialog_title);
        TextView tv_hint = (TextView)view.findViewById(R.id.textview_dialog_hint);
        tv_title.setText(R.string.str_reorder_move_groups);
        tv_hint.setVisibility(View.GONE);
        if (mCurrentCategoryId == 102L) {
        	tv_hint.setVisibility(View.VISIBLE);
        	String hint = "[" + mMemoDatabaseHelper.getGroupName(
            	"memo_group_table_name",
            	100L);
			if (mShowDailyTask) {
				hint += ", " + mDailyGroupName;
			}
			if (mShowEveryweekTask) {
				hint += ", " + mWeeklyGroupName;
			}
        	hint += "] " + this.getString(R.string.str_group_unmovable);
        	tv_hint.setText(hint);
        }
        Button done = (Button) view.findViewById(R.id.btn_ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupReorderAndMoveDialog.dismiss();
            }
        });

        GroupModification gm = new GroupModification() {
            @Override
            public void onModify(GroupOperationEnum operation, long groupId, String groupName, long order, long flag) {
                if (operation == GroupOperationEnum.MOVEUP) {
                    mMemoDatabaseHelper.moveUpGroup(mCursorForGroupNameList, groupId, order);
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    //refresh current task page
                    mCurrentGroupCursor.requery();
                    mCurrentListView.invalidateViews();
                    updateTab();
                    updateTTSRebuild();
                } else if (operation == GroupOperationEnum.MOVEDOWN) {
                    mMemoDatabaseHelper.moveDownGroup(mCursorForGroupNameList, groupId, order);
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    //refresh current task page
                    mCurrentGroupCursor.requery();
                    mCurrentListView.invalidateViews();
                    updateTab();
                    updateTTSRebuild();
                } else if (operation == GroupOperationEnum.MOVETOCATEGORY) {
                	showSelectCategoryDialog(groupId);
                }
            }
        };
        mGroupNameList.setAdapter(new GroupReorderAdapter(this, 
                R.layout.dialog_group_reorder_subview, 
                mCursorForGroupNameList, 
                new String[] {"group_name"}, 
                new int[] { R.id.tv_group_name }, 
                gm));
        mGroupNameList.setDivider(null);

        mGroupReorderAndMoveDialog = new Dialog(this, R.style.CustomDialog);
        mGroupReorderAndMoveDialog.setContentView(view);
        mGroupReorderAndMoveDialog.show();
    }

	/**
	 * Delete-only group list. In category 102 the hint names group 100 and, when shown, the daily
	 * and weekly groups as undeletable; each delete still asks for confirmation.
	 */
	public void showDeleteGroupDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_group_modify, null);

		mGroupNameList = (ListView) view.findViewById(R.id.group_list);
		mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		// The activity keeps this cursor and closes it in onDestroy.
		startManagingCursor(mCursorForGroupNameList);

		TextView tv_title = (TextView) (view.findViewById(R.id.textview_dialog_title));
		TextView tv_hint = (TextView) (view.findViewById(R.id.textview_dialog_hint));
		tv_title.setText(R.string.str_menu_item_delete_groups);
		tv_hint.setVisibility(View.GONE);

		if (mCurrentCategoryId == 102L) {
			tv_hint.setVisibility(View.VISIBLE);
			String hint;
			hint = "[" + mMemoDatabaseHelper.getGroupName("memo_group_table_name", 100L);
			if (mShowDailyTask) {
				hint += (", " + mDailyGroupName);
			}
			if (mShowEveryweekTask) {
				hint += (", " + mWeeklyGroupName);
			}
			hint += ("] " + getString(R.string.str_group_undeletable));
			tv_hint.setText(hint);
		}

		Button b = (Button) view.findViewById(R.id.btn_ok);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGroupDeleteDialog.dismiss();
			}
		});

		GroupModification gm = new GroupModification() {
			@Override
			public void onModify(GroupOperationEnum operation, long group_id, String new_group_name, long order, long flag) {
				if (operation == GroupOperationEnum.DELETE) {
					showDeleteGroupConfirm(group_id);
				}
			}
		};

		mGroupNameList.setAdapter(new GroupDeleteAdapter(this, R.layout.dialog_group_delete_subview, mCursorForGroupNameList,
				new String[] { "group_name" }, new int[] { R.id.tv_group_name }, gm));

		mGroupNameList.setDivider(null);
		mGroupDeleteDialog = new Dialog(this, R.style.CustomDialog);
		mGroupDeleteDialog.setContentView(view);
		mGroupDeleteDialog.show();
	}

	/**
	 * Rename-only group list. The hint names only the daily and weekly groups, matching the
	 * long-press menu where group 100 can be renamed but not deleted, and appears only in category
	 * 102 with at least one of them shown.
	 */
	public void showRenameGroupDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_group_modify, null);

		mGroupNameList = (ListView) view.findViewById(R.id.group_list);
		mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(mCursorForGroupNameList);

		TextView tv_title = (TextView) (view.findViewById(R.id.textview_dialog_title));
		TextView tv_hint = (TextView) (view.findViewById(R.id.textview_dialog_hint));
		tv_title.setText(R.string.str_menu_item_rename_groups);
		tv_hint.setVisibility(View.GONE);

		if ((mCurrentCategoryId == 102L) && (mShowDailyTask || mShowEveryweekTask)) {
			tv_hint.setVisibility(View.VISIBLE);
			String hint = "";
			if (mShowDailyTask && mShowEveryweekTask) {
				hint = "[" + mDailyGroupName + ", " + mWeeklyGroupName + "] " + getString(R.string.str_group_unrenamable);
			} else if (mShowDailyTask) {
				hint = "[" + mDailyGroupName + "] " + getString(R.string.str_group_unrenamable);
			} else if (mShowEveryweekTask) {
				hint = "[" + mWeeklyGroupName + "] " + getString(R.string.str_group_unrenamable);
			}
			tv_hint.setText(hint);
		}

		Button b = (Button) view.findViewById(R.id.btn_ok);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGroupRenameDialog.dismiss();
			}
		});

		GroupModification gm = new GroupModification() {
			@Override
			public void onModify(GroupOperationEnum operation, long group_id, String group_name, long order, long flag) {
				if (operation == GroupOperationEnum.RENAME) {
					showAddOrRenameGroupDialog(GroupOperation.RENAME_GROUP, group_id, group_name);
				}
			}
		};

		mGroupNameList.setAdapter(new GroupRenameAdapter(this, R.layout.dialog_group_rename_subview, mCursorForGroupNameList,
				new String[] { "group_name" }, new int[] { R.id.tv_group_name }, gm));

		mGroupNameList.setDivider(null);
		mGroupRenameDialog = new Dialog(this, R.style.CustomDialog);
		mGroupRenameDialog.setContentView(view);
		mGroupRenameDialog.show();

	}

	/**
	 * Group picker for the current category. GroupSelectorAdapter gets the handler and
	 * HANDLER_MSG_UPDATE_SELECTED_GROUP; the handler then selects the group and closes
	 * mTypeSelectorDialog, which is assigned here before any row can be tapped.
	 */
	public void showSelectTaskTypeDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.memo_type_selector, null);

		mGroupNameList = (ListView) view.findViewById(R.id.group_list);

		Cursor cursor = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(cursor);
		mGroupNameList.setAdapter(new GroupSelectorAdapter(mMemoDatabaseHelper, mCurrentGroupId, HANDLER_MSG_UPDATE_SELECTED_GROUP, mHandler, this,
				R.layout.memo_listview_group_selector_layout, cursor, new String[] { "group_name" },
				new int[] { R.id.tv_group_name }));

		mGroupNameList.setDivider(null);
		mTypeSelectorDialog = new Dialog(this, R.style.CustomDialog);
		mTypeSelectorDialog.setContentView(view);
		mTypeSelectorDialog.setCanceledOnTouchOutside(true);
		mTypeSelectorDialog.show();
	}

	/**
	 * Starts the help screen when asked and does nothing otherwise.
	 */
	public void showHelpDialog(boolean show_help_dialog) {
		if (show_help_dialog) {
			Intent it = new Intent(MemoActivity.this, MemoHelpActivity.class);
			startActivity(it);
		}
	}

	public void showPassworLogin(boolean show) {
		if (show) {
			Intent it = new Intent(MemoActivity.this, MemoPasswordLogin.class);
			// The request code marks the password-login result in onActivityResult.
			startActivityForResult(it, PASSOWRD_LOGIN_REQUEST_CODE);
		}
	}

	/**
	 * Saves the input box text as a new task in the current group. The order is the creation time,
	 * or one below the group's smallest order when new tasks go to the bottom, so a minimum of
	 * 1000 gives 999. When the group lies in the shown category it is expanded, the list
	 * requeried, the group selected and its tab shown, and open pages and the flat list refreshed.
	 */
	public void doAddNewTask() {

		long memoId = mUtility.getNextMemoId(mPreferences);
		long createDay = System.currentTimeMillis();
		long memoGroupId = mCurrentGroupId;

		// The confirmation toast is shown before the insert runs.
		Toast.makeText(MemoActivity.this, getString(R.string.str_item_saved), Toast.LENGTH_SHORT).show();

		long order = createDay;
		boolean showNewTaskOnBottom = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_NEW_TASK_ON_GROUP_BOTTOM", false);
		if (showNewTaskOnBottom) {
			order = mMemoDatabaseHelper.getMinOrder(memoGroupId) - 1;
		}

		mMemoDatabaseHelper.insertData("memo_everyday_table_name", memoId, 10L, createDay, -1L, order, memoGroupId,
				mEtTaskInputbox.getText().toString(), 0, false, true, -1L, -1);
		// The box is cleared only after its text has been read for the insert.
		mEtTaskInputbox.setText("");

		long cid = mMemoDatabaseHelper.getCategoryIdByGroupId(mCurrentGroupId);
		if (cid == mCurrentCategoryId) {
			int groupPosition = mMemoDatabaseHelper.getGroupPositionByGroupId(mCurrentCategoryId, mCurrentGroupId, mShowDailyTask,
					mShowEveryweekTask);
			Log.d("MemoActivity", "groupPosition : " + groupPosition);
			Log.d("MemoActivity", "mGroupState.length : " + mGroupState.length);
			// Expansion is checked against the live list count, not the snapshot array.
			if ((groupPosition >= 0) && (groupPosition < mCurrentListView.getCount())) {
				if (!mCurrentListView.isGroupExpanded(groupPosition)) {
					mCurrentListView.expandGroup(groupPosition);
				}
			}
			mCurrentGroupCursor.requery();
			mCurrentListView.invalidateViews();
			
			if(groupPosition < mCurrentListView.getCount()){
				mCurrentListView.setSelectedGroup(groupPosition);
			}
			
			switchTabToCurrentGroup(groupPosition);
			sendBroadcast(new Intent("MemoManagerSubViewNew.INTENT_ACTION_NEW_TASK_ADDED"));
			
			updateTTSRefreshOnly();
		}

	}

	/**
	 * Central click handler, dispatched by the identity of the clicked view.
	 */
	@Override
	public void onClick(View v) {
		Log.d("MemoActivity", "ON CLICK");
		// Add button: a handwriting group refuses typed text.
		if (v == mIv_add_task) {
			if (mMemoDatabaseHelper.isHandwriteGroup(mCurrentGroupId)) {
				Toast.makeText(MemoActivity.this, R.string.str_cannot_add_text_into_handwrite_group, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// Typed text is saved directly; an empty box opens the full editor instead, with
			// ADD_ITEM_REQUEST_CODE.
			if (mEtTaskInputbox.getText().toString().length() > 0) {
				doAddNewTask();
				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			} else {
				Intent it = new Intent();
				it.setClass(MemoActivity.this, MemoEditorAddNewTask.class);
				it.setAction("com.tortarex.memopro.memoeditor.action_add_memo");
				it.putExtra("add_item_action_data_key_group_id", mCurrentGroupId);
				startActivityForResult(it, ADD_ITEM_REQUEST_CODE);
			}
		} else if (v == mIv_select_group) {
			showSelectTaskTypeDialog();
		} else if (v == mIv_reorder_done) {
			mIv_add_task.setVisibility(View.VISIBLE);
			mIv_reorder_done.setVisibility(View.GONE);
			mItemOperateHelper.setInReorderStatus(false);
			mTTSItemOperateHelper.setInReorderStatus(false);
			sendBroadcast(new Intent("MemoActivity.ACTION_REORDER_DONE"));
		} else if (v == mLayoutTimeToggle) {
			// Opening the board replaces the toggle text with the board title and refreshes the
			// numbers; closing shows the current time again. A visible category bar keeps the
			// full-width toggle hidden.
			if (mLayoutTime.getVisibility() == View.VISIBLE) {
				mLayoutTime.setVisibility(View.GONE);
				mTvTime.setText(getFormatCurrentTime());
			} else {
				mLayoutTime.setVisibility(View.VISIBLE);
				mTvTime.setText(R.string.str_time_table);
				updateTimeBoard(TBUpdateEnum.UPDATE_NUMBER_ONLY);
			}
			if (mShowCategoryBar) {
				mLayoutTimeToggleFull.setVisibility(View.GONE);
			}
		} else if (v == mTimeTableToggle2) {
			// The second toggle also shows or hides the full-width toggle area together with the
			// board.
			if (mLayoutTime.getVisibility() == View.VISIBLE) {
				mLayoutTime.setVisibility(View.GONE);
				mTvTime.setText(getFormatCurrentTime());
				mLayoutTimeToggleFull.setVisibility(View.GONE);
			} else {
				mLayoutTime.setVisibility(View.VISIBLE);
				mTvTime.setText(R.string.str_time_table);
				updateTimeBoard(TBUpdateEnum.UPDATE_NUMBER_ONLY);
				mLayoutTimeToggleFull.setVisibility(View.VISIBLE);
			}
		} else if (v == mIvConfigTimeBoard) {
			// Switches between configuration mode and the normal board, and swaps the icon to
			// match the new mode.
			if (mConfigingTimeBoard) {
				updateTimeBoard(TBUpdateEnum.SHOW_NEED_TO_SHOW);
				mIvConfigTimeBoard.setImageResource(R.drawable.ic_time_board_config);
			} else {
				updateTimeBoard(TBUpdateEnum.SHOW_ALL);
				mIvConfigTimeBoard.setImageResource(R.drawable.ic_time_board_config_done);
			}
			mConfigingTimeBoard = !mConfigingTimeBoard;
		} else if (v == mIvShowMenu) {
			// The board is closed and the time text restored before the menu opens.
			mLayoutTime.setVisibility(View.GONE);
			mTvTime.setText(getFormatCurrentTime());
			if (mShowCategoryBar) {
				mLayoutTimeToggleFull.setVisibility(View.GONE);
			}
			openOptionsMenu();
		} else if (v == mIvConfigCategory) {
			showConfigCategoryDialog();
		} else if (v == mIvShowCategory) {
			toggleCategory();
		}else if (v == mIvSetPen) {
			Log.d("MemoActivity", "mIvSetPen");
			// mStatus holds STATUS_PEN or STATUS_ERASER; both handwriting views are switched so
			// the tab and full-screen views stay in step.
			mStatus = STATUS_PEN;
			mHWView.usePen();
			mHWViewForTab.usePen();
			mIvSetPen.setImageResource(R.drawable.ic_pen_select);
			mIvSetEraser.setImageResource(R.drawable.ic_eraser);
		} else if (v == mIvSetEraser) {
			Log.d("MemoActivity", "mIvSetEraser");
			mStatus = STATUS_ERASER;
			mHWView.useEraser();
			mHWViewForTab.useEraser();
			mIvSetPen.setImageResource(R.drawable.ic_pen);
			mIvSetEraser.setImageResource(R.drawable.ic_eraser_select);
		} else if (v == mTvSetPenSize) {
			Log.d("MemoActivity", "mIvSetSize");
			showSetPenWidthDialog();
		} else if (v == mTvSetEraserSize) {
			Log.d("MemoActivity", "mIvSetSize");
			showSetEraserWidthDialog();
		} else if (v == mIvSetColor) {
			// Builds the colour picker with the current pen colour. OK calls postSelect on the
			// picker view, and the five swatches below set the picker's colour by index; the
			// second swatch sets Color.GRAY.
			Log.d("MemoActivity", "mIvSetColor");
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_color_picker, null);
			final ColorPickerView cpv = (ColorPickerView) view.findViewById(R.id.cpv);
			cpv.init(this, mPenColor);
			
			Button select = (Button) view.findViewById(R.id.btn_ok);
			select.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					cpv.postSelect();
					mColorPicker.dismiss();
				}
				
			});
			
			int[] view_id = new int[] {
					R.id.tv_color_black,
					R.id.tv_color_black2,
					R.id.tv_color_black3,
					R.id.tv_color_black4,
					R.id.tv_color_black5,
			};
			int[] color = new int[] {
					Color.BLACK,
					Color.GRAY,
					0xffaaaaaa,
					Color.LTGRAY,
					0xffdddddd,
			};
			
			mColorPicker = new Dialog(this, R.style.CustomDialog);
			for(int i = 0; i < view_id.length; i++){
				TextView tv = (TextView) view.findViewById(view_id[i]);
				final int c = color[i];
				tv.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						cpv.setColor(c);
					}
					
				});
			}
			
			mColorPicker.setContentView(view);
			mColorPicker.setCanceledOnTouchOutside(true);
			mColorPicker.show();
		} else if (v == mIvMore) {
			Log.d("MemoActivity", "mIvMore");
			openOptionsMenu();
		} else if (v == mIvShare) {

			// Share saves the canvas of the active layout first; the share itself runs when the
			// receiver gets the saved or not-changed result and finds mWaitToShareImage set.
			if (mTaskDisplayStyle == 200) {
				mHWViewForTab.saveBitmapToSdcard2();
			} else if (mTaskDisplayStyle == 300) {
				mHWView.saveBitmapToSdcard2();
			} 
			
			mWaitToShareImage = true;
		} else if (v == mIvSave) {
			// The flag is set before the save starts, so the receiver shows progress and the saved
			// message for this save.
			mWaitSaveResult = true;
			if (mTaskDisplayStyle == 200) {
				mHWViewForTab.saveBitmapToSdcard2();
			} else if (mTaskDisplayStyle == 300) {
				mHWView.saveBitmapToSdcard2();
			}
		} else if (v == mIvImportBitmap) {
			// Request code 2 is handled by the image branch of onActivityResult.
			startActivityForResult(new Intent(MemoActivity.this, SelectPicPopupWindow.class), 2);
		}
	}

	/**
	 * Flips and stores the category bar setting and shows or hides the bar; the time toggles are
	 * left as they are.
	 */
	void toggleCategory() {
		mShowCategoryBar = !mShowCategoryBar;

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", mShowCategoryBar);
		editor.commit();

		if (mShowCategoryBar) {
			mCategoryLayout.setVisibility(View.VISIBLE);
		} else {
			mCategoryLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Formats the current time with the pattern taken from resources.
	 */
	String getFormatCurrentTime() {
		String format_simple = getResources().getString(R.string.format_simple);
		String formatTime = mUtility.formatTimeNoZero(format_simple, System.currentTimeMillis());
		return formatTime;
	}

	/**
	 * Stores the chosen first day of the week and refreshes the board numbers; the weekly item
	 * update uses the new day at the next updateData.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.d("MemoActivity", "onCheckedChanged");
		if (checkedId == mRdbtn_monday.getId()) {
			Log.d("MemoActivity", "mRdbtn_monday");
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("prefs_name_first_day_of_week", Calendar.MONDAY);
			editor.commit();
			mFirstDayOfWeek = Calendar.MONDAY;
			updateTimeBoard(TBUpdateEnum.UPDATE_NUMBER_ONLY);
		} else if (checkedId == mRdbtn_sunday.getId()) {
			Log.d("MemoActivity", "mRdbtn_sunday");
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("prefs_name_first_day_of_week", Calendar.SUNDAY);
			editor.commit();
			mFirstDayOfWeek = Calendar.SUNDAY;
			updateTimeBoard(TBUpdateEnum.UPDATE_NUMBER_ONLY);
		}
	}

	/**
	 * Called by ColorPickerView.postSelect when OK is pressed in the colour dialog. The colour is
	 * stored and given to both handwriting views; setPenColor also changes the live paint, so the
	 * active tool is applied again, as after a width change.
	 */
	@Override
	public void colorChanged(int color) {
		mPenColor = color;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("Cst.PREFS_NAME_PEN_COLOR", color);
		editor.commit();
		mHWView.setPenColor(color);
		mHWViewForTab.setPenColor(color);
		if (mStatus == STATUS_PEN) {
			mHWView.usePen();
			mHWViewForTab.usePen();
		} else {
			mHWView.useEraser();
			mHWViewForTab.useEraser();
		}
	}

	/**
	 * All message types are read from arg1. Worker threads post here so that views change only on
	 * the UI thread. The stats ping from updateActiveUserCountOnRemoteServer arrives with arg1 0
	 * (its code is in what), matches no case and is ignored.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.arg1) {
			// Item menu for the memo id carried in the bundle.
			case HANDLER_MSG_SHOW_LONG_CLICK_MENU:
				Log.d(TAG, "HANDLER_MSG_SHOW_LONG_CLICK_MENU");
				showItemLongClickMenu(msg.getData().getLong(MSG_DATA_MEMO_ID));
				break;

			// Sent by a long press on a group row of the expandable list.
			case HANDLER_MSG_SHOW_GROUP_LONG_CLICK_MENU:
				Log.d(TAG, "HANDLER_MSG_SHOW_GROUP_LONG_CLICK_MENU");
				showGroupLongClickMenu(msg.getData()
						.getLong(MSG_DATA_GROUP_ID), msg.getData().getString(
						MSG_DATA_CURRENT_GROUP_NAME));
				break;

			// Plain refresh of the expandable list and the flat list.
			case HANDLER_MSG_UPDATE_CURRENT_VIEW:
				Log.d(TAG, "HANDLER_MSG_UPDATE_CURRENT_VIEW");
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();
				updateTTSRefreshOnly();
				break;

			// The progress dialog was created before the worker started, so it exists here; tab
			// pages are then told to reload.
			case HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_CLEAR_DONE:
				Log.d(TAG, "HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_CLEAR_DONE");
				if (mClearDoneProgressDialog.isShowing()) {
					mClearDoneProgressDialog.dismiss();
				}
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();
				updateTTSRefreshOnly();
				sendBroadcast(new Intent(
						"MemoManagerSubViewNew.INTENT_ACTION_NEW_TASK_ADDED"));// clear all done from memoactivity
				break;

			// End of updateData: the progress bar gives way to the list, which is requeried.
			case HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA:
				Log.d(TAG, "HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA");
				mPb_update_data.setVisibility(View.GONE);
				mCurrentListView.setVisibility(View.VISIBLE);
			
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();

				// 如果是从小工具调用的
				if (mEnterFromWidget) {
					mEnterFromWidget = false;
					Log.d(TAG, "mEnterFromWidget showGroupId : " + mShowWidgetGroupId);
					// Returning here skips the scroll to the last added group and the superclass
					// call.
					if (mShowWidgetGroupId == 3L) {
						// do nothing
						return;
					}

					// Position of the widget's group in the current category; a valid position is
					// expanded and scrolled to, then the selection, hint and tab follow that
					// group.
					final int pos = mMemoDatabaseHelper.getGroupPositionByGroupId(
							mCurrentCategoryId, mShowWidgetGroupId, mShowDailyTask,
							mShowEveryweekTask);
					if (pos >= 0
							&& pos < mCurrentListView.getCount()) {
						mCurrentListView.expandGroup(pos);
						mCurrentListView.setSelectedGroup(pos);
					}
					mCurrentGroupId = mShowWidgetGroupId;

					String currentGroupName = mMemoDatabaseHelper.getGroupName(
							"memo_group_table_name", mCurrentGroupId);
					mEtTaskInputbox.setHint(MemoGroupNameFormator
							.format_length16(currentGroupName));
					switchTabToCurrentGroup(-1);
					if (mTaskDisplayStyle == 300) {
						updateTTSRebuild();
					}
				}

				// Scrolls once to the group that received a task from the editor, then forgets the
				// position.
				if (mLastAddedGroupPos != -1) {
					if (mLastAddedGroupPos < mCurrentListView.getCount()) {
						mCurrentListView.setSelectedGroup(mLastAddedGroupPos);
					}
					mLastAddedGroupPos = -1;
				}
				break;

			// Group chosen in the picker, passed under two bundle keys.
			case HANDLER_MSG_UPDATE_SELECTED_GROUP:
				Log.d(TAG, "tv on click");
				long groupId = msg.getData().getLong(
						"Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_ID");
				String currentGroupName = msg.getData().getString(
						"Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_NAME");
				mLastGroupId = mCurrentGroupId;
				mCurrentGroupId = groupId;
				mEtTaskInputbox.setHint(MemoGroupNameFormator
						.format_length16(currentGroupName));
				switchTabToCurrentGroup(-1);
				if (mTypeSelectorDialog.isShowing()) {
					mTypeSelectorDialog.dismiss();
				}
				// The group bar of style 300 is built from mCurrentGroupId and must follow it.
				if (mTaskDisplayStyle == 300) {
					updateTTSRebuild();
				}
				break;

			// Category changed: a new group cursor and adapter are built, the old cursor staying
			// in mManagedCursors until onDestroy, and the category's first group becomes current;
			// an empty category keeps the previous group id. The tabs, and in layout 300 the group
			// bar, are rebuilt.
			case HANDLER_MSG_UPDATE_SELECTED_CATEGORY:
				Log.d(TAG, "HANDLER_MSG_UPDATE_SELECTED_CATEGORY");
				mCurrentGroupCursor = mMemoDatabaseHelper.getAllGroups(
						mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
				startManagingCursor(mCurrentGroupCursor);
				mCurrentAdapter = new MyExpandableListAdapter(
						mCurrentGroupCursor,
						MemoActivity.this,
						R.layout.memo_listview_parent_layout,
						R.layout.memo_listview_child_layout,
						new String[] { "group_name" },
						new int[] { R.id.tv_group_name },
						new String[] { "content" },
						new int[] { R.id.content });
				mCurrentListView.setAdapter(mCurrentAdapter);
				ArrayList<Long> gidList = mMemoDatabaseHelper.getAllGroupIdList(mCurrentGroupCursor);
				if (gidList!=null && gidList.size()>0) {
					mLastGroupId = mCurrentGroupId;
					mCurrentGroupId = gidList.get(0);
				}
				updateTab();
				if (mTaskDisplayStyle == 300) {
					updateTTSRebuild();
				}
				break;
			}
			// Every message is passed on to Handler's default handling afterwards.
			super.handleMessage(msg);
		}
	}

	/**
	 * Expandable list of layout 100: group rows come from mCurrentGroupCursor, child rows from a
	 * cursor opened per group.
	 */
	class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
		/**
		 * Reorders the arguments into SimpleCursorTreeAdapter's order: context, cursor, group
		 * layout and mapping, then child layout and mapping.
		 */
		public MyExpandableListAdapter(Cursor cursor, Context context,
				int groupLayout, int childLayout, String[] groupFrom,
				int[] groupTo, String[] childrenFrom, int[] childrenTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
					childrenFrom, childrenTo);
		}

		/**
		 * Binds one group row: a per-row add button, theme colours, an optional text colour
		 * override, the text size, a long press that asks the handler for the group menu, and a
		 * tap that toggles expansion.
		 */
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			super.bindGroupView(view, context, cursor, isExpanded);
			int groupIdColumnIndex = cursor
					.getColumnIndex("group_id");
			int groupNameColunmIndex = cursor
					.getColumnIndex("group_name");
			final long groupId = cursor.getLong(groupIdColumnIndex);
			final String groupName = cursor.getString(groupNameColunmIndex);
			// The group cursor's row position equals the group's position in the list, which the
			// click listener uses to expand or collapse it.
			final int pos = cursor.getPosition();

			TextView tv = (TextView) view.findViewById(R.id.tv_group_name);
			ImageView iv = (ImageView) view
					.findViewById(R.id.iv_add_item_of_group);
			// Opens the editor for this row's group; the result returns through
			// ADD_ITEM_REQUEST_CODE in onActivityResult.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(MemoActivity.this, MemoEditorAddNewTask.class);
					it.setAction("com.tortarex.memopro.memoeditor.action_add_memo");
					it.putExtra(ADD_ITEM_ACTION_DATA_KEY_GROUP_ID, groupId);
					startActivityForResult(it, ADD_ITEM_REQUEST_CODE);
				}
			});

			if (mTheme == 100) {
				view.setBackgroundResource(R.drawable.list_bg);
				tv.setTextColor(0xffffffff);
			} else if (mTheme == 200) {
				view.setBackgroundResource(R.drawable.list_bg_white);
				tv.setTextColor(0xff000000);
			} else if (mTheme == 300) {
				view.setBackgroundResource(R.drawable.list_bg_pink);
				tv.setTextColor(0xff000000);
			} else {
				Log.d(TAG, "Error unknown theme");
			}

			// 非默认颜色时，需要修改
			// Color
			if (mGroupTextColor != 1) {
				// Group text colour 1 keeps the theme colour; 3 gives blue and 2 black.
				if (mGroupTextColor == 3) {
					tv.setTextColor(0xff0199cc);
				} else if (mGroupTextColor == 2) {
					tv.setTextColor(Color.BLACK);
				}
			}

			// Size setting 2 gives 27 sp, any other value 20 sp.
			if (mGroupTextSize == 2) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			} else {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}

			view.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Message msg = new Message();
					// Only a row whose parent is the main list posts the message.
					if (v.getParent() == mCurrentListView) {
						msg.arg1 = HANDLER_MSG_SHOW_GROUP_LONG_CLICK_MENU;
						Bundle data = new Bundle();
						data.putLong(MSG_DATA_GROUP_ID, groupId);
						data.putString(MSG_DATA_CURRENT_GROUP_NAME, groupName);
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
					return true;
				}
			});

			// Expansion is handled here, and expanding also scrolls the group into view.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentListView.isGroupExpanded(pos)) {
						mCurrentListView.collapseGroup(pos);
					} else {
						mCurrentListView.expandGroup(pos);
						mCurrentListView.setSelectedGroup(pos);
					}
				}
			});
		}

		/**
		 * Child tasks of one group, read by group id at the column index saved in onCreate. Each
		 * call opens a new cursor that stays in mManagedCursors until onDestroy.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			Log.v(TAG, "getChildrenCursor");
			long groupId = groupCursor.getLong(mGroupIdIndex);
			Log.v(TAG, new StringBuilder(String.valueOf(groupId)).toString());
			Cursor childCursor = mMemoDatabaseHelper.getChildCursorByGroupId(
					groupId, true, true);
			startManagingCursor(childCursor);
			return childCursor;
		}

		/**
		 * The superclass fills the content column, then the list helper adds the row's behaviour.
		 */
		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {
			Log.v(TAG, "bindChildView");
			super.bindChildView(view, context, cursor, isLastChild);
			mItemOperateHelper.bindView(view, context, cursor);
		}

	}

	/**
	 * Switches the title bar into reorder mode when a tab page asks for it, and reports the
	 * handwriting views' save results. It is registered only between onResume and onPause.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The add button is swapped for the done button and both helpers enter reorder mode;
			// tapping done in onClick reverses all of this.
			if (intent.getAction().equals(ACTION_SWITCH_TO_REORDER_MODE)) {
				Log.d(TAG, "receive: MemoActivity.ACTION_SWITCH_TO_REORDER_MODE");
				mIv_add_task.setVisibility(View.GONE);
				mIv_reorder_done.setVisibility(View.VISIBLE);
				mItemOperateHelper.setInReorderStatus(true);
				mTTSItemOperateHelper.setInReorderStatus(true);
			} else if (intent.getAction().equals(MyView.IA_FILE_SAVING_START)) {
				// Only a save or share the user asked for shows progress; the automatic save on a
				// group switch stays silent.
				if (mWaitSaveResult || mWaitToShareImage) {
					showSaveImageDialog();
				}
			} else if (intent.getAction().equals(MyView.IA_FILE_SAVED)
					|| intent.getAction().equals(MyView.IA_FILE_NOT_CHANGED)) {
				if (mSaveingImageDialog != null && mSaveingImageDialog.isShowing()) {
					mSaveingImageDialog.dismiss();
				}
				// The group id defaults to -1 when absent, which gives the generic saved message.
				long gid = intent.getLongExtra("extra_data_group_id", -1L);
				if (mWaitSaveResult) {
					showImageSavedHint(gid);
				}
				if (mWaitToShareImage) {
					shareImage(gid);
				}
				// Both flags are cleared after any result, so a later automatic save stays silent.
				mWaitSaveResult = false;
				mWaitToShareImage = false;
			} else if (intent.getAction().equals(MyView.IA_FILE_SAVE_FAILED)) {
				if (mSaveingImageDialog != null && mSaveingImageDialog.isShowing()) {
					mSaveingImageDialog.dismiss();
				}
				Toast.makeText(MemoActivity.this, R.string.str_saving_image_failed,
						Toast.LENGTH_SHORT).show();
				// A failure also clears both flags, so a pending share is dropped.
				mWaitSaveResult = false;
				mWaitToShareImage = false;
			}
		}

	}
}
