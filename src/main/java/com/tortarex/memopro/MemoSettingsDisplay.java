/*
 * Shows and edits the memo list's display settings. Each option is read from the "MemoActivity"
 * shared preferences, shown as a checked box or radio button, and mirrored in a small preview of
 * two list rows. onCreate binds every view and sets the initial selections before attaching
 * listeners. It ends with updateUI, which applies the title bar style and the theme colours. Check
 * boxes and the status icon dialog commit their own keys and broadcast a text-change intent. Every
 * radio group shares onCheckedChanged, which tells buttons apart by view id, stores the chosen
 * code and refreshes only the affected part of the preview. Theme, style and title bar colour
 * choices rerun updateUI so the whole screen is recoloured.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

/**
 * The activity registers itself as the listener of every radio group on the screen, so any group
 * change ends up in the single onCheckedChanged method below.
 */
public class MemoSettingsDisplay extends Activity implements
		OnCheckedChangeListener {

	/**
	 * Log tag shared by every debug message in this activity.
	 */
	public static final String TAG = "MemoSettingsDisplay";

	/**
	 * Section titles that only get recoloured in updateUI; the style title is also hidden in
	 * onCreate.
	 */
	private TextView mTvSetThemeTitle, mTvSetIconTitle, mTvSetTbcTitle,
			mTvSetStyleTitle, mTvPreviewTitle, mTvSetDividerTitle;

	/**
	 * Title above the maximum-lines-per-task radio group.
	 */
	private TextView mTvMaxLineNumber;

	/**
	 * Each check box commits its preference and broadcasts as soon as it is toggled, with no
	 * separate save step.
	 */
	private CheckBox mCb_show_index, mCb_show_alarm_time,
			mCb_show_image_in_thumbnails;

	/**
	 * The style group is hidden in onCreate, but updateUI still keeps its two buttons in step with
	 * the stored style.
	 */
	private RadioGroup mRadioThemeGroup, mRadioStyleGroup, mRadioTbcGroup;

	private RadioGroup mRadioMaxLineNumber;

	/**
	 * These map to the stored theme codes THEME_BLUE, THEME_WHITE and THEME_PINK.
	 */
	private RadioButton mRdbtn_blue, mRdbtn_white, mRdbtn_pink;

	/**
	 * Title bar colour buttons map to stored codes blue 0, white 1, pink 2, green 3, purple 4, red
	 * 5, black 6, orange 7, lemon 8 and apple 9, both when loading and when saving.
	 */
	private RadioButton mRdbtn_flat, mRdbtn_traditional, mRdbtn_tbc_green,
			mRdbtn_tbc_blue, mRdbtn_tbc_orange, mRdbtn_tbc_lemon,
			mRdbtn_tbc_white, mRdbtn_tbc_pink, mRdbtn_tbc_purple,
			mRdbtn_tbc_black, mRdbtn_tbc_red, mRdbtn_tbc_apple;

	/**
	 * These map to stored values 100000000, 3, 6, 9 and 15; 100000000 is the value that selects
	 * the no-limit button.
	 */
	private RadioButton mRdbtn_no_limit, mRdbtn_limit_3, mRdbtn_limit_6,
			mRdbtn_limit_9, mRdbtn_limit_15;

	/**
	 * Preview index labels, shown or hidden by updateIndex.
	 */
	private TextView mTvIndex1, mTvIndex2;
	/**
	 * Preview task texts; their size follows the task text size setting (18sp normal, 23sp big).
	 */
	private TextView mTvContent1, mTvContent2;
	/**
	 * Preview alarm time label, toggled by updateAlarmTime.
	 */
	private TextView mTvAlarm2;
	/**
	 * Markers 1 and 2 are the left-side status icons of the two preview rows, marker 4 the
	 * right-side one; only one side is visible at a time.
	 */
	private ImageView mIvMarker1, mIvMarker2, mIvMarker4;
	/**
	 * Exactly one of these two images is visible, chosen by updatePreviewImage.
	 */
	private ImageView mIvPreivewSmall, mIvPreivewFull;
	/**
	 * Holds the dialog currently shown by showSelectStatusIconDialog, so its option click handlers
	 * can dismiss it.
	 */
	private Dialog mSISSelectorDialog;
	/**
	 * Clickable label naming the current status icon style; a tap opens the selector dialog.
	 */
	private TextView mTvStatusIconStyle;

	/**
	 * Extra put by showHelpDialog into the bundle it passes to MemoHelpActivity.
	 */
	public final static String BUNDLE_KEY_START_FROM_SETTINGS = "settings.BUNDLE_KEY_START_FROM_SETTINGS";

	/**
	 * Initial check box states, read once in onCreate with false as the default.
	 */
	private boolean mShowIndex;
	private boolean mShowAlarmTime;
	private boolean mShowImageInThumbnail;

	/**
	 * Preferences store named "MemoActivity", opened in mode 0 (private); every read and write in
	 * this class goes through it.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Editor reused by preferenceUpdateInt; the other handlers open a fresh editor each time, and
	 * both paths commit immediately.
	 */
	private Editor mEditor;

	/**
	 * Overwritten in updateUI from "Style.PREFS_NAME_STYLE", whose default there is 1, so this
	 * initial 2 is never the shown value.
	 */
	private int mStyle = 2;
	/**
	 * Title bar colour code 0 to 9, loaded in onCreate with 3 (green) as the default.
	 */
	private int mTitleBarColor = 3;
	/**
	 * 100000000 is stored and compared as is to mean no limit; the real limits are 3, 6, 9 and 15.
	 */
	private int mMaxLineNumber = 100000000;
	/**
	 * Holds one of the THEME_* codes; updateUI resets it from the theme helper on each call.
	 */
	private int mTheme = 0;
	/**
	 * Status icon style code: 2 crystal, 1 brief, 3 hidden (the dialog writes 3; onCreate treats
	 * any code other than 1 or 2 as hidden).
	 */
	private int mStatusIconStyle = 2;

	/**
	 * Outer layout whose background updateUI sets from the current theme.
	 */
	private LinearLayout mEditor_layout_for_theme;
	/**
	 * Built on the same preferences object, so it sees a theme committed just before updateUI
	 * runs.
	 */
	private MemoThemeHelper mThemeHelper;

	private RadioGroup mRadioGroupSetDivider;
	private RadioButton mRdbtn_lite, mRdbtn_medium, mRdbtn_dark,
			mRdbtn_no_divider, mRdbtn_lite_plus;
	private ImageView mBtnBack;

	/**
	 * Preview rows whose background drawable updateUI picks per theme.
	 */
	LinearLayout mPreviewLayout1, mPreviewLayout2;

	/**
	 * Radio groups for group text size, group text colour, task text size and status icon
	 * position.
	 */
	private RadioGroup mRadioGroupTextSize, mRadioGroupTextColor,
			mRadioTaskTextSize, mRadioStatusIconPosition;
	private TextView mTvSetGroupTextSizeTitle, mTvSetGroupTextColorTitle,
			mTvSetTaskTextSizeTitle, mTvIconPosition;
	/**
	 * Group text size codes are 1 normal and 2 big; group text colour codes are 1 auto, 2 black
	 * and 3 blue; icon position codes are 1 left and 2 right.
	 */
	private RadioButton mRdbtn_group_text_size_normal,
			mRdbtn_group_text_size_big, mRdbtn_group_text_color_blue,
			mRdbtn_group_text_color_black, mRdbtn_group_text_color_auto,
			mRdbtn_task_text_size_normal, mRdbtn_task_text_size_big,
			mRdbtn_left, mRdbtn_right;
	/**
	 * Preview divider line, recoloured or hidden to match the divider style.
	 */
	private TextView mTvDivider;
	/**
	 * Divider code: 1 lite, 2 medium, 3 dark, 4 none, 5 lite plus; on load any unknown value is
	 * treated as dark.
	 */
	int mDividerStyle;
	/**
	 * Icon position code (2 right, anything else left); updateStatusIcon reads it, so it must be
	 * current before that method runs.
	 */
	int mStatusIconPosition;
	/**
	 * Stored values of "prefs_name_theme", also compared with the index returned by the theme
	 * helper.
	 */
	public static final int THEME_BLUE = 100;
	public static final int THEME_WHITE = 200;
	public static final int THEME_PINK = 300;

	/**
	 * Each section reads its preference, marks the matching control and only then attaches a
	 * listener, so the initial marking neither writes preferences nor broadcasts.
	 */
	@Override
	public void onCreate(Bundle bl) {
		super.onCreate(bl);

		setContentView(R.layout.memo_settings_outlook_displayer);

		// Mode 0 is private mode, so the store is visible only to this app.
		mPreferences = getSharedPreferences("MemoActivity", 0);
		mEditor = mPreferences.edit();
		mShowIndex = mPreferences.getBoolean("prefs_name_show_index", false);
		mShowAlarmTime = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_ALARM_TIME", false);
		mShowImageInThumbnail = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL", false);
		// Blue is the default when no theme has been saved yet.
		mTheme = mPreferences.getInt("prefs_name_theme", THEME_BLUE);
		mStatusIconStyle = mPreferences.getInt(
				"Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);

		mEditor_layout_for_theme = (LinearLayout) this
				.findViewById(R.id.layout_for_theme);
		mThemeHelper = new MemoThemeHelper(mPreferences);

		// preview
		mTvIndex1 = (TextView) findViewById(R.id.index1);
		mTvIndex2 = (TextView) findViewById(R.id.index2);
		mTvContent1 = (TextView) findViewById(R.id.content1);
		mTvContent2 = (TextView) findViewById(R.id.content2);
		mTvAlarm2 = (TextView) findViewById(R.id.tv_alarm2);
		mIvMarker1 = (ImageView) findViewById(R.id.iv_state_marker1);
		mIvMarker2 = (ImageView) findViewById(R.id.iv_state_marker2);
		mIvMarker4 = (ImageView) findViewById(R.id.iv_state_marker4);
		mIvPreivewSmall = (ImageView) findViewById(R.id.iv_image_preview_small);
		mIvPreivewFull = (ImageView) findViewById(R.id.iv_image_preview);

		mPreviewLayout1 = (LinearLayout) findViewById(R.id.layout1);
		mPreviewLayout2 = (LinearLayout) findViewById(R.id.layout2);

		// The box is marked and the preview updated before the listener exists, so no commit or
		// broadcast happens on start.
		mCb_show_index = (CheckBox) findViewById(R.id.cb_show_index);
		mCb_show_index.setChecked(mShowIndex);
		updateIndex(mShowIndex);

		mCb_show_index
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// commit() writes synchronously, so any receiver of the broadcast sent
						// next already reads the new value.
						Editor editor = mPreferences.edit();
						editor.putBoolean("prefs_name_show_index", isChecked);
						editor.commit();
						// Every receiver registered for this action string is notified that text
						// display settings changed; the same action is sent by the other check
						// boxes and the status icon dialog.
						Intent it = new Intent(
								"com.tortarex.memopro.widget.WidgetCommon.text_change");
						sendBroadcast(it);
						updateIndex(isChecked);
					}
				});

		mCb_show_alarm_time = (CheckBox) findViewById(R.id.cb_show_alarm_time);
		mCb_show_alarm_time.setChecked(mShowAlarmTime);
		updateAlarmTime(mShowAlarmTime);
		mCb_show_alarm_time
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Editor editor = mPreferences.edit();
						editor.putBoolean(
								"Cst.PREFS_NAME_SHOW_ALARM_TIME", isChecked);
						editor.commit();
						Intent it = new Intent(
								"com.tortarex.memopro.widget.WidgetCommon.text_change");
						sendBroadcast(it);
						updateAlarmTime(isChecked);
					}
				});

		mCb_show_image_in_thumbnails = (CheckBox) findViewById(R.id.cb_show_image_in_thumbnails);
		mCb_show_image_in_thumbnails.setChecked(mShowImageInThumbnail);
		mCb_show_image_in_thumbnails
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Editor editor = mPreferences.edit();
						editor.putBoolean(
								"Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL",
								isChecked);
						editor.commit();
						Intent it = new Intent(
								"com.tortarex.memopro.widget.WidgetCommon.text_change");
						sendBroadcast(it);
						updatePreviewImage(isChecked);
					}
				});
		// Runs after the listener is attached; it only changes visibility and does not trigger the
		// listener.
		updatePreviewImage(mShowImageInThumbnail);

		mTvPreviewTitle = (TextView) findViewById(R.id.tv_preview_title);

		mTvSetThemeTitle = (TextView) findViewById(R.id.tv_theme_title);
		mRadioThemeGroup = (RadioGroup) findViewById(R.id.rg_set_theme);
		mRdbtn_blue = (RadioButton) findViewById(R.id.radio_blue);
		mRdbtn_white = (RadioButton) findViewById(R.id.radio_white);
		mRdbtn_pink = (RadioButton) findViewById(R.id.radio_pink);
		// A stored theme other than the three codes leaves every theme button unchecked.
		if (mTheme == THEME_BLUE) {
			Log.d(TAG, "blue");
			mRdbtn_blue.setChecked(true);
			mRdbtn_white.setChecked(false);
			mRdbtn_pink.setChecked(false);
		} else if (mTheme == THEME_WHITE) {
			Log.d(TAG, "white");
			mRdbtn_blue.setChecked(false);
			mRdbtn_white.setChecked(true);
			mRdbtn_pink.setChecked(false);
		} else if (mTheme == THEME_PINK) {
			Log.d(TAG, "pink");
			mRdbtn_blue.setChecked(false);
			mRdbtn_white.setChecked(false);
			mRdbtn_pink.setChecked(true);
		}
		// Attached after the initial marking, so changes from here on go to onCheckedChanged.
		mRadioThemeGroup.setOnCheckedChangeListener(this);

		mTvSetIconTitle = (TextView) findViewById(R.id.tv_icon_title);

		mTvSetStyleTitle = (TextView) findViewById(R.id.tv_style_title);
		mRdbtn_traditional = (RadioButton) findViewById(R.id.radio_traditional);
		mRdbtn_flat = (RadioButton) findViewById(R.id.radio_flat);
		mRadioStyleGroup = (RadioGroup) findViewById(R.id.rg_set_style);

		// The style choice is not offered on this screen; its group stays bound only so updateUI
		// can mark it.
		mTvSetStyleTitle.setVisibility(View.GONE);
		mRadioStyleGroup.setVisibility(View.GONE);

		mRadioStyleGroup.setOnCheckedChangeListener(this);

		mTitleBarColor = mPreferences.getInt("Style.PREFS_NAME_TBC", 3);

		mTvSetTbcTitle = (TextView) findViewById(R.id.tv_tbc_title);
		mRadioTbcGroup = (RadioGroup) findViewById(R.id.rg_set_tbc);
		mRdbtn_tbc_blue = (RadioButton) findViewById(R.id.radio_tbc_blue);
		mRdbtn_tbc_white = (RadioButton) findViewById(R.id.radio_tbc_white);
		mRdbtn_tbc_pink = (RadioButton) findViewById(R.id.radio_tbc_pink);
		mRdbtn_tbc_green = (RadioButton) findViewById(R.id.radio_tbc_green);
		mRdbtn_tbc_purple = (RadioButton) findViewById(R.id.radio_tbc_purple);
		mRdbtn_tbc_red = (RadioButton) findViewById(R.id.radio_tbc_red);
		mRdbtn_tbc_black = (RadioButton) findViewById(R.id.radio_tbc_black);
		mRdbtn_tbc_orange = (RadioButton) findViewById(R.id.radio_tbc_orange);
		mRdbtn_tbc_apple = (RadioButton) findViewById(R.id.radio_tbc_apple);
		mRdbtn_tbc_lemon = (RadioButton) findViewById(R.id.radio_tbc_lemon);

		// All buttons are cleared first so exactly one is checked below; a stored code outside 0
		// to 9 leaves none checked.
		mRdbtn_tbc_blue.setChecked(false);
		mRdbtn_tbc_white.setChecked(false);
		mRdbtn_tbc_pink.setChecked(false);
		mRdbtn_tbc_green.setChecked(false);
		mRdbtn_tbc_red.setChecked(false);
		mRdbtn_tbc_purple.setChecked(false);
		mRdbtn_tbc_black.setChecked(false);
		mRdbtn_tbc_orange.setChecked(false);
		mRdbtn_tbc_apple.setChecked(false);
		mRdbtn_tbc_lemon.setChecked(false);

		// The chain tests codes out of order (5 before 4), which is harmless because each code
		// matches only one branch.
		if (mTitleBarColor == 0) {
			Log.d(TAG, "blue");
			mRdbtn_tbc_blue.setChecked(true);
		} else if (mTitleBarColor == 1) {
			Log.d(TAG, "white");
			mRdbtn_tbc_white.setChecked(true);
		} else if (mTitleBarColor == 2) {
			Log.d(TAG, "pink");
			mRdbtn_tbc_pink.setChecked(true);
		} else if (mTitleBarColor == 3) {
			Log.d(TAG, "green");
			mRdbtn_tbc_green.setChecked(true);
		} else if (mTitleBarColor == 5) {
			Log.d(TAG, "red");
			mRdbtn_tbc_red.setChecked(true);
		} else if (mTitleBarColor == 4) {
			Log.d(TAG, "purple");
			mRdbtn_tbc_purple.setChecked(true);
		} else if (mTitleBarColor == 6) {
			Log.d(TAG, "black");
			mRdbtn_tbc_black.setChecked(true);
		} else if (mTitleBarColor == 7) {
			Log.d(TAG, "orange");
			mRdbtn_tbc_orange.setChecked(true);
		} else if (mTitleBarColor == 8) {
			Log.d(TAG, "lemon");
			mRdbtn_tbc_lemon.setChecked(true);
		} else if (mTitleBarColor == 9) {
			Log.d(TAG, "apple");
			mRdbtn_tbc_apple.setChecked(true);
		}

		mRadioTbcGroup.setOnCheckedChangeListener(this);

		// 最大显示行数 mMaxLineNumber
		mTvMaxLineNumber = (TextView) findViewById(R.id.tv_max_display_line_title);
		mRadioMaxLineNumber = (RadioGroup) findViewById(R.id.rg_max_display_line);
		mRdbtn_no_limit = (RadioButton) findViewById(R.id.radio_no_limit);
		mRdbtn_limit_3 = (RadioButton) findViewById(R.id.radio_limit_3);
		mRdbtn_limit_6 = (RadioButton) findViewById(R.id.radio_limit_6);
		mRdbtn_limit_9 = (RadioButton) findViewById(R.id.radio_limit_9);
		mRdbtn_limit_15 = (RadioButton) findViewById(R.id.radio_limit_15);

		// Cleared first for the same reason as the title bar colours; a stored limit other than
		// the five known values leaves none checked.
		mRdbtn_no_limit.setChecked(false);
		mRdbtn_limit_3.setChecked(false);
		mRdbtn_limit_6.setChecked(false);
		mRdbtn_limit_9.setChecked(false);
		mRdbtn_limit_15.setChecked(false);

		mMaxLineNumber = mPreferences.getInt(
				"Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK", 100000000);
		Log.d(TAG, " mMaxLineNumber:" + mMaxLineNumber);

		// For example, a stored 9 checks the limit-9 button; a stored 7 matches nothing.
		if (mMaxLineNumber == 100000000) {
			Log.d(TAG, " no limit");
			mRdbtn_no_limit.setChecked(true);
		} else if (mMaxLineNumber == 3) {
			mRdbtn_limit_3.setChecked(true);
		} else if (mMaxLineNumber == 6) {
			mRdbtn_limit_6.setChecked(true);
		} else if (mMaxLineNumber == 9) {
			mRdbtn_limit_9.setChecked(true);
		} else if (mMaxLineNumber == 15) {
			mRdbtn_limit_15.setChecked(true);
		}

		mRadioMaxLineNumber.setOnCheckedChangeListener(this);

		// The position group sets which marker images are visible in the preview as well as its
		// own buttons.
		mRadioStatusIconPosition = (RadioGroup) findViewById(R.id.rg_set_status_icon_position);
		mRdbtn_left = (RadioButton) findViewById(R.id.radio_set_status_icon_left);
		mRdbtn_right = (RadioButton) findViewById(R.id.radio_set_status_icon_right);
		mStatusIconPosition = mPreferences.getInt(
				"Cst.PREFS_NAME_STATUS_ICON_POSITION", 1);
		// Only 2 means right; 1, the default, and any other value fall to the left layout, which
		// shows markers 1 and 2 and hides marker 4.
		if (mStatusIconPosition == 2) {
			Log.d(TAG, "STATUS_ICON_AT_RIGHT");
			mRdbtn_right.setChecked(true);
			mRdbtn_left.setChecked(false);
			mIvMarker1.setVisibility(View.GONE);
			mIvMarker2.setVisibility(View.GONE);
			mIvMarker4.setVisibility(View.VISIBLE);
		} else {
			Log.d(TAG, "STATUS_ICON_AT_LEFT");
			mRdbtn_right.setChecked(false);
			mRdbtn_left.setChecked(true);
			mIvMarker1.setVisibility(View.VISIBLE);
			mIvMarker2.setVisibility(View.VISIBLE);
			mIvMarker4.setVisibility(View.GONE);
		}
		mRadioStatusIconPosition.setOnCheckedChangeListener(this);

		mTvDivider = (TextView) findViewById(R.id.tv_divider);
		mTvSetDividerTitle = (TextView) findViewById(R.id.tv_divider_title);
		mRadioGroupSetDivider = (RadioGroup) findViewById(R.id.rg_set_divider);
		mRdbtn_lite = (RadioButton) findViewById(R.id.radio_set_divider_lite);
		mRdbtn_medium = (RadioButton) findViewById(R.id.radio_set_divider_medium);
		mRdbtn_dark = (RadioButton) findViewById(R.id.radio_set_divider_dark);
		mRdbtn_no_divider = (RadioButton) findViewById(R.id.radio_set_divider_none);
		mRdbtn_lite_plus = (RadioButton) findViewById(R.id.radio_set_divider_lite_plus);

		// Default 1 is the lite divider when nothing is stored.
		mDividerStyle = mPreferences.getInt("Cst.PREFS_NAME_DIVIDER_STYLE", 1);
		if (mDividerStyle == 1) {
			Log.d(TAG, "DIVIDER_LITE");
			mRdbtn_lite.setChecked(true);
			mRdbtn_medium.setChecked(false);
			mRdbtn_dark.setChecked(false);
			mRdbtn_no_divider.setChecked(false);
			mRdbtn_lite_plus.setChecked(false);
			// These integer colours are passed directly as colour values; onCheckedChanged uses
			// the same numbers for the same styles, so change both places together.
			mTvDivider.setBackgroundColor(-1427379221);
		} else if (mDividerStyle == 4) {
			Log.d(TAG, "DIVIDER_GONE");
			mRdbtn_lite.setChecked(false);
			mRdbtn_medium.setChecked(false);
			mRdbtn_dark.setChecked(false);
			mRdbtn_no_divider.setChecked(true);
			mRdbtn_lite_plus.setChecked(false);
			// Only this branch hides the divider; the others rely on it being visible by default
			// in the layout.
			mTvDivider.setVisibility(View.GONE);
		} else if (mDividerStyle == 5) {
			Log.d(TAG, "DIVIDER_LITE_PLUS");
			mRdbtn_lite.setChecked(false);
			mRdbtn_medium.setChecked(false);
			mRdbtn_dark.setChecked(false);
			mRdbtn_no_divider.setChecked(false);
			mRdbtn_lite_plus.setChecked(true);
			mTvDivider.setBackgroundColor(285212672);
		} else if (mDividerStyle == 2) {
			Log.d(TAG, "DIVIDER_MEDIUM");
			mRdbtn_lite.setChecked(false);
			mRdbtn_medium.setChecked(true);
			mRdbtn_dark.setChecked(false);
			mRdbtn_no_divider.setChecked(false);
			mRdbtn_lite_plus.setChecked(false);
			mTvDivider.setBackgroundColor(570425344);
		} else {
			Log.d(TAG, "DIVIDER_DARK");
			mRdbtn_lite.setChecked(false);
			mRdbtn_medium.setChecked(false);
			mRdbtn_dark.setChecked(true);
			mRdbtn_no_divider.setChecked(false);
			mRdbtn_lite_plus.setChecked(false);
			mTvDivider.setBackgroundColor(1426063360);
		}
		mRadioGroupSetDivider.setOnCheckedChangeListener(this);

		mTvSetGroupTextSizeTitle = (TextView) findViewById(R.id.tv_group_text_size_title);
		mRadioGroupTextSize = (RadioGroup) findViewById(R.id.rg_set_group_text_size);
		mRdbtn_group_text_size_normal = (RadioButton) findViewById(R.id.radio_group_text_size_normal);
		mRdbtn_group_text_size_big = (RadioButton) findViewById(R.id.radio_group_text_size_big);

		mTvSetTaskTextSizeTitle = (TextView) findViewById(R.id.tv_task_text_size_title);
		mRadioTaskTextSize = (RadioGroup) findViewById(R.id.rg_set_task_text_size);
		mRdbtn_task_text_size_normal = (RadioButton) findViewById(R.id.radio_task_text_size_normal);
		mRdbtn_task_text_size_big = (RadioButton) findViewById(R.id.radio_task_text_size_big);

		mTvSetGroupTextColorTitle = (TextView) findViewById(R.id.tv_group_text_color_title);
		mRadioGroupTextColor = (RadioGroup) findViewById(R.id.rg_set_group_text_color);
		mRdbtn_group_text_color_blue = (RadioButton) findViewById(R.id.radio_group_text_color_blue);
		mRdbtn_group_text_color_black = (RadioButton) findViewById(R.id.radio_group_text_color_black);
		mRdbtn_group_text_color_auto = (RadioButton) findViewById(R.id.radio_group_text_color_auto);

		// Task text size: 1 gives 18sp and 2 gives 23sp in the preview; any other code leaves the
		// layout's size and both buttons unchecked.
		int tts = mPreferences.getInt("Style.PREFS_NAME_TASK_TEXT_SIZE", 1);
		if (tts == 1) {
			Log.d(TAG, "TTS_NORMAL");
			mRdbtn_task_text_size_normal.setChecked(true);
			mRdbtn_task_text_size_big.setChecked(false);
			mTvContent1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
			mTvContent2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);

		} else if (tts == 2) {
			Log.d(TAG, "TTS_BIG");
			mRdbtn_task_text_size_big.setChecked(true);
			mRdbtn_task_text_size_normal.setChecked(false);
			mTvContent1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
			mTvContent2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
		}

		// Group text size only marks its buttons; the preview has no group row to resize.
		int gts = mPreferences.getInt("Style.PREFS_NAME_GROUP_TEXT_SIZE", 1);
		if (gts == 1) {
			Log.d(TAG, "GTS_NORMAL");
			mRdbtn_group_text_size_normal.setChecked(true);
			mRdbtn_group_text_size_big.setChecked(false);
		} else if (gts == 2) {
			Log.d(TAG, "GTS_BIG");
			mRdbtn_group_text_size_big.setChecked(true);
			mRdbtn_group_text_size_normal.setChecked(false);
		}

		// Group text colour: 1 auto, 2 black, 3 blue; like the sizes, it changes no preview view.
		int gtc = mPreferences.getInt("Style.PREFS_NAME_GROUP_TEXT_COLOR", 1);
		if (gtc == 2) {
			Log.d(TAG, "GTC_BLACK");
			mRdbtn_group_text_color_black.setChecked(true);
			mRdbtn_group_text_color_blue.setChecked(false);
			mRdbtn_group_text_color_auto.setChecked(false);
		} else if (gtc == 3) {
			Log.d(TAG, "GTC_BLUE");
			mRdbtn_group_text_color_blue.setChecked(true);
			mRdbtn_group_text_color_black.setChecked(false);
			mRdbtn_group_text_color_auto.setChecked(false);
		} else if (gtc == 1) {
			Log.d(TAG, "GTC_AUTO");
			mRdbtn_group_text_color_auto.setChecked(true);
			mRdbtn_group_text_color_blue.setChecked(false);
			mRdbtn_group_text_color_black.setChecked(false);
		}

		// These three groups are attached together after their initial marking.
		mRadioTaskTextSize.setOnCheckedChangeListener(this);
		mRadioGroupTextSize.setOnCheckedChangeListener(this);
		mRadioGroupTextColor.setOnCheckedChangeListener(this);

		mTvIconPosition = (TextView) findViewById(R.id.tv_icon_position_title);
		mTvStatusIconStyle = (TextView) findViewById(R.id.tv_status_icon_style);
		// When the status icon is hidden, the position choice is hidden too, since it has no
		// effect.
		if (mStatusIconStyle == 2) {
			mTvStatusIconStyle.setText(R.string.str_as_status_icon_crystal);
		} else if (mStatusIconStyle == 1) {
			mTvStatusIconStyle.setText(R.string.str_as_status_icon_brief);
		} else {
			mTvStatusIconStyle.setText(R.string.str_hide_status_icon);
			mRadioStatusIconPosition.setVisibility(View.GONE);
		}
		// Reapplies marker images and visibility for the stored style, taking the position already
		// read above into account.
		updateStatusIcon(mStatusIconStyle);

		mTvStatusIconStyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectStatusIconDialog();
			}
		});

		mBtnBack = (ImageView) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Must run last because it touches nearly every view field assigned above; a field still
		// null here would crash.
		updateUI();
	}

	/**
	 * Rereads style and theme from the preferences instead of trusting the fields, so callers must
	 * commit before calling it.
	 */
	void updateUI() {
		// The title bar views and the preferences go to Style.updateStyleUI on every call, so a
		// colour or style just committed is picked up.
		Style style = new Style();
		LinearLayout layout_title_bar = (LinearLayout) this
				.findViewById(R.id.layout_title_bar);
		RelativeLayout layout_sub_title_bar = (RelativeLayout) this
				.findViewById(R.id.layout_sub_title_bar);
		TextView tv_title = (TextView) this.findViewById(R.id.tv_title);
		ImageView btn_back = (ImageView) this.findViewById(R.id.btn_back);
		style.updateStyleUI(layout_title_bar, layout_sub_title_bar, tv_title,
				btn_back, mPreferences);

		// Flat (2) shows the title bar colour group and hides the theme group; traditional (1)
		// does the opposite; any other code leaves visibility unchanged.
		mStyle = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
		if (mStyle == 2) {
			Log.d(TAG, "STYLE_FLAT");
			mRdbtn_flat.setChecked(true);
			mRdbtn_traditional.setChecked(false);
			mTvSetThemeTitle.setVisibility(View.GONE);
			mRadioThemeGroup.setVisibility(View.GONE);
			mTvSetTbcTitle.setVisibility(View.VISIBLE);
			mRadioTbcGroup.setVisibility(View.VISIBLE);
		} else if (mStyle == 1) {
			Log.d(TAG, "STYLE_TRADITIONAL");
			mRdbtn_flat.setChecked(false);
			mRdbtn_traditional.setChecked(true);
			mTvSetThemeTitle.setVisibility(View.VISIBLE);
			mRadioThemeGroup.setVisibility(View.VISIBLE);
			mTvSetTbcTitle.setVisibility(View.GONE);
			mRadioTbcGroup.setVisibility(View.GONE);
		}

		// update theme
		MemoTheme theme = mThemeHelper.getTheme();
		mTheme = mThemeHelper.getThemeIndex();

		int color = theme.mTextColor;
		// A theme supplies either a drawable resource or a plain colour for the background, never
		// both.
		if (theme.mUseDrawableResource) {
			mEditor_layout_for_theme
					.setBackgroundResource(theme.mBgDrawableResource);
		} else {
			mEditor_layout_for_theme.setBackgroundColor(theme.mBgColor);
		}

		// Any theme index other than blue or white gets the pink row background.
		if (mTheme == THEME_BLUE) {
			mPreviewLayout1.setBackgroundResource(R.drawable.child_column_bg);
			mPreviewLayout2.setBackgroundResource(R.drawable.child_column_bg);
		} else if (mTheme == THEME_WHITE) {
			mPreviewLayout1
					.setBackgroundResource(R.drawable.child_column_bg_white);
			mPreviewLayout2
					.setBackgroundResource(R.drawable.child_column_bg_white);
		} else {
			mPreviewLayout1
					.setBackgroundResource(R.drawable.child_column_bg_pink);
			mPreviewLayout2
					.setBackgroundResource(R.drawable.child_column_bg_pink);
		}

		// Every label and button is recoloured with the theme text colour; a control added to the
		// layout needs its own line here or it keeps the old colour.
		mTvSetDividerTitle.setTextColor(color);
		mRdbtn_lite_plus.setTextColor(color);
		mRdbtn_no_divider.setTextColor(color);
		mRdbtn_lite.setTextColor(color);
		mRdbtn_medium.setTextColor(color);
		mRdbtn_dark.setTextColor(color);

		mRdbtn_left.setTextColor(color);
		mRdbtn_right.setTextColor(color);

		mCb_show_index.setTextColor(color);
		// Forces the check box to redraw with its new text colour.
		mCb_show_index.invalidate();

		mTvIndex1.setTextColor(color);
		mTvIndex2.setTextColor(color);
		mTvContent1.setTextColor(color);
		mTvContent2.setTextColor(color);
		mTvAlarm2.setTextColor(color);
		mTvIconPosition.setTextColor(color);
		mCb_show_image_in_thumbnails.setTextColor(color);
		mCb_show_alarm_time.setTextColor(color);

		mTvPreviewTitle.setTextColor(color);

		mTvSetThemeTitle.setTextColor(color);
		mRdbtn_blue.setTextColor(color);
		mRdbtn_white.setTextColor(color);
		mRdbtn_pink.setTextColor(color);

		mTvSetIconTitle.setTextColor(color);

		mTvSetStyleTitle.setTextColor(color);
		mRdbtn_traditional.setTextColor(color);
		mRdbtn_flat.setTextColor(color);

		mTvSetTbcTitle.setTextColor(color);
		mRdbtn_tbc_blue.setTextColor(color);
		mRdbtn_tbc_white.setTextColor(color);
		mRdbtn_tbc_pink.setTextColor(color);
		mRdbtn_tbc_green.setTextColor(color);
		mRdbtn_tbc_purple.setTextColor(color);
		mRdbtn_tbc_red.setTextColor(color);
		mRdbtn_tbc_black.setTextColor(color);
		mRdbtn_tbc_orange.setTextColor(color);
		mRdbtn_tbc_apple.setTextColor(color);
		mRdbtn_tbc_lemon.setTextColor(color);

		mTvMaxLineNumber.setTextColor(color);
		mRdbtn_no_limit.setTextColor(color);
		mRdbtn_limit_3.setTextColor(color);
		mRdbtn_limit_6.setTextColor(color);
		mRdbtn_limit_9.setTextColor(color);
		mRdbtn_limit_15.setTextColor(color);

		mTvSetGroupTextSizeTitle.setTextColor(color);
		mRdbtn_group_text_size_normal.setTextColor(color);
		mRdbtn_group_text_size_big.setTextColor(color);

		mTvSetTaskTextSizeTitle.setTextColor(color);
		mRdbtn_task_text_size_normal.setTextColor(color);
		mRdbtn_task_text_size_big.setTextColor(color);

		mTvSetGroupTextColorTitle.setTextColor(color);
		mRdbtn_group_text_color_blue.setTextColor(color);
		mRdbtn_group_text_color_black.setTextColor(color);
		mRdbtn_group_text_color_auto.setTextColor(color);

		mTvStatusIconStyle.setTextColor(color);
	}

	/**
	 * Only logs; all state is loaded in onCreate.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	/**
	 * GONE, unlike INVISIBLE, removes the labels from layout so the preview text shifts left.
	 */
	void updateIndex(boolean showIndex) {
		if (showIndex) {
			mTvIndex1.setVisibility(View.VISIBLE);
			mTvIndex2.setVisibility(View.VISIBLE);
		} else {
			mTvIndex1.setVisibility(View.GONE);
			mTvIndex2.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the second preview row has an alarm time label.
	 */
	void updateAlarmTime(boolean show) {
		if (show) {
			mTvAlarm2.setVisibility(View.VISIBLE);
		} else {
			mTvAlarm2.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets marker images for a status icon style, then fixes which side is visible from
	 * mStatusIconPosition. For style 2 with position 2, markers 1 and 2 are first made visible,
	 * then hidden, and marker 4 shows the new crystal icon.
	 */
	void updateStatusIcon(int style) {
		if (style == 2) {
			mIvMarker1.setVisibility(View.VISIBLE);
			mIvMarker2.setVisibility(View.VISIBLE);
			mIvMarker1.setImageResource(R.drawable.ic_priority_normal);
			mIvMarker2.setImageResource(R.drawable.ic_alarm_priority_normal);
			mRadioStatusIconPosition.setVisibility(View.VISIBLE);
			mTvIconPosition.setVisibility(View.VISIBLE);
			mIvMarker4.setImageResource(R.drawable.ic_alarm_priority_normal_new);

		} else if (style == 1) {
			mIvMarker1.setVisibility(View.VISIBLE);
			mIvMarker2.setVisibility(View.VISIBLE);
			mIvMarker1.setImageResource(R.drawable.ic_priority_normal_2);
			mIvMarker2.setImageResource(R.drawable.ic_alarm_priority_normal_2);
			mRadioStatusIconPosition.setVisibility(View.VISIBLE);
			mTvIconPosition.setVisibility(View.VISIBLE);
			mIvMarker4.setImageResource(R.drawable.ic_alarm_priority_normal_2);
		} else if (style == 3) {
			mIvMarker1.setVisibility(View.GONE);
			mIvMarker2.setVisibility(View.GONE);
			mIvMarker4.setVisibility(View.GONE);
			mRadioStatusIconPosition.setVisibility(View.GONE);
			mTvIconPosition.setVisibility(View.GONE);
		}

		// re check status icon position
		if (style != 3) {
			if (mStatusIconPosition == 2) {
				Log.d(TAG, "right");
				mIvMarker1.setVisibility(View.GONE);
				mIvMarker2.setVisibility(View.GONE);
				mIvMarker4.setVisibility(View.VISIBLE);
			} else {
				Log.d(TAG, "left");
				mIvMarker1.setVisibility(View.VISIBLE);
				mIvMarker2.setVisibility(View.VISIBLE);
				mIvMarker4.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The small image marks thumbnail mode; the full preview image is shown otherwise.
	 */
	void updatePreviewImage(boolean showImageInThumbnail) {
		if (showImageInThumbnail) {
			mIvPreivewSmall.setVisibility(View.VISIBLE);
			mIvPreivewFull.setVisibility(View.GONE);
		} else {
			mIvPreivewSmall.setVisibility(View.GONE);
			mIvPreivewFull.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One handler serves every radio group. It tells buttons apart by view id, which assumes the
	 * ids are unique across groups. Each branch commits a code and then either reruns updateUI or
	 * adjusts one preview view. For example, tapping orange stores 7 under "Style.PREFS_NAME_TBC"
	 * and reruns updateUI.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.d(TAG, "onCheckedChanged");
		if (checkedId == mRdbtn_blue.getId()) {
			Log.d(TAG, "mRdbtn_blue");
			Editor editor = mPreferences.edit();
			editor.putInt("prefs_name_theme", THEME_BLUE);
			editor.commit();

			mTheme = THEME_BLUE;

			// updateUI reads the theme back through the helper, which is why the commit above
			// comes first.
			updateUI();

		} else if (checkedId == mRdbtn_white.getId()) {
			Log.d(TAG, "mRdbtn_white");
			Editor editor = mPreferences.edit();
			editor.putInt("prefs_name_theme", THEME_WHITE);
			editor.commit();
			mTheme = THEME_WHITE;

			updateUI();

		} else if (checkedId == mRdbtn_pink.getId()) {
			Log.d(TAG, "mRdbtn_pink");
			Editor editor = mPreferences.edit();
			editor.putInt("prefs_name_theme", THEME_PINK);
			editor.commit();
			mTheme = THEME_PINK;

			updateUI();

		} else if (checkedId == mRdbtn_flat.getId()) {
			Log.d(TAG, "mRdbtn_flat");
			Editor editor = mPreferences.edit();
			editor.putInt("Style.PREFS_NAME_STYLE", 2);
			editor.commit();
			mStyle = 2;

			// The style group is hidden on this screen, so these two branches run only if it is
			// checked from code.
			updateUI();

		} else if (checkedId == mRdbtn_traditional.getId()) {
			Log.d(TAG, "mRdbtn_traditional");
			Editor editor = mPreferences.edit();
			editor.putInt("Style.PREFS_NAME_STYLE", 1);
			editor.commit();

			mStyle = 1;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_blue.getId()) {
			Log.d(TAG, "mRdbtn_tbc_blue");
			Editor editor = mPreferences.edit();
			editor.putInt("Style.PREFS_NAME_TBC", 0);
			editor.commit();

			mTitleBarColor = 0;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_white.getId()) {
			Log.d(TAG, "mRdbtn_tbc_white");
			Editor editor = mPreferences.edit();
			editor.putInt("Style.PREFS_NAME_TBC", 1);
			editor.commit();

			mTitleBarColor = 1;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_pink.getId()) {
			Log.d(TAG, "mRdbtn_tbc_pink");
			Editor editor = mPreferences.edit();
			editor.putInt("Style.PREFS_NAME_TBC", 2);
			editor.commit();

			mTitleBarColor = 2;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_green.getId()) {
			Log.d(TAG, "mRdbtn_tbc_green");
			Editor editor = mPreferences.edit();
			editor.putInt("Style.PREFS_NAME_TBC", 3);
			editor.commit();

			mTitleBarColor = 3;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_purple.getId()) {
			Log.d(TAG, "mRdbtn_tbc_purple");
			Editor editor = mPreferences.edit();
			editor.putInt("Style.PREFS_NAME_TBC", 4);
			editor.commit();

			mTitleBarColor = 4;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_red.getId()) {
			Log.d(TAG, "mRdbtn_tbc_red");
			// Through the shared editor instead of a new one; the committed result is the same.
			preferenceUpdateInt("Style.PREFS_NAME_TBC", 5);

			mTitleBarColor = 5;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_black.getId()) {
			Log.d(TAG, "mRdbtn_tbc_black");
			preferenceUpdateInt("Style.PREFS_NAME_TBC", 6);

			mTitleBarColor = 6;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_orange.getId()) {
			Log.d(TAG, "mRdbtn_tbc_orange");
			preferenceUpdateInt("Style.PREFS_NAME_TBC", 7);

			mTitleBarColor = 7;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_apple.getId()) {
			Log.d(TAG, "mRdbtn_tbc_apple");
			// Apple stores 9 and lemon stores 8, matching the order used when loading in onCreate.
			preferenceUpdateInt("Style.PREFS_NAME_TBC", 9);

			mTitleBarColor = 9;

			updateUI();

		} else if (checkedId == mRdbtn_tbc_lemon.getId()) {
			Log.d(TAG, "mRdbtn_tbc_lemon");
			preferenceUpdateInt("Style.PREFS_NAME_TBC", 8);

			mTitleBarColor = 8;

			updateUI();

		} else if (checkedId == mRdbtn_task_text_size_normal.getId()) {
			Log.d(TAG, "mRdbtn_task_text_size_normal");
			preferenceUpdateInt("Style.PREFS_NAME_TASK_TEXT_SIZE", 1);

			mTvContent1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
			mTvContent2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);

		} else if (checkedId == mRdbtn_task_text_size_big.getId()) {
			Log.d(TAG, "mRdbtn_task_text_size_big");
			preferenceUpdateInt("Style.PREFS_NAME_TASK_TEXT_SIZE", 2);

			mTvContent1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
			mTvContent2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);

		} else if (checkedId == mRdbtn_group_text_size_normal.getId()) {
			Log.d(TAG, "mRdbtn_group_text_size_normal");
			preferenceUpdateInt("Style.PREFS_NAME_GROUP_TEXT_SIZE", 1);

		} else if (checkedId == mRdbtn_group_text_size_big.getId()) {
			Log.d(TAG, "mRdbtn_group_text_size_big");
			preferenceUpdateInt("Style.PREFS_NAME_GROUP_TEXT_SIZE", 2);

		} else if (checkedId == mRdbtn_group_text_color_blue.getId()) {
			Log.d(TAG, "mRdbtn_group_text_color_blue");
			preferenceUpdateInt("Style.PREFS_NAME_GROUP_TEXT_COLOR", 3);

		} else if (checkedId == mRdbtn_group_text_color_black.getId()) {
			Log.d(TAG, "mRdbtn_group_text_color_black");
			preferenceUpdateInt("Style.PREFS_NAME_GROUP_TEXT_COLOR", 2);

		} else if (checkedId == mRdbtn_group_text_color_auto.getId()) {
			Log.d(TAG, "mRdbtn_group_text_color_auto");
			preferenceUpdateInt("Style.PREFS_NAME_GROUP_TEXT_COLOR", 1);

		} else if (checkedId == mRdbtn_no_limit.getId()) {
			Log.d(TAG, "mRdbtn_no_limit");
			preferenceUpdateInt("Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK",
					100000000);

		} else if (checkedId == mRdbtn_limit_3.getId()) {
			Log.d(TAG, "mRdbtn_limit_3");
			preferenceUpdateInt("Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK", 3);

		} else if (checkedId == mRdbtn_limit_6.getId()) {
			Log.d(TAG, "mRdbtn_limit_6");
			preferenceUpdateInt("Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK", 6);

		} else if (checkedId == mRdbtn_limit_9.getId()) {
			Log.d(TAG, "mRdbtn_limit_9");
			preferenceUpdateInt("Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK", 9);

		} else if (checkedId == mRdbtn_limit_15.getId()) {
			Log.d(TAG, "mRdbtn_limit_15");
			preferenceUpdateInt("Cst.PREFS_NAME_MAX_LINE_NUMBER_OF_TASK", 15);

		} else if (checkedId == mRdbtn_right.getId()) {
			mStatusIconPosition = 2;
			Log.d(TAG, "mRdbtn_right");
			preferenceUpdateInt("Cst.PREFS_NAME_STATUS_ICON_POSITION", 2);
			mIvMarker1.setVisibility(View.GONE);
			mIvMarker2.setVisibility(View.GONE);
			mIvMarker4.setVisibility(View.VISIBLE);
		} else if (checkedId == mRdbtn_left.getId()) {
			mStatusIconPosition = 1;
			Log.d(TAG, "mRdbtn_left");
			preferenceUpdateInt("Cst.PREFS_NAME_STATUS_ICON_POSITION", 1);
			mIvMarker1.setVisibility(View.VISIBLE);
			mIvMarker2.setVisibility(View.VISIBLE);
			mIvMarker4.setVisibility(View.GONE);
		} else if (checkedId == mRdbtn_lite.getId()) {
			Log.d(TAG, "mRdbtn_lite");
			preferenceUpdateInt("Cst.PREFS_NAME_DIVIDER_STYLE", 1);
			mTvDivider.setVisibility(View.VISIBLE);
			mTvDivider.setBackgroundColor(-1427379221);
		} else if (checkedId == mRdbtn_medium.getId()) {
			Log.d(TAG, "mRdbtn_medium");
			preferenceUpdateInt("Cst.PREFS_NAME_DIVIDER_STYLE", 2);
			mTvDivider.setVisibility(View.VISIBLE);
			mTvDivider.setBackgroundColor(570425344);
		} else if (checkedId == mRdbtn_dark.getId()) {
			Log.d(TAG, "mRdbtn_dark");
			preferenceUpdateInt("Cst.PREFS_NAME_DIVIDER_STYLE", 3);
			mTvDivider.setVisibility(View.VISIBLE);
			mTvDivider.setBackgroundColor(1426063360);
		} else if (checkedId == mRdbtn_no_divider.getId()) {
			Log.d(TAG, "mRdbtn_no_divider");
			preferenceUpdateInt("Cst.PREFS_NAME_DIVIDER_STYLE", 4);
			mTvDivider.setVisibility(View.GONE);
		} else if (checkedId == mRdbtn_lite_plus.getId()) {
			Log.d(TAG, "mRdbtn_lite_plus");
			preferenceUpdateInt("Cst.PREFS_NAME_DIVIDER_STYLE", 5);
			mTvDivider.setVisibility(View.VISIBLE);
			mTvDivider.setBackgroundColor(285212672);
		}
	}

	/**
	 * Writes through the shared editor and commits synchronously, so a later read of the same key
	 * already sees the value.
	 */
	void preferenceUpdateInt(String name, int value) {
		mEditor.putInt(name, value);
		mEditor.commit();
	}

	/**
	 * Builds the status icon selector each time it opens. Each option dismisses the dialog,
	 * commits its style code (2 crystal, 1 brief, 3 hidden), updates the label, broadcasts the
	 * text-change action and refreshes the preview markers.
	 */
	private void showSelectStatusIconDialog() {
		// Inflated with no parent because the view becomes the content of a new dialog below.
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_set_status_icon_style, null);
		LinearLayout ll_set_crystal = (LinearLayout) view
				.findViewById(R.id.layout_crystal);
		LinearLayout ll_set_brief = (LinearLayout) view
				.findViewById(R.id.layout_brief);
		LinearLayout ll_set_hide = (LinearLayout) view
				.findViewById(R.id.layout_hide);

		ll_set_crystal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSISSelectorDialog.dismiss();
				Editor editor = mPreferences.edit();
				editor.putInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
				editor.commit();

				mTvStatusIconStyle.setText(R.string.str_as_status_icon_crystal);
				Intent it = new Intent(
						"com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);

				// Passing the same code that was stored keeps the preview in line with the
				// preference.
				updateStatusIcon(2);
			}
		});

		ll_set_brief.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSISSelectorDialog.dismiss();
				Editor editor = mPreferences.edit();
				editor.putInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 1);
				editor.commit();

				mTvStatusIconStyle.setText(R.string.str_as_status_icon_brief);
				Intent it = new Intent(
						"com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);

				updateStatusIcon(1);
			}
		});

		ll_set_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSISSelectorDialog.dismiss();
				Editor editor = mPreferences.edit();
				editor.putInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 3);
				editor.commit();

				mTvStatusIconStyle.setText(R.string.str_hide_status_icon);
				Intent it = new Intent(
						"com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);

				// Style 3 also hides the position group through updateStatusIcon.
				updateStatusIcon(3);
			}
		});

		// Assigned before show(), so by the time any option can be tapped the field refers to this
		// dialog, the one the handlers dismiss.
		mSISSelectorDialog = new Dialog(this, R.style.CustomDialog);
		mSISSelectorDialog.setContentView(view);
		// Tapping outside closes the dialog without changing the stored style.
		mSISSelectorDialog.setCanceledOnTouchOutside(true);
		mSISSelectorDialog.show();
	}

	/**
	 * Opens MemoHelpActivity with BUNDLE_KEY_START_FROM_SETTINGS set to true in its extras,
	 * telling the help screen it was started from here.
	 */
	private void showHelpDialog() {
		Intent it = new Intent(MemoSettingsDisplay.this, MemoHelpActivity.class);
		Bundle bd = new Bundle();
		bd.putBoolean(BUNDLE_KEY_START_FROM_SETTINGS, true);
		it.putExtras(bd);
		MemoSettingsDisplay.this.startActivity(it);
	}

}
