/*
 * Shows and edits the advanced options kept in the private "MemoActivity" preferences: first day
 * of the week, whether a tap or a long press opens the task menu, daily and weekly task display,
 * widget data while a password is set, 24-hour time, and clearing every alarm. onCreate reads each
 * stored value, sets the matching control, and then attaches listeners that write changes back
 * with a synchronous commit. The checkbox listeners also broadcast the widget text-change action
 * after writing. Both radio groups share this activity's onCheckedChanged, which tells them apart
 * only by the checked button id. updateUI runs last in onCreate, once every view is bound, and
 * applies the title-bar style and theme colors.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

import java.util.Calendar;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

/**
 * Implements RadioGroup.OnCheckedChangeListener so that one handler, onCheckedChanged below,
 * serves both the first-day group and the task-menu group.
 */
public class MemoSettingsAdvancedActivity extends Activity implements  
RadioGroup.OnCheckedChangeListener{
	public static final String TAG = "MemoSettingsAdvancedActivity";

	private ImageView mBtnBack;
	private SharedPreferences mPreferences;
	
    private int mTheme = 0;
    private LinearLayout mEditor_layout_for_theme;
    
    private RadioGroup mRadioGroup;
    private RadioButton mRdbtn_monday;
    private RadioButton mRdbtn_sunday;
    
    private RadioGroup mRadioShowTaskMenuBy;
    private RadioButton mRdbtn_tap;
    private RadioButton mRdbtn_long_press;
    
    private CheckBox mCb_show_daily_task;
    private CheckBox mCb_show_everyweek_task;
    private CheckBox mCb_show_data_on_widget_when_password_on;

    private TextView mTvDailyWeeklyTitle;
    private TextView mTvDailyWeeklyHelp;
    private TextView mTvDataTitle;
    private TextView mTv_special_operation;
    private TextView mTv_clear_all_alarm;
    
    private TextView mTvTimeTitle;
    private CheckBox mCb_use_24_hour_format;
    
	private TextView mTvSetFirstDayTitle;
    private TextView mTvSetShowTaskMenuBy;
	
	private boolean mShowDailyTask;
	private boolean mShowEveryweekTask;
	
	private boolean mUse24HourFormat;
	
	private int mFirstDayOfWeek;
	
    private boolean mDisableWidgetWhenPPOn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_settings_advanced_displayer);

		// When a key was never written the defaults apply: Monday as first day, both task flags
		// off, and theme 100.
		mPreferences = getSharedPreferences("MemoActivity",Context.MODE_PRIVATE);
		mFirstDayOfWeek = mPreferences.getInt("prefs_name_first_day_of_week", Calendar.MONDAY);
		mShowDailyTask = mPreferences.getBoolean("MmemoActivity.prefs_name_show_daily_task", false);
		mShowEveryweekTask = mPreferences.getBoolean("prefs_name_show_everyweek_task", false);
		mTheme = mPreferences.getInt("prefs_name_theme", 100);
		
		mEditor_layout_for_theme = (LinearLayout)findViewById(R.id.layout_for_theme);
		
		mCb_show_daily_task = (CheckBox)findViewById(R.id.cb_show_daily_task);
		// The saved state is set before the listener is attached, so restoring it here neither
		// writes the preference nor sends a broadcast.
		mCb_show_daily_task.setChecked(mShowDailyTask);
		
		mCb_show_daily_task.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("MmemoActivity.prefs_name_show_daily_task", isChecked);
				// commit() writes synchronously, so the new value is already stored when the
				// broadcast below goes out and any receiver reads it.
				editor.commit();

				// The same action string is sent by all four checkbox listeners in this class,
				// after their own key is written.
				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			}
		});
		
		mCb_show_everyweek_task = (CheckBox)findViewById(R.id.cb_show_everyweek_task);
		mCb_show_everyweek_task.setChecked(mShowEveryweekTask);
		
		mCb_show_everyweek_task.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("prefs_name_show_everyweek_task", isChecked);
				editor.commit();

				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			}
		});
		
	    mBtnBack = (ImageView)findViewById(R.id.btn_back);
	    mBtnBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
	    });
	    
	    mTvSetFirstDayTitle = (TextView)findViewById(R.id.tv_set_first_day_title);
		
	    mRadioGroup = (RadioGroup)findViewById(R.id.rg_set_the_first_day_of_week);
	    // The listener is registered before the saved selection is restored below, so that restore
	    // also passes through onCheckedChanged and writes the same value back.
	    mRadioGroup.setOnCheckedChangeListener(this);
	    
	    mRdbtn_monday = (RadioButton)findViewById(R.id.radio_monday);
	    mRdbtn_sunday = (RadioButton)findViewById(R.id.radio_sunday);
	    // A stored value that is neither Calendar.MONDAY nor Calendar.SUNDAY checks no button, and
	    // the group keeps whatever the layout sets.
	    if(mFirstDayOfWeek == Calendar.MONDAY){
	    	Log.d(TAG,"MONDAY");
	    	mRdbtn_monday.setChecked(true);
	    	mRdbtn_sunday.setChecked(false);
	    } else if (mFirstDayOfWeek == Calendar.SUNDAY){
	    	Log.d(TAG,"SUNDAY");
	    	mRdbtn_monday.setChecked(false);
	    	mRdbtn_sunday.setChecked(true);
	    }
		
		//tap or long-press for showing task menu.
	    mTvSetShowTaskMenuBy = (TextView)findViewById(R.id.tv_show_task_menu_by_title);
	    
	    mRadioShowTaskMenuBy = (RadioGroup)findViewById(R.id.rg_set_show_task_menu_by);
	    mRadioShowTaskMenuBy.setOnCheckedChangeListener(this);
	    
	    mRdbtn_tap = (RadioButton)findViewById(R.id.radio_tap);
	    mRdbtn_long_press = (RadioButton)findViewById(R.id.radio_long_press);
	    
	    // display mode: 1 = tap, 2 = long press
	    int mode = mPreferences.getInt("Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE", 2);
	    // Any stored value other than 1, including the default 2, selects long press.
	    if(mode == 1){
	    	mRdbtn_tap.setChecked(true);
	    	mRdbtn_long_press.setChecked(false);
	    } else {
	    	mRdbtn_tap.setChecked(false);
	    	mRdbtn_long_press.setChecked(true);
	    }
	    
	    mDisableWidgetWhenPPOn = mPreferences.getBoolean("Cst.PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON", false);
	    
	    mCb_show_data_on_widget_when_password_on = (CheckBox)findViewById(R.id.cb_show_data_on_widget_when_password_on);
	    // The checkbox mirrors the stored flag directly, with false as the default.
	    mCb_show_data_on_widget_when_password_on.setChecked(mDisableWidgetWhenPPOn);
	    
	    mCb_show_data_on_widget_when_password_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("Cst.PREFS_NAME_DISABLE_WIDGET_WHEN_PP_ON", isChecked);
				editor.commit();

				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			}
		});
		
	    mTvTimeTitle = (TextView)findViewById(R.id.tv_time_title);
	    
	    // Unlike the other flags on this screen, this one defaults to true, so the box starts
	    // checked until the user clears it.
	    mUse24HourFormat = mPreferences.getBoolean("Cst.PREFS_NAME_USE_24_HOUR_FORMAT", true);
	    mCb_use_24_hour_format = (CheckBox)findViewById(R.id.cb_use_24_hour_format);
	    mCb_use_24_hour_format.setChecked(mUse24HourFormat);
	    
	    mCb_use_24_hour_format.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("Cst.PREFS_NAME_USE_24_HOUR_FORMAT", isChecked);
				editor.commit();

				Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
				sendBroadcast(it);
			}
		});
	    
	    mTvDailyWeeklyTitle = (TextView)findViewById(R.id.tv_daily_weekly_title);
	    mTvDailyWeeklyHelp = (TextView)findViewById(R.id.tv_daily_weekly_help);
	    mTvDataTitle = (TextView)findViewById(R.id.tv_data_title);
	    mTv_special_operation = (TextView)findViewById(R.id.tv_special_operation);
	    
	    mTv_clear_all_alarm = (TextView)findViewById(R.id.tv_clear_all_alarm);
	    mTv_clear_all_alarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The helper is opened, cleared and closed within the click on the UI thread, and
				// the toast is shown only after clearAllAlarm returns.
				MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(MemoSettingsAdvancedActivity.this);
				db.clearAllAlarm();
				db.close();
				Toast.makeText(MemoSettingsAdvancedActivity.this, R.string.str_clear_all_alarm_done, Toast.LENGTH_SHORT).show();
			}
		});

	    updateUI();
	}
	
	/**
	 * Builds a MemoThemeHelper from the same preferences and applies a drawable resource or a
	 * plain color to the background, depending on mUseDrawableResource. It then gives every label,
	 * checkbox and radio button one text color, so every view that shows text needs its field
	 * bound before this runs.
	 */
	void updateUI(){
		Style style = new Style();
		style.updateStyleUI((LinearLayout)findViewById(R.id.layout_title_bar),(RelativeLayout)findViewById(R.id.layout_sub_title_bar),(TextView)findViewById(R.id.tv_title),
				(ImageView)findViewById(R.id.btn_back), mPreferences);
        MemoThemeHelper themeHelper = new MemoThemeHelper(mPreferences);

        MemoTheme theme = themeHelper.getTheme();
        if (theme.mUseDrawableResource) {
            mEditor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
        } else {
            mEditor_layout_for_theme.setBackgroundColor(theme.mBgColor);
        }

        int color = theme.mTextColor;
    	
		mCb_show_everyweek_task.setTextColor(color);
		mCb_show_daily_task.setTextColor(color);
		mCb_show_data_on_widget_when_password_on.setTextColor(color);
		mTvDataTitle.setTextColor(color);
	    mTvDailyWeeklyHelp.setTextColor(color);
	    mTvDailyWeeklyTitle.setTextColor(color);

	    mTvTimeTitle.setTextColor(color);
		mCb_use_24_hour_format.setTextColor(color);
		mTv_special_operation.setTextColor(color);
		mTv_clear_all_alarm.setTextColor(color);
		
	    mTvSetFirstDayTitle.setTextColor(color);
	    mRdbtn_monday.setTextColor(color);
	    mRdbtn_sunday.setTextColor(color);
	    
	    mTvSetShowTaskMenuBy.setTextColor(color);
	    mRdbtn_tap.setTextColor(color);
	    mRdbtn_long_press.setTextColor(color);
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG,"onResume");
		super.onResume();
		mPreferences.getString("MmemoActivity.PREFS_NAME_PASSWORD", "");
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.d(TAG,"onCheckedChanged");
		if(checkedId == mRdbtn_monday.getId()){
			Log.d(TAG,"mRdbtn_monday");
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("prefs_name_first_day_of_week", Calendar.MONDAY);
			editor.commit();
		} else if(checkedId == mRdbtn_sunday.getId()){
			Log.d(TAG,"mRdbtn_sunday");
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("prefs_name_first_day_of_week", Calendar.SUNDAY);
			editor.commit();
		} else if(checkedId == mRdbtn_tap.getId()){
			Log.d(TAG,"mRdbtn_tap");
			SharedPreferences.Editor editor = mPreferences.edit();
			// The values 1 and 2 match the mode check in onCreate, where 1 selects tap and
			// anything else selects long press.
			editor.putInt("Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE", 1);
			editor.commit();
		} else if(checkedId == mRdbtn_long_press.getId()){
			Log.d(TAG,"mRdbtn_long_press");
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("Cst.PREFS_NAME_TASK_MENU_DISPLAY_MODE", 2);
			editor.commit();
		}
		
	}
}
