/*
 * Holds a theme's text color and its background, either a drawable or a color.
 */
package com.tortarex.memo.theme;

public class MemoTheme {
	public int mBgColor;
	public int mBgDrawableResource;
	public int mTextColor;
	public boolean mUseDrawableResource;
}
