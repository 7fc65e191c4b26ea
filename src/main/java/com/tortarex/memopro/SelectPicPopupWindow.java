package com.tortarex.memopro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tortarex.memo.R;

import java.io.File;
import java.io.FileOutputStream;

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
	/**
	 * The photo path is kept across recreation. This activity can be destroyed while the camera
	 * runs, and onActivityResult needs the path afterwards.
	 */
	private static final String STATE_PHOTO_PATH = "photo_path";

	private String mPhotoPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_image);
		if (savedInstanceState != null) {
			mPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
		}

		// touches inside the popup must not reach onTouchEvent, which closes it
		findViewById(R.id.pop_layout).setOnClickListener(this);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PHOTO_PATH, mPhotoPath);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no view inside the popup consumed get here. Finishing with no
		// setResult returns RESULT_CANCELED with no data.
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
		String folder = FileUtils.getImageFolderPath();
		if (folder == null) {
			Log.d(TAG, "no image folder");
			finish();
			return;
		}
		// The name is unique per millisecond, so a second photo does not overwrite the first.
		mPhotoPath = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
		try {
			startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "no camera");
			finish();
		} catch (RuntimeException e) {
			// Newer systems refuse to hand a file:// Uri to another app. The camera then returns a
			// small picture in the result, which onActivityResult saves to the same path.
			Log.d(TAG, "file Uri refused: " + e);
			try {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_TAKE_PHOTO);
			} catch (RuntimeException e2) {
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A pick counts only with a non-null Uri. Otherwise the result stays RESULT_CANCELED.
		if (requestCode == REQUEST_CODE_PICK_PHOTO) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				Intent result = new Intent();
				result.setData(data.getData());
				setResult(RESULT_OK, result);
			}
		} else if (requestCode == REQUEST_CODE_TAKE_PHOTO && mPhotoPath != null) {
			File file = new File(mPhotoPath);
			// A length of 0 also covers a file the camera never created. Only then is the "data"
			// thumbnail from the result written in its place.
			if (resultCode == RESULT_OK && file.length() == 0 && data != null && data.getExtras() != null) {
				Object thumbnail = data.getExtras().get("data");
				if (thumbnail instanceof Bitmap) {
					saveBitmap((Bitmap) thumbnail, file);
				}
			}
			// The path is returned only when the file holds bytes, whether the camera or the
			// thumbnail wrote them.
			if (resultCode == RESULT_OK && file.length() > 0) {
				Intent result = new Intent();
				result.putExtra(EXTRA_DATA_FILE_PATH, mPhotoPath);
				setResult(RESULT_OK, result);
			} else {
				// Cancelled or empty, the file is removed so no empty image is left behind.
				// Deleting a missing file just returns false.
				file.delete();
			}
		}
		// Every result, kept or not, closes the popup.
		finish();
	}

	/**
	 * Errors are only printed. The caller learns of a failed write from the file's length, not
	 * from an exception.
	 */
	static void saveBitmap(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
