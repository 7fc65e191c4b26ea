package com.tortarex.memopro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.fingerpainthelper.MyView;
import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmManager;
import com.tortarex.memopro.theme.MemoThemeHelper;

/**
 * Main tabbed screen. It handles clicks for its own buttons, the first-day-of-week radio group and
 * the color picker.
 */
public class MemoActivity extends TabActivity implements OnClickListener, OnCheckedChangeListener, 
                                                         ColorPickerDialog.OnColorChangedListener {

    private Utility mUtility;
    MemoDatabaseHelper mMemoDatabaseHelper = null;
    private SharedPreferences mPreferences;
    
    private MemoThemeHelper mThemeHelper;
    
    // 分组操作相关
    private boolean[] mGroupState;
    /**
     * Group rows for the current category. startManagingCursor ties this cursor to the activity
     * lifecycle.
     */
    private Cursor mCurrentGroupCursor;
    private ExpandableListView mCurrentListView;
    private ExpandableListAdapter mCurrentAdapter;
    /**
     * Column index of "group_id" in mCurrentGroupCursor, looked up once in onCreate.
     */
    private int mGroupIdIndex;

    private ListView mTTSTaskList;
    private LinearLayout mTTSLayoutGroupOnTop;
    private LinearLayout mTTSLayoutGroupListHolder;
    private LinearLayout mTTSLayoutGroupList;
    private ItemOperateHelper mTTSItemOperateHelper;
    private ItemOperateHelper mItemOperateHelper;

    private TabHost mTabHost;
    private ScrollView mTabScrollView;
    private AlertDialog mPrioritySelectorDialog = null;
    private Dialog mItemLongClickDialog = null;
    
    /**
     * The 100L defaults here match the fallback ids read from preferences in onCreate.
     */
    private long mCurrentGroupId = 100L;
    private long mCurrentCategoryId = 100L;
    /**
     * Set only when the launch intent carries the widget jump action.
     */
    private boolean mEnterFromWidget = false;
    private long mShowWidgetGroupId = 100L;
        
    private MemoAlarmManager mMemoAlarmManager = null;

    private InputMethodManager mIMEmanager = null;

    // 手写相关操作
    int mPenColor = Color.BLACK; // Pen color
    int mPenWidth = 2; // Pen width
    int mEraserWidth = 15; // Eraser width

    MyView mHWView; // main
    MyView mHWViewForTab; // for tab
    ImageView mIvSetPen;
    ImageView mIvSetEraser;
    TextView mIvSetPenSize;
    TextView mIvSetEraserSize;
    ImageView mIvSetColor;
    ImageView mIvMoreHW;
    ImageView mIvShare;
    ImageView mIvSave;
    ImageView mIvImportBitmap;
    private ImageView mIvMore;

    private LinearLayout mTitleBarLayout;
    private LinearLayout mTitleBarLayoutNew;
    private RelativeLayout mMain_layout_for_theme;

    private LinearLayout mCategoryLayout;
    private LinearLayout mCategoryList;
    private long mMemoId = 100L;

    private boolean mShowIndex = false;
    private boolean mShowEveryweekTask = true;
    private boolean mShowDailyTask = false;
    private boolean mExpandAllGroupsAtStart = true;
    private int mFirstDayOfWeek = 2;
    
    private String mDailyGroupName;
    private String mWeeklyGroupName;
    
    MyHandler mHandler;

    // 时间表
    private LinearLayout mLayoutTimeGoggle;
    private LinearLayout mLayoutTime;
    private FrameLayout mLayoutTimeToggleFull;
    private LinearLayout mLayoutTimeSecHour;
    private LinearLayout mLayoutTimeMinDay;   
    private LinearLayout mLayoutTimeHourDay; 
    private LinearLayout mLayoutTimeHourWeek;    
    private LinearLayout mLayoutTimeHourMonth;   
    private LinearLayout mLayoutTimeHourYear;
    private LinearLayout mLayoutTimeDayMonth;
    private LinearLayout mLayoutTimeDaySeason;
    private LinearLayout mLayoutTimeDayYear;
    private LinearLayout mLayoutTimeWeekSeason;
    private LinearLayout mLayoutTimeWeekYear;
    private LinearLayout mLayoutSetFirstDayOfWeek;
    private RadioGroup mRadioGroup;
    private RadioButton mRdbtn_monday;
    private RadioButton mRdbtn_sunday;
    private TextView mTimeTableToggle2;
    private TextView mTvTime;
    private TextView mTvTimeSecHour;
    private TextView mTvTimeMinDay;
    private TextView mTvTimeHourDay;
    private TextView mTvTimeHourWeek;
    private TextView mTvTimeHourMonth;
    private TextView mTvTimeHourYear;
    private TextView mTvTimeDayMonth;
    private TextView mTvTimeDaySeason;
    private TextView mTvTimeDayYear;
    private TextView mTvTimeWeekSeason;
    private TextView mTvTimeWeekYear;
    private ImageView mIvTimeSecHour;
    private ImageView mIvTimeMinDay;    
    private ImageView mIvTimeHourDay; 
    private ImageView mIvTimeHourWeek;       
    private ImageView mIvTimeHourMonth;   
    private ImageView mIvTimeHourYear;    
    private ImageView mIvTimeDayMonth;
    private ImageView mIvTimeDaySeason;
    private ImageView mIvTimeDayYear;
    private ImageView mIvTimeWeekSeason;
    private ImageView mIvTimeWeekYear;
    private ImageView mIvConfigTimeBoar;
    private ImageView mIvShowMenu;
    private ImageView mIvShowCategory;
       
    private EditText mEtTaskInputbox;
    
    private ImageView mIv_select_group;
    private ImageView mIv_add_task;
    private ImageView mIv_reorder_done;
    
    private ImageView mIvConfigCategory;  
    private LinearLayout mTab_main_layout;

    // 数据更新时，旋转的进度提示
    private ProgressBar mPb_update_data;

    /**
     * Theme id from "prefs_name_theme", 100 unless stored otherwise.
     */
    private int mTheme;

	/**
	 * Reads or seeds preferences, sets the ad state from the install time, binds all views,
	 * restores pen settings and the last group or category, and builds the group list, tag list
	 * and tabs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);                  
        Log.d("MemoActivity", "onCreate");                

        setContentView(R.layout.memo_main_layout);
                
        mIMEmanager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    
        mPreferences = getSharedPreferences("MemoActivity", MODE_PRIVATE);            
        mThemeHelper = new MemoThemeHelper(mPreferences);

        // -1 is only the getLong fallback, so a missing key marks the first launch.
        mMemoId = mPreferences.getLong("PREFS_NAME_MEMO_ID", -1);
        /* Dealing with the very first launch, init default data */
        Editor ed = mPreferences.edit();        
        // First launch only: seed every default so later reads find stored values. The memo id is
        // set to 100, so this block never runs again.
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
             // The install time and its checksum are written together. The ad check below only
             // trusts the time when the stored checksum matches a fresh hash of it.
             ed.putLong("Cst.PREFS_NAME_INSTALL_TIME", timeInstall);
             ed.putString("Cst.PREFS_NAME_INSTALL_TIME_CHECKSUM", 
                          SHA1Helper.getHash(SHA1Helper.encrypt(String.valueOf(timeInstall))));
             
             // 显示时间表
             ed.putBoolean("Cst.PREFS_NAME_SHOW_TIME_TABLE", false);
             
             // 主题
             ed.putInt("Style.PREFS_NAME_STYLE", 2);
             
             // 任务展现方式
             ed.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 300);
             
             // Commit before the block ends so the install time read below sees the seeded values.
             ed.commit();
        }

        // 主题
        ed.putInt("Style.PREFS_NAME_STYLE", 2);
        // The shared editor is committed here and after each later put, so every step is persisted
        // at once.
        ed.commit();        
                 
        // 0 means no usable install time. Failed checks below reset it to 0, so ads stay on from
        // then on.
        long timeInstall = mPreferences.getLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
        if (timeInstall == 0) {
             Log.d("MemoActivity", "Bad install time. Do show ads");
             ed.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
             ed.commit();             
        } else {
        	
             // Rebuild the checksum the same way it was made at first launch, using the string
             // form of the millisecond value.
             String cs = SHA1Helper.getHash(SHA1Helper.encrypt(String.valueOf(timeInstall)));
             // An empty-string fallback makes a missing checksum fail the comparison.
             String csSaved = mPreferences.getString("Cst.PREFS_NAME_INSTALL_TIME_CHECKSUM", "");
             
             if (cs.equals(csSaved)) {
                 
                 long timeNow = System.currentTimeMillis();
                 // Ads stay off only while now falls within [install, install + FREE_DURATION]. A
                 // clock set before the install time also counts as expired.
                 if ((timeNow <= timeInstall + Cst.FREE_DURATION) && (timeNow >= timeInstall))  {                  
                     // Whole days left, rounded down, then +1 so the last partial day counts. For
                     // example, 2.5 days left gives 2 + 1 = 3.
                     long days = ((timeInstall + Cst.FREE_DURATION) - timeNow) / MemoCalendarHelper.mDayInMillis;
                     days += 1;
                     Log.d("MemoActivity", "Still [" + days + "] days ads free.");
                     
                     ed.putBoolean("Cst.PREFS_NAME_SHOW_ADS", false);
                     ed.commit();
                     
                 } else {
                     // Reset the install time to 0 so later launches take the short path above and
                     // skip the checksum.
                     Log.d("MemoActivity", "Ads free time expired or wired installTime. Do show ads.");
                     ed.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
                     ed.putLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
                     ed.commit();
                 }
             } else {
            	 // check sum fail. do as above.
            	 Log.d("MemoActivity", "Checksum error. Do show ads.");
                 // A checksum mismatch is treated like an expired period and the install time is
                 // cleared.
                 ed.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
                 ed.putLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
                 ed.commit();
             }
        }    
             
        mHandler = new MyHandler();
        mMemoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(MemoActivity.this);
        // Init the group name
        mDailyGroupName = mMemoDatabaseHelper.getGroupNameByGID(2L);
        mWeeklyGroupName = mMemoDatabaseHelper.getGroupNameByGID(1L);

        mIv_select_group = (ImageView) findViewById(R.id.iv_select_group);
        mIv_add_task = (ImageView) findViewById(R.id.iv_add_task); 
        mIv_reorder_done = (ImageView) findViewById(R.id.iv_reorder_done);
        
        mIv_select_group.setOnClickListener(this);        
        mIv_add_task.setOnClickListener(this);
        mIv_reorder_done.setOnClickListener(this); 
        // Hidden at start. It is only needed in reorder mode.
        mIv_reorder_done.setVisibility(View.GONE);
             
        mIvMore = (ImageView)findViewById(R.id.iv_more1);
        // Both "more" buttons open the same options menu.
        mIvMore.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}});

        mIvSetPen = (ImageView) findViewById(R.id.iv_set_pen);
        mIvSetEraser = (ImageView) findViewById(R.id.iv_set_eraser);
        mIvSetPenSize = (TextView) findViewById(R.id.iv_set_pen_size);
        mIvSetEraserSize = (TextView) findViewById(R.id.iv_set_eraser_size);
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
        mIvSetPenSize.setOnClickListener(this);
        mIvSetEraserSize.setOnClickListener(this);
        mIvSetColor.setOnClickListener(this);
        
        mIvShare.setOnClickListener(this);
        mIvSave.setOnClickListener(this);
        mIvImportBitmap.setOnClickListener(this);
        
      
        // The stored pen settings override the field defaults. The eraser fallback here is 45, not
        // the field's 15.
        mPenWidth = mPreferences.getInt("Cst.PREFS_NAME_PEN_WIDTH", 2);
        mEraserWidth = mPreferences.getInt("Cst.PREFS_NAME_ERASER_WIDTH", 45);
        mPenColor = mPreferences.getInt("Cst.PREFS_NAME_PEN_COLOR", Color.BLACK);

        // Text shows the raw width number, for example "2".
        mIvSetPenSize.setText(new StringBuilder().append(mPenWidth).toString());
        mIvSetEraserSize.setText(new StringBuilder().append(mEraserWidth).toString());
        
        // Both handwriting views get the same pen color and widths, and initView runs after the
        // setters.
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
        
        // Restore the last selected group and category. The category falls back to 102.
        mCurrentGroupId = mPreferences.getLong("Cst.PREFS_NAME_LAST_SELECTED_GROUP", 100L);
        mCurrentCategoryId = mPreferences.getLong("Cst.PREFS_NAME_CURRENT_CATEGORY", 102L);
        
        mEtTaskInputbox = (EditText) findViewById(R.id.et_task_inputbox);
        // The input hint shows the current group's name, shortened by format_length16.
        String name = mMemoDatabaseHelper.getGroupName("memo_group_table_name", mCurrentGroupId);
        mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(name));

        mMemoAlarmManager = new MemoAlarmManager(MemoActivity.this);
        
    	mUtility = new Utility();

        // Handle the launch from a widget
        Intent it = getIntent();        
        // A widget launch opens the group the widget last showed, stored under
        // "prefs_name_widget_current_group_id".
        if (it != null) {
             String action = it.getAction();        
             if ((action != null) && action.equals("com.tortarex.memopro.widget.WidgetCommon.action_jump_to_main_activity"))
             {
                  mEnterFromWidget = true;
                  long widgetSendGroupId = 100L;
                  widgetSendGroupId = mPreferences.getLong("prefs_name_widget_current_group_id", widgetSendGroupId);
                  Log.d("MemoActivity", "widgetSendGroupId : " + widgetSendGroupId);                  

                  // Group id 3 from the widget is mapped back to the default group
                  if (widgetSendGroupId == 3L) {
                      // Group 3 from the widget opens group 100 in category 102. The category is
                      // then recomputed from the group just below.
                      widgetSendGroupId = 100L;
                      mCurrentCategoryId = 102L;
                  }
                  // Open the group the widget sent
                  mShowWidgetGroupId = widgetSendGroupId;
                  
                  // The category always follows the widget's group, so the list built below
                  // contains it.
                  mCurrentCategoryId = mMemoDatabaseHelper.getCategoryIdByGroupId(mShowWidgetGroupId);
             }            
        }

        // Read after the first-launch block, so this key is always present here.
        mMemoId = mPreferences.getLong("PREFS_NAME_MEMO_ID", 100L);
        mShowIndex = mPreferences.getBoolean("prefs_name_show_index", false);
        mFirstDayOfWeek = mPreferences.getInt("prefs_name_first_day_of_week", Calendar.MONDAY);
        // The fallbacks here only apply when keys are missing. Stored values win.
        mShowEveryweekTask = mPreferences.getBoolean("prefs_name_show_everyweek_task", true);
        mShowDailyTask = mPreferences.getBoolean("MmemoActivity.prefs_name_show_daily_task", false);     
        mExpandAllGroupsAtStart = mPreferences.getBoolean("prefs_name_expand_all_groups_at_start", true);
        mTheme = mPreferences.getInt("prefs_name_theme", 100);
        mMain_layout_for_theme = (RelativeLayout) findViewById(R.id.main_layout_for_theme);
        
        mCategoryList = (LinearLayout) findViewById(R.id.category_list);
        mCategoryLayout = (LinearLayout) findViewById(R.id.category_layout);
        mIvConfigCategory = (ImageView) findViewById(R.id.iv_config_category);      
        
        // Needs mCategoryList and mCategoryLayout bound above.
        buildCategoryList();        
        mIvConfigCategory.setOnClickListener(this);
        
        // 时间表
        mLayoutTimeGoggle = (LinearLayout) findViewById(R.id.layout_time_toggle);
        mLayoutTime = (LinearLayout) findViewById(R.id.layout_time);
        // The time table starts hidden.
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
        
        // Each selector toggles its own preference and swaps the icon to match the new value. The
        // fallback passed to getBoolean is the default shown before the first toggle, and it
        // differs per item.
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

        mIvConfigTimeBoar = (ImageView) findViewById(R.id.iv_config_time_board);
        mIvShowMenu = (ImageView) findViewById(R.id.iv_show_menu); 
        
        mIvShowCategory = (ImageView) findViewById(R.id.iv_toggle_category);
                 
        mTvTime = (TextView) findViewById(R.id.tv_time);
        // The collapsed toggle text shows the same formatted current time as the full board.
        mTvTime.setText(getFormatCurrentTime());
        
        mTimeTableToggle2 = (TextView) findViewById(R.id.tv_time_table_toggle2);
        mTimeTableToggle2.setText(getFormatCurrentTime());
        mTimeTableToggle2.setOnClickListener(this);
        
        mIvConfigTimeBoar.setOnClickListener(this);       
        mIvShowMenu.setOnClickListener(this);
        mIvShowCategory.setOnClickListener(this);      
        mLayoutTimeGoggle.setOnClickListener(this);    
       
        // Draws only the time rows that are switched on, so all selector views must be bound
        // first.
        updateTimeBoard(TBUpdateEnum.SHOW_NEED_TO_SHOW);
        
        mPb_update_data = (ProgressBar) findViewById(R.id.pb_update_data);
        
        mTab_main_layout = (LinearLayout) findViewById(R.id.tab_layout_for_theme);

        mTabScrollView = (ScrollView) findViewById(R.id.tab_scroll_view);
                
        // 分组
        mCurrentListView = (ExpandableListView) findViewById(R.id.schedule_current_list);
        
        // SDK 7 and below get a separate indicator drawable.
        if (Build.VERSION.SDK_INT <= 7) {
            mCurrentListView.setGroupIndicator(this.getResources().getDrawable(R.drawable.expander_ic_folde_for_android_2_1));
        } else {
            mCurrentListView.setGroupIndicator(this.getResources().getDrawable(R.drawable.expander_ic_folder));
        }
         
        mCurrentListView.setGroupIndicator(null);
        
        // The group set depends on the category and on the daily and weekly flags read above.
        mCurrentGroupCursor = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);        
        startManagingCursor(mCurrentGroupCursor);
        
        // getColumnIndexOrThrow throws if the cursor has no "group_id" column.
        mGroupIdIndex = mCurrentGroupCursor.getColumnIndexOrThrow("group_id");       
       
        // Parent rows map "group_name" to tv_group_name. Child rows map "content" to content.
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
        mGroupState = new boolean[rowNumber];
        for (int i = 0; i < rowNumber; i++) {
             // Set the part group to be expandable based on the application settings
             if (mExpandAllGroupsAtStart) {
                 mGroupState[i] = true;
             } else {
                 mGroupState[i] = false;
             }
        }     
        
        // PASSWORD
        showPassworLogin(mPreferences.getBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false));

        // 标签列表
        mTTSLayoutGroupOnTop = (LinearLayout) findViewById(R.id.layout_tts_group_on_top);
        mTTSLayoutGroupListHolder = (LinearLayout) findViewById(R.id.layout_tts_group_list);
        mTTSLayoutGroupList = (LinearLayout) findViewById(R.id.tts_group_list);
        mTTSTaskList = (ListView) findViewById(R.id.tts_task_list);
               
        // The tag group header starts hidden until the list is built.
        mTTSLayoutGroupOnTop.setVisibility(View.GONE);
        buildTTSGroupList();        

        // The first flag passed is false for the tag list helper and true for the main helper
        // below. Both share the handler, database, preferences and alarm manager.
        mTTSItemOperateHelper = new ItemOperateHelper(
                false, MemoActivity.this, mHandler, mMemoDatabaseHelper, mPreferences,
                mMemoAlarmManager, mUtility, mItemLongClickDialog, mPrioritySelectorDialog);
        // Build the tab host
        mTabHost = getTabHost();
        // The tab host must be fetched before the tabs are built.
        updateTab();

        mItemOperateHelper = new ItemOperateHelper(
                              true, MemoActivity.this, mHandler, mMemoDatabaseHelper, mPreferences,
                              mMemoAlarmManager, mUtility, mItemLongClickDialog, mPrioritySelectorDialog);
            
        // Runs after the adapters are built and uses the category chosen above, including one set
        // by the widget.
        mMemoDatabaseHelper.initGroupOrderIfNeedBe(mCurrentCategoryId);

        updateHandwriteGroupBottomBar();
        updateActiveUserCountOnRemoteServer();
	}
}
