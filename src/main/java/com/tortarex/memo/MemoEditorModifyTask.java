/*
 * Edits one existing memo task chosen by the id in the launching intent: onCreate loads the task
 * from MemoDatabaseHelper into a working TaskInfo (mTask) and copies its fields into a snapshot
 * (mTaskOld). The user changes text, group, priority, alarm and one attached image. Group choice
 * comes back as a Handler message, alarm settings through onActivityResult request 1, and the
 * image through request 2. The save button and the back key call doSaveTask, which compares mTask
 * with the snapshot and only then runs doModifyTask to write the task, sync image rows, schedule
 * the alarm and broadcast a widget refresh.
 */
package com.tortarex.memo;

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

import com.google.ads.AdView;
import com.tortarex.memo.alarm.MemoAlarmEditor;
import com.tortarex.memo.alarm.MemoAlarmManager;
import com.tortarex.memo.common.Style;
import com.tortarex.memo.linededittext.LinedEditText;
import com.tortarex.memo.theme.MemoTheme;
import com.tortarex.memo.theme.MemoThemeHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity that changes a single saved task; the menu can also leave without saving.
 */
public class MemoEditorModifyTask extends Activity implements OnClickListener {

    public static final String TAG = "MemoEditorModifyTask";
    public static final String INTENT_EXTRA_DATA_ITEM_ID = "intent_extra_data_item_id";
    public static final String INTENT_EXTRA_DATA_ITEM_CONTENT = "intent_extra_data_item_content";
    private static final int MENU_SELECT_TASK_TYPE = Menu.FIRST;
    private static final int MENU_CANCEL_MODIFY = Menu.FIRST + 1;
    private FrameLayout mLayoutPreview;
    private ImageView mIvAddImage;
    private ImageView mIvImagePreview;
    private ImageView mIvDeleteImage;
    /**
     * Request code for SelectPicPopupWindow; onActivityResult uses it to tell the image result
     * apart from the alarm editor result, which uses 1.
     */
    private static final int REQUEST_CODE_SELECT_IMAGE=2;
    private Dialog mDeleteImageConfirmDialog;
    
    
    private LinedEditText mContent;
    private ImageView mIvHideAds;

    private ImageView mIvSaveAndAddNext;
    private ImageView mIvSaveAndBack;

    private TextView mTvTitleForTaskType;

    private ListView mGroupNameList;

    /**
     * Obtained in onCreate and closed in onDestroy; every read and write in this screen goes
     * through it.
     */
    MemoDatabaseHelper mMemoDatabaseHelper = null;
    /**
     * Cursor behind the group selector list; it is closed and nulled on dialog cancel and in
     * onDestroy, so each is a no-op once the other has run.
     */
    private Cursor mMemoGroups = null;
    private Handler mHandler;
    private SharedPreferences mPreferences;
    /**
     * Both flags are read from preferences in onCreate and passed to getAllGroupsMoreCommon to
     * choose which groups the selector lists.
     */
    private boolean mShowEveyweekTask = true;
    private boolean mShowDailyTask = false;

    /**
     * Path of the image attached at this moment; null means no image, and it becomes null when the
     * user confirms deletion.
     */
    private String mCurrentImagePath=null;
    /**
     * Image path as loaded from the database; attachedImageChanged compares it with
     * mCurrentImagePath to detect add, remove or replace.
     */
    private String mOldImagePath=null;
    private Utility mUtility;

    boolean mIsAdViewShowing = false;

    private ImageView mIvStatus;
    private ImageView mIvAlarm;
    private ImageView mIvPriority;
    private TextView mTvAlarmTime;
    private Dialog mTypeSelectorDialog = null;
    private Dialog mPrioritySelectorDialog = null;

    /**
     * Snapshot of the loaded task's fields; doSaveTask compares mTask against it so that an
     * unchanged task is never rewritten.
     */
    private TaskInfo mTaskOld;
    private TaskInfo mTask;
    private MemoEditor mEditorCommon;
    private MemoAlarmManager mMemoAlarmManager = null;
    private int mStyleIndex;
    private int mStatusIconStyle;

    private AdView mAdView;

    /**
     * Category used to filter the group selector; replaced in onCreate by the stored preference,
     * which defaults to the same 102.
     */
    private long mCurrentCategoryId = 102L;
    
    // Asks for confirmation before removing the attached image.
    public void showDeleteImageConfirm(){
		mDeleteImageConfirmDialog = new Dialog(this,
		        R.style.CustomDialog);
		View.OnClickListener positive_listener = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	mDeleteImageConfirmDialog.dismiss();
		    	// Clearing the path only marks the image as removed; the database rows are deleted
		    	// later, when doModifyTask runs on save.
		    	mCurrentImagePath=null;
		    	mLayoutPreview.setVisibility(View.GONE);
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
     * Shows the group picker dialog over a fresh cursor of groups. The adapter gets the current
     * group id, the code 6 and mHandler, so a pick reaches MyHandler as a message with arg1 6.
     */
    public void showSelectTaskTypeDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.memo_type_selector, null);

        mGroupNameList = (ListView) view.findViewById(R.id.group_list);
        // The cursor is reopened each time the dialog opens, filtered by category and the
        // daily/weekly flags read in onCreate.
        mMemoGroups = mMemoDatabaseHelper.getAllGroupsMoreCommon(
                mCurrentCategoryId, mShowDailyTask, mShowEveyweekTask);
        mGroupNameList
                .setAdapter(new GroupSelectorAdapter(
                        mMemoDatabaseHelper,
                        mTask.groupId,
                        6,
                        mHandler, this,
                        R.layout.memo_listview_group_selector_layout,
                        mMemoGroups, new String[] { "group_name" },
                        new int[] { R.id.tv_group_name }));
        mGroupNameList.setDivider(null);
        mTypeSelectorDialog = new Dialog(this, R.style.CustomDialog);
        mTypeSelectorDialog.setContentView(view);
        mTypeSelectorDialog.setCanceledOnTouchOutside(true);
        mTypeSelectorDialog.show();
        // Only cancel (back key or touch outside) closes the cursor here; after a normal pick the
        // cursor stays open until onDestroy or the next cancel.
        mTypeSelectorDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (mMemoGroups != null) {
                    mMemoGroups.close();
                    mMemoGroups = null;
                }
                return;
            }
        });
    }

	/**
	 * Reports whether the attachment differs from the loaded one. Example: old "a.jpg" with
	 * current null is a removal and returns true; both "a.jpg" compare equal and return false.
	 */
	boolean attachedImageChanged() {
		boolean z=false;
		if (mOldImagePath == null && mCurrentImagePath == null) {
		//both paths null: no image before or now.
		} else if (mOldImagePath == null && mCurrentImagePath != null) {
	    //old path is null, current path is not, means add new image.
		//flag as changed.
			z=true;			
		} else if (mCurrentImagePath == null && mOldImagePath != null) {
		//old path is not null, but current image path is null, means delete image.
		//flag as changed.
			z=true;
		} else if(!mCurrentImagePath.equals(mOldImagePath)){
	    //current image path differs from old image path, means another image was selected.
		//flag as changed.
			z=true;
	    }
		return z;
	}
	
	
    /**
     * Saves only when the editor text or a tracked field differs from the snapshot, so backing out
     * of an untouched memo writes nothing and shows no toast.
     */
    public void doSaveTask() {
        // Content is taken live from the edit box, because mTask.content is only refreshed inside
        // doModifyTask.
        if (!mTaskOld.content.equals(mContent.getText().toString())
                || mTaskOld.memoId != mTask.memoId
                || mTaskOld.priority != mTask.priority
                || mTaskOld.groupId != mTask.groupId
                || mTaskOld.expectedFinishTime != mTask.expectedFinishTime
                || mTaskOld.alarmMode != mTask.alarmMode
                || mTaskOld.alarmDayInWeek != mTask.alarmDayInWeek
                || mTaskOld.imageNumber != mTask.imageNumber
                || attachedImageChanged()
                ) {
            doModifyTask();
        }
    }


    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        int id = v.getId();
        // Save-and-back button: hides the keyboard, saves if anything changed, then closes the
        // screen.
        if (mIvSaveAndBack == v) {
    		InputMethodManager IMEmanager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
          //close the software keyboard.
    		IMEmanager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            doSaveTask();
            finish();
        } else if (mTvTitleForTaskType == v) {
            showSelectTaskTypeDialog();
        } else if (id == R.id.iv_priority_in_editor) {
			// The priority dialog updates mTask and the status icon directly; the change is stored
			// only when the task is saved.
			mEditorCommon.showSelectPriorityDialog(this, mPrioritySelectorDialog,
                    mTask, mIvStatus, mUtility, mStatusIconStyle);
        } else if (id == R.id.iv_alarm_in_editor) {
            getExpectedFinishTime();
        } else if(id == R.id.iv_hide_ads){
        	// Hides the ad banner and its hide button for this screen only; nothing is written to
        	// preferences.
        	mAdView.setVisibility(View.GONE);
        	mIvHideAds.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the helper obtained from getDatabaseHelper, then any group cursor the selector
        // dialog left open.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_editor_layout);
        // The helper must exist before anything else, because the group title lookup just below
        // queries it.
        mMemoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(this);
        mMemoAlarmManager = new MemoAlarmManager(this);

        mUtility = new Utility();
        mHandler = new MyHandler();

        mTaskOld = new TaskInfo();
        // Both TaskInfo objects start in group 100 with empty text, so the screen has usable
        // values before the stored task replaces them.
        mTaskOld.groupId = 100L;
        mTaskOld.content = new String("");
        
        mTask = new TaskInfo();
        mTask.groupId = 100L;
        mTask.content = new String("");

        mTvTitleForTaskType = (TextView) findViewById(R.id.tv_title_task_type);

        String currGroupName = mMemoDatabaseHelper.getGroupName(
                "memo_group_table_name", 100L);
        // The title first shows group 100; it is replaced below by the loaded task's group, or by
        // a fixed label for a finished task.
        mTvTitleForTaskType.setText(MemoGroupNameFormator.format(currGroupName));

        mContent = (LinedEditText) findViewById(R.id.et_item_content);
        mIvSaveAndBack = (ImageView) findViewById(R.id.iv_save_and_back);
        mIvSaveAndAddNext = (ImageView) findViewById(R.id.iv_save_and_add_next);
        
        // image attachment controls
        mIvAddImage=(ImageView)findViewById(R.id.iv_add_image);
        mIvImagePreview=(ImageView)findViewById(R.id.iv_image_preview);
        mIvDeleteImage=(ImageView)findViewById(R.id.iv_delete_image);
        mLayoutPreview=(FrameLayout)findViewById(R.id.layout_image_preview);
    	mLayoutPreview.setVisibility(View.GONE);
        mIvDeleteImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDeleteImageConfirm();
			}});
 
        mIvAddImage.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v){
        	   Intent it = new Intent(MemoEditorModifyTask.this, SelectPicPopupWindow.class);
        	   startActivityForResult(it,REQUEST_CODE_SELECT_IMAGE);
    		}});  

        mContent.setText("");
        // MyFilter never rejects text (it returns null); the 10000-character cap comes from the
        // LengthFilter placed alongside it.
        mContent.setFilters(new InputFilter[] { new MyFilter(),
								new InputFilter.LengthFilter(10000) });
        
        mPreferences = getSharedPreferences("MemoActivity",
                Activity.MODE_PRIVATE);
        mShowEveyweekTask = mPreferences.getBoolean("prefs_name_show_everyweek_task", true);
        mShowDailyTask = mPreferences.getBoolean("MmemoActivity.prefs_name_show_daily_task", false);
		mCurrentCategoryId = mPreferences.getLong("Cst.PREFS_NAME_CURRENT_CATEGORY", 102L);
        

        Style style = new Style();
        // Style index 2 makes MyFilter switch the done button to its second drawable; any other
        // value keeps btn_done.
        mStyleIndex = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
        style.updateStyleUIForEditorActivity(
                (LinearLayout) findViewById(R.id.layout_title_bar),
                (RelativeLayout) findViewById(R.id.layout_sub_title_bar),
                (LinearLayout) findViewById(R.id.layout_editor),
                (TextView) findViewById(R.id.tv_title_task_type),
                (ImageView) findViewById(R.id.iv_save_and_add_next),
                mPreferences);
        
        MemoTheme theme = new MemoThemeHelper(mPreferences).getTheme();
        LinearLayout editor_layout_for_theme = (LinearLayout) findViewById(R.id.editor_layout_for_theme);
        // A theme supplies either a drawable resource or a plain colour for the editor background,
        // chosen by mUseDrawableResource.
        if(theme.mUseDrawableResource) {
            editor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
        } else {
        	editor_layout_for_theme.setBackgroundColor(theme.mBgColor);
        }
        
        
        mIvSaveAndBack.setOnClickListener(this);
        mIvSaveAndAddNext.setOnClickListener(this);
        mTvTitleForTaskType.setOnClickListener(this);
        mIvSaveAndBack.setBackgroundResource(R.drawable.btn_done);
        // The add-next button is hidden here and again after loading, so this screen only offers
        // save-and-back.
        mIvSaveAndAddNext.setVisibility(View.GONE);

        mIvStatus = (ImageView) findViewById(R.id.iv_status_in_editor);
        mIvAlarm = (ImageView) findViewById(R.id.iv_alarm_in_editor);
        mIvPriority = (ImageView) findViewById(R.id.iv_priority_in_editor);
        mTvAlarmTime = (TextView) findViewById(R.id.tv_alarm_time_in_editor);
        mEditorCommon = new MemoEditor();
        // One priority dialog object is created here and reused for every priority pick.
        mPrioritySelectorDialog = new Dialog(this, R.style.CustomDialog);
        mStatusIconStyle = mPreferences.getInt(
                "Cst.PREFS_NAME_STATUS_ICON_STYLE",
                2);

        mIvHideAds = (ImageView)findViewById(R.id.iv_hide_ads);
        mAdView = (AdView)findViewById(R.id.adView);
        mIvHideAds.setOnClickListener(this);
        mIvHideAds.setVisibility(View.GONE);
        
        // Polls until the ad is ready, then shows the hide-ads button; gives up after 50 tries.
        Thread t = new Thread(){
            @Override
            public void run(){
            	int count = 50;
                while(true){
                	// The post-decrement tests before lowering, so isReady is checked at most 50
                	// times with 2-second sleeps between, about 100 seconds before giving up
                	// quietly.
                	if((count--) <= 0) {
                		return;
                	}
                	if(mAdView.isReady()) {
                		break;
                	}
                	try {
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	Log.d(TAG, "sleep...");
                }
                // mHandler was created on the UI thread in onCreate, so posting through it lets
                // the background thread change the view safely.
                mHandler.post(new Runnable(){
                	public void run(){
                    	Log.d(TAG, "Ads received and is displaying.");
                    	mIvHideAds.setVisibility(View.VISIBLE);
                	}
                });
            }};

            // When ads are off, the polling thread is never started and both the banner and its
            // hide button stay gone.
            boolean showAds = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
            if(showAds){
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
            // The id comes from INTENT_EXTRA_DATA_ITEM_ID; the whole task record, mTask included,
            // is replaced by the row loaded for it.
            long memoId = it.getExtras().getLong(INTENT_EXTRA_DATA_ITEM_ID);

            Log.d(TAG, "Modify memo: " + memoId);
            mTask = mMemoDatabaseHelper.getTaskInfo(memoId);
            Log.d(TAG, "Modify task: " + mTask.toString());
            // Copies each compared field into the snapshot; doSaveTask later compares mTask
            // against these values.
            mTaskOld.content = new String(mTask.content);
            mTaskOld.memoId = mTask.memoId;
            mTaskOld.priority = mTask.priority;
            mTaskOld.groupId = mTask.groupId;
            mTaskOld.expectedFinishTime = mTask.expectedFinishTime;
            mTaskOld.alarmDayInWeek = mTask.alarmDayInWeek;
            mTaskOld.alarmMode = mTask.alarmMode;
            
            if (mTask.content != null) {
                mContent.setText(mTask.content);
                // Places the cursor after the last character so typing continues the existing
                // text.
                mContent.setSelection(mContent.getText().length());
            }
            mIvSaveAndAddNext.setVisibility(View.GONE);

        // display the image preview
        	mLayoutPreview.setVisibility(View.GONE);
        	if(mTask.imageNumber>0){//has image.
        		ArrayList<String> al=mMemoDatabaseHelper.getImageUriByTaskId(memoId);
           	    if(al!=null&&al.size()>0){//get the image uri info from db.
           	    	// Only the first stored URI is used, and the current path starts equal to it,
           	    	// so the attachment counts as unchanged until the user acts.
           	    	mOldImagePath=al.get(0);
           	    	mCurrentImagePath=mOldImagePath;
        			// A placeholder is set first, so the preview still shows something if the
        			// bitmap cannot be loaded.
        			mIvImagePreview.setImageResource(R.drawable.default_image);
        			mLayoutPreview.setVisibility(View.VISIBLE);
        			try{
        				DisplayMetrics displaymetrics = new DisplayMetrics();
        				  getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        		        int screenWidth = displaymetrics.widthPixels;
        		        int screenHeight = displaymetrics.heightPixels;

              	        // Scales the bitmap against the screen size in pixels. A false result
              	        // means the file could not be shown, so tapping the preview shows a
              	        // not-found toast instead of opening a viewer.
              	        boolean ret=mUtility.loadSingleBitmap(mOldImagePath, mIvImagePreview,screenWidth, screenHeight);
              	    Log.d(TAG, "ret:"+ret);
              	        if(false==ret) {
    	        			mLayoutPreview.setOnClickListener(new OnClickListener(){
    	        			@Override
	        				public void onClick(View v){
	        					Toast.makeText(MemoEditorModifyTask.this, R.string.str_image_not_found, Toast.LENGTH_SHORT).show();;		
	        				}});  			        		
        		        } else {
    	    	       mIvImagePreview.setOnClickListener(new OnClickListener(){
	        			@Override
	        				public void onClick(View v){
        			             Intent intent = new Intent();        
        			             intent.setAction(android.content.Intent.ACTION_VIEW);   
        			             // Reads mCurrentImagePath when tapped, so it opens whatever image
        			             // is attached at that moment, through any app that handles
        			             // ACTION_VIEW for image types.
        			             File file = new File(mCurrentImagePath);      
        			             intent.setDataAndType(Uri.fromFile(file), "image/*");        
        			             startActivity(intent);
	        				}});       				    		
        		        }
           		    }catch(Exception e) {
                  	    e.printStackTrace();
        			}           	    
        		}
        	}
        	

            // A finished task cannot change group or alarm; the title is made inert, shows a fixed
            // modify label, and the alarm button is greyed out and disabled.
            if (mTask.isFinish) {
                mTvTitleForTaskType.setClickable(false);
                mTvTitleForTaskType.setBackgroundColor(0);
                mTvTitleForTaskType.setText(R.string.str_modify);
                mIvAlarm.setImageResource(R.drawable.ic_alarm_icon_in_editor_disabled);
                mIvAlarm.setEnabled(false);
            } else {
                String groupName = mMemoDatabaseHelper.getGroupName(
                        "memo_group_table_name", mTask.groupId);
                mTvTitleForTaskType
                        .setText(MemoGroupNameFormator.format(groupName));
            }

            // Fills in the alarm text and status icon from the loaded task.
            updateUI();
        }
    }

    /**
     * Writes the edited task. It first syncs the attachment rows: a removed image deletes them and
     * sets imageNumber to 0, an image added to a task without one stores it under the next id from
     * preferences and sets imageNumber to 1, and a differing path relinks the existing row.
     */
    public void doModifyTask() {

        if (mTask.imageNumber > 0) {
            if (mCurrentImagePath == null) { 
            //need to delete image from db(image_table and attached_table)
            	mMemoDatabaseHelper.deleteImageByTaskId(mTask.memoId);
                mTask.imageNumber=0;
            } else if(mCurrentImagePath!=mOldImagePath){
            //link the task to the newly selected image.
            	mMemoDatabaseHelper.updateTaskImage(mTask.memoId, mCurrentImagePath);
            }
        } else if (mCurrentImagePath != null) {
        	mMemoDatabaseHelper.addNewImage(mUtility.getNextImageId(mPreferences),mTask.memoId,mCurrentImagePath);
            mTask.imageNumber=1;
        }

        // The editor text is copied into mTask only now, just before the row is written.
        mTask.content = mContent.getText().toString();
        mMemoDatabaseHelper.modifyTask(mTask);
        Log.d(TAG, "After modify: " + mTask.toString());
        // alarmMode 2 schedules a repeating daily alarm and 1 a single alarm, both at
        // expectedFinishTime; 0 schedules nothing here.
        if (mTask.alarmMode == 2) {
            mMemoAlarmManager.setDailyAlarm(mTask.memoId,
                    mTask.expectedFinishTime);
        } else if(mTask.alarmMode == 1){
            mMemoAlarmManager.setAlarm(mTask.memoId,
                    mTask.expectedFinishTime);
        }
        Toast.makeText(this, this.getString(R.string.str_item_saved),
                Toast.LENGTH_SHORT).show();
        // Broadcast so home-screen widgets can redraw with the new text.
        Intent it = new Intent(
                "com.tortarex.memo.widget.WidgetCommon.text_change");
        sendBroadcast(it);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves any changes before the default handling closes the activity, so leaving this
        // way keeps edits, unlike the cancel menu item.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "key back down.");
            doSaveTask();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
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
        case MENU_SELECT_TASK_TYPE: {
            showSelectTaskTypeDialog();
        }
            break;
        // Cancel calls finish without doSaveTask, so all edits made on this screen are thrown
        // away.
        case MENU_CANCEL_MODIFY: {
            finish();
        }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Receives selections from GroupSelectorAdapter on the UI thread. arg1 6 matches the code
     * passed to the adapter in showSelectTaskTypeDialog.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case 6: {

                Log.d(TAG, "tv on click");
                long groupId = msg
                        .getData()
                        .getLong(
                                "Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_ID");
                String groupName = msg
                        .getData()
                        .getString(
                                "Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_NAME");
                // Only mTask changes here; the new group reaches the database on save, since
                // doSaveTask compares groupId with the snapshot.
                mTask.groupId = groupId;
                mTvTitleForTaskType.setText(MemoGroupNameFormator
                        .format(groupName));
                // Dismissing, unlike cancelling, does not fire the cancel listener, so the group
                // cursor is left for onDestroy to close.
                if (mTypeSelectorDialog.isShowing()) {
                    mTypeSelectorDialog.dismiss();
                }
            }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Rebuilds the alarm label and status icon from mTask; call it after any change to alarm
     * fields.
     */
    void updateUI() {
        if (mTask.alarmMode==0) {
            mTvAlarmTime.setText("");
        } else {
            String format;
            // Mode 1 uses the one-time format string; every other non-zero mode, including 2 for
            // daily, uses the repeat format.
            if(mTask.alarmMode==1) {
                format = this.getResources().getString(R.string.format);
            }  else {
                format =  this.getResources().getString(R.string.format_alarm_repeat);
            }
            String formatFinishTime = mUtility.formatTime(format,
                    mTask.expectedFinishTime);
            mTvAlarmTime.setText(formatFinishTime);
        }

        mEditorCommon.updateStatusIcon(mTask, mIvStatus, mUtility, mStatusIconStyle);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	Log.d(TAG, "onActivityResult");
        // Alarm editor result: a missing extra becomes -1, so a result without a field would store
        // -1 in mTask.
        if( requestCode == 1 &&  data != null ) {
            mTask.alarmMode = data.getIntExtra("com.tortarex.memo.MemoEditor.DATA_KEY_ALARM_MODE", -1);
            mTask.expectedFinishTime = data.getLongExtra("com.tortarex.memo.MemoEditor.EXPECTED_FINISH_TIME", -1);
            mTask.alarmDayInWeek = data.getIntExtra("com.tortarex.memo.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK", -1);
            updateUI();
        }else if(requestCode == REQUEST_CODE_SELECT_IMAGE){
        	Log.d(TAG, "REQUEST_CODE_SELECT_IMAGE");
        	// The preview helper receives the returned intent and yields the new path, which
        	// replaces mCurrentImagePath and is compared with the old path on save.
        	mCurrentImagePath=mEditorCommon.showPreviewImage(this,data,mUtility,mIvImagePreview,mLayoutPreview);
        }
    }
    
    /**
     * Opens MemoAlarmEditor with the task's current alarm values under the same keys
     * onActivityResult reads back, using request code 1.
     */
    private void getExpectedFinishTime() {
        Intent it = new Intent(this, MemoAlarmEditor.class);
        it.putExtra("com.tortarex.memo.MemoEditor.DATA_KEY_ALARM_MODE", mTask.alarmMode);
        it.putExtra("com.tortarex.memo.MemoEditor.EXPECTED_FINISH_TIME", mTask.expectedFinishTime);
        it.putExtra("com.tortarex.memo.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK", mTask.alarmDayInWeek);
        startActivityForResult(it, 1);
    }

    /**
     * Runs on every edit: it shows a toast once the text would pass 10000 characters and switches
     * the done button to the style's drawable, but never changes the text.
     */
    class MyFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            if (source.length() > 0
                    && (dest.toString().length() + (end - start) - (dstart - dend)) > 10000) {
                Toast.makeText(MemoEditorModifyTask.this,
                        MemoEditorModifyTask.this
                                .getString(R.string.str_text_number_limit),
                        Toast.LENGTH_SHORT).show();
            }

            // Switches the done button drawable when text is typed or when existing text longer
            // than one character is edited; index 2 picks the alternate style.
            if (dest.length() > 1 || source.length() != 0) {
                if (mStyleIndex == 2) {
                    mIvSaveAndBack.setBackgroundResource(R.drawable.btn_done2);
                } else {
                    mIvSaveAndBack.setBackgroundResource(R.drawable.btn_done);
                }
            }
            return null;
        }
    }
}
