/*
 * Activity that copies the app's memo.db database into a new timestamped folder under the
 * directory returned by FileUtils.getDpMainDirPath(), and copies a chosen folder's memo.db back
 * over the live database. Clicking the backup row shows a progress dialog and runs doBackupData.
 * Clicking the recovery row lists candidate folders, and picking one shows the progress dialog and
 * runs doRecoveryData. Both operations run directly inside the click callback and report their
 * outcome by sending a Message to mHandler. Its MyHandler then dismisses the shared
 * mProgressDialog and shows a toast or a result dialog. Theme colours and background are applied
 * once in onCreate through updateUI.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmManager;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MemoDataBackupUI extends Activity {

    public static final String TAG = "MemoDataBackupUI";

    private LinearLayout mLayoutForTheme;
    private LinearLayout mLayoutBackup;
    private LinearLayout mLayoutRecovery;
    private TextView mTvBackup;
    private TextView mTvBackupHint;
    private TextView mTvRecovery;
    private TextView mTvRecoveryHint;
    private ImageView mBtnBack;
    private SharedPreferences mPreferences;
    private MemoThemeHelper mThemeHelper;
    /**
     * Recreated by every showProgressDialog call; MyHandler dismisses only the most recently
     * created instance.
     */
    private Dialog mProgressDialog;
    private Dialog mViewBackupDirDialog = null;
    /**
     * Created in onCreate on the UI thread with the no-argument Handler constructor, so its
     * messages are handled on that thread's looper after the current click callback has returned.
     */
    MyHandler mHandler;
    Utility mUtility;

    /**
     * Values for Message.what; MyHandler switches on them to pick between the backup and recovery
     * result handling.
     */
    public static final int HANDLER_MSG_BACKUP_DONE = 1;
    public static final int HANDLER_MSG_RECOVERY_DONE = 2;

    /**
     * Bundle key for the backup folder path, which is put into the message only when a backup
     * succeeds.
     */
    public static final String HANDLER_MSG_KEY_FILEPATH = "handler_msg_key_filepath";
    /**
     * Values for arg1 of HANDLER_MSG_RECOVERY_DONE; MyHandler maps each negative code to its own
     * error toast and treats any other value as success.
     */
    public static final int MSG_RECOVERY_RESULT_MEMO_DB_NOT_FOUND    = -100;
    public static final int MSG_RECOVERY_RESULT_COPY_FAILED          = -200;
    public static final int MSG_RECOVERY_RESULT_DP_MAIN_DIR_NOT_FOUND = -300;
    public static final int MSG_RECOVERY_RESULT_SUCCESS               = 100;


    /* For recovery data */
    ListView mDirList;
    Dialog mRecoveryDirSelectorDialog;
    /**
     * Folder names shown in the recovery list; the item click listener indexes it by the clicked
     * position, so it must keep the same order as the adapter built from it.
     */
    List<String> mDirs = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_backup);

        // Both objects must exist before any click can fire, since the backup and recovery paths
        // send to mHandler and show dialogs through mUtility.
        mHandler = new MyHandler();
        mUtility = new Utility();

        // The same preferences file feeds the theme helper and Style, and MyHandler writes to it
        // after a successful recovery.
        mPreferences = getSharedPreferences("MemoActivity", MODE_PRIVATE);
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
                // The dialog is shown before the backup runs because the result handler is what
                // dismisses mProgressDialog.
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

        // Called after every view is looked up, because it sets colours and backgrounds on those
        // views.
        updateUI();
    }

    /**
     * Builds the recovery picker from the immediate subdirectories of the main data directory,
     * skipping a folder named "images" and any plain files; e.g. entries "dp_data_backup__A",
     * "images" and a file "x.txt" yield the list [dp_data_backup__A]. If the path is null,
     * listFiles returns null, or no folder qualifies, only a toast is shown and no dialog opens.
     */
    public void showSelectRecoveryDirDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View vv = inflater.inflate(R.layout.select_recovery_dir, null);
        mDirList = (ListView) vv.findViewById(R.id.dir_list);
        mDirs = new ArrayList<String>();


        String dpMainDir = FileUtils.getDpMainDirPath();
        if (dpMainDir == null) {
            Log.d(TAG, "Error dp main dir null");
            Toast.makeText(this, R.string.str_recovery_data_error_dp_main_dir_not_found, Toast.LENGTH_SHORT).show();
        } else {
            File dpMainFolder = new File(dpMainDir);
            // listFiles returns null when the path is not a readable directory; that case is
            // reported below as missing backup data.
            File[] files = dpMainFolder.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length;++i) {
                    if (files[i].isDirectory() && !files[i].getName().equals("images")) {
                        mDirs.add(files[i].getName());
                    }
                }
                if (mDirs.size() == 0) {
                    Log.d(TAG, "Error no backup data exist");
                    Toast.makeText(this,R.string.str_recovery_data_error_backup_data_not_found,Toast.LENGTH_SHORT).show();
                } else {
                    // The adapter is filled from mDirs in the same order, so a list position maps
                    // straight to a folder name in the click listener.
                    mDirList.setAdapter(new ArrayAdapter<String>(this,R.layout.select_recovery_dir_sub_view,mDirs));
                    mRecoveryDirSelectorDialog = new Dialog(this, R.style.CustomDialog);
                    mRecoveryDirSelectorDialog.setContentView(vv);
                    mRecoveryDirSelectorDialog.show();

                    mDirList.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.d(TAG,"Recovery data form:" + mDirs.get(position));
                            // The picker is closed before the progress dialog appears, so only one
                            // dialog is visible while the recovery runs.
                            mRecoveryDirSelectorDialog.dismiss();
                            showProgressDialog();
                            doRecoveryData(mDirs.get(position));
                        }
                        
                    });

                }
            } else {
                Log.d(TAG, "Error maybe no sdcard exist.");
                Toast.makeText(this,R.string.str_recovery_data_error_backup_data_not_found,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the success dialog with the backup folder path appended to the body text; the button
     * listener closes it through the field, which is replaced on each call.
     */
    public void showViewBackupDirDialog(final String filePath) {
        mViewBackupDirDialog = new Dialog(this, R.style.CustomDialog);
        mUtility.showCommonInfoDialog(this, mViewBackupDirDialog,
                getString(R.string.str_backup_success_title),
                getString(R.string.str_backup_success_body_prefix)+filePath,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mViewBackupDirDialog.dismiss();
                    }
                });
    }

    /**
     * Applies the shared title bar style, then the current theme. The background uses a drawable
     * resource or a plain colour depending on mUseDrawableResource, and all four text views get
     * the theme's text colour.
     */
    void updateUI() {
        Style style = new Style();
        style.updateStyleUI(
                (LinearLayout) findViewById(R.id.layout_title_bar),
                (RelativeLayout) findViewById(R.id.layout_sub_title_bar),
                (TextView) findViewById(R.id.tv_title),
                (ImageView) findViewById(R.id.btn_back), mPreferences);

        int text_color;
        MemoTheme mt = mThemeHelper.getTheme();
        text_color = mt.mTextColor;
        if (mt.mUseDrawableResource)
            mLayoutForTheme.setBackgroundResource(mt.mBgDrawableResource);
        else
            mLayoutForTheme.setBackgroundColor(mt.mBgColor);
        mTvBackup.setTextColor(text_color);
        mTvBackupHint.setTextColor(text_color);
        mTvRecovery.setTextColor(text_color);
        mTvRecoveryHint.setTextColor(text_color);
    }

    void showProgressDialog() {
        mProgressDialog = new Dialog(this, R.style.CustomDialog);
        mUtility.showCommonProgressDialog(this, mProgressDialog, R.string.str_recovery_backup_on_going);
    }

    /**
     * Replaces the live database with recoveryDir/memo.db. All alarms are cancelled and the helper
     * is closed just before the copy, so the file is not overwritten while the database is open,
     * and a failed copy sets the alarms again. The outcome is
     * reported as msg.arg1 in a HANDLER_MSG_RECOVERY_DONE message.
     */
    public void doRecoveryData(String recoveryDir) {
        int result = -1;
        Log.d(TAG, "RecoveryData start");
        Log.d(TAG, "User do recovery.");
        SharedPreferences.Editor editor = mPreferences.edit();
        MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(this);
        MemoAlarmManager memoAlarmManager = new MemoAlarmManager(this);
        Message msg = new Message();
        msg.what = HANDLER_MSG_RECOVERY_DONE;
        msg.arg1 = result;
        // When this returns null, the code reports MSG_RECOVERY_RESULT_MEMO_DB_NOT_FOUND.
        String dpMainDir = FileUtils.getDpMainDirPath();
        if (dpMainDir == null) {
            Log.d(TAG, "Error dp main dir not exist.");
            msg.arg1 = MSG_RECOVERY_RESULT_MEMO_DB_NOT_FOUND;
            mHandler.sendMessage(msg);
            return;
        }

        // dpMainDir is joined to the folder name with no separator, so it must already end with
        // one; e.g. "/x/dp/" plus "dp_data_backup__A" gives /x/dp/dp_data_backup__A/memo.db.
        File srcDbFile = new File(dpMainDir+recoveryDir, "memo.db");
        Log.d(TAG, "src db file Path: " + srcDbFile.getAbsolutePath());
        boolean retVal = true;

        if (!srcDbFile.exists()) {
            Log.d(TAG, "dp file not found.");
            msg.arg1 = MSG_RECOVERY_RESULT_MEMO_DB_NOT_FOUND;
            mHandler.sendMessage(msg);
            return;
        }

        File destDbFile = new File(getDatabasePath("memo.db"), "");
        Log.d(TAG, "destDbFile: " + destDbFile.getAbsolutePath());
        dbHelper.cancelAllAlarm(memoAlarmManager);
        dbHelper.close();
        retVal = FileUtils.copyFile(srcDbFile, destDbFile);

        if (retVal == false) {
            Log.d(TAG, "Error copy db file");
            // The helper was closed above, so a fresh instance is fetched to set again the alarms
            // stored in the database that was left unchanged, then closed.
            dbHelper = MemoDatabaseHelper.getDatabaseHelper(this);
            dbHelper.recoveryAllAlarm(memoAlarmManager);
            dbHelper.close();
            msg.arg1 = MSG_RECOVERY_RESULT_COPY_FAILED;
            mHandler.sendMessage(msg);
        } else {
            Utility u = new Utility();
            // Passes along the preferences editor created at the start of the method, together
            // with this context.
            u.updateItemStartIdAfterRecoveryData(editor, this);

            msg.arg1 = MSG_RECOVERY_RESULT_SUCCESS;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Copies the live memo.db to dpMainDir + "dp_data_backup__" + timestamp + "/memo.db". On
     * failure (no main directory, no database, folder or file creation throwing, or the copy
     * failing) it sends arg1 -1 with no path. On success it sends arg1 1 with the folder path in
     * the bundle.
     */
    public void doBackupData() {
        int result = -1;
        Message msg = new Message();
        msg.what = HANDLER_MSG_BACKUP_DONE;
        msg.arg1 = result;

        String dpMainDir = FileUtils.getDpMainDirPath();
        if (dpMainDir == null) {
            mHandler.sendMessage(msg);
            return;
        }
        File srcDbFile = new File(getDatabasePath("memo.db"), "");
        Log.d(TAG, "src db file Path: " + srcDbFile.getAbsolutePath());
        boolean retVal = true;

        if (!srcDbFile.exists()) {
            mHandler.sendMessage(msg);
            return;
        }

        // The suffix comes from a localisable date format applied to the current time; e.g. with
        // dpMainDir "/x/dp/" and suffix "S" the folder is /x/dp/dp_data_backup__S/. Two backups
        // whose times format to the same suffix use the same folder, because an existing folder is
        // not created again.
        String format = getResources().getString(R.string.str_backup_data_dir_name_format);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String backup_dir_suffix = sdf.format(System.currentTimeMillis());
        String dpBackupdirPath = dpMainDir+"dp_data_backup__"+backup_dir_suffix + "/";
        Log.d(TAG,"dpBackupdirPath: " + dpBackupdirPath);
        File dir = new File(dpBackupdirPath);
        // mkdir creates only the last path level, so dpMainDir itself must already exist.
        if (!dir.exists()) {
            try {
                dir.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendMessage(msg);
                return;
            }
        }

        String dbFileBackupPath = dpBackupdirPath+"memo.db";
        Log.d(TAG, "dbFileBackupPath: " + dbFileBackupPath);
        File destDbFile = new File(dbFileBackupPath);
        // If the target is missing, an empty file is created first; an existing memo.db in a
        // reused folder is passed to copyFile as it is.
        if (!destDbFile.exists()) {
            try {
                destDbFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendMessage(msg);
                return;
            }
        }
        retVal = FileUtils.copyFile(srcDbFile, destDbFile);

        if (retVal == false) {
            mHandler.sendMessage(msg);
        } else {
            // MyHandler reads any non-negative arg1 as success and then takes the folder path from
            // the bundle.
            msg.arg1 = 1;
            Bundle data = new Bundle();
            data.putString(HANDLER_MSG_KEY_FILEPATH, dpBackupdirPath);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the UI thread and turns the results that were sent into UI. In both cases it first
     * dismisses the progress dialog if it is still showing.
     */
    class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_BACKUP_DONE:
                    Log.d(TAG, "HANDLER_MSG_BACKUP_DONE");
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    // Every backup failure sends -1, so every failure case shows the same
                    // storage-write error.
                    if (msg.arg1 < 0) {
                        Toast.makeText(MemoDataBackupUI.this, R.string.str_write_sdcard_error, Toast.LENGTH_LONG).show();
                    } else {
                        String filePath = msg.getData().getString(HANDLER_MSG_KEY_FILEPATH);
                        Log.d(TAG,"filePath : " + filePath);
                        showViewBackupDirDialog(filePath);
                    }
                    break;
                case HANDLER_MSG_RECOVERY_DONE:
                    Log.d(TAG, "HANDLER_MSG_RECOVERY_DONE");
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    int toast_result;
                    // Each recovery error code picks its own message; any other arg1, including
                    // the initial -1, falls through to the success branch.
                    if (msg.arg1 == MSG_RECOVERY_RESULT_MEMO_DB_NOT_FOUND) {
                        toast_result = R.string.str_recovery_data_error_memo_db_not_found;
                    } else if (msg.arg1 == MSG_RECOVERY_RESULT_COPY_FAILED) {
                        toast_result = R.string.str_recovery_data_error_copy_falied;
                    } else if (msg.arg1 == MSG_RECOVERY_RESULT_DP_MAIN_DIR_NOT_FOUND) {
                        toast_result = R.string.str_recovery_data_error_dp_main_dir_not_found;
                    } else {
                        toast_result = R.string.str_recovery_data_success;
                        // On success it sets a flag and stores 100 as the widget group id. commit
                        // writes them synchronously, so both values are saved before the widget
                        // broadcast goes out.
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putBoolean("Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY", true);
                        editor.putLong("prefs_name_widget_current_group_id", 100L);
                        editor.commit();

                        //update all widget UI.
                        Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
                        sendBroadcast(it);
                    }
                    // The toast is shown for every recovery outcome, whether it is an error or a
                    // success.
                    Toast.makeText(MemoDataBackupUI.this, toast_result, Toast.LENGTH_LONG).show();
            }
            super.handleMessage(msg);
        }
    }


}
