/*
 * Stand-in for the old AdMob AdView: no ad service here, no ad ever arrives.
 * It keeps the constructors the layout inflater needs and isReady(), which stays false.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* no ad is loaded, so the view takes no room */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public boolean isReady() {
		return false;
	}
}
