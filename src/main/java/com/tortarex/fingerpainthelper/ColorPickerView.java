package com.tortarex.fingerpainthelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour field for the pen: hue runs from left to right, the top half fades to white and the
 * bottom half to black. A band below the field previews the current colour. Touching the field
 * only previews; postSelect hands the colour to the listener.
 */
public class ColorPickerView extends View {
	/**
	 * Red repeats at the end so the gradient spans the full hue circle, 0 to 360 degrees, as
	 * onTouchEvent computes it.
	 */
	private static final int[] HUES = new int[] {
			Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
	};

	private ColorPickerDialog.OnColorChangedListener mListener;
	private int   mColor = MyView.DEFAULT_PEN_COLOR;
	private Paint mFieldPaint = new Paint();
	private Paint mPreviewPaint = new Paint();
	private Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mDensity;
	/**
	 * -1 means no mark is drawn; setColor resets to it.
	 */
	private float mTouchX = -1, mTouchY = -1;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes below are in dp, turned into pixels with this density.
		mDensity = context.getResources().getDisplayMetrics().density;
		mMarkPaint.setStyle(Paint.Style.STROKE);
		mMarkPaint.setStrokeWidth(2 * mDensity);
		mMarkPaint.setColor(Color.WHITE);
	}

	public void init(ColorPickerDialog.OnColorChangedListener l, int initialColor) {
		mListener = l;
		setColor(initialColor);
	}

	/* preview only: the listener hears of it in postSelect */
	public void setColor(int color) {
		mColor = color;
		mTouchX = mTouchY = -1;
		invalidate();
	}

	public void postSelect() {
		if (mListener != null) {
			mListener.colorChanged(mColor);
		}
	}

	private float previewHeight() {
		// 40 dp, but never more than a third of the view, so the field keeps at least two thirds.
		return Math.min(40 * mDensity, getHeight() / 3f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 260 x 200 dp; resolveSize keeps to an exact or smaller limit from the parent.
		setMeasuredDimension(resolveSize((int) (260 * mDensity), widthMeasureSpec),
				resolveSize((int) (200 * mDensity), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The shade spans only the field, so its middle lines up with t = 0.5 in onTouchEvent.
		float fieldH = h - previewHeight();
		Shader hue = new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP);
		// Two stops at 0.5 make a hard switch: the top half fades from opaque white to clear, the
		// bottom half from clear to opaque black. onTouchEvent must stay in step with these stops.
		Shader shade = new LinearGradient(0, 0, 0, fieldH,
				new int[] { 0xFFFFFFFF, 0x00FFFFFF, 0x00000000, 0xFF000000 },
				new float[] { 0f, 0.5f, 0.5f, 1f }, Shader.TileMode.CLAMP);
		mFieldPaint.setShader(new ComposeShader(hue, shade, PorterDuff.Mode.SRC_OVER));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float fieldH = getHeight() - previewHeight();
		canvas.drawRect(0, 0, getWidth(), fieldH, mFieldPaint);
		mPreviewPaint.setColor(mColor);
		canvas.drawRect(0, fieldH, getWidth(), getHeight(), mPreviewPaint);
		if (mTouchX >= 0) {
			canvas.drawCircle(mTouchX, mTouchY, 6 * mDensity, mMarkPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Up and cancel keep the colour from the last down or move. Returning true for down is
		// what keeps the rest of the gesture coming here.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			return true;
		}
		float fieldH = getHeight() - previewHeight();
		// Nothing to sample before layout or when the preview fills the view; this also keeps the
		// divisions below off zero.
		if (getWidth() <= 0 || fieldH <= 0) {
			return true;
		}
		// Clamped into the field, so a drag past the edge keeps the edge colour; x stays below the
		// width, so hue stays below 360.
		float x = Math.max(0, Math.min(event.getX(), getWidth() - 1));
		float y = Math.max(0, Math.min(event.getY(), fieldH - 1));
		// the same colour the field shows there: white over the hue above the middle, black below
		float t = y / fieldH;
		float[] hsv = new float[] { 360f * x / getWidth(), 1f, 1f };
		// Example: t 0.25 gives saturation 0.5, half way to white; t 0.75 gives value 0.5, half
		// way to black.
		if (t < 0.5f) {
			hsv[1] = t * 2;
		} else {
			hsv[2] = 2 - t * 2;
		}
		mColor = Color.HSVToColor(hsv);
		mTouchX = x;
		mTouchY = y;
		invalidate();
		return true;
	}
}
