/*
 * Shows the help screen, choosing its usage images from the stored style value and the device
 * country. An intent extra says whether settings opened it. If it did, the checkbox is hidden and
 * closing only finishes. Otherwise, closing saves the checkbox choice before finishing. The title
 * bar style and the theme colours are read from the same "MemoActivity" preferences through Style
 * and MemoThemeHelper.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

import java.util.Locale;

public class MemoHelpActivity extends Activity{

	public static final String TAG = "MemoHelpActivity";

    private SharedPreferences mPreferences;

    private TextView mTvWidgetTitle;

    /**
     * Starts as true, so with no intent or no extras the checkbox is shown and its state is saved
     * on close.
     */
    boolean mShowCheckBox = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_help);
		
		// The shared "MemoActivity" preferences file, opened in mode 0 (MODE_PRIVATE), holds the
		// style, theme and help-dialog settings used below.
		mPreferences = getSharedPreferences("MemoActivity", 0);
		mTvWidgetTitle = (TextView) findViewById(R.id.tv_widget_title);
		
		// we will check if  the help is start from main page ,
		// or from settings page in MemoPreferenceActivity
		Intent it = this.getIntent();
		if (it != null)
		{
			Bundle bd = it.getExtras();
			if (bd != null)
			{
				// A missing key gives false, so the checkbox mode is kept.
				boolean bStartFromSetting =
						bd.getBoolean("settings.BUNDLE_KEY_START_FROM_SETTINGS", false);
				
				if (bStartFromSetting){
					mShowCheckBox = false;
				}else {
					mShowCheckBox = true;
				}
			}
		}
		

		
		// [step1] update image drawable
		ImageView ivAddTask1= (ImageView) findViewById(R.id.iv_add_task_1);
		ImageView ivAddTask2= (ImageView) findViewById(R.id.iv_add_task_2);
		ImageView iv_widget_help = (ImageView) findViewById(R.id.iv_widget_help);
		final CheckBox cb = (CheckBox)findViewById(R.id.cb_show_help);
		
		ImageView btnCloseHelp =   (ImageView) findViewById(R.id.btn_close_help);
		
		if (mShowCheckBox == false ) // hide the checkbox when the help is opened from settings
		{
			cb.setVisibility(CheckBox.GONE);
		}else{
			// In checkbox mode, the close button shows the done drawable.
			btnCloseHelp.setBackgroundResource(R.drawable.btn_done);
		}
		
		
		// A value of 2 picks the flat images. Any other value, including the default 1 when
		// nothing is stored, picks the regular ones.
		int iStyleName = mPreferences.getInt("Style.PREFS_NAME_STYLE", 
				1);
		
		if (iStyleName == 2)
		{
			ivAddTask1.setImageResource(R.drawable.usage_add_task_1_eng_flat);
			ivAddTask2.setImageResource(R.drawable.usage_add_task_2_eng_flat);
		}else{
			ivAddTask1.setImageResource(R.drawable.usage_add_task_1_eng);
			ivAddTask2.setImageResource(R.drawable.usage_add_task_2_eng);			
		}


		
		Locale currentLocale =  Locale.getDefault();
		String country = currentLocale.getCountry();
		if(country!=null) {
			Log.d(TAG, country);
			
			 // Please attent to the below code if country name is changed.
			 if( (country.equals("zh-CN")) || (country.equals("CN"))  )
			 {
				 iv_widget_help.setImageResource(R.drawable.usage_widget_chi);
				 
				if (iStyleName == 2)
					{
						ivAddTask1.setImageResource(R.drawable.usage_add_task_1_chi_flat);
						ivAddTask2.setImageResource(R.drawable.usage_add_task_2_chi_flat);
					}else{
						ivAddTask1.setImageResource(R.drawable.usage_add_task_1_chi);
						ivAddTask2.setImageResource(R.drawable.usage_add_task_2_chi);			
					}			 
			 }
		}
		
		
		// [step2] register a callback for close button
		btnCloseHelp.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Only in checkbox mode is anything saved; when opened from settings the stored
				// choice stays as it was.
				if (mShowCheckBox == true ) {
					SharedPreferences settings = MemoHelpActivity.this.getSharedPreferences(
							"MemoActivity", 0);
					SharedPreferences.Editor ed = settings.edit();
					// The value saved is the inverse of the checkbox: checked saves false,
					// unchecked saves true.
					ed.putBoolean("prefs_name_show_help_dialog", !(cb.isChecked()) );
					// commit writes at once, before finish() closes the screen.
					ed.commit();
				}

				finish();
			}			
		});
		
		
		// [step3] update the title bar style
		Style style = new Style();
		// The settings mode uses the plain title bar style, and checkbox mode uses the
		// one-done-button style to match the done drawable.
		if (mShowCheckBox == false ) {
			style.updateStyleUI(
				((LinearLayout)findViewById(R.id.layout_title_bar)),
				((RelativeLayout)findViewById(R.id.layout_sub_title_bar)),  
				((TextView)findViewById(R.id.tv_title)),
				((ImageView)findViewById(R.id.btn_close_help)), 
				mPreferences);
		}else {
			style.updateStyleUI_one_done_menu(
					((LinearLayout)findViewById(R.id.layout_title_bar)),
					((RelativeLayout)findViewById(R.id.layout_sub_title_bar)),
					((TextView)findViewById(R.id.tv_title)),
					((ImageView)findViewById(R.id.btn_close_help)), 
					mPreferences);
		}
		

		// get theme info 
		MemoThemeHelper memoThemeHelper = new MemoThemeHelper(mPreferences);
		MemoTheme mMemoTheme = memoThemeHelper.getTheme();
		int color= mMemoTheme.mTextColor;

		LinearLayout layout_for_theme = (LinearLayout) findViewById(R.id.help_layout_for_theme);
		// The theme supplies either a drawable or a plain colour for the background; its text
		// colour is then applied to the widget title and the checkbox.
		if (mMemoTheme.mUseDrawableResource)
		{
			layout_for_theme.setBackgroundResource(mMemoTheme.mBgDrawableResource);
		}
		else {
			layout_for_theme.setBackgroundColor(mMemoTheme.mBgColor);
		}

		mTvWidgetTitle.setTextColor(color);
		cb.setTextColor(color);
	}

}
