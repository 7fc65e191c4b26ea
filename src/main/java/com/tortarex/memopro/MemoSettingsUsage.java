/*
 * Help and feedback screen with three entries: a feedback email, an FAQ page, and a fuller help
 * screen. onCreate binds the views and builds the MemoThemeHelper and click listeners, and
 * onResume runs updateUI so the theme colors are applied again each time the screen is shown.
 * Feedback starts an ACTION_SENDTO mailto intent and shows a long toast if it fails. FAQ starts
 * More with a page address in the "url" extra. Help goes through showHelpDialog, which flags the
 * launch as coming from settings.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

public class MemoSettingsUsage extends Activity{
	public static final String TAG = "MemoSettingsUsage";

    /**
     * Extra key put into the bundle for MemoHelpActivity by showHelpDialog.
     */
    public static final String BUNDLE_KEY_START_FROM_SETTINGS = "settings.BUNDLE_KEY_START_FROM_SETTINGS";
	private TextView mTvFeedBack;
	private TextView mTvFAQ;
	private TextView mTvHelpMore;
    public static final int THEME_BLUE = 100;
    public static final int THEME_WHITE = 200;
    public static final int THEME_PINK = 300;	
	
	private SharedPreferences mPreferences;
	private MemoThemeHelper mThemeHelper;
    private int mTheme = 0;
    private int mStatusIconStyle = 2;
    private LinearLayout mEditor_layout_for_theme;
    
	/**
	 * Depends on mTvHelpMore, mTvFAQ and mTvFeedBack, which onCreate assigns last. That works
	 * because onResume, the only caller, runs after onCreate has finished.
	 */
	void updateUI(){
		Style style = new Style();
		style.updateStyleUI((LinearLayout)findViewById(R.id.layout_title_bar),(RelativeLayout)findViewById(R.id.layout_sub_title_bar),(TextView)findViewById(R.id.tv_title),
				(ImageView)findViewById(R.id.btn_back), mPreferences);

        MemoTheme theme = mThemeHelper.getTheme();
        mTheme = mThemeHelper.getThemeIndex();

        int color = theme.mTextColor;
        // A theme either names a drawable resource or gives a plain color, and the
        // mUseDrawableResource flag picks which one is applied to the background.
        if (theme.mUseDrawableResource) {
            mEditor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
        } else {
        	mEditor_layout_for_theme.setBackgroundColor(theme.mBgColor);
        }

        mTvHelpMore.setTextColor(color);
        mTvFAQ.setTextColor(color);
        mTvFeedBack.setTextColor(color);
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG,"onResume");
		super.onResume();
		updateUI();	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_settings_usage);
		mPreferences = getSharedPreferences("MemoActivity",Context.MODE_PRIVATE);
		mTheme = mPreferences.getInt("prefs_name_theme", THEME_BLUE);
		mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
		
		mEditor_layout_for_theme = (LinearLayout)findViewById(R.id.layout_for_theme);
		mThemeHelper = new MemoThemeHelper(mPreferences);

	    mTvFeedBack = (TextView)findViewById(R.id.tv_feedback);
	    mTvFeedBack.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The try covers building and starting the intent. A mailto ACTION_SENDTO resolves
	        	// only to mail apps, so with none installed startActivity throws and the catch
	        	// shows a long toast.
	        	try {
					Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
					mailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
					// The subject joins the app name and the feedback title with a single space.
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_app_name)+" "+getString(R.string.str_feedback_emal_title));
					startActivity(mailIntent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MemoSettingsUsage.this, R.string.str_feedback_error_no_mail, Toast.LENGTH_LONG).show();
				}
	        }
	    });
	    
	    ImageView btnBack = (ImageView)findViewById(R.id.btn_back);
	    btnBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
	    });
	    
	    mTvFAQ= (TextView)findViewById(R.id.tv_help_faq);
	    mTvFAQ.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// More receives the page to show under the "url" key of its extras bundle.
				Intent it = new Intent(MemoSettingsUsage.this,More.class);
				Bundle data = new Bundle();
				data.putString("url", "http://faq.example/faq.html");
				it.putExtras(data);
				startActivity(it);
			}
	    	
	    });

	    mTvHelpMore= (TextView)findViewById(R.id.tv_help_more);
	    mTvHelpMore.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
	    	
	    });
	}

	private void showHelpDialog() {
		
		// Same launch as the help entry elsewhere in settings: MemoHelpActivity with
		// BUNDLE_KEY_START_FROM_SETTINGS set to true.
		Intent it = new Intent(this, MemoHelpActivity.class);
		Bundle bd = new Bundle();
		bd.putBoolean(BUNDLE_KEY_START_FROM_SETTINGS, true);
		it.putExtras(bd);
		startActivity(it);
	}	
}
