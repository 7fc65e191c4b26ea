/*
 * Lets the user tick memo groups of the current category and export their items as numbered plain
 * text, either to a file under the external storage directory or through an ACTION_SEND share
 * intent. onCreate loads one group cursor, builds mGroupNameList from it and adds one false flag
 * per row to mSelectedGroup, so a list position indexes all three. The select-all box, row clicks
 * and the adapter all read or write mSelectedGroup. Export runs doStoreDoneToSdcard on a worker
 * thread, which posts a result message to mHandler; the handler closes the progress dialog and
 * shows either the saved path or an error toast. getSelectedGroupItems re-queries the groups with
 * the same arguments and walks that cursor in step with mSelectedGroup to build the text.
 */
package com.tortarex.memopro;

import android.app.Dialog;
import android.app.ListActivity;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.ArrayList;

public class MemoShare extends ListActivity implements View.OnClickListener {

	public static final String TAG = "MemoShare";

	/**
	 * Obtained in onCreate and closed in onDestroy, together with mCursorForList, which the list
	 * adapter draws from.
	 */
	private MemoDatabaseHelper mMemoDatabaseHelper = null;
	private ListView mList;
	private ImageView mIvBack = null;
	private Button mBtnShareToNetwork = null;
	private Button mBtnSaveToSdcard = null;
	private CheckBox mCbSelectAll = null;
	private TextView mTvSelectAllHint;

	/**
	 * Group names in cursor order; getView looks names up here by position instead of reading the
	 * cursor.
	 */
	private ArrayList<String> mGroupNameList = null; // used for All groups
	private boolean mShowEveryweekTask = false;
	private boolean mShowDailyTask = false;
	/**
	 * Created by a field initializer while the activity is built on the UI thread, so messages
	 * sent from the export thread are handled on the UI thread.
	 */
	MyHandler mHandler = new MyHandler();

	/**
	 * One flag per group row, indexed by list position; entries are added only in onCreate, one
	 * per cursor row, and afterwards only changed in place.
	 */
	private ArrayList<Boolean> mSelectedGroup = null;

	private Dialog mViewStoreTxtDialog = null;
	/**
	 * Theme index; 100 gives white row text in getView, and any other value gives black.
	 */
	private int mTheme = 100;
	private long mCurrentCategoryId = 102L; // current category id
	private Cursor mCursorForList;
	private Dialog mProgressDialog;

	/**
	 * Releases the list cursor and the database helper opened in onCreate; both checks cover the
	 * case where onCreate stopped before assigning them.
	 */
	@Override
	public void onDestroy() {
		if (mCursorForList != null) {
			mCursorForList.close();
		}

		if (mMemoDatabaseHelper != null) {
			mMemoDatabaseHelper.close();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_share_content_editor);
		mMemoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(this);
		mSelectedGroup = new ArrayList<Boolean>();
		mIvBack = (ImageView) findViewById(R.id.iv_exit_share_group);
		mBtnShareToNetwork = (Button) findViewById(R.id.btn_share_to_network);
		mBtnSaveToSdcard = (Button) findViewById(R.id.btn_export_group_to_sdcard);
		mTvSelectAllHint = (TextView) findViewById(R.id.tv_select_all_hint);

		mIvBack.setOnClickListener(this);
		mBtnShareToNetwork.setOnClickListener(this);
		mBtnSaveToSdcard.setOnClickListener(this);

		mCbSelectAll = (CheckBox) findViewById(R.id.cb_select_all);
		mCbSelectAll
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Sets every flag to the box's new state and redraws the visible rows so
						// their checkboxes follow; rows that are off screen pick up the state in
						// getView when they are bound.
						if (mSelectedGroup != null) {
							for (int i = 0; i < mSelectedGroup.size(); i++) {
								mSelectedGroup.set(i, isChecked);
								mList.invalidateViews();
							}
						}
					}
				});

		/* settings */
		SharedPreferences settings = getSharedPreferences("MemoActivity", 0);
		// Styles the title bar from the same MemoActivity preferences file that supplies the theme
		// and the display flags below.
		Style style = new Style();
		style.updateStyleUI((LinearLayout) findViewById(R.id.layout_title_bar),
				(RelativeLayout) findViewById(R.id.layout_sub_title_bar),
				(TextView) findViewById(R.id.tv_title),
				(ImageView) findViewById(R.id.iv_exit_share_group), settings);
		/* theme */
		MemoThemeHelper themeHelper = new MemoThemeHelper(settings);
		MemoTheme theme = themeHelper.getTheme();
		// Kept so getView can choose the row text color; the theme object itself colors the
		// background and the hint.
		mTheme = themeHelper.getThemeIndex();

		/* background */
		LinearLayout layout_for_theme = (LinearLayout) findViewById(R.id.share_editor_layout_for_theme);
		if (theme.mUseDrawableResource) {
			layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
		} else {
			layout_for_theme.setBackgroundColor(theme.mBgColor);
		}

		/* text */
		int color = theme.mTextColor;
		mTvSelectAllHint.setTextColor(color);

		// These three values are stored in fields because getSelectedGroupItems repeats the same
		// query; if they differed between the two queries, positions in mSelectedGroup would not
		// match that cursor's rows.
		mShowEveryweekTask = settings.getBoolean(
				"prefs_name_show_everyweek_task", false);
		mShowDailyTask = settings.getBoolean("MmemoActivity.prefs_name_show_daily_task",
				false);
		mCurrentCategoryId = settings.getLong(
				"Cst.PREFS_NAME_CURRENT_CATEGORY", 102L);

		// show all groups firstly when start
		mList = getListView();

		// This cursor stays open for as long as the adapter uses it and is closed in onDestroy.
		mCursorForList = mMemoDatabaseHelper.getAllGroupsMoreCommon(
				mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		mGroupNameList = mMemoDatabaseHelper.getAllGroupNameList(mCursorForList);
		// One unselected flag per row, so 4 groups give [false, false, false, false].
		int groupNum = mCursorForList.getCount();
		for (int i = 0; i < groupNum; i++) {
			mSelectedGroup.add(false);
		}

		mList.setDivider(null);
		mList.setDividerHeight(1);
		mList.setAdapter(new EditActivityAdapter(this,
				R.layout.memo_share_content_subview_layout, mCursorForList,
				new String[] { "group_name" },
				new int[] { R.id.tv_share_group_name }));
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "onListItemClick");
				CheckBox cb = (CheckBox) view.findViewById(R.id.cb_selected);

				// Toggles the flag for the tapped row and copies it onto that row's checkbox; the
				// bounds check skips positions that have no flag.
				if (position < mSelectedGroup.size()) {
					if (mSelectedGroup.get(position) == false) {// not selected
						mSelectedGroup.set(position, true);
						cb.setChecked(true);
					} else {
						mSelectedGroup.set(position, false);
						cb.setChecked(false);
					}
				}
			}

		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_exit_share_group) {
			this.finish();
		} else if (v.getId() == R.id.btn_export_group_to_sdcard) {
			Log.d(TAG, this.mSelectedGroup.toString());

			// The progress dialog is shown before the worker starts, and MyHandler dismisses it
			// when the worker reports back.
			View view = LayoutInflater.from(MemoShare.this).inflate(
					R.layout.dialog_progress, null);
			TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
			tv_text.setText(R.string.str_creating);

			mProgressDialog = new Dialog(MemoShare.this, R.style.CustomDialog);
			mProgressDialog.setContentView(view);
			mProgressDialog.show();

			// The database walk and the file work run off the UI thread; their result comes back
			// only through mHandler.
			Thread thread = new Thread() {
				public void run() {
					doStoreDoneToSdcard();
				}
			};
			thread.start();
		} else if (v.getId() == R.id.btn_share_to_network) {
			Log.d(TAG, this.mSelectedGroup.toString());
			// Builds the text on the UI thread and hands it to startActivity in a text/plain
			// ACTION_SEND intent, so any app that accepts plain text can receive it.
			doStoreDoneToInternet();
		}

	}

	/**
	 * Builds the export text and, when stringFileName is non-null, puts a timestamp formatted with
	 * the str_share_content_file_name_format pattern into its first slot. It opens a fresh groups
	 * cursor and moves one row per mSelectedGroup entry, so index i is paired with row i. It
	 * returns null if the query gives null or no rows. Otherwise each selected group adds its name
	 * line, its items numbered from 1 and a blank line: a group Work with items a and b gives
	 * Work, 1. a, 2. b, then an empty line.
	 */
	private String getSelectedGroupItems(String stringFileName[]) {
		Cursor cursorForList = mMemoDatabaseHelper.getAllGroupsMoreCommon(
				mCurrentCategoryId, mShowDailyTask, mShowEveryweekTask);
		if (cursorForList == null) {
			return null;
		}

		if (cursorForList.moveToFirst()) {
			// The name is set only once a first row exists; on an empty result the caller's slot
			// keeps whatever it held before.
			if (stringFileName != null) {
				String formatString = this.getResources().getString(
						R.string.str_share_content_file_name_format);
				SimpleDateFormat sdf = new SimpleDateFormat(formatString);
				String content = sdf.format(System.currentTimeMillis());
				stringFileName[0] = content;
			}

			StringBuilder sb = new StringBuilder("");
			int len = mSelectedGroup.size();
			int groupNameIndex = cursorForList
					.getColumnIndex("group_name");
			int groupIdIndex = cursorForList
					.getColumnIndex("group_id");

			// moveToNext runs for selected and unselected rows alike, which keeps the cursor on
			// row i at each step.
			for (int i = 0; i < len; i++) {
				if (mSelectedGroup.get(i) == true) {
					String groupName = cursorForList.getString(groupNameIndex);
					long groupId = cursorForList.getLong(groupIdIndex);
					sb.append(groupName + "\n");

					// This group's items are read and numbered in cursor order, and the child
					// cursor is closed before the loop moves to the next group.
					Cursor item = mMemoDatabaseHelper.getChildCursorByGroupId(
							groupId, true, true);
					if (item != null) {
						// Numbering restarts at 1 for each group.
						int itemCount = 1;

						if (item.moveToFirst()) {
							int contentIndex = item
									.getColumnIndex(MemoTaskModel.CONTENT);
							do {
								sb.append(itemCount + ". ");
								sb.append(item.getString(contentIndex));
								sb.append("\n");
								itemCount++;
							} while (item.moveToNext());
						}

						item.close();
					}
					sb.append("\n");
				}
				cursorForList.moveToNext();
			}
			cursorForList.close();
			return sb.toString();
		}

		// An empty group cursor is still closed before null is returned.
		cursorForList.close();
		return null;
	}

	/**
	 * The what code of the single message the export thread posts; arg1 carries the write result,
	 * which is negative on failure.
	 */
	public static final int HANDLER_MSG_STORE_TO_SDCARD_DONE = 1;
	public static final String HANDLER_MSG_KEY_FILEPATH = "handler_msg_key_filepath";

	/**
	 * Runs on the worker thread. arg1 starts at -1, so each early exit reports failure, and every
	 * return path sends msg once. Only a non-negative writeStringToTxt result replaces arg1, and
	 * in that case the file path is attached.
	 */
	public void doStoreDoneToSdcard() {
		Message msg = new Message();
		msg.what = HANDLER_MSG_STORE_TO_SDCARD_DONE;
		msg.arg1 = -1;

		File ESD = Environment.getExternalStorageDirectory();
		if (ESD == null) {
			mHandler.sendMessage(msg);
			return;
		}

		String estPath = ESD.getAbsolutePath();
		Log.d(TAG, "estPath: " + estPath);
		String fileName[] = new String[1];
		fileName[0] = "";
		String fileContent = "";
		// fileName[0] stays empty when the group query has no rows, which makes the file name just
		// .txt.
		fileContent = getSelectedGroupItems(fileName);

		String dirPath = estPath;
		// Handles a root with or without a trailing slash: /storage/x and /storage/x/ both give
		// /storage/x/iSchedule.
		if (dirPath.endsWith("/")) {
			dirPath += "iSchedule";
		} else {
			dirPath += "/iSchedule";
		}
		Log.d(TAG, "dirPath: " + dirPath);
		File dir = new File(dirPath);
		// Only an exception from mkdir ends the method here; a false return goes on to
		// createNewFile, which throws an IOException when the parent directory is missing and then
		// reaches its own failure path.
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendMessage(msg);
				return;
			}
		}

		// For example /storage/x/iSchedule/ followed by the timestamp name and .txt.
		String filePath = dirPath + "/" + fileName[0] + ".txt";
		Log.d(TAG, "filePath: " + filePath);
		File file = new File(filePath);
		// An existing file with the same timestamp name is reused instead of being created again.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendMessage(msg);
				return;
			}
		}

		// A negative value from writeStringToTxt is sent as a failure; a non-negative value goes
		// in arg1 together with the path.
		int retVal = FileUtils.writeStringToTxt(filePath, fileContent);
		if (retVal < 0) {
			mHandler.sendMessage(msg);
		} else {
			msg.arg1 = retVal;
			Bundle data = new Bundle();
			data.putString(HANDLER_MSG_KEY_FILEPATH, filePath);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}

	}

	public void doStoreDoneToInternet() {

		String fileContent = "";
		// A null array tells getSelectedGroupItems to build only the text and skip the timestamp
		// name.
		fileContent = getSelectedGroupItems(null);
		// Send to internet
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_TEXT, fileContent);
		it.setType("text/plain");
		startActivity(it);
	}

	/**
	 * Relies on SimpleCursorAdapter for the row count taken from the cursor; getView binds each
	 * row itself from mGroupNameList and mSelectedGroup.
	 */
	class EditActivityAdapter extends SimpleCursorAdapter {

		public EditActivityAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			// Fills the helper only if the activity has not already done so; onCreate sets it
			// before it builds the adapter.
			if (mMemoDatabaseHelper == null) {
				mMemoDatabaseHelper = MemoDatabaseHelper
						.getDatabaseHelper(MemoShare.this);
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "getView");

			ViewHolder holder;
			// A recycled row keeps its ViewHolder in the tag, so the child views are looked up
			// once for each inflated row.
			if (convertView == null) {
				holder = new ViewHolder();

				if (convertView == null) {
					convertView = LayoutInflater.from(MemoShare.this)
							.inflate(R.layout.memo_share_content_subview_layout, null);
				}
				holder.tv = (TextView) convertView
						.findViewById(R.id.tv_share_group_name);
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb_selected);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			holder.tv.setText(mGroupNameList.get(position));
			if (mTheme == 100) {
				holder.tv.setTextColor(Color.WHITE);
			} else {
				holder.tv.setTextColor(Color.BLACK);
			}

			// The checkbox state is applied again on every bind because a recycled row would
			// otherwise keep the previous row's tick.
			if (position < mSelectedGroup.size()) {
				if (mSelectedGroup.get(position) == false) {
					holder.cb.setChecked(false);
				} else {
					holder.cb.setChecked(true);

				}
			}

			return convertView;
		}
	}

	/**
	 * Holds the name text and the checkbox found in one inflated row.
	 */
	class ViewHolder {
		public TextView tv = null;
		public CheckBox cb = null;
	};

	/**
	 * Runs on the UI thread, so it can touch dialogs and toasts for the export thread.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_STORE_TO_SDCARD_DONE:
				Log.d(TAG, "HANDLER_MSG_STORE_TO_SDCARD_DONE");

				// The progress dialog is dismissed for both success and failure before any result
				// is shown.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (msg.arg1 >= 0) {
					String filePath = msg.getData().getString(
							HANDLER_MSG_KEY_FILEPATH);
					Log.d(TAG, "filePath : " + filePath);
					showViewStoreTxtDialog(filePath);
				} else {
					Toast.makeText(MemoShare.this,
							R.string.str_write_sdcard_error, Toast.LENGTH_LONG)
							.show();
				}

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Shows the saved path with OK and cancel buttons. OK opens the file through an ACTION_VIEW
	 * intent with a file Uri and the text/plain type. Both listeners reach the dialog through
	 * mViewStoreTxtDialog, which is assigned below before show, so it is set by the time either
	 * button can be tapped.
	 */
	public void showViewStoreTxtDialog(final String filePath) {

		View view = LayoutInflater.from(MemoShare.this).inflate(
				R.layout.dialog_info, null);
		TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
		Button btn_positive = (Button) view.findViewById(R.id.btn_ok);
		Button btn_negative = (Button) view.findViewById(R.id.btn_cancel);

		tv_text.setText(getString(R.string.str_file_path) + " " + filePath
				+ "\n\n" + getString(R.string.str_view_now));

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

		mViewStoreTxtDialog = new Dialog(MemoShare.this, R.style.CustomDialog);
		mViewStoreTxtDialog.setContentView(view);
		mViewStoreTxtDialog.show();

	}

}
