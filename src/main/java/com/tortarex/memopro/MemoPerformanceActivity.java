/*
 * Shows the tasks finished on one chosen day or week, counted back from today or this week, and
 * lets the user export that list as plain text. A single cursor field, mCursorByDay, is queried
 * again by updateListView whenever the mode, the offset or the everyday-task filter changes. That
 * same cursor feeds both the list adapter and the text builders getDayDone and getWeekDone. Saving
 * to external storage runs on a worker thread, which reports back through MyHandler with a message
 * whose arg1 is negative on failure. Sharing builds the same text and hands it to another app
 * through an ACTION_SEND intent.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MemoPerformanceActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Value of msg.what that the worker thread sends when it ends; MyHandler acts only on this
	 * code.
	 */
	public static final int HANDLER_MSG_STORE_TO_SDCARD_DONE = 1;
	/**
	 * Bundle key for the path of the written file; it is put in the message only on success.
	 */
	public static final String HANDLER_MSG_KEY_FILEPATH = "handler_msg_key_filepath";

	public static final String TAG = "MemoPerformanceActivity";
	
	/**
	 * Created in onCreate on the main thread, so the no-argument Handler binds to the main looper
	 * and handleMessage can touch views.
	 */
	private MyHandler mHandler = null;
	
	private SimpleCursorAdapter mAdapterByDay;
	
	private MemoDatabaseHelper mMemoDatabaseHelper = null;
	private ListView mListViewByDay;
	/**
	 * Holds whichever result updateListView last queried; the adapter and both export builders
	 * read it.
	 */
	private Cursor mCursorByDay;

	// note: Calendar.MONDAY=2, Calendar.FRIDAY=6 ...
	private int mFirstDayOfWeek;
	/**
	 * Loaded from preferences in onCreate; bindView shows or hides each row's number from it.
	 */
	private boolean mShowIndex = false;
	/**
	 * 100 makes bindView draw white text and any other index black; onCreate replaces it with the
	 * stored theme index.
	 */
	private int mTheme = 100;
    
    /**
     * Chooses the query, the title format, the export layout and what the second column of each
     * row shows.
     */
    enum DisplayMode {
    	BY_DAY, 
    	BY_WEEK
    }
    
    private DisplayMode mDisplayMode = DisplayMode.BY_DAY;
    
    private ImageView mBtnBack;
    private TextView mTvTitleBar;
    private LinearLayout mLayoutControlPanel;
    private Button mBtnDisplayModeSwitcher;
    private Button mBtnLast;
    private Button mBtnNext;
    private Button mBtnClearHistory;
    private Button mBtnStoreDone;
    
    /**
     * Flipped by the options menu and passed to both queries.
     */
    private boolean mShowEverydayTask = true;
    
    protected static final int MENU_TOGGLE_EVERYDAY_TASK = Menu.FIRST;
    private Dialog mStoreDataDialog = null;
    private Dialog mViewStoreTxtDialog = null;
    Dialog mClearHistoryDialog;
    private Dialog mProgressDialog;

	Utility mUtility;

    /** How many days or weeks ago to display.
     * 0 means today (or this week), 1 means the last day (or the last week).
     */
	private int mDaysOrWeeksAgo = 0;

	/**
	 * Sets the button labels and the title for the current mode and offset, then queries again. At
	 * offset 0 only the drawable turns grey; enabling or disabling mBtnNext is left to jumpToLast
	 * and jumpToNext.
	 */
	public void updateView() {
		if (mDisplayMode == DisplayMode.BY_DAY) {
			
			mBtnLast.setText(R.string.str_last_day);
			mBtnNext.setText(R.string.str_next_day);

			if (mDaysOrWeeksAgo == 0) {
				mBtnNext.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_next_disabled, 0, 0);
				mTvTitleBar.setText(R.string.str_today);
			}
			else {
				mBtnNext.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_next, 0, 0);

				// Counts back whole days from now; for example, offset 3 formats the current time
				// minus 3 * mDayInMillis with the str_format pattern.
				Date date = new Date(System.currentTimeMillis() - MemoCalendarHelper.mDayInMillis * mDaysOrWeeksAgo);
				String format = getResources().getString(R.string.str_format);
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				String formatDate = sdf.format(date);
				mTvTitleBar.setText(formatDate);
			}
			updateListView();
		}
		else if (mDisplayMode == DisplayMode.BY_WEEK) {

			mBtnLast.setText(R.string.str_last_week);
			mBtnNext.setText(R.string.str_next_week);

			if (mDaysOrWeeksAgo == 0) {
				mBtnNext.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_next_disabled, 0, 0);
				mTvTitleBar.setText(R.string.str_this_week);
			}
			else {
				mBtnNext.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_next, 0, 0);

				// Moves both bounds of the current week back by 7 days per step; for example,
				// offset 2 shifts both by 14 days, and the title reads "min ~ max".
				long nWeeksAgoMinTime = MemoCalendarHelper.getThisWeekMinTimeMillis(mFirstDayOfWeek) - mDaysOrWeeksAgo * 7 * MemoCalendarHelper.mDayInMillis;
				long nWeeksAgoMaxTime = MemoCalendarHelper.getThisWeekMaxTimeMillis(mFirstDayOfWeek) - mDaysOrWeeksAgo * 7 * MemoCalendarHelper.mDayInMillis;

				Date minDate = new Date(nWeeksAgoMinTime);
				Date maxDate = new Date(nWeeksAgoMaxTime);

				String format = getResources().getString(R.string.str_format);

				SimpleDateFormat sdf = new SimpleDateFormat(format);
				String formatMinDate = sdf.format(minDate);
				String formatMaxDate = sdf.format(maxDate);
				mTvTitleBar.setText(formatMinDate + " ~ "+formatMaxDate);
			}
			updateListView();
		}
	}

	private void switchDisplayMode() {
		if (mDisplayMode == DisplayMode.BY_DAY) {
			mDisplayMode = DisplayMode.BY_WEEK;
			mBtnDisplayModeSwitcher.setText(R.string.str_view_by_week);
		}
		else {
			mDisplayMode = DisplayMode.BY_DAY;
			mBtnDisplayModeSwitcher.setText(R.string.str_view_by_day);
		}
		// Restarts at today or this week, because a count kept in one unit means nothing in the
		// other.
		mDaysOrWeeksAgo = 0;
		updateView();
	}

	/**
	 * Has no upper bound; each press moves one more day or week into the past.
	 */
	private void jumpToLast() {
		mDaysOrWeeksAgo += 1;
		mBtnNext.setEnabled(true);
		updateView();
	}
	
	/**
	 * Clamps at 0 so the view never moves past today or this week, and disables the button once it
	 * gets there.
	 */
	private void jumpToNext() {
		mDaysOrWeeksAgo -= 1;
		if (mDaysOrWeeksAgo <= 0) {
			mDaysOrWeeksAgo = 0;
			// Disable the next button
			mBtnNext.setEnabled(false);
		}
		updateView();
	}
		
	/**
	 * Builds a new dialog on each call; the confirm branch deletes through the database helper and
	 * then runs updateView, so the list and the store button reflect the deletion.
	 */
	private void showClearHistoryConfirm() {
		// Show confirm dialog
		mClearHistoryDialog = new Dialog(MemoPerformanceActivity.this, R.style.CustomDialog);

		mUtility.showCommonConfirmDialog(
				MemoPerformanceActivity.this, 
				mClearHistoryDialog,
				R.string.str_clear_history_confirm,
				R.drawable.ic_delete_small,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mClearHistoryDialog.dismiss();
						mMemoDatabaseHelper.deleteAllFinishAndNeedNotToShowTasks(
								"memo_everyday_table_name");
						// Queries again so the rows just deleted drop out of the list.
						updateView();
					}
				} ,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mClearHistoryDialog.dismiss();
					}
				});
	}
	
	/**
	 * Called when a view has been clicked.
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick");
		// Matches on view identity against the button fields; the back button has its own listener
		// and never reaches this method.
		if (v == mBtnDisplayModeSwitcher) {
			switchDisplayMode();
		}
		else if (v == mBtnLast) {
			jumpToLast();
		}
		else if (v == mBtnNext) {
			jumpToNext();
		}
		else if(v == mBtnClearHistory){
			showClearHistoryConfirm();
		}
		else if (v == mBtnStoreDone) {
			showStoreMenu();
		}
	}
	
	/**
	 * Builds the text for a day: a heading taken from the first row's finish date, then one
	 * numbered line per row. For example, rows "a" and "b" give "date\n1. a\n2. b\n". fileName is
	 * a one-slot out parameter that receives that date string when it is non-null. With no rows
	 * the method returns "" and leaves the slot untouched.
	 */
	private String getDayDone(String [] fileName) {
		StringBuilder content = new StringBuilder("");// 待写入的内容

		Date date = null;
		int index = 1;
		
		int contentColumnIdx = mCursorByDay.getColumnIndex("content");
		int finishDayColumnIdx = mCursorByDay.getColumnIndex("memo_finish_day");

		// Rewinds the shared cursor to its first row; the loop leaves it past the last row.
		if (mCursorByDay != null && mCursorByDay.getCount() > 0 && mCursorByDay.moveToFirst()) {
			// The heading uses only the first row's time; later rows add lines without their own
			// date.
			long finishTime = mCursorByDay.getLong(finishDayColumnIdx);;
			date = new Date(finishTime);
			
			String format = getResources().getString(R.string.str_format);
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			String formatDate = sdf.format(date);
			content.append(formatDate + "\n");
			
			if (fileName != null) {
				fileName[0] = formatDate;
			}
			
			do {
				content.append(index + ". ");
				content.append(mCursorByDay.getString(contentColumnIdx));
				content.append("\n");
				index++;
			}while (mCursorByDay.moveToNext());
		}
		
		return content.toString();
	}
	
	/**
	 * By week
	 */
	private String getWeekDone(String [] fileName) {
		// Builds the week text, grouping consecutive rows by weekday name with a heading "weekday
		// date" and numbering that restarts in each group. For example, Mon a, Mon b, Tue c give
		// "Mon  d1\n1. a\n2. b\n\nTue  d2\n1. c\n". Only adjacent rows are compared, so a weekday
		// that comes back after another starts a new group.
		StringBuilder content = new StringBuilder("");// 待写入的内容

		Date date = null;
		int index = 1;
		// An empty string means no group has started yet; this stops a blank line from appearing
		// before the first heading.
		String weekIndex = "";

		String format = getResources().getString(R.string.str_format);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		
		int contentColumnIdx = mCursorByDay.getColumnIndex("content");
		int finishDayColumnIdx = mCursorByDay.getColumnIndex("memo_finish_day");
		
		if (mCursorByDay != null && mCursorByDay.getCount() > 0 && mCursorByDay.moveToFirst()) {
			
			// The file name joins the week's bounds with "___", using the same bound arithmetic as
			// the title in updateView.
			if (fileName != null) {
				// Get the filename
				long nWeeksAgoMinTime = MemoCalendarHelper.getThisWeekMinTimeMillis(mFirstDayOfWeek) - mDaysOrWeeksAgo * 7 * MemoCalendarHelper.mDayInMillis;
				long nWeeksAgoMaxTime = MemoCalendarHelper.getThisWeekMaxTimeMillis(mFirstDayOfWeek) - mDaysOrWeeksAgo * 7 * MemoCalendarHelper.mDayInMillis;

				Date minDate = new Date(nWeeksAgoMinTime);
				Date maxDate = new Date(nWeeksAgoMaxTime);

				String formatMinDate = sdf.format(minDate);
				String formatMaxDate = sdf.format(maxDate);
				fileName[0] = formatMinDate + "___" + formatMaxDate;
			}

			do {
				long finishTime = mCursorByDay.getLong(finishDayColumnIdx);;
				date = new Date(finishTime);

				String formatDate = sdf.format(date);
				
				// Get mDay of week
				String dayOfWeek = getDayOfWeek(finishTime);

				// A weekday different from the previous row's opens a new group; every group after
				// the first is preceded by a blank line.
				if (!dayOfWeek.equals(weekIndex)) {
					if (!weekIndex.equals("")) {
						content.append("\n");
					}
					
					weekIndex = dayOfWeek;
					content.append(weekIndex + "  " + formatDate + "\n");
					
					// Numbering starts again at 1 inside each weekday group.
					index = 1;
				}
				
				content.append(index + ". ");
				content.append(mCursorByDay.getString(contentColumnIdx));
				content.append("\n");
				index++;
			}while (mCursorByDay.moveToNext());
		}
		
		return content.toString();
	}
	
	/**
	 * Runs on the worker thread started by showStoreMenu. Each path through it sends exactly one
	 * message to mHandler, either directly on failure or with the path and result on success. The
	 * text goes to an "iSchedule" folder under the external storage root, in a file named by the
	 * export builder.
	 */
	public void doStoreDoneToSdcard() {
		// arg1 starts at -1, which MyHandler reads as failure; only a non-negative result from the
		// writer replaces it.
		int result = -1;
		Message msg = new Message();
		msg.what = HANDLER_MSG_STORE_TO_SDCARD_DONE;
		msg.arg1 = result;

		File ESD = null;
		ESD = Environment.getExternalStorageDirectory();

		// Get directory for the SDCard
		if (ESD == null) {
			mHandler.sendMessage(msg);
		}
		else {
			//创建文件存放路径
			String estPath = ESD.getAbsolutePath();
			Log.d(TAG, "estPath: "+estPath);

			// One-slot array used as an out parameter; it stays "" when the cursor has no rows.
			String [] fileName = {""};
			String str = "";

			if (mDisplayMode == DisplayMode.BY_DAY) {
				str = getDayDone(fileName);
			}
			else {
				str = getWeekDone(fileName);
			}

			String dirPath = null;
			// Avoids a double slash when the storage path already ends with one.
			if (estPath.endsWith("/")) {
				dirPath = estPath + "iSchedule";
			}
			else {
				dirPath = estPath + "/iSchedule";
			}
			Log.d(TAG, "dirPath: "+dirPath);
			
			// Create the directory.
			File dir = new File(dirPath); 
			if (!dir.exists()) {
				try { 
					dir.mkdir(); 
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendMessage(msg);
					return;
				}
			}

			// For example, with the root "/r" and a name N the path is "/r/iSchedule/N.txt".
			String filePath = dirPath + "/" + fileName[0] + ".txt";
			Log.d(TAG, "filePath: "+filePath);
			
			File file = new File(filePath);
			// If the file already exists it is reused without being created again.
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendMessage(msg);
					return;
				}
			}
			
			// Write to the file.
			int retVal = FileUtils.writeStringToTxt(filePath, str);
			
			// A negative result from the writer is reported as failure, with arg1 still at -1.
			if (retVal < 0) {
				mHandler.sendMessage(msg);
			}
			else {
				// On success the message carries the writer's result in arg1 and the path in its
				// Bundle, which MyHandler reads back.
				msg.arg1 = retVal;
				Bundle data = new Bundle();
				data.putString(HANDLER_MSG_KEY_FILEPATH, filePath);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Runs on the main thread. It builds the same text without a file name, closes the store menu,
	 * and starts an ACTION_SEND intent with the text as plain text.
	 */
	public void doStoreDoneToInternet() {
		String str = "";
		
		if (mDisplayMode == DisplayMode.BY_DAY) {
			str = getDayDone(null);
		}
		else {
			str = getWeekDone(null);
		}
		
		if (mStoreDataDialog != null && mStoreDataDialog.isShowing()) {
			mStoreDataDialog.dismiss();
		}
		
		Intent it = new Intent(Intent.ACTION_SEND);  
		it.putExtra(Intent.EXTRA_TEXT, str);  
		it.setType("text/plain");  
		startActivity(it);
	}

	/**
	 * Called by MyHandler after a successful write. The positive button opens the file through an
	 * ACTION_VIEW intent on its file URI, and the negative button only closes the dialog.
	 */
	public void showViewStoreTxtDialog(final String filePath) {
		View view = LayoutInflater.from(MemoPerformanceActivity.this).inflate(R.layout.dialog_info, null);
		TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
		Button btn_positive = (Button) view.findViewById(R.id.btn_ok);
		Button btn_negative = (Button) view.findViewById(R.id.btn_cancel);

		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.str_file_path) +" "+ filePath);
		sb.append("\n\n");
		sb.append(getString(R.string.str_view_now));
		
		tv_text.setText(sb.toString());

		btn_positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewStoreTxtDialog.dismiss();

				Intent it = new Intent(Intent.ACTION_VIEW);
				File file = new File(filePath);
				it.setDataAndType(Uri.fromFile(file), "text/plain");
				startActivity(it);
			}
		});

		btn_negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewStoreTxtDialog.dismiss();
			}
		});

		// The field is assigned after the listeners are made; they read it at click time, so they
		// dismiss this instance.
		mViewStoreTxtDialog = new Dialog(MemoPerformanceActivity.this,R.style.CustomDialog);
		mViewStoreTxtDialog.setContentView(view);
		mViewStoreTxtDialog.show();
	}
	
	/**
	 * Offers two exports. Saving to storage replaces this menu with a progress dialog and starts a
	 * worker thread, and MyHandler dismisses the progress dialog when the result arrives. Sharing
	 * runs at once on the main thread.
	 */
	public void showStoreMenu() {
		// Layout
		View view = LayoutInflater.from(MemoPerformanceActivity.this).inflate(R.layout.store_done_dialog, null);
		
		TextView tv_store_to_sdcard = (TextView) view.findViewById(R.id.tv_store_to_sdcard);

		TextView tv_store_to_internet = (TextView) view
				.findViewById(R.id.tv_store_to_internet);

		tv_store_to_sdcard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mStoreDataDialog != null && mStoreDataDialog.isShowing()) {
					mStoreDataDialog.dismiss();
				}
				
				// Show a progress dialog while creating the txt file.
				View view = LayoutInflater.from(MemoPerformanceActivity.this).inflate(R.layout.dialog_progress, null);
				TextView tvText = (TextView) view.findViewById(R.id.tv_text);
				tvText.setText(R.string.str_creating);

				mProgressDialog = new Dialog(MemoPerformanceActivity.this, R.style.CustomDialog);
				mProgressDialog.setContentView(view);
				mProgressDialog.show();
				
				// Writes the file off the main thread; the result comes back through mHandler so
				// that only the main thread touches the dialogs.
				Thread thread = new Thread(){
					public void run() {
						doStoreDoneToSdcard();
					}
				};
				
				thread.start();
			}
		});

		tv_store_to_internet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doStoreDoneToInternet();
			}
		});

		mStoreDataDialog = new Dialog(MemoPerformanceActivity.this,
				 R.style.CustomDialog);
		mStoreDataDialog.setContentView(view);
		mStoreDataDialog.show();
	}
	
	/**
	 * Flips the filter and queries again; the title stays unchanged because the date range is the
	 * same.
	 */
	private void toggleEverydayTask() {
		mShowEverydayTask = !mShowEverydayTask;
		updateListView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Adds a single menu item, which onOptionsItemSelected maps to toggleEverydayTask.
		menu.add(0, MENU_TOGGLE_EVERYDAY_TASK, 0, R.string.str_toggle_every_items)
				.setIcon(R.drawable.ic_settings);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ones it does not handle.
		super.onOptionsItemSelected(item); 
		
		switch (item.getItemId()) {
		case MENU_TOGGLE_EVERYDAY_TASK:
			toggleEverydayTask();
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Closes the helper obtained in onCreate.
		if (mMemoDatabaseHelper != null) {
			mMemoDatabaseHelper.close();
		}
	}
    
	/**
	 * Preferences are read before the first query and before the adapter is made, because bindView
	 * reads mShowIndex and mTheme, and later week queries read mFirstDayOfWeek. The screen opens
	 * in day mode at offset 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_performance_layout);
		mHandler = new MyHandler();
		
		mUtility = new Utility();
		
		mMemoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(this);

		SharedPreferences settings = getSharedPreferences(
				"MemoActivity", MODE_PRIVATE);
		mShowIndex = settings.getBoolean("prefs_name_show_index",
				false);
		// Defaults to Calendar.MONDAY when no first day of the week is stored.
		mFirstDayOfWeek = settings.getInt(
				"prefs_name_first_day_of_week", Calendar.MONDAY);
		
		Style style = new Style();
		style.updateStyleUI(
				(LinearLayout)findViewById(R.id.layout_title_bar),
				(RelativeLayout)findViewById(R.id.tv_performance_title_layout),
				(TextView)findViewById(R.id.tv_title),
				(ImageView)findViewById(R.id.btn_back),
				settings);
		
		MemoThemeHelper themeHelper = new MemoThemeHelper(settings);
		MemoTheme theme = themeHelper.getTheme();
		mTheme = themeHelper.getThemeIndex();
		RelativeLayout performance_layout_for_theme = (RelativeLayout)findViewById(R.id.layout_for_theme);
		if (theme.mUseDrawableResource)
			performance_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
		else
			performance_layout_for_theme.setBackgroundColor(theme.mBgColor);
		
		mListViewByDay = (ListView)findViewById(R.id.performance_list);
		mListViewByDay.setDivider(null);
		mListViewByDay.setDividerHeight(1);

		mBtnDisplayModeSwitcher = (Button)findViewById(R.id.btn_switch_unit);
		mBtnLast = (Button)findViewById(R.id.btn_last);
		mBtnNext = (Button)findViewById(R.id.btn_next);
		mBtnClearHistory = (Button)findViewById(R.id.btn_clear_history);
		mBtnStoreDone = (Button)findViewById(R.id.btn_store_done);

		mTvTitleBar = (TextView)findViewById(R.id.tv_title);
		
		mLayoutControlPanel = (LinearLayout)findViewById(R.id.layout_performance_buttons);
		
		// A stored style of 2 gives the control panel its alternate background.
		if(settings.getInt("Style.PREFS_NAME_STYLE", 1) == 2)
			mLayoutControlPanel.setBackgroundResource(R.drawable.control_area_bg3);
		
		mBtnDisplayModeSwitcher.setTextColor(Color.BLACK);
		mBtnLast.setTextColor(Color.BLACK);
		mBtnNext.setTextColor(Color.BLACK);
		mBtnClearHistory.setTextColor(Color.BLACK);
		mBtnStoreDone.setTextColor(Color.BLACK);
		
		mBtnBack = (ImageView) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		
		// The screen opens at offset 0, so there is nothing later to step to.
		mBtnNext.setEnabled(false);
		mBtnNext.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_next_disabled, 0, 0);
		
		mBtnDisplayModeSwitcher.setOnClickListener(this);
		mBtnLast.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mBtnClearHistory.setOnClickListener(this);
		mBtnStoreDone.setOnClickListener(this);

		// Same query as the day branch of updateListView, with offset 0 and the everyday filter at
		// its default.
		mCursorByDay = mMemoDatabaseHelper.getNDaysAgoFinishTasks(
				"memo_everyday_table_name", 
				mDaysOrWeeksAgo,
				mShowEverydayTask, false);
		// Ties the cursor to the activity lifecycle so the activity deactivates and closes it.
		startManagingCursor(mCursorByDay);
		
		mAdapterByDay = new MyAdapter(this, R.layout.memo_listview_child_layout, mCursorByDay,
				new String[] { "content" },
				new int[] {R.id.content});
		mListViewByDay.setAdapter(mAdapterByDay);
		
		// With nothing to export the store button is disabled, so getDayDone and getWeekDone
		// normally run on a non-empty cursor.
		if(mCursorByDay.getCount() == 0){
			mBtnStoreDone.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_store_disabled, 0, 0);
			mBtnStoreDone.setEnabled(false);
		}
		else{
			mBtnStoreDone.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_store, 0, 0);
			mBtnStoreDone.setEnabled(true);
		}
	}
	
	/**
	 * Queries by mode and offset, then replaces both the cursor field and the adapter with new
	 * ones on each call instead of swapping the cursor into the old adapter.
	 */
	public void updateListView() {
		if (mDisplayMode == DisplayMode.BY_DAY) {
			mCursorByDay = mMemoDatabaseHelper.getNDaysAgoFinishTasks(
					"memo_everyday_table_name",
					mDaysOrWeeksAgo,
					mShowEverydayTask, false);
		}
		else if (mDisplayMode == DisplayMode.BY_WEEK) {
			mCursorByDay = mMemoDatabaseHelper.getNWeeksAgoFinishTasks(
					"memo_everyday_table_name", 
					mFirstDayOfWeek,
					mDaysOrWeeksAgo,
					mShowEverydayTask, false);
		}

		startManagingCursor(mCursorByDay);
		
		mAdapterByDay = new MyAdapter(this, R.layout.memo_listview_child_layout, mCursorByDay,
				new String[] { "content" },
				new int[] {R.id.content});
		mListViewByDay.setAdapter(mAdapterByDay);
		
		// Same rule as in onCreate: the store button is enabled only when the new cursor has rows.
		if(mCursorByDay.getCount() == 0){
			mBtnStoreDone.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_store_disabled, 0, 0);
			mBtnStoreDone.setEnabled(false);
		}
		else{
			mBtnStoreDone.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_store, 0, 0);
			mBtnStoreDone.setEnabled(true);
		}
	}
	
	/**
	 * Formats a time with the hour-minute pattern resource; day mode shows it in each row's second
	 * column.
	 */
	public String getFinishTime(long time) {
		
		Date modifyDate = new Date(time);

		String format = getResources().getString(R.string.str_format_hour_minute);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String formatDate = sdf.format(modifyDate);

		return formatDate;
	}

	/**
	 * Maps the "content" column to R.id.content through the base class, then in bindView hides the
	 * parts of the shared row layout this screen does not use and styles each row from its
	 * columns.
	 */
	public class MyAdapter extends SimpleCursorAdapter {
		
		public MyAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
		
		@Override
		public void bindView(View view,  Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			TextView index = (TextView)view.findViewById(R.id.index);
			TextView content = (TextView)view.findViewById(R.id.content);
			
			ImageView stateMarker = (ImageView)view.findViewById(R.id.iv_state_marker);
			ImageView stateMarker2 = (ImageView)view.findViewById(R.id.iv_state_marker_new);
			ImageView ivMarker = (ImageView)view.findViewById(R.id.iv_mark);	
			ImageView ivMoveUp = (ImageView)view.findViewById(R.id.iv_move_up);	
			ImageView ivMoveDown = (ImageView)view.findViewById(R.id.iv_move_down);	
			
			TextView finishDayOfWeek = (TextView)view.findViewById(R.id.finish_day_of_week);	
			
			TextView alarmTime = (TextView)view.findViewById(R.id.tv_alarm);	
			TextView tvViewAll = (TextView)view.findViewById(R.id.iv_view_all);

			tvViewAll.setVisibility(View.GONE);
			alarmTime.setVisibility(View.GONE);
			
			stateMarker.setVisibility(View.GONE);
			stateMarker2.setVisibility(View.GONE);
			ivMarker.setVisibility(View.GONE);
			ivMoveUp.setVisibility(View.GONE);
			ivMoveDown.setVisibility(View.GONE);
			
			// The cursor position is zero-based, so adding 1 gives the same numbering as the
			// exported text.
			index.setText("" + (cursor.getPosition() + 1));
			index.setVisibility(mShowIndex ? View.VISIBLE : View.GONE);
			
			int finishDayColumn = cursor
					.getColumnIndex("memo_finish_day");
			long finishTime = cursor.getLong(finishDayColumn);
			
			int imageNumIdx = cursor
					.getColumnIndex("memo_image_number");
			
			ImageView iv_preview = (ImageView)view.findViewById(R.id.iv_image_preview);
			ImageView iv_preview_small = (ImageView)view.findViewById(R.id.iv_image_preview_small);
			
			// Any positive image count shows only the small default placeholder; the actual image
			// is not loaded.
			int imageNum = cursor.getInt(imageNumIdx);
			if(imageNum > 0){
				iv_preview.setVisibility(View.GONE);
				iv_preview_small.setImageResource(R.drawable.default_image_small);
				iv_preview_small.setVisibility(View.VISIBLE);
			}
			else{
				iv_preview.setVisibility(View.GONE);//默认不显示最大尺寸的小图
				iv_preview_small.setVisibility(View.GONE);//默认不显示小尺寸的小图
			}
			
			if(mTheme == 100){
				index.setTextColor(Color.WHITE);
				finishDayOfWeek.setTextColor(Color.WHITE);
				content.setTextColor(Color.WHITE);
			}
			else{
				index.setTextColor(Color.BLACK);
				finishDayOfWeek.setTextColor(Color.BLACK);
				content.setTextColor(Color.BLACK);
			}
			
			// Day mode shows the finish time of day, and week mode shows the weekday name.
			if (mDisplayMode == DisplayMode.BY_DAY) {
				finishDayOfWeek.setVisibility(View.VISIBLE);
				finishDayOfWeek.setText(getFinishTime(finishTime));
			}
			else if (mDisplayMode == DisplayMode.BY_WEEK) {
				finishDayOfWeek.setVisibility(View.VISIBLE);
				finishDayOfWeek.setText(getDayOfWeek(finishTime));
			}
			
			// Only the three RESULT_ types get a background; the other three types reach the log
			// branch.
			MemoEditor.TaskType taskType = getTaskTypeByCursor(cursor);
			
			if (MemoEditor.TaskType.RESULT_OF_CURRENT == taskType) {
				view.setBackgroundResource(R.drawable.child_column_bg);
			}
			else if (MemoEditor.TaskType.RESULT_OF_EVERYDAY == taskType) {
				view.setBackgroundResource(R.drawable.child_column_everyday_bg);
			}
			else if (MemoEditor.TaskType.RESULT_OF_EVERYWEEK == taskType) {
				view.setBackgroundResource(R.drawable.child_column_everyweek_bg);
			}
			else {
				Log.d(TAG, "Should never happen.");
			}
		}
		
		/**
		 * A group id of 2 means everyday, 1 means every week, and any other value means current. A
		 * parent id other than 10 picks the RESULT_ form. For example, group 2 with parent 5 gives
		 * RESULT_OF_EVERYDAY, and group 1 with parent 10 gives EVERYWEEK.
		 */
		public MemoEditor.TaskType getTaskTypeByCursor(Cursor c) {
			
			int memoGroupIdColumnIndex = c.getColumnIndex("memo_group_id");
			int parentMemoIdColumnIndex = c.getColumnIndex("parent_memo_id");
	    	
	    	int memoGroupId = c.getInt(memoGroupIdColumnIndex);
	    	boolean isEverydayTask = (memoGroupId == 2) ? true : false;
	    	boolean isEveryweekTask = (memoGroupId == 1) ? true : false;
	    	// A parent id other than 10 marks a finished result of a task
	    	boolean isTaskResult = (10 != c.getInt(parentMemoIdColumnIndex)) ? true : false;
	    	return (isTaskResult) ? ((isEverydayTask) ? MemoEditor.TaskType.RESULT_OF_EVERYDAY : ((isEveryweekTask) ? MemoEditor.TaskType.RESULT_OF_EVERYWEEK : MemoEditor.TaskType.RESULT_OF_CURRENT)) : ((isEverydayTask) ? MemoEditor.TaskType.EVERYDAY : ((isEveryweekTask) ? MemoEditor.TaskType.EVERYWEEK : MemoEditor.TaskType.CURRENT));
		}
	}
	
	/**
	 * Uses a Calendar in the default time zone to find the weekday and returns its localized name.
	 * The default branch cannot be reached for valid DAY_OF_WEEK values and falls back to Sunday.
	 */
	public String getDayOfWeek(long time){
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));

		String retVal = null;
		
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			retVal = getString(R.string.str_sunday);
			break;
		case Calendar.MONDAY:
			retVal = getString(R.string.str_monday);
			break;
		case Calendar.TUESDAY:
			retVal = getString(R.string.str_tuesday);
			break;
		case Calendar.WEDNESDAY:
			retVal = getString(R.string.str_wednesday);
			break;
		case Calendar.THURSDAY:
			retVal = getString(R.string.str_thursday);
			break;
		case Calendar.FRIDAY:
			retVal = getString(R.string.str_friday);
			break;
		case Calendar.SATURDAY:
			retVal = getString(R.string.str_saturday);
			break;
		default:
			Log.d(TAG, "Unknown day of week");
			retVal = getString(R.string.str_sunday);
			break;
		}
		return retVal;
	}
	
	/**
	 * Runs on the main thread. It dismisses the progress dialog, then either offers to open the
	 * saved file (arg1 >= 0) or shows an error toast.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_STORE_TO_SDCARD_DONE:
				Log.d(TAG, "HANDLER_MSG_STORE_TO_SDCARD_DONE");
				
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				
				if (msg.arg1 >= 0) {
					String filePath = msg.getData().getString(HANDLER_MSG_KEY_FILEPATH);
					Log.d(TAG, "filePath : "+filePath);
					showViewStoreTxtDialog(filePath);
				} else {
					Toast.makeText(MemoPerformanceActivity.this,
							R.string.str_write_sdcard_error,
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
			// Every message, handled or not, is also passed to the base Handler.
			super.handleMessage(msg);
		}
	}
}
