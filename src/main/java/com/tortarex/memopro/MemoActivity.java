package com.tortarex.memopro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.fingerpainthelper.MyView;
import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmManager;
import com.tortarex.memopro.theme.MemoThemeHelper;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MemoActivity extends TabActivity
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, ColorPickerDialog.OnColorChangedListener {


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
     * Drawing modes for the handwriting view; mStatus holds one of these.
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
    
    public static final String PREFS_NAME_MEMO_CATEGORY_ID = "prefs_name_memo_category_id";        
    public static final String PREFS_NAME_MEMO_GROUP_ID = "prefs_name_memo_group_id";
    public static final String PREFS_NAME_MEMO_IMAGE_ID = "prefs_name_memo_image_id";
    
    public static final String PREFS_NAME_SHOW_DONE_AT_LIST_BOTTOM = "prefs_name_show_done_at_list_bottom";
    public static final String PREFS_NAME_SHOW_UNDERLINE_WHEN_EDIT = "prefs_name_show_underline_when_edit";
    public static final String PREFS_NAME_FIRST_DAY_OF_WEEK = "prefs_name_first_day_of_week";
    /**
     * This key and the two password keys use a different prefix style from the other keys; stored
     * values depend on the exact strings, so renaming a key loses the saved setting.
     */
    public static final String PREFS_NAME_SHOW_DAILY_TASK = "MmemoActivity.prefs_name_show_daily_task";
    public static final String PREFS_NAME_SHOW_EVERYWEEK_TASK = "prefs_name_show_everyweek_task";
    public static final boolean PREFS_DV_SHOW_DAILY_TASK = false;
    public static final String PREFS_NAME_EXPAND_ALL_GROUPS_AT_START = "prefs_name_expand_all_groups_at_start";
    public static final String PREFS_NAME_ALARM_WITH_RINGTONE = "prefs_name_alarm_with_ringtone";    
    public static final String PREFS_NAME_WIDGET_CURRENT_GROUP_ID = "prefs_name_widget_current_group_id";

    public static final String PREFS_NAME_PASSWORD = "MmemoActivity.PREFS_NAME_PASSWORD";
    public static final String PREFS_NAME_NEED_TO_INPUT_PASSWORD = "MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD";


    /** menu item ID for Clear Finish tasks  */
    protected static final int MENU_CLEAR_FINISH_TASKS              = Menu.FIRST + 0;

    /**
     * menu item for Group operations
     */
    protected static final int MENU_GROUP_OPERATIONS                = Menu.FIRST + 1;

    protected static final int MENU_EXPAND_ALL                      = Menu.FIRST + 2;
    protected static final int MENU_SETTINGS_ENTRY                  = Menu.FIRST + 3;
    protected static final int MENU_PERFORMANCE_ENTRY              = Menu.FIRST + 4;
    protected static final int MENU_MANAGER_ENTRY                   = Menu.FIRST + 5;

    
    public static final String MSG_DATA_MEMO_ID = "msg_data_memo_id";
    public static final String MSG_DATA_GROUP_ID = "msg_data_group_id";
    public static final String MSG_DATA_CURRENT_GROUP_NAME = "msg_data_group_name";            

    /**
     * Message codes for mHandler; each value must be unique.
     */
    public static final int HANDLER_MSG_UPDATE_CURRENT_VIEW = 1;
    public static final int HANDLER_MSG_SHOW_LONG_CLICK_MENU = 2;
    public static final int HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_CLEAR_DONE = 3;
    public static final int HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA = 4;
    public static final int HANDLER_MSG_SHOW_GROUP_LONG_CLICK_MENU = 5;
    public static final int HANDLER_MSG_UPDATE_SELECTED_GROUP = 6;
    public static final int HANDLER_MSG_UPDATE_SELECTED_CATEGORY = 7;
            
    public static final String ACTION_SWITCH_TO_REORDER_MODE = "MemoActivity.ACTION_SWITCH_TO_REORDER_MODE";
    public static final String ACTION_REORDER_DONE = "MemoActivity.ACTION_REORDER_DONE";
    
    MyHandler mHandler;

    private TextView mTvTimeHourYear;
    private TextView mTvTimeDayYear;
    private TextView mTvTimeDaySeason;
    private LinearLayout mLayoutTimeWeekSeason;
    private TextView mTvTimeMinDay;
    private TextView mTvTimeSecHour;
    private TextView mTvTimeHourMonth;
    private TextView mTvTimeHourWeek;
    private LinearLayout mLayoutTimeHourWeek;
    

    private Dialog mClearDoneConfirmDialog;
    private Dialog mClearDoneProgressDialog;

    private Utility mUtility;
    
    boolean mWaitSaveResult;
    boolean mWaitToShareImage;

    MyView mHWView;
    MyView mHWViewForTab;
    
    MemoDatabaseHelper mMemoDatabaseHelper = null;   
    
    private SharedPreferences mPreferences;
    
    private boolean mShowIndex = false;

    private boolean mShowStatusIcon = true;
    private boolean mShowEveryweekTask = true;
    private boolean mShowDailyTask = PREFS_DV_SHOW_DAILY_TASK;    
    private boolean mShowCategoryBar = false;    
    private boolean mShowTimeTable = false;
    
    private boolean mExpandAllGroupsAtStart = true;
    
    private String mDailyGroupName;
    private String mWeeklyGroupName;

    private LinearLayout mLayoutTime;
    private ImageView mIvShowMenu;
    private ImageView mIvConfigTimeBoar;
    private ImageView mIv_reorder_done;
    
    private ImageView mIv_select_group;
    
    private LinearLayout mLayoutTimeGoggle;

    private TextView mTvTime;
    private TextView mTvWeek;
    
    ImageView mIvSetPen;
    ImageView mIvSetEraser;
    TextView mIvSetPenSize;
    TextView mIvSetEraserSize;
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
    
    boolean mConfigingTimeBoard = false;
    
    boolean mWaitToQuit = false;    
    private ImageView mIvMore;
    private ImageView mIvConfigCategory;
    /**
     * Position of the group that last received a new item, -1 when none.
     */
    private int mLastAddedGroupPos = -1;
    private ImageView mIvShowCategory;
    ImageView mIvMoreTextTitleBar;
    
    /**
     * Every cursor passed to startManagingCursor is held here until onDestroy closes it.
     */
    private ArrayList<Cursor> mManagedCursors = new ArrayList<Cursor>();

    private ItemOperateHelper mItemOperateHelper;
    private ItemOperateHelper mTTSItemOperateHelper;
    
    private long mMemoId = 100;
    
    private int mFirstDayOfWeek = 2;
    
    private AlertDialog mPrioritySelectorDialog = null;
    private Dialog mItemLongClickDialog = null;
    private Dialog mGroupLongClickDialog = null;
    private Dialog mTypeSelectorDialog = null;
    private Dialog mGroupModifyDialog = null;
    
    private long mCurrentGroupId = 100;
    /**
     * -1 means no previous group.
     */
    private long mLastGroupId = -1;

    private Dialog mAddRenameGroupDialog;

    private Dialog mGroupRenameDialog;
    private Dialog mGroupOperationsDialog;
    private Dialog mGroupReorderAndMoveDialog;
    private Dialog mGroupDeleteDialog;
    private Cursor mCurrentGroupCursor;
    private ExpandableListAdapter mCurrentAdapter;
    private ExpandableListView mCurrentListView;
    /**
     * Expanded state per group position, saved in onPause and set to true for a group that just
     * received an item.
     */
    private boolean[] mGroupState;
    private int mGroupIdIndex;
    private TTSAdapter mTTSAdapter;
    private Cursor mTTSCurrentGroupCursor;
    private Cursor mTTSGroupNameCursor;
    private ListView mTTSTaskList;
    private EditText mEtTaskInputbox;

    private Dialog mAddRenameCategoryDialog;

    private Dialog mCategoryModifyDialog;
    private Dialog mCategorySelectDialog;
    
    private long mCurrentCategoryId = 100;
    
    private Dialog mDeleteCategoryConfirmDialog;
    private Dialog mDeleteGroupConfirmDialog;        
    
    private Dialog mConfigDisplayDialog;
    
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


    private int mTheme;

    private Cursor mCursorForGroupNameList;

    private Cursor mCursorForCategoryNameList;

    Dialog mColorPicker;

    private MemoThemeHelper mThemeHelper;
    
    private int mTaskDisplayStyle = 100;
    

    private RadioButton mRdbtn_monday;
    private RadioButton mRdbtn_sunday;
    private RadioGroup mRadioGroup;

    private Dialog mRateDialog;
    private InputMethodManager mIMEmanager = null;

    Dialog mSetPenWidthDialog;  

    
    int mPenColor = Color.BLACK;
    int mPenWidth = 2;
    int mEraserWidth = 15;
    int mStatus = STATUS_PEN;    
    Dialog mSaveingImageDialog;
    

    private RelativeLayout mMain_layout_for_theme;
    private LinearLayout mTab_main_layout;   
    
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
     * Replaces the platform's cursor management: cursors are only collected here and are not
     * deactivated or requeried with the activity lifecycle; they stay open until
     * destroyManagedCursors runs from onDestroy.
     */
    @Override
    public void startManagingCursor(Cursor c) {
        // Guarded by the list's own monitor so that adding, removing and the close loop in
        // destroyManagedCursors never interleave; the contains check keeps a cursor registered at
        // most once, so it is closed only once.
        synchronized (mManagedCursors) {
            if(!mManagedCursors.contains(c)){
                mManagedCursors.add(c);
            }
        }
    }

    /**
     * Removing a cursor only drops it from the list; the caller then owns it and must close it
     * itself.
     */
    @Override
    public void stopManagingCursor(Cursor c) {
        synchronized (mManagedCursors) {
            mManagedCursors.remove(c);
        }
    }
    
    /**
     * Closes every registered cursor but leaves them in the list, so calling this twice closes the
     * same cursors again. Null entries are skipped.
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
     * A group with a name gets a toast built from prefix, group name and suffix; a null name falls
     * back to a plain "saved" message.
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
     * Each call creates a new progress dialog and replaces the reference in mSaveingImageDialog.
     */
    void showSaveImageDialog(){
        mSaveingImageDialog = new Dialog(this, R.style.CustomDialog);
        mUtility.showCommonProgressDialog(this, mSaveingImageDialog, R.string.str_saving_image);
                        
    }    
    /**
     * The shared file path comes from the image name built for the group id, sent as a file URI
     * with type image/jpeg through a chooser.
     */
    void shareImage(long gid) {         
          Intent share = new Intent(Intent.ACTION_SEND);          
          share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(FileUtils.getImageFullPath(MyView.buildImageName(gid))))); 
          share.setType("image/jpeg");  
          startActivity(Intent.createChooser(share, getString(R.string.str_share_image)));                      
      } 
        

      /**
       * groupPos -1 means "look it up": the position is taken from mCurrentGroupId within
       * mCurrentCategoryId, with the daily and weekly groups counted or not per the current
       * settings.
       */
      void switchTabToCurrentGroup(int groupPos){
          int groupPosition = groupPos;
          if(groupPos == -1){
              groupPosition = mMemoDatabaseHelper.getGroupPositionByGroupId(mCurrentCategoryId, mCurrentGroupId, mShowDailyTask, mShowEveryweekTask);
          }
          Log.d(TAG, "switchTabToCurrentGroup mCurrentGroupId : " + mCurrentGroupId);
          Log.d(TAG, "switchTabToCurrentGroup groupPosition : " + groupPosition);
          // An out of range position, such as -1 when the group is not in this category, falls
          // back to the first tab; with no tabs at all the current tab is left unchanged.
          if((groupPosition >= 0) && (groupPosition < mTabHost.getTabWidget().getTabCount())){
              mTabHost.setCurrentTab(groupPosition);
          } else if (mTabHost.getTabWidget().getTabCount() > 0) {
              mTabHost.setCurrentTab(0);
          } else {
              Log.d(TAG, "Empty category.");
          }
          // The input box hint always shows mCurrentGroupId's name, cut by format_length16, even
          // when the fallback selected a different tab.
          String currentGroupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", mCurrentGroupId);
          mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(currentGroupName));
          
      }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.d(TAG, "onActivityResult");
        // After adding an item, the group that received it is expanded and selected, but only if
        // the current group still belongs to the category on screen.
        if(requestCode == ADD_ITEM_REQUEST_CODE){
            if(resultCode == ADD_ITEM_RESULT_CODE){                
                // -1 is used when the result carries no group id; the position lookup and range
                // check below then leave the group state untouched.
                long groupId = data.getLongExtra(ADD_ITEM_RESULT_KEY_GROUP_ID, -1); 
                long cid = mMemoDatabaseHelper.getCategoryIdByGroupId(mCurrentGroupId);
                if(cid == mCurrentCategoryId){
                    int groupPosition = mMemoDatabaseHelper.getGroupPositionByGroupId(mCurrentCategoryId, groupId, mShowDailyTask, mShowEveryweekTask);
                    Log.d(TAG, "onActivityResult groupPosition : " + groupPosition);
                    Log.d(TAG, "onActivityResult mGroupState.length : " + mGroupState.length);
                    // The bounds check keeps a position beyond the saved state array from
                    // throwing.
                    if(groupPosition >= 0 && (mGroupState.length > (groupPosition))){
                        mGroupState[groupPosition] = true;
                        mLastAddedGroupPos = groupPosition;
                    }                        
                    switchTabToCurrentGroup(groupPosition);
                }
            }
        } else if(requestCode == PASSOWRD_LOGIN_REQUEST_CODE){
            // Any result other than a successful login closes the activity, including the user
            // backing out of the password screen.
            if(resultCode != PASSOWRD_LOGIN_RESULT_CODE){ /*지정된 암호를 입력하지 못하였으므로 프로그람종료*/                
                finish();
            }
        } else if(requestCode == 2){   
            Log.d(TAG, "REQUEST_CODE_SELECT_IMAGE");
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
                // The bitmap is loaded after a 150 ms delay on the handler. Only display style 200
                // (tab view) or 300 (full view) load it; any other style ignores the picked image.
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
    

    

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");        
        
        // The database helper is closed before the managed cursors are closed, and the last group
        // and category are written after both.
        if(mMemoDatabaseHelper != null){
            mMemoDatabaseHelper.close();
        }
        
        destroyManagedCursors();   

        
        // Saves the selected group and category on every destroy, so the next launch can reopen
        // the same place. commit writes synchronously so the values are stored before the activity
        // goes away.
        SharedPreferences.Editor editor = mPreferences.edit();        
        editor.putLong("Cst.PREFS_NAME_LAST_SELECTED_GROUP", mCurrentGroupId);
        editor.putLong("Cst.PREFS_NAME_CURRENT_CATEGORY", mCurrentCategoryId);
        editor.commit();
        
        super.onDestroy();        
    }
    
    @Override
    public void onPause(){
        super.onPause();        
        Log.d(TAG, "onPause");
        // Each onPause unregisters mReceiver, so every resume must register it again, or this call
        // throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        
        // Snapshots which groups of the current list are expanded. The array is reallocated when
        // the group count changed, so a list that grew or shrank since the last pause never
        // indexes out of bounds; for example 5 saved states with 7 groups now gives a fresh array
        // of 7.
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
     * List adapter for the task list: the standard column binding runs first, then
     * mTTSItemOperateHelper adjusts the same row view.
     */
    class TTSAdapter extends SimpleCursorAdapter {

        public static final String TAG = "TTSAdapter";

        public TTSAdapter(Context context, int layout, Cursor c, String[] from,
                int[] to) {
            super(context, layout, c, from, to);
        }
        
        public void bindView(View view, Context context, Cursor cursor) {
            Log.d(TAG, "bindView");
            super.bindView(view, context, cursor);
            mTTSItemOperateHelper.bindView(view, context, cursor);
        }
    }

}
