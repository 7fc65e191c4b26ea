/*
 * Settings screen that loads display, password, theme and status-icon options from the
 * "MemoActivity" SharedPreferences file, shows them in checkboxes and radio buttons, and writes
 * each change back at once with commit. onCreate reads the stored values, binds every view, sets
 * each widget's state before attaching its listener, and wires text rows that open other settings
 * screens. updateUI then repaints all labels and the background from the theme that
 * MemoThemeHelper supplies. onResume re-reads the password flag and repaints, and the theme radio
 * group calls back into onCheckedChanged. Several changes also send an implicit broadcast with the
 * "text_change" action.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

/**
 * The activity is its own listener for the theme radio group, so theme changes arrive in
 * onCheckedChanged below.
 */
public class MemoSettingsActivity extends Activity implements RadioGroup.OnCheckedChangeListener  {

	/**
	 * Cached password-required flag, loaded from preferences in both onCreate and onResume.
	 */
	private boolean mPasswordOn;
	private CheckBox mCb_password_on;
	private CheckBox mCb_show_index;
	private CheckBox mCb_show_image_in_thumbnails;
	private CheckBox mCb_show_alarm_time;
	private CheckBox mCb_expand_all_groups_at_start;
	private CheckBox mCb_show_new_task_at_group_bottom;
	private CheckBox mCb_show_time_table;
	private CheckBox mCb_show_category_bar;
	private RadioGroup mRadioThemeGroup;
	private RadioButton mRdbtn_blue;
	private RadioButton mRdbtn_white;
	private RadioButton mRdbtn_pink;
	private SharedPreferences mPreferences;
	private ImageView mBtnBack;
	private TextView mTvConfigDisplay;
	private TextView mTvHelpMore;
	private TextView mAdvancedSettingTitle;
	private TextView mAdvancedSettingBody;
	private TextView mDataSync;
	private TextView mDataSyncTitle;
	private TextView mTvOthersTitle;
	private TextView mTvShare;
	private TextView mTvGetAdsFreeEdition;
	private TextView mTvSetThemeTitle;
	private TextView mDataBackupTitle;
	private TextView mDataBackupBody;
	private TextView mTvStatusIconStyle;
	private TextView mPasswordBody;
	private TextView mTvAdsFreeDaysHint;
  	/**
  	 * Holds the dialog most recently opened by showSelectStatusIconDialog; its row click handlers
  	 * dismiss it through this field.
  	 */
  	private Dialog mSISSelectorDialog;
  	/**
  	 * Root layout whose background updateUI sets to the theme's drawable or color.
  	 */
  	private LinearLayout mEditor_layout_for_theme;
	private boolean mShowIndex;
	private boolean mExpandAllGroupsAtStart;
	private boolean mShowImageInThumbnail;
	private boolean mShowNewTaskAtGroupBottom;
	private boolean mShowAlarmTime;
	private boolean mShowCategoryBar;
	/**
	 * Theme code, expected to be one of THEME_BLUE, THEME_WHITE or THEME_PINK. It is loaded in
	 * onCreate, replaced by the helper's index in updateUI, and set directly in onCheckedChanged.
	 */
	private int mTheme = 0;
	/**
	 * Codes in use: 2 is crystal, 1 is brief, and the hide row stores 3; any value other than 1 or
	 * 2 is labelled as hidden.
	 */
	private int mStatusIconStyle = 2;			// As status icon shows as crystal icon by default.

	/**
	 * Theme codes stored under "prefs_name_theme"; onCreate and onResume compare mTheme against
	 * these exact values.
	 */
	public static final int THEME_BLUE = 100;
	public static final int THEME_WHITE = 200;
	public static final int THEME_PINK = 300;
	
	// Memo theme reference.
	private MemoThemeHelper mThemeHelper;

	public static final String TAG = "MemoSettingsActivity";
	public static final String BUNDLE_KEY_START_FROM_SETTINGS = "settings.BUNDLE_KEY_START_FROM_SETTINGS";

	
	/**
	 * Dereferences every view field without null checks, so it may run only after onCreate has
	 * bound them all. It is called from onCreate, onResume and each theme change.
	 */
	void updateUI()
	{
		Style style = new Style();
		style.updateStyleUI((LinearLayout) findViewById(R.id.layout_title_bar),
				(RelativeLayout) findViewById(R.id.layout_sub_title_bar),
				(TextView) findViewById(R.id.tv_title),
				(ImageView) findViewById(R.id.btn_back), mPreferences);

		// mTheme is overwritten here with the helper's index, so after any repaint it follows the
		// helper rather than the value read in onCreate.
		MemoTheme theme = mThemeHelper.getTheme();
		mTheme = mThemeHelper.getThemeIndex();

		int lFontColor = theme.mTextColor;

		// A theme supplies either a drawable resource or a plain color for the background; the
		// flag picks which one is used.
		if (theme.mUseDrawableResource){
			mEditor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);	
		}
		else{
			mEditor_layout_for_theme.setBackgroundColor(theme.mBgColor);
		}

		mCb_show_index.setTextColor(lFontColor);
		mCb_show_index.invalidate();

		mCb_expand_all_groups_at_start.setTextColor(lFontColor);

		mCb_show_image_in_thumbnails.setTextColor(lFontColor);

		mCb_show_new_task_at_group_bottom.setTextColor(lFontColor);

		mCb_show_time_table.setTextColor(lFontColor);

		mCb_show_alarm_time.setTextColor(lFontColor);
		
		mCb_show_category_bar.setTextColor(lFontColor);
		
		mTvSetThemeTitle.setTextColor(lFontColor);
		mRdbtn_blue.setTextColor(lFontColor);
		mRdbtn_white.setTextColor(lFontColor);
		mRdbtn_pink.setTextColor(lFontColor);
		mTvStatusIconStyle.setTextColor(lFontColor);
		mTvConfigDisplay.setTextColor(lFontColor);
		mDataBackupTitle.setTextColor(lFontColor);
		mDataBackupBody.setTextColor(lFontColor);
		mDataSync.setTextColor(lFontColor);
		mDataSyncTitle.setTextColor(lFontColor);
		mTvHelpMore.setTextColor(lFontColor);
		mAdvancedSettingTitle.setTextColor(lFontColor);
		mAdvancedSettingBody.setTextColor(lFontColor);
		mTvOthersTitle.setTextColor(lFontColor);
		mTvShare.setTextColor(lFontColor);
		mTvGetAdsFreeEdition.setTextColor(lFontColor);
		mTvAdsFreeDaysHint.setTextColor(lFontColor);
		
		mPasswordBody.setTextColor(lFontColor);
		mCb_password_on.setTextColor(lFontColor);
		
		// Only display style 100, which is also the default when the key is absent, shows the
		// expand-all-groups option. Any other stored style hides it, and the next repaint
		// reapplies this choice.
		int astyle = mPreferences.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
		if (astyle == 100) {
			mCb_expand_all_groups_at_start.setVisibility(View.VISIBLE);
		}
		else {
			mCb_expand_all_groups_at_start.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs after onCreate and on every return to this screen, so the password checkbox reflects
	 * changes made elsewhere. Because the listener is already attached, setChecked here fires it
	 * whenever the stored flag differs from the checkbox.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
	    super.onResume();
	    
		mPasswordOn = mPreferences.getBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false);
		mCb_password_on.setChecked(mPasswordOn);
		// Must come before the password block below: updateUI gives mCb_password_on the theme font
		// color, and the block then overrides that color with gray, white or black.
		updateUI();
		String g_password = mPreferences.getString("MmemoActivity.PREFS_NAME_PASSWORD", "");
		// With no stored password the option cannot be used, so it is forced off, disabled and
		// grayed. If the box was checked, setChecked(false) fires the listener with false, which
		// commits false and sends a broadcast.
		if(g_password.equals("")) {
			mCb_password_on.setChecked(false);
			mCb_password_on.setEnabled(false);
			mCb_password_on.setTextColor(Color.GRAY);
		}
		else {
			mCb_password_on.setEnabled(true);
			// mTheme was refreshed by updateUI just above; the blue theme gets white text, and
			// every other code gets black.
			if( mTheme == THEME_BLUE ) {
				mCb_password_on.setTextColor(Color.WHITE);
			}
			else {
				mCb_password_on.setTextColor(Color.BLACK);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.memo_settings_displayer);
		
		// Mode 0 is Context.MODE_PRIVATE. Every key on this screen lives in this one file.
		mPreferences = getSharedPreferences("MemoActivity", 0);
		mShowIndex = mPreferences.getBoolean("prefs_name_show_index", false);
		mShowAlarmTime = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME", false);
		mShowCategoryBar = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", false);
		// Unlike the other flags, expand-all-groups defaults to true when it has never been saved.
		mExpandAllGroupsAtStart = mPreferences.getBoolean("prefs_name_expand_all_groups_at_start", true);
		mShowImageInThumbnail = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL", false);
		mShowNewTaskAtGroupBottom = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_NEW_TASK_ON_GROUP_BOTTOM", false);
		mTheme = mPreferences.getInt("prefs_name_theme", THEME_BLUE);
		mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
		
		mEditor_layout_for_theme = (LinearLayout) findViewById(R.id.layout_for_theme);
		// Needs mPreferences set above, and must exist before updateUI runs at the end of
		// onCreate.
		mThemeHelper = new MemoThemeHelper(mPreferences);	
		
		mPasswordOn = mPreferences.getBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false);
		mCb_password_on = (CheckBox) findViewById(R.id.cb_password_on);
		// The initial state is set before the listener is attached, so loading the saved value
		// does not write it back or broadcast. Each checkbox below follows the same order.
		mCb_password_on.setChecked(mPasswordOn);
		mCb_password_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   
			@Override    
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {    
				// The password is read at the moment of each toggle, not cached. Checking the box
				// with an empty password shows a toast and reverts it. The revert re-enters this
				// listener with false, which commits false and sends one broadcast, and then the
				// outer call sends a second one.
				String g_password = mPreferences.getString("MmemoActivity.PREFS_NAME_PASSWORD", "");
				if (isChecked == true && g_password.equals("")){
					Toast.makeText(MemoSettingsActivity.this, R.string.str_as_password_not_set_error, Toast.LENGTH_SHORT).show();
					mCb_password_on.setChecked(false);  
				}
				else {
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", isChecked);
					editor.commit();
				}
				// Sent after both branches so that anything listening for this action can refresh
				// after the password flag changes.
				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
		    }  
		});  
		
		mCb_show_index = (CheckBox) findViewById(R.id.cb_show_index);
		mCb_show_index.setChecked(mShowIndex);
		mCb_show_index.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   
			@Override    
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {    
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("prefs_name_show_index", isChecked);
				editor.commit();
				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
		    }  
		});
		
		mCb_show_category_bar = (CheckBox) findViewById(R.id.cb_show_category_bar);
		mCb_show_category_bar.setChecked(mShowCategoryBar);
		// Unlike show index and password, this toggle only commits the flag and sends no
		// broadcast.
		mCb_show_category_bar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   		
			@Override    
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {    
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", isChecked);
				editor.commit();
		    }  
		});

		// Show alarm time
		mCb_show_alarm_time = (CheckBox) findViewById(R.id.cb_show_alarm_time);
		mCb_show_alarm_time.setChecked(mShowAlarmTime);
		mCb_show_alarm_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   
			@Override    
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {    
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME", isChecked);
				editor.commit();
				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
		    }  
		});
		
		// Expand all groups when application start.
		mCb_expand_all_groups_at_start = (CheckBox) findViewById(R.id.cb_str_expand_all_group_when_application_start);
		mCb_expand_all_groups_at_start.setChecked(mExpandAllGroupsAtStart);
		mCb_expand_all_groups_at_start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("prefs_name_expand_all_groups_at_start", isChecked);
				editor.commit();
			}
		});

		// Show image in thumbnails.
		mCb_show_image_in_thumbnails = (CheckBox) findViewById(R.id.cb_show_image_in_thumbnails);
		mCb_show_image_in_thumbnails.setChecked(mShowImageInThumbnail);
		mCb_show_image_in_thumbnails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL", isChecked);
			editor.commit();
		}
		});
		// Show new task at group bottom
		mCb_show_new_task_at_group_bottom = (CheckBox) findViewById(R.id.cb_show_new_task_at_group_bottom);
		mCb_show_new_task_at_group_bottom.setChecked(mShowNewTaskAtGroupBottom);
		mCb_show_new_task_at_group_bottom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("Cst.PREFS_NAME_SHOW_NEW_TASK_ON_GROUP_BOTTOM", isChecked);
			editor.commit();
		}
		});
		
		// Read into a local rather than a field, because only this checkbox uses the value.
		boolean showTimeTable = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_TIME_TABLE", false);
		mCb_show_time_table = (CheckBox) findViewById(R.id.cb_show_time_table);
		mCb_show_time_table.setChecked(showTimeTable);
		mCb_show_time_table.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   
			@Override    
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {    
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("Cst.PREFS_NAME_SHOW_TIME_TABLE", isChecked);
				editor.commit();
		    }  
		});
			
		// Theme Setting...
		mTvSetThemeTitle = (TextView) findViewById(R.id.tv_theme_title);
		
		mRadioThemeGroup = (RadioGroup) findViewById(R.id.rg_set_theme);

		
		mRdbtn_blue = (RadioButton) findViewById(R.id.radio_blue);
		mRdbtn_white = (RadioButton) findViewById(R.id.radio_white);
		mRdbtn_pink	= (RadioButton) findViewById(R.id.radio_pink);
		
		// Get current setting.
		if( mTheme == THEME_BLUE ) {
			Log.d(TAG, "blue");
			mRdbtn_blue.setChecked(true);
			mRdbtn_white.setChecked(false);
			mRdbtn_pink.setChecked(false);
		}
		else if( mTheme == THEME_WHITE ) {
			Log.d(TAG, "white");
			mRdbtn_blue.setChecked(false);
			mRdbtn_white.setChecked(true);
			mRdbtn_pink.setChecked(false);
		}
		else if( mTheme == THEME_PINK ) {
			Log.d(TAG, "pink");
			mRdbtn_blue.setChecked(false);
			mRdbtn_white.setChecked(false);
			mRdbtn_pink.setChecked(true);
		}
		mRadioThemeGroup.setOnCheckedChangeListener(this);
		
		// Help more
		mTvHelpMore = (TextView)findViewById(R.id.tv_help_more);
		mTvHelpMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}	
		});		
		
		// Security..
		mDataBackupTitle = (TextView) findViewById(R.id.tv_security_title);	
		mDataBackupBody = (TextView) findViewById(R.id.tv_backup_body);
		mDataBackupBody.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MemoSettingsActivity.this, MemoDataBackupUI.class);
				startActivity(it);
			}	
		});	

		// Sync..
		mDataSyncTitle = (TextView) findViewById(R.id.tv_data_title);
		mDataSync = (TextView) findViewById(R.id.tv_sync_body);
		mDataSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MemoSettingsActivity.this, SyncActivity.class);
				startActivity(it);
			}	
		});
		
		// Config Style..
		mTvConfigDisplay = (TextView) findViewById(R.id.tv_config_display);
		mTvConfigDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MemoSettingsActivity.this, MemoSettingsDisplay.class);
				startActivity(it);
			}	
		});
		
		// Set status icon Style..
		mTvStatusIconStyle = (TextView) findViewById(R.id.tv_status_icon_style);	
		// Maps the stored code to its label: 2 is crystal, 1 is brief, and anything else reads as
		// hidden.
		if (mStatusIconStyle == 2){
			mTvStatusIconStyle.setText(R.string.str_as_status_icon_crystal);
		}
		else if (mStatusIconStyle == 1){
			mTvStatusIconStyle.setText(R.string.str_as_status_icon_brief);
		}	
		else{
			mTvStatusIconStyle.setText(R.string.str_hide_status_icon);
		}
		mTvStatusIconStyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the chooser, which saves the new code and relabels this row.
				showSelectStatusIconDialog();
			}	
		});
				
		// Back to Memo...
		mBtnBack = (ImageView) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing returns to whatever screen started this one.
				MemoSettingsActivity.this.finish();
			}	
		});
		
		// Advanced setting...
		mAdvancedSettingTitle = (TextView) findViewById(R.id.tv_as_title);	
		mAdvancedSettingBody = (TextView) findViewById(R.id.tv_as_body);
		mAdvancedSettingBody.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MemoSettingsActivity.this, MemoSettingsAdvancedActivity.class);
				startActivity(it);
			}	
		});	

		// Others
		mTvOthersTitle = (TextView) findViewById(R.id.tv_others_title);
		mTvShare = (TextView) findViewById(R.id.tv_share_app);
		mTvGetAdsFreeEdition = (TextView) findViewById(R.id.tv_get_ads_free);

		mTvAdsFreeDaysHint = (TextView) findViewById(R.id.tv_ads_free_remain_day);
		// Remaining ad-free days are computed only when ads are switched off and an install time
		// was recorded; every other path yields 0.
		boolean showAds = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
		long adsFreeRemainDays = 0;
		if (!showAds){
			long installTime = mPreferences.getLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
			if (installTime == 0){
				adsFreeRemainDays = 0;
			}
			else{
				long currTime = System.currentTimeMillis();
				// The time must fall between the install time and the end of the free period. A
				// clock set earlier than the install time is treated the same as an expired
				// period.
				if (currTime <= installTime + Cst.FREE_DURATION && currTime >= installTime){
					// Integer division truncates, and the +1 counts a partial day as a whole day.
					// For example, with 2.5 days left, 2.5 days in milliseconds divided by one day
					// gives 2, plus 1 gives 3.
					adsFreeRemainDays = (Cst.FREE_DURATION - (currTime - installTime))/MemoCalendarHelper.mDayInMillis + 1;
					Log.d(TAG, "Still [" + adsFreeRemainDays + "] days ads free.");
				}
				else{
					Log.d(TAG, "Ads free time expired or wired installTime.");
					adsFreeRemainDays = 0;
				}
			}		
		}
		else{
			adsFreeRemainDays = 0;
		}

		mTvAdsFreeDaysHint.setText(
				this.getString(R.string.str_ads_free_hint_prefix) + 
				adsFreeRemainDays +	this.getString(R.string.str_ads_free_hint_suffix));
		// A zero count hides the hint instead of showing a zero.
		if (adsFreeRemainDays == 0){
			mTvAdsFreeDaysHint.setVisibility(View.GONE);
		}
		
		mTvShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MemoSettingsActivity.this, MemoSettingsShareRate.class);
				startActivity(it);
			}	
		});	
		
		mTvGetAdsFreeEdition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemoSettingsActivity.this, UpgradeByKey.class);
				startActivity(intent);
			}	
		});	
			
		// Password
		mPasswordBody = (TextView) findViewById(R.id.tv_password_body);
		mPasswordBody.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MemoSettingsActivity.this, MemoPasswordSettings.class);
				startActivity(it);
			}	
		});	
		
		// Runs once every view above is bound, since updateUI touches all of them.
		updateUI();	
		
		// Hide items that are not supported
		mTvAdsFreeDaysHint.setVisibility(View.GONE);
		mCb_show_index.setVisibility(View.GONE);
		mCb_show_image_in_thumbnails.setVisibility(View.GONE);
		mCb_show_alarm_time.setVisibility(View.GONE);
		mRdbtn_blue.setVisibility(View.GONE);
		mRdbtn_white.setVisibility(View.GONE);
		mRdbtn_pink.setVisibility(View.GONE);
		mTvStatusIconStyle.setVisibility(View.GONE);
	}
	
	/**
	 * Inflates a fresh chooser each time. Each of its three rows dismisses the dialog, stores its
	 * code (crystal 2, brief 1, hide 3), updates the label and broadcasts the change.
	 */
	private void showSelectStatusIconDialog() {
		View dialogAsView = LayoutInflater.from(this).inflate(R.layout.dialog_set_status_icon_style, null);
	
		LinearLayout ll_set_crystal = (LinearLayout) dialogAsView.findViewById(R.id.layout_crystal);
		LinearLayout ll_set_brief = (LinearLayout) dialogAsView.findViewById(R.id.layout_brief);
		LinearLayout ll_set_hide = (LinearLayout) dialogAsView.findViewById(R.id.layout_hide);
		
		ll_set_crystal.setOnClickListener(new View.OnClickListener() {  			
			@Override  
			public void onClick(View aV) {  
				// The dialog field is always set before any row can be tapped, because these
				// handlers can only run after show() below.
				mSISSelectorDialog.dismiss();
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
				editor.commit();
				mTvStatusIconStyle.setText(R.string.str_as_status_icon_crystal);
				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			}	  
		});  

		ll_set_brief.setOnClickListener(new View.OnClickListener() {  			
			@Override  
			public void onClick(View aV) {  
				mSISSelectorDialog.dismiss();
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 1);
				editor.commit();
				mTvStatusIconStyle.setText(R.string.str_as_status_icon_brief);
				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			}	  
		});  

		ll_set_hide.setOnClickListener(new View.OnClickListener() {  			
			@Override  
			public void onClick(View aV) {  
				mSISSelectorDialog.dismiss();
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 3);
				editor.commit();
				mTvStatusIconStyle.setText(R.string.str_hide_status_icon);
				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			}	  
		});  

		// Touching outside closes the dialog without writing anything, so the stored style stays
		// unchanged.
		mSISSelectorDialog = new Dialog(this, R.style.CustomDialog);
		mSISSelectorDialog.setContentView(dialogAsView);
		mSISSelectorDialog.setCanceledOnTouchOutside(true);
		mSISSelectorDialog.show();
	}
	
	/**
	 * Opens the usage screen as a separate activity, not a dialog.
	 */
	private void showHelpDialog(){
		Intent it = new Intent(this, MemoSettingsUsage.class);
		startActivity(it);	
	}
	
	/**
	 * Maps the newly checked radio id to a theme code, commits it, and repaints. An id that
	 * matches none of the three buttons, such as -1 when the group is cleared, changes nothing.
	 */
	@Override   
    public void onCheckedChanged(RadioGroup group, int checkedId) {  
     	 Log.d(TAG, "onCheckedChanged");
		if (checkedId == mRdbtn_blue.getId()) {
     		Log.d(TAG, "mRdbtn_blue");
     		SharedPreferences.Editor editor = mPreferences.edit();
     		editor.putInt("prefs_name_theme", THEME_BLUE);
     		editor.commit();
     		// Set before updateUI, which then replaces it with the helper's theme index during the
     		// repaint.
     		mTheme = THEME_BLUE;
     		updateUI();	
     	}  
     	 else if (checkedId == mRdbtn_white.getId()) {
     		Log.d(TAG, "mRdbtn_white");
     		 SharedPreferences.Editor editor = mPreferences.edit();
     		 editor.putInt("prefs_name_theme", THEME_WHITE);
     		 editor.commit();
     		 mTheme = THEME_WHITE;
     		 updateUI();	
     	 }
     	 else if (checkedId == mRdbtn_pink.getId()) {
     		 Log.d(TAG, "mRdbtn_pink");
     		 SharedPreferences.Editor editor = mPreferences.edit();
     		 editor.putInt("prefs_name_theme", THEME_PINK);
     		 editor.commit();
     		 mTheme = THEME_PINK;
     		 updateUI();	
     	 }
    }  
}
