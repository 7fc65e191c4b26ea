/*
 * Holds app-wide constants: build switches, free-version limits, numeric codes for display
 * options, ARGB colors, and SharedPreferences keys with some of their defaults. Each key string is
 * the constant's own name prefixed with "Cst.", which keeps the keys distinct. The DEF_VAL
 * constants give the value to use when a key has no stored entry, and several of them point back
 * at the option codes declared above.
 */
package com.tortarex.memopro;

public class Cst {
	/**
	 * Being static final, these switches can only change by editing them and rebuilding the app.
	 */
	public static final boolean RELEASE_FOR_CHINA=false;//modify this field manually
	public static final boolean RELEASE_FOR_SAMSUNG=false;//modify this field manually
	public static final boolean ENABLE_SPECIAL_XIAOMI_ALARM=false;//modify this field manually
	
	public static final int GROUP_NUMBER_LIMIT_FOR_FREE=3;
	/**
	 * Equals 15 times MemoCalendarHelper.mDayInMillis, so with one day in milliseconds there it is
	 * 15 days.
	 */
	public static final long FREE_DURATION=15L*MemoCalendarHelper.mDayInMillis;	
	
	/* Divider */
	public static final int DIVIDER_LITE=1;
	/**
	 * Divider codes 1 to 5 pair with the _COLOR constant of the same name. DIVIDER_GONE_COLOR has
	 * alpha 0x00 and is fully transparent, while DIVIDER_LITE_COLOR has alpha 0xAA.
	 */
	public static final int DIVIDER_MEDIUM=2;
	public static final int DIVIDER_DARK=3;
	public static final int DIVIDER_GONE=4;
	public static final int DIVIDER_LITE_PLUS=5;
	public static final int DIVIDER_LITE_COLOR=0xAAEBEBEB;
	public static final int DIVIDER_MEDIUM_COLOR=0x22000000;
	public static final int DIVIDER_DARK_COLOR=0x55000000;
	public static final int DIVIDER_GONE_COLOR=0x00000000;
	public static final int DIVIDER_LITE_PLUS_COLOR=0x11000000;
	
	/* Status Icon Style */
	public static final int STATUS_ICON_STYLE_BRIEF=1;
	/**
	 * Status icon style codes; PREFS_NAME_STATUS_ICON_STYLE is the key under which one of them is
	 * kept.
	 */
	public static final int STATUS_ICON_STYLE_CRYSTAL=2;
	public static final int STATUS_ICON_STYLE_HIDE=3;
	
	/* Status Icon Position */
	public static final int STATUS_ICON_AT_LEFT=1;
	public static final int STATUS_ICON_AT_RIGHT=2;
	
	/* Task Display Style */
	public static final int TASK_DISPLAY_STYLE_LIST=100;
	/**
	 * These style codes step by 100 rather than by 1 like the other option codes.
	 */
	public static final int TASK_DISPLAY_STYLE_NOTEPAD=200;
	public static final int TASK_DISPLAY_STYLE_TTS=300;	
	
	/* Task Menu Display Mode */
	public static final int TMDM_TAP=1;
	public static final int TMDM_LONG_PRESS=2;
	
	/* Timing */
	public static final int[] ring_duration={1, 2, 5, 10, 20, 30, 60, -1};
	public static final int ring_duration_default_index=3;
	public static final int ring_duration_default_time=10;
	
	/*Color*/
	public static final int COLOR_WHITE = 0xfff8f8f8;
	public static final int COLOR_DARK_WHITE = 0xfff4f4f4;
	public static final int COLOR_BLUE = 0xffacc2e6;
	public static final int COLOR_PINK = 0xfff7cce0;
	public static final int PINK_BG_COLOR=0xfffedfed;
	public static final int WHITE_BG_COLOR=0xfff8f8f8;
	
	/**
	 * Line limits offered for a task, with MAX_LINE_NUMBER_OF_TASK_NO_LIMIT as the value for no
	 * cap.
	 */
	public static final int MAX_LINE_NUMBER_OF_TASK_3=3;
	public static final int MAX_LINE_NUMBER_OF_TASK_6=6;
	public static final int MAX_LINE_NUMBER_OF_TASK_9=9;
	public static final int MAX_LINE_NUMBER_OF_TASK_15=15;
	/**
	 * A very large count used as "no limit".
	 */
	public static final int MAX_LINE_NUMBER_OF_TASK_NO_LIMIT=100000000;	
	
	/**
	 * These are Bundle keys, not preference keys, used to pass a selected group's id and name.
	 */
	public static final String BUNDLE_KEY_GSD_SELECTED_GROUP_ID="Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_ID";
	public static final String BUNDLE_KEY_GSD_SELECTED_GROUP_NAME="Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_NAME";
	
	//Shared Preference Names
	public static final String PREFS_NAME_STATUS_ICON_STYLE="Cst.PREFS_NAME_STATUS_ICON_STYLE";
	public static final String PREFS_NAME_STATUS_ICON_POSITION="Cst.PREFS_NAME_STATUS_ICON_POSITION";
	public static final String PREFS_NAME_LAST_SELECTED_GROUP="Cst.PREFS_NAME_LAST_SELECTED_GROUP";
	
	public static final String PREFS_NAME_PEN_WIDTH="Cst.PREFS_NAME_PEN_WIDTH";
	public static final String PREFS_NAME_ERASER_WIDTH="Cst.PREFS_NAME_ERASER_WIDTH";
	public static final String PREFS_NAME_PEN_COLOR="Cst.PREFS_NAME_PEN_COLOR";
	
	public static final String PREFS_NAME_SHOW_DAY_SEASON="Cst.PREFS_NAME_SHOW_DAY_SEASON";
	public static final String PREFS_NAME_SHOW_WEEK_SEASON="Cst.PREFS_NAME_SHOW_WEEK_SEASON";		
	public static final String PREFS_NAME_SHOW_DAY_YEAR="Cst.PREFS_NAME_SHOW_DAY_YEAR";
	public static final String PREFS_NAME_SHOW_WEEK_YEAR="Cst.PREFS_NAME_SHOW_WEEK_YEAR";		
	public static final String PREFS_NAME_SHOW_MIN_DAY="Cst.PREFS_NAME_SHOW_MIN_DAY";
	public static final String PREFS_NAME_SHOW_HOUR_YEAR="Cst.PREFS_NAME_SHOW_HOUR_YEAR";		
	public static final String PREFS_NAME_SHOW_HOUR_MONTH="Cst.PREFS_NAME_SHOW_HOUR_MONTH";
	public static final String PREFS_NAME_SHOW_HOUR_WEEK="Cst.PREFS_NAME_SHOW_HOUR_WEEK";		
	public static final String PREFS_NAME_SHOW_HOUR_DAY="Cst.PREFS_NAME_SHOW_HOUR_DAY";
	public static final String PREFS_NAME_SHOW_DAY_MONTH="Cst.PREFS_NAME_SHOW_DAY_MONTH";		
	public static final String PREFS_NAME_SHOW_SEC_HOUR="Cst.PREFS_NAME_SHOW_SEC_HOUR";
	public static final String PREFS_NAME_SHOW_TAB_OR_NOT="Cst.PREFS_NAME_SHOW_TAB_OR_NOT";
	
	public static final String PREFS_NAME_UPGRADE_KEY="Cst.PREFS_NAME_UPGRADE_KEY";
	public static final String PREFS_NAME_SHOW_ADS="Cst.PREFS_NAME_SHOW_ADS"; //whether show ADS.
	public static final String PREFS_NAME_SHOW_ADS_ON_EDIT_SCREEN="Cst.PREFS_NAME_SHOW_ADS_ON_EDIT_SCREEN";
	
	/**
	 * Stores an index into ring_duration, not a duration; ring_duration_default_index is the
	 * matching fallback.
	 */
	public static final String PREFS_NAME_RING_DURATION_INDEX="Cst.PREFS_NAME_RING_DURATION_INDEX";
	
	/* Divider */
	public static final String PREFS_NAME_DIVIDER_STYLE="Cst.PREFS_NAME_DIVIDER_STYLE";
	/**
	 * Defaults to code 1, the lite divider.
	 */
	public static final int PREFS_DEF_VAL_DIVIDER_STYLE=DIVIDER_LITE;
	
	public static final String PREFS_NAME_VIBRATE_WHEN_ALARM="Cst.PREFS_NAME_VIBRATE_WHEN_ALARM";
	public static final boolean PREFS_DEF_VAL_VIBRATE_WHEN_ALARM=false;
	
	public static final String PREFS_NAME_INSTALL_TIME="Cst.PREFS_NAME_INSTALL_TIME";
	public static final String PREFS_NAME_INSTALL_TIME_CHECKSUM="Cst.PREFS_NAME_INSTALL_TIME_CHECKSUM";
	
	public static final String PREFS_NAME_CURRENT_CATEGORY="Cst.PREFS_NAME_CURRENT_CATEGORY";
	
	public static final String PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY="Cst.PREFS_NAME_NEED_UPDATE_UI_AFTER_DATA_RECOVERY";
	
	public static final String PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON="Cst.PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON";
	
	public static final String PREFS_NAME_SHOW_TIME_TABLE="Cst.PREFS_NAME_SHOW_TIME_TABLE";
	public static final boolean PREFS_DEF_VAL_SHOW_TIME_TABLE=false;

	public static final String PREFS_NAME_TASK_MENU_DISPLAY_MODE="Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE";
	
	public static final String PREFS_NAME_SHOW_NEW_TASK_ON_GROUP_BOTTOM=
			"Cst.PREFS_NAME_SHOW_NEW_TASK_ON_GROUP_BOTTOM";
	public static final boolean PREFS_DEF_VAL_SHOW_NEW_TASK_ON_GROUP_BOTTOM=false;	
	
	public static final String PREFS_NAME_SHOW_CATEGORY_BAR=
			"Cst.PREFS_NAME_SHOW_CATEGORY_BAR";	
	public static final boolean PREFS_DEF_VAL_SHOW_CATEGORY_BAR=false;
	
	public static final String PREFS_NAME_TASK_DISPLAY_STYLE=
			"Cst.PREFS_NAME_TASK_DISPLAY_STYLE";	
	
	public static final String PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL=
			"Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL";	
	public static final boolean PREFS_DEF_VAL_SHOW_SHOW_IMAGE_IN_THUMBNAIL=false;
	

	public static final String PREFS_NAME_SHOW_ALARM_TIME=
			"Cst.PREFS_NAME_SHOW_ALARM_TIME";	
	public static final boolean PREFS_DEF_VAL_SHOW_ALARM_TIME=false;	
	
	
	public static final String PREFS_NAME_MAX_LINE_NUMBER_OF_TASK=
			"Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK";	
	/**
	 * Defaults to 100000000, the no-limit value, rather than one of the 3 to 15 choices.
	 */
	public static final int PREFS_DEF_VAL_MAX_LINE_NUMBER_OF_TASK=
			MAX_LINE_NUMBER_OF_TASK_NO_LIMIT;	
	
	public static final String PREFS_NAME_ALLOW_SHOW_RATE_DIALOG=
			"Cst.PREFS_NAME_ALLOW_SHOW_RATE_DIALOG";		
	public static final String PREFS_NAME_ALLOW_SHOW_RATE_DIALOG_TODAY=
			"Cst.PREFS_NAME_ALLOW_SHOW_RATE_DIALOG_TODAY";		
	public static final String PREFS_NAME_USE_24_HOUR_FORMAT=
			"Cst.PREFS_NAME_USE_24_HOUR_FORMAT";
	
	public static final boolean PREFS_DEF_VAL_USE_24_HOUR_FORMAT=true;
	/**
	 * Defaults to code 1, the left position.
	 */
	public static final int PREFS_DEF_VAL_STATUS_ICON_POSITION=STATUS_ICON_AT_LEFT;					
	public static final int THRESHOLD_SHOW_ADS_AFTER_RECOVERY=200;
	public static final int THRESHOLD_SHOW_RATE_DIALOG=250;
	
}
