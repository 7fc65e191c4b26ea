/*
 * Builds one new task from typed text, an optional picked image, a priority, alarm settings and a
 * group, and inserts it through MemoDatabaseHelper. onCreate wires the views, applies style, theme
 * and ad settings from the "MemoActivity" preferences, and picks the starting group from the
 * launching intent's action. The shared TaskInfo mTask is filled in step by step: onActivityResult
 * adds alarm values, MyHandler sets the group from the selector dialog, and MemoEditor sets
 * priority. doAddNewTask then stamps ids and times onto it and inserts it. MyFilter and the image
 * callbacks switch the save button between a back look and a done look, depending on whether there
 * is anything to save.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmEditor;
import com.tortarex.memopro.alarm.MemoAlarmManager;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.linededittext.LinedEditText;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

import java.io.File;

/**
 * This activity is used for adding new tasks.
 * 
 */
public class MemoEditorAddNewTask extends Activity implements View.OnClickListener {
	public static final String TAG = "MemoEditorAddNewTask";
	/**
	 * Request codes that onActivityResult uses to tell the alarm editor's result apart from the
	 * image picker's result.
	 */
	public static final int REQUEST_CODE_GET_EXPECTED_FINISH_TIME = 1;
	public static final int REQUEST_CODE_SELECT_IMAGE = 2;

	/**
	 * Checked in onCreate; when it matches, a group id sent in the intent extra replaces the
	 * default group 100.
	 */
	public static final String ACTION_ADD_MEMO = "com.tortarex.memopro.memoeditor.action_add_memo";

	/**
	 * These three keys are written to the MemoAlarmEditor intent in getExpectedFinishTime and read
	 * back from its result in onActivityResult.
	 */
	public static final String DATA_KEY_ALARM_MODE = "com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_MODE";
	public static final String DATA_KEY_EXPECTED_FINISH_TIME = "com.tortarex.memopro.MemoEditor.EXPECTED_FINISH_TIME";
	public static final String DATA_KEY_ALARM_DAY_IN_WEEK = "com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK";
	private static final int MENU_SELECT_TASK_TYPE = Menu.FIRST;
	private static final int MENU_CANCEL_ADD_NEW = Menu.FIRST + 1;

	private Utility mUtility;
	private MemoEditor mEditorCommon;

	private MemoDatabaseHelper mMemoDatabaseHelper = null;
	private Cursor mMemoGroups = null;
	/**
	 * Both flags are overwritten from preferences in onCreate and only passed to
	 * getAllGroupsMoreCommon when the group list is built.
	 */
	private boolean mShowEveryweekTask = true;
	private boolean mShowDailyTask = false;

	private ImageView mIvAlarm;
	/**
	 * Read from preferences with default 2; the value 2 selects ic_priority_normal, and any other
	 * value selects the _2 icon variant.
	 */
	private int mStatusIconStyle;

	private ImageView mIvPriority, mIvHideAds;
	private ImageView mIvStatus;
	private TextView mTvTitleForTaskType;
	private TextView mTvAlarmTime;
	private LinedEditText mContent;
	private ImageView mIvSaveAndBack;
	private ImageView mIvSaveAndAddNext;
	private ImageView mIvDeleteImage;
	private ListView mGroupNameList;
	private SharedPreferences mPreferences;

	private Dialog mDeleteImageConfirmDialog;
	private FrameLayout mLayoutPreview;
	private ImageView mIvAddImage, mIvImagePreview;
	/**
	 * Null means no image is attached. A non-null path counts as content: doSaveTask saves with it
	 * even when the text is empty, and MyFilter keeps the done button for it.
	 */
	private String mSelectedImagePath;

	private Handler mHandler;
	/**
	 * One TaskInfo is reused for every save. Save-and-add-next resets its alarm, priority, content
	 * and image fields but not groupId, so the next task lands in the same group.
	 */
	private TaskInfo mTask;
	/**
	 * Style 2 picks the "2" variants of the back and done drawables everywhere in this class.
	 */
	private int mStyleIndex;
	private AdView mAdView;
	boolean mIsAdViewShowing = false;

	public void showDeleteImageConfirm() {

		// A new dialog is created on every call and handed to Utility to fill with the confirm
		// text, the icon and both listeners.
		mDeleteImageConfirmDialog = new Dialog(this, R.style.CustomDialog);
		/* set listener */
		View.OnClickListener positive_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteImageConfirmDialog.dismiss();
				mSelectedImagePath = null;
				mLayoutPreview.setVisibility(View.GONE);
				// With the image gone and the text empty, nothing is left to save, so the buttons
				// return to the back look, the same as in MyFilter's empty branch.
				if (mContent.getText().toString().equals("")) {
					mIvSaveAndAddNext.setVisibility(View.GONE);
					if (mStyleIndex == 2) {
						mIvSaveAndBack.setBackgroundResource(R.drawable.btn_back2);
					} else {
						mIvSaveAndBack.setBackgroundResource(R.drawable.btn_back);
					}
				}
			}
		};
		View.OnClickListener negative_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteImageConfirmDialog.dismiss();
			}
		};

		mUtility.showCommonConfirmDialog(this, mDeleteImageConfirmDialog,
				R.string.str_delete_confirm, R.drawable.ic_delete_small,
				positive_listener, negative_listener);

	}

	/**
	 * Assigned only in showSelectTaskTypeDialog; MyHandler dismisses it after a group is picked.
	 */
	private Dialog mTypeSelectorDialog = null;

	public void showSelectTaskTypeDialog() {

		LayoutInflater factory = LayoutInflater.from(this);
		View typeSelectorView = factory.inflate(R.layout.memo_type_selector,
				null);

		mGroupNameList = (ListView) typeSelectorView
				.findViewById(R.id.group_list);
		// The cursor is kept in a field so that the cancel listener or onDestroy can close it.
		mMemoGroups = mMemoDatabaseHelper.getAllGroupsMoreCommon(
				mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);

		// The 6 given here matches the only case MyHandler handles, msg.arg1 == 6. The current
		// mTask.groupId is passed along with it.
		mGroupNameList.setAdapter(new GroupSelectorAdapter(
				mMemoDatabaseHelper, mTask.groupId, 6,
				mHandler, this, R.layout.memo_listview_group_selector_layout,
				mMemoGroups, new String[] { "group_name" },
				new int[] { R.id.tv_group_name }));
		mGroupNameList.setDivider(null);
		mTypeSelectorDialog = new Dialog(this, R.style.CustomDialog);
		mTypeSelectorDialog.setContentView(typeSelectorView);
		mTypeSelectorDialog.setCanceledOnTouchOutside(true); 

		mTypeSelectorDialog.show();
		// Cancel fires on back or on an outside touch, which setCanceledOnTouchOutside enables. It
		// does not fire for the dismiss in MyHandler, so after a pick the cursor is closed in
		// onDestroy instead.
		mTypeSelectorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mMemoGroups != null) {
					mMemoGroups.close();
					mMemoGroups = null;
				}
			}
		});
	}

	/**
	 * Example: empty text and no image means nothing is inserted and setResult is not called.
	 * Otherwise the task is inserted, and the result carries its group id under
	 * "add_item_result_key_group_id".
	 */
	public void doSaveTask() {
		/* Check if the content and image are empty. */
		if (!(mContent.getText().toString().equals(""))
				|| (mSelectedImagePath != null)) {
			doAddNewTask();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("add_item_result_key_group_id",
					mTask.groupId);

			setResult(MemoActivity.ADD_ITEM_RESULT_CODE, returnIntent);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back saves first and then passes the key to the default handling, so leaving with
		// content never drops the task.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "key back down.");
			doSaveTask();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick");
		int id = v.getId();
		if (mIvSaveAndBack == v) {
			// Save the item
			InputMethodManager IMEmanager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before the activity finishes.
			IMEmanager.hideSoftInputFromWindow(this.getWindow().getDecorView()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			doSaveTask();

			// Close the add new activity.
			this.finish();
		} else if (mIvSaveAndAddNext == v) {
			// Save the item and add the next item.
			doAddNewTask();

			// Clear all fields of the layout

			mTask.priority = 0;
			mTask.alarmMode = 0;
			mTask.alarmDayInWeek = MemoCalendarHelper.ALARM_DAY_EVERYDAY_IN_WEEK;
			mTask.expectedFinishTime = -1L;
			mTask.content = "";
			// Resets the on-screen state to match the cleared mTask fields. The memo id needs no
			// reset, because doAddNewTask takes a fresh one on every call.
			mIvStatus.setImageResource(R.drawable.ic_priority_normal);
			mTvAlarmTime.setText("");
			mContent.setText("");
			mTask.imageNumber = 0;
			mSelectedImagePath = null;
			mLayoutPreview.setVisibility(View.GONE);

		} else if (mTvTitleForTaskType == v) {
			showSelectTaskTypeDialog();
		} else if (id == R.id.iv_priority_in_editor) {
			// The dialog made once in onCreate is reused; MemoEditor receives mTask and mIvStatus
			// to record and show the chosen priority.
			mEditorCommon.showSelectPriorityDialog(this, mPrioritySelectorDialog,
					mTask, mIvStatus, mUtility, mStatusIconStyle);
		} else if (id == R.id.iv_alarm_in_editor) {
			getExpectedFinishTime();
		} else if (id == R.id.iv_hide_ads) {
			// Hides the ad and its hide button together; nothing in this class shows them again.
			mAdView.setVisibility(View.GONE);
			mIvHideAds.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// The helper and any open group cursor are closed here; the cursor field is nulled to mark
		// it as released.
		if (mMemoDatabaseHelper != null) {
			mMemoDatabaseHelper.close();
		}
		if (mMemoGroups != null) {
			mMemoGroups.close();
			mMemoGroups = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Default 102 is replaced in onCreate by the stored category and used only for the group
	 * query.
	 */
	private long mCurrentCategoryId = 102L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_editor_layout);

		mMemoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(this);
		mMemoAlarmManager = new MemoAlarmManager(this);
		mUtility = new Utility();
		mHandler = new MyHandler();

		mTask = new TaskInfo();
		// Starts in group 100 and shows its name; the intent handling below may override it.
		mTask.groupId = 100L;
		mTvTitleForTaskType = (TextView) this.findViewById(R.id.tv_title_task_type);
		String currGroupName = mMemoDatabaseHelper.getGroupName(
				"memo_group_table_name", 100L);

		mTvTitleForTaskType.setText(MemoGroupNameFormator
				.format(currGroupName));

		mContent = (LinedEditText) this.findViewById(R.id.et_item_content);
		mIvSaveAndBack = (ImageView) this.findViewById(R.id.iv_save_and_back);
		mIvSaveAndAddNext = (ImageView) this
				.findViewById(R.id.iv_save_and_add_next);
		mIvAddImage = (ImageView) this.findViewById(R.id.iv_add_image);
		mIvImagePreview = (ImageView) this.findViewById(R.id.iv_image_preview);

		mIvDeleteImage = (ImageView) this.findViewById(R.id.iv_delete_image);

		mLayoutPreview = (FrameLayout) this
				.findViewById(R.id.layout_image_preview);
		mLayoutPreview.setVisibility(View.GONE);

		mIvImagePreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				Log.d(TAG, "mSelectedImagePath: " + mSelectedImagePath);
				intent.setDataAndType(
						Uri.fromFile(new File(mSelectedImagePath)),
						"image/*");
				startActivity(intent);
			}
		});

		mIvDeleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteImageConfirm();
			}
		});

		mIvAddImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MemoEditorAddNewTask.this,
						SelectPicPopupWindow.class), REQUEST_CODE_SELECT_IMAGE);
			}
		});

		mContent.setText("");
		// MyFilter runs first and only shows a toast and switches buttons. It returns null, so the
		// text passes on unchanged, and LengthFilter then cuts it to NOTE_CONTENT_MAX characters.
		mContent.setFilters(new InputFilter[] { new MyFilter(),
				new InputFilter.LengthFilter(MemoDatabaseHelper.NOTE_CONTENT_MAX) });

		// All settings below come from the "MemoActivity" preferences file, each with a default
		// for when its key is missing.
		mPreferences = getSharedPreferences("MemoActivity", MODE_PRIVATE);
		mShowEveryweekTask = mPreferences.getBoolean(
				"prefs_name_show_everyweek_task", true);
		mShowDailyTask = mPreferences.getBoolean(
				"MmemoActivity.prefs_name_show_daily_task", false);
		mCurrentCategoryId = mPreferences.getLong(
				"Cst.PREFS_NAME_CURRENT_CATEGORY",
				102L);

		Style style = new Style();
		mStyleIndex = mPreferences.getInt("Style.PREFS_NAME_STYLE",
				1);

		style.updateStyleUIForEditorActivity(
				(LinearLayout) findViewById(R.id.layout_title_bar),
				(RelativeLayout) findViewById(R.id.layout_sub_title_bar),
				(LinearLayout) findViewById(R.id.layout_editor),
				(TextView) findViewById(R.id.tv_title_task_type),
				(ImageView) findViewById(R.id.iv_save_and_add_next),
				mPreferences);

		// The text starts empty, so the save button starts in its back look.
		if (mStyleIndex == 2) {
			mIvSaveAndBack.setBackgroundResource(R.drawable.btn_back2);
		} else {
			mIvSaveAndBack.setBackgroundResource(R.drawable.btn_back);
		}

		MemoThemeHelper mThemeHelper = new MemoThemeHelper(mPreferences);
		LinearLayout mEditor_layout_for_theme = (LinearLayout) findViewById(R.id.editor_layout_for_theme);

		MemoTheme theme = mThemeHelper.getTheme();
		// The theme gives either a drawable resource or a plain color for the editor background.
		if (theme.mUseDrawableResource) {
			mEditor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
		} else {
			mEditor_layout_for_theme.setBackgroundColor(theme.mBgColor);
		}

		/* Set click listeners */
		mIvSaveAndBack.setOnClickListener(this);
		mIvSaveAndAddNext.setOnClickListener(this);
		mTvTitleForTaskType.setOnClickListener(this);
		// Hidden until typed text or a picked image gives something to save.
		mIvSaveAndAddNext.setVisibility(View.GONE);

		mIvStatus = (ImageView) findViewById(R.id.iv_status_in_editor);
		mIvAlarm = (ImageView) findViewById(R.id.iv_alarm_in_editor);
		mIvPriority = (ImageView) findViewById(R.id.iv_priority_in_editor);
		mTvAlarmTime = (TextView) findViewById(R.id.tv_alarm_time_in_editor);
		mEditorCommon = new MemoEditor();
		mPrioritySelectorDialog = new Dialog(this,
				R.style.CustomDialog);

		mStatusIconStyle = mPreferences.getInt(
				"Cst.PREFS_NAME_STATUS_ICON_STYLE",
				2);
		if (mStatusIconStyle == 2) {
			mIvStatus.setImageResource(R.drawable.ic_priority_normal);
		} else {
			mIvStatus.setImageResource(R.drawable.ic_priority_normal_2);
		}
		
		// The hide-ads button stays hidden until the polling thread below finds the ad ready.
		mIvHideAds = (ImageView) findViewById(R.id.iv_hide_ads);
		mAdView = (AdView) findViewById(R.id.adView);
		mIvHideAds.setOnClickListener(this);
		mIvHideAds.setVisibility(View.GONE);

		// Polls mAdView.isReady() at most 50 times. count starts at 50, so checks run at values 50
		// down to 1, with a 2000 ms sleep after each miss, which is about 100 seconds in total.
		// When count reaches 0 the thread returns without showing the button.
		Thread t = new Thread() {
			public void run() {
				int count = 50;
				while (true) {
					// Give up when the ad is still not ready after all retries.
					if (count-- <= 0) {
						return;
					}
					if (mAdView.isReady()) {
						break;
					} else {
						// 如果广告未准备好，休眠2秒
						try {
							sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.d(TAG, "sleep...");
						continue;
					}
				}
				// mHandler was created on the UI thread in onCreate, so posting through it moves
				// the view change off the worker thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 执行完成
						Log.d(TAG, "Ads received and is displaying.");
						mIvHideAds.setVisibility(View.VISIBLE);
					}
				});
			}
		};

		// Ads are shown unless the preference is set to false; in that case the polling thread is
		// never started.
		if (mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ADS", true)) {
			t.start();
		} else {
			mAdView.setVisibility(View.GONE);
			mIvHideAds.setVisibility(View.GONE);
		}
		mIvAlarm.setOnClickListener(this);
		mIvPriority.setOnClickListener(this);

		Intent it = getIntent();
		if (it == null) {
			Log.d(TAG, "Error intent null");
		} else {
			String action = it.getAction();
			if (action == null) {
				Log.d(TAG, "Error action null");
			} else {
				Log.d(TAG, "action : "+action);
				if (action.equals(ACTION_ADD_MEMO)) {
					// -1 marks a missing extra, so the default group 100 is kept when no id is
					// sent.
					long defaultGroupId = -1;
					long sendGroupId = it.getLongExtra(
							"add_item_action_data_key_group_id", defaultGroupId);
					Log.d(TAG, "sendGroupId : " + sendGroupId);

					if (defaultGroupId != sendGroupId) {
						mTask.groupId = sendGroupId;
						String groupName = mMemoDatabaseHelper.getGroupName(
								"memo_group_table_name", mTask.groupId);

						mTvTitleForTaskType.setText(MemoGroupNameFormator
								.format(groupName));
					}
				} else if (action.equals("com.tortarex.memopro.widget.WidgetCommon.action_add_task_from_widget")) {
					// Uses the widget's stored group, falling back to 100. A stored id of 3 is
					// replaced by 100.
					long widgetCurrentGroupId = 100L;
					widgetCurrentGroupId = mPreferences.getLong(
							"prefs_name_widget_current_group_id",
							widgetCurrentGroupId);
					Log.d(TAG, "widgetSendGroupId : " + widgetCurrentGroupId);

					if (widgetCurrentGroupId == 3L) {
						widgetCurrentGroupId = 100L;
					}
					mTask.groupId = widgetCurrentGroupId;
					String groupName = mMemoDatabaseHelper.getGroupName(
							"memo_group_table_name", mTask.groupId);
					mTvTitleForTaskType.setText(MemoGroupNameFormator
							.format(groupName));
				} else {
					Log.d(TAG, "Error unknown action");
				}
			}
		}

		// This must follow setOnClickListener, because setting a listener makes the view clickable
		// again. It is checked only here, so changing the group later does not change it.
		if (mTask.groupId == 1L) {
			mIvAlarm.setImageResource(R.drawable.ic_alarm_icon_in_editor_disabled);
			mIvAlarm.setClickable(false);
		}

	}

	/**
	 * add a new task from the current fields
	 */
	public void doAddNewTask() {

		// Each call takes a new memo id from preferences, so repeated save-and-add-next gives
		// distinct tasks. The image row below is keyed by this same id.
		mTask.memoId = mUtility.getNextMemoId(mPreferences);
		mTask.content = mContent.getText().toString();
		mTask.createTime = System.currentTimeMillis();
		mTask.finishTime = -1L;
		// A new task's order time equals its create time; finishTime -1 marks it as unfinished.
		mTask.orderTime = mTask.createTime;
		mTask.parentId = 10L;
		if (mSelectedImagePath != null) {
			long imageId = mUtility.getNextImageId(mPreferences);
			// imageNumber is set to 1 only when an image is attached; save-and-add-next clears it
			// back to 0.
			mTask.imageNumber = 1;
			mMemoDatabaseHelper.addNewImage(imageId, mTask.memoId,
					mSelectedImagePath);
		}
		Log.d(TAG, "Add task: " + mTask.toString());

		// The task is inserted before any alarm is scheduled; both use the same memoId.
		mMemoDatabaseHelper.insertTask(mTask);

		// Alarm mode 2 repeats daily, 1 fires once.
		if (mTask.alarmMode == 2) {
			mMemoAlarmManager.setDailyAlarm(mTask.memoId, mTask.expectedFinishTime);
		} else if (mTask.alarmMode == 1) {
			mMemoAlarmManager.setAlarm(mTask.memoId, mTask.expectedFinishTime);
		}

		Toast.makeText(this, getString(R.string.str_item_saved),
				Toast.LENGTH_SHORT).show();

		// The broadcast goes out after every successful insert.
		Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
		sendBroadcast(it);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SELECT_TASK_TYPE, 0, R.string.str_select_task_type)
				.setIcon(R.drawable.ic_select_task_type);
		menu.add(0, MENU_CANCEL_ADD_NEW, 0, R.string.str_cancel).setIcon(
				R.drawable.ic_cancel_modify);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including unknown ids.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SELECT_TASK_TYPE:
			showSelectTaskTypeDialog();
			break;
		case MENU_CANCEL_ADD_NEW:
			finish();
			break;
		}
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// Without result data, the alarm fields stay as they were. A missing extra falls back to
		// -1.
		if (requestCode == REQUEST_CODE_GET_EXPECTED_FINISH_TIME
				&& data != null) {
			mTask.alarmMode = data.getIntExtra(DATA_KEY_ALARM_MODE, -1);
			mTask.expectedFinishTime = data.getLongExtra(
					DATA_KEY_EXPECTED_FINISH_TIME, -1);
			mTask.alarmDayInWeek = data.getIntExtra(DATA_KEY_ALARM_DAY_IN_WEEK, -1);

			// Mode 0 clears the alarm text, mode 1 uses R.string.format, and any other mode uses
			// the repeat format with the same finish time.
			if (mTask.alarmMode == 0) {
				mTvAlarmTime.setText("");
			} else {
				String format;
				if (mTask.alarmMode == 1) {
					format = getResources().getString(R.string.format);
				} else {
					format = getResources().getString(
							R.string.format_alarm_repeat);
				}
				String formatFinishTime = mUtility.formatTime(format, mTask.expectedFinishTime);

				mTvAlarmTime.setText(formatFinishTime);
			}

			// Refreshes the status icon after the alarm fields change, in the user's chosen icon
			// style.
			mEditorCommon.updateStatusIcon(mTask, mIvStatus, mUtility, mStatusIconStyle);
		} else if (requestCode == REQUEST_CODE_SELECT_IMAGE) {

			Log.d(TAG, "REQUEST_CODE_SELECT_IMAGE");
			// This branch runs even when data is null; only a non-null path switches the buttons
			// to the done look.
			mSelectedImagePath = mEditorCommon.showPreviewImage(this, data, mUtility,
					mIvImagePreview, mLayoutPreview);
			if(mSelectedImagePath != null){
				mIvSaveAndAddNext.setVisibility(View.VISIBLE);
				if (mStyleIndex == 2) {
					mIvSaveAndBack.setBackgroundResource(R.drawable.btn_done2);
				} else {
					mIvSaveAndBack.setBackgroundResource(R.drawable.btn_done);
				}
			}
		}

	}

	/**
	 * Runs on the UI thread. For arg1 6 it reads the picked group's id and name from the message
	 * bundle, stores the id in mTask, updates the title and closes the selector.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 6:

				Log.d(TAG, "tv on click");
				long groupId = msg.getData().getLong(
						"Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_ID");
				String groupName = msg.getData().getString(
						"Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_NAME");
				mTask.groupId = groupId;
				mTvTitleForTaskType.setText(MemoGroupNameFormator
						.format(groupName));

				// Assumes showSelectTaskTypeDialog has already assigned mTypeSelectorDialog, since
				// the selector it builds is what sends case 6.
				if (mTypeSelectorDialog.isShowing()) {
					mTypeSelectorDialog.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	private Dialog mPrioritySelectorDialog = null;
	private MemoAlarmManager mMemoAlarmManager = null;

	class MyFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// Predicts the text length after the edit. Example: 10 chars, typing 5 over a 2-char
			// selection gives 10 + 5 - 2 = 13. Above NOTE_CONTENT_MAX this only shows a toast;
			// LengthFilter does the trimming.
			if (source.length() > 0) {
				int oldText = dest.toString().length();
				int newText = end - start;
				int removedText = dend - dstart;
				if (oldText + newText - removedText > MemoDatabaseHelper.NOTE_CONTENT_MAX) {
					Toast.makeText(MemoEditorAddNewTask.this,
							getString(R.string.str_text_number_limit),
							Toast.LENGTH_SHORT).show();
				}
			}

			// An empty source is a deletion. Example: deleting the last char of "a" leaves dest
			// length 1 and no image, so the buttons return to the back look. Any insertion takes
			// the done branch.
			if (dest.length() <= 1
					&& (source.length() == 0)
					&& (mSelectedImagePath == null)) {
				mIvSaveAndAddNext.setVisibility(View.GONE);
				if (mStyleIndex == 2) {
					mIvSaveAndBack
							.setBackgroundResource(R.drawable.btn_back2);
				} else {
					mIvSaveAndBack.setBackgroundResource(R.drawable.btn_back);
				}
			} else {
				mIvSaveAndAddNext.setVisibility(View.VISIBLE);
				if (mStyleIndex == 2) {
					mIvSaveAndBack
							.setBackgroundResource(R.drawable.btn_done2);
				} else {
					mIvSaveAndBack.setBackgroundResource(R.drawable.btn_done);
				}
			}

			return null;
		}
	}

	/**
	 * Sends the current alarm values under the same keys that onActivityResult reads back from the
	 * editor's result.
	 */
	private void getExpectedFinishTime() {
		Intent it = new Intent(this, MemoAlarmEditor.class);
		it.putExtra(DATA_KEY_ALARM_MODE, mTask.alarmMode);
		it.putExtra(DATA_KEY_EXPECTED_FINISH_TIME, mTask.expectedFinishTime);
		it.putExtra(DATA_KEY_ALARM_DAY_IN_WEEK, mTask.alarmDayInWeek);
		startActivityForResult(it, REQUEST_CODE_GET_EXPECTED_FINISH_TIME);
	}
}
