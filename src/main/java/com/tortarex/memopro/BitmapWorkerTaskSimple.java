/*
 * Decodes an image file at the requested width and height in the background and sets it on the
 * ImageView if that view can still be reached. Unlike BitmapWorkerTask it has no cache and does
 * not check whether the view was handed to another task.
 */
package com.tortarex.memopro;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Use weak Reference to ensure the ImageView can be garbage collected.
 */
public class BitmapWorkerTaskSimple extends AsyncTask<String, Void, Bitmap> {
    
    private final WeakReference<ImageView> mImageViewReference;
    public int mWidth, mHeight;
    public String mFilePath;
    
    public BitmapWorkerTaskSimple(ImageView imageView, int w, int h) {
    	mImageViewReference = new WeakReference<ImageView>(imageView);
    	mWidth = w;
    	mHeight = h;
    }
    
    @Override
    protected Bitmap doInBackground(String... params) {
    	mFilePath = params[0];
        Bitmap bitmap = FileUtils.decodeSampledBitmapFromResource(mFilePath, mWidth, mHeight);
        return bitmap;
    }
    
    @Override
    protected void onPostExecute(Bitmap bitmap){
		if(mImageViewReference != null && bitmap != null){
			ImageView imageView = mImageViewReference.get();
			if(imageView != null){
				imageView.setImageBitmap(bitmap);
			}
		}
    }
}
