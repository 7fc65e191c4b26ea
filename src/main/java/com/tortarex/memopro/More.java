/*
 * Shows a web page whose address arrives in the launching intent's url extra, below a title bar
 * styled from the MemoActivity preferences and above a theme background. updateUI applies the
 * styling and background, and onResume calls it, so preference changes take effect each time the
 * screen returns to the foreground. The back image finishes the activity.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

public class More extends Activity {

	public final static String BUNDLE_KEY_START_FROM_SETTINGS = "settings.BUNDLE_KEY_START_FROM_SETTINGS";

	/**
	 * Theme codes; THEME_BLUE is also the default when prefs_name_theme is absent.
	 */
	public final static int THEME_BLUE = 100;
	public final static int THEME_WHITE = 200;
	public final static int THEME_PINK = 300;
	private SharedPreferences mPreferences;
	private LinearLayout mEditor_layout_for_theme;
	
	private int mTheme = 0;
	private MemoThemeHelper mThemeHelper;
	private int mStatusIconStyle = 2;
	
	/**
	 * Needs mPreferences, mThemeHelper and mEditor_layout_for_theme from onCreate, which Android
	 * runs before onResume.
	 */
	void updateUI() {
		Style style = new Style();
		style.updateStyleUI((LinearLayout) findViewById(R.id.layout_title_bar),
				(RelativeLayout) findViewById(R.id.layout_sub_title_bar),
				(TextView) findViewById(R.id.tv_title),
				(ImageView) findViewById(R.id.btn_back), mPreferences);
		
		/* theme */
		MemoTheme theme = mThemeHelper.getTheme();
		mTheme = mThemeHelper.getThemeIndex();
		int mTextColor = theme.mTextColor;

		/* background */
		if (theme.mUseDrawableResource) {
			mEditor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
		} else {
			mEditor_layout_for_theme.setBackgroundColor(theme.mBgColor);
		}
				
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must come before setContentView, or Android throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);

		super.onCreate(savedInstanceState);

		mPreferences = getSharedPreferences("MemoActivity", 0);
		mTheme = mPreferences.getInt("prefs_name_theme", THEME_BLUE);
		mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
		mEditor_layout_for_theme = (LinearLayout) findViewById(R.id.layout_for_theme);
		mThemeHelper = new MemoThemeHelper(mPreferences);

		WebView webView = (WebView) findViewById(R.id.webview);

		// The intent must carry extras that include a url string; that address is loaded into the
		// WebView.
		String url = this.getIntent().getExtras().getString("url");
		webView.loadUrl(url);

		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				More.this.finish();

			}
		});

	}
}
