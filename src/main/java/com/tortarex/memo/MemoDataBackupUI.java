/*
 * Lets the user copy the app's memo.db to a timestamped folder under the directory from
 * FileUtils.getDpMainDirPath, and copy one of those folders' memo.db back over the live database.
 * Click listeners set up in onCreate show a spinner, then call doBackupData, or doRecoveryData
 * once a folder is picked from a list dialog. Both methods run on the calling thread and report
 * through a Message to MyHandler: what selects backup or recovery, and arg1 carries the result
 * code. MyHandler dismisses the shared mProgressDialog and shows a dialog or toast. Recovery also
 * cancels alarms before the copy, re-arms them afterwards, and resets the id counters stored in
 * the MemoActivity preferences.
 */
package com.tortarex.memo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.alarm.MemoAlarmManager;
import com.tortarex.memo.common.Style;
import com.tortarex.memo.theme.MemoTheme;
import com.tortarex.memo.theme.MemoThemeHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MemoDataBackupUI extends Activity {
	public static final String TAG = "MemoDataBackupUI";
	
	/**
	 * Values for Message.what. They tell MyHandler which operation finished.
	 */
	public static final int HANDLER_MSG_BACKUP_DONE = 1;
	public static final int HANDLER_MSG_RECOVERY_DONE = 2;
	public static final String HANDLER_MSG_KEY_FILEPATH = "handler_msg_key_filepath";

	/**
	 * Recovery codes carried in Message.arg1. MyHandler maps each negative code to its own error
	 * toast, and treats any other value as success.
	 */
	public static final int MSG_RECOVERY_RESULT_SUCCESS = 100;
	public static final int MSG_RECOVERY_RESULT_MEMO_DB_NOT_FOUND = -100;
	public static final int MSG_RECOVERY_RESULT_COPY_FAILED = -200;
	public static final int MSG_RECOVERY_RESULT_DP_MAIN_DIR_NOT_FOUND = -300;

	private AlertDialog mViewBackupDirDialog = null;
	private LinearLayout mLayoutForTheme;
	private LinearLayout mLayoutBackup;
	private LinearLayout mLayoutRecovery;
	private TextView mTvBackup;
	private TextView mTvBackupHint;
	private TextView mTvRecovery;
	private TextView mTvRecoveryHint;
	private ProgressDialog mProgressDialog;
	
	private ImageView mBtnBack;
	private SharedPreferences mPreferences;
	private MemoThemeHelper mThemeHelper;
	AlertDialog mRecoveryDirSelectorDialog;
	ListView mDirList;
	/**
	 * Folder names shown in the recovery list. The item click listener indexes this list by list
	 * position, so it must stay in step with the adapter.
	 */
	List<String> mDirs = null;

	MyHandler mHandler;

	/**
	 * Builds the recovery list from the immediate subdirectories of the main directory. Plain
	 * files are skipped and names are not filtered. A toast replaces the dialog when the main path
	 * is null, when listFiles returns null, or when no subdirectory exists.
	 */
	public void showSelectRecoveryDirDialog() {
		View  view = LayoutInflater.from(this).inflate(R.layout.select_recovery_dir, null);
		mDirList = (ListView) view.findViewById(R.id.dir_list);
		mDirs = new ArrayList<String>();
		String dpMainDir = FileUtils.getDpMainDirPath();

		if (null == dpMainDir) {
			Log.d(TAG, "Error dp main dir null");
			Toast.makeText(this, R.string.str_recovery_data_error_dp_main_dir_not_found, 
					Toast.LENGTH_SHORT).show();
		} else {
			File f = new File(dpMainDir);
			File[] files = f.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						mDirs.add(files[i].getName());
					}
		        }
				if (0 == mDirs.size()) {
					Log.d(TAG, "Error no backup data exist");
					Toast.makeText(this, R.string.str_recovery_data_error_backup_data_not_found, 
							Toast.LENGTH_SHORT).show();
				} else {
					// The same mDirs list backs the adapter, so a click position maps straight to
					// a folder name.
					mDirList.setAdapter(new ArrayAdapter<String>(this, R.layout.select_recovery_dir_sub_view, 
							mDirs));
					AlertDialog.Builder builer = new AlertDialog.Builder(this);
					builer.setTitle(R.string.str_recovery_data_from_sdcard);
					builer.setView(view);
					mRecoveryDirSelectorDialog = builer.create();
					mRecoveryDirSelectorDialog.show();
					mDirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The selector is dismissed and the spinner shown before
							// doRecoveryData runs. MyHandler later dismisses that spinner when the
							// recovery message arrives.
							Log.d(TAG, "Recovery data form:" + mDirs.get(position));
							mRecoveryDirSelectorDialog.dismiss();
							showProgressDialog();
							doRecoveryData(mDirs.get(position));
						}
					});
				}
			} else {
				Log.d(TAG, "Error maybe no sdcard exist.");
				Toast.makeText(this, R.string.str_recovery_data_error_backup_data_not_found, 
						Toast.LENGTH_SHORT).show();
			}			
		}
	}

	/**
	 * Reports the backup folder path. The OK listener is empty because AlertDialog buttons dismiss
	 * the dialog on their own.
	 */
	public void showViewBackupDirDialog(String filePath) {
        mViewBackupDirDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.str_backup_success_title)
		.setMessage(getString(R.string.str_backup_success_body_prefix) + filePath)
		.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();
		mViewBackupDirDialog.show();
	}

	/**
	 * Applies the title bar style from preferences, then the theme. The background uses a drawable
	 * resource or a flat colour depending on mUseDrawableResource, and all four labels get the
	 * theme's text colour.
	 */
	void updateUI() {
		Style style = new Style();
		style.updateStyleUI((LinearLayout) findViewById(R.id.layout_title_bar),
				(RelativeLayout) findViewById(R.id.layout_sub_title_bar),
				(TextView) findViewById(R.id.tv_title), 
				(ImageView) findViewById(R.id.btn_back), mPreferences);
		MemoTheme theme = mThemeHelper.getTheme();
		int color = theme.mTextColor;
        if (theme.mUseDrawableResource) {
        	mLayoutForTheme.setBackgroundResource(theme.mBgDrawableResource);
        } else {
        	mLayoutForTheme.setBackgroundColor(theme.mBgColor);
        }
        mTvBackup.setTextColor(color);
        mTvBackupHint.setTextColor(color);
        mTvRecovery.setTextColor(color);
        mTvRecoveryHint.setTextColor(color);
	}

	/**
	 * Creates a fresh spinner on every call and keeps only the latest in mProgressDialog, which
	 * MyHandler dismisses.
	 */
	void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.str_recovery_backup_on_going));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_backup);        
        // The handler is built here on the main thread, so results are delivered through the main
        // looper after the current click handler returns.
        mHandler = new MyHandler();
        mPreferences = getSharedPreferences("MemoActivity", Context.MODE_PRIVATE);
        mThemeHelper = new MemoThemeHelper(mPreferences);
        mLayoutForTheme = (LinearLayout) findViewById(R.id.layout_for_theme);
        mLayoutBackup = (LinearLayout) findViewById(R.id.layout_backup_data);
        mLayoutRecovery = (LinearLayout) findViewById(R.id.layout_recovery_data);
        mTvBackup = (TextView) findViewById(R.id.tv_backup_data);
        mTvBackupHint = (TextView) findViewById(R.id.tv_backup_data_hint);
        mTvRecovery = (TextView) findViewById(R.id.tv_recovery_data);
        mTvRecoveryHint = (TextView) findViewById(R.id.tv_recovery_data_hint);
        mBtnBack = (ImageView) findViewById(R.id.btn_back);
    	       
        
        mLayoutBackup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showProgressDialog();
            	doBackupData();
            }
        });
        mLayoutRecovery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showSelectRecoveryDirDialog();
            }
        });
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

        updateUI();        
    }
    
    /**
     * Recovery data 
     * 
     */
    public void doRecoveryData(String recoveryDir) {
		Log.d(TAG, "RecoveryData start");
        SharedPreferences.Editor editor = mPreferences.edit();
        //user do recovery and trigger ads show action, we set show ads flag.
        Log.d(TAG, "User do recovery. Do show ads.");
        // These flags are committed right away, before any copy is attempted, so they are set even
        // if recovery later fails.
        editor.putBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
        editor.putLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
        editor.commit();
        MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(this);
        MemoAlarmManager alarmManager = new MemoAlarmManager(this);
        int result = -1;
        Message msg = new Message();
        msg.what = HANDLER_MSG_RECOVERY_DONE;
		msg.arg1 = result;

    	String dpMainDir = FileUtils.getDpMainDirPath();
    	if (null == dpMainDir) {
			Log.d(TAG, "Error dp main dir not exist.");
	        result = MSG_RECOVERY_RESULT_MEMO_DB_NOT_FOUND;
	        msg.arg1 = result;
	        mHandler.sendMessage(msg);
    	} else {
            File srcDbFile = new File(dpMainDir + recoveryDir, "memo.db");
            Log.d(TAG, "src db file Path: " + srcDbFile.getAbsolutePath());
            if (!srcDbFile.exists()) {
                // src db file not exist!
            	Log.d(TAG, "dp file not found.");
    	        result = MSG_RECOVERY_RESULT_MEMO_DB_NOT_FOUND;
    	        msg.arg1 = result;
    	        mHandler.sendMessage(msg);
            } else {
                File destDbFile = new File(getDatabasePath("memo.db"), "");
                Log.d(TAG, "destDbFile: " + destDbFile.getAbsolutePath());
                // Alarms from the current database are cancelled and the helper is closed before
                // the file is overwritten. This keeps no open connection on the old file, and
                // stops alarms for memos that may no longer exist.
                dbHelper.cancelAllAlarm(alarmManager);
                dbHelper.close();
                boolean retVal = FileUtils.copyFile(srcDbFile, destDbFile);
                if (!retVal) {
                	Log.d(TAG, "Error copy db file");
                	// On copy failure the database file is unchanged, so alarms are re-armed from
                	// it.
                	dbHelper = MemoDatabaseHelper.getDatabaseHelper(this);
                	dbHelper.recoveryAllAlarm(alarmManager);
                	dbHelper.close();
                	result = MSG_RECOVERY_RESULT_COPY_FAILED;
        	        msg.arg1 = result;
                	mHandler.sendMessage(msg);
                } else {
                    // A fresh helper opens the restored file. The max ids below come from the
                    // recovered data.
                    dbHelper = MemoDatabaseHelper.getDatabaseHelper(this);
                    // update image id, memo id, category id, group id in shared preferences
                    long maxImageId = dbHelper.getMaxImageId();
                    long maxCategoryId = dbHelper.getMaxCategoryId();
                    long maxGroupId = dbHelper.getMaxGroupId();
                    long maxMemoId = dbHelper.getMaxMemoId();

                    // The counters are pushed past the restored ids only when group, memo and
                    // category maxima are all positive. For example, maxMemoId 57 stores 157 as
                    // the next memo id base. The image id is updated here even when it is zero.
                    if (maxGroupId > 0 && maxMemoId > 0 && maxCategoryId > 0) {
                    	editor.putLong("prefs_name_memo_image_id", 
                    			maxImageId + 100L);
                		editor.putLong("prefs_name_memo_category_id", 
                				maxCategoryId + 100L);
                    	editor.putLong("prefs_name_memo_group_id", 
                    			maxGroupId + 100L);
                		editor.putLong("PREFS_NAME_MEMO_ID", 
                				maxMemoId + 100L);
                		editor.commit(); 
                    } else {
                    	Log.e(TAG, "Error maxImageId < 0 or maxGroupId < 0 or maxMemoId < 0 or maxCategoryId < 0");
                		if (maxImageId < 0) {
                			editor.putLong("prefs_name_memo_image_id", 3650000L);
                		}
                		if (maxCategoryId < 0) {
                			editor.putLong("prefs_name_memo_category_id", 3650000L);
                		}
                		if (maxGroupId < 0) {
                			editor.putLong("prefs_name_memo_group_id", 3650000L);                		
                		}
                		if (maxMemoId < 0) {
                			editor.putLong("PREFS_NAME_MEMO_ID", 3650000L);                		
                		}
                		editor.commit();
                    }
                	// Alarms are re-armed from the restored database on the success path, after
                	// the preferences are committed.
                	dbHelper.recoveryAllAlarm(new MemoAlarmManager(this));
                	dbHelper.close();
                	result = MSG_RECOVERY_RESULT_SUCCESS;
                	msg.arg1 = result;
                	mHandler.sendMessage(msg);
                }
            }
    	}
    }

    /**
     * Write database file to memo directory
     * 
     */
    public void doBackupData() {
        int result = -1;
        Message msg = new Message();
        msg.what = HANDLER_MSG_BACKUP_DONE;
		msg.arg1 = result;

    	String dpMainDir = FileUtils.getDpMainDirPath();
    	if (null == dpMainDir) {
            mHandler.sendMessage(msg);
    	} else {
	        // Get source db file path
	        File srcDbFile = new File(getDatabasePath("memo.db"), "");
	        Log.d(TAG, "src db file Path: " + srcDbFile.getAbsolutePath());
	        
	        if (!srcDbFile.exists()) {
	            // src db file not exist!
	            mHandler.sendMessage(msg);
	        } else {
	            // Query backup db file is exist or not, if not exist create it.
	            String format = getResources().getString(
	            		R.string.str_backup_data_dir_name_format);
	            // The date pattern comes from a string resource. Two backups within the pattern's
	            // finest time unit resolve to the same folder, and an existing folder is reused.
	            SimpleDateFormat sdf = new SimpleDateFormat(format);
	            String backup_dir_suffix = sdf.format(System.currentTimeMillis());
	            String dpBackupdirPath = dpMainDir + "dp_data_backup__" +
                backup_dir_suffix + "/";
	            Log.d(TAG, "dpBackupdirPath: " + dpBackupdirPath);
	            File dir = new File(dpBackupdirPath);
	            if (!dir.exists()) {
	            	try {
	            		// Any exception from mkdir sends the failure message and returns early, so
	            		// the copy is skipped.
	            		dir.mkdir();
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            		mHandler.sendMessage(msg);
	            		return;
	            	}
	            }
	            String dbFileBackupPath = new String(dpBackupdirPath + "memo.db");
	            Log.d(TAG, "dbFileBackupPath: " + dbFileBackupPath);
	            File destDbFile = new File(dbFileBackupPath);
	            if (!destDbFile.exists()) {
	            	try {
	            		// The destination file is created first if absent, and then the copy is
	            		// attempted into it.
	            		destDbFile.createNewFile();
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            		mHandler.sendMessage(msg);
	            		return;
	            	}
	            }
	            // Copy src db file to dest backup file
	            boolean retVal = FileUtils.copyFile(srcDbFile, destDbFile);
	            if (!retVal) {
	                mHandler.sendMessage(msg);
	            } else {
	                result = 1;
	                msg.arg1 = result;
	                Bundle data = new Bundle();
	            	data.putString(HANDLER_MSG_KEY_FILEPATH, dpBackupdirPath);
	            	msg.setData(data);	                
	                mHandler.sendMessage(msg);
	            }
	        }
    	}
    }
    
    /**
     * Runs on the looper of the thread that created it, which is the main thread from onCreate, so
     * it can touch dialogs and views.
     */
    class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// ============ backup result ===============
			case HANDLER_MSG_BACKUP_DONE:
				Log.d(TAG, "HANDLER_MSG_BACKUP_DONE");
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Backup uses 1 for success and -1 for failure, so a non-negative arg1 means a
				// path is present in the bundle.
				if (msg.arg1 >= 0) {
					Bundle data = msg.getData();
					String filePath = data.getString(HANDLER_MSG_KEY_FILEPATH);
					Log.d(TAG, "filePath : " + filePath);
				    showViewBackupDirDialog(filePath);
				} else {
					Toast.makeText(MemoDataBackupUI.this, R.string.str_write_sdcard_error, Toast.LENGTH_LONG).show();
				}
				break;
			// ============ recovery result ==============
			case HANDLER_MSG_RECOVERY_DONE:
				Log.d(TAG, "HANDLER_MSG_RECOVERY_DONE");
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				int toast_result;
				// The recovery result chooses the toast text. Any value that is not one of the
				// three error codes falls to the success branch.
				if (msg.arg1 == MSG_RECOVERY_RESULT_MEMO_DB_NOT_FOUND) {
					toast_result = R.string.str_recovery_data_error_memo_db_not_found;
				} else if (msg.arg1 == MSG_RECOVERY_RESULT_COPY_FAILED) {
					toast_result = R.string.str_recovery_data_error_copy_falied;
				} else if (msg.arg1 == MSG_RECOVERY_RESULT_DP_MAIN_DIR_NOT_FOUND) {
					toast_result = R.string.str_recovery_data_error_dp_main_dir_not_found;
				} else {
					toast_result = R.string.str_recovery_data_success;			
					// After a successful recovery, the preferences flag the UI for a refresh and
					// the widget's current group id is set to 100. A broadcast then asks the
					// widget to redraw.
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", true);
					editor.putLong("prefs_name_widget_current_group_id", 100);
					editor.commit();
					// send notify to app widget to update UI
	                final Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
	                sendBroadcast(it);
				}
				Toast.makeText(MemoDataBackupUI.this, toast_result, Toast.LENGTH_LONG).show();	
				break;
			}
			// The base Handler implementation is called for every message, after the switch.
			super.handleMessage(msg);
		}
    }
}
