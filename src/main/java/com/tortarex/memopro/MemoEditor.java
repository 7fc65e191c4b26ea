/*
 * Stateless helpers used by memo editing screens to show a task's status icon, let the user pick a
 * priority, and load a chosen image into a preview. Icon lookup, dialogs and bitmap loading are
 * handed to the Utility passed in. The priority callback writes the choice into the TaskInfo and
 * then redraws the icon through updateStatusIcon.
 */
package com.tortarex.memopro;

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

import com.tortarex.memo.R;

import java.io.File;

public class MemoEditor {
    public static String TAG = "MemoEditor";

    public enum TaskType {
        CURRENT,
        EVERYDAY,
        EVERYWEEK,

        RESULT_OF_CURRENT,
        RESULT_OF_EVERYDAY,
        RESULT_OF_EVERYWEEK,

        UNKNOWN
    };

    /**
     * A finished task shows a done icon, ic_done for style 2 and ic_done_2 for any other style. An
     * unfinished task gets the icon Utility picks from its priority and from whether alarmMode is
     * non-zero; e.g. alarmMode 0 passes isAlarm false.
     */
    public void updateStatusIcon(TaskInfo task, ImageView ivStatus, Utility u, int style) {
        boolean isAlarm = true;
        if (task.alarmMode == 0) {
            isAlarm = false;
        } else {
            isAlarm = true;
        }

        if (task.isFinish) {
            if (style == 2) 
                ivStatus.setImageResource(R.drawable.ic_done);
            else
                ivStatus.setImageResource(R.drawable.ic_done_2);
        } else {
            ivStatus.setImageResource(u.getPriorityIcon(task.priority, isAlarm, style));
        }
    }

    /**
     * The selection callback changes the passed task in place, closes the dialog and redraws the
     * icon with the same style, so the caller sees the new priority on its own TaskInfo without
     * any return value.
     */
    public void showSelectPriorityDialog(final Context context ,final Dialog priorityDialog, final TaskInfo task,
            final ImageView ivStatus, final Utility u, final int style) {
        Utility.IconSelector selector = new Utility.IconSelector() {
            public void onSelect(int priority) {
                task.priority = priority;
                priorityDialog.dismiss();
                updateStatusIcon(task, ivStatus, u, style);
            }
        };

        u.showSelectPriorityDialog(context, style, priorityDialog, selector);
    
    }

    /**
     * Gets the image path from the result intent, either through Utility from the data URI or,
     * when there is no URI, from the path extra. Returns null when the intent is null, no path is
     * found, or loading throws.
     */
    public String showPreviewImage(final Context context, Intent data, Utility u,
            ImageView previewImage, FrameLayout previewImageLayout) {
        Uri imageUri;
        String filePath = null;
        if (data != null) {
            Log.d(TAG,"data != null");
            imageUri = data.getData();
            if (imageUri != null) {
                Log.d(TAG, "imageUri: " + imageUri.toString());
                filePath = u.getRealPathFromURI(context, imageUri);
            } else {
                Log.d(TAG, "imageUri null");
                Bundle extras = data.getExtras();
                if (extras != null) {
                    filePath = extras.getString("SelectPicPopupWindow.EXTRA_DATA_FILE_PATH");
                }
            }

            if (filePath != null) {
                Log.d(TAG, "filePath: " + filePath);
                Uri.fromFile(new File(filePath));
                try {
                    DisplayMetrics dm = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;
                    // The decode size is 320 pixels square on screens at least 720 pixels wide and
                    // 240 otherwise; e.g. a width of 1080 gives 320 and a width of 480 gives 240.
                    int sample_size = width >= 720 ? 320 : 240;
                    boolean match_result = u.loadSingleBitmap(filePath, previewImage, sample_size, sample_size);
                    // The preview is shown even when loading finds no image; in that case, tapping
                    // it shows a not-found toast.
                    previewImageLayout.setVisibility(View.VISIBLE);
                    if (!match_result) {
                        previewImageLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Toast.makeText(context, R.string.str_image_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception  e) {
                    e.printStackTrace();
                    filePath = null;
                }
            }
        }
        return filePath;
    }

}
