/*
 * Runs one GET request on a new thread and reports the outcome to a Handler as a message whose
 * what code the caller chooses. get() starts the thread, which calls getInternal() up to three
 * times while it throws. On HTTP 200 the body is read as UTF-8 and sent in a Bundle under the
 * caller's key; any other status sends the failure code. An optional PHP session id goes out as a
 * cookie, and when setSaveSessionId was called first, a PHPSESSID returned in Set-Cookie is
 * written to SharedPreferences.
 */
package com.tortarex.http;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * It's a one-time HTTP GET, the connection is disconnected after the response is read.
 *
 */
public class HttpsGetter {
	private static final String TAG = "HttpsHelper";
	String mUrl;
	Handler mHandler;
	
	/**
	 * Sent as the PHPSESSID cookie when not null; null sends no cookie at all.
	 */
	String mPHPSessionID;  //id of your backend php session
	
	//following are for save php session id.
	boolean mSaveSessionId = false;
	/**
	 * Only used while mSaveSessionId is true, so setSaveSessionId must be called before get() for
	 * a returned id to be stored.
	 */
	SharedPreferences.Editor mSpEditor;
	String mSpnPHPSessionID;//spn: sharedPreferenceName
	
	int mHmsgSuccess; 		//given by upper layer, what is connection success or fail
	int mHmsgFail;
	String mHmsgKeyResponse; // Msg.Bundle.Key of response.
	
	public HttpsGetter(Handler handler, String php_session_id, String hmsg_key_response, 
			int hmsg_success, int hmsg_fail, String url){
		mHandler = handler;
		mUrl = url;
		mHmsgSuccess = hmsg_success;
		mHmsgFail= hmsg_fail;
		mHmsgKeyResponse = hmsg_key_response;
		mPHPSessionID = php_session_id;
	}
	
	public void setSaveSessionId(boolean save, SharedPreferences.Editor spEditor, String spn_php_session_id){
		mSaveSessionId = save;
		mSpEditor = spEditor;
		mSpnPHPSessionID = spn_php_session_id;
	}
	
	/**
	 * Returns at once. A non-200 status makes getInternal send mHmsgFail and return normally,
	 * which breaks the loop, so only thrown exceptions are retried, and mHmsgFail is sent after
	 * the third of them.
	 */
	public void get(){
			Thread t = new Thread(){
				@Override public void run(){
					int retry = 3;
					int count = 0;
					while(count < retry){
						count++;
						try {
							getInternal();
							break;
						} catch (Exception e) {
							e.printStackTrace();
							if(count < retry){
								Log.d(TAG, "get exception, try again...");
							}else{
								Log.d(TAG, "get failed.");
								mHandler.sendEmptyMessage(mHmsgFail);
							}
						}
					}
				}
			};
			t.start();
	} 
	
	private void getInternal()throws Exception{
			Log.d(TAG, "getInternal...");
			
			URL urlUrl = new URL(mUrl);
			HttpURLConnection con = null;
			if(urlUrl.getProtocol().toLowerCase().equals("https")){
				con = (HttpsURLConnection) urlUrl.openConnection();
			}else{
				con = (HttpURLConnection) urlUrl.openConnection();
			}
			
			con.setRequestMethod("GET");
			con.setDoInput(true);
			
			con.setRequestProperty("Charset", "UTF-8");
			
			if(mPHPSessionID != null){
				Log.d(TAG, "mPHPSessionID set");
				con.setRequestProperty("Cookie", "PHPSESSID="+mPHPSessionID);
			}
		
			con.connect();
			if (con.getResponseCode()==HttpURLConnection.HTTP_OK) {
				//save php-session-id for further access.
				if(mSaveSessionId){
					// Header index 0 is the status line, whose key is null, so the scan starts at
					// 1 and stops at the first null key. Example: "PHPSESSID=abc; path=/" is cut
					// at ';' to "PHPSESSID=abc", the text after the prefix, "abc", is committed,
					// and the loop ends at that first match.
					for (int i=1; ; i++) {
					  String headerName = con.getHeaderFieldKey(i);
					  if (headerName==null) {
						  break;
					  }
					  
					  if (headerName.equalsIgnoreCase("set-cookie")) {
					    String cookieval = con.getHeaderField(i);
					    int semicolon = cookieval.indexOf(";");
					    if (semicolon >= 0) {
					    	cookieval = cookieval.substring(0, semicolon);
					    }
					    Log.d(TAG, "cookieval received");
					    String PREFIX = "PHPSESSID=";
					    int pos = cookieval.indexOf(PREFIX);
					    if(pos >= 0){
					    	String sessionID = cookieval.substring(pos+PREFIX.length());
					    	Log.d(TAG, "sessionID saved");
					    	mSpEditor.putString(mSpnPHPSessionID, sessionID);
							mSpEditor.commit();
							break;
					    }
					  }
					}
				}
				
				String responseInString = "";
				InputStream is;
				is = con.getInputStream();
				InputStreamReader isr = new InputStreamReader(is,"utf-8");
		        BufferedReader br = new BufferedReader(isr);
		        String line;
		        StringBuffer sb = new StringBuffer("");
		        String NL = System.getProperty("line.separator");
		        
		        // Each line gets the platform separator appended, so the result ends with one even
		        // when the body did not.
		        while((line=br.readLine()) != null){
					sb.append(line+NL);
		        }

		        br.close();
		        responseInString = sb.toString();
		        
		        Log.d(TAG, "responseInString: "+responseInString);
		        Log.d(TAG, "response length: "+ responseInString.length());
		        br.close();
        
		        con.disconnect();
				
		        /* Send msg to caller */
				Message msg = new Message();
		        Bundle bd = new Bundle();
				bd.putString(mHmsgKeyResponse, responseInString);
				msg.setData(bd);
				msg.what = mHmsgSuccess;
				mHandler.sendMessage(msg);
			}else{
				mHandler.sendEmptyMessage(mHmsgFail);
				Log.d(TAG, "Download: "+
					"Server returned HTTP " + con.getResponseCode() + " "+ con.getResponseMessage());
			}
	}
}
