/*
 * Runs an HTTP GET on a worker thread and reports to a Handler. Status 200 sends a message with
 * what mHmsgSuccess, carrying the body in a Bundle under mHmsgKeyResponse; any other status sends
 * an empty mHmsgFail message. A stored PHPSESSID value is sent as a cookie. When setSaveSessionId
 * was called with true before get(), the PHPSESSID returned by the server is written through the
 * given SharedPreferences.Editor.
 */
package com.tortarex.http;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetter {
    private static final String TAG = "HttpGetter";

	String mUrl;
	Handler mHandler;
	int mHmsgSuccess;
	int mHmsgFail;
	String mHmsgKeyResponse;
	boolean mSaveSessionId = false;
	SharedPreferences.Editor mSpEditor;
	String mSpnPHPSessionID;
	String mPHPSessionID; 

	public HttpGetter(Handler handler, String php_session_id, String hmsg_key_response, int hmsg_success, int hmsg_fail, String url) {
		mHandler = handler;
		mUrl = url;
		mHmsgSuccess = hmsg_success;
		mHmsgFail = hmsg_fail;
		mHmsgKeyResponse = hmsg_key_response;
		mPHPSessionID = php_session_id;
		Log.d(TAG, "url: " + mUrl);
	}
	
	public void setSaveSessionId(boolean save, SharedPreferences.Editor spEditor, String spn_php_session_id) {
		 mSaveSessionId = save;
		 mSpEditor = spEditor;
		 mSpnPHPSessionID = spn_php_session_id;
	}
	
	/**
	 * Up to 3 attempts. A non-200 reply returns normally, so it sends its fail message once and is
	 * not retried, while three exceptions in a row end in one fail message.
	 */
	public void get() {
		Thread t = new Thread() {
		     public void run() {
		    	final int count = 3;
				for (int i = 0; i < count; ++i) {
					try {
						getInternal();
						break;
					} catch (Exception e) {
						e.printStackTrace();
						if (i < count-1) {
							Log.d(TAG, "get exception, try again...");
						} else {
							Log.d(TAG, "get failed.");
							mHandler.sendEmptyMessage(mHmsgFail);
						}
					}
				}
		    }
		};
		t.start();
	}

	private void getInternal() throws Exception {
		BufferedReader in = null;

		Log.d(TAG, "getInternal...");
		try {

		// A new client is built for each attempt, so its cookie store holds only cookies set by
		// this response.
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet();
		request.setURI(new URI(mUrl));
		if (mPHPSessionID != null) {
			request.setHeader("Cookie", "PHPSESSID="+mPHPSessionID);
		}
		HttpResponse response = client.execute(request);

		int statusCode = response.getStatusLine().getStatusCode();
		Log.d(TAG, "statusCode: " + statusCode);
		if (statusCode == 200) {
	    	// mSpEditor must be set when saving is on. Only the first PHPSESSID cookie found is
	    	// stored.
	    	if (mSaveSessionId) {
		    	CookieStore cookie_store = ((DefaultHttpClient) client).getCookieStore();
		    	
		    	// look for the PHP session cookie in this store
		    	List<Cookie> cookieList = cookie_store.getCookies();
		    	for(int i = 0; i < cookieList.size(); i++){
			         if ("PHPSESSID".equals(cookieList.get(i).getName()))
			         {
			        	 String PHPSESSID = cookieList.get(i).getValue();
				        	
			        	// store PHPSESSID
			        	mSpEditor.putString(mSpnPHPSessionID, PHPSESSID);
				        mSpEditor.commit();
				        break;
			         }
		    	}
	    	}
	    	
	      in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	      StringBuffer sb = new StringBuffer("");
	      String line = "";
	      String NL = System.getProperty("line.separator");
	      // readLine drops line endings, so each line gets the platform separator back, and a
	      // non-empty body always ends with one.
	      while ((line = in.readLine()) != null) {
	        sb.append(line + NL);
	      }
	      in.close();

	      String responseInString = sb.toString();
	      Log.d(TAG, "responseInString: " + responseInString);
	      Log.d(TAG, "response length: " + responseInString.length());
	      Message msg = new Message();
	      Bundle bd = new Bundle();

	      bd.putString(mHmsgKeyResponse, responseInString);
	      msg.setData(bd);
	      msg.what = mHmsgSuccess;
	      mHandler.sendMessage(msg);
	      return;
		}
		
		mHandler.sendEmptyMessage(mHmsgFail);
		} finally {
		// Closes the reader on paths that throw after it was opened.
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
