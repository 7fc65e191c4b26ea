/*
 * Activity that lists the memos of one group, whose id arrives as an intent extra. The list reads
 * a child cursor from the database helper, and each row is bound through an adapter that hands
 * per-row work to ItemOperateHelper. While the activity is resumed, a receiver turns new-task
 * broadcasts into handler messages that requery and redraw the list. The same receiver toggles the
 * helper's reorder state. onResume reapplies the stored display preferences each time the screen
 * returns.
 */
package com.tortarex.memopro.newentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.tortarex.memo.R;
import com.tortarex.memopro.ItemOperateHelper;
import com.tortarex.memopro.MemoActivity;
import com.tortarex.memopro.MemoDatabaseHelper;
import com.tortarex.memopro.Utility;
import com.tortarex.memopro.alarm.MemoAlarmManager;

public class MemoManagerSubViewNew extends Activity{
    private ListView mList;
    private Cursor mCursorForList;
    private EditActivityAdapter mAdapter;
    
	public static final String TAG = "MemoManagerSubView";
    
    //Group id
    public static final String EXTRA_DATA_GROUP_ID="extra_data_group_id";
    /**
     * Stays -1 until onCreate reads the extra.
     */
    private long mGroupId = -1; // overwritten by the group id passed to this activity

    MemoDatabaseHelper mMemoDatabaseHelper = null;
    private MemoAlarmManager mMemoAlarmManager = null;
    private SharedPreferences mPreferences;
    /**
     * Replaced in onResume by the stored theme, which defaults to 100.
     */
    private int mTheme = 200;
	private Utility mUtility;
	

	/**
	 * Message codes carried in Message.arg1, which is what MyHandler switches on.
	 */
	public static final int HANDLER_MSG_UPDATE_VIEW=1;
	public static final int HANDLER_MSG_SHOW_DELETE_CONFIRM = 4;
	
    
    public static final String HANDLER_MSG_DATA_MEMO_ID = "handler_msg_data_memo_id";

	private AlertDialog mPrioritySelectorDialog = null;
	private Dialog mItemLongClickDialog = null;

	private ItemOperateHelper mItemOperateHelper;

    public static final String INTENT_ACTION_NEW_TASK_ADDED = "MemoManagerSubViewNew.INTENT_ACTION_NEW_TASK_ADDED";
    /**
     * Registered in onResume and unregistered in onPause; the framework throws if a receiver that
     * is not registered is unregistered, so the two calls must stay paired.
     */
    MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();
    
    
    

	@Override
    public void onDestroy() {
        if (mCursorForList != null) {
            mCursorForList.close();
        }

        if (mMemoDatabaseHelper != null){
        	mMemoDatabaseHelper.close();
        }

        super.onDestroy();
    }


	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG,"onPause");
		
		// Broadcasts are ignored while the activity is paused.
		unregisterReceiver(mReceiver);
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");
		
		
		// Read on every resume, so changes made on other screens apply when the user returns.
		boolean showIndex = mPreferences.getBoolean("prefs_name_show_index",false);
		int firstDayOfWeek = mPreferences.getInt("prefs_name_first_day_of_week",2);
		mTheme = mPreferences.getInt("prefs_name_theme",100);

	
		mItemOperateHelper.updatePreferenceValue(showIndex,firstDayOfWeek,mTheme);
		
		// Requery so edits made while paused show up before the list is redrawn.
		mCursorForList.requery();
		mList.invalidateViews();

		
		//Register receiver
		IntentFilter filter = new IntentFilter(INTENT_ACTION_NEW_TASK_ADDED);
		// Both reorder actions only toggle the helper's reorder flag.
		filter.addAction("MemoActivity.ACTION_SWITCH_TO_REORDER_MODE");
		filter.addAction("MemoActivity.ACTION_REORDER_DONE");
		registerReceiver(mReceiver, filter);
		

		LinearLayout layout = (LinearLayout)findViewById(R.id.manager_layout_for_theme);
		layout.setBackgroundColor(0xfff8f8f8);
		// Styles 1 to 4 map to fixed colors and any other value falls to the faint default.
		// Example: 3 gives 0x55000000.
		int dividerStyle = mPreferences.getInt("Cst.PREFS_NAME_DIVIDER_STYLE",1);
		if (dividerStyle == 1){
			mList.setDivider(new ColorDrawable(0xaaebebeb));

		}else if (dividerStyle == 2){
			mList.setDivider(new ColorDrawable(0x22000000));
		}else if (dividerStyle == 3){
			mList.setDivider(new ColorDrawable(0x55000000));
		}else if (dividerStyle == 4){
			//transparent
			mList.setDivider(new ColorDrawable(0x00000000));
		}else{
			//Default: faint black
			mList.setDivider(new ColorDrawable(0x11000000));
		}
		
		// setDivider takes its height from the drawable's intrinsic height, which a ColorDrawable
		// does not supply, so the height is set afterwards.
		mList.setDividerHeight(1);
	}


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_manager_sub_layout_new);
        
      //Retrieve data containing mGroup id
        Intent it = getIntent();
        if (it != null){
        	mGroupId = it.getExtras().getLong(EXTRA_DATA_GROUP_ID);
        	Log.d(TAG,"mGroupId"+mGroupId);
        }
        
        // All of the setup below needs the helper; when it is null, only a toast is shown.
        mMemoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(this);
        
    	if (mMemoDatabaseHelper == null){
    		Toast.makeText(this,
                    this.getString(R.string.str_database_init_error),
                    Toast.LENGTH_SHORT).show()
    		;
    	}else{

	    	mMemoAlarmManager = new MemoAlarmManager(this);
	    	mUtility = new Utility();
	    	
	        mPreferences = this.getSharedPreferences("MemoActivity",
	                Context.MODE_PRIVATE);
	
	        mList = (ListView) findViewById(R.id.schedule_manager_list);
			mCursorForList = mMemoDatabaseHelper.getChildCursorByGroupId(mGroupId,true,true);
			
	
	        // Cursor to associate with the array adapter
	        startManagingCursor(mCursorForList);
	
	        // The base adapter fills R.id.content from the "content" column; the helper binds the
	        // rest of each row.
	        mAdapter = new EditActivityAdapter(this, R.layout.memo_listview_child_layout, mCursorForList,
	            new String[] { "content" },
	            new int[] { R.id.content });
	
	        mList.setAdapter(mAdapter);
	        
	        // Both dialog fields are still null when they are handed over here.
	        mItemOperateHelper = new ItemOperateHelper(false, this, mHandler, mMemoDatabaseHelper, mPreferences,mMemoAlarmManager, mUtility, mItemLongClickDialog, mPrioritySelectorDialog);
	        
    	}
    	
	}
	


	public void showItemLongClickMenu(long memoId) {
		mItemOperateHelper.showItemLongClickMenu(memoId);
	}

	class MyHandler extends Handler{
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.arg1) {
	        
	        
	            case HANDLER_MSG_UPDATE_VIEW:{
	                Log.d(TAG,"HANDLER_MSG_UPDATE_CURRENT_VIEW");

	                mCursorForList.requery();
	                mList.invalidateViews();
	            	break;
	            }

	            // The sender must put the memo id under the key "msg_data_memo_id".
	            case MemoActivity.HANDLER_MSG_SHOW_LONG_CLICK_MENU:
	            {
	                Log.d(TAG,"HANDLER_MSG_SHOW_LONG_CLICK_MENU");
	                showItemLongClickMenu(msg
	                        .getData()
	                        .getLong("msg_data_memo_id"));
	                //current view is not changed 
	                break;
	            }   

	            default:
   
	            	break;
	        }
	        super.handleMessage(msg);
	    }
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so its
	 * messages run there.
	 */
	MyHandler mHandler = new MyHandler();
	
	
    // Re-Bind all items in the ListView list
    class EditActivityAdapter extends SimpleCursorAdapter {
        public static final String TAG = "EditActivityAdapter";

        public EditActivityAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);

        }

        @Override
		public void bindView(View view, Context context, Cursor cursor) {
        	Log.d(TAG,"bindView");
			// The base binding runs first, so the helper can override what it set.
			super.bindView(view, context, cursor);
			mItemOperateHelper.bindView(view, context, cursor);

			
		}
    }
    
    class MyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	// New tasks go through the same update message the handler uses, which requeries and
        	// redraws the list.
        	if (action.equals(INTENT_ACTION_NEW_TASK_ADDED)){
        		Log.d(TAG,"receive: "+INTENT_ACTION_NEW_TASK_ADDED);
        		Message msg = new Message();
        		msg.arg1 = MemoManagerSubViewNew.HANDLER_MSG_UPDATE_VIEW;
        		mHandler.sendMessage(msg);
        		
        	}else if (action.equals("MemoActivity.ACTION_SWITCH_TO_REORDER_MODE")){

        		Log.d(TAG,"receive: MemoActivity.ACTION_SWITCH_TO_REORDER_MODE");
        		mItemOperateHelper.setInReorderStatus(true);
        		
        	}else if (action.equals("MemoActivity.ACTION_REORDER_DONE")){
        		
        		Log.d(TAG,"receive: MemoActivity.ACTION_REORDER_DONE");
        		mItemOperateHelper.setInReorderStatus(false);
        	}
        
        }
    }
    
    

}
