package com.tortarex.memopro;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.fingerpainthelper.MyView;
import com.tortarex.memo.R;
import com.tortarex.memopro.CategoryModifyAdapter.CategoryModification;
import com.tortarex.memopro.CategoryModifyAdapter.CategoryOperationEnum;
import com.tortarex.memopro.upgrade_key_helper.ProJudger;
import java.util.ArrayList;

public class MemoActivity extends TabActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		ColorPickerDialog.OnColorChangedListener {
	
	enum GroupOperation {
		ADD_GROUP,
		RENAME_GROUP
	}

	Dialog mSetPenWidthDialog;
	TextView mIvSetEraserSize;
	int mEraserWidth = 15;
	int mStatus = 1;
	MyView mHWView;
	MyView mHWViewForTab;
	
	private EditText mEtTaskInputbox;
	
	
	private SharedPreferences mPreferences;
	private Utility mUtility;
	
	// Dialog and cursor to config group
	private Dialog mAddRenameGroupDialog;
	private Cursor mCurrentGroupCursor;
	private ExpandableListView mCurrentListView;
	
	private ListView mCategoryNameList;
	private Cursor mCursorForCategoryNameList;
	private Dialog mAddRenameCategoryDialog;
	
	private ListView mGroupNameList;
	private Cursor mCursorForGroupNameList;
	private Dialog mGroupRenameDialog;


	// Helper for accessing task database.
	MemoDatabaseHelper mMemoDatabaseHelper = null;
	
	private Dialog mGroupModifyDialog = null;
	/**
	 * The current group and category ids start at 100 until something else selects them.
	 */
	private long mCurrentGroupId = 100L;
	
	private Dialog mCategoryModifyDialog = null;
	private long mCurrentCategoryId = 100L;
	
	private InputMethodManager mIMEmanager = null;

	
	public void showSetEraserWidthDialog(){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_eraser_width, null);
		mSetPenWidthDialog = new Dialog(this, R.style.CustomDialog);
    	
    	// idArray and widthArray are parallel. Entry i of one pairs with entry i of the other, so
    	// both need the same length and order.
    	int[] idArray = {R.id.rl_set_with_8,R.id.rl_set_with_16,
    			R.id.rl_set_with_24,R.id.rl_set_with_28,
    			R.id.rl_set_with_35,R.id.rl_set_with_45,
    			R.id.rl_set_with_60,R.id.rl_set_with_100,R.id.rl_set_with_300};
    	int[] widthArray = {8,16,24,28,35,45,60,100,300};

    	for (int i=0;i<idArray.length;i++){
    		RelativeLayout rl = (RelativeLayout) view.findViewById(idArray[i]);
    		// A per-iteration final copy lets each row's listener keep its own width, for example
    		// 8 for the first row and 300 for the last.
    		final int width = widthArray[i];
    		rl.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mEraserWidth = width;
		    		SharedPreferences.Editor editor = mPreferences.edit();
					// The chosen width is saved under this literal key so it survives restarts.
					editor.putInt("Cst.PREFS_NAME_ERASER_WIDTH", width);
					editor.commit();
					mIvSetEraserSize.setText(""+mEraserWidth);
					mHWView.setEraserWidth(width);
					mHWViewForTab.setEraserWidth(width);
					
					mSetPenWidthDialog.dismiss();
					// Changing the width reapplies the active tool. An mStatus of 1 means pen, and
					// any other value means eraser, on both drawing views.
					if(mStatus ==1){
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
		    // The caret goes to the end of the prefilled name. For a 5-character name the
		    // selection is 5.
		    et_inputbox.setSelection(et_inputbox.getText().length());
		}
		
		btn_positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String newGroupName = et_inputbox.getText().toString();;
				if(option==GroupOperation.RENAME_GROUP){
					mMemoDatabaseHelper.renameGroup(groupId, newGroupName);
					
					// The input box hint shows the current group's name, so it changes only when
					// the renamed group is the one on screen. The name is cut by format_length16
					// before display.
					if (groupId == mCurrentGroupId) {
						mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(newGroupName));
					}
					
					Log.v("MemoActivity","modify group id"+groupId);	
					
					//发送广播
					Intent it=new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
					sendBroadcast(it);
										
				}				
				else if (option==GroupOperation.ADD_GROUP){
					// Group, memo, image and category ids all come from counters kept in
					// mPreferences, so every id must be taken through mUtility.
					long memoGroupId = mUtility.getNextGroupId(mPreferences);
					// The widget flag is stored as a long, 1 or 0, matching the checkbox.
					long flag = cb_showOnWidget.isChecked() ? 1 : 0;
					mMemoDatabaseHelper.addNewGroup(memoGroupId, mCurrentCategoryId, 
							newGroupName, flag);
					
					// A handwriting group is seeded with one empty task and one image row. The
					// image path is built from the new group id, so the drawing file name follows
					// the group.
					if(cb_createAsHwGroup.isChecked()){
						TaskInfo task  = new TaskInfo();
						task.memoId = mUtility.getNextMemoId(mPreferences);
						task.groupId = memoGroupId;
						task.content = new String();
						task.createTime = System.currentTimeMillis();
						// A finishTime of -1 marks the task as not finished. orderTime starts
						// equal to createTime.
						task.finishTime = -1;
						task.alarmMode = 0;
						task.orderTime = task.createTime;
						task.parentId = 10L;
						task.imageNumber = 54321;
						Log.d("MemoActivity","Add task for handwrite group: "+task.toString());
						mMemoDatabaseHelper.insertTask(task);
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
				
				// The keyboard is hidden before dismiss while the input box's window token is
				// still valid.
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
		if(option == GroupOperation.ADD_GROUP && !ProJudger.isPro(MemoActivity.this) ){
			// The group count comes from mCurrentGroupCursor, so it reflects only the groups in
			// the list that cursor currently covers.
			ArrayList<Long> idList = mMemoDatabaseHelper
					.getAllGroupIdList(mCurrentGroupCursor);
			int size = 0;
			if (idList != null) {
				size = idList.size();
			}
			// Non-pro users can have at most four groups. When the current cursor already holds
			// four or more, the add form is hidden and the OK button opens the upgrade screen
			// instead.
			if(size >3){
				tvTitle.setVisibility(View.GONE);
				tvProEditorHint.setVisibility(View.VISIBLE);
				et_inputbox.setVisibility(View.GONE);
				cb_showOnWidget.setVisibility(View.GONE);
				cb_createAsHwGroup.setVisibility(View.GONE);
				btn_positive.setText(R.string.str_get);
				// This replaces the listener set above, so it must run after that one. Moving it
				// earlier would let the add handler win and create the group anyway.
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
		
		
		// Dismissal by back key or an outside touch skips the buttons, so the keyboard is hidden
		// here as well.
		mAddRenameGroupDialog.setOnDismissListener(new OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIMEmanager.hideSoftInputFromWindow(et_inputbox.getWindowToken(), 0);
			}
		});
		
		mAddRenameGroupDialog.setContentView(view);
		// The soft keyboard opens with the dialog so a name can be typed at once.
		mAddRenameGroupDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mAddRenameGroupDialog.show();
	}
	
	public void showAddOrRenameCategoryDialog(
			final CategoryOperationEnum option, final long categoryId, final String currentName) {
		// The pro check runs before anything is built, so non-pro users can neither add nor rename
		// categories, even though the message mentions only adding.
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
				
				// The category list is rebuilt after any add or rename so the tabs match the
				// database.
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
	
	public void showConfigCategoryDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_category_modify, null);
		mCategoryNameList = (ListView) view.findViewById(R.id.category_list);
		mCursorForCategoryNameList = mMemoDatabaseHelper.getAllCategorys();
		// The activity manages this cursor, which ties its deactivate, requery and close to the
		// activity lifecycle.
		startManagingCursor(mCursorForCategoryNameList);
		
		final Button done = (Button) view.findViewById(R.id.btn_ok);
		ImageView ivAdd = (ImageView) view.findViewById(R.id.iv_add_category);
		ivAdd.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// For ADD, a category id of -1 and a null name stand for "no existing category".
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
					// Deletion goes through a confirmation rather than happening at once.
					showDeleteCategoryConfirm(categoryId);
				} else if (operation == CategoryOperationEnum.RENAME) {
					showAddOrRenameCategoryDialog(CategoryOperationEnum.RENAME, categoryId, categoryName);
				} else if (operation == CategoryOperationEnum.MOVEUP) {
					// Reordering writes through the helper first, then requeries, then rebuilds.
					// Doing it in the other order would show the old order.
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

}
