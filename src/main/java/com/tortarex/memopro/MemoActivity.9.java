package com.tortarex.memopro;

import java.util.Calendar;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.fingerpainthelper.ColorPickerView;
import com.tortarex.fingerpainthelper.MyView;
import com.tortarex.memo.R;

public class MemoActivity extends TabActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		ColorPickerDialog.OnColorChangedListener {
	MemoDatabaseHelper mMemoDatabaseHelper = null;
	private boolean mShowEveryweekTask = true;
	private boolean mShowDailyTask = false;
	private boolean mShowCategoryBar = false;
	boolean mConfigingTimeBoard = false;
	private int mFirstDayOfWeek = Calendar.MONDAY;

	private Utility mUtility;

	private EditText mEtTaskInputbox;
	private LinearLayout mLayoutTime;
	private LinearLayout mCategoryLayout;

	private long mCurrentGroupId = 100L;
	private long mCurrentCategoryId = 100L;

	// 100: normal list, 200: handwriting view in tab, 300: full handwriting view
	private int mTaskDisplayStyle = 100;

	private String mDailyGroupName;
	private String mWeeklyGroupName;

	private TextView mTvTime;
	private ImageView mIv_reorder_done;

	private RadioButton mRdbtn_monday;
	private RadioButton mRdbtn_sunday;
	private FrameLayout mLayoutTimeToggleFull;
	private LinearLayout mLayoutTimeGoggle;
	private TextView mTimeTableToggle2;
	private ImageView mIvConfigTimeBoar;
	private ImageView mIvConfigCategory;
	private ImageView mIvShowCategory;
	private ImageView mIvShowMenu;

	private Dialog mTypeSelectorDialog = null;
	private Cursor mCurrentGroupCursor;
	private ExpandableListView mCurrentListView;
	private boolean[] mGroupState;
	private ImageView mIv_add_task;

	private Dialog mGroupRenameDialog;
	private Dialog mGroupDeleteDialog;
	private ListView mGroupNameList;
	private Cursor mCursorForGroupNameList;

	private ImageView mIv_select_group;
	private ItemOperateHelper mItemOperateHelper;
	private ItemOperateHelper mTTSItemOperateHelper;

	private SharedPreferences mPreferences;

	MyView mHWView;
	MyView mHWViewForTab;
	
	ImageView mIvSetPen;
	ImageView mIvSetEraser;
	TextView mIvSetPenSize;
	TextView mIvSetEraserSize;
	ImageView mIvSetColor;

	ImageView mIvMore;

	ImageView mIvShare;
	ImageView mIvSave;
	ImageView mIvImportBitmap;
	
	Dialog mColorPicker;
	int mPenColor = Color.BLACK;
	int mStatus = 1;

	boolean mWaitSaveResult;
	boolean mWaitToShareImage;

	MyHandler mHandler; // 消息处理

	enum GroupOperation {
		ADD_GROUP, RENAME_GROUP
	}

	enum TBUpdateEnum {
		SHOW_ALL, // 显示所有组
		SHOW_NEED_TO_SHOW, // 显示被时间表状态允许的组
		UPDATE_NUMBER_ONLY
		// 只更新时间表每个组里面的TASK数目
	}

	public void showDeleteGroupDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_group_modify, null);

		mGroupNameList = (ListView) view.findViewById(R.id.group_list);
		mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		// The activity manages this cursor, so it is deactivated and requeried with the activity's
		// lifecycle.
		startManagingCursor(mCursorForGroupNameList);

		TextView tv_title = (TextView) (view.findViewById(R.id.textview_dialog_title));
		TextView tv_hint = (TextView) (view.findViewById(R.id.textview_dialog_hint));
		tv_title.setText(R.string.str_menu_item_delete_groups);
		tv_hint.setVisibility(View.GONE);

		// In category 102 the default group and any shown daily or weekly groups cannot be
		// deleted, so they are listed in the hint.
		if (mCurrentCategoryId == 102L) {
			tv_hint.setVisibility(View.VISIBLE);
			String hint;
			// The group with id 100 is always named first in the hint, whatever the flags.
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

		// The callback ignores every operation except DELETE, which opens a confirmation before
		// anything is removed.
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

		// The rename hint appears only when at least one of the daily or weekly groups is shown,
		// because only those two are listed as unrenamable.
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

		// Only RENAME is handled; it reuses the add-or-rename dialog in rename mode.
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

	public void showSelectTaskTypeDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.memo_type_selector, null);

		mGroupNameList = (ListView) view.findViewById(R.id.group_list);

		Cursor cursor = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(cursor);
		// The selector is given the current group id so it can mark the current group; the handler
		// is passed so a selection can be posted back.
		mGroupNameList.setAdapter(new GroupSelectorAdapter(mMemoDatabaseHelper, mCurrentGroupId, 6, mHandler, this,
				R.layout.memo_listview_group_selector_layout, cursor, new String[] { "group_name" },
				new int[] { R.id.tv_group_name }));

		mGroupNameList.setDivider(null);
		mTypeSelectorDialog = new Dialog(this, R.style.CustomDialog);
		mTypeSelectorDialog.setContentView(view);
		mTypeSelectorDialog.setCanceledOnTouchOutside(true);
		mTypeSelectorDialog.show();
	}

	public void showHelpDialog(boolean show_help_dialog) {
		if (show_help_dialog) {
			Intent it = new Intent(MemoActivity.this, MemoHelpActivity.class);
			startActivity(it);
		}
	}

	public void showPassworLogin(boolean show) {
		if (show) {
			Intent it = new Intent(MemoActivity.this, MemoPasswordLogin.class);
			// Request code 3 marks the password-login result in onActivityResult.
			startActivityForResult(it, 3);
		}
	}

	public void doAddNewTask() {

		// The id comes from the preferences-backed counter, so every added task takes the next id
		// from shared state.
		long memoId = mUtility.getNextMemoId(mPreferences);
		long createDay = System.currentTimeMillis();
		long memoGroupId = mCurrentGroupId;

		// The toast is shown before the insert runs, so it appears even if the insert fails.
		Toast.makeText(MemoActivity.this, getString(R.string.str_item_saved), Toast.LENGTH_SHORT).show();

		long order = createDay;
		// Appending at the bottom gives the new task an order one below the group's current
		// minimum, e.g. a minimum of 500 gives 499; otherwise the creation time in milliseconds is
		// used, so newer tasks sort above older ones.
		boolean showNewTaskOnBottom = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_NEW_TASK_ON_GROUP_BOTTOM", false);
		if (showNewTaskOnBottom) {
			order = mMemoDatabaseHelper.getMinOrder(memoGroupId) - 1;
		}

		mMemoDatabaseHelper.insertData("memo_everyday_table_name", memoId, 10L, createDay, -1L, order, memoGroupId,
				mEtTaskInputbox.getText().toString(), 0, false, true, -1L, -1);
		// The input box is cleared only after its text has been read into the insert call.
		mEtTaskInputbox.setText("");

		// The list refresh below runs only when the current group belongs to the category on
		// screen; otherwise the task is stored but nothing visible changes.
		long cid = mMemoDatabaseHelper.getCategoryIdByGroupId(mCurrentGroupId);
		if (cid == mCurrentCategoryId) {
			int groupPosition = mMemoDatabaseHelper.getGroupPositionByGroupId(mCurrentCategoryId, mCurrentGroupId, mShowDailyTask,
					mShowEveryweekTask);
			Log.d("MemoActivity", "groupPosition : " + groupPosition);
			Log.d("MemoActivity", "mGroupState.length : " + mGroupState.length);
			// The group position from the database can fall outside the list's range, so expanding
			// is guarded by both bounds.
			if ((groupPosition >= 0) && (groupPosition < mCurrentListView.getCount())) {
				if (!mCurrentListView.isGroupExpanded(groupPosition)) {
					mCurrentListView.expandGroup(groupPosition);
				}
			}
			// The cursor is requeried after expanding so the new row appears in the already-opened
			// group.
			mCurrentGroupCursor.requery();
			mCurrentListView.invalidateViews();
			
			// Only the upper bound is checked here, so a negative position still reaches
			// setSelectedGroup and switchTabToCurrentGroup.
			if(groupPosition < mCurrentListView.getCount()){
				mCurrentListView.setSelectedGroup(groupPosition);
			}
			
			switchTabToCurrentGroup(groupPosition);
			sendBroadcast(new Intent("MemoManagerSubViewNew.INTENT_ACTION_NEW_TASK_ADDED"));
			
			updateTTSRefreshOnly();
		}

	}

	@Override
	public void onClick(View v) {
		Log.d("MemoActivity", "ON CLICK");
		// Text tasks cannot go into a handwriting group, so the add button stops here with a
		// message.
		if (v == mIv_add_task) {
			if (mMemoDatabaseHelper.isHandwriteGroup(mCurrentGroupId)) {
				Toast.makeText(MemoActivity.this, R.string.str_cannot_add_text_into_handwrite_group, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// Typed text is saved directly; an empty box opens the full editor instead, with
			// request code 1.
			if (mEtTaskInputbox.getText().toString().length() > 0) {
				doAddNewTask();
				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			} else {
				Intent it = new Intent();
				it.setClass(MemoActivity.this, MemoEditorAddNewTask.class);
				it.setAction("com.tortarex.memopro.memoeditor.action_add_memo");
				it.putExtra("add_item_action_data_key_group_id", mCurrentGroupId);
				startActivityForResult(it, 1);
			}
		} else if (v == mIv_select_group) {
			showSelectTaskTypeDialog();
		} else if (v == mIv_reorder_done) {
			mIv_add_task.setVisibility(View.VISIBLE);
			mIv_reorder_done.setVisibility(View.GONE);
			mItemOperateHelper.setInReorderStatus(false);
			mTTSItemOperateHelper.setInReorderStatus(false);
			sendBroadcast(new Intent("MemoActivity.ACTION_REORDER_DONE"));
		} else if (v == mLayoutTimeGoggle) {
			// Showing the time board swaps the header text to the board title and refreshes only
			// the task counts; hiding it restores the current time.
			if (mLayoutTime.getVisibility() == View.VISIBLE) {
				mLayoutTime.setVisibility(View.GONE);
				mTvTime.setText(getFormatCurrentTime());
			} else {
				mLayoutTime.setVisibility(View.VISIBLE);
				mTvTime.setText(R.string.str_time_table);
				updateTimeBoard(TBUpdateEnum.UPDATE_NUMBER_ONLY);
			}
			// With the category bar on, the full-width toggle is always hidden here, even when the
			// board opens.
			if (mShowCategoryBar) {
				mLayoutTimeToggleFull.setVisibility(View.GONE);
			}
		} else if (v == mTimeTableToggle2) {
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
		} else if (v == mIvConfigTimeBoar) {
			// Each tap flips between config mode, which shows every group, and normal mode, which
			// shows only the groups the board allows. The flag is flipped after the update, so the
			// branch tests the state being left.
			if (mConfigingTimeBoard) {
				updateTimeBoard(TBUpdateEnum.SHOW_NEED_TO_SHOW);
				mIvConfigTimeBoar.setImageResource(R.drawable.ic_time_board_config);
			} else {
				updateTimeBoard(TBUpdateEnum.SHOW_ALL);
				mIvConfigTimeBoar.setImageResource(R.drawable.ic_time_board_config_done);
			}
			mConfigingTimeBoard = !mConfigingTimeBoard;
		} else if (v == mIvShowMenu) {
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
			// mStatus 1 stands for pen and 2 for eraser; both handwriting views are switched so
			// the tab and full-screen views stay in step.
			mStatus = 1;
			mHWView.usePen();
			mHWViewForTab.usePen();
			mIvSetPen.setImageResource(R.drawable.ic_pen_select);
			mIvSetEraser.setImageResource(R.drawable.ic_eraser);
		} else if (v == mIvSetEraser) {
			Log.d("MemoActivity", "mIvSetEraser");
			mStatus = 2;
			mHWView.useEraser();
			mHWViewForTab.useEraser();
			mIvSetPen.setImageResource(R.drawable.ic_pen);
			mIvSetEraser.setImageResource(R.drawable.ic_eraser_select);
		} else if (v == mIvSetPenSize) {
			Log.d("MemoActivity", "mIvSetSize");
			showSetPenWidthDialog();
		} else if (v == mIvSetEraserSize) {
			Log.d("MemoActivity", "mIvSetSize");
			showSetEraserWidthDialog();
		} else if (v == mIvSetColor) {
			Log.d("MemoActivity", "mIvSetColor");
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_color_picker, null);
			final ColorPickerView cpv = (ColorPickerView) view.findViewById(R.id.cpv);
			cpv.init(this, mPenColor);
			
			Button select = (Button) view.findViewById(R.id.btn_ok);
			select.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// The chosen color is applied through postSelect only when OK is pressed; the
					// swatches just preview it in the picker.
					cpv.postSelect();
					mColorPicker.dismiss();
				}
				
			});
			
			// view_id and color are matched by index and must keep the same length, since the loop
			// indexes color with view_id's bounds.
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
			
			// The dialog is assigned to the field before the listeners run, because the OK
			// listener dismisses it through mColorPicker.
			mColorPicker = new Dialog(this, R.style.CustomDialog);
			for(int i = 0; i < view_id.length; i++){
				TextView tv = (TextView) view.findViewById(view_id[i]);
				// The color is copied into a final local so each listener keeps its own value
				// rather than the loop variable.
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

			// Sharing saves the bitmap of whichever handwriting view is showing, then sets a flag;
			// the save result is expected to come back later and trigger the share.
			if (mTaskDisplayStyle == 200) {
				mHWViewForTab.saveBitmapToSdcard2();
			} else if (mTaskDisplayStyle == 300) {
				mHWView.saveBitmapToSdcard2();
			} 
			
			// The share flag is set after the save call, while the save flag below is set before
			// it.
			mWaitToShareImage = true;
		} else if (v == mIvSave) {
			// In the normal list style neither branch runs, yet mWaitSaveResult stays set.
			mWaitSaveResult = true;
			if (mTaskDisplayStyle == 200) {
				mHWViewForTab.saveBitmapToSdcard2();
			} else if (mTaskDisplayStyle == 300) {
				mHWView.saveBitmapToSdcard2();
			}
		} else if (v == mIvImportBitmap) {
			startActivityForResult(new Intent(MemoActivity.this, SelectPicPopupWindow.class), 2);
		}
	}

	void toggleCategory() {
		mShowCategoryBar = !mShowCategoryBar;

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", mShowCategoryBar);
		// commit writes synchronously, so the stored category-bar state matches the field before
		// the layout changes.
		editor.commit();

		if (mShowCategoryBar) {
			mCategoryLayout.setVisibility(View.VISIBLE);
		} else {
			mCategoryLayout.setVisibility(View.GONE);
		}
	}

	String getFormatCurrentTime() {
		String format_simple = getResources().getString(R.string.format_simple);
		String formatTime = mUtility.formatTimeNoZero(format_simple, System.currentTimeMillis());
		return formatTime;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.d("MemoActivity", "onCheckedChanged");
		// The chosen first day of the week is stored and mirrored in mFirstDayOfWeek before the
		// board counts are rebuilt, since the weekly counts depend on it.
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
}
