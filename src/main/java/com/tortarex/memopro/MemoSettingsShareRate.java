/*
 * Offers two actions: sharing a text about the app and opening its store listing. onCreate binds
 * the views and builds the MemoThemeHelper. updateUI runs from onResume, which always follows
 * onCreate, so the title style and theme colors are applied again each time the screen returns to
 * the foreground. Share sends a plain-text ACTION_SEND. Rate opens a market details URI and
 * catches the failure when nothing can handle it.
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

public class MemoSettingsShareRate extends Activity{
	public static final String TAG = "MemoSettingsUsage";

    /**
     * Extra key that marks a launch of the help screen as coming from settings.
     */
    public static final String BUNDLE_KEY_START_FROM_SETTINGS = "settings.BUNDLE_KEY_START_FROM_SETTINGS";
	
    /**
     * Theme ids; 100 is also the default used when reading prefs_name_theme in onCreate.
     */
    public static final int THEME_BLUE = 100;
    public static final int THEME_WHITE = 200;
    public static final int THEME_PINK = 300;	
	
	private TextView mTvRate;
	private TextView mTvShare;
	private SharedPreferences mPreferences;
	private MemoThemeHelper mThemeHelper;
	
    private int mTheme = 0;
    private int mStatusIconStyle = 2;

    private LinearLayout mEditor_layout_for_theme;
    
	/**
	 * Relies on mThemeHelper, mEditor_layout_for_theme and both text views, which are all assigned
	 * in onCreate before onResume calls this.
	 */
	void updateUI(){
		Style style = new Style();
		style.updateStyleUI((LinearLayout)findViewById(R.id.layout_title_bar),(RelativeLayout)findViewById(R.id.layout_sub_title_bar),(TextView)findViewById(R.id.tv_title),
				(ImageView)findViewById(R.id.btn_back), mPreferences);

        MemoTheme theme = mThemeHelper.getTheme();
        // mTheme is refreshed from the helper on each resume, replacing the value read in
        // onCreate.
        mTheme = mThemeHelper.getThemeIndex();

        int color = theme.mTextColor;
        if (theme.mUseDrawableResource) {
            mEditor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
        } else {
        	mEditor_layout_for_theme.setBackgroundColor(theme.mBgColor);
        }

        mTvShare.setTextColor(color);
        mTvRate.setTextColor(color);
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
		setContentView(R.layout.memo_settings_share_and_rate);

		mPreferences = getSharedPreferences("MemoActivity",Context.MODE_PRIVATE);
		mTheme = mPreferences.getInt("prefs_name_theme", THEME_BLUE);
		mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
		
		mEditor_layout_for_theme = (LinearLayout)findViewById(R.id.layout_for_theme);
		mThemeHelper = new MemoThemeHelper(mPreferences);

		mTvShare = (TextView)findViewById(R.id.tv_share_app);
		mTvRate = (TextView)findViewById(R.id.tv_rate_app);
		
	    ImageView btnBack = (ImageView)findViewById(R.id.btn_back);
	    btnBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
	    });
	    
	    mTvShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = getString(R.string.str_share_app_text);
				
				// Both the text extra and the MIME type are set before startActivity, so the
				// system can match apps that accept plain text.
				Intent it = new Intent(Intent.ACTION_SEND);  
				it.putExtra(Intent.EXTRA_TEXT, content);  
				it.setType("text/plain");  
				startActivity(it);
				
			}
		});
	    
	    mTvRate.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);   
				intent.setData(Uri.parse("market://details?id=com.tortarex.memo"));   
				// startActivity throws when no app handles the market URI, and the catch turns
				// that into a short toast.
				try {
		            startActivity(intent);
		        } catch (Exception e) {
		            Toast.makeText(MemoSettingsShareRate.this,R.string.str_error_no_proper_market,Toast.LENGTH_SHORT).show();
		        }
			}  
	    });
	    
	}

	/**
	 * Opens MemoHelpActivity with BUNDLE_KEY_START_FROM_SETTINGS set to true in its extras.
	 */
	private void showHelpDialog() {
		
		Intent it = new Intent(this, MemoHelpActivity.class);
		Bundle bd = new Bundle();
		bd.putBoolean(BUNDLE_KEY_START_FROM_SETTINGS, true);
		it.putExtras(bd);
		startActivity(it);
	}	
}
