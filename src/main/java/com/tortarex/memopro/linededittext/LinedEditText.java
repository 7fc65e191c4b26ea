/*
 * Text field that draws two horizontal rules under every text line, a faint dark one and a
 * near-opaque white one a pixel below it, before the text itself is drawn. setShowUnderLine turns
 * the rules on or off.
 */
package com.tortarex.memopro.linededittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {
	private boolean mDrawUnderLine = true;
	  private Rect mRect;
	  private Paint mPaint;
	  private Paint mPaint2;

	  // we need this constructor for LayoutInflater
	  public LinedEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    mRect = new Rect();
	    mPaint = new Paint();
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setColor(0x22000000);
	    
	    mPaint2 = new Paint();
	    mPaint2.setStyle(Paint.Style.STROKE);
	    mPaint2.setColor(0xDDffffff);
	  }

	  @Override
	  protected void onDraw(Canvas canvas) {
		  if (mDrawUnderLine){
			  int height = this.getLineHeight();
		        // The rule count comes from the view's height, not its text, so rules fill empty
		        // space too. Example: height 480 and line height 40 give 12 rule pairs.
		        int count = getHeight() / height;

		        Rect r = mRect;
		        Paint paint = mPaint;
		        // Gives the first line's baseline and fills r with its left and right edges, which
		        // every rule reuses.
		        int baseline = getLineBounds(0, r);

			    for (int i = 0; i < count; i++) {
			      canvas.drawLine(r.left, baseline + 3 + i * height, 
			        r.right, baseline + 3 + i * height, paint);
			      canvas.drawLine(r.left, baseline + 4 + i * height, 
			        r.right, baseline + 4 + i * height, mPaint2);

			    }		  
		  }
	  
	    // Called last so the text is drawn over the rules.
	    super.onDraw(canvas);
	  }
	  
	  public void setShowUnderLine(boolean b){
		  mDrawUnderLine = b;
	  }
}
