/*
 * Runs the app's main screen, which shows the groups of the current category either as an
 * expandable list of tasks or as vertical tabs, where each tab hosts a MemoManagerSubViewNew
 * activity. Around that it adds a countdown time board, a category bar and a set of dialogs to
 * add, rename, delete, reorder and move groups and categories. onCreate seeds preferences on first
 * launch, decides from a stored install time and checksum whether ads may show, and builds the
 * group cursor, the adapter and the tabs. onResume rereads preferences, rebuilds views after a
 * data recovery or a change to the daily/weekly flags, restores expanded groups and starts a
 * background refresh. mCurrentCategoryId, mCurrentGroupId, mCurrentGroupCursor and mGroupState are
 * shared by every path, and most edits end by requerying the cursor, invalidating the list and
 * calling updateTab so the list and the tabs agree. The background threads hand their results to
 * the UI through MyHandler messages keyed on arg1.
 */
package com.tortarex.memo;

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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.alarm.MemoAlarmManager;
import com.tortarex.memo.common.Style;
import com.tortarex.memo.newentry.MemoManagerSubViewNew;
import com.tortarex.memo.theme.MemoTheme;
import com.tortarex.memo.theme.MemoThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the click listener for the title-bar icons, the time-board toggle and the category
 * icons, and as the listener for the first-day-of-week radio group; onClick tells the sources
 * apart by comparing the clicked view with the stored fields.
 */
public class MemoActivity extends TabActivity implements OnClickListener, OnCheckedChangeListener {
	public static final String TAG = "MemoActivity";

	/**
	 * Name of the single SharedPreferences file that onCreate opens; every key this activity reads
	 * or writes, including the literal "Cst." and "Style." keys, lives in that one file.
	 */
	public static final String PREFS_NAME = "MemoActivity";
	public static final String PREFS_NAME_PASSWORD = "MmemoActivity.PREFS_NAME_PASSWORD";
	/**
	 * When this flag is true at startup, onCreate launches MemoPasswordLogin for a result, and
	 * onActivityResult finishes the activity unless that result is PASSOWRD_LOGIN_RESULT_CODE.
	 */
	public static final String PREFS_NAME_NEED_TO_INPUT_PASSWORD = "MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD";

	/**
	 * Key of the last issued memo id. onCreate reads it with a default of -1 and treats -1 as the
	 * first launch; showRateDialogIfNeedBe reads the same key through the equal literal string.
	 */
	public static final String PREFS_NAME_MEMO_ID = "PREFS_NAME_MEMO_ID";
	public static final String PREFS_NAME_MEMO_GROUP_ID = "prefs_name_memo_group_id";
	public static final String PREFS_NAME_MEMO_CATEGORY_ID = "prefs_name_memo_category_id";
	public static final String PREFS_NAME_MEMO_IMAGE_ID = "prefs_name_memo_image_id";

	public static final String PREFS_NAME_SHOW_INDEX = "prefs_name_show_index";

	public static final String PREFS_NAME_SHOW_DONE_AT_LIST_BOTTOM = "prefs_name_show_done_at_list_bottom";
	public static final String PREFS_NAME_SHOW_EVERYWEEK_TASK = "prefs_name_show_everyweek_task";
	public static final String PREFS_NAME_EXPAND_ALL_GROUPS_AT_START = "prefs_name_expand_all_groups_at_start";
	public static final String PREFS_NAME_SHOW_HELP_DIALOG = "prefs_name_show_help_dialog";

	public static final String PREFS_NAME_SHOW_DAILY_TASK = "MmemoActivity.prefs_name_show_daily_task";

	// 保存用户是否需要提醒进入编辑状态时需要把未完成item下面加下划线的标记
	public static final String PREFS_NAME_SHOW_UNDERLINE_WHEN_EDIT = "prefs_name_show_underline_when_edit";

	public static final String PREFS_NAME_FIRST_DAY_OF_WEEK = "prefs_name_first_day_of_week";
	public static final String PREFS_NAME_THEME = "prefs_name_theme";
	public static final String PREFS_NAME_RINGTONE = "prefs_name_ringtone";
	public static final String PREFS_NAME_ALARM_WITH_RINGTONE = "prefs_name_alarm_with_ringtone";
	/**
	 * Default for mShowDailyTask before onCreate reads the real value; it matches the false
	 * default used in every getBoolean call for PREFS_NAME_SHOW_DAILY_TASK.
	 */
	public static final boolean PREFS_DV_SHOW_DAILY_TASK = false;

	/**
	 * Request code the editor is started with, both from the add button with an empty input box
	 * and from each group row's add icon.
	 */
	public static final int ADD_ITEM_REQUEST_CODE = 1;

	public static final String ADD_ITEM_ACTION_DATA_KEY_GROUP_ID = "add_item_action_data_key_group_id";

	/**
	 * Built on RESULT_FIRST_USER so it cannot equal RESULT_OK or RESULT_CANCELED; onActivityResult
	 * reacts to an add only when the editor returns exactly this code.
	 */
	public static final int ADD_ITEM_RESULT_CODE = RESULT_FIRST_USER + 1;
	/**
	 * Request code for the password screen, kept apart from ADD_ITEM_REQUEST_CODE (1) so
	 * onActivityResult can tell the two callers apart.
	 */
	public static final int PASSOWRD_LOGIN_REQUEST_CODE = 3;
	public static final int PASSOWRD_LOGIN_RESULT_CODE = 4;

	public static final String ADD_ITEM_RESULT_KEY_GROUP_ID = "add_item_result_key_group_id";
	// Layout
	// common
	private LinearLayout mCategoryList;
	private EditText mEtTaskInputbox;

	private ImageView mIvShowCategory;

	/**
	 * Obtained in onCreate through MemoDatabaseHelper.getDatabaseHelper and closed in onDestroy;
	 * every group, item and category query on this screen goes through it.
	 */
	MemoDatabaseHelper mMemoDatabaseHelper = null;
	private ItemOperateHelper mItemOperateHelper;
	/**
	 * Column index of group_id, read once in onCreate from the first group cursor;
	 * getChildrenCursor reuses it for every later group cursor, so all cursors returned by
	 * getAllGroups must keep that column at the same index.
	 */
	private int mGroupIdIndex;
	private LinearLayout mCategoryLayout;

	public static final String PREFS_NAME_WIDGET_CURRENT_GROUP_ID = "prefs_name_widget_current_group_id";

	// daily task &weekly task
	private String mDailyGroupName;
	/**
	 * Name of group 1, loaded once in onCreate and marked there as the weekly group; like
	 * mDailyGroupName it only feeds dialog hints.
	 */
	private String mWeeklyGroupName;

	private ImageView mIv_select_group;
	private ImageView mIv_add_task;

	// 重排完成按钮
	private ImageView mIv_reorder_done;

	private RelativeLayout mMain_layout_for_theme;
	private LinearLayout mTab_main_layout;
	private ScrollView mTabScrollView;

	// TimeBoard related
	private boolean mShowIndex = false;
	private boolean mShowStatusIcon = true;
	private boolean mShowEveryweekTask = true;
	private boolean mShowDailyTask = PREFS_DV_SHOW_DAILY_TASK;
	private boolean mShowCategoryBar = false;
	/**
	 * Read in onCreate to choose whether each entry of mGroupState starts as expanded or
	 * collapsed.
	 */
	private boolean mExpandAllGroupsAtStart = true;
	private LinearLayout mLayoutTimeGoggle;
	private LinearLayout mLayoutTime;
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
	private LinearLayout mLayoutAds;
	private RadioGroup mRadioGroup;
	private RadioButton mRdbtn_monday;
	private RadioButton mRdbtn_sunday;
	private TextView mTvTime;
	private TextView mTvWeek;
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
	private ImageView mIvConfigTimeBoar;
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
	private ImageView mIvShowMenu;
	/**
	 * True while the time board is in configuration mode; onClick flips it each time the configure
	 * icon is tapped and picks SHOW_ALL or SHOW_NEED_TO_SHOW from its old value.
	 */
	boolean mConfigingTimeBoard = false;
	private ImageView mIvConfigCategory;

	// Group & Children
	private ExpandableListView mCurrentListView;
	private ListView mCategoryNameList;
	private ListView mGroupNameList;
	private ProgressBar mPb_update_data;

	// mGroupState 记录当前是否为展示状态，用在 init 和 activity pause的时候
	private boolean[] mGroupState;
	// add时控制需要展开和选中的group
	private int mLastAddedGroupPos = -1;

	// mCurrent 表示当前正使用的（用户上次使用到的，或者普通用户默认的）
	private ExpandableListAdapter mCurrentAdapter;
	/**
	 * Group rows of the current category. It is replaced when the category changes or after a data
	 * recovery, and requeried after group or item edits; both the list adapter and buildTab read
	 * their groups from it.
	 */
	private Cursor mCurrentGroupCursor;
	/**
	 * Cursor behind the category list in the configure and select-category dialogs; each opening
	 * of those dialogs replaces it with a new cursor, and the rename callback requeries it only
	 * while the configure dialog is showing.
	 */
	private Cursor mCursorForCategoryNameList;
	/**
	 * Cursor behind the group list of the modify, reorder, delete and rename dialogs. It starts
	 * null; showSelectCategoryDialog requeries it without a check, so it relies on being reached
	 * from one of those dialogs.
	 */
	private Cursor mCursorForGroupNameList;

	/**
	 * Created in onCreate on the main thread, so messages sent from the refresh and clear threads
	 * are handled on the UI thread.
	 */
	MyHandler mHandler;

	// for managing cursors
	private ArrayList<Cursor> mManagedCursors = new ArrayList<Cursor>();

	// Preference and some other global data
	private SharedPreferences mPreferences;
	/**
	 * Group text color code read in onResume from a "Style." key with default 1; bindGroupView
	 * leaves the theme color for 1, uses black for 2 and a fixed blue for 3.
	 */
	private int mGroupTextColor;
	/**
	 * Group text size code read in onResume with default 1; bindGroupView uses 27sp for 2 and 20sp
	 * for every other value.
	 */
	private int mGroupTextSize;
	private int mTaskTextSize;
	/**
	 * Theme index, read from PREFS_NAME_THEME in onCreate and from mThemeHelper in onResume;
	 * updateUI and bindGroupView recognise only 100, 200 and 300 and log an error for anything
	 * else.
	 */
	private int mTheme;
	/**
	 * Cached copy of the memo id preference, reread in onCreate and onResume.
	 */
	private long mMemoId = 100;
	/**
	 * A Calendar day constant, MONDAY or SUNDAY, passed to the weekly-task update and to the
	 * hours-left-this-week count on the time board.
	 */
	private int mFirstDayOfWeek = Calendar.MONDAY;

	// Dialogs
	private AlertDialog mPrioritySelectorDialog = null;

	private Dialog mItemLongClickDialog = null;
	private Dialog mGroupLongClickDialog = null;
	private Dialog mTypeSelectorDialog = null;
	private Dialog mGroupModifyDialog = null;
	private Dialog mDeleteGroupConfirmDialog = null;
	private Dialog mClearDoneConfirmDialog = null;
	private Dialog mClearDoneProgressDialog = null;
	private Dialog mAddRenameGroupDialog = null;
	private Dialog mAddRenameCategoryDialog = null;
	private Dialog mGroupOperationsDialog = null;
	private Dialog mGroupReorderAndMoveDialog = null;
	private Dialog mGroupDeleteDialog = null;
	private Dialog mGroupRenameDialog = null;

	private Dialog mCategoryModifyDialog = null;

	private Dialog mCategorySelectDialog = null;
	private Dialog mRateDialog = null;

	/**
	 * Group that quick-added tasks go into and that the tab host selects. Tab changes, the group
	 * selector, category changes and deletions rewrite it, and onDestroy persists it for the next
	 * launch.
	 */
	private long mCurrentGroupId = 100;
	/**
	 * Category whose groups are shown. Category taps and the widget path change it, and onDestroy
	 * persists it; the code's comments mark 102 as the all-groups category and use it as the
	 * default.
	 */
	private long mCurrentCategoryId = 100;
	/**
	 * Set only in onCreate when the widget's jump action launched the activity, and cleared by the
	 * first HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA, so the jump to the widget's group
	 * happens once.
	 */
	private boolean mEnterFromWidget = false;
	/**
	 * Group the widget asked for; the handler expands and selects its list position and makes it
	 * the current group after the first data refresh.
	 */
	private long mShowWidgetGroupId = 100;
	private Utility mUtility;

	private MemoAlarmManager mMemoAlarmManager = null;

    /**
     * Display mode read in onCreate: 200 shows the tab layout and hides mMain_layout_for_theme,
     * and any other value, 100 by default, does the reverse. doToggleDisplayStyle flips it between
     * 100 and 200 and saves it.
     */
    private int mTaskDisplayStyle = 100;

	// IME manager
	private InputMethodManager mIMEmanager = null;

	/**
	 * Handler
	 */
	public static final int HANDLER_MSG_UPDATE_CURRENT_VIEW = 1;
	/**
	 * Codes compared against msg.arg1, not msg.what, by MyHandler; every sender in this class sets
	 * arg1 accordingly, and showSelectTaskTypeDialog passes the literal 6, which equals
	 * HANDLER_MSG_UPDATE_SELECTED_GROUP, to its adapter.
	 */
	public static final int HANDLER_MSG_SHOW_LONG_CLICK_MENU = 2;
	public static final int HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_CLEAR_DONE = 3;
	public static final int HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA = 4;
	public static final int HANDLER_MSG_SHOW_GROUP_LONG_CLICK_MENU = 5;
	public static final int HANDLER_MSG_UPDATE_SELECTED_GROUP = 6;
	public static final int HANDLER_MSG_UPDATE_SELECTED_CATEGORY = 7;

	/**
	 * Option Menu
	 */
	protected static final int MENU_CLEAR_FINISH_TASKS = Menu.FIRST;
	/**
	 * Option menu item ids, consecutive from Menu.FIRST; onOptionsItemSelected switches on these
	 * same values.
	 */
	protected static final int MENU_GROUP_OPERATIONS = Menu.FIRST + 1;
	protected static final int MENU_EXPAND_ALL = Menu.FIRST + 2;
	protected static final int MENU_SETTINGS_ENTRY = Menu.FIRST + 3;
	protected static final int MENU_PERFORMANCE_ENTRY = Menu.FIRST + 4;
	protected static final int MENU_MANAGER_ENTRY = Menu.FIRST + 5;

	/**
	 * Bundle keys for handler messages; the group long-press sender in MyExpandableListAdapter
	 * fills MSG_DATA_GROUP_ID and MSG_DATA_CURRENT_GROUP_NAME, and the handler reads them back
	 * under the same keys.
	 */
	public static final String MSG_DATA_MEMO_ID = "msg_data_memo_id";
	public static final String MSG_DATA_GROUP_ID = "msg_data_group_id";
	public static final String MSG_DATA_CURRENT_GROUP_NAME = "msg_data_group_name";

	/**
	 * Tells showAddOrRenameGroupDialog whether the OK button inserts a new group or renames an
	 * existing one, and whether the widget checkbox is shown.
	 */
	static enum GroupOperation {
		ADD_GROUP, RENAME_GROUP,
	}

	/**
	 * Broadcast that MyBroadcastReceiver listens for; on receipt the add-task icon is swapped for
	 * the reorder-done icon.
	 */
	public static final String ACTION_SWITCH_TO_REORDER_MODE = "MemoActivity.ACTION_SWITCH_TO_REORDER_MODE";
	/**
	 * Broadcast sent when the reorder-done icon is tapped, after the add icon is restored and the
	 * item helper leaves reorder status.
	 */
	public static final String ACTION_REORDER_DONE = "MemoActivity.ACTION_REORDER_DONE";
	/**
	 * Registered in onResume and unregistered in onPause, so reorder-mode broadcasts are only
	 * acted on while the activity is in the foreground.
	 */
	MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();

	/**
	 * Replaces the platform's managed-cursor handling with a plain list: each cursor handed in
	 * here stays open until onDestroy closes it. contains() keeps a cursor that is registered
	 * twice from being listed, and therefore closed, twice.
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		synchronized (mManagedCursors) {
			if (!mManagedCursors.contains(c)) {
				mManagedCursors.add(c);
			}
		}
	}

	/**
	 * Drops a cursor from the list without closing it; after this call the caller owns the cursor
	 * and must close it.
	 */
	@Override
	public void stopManagingCursor(Cursor c) {
		synchronized (mManagedCursors) {
			mManagedCursors.remove(c);
		}
	}

	/**
	 * Closes every registered cursor and skips null entries; called only from onDestroy, after the
	 * database helper has been closed.
	 */
	private void destroyManagedCursors() {
		synchronized (mManagedCursors) {
			int len = mManagedCursors.size();
			for (int i = 0; i < len; i++) {
				Cursor cursor = mManagedCursors.get(i);
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Selects the tab for a group position, or, when given -1, looks up the position of
	 * mCurrentGroupId inside the current category with the current daily and weekly flags, then
	 * updates the input box hint to the current group's name.
	 */
	void switchTabToCurrentGroup(int groupPos) {
		int groupPosition = groupPos;
		// For example, with three tabs and mCurrentGroupId third in the cursor order, the lookup
		// returns 2 and that tab is selected.
		if (groupPosition == -1) {
			groupPosition = mMemoDatabaseHelper
					.getGroupPositionByGroupId(mCurrentCategoryId,
							mCurrentGroupId, mShowDailyTask,
							mShowEveryweekTask);
		}
		Log.d(TAG, "switchTabToCurrentGroup mCurrentGroupId : "
				+ mCurrentGroupId);
		Log.d(TAG, "switchTabToCurrentGroup groupPosition : " + groupPosition);
		// A position that is negative or past the last tab falls back to the first tab; if the
		// category has no groups, no tab is selected and only a log line is written.
		if (groupPosition < 0
				|| groupPosition >= mTabHost.getTabWidget().getTabCount()) {
			if (mTabHost.getTabWidget().getTabCount() > 0) {
				mTabHost.setCurrentTab(0); // 如果出现了组不再，这里默认到第一个组
			} else {
				Log.d(TAG, "Empty category.");
			}

		} else {
			mTabHost.setCurrentTab(groupPosition);
		}

		// The hint is read from mCurrentGroupId rather than from the selected tab, so it names the
		// intended group even when the fallback tab was selected.
		String currentGroupName = mMemoDatabaseHelper.getGroupName(
				"memo_group_table_name", mCurrentGroupId);
		mEtTaskInputbox.setHint(MemoGroupNameFormator
				.format_length16(currentGroupName));
	}

	/**
	 * Handles the results of the task editor and the password screen; all other request codes are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		if (requestCode == ADD_ITEM_REQUEST_CODE) {
			if (resultCode == ADD_ITEM_RESULT_CODE) {
				// The editor reports the group the task was saved to; -1 is the fallback when the
				// extra is missing.
				long groupId = data.getLongExtra(ADD_ITEM_RESULT_KEY_GROUP_ID,
						-1);
				// Only when the current group belongs to the shown category is the list touched;
				// otherwise the result is dropped with no UI change.
				long cid = mMemoDatabaseHelper.getCategoryIdByGroupId(mCurrentGroupId);
				if (cid == mCurrentCategoryId) {
					int groupPosition = mMemoDatabaseHelper
							.getGroupPositionByGroupId(mCurrentCategoryId,
									groupId, mShowDailyTask,
									mShowEveryweekTask);
					Log.d(TAG, "onActivityResult groupPosition : "
							+ groupPosition);
					Log.d(TAG, "onActivityResult mGroupState.length : "
							+ mGroupState.length);
					// The position is checked against mGroupState before marking that group
					// expanded, because the array may be shorter than the database's group count
					// until onPause resizes it.
					if (groupPosition >= 0 && mGroupState.length > groupPosition) {
						mGroupState[groupPosition] = true;
						// Remembered so the handler can select this group once updateData
						// finishes; onResume runs after this callback and starts that refresh.
						mLastAddedGroupPos = groupPosition;
					}
					switchTabToCurrentGroup(groupPosition);
				}
			}
		} else if (requestCode == PASSOWRD_LOGIN_REQUEST_CODE
				&& resultCode != PASSOWRD_LOGIN_RESULT_CODE) {
			// Any result other than a successful login closes the main screen, including a back
			// press out of the password screen.
			finish();
		}
	}

	/**
	 * Closes the database helper and all managed cursors, then persists the current group and
	 * category under the keys that onCreate reads back on the next launch.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (mMemoDatabaseHelper != null) {
			mMemoDatabaseHelper.close();
		}
		destroyManagedCursors();
		// commit() writes synchronously, so the ids are on disk before super.onDestroy returns.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong("Cst.PREFS_NAME_LAST_SELECTED_GROUP", mCurrentGroupId);
		editor.putLong("Cst.PREFS_NAME_CURRENT_CATEGORY", mCurrentCategoryId);
		editor.commit();
		super.onDestroy();
	}

	/**
	 * Unregisters the reorder receiver and snapshots which groups are expanded, so onResume can
	 * restore them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		// Must stay paired with registerReceiver in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
		//保存group展开和闭合的状态
		int oldRowNumber = mGroupState.length;
		// When groups were added or removed since the last snapshot, the array is reallocated to
		// the list's current group count; for example, going from 4 to 5 groups gives a new array
		// of 5 that the loop below fills.
		int rowNumber = mCurrentListView.getCount();
		if (oldRowNumber != rowNumber) {
			mGroupState = new boolean[rowNumber];
		}
		// Records the expanded state of each group position, which onResume replays with
		// expandGroup.
		for (int i = 0; i < mGroupState.length; i++) {
			mGroupState[i] = mCurrentListView.isGroupExpanded(i);
		}
	}

	/**
	 * Applies the title-bar style and the theme colors to the screen, then strips the list
	 * dividers; onResume calls it after each preference reload.
	 */
	void updateUI() {
		Style style = new Style();
		style.updateStyleUIForMainActivity(
				(LinearLayout) findViewById(R.id.layout_title_bar),
				(RelativeLayout) findViewById(R.id.add_item),
				(TextView) findViewById(R.id.et_task_inputbox),
				(ImageView) findViewById(R.id.iv_add_task),
				(ImageView) findViewById(R.id.iv_reorder_done), mPreferences);

		// The theme either names a drawable resource or a plain color for the main background,
		// chosen by mUseDrawableResource.
		MemoTheme theme = mThemeHelper.getTheme();

		if (theme.mUseDrawableResource) {
			mMain_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
		} else {
			mMain_layout_for_theme.setBackgroundColor(theme.mBgColor);
		}
		// Set background for Tab
		if (mTheme == 100) {
			// The tab layout background is picked from mTheme alone, one fixed color each for 100,
			// 200 and 300; other values keep the current background and only log an error.
			mTab_main_layout.setBackgroundColor(0xffacc2e6);
		} else if (mTheme == 200) {
			mTab_main_layout.setBackgroundColor(0xfff8f8f8);
		} else if (mTheme == 300) {
			mTab_main_layout.setBackgroundColor(0xfff7cce0);
		} else {
			Log.e(TAG, "Error unknown theme");
		}

		// This removes the devide in the groups
		mCurrentListView.setChildDivider(null);
		// Both dividers are removed, but a height of 1 is kept between rows.
		mCurrentListView.setDivider(null);
		mCurrentListView.setDividerHeight(1);
	}

	/**
	 * Reapplies preferences that other screens may have changed, rebuilds the list and tabs when
	 * needed, restores expansion, starts the background data refresh and may offer the rate
	 * dialog.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Only the reorder action is filtered for, so the done action sent from onClick is not
		// received here.
		registerReceiver(mReceiver, new IntentFilter(ACTION_SWITCH_TO_REORDER_MODE));
		// Preference change event (update every time)
		mMemoId = mPreferences.getLong(PREFS_NAME_MEMO_ID, 100);
		mShowIndex = mPreferences.getBoolean(PREFS_NAME_SHOW_INDEX, false);
		mFirstDayOfWeek = mPreferences.getInt(PREFS_NAME_FIRST_DAY_OF_WEEK,
				Calendar.MONDAY);
		// Set by another screen after a backup restore; while true, the code below rebuilds the
		// list and tabs and resets the selection to the default group and category.
		mNeedUpdateUIAfterDataRecovery = mPreferences.getBoolean(
				"Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", false);
		mTheme = mThemeHelper.getThemeIndex();
		mShowCategoryBar = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_CATEGORY_BAR", false);

		mTaskTextSize = mPreferences
				.getInt("Style.PREFS_NAME_TASK_TEXT_SIZE", 1);
		mGroupTextSize = mPreferences.getInt("Style.PREFS_NAME_GROUP_TEXT_SIZE",
				1);
		mGroupTextColor = mPreferences.getInt(
				"Style.PREFS_NAME_GROUP_TEXT_COLOR", 1);
		// The category bar's visibility follows the stored flag, which toggleCategory also writes.
		if (mShowCategoryBar) {
			mCategoryLayout.setVisibility(View.VISIBLE);
		} else {
			mCategoryLayout.setVisibility(View.GONE);
		}

		// The item helper receives the new index, first-day and theme values before any child rows
		// are bound again.
		mItemOperateHelper.updatePreferenceValue(mShowIndex, mFirstDayOfWeek,
				mTheme);
		updateUI();

		// Stays true only when the adapter was not replaced; a new adapter starts collapsed and
		// mGroupState may describe a different set of groups.
		boolean allowExpandList = true;
		boolean oldShowDailyTask = mShowDailyTask;
		boolean oldShowEveryweekTask = mShowEveryweekTask;
		mShowEveryweekTask = mPreferences.getBoolean(
				PREFS_NAME_SHOW_EVERYWEEK_TASK, true);
		mShowDailyTask = mPreferences
				.getBoolean(PREFS_NAME_SHOW_DAILY_TASK, false);
		// Only the all-groups category, 102, includes the daily and weekly groups, so only there
		// does a change in their flags alter the group list and need a new cursor and adapter.
		if (mCurrentCategoryId == 102L
				&& (oldShowEveryweekTask != mShowEveryweekTask || oldShowDailyTask != mShowDailyTask)) {
			// all group大类 & 每日、每周任务的显示变了，才有必要改
			mCurrentGroupCursor = mMemoDatabaseHelper.getAllGroups(
					mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
			startManagingCursor(mCurrentGroupCursor);
			mCurrentAdapter = new MyExpandableListAdapter(mCurrentGroupCursor,
					this, R.layout.memo_listview_parent_layout,
					R.layout.memo_listview_child_layout,
					new String[] { "group_name" },
					new int[] { R.id.tv_group_name },
					new String[] { "content" },
					new int[] { R.id.content });

			mCurrentListView.setAdapter(mCurrentAdapter);
			// When a recovery is also pending, the ids are reset before the category bar and tabs
			// are built, and the flag is cleared below so the next block does not build everything
			// a second time.
			if (mNeedUpdateUIAfterDataRecovery) {
				mCurrentGroupId = 100L; // default group id
				mCurrentCategoryId = 102L;
			}
			buildCategoryList();
			updateTab();
			allowExpandList = false;
			mNeedUpdateUIAfterDataRecovery = false;
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(
					"Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", false);
			editor.commit();
		}
		// After a restore, the selection returns to group 100 in category 102, the marked
		// defaults, and the group cursor, adapter, category bar and tabs are all rebuilt from the
		// restored data.
		if (mNeedUpdateUIAfterDataRecovery) { // backup & restore
			Log.d(TAG, "onResume mNeedUpdateUIAfterDataRecovery");
			mNeedUpdateUIAfterDataRecovery = false;
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(
					"Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", false);
			editor.commit();
			mCurrentGroupId = 100L; // default group id
			mCurrentCategoryId = 102L;
			// Group order is initialised for the category before the groups are queried, so the
			// cursor sees the order values.
			mMemoDatabaseHelper.initGroupOrderIfNeedBe(mCurrentCategoryId);
			mCurrentGroupCursor = mMemoDatabaseHelper.getAllGroups(
					mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
			startManagingCursor(mCurrentGroupCursor);
			mCurrentAdapter = new MyExpandableListAdapter(mCurrentGroupCursor,
					this, R.layout.memo_listview_parent_layout,
					R.layout.memo_listview_child_layout,
					new String[] { "group_name" },
					new int[] { R.id.tv_group_name },
					new String[] { "content" },
					new int[] { R.id.content });
			mCurrentListView.setAdapter(mCurrentAdapter);
			buildCategoryList();
			updateTab();
			allowExpandList = false;
		}
		// Replays the snapshot taken in onPause; for example, mGroupState {true,false,true}
		// expands groups 0 and 2.
		if (allowExpandList) {
			Log.d(TAG, "allowExpandList");
			for (int i = 0; i < mGroupState.length; i++) {
				if (mGroupState[i]) {
					mCurrentListView.expandGroup(i);
				}
			}
		}
		// The refresh hides the list until the background thread reports back through the handler.
		updateData();
        // Runs on every resume, so the rate prompt can appear whenever its conditions hold.
        showRateDialogIfNeedBe();
	}

	/**
	 * Rolls the daily and weekly items forward on a background thread while a progress bar
	 * replaces the list; HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA restores the list on
	 * the UI thread.
	 */
	public void updateData() {
		// The list stays hidden until the handler message arrives; if the thread fails before
		// sending it, the progress bar remains.
		mCurrentListView.setVisibility(View.GONE);
		mPb_update_data.setVisibility(View.VISIBLE);
		// update everyday & everyweek data
		Thread thread = new Thread() {
			// Both database updates run before the message is sent, so the requery in the handler
			// sees their results.
			public void run() {
				mMemoDatabaseHelper.updateEverydayItems(MemoActivity.this);
				// The weekly update is given the first day of the week as read in the latest
				// onCreate, onResume or radio change.
				mMemoDatabaseHelper.updateEveryweekItems(mFirstDayOfWeek,
						MemoActivity.this);
				// The message goes through mHandler because the list cursor and views may only be
				// touched on the UI thread.
				Message msg = new Message();
				msg.arg1 = HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA;
				mHandler.sendMessage(msg);

				// Tells the tab sub-views that task data has changed so they reload too.
				Intent it = new Intent(
						"MemoManagerSubViewNew.INTENT_ACTION_NEW_TASK_ADDED");
				sendBroadcast(it);
			}
		};
		thread.start();
	}

	/**
	 * Rebuilds every tab from mCurrentGroupCursor and then reselects the current group's tab.
	 */
	void updateTab() {
		// Clearing and rebuilding the tabs can fire the tab-change listener, which rewrites
		// mCurrentGroupId, so the id is saved first and restored before switchTabToCurrentGroup
		// looks it up.
		long oldGroupId = mCurrentGroupId;
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		buildTab();
		mCurrentGroupId = oldGroupId;
		switchTabToCurrentGroup(-1);
	}

	/**
	 * Adds one tab per group row of mCurrentGroupCursor, each hosting MemoManagerSubViewNew for
	 * that group, and installs the listener that keeps mCurrentGroupId and the input hint in step
	 * with the selected tab.
	 */
	void buildTab() {
		int groupIdColumnIndex = mCurrentGroupCursor
				.getColumnIndex("group_id");
		int groupNameColumnIndex = mCurrentGroupCursor
				.getColumnIndex("group_name");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// An empty cursor adds no tabs; the widget is still fetched and set vertical below.
		if (mCurrentGroupCursor.moveToFirst()) {
			do {
				long groupId = mCurrentGroupCursor.getLong(groupIdColumnIndex);
				String groupName = mCurrentGroupCursor
						.getString(groupNameColumnIndex);

				// The sub-view learns its group only through this extra.
				Intent tabIntent = new Intent(this, MemoManagerSubViewNew.class);
				tabIntent.putExtra("extra_data_group_id",
						groupId);
				tabIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				View tabIndicator = LayoutInflater.from(this).inflate(
						R.layout.my_tab_indicator_new, null);
				TextView tv = (TextView) tabIndicator
						.findViewById(R.id.tv_tab);
				tv.setText(MemoGroupNameFormator.format(groupName));
				// Each label is sized to a share of the screen width; for example, a
				// 720-pixel-wide screen gives (int)(720 / 4.5) = 160 pixels.
				tv.setWidth((int) (screenWidth / 4.5));
				tv.setHeight(80);
				tv.setMaxLines(2);
				// Copies the loop values into finals so the long-press listener of each tab keeps
				// its own group.
				final long tmpGroupId = groupId;
				final String tmpGroupName = groupName;
				tabIndicator.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						showGroupLongClickMenu(tmpGroupId, tmpGroupName);
						return true;
					}
				});
				// The tab tag is the group id as a decimal string; onTabChanged parses it back
				// with Long.valueOf, so tags must stay numeric.
				TabHost.TabSpec spec = mTabHost
						.newTabSpec(
								new StringBuilder(String.valueOf(groupId))
										.toString()).setIndicator(tabIndicator)
						.setContent(tabIntent);

				// A null spec is skipped with a log line instead of being added.
				if (spec != null) {
					mTabHost.addTab(spec);
				} else {
					Log.d(TAG, "Error null spec");
				}

			} while (mCurrentGroupCursor.moveToNext());
		}

		// The widget is fetched after the tabs exist, and its orientation is set to vertical.
		mTabWidget = mTabHost.getTabWidget();
		mTabWidget.setOrientation(TabWidget.VERTICAL);

		// Setting the listener again on each rebuild replaces the previous one.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// For example, a tab tagged "105" makes group 105 current, so the next quick add
				// goes into that group.
				mCurrentGroupId = Long.valueOf(tabId);
				String currentGroupName = mMemoDatabaseHelper.getGroupName(
						"memo_group_table_name", mCurrentGroupId);
				mEtTaskInputbox.setHint(MemoGroupNameFormator
						.format_length16(currentGroupName));
				Log.d(TAG, "[onTabChanged] mCurrentGroupId: " + mCurrentGroupId);
				Log.d(TAG, "[onTabChanged] groupName: " + currentGroupName);
			}
		});

	}

	/**
	 * SHOW_ALL shows every row with its check image for configuration, SHOW_NEED_TO_SHOW shows
	 * only the rows turned on in preferences, and UPDATE_NUMBER_ONLY refreshes the numbers without
	 * changing visibility.
	 */
	static enum TBUpdateEnum {
		SHOW_ALL, SHOW_NEED_TO_SHOW, UPDATE_NUMBER_ONLY,
	}

	/**
	 * Refreshes every countdown number and the first-day radio buttons, then, unless only numbers
	 * are wanted, lays out the rows for configuration or for normal display.
	 */
	void updateTimeBoard(TBUpdateEnum type) {
		mTvTimeSecHour.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getSecondLeftThisHour())).toString());
		mTvTimeMinDay.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getMinLeftToday())).toString());
		mTvTimeHourDay.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getHourLeftToday())).toString());
		// Hours left this week depend on the chosen first day of the week, so this count changes
		// when the radio selection changes.
		mTvTimeHourWeek.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getHourLeftThisWeek(mFirstDayOfWeek))).toString());
		mTvTimeHourMonth.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getHourLeftThisMonth())).toString());
		mTvTimeHourYear.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getHourLeftThisYear())).toString());
		mTvTimeDayMonth.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getDayLeftThisMonth())).toString());
		mTvTimeDaySeason.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getDayLeftThisSeason())).toString());
		mTvTimeDayYear.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getDayLeftThisYear())).toString());
		mTvTimeWeekSeason.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getWeekLeftThisSeason())).toString());
		mTvTimeWeekYear.setText(new StringBuilder(String.valueOf(MemoCalendarHelper.getWeekLeftThisYear())).toString());
		// The radio buttons are set to match mFirstDayOfWeek; a value other than MONDAY or SUNDAY
		// leaves them as they are.
		if (mFirstDayOfWeek == Calendar.MONDAY) {
			Log.d(TAG, "MONDAY");
			mRdbtn_monday.setChecked(true);
			mRdbtn_sunday.setChecked(false);
		} else if (mFirstDayOfWeek == Calendar.SUNDAY) {
			Log.d(TAG, "SUNDAY");
			mRdbtn_monday.setChecked(false);
			mRdbtn_sunday.setChecked(true);
		}
		
		// Visibility settings are skipped for UPDATE_NUMBER_ONLY, so rows keep whatever layout the
		// last full update gave them.
		if (type != TBUpdateEnum.UPDATE_NUMBER_ONLY) {
			// These defaults must match the ones in the matching check-image click handlers in
			// onCreate, or a row could read as on in one place and off in the other before it is
			// first toggled.
			boolean showSecHour = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_SEC_HOUR", true);
			boolean showMinDay = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_MIN_DAY", false);
			boolean showHourDay = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_HOUR_DAY", true);
			boolean showHourWeek = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_HOUR_WEEK", true);
			boolean showHourMonth = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_HOUR_MONTH", false);
			boolean showHourYear = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_HOUR_YEAR", false);
			boolean showDayMonth = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_DAY_MONTH", false);
			boolean showDaySeason = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_DAY_SEASON", false);
			boolean showDayYear = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_DAY_YEAR", true);
			boolean showWeekSeason = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_WEEK_SEASON", false);
			boolean showWeekYear = mPreferences.getBoolean("Cst." + "PREFS_NAME_SHOW_WEEK_YEAR", false);
			
			// In configuration mode every row is visible and each check image shows whether its
			// row will appear in normal mode.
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

				// setVisibility
				mIvTimeSecHour.setImageResource(showSecHour ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeMinDay.setImageResource(showMinDay ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeHourDay.setImageResource(showHourDay ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeHourWeek.setImageResource(showHourWeek ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeHourMonth.setImageResource(showHourMonth ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeHourYear.setImageResource(showHourYear ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeDayMonth.setImageResource(showDayMonth ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeDaySeason.setImageResource(showDaySeason ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeDayYear.setImageResource(showDayYear ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeWeekSeason.setImageResource(showWeekSeason ? R.drawable.ic_selected : R.drawable.ic_unselected);
				mIvTimeWeekYear.setImageResource(showWeekYear ? R.drawable.ic_selected : R.drawable.ic_unselected);
			} else { // show those who need to show
				// In normal mode only rows turned on in preferences appear, and the check images
				// and first-day selector are hidden.
				mLayoutTimeSecHour.setVisibility(showSecHour ? View.VISIBLE : View.GONE);
				mLayoutTimeMinDay.setVisibility(showMinDay ? View.VISIBLE : View.GONE);
				mLayoutTimeHourDay.setVisibility(showHourDay ? View.VISIBLE : View.GONE);
				mLayoutTimeHourWeek.setVisibility(showHourWeek ? View.VISIBLE : View.GONE);
				mLayoutTimeHourMonth.setVisibility(showHourMonth ? View.VISIBLE : View.GONE);
				mLayoutTimeHourYear.setVisibility(showHourYear ? View.VISIBLE : View.GONE);
				mLayoutTimeDayMonth.setVisibility(showDayMonth ? View.VISIBLE : View.GONE);
				mLayoutTimeDaySeason.setVisibility(showDaySeason ? View.VISIBLE : View.GONE);
				mLayoutTimeDayYear.setVisibility(showDayYear ? View.VISIBLE : View.GONE);
				mLayoutTimeWeekSeason.setVisibility(showWeekSeason ? View.VISIBLE : View.GONE);
				mLayoutTimeWeekYear.setVisibility(showWeekYear ? View.VISIBLE : View.GONE);

				// setVisibility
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
			// The two season rows are hidden in both modes, whatever their stored flags say.
			mLayoutTimeDaySeason.setVisibility(View.GONE);
			mLayoutTimeWeekSeason.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the category bar from the database as one TextView per category, marks the current
	 * category, and gives each entry a click handler that switches category.
	 */
	void buildCategoryList() {
		ArrayList<String> nameList = mMemoDatabaseHelper
				.getAllCagetoryNameList();
		ArrayList<Long> idList = mMemoDatabaseHelper.getAllCagetoryIdList();
		// The name and id lists are matched by index, so the bar is rebuilt only when their sizes
		// agree; otherwise the old bar stays.
		if (nameList.size() == idList.size()) {
			mCategoryList.removeAllViews();
			int len = nameList.size();
			for (int i = 0; i < len; i++) {
				final long id = idList.get(i);
				TextView tv = new TextView(this);
				tv.setTextAppearance(this,
						R.style.textview_category_list_style);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				tv.setLayoutParams(lp);
				tv.setPadding(10, 10, 10, 10);
				tv.setText(nameList.get(i));
				// For example, with categories 102 and 103 and mCurrentCategoryId 103, only the
				// second entry gets the selected background.
				if (mCurrentCategoryId == id) {
					tv.setBackgroundResource(R.drawable.cl_selected);
				} else {
					tv.setBackgroundResource(R.drawable.cl_unselected);
				}
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting the id before buildCategoryList moves the selected background to
						// the tapped entry.
						mCurrentCategoryId = id;
						buildCategoryList();
						// The group cursor, adapter and tabs are rebuilt later in
						// HANDLER_MSG_UPDATE_SELECTED_CATEGORY, after this click has returned.
						Message msg = new Message();
						msg.arg1 = HANDLER_MSG_UPDATE_SELECTED_CATEGORY;
						mHandler.sendMessage(msg);

						// store category id
						SharedPreferences.Editor editor = mPreferences.edit();
						// The same key is written in onDestroy; storing it here as well means the
						// choice is on disk right away.
						editor.putLong("Cst.PREFS_NAME_CURRENT_CATEGORY", mCurrentCategoryId);
						editor.commit();
					}
				});
				mCategoryList.addView(tv);
			}
		}
	}

	/**
	 * Sets up preferences, the ad decision, the database, the title bar, the time board, the group
	 * list and the tabs. The steps depend on their order: mPreferences and mThemeHelper come
	 * first, the group cursor before updateTab, and mItemOperateHelper last but before onResume
	 * uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.memo_main_layout);

		// Init IME manager
		mIMEmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Init preference
		mPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// Set theme
		mThemeHelper = new MemoThemeHelper(mPreferences);

		// preference value
		mMemoId = mPreferences.getLong(PREFS_NAME_MEMO_ID, -1);

		// 第1次进入
		if (-1 == mMemoId) {
			// First launch, detected by the missing memo id: seeds the id counters and display
			// defaults and records the install time together with its checksum.
			SharedPreferences.Editor editor = mPreferences.edit();
			// Memo ids start from 100 and group ids from 200; showRateDialogIfNeedBe later
			// compares the memo id with 210.
			editor.putLong(PREFS_NAME_MEMO_ID, 100); // save settings
			editor.putLong(PREFS_NAME_MEMO_GROUP_ID, 200);
			editor.putBoolean(PREFS_NAME_SHOW_INDEX, false);

			editor.putBoolean(PREFS_NAME_SHOW_DONE_AT_LIST_BOTTOM, true);
			editor.putBoolean(PREFS_NAME_SHOW_DAILY_TASK, false);
			editor.putBoolean(PREFS_NAME_SHOW_EVERYWEEK_TASK, false);
			editor.putBoolean(PREFS_NAME_SHOW_UNDERLINE_WHEN_EDIT, true);
			editor.putBoolean(PREFS_NAME_EXPAND_ALL_GROUPS_AT_START, true);
			editor.putInt(PREFS_NAME_FIRST_DAY_OF_WEEK, Calendar.MONDAY);
			editor.putInt(PREFS_NAME_THEME, 100);
			editor.putLong(PREFS_NAME_WIDGET_CURRENT_GROUP_ID, 100);
			editor.putInt("Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE", 1);
			editor.putBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME", true);

			// The install time and a hash derived from it are saved together, and the block below
			// accepts the time only when the two still agree.
			long time = System.currentTimeMillis();
			editor.putLong("Cst.PREFS_NAME_INSTALL_TIME", time);
			editor.putString(
					"Cst.PREFS_NAME_INSTALL_TIME_CHECKSUM",
					SHA1Helper.getHash(SHA1Helper.encrypt(new StringBuilder(String.valueOf(time)).toString())));

			editor.commit();
		}

		// record first install time to control ads
		long installTime = mPreferences.getLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
		SharedPreferences.Editor editor = mPreferences.edit();
		// An install time of 0 means no time was recorded or a previous check cleared it, and then
		// ads are always enabled.
		if (installTime == 0) {
			Log.d(TAG, "Bad install time. Do show ads");
			editor.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
			editor.commit();
		} else {
			// Recomputes the checksum from the stored time in the same way it was made on first
			// launch and compares it with the saved one.
			String installTimeChecksum = SHA1Helper
					.getHash(SHA1Helper
							.encrypt(new StringBuilder(String.valueOf(installTime)).toString()));
			String savedInstallTimeChecksum = mPreferences.getString(
					"Cst.PREFS_NAME_INSTALL_TIME_CHECKSUM", "");
			if (installTimeChecksum.equals(savedInstallTimeChecksum)) {
				long currTime = System.currentTimeMillis();
				// Ads turn on when the free period after install has passed or when the clock
				// reads earlier than the install time.
				if (currTime > installTime + Cst.FREE_DURATION
						|| currTime < installTime) { // 已过试用期，或install time设置往前
					Log.d(TAG,
							"Ads free time expired or wired installTime. Do show ads.");
					editor.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
					// Clearing the install time sends every later launch into the installTime == 0
					// branch, so ads stay on from then on.
					editor.putLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
					editor.commit();
				} else {
					// Days left, rounded down and plus one: if the remaining time is 2.5 times
					// mDayInMillis, integer division gives 2 and the result is 3.
					long freeDay = (Cst.FREE_DURATION - (currTime - installTime))
							/ MemoCalendarHelper.mDayInMillis + 1;
					Log.d(TAG, "Still [" + freeDay + "] days ads free.");
					editor.putBoolean("Cst.PREFS_NAME_SHOW_ADS", false);
					editor.commit();
				}
			} else {
				Log.d(TAG, "Checksum error. Do show ads.");
				editor.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
				editor.putLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
				editor.commit();
			}
		}

		// Created here, on the main thread, before any code that sends messages to it runs.
		mHandler = new MyHandler();
		mMemoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(this);
		// Group names 2 and 1 are read once for the dialog hints; renames of those groups would
		// not show until the next onCreate.
		mDailyGroupName = mMemoDatabaseHelper
				.getGroupNameByGID(2L);// 每日任务
		mWeeklyGroupName = mMemoDatabaseHelper
				.getGroupNameByGID(1L);// 每周任务
		mIv_select_group = (ImageView) findViewById(R.id.iv_select_group);
		mIv_add_task = (ImageView) findViewById(R.id.iv_add_task);
		mIv_reorder_done = (ImageView) findViewById(R.id.iv_reorder_done);
		mIv_select_group.setOnClickListener(this);
		mIv_add_task.setOnClickListener(this);
		mIv_reorder_done.setOnClickListener(this);
		// The reorder-done icon stays hidden until MyBroadcastReceiver gets the reorder action.
		mIv_reorder_done.setVisibility(View.GONE);

		// Restores the group and category that onDestroy saved, with 100 and 102 as the defaults
		// for a first launch.
		mCurrentGroupId = mPreferences.getLong(
				"Cst.PREFS_NAME_LAST_SELECTED_GROUP", 100);
		mCurrentCategoryId = mPreferences.getLong(
				"Cst.PREFS_NAME_CURRENT_CATEGORY",
				102L);
		mEtTaskInputbox = (EditText) findViewById(R.id.et_task_inputbox);
		// The hint shows the current group name, cut by format_length16.
		String currGroupName = mMemoDatabaseHelper.getGroupName(
				"memo_group_table_name", mCurrentGroupId);
		mEtTaskInputbox.setHint(MemoGroupNameFormator
				.format_length16(currGroupName));

		mMemoAlarmManager = new MemoAlarmManager(this);
		mUtility = new Utility();

		// When launched from the widget's jump action, the widget's stored group decides which
		// category is shown and which group is selected after the first refresh.
		Intent it = getIntent();
		if (it != null) {
			String action = it.getAction();
			if (action != null
					&& action.equals("com.tortarex.memo.widget.WidgetCommon.action_jump_to_main_activity")) {
				mEnterFromWidget = true;
				long widgetSendGroupId = 100;
				widgetSendGroupId = mPreferences.getLong(
						PREFS_NAME_WIDGET_CURRENT_GROUP_ID, widgetSendGroupId);
				Log.d(TAG, "widgetSendGroupId : " + widgetSendGroupId);
				// Group 3 is replaced by group 100 in category 102 before the lookup below.
				if (widgetSendGroupId == 3L) {
					widgetSendGroupId = 100L;
					mCurrentCategoryId = 102L;
				}
				mShowWidgetGroupId = widgetSendGroupId;
				// The category is finally taken from the widget group, so the shown category is
				// the one that contains that group.
				mCurrentCategoryId = mMemoDatabaseHelper.getCategoryIdByGroupId(mShowWidgetGroupId);
			}
		}

		// Rereads values, with defaults, that the first-launch block may have just written.
		mMemoId = mPreferences.getLong(PREFS_NAME_MEMO_ID, 100);
		mShowIndex = mPreferences.getBoolean(PREFS_NAME_SHOW_INDEX, false);

		mFirstDayOfWeek = mPreferences.getInt(PREFS_NAME_FIRST_DAY_OF_WEEK,
				Calendar.MONDAY);
		mShowEveryweekTask = mPreferences.getBoolean(
				PREFS_NAME_SHOW_EVERYWEEK_TASK, true);
		mShowDailyTask = mPreferences.getBoolean(PREFS_NAME_SHOW_DAILY_TASK,
				false);

		mExpandAllGroupsAtStart = mPreferences.getBoolean(
				PREFS_NAME_EXPAND_ALL_GROUPS_AT_START, true);

		// The theme index from preferences is used until onResume replaces it with mThemeHelper's
		// value.
		mTheme = mPreferences.getInt(PREFS_NAME_THEME, 100);
		mMain_layout_for_theme = (RelativeLayout) findViewById(R.id.main_layout_for_theme);
		// init category bar
		mCategoryList = (LinearLayout) findViewById(R.id.category_list);
		mCategoryLayout = (LinearLayout) findViewById(R.id.category_layout);
		mIvConfigCategory = (ImageView) findViewById(R.id.iv_config_category);
		// Built before the list so the bar already marks the restored category.
		buildCategoryList();
		mIvConfigCategory.setOnClickListener(this);

		/**
		 * 初始化timeboard相关控件
		 */
		mLayoutTimeGoggle = (LinearLayout) findViewById(R.id.layout_time_toggle);
		mLayoutTime = (LinearLayout) findViewById(R.id.layout_time);
		// The countdown panel starts collapsed, and the toggle row shows the formatted current
		// time instead.
		mLayoutTime.setVisibility(View.GONE);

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

		mIvConfigTimeBoar = (ImageView) findViewById(R.id.iv_config_time_board);
		mIvShowMenu = (ImageView) findViewById(R.id.iv_show_menu);
		mIvShowCategory = (ImageView) findViewById(R.id.iv_toggle_category);
		mTvTime = (TextView) findViewById(R.id.tv_time);
		mTvTime.setText(getFormatCurrentTime());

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
		mLayoutAds = (LinearLayout) findViewById(R.id.layout_ads);
		mRadioGroup = (RadioGroup) findViewById(R.id.rg_set_the_first_day_of_week);
		// The listener is attached before updateTimeBoard below sets the radio buttons, so that
		// first setting also reaches onCheckedChanged.
		mRadioGroup.setOnCheckedChangeListener(this);
		mRdbtn_monday = (RadioButton) findViewById(R.id.radio_monday);
		mRdbtn_sunday = (RadioButton) findViewById(R.id.radio_sunday);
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
		// Each check image flips its own time-board row's stored flag and its icon at once; the
		// row itself only shows or hides when configuration mode ends with SHOW_NEED_TO_SHOW.
		mIvTimeSecHour.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read with the same default as updateTimeBoard (true), so the first tap stores
				// false when the key was never set.
				boolean showSecHour = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_SEC_HOUR", true);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_SEC_HOUR",
						!showSecHour);
				editor.commit();
				// The icon shows the new value: for example, a row shown before the tap gets the
				// unselected icon.
				mIvTimeSecHour
						.setImageResource(!showSecHour ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeMinDay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Default false matches updateTimeBoard, so the first tap turns this row on.
				boolean showMinDay = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_MIN_DAY", false);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_MIN_DAY",
						!showMinDay);
				editor.commit();
				mIvTimeMinDay
						.setImageResource(!showMinDay ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeHourDay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Default true matches updateTimeBoard, so the first tap turns this row off.
				boolean showHourDay = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_HOUR_DAY", true);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_HOUR_DAY",
						!showHourDay);
				editor.commit();
				mIvTimeHourDay
						.setImageResource(!showHourDay ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeHourWeek.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Default true, as in updateTimeBoard; the number this row shows also depends on
				// the first day of the week.
				boolean showHourWeek = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_HOUR_WEEK", true);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_HOUR_WEEK",
						!showHourWeek);
				editor.commit();
				mIvTimeHourWeek
						.setImageResource(!showHourWeek ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeHourMonth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Default false matches updateTimeBoard, so the first tap turns this row on.
				boolean showHourMonth = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_HOUR_MONTH", false);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_HOUR_MONTH",
						!showHourMonth);
				editor.commit();
				mIvTimeHourMonth
						.setImageResource(!showHourMonth ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeHourYear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Default false matches updateTimeBoard, so the first tap turns this row on.
				boolean showHourYear = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_HOUR_YEAR", false);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_HOUR_YEAR",
						!showHourYear);
				editor.commit();
				mIvTimeHourYear
						.setImageResource(!showHourYear ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeDayMonth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Default false matches updateTimeBoard, so the first tap turns this row on.
				boolean showDayMonth = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_DAY_MONTH", false);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_DAY_MONTH",
						!showDayMonth);
				editor.commit();
				mIvTimeDayMonth
						.setImageResource(!showDayMonth ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeDaySeason.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This flag is stored, but updateTimeBoard hides the season rows in every mode, so
				// it only changes the icon.
				boolean showDaySeason = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_DAY_SEASON", false);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_DAY_SEASON",
						!showDaySeason);
				editor.commit();
				mIvTimeDaySeason
						.setImageResource(!showDaySeason ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeDayYear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Default true matches updateTimeBoard, so the first tap turns this row off.
				boolean showDayYear = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_DAY_YEAR", true);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_DAY_YEAR",
						!showDayYear);
				editor.commit();
				mIvTimeDayYear
						.setImageResource(!showDayYear ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeWeekSeason.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Like the day-season flag, this one only changes the icon, since the week-season
				// row is always hidden.
				boolean showWeekSeason = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_WEEK_SEASON", false);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_WEEK_SEASON",
						!showWeekSeason);
				editor.commit();
				mIvTimeWeekSeason
						.setImageResource(!showWeekSeason ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		mIvTimeWeekYear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Default false matches updateTimeBoard, so the first tap turns this row on.
				boolean showWeekYear = mPreferences.getBoolean("Cst."
						+ "PREFS_NAME_SHOW_WEEK_YEAR", false);
				Editor editor = mPreferences.edit();
				editor.putBoolean("Cst." + "PREFS_NAME_SHOW_WEEK_YEAR",
						!showWeekYear);
				editor.commit();
				mIvTimeWeekYear
						.setImageResource(!showWeekYear ? R.drawable.ic_selected
								: R.drawable.ic_unselected);
			}
		});
		// These views go through the shared onClick, which tells them apart by identity.
		mIvConfigTimeBoar.setOnClickListener(this);
		mIvShowMenu.setOnClickListener(this);
		mIvShowCategory.setOnClickListener(this);
		mLayoutTimeGoggle.setOnClickListener(this);

		// Init AD
		mLayoutAds.setVisibility(View.GONE);

		// The board starts in normal mode, showing only the rows turned on in preferences.
		updateTimeBoard(TBUpdateEnum.SHOW_NEED_TO_SHOW);

		mCurrentListView = (ExpandableListView) findViewById(R.id.schedule_current_list);

		mPb_update_data = (ProgressBar) findViewById(R.id.pb_update_data);

		mTab_main_layout = (LinearLayout) findViewById(R.id.tab_layout_for_theme);

		mTabScrollView = (ScrollView) findViewById(R.id.tab_scroll_view);

		//实现SDK2.1的ic_group在名字左边
		if (Build.VERSION.SDK_INT <= 7) {
			// API levels up to 7 get a separate indicator drawable, which the code's comment says
			// puts the group icon left of the name on 2.1.
			mCurrentListView.setGroupIndicator(getResources().getDrawable(R.drawable.expander_ic_folde_for_android_2_1));
		} else {
			mCurrentListView.setGroupIndicator(getResources().getDrawable(R.drawable.expander_ic_folder));
		}
		// The first group cursor for the restored category, with the daily and weekly flags read
		// above.
		mCurrentGroupCursor = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(mCurrentGroupCursor);
		// Throws if the cursor lacks group_id, so a missing column fails here rather than later
		// while children are bound.
		mGroupIdIndex = mCurrentGroupCursor
				.getColumnIndexOrThrow("group_id");

		// Groups bind group_name to the title and children bind content; the child cursors come
		// from getChildrenCursor.
		mCurrentAdapter = new MyExpandableListAdapter(mCurrentGroupCursor,
				this, R.layout.memo_listview_parent_layout,
				R.layout.memo_listview_child_layout, new String[] { "group_name" },
				new int[] { R.id.tv_group_name },
				new String[] { "content" },
				new int[] { R.id.content });

		mCurrentListView.setAdapter(mCurrentAdapter);

		// One flag per group position, all true or all false by preference; onResume replays them
		// with expandGroup.
		int rowNumber = mCurrentListView.getCount();
		mGroupState = new boolean[rowNumber];
		for (int i = 0; i < rowNumber; i++) {
			if (mExpandAllGroupsAtStart) {
				mGroupState[i] = true; //初始化为展开状态
			} else {
				mGroupState[i] = false; //初始化为闭合状态
			}
		}

		// The help screen is started on every launch while its flag is true (the default); this
		// activity never clears that flag.
		showHelpDialog(mPreferences.getBoolean(PREFS_NAME_SHOW_HELP_DIALOG,
				true));
		// The password screen is started for a result, so a failed or cancelled login reaches
		// onActivityResult and finishes this activity.
		showPassworLogin(mPreferences
				.getBoolean(PREFS_NAME_NEED_TO_INPUT_PASSWORD, false));
		// 填充TabHost
		mTabHost = getTabHost();
		// mTabHost has to be assigned before updateTab, which uses it to clear and add tabs.
		updateTab();
        
        //Init TaskDisplayStyle
        mTaskDisplayStyle = mPreferences.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
        // Style 200 shows the tab layout, and the stored flag can also hide the tab strip; the
        // strip's visibility is what the expand menu item toggles in that mode.
        if (mTaskDisplayStyle == 200) {
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTab_main_layout.setVisibility(View.VISIBLE);
            boolean showTab = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
            if (!showTab) {
                mTabScrollView.setVisibility(View.GONE);
            }
        } else {
            mMain_layout_for_theme.setVisibility(View.VISIBLE);
            mTab_main_layout.setVisibility(View.GONE);
        }

		// Built last, after the handler, database, preferences and alarm manager exist; onResume
		// and bindChildView both depend on it.
		mItemOperateHelper = new ItemOperateHelper(true, this, mHandler,
				mMemoDatabaseHelper, mPreferences, mMemoAlarmManager, mUtility,
				mItemLongClickDialog, mPrioritySelectorDialog);
		// Ensures the restored category's groups have an order before any reorder dialog reads it.
		mMemoDatabaseHelper.initGroupOrderIfNeedBe(mCurrentCategoryId);
	}

    /**
     * Shows a three-button rating prompt; each button stores how long to stay quiet, and any
     * dismissal also hides it for the rest of the day.
     */
    public void showRateDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_rate, null);
        mRateDialog = new Dialog(this, R.style.CustomDialog);
        Button btn_rate = (Button) view.findViewById(R.id.btn_rate);
        Button btn_remind_later = (Button) view.findViewById(R.id.btn_rate_remind_me_later);
        Button btn_not_ask_again = (Button) view.findViewById(R.id.btn_rate_not_ask_again);
        btn_rate.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mRateDialog.dismiss();
                // Opens the app's store listing through an ACTION_VIEW intent; if no activity can
                // handle it, a toast is shown instead.
                Intent intent = new Intent(Intent.ACTION_VIEW); 
                 intent.setData(Uri.parse("market://details?id=com.tortarex.memo")); 
                 try {
                     startActivity(intent);
                 } catch(Exception e) {
                     Toast.makeText(MemoActivity.this, R.string.str_error_no_proper_market, Toast.LENGTH_SHORT).show();
                 }

                 // never allow showing me again
                 Editor editor = mPreferences.edit();
                 // Whether or not the store opened, the prompt is turned off for good.
                 editor.putBoolean("Cst.PREFS_NAME_ALLOW_SHOW_RATE_DIALOG", false);
                editor.commit();
			}
		});
        
        btn_remind_later.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mRateDialog.dismiss();
                Editor editor = mPreferences.edit();
                // Silences the prompt only until showRateDialogIfNeedBe sees a day that is not
                // Saturday and resets this flag.
                editor.putBoolean("Cst.PREFS_NAME_ALLOW_SHOW_RATE_DIALOG_TODAY", false);
                editor.commit();
			}
		});
        
        btn_not_ask_again.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mRateDialog.dismiss();
                Editor editor = mPreferences.edit();
                // Turns the prompt off permanently, the same as after rating.
                editor.putBoolean("Cst.PREFS_NAME_ALLOW_SHOW_RATE_DIALOG", false);
                editor.commit();
			}
		});
        
        // 任何关闭方式，都设为今天不再提醒
        mRateDialog.setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after every dismissal, including those done by the buttons, so today's flag
                // is cleared on each path.
                Editor editor = mPreferences.edit();
                editor.putBoolean("Cst.PREFS_NAME_ALLOW_SHOW_RATE_DIALOG_TODAY", false);
                editor.commit();
            }
		});
		mRateDialog.setContentView(view);
		mRateDialog.show();
    }

    /**
     * Offers the rating prompt on Saturdays, once per Saturday, only while ads are shown and after
     * enough memos were created; on any other day it re-arms the per-day flag.
     */
    public void showRateDialogIfNeedBe() {
        boolean allow_show_rate_dialog = mPreferences.getBoolean("Cst.PREFS_NAME_ALLOW_SHOW_RATE_DIALOG", true);
        if (allow_show_rate_dialog) {
            boolean allow_show_rate_dialog_today = mPreferences.getBoolean("Cst.PREFS_NAME_ALLOW_SHOW_RATE_DIALOG_TODAY", true);
            // Only Saturday can show the prompt; the flag set on a Saturday survives until a later
            // non-Saturday resume resets it.
            boolean isSaturday = MemoCalendarHelper.isTodaySaturday();
            if (isSaturday) {
                if (allow_show_rate_dialog_today) {
                    boolean allow_show_ads = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
                    long memoId = mPreferences.getLong("PREFS_NAME_MEMO_ID", 100);
                    // Ads must be on, and the memo id counter must be past 210, which is above the
                    // starting value of 100 written on first launch.
                    if (allow_show_ads && memoId>210) {
                        showRateDialog();
                    }
                }
            } else {
                // Re-arming happens on the first resume of a non-Saturday, so next Saturday's
                // prompt is allowed again.
                if (allow_show_rate_dialog_today==false) {
                    Editor editor = mPreferences.edit();
                    editor.putBoolean("Cst.PREFS_NAME_ALLOW_SHOW_RATE_DIALOG_TODAY", true);
                    editor.commit();
                }
            }
        }
    }

	/**
	 * Asks for confirmation and then deletes a group and its items, moves the current group to 100
	 * if needed, refreshes the list, any open group dialog, the widget and the tabs.
	 */
	public void showDeleteGroupConfirm(final long groupId) {
		mDeleteGroupConfirmDialog = new Dialog(this, R.style.CustomDialog);
		View.OnClickListener positive_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDeleteGroupConfirmDialog.dismiss();
				// The group row is deleted first, then its items.
				mMemoDatabaseHelper.deleteGroupById(groupId);
				mMemoDatabaseHelper.deleteItemsByGroupId(groupId);
				// When the deleted group was current, group 100 becomes current and the input box
				// is cleared and hinted with that group's name.
				if (mCurrentGroupId == groupId) {
					mCurrentGroupId = 100L;
					String currGroupName = mMemoDatabaseHelper.getGroupName(
							"memo_group_table_name",
							100L);
					mEtTaskInputbox.setText("");
					mEtTaskInputbox.setHint(MemoGroupNameFormator
							.format_length16(currGroupName));
				}
				// Requerying the shared group cursor drops the deleted group from the list.
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();
				// The dialog lists share mCursorForGroupNameList, so whichever of these dialogs is
				// showing is refreshed.
				if (mGroupModifyDialog != null && mGroupModifyDialog.isShowing()) {
					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
				}
				if (mGroupDeleteDialog != null && mGroupDeleteDialog.isShowing()) {
					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
				}
				// 删除时，如果当前小工具指定组正在删除，则刷新小工具
				long widgetCurentGroupId = mPreferences.getLong(PREFS_NAME_WIDGET_CURRENT_GROUP_ID, 100);
				// If the widget was showing the deleted group, it is pointed back at group 100 and
				// told to update.
				if (widgetCurentGroupId == groupId) {
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putLong(PREFS_NAME_WIDGET_CURRENT_GROUP_ID, 100);
					editor.commit();
					Intent switchIntent = new Intent("com.tortarex.memo.widget.WidgetCommon.action.widget_group_updated");
					sendBroadcast(switchIntent);
				}
				// The widget's text is refreshed after every delete, whichever group it shows.
				Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
				sendBroadcast(it);
				// Rebuilding the tabs drops the deleted group's tab; updateTab then selects the
				// current group, or the first tab if that group is gone.
				updateTab();
			}
		};

		View.OnClickListener negative_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDeleteGroupConfirmDialog.dismiss();
			}
		};

		mUtility.showCommonConfirmDialog(this, mDeleteGroupConfirmDialog,
				R.string.str_delete_group_confirm, R.drawable.ic_delete_small, positive_listener,
				negative_listener);

	}

	/**
	 * Confirms and then runs doClearFinishTasks; cancel only closes the dialog.
	 */
	public void showClearFinishTasksConfirm() {
		mClearDoneConfirmDialog = new Dialog(this, R.style.CustomDialog);
		View.OnClickListener positive_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mClearDoneConfirmDialog.dismiss();
				doClearFinishTasks();
			}
		};

		View.OnClickListener negative_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mClearDoneConfirmDialog.dismiss();
			}
		};

		mUtility.showCommonConfirmDialog(this, mClearDoneConfirmDialog,
				R.string.str_clear_done_confirm,
				R.drawable.ic_delete_small, positive_listener,
				negative_listener);

	}

	/**
	 * One dialog serves both adding and renaming a group; option chooses the title, whether the
	 * widget checkbox appears, and what OK writes. groupId and currentGroupName are used only when
	 * renaming.
	 */
	public void showAddOrRenameGroupDialog(final GroupOperation option,
			final long groupId, String currentGroupName) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_add_rename_group, null);
		mAddRenameGroupDialog = new Dialog(this, R.style.CustomDialog);
		Button btn_positive = (Button) view.findViewById(R.id.btn_ok);
		Button btn_negative = (Button) view.findViewById(R.id.btn_cancel);
		final EditText et_inputbox = (EditText) view
				.findViewById(R.id.et_new_group_name);
		final CheckBox cb_showOnWidget = (CheckBox) view
				.findViewById(R.id.cb_show_on_widget);
		// New groups are offered for the widget by default; the checkbox is hidden when renaming.
		cb_showOnWidget.setChecked(true);

		if (option == GroupOperation.RENAME_GROUP) {
			TextView tv_hint = (TextView) view.findViewById(R.id.tv_hint);
			tv_hint.setText(R.string.str_please_rename_group);
			cb_showOnWidget.setVisibility(View.GONE);
			// The current name is prefilled and the cursor is placed at its end.
			et_inputbox.setText(currentGroupName);
			et_inputbox.setSelection(et_inputbox.getText().length());
		}

		btn_positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name is used as typed; an empty name is not rejected here.
				String newGroupName = et_inputbox.getText().toString();

				if (option == GroupOperation.RENAME_GROUP) {
					mMemoDatabaseHelper.renameGroup(groupId, newGroupName);
					// When the renamed group is current, the input hint changes at once instead of
					// waiting for a tab change.
					if (groupId == mCurrentGroupId) {
						mEtTaskInputbox.setHint(MemoGroupNameFormator
								.format_length16(newGroupName));
					}
					Log.v(TAG, "modify group id" + groupId);

					// update widget if needed
					Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
					sendBroadcast(it);
				} else if (option == GroupOperation.ADD_GROUP) {
					// do add new group
					long memoGroupId = mUtility.getNextGroupId(mPreferences);
					// The checkbox becomes flag 1 or 0 for whether the widget may show the group.
					long flag = cb_showOnWidget.isChecked() ? 1 : 0;
					// A new group always lands in the category currently shown, under the next id
					// from mUtility.
					mMemoDatabaseHelper.addNewGroup(memoGroupId, mCurrentCategoryId,
							newGroupName, flag);
					Log.v(TAG, "new group id" + memoGroupId);
				}

				Log.v(TAG, "new group name " + newGroupName);
				// Refreshes the list and whichever group dialog is open, so the new or renamed
				// group appears everywhere.
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();
				if (mGroupModifyDialog != null && mGroupModifyDialog.isShowing()) {
					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
				}
				if (mGroupRenameDialog != null && mGroupRenameDialog.isShowing()) {
					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
				}
				// The keyboard is hidden before the dialog closes; the dismiss listener repeats
				// this for the other ways of closing.
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
				
				// Rebuilt tabs pick up the new or renamed group.
				updateTab();
				
				mAddRenameGroupDialog.dismiss();
			}
		});

		btn_negative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
				mAddRenameGroupDialog.dismiss();
			}
		});

		mAddRenameGroupDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
			}
		});

		mAddRenameGroupDialog.setContentView(view);
		// Opens the soft keyboard together with the dialog so typing can start right away.
		mAddRenameGroupDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mAddRenameGroupDialog.show();
	}

	/**
	 * Dialog to add or rename a category, with the same structure as the group dialog; after OK
	 * the category bar is rebuilt and the configure dialog's list refreshed if it is open.
	 */
	public void showAddOrRenameCategoryDialog(
			final CategoryModifyAdapter.CategoryOperationEnum option,
			final long categoryId, String currentName) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_add_rename_category, null);
		mAddRenameCategoryDialog = new Dialog(this, R.style.CustomDialog);
		Button btn_positive = (Button) view.findViewById(R.id.btn_ok);
		Button btn_negative = (Button) view.findViewById(R.id.btn_cancel);
		final EditText et_inputbox = (EditText) view
				.findViewById(R.id.et_new_group_name);

		if (option == CategoryModifyAdapter.CategoryOperationEnum.RENAME) {
			TextView tv_hint = (TextView) view.findViewById(R.id.tv_hint);
			tv_hint.setText(R.string.str_please_rename_category);
			et_inputbox.setText(currentName);
			et_inputbox.setSelection(et_inputbox.getText().length());
		}

		btn_positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newName = et_inputbox.getText().toString();

				if (option == CategoryModifyAdapter.CategoryOperationEnum.RENAME) {
					mMemoDatabaseHelper.renameCategory(categoryId, newName);
					Log.d(TAG, "modify category id" + categoryId);
				} else if (option == CategoryModifyAdapter.CategoryOperationEnum.ADD) {
					// do add new category
					long memoCagetoryId = mUtility.getNextCategoryId(mPreferences);
					// New categories take the next id from mUtility; no groups are created with
					// them.
					mMemoDatabaseHelper.addNewCategory(memoCagetoryId, newName);
					Log.v(TAG, "new category id" + memoCagetoryId);
				}

				Log.d(TAG, "new category name " + newName);
				// The bar is rebuilt so the new or renamed category shows at once.
				buildCategoryList();
				if (mCategoryModifyDialog != null
						&& mCategoryModifyDialog.isShowing()) {
					mCursorForCategoryNameList.requery();
					mCategoryNameList.invalidateViews();
				}
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
				mAddRenameCategoryDialog.dismiss();
			}
		});

		btn_negative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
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
		mAddRenameCategoryDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mAddRenameCategoryDialog.show();
	}

	/**
	 * Lists all categories in a dialog whose rows report operations through CategoryModification;
	 * only renames are acted on here.
	 */
	public void showConfigCategoryDialog() {

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_category_modify, null);
		mCategoryNameList = (ListView) view.findViewById(R.id.category_list);
		mCursorForCategoryNameList = mMemoDatabaseHelper.getAllCategorys();
		// The cursor is registered so onDestroy closes it; a new one is made on each opening.
		startManagingCursor(mCursorForCategoryNameList);

		Button done = (Button) view.findViewById(R.id.btn_ok);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCategoryModifyDialog.dismiss();
			}
		});

		// Rows may report other operations, but this callback ignores everything except RENAME.
		CategoryModifyAdapter.CategoryModification gm = new CategoryModifyAdapter.CategoryModification() {
			@Override
			public void onModify(CategoryModifyAdapter.CategoryOperationEnum operation,
					long categoryId, String categoryName, long order) {

				// only renaming is handled here
				if (operation == CategoryModifyAdapter.CategoryOperationEnum.RENAME) {
					showAddOrRenameCategoryDialog(
							CategoryModifyAdapter.CategoryOperationEnum.RENAME,
							categoryId, categoryName);
				}
			}
		};

		mCategoryNameList
				.setAdapter(new CategoryModifyAdapter(
						this,
						R.layout.dialog_category_modify_subview,
						mCursorForCategoryNameList,
						new String[] { "category_name" },
						new int[] { R.id.tv_group_name }, gm));
		mCategoryNameList.setDivider(null);
		mCategoryModifyDialog = new Dialog(this, R.style.CustomDialog);
		mCategoryModifyDialog.setContentView(view);
		mCategoryModifyDialog.show();
	}

	/**
	 * Menu dialog that leads to the modify, add, share, delete, rename and reorder-and-move
	 * screens; each button closes the menu before opening the next screen.
	 */
	public void showGroupOperationDialog() {

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_group_operation, null);
		mGroupOperationsDialog = new Dialog(this, R.style.CustomDialog);
		Button menu_modify = (Button) view
				.findViewById(R.id.menu_modify_group);
		Button menu_add = (Button) view.findViewById(R.id.menu_add_new_group);
		Button menu_share = (Button) view
				.findViewById(R.id.menu_share_group_content);
		Button menu_delete = (Button) view.findViewById(R.id.menu_delete_group);
		Button menu_rename = (Button) view.findViewById(R.id.menu_rename_group);
		Button menu_reorder_move = (Button) view
				.findViewById(R.id.menu_reorder_move_group);
		menu_reorder_move.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The listeners read mGroupOperationsDialog when clicked, so they act on the
				// instance assigned just before show().
				if (mGroupOperationsDialog.isShowing()) {
					mGroupOperationsDialog.dismiss();
				}
				showReorderAndMoveGroupDialog();
			}
		});
		menu_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGroupOperationsDialog.isShowing()) {
					mGroupOperationsDialog.dismiss();
				}
				showDeleteGroupDialog();
			}
		});

		menu_rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGroupOperationsDialog.isShowing()) {
					mGroupOperationsDialog.dismiss();
				}
				showRenameGroupDialog();
			}
		});

		menu_modify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGroupOperationsDialog.isShowing()) {
					mGroupOperationsDialog.dismiss();
				}
				showModifyGroupDialog();
			}
		});
		menu_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGroupOperationsDialog.isShowing()) {
					mGroupOperationsDialog.dismiss();
				}
				// Adding passes -1 and null because only renaming uses the id and the name.
				showAddOrRenameGroupDialog(GroupOperation.ADD_GROUP, -1, null);
			}
		});

		menu_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGroupOperationsDialog.isShowing()) {
					mGroupOperationsDialog.dismiss();
				}
				// Sharing opens MemoShare without passing a group.
				Intent it = new Intent(MemoActivity.this, MemoShare.class);
				startActivity(it);
			}
		});

		// The dialog assigned here is the one shown and the one the button listeners dismiss.
		mGroupOperationsDialog = new Dialog(this, R.style.CustomDialog);
		mGroupOperationsDialog.setContentView(view);
		mGroupOperationsDialog.setCanceledOnTouchOutside(true);

		mGroupOperationsDialog.show();

	}

	/**
	 * Long presses on a task arrive here through the handler and are passed to ItemOperateHelper.
	 */
	public void showItemLongClickMenu(long memoId) {
		mItemOperateHelper.showItemLongClickMenu(memoId);
	}

	/**
	 * Per-group menu reached by long-pressing a list row or a tab, with rename, delete, add and
	 * share; some groups get disabled buttons.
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

		// Groups 2 and 1, marked daily and weekly in onCreate, can be neither deleted nor renamed;
		// group 100 can be renamed but not deleted.
		if (groupId == 2L
				|| groupId == 1L) {
			menu_delete.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_delete_disabled, 0, 0);
			menu_rename.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_rename_disabled, 0, 0);
			menu_delete.setEnabled(false);
			menu_rename.setEnabled(false);
		} else if (groupId == 100L) {// 默认组不允许删除
			menu_delete.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_delete_disabled, 0, 0);
			menu_delete.setEnabled(false);
		}

		menu_rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGroupLongClickDialog.isShowing()) {
					mGroupLongClickDialog.dismiss();
				}
				// Renaming opens the add/rename dialog prefilled with the name from the list row
				// or tab that was pressed.
				showAddOrRenameGroupDialog(GroupOperation.RENAME_GROUP, groupId,
						currentGroupName);

			}
		});

		menu_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGroupLongClickDialog.isShowing()) {
					mGroupLongClickDialog.dismiss();
					
				}
				// Deletion always goes through the confirmation dialog.
				showDeleteGroupConfirm(groupId);
			}
		});

		menu_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGroupLongClickDialog.isShowing()) {
					mGroupLongClickDialog.dismiss();
				}
				showAddOrRenameGroupDialog(GroupOperation.ADD_GROUP, -1, null);

			}
		});

		menu_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGroupLongClickDialog.isShowing()) {
					mGroupLongClickDialog.dismiss();
				}
				Intent it = new Intent(MemoActivity.this, MemoShare.class);
				startActivity(it);
			}
		});

		// The dialog is assigned before show() and before any button can be tapped, so the
		// listeners never see null.
		mGroupLongClickDialog = new Dialog(this, R.style.CustomDialog);
		mGroupLongClickDialog.setContentView(groupLongClickMenu);
		mGroupLongClickDialog.setCanceledOnTouchOutside(true);

		 mGroupLongClickDialog.show();

	}

	/**
	 * Shows a progress dialog and removes finished tasks on a background thread; the handler
	 * closes the dialog and refreshes the list when the thread is done.
	 */
	private void doClearFinishTasks() {
		mClearDoneProgressDialog = new Dialog(this, R.style.CustomDialog);
		mUtility.showCommonProgressDialog(this, mClearDoneProgressDialog,
				R.string.str_deleting);

		Thread thread = new Thread() {
			public void run() {
				// Clears finished tasks from the everyday table in every group, not only in the
				// shown category.
				mMemoDatabaseHelper.clearFinishTasks("memo_everyday_table_name");
				Message msg = new Message();
				msg.arg1 = HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_CLEAR_DONE;
				mHandler.sendMessage(msg);
				// The widget is told to refresh from the background thread, right after the
				// handler message is queued.
				Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			}
		};
		thread.start();
	}

	/**
	 * Builds the six option items with their icons; onPrepareOptionsMenu later changes the expand
	 * item's title and icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_CLEAR_FINISH_TASKS, Menu.NONE,
				R.string.str_menu_clear_finish_tasks).setIcon(R.drawable.ic_delete);
		menu.add(Menu.NONE, MENU_GROUP_OPERATIONS, Menu.NONE,
				R.string.str_group_operation).setIcon(R.drawable.ic_group_operation);
		menu.add(Menu.NONE, MENU_EXPAND_ALL, Menu.NONE, R.string.str_expand_all).setIcon(R.drawable.ic_expand_all);
		menu.add(Menu.NONE, MENU_SETTINGS_ENTRY, Menu.NONE, R.string.str_settings).setIcon(R.drawable.ic_settings);
		menu.add(Menu.NONE, MENU_PERFORMANCE_ENTRY, Menu.NONE, R.string.str_menu_preformance).setIcon(R.drawable.ic_performance);
        menu.add(Menu.NONE, MENU_MANAGER_ENTRY, Menu.NONE, R.string.str_menu_toggle_tds).setIcon(R.drawable.ic_notebook);
		return true;
	}

    /**
     * Returns true when no group is expanded, including when the list has no groups at all.
     */
    private boolean isCurrentGroupsAllShrink() {
        boolean allShrink = true;
        int rowNumber = mCurrentListView.getCount();
        Log.d(TAG, "rowNumber : " + rowNumber);

        for (int i = 0; i < rowNumber; i++) {
            if (mCurrentListView.isGroupExpanded(i)) {
                allShrink = false;
                break;
            }
        }

        return allShrink;
    }

	/**
	 * Setting the same adapter again rebuilds the list's expansion state, which leaves every group
	 * collapsed.
	 */
	private void doShrinkAllGroups() {
		mCurrentListView.setAdapter(mCurrentAdapter);
	}

	/**
	 * Expands every collapsed group and skips those already open.
	 */
	private void doExpandAllGroups() {
		int rowNumber = mCurrentListView.getCount();
		Log.d(TAG, "rowNumber : " + rowNumber);
		for (int i = 0; i < rowNumber; i++) {
			if (mCurrentListView.isGroupExpanded(i)) {
				continue;
			} else {
				mCurrentListView.expandGroup(i);
			}
		}
	}

	/**
	 * Expands all only when every group is collapsed; any single open group makes this collapse
	 * all of them.
	 */
	private void doExpandOrShrinkAllGroups() {
		if (isCurrentGroupsAllShrink()) {
			doExpandAllGroups();
		} else {
			doShrinkAllGroups();
		}
	}

	/**
	 * In tab mode the expand item shows or hides the tab strip, so its label follows the strip's
	 * visibility; in list mode it follows whether any group is expanded.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
        if (mTaskDisplayStyle == 200) {
            if (mTabScrollView != null && mTabScrollView.getVisibility() == View.VISIBLE) {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_shrink_all).setIcon(R.drawable.ic_shrink_all);
            } else {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_expand_all).setIcon(R.drawable.ic_expand_all);
            }
        } else {
            if (isCurrentGroupsAllShrink()) {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_expand_all).setIcon(R.drawable.ic_expand_all);
            } else {
                menu.findItem(MENU_EXPAND_ALL).setTitle(R.string.str_shrink_all).setIcon(R.drawable.ic_shrink_all);
            }
        }

		return true;
	}
    
    /**
     * Switches between the list layout and the tab layout, refreshing the one being shown, and
     * saves the new style so onCreate restores it.
     */
    void doToggleDisplayStyle() {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (mTaskDisplayStyle == 200) {
            mTaskDisplayStyle = 100;
            mMain_layout_for_theme.setVisibility(View.VISIBLE);
            mTab_main_layout.setVisibility(View.GONE);
            // update list layout
            updateData();
        } else {
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTab_main_layout.setVisibility(View.VISIBLE);
            mTaskDisplayStyle = 200;
            // update tab layout
            updateTab();
        }
        editor.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", mTaskDisplayStyle);
        editor.commit();
    }

	/**
	 * Runs the chosen menu action; every item, including unknown ones, returns true.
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

		// In tab mode this item shows or hides the tab strip and saves that choice; in list mode
		// it expands or collapses the groups.
		case MENU_EXPAND_ALL:
            if (mTaskDisplayStyle == 200) {
                if (mTabScrollView != null) {
                    Editor editor = mPreferences.edit();
                    if (mTabScrollView.getVisibility() == View.VISIBLE) {
                        mTabScrollView.setVisibility(View.GONE);
                        editor.putBoolean("Cst.PREFS_NAME_SHOW_TAB_OR_NOT", false);
                    } else {
                        mTabScrollView.setVisibility(View.VISIBLE);
                        editor.putBoolean("Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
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
            doToggleDisplayStyle();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Lets the user pick a category for a group; on selection the group is moved, the dialogs and
	 * list are refreshed, and the tabs are rebuilt.
	 */
	public void showSelectCategoryDialog(final long groupId) {

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_category_select, null);
		mCategoryNameList = (ListView) view.findViewById(R.id.category_list);
		mCursorForCategoryNameList = mMemoDatabaseHelper.getAllCategorys();
		startManagingCursor(mCursorForCategoryNameList);

		CategorySelectorAdapter.GroupSelector sl = new CategorySelectorAdapter.GroupSelector() {

			@Override
			public void onSelect(long categoryId) {
				// The move happens before any refresh, so the requeries below no longer see the
				// group in the old category.
				mMemoDatabaseHelper.moveGroupToCategory(groupId, categoryId);

				// Refreshes the group dialog that opened this one; mCursorForGroupNameList must
				// already be set by that dialog.
				mCursorForGroupNameList.requery();
				mGroupNameList.invalidateViews();
				mCategorySelectDialog.dismiss();
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();
				// The moved group's tab is dropped; if it was current, updateTab falls back to the
				// first tab.
				updateTab();
			}
		};

		mCategoryNameList
				.setAdapter(new CategorySelectorAdapter(
						this,
						R.layout.dialog_category_select_subview,
						mCursorForCategoryNameList,
						new String[] { "category_name" },
						new int[] { R.id.tv_group_name }, sl));
		mCategoryNameList.setDivider(null);
		mCategorySelectDialog = new Dialog(this, R.style.CustomDialog);
		mCategorySelectDialog.setContentView(view);
		mCategorySelectDialog.setCanceledOnTouchOutside(true);
		mCategorySelectDialog.show();
	}

	/**
	 * Group list dialog where each row can be deleted, renamed, moved up or down, moved to another
	 * category, or shown on the widget, all handled by one GroupModification callback.
	 */
	public void showModifyGroupDialog() {

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_group_modify, null);
		mGroupNameList = (ListView) view.findViewById(R.id.group_list);
		mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(
				mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(mCursorForGroupNameList);

		TextView tv_title = (TextView) view
				.findViewById(R.id.textview_dialog_title);
		TextView tv_hint = (TextView) view
				.findViewById(R.id.textview_dialog_hint);
		tv_title.setText(R.string.str_menu_group_modify_others);
		tv_hint.setVisibility(View.GONE);

		Button done = (Button) view.findViewById(R.id.btn_ok);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGroupModifyDialog.dismiss();
			}
		});

		// Dispatches on the operation the row reports; delete and rename open their own dialogs,
		// while moves and the widget flag apply at once.
		GroupModification gm = new GroupModification() {
			@Override
			public void onModify(GroupOperationEnum operation, long groupId,
					String groupName, long order, long flag) {

				if (operation == GroupOperationEnum.DELETE) {
					showDeleteGroupConfirm(groupId);
				} else if (operation == GroupOperationEnum.RENAME) {
					showAddOrRenameGroupDialog(GroupOperation.RENAME_GROUP, groupId,
							groupName);
				} else if (operation == GroupOperationEnum.MOVEUP) {
					// The order change uses this dialog's cursor and the row's current order; the
					// dialog list, main list and tabs are then refreshed so all three show the new
					// order.
					mMemoDatabaseHelper.moveUpGroup(mCursorForGroupNameList,
							groupId, order);

					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
					mCurrentGroupCursor.requery();
					mCurrentListView.invalidateViews();
					updateTab();
				} else if (operation == GroupOperationEnum.MOVEDOWN) {
					mMemoDatabaseHelper.moveDownGroup(mCursorForGroupNameList,
							groupId, order);

					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
					mCurrentGroupCursor.requery();
					mCurrentListView.invalidateViews();
					updateTab();
				} else if (operation == GroupOperationEnum.MOVETOCATEGORY) {
					showSelectCategoryDialog(groupId);
				} else if (operation == GroupOperationEnum.SHOW_ON_WIDGET) {
					// Stores the widget flag; if the widget was showing this group it is pointed
					// back at group 100 and told to update.
					mMemoDatabaseHelper.setNeedToShowOnWidget(groupId, flag);
					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
					long widgetCurentGroupId = mPreferences.getLong(PREFS_NAME_WIDGET_CURRENT_GROUP_ID, 100);
					if (widgetCurentGroupId == groupId) {
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putLong(PREFS_NAME_WIDGET_CURRENT_GROUP_ID, 100);
						editor.commit();
						Intent switchIntent = new Intent("com.tortarex.memo.widget.WidgetCommon.action.widget_group_updated");
						sendBroadcast(switchIntent);
					}
				}
			}
		};

		mGroupNameList.setAdapter(new GroupModifyAdapter(this,
				R.layout.dialog_group_modify_subview, mCursorForGroupNameList,
				new String[] { "group_name" },
				new int[] { R.id.tv_group_name }, gm));
		mGroupNameList.setDivider(null);
		mGroupModifyDialog = new Dialog(this, R.style.CustomDialog);
		mGroupModifyDialog.setContentView(view);
		mGroupModifyDialog.show();
	}

	/**
	 * Same layout as the modify dialog but limited to moving up, moving down and moving to another
	 * category.
	 */
	public void showReorderAndMoveGroupDialog() {

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_group_modify, null);
		mGroupNameList = (ListView) view.findViewById(R.id.group_list);
		mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(
				mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(mCursorForGroupNameList);

		TextView tv_title = (TextView) view
				.findViewById(R.id.textview_dialog_title);
		TextView tv_hint = (TextView) view
				.findViewById(R.id.textview_dialog_hint);
		tv_title.setText(R.string.str_reorder_move_groups);
		tv_hint.setVisibility(View.GONE);
		// In the all-groups category the hint names group 100 and, when shown, the daily and
		// weekly groups, which cannot be moved.
		if (mCurrentCategoryId == 102L) { // all group category
			tv_hint.setVisibility(View.VISIBLE);
			String hint = "[" + mMemoDatabaseHelper.getGroupName("memo_group_table_name", 100L);
			if (mShowDailyTask) {
				hint += ", " + mDailyGroupName;
			}
			if (mShowEveryweekTask) {
				hint += ", " + mWeeklyGroupName;
			}
			hint += "] " + getString(R.string.str_group_unmovable);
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
			public void onModify(GroupOperationEnum operation, long groupId,
					String groupName, long order, long flag) {

				// Each move refreshes the dialog list, the main list and the tabs in that order.
				if (operation == GroupOperationEnum.MOVEUP) {
					mMemoDatabaseHelper.moveUpGroup(mCursorForGroupNameList,
							groupId, order);

					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
					mCurrentGroupCursor.requery();
					mCurrentListView.invalidateViews();
					updateTab();
				} else if (operation == GroupOperationEnum.MOVEDOWN) {
					mMemoDatabaseHelper.moveDownGroup(mCursorForGroupNameList,
							groupId, order);

					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
					mCurrentGroupCursor.requery();
					mCurrentListView.invalidateViews();
					updateTab();

				} else if (operation == GroupOperationEnum.MOVETOCATEGORY) {
					showSelectCategoryDialog(groupId);
				}
			}
		};

		mGroupNameList.setAdapter(new GroupReorderAdapter(this,
				R.layout.dialog_group_reorder_subview, mCursorForGroupNameList,
				new String[] { "group_name" },
				new int[] { R.id.tv_group_name }, gm));
		mGroupNameList.setDivider(null);
		mGroupReorderAndMoveDialog = new Dialog(this, R.style.CustomDialog);
		mGroupReorderAndMoveDialog.setContentView(view);
		mGroupReorderAndMoveDialog.show();
	}

	/**
	 * Same layout again, limited to deletion; each delete goes through showDeleteGroupConfirm,
	 * which refreshes this list while it is showing.
	 */
	public void showDeleteGroupDialog() {

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_group_modify, null);
		mGroupNameList = (ListView) view.findViewById(R.id.group_list);
		mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(
				mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(mCursorForGroupNameList);

		TextView tv_title = (TextView) view
				.findViewById(R.id.textview_dialog_title);
		TextView tv_hint = (TextView) view
				.findViewById(R.id.textview_dialog_hint);
		tv_title.setText(R.string.str_menu_item_delete_groups);
		tv_hint.setVisibility(View.GONE);
		// In the all-groups category the hint lists group 100 and, when shown, the daily and
		// weekly groups as not deletable.
		if (mCurrentCategoryId == 102L) { // all group category
			tv_hint.setVisibility(View.VISIBLE);
			String hint = "[" + mMemoDatabaseHelper.getGroupName("memo_group_table_name", 100L);
			if (mShowDailyTask) {
				hint += ", " + mDailyGroupName;
			}
			if (mShowEveryweekTask) {
				hint += ", " + mWeeklyGroupName;
			}
			hint += "] " + getString(R.string.str_group_undeletable);
			tv_hint.setText(hint);
		}

		Button done = (Button) view.findViewById(R.id.btn_ok);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGroupDeleteDialog.dismiss();
			}
		});

		GroupModification gm = new GroupModification() {
			@Override
			public void onModify(GroupOperationEnum operation, long groupId,
					String groupName, long order, long flag) {

				if (operation == GroupOperationEnum.DELETE) {
					showDeleteGroupConfirm(groupId);
				}
			}
		};

		mGroupNameList.setAdapter(new GroupDeleteAdapter(this,
				R.layout.dialog_group_delete_subview, mCursorForGroupNameList,
				new String[] { "group_name" },
				new int[] { R.id.tv_group_name }, gm));
		mGroupNameList.setDivider(null);
		mGroupDeleteDialog = new Dialog(this, R.style.CustomDialog);
		mGroupDeleteDialog.setContentView(view);
		mGroupDeleteDialog.show();
	}

	/**
	 * Same layout, limited to renaming; each rename opens the add/rename dialog, which refreshes
	 * this list while it is showing.
	 */
	public void showRenameGroupDialog() {

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_group_modify, null);
		mGroupNameList = (ListView) view.findViewById(R.id.group_list);
		mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(
				mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(mCursorForGroupNameList);

		TextView tv_title = (TextView) view
				.findViewById(R.id.textview_dialog_title);
		TextView tv_hint = (TextView) view
				.findViewById(R.id.textview_dialog_hint);
		tv_title.setText(R.string.str_menu_item_rename_groups);
		tv_hint.setVisibility(View.GONE);
		// The hint appears only in the all-groups category and only when the daily or weekly group
		// is shown, since only those are listed as not renamable.
		if (mCurrentCategoryId == 102L
				&& (mShowDailyTask || mShowEveryweekTask)) { // all group category
			tv_hint.setVisibility(View.VISIBLE);
			String hint = "";
			// Builds the bracketed list from whichever of the two groups is visible.
			if (mShowDailyTask && mShowEveryweekTask) {
				hint = "[" + mDailyGroupName + ", " + mWeeklyGroupName + "] "
						+ getString(R.string.str_group_unrenamable);
			} else if (mShowDailyTask) {
				hint = "[" + mDailyGroupName + "] "
						+ getString(R.string.str_group_unrenamable);
			} else if (mShowEveryweekTask) {
				hint = "[" + mWeeklyGroupName + "] "
						+ getString(R.string.str_group_unrenamable);
			}
			tv_hint.setText(hint);
		}

		Button done = (Button) view.findViewById(R.id.btn_ok);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGroupRenameDialog.dismiss();
			}
		});

		GroupModification gm = new GroupModification() {
			@Override
			public void onModify(GroupOperationEnum operation, long groupId,
					String groupName, long order, long flag) {

				if (operation == GroupOperationEnum.RENAME) {
					showAddOrRenameGroupDialog(GroupOperation.RENAME_GROUP, groupId,
							groupName);
				}
			}
		};

		mGroupNameList.setAdapter(new GroupRenameAdapter(this,
				R.layout.dialog_group_rename_subview, mCursorForGroupNameList,
				new String[] { "group_name" },
				new int[] { R.id.tv_group_name }, gm));
		mGroupNameList.setDivider(null);
		mGroupRenameDialog = new Dialog(this, R.style.CustomDialog);
		mGroupRenameDialog.setContentView(view);
		mGroupRenameDialog.show();
	}

	/**
	 * Group picker for quick add; the adapter gets the handler and code 6, so a choice comes back
	 * as HANDLER_MSG_UPDATE_SELECTED_GROUP.
	 */
	public void showSelectTaskTypeDialog() {

		View view = LayoutInflater.from(this).inflate(
				R.layout.memo_type_selector, null);
		mGroupNameList = (ListView) view.findViewById(R.id.group_list);
		// Uses getAllGroupsMoreCommon rather than getAllGroups; the cursor is still registered so
		// onDestroy closes it.
		Cursor cursor = mMemoDatabaseHelper.getAllGroupsMoreCommon(
				mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(cursor);

		mGroupNameList.setAdapter(new GroupSelectorAdapter(mMemoDatabaseHelper,
				mCurrentGroupId, 6, mHandler, this,
				R.layout.memo_listview_group_selector_layout, cursor,
				new String[] { "group_name" },
				new int[] { R.id.tv_group_name }));
		mGroupNameList.setDivider(null);
		// mTypeSelectorDialog is assigned here, and the handler dismisses it after a choice
		// arrives.
		mTypeSelectorDialog = new Dialog(this, R.style.CustomDialog);
		mTypeSelectorDialog.setContentView(view);
		mTypeSelectorDialog.setCanceledOnTouchOutside(true);
		mTypeSelectorDialog.show();
	}

	/**
	 * Opens the help screen when asked; this class never stores the flag that decides it.
	 */
	public void showHelpDialog(boolean show_help_dialog) {
		if (show_help_dialog == true) {
			Intent it = new Intent(this, MemoHelpActivity.class);
			startActivity(it);
		}
	}

	/**
	 * Starts the password screen for a result so onActivityResult can finish this activity on
	 * failure.
	 */
	public void showPassworLogin(boolean show) {
		if (show == true) {
			Intent it = new Intent(this, MemoPasswordLogin.class);
			startActivityForResult(it, PASSOWRD_LOGIN_REQUEST_CODE);
		}
	}

	/**
	 * Read in onResume and cleared there once the rebuild after a recovery is done.
	 */
	private boolean mNeedUpdateUIAfterDataRecovery;
	private TabWidget mTabWidget;
	private MemoThemeHelper mThemeHelper;
	private TabHost mTabHost;

	/**
	 * Quick add: saves the input box text as a new task in the current group, clears the box and,
	 * when that group is in the shown category, expands and selects it, reselects its tab and
	 * tells the sub-views.
	 */
	public void doAddNewTask() {
		// The memo id comes from the same counter that showRateDialogIfNeedBe reads.
		long memoId = mUtility.getNextMemoId(mPreferences);
		long createDay = System.currentTimeMillis();
		long memoGroupId = mCurrentGroupId;
		Toast.makeText(this, getString(R.string.str_item_saved),
				Toast.LENGTH_SHORT).show();
		// The creation time is passed twice, and the text is read before the box is cleared below.
		mMemoDatabaseHelper.insertData("memo_everyday_table_name", memoId,
				10L, createDay, -1,
				createDay, memoGroupId,
				mEtTaskInputbox.getText().toString(), 0, false, true, -1, -1);
		mEtTaskInputbox.setText("");
		int groupPosition;//通过用户选择得到新任务添加组的位置
		// Groups outside the shown category get no list or tab update; the task is still saved.
		long cid = mMemoDatabaseHelper.getCategoryIdByGroupId(mCurrentGroupId);
		if (cid == mCurrentCategoryId) { //如果当前大类和这次加的任务的当前大类是一致的
			groupPosition = mMemoDatabaseHelper.getGroupPositionByGroupId(mCurrentCategoryId, mCurrentGroupId, mShowDailyTask, mShowEveryweekTask);
			Log.d(TAG, "groupPosition : " + groupPosition);
			Log.d(TAG, "mGroupState.length : " + mGroupState.length);
			// The group is expanded only when its position lies inside the list.
			if (groupPosition >= 0 && groupPosition < mCurrentListView.getCount()) {
				if (!mCurrentListView.isGroupExpanded(groupPosition)) {
					mCurrentListView.expandGroup(groupPosition); //准备展开该组
				}
			}
			// update ui
			mCurrentGroupCursor.requery();
			// The requery makes the new task appear as a child of the expanded group.
			mCurrentListView.invalidateViews();

			if (groupPosition < mCurrentListView.getCount()) { //选中这次添加的任务的组
				mCurrentListView.setSelectedGroup(groupPosition);
			}
			// The tab follows the group the task went into.
			switchTabToCurrentGroup(groupPosition);

			Intent it = new Intent(
					"MemoManagerSubViewNew.INTENT_ACTION_NEW_TASK_ADDED");// add from memoactivity
			sendBroadcast(it);
		}

	}

	/**
	 * Single click handler for the title bar, time board and category icons; the branch is chosen
	 * by comparing v with the stored views.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "ON CLICK");
		//for add new task
		if(v == mIv_add_task){
			String taskInput = mEtTaskInputbox.getText().toString();
			// Text in the box is saved at once as a new task; an empty box opens the full editor
			// for the current group instead, and its result returns through onActivityResult.
			if (taskInput.length() > 0) {
				doAddNewTask();
				Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			} else { // jump to the editor
				Intent it = new Intent();
				it.setClass(this, MemoEditorAddNewTask.class);
				it.setAction("com.tortarex.memo.memoeditor.action_add_memo");
				it.putExtra(ADD_ITEM_ACTION_DATA_KEY_GROUP_ID, mCurrentGroupId);
				startActivityForResult(it, ADD_ITEM_REQUEST_CODE);
			}
		}else if(v == mIv_select_group){ //for select a default group
			showSelectTaskTypeDialog();

		}else if (v == mIv_reorder_done) {
			// Leaves reorder mode: the add icon returns, the item helper stops reordering, and the
			// sub-views are told by broadcast.
			mIv_add_task.setVisibility(View.VISIBLE);
			mIv_reorder_done.setVisibility(View.GONE);
			mItemOperateHelper.setInReorderStatus(false);
			sendBroadcast(new Intent(ACTION_REORDER_DONE));

		} else if (v == mLayoutTimeGoggle) {
			// Collapsing the panel brings back the current time; expanding it shows a title, fresh
			// numbers and the ad layout only when ads are enabled.
			if (mLayoutTime.getVisibility() == View.VISIBLE) {
				mLayoutTime.setVisibility(View.GONE);
				mLayoutAds.setVisibility(View.GONE);
				mTvTime.setText(getFormatCurrentTime());
			} else {
				mLayoutTime.setVisibility(View.VISIBLE);
				mTvTime.setText(R.string.str_time_table);
				updateTimeBoard(TBUpdateEnum.UPDATE_NUMBER_ONLY);
				// ads
				boolean needShowAds = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ADS",
						true);
				if (needShowAds) {
					mLayoutAds.setVisibility(View.VISIBLE);
				} else {
					mLayoutAds.setVisibility(View.GONE);
				}
			}
		} else if (v == mIvConfigTimeBoar) {
			// The icon and mode flip together; ending configuration applies the stored row
			// choices.
			if (mConfigingTimeBoard) {
				updateTimeBoard(TBUpdateEnum.SHOW_NEED_TO_SHOW);
				mIvConfigTimeBoar.setImageResource(R.drawable.ic_time_board_config);
			} else {
				updateTimeBoard(TBUpdateEnum.SHOW_ALL);
				mIvConfigTimeBoar.setImageResource(R.drawable.ic_time_board_config_done);
			}
			mConfigingTimeBoard = !mConfigingTimeBoard;
		} else if (v == mIvShowMenu) {
			// The time panel is collapsed before the options menu opens.
			mLayoutTime.setVisibility(View.GONE);
			mLayoutAds.setVisibility(View.GONE);
			mTvTime.setText(getFormatCurrentTime());
			openOptionsMenu();
		} else if (v == mIvConfigCategory) {
			showConfigCategoryDialog();
		} else if (v == mIvShowCategory) {
			toggleCategory();
		}

	}

	/**
	 * Flips the category bar and stores the choice under the key that onResume reads.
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
	 * Formats the current time with the format_simple string resource through
	 * mUtility.formatTimeNoZero.
	 */
	String getFormatCurrentTime() {
		String format = getResources().getString(R.string.format_simple);
		String formatTime = mUtility
				.formatTimeNoZero(format, System.currentTimeMillis());
		return formatTime;
	}

	/**
	 * Stores the chosen first day of the week and refreshes only the numbers; the weekly-task
	 * update picks up the new value on its next run.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.d(TAG, "onCheckedChanged");
		if (checkedId == mRdbtn_monday.getId()) {
			Log.d(TAG, "mRdbtn_monday");
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt(PREFS_NAME_FIRST_DAY_OF_WEEK, Calendar.MONDAY);
			editor.commit();
			mFirstDayOfWeek = Calendar.MONDAY;
			updateTimeBoard(TBUpdateEnum.UPDATE_NUMBER_ONLY);
		} else if (checkedId == mRdbtn_sunday.getId()) {
			Log.d(TAG, "mRdbtn_sunday");
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt(PREFS_NAME_FIRST_DAY_OF_WEEK, Calendar.SUNDAY);
			editor.commit();
			mFirstDayOfWeek = Calendar.SUNDAY;
			updateTimeBoard(TBUpdateEnum.UPDATE_NUMBER_ONLY);
		}
	}

	/**
	 * Runs on the main thread; all UI work the background threads and adapters request arrives
	 * here, selected by msg.arg1.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.arg1) {
			case HANDLER_MSG_SHOW_LONG_CLICK_MENU:
				Log.d(TAG, "HANDLER_MSG_SHOW_LONG_CLICK_MENU");
				// Long-pressed task ids come in the bundle under MSG_DATA_MEMO_ID.
				showItemLongClickMenu(msg.getData().getLong(MSG_DATA_MEMO_ID));
				break;

			case HANDLER_MSG_SHOW_GROUP_LONG_CLICK_MENU:
				Log.d(TAG, "HANDLER_MSG_SHOW_GROUP_LONG_CLICK_MENU");
				showGroupLongClickMenu(msg.getData()
						.getLong(MSG_DATA_GROUP_ID), msg.getData().getString(
						MSG_DATA_CURRENT_GROUP_NAME));
				break;

			case HANDLER_MSG_UPDATE_CURRENT_VIEW:
				Log.d(TAG, "HANDLER_MSG_UPDATE_CURRENT_VIEW");
				// Plain refresh: requery the group cursor and redraw the list.
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();
				break;

			case HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_CLEAR_DONE:
				Log.d(TAG, "HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_CLEAR_DONE");
				// The progress dialog was created before the clear thread started, so it is not
				// null here.
				if (mClearDoneProgressDialog.isShowing()) {
					mClearDoneProgressDialog.dismiss();
				}
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();
				// Sub-views are told after the list refresh, so the tabs drop cleared tasks too.
				sendBroadcast(new Intent(
						"MemoManagerSubViewNew.INTENT_ACTION_NEW_TASK_ADDED"));// clear all done from memoactivity
				break;

			case HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA:
				Log.d(TAG, "HANDLER_MSG_UPDATE_CURRENT_VIEW_AFTER_UPDATE_DATA");
				// Ends the updateData refresh: the progress bar goes and the list comes back with
				// requeried data.
				mPb_update_data.setVisibility(View.GONE);
				mCurrentListView.setVisibility(View.VISIBLE);
			
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();

				// 如果是从小工具调用的
				if (mEnterFromWidget) {
					// Cleared first so the widget jump happens only on the first refresh after a
					// widget launch.
					mEnterFromWidget = false;
					Log.d(TAG, "mEnterFromWidget showGroupId : " + mShowWidgetGroupId);
					// Returning here skips the mLastAddedGroupPos step and super.handleMessage for
					// this message.
					if (mShowWidgetGroupId == 3L) {
						// do nothing
						return;
					}

					// The widget group's position is looked up in the category that onCreate
					// derived from it.
					final int pos = mMemoDatabaseHelper.getGroupPositionByGroupId(
							mCurrentCategoryId, mShowWidgetGroupId, mShowDailyTask,
							mShowEveryweekTask);
					if (pos >= 0
							&& pos < mCurrentListView.getCount()) {
						mCurrentListView.expandGroup(pos);
						mCurrentListView.setSelectedGroup(pos);
					}
					// The widget's group becomes current even when its position was outside the
					// list, and the tab and hint follow it.
					mCurrentGroupId = mShowWidgetGroupId;

					String currentGroupName = mMemoDatabaseHelper.getGroupName(
							"memo_group_table_name", mCurrentGroupId);
					mEtTaskInputbox.setHint(MemoGroupNameFormator
							.format_length16(currentGroupName));
					switchTabToCurrentGroup(-1);
				}

				// Selects the group last added to from the editor, set in onActivityResult, then
				// clears the marker so it is used once.
				if (mLastAddedGroupPos != -1) {
					if (mLastAddedGroupPos < mCurrentListView.getCount()) {
						mCurrentListView.setSelectedGroup(mLastAddedGroupPos);
					}
					mLastAddedGroupPos = -1;
				}
				break;

			case HANDLER_MSG_UPDATE_SELECTED_GROUP:
				Log.d(TAG, "tv on click");
				// The group selector sends the chosen id and name under these bundle keys.
				long groupId = msg.getData().getLong(
						"Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_ID");
				String currentGroupName = msg.getData().getString(
						"Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_NAME");
				mCurrentGroupId = groupId;
				mEtTaskInputbox.setHint(MemoGroupNameFormator
						.format_length16(currentGroupName));
				switchTabToCurrentGroup(-1);
				// Assumes the message came from the selector dialog created in
				// showSelectTaskTypeDialog, so mTypeSelectorDialog is set.
				if (mTypeSelectorDialog.isShowing()) {
					mTypeSelectorDialog.dismiss();
				}
				break;

			case HANDLER_MSG_UPDATE_SELECTED_CATEGORY:
				Log.d(TAG, "HANDLER_MSG_UPDATE_SELECTED_CATEGORY");
				// A category change gets a new cursor and adapter, since the set of groups is
				// different.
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
				// The first group of the new category becomes current; an empty category keeps the
				// old id, and updateTab then finds no tab for it.
				ArrayList<Long> gidList = mMemoDatabaseHelper.getAllGroupIdList(mCurrentGroupCursor);
				if (gidList!=null && gidList.size()>0) {
					mCurrentGroupId = gidList.get(0);
				}
				updateTab();
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Cursor tree adapter whose groups come from mCurrentGroupCursor and whose children are each
	 * group's tasks; it styles group rows by theme and preference and hands child binding to
	 * ItemOperateHelper.
	 */
	class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
		public MyExpandableListAdapter(Cursor cursor, Context context,
				int groupLayout, int childLayout, String[] groupFrom,
				int[] groupTo, String[] childrenFrom, int[] childrenTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
					childrenFrom, childrenTo);
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			super.bindGroupView(view, context, cursor, isExpanded);
			// The id, name and position are read while the cursor points at this group, and the
			// final copies are what the listeners below use.
			int groupIdColumnIndex = cursor
					.getColumnIndex("group_id");
			int groupNameColunmIndex = cursor
					.getColumnIndex("group_name");
			final long groupId = cursor.getLong(groupIdColumnIndex);
			final String groupName = cursor.getString(groupNameColunmIndex);
			final int pos = cursor.getPosition();

			TextView tv = (TextView) view.findViewById(R.id.tv_group_name);
			ImageView iv = (ImageView) view
					.findViewById(R.id.iv_add_item_of_group);
			// The add icon on each group row opens the editor for that row's group, not for the
			// current group.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(MemoActivity.this, MemoEditorAddNewTask.class);
					it.setAction("com.tortarex.memo.memoeditor.action_add_memo");
					it.putExtra(ADD_ITEM_ACTION_DATA_KEY_GROUP_ID, groupId);
					startActivityForResult(it, ADD_ITEM_REQUEST_CODE);
				}
			});

			// Background and text color come from the theme index; text color codes 2 and 3 below
			// can override the color.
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
				// Code 1 keeps the theme color; 2 and 3 replace it, and other codes keep the theme
				// color too.
				if (mGroupTextColor == 3) {
					tv.setTextColor(0xff0199cc);
				} else if (mGroupTextColor == 2) {
					tv.setTextColor(Color.BLACK);
				}
			}

			// For example, size code 2 gives 27sp, while codes 1 and 3 both give 20sp.
			if (mGroupTextSize == 2) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			} else {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}

			view.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Message msg = new Message();
					// The menu is sent only when the pressed view sits directly in the main list;
					// the long press is consumed either way.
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

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is the one captured at bind time, so the click toggles the
					// group this view was last bound to.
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
		 * Supplies each group's tasks; the group id is read at the mGroupIdIndex column set in
		 * onCreate.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			Log.v(TAG, "getChildrenCursor");
			long groupId = groupCursor.getLong(mGroupIdIndex);
			Log.v(TAG, new StringBuilder(String.valueOf(groupId)).toString());
			Cursor childCursor = mMemoDatabaseHelper.getChildCursorByGroupId(
					groupId, true, true);
			// Child cursors are registered so onDestroy closes them; each call adds a new cursor
			// to the list.
			startManagingCursor(childCursor);
			return childCursor;
		}

		/**
		 * Lets the base class fill content, then ItemOperateHelper applies the index, first-day
		 * and theme values it was last given.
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
	 * Handles only ACTION_SWITCH_TO_REORDER_MODE: it swaps the add icon for the reorder-done icon
	 * and puts the item helper into reorder status.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without an action would throw here; the filter registered in onResume
			// admits only the reorder action.
			if (intent.getAction().equals(ACTION_SWITCH_TO_REORDER_MODE)) {
				Log.d(TAG, "receive: MemoActivity.ACTION_SWITCH_TO_REORDER_MODE");
				mIv_add_task.setVisibility(View.GONE);
				mIv_reorder_done.setVisibility(View.VISIBLE);
				mItemOperateHelper.setInReorderStatus(true);
			}
		}

	}
}
