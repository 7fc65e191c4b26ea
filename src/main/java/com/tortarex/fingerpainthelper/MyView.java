/*
 * A finger-painting view that keeps one drawing per group id as a PNG file. onSizeChanged and
 * loadBitmap fill mBitmap, a mutable bitmap the size of the view, either from the group's file or
 * blank, and wrap it in mCanvas. Touch events build a smoothed Path that is committed to mCanvas
 * when the finger lifts. mChanged and mImageFileChecksum track whether the picture differs from
 * what is on disk. saveBitmapToSdcard2 copies the rendered view on the UI thread, then a worker
 * thread calls saveBitmapToSdcard, which shares those two fields with the UI thread, and
 * broadcasts the result. setGroupId has to run before sizing or loading, or no bitmap is set up.
 */
package com.tortarex.fingerpainthelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tortarex.http.DigestHelper;
import com.tortarex.memopro.FileUtils;

import java.io.File;

public class MyView extends View {
	public static final String TAG = "MyView";
	/**
	 * The IA_FILE_ actions are broadcast by saveBitmapToSdcard2, each carrying the group id under
	 * the extra "extra_data_group_id".
	 */
	public static final String IA_FILE_NOT_CHANGED = "IA_FILE_NOT_CHANGED";
	public static final String IA_FILE_SAVED = "IA_FILE_SAVED";
	public static final String IA_FILE_SAVING_START = "IA_FILE_SAVING_START";
	public static final String IA_FILE_SAVE_FAILED = "IA_FILE_SAVE_FAILED";
	public static final String IA_KEYBACK_DOWN = "IA_KEYBACK_DOWN";
	/**
	 * Appended after a trailing underscore by buildImageName.
	 */
	public static final String IMAGE_SUFFIX = ".png";

	
    public static final int DEFAULT_PEN_WIDTH = 2;
    public static final int DEFAULT_ERASER_WIDTH = 45;
	/**
	 * Painted under the bitmap in onDraw and used as the eraser color, so erased strokes match the
	 * background.
	 */
	public static final int DEFAULT_CANVAS_COLOR = 0xFFF8F8F8;	
	/**
	 * Minimum movement in pixels along either axis before touch_move adds a segment.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	public static final int DEFAULT_PEN_COLOR = 0xff000000;
	
	private Paint       mPaint;
    private Bitmap      mBitmap;
    private Canvas      mCanvas;
    private Path        mPath;
    private Paint       mBitmapPaint;
    Context mContext;
    /**
     * Set by any touch event or by importing a file in loadBitmap, and cleared only after
     * saveBitmapToSdcard confirms the written file.
     */
    boolean mChanged = false;
    public int mPenColor = DEFAULT_PEN_COLOR;
    /**
     * MD5 hex of the file last loaded into mBitmap or last saved. It is null until either happens,
     * which saveBitmapToSdcard treats as having nothing to compare against.
     */
    String mImageFileChecksum;
    
    private int mPenWidth = DEFAULT_PEN_WIDTH;
    private int mEraserWidth = DEFAULT_ERASER_WIDTH;
    /**
     * -1 means no group is set, and onSizeChanged and loadBitmap skip all bitmap setup while it
     * stays -1.
     */
    private long mGroupId = -1;
    
    /**
     * These stay -1 until the first onSizeChanged, and loadBitmap does nothing before then.
     */
    int mViewW = -1;
    int mViewH = -1;

    public MyView(Context c) {
        this(c, null);
    }

    public MyView(Context c, AttributeSet attrs) {
        super(c, attrs);
        mContext = c;
    	mPath = new Path();
        // Paint used for blitting mBitmap in onDraw; mPaint below is the stroke brush for both the
        // live path and committed strokes.
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        mPaint.setColor(DEFAULT_PEN_COLOR);
        
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mPenWidth);
        // Needed so saveBitmapToSdcard2 can copy the rendered view from getDrawingCache.
        setDrawingCacheEnabled(true);
    }
   
    public void initView() {
        // Reapplies the stored pen width, which setPenWidth only records.
        mPaint.setStrokeWidth(mPenWidth);
    }
    
    public void loadBitmap() {
    	loadBitmap(null);
    }
    
    /**
     * With a null name, reloads the current group's file. With a path, imports that file, marks
     * the view changed and redraws, so the next save writes it under the group's name. If the file
     * is missing or cannot be decoded, it falls back to a blank bitmap the size of the view.
     */
    public void loadBitmap(String imageFileName) {
        Log.d(TAG, "loadBitmap ");
        if (mGroupId != -1 && mViewW != -1) {
        	boolean bitmapInited = false;
        	String fileName;
        	if (imageFileName == null) {
            	String imgName = buildImageName();
            	fileName = FileUtils.getImageFullPath(imgName);        		
        	} else {
        		// Frees the current bitmap before decoding the imported file, since every path
        		// below replaces mBitmap.
        		if (mBitmap != null) {
        			mBitmap.recycle();
        			System.gc();
        		}
        		fileName = imageFileName;
        	}
            
            Log.d(TAG, "fileName "+fileName);
            if (fileName != null) {
            	File file = new File(fileName);
            	if (file.exists()) {
                    Log.d(TAG, "file.exists");
                    mBitmap = BitmapFactory.decodeFile(fileName);
                    // Only an imported file wider than the view is decoded again through
                    // FileUtils.decodeSampledBitmapFromResource. The group's own file is used at
                    // whatever size it decodes to.
                    if (imageFileName != null && mBitmap != null && mBitmap.getWidth() > mViewW) {
                    	mBitmap = FileUtils.decodeSampledBitmapFromResource(imageFileName, mViewH, mViewW);
                    }
                    if (mBitmap != null) {
                    	Bitmap tmpbitmap = mBitmap;
                    	// Canvas needs a mutable bitmap and decodeFile returns an immutable one,
                    	// so the image is copied as mutable ARGB_8888. The decoded original is
                    	// recycled only after the copy succeeds.
                    	mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (mBitmap != null) {
                            Log.d(TAG, "new bitmap inited");
                        	tmpbitmap.recycle();
                        	System.gc();
                        	bitmapInited = true;
                            // Records the loaded file's hash so that a later save of an unchanged
                            // picture can be recognised.
                            mImageFileChecksum = DigestHelper.getMD5(fileName);
                        }
                    }
            	}
            }
            
            // Any failure above, including a missing file, leaves a blank transparent bitmap of
            // the view size, which onDraw shows over DEFAULT_CANVAS_COLOR.
            if (!bitmapInited) {
    			if (mBitmap != null) {
        			mBitmap.recycle();
        			System.gc();
        		}
            	mBitmap = Bitmap.createBitmap(mViewW, mViewH, Bitmap.Config.ARGB_8888);
        	}
            
            mCanvas = new Canvas(mBitmap);
            if (imageFileName != null) {
            	mChanged = true;
            	this.invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged ");
        // The size is stored before loading so that loadBitmap can run afterwards.
        mViewW = w;
        mViewH = h;
        // Follows the same load-or-blank path as loadBitmap(null), but the decoded group file is
        // not scaled to the new size.
        if (mGroupId != -1) {
        	boolean bitmapInited = false;
        	String imgName = buildImageName();
        	String fileName = FileUtils.getImageFullPath(imgName);
            Log.d(TAG, "fileName "+fileName);
            if (fileName != null) {
            	File f = new File(fileName);
            	if (f.exists()) {
            		Log.d(TAG, "file.exists");
            		mBitmap = BitmapFactory.decodeFile(fileName);
            		if (mBitmap != null) {
            			// A mutable copy, so that mCanvas can draw on it.
            			mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (mBitmap != null) {
                            Log.d(TAG, "new bitmap inited");
                           	bitmapInited = true;
                            mImageFileChecksum = DigestHelper.getMD5(fileName);
                        }
            		}
            	}
            }
            if (!bitmapInited) {
            	mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            mCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// Order matters: the background first, then the committed strokes in mBitmap, then the
    	// stroke still in progress on top.
    	canvas.drawColor(DEFAULT_CANVAS_COLOR);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }
    
    boolean isChanged() {
    	return mChanged;
    }

	/**
	 * Called on a background thread by saveBitmapToSdcard2. It returns true when nothing changed
	 * or when a write is confirmed. It returns false when the file is missing after writing or when
	 * its MD5 cannot be read, which the caller treats as retryable.
	 */
	public boolean saveBitmapToSdcard(long savingGroupId, Bitmap bitmap) {
		if (mChanged) {
			// Saves the copy of the drawing cache taken by saveBitmapToSdcard2, which includes the
			// background color and any in-progress path, not only mBitmap.
			if (bitmap != null) {
				String imageFileName = buildImageName(savingGroupId);
				boolean ret = FileUtils.compressAndSaveHandwrittenBitmapToSDCard(bitmap, imageFileName, 100);
				if (!ret) {
					Log.d(TAG, "compressAndSaveBitmapToSDCard FAILED.");
					return false;
				}
				
				// Checks the file at the full path under which FileUtils was asked to save.
				String fileName = FileUtils.getImageFullPath(buildImageName(savingGroupId));
				File f = new File(fileName);
				if (!f.exists()) {
					Log.d(TAG, "file not exist after saving???");
					return false;
				} else {
					// With no earlier hash, as for a group that started blank, the new hash
					// becomes the baseline.
					if (mImageFileChecksum == null) {
						Log.d(TAG, "old Checksum null, update checksum");
						mImageFileChecksum = DigestHelper.getMD5(fileName);
						mChanged = false;
					} else {
						String fileChecksum = DigestHelper.getMD5(fileName);
						if (fileChecksum == null) {
							Log.d(TAG, "get file new Checksum failed after saving???");
							return false;
						}

						// Both outcomes clear mChanged and report success; only the stored hash
						// differs.
						if (fileChecksum.equals(mImageFileChecksum)) {
							Log.d(TAG, "checksum not changed, picture identical.");
							mChanged = false;
						} else {
							Log.d(TAG, "fileChecksum:" + fileChecksum);
							Log.d(TAG, "mImageFileChecksum:" + mImageFileChecksum);
							mImageFileChecksum = fileChecksum;
							mChanged = false;
						}						
					}
				}
			} else {
				Log.d(TAG, "bitmap == null");
				return false;
			}
		}
		return true;
	}

    private float mX, mY;
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }
    private void touch_move(float x, float y) {
        // Worked example: with the last point at (0,0), a move to (3,1) is ignored. A move to
        // (10,2) adds a quadratic curve with control point (0,0) ending at the midpoint (5,1),
        // which smooths the stroke.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }
    private void touch_up() {
        // Extends the path from the last midpoint to the last accepted point before the path is
        // committed.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Set for every event, even ones with no matching case.
        mChanged = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }
    
    /**
     * Repeats the id four times joined by underscores, then adds an underscore and the suffix; for
     * example, groupId 7 gives "7_7_7_7_.png".
     */
    public static String buildImageName(long groupId) {
    	StringBuilder name = new StringBuilder();
    	name.append(groupId);
    	name.append("_").append(groupId);
    	name.append("_").append(groupId);
    	name.append("_").append(groupId);
    	name.append("_").append(IMAGE_SUFFIX);
		return name.toString();
	}
    
    public String buildImageName() {
    	return buildImageName(mGroupId);
	}

    public void initPaint() {
    	// Clears any transfer mode and restores full opacity, so pen and eraser both paint
    	// plainly.
    	mPaint.setXfermode(null);
    	mPaint.setAlpha(0xFF);		
	}

    public void useEraser() {
    	initPaint();
    	// Erasing paints the background color into mBitmap rather than making pixels transparent.
    	mPaint.setColor(DEFAULT_CANVAS_COLOR);
		mPaint.setStrokeWidth(mEraserWidth);
	}

    public void usePen() {
    	initPaint();
    	mPaint.setStrokeWidth(mPenWidth);
    	mPaint.setColor(mPenColor);
	}
    
    public void setPenColor(int color) {
    	mPenColor = color;
    	// Changes the active paint at once, whether the pen or the eraser is selected, whereas the
    	// width setters only store their value.
    	mPaint.setColor(color);
	}
    
    public void setPenWidth(int width) {
    	// Takes effect at the next usePen or initView.
    	mPenWidth = width;
    }
    
    public void setEraserWidth(int width) {
    	// Takes effect at the next useEraser.
    	mEraserWidth = width;
    }
    
    public void setGroupId(long groupId) {
    	// Does not reload mBitmap; loadBitmap or onSizeChanged has to run for the new group's
    	// picture to show.
    	mGroupId = groupId;
    }

	/**
	 * The group id and a copy of the picture are taken before the thread starts, so that a group
	 * switch right after this call (setGroupId, then loadBitmap) does not redirect this save.
	 * Results are reported by broadcasts that carry the group id.
	 */
	public void saveBitmapToSdcard2() {
		final long savingGroupId = mGroupId;
	
		if (!isChanged()) {
			Intent itent= new Intent(IA_FILE_NOT_CHANGED);
			itent.putExtra("extra_data_group_id", mGroupId);
			mContext.sendBroadcast(itent);
		} else {
			Intent it = new Intent(IA_FILE_SAVING_START);
			it.putExtra("extra_data_group_id", savingGroupId);
			mContext.sendBroadcast(it);
		    // Invalidating first makes getDrawingCache rebuild the cache from the current drawing
		    // rather than return a stale one.
		    invalidate();
			Bitmap cache = getDrawingCache();
			// An immutable copy, so later drawing on the UI thread cannot alter what the worker
			// writes. A null cache reaches saveBitmapToSdcard and counts as a failed attempt.
			final Bitmap bitmap = cache == null ? null : cache.copy(Bitmap.Config.ARGB_8888, false);
			Thread t = new Thread() {
			     public void run() {
			     	// One attempt plus up to 10 retries: count-- > 0 succeeds for 10 through 1, so
			     	// there are at most 11 calls, and count ends at -1 after a full failure.
			     	int count = 10;
			     	boolean ret = false;
			 		do {
						ret = saveBitmapToSdcard(savingGroupId, bitmap);
					} while (!ret && count-- > 0);
			 		
					if (!ret) {
				    	Intent it = new Intent(IA_FILE_SAVE_FAILED);
				    	it.putExtra("extra_data_group_id", savingGroupId);
				    	mContext.sendBroadcast(it);						
					} else {
						// count here is the number of retries still unused.
						Log.d(TAG, "file saved:" + count);
				    	Intent it = new Intent(IA_FILE_SAVED);
				    	it.putExtra("extra_data_group_id", savingGroupId);
				    	mContext.sendBroadcast(it);
					}
			    }
			};
			t.start();
		}
	}
}
