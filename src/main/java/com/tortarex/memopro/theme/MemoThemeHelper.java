/*
 * Turns the saved theme preferences into a theme code and a MemoTheme. Both methods read the same
 * two keys, and a style value of 2 overrides the stored theme with 200.
 */
package com.tortarex.memopro.theme;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.tortarex.memo.R;

public class MemoThemeHelper {

    private SharedPreferences mPreferences;
    private int mTheme;
    public static final String TAG = "MemoThemeHelper";

    public MemoThemeHelper(SharedPreferences sp) {
        mPreferences = sp;
    }

    /**
     * Returns only the code, resolved exactly as getTheme resolves it.
     */
    public int getThemeIndex() {
        int themeIndex = mPreferences.getInt("prefs_name_theme", 100);
        int style = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
        if (style == 2) {
            themeIndex = 200;
        }
        return themeIndex;
    }

    public MemoTheme getTheme() {
        MemoTheme memoTheme = new MemoTheme();
        // The resolved code is also kept in mTheme. With no saved values it resolves to 100, since
        // the style default of 1 leaves it unchanged.
        mTheme = mPreferences.getInt("prefs_name_theme", 100);
        int style = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
        if (style == 2) {
            mTheme = 200;
        }

        if (mTheme == 100) {
            memoTheme.mTextColor = Color.WHITE;
            memoTheme.mUseDrawableResource = true;
            memoTheme.mBgDrawableResource = R.drawable.blue_bg;
        } else if (mTheme == 200) {
            memoTheme.mTextColor = Color.BLACK;
            memoTheme.mUseDrawableResource = false;
            memoTheme.mBgColor = 0xfff8f8f8;
        } else if (mTheme == 300) {
            memoTheme.mTextColor = Color.BLACK;
            memoTheme.mUseDrawableResource = false;
            memoTheme.mBgColor = 0xfffedfed;
        } else {
            Log.d (TAG, "Error unknown theme.");
            memoTheme = null;
        }
        return memoTheme;
    }
}
