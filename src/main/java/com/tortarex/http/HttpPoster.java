/*
 * Sends form parameters as a UTF-8 URL-encoded POST on a worker thread and reports to a Handler.
 * Status 200 sends a message with the success what code, carrying the body in a Bundle under
 * mHmsgKeyForResponse; any other status sends an empty message with the fail code. No cookies are
 * sent or kept.
 */
package com.tortarex.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPoster {
    private static final String TAG = "HttpPoster";

	Handler mHandler;
	int mHandlerMsgWhatWhenUploadSuccess;
	int mHandlerMsgWhatWhenUploadFail;
	String mUrl;
	String mHmsgKeyForResponse;
	
	public HttpPoster(Handler handler, String hmsg_key_for_response, int handler_msg_what_when_upload_success, int handler_msg_what_when_upload_fail, String url) {
		mHandler = handler;
		mHmsgKeyForResponse = hmsg_key_for_response;
		mHandlerMsgWhatWhenUploadSuccess = handler_msg_what_when_upload_success;
		mHandlerMsgWhatWhenUploadFail = handler_msg_what_when_upload_fail;
		mUrl = url;
	}
	
	/**
	 * Up to 3 attempts, and only exceptions cause a retry. upload_failed is set only when the
	 * third attempt throws, and the finally block then sends the single fail message.
	 */
	public void post(final List<NameValuePair> postParameters) {
		Thread t = new Thread() {
		     public void run() {
		    	boolean upload_failed = false;
		    	final int count = 3;
		    	try {
					for (int i = 0; i < count; ++i) {
						try {
							postInternal(postParameters);
							upload_failed = false;
							break;
						} catch (Exception e) {
							e.printStackTrace();
							if (i < count-1) {
								Log.d(TAG, "Upload exception, try again...");
							} else {
								Log.d(TAG, "Upload failed.");
								upload_failed = true;
							}
						}
					}
		    	} finally {
		    		if (upload_failed) {
		    			mHandler.sendEmptyMessage(mHandlerMsgWhatWhenUploadFail);
		    		}
		    	}
		    }
		};
		t.start();
	}
	
	private void postInternal(List<NameValuePair> postParameters) throws Exception{
		Log.d(TAG, "postInternal...");
		// Create a new HttpClient and Post Header
		BufferedReader in = null;
		try {
		
	    HttpClient client = new DefaultHttpClient();
	    HttpPost request = new HttpPost(mUrl);
		// The same parameter list is encoded again on each retry.
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
		request.setEntity(formEntity);
		HttpResponse response = client.execute(request);

		int statusCode = response.getStatusLine().getStatusCode();
		Log.d(TAG, "statusCode: " + statusCode);
		// A non-200 reply sends the fail message here and returns normally, so post() does not
		// retry it.
		if (statusCode == 200) {
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			// Each line read gets the platform line separator appended, replacing the ending that
			// readLine strips.
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String responseInString = sb.toString();
	    	Log.d(TAG, "responseInString:" + responseInString);
			Message msg = new Message();
			Bundle bd = new Bundle();
			
			bd.putString(mHmsgKeyForResponse, responseInString);
			msg.setData(bd);
			msg.what = mHandlerMsgWhatWhenUploadSuccess;

			mHandler.sendMessage(msg);
			return;
		} else {
			mHandler.sendEmptyMessage(mHandlerMsgWhatWhenUploadFail);
		}
		} finally {
        // Closes the reader if reading throws after it was opened.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		}
	}
}
