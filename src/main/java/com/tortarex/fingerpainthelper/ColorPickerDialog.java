package com.tortarex.fingerpainthelper;

/**
 * Holds the listener that the colour picker reports the chosen pen colour to. The picker itself
 * is ColorPickerView, shown in a plain Dialog by the caller.
 */
public class ColorPickerDialog {

	/**
	 * Called with the colour only when postSelect runs, not on every touch.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
}
