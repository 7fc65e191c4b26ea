/*
 * Edits one existing task, loaded from the database by the id passed in the launching intent's
 * extras. onCreate fills a working TaskInfo (mTask) and a field-by-field snapshot (mTaskOld), then
 * shows the content, the first attached image, the group title and the alarm label. The group
 * dialog (answered through MyHandler), the priority dialog, the alarm editor result and the image
 * picker result change only mTask and mCurrentImagePath. When the user taps the done icon or
 * presses back, doSaveTask compares the two copies and, only if something differs, doModifyTask
 * writes the image rows, the task row and its alarm, then broadcasts a widget refresh. The cancel
 * menu item finishes the activity without that comparison, so edits are dropped.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmEditor;
import com.tortarex.memopro.alarm.MemoAlarmManager;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.linededittext.LinedEditText;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The save icon, the group title and the priority and alarm icons all register this activity as
 * their listener, so onClick tells them apart by view identity or id.
 */
public class MemoEditorModifyTask extends Activity implements OnClickListener 
{
    MemoDatabaseHelper mMemoDatabaseHelper = null;
    private LinedEditText mContent = null;
    
    private ImageView mIvSaveAndBack = null;
    private ImageView mIvSaveAndAddNext = null;
    
    private ImageView mIvStatus = null;
    private ImageView mIvPriority = null;
    private ImageView mIvAlarm = null;
    
    private ImageView mIvAddImage = null;
    private ImageView mIvImagePreview = null;
    private ImageView mIvDeleteImage = null;
    
    private FrameLayout mLayoutPreview = null;
    
    private SharedPreferences mPreferences = null;
    
    private TextView mTvTitleForTaskType = null;
    private TextView mTvAlarmTime = null;
    
    private ListView mGroupNameList = null;
    /**
     * Group cursor opened by showSelectTaskTypeDialog. It is closed when that dialog is cancelled,
     * or in onDestroy if it is still open.
     */
    private Cursor mMemoGroups = null;
    private Handler mHandler = null;
    private boolean mShowEveryweekTask = true;
    private boolean mShowDailyTask = false;
    private int mStatusIconStyle;
    /**
     * Null means no image is attached. The path is set from the loaded record, from the picker
     * result, or cleared by the delete confirmation.
     */
    private String mCurrentImagePath = null;
    /**
     * Path of the image loaded with the task, kept unchanged so attachedImageChanged can tell
     * whether the user replaced or removed it.
     */
    private String mOldImagePath = null;
    private Dialog mTypeSelectorDialog = null;
    private Dialog mPrioritySelectorDialog = null;
    private Dialog mDeleteImageConfirmDialog = null;  
    boolean mUser24HourFormat;
    private MemoAlarmManager mMemoAlarmManager = null;
    /**
     * Category used to filter the group list. The value read from preferences in onCreate replaces
     * this default.
     */
    private long mCurrentCategoryId = 102L;
    private Utility mUtility = null;
    private int mStyleIndex;
    private MemoEditor mEditorCommon = null;
    
    public static final String TAG ="MemoEditorModifyTask";
    /**
     * Snapshot of the fields as loaded, so doSaveTask can skip writing when nothing changed.
     */
    private TaskInfo mTaskOld = null;
    private TaskInfo mTask = null;
    public final static String INTENT_EXTRA_DATA_ITEM_ID = "intent_extra_data_item_id";
    public final static String INTENT_EXTRA_DATA_ITEM_CONTENT = "intent_extra_data_item_content"; 
    
    private final static int  REQUEST_CODE_SELECT_IMAGE = 2;
    
    private final static int MENU_SELECT_TASK_TYPE = 1;
    private final static int MENU_CANCEL_MODIFY = 2;
    
    /**
     * Confirming only clears mCurrentImagePath and hides the preview. The image row is removed
     * from the database later, in doModifyTask, and only if the task is saved.
     */
    public void showDeleteImageConfirm()
    {
    	mDeleteImageConfirmDialog = new Dialog(MemoEditorModifyTask.this,R.style.CustomDialog);

		OnClickListener positive_listener = new OnClickListener() {
			public void onClick(View v) {
				mDeleteImageConfirmDialog.dismiss();
				mCurrentImagePath = null;
				mLayoutPreview.setVisibility(View.GONE);
			}
		};
		
		OnClickListener negative_listener = new OnClickListener() {
			public void onClick(View v) {
				mDeleteImageConfirmDialog.dismiss();
			}
		};
		
		mUtility.showCommonConfirmDialog(this, mDeleteImageConfirmDialog,
				R.string.str_delete_confirm, R.drawable.ic_delete_small,
				positive_listener, negative_listener);
    	
    }
    
    /**
     * Queries the groups again on each call and builds a selector whose adapter gets mHandler and
     * the code 6. The user's choice comes back as a message that MyHandler handles in its case 6,
     * not through a return value here.
     */
    public void showSelectTaskTypeDialog() {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.memo_type_selector, null);

		mGroupNameList = (ListView) contentView.findViewById(R.id.group_list);
		mMemoGroups = mMemoDatabaseHelper.getAllGroupsMoreCommon(mCurrentCategoryId,mShowDailyTask,mShowEveryweekTask);
		mGroupNameList.setAdapter(new GroupSelectorAdapter(
					mMemoDatabaseHelper,
					mTask.groupId,
					6,
					mHandler,
					MemoEditorModifyTask.this,
					R.layout.memo_listview_group_selector_layout,
					mMemoGroups,
					new String[] { "group_name" },
					new int[] { R.id.tv_group_name }
				));
		
		mGroupNameList.setDivider(null);		

		mTypeSelectorDialog = new Dialog(MemoEditorModifyTask.this,
				R.style.CustomDialog);
		mTypeSelectorDialog.setContentView(contentView);
		mTypeSelectorDialog.setCanceledOnTouchOutside(true);
		mTypeSelectorDialog.show();
		// Only a cancel (back key or a touch outside) closes the cursor here. A cursor still open
		// when the activity ends is closed in onDestroy.
		mTypeSelectorDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mMemoGroups != null) {
					mMemoGroups.close();
					mMemoGroups = null;
				}
			}
		});
	}
    
    /**
     * Returns true when exactly one path is null, or when both are set and differ by equals.
     * Examples: old "a" and current null gives true; both null gives false; "a" and "a" gives
     * false.
     */
    boolean attachedImageChanged()
    {
    	boolean ret = false; 
    	
    	if ((mOldImagePath != null) || (mCurrentImagePath != null))
    	{
    		// The third branch is reached only when both paths are non-null, so calling equals
    		// there cannot meet a null receiver.
    		if (mOldImagePath == null && mCurrentImagePath != null)
    			ret = true;
    		else if (mCurrentImagePath == null && mOldImagePath != null)
    			ret = true;
    		else if (!mCurrentImagePath.equals(mOldImagePath))
    			ret = true;
    	}
    	
    	return ret;
    }
   
    /**
     * The content is compared with the live editor text because mTask.content is only refreshed
     * inside doModifyTask. If no field and no image path differs, nothing is written and no
     * "saved" toast appears.
     */
    public void doSaveTask()
    {
    	if ((!mTaskOld.content.equals(mContent.getText()
				.toString()))
				|| (mTaskOld.memoId != mTask.memoId)
				|| (mTaskOld.priority != mTask.priority)
				|| (mTaskOld.groupId != mTask.groupId)
				|| (mTaskOld.expectedFinishTime != mTask.expectedFinishTime)
				|| (mTaskOld.alarmMode != mTask.alarmMode)
				|| (mTaskOld.alarmDayInWeek != mTask.alarmDayInWeek)
				|| (mTaskOld.imageNumber != mTask.imageNumber)
				|| attachedImageChanged())
		{
			doModifyTask();
		}
    }
    /**
     * Save hides the soft keyboard (flag 2 is InputMethodManager.HIDE_NOT_ALWAYS), saves and then
     * finishes. The priority dialog writes its choice straight into mTask and refreshes mIvStatus.
     */
    public void onClick(View v) {
		Log.d("MemoEditorModifyTask", "onClick");
		int id = v.getId();
		
		if (mIvSaveAndBack == v) {
			InputMethodManager IMEmanager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			IMEmanager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
					2); 

			doSaveTask();
			finish();
		} else if (mTvTitleForTaskType == v) {				
			showSelectTaskTypeDialog();
		} else if (id == R.id.iv_priority_in_editor) {
			mEditorCommon.showSelectPriorityDialog(MemoEditorModifyTask.this,mPrioritySelectorDialog,mTask,
					mIvStatus,mUtility,mStatusIconStyle);			
		}else if(id == R.id.iv_alarm_in_editor) {
			getExpectedFinishTime();
		}
	}

	/**
	 * The database helper and any open group cursor are released before the activity is torn down.
	 */
	@Override
	public void onDestroy() 
	{
		if (mMemoDatabaseHelper != null) 
		{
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

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.memo_editor_layout);
		
		mMemoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(this);
		mMemoAlarmManager = new MemoAlarmManager(this);
		mUtility = new Utility();
		mHandler = new MyHandler();
		
		// Both copies start with group 100 and empty content, so the title and the comparisons
		// have valid values even if the intent branch below is not taken.
		mTaskOld = new TaskInfo();
		mTaskOld.groupId = 100;
		mTaskOld.content = "";

		mTask = new TaskInfo();
		mTask.groupId = 100;
		mTask.content = "";
		
		mTvTitleForTaskType = (TextView)findViewById(R.id.tv_title_task_type);
		// The title first shows group 100. The intent branch replaces it with the loaded task's
		// group, or with the "modify" text if the task is finished.
		String currGroupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name",100);
		mTvTitleForTaskType.setText(MemoGroupNameFormator.format(currGroupName));
		
		mContent = (LinedEditText) findViewById(R.id.et_item_content);
				
		mIvSaveAndBack = (ImageView)findViewById(R.id.iv_save_and_back);
		mIvSaveAndAddNext = (ImageView)findViewById(R.id.iv_save_and_add_next);
		mIvAddImage = (ImageView) findViewById(R.id.iv_add_image);
		mIvImagePreview = (ImageView) findViewById(R.id.iv_image_preview);
		mIvDeleteImage = (ImageView) findViewById(R.id.iv_delete_image);
		mLayoutPreview = (FrameLayout) findViewById(R.id.layout_image_preview);
		mLayoutPreview.setVisibility(View.GONE);
		

		mIvDeleteImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDeleteImageConfirm();
			}
		});

		mIvAddImage.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(MemoEditorModifyTask.this, SelectPicPopupWindow.class);        
		        startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE); 
			}
		});
		
		mContent.setText("");
		// MyFilter runs before the LengthFilter. It only warns and restyles the done icon, and the
		// LengthFilter does the truncation to NOTE_CONTENT_MAX.
		mContent.setFilters(new InputFilter[] { new MyFilter(), new InputFilter.LengthFilter(MemoDatabaseHelper.NOTE_CONTENT_MAX) });
		
		mPreferences = getSharedPreferences("MemoActivity", MODE_PRIVATE);
		mUser24HourFormat = mPreferences.getBoolean("Cst.PREFS_NAME_USE_24_HOUR_FORMAT", true);
		mShowEveryweekTask = mPreferences.getBoolean("prefs_name_show_everyweek_task",true);
		mShowDailyTask = mPreferences.getBoolean("MmemoActivity.prefs_name_show_daily_task",false);
		mCurrentCategoryId = mPreferences.getLong("Cst.PREFS_NAME_CURRENT_CATEGORY", 102L);
		
		Style style = new Style();
		// A style index of 2 gives an image-based done icon, possibly in its white variant. Any
		// other index sets the btn_done background instead, both here and in MyFilter and
		// updateUI.
		mStyleIndex = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
		style.updateStyleUIForEditorActivity((LinearLayout) findViewById(R.id.layout_title_bar),
				(RelativeLayout) findViewById(R.id.layout_sub_title_bar),
				(LinearLayout) findViewById(R.id.layout_editor),
				(TextView) findViewById(R.id.tv_title_task_type),
				(ImageView) findViewById(R.id.iv_save_and_add_next),
				mPreferences);
		
		/*for theme*/
		MemoThemeHelper themeHelper = new MemoThemeHelper(mPreferences);
		MemoTheme theme = themeHelper.getTheme();
		LinearLayout editor_layout_for_theme = (LinearLayout)findViewById(R.id.editor_layout_for_theme);
		if(theme.mUseDrawableResource) {
			editor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
		} else {
			editor_layout_for_theme.setBackgroundColor(theme.mBgColor);
		}
		/* end for theme*/

		mIvSaveAndBack.setOnClickListener(this);		
		mIvSaveAndAddNext.setOnClickListener(this);

		mTvTitleForTaskType.setOnClickListener(this);	

		mIvSaveAndBack.setImageResource(R.drawable.ic_edit_done2); 
		mIvSaveAndAddNext.setVisibility(View.GONE);
		
		mIvStatus = (ImageView)findViewById(R.id.iv_status_in_editor);
		mIvAlarm = (ImageView)findViewById(R.id.iv_alarm_in_editor);
		mIvPriority = (ImageView)findViewById(R.id.iv_priority_in_editor);
		mTvAlarmTime = (TextView)findViewById(R.id.tv_alarm_time_in_editor);
		
		mEditorCommon = new MemoEditor();
		mPrioritySelectorDialog = new Dialog(MemoEditorModifyTask.this,R.style.CustomDialog);
		mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
		
		mIvAlarm.setOnClickListener(this);
		mIvPriority.setOnClickListener(this);
		
		Intent it = MemoEditorModifyTask.this.getIntent();
		if (it == null) 
		{
			Log.d(TAG, "Error intent null");
		} 
		else 
		{
			Bundle b = it.getExtras();
			// Bundle.getLong returns 0 when the key is absent, so a missing id is looked up as
			// task 0.
			long itemId = b.getLong(INTENT_EXTRA_DATA_ITEM_ID);
			Log.d(TAG, "Modify memo: " + itemId);	
			
			// mTask is replaced by the database record. The snapshot then copies each compared
			// field, and the content is copied into a new String so the snapshot does not share it
			// with mTask.
			mTask = mMemoDatabaseHelper.getTaskInfo(itemId);
			Log.d(TAG, "Modify task: " + mTask.toString());	
			
			mTaskOld.content = new String(mTask.content);
			mTaskOld.memoId = mTask.memoId;
			mTaskOld.priority = mTask.priority;
			mTaskOld.groupId = mTask.groupId;
			mTaskOld.expectedFinishTime = mTask.expectedFinishTime;
			mTaskOld.alarmDayInWeek = mTask.alarmDayInWeek;
			mTaskOld.alarmMode = mTask.alarmMode;
			mTaskOld.imageNumber = mTask.imageNumber;
					
			if (mTask.content != null) 
			{
				mContent.setText(mTask.content);
				mContent.setSelection(mContent.getText().length());
			}
			
			mIvSaveAndAddNext.setVisibility(View.GONE);			
			mLayoutPreview.setVisibility(View.GONE);
			// Only the first stored image path is used. The preview is decoded against the full
			// screen size, and the default image stays in place until the load succeeds.
			if (mTask.imageNumber > 0)
			{
				ArrayList<String> al = mMemoDatabaseHelper.getImageUriByTaskId(itemId);
				if ((al != null) && (al.size() > 0))
				{
					mOldImagePath = al.get(0);
					mCurrentImagePath = mOldImagePath;
					mIvImagePreview.setImageResource(R.drawable.default_image);
					mLayoutPreview.setVisibility(View.VISIBLE);
					
					try
			        {
						DisplayMetrics displaymetrics = new DisplayMetrics();
						Activity activity = MemoEditorModifyTask.this;
						activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
						int width = displaymetrics.widthPixels;
						int height = displaymetrics.heightPixels;						
						boolean ret = mUtility.loadSingleBitmap(mOldImagePath, mIvImagePreview,width,height);
						Log.d(TAG, "ret:" + ret);
						// When the load fails, tapping the preview frame only shows a "not found"
						// toast. When it succeeds, tapping the image opens a viewer for
						// mCurrentImagePath, read at click time so a later picker result is used.
						if (!ret)
						{
							mLayoutPreview.setOnClickListener(new OnClickListener() 
							{
								public void onClick(View v) {
									Toast.makeText(MemoEditorModifyTask.this,R.string.str_image_not_found, 0).show();
								}
							});	
						}
						else
						{
							mIvImagePreview.setOnClickListener(new OnClickListener() 
							{
						        @Override
						        public void onClick(View v) 
						        {
						            Intent intent = new Intent();
						            intent.setAction(Intent.ACTION_VIEW);      
						            intent.setDataAndType(Uri.fromFile(new File(mCurrentImagePath)), "image/*");
						            startActivity(intent);
						        }
							 });        
						}
					}catch(Exception e)
					{	
						e.printStackTrace();
					}
				}
			}
			
			// For a finished task, the group title is made unclickable and shows the "modify"
			// text, and the alarm icon is disabled. Priority and content can still be edited.
			if (mTask.isFinish)
			{
				mTvTitleForTaskType.setClickable(false);
				mTvTitleForTaskType.setBackgroundColor(0x00000000);
				mTvTitleForTaskType.setText(R.string.str_modify);
				
				mIvAlarm.setImageResource(R.drawable.ic_alarm_icon_in_editor_disabled);
				mIvAlarm.setEnabled(false);

			}
			else
			{
				String groupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name",mTask.groupId);
				mTvTitleForTaskType.setText(MemoGroupNameFormator.format(groupName));
			}	
			
			updateUI();
		}
	}	
	
	/**
	 * There are two cases by stored image count. With an image and no current path, the image rows
	 * are deleted and the count drops to 0. With no image and a current path, a new row gets the
	 * next image id from preferences and the count becomes 1.
	 */
	public void doModifyTask() {
		/*根据情况修改与对应任务关联的图片记录*/
		if (mTask.imageNumber > 0) 
		{
			if (mCurrentImagePath == null) {
				mMemoDatabaseHelper.deleteImageByTaskId(mTask.memoId);
				mTask.imageNumber = 0;
			} else {
				if (mCurrentImagePath != mOldImagePath) {
					mMemoDatabaseHelper.updateTaskImage(mTask.memoId,mCurrentImagePath);
				}
			}
		} else /* mTask.imageNumber == 0 */{
			if (mCurrentImagePath != null) {
				mMemoDatabaseHelper.addNewImage(mUtility
						.getNextImageId(mPreferences), mTask.memoId,
						mCurrentImagePath);
				mTask.imageNumber = 1;
			}
		}

		// The editor text is copied into mTask only now, just before the row is written, so the
		// stored content matches what is on screen.
		mTask.content = mContent.getText().toString();
		mMemoDatabaseHelper.modifyTask(mTask);
		Log.d(TAG, "After modify: " + mTask.toString());

		// Mode 2 schedules a daily alarm and mode 1 a single alarm at expectedFinishTime. Mode 0
		// and any other value schedule nothing here.
		if (mTask.alarmMode == 2) {
			mMemoAlarmManager.setDailyAlarm(mTask.memoId, mTask.expectedFinishTime);
		} else if (mTask.alarmMode == 1) {
			mMemoAlarmManager.setAlarm(mTask.memoId, mTask.expectedFinishTime);
		}

		Toast.makeText(MemoEditorModifyTask.this,
				                   getString(R.string.str_item_saved), 0).show();
		// Tells the home-screen widget that task text changed, so it can redraw.
		Intent it=new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
    	sendBroadcast(it);
	}
	
	/**
	 * The save runs before super handles the key, and for the back key the default handling then
	 * finishes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "key back down.");
			doSaveTask();
		} 

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);

		// Item ids match the MENU_ constants that onOptionsItemSelected switches on.
		menu.add(0, MENU_SELECT_TASK_TYPE, 0, R.string.str_select_task_type)
				.setIcon(R.drawable.ic_select_task_type);
		
		menu.add(0, MENU_CANCEL_MODIFY, 0, R.string.str_cancel_modify)
		.setIcon(R.drawable.ic_cancel_modify);
		
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);		

		switch (item.getItemId()) {
		case MENU_SELECT_TASK_TYPE:
			showSelectTaskTypeDialog();
			break;
		
		// Finishing directly skips doSaveTask, so unsaved edits and image changes are discarded.
		case MENU_CANCEL_MODIFY:		
			finish();
			break;
		default:
			break;
		}	

		return true;
	}

	
	class MyFilter implements InputFilter {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			if (source.length() > 0) {
				// Warns when the result would pass NOTE_CONTENT_MAX characters; the LengthFilter placed after
				// this one does the actual truncation. The filter always returns null, so it never
				// alters input.
				if ((dest.toString().length() + (end - start) - (dstart - dend)) > MemoDatabaseHelper.NOTE_CONTENT_MAX) {
					Toast.makeText(MemoEditorModifyTask.this, getString(R.string.str_text_number_limit), 0).show();
				}
			}
			
			// Any non-empty input, or existing text longer than one character, restores the "done"
			// look of the save icon, using the same style rules as updateUI.
			if (dest.length() > 1 || source.length() != 0) {
				if (mStyleIndex == 2) {
					mIvSaveAndBack.setImageResource(R.drawable.ic_edit_done2);
					int tbc = mPreferences.getInt(
							"Style.PREFS_NAME_TBC",
							3);
					if (tbc == 1) {
						mIvSaveAndBack
								.setImageResource(R.drawable.ic_edit_done2_for_tbc_white);
					}
				} else {
					mIvSaveAndBack
							.setBackgroundResource(R.drawable.btn_done);
				}
			}

			return null;
		}
	}

	/**
	 * Receives the group chosen in the selector dialog. arg1 equal to 6 matches the code given to
	 * GroupSelectorAdapter, and any other message goes to the default handler.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 6:
				Log.d(TAG, "tv on click");
				long groupId = msg.getData().getLong(
						"Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_ID");
				String groupName = msg.getData().getString(
						"Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_NAME");

				// Text cannot move into a handwriting group. The toast is shown and the dialog
				// stays open so another group can be picked.
				if (mMemoDatabaseHelper.isHandwriteGroup(groupId)) {
					Toast.makeText(
							MemoEditorModifyTask.this,
							R.string.str_cannot_add_text_into_handwrite_group,
							1).show();
				} else {
					// Changing groupId is enough for doSaveTask to detect a change on the next
					// save.
					mTask.groupId = groupId;
					mTvTitleForTaskType.setText(MemoGroupNameFormator
							.format(groupName));
					if (mTypeSelectorDialog.isShowing()) {
						mTypeSelectorDialog.dismiss();
					}
				}

				break;

			default:
				super.handleMessage(msg);
				break;
			}
			
		}
	}
		
	/**
	 * Alarm mode 0 clears the label. Mode 1 uses the one-shot format, and every other mode uses
	 * the repeat format, in 12- or 24-hour form as the preference says. The done icon and the
	 * status icon are then refreshed from the current style and mTask.
	 */
	void updateUI()
	{
		if (mTask.alarmMode == 0)
		{
			mTvAlarmTime.setText("");
		}
		else
		{
			String format = "";
			
			if (mTask.alarmMode == 1)
			{
				if (mUser24HourFormat) {
					format = getResources().getString(R.string.format);
				} else {
					format = getResources().getString(R.string.format_12hour);
				}
			}
			else
			{
				if (mUser24HourFormat)
				{
					format = getResources().getString(R.string.format_alarm_repeat);
				}
				else
				{
					format = getResources().getString(R.string.format_alarm_repeat_12hour);
				}
			}
			
			
			String formatFinishTime = mUtility.formatTime(format,mTask.expectedFinishTime);
		    mTvAlarmTime.setText(formatFinishTime);
		}
		
		if (mStyleIndex == 2) 
		{
			mIvSaveAndBack.setImageResource(R.drawable.ic_edit_done2); 
			
			// The preference value 1 swaps in the white variant of the done icon. The default 3
			// keeps the normal one.
			int tbc = mPreferences.getInt("Style.PREFS_NAME_TBC",3);
			if (tbc == 1) 
			{
				mIvSaveAndBack.setImageResource(R.drawable.ic_edit_done2_for_tbc_white);
			}
		} else {
			mIvSaveAndBack.setBackgroundResource(R.drawable.btn_done);
		}
		
		mEditorCommon.updateStatusIcon(mTask, mIvStatus, mUtility, mStatusIconStyle);			
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult");

		// This request is the alarm editor started by getExpectedFinishTime; missing extras fall back
		// to -1.
		if (requestCode == MemoEditorAddNewTask.REQUEST_CODE_GET_EXPECTED_FINISH_TIME && data != null) {
			mTask.alarmMode = data.getIntExtra("com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_MODE",-1);
			mTask.expectedFinishTime = data.getLongExtra("com.tortarex.memopro.MemoEditor.EXPECTED_FINISH_TIME", -1);
			mTask.alarmDayInWeek = data.getIntExtra("com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK", -1);
			
			// Refreshes the alarm label so the chosen time shows before saving. The new values are
			// written only by doModifyTask.
			updateUI();			
		} else if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
			Log.d(TAG, "REQUEST_CODE_SELECT_IMAGE");
			// The returned path becomes mCurrentImagePath, which attachedImageChanged then reports
			// as a change against mOldImagePath.
			mCurrentImagePath = mEditorCommon.showPreviewImage(this, data, mUtility, mIvImagePreview, mLayoutPreview);
		}
    }
	
	/**
	 * Passes the task's current alarm mode, time and weekday so the alarm editor opens with them.
	 * The result comes back in onActivityResult under the request code shared with
	 * MemoEditorAddNewTask.
	 */
	private void getExpectedFinishTime() {
		Intent it = new Intent(MemoEditorModifyTask.this,
				MemoAlarmEditor.class);
		it.putExtra("com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_MODE", mTask.alarmMode);
		it.putExtra("com.tortarex.memopro.MemoEditor.EXPECTED_FINISH_TIME",
				mTask.expectedFinishTime);
		it.putExtra("com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK",
				mTask.alarmDayInWeek);
		startActivityForResult(it, MemoEditorAddNewTask.REQUEST_CODE_GET_EXPECTED_FINISH_TIME);		
	}
}
