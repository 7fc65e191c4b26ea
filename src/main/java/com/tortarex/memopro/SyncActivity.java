/*
 * Runs the sync screen: the user gets or enters an account, logs in to get a session id, and then
 * uploads or downloads the memo database and images. onCreate picks the account setup layout or
 * the main layout, depending on whether a username is stored. Button clicks start HttpsGetter
 * requests, and their results come back as messages to MyHandler, which passes the response text
 * to the handle_* methods. The image-list handler compares database MD5s and image names to build
 * file lists for SyncHelper, whose progress messages update the shared progress dialog through the
 * counters and flags held in fields. showProgressDialog must run before any list response arrives,
 * because it binds the dialog view fields that later steps write to.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.http.DigestHelper;
import com.tortarex.http.HttpsGetter;
import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.sync.SyncHelper;
import com.tortarex.memopro.sync.SyncHelper.UploadFileInfo;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;
import com.tortarex.xml.MyXml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * State is shared across two swapped layouts, one reused progress dialog, and the preferences file
 * that holds the credentials and session id.
 */
public class SyncActivity extends Activity {
	static final String TAG = "SyncActivity";
	/**
	 * Preference keys for the account, stored in the "MemoActivity" preferences file. The session
	 * id key is filled by HttpsGetter during login and read back for each list and transfer
	 * request.
	 */
	static final String SPN_DP_ACCOUNT_USERNAME = "SPN_DP_ACCOUNT_USERNAME";
	static final String SPN_DP_ACCOUNT_PASSWORD = "SPN_DP_ACCOUNT_PASSWORD";

	static final String SPN_SESSION_ID = "SPN_SESSION_ID";

	/**
	 * Created once in onCreate and passed to showProgressDialog on each upload or download, so the
	 * same Dialog object is reshown with fresh content.
	 */
	Dialog mProgressDialog;
	SharedPreferences mSp;
	SharedPreferences.Editor mEditor;

	/**
	 * Bundle key under which HttpsGetter puts the response body for MyHandler to read.
	 */
	static final String HMSG_HTTP_KEY_FOR_RESPONSE = "HMSG_HTTP_KEY_FOR_RESPONSE";

	/**
	 * Each request gets one success and one fail code. The two image-list success codes are also
	 * passed on to handle_get_image_list_response, which uses them to choose the direction.
	 */
	static final int HMSG_GENERATE_ACCOUNT_SUCCESS = 100;
	static final int HMSG_GENERATE_ACCOUNT_FAIL = 101;
	static final int HMSG_LOGIN_SUCCESS = 102;
	static final int HMSG_LOGIN_FAIL = 103;
	static final int HMSG_GET_IMAGE_LIST_FOR_DLOAD_SUCCESS = 104;
	static final int HMSG_GET_IMAGE_LIST_FOR_DLOAD_FAIL = 105;
	static final int HMSG_GET_IMAGE_LIST_FOR_UPLOAD_SUCCESS = 106;
	static final int HMSG_GET_IMAGE_LIST_FOR_UPLOAD_FAIL = 107;

	MyHandler mHandler;
	// 创建账户
	Button mBtnGenerateAccount;
	Button mBtnAlreadyHaveAccount;
	Button mBtnBacktoAccountSetup;
	Button mBtnSwitchUser;
	Button mBtnSaveAccount;
	LinearLayout mLayoutAccountSetup;
	LinearLayout mLayoutInputAccount;
	TextView mButtonOnProgressDialog;
	TextView mTextViewOnProgressDialog;
	EditText mEtUsername;
	EditText mEtPassword;
	TextView mTvGenerateHint;

	// 主界面
	Button mBtnUploadData;
	Button mBtnDownloadData;
	TextView mTvProgress;
	LinearLayout mLayoutButton;
	TextView mTvUsername;
	TextView mTvPassword;

	ProgressBar mPbOnProgressDialog;

	SyncHelper mSyncHelper;

	/**
	 * The remote list holds bare image names from the latest list response. The local list holds
	 * full paths returned by moveAllImageToImageHomeFolderIfNeedBe when the upload button is
	 * clicked.
	 */
	ArrayList<String> mImagePathRemoteList;
	ArrayList<String> mImagePathLocalList;
	LinearLayout mLayoutButtonOnProgressDialog;

	Dialog mDialogDloadDataConfirm = null;

	/**
	 * Latest per-file progress keyed by file name. It is rebuilt for each upload and summed in
	 * HMSG_UPLOAD_TOTAL_PROGRESS to get the overall percentage.
	 */
	ArrayList<UploadProgress> mUploadProgress;
	class UploadProgress{
		public String name;
		public int progress;
	};
	
	/**
	 * It is set true up front when no database copy needs uploading, or when a file whose name has
	 * "memo_" and ".db" reports success. It chooses which uploading hint text is shown.
	 */
	boolean mDbFileDone = false;	// 数据库文件上传完成
	
	/**
	 * done counts both successful and failed files, so it reaches total exactly once, when every
	 * file has reported. Total is the divisor for every percentage.
	 */
	int mUploadFileDoneNumber = 0;
	int mUploadFileTotalNumber = 0;
	boolean mUploadFailed = false;	// 有文件上传失败

	static final int SYNC_TYPE_DLOAD = 0;
	static final int SYNC_TYPE_UPLOAD = 1;
	/**
	 * Chooses which finished text setPBDialogFinish shows. It is set before each transfer starts.
	 */
	int mSyncType = SYNC_TYPE_DLOAD;

	/**
	 * Switches the progress dialog from its in-progress state to its result state: it picks the
	 * text, hides the bar, and shows an OK button that dismisses the dialog. Download always ends
	 * with the done text, and upload shows the failed text if any file failed.
	 */
	void setPBDialogFinish() {
		if (mSyncType == SYNC_TYPE_DLOAD)
			mTextViewOnProgressDialog.setText(R.string.str_sync_hint_download_done);
		else if (mUploadFailed)
			mTextViewOnProgressDialog.setText(R.string.str_sync_hint_upload_failed);
		else
			mTextViewOnProgressDialog.setText(R.string.str_sync_hint_upload_done);
		mPbOnProgressDialog.setVisibility(View.GONE);
		mLayoutButtonOnProgressDialog.setVisibility(View.VISIBLE);
		mButtonOnProgressDialog.setText(R.string.str_ok);
		mButtonOnProgressDialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressDialog.dismiss();
			}
		});
	}

	/**
	 * Reads the generate-account XML by plain string search and saves the new credentials only
	 * when the code is 200 and both values are non-empty.
	 */
	void handle_generate_account_response(final String response) {
		String tag_start = "<error_code>";
		String tag_end = "</error_code>";
		// A missing tag makes indexOf return -1, so pos_start becomes -1 + 12 = 11 while pos_end
		// is -1. The check below then returns without changing the screen.
		int pos_start = response.indexOf(tag_start) + tag_start.length();
		int pos_end = response.indexOf(tag_end);
		if (pos_end <= pos_start)
			return;

		String error_code = response.substring(pos_start, pos_end);
		// Any code other than 200 falls through, so nothing is saved and the setup layout stays
		// up.
		if (error_code.equals("200")) {
			String username = null;
			String password = null;

			tag_start = "<username>";
			tag_end = "</username>";
			pos_start = response.indexOf(tag_start) + tag_start.length();
			pos_end = response.indexOf(tag_end);
			if (pos_end > pos_start)
				username = response.substring(pos_start, pos_end);

			tag_start = "<password>";
			tag_end = "</password>";
			pos_start = response.indexOf(tag_start) + tag_start.length();
			pos_end = response.indexOf(tag_end);
			if (pos_end > pos_start)
				password = response.substring(pos_start, pos_end);

			// Both values must be present and non-empty. commit writes them synchronously, before
			// show_sync_main_activity reads them back to log in.
			if (username != null && password != null && username.length() > 0 && password.length() > 0) {
				// 获取用户名、密码成功，保存到sp中
				mEditor.putString(SPN_DP_ACCOUNT_USERNAME, username);
				mEditor.putString(SPN_DP_ACCOUNT_PASSWORD, password);
				mEditor.commit();

				// 显示同步主界面
				show_sync_main_activity();
			}
		}
	}

	/**
	 * Handles the image-list response for both directions. It parses the server's image names,
	 * compares the server database MD5 with the local memo.db, and then starts a download of the
	 * missing items or an upload of the changed items through SyncHelper.
	 */
	void handle_get_image_list_response(final String response, final int get_image_list_for) {
		// 对比服务器和本地的memo.db的md5，如果相同，则服务器一定不用下载，手机不用上传
		// 对于图片，则需要逐一下载上传，对比文件名即可
		File dbFile = new File(this.getDatabasePath("memo.db"), "");
		// The local hash is taken before parsing, so the same-database decision below can be made
		// for both directions.
		String local_db_md5 = DigestHelper.getMD5(dbFile.getAbsolutePath());

		String server_db_md5 = MyXml.getValue(response, "db_md5");
		// With no db_md5 tag, a download finishes at once with the done text, because there is
		// nothing to fetch. An upload carries on and treats the databases as different, so the
		// database copy is uploaded.
		if(server_db_md5 == null){
			if(get_image_list_for == HMSG_GET_IMAGE_LIST_FOR_DLOAD_SUCCESS){
				Log.d(TAG, "server_db_md5 null, server no data");
				mSyncType = SYNC_TYPE_DLOAD;
				setPBDialogFinish();
				return;
			}
		}else{
			Log.d(TAG, "server_db_md5:" + server_db_md5);
		}
		Log.d(TAG, "local_db_md5: " + local_db_md5);
		boolean is_server_db_same_as_local = false; // 假设服务器数据库和本地不一致
		// The databases count as the same only when the server sent a hash and it equals the local
		// one.
		if(server_db_md5 != null && local_db_md5.equals(server_db_md5))
			is_server_db_same_as_local = true;

		String tag_start = "<error_code>";
		String tag_end = "</error_code>";
		int pos_start = response.indexOf(tag_start) + tag_start.length();
		int pos_end = response.indexOf(tag_end);
		if (pos_end <= pos_start)
			return;

		String error_code = response.substring(pos_start, pos_end);
		if (error_code.equals("200")) {
			// 首先获取服务器的图片列表
			mImagePathRemoteList = new ArrayList<String>();
			String substr = response;
			// Each pass takes one <image>…</image> and cuts the string after its closing tag. For
			// "<image>a.jpg</image><image>b.png</image>", the passes add a.jpg, then b.png, and on
			// the third pass indexOf returns -1, which ends the loop.
			do {
				tag_start = "<image>";
				tag_end = "</image>";
				pos_start = substr.indexOf(tag_start) + tag_start.length();
				pos_end = substr.indexOf(tag_end);
				if (pos_end > pos_start) {
					String imagePath = substr.substring(pos_start, pos_end);
					mImagePathRemoteList.add(imagePath);
					Log.d(TAG, "Remote image: " + imagePath);

					substr = substr.substring(pos_end + tag_end.length());
				} else if (pos_end >= 0) {
					substr = substr.substring(pos_end + tag_end.length());
				}
			} while (pos_end > 0);

			if (get_image_list_for == HMSG_GET_IMAGE_LIST_FOR_DLOAD_SUCCESS) {
				// 手机和服务器的md5相同，就不下载memo_latest.db
				
				// 获取手机上的图片
				ArrayList<String> localImageList = getImageListOfHomeFolder();

				// 需要下载的图片，一一列举出来
				ArrayList<String> destFileFullPathList = new ArrayList<String>();
				ArrayList<String> fileNameList = new ArrayList<String>();
				
				// The server's memo_latest.db is written over the live memo.db path. The two lists
				// are filled in step, so index i pairs a destination path with a server file name.
				if (!is_server_db_same_as_local) {
					File dstDbFile = new File(this.getDatabasePath("memo.db"), "");
					Log.d(TAG, "download: memo_latest.db to " + dstDbFile.getAbsolutePath());
					String targetFileOnServer = "memo_latest.db";
					destFileFullPathList.add(dstDbFile.getAbsolutePath());
					fileNameList.add(targetFileOnServer);
				}

				// 遍历服务器的图片，只下载手机上没有的
				for (String remoteImageName : mImagePathRemoteList) {
					boolean needDownload = true;
					for (String localImageFullPath : localImageList) {
						// Matching is by substring, so remote "123.jpg" matches local
						// ".../123.jpg" and is not downloaded again.
						if (localImageFullPath.contains(remoteImageName)) {
							needDownload = false;
							break;
						}
					}

					if (!needDownload)
						continue;
					
					// Names that resolve outside the image folder, such as ones containing "../",
					// are skipped before being used as a destination path.
					if (!isInsideImageFolder(FileUtils.getImageFullPath(remoteImageName))) {
						Log.d(TAG, "skip remote image outside image folder: " + remoteImageName);
						continue;
					}
					
					destFileFullPathList.add(FileUtils.getImageFullPath(remoteImageName));
					fileNameList.add(remoteImageName);
					
					Log.d(TAG, "download:" + remoteImageName + " to " + FileUtils.getImageFullPath(remoteImageName));
				}

				// Download text starts at 0%. Later updates come from
				// HMSG_DOWNLOAD_TOTAL_PROGRESS.
				mTextViewOnProgressDialog.setText(getString(R.string.str_sync_hint_downloading) + "  0%");
				mSyncType = SYNC_TYPE_DLOAD;
				// If neither the database nor any image is needed, the dialog finishes without
				// starting SyncHelper.
				if(destFileFullPathList == null || destFileFullPathList.size() == 0){
					setPBDialogFinish();
				}else{
					// SyncHelper gets the stored session id for its requests and reports back to
					// mHandler with HMSG_DOWNLOAD_* messages.
					mSyncHelper = new SyncHelper(mHandler, this, mSp.getString(SPN_SESSION_ID, ""));
					mSyncHelper.downloadFileList(destFileFullPathList, fileNameList);
				}
			} else if (get_image_list_for == HMSG_GET_IMAGE_LIST_FOR_UPLOAD_SUCCESS) {
				// 数据库不同时上传数据库副本，另外上传服务器上没有的图片

				ArrayList<UploadFileInfo> uploadFileInfoList = new ArrayList<UploadFileInfo>();
				UploadFileInfo ufi = new UploadFileInfo();
				
				// Starting as true means an upload of images only shows the data-done hint from
				// the first progress message.
				mDbFileDone = true;	// 假设数据库文件已经上传完成
				if (!is_server_db_same_as_local) {
					// 生成一个带有时间戳的数据库文件副本，上传后删除
					File srcDbFile = new File(this.getDatabasePath("memo.db"), "");
					Log.d(TAG, "src db file Path: " + srcDbFile.getAbsolutePath());
					if (!srcDbFile.exists()) {
						Toast.makeText(this, "src db file not exist", Toast.LENGTH_SHORT).show();
						Log.d(TAG, "src db file not exist");
						return;
					}
					// The copy is named memo_<millis>.db in the app files folder. That name
					// pattern is what the upload-success case looks for to set mDbFileDone, and
					// mDeleteAfterUpload removes the copy after sending.
					String dstFolderPath = this.getFilesDir().getAbsolutePath();
					if (!dstFolderPath.endsWith("/"))
						dstFolderPath += "/";
					String dstFileName = "memo_" + System.currentTimeMillis() + ".db";
					File dstFile = new File(dstFolderPath + dstFileName);
					Log.d(TAG, "dest db file Path: " + dstFile.getAbsolutePath());
					try {
						dstFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						Log.d(TAG, "create dest file failed. ");
						Toast.makeText(this, "create dest file failed. ", Toast.LENGTH_SHORT).show();
						return;
					}
					FileUtils.copyFile(srcDbFile, dstFile);

					ufi.mSrcFilePath = dstFile.getAbsolutePath();
					ufi.mUploadUrl = "https://www.memo-sync.example/upload_file.php";
					ufi.mDeleteAfterUpload = true;
					uploadFileInfoList.add(ufi);

					mDbFileDone = false;
					Log.d(TAG, "upload:" + dstFile.getAbsolutePath());
				}
				
				// The list comes from the database. If the database helper returns no paths, no
				// images are queued.
				if(mImagePathLocalList != null){
					for (String localImageFullPath : mImagePathLocalList) {
						boolean needUpload = true;
						for (String remoteImageName : mImagePathRemoteList) {
							if (localImageFullPath.contains(remoteImageName)) {
								needUpload = false;
								break;
							}
						}
						// Only images whose path contains no remote name and that exist on disk
						// are queued.
						if (!needUpload || !new File(localImageFullPath).exists())	// 还没画过的手写图片没有文件
							continue;
	
						ufi = new UploadFileInfo();
						ufi.mSrcFilePath = localImageFullPath;
						ufi.mUploadUrl = "https://www.memo-sync.example/upload_file.php";
						ufi.mDeleteAfterUpload = false;
						uploadFileInfoList.add(ufi);
						Log.d(TAG, "upload:" + localImageFullPath);
					}
				}
				
				// Upload text starts at 1% to match the floor applied in
				// HMSG_UPLOAD_TOTAL_PROGRESS.
				mTextViewOnProgressDialog.setText(getString(R.string.str_sync_hint_uploading) + "  1%");	// 进度从1%开始
				mSyncType = SYNC_TYPE_UPLOAD;
				// Cleared for each run, so a failure in an earlier upload does not affect this
				// run's final text.
				mUploadFailed = false;
				if (uploadFileInfoList != null && uploadFileInfoList.size() != 0) {
					// The counters and the per-file map are reset before the threads start,
					// because every completion message counts against mUploadFileTotalNumber.
					mUploadProgress = new ArrayList<UploadProgress>();
					mUploadFileDoneNumber = 0;
					mUploadFileTotalNumber = uploadFileInfoList.size();
					mSyncHelper = new SyncHelper(mHandler, this, mSp.getString(SPN_SESSION_ID, ""));
					// Files are uploaded on several threads and can finish in any order, so
					// completion is detected by counting messages, not by HMSG_UPLOAD_FINISH.
					mSyncHelper.uploadFileListInMultiThread(uploadFileInfoList);
				} else {
					setPBDialogFinish();
				}
			}
		} else {
			// 出错了
			Toast.makeText(this, "get image list  failed.", Toast.LENGTH_SHORT).show();
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Runs after the login request. By then HttpsGetter has stored the session id, and this method
	 * only updates the buttons and hint for the returned code.
	 */
	void handle_login_response(final String response) {
		String tag_start = "<error_code>";
		String tag_end = "</error_code>";
		int pos_start = response.indexOf(tag_start) + tag_start.length();
		int pos_end = response.indexOf(tag_end);
		if (pos_end <= pos_start)
			return;

		String error_code = response.substring(pos_start, pos_end);
		if (error_code.equals("200")) {
			// 显示"用户名登录成功"
			Toast.makeText(this, R.string.str_sync_hint_login_success, Toast.LENGTH_SHORT).show();
			// On 200, the progress hint is hidden and the upload, download and switch-user buttons
			// are shown.
			mTvProgress.setVisibility(View.GONE);
			// 显示上传、下载按钮
			mLayoutButton.setVisibility(View.VISIBLE);
			mBtnUploadData.setVisibility(View.VISIBLE);
			mBtnDownloadData.setVisibility(View.VISIBLE);
			mBtnSwitchUser.setVisibility(View.VISIBLE);

		} else if (error_code.equals("401")) {
			// 用户名或密码错误
			mTvProgress.setText(R.string.str_sync_hint_login_failed_account_error);
			// On 401, only switch user is offered, so the user can enter a different account.
			mLayoutButton.setVisibility(View.VISIBLE);
			// 隐藏上传、下载按钮，只显示"切换用户"
			mBtnUploadData.setVisibility(View.GONE);
			mBtnDownloadData.setVisibility(View.GONE);
			mBtnSwitchUser.setVisibility(View.VISIBLE);
		} else {
			// 一般故障
			mTvProgress.setText(R.string.str_sync_hint_login_failed);
		}
	}

	/**
	 * Inflates a fresh dialog layout on each call and rebinds the four dialog view fields to it.
	 * Code that runs later, including MyHandler, writes to these fields, so this call must come
	 * first.
	 */
	public void showProgressDialog(final Context context, Dialog dialog, int text_id) {
		View convertView = LayoutInflater.from(context).inflate(R.layout.dialog_sync, null);
		mTextViewOnProgressDialog = (TextView) convertView.findViewById(R.id.tv_text);
		mButtonOnProgressDialog = (TextView) convertView.findViewById(R.id.tv_button);
		mPbOnProgressDialog = (ProgressBar) convertView.findViewById(R.id.pb);
		mLayoutButtonOnProgressDialog = (LinearLayout) convertView.findViewById(R.id.layout_dialog_button);

		mTextViewOnProgressDialog.setText(text_id);
		if (dialog == null)
			dialog = new Dialog(context, R.style.CustomDialog);
		dialog.setContentView(convertView);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Account keys, the session id and the theme settings are all read from this one
		// preferences file.
		mSp = getSharedPreferences("MemoActivity", Activity.MODE_PRIVATE);
		mEditor = mSp.edit();

		mHandler = new MyHandler();

		// Made before either layout is shown, because both the upload click and the download click
		// reuse it.
		mProgressDialog = new Dialog(this, R.style.CustomDialog);

		// 检查是否已经保存了用户名
		if (mSp.getString(SPN_DP_ACCOUNT_USERNAME, "").equals(""))
			show_account_setup_activity();
		else
			show_sync_main_activity();
	}

	/**
	 * Reapplies the theme after each setContentView, because switching layouts replaces every
	 * view.
	 */
	void updateUI() {
		// 主要是设置主题
		Style style = new Style();
		style.updateStyleUI((LinearLayout) findViewById(R.id.layout_title_bar),
				(RelativeLayout) findViewById(R.id.layout_sub_title_bar), (TextView) findViewById(R.id.tv_title),
				(ImageView) findViewById(R.id.btn_back), mSp);

		MemoThemeHelper mThemeHelper = new MemoThemeHelper(mSp);
		MemoTheme theme = mThemeHelper.getTheme();
		mThemeHelper.getThemeIndex();

		int color = theme.mTextColor;
		LinearLayout mEditor_layout_for_theme = (LinearLayout) findViewById(R.id.layout_for_theme);
		if (theme.mUseDrawableResource) {
			mEditor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
		} else {
			mEditor_layout_for_theme.setBackgroundColor(theme.mBgColor);
		}

		// 文本颜色使用主题要求的颜色
		int[] viewId = { 
				R.id.tv_account_hint, R.id.tv_username, R.id.tv_password, R.id.tv_username_hint,
				R.id.tv_password_hint, R.id.tv_progress, R.id.tv_generate_hint, R.id.tv_account_setup_hint
		};
		for (int id : viewId) {
			TextView tv = (TextView) findViewById(id);
			if (tv != null)
				tv.setTextColor(color);
		}
	}

	/**
	 * Sets up the account setup layout with two panels: the choice between generating an account
	 * or entering one, and the input form. It wires the buttons that move between them.
	 */
	void show_account_setup_activity() {
		setContentView(R.layout.sync_account_setup);
		mBtnGenerateAccount = (Button) findViewById(R.id.btn_generate_account);
		mBtnAlreadyHaveAccount = (Button) findViewById(R.id.btn_already_have_account);
		mBtnSaveAccount = (Button) findViewById(R.id.btn_save_account);
		mBtnBacktoAccountSetup = (Button) findViewById(R.id.btn_backto_account_setup);
		mLayoutAccountSetup = (LinearLayout) findViewById(R.id.layout_account_setup);
		mLayoutInputAccount = (LinearLayout) findViewById(R.id.layout_input_account);
		mLayoutAccountSetup.setVisibility(View.VISIBLE);
		mLayoutInputAccount.setVisibility(View.GONE);

		mTvGenerateHint = (TextView) findViewById(R.id.tv_generate_hint);
		mTvGenerateHint.setVisibility(View.INVISIBLE);

		mEtUsername = (EditText) findViewById(R.id.et_username);
		mEtPassword = (EditText) findViewById(R.id.et_password);

		mBtnGenerateAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the server to create an account. The response goes to
				// handle_generate_account_response through HMSG_GENERATE_ACCOUNT_SUCCESS.
				HttpsGetter getter = new HttpsGetter(mHandler, null, HMSG_HTTP_KEY_FOR_RESPONSE,
						HMSG_GENERATE_ACCOUNT_SUCCESS, HMSG_GENERATE_ACCOUNT_FAIL, "https://www.memo-sync.example/generate_user.php");
				getter.get();
				mTvGenerateHint.setText(R.string.str_sync_account_generating);
				mTvGenerateHint.setVisibility(View.VISIBLE);
				// Both choices stay disabled while the request runs. The fail case in MyHandler
				// turns them back on.
				mBtnGenerateAccount.setEnabled(false);
				mBtnAlreadyHaveAccount.setEnabled(false);
			}
		});

		mBtnAlreadyHaveAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLayoutAccountSetup.setVisibility(View.GONE);
				mLayoutInputAccount.setVisibility(View.VISIBLE);
			}
		});

		mBtnSaveAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查用户名和密码是否为空或过长
				if (mEtUsername.length() <= 0 || mEtPassword.length() <= 0 || mEtUsername.length() > 100 || mEtPassword.length() > 100) {
					Toast.makeText(SyncActivity.this, R.string.str_sync_username_password_error, Toast.LENGTH_SHORT).show();
					return;
				}

				// 保存用户名和密码
				mEditor.putString(SPN_DP_ACCOUNT_USERNAME, mEtUsername.getText().toString());
				mEditor.putString(SPN_DP_ACCOUNT_PASSWORD, mEtPassword.getText().toString());
				mEditor.commit();

				// 显示账户同步主界面
				show_sync_main_activity();
			}
		});

		mBtnBacktoAccountSetup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLayoutAccountSetup.setVisibility(View.VISIBLE);
				mLayoutInputAccount.setVisibility(View.GONE);
			}
		});

		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 设置主题
		updateUI();

	}

	/**
	 * Shows the main sync layout and starts a login with the stored credentials each time it is
	 * shown. The action buttons stay hidden until handle_login_response decides which ones to
	 * show.
	 */
	void show_sync_main_activity() {
		setContentView(R.layout.sync_main);

		mBtnSwitchUser = (Button) findViewById(R.id.btn_switch_account);
		mLayoutButton = (LinearLayout) findViewById(R.id.layout_button);
		mLayoutButton.setVisibility(View.GONE);
		mBtnUploadData = (Button) findViewById(R.id.btn_upload_data);
		mBtnDownloadData = (Button) findViewById(R.id.btn_download_data);
		mTvProgress = (TextView) findViewById(R.id.tv_progress);
		mTvUsername = (TextView) findViewById(R.id.tv_username);
		mTvPassword = (TextView) findViewById(R.id.tv_password);

		String username = mSp.getString(SPN_DP_ACCOUNT_USERNAME, "");
		String password = mSp.getString(SPN_DP_ACCOUNT_PASSWORD, "");
		mTvUsername.setText(username);
		mTvPassword.setText(password);

		// 使用用户名和密码登录，获取session_id来确保后续操作的权限
		String login_url = "https://www.memo-sync.example/app_login.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
		HttpsGetter getter = new HttpsGetter(mHandler, null, HMSG_HTTP_KEY_FOR_RESPONSE, HMSG_LOGIN_SUCCESS, HMSG_LOGIN_FAIL, login_url);
		getter.setSaveSessionId(true, mEditor, SPN_SESSION_ID);	// session_id保存到sp中
		getter.get();

		mBtnUploadData.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is filled first, because the next line hides a view that
				// showProgressDialog has just bound.
				showProgressDialog(SyncActivity.this, mProgressDialog, R.string.str_sync_hint_prepare);
				mProgressDialog.setCancelable(false);
				mLayoutButtonOnProgressDialog.setVisibility(View.GONE);
				Toast.makeText(SyncActivity.this, R.string.str_sync_upload_speed_hint, Toast.LENGTH_LONG).show();

				// This must finish before the list request is sent, because the upload branch of
				// handle_get_image_list_response reads mImagePathLocalList.
				mImagePathLocalList = moveAllImageToImageHomeFolderIfNeedBe();// 所有图片文件都复制到image home下面比较容易实现逻辑

				// The session id saved at login, or "" if none was stored.
				String sessionID = mSp.getString(SPN_SESSION_ID, "");
				HttpsGetter getter = new HttpsGetter(mHandler, sessionID, HMSG_HTTP_KEY_FOR_RESPONSE, HMSG_GET_IMAGE_LIST_FOR_UPLOAD_SUCCESS,
						HMSG_GET_IMAGE_LIST_FOR_UPLOAD_FAIL, "https://www.memo-sync.example/image_list_get.php");
				getter.get();

			}
		});

		mBtnDownloadData.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDloadDataConfirmDialog();
			}
		});

		mBtnSwitchUser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				show_account_setup_activity();
			}
		});

		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 设置主题
		updateUI();
	}

	// 显示下载提示框，警告输入
	void showDloadDataConfirmDialog() {

		// 下载提示框，上载则不用提示
		mDialogDloadDataConfirm = new Dialog(SyncActivity.this, R.style.CustomDialog);

		// Confirming shows the progress dialog and then requests the server image list. The DLOAD
		// codes make the response handler take the download branch.
		OnClickListener positive_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialogDloadDataConfirm.dismiss();

				// 点击ok，这里要做两件事，
				// 1，显示ProgressDialog
				showProgressDialog(SyncActivity.this, mProgressDialog, R.string.str_sync_hint_prepare);
				mProgressDialog.setCancelable(false);
				mLayoutButtonOnProgressDialog.setVisibility(View.GONE);
				// 2，建立http链路，获取全部图片列表
				String sessionID = mSp.getString(SPN_SESSION_ID, "");
				HttpsGetter getter = new HttpsGetter(mHandler, sessionID, HMSG_HTTP_KEY_FOR_RESPONSE, HMSG_GET_IMAGE_LIST_FOR_DLOAD_SUCCESS,
						HMSG_GET_IMAGE_LIST_FOR_DLOAD_FAIL, "https://www.memo-sync.example/image_list_get.php");
				getter.get();
			}
		};

		OnClickListener negative_listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialogDloadDataConfirm.dismiss();
			}
		};

		// Utility shows the confirmation in the given dialog, with the icon and the two listeners.
		Utility utility = new Utility();
		utility.showCommonConfirmDialog(SyncActivity.this, mDialogDloadDataConfirm, R.string.str_sync_dload_data_confirm, R.drawable.ic_sync,
				positive_listener, negative_listener);
	}

	// 确保所有在数据库中的图片都已经复制到图片目录下面
	ArrayList<String> moveAllImageToImageHomeFolderIfNeedBe() {
		// Copies every existing image that lives outside the image folder into it, points the
		// database row at the copy, and returns the updated path list for the upload comparison.
		MemoDatabaseHelper dbHelper = MemoDatabaseHelper.getDatabaseHelper(this);
		// The two lists are read in the same call sequence and paired by index, so entry i of the
		// ids belongs to entry i of the paths.
		ArrayList<Long> imageIDList = dbHelper.getAllImageID();
		ArrayList<String> imagePathList = dbHelper.getAllImagePath();
		if(imagePathList != null){
			String imageFolderPath = FileUtils.getImageFolderPath();
			int len = imagePathList.size();
			for (int i = 0; i < len; i++) {
				String imagePath = imagePathList.get(i);
				Long imageId = imageIDList.get(i);
				Log.d(TAG, "ID:" + imageId + " path:" + imagePath);
	
				File f = new File(imagePath);
				// A row whose file is missing keeps its old path in the returned list. The upload
				// loop later skips it with its own exists check.
				if (!f.exists()) {
					Log.d(TAG, "file[" + imagePath + "] not exist");
					continue;
				}
	
				// indexOf returning 0 means the path starts with the folder path, so the file is
				// already in place.
				if (imagePath.indexOf(imageFolderPath) == 0) {
					// 说明这个图片已经在图片目录下面了
				} else {
					// 将图片复制到图片目录下，并更新数据库中的路径
					String suffix = imagePath.substring(imagePath.lastIndexOf("."));
					String newImageName = (System.currentTimeMillis() + i) + suffix;
					String newImagePath = FileUtils.getImageFullPath(newImageName);
					FileUtils.copyFile(imagePath, newImagePath);
					Log.d(TAG, "copy " + imagePath + " to " + newImagePath);
					dbHelper.updateTaskImage(imageId, newImagePath);
	
					// The returned list uses the new path, so the upload compares and sends the
					// copy in the image folder.
					imagePathList.set(i, newImagePath);
				}
			}
		}
		// The helper is closed on every path. If the database returns no paths, null is returned.
		dbHelper.close();
		return imagePathList;
	}

	// 判断路径是否位于图片目录之下
	private boolean isInsideImageFolder(String fullPath) {
		// Compares canonical paths, so a name like "../x.jpg" resolves outside the base and
		// returns false.
		try {
			String base = new File(FileUtils.getImageFolderPath()).getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			// The trailing separator stops a sibling folder from matching: with base "/a/img/",
			// the path "/a/img2/x.jpg" fails the check, although "/a/img2/x.jpg" does start with
			// "/a/img".
			if (!base.endsWith(File.separator))
				base += File.separator;
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	// 获取图片目录下的所有文件路径
	ArrayList<String> getImageListOfHomeFolder() {
		// Returns the absolute paths of the plain files directly in the image folder. Subfolders
		// are not searched.
		ArrayList<String> imageListOfHomeFolder = new ArrayList<String>();

		String imageFolderPath = FileUtils.getImageFolderPath();
		File f = new File(imageFolderPath);
		// The folder is created if missing, so a first download has somewhere to write. A missing
		// or unreadable listing gives an empty list.
		if (!f.exists())
			f.mkdirs();

		File[] fList = f.listFiles();
		if(fList != null){
			for (File file : fList) {
				String imagePath = file.getAbsolutePath();
				if (file.isFile()) {
					Log.d(TAG, "Local image:" + imagePath);
					imageListOfHomeFolder.add(imagePath); // 添加图片到列表中
				}
			}
		}

		return imageListOfHomeFolder;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds it, which is the main
	 * thread in onCreate, so every view update below runs on the UI thread.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// 生成账户Handler
			case HMSG_GENERATE_ACCOUNT_SUCCESS:
				Log.d(TAG, "HMSG_GENERATE_ACCOUNT_SUCCESS");
				String response = msg.getData().getString(HMSG_HTTP_KEY_FOR_RESPONSE);
				Log.d(TAG, "response:" + response);
				handle_generate_account_response(response);
				break;
			case HMSG_GENERATE_ACCOUNT_FAIL:
				Log.d(TAG, "HMSG_GENERATE_ACCOUNT_FAIL");
				// On failure, the buttons are enabled again so the user can retry or enter an
				// account.
				mTvGenerateHint.setText(R.string.str_sync_generate_account_error);
				mBtnGenerateAccount.setEnabled(true);
				mBtnAlreadyHaveAccount.setEnabled(true);
				break;

			// 登录Handler
			case HMSG_LOGIN_SUCCESS:
				Log.d(TAG, "HMSG_LOGIN_SUCCESS");
				response = msg.getData().getString(HMSG_HTTP_KEY_FOR_RESPONSE);
				handle_login_response(response);
				break;
			case HMSG_LOGIN_FAIL:
				Log.d(TAG, "HMSG_LOGIN_FAIL");
				// A transport failure shows the general login-failed hint. The buttons stay
				// hidden.
				mTvProgress.setText(R.string.str_sync_hint_login_failed);
				break;

			// 下载图片Handler
			case HMSG_GET_IMAGE_LIST_FOR_DLOAD_SUCCESS:
				Log.d(TAG, "HMSG_GET_IMAGE_LIST_FOR_DLOAD_SUCCESS");
				response = msg.getData().getString(HMSG_HTTP_KEY_FOR_RESPONSE);
				handle_get_image_list_response(response, HMSG_GET_IMAGE_LIST_FOR_DLOAD_SUCCESS);
				break;
			case HMSG_GET_IMAGE_LIST_FOR_DLOAD_FAIL:
				Log.d(TAG, "HMSG_GET_IMAGE_LIST_FOR_DLOAD_FAIL");
				// The dialog is turned into a result with an OK button, as in setPBDialogFinish,
				// but with failure text.
				mPbOnProgressDialog.setVisibility(View.GONE);
				mTextViewOnProgressDialog.setText(R.string.str_sync_hint_download_failed);
				mLayoutButtonOnProgressDialog.setVisibility(View.VISIBLE);
				mButtonOnProgressDialog.setText(R.string.str_ok);
				mButtonOnProgressDialog.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mProgressDialog.dismiss();
					}
				});
				break;

			case HMSG_GET_IMAGE_LIST_FOR_UPLOAD_SUCCESS:
				Log.d(TAG, "HMSG_GET_IMAGE_LIST_FOR_UPLOAD_SUCCESS");
				response = msg.getData().getString(HMSG_HTTP_KEY_FOR_RESPONSE);
				handle_get_image_list_response(response, HMSG_GET_IMAGE_LIST_FOR_UPLOAD_SUCCESS);
				break;
			case HMSG_GET_IMAGE_LIST_FOR_UPLOAD_FAIL:
				Log.d(TAG, "HMSG_GET_IMAGE_LIST_FOR_UPLOAD_FAIL");
				mPbOnProgressDialog.setVisibility(View.GONE);
				mTextViewOnProgressDialog.setText(R.string.str_sync_hint_upload_failed);
				mLayoutButtonOnProgressDialog.setVisibility(View.VISIBLE);
				mButtonOnProgressDialog.setText(R.string.str_ok);
				mButtonOnProgressDialog.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mProgressDialog.dismiss();
					}
				});
				break;

			case SyncHelper.HMSG_UPLOAD_ONE_FILE_SUCCESS:	// 上传一个文件成功
				Log.d(TAG, "HMSG_UPLOAD_ONE_FILE_SUCCESS");
				mUploadFileDoneNumber++;
				// Integer percentage of completed files. For example, 2 done of 5 gives 40.
				int progress = mUploadFileDoneNumber * 100 / mUploadFileTotalNumber;
				String filename = msg.getData().getString("HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME");
				// Matches the memo_<millis>.db copy name. Once it has been sent, the hint switches
				// to the data-done text.
				if(filename.contains("memo_") && filename.contains(".db"))
					mDbFileDone = true;
				if(mDbFileDone)
					mTextViewOnProgressDialog.setText(getString(R.string.str_sync_hint_uploading_when_data_done) + " " + progress + "%");
				else
					mTextViewOnProgressDialog.setText(getString(R.string.str_sync_hint_uploading) + " " + progress + "%");
				// The last file to report, whether it succeeded or failed, triggers the finished
				// state.
				if (mUploadFileDoneNumber == mUploadFileTotalNumber) {
					setPBDialogFinish();
				}
				break;
			case SyncHelper.HMSG_UPLOAD_ONE_FILE_FAIL:	// 上传一个文件失败
				Log.d(TAG, "HMSG_UPLOAD_ONE_FILE_FAIL");
				// A failed file still counts as done, so the run can reach its total and finish,
				// with mUploadFailed choosing the failed text.
				mUploadFileDoneNumber++;
				mUploadFailed = true;
				if (mUploadFileDoneNumber == mUploadFileTotalNumber) {
					setPBDialogFinish();
				}
				break;
			case SyncHelper.HMSG_UPLOAD_TOTAL_PROGRESS:	// 上传进度
				progress = msg.getData().getInt("HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS");
				String name = msg.getData().getString("HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME");
				boolean add = true;
				// Replaces the stored value for a file already seen and appends an entry for a new
				// name, so each file contributes only its latest progress.
				for(UploadProgress up : mUploadProgress){
					if(up.name.equals(name)){
						up.progress = progress;
						add = false;
						break;
					}
				}
				if(add){
					UploadProgress up = new UploadProgress();
					up.name = name;
					up.progress = progress;
					mUploadProgress.add(up);
				}
				int total = 0;
				for(UploadProgress up : mUploadProgress){
					total += up.progress;
				}
				// The sum is averaged over all files, counting silent ones as 0. With 3 files at
				// 50 and 80, it gives 130 / 3 = 43.
				progress = total / mUploadFileTotalNumber;
				
				// 进度不超过已完成文件的比例
				if(progress > mUploadFileDoneNumber * 100 / mUploadFileTotalNumber)
					progress = mUploadFileDoneNumber * 100 / mUploadFileTotalNumber;
				// The raise to 1 keeps the display consistent with the starting text.
				if(progress < 1)
					progress = 1;	// 进度从1%开始
				
				if(mDbFileDone)
					mTextViewOnProgressDialog.setText(getString(R.string.str_sync_hint_uploading_when_data_done) + " " + progress + "%");
				else
					mTextViewOnProgressDialog.setText(getString(R.string.str_sync_hint_uploading) + " " + progress + "%");
				break;
			case SyncHelper.HMSG_UPLOAD_FINISH:	// 上传结束
				Log.d(TAG, "HMSG_UPLOAD_FINISH");
				// No action is taken here. Completion is detected by the counters in the per-file
				// cases.
				break;
			
			// 下载图片
			case SyncHelper.HMSG_DOWNLOAD_VERIFY_ONE_FILE_START:
				// The per-file download messages are only logged. The text comes from the
				// total-progress case, and the end from HMSG_DOWNLOAD_FINISH.
				Log.d(TAG, "HMSG_DOWNLOAD_VERIFY_ONE_FILE_START");
				break;
				
			case SyncHelper.HMSG_DOWNLOAD_ONE_FILE_SUCCESS:
				Log.d(TAG, "HMSG_DOWNLOAD_ONE_FILE_SUCCESS");
				break;
				
			case SyncHelper.HMSG_DOWNLOAD_ONE_FILE_FAIL:
				Log.d(TAG, "HMSG_DOWNLOAD_ONE_FILE_FAIL");
				break;

			case SyncHelper.HMSG_DOWNLOAD_TOTAL_PROGRESS:	// 下载总进度
				Log.d(TAG, "HMSG_DOWNLOAD_TOTAL_PROGRESS");
				// SyncHelper sends the overall download percentage directly, so it is shown
				// without recomputing.
				progress = msg.getData().getInt("HMSG_DOWNLOAD_PROGRESS_DATA_KEY_INTEGER");
				mTextViewOnProgressDialog.setText(getString(R.string.str_sync_hint_downloading) + " " + progress + "%");
				break;

			case SyncHelper.HMSG_DOWNLOAD_FINISH:	// 下载结束
				Log.d(TAG, "HMSG_DOWNLOAD_FINISH");
				Utility util = new Utility();
				// Runs Utility's post-download update with the preferences editor before the
				// dialog switches to its finished state.
				util.updateItemStartIdAfterRecoveryData(mEditor, SyncActivity.this);
				setPBDialogFinish();
				break;
			default:
			}
		}
	}
}
