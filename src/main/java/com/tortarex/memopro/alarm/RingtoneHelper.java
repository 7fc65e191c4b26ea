/*
 * Supports the ringtone setting: it builds the system picker intent, saves the picked URI under
 * prefs_name_ringtone in the MemoActivity preferences that MemoAlarmAlertDialog reads, and looks
 * up a display name for a stored URI. A silent choice is saved as an empty string, which the alert
 * dialog treats as no sound.
 */
package com.tortarex.memopro.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

public class RingtoneHelper {
	Context mContext;
	static final String TAG = "RingtoneHelper";
	
	public RingtoneHelper(Context context){
		this.mContext = context;
	}

	public Intent getPickRingtoneIntent(String currentRingtoneUri){
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		// Silent is offered and the default entry is hidden, so the picker returns either a
		// concrete URI or null for silent.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		Uri mUri;
		// With nothing stored yet, the picker opens with the system default alarm sound
		// preselected.
		if(currentRingtoneUri == null || currentRingtoneUri.equals("")) mUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		else mUri = Uri.parse(currentRingtoneUri);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mUri);        
		
		return intent;
	}
	
	public void savePickedRingtone(Uri pickedUri){
		SharedPreferences sp = mContext.getSharedPreferences("MemoActivity", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		
		if(pickedUri != null && !pickedUri.equals("")){
			Log.d(TAG, "pickedUri: " + pickedUri);
			editor.putString("prefs_name_ringtone", pickedUri.toString());
		}else{
			Log.d(TAG, "pickedUri: null or empty");
			editor.putString("prefs_name_ringtone", "");
		}
		editor.commit();
	}
	
	public String getRingtonName(String uri, String defalutRingtoneName){
		if(!uri.equals("")){
			try{
				Uri mUri = Uri.parse(uri);
				// Reads the sound's title column. Any failure, including a null cursor or no rows,
				// leaves the caller's default name.
				Cursor c = mContext.getContentResolver().query(mUri, new String[]{"title"}, null, null, null);
				try{
					if(c.moveToFirst()) defalutRingtoneName = c.getString(0);
				}catch(Exception e){
					/** Keep the default ringtone name. */
				}finally{
					c.close();
				}
			}catch(Exception e){
				/** return default ringtone name. */
			}
		}
		return defalutRingtoneName;
	}
}
