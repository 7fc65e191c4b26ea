/*
 * Helpers for a memo editing screen: choosing a TaskInfo's status icon, letting the user change
 * its priority through Utility's dialog, and loading a picked image into a preview.
 * showSelectPriorityDialog writes the choice into task.priority and then redraws the icon through
 * updateStatusIcon. showPreviewImage works out a file path from an Intent result and returns it,
 * or null.
 */
package com.tortarex.memo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class MemoEditor {
	public static String TAG = "MemoEditor";
	/**
	 * Task categories. The RESULT_OF_ values mirror the three schedule kinds, and UNKNOWN covers
	 * anything else.
	 */
	public enum TaskType {
		CURRENT,
		EVERYDAY,
		EVERYWEEK,
		RESULT_OF_CURRENT,
		RESULT_OF_EVERYDAY,
		RESULT_OF_EVERYWEEK,
		
		UNKNOWN
	}
	
	/**
	 * A finished task shows a done icon: ic_done for style 2, ic_done_2 for any other style. An
	 * unfinished task gets its icon from Utility, based on its priority, whether alarmMode is
	 * nonzero, and the style.
	 */
	public void updateStatusIcon(TaskInfo task, final ImageView ivStatus, final Utility utility, final int statusIconStyle) {
		boolean isAlarmMode = true;
		if (task.alarmMode == 0) {
			isAlarmMode = false;
		}
		// Update Task Status Icon ImageView according to priority level
		if (task.isFinish) {
			if (statusIconStyle == 2) {
				ivStatus.setImageResource(R.drawable.ic_done);
			} else {
				ivStatus.setImageResource(R.drawable.ic_done_2);
			}
		} else {
			ivStatus.setImageResource(utility.getPriorityIcon(task.priority, isAlarmMode, statusIconStyle));
		}
	}
	
    public void showSelectPriorityDialog(Context context, final Dialog dialog, final TaskInfo task,
			final ImageView ivStatus, final Utility utility, final int statusIconStyle) {
		// The selector changes the passed TaskInfo in place, so the caller sees the new priority
		// without any return value.
		Utility.IconSelector selector = new Utility.IconSelector() {
			@Override
			public void onSelect(int which) {
				task.priority = which;
				dialog.dismiss();
				updateStatusIcon(task, ivStatus, utility, statusIconStyle);
			}
		};
		utility.showSelectPriorityDialog(context, statusIconStyle, dialog, selector);

	}
    
    
	/**
	 * The path comes from the result URI through getRealPathFromURI, or from an extras key when
	 * there is no URI. Null is returned when neither gives a path, or when loading throws. A path
	 * is still returned when the bitmap fails to load. In that case the preview stays visible and
	 * tapping it shows a not-found toast.
	 */
	public String showPreviewImage(final Context context, Intent data, final Utility utility, final ImageView previewImage,
			final FrameLayout previewImageLayout) {   
    	  String filePath = null;

    	  if (data != null) {
    		  
    		  Log.d(TAG, "data != null");
    	      Uri imageUri = data.getData();
    	      if (imageUri != null) {
    	    	  Log.d(TAG, "imageUri: " + imageUri.toString());
    	    	  filePath = utility.getRealPathFromURI(context, imageUri);
    	      } else {
    	    	  Log.d(TAG, "imageUri null");
    			  // No URI returned, so read the image path from the extras.
        	      Bundle extras = data.getExtras();
        	      if (extras != null) {
        	    	  filePath = extras.getString("SelectPicPopupWindow.EXTRA_DATA_FILE_PATH");
        	      }
    	      }
    	  }
    	  
		  if (filePath != null) {
			  Log.d(TAG, "filePath: " + filePath);
			  Uri imageUriHandle = Uri.fromFile(new File(filePath));
			  // Compress image
			  try {
				  DisplayMetrics displaymetrics = new DisplayMetrics();
			        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					// The preview is square. A screen 1080 pixels wide gets 320×320, and one 480
					// pixels wide gets 240×240.
					int w = 240;
			        // Screens at least 720 pixels wide use 320, others use 240.
			        if (displaymetrics.widthPixels >= 720) {
			        	w = 320;
			        }
			        int h = w;
					 boolean ret = utility.loadSingleBitmap(filePath, previewImage, w, h);
					 previewImageLayout.setVisibility(View.VISIBLE);
					 if (!ret) {
        				 previewImageLayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Toast.makeText(context, R.string.str_image_not_found, Toast.LENGTH_SHORT).show();
							}
						});
					 }
			  } catch (Exception e) {
					e.printStackTrace();
					filePath = null;
			  }
		  } 
		  return filePath;
	}
}
