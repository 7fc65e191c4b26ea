/*
 * Shortens group names for display, cutting long strings to a set width and ending them with a
 * period.
 */
package com.tortarex.memopro;

public class MemoGroupNameFormator {
	
	public static String format(String originalString) {
		if (originalString.length() > 10)
		{
			// An 11-character name becomes its first 9 characters plus ".", 10 characters in all.
			return originalString.substring(0, 9) + ".";
		} else {
			return originalString;
		}
	}
	
	public static String format_length16(String originalString) {
		if (originalString.length() > 16)
		{
			return originalString.substring(0, 15) + ".";
		} else {
			return originalString;
		}
	}
	

}
