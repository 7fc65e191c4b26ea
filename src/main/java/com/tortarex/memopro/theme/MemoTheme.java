/*
 * Holds a theme's text color and either a background color or a background drawable.
 */
package com.tortarex.memopro.theme;

public class MemoTheme {
    public int mTextColor;
    public boolean mUseDrawableResource;
    public int mBgColor;
    public int mBgDrawableResource;

    public MemoTheme() {
    }

}
