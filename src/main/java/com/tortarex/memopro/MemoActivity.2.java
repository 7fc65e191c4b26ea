package com.tortarex.memopro;

import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.fingerpainthelper.MyView;
import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.newentry.MemoManagerSubViewNew;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

@SuppressWarnings("deprecation")
public class MemoActivity extends TabActivity
		implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, ColorPickerDialog.OnColorChangedListener {

	MemoDatabaseHelper mMemoDatabaseHelper = null;
	private MemoThemeHelper mThemeHelper;

	private SharedPreferences mPreferences;
	// display mode
	private boolean mShowIndex = false;
	private boolean mShowEveryweekTask = true; // show everyweek task in current category
	private boolean mShowDailyTask = false; // show every day task in current category
	private boolean mShowCategoryBar = false;
	private boolean mShowTimeTable = false;
	private long mMemoId = 100L;
	private int mFirstDayOfWeek = 2; // 1--Sunday 2--Monday ...
	private int mTheme;
	private int mTaskTextSize;
	private int mGroupTextSize;
	private int mGroupTextColor;
	private int mStyle;

	// display data
	private long mCurrentGroupId = 100L;
	private long mLastGroupId = -1;
	private long mCurrentCategoryId = 100L;
	private int mTaskDisplayStyle = 100;
	private boolean mNeedUpdateUIAfterDataRecovery;

	MyHandler mHandler;
	int mStatus = 1;

	private EditText mEtTaskInputbox;// user input box
	private TabHost mTabHost;
	private TabWidget mTabWidget;
	private boolean[] mGroupState;
	private LinearLayout mTTSLayoutGroupList;
	private LinearLayout mTTSLayoutGroupOnTop;
	private LinearLayout mTab_main_layout;

	private FrameLayout mLayoutTimeToggleFull;
	private TextView mTimeTableToggle2;

	private ExpandableListAdapter mCurrentAdapter;
	private Cursor mCurrentGroupCursor;
	private ExpandableListView mCurrentListView;
	private ListView mTTSTaskList;

	private ItemOperateHelper mItemOperateHelper;
	MyView mHWViewForTab;

	MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();
	private LinearLayout mCategoryLayout;
	private ImageView mIv_select_group;
	private ImageView mIvConfigCategory;
	private ImageView mIvMore;
	private LinearLayout mTitleBarLayout;
	private ImageView mIv_add_task;
	private LinearLayout mTitleBarLayoutNew;
	private ImageView mIv_reorder_done;
	private RelativeLayout mMain_layout_for_theme;

	/**
	 * Reads the style and theme from preferences each call, so it can be called again after
	 * settings change.
	 */
	void updateUI() {
		Style style = new Style();
		style.updateTbc(mTitleBarLayout, mEtTaskInputbox, mPreferences, true);
		style.updateTbc(mTitleBarLayoutNew, null, mPreferences, false);

		// Style 2 selects the flat icon set; every other value uses the default set.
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


			int tbc = mPreferences.getInt("Style.PREFS_NAME_TBC", 3);
			// Title bar colour 1 needs the white icon variants and a grey group list background.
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

			// 10 dip becomes pixels by screen density, e.g. 20 px at density 2.0.
			float widthInDip = 10;
			float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDip, getResources().getDisplayMetrics());

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);

			params.setMargins(0, 0, (int) width, 0);
			// The same params object is given to both buttons, so both sit at the right edge with
			// the same margin.
			mIv_add_task.setLayoutParams(params);
			mIv_reorder_done.setLayoutParams(params);
			mIvMore.setVisibility(View.GONE);

		}



		MemoTheme theme = mThemeHelper.getTheme();
		// A theme uses either a drawable or a plain colour for the main background, never both.
		if (theme.mUseDrawableResource) {
			mMain_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
		} else {
			mMain_layout_for_theme.setBackgroundColor(theme.mBgColor);
		}


		// Only theme indexes 100, 200 and 300 have a tab background colour; any other index leaves
		// it unchanged and logs an error.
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

	@Override
	public void onResume() {
		super.onResume();
		Log.d("MemoActivity", "onResume");

		IntentFilter filter = new IntentFilter("MemoActivity.ACTION_SWITCH_TO_REORDER_MODE");
		filter.addAction("IA_FILE_SAVE_FAILED");
		filter.addAction("IA_FILE_SAVED");
		filter.addAction("IA_FILE_NOT_CHANGED");
		filter.addAction("IA_FILE_SAVING_START");
		filter.addAction("IA_KEYBACK_DOWN");

		// Registered on every resume, so each registration needs a matching unregister before the
		// next one.
		registerReceiver(mReceiver, filter);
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

		mItemOperateHelper.updatePreferenceValue(mShowIndex, mFirstDayOfWeek, mTheme);


		// Needs the preference fields read above, so it stays after them.
		updateUI();
		if (mTTSLayoutGroupOnTop.getVisibility() == View.VISIBLE) {
			updateTTSRebuild();
		}

		// Turned off whenever the adapter is replaced, since the saved expand state belongs to the
		// previous list.
		boolean allowExpandList = true;
		// The old flags are kept so the group list is rebuilt only when one of them changed.
		boolean tmp_show_daily_task = mShowDailyTask;
		boolean tmp_show_everyweek_task = mShowEveryweekTask;
		mShowEveryweekTask = mPreferences.getBoolean("prefs_name_show_everyweek_task", true);
		mShowDailyTask = mPreferences.getBoolean("MmemoActivity.prefs_name_show_daily_task", false);
		// Only category 102 depends on the daily and weekly flags, so other categories skip the
		// rebuild.
		if (mCurrentCategoryId == 102L) {
			if ((tmp_show_everyweek_task != mShowEveryweekTask) ||
					(tmp_show_daily_task != mShowDailyTask)) {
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
				/* begin update data*/
				if (mNeedUpdateUIAfterDataRecovery == true) {
					// After a data recovery the view resets to group 100 in category 102.
					mCurrentGroupId = 100L;
					mCurrentCategoryId = 102L;
				}
				buildCategoryList();
				updateTab();
				// The recovery flag is cleared in memory and in preferences so the reset runs
				// once; this also stops the block below from running again.
				mNeedUpdateUIAfterDataRecovery = false; // reset
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", false);
				editor.commit();
				allowExpandList = false;
			}
		}

		// Reached when category 102 was not rebuilt above but a recovery is still pending.
		if (mNeedUpdateUIAfterDataRecovery == true) {
			Log.d("MemoActivity", "onResume mNeedUpdateUIAfterDataRecovery");
			mNeedUpdateUIAfterDataRecovery = false; // reset
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", false);
			editor.commit();
			/* begin update data*/
			mCurrentGroupId = 100L;
			mCurrentCategoryId = 102L;
			// Group order is set up before the groups are read so the new cursor sees it.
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

		if (allowExpandList == true) {
			Log.d("MemoActivity", "allowExpandList");
			// Expands by position, so mGroupState must not be longer than the current group count.
			for (int i = 0; i < mGroupState.length; i++) {
				if (mGroupState[i] == true) {
					mCurrentListView.expandGroup(i);
				}
			}
		}
		// Runs after the list is in place, so the handler message from the worker thread finds the
		// adapter set.
		updateData();
		this.doUpdateDisplayStyle();
		updateDivider();
	}

	public void updateDivider() {
		int tmp_style = mPreferences.getInt("Cst.PREFS_NAME_DIVIDER_STYLE", 1);
		// Group dividers are always transparent; only the child divider changes with the style.
		mCurrentListView.setDivider(new ColorDrawable(0x0000000));
		if (tmp_style == 1) {
			mCurrentListView.setChildDivider(new ColorDrawable(0xAAEBEBEB));
			mCurrentListView.setDividerHeight(1);
			// Task display style 100 keeps a transparent child divider even in style 1.
			if (mTaskDisplayStyle == 100) {
				mCurrentListView.setChildDivider(new ColorDrawable(0x00000000));
				mCurrentListView.setDividerHeight(1);
			}
		} else if (tmp_style == 2) {
			mCurrentListView.setChildDivider(new ColorDrawable(0x22000000));
			mCurrentListView.setDividerHeight(1);
		} else if (tmp_style == 3) {
			mCurrentListView.setChildDivider(new ColorDrawable(0x55000000));
			mCurrentListView.setDividerHeight(1);
		} else if (tmp_style == 4) {
			mCurrentListView.setChildDivider(new ColorDrawable(0x00000000));
			mCurrentListView.setDividerHeight(1);
			// Style 4 with task display style 100 also removes the divider height.
			if (mTaskDisplayStyle == 100) {
				mCurrentListView.setChildDivider(new ColorDrawable(0x00000000));
				mCurrentListView.setDividerHeight(0);
			}
		}else {
			mCurrentListView.setChildDivider(new ColorDrawable(0x11000000));
			mCurrentListView.setDividerHeight(1);
		}
	}

	public void updateData() {
		// The everyday and weekly updates run off the UI thread; results come back through
		// mHandler and a broadcast, not by touching views here.
		Thread t = new Thread() {

			public void run() {
				mMemoDatabaseHelper.updateEverydayItems(MemoActivity.this);
				mMemoDatabaseHelper.updateEveryweekItems(mFirstDayOfWeek, MemoActivity.this);
				Message msg = new Message();
				// arg1 4 tells mHandler that the background update finished.
				msg.arg1 = 4;
				mHandler.sendMessage(msg);
				Intent intent = new Intent(
						"MemoManagerSubViewNew.INTENT_ACTION_NEW_TASK_ADDED");
				sendBroadcast(intent);
			}
		};
		t.start();
	}

	/**
	 * Rebuilds every tab from mCurrentGroupCursor, so the cursor must already point at the wanted
	 * category's groups.
	 */
	void updateTab() {
		// Clearing and re-adding tabs fires onTabChanged, which overwrites mCurrentGroupId; the id
		// is saved here and restored afterwards.
		long lastGroupId = mCurrentGroupId;
		// Moving to tab 0 before clearing keeps the current-tab index in range while the tabs are
		// added again.
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		buildTab();
		mCurrentGroupId = lastGroupId;
		// Runs only after the saved id is back in mCurrentGroupId.
		switchTabToCurrentGroup(-1);
	}

	void buildTab() {
		// create all the tabs here
		int mGroupIdColumn = mCurrentGroupCursor.getColumnIndex("group_id");
		int mGroupNameColumn = mCurrentGroupCursor.getColumnIndex("group_name");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int tabWidth;
		// An empty cursor adds no tabs, but the tab widget and change listener below are still
		// set.
		if (mCurrentGroupCursor.moveToFirst()) {
			do {
				long tmpGroupId = mCurrentGroupCursor.getLong(mGroupIdColumn);
				String tmpGroupName = mCurrentGroupCursor.getString(mGroupNameColumn);

				Intent intent = new Intent(this, MemoManagerSubViewNew.class);
				intent.putExtra("extra_data_group_id", tmpGroupId);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LayoutInflater factory = LayoutInflater.from(this);
				View tabIndicator = factory.inflate(R.layout.my_tab_indicator_new, null);
				TextView tv = (TextView) tabIndicator.findViewById(R.id.tv_tab);

				tv.setText(MemoGroupNameFormator.format(tmpGroupName));
				// Fits about four and a half tabs across the screen, e.g. 1080 px wide gives 240
				// px per tab.
				tabWidth = (int) (screenWidth / 4.5);
				tv.setWidth(tabWidth);
				tv.setHeight(80);
				tv.setMaxLines(2);
				// Final copies let the long-click listener keep this row's values after the cursor
				// moves on.
				final long group_id_for_longclick = tmpGroupId;
				final String tmpGroupName2 = tmpGroupName;
				tabIndicator.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						showGroupLongClickMenu(group_id_for_longclick, tmpGroupName2);
						return true;
					}


				});
				// The tag is the group id as text; onTabChanged parses it back into
				// mCurrentGroupId.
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

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// The group being left is recorded first so updateHWViewForTab can save its
				// drawing before the new group loads.
				mLastGroupId = mCurrentGroupId;
				// Tab tags are built from group ids in buildTab, so any tag that is not a number
				// would throw here.
				mCurrentGroupId = Long.valueOf(tabId);
				String groupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", mCurrentGroupId);
				mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(groupName));
				Log.d("MemoActivity", "[onTabChanged] mCurrentGroupId: " + mCurrentGroupId);
				Log.d("MemoActivity", "[onTabChanged] groupName: " + groupName);

				updateHWViewForTab();
			}

		});
	}

	private void updateHWViewForTab() {
		// Both groups share one drawing view, so the previous group's bitmap is saved before the
		// view is switched to the current group.
		if (mMemoDatabaseHelper.isHandwriteGroup(mLastGroupId)) {
			mHWViewForTab.saveBitmapToSdcard2();
		}
		if (mMemoDatabaseHelper.isHandwriteGroup(mCurrentGroupId)) {
			// A handwriting group hides the tab content and task list and shows the drawing view
			// and the second title bar; other groups get the reverse.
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
		// mStatus 1 selects the pen; any other value selects the eraser.
		if (mStatus == 1) {
			mHWViewForTab.usePen();
		} else {
			mHWViewForTab.useEraser();
		}
	}


}
