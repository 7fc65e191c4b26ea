/*
 * Decodes an image file at a requested size off the UI thread, adds the result to an optional
 * memory cache keyed by the file path, and shows it only if the ImageView still belongs to this
 * task. The view is held weakly. The link from the view back to a task goes through its
 * ItemOperateHelper.AsyncDrawable, which getBitmapWorkerTask reads.
 */
package com.tortarex.memopro;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Use weak Reference to ensure the ImageView can be garbage collected.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "BitmapWorkerTask";
    
    private final WeakReference<ImageView> imageViewReference;
    public int mWidth, mHeight;
    public String mFilePath;
    private ImageCacheHelper mImageCacheHelper;

    public BitmapWorkerTask(ImageView imageView, ImageCacheHelper ICHelper, int w, int h) {
    	imageViewReference = new WeakReference<ImageView>(imageView);
    	mWidth = w; mHeight = h;
    	mImageCacheHelper = ICHelper;
    }
    
    @Override
    protected Bitmap doInBackground(String... params) {
    	mFilePath = params[0];
        Bitmap bitmap = FileUtils.decodeSampledBitmapFromResource(mFilePath, mWidth, mHeight);
        if(mImageCacheHelper != null){
            mImageCacheHelper.addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
        }
        return bitmap;
    }
    
    /* the bitmap of a cancelled task is no longer needed */
    @Override
    protected void onPostExecute(Bitmap bitmap){
    	if(isCancelled()){
    		Log.d(TAG, "isCancelled");
    		bitmap.recycle();
    		bitmap = null;
    	}
    	
        if(imageViewReference == null || bitmap == null){
        	return;
        }
        
        ImageView imageView = imageViewReference.get();
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        // A reused view may have been given a newer task's drawable after this task started; the
        // identity check keeps this older result from overwriting it.
        if (this == bitmapWorkerTask && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }    	
    }
    
    /**
     * Returns null when the view is null or when its drawable is not an AsyncDrawable.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView){
    	if(imageView != null){
    		final Drawable drawable = imageView.getDrawable();
    		if(drawable instanceof ItemOperateHelper.AsyncDrawable){
    			final ItemOperateHelper.AsyncDrawable asyncDrawable = (ItemOperateHelper.AsyncDrawable)drawable;
    			return asyncDrawable.getBitmapWorkerTask();
    		}
    	}
    	
    	return null;
    }

}
