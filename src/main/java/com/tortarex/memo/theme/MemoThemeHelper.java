/*
 * Reads the saved theme and style preferences and turns them into a MemoTheme. Both methods apply
 * the same rule: a missing theme preference defaults to 100, and a style of 2 forces 200 whatever
 * theme is saved.
 */
package com.tortarex.memo.theme;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.tortarex.memo.R;

public class MemoThemeHelper {	
	private SharedPreferences mPreferences;
	/**
	 * Last index resolved by getTheme; getThemeIndex computes the same value without storing it.
	 */
	private int mTheme;
	public static final String TAG = "MemoThemeHelper";
	
	public MemoThemeHelper(SharedPreferences pref) {
		mPreferences = pref;
		
	}
	
	public int getThemeIndex() {
		
		int themeIndex = mPreferences.getInt("prefs_name_theme", 100);
		final int style = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
		
		// style 2 always uses theme 200
		if (2 == style) {
			themeIndex = 200;
		}
		return themeIndex;		
	}
	
	/**
	 * Returns null for any index other than 100, 200 or 300, so callers must handle null. For
	 * example, saved theme 300 with style 1 gives black text on a solid color with no drawable.
	 */
	public MemoTheme getTheme() {
		final MemoTheme theme = new MemoTheme();

		mTheme = mPreferences.getInt("prefs_name_theme", 100);
		final int style = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
		
		if (2 == style) {
			mTheme = 200;
		}

		if (100 == mTheme) 			{
			theme.mTextColor = Color.WHITE;
			theme.mUseDrawableResource = true;
			theme.mBgDrawableResource = R.drawable.blue_bg;
		} 
		else if (200 == mTheme) {
			theme.mTextColor = Color.BLACK;
			theme.mUseDrawableResource = false;
			theme.mBgColor = 0xfff8f8f8;
		} 
		else if (300 == mTheme) {
			theme.mTextColor = Color.BLACK;
			theme.mUseDrawableResource = false;
			theme.mBgColor = 0xfffedfed;
		} else {
			Log.d(TAG, "Error unknown theme.");
			return null;
		}

		return theme;
	}
}
