package com.tortarex.memopro;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.fingerpainthelper.MyView;
import com.tortarex.http.HttpGetter;
import com.tortarex.memo.R;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Tab-hosting screen that switches between task groups and categories, drawing each group either
 * as a task list or as a handwriting canvas.
 */
public class MemoActivity extends TabActivity implements
		OnClickListener, RadioGroup.OnCheckedChangeListener, ColorPickerDialog.OnColorChangedListener { 
	private boolean mShowIndex = false;
	private boolean mShowEveryweekTask = true;    
	private boolean mShowDailyTask = false; 
	private boolean mShowCategoryBar = false;      
	private boolean mShowTimeTable = false;
	private int mFirstDayOfWeek = Calendar.MONDAY;
	private Dialog mGroupModifyDialog = null;
	/**
	 * Group 100 is the fallback group: whenever the current group is deleted or missing from the
	 * shown list, the id reverts to 100.
	 */
	private long mCurrentGroupId = 100L;
	/**
	 * Holds the group shown before the last tab click, so a handwriting page can be saved before
	 * switching away from it; -1 until the first switch.
	 */
	private long mLastGroupId = -1L;
	private Dialog mCategoryModifyDialog = null;
	/**
	 * Category 102 is the fallback category and is never deleted.
	 */
	private long mCurrentCategoryId = 100L;
	
	private SharedPreferences mPreferences;
	
	private EditText mEtTaskInputbox;
	private LinearLayout mTitleBarLayout;
	private LinearLayout mTitleBarLayoutNew;
	private FrameLayout mLayoutTimeToggleFull;
	private LinearLayout mLayoutTime;
	
	private Dialog mGroupDeleteDialog;			
	private Dialog mClearDoneConfirmDialog;
	private Dialog mDeleteGroupConfirmDialog;    
	private Dialog mDeleteCategoryConfirmDialog;
	
	private ExpandableListView mCurrentListView;
	private Cursor mCurrentGroupCursor;
	private Cursor mCursorForCategoryNameList;   
	private Cursor mCursorForGroupNameList;  
	
	private int mTheme;
	MemoDatabaseHelper mMemoDatabaseHelper = null;
	private ListView mGroupNameList;    
	private ListView mCategoryNameList;
	private Utility mUtility;
	
	
	class TTSAdapter extends SimpleCursorAdapter {
		public static final String  TAG = "TTSAdapter";

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Log.d(TAG,"bindView");
			
			super.bindView(view, context, cursor);
			
			// The helper binds the rest of each row after the default binding sets the "content"
			// text.
			mTTSItemOperateHelper.bindView(view, context, cursor);		
		}

		public TTSAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to) {
			super(context, layout, c, from, to);
		}
	}
	
	private TTSAdapter mTTSAdapter;
	private ListView mTTSTaskList;
	private Cursor mTTSCurrentGroupCursor;
	private LinearLayout mTTSLayoutGroupOnTop;
    private ItemOperateHelper mTTSItemOperateHelper;
    private Cursor mTTSGroupNameCursor;
    private LinearLayout mTTSLayoutGroupList;
	
	MyHandler mHandler;
	
	void updateActiveUserCountOnRemoteServer() {
		HttpGetter hg = new HttpGetter(mHandler, "321", "updateActiveUserCountOnRemoteServer",-1, -1, "http://www.memo-stats.example/update_active_user_count.php" );
		hg.get();
		
	}
	
	/**
	 * Shows the new title bar for handwriting groups and the old one otherwise. The category bar
	 * check runs last so that it always hides the time toggle, whatever the group type.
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
	 * Only requeries and redraws the rows, keeping the adapter; does nothing until
	 * updateTTSRebuild has created the cursor and list.
	 */
	void updateTTSRefreshOnly() {
		if (mTTSCurrentGroupCursor != null && mTTSTaskList != null) {
			mTTSCurrentGroupCursor.requery();
			mTTSTaskList.invalidateViews();	
		}
	}
	
	/**
	 * Rebuilds the group tabs and the task list adapter for mCurrentGroupId. This must run after
	 * mCurrentGroupId is final, because buildTTSGroupList may reset it to 100.
	 */
	void updateTTSRebuild() {
		buildTTSGroupList();
    	
    	mTTSItemOperateHelper.updatePreferenceValue(mShowIndex, mFirstDayOfWeek, mTheme);
    	mTTSLayoutGroupOnTop.setBackgroundColor(0xfff8f8f8);
    	mTTSCurrentGroupCursor = mMemoDatabaseHelper.getChildCursorByGroupId(mCurrentGroupId, true, true);
    	startManagingCursor(mTTSCurrentGroupCursor);
    	mTTSAdapter = new TTSAdapter(this, R.layout.memo_listview_child_layout, mTTSCurrentGroupCursor, 
    			new String[] { "content" }, new int[] { R.id.content });
    	mTTSTaskList.setAdapter(mTTSAdapter);
    	// Divider styles 1 to 4 pick fixed alpha colours; any other stored value falls back to a
    	// faint default.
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

    	// The previous handwriting page is saved before the new group's bitmap is loaded, or its
    	// strokes would be lost.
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
    	
        // Reapplies the pen or eraser mode after a group switch; mStatus 1 means pen, any other
        // value means eraser.
        if (mStatus == 1) {
            mHWView.usePen();
        }
        else {
            mHWView.useEraser();
        }
        updateHandwriteGroupBottomBar();
	}
	
	/**
	 * Recreates one tab per group in the current category. The bar is left untouched when the name
	 * and id lists differ in size or are empty.
	 */
	public void buildTTSGroupList() {

		mTTSGroupNameCursor = mMemoDatabaseHelper.getAllGroups(mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		startManagingCursor(mTTSGroupNameCursor);
        ArrayList<String> nameList = mMemoDatabaseHelper.getAllGroupNameList(mTTSGroupNameCursor);
        ArrayList<Long> idList = mMemoDatabaseHelper.getAllGroupIdList(mTTSGroupNameCursor);

        if (nameList != null && idList != null && nameList.size() == idList.size() && idList.size() != 0) {
	        	mTTSLayoutGroupList.removeAllViews();
	        	int j;
	        	int len = idList.size();
	        	// After the loop, j equals len only when mCurrentGroupId is not among the shown
	        	// groups.
	        	for(j = 0; j < len; j++) {
	        		long gid = idList.get(j);
	        		if(gid == mCurrentGroupId)
	        			break;
	        	}
	        	// Current group is not in the list: fall back to the default group
	        	if(j == len) {
	        		// The input box text is cleared and its hint is reset to the default group's
	        		// name so the view matches the fallback.
	        		mCurrentGroupId = 100;
	        		
	        		String currGroupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", 100L);
	        		mEtTaskInputbox.setText("");
	        		mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(currGroupName));
	        	}
	        	
	    		for (int i=0;i<len;i++) {
	    			// id and name are final copies so each tab's listeners keep their own group.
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
							// The old id is recorded before switching, so updateTTSRebuild can
							// save its handwriting page.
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
	 * Removes the group and its items after confirmation, then refreshes every view and widget
	 * that may still show it.
	 */
	public void showDeleteGroupConfirm(final long groupId) {
  	  	mDeleteGroupConfirmDialog = new Dialog(this, R.style.CustomDialog);
  	  	
		OnClickListener positive_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteGroupConfirmDialog.dismiss();
				
				mMemoDatabaseHelper.deleteGroupById(groupId);
				mMemoDatabaseHelper.deleteItemsByGroupId(groupId);				
				// When the deleted group was current, the screen falls back to group 100.
				if(mCurrentGroupId == groupId) {
					mCurrentGroupId = 100;
					
					String currGroupName = mMemoDatabaseHelper.getGroupName("memo_group_table_name", 100L);
					mEtTaskInputbox.setText("");
					mEtTaskInputbox.setHint(MemoGroupNameFormator.format_length16(currGroupName));					
				}
				
				mCurrentGroupCursor.requery();
				mCurrentListView.invalidateViews();				
				
				// Group name lists shown in either open dialog are requeried so they no longer
				// list the deleted group.
				if(mGroupModifyDialog != null && mGroupModifyDialog.isShowing()) {
					mCursorForGroupNameList.requery();
					mGroupNameList.invalidateViews();
				}
						
                if(mGroupDeleteDialog != null && mGroupDeleteDialog.isShowing()) {
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();                
                }
                               
                long widgetCurentGroupId = mPreferences.getLong("prefs_name_widget_current_group_id",
                                100L);
                // The widget is pointed back to group 100 only when it was showing the deleted
                // group. The text-change broadcast below is sent in every case.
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
	 * Deletes a category with all its groups and their items. The daily and weekly flags are
	 * false, so only the category's own groups are listed for removal.
	 */
	public void showDeleteCategoryConfirm(final long categoryId) {
  	  	mDeleteCategoryConfirmDialog = new Dialog(this, R.style.CustomDialog);
  	  	
		OnClickListener positive_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteCategoryConfirmDialog.dismiss();				
						
				// Category 102 is never deleted
				if(categoryId != 102L) {
					long widgetCurentGroupId = mPreferences.getLong("prefs_name_widget_current_group_id", 100);
					// The widget's category is read before anything is deleted, because the lookup
					// needs the widget group to still exist.
					long widgetCategoryId = mMemoDatabaseHelper.getCategoryIdByGroupId(widgetCurentGroupId);
					Cursor cursor = mMemoDatabaseHelper.getAllGroups(categoryId, 
							false, false);
					if(cursor != null) {
						ArrayList<Long> gidList = mMemoDatabaseHelper.getAllGroupIdList(cursor);
						// This cursor is closed right after use because, unlike the list cursors,
						// it is not managed by the activity.
						cursor.close();
						
						if(gidList != null) {
							int len = gidList.size();
							if (len > 0) {
								for(int i = 0; i < len; i++) {
									long gid = gidList.get(i);
									// Each group's items are removed before the group itself.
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

					
					mMemoDatabaseHelper.deleteCategoryById(categoryId);
					if(mCurrentCategoryId == categoryId) {
						// If the current category is deleted, the screen falls back to category
						// 102.
						mCurrentCategoryId = 102L;	
					}

					Message msg = new Message();
					// The message carries only arg1 = 7 and is handled by mHandler.
					msg.arg1 = 7;
					mHandler.sendMessage(msg);								
					updateTab();					

					buildCategoryList();
					
					if (mCategoryModifyDialog != null && mCategoryModifyDialog.isShowing()) {
						mCursorForCategoryNameList.requery();
						mCategoryNameList.invalidateViews();
					}
					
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
	
	 int mPenWidth = 2;
     int mStatus = 1;
	Dialog mSetPenWidthDialog;
	TextView mIvSetPenSize;
	MyView mHWView;
	
	/**
	 * Each row in the dialog sets one fixed pen width. idArray and widthArray are paired by index,
	 * so both must keep the same length and order.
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
	        		// The width is stored, shown on the button, and pushed to both canvases before
	        		// the dialog closes.
	        		mPenWidth = width;
	        		SharedPreferences.Editor editor = mPreferences.edit();
					editor.putInt("Cst.PREFS_NAME_PEN_WIDTH", width);
					editor.commit();
					
                    mIvSetPenSize.setText(mPenWidth+"");
                    mHWView.setPenWidth(width);
                    mHWViewForTab.setPenWidth(width);
                    mSetPenWidthDialog.dismiss();
                    
                    // The pen or eraser mode is reapplied after setting the width, on both
                    // canvases.
                    if (mStatus == 1) {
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
	
	
	MyView mHWViewForTab;
	
}
