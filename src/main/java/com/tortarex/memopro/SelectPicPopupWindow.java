package com.tortarex.memopro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tortarex.memo.R;

import java.io.File;

/**
 * Popup at the bottom of the screen to choose a picture: take a photo or pick one from the
 * gallery. A gallery pick returns its content Uri as the result's data; a photo returns the
 * absolute path of the file it was saved to in EXTRA_DATA_FILE_PATH. Cancel, back or a touch
 * outside the popup close it with no data.
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {
	static final String TAG = "SelectPicPopupWindow";
	public static final String EXTRA_DATA_FILE_PATH = "SelectPicPopupWindow.EXTRA_DATA_FILE_PATH";
	private static final int REQUEST_CODE_TAKE_PHOTO = 1;
	private static final int REQUEST_CODE_PICK_PHOTO = 2;

	private String mPhotoPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_image);

		// touches inside the popup must not reach onTouchEvent, which closes it
		findViewById(R.id.pop_layout).setOnClickListener(this);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_take_photo) {
			takePhoto();
		} else if (id == R.id.btn_pick_photo) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			try {
				startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
			} catch (ActivityNotFoundException e) {
				Log.d(TAG, "no gallery");
				finish();
			}
		} else if (id == R.id.btn_cancel) {
			finish();
		}
	}

	void takePhoto() {
		mPhotoPath = FileUtils.getImageFullPath("IMG_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
		try {
			startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "no camera");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PICK_PHOTO) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				Intent result = new Intent();
				result.setData(data.getData());
				setResult(RESULT_OK, result);
			}
		} else if (requestCode == REQUEST_CODE_TAKE_PHOTO && mPhotoPath != null) {
			File file = new File(mPhotoPath);
			if (resultCode == RESULT_OK && file.length() > 0) {
				Intent result = new Intent();
				result.putExtra(EXTRA_DATA_FILE_PATH, mPhotoPath);
				setResult(RESULT_OK, result);
			} else {
				file.delete();
			}
		}
		finish();
	}
}
