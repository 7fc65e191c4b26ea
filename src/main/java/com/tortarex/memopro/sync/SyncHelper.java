/*
 * Uploads local files to a sync server and downloads files from it over HTTP(S), reporting every
 * outcome to the caller's Handler as Message codes instead of return values. The public entry
 * points build per-item lists and start AsyncTask subclasses, whose doInBackground walks the items
 * one at a time on a background thread. An upload posts each file as multipart/form-data, then
 * passes the first response line to handle_upload_file_response, which checks the error code and
 * compares the server's md5 with the local file. A download writes into one temp file in the app's
 * files directory, sends that file's md5 to a verify URL, and copies the file to its target only
 * after the server accepts it. Every request carries the constructor's session id as a PHPSESSID
 * cookie, and each task that runs to the end of its loop sends one FINISH message.
 */
package com.tortarex.memopro.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tortarex.http.DigestHelper;
import com.tortarex.memopro.FileUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds the Handler, Context and session id shared by every task it starts, so all tasks report to
 * the same Handler.
 */
public class SyncHelper {

    private static final String TAG = "SyncHelper";
    public static final String LOGIN_URL = "https://www.memo-sync.example/app_login.php";
    public static final String UPLOAD_URL = "https://www.memo-sync.example/upload_file.php";
    public static final String GENERATE_ACCOUNT_URL = "https://www.memo-sync.example/generate_user.php";
    public static final String FILE_MD5_VERIFY_URL = "https://www.memo-sync.example/file_verify.php";

    public static final String GET_IMAGE_LIST_URL = "https://www.memo-sync.example/image_list_get.php";
    public static final String DOWNLOAD_URL = "https://www.memo-sync.example/dload_file.php";
    /**
     * Upload codes for Message.what are 1 to 4 and download codes are 10 to 15, so one Handler can
     * tell which operation a message belongs to.
     */
    public static final int HMSG_UPLOAD_ONE_FILE_SUCCESS = 1;
    public static final int HMSG_UPLOAD_ONE_FILE_FAIL = 2;
    public static final int HMSG_UPLOAD_TOTAL_PROGRESS = 3;
    public static final int HMSG_UPLOAD_FINISH = 4;

    /**
     * Bundle keys for upload messages: an int percentage in progress messages and the source path
     * in progress and success messages.
     */
    public static final String HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS = "HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS";
    public static final String HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME = "HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME";

    /**
     * Bundle key for the int overall download percentage, which covers the whole list rather than
     * a single file.
     */
    public static final String HMSG_DOWNLOAD_PROGRESS_DATA_KEY_INTEGER = "HMSG_DOWNLOAD_PROGRESS_DATA_KEY_INTEGER";

    public static final String DELETE_AFTER_UPLOAD = "DELETE_AFTER_UPLOAD";
    public static final String NOT_DELETE_AFTER_UPLOAD = "NOT_DELETE_AFTER_UPLOAD";

    /**
     * HMSG_DOWNLOAD_VERIFY_ONE_FILE_START is sent after a file's bytes are saved and before the
     * md5 verification request.
     */
    public static final int HMSG_DOWNLOAD_ONE_FILE_SUCCESS = 11;
    public static final int HMSG_DOWNLOAD_ONE_FILE_FAIL = 12;
    public static final int HMSG_DOWNLOAD_ONE_FILE_PROGRESS = 13;
    public static final int HMSG_DOWNLOAD_TOTAL_PROGRESS = 14;
    public static final int HMSG_DOWNLOAD_FINISH = 15;
    public static final int HMSG_DOWNLOAD_VERIFY_ONE_FILE_START = 10;

    /**
     * mHandler receives messages sent from background threads; mContext is used only to find the
     * temp download directory.
     */
    Handler mHandler;
    Context mContext;
    String mPhpSessionId;
    
    /**
     * Stores the arguments as given; nothing is sent until an upload or download method starts a
     * task.
     */
    public SyncHelper(Handler handler, Context context, String php_session_id) {
        mHandler = handler;
        mContext = context;
        mPhpSessionId = php_session_id;
    }

    /**
     * Runs on the upload task's background thread. If tag_start is missing, indexOf returns -1, so
     * pos_start becomes -1 + 12 = 11. A null response throws here, and the caller's catch turns
     * that into a FAIL message.
     */
    void handle_upload_file_response(String response, String originalFile) {
        // Parse the result, error code 200 means success.
        String tag_start = "<error_code>";
        String tag_end = "</error_code>";
        int pos_start = response.indexOf(tag_start) + tag_start.length();
        int pos_end = response.indexOf(tag_end);
        // Requiring pos_end > pos_start rejects a missing end tag (pos_end = -1) and a response in
        // which the tags appear in the wrong order.
        if (pos_end > pos_start && response.substring(pos_start, pos_end).equals("200")) {
            // md5 if available 
            String md5 = null;
            tag_start = "<md5>";
            tag_end = "</md5>";
            // The md5 is read the same way as the error code; if either tag is absent, md5 stays
            // null.
            pos_start = response.indexOf(tag_start) + tag_start.length();
            pos_end = response.indexOf(tag_end);
            if (pos_end > pos_start) {
                md5 = response.substring(pos_start, pos_end);
            }
            // check md5 of file before/after
            if (md5 == null || md5.endsWith(DigestHelper.getMD5(originalFile))) {
                Message msg = new Message();
                Bundle data = new Bundle();
                // Only the success message carries the file path; the failure message below has no
                // data.
                data.putString(SyncHelper.HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME, originalFile);
                msg.setData(data);
                msg.what = SyncHelper.HMSG_UPLOAD_ONE_FILE_SUCCESS;
                mHandler.sendMessage(msg);
                return;
            } else {
                Log.d(TAG, "md5 check error");
            }
        }
        // Reached when the error code is not 200 or when the md5 does not match.
        mHandler.sendEmptyMessage(SyncHelper.HMSG_UPLOAD_ONE_FILE_FAIL);
    }

    /**
     * Plain per-file holder; each item carries its own URL, so one list can target different
     * endpoints.
     */
    public static class UploadFileInfo
    {
        public String mUploadUrl;
        public String mSrcFilePath;
        public boolean mDeleteAfterUpload;
    }
    
    /**
     * Uploads its list in order on a background thread. The UI-thread callbacks are empty and the
     * execute parameters are ignored, so all reporting goes through mHandler.
     */
    private class UpLoadTask extends AsyncTask<String, Integer, String>
    {
        ArrayList<UploadFileInfo> mUploadFileInfoList;
        public UpLoadTask(ArrayList<UploadFileInfo> uploadFileList) 
        {
            mUploadFileInfoList = uploadFileList;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    
        @Override
        protected void onPreExecute() {
    
        }
    
        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected String doInBackground(String... params) {
            // Each item has its own try/catch, so a failing file is reported and the loop moves on
            // to the next one.
            int len = mUploadFileInfoList.size();
            for (int i = 0; i < len; ++i)
            {
                UploadFileInfo fileInfo = mUploadFileInfoList.get(i);
                String srcFilePath = fileInfo.mSrcFilePath;
                String uploadUrl = fileInfo.mUploadUrl;
                boolean deleteAfterUpload = fileInfo.mDeleteAfterUpload;
        
                Log.d(SyncHelper.TAG, "Now uploading : " + srcFilePath);
        
                // These pieces build the multipart body; the opening boundary line is "--******"
                // followed by CRLF, and it must match the boundary in the Content-Type header.
                String end = "\r\n";
                String twoHyphens = "--";
                String boundary = "******";
                HttpURLConnection conn = null;
                try
                {
                    URL url = new URL(uploadUrl);
                    // The HTTPS cast is only a type check; both branches share the setup that
                    // follows.
                    if (url.getProtocol().toLowerCase().equals("https")) {
                        conn = (HttpsURLConnection) url.openConnection();
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }
                    /* Output to the connection. Default is false, set to true because post method must write something to the connection */
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(6000);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    // The server identifies the user by this session cookie.
                    conn.setRequestProperty ("Cookie", "PHPSESSID=" + mPhpSessionId); 
                    conn.connect();
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes(twoHyphens + boundary + end);
                    // Sends only the part after the last "/" as the file name, so
                    // "/sdcard/memo/a.jpg" is sent as "a.jpg".
                    dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + srcFilePath.substring(srcFilePath.lastIndexOf("/") + 1) + "\"" + end);
                    // This blank line ends the part headers; the raw file bytes follow directly.
                    dos.writeBytes(end);
    
                    FileInputStream fis = new FileInputStream(srcFilePath);
                    // Progress is measured against available(). For 20000 bytes, after two
                    // 8192-byte reads it is (int)(16384 / 20000 * 100) = 81. An empty file sends
                    // no progress message because the first read returns -1.
                    long totalLen = fis.available();
                    byte[] buffer = new byte[8192]; // 8k
                    int count = 0;
                    int length = 0;
                    while ((count = fis.read(buffer)) != -1)
                    {
                        dos.write(buffer, 0, count);
                        length += count;
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        int progress = (int) ((float) length / totalLen * 100);
                        // For example, 20000 of 20000 bytes gives 100, which is sent as 99.
                        if (progress == 100) {//reserved 100 persent until server return status.
                            progress = 99;
                        }
                        data.putInt(SyncHelper.HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS, progress);
                        data.putString(SyncHelper.HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME, srcFilePath);
                        msg.setData(data);
                        msg.what = SyncHelper.HMSG_UPLOAD_TOTAL_PROGRESS;
                        mHandler.sendMessage(msg);
                    }
                    fis.close();
    
                    dos.writeBytes(end);
                    // The closing boundary "--******--" ends the multipart body; it must follow a
                    // CRLF after the file bytes.
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
                    dos.flush();
    
                    // Getting the input stream completes the request and waits for the server;
                    // only the first line of the reply is read and parsed.
                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is, "utf-8");
                    BufferedReader br = new BufferedReader(isr);
    
                    String upload_file_response = br.readLine();
                    Log.d(SyncHelper.TAG, "Server :" + upload_file_response);
                    dos.close();
                    is.close();
                    conn.disconnect();
                    // The reply is parsed after the connection is closed, since it is already held
                    // in a String.
                    SyncHelper.this.handle_upload_file_response(upload_file_response, srcFilePath);
                    // The source file is deleted when the flag is set, whatever the parsed result
                    // was.
                    if (deleteAfterUpload) {
                    	File srcFile = new File(srcFilePath);
                        srcFile.delete();
                    }
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                    // On an exception the file is also deleted when the flag is set, and a FAIL
                    // message without a file name is sent.
                    if (deleteAfterUpload) {
                        File srcFile = new File(srcFilePath);
                        srcFile.delete();
                    }
                    if (conn != null) conn.disconnect();
                    mHandler.sendEmptyMessage(SyncHelper.HMSG_UPLOAD_ONE_FILE_FAIL);
                }
            } // end of for loop

            // Sent once per task after every item is processed, so a caller running several tasks
            // receives several FINISH messages.
            mHandler.sendEmptyMessage(SyncHelper.HMSG_UPLOAD_FINISH);
            return "";
        }
    } // end of UploadTask class
    
    /**
     * Runs the whole list in one task, so files upload one after another and there is one FINISH
     * message.
     */
    public void uploadFileList(ArrayList<UploadFileInfo> uploadFileList)
    {
        UpLoadTask task = new UpLoadTask(uploadFileList);
        task.execute();
    }
    
    /**
     * Splits the list round-robin into five sublists by i % 5. With seven files, indices 0 and 5
     * go to aList1, 1 and 6 go to aList2, and 2, 3 and 4 go to one list each. A task is started
     * only for a non-empty sublist, so three files produce three tasks and three FINISH messages.
     * Each task is started with execute(), so whether they overlap depends on AsyncTask's default
     * executor.
     */
    public void uploadFileListInMultiThread(ArrayList<UploadFileInfo> uploadFileList)
    {
        int len = uploadFileList.size();
        // use round-robin
        ArrayList<UploadFileInfo> aList1 = new ArrayList<UploadFileInfo>();
        ArrayList<UploadFileInfo> aList2 = new ArrayList<UploadFileInfo>();
        ArrayList<UploadFileInfo> aList3 = new ArrayList<UploadFileInfo>();
        ArrayList<UploadFileInfo> aList4 = new ArrayList<UploadFileInfo>();
        ArrayList<UploadFileInfo> aList5 = new ArrayList<UploadFileInfo>();
        for (int i = 0; i < len; ++i)
        {
            if (i%5 == 0)
            {
                aList1.add(uploadFileList.get(i));
            }
            if (i%5 == 1)
            {
                aList2.add(uploadFileList.get(i));
            }
            if (i%5 == 2)
            {
                aList3.add(uploadFileList.get(i));
            }
            if (i%5 == 3)
            {
                aList4.add(uploadFileList.get(i));
            }
            if (i%5 == 4)
            {
                aList5.add(uploadFileList.get(i));
            }
        } // end of for

        if (aList1.size() > 0)
        {
            Log.d(TAG, "aList1:" + aList1.size());
            UpLoadTask task = new UpLoadTask(aList1);
            task.execute();
        }

        if (aList2.size() > 0)
        {
            Log.d(TAG, "aList2:" + aList2.size());
            UpLoadTask task = new UpLoadTask(aList2);
            task.execute();
        }
        
        if (aList3.size() > 0)
        {
            Log.d(TAG, "aList3:" + aList3.size());
            UpLoadTask task = new UpLoadTask(aList3);
            task.execute();
        }

        if (aList4.size() > 0)
        {
            Log.d(TAG, "aList4:" + aList4.size());
            UpLoadTask task = new UpLoadTask(aList4);
            task.execute();
        }

        if (aList5.size() > 0)
        {
            Log.d(TAG, "aList5:" + aList5.size());
            UpLoadTask task = new UpLoadTask(aList5);
            task.execute();
        }

    }

    
    /**
     * Downloads items matched by index across three lists: target path, download URL and verify
     * URL.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String>
    {
        ArrayList<String> mTargetFileList = null;
        ArrayList<String> mDloadUrlList = null;
        ArrayList<String> mVerifyUrlList = null;
        
        /**
         * Wraps a single file in one-element lists, so the loop below serves both constructors.
         */
        public DownloadTask(String targetFile, String dloadUrl, String verifyUrl)
        {
            mTargetFileList = new ArrayList<String>();
            mDloadUrlList = new ArrayList<String>();
            mVerifyUrlList = new ArrayList<String>();

            mTargetFileList.add(targetFile);
            mDloadUrlList.add(dloadUrl);
            mVerifyUrlList.add(verifyUrl);
        }

        /**
         * Keeps the caller's lists by reference, so later changes to them affect the task.
         */
        public DownloadTask(ArrayList<String> targetFileList, ArrayList<String> dloadUrlList, ArrayList<String> verifyUrlList)
        {
            mTargetFileList = targetFileList;
            mDloadUrlList = dloadUrlList;
            mVerifyUrlList = verifyUrlList;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Returns without sending FINISH when any list is null.
            if (mTargetFileList == null || mDloadUrlList == null || mVerifyUrlList == null) return "";
            
            // The count comes from the URL list, so the target and verify lists must be at least
            // as long.
            int len = mDloadUrlList.size();
            for (int i = 0; i < len; ++i)
            {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                
                try 
                {
                    // Every item and every task uses the same temp path; any leftover file is
                    // deleted before the download starts.
                    String tmpTargetFile = get_temp_file_full_path_for_download(); 
                    File tmpFile = new File(tmpTargetFile);
                    if (tmpFile.exists()) tmpFile.delete();
                    
                    String targetFile = mTargetFileList.get(i);
                    // Download into a temp file, then send its md5 to the server for verification
                    // before copying it to the target file. Uses 2 http connections.
                    URL url = new URL(mDloadUrlList.get(i));
                    if (url.getProtocol().toLowerCase().equals("https")) {
                        connection = (HttpsURLConnection) url.openConnection();
                    } else {
                        connection = (HttpURLConnection) url.openConnection();
                    }
                    connection.setRequestProperty("Cookie", "PHPSESSID=" + mPhpSessionId); 
                    connection.connect();
    
                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        // Skipping with continue still runs the finally block, which disconnects;
                        // no temp file was opened yet.
                        mHandler.sendEmptyMessage(SyncHelper.HMSG_DOWNLOAD_ONE_FILE_FAIL);
                        Log.d(SyncHelper.TAG, "Download: Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                        continue;
                    }
    
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();
        
                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(tmpTargetFile);
        
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) 
                    {
                        // allow canceling
                        if (isCancelled()) 
                        {
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) {
                            Message msg = new Message();
                            Bundle bd = new Bundle();

                            // Progress: (0~100)/len + 100*i/len
                            int progress = ((int) ((float) total / fileLength * 100))/len + (100*i)/len;
                            if (progress == 100) {
                                // reserved 100 percent until the file is verified.
                                progress = 99;
                            }
                            bd.putInt(SyncHelper.HMSG_DOWNLOAD_PROGRESS_DATA_KEY_INTEGER, progress);
                            msg.setData(bd);
                            msg.what = SyncHelper.HMSG_DOWNLOAD_TOTAL_PROGRESS;
                            mHandler.sendMessage(msg);
                        }
                        output.write(data, 0, count);
                    }

                    // End of download.
                    output.close();

                    // now verify the download file by sending a http request.
                    mHandler.sendEmptyMessage(SyncHelper.HMSG_DOWNLOAD_VERIFY_ONE_FILE_START);
                    // The download connection is closed before the verify request reuses the same
                    // variable.
                    connection.disconnect();

                    // prepare URL with md5 parameter.
                    String downloaded_file_url = mVerifyUrlList.get(i) + "&md5=" + DigestHelper.getMD5(tmpTargetFile);
                    URL verify_url = new URL(downloaded_file_url);
                    Log.d(SyncHelper.TAG, "verify downloaded file url: " + downloaded_file_url);
                    if (verify_url.getProtocol().toLowerCase().equals("https")) {
                        connection = (HttpsURLConnection) verify_url.openConnection();
                    } else {
                        connection = (HttpURLConnection) verify_url.openConnection();
                    }
                    connection.setRequestProperty("Cookie", "PHPSESSID=" + mPhpSessionId); 
                    connection.setRequestProperty("Charset", "UTF-8");
                    
                    connection.connect();
                    InputStream verifyReturnStream = connection.getInputStream();
                    InputStreamReader verifyReturnStreamReader = new InputStreamReader(verifyReturnStream, "utf-8");
                    BufferedReader verifyReceiveBuffer = new BufferedReader(verifyReturnStreamReader);
                    // Only the first line of the verify reply is examined.
                    String verify_file_response = verifyReceiveBuffer.readLine();
                    Log.d(SyncHelper.TAG, "Server verify_file_response :" + verify_file_response);
                    verifyReturnStream.close();
                    connection.disconnect();

                    if (verify_file_response.indexOf("200") > 0)
                    {
                        // The target file is written only after the server confirms the md5, so a
                        // failed check leaves the target unchanged.
                        FileUtils.copyFile(tmpTargetFile, targetFile);
                        mHandler.sendEmptyMessage(SyncHelper.HMSG_DOWNLOAD_ONE_FILE_SUCCESS);
                    }
                    else
                    {
                        mHandler.sendEmptyMessage(SyncHelper.HMSG_DOWNLOAD_ONE_FILE_FAIL);
                    }

                    // now verify finished. delete tmp file.
                    File tmpFileAfterDownload = new File(tmpTargetFile); 
                    if (tmpFileAfterDownload.exists()) tmpFileAfterDownload.delete();
                } 
                catch (Exception e) 
                {
                    // An exception affects only the current item; the loop goes on to the next
                    // index.
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(SyncHelper.HMSG_DOWNLOAD_ONE_FILE_FAIL);
                }
                finally 
                {
                    // Closes the streams and the connection on every path: normal end, continue,
                    // cancel return, or exception.
                    try 
                    {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } 
                    catch (IOException ignored) 
                    {
                    }
        
                    if (connection != null) connection.disconnect();
                }
            } // end of for loop.
            
            // Sent once after every index is handled; a cancelled task returns earlier without it.
            mHandler.sendEmptyMessage(SyncHelper.HMSG_DOWNLOAD_FINISH);
            return null;
        }       
    }
        
    /**
     * Always returns "<files dir>/temp.file"; the slash is added only when the directory path
     * lacks one.
     */
    String get_temp_file_full_path_for_download()
    {
        String dstFolderPath = mContext.getFilesDir().getAbsolutePath();
        if (!dstFolderPath.endsWith("/")) dstFolderPath += "/"; 
        
        String dstFileName = "temp.file";
        return (dstFolderPath + dstFileName);
    }
    
    /**
     * Builds both URLs by appending "?filename=" and the name as given, and runs a single-item
     * download task.
     */
    public void downloadFile(String destFileFullPath, String fileName)
    {
        Log.d(TAG, "downloadFile start");
        DownloadTask task = new DownloadTask(destFileFullPath, DOWNLOAD_URL + "?filename=" + fileName, FILE_MD5_VERIFY_URL + "?filename=" + fileName);
        task.execute();
    }
    
    /**
     * The destination paths are matched by index with fileNameList, and all files run in one task,
     * so there is one FINISH message for the list.
     */
    public void downloadFileList(ArrayList<String> destFileFullPathList, ArrayList<String> fileNameList)
    {
        Log.d(TAG, "downloadFile start");
        ArrayList<String> dloadUrlList = new ArrayList<String>();
        ArrayList<String> verifyUrlList = new ArrayList<String>();

        for(String fileName : fileNameList)
        {
            dloadUrlList.add(DOWNLOAD_URL + "?filename=" + fileName);
            verifyUrlList.add(FILE_MD5_VERIFY_URL + "?filename=" + fileName);
        }
        
        DownloadTask task = new DownloadTask(destFileFullPathList, dloadUrlList, verifyUrlList);
        task.execute();
    }
}
