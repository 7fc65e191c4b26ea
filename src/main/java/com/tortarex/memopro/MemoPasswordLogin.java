/*
 * Asks for the stored password and compares it with what is typed. On a match it sets
 * PASSOWRD_LOGIN_RESULT_CODE as the result, hides the keyboard and finishes. On a mismatch it
 * shows a toast and stays open. Cancel finishes without setting a result. A "forgot" link shows or
 * hides a help text. updateUI runs last in onCreate because it uses the view fields assigned
 * before it.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

public class MemoPasswordLogin extends Activity{

	private EditText mEtPassword;
	private ImageView mBtnLogin;
	
	private TextView mPasswordHint;
	private TextView mPasswordForgotHint;
	private TextView mPasswordForgotBody;
	/**
	 * Flipped on each tap of the forgot hint. It starts as false to match the body being hidden in
	 * onCreate.
	 */
	private boolean  mShowPasswordForgotBody = false;
	
	private ImageView mBtnCancel;
	private LinearLayout mEditor_layout_for_theme; 

	
    private SharedPreferences mPreferences;   
    public static final String TAG = "MemoPasswordLogin";
    
    /**
     * Applies the title bar style and the theme background and text colour. It uses
     * mEditor_layout_for_theme and the three hint views, so these must be assigned before it runs.
     */
    void updateUI(){
		// update the layout for style and theme
		Style style = new Style();
		style.updateStyleUIForPasswordActivity(
				((LinearLayout)findViewById(R.id.layout_title_bar)),
				((RelativeLayout)findViewById(R.id.layout_sub_title_bar)),
				((TextView)findViewById(R.id.tv_password_title)),
			    ((ImageView)findViewById(R.id.btn_login)), 
			    ((ImageView)findViewById(R.id.btn_cancel)), 
				mPreferences);
		
		MemoThemeHelper memoThemeHelper = new MemoThemeHelper(mPreferences);
		MemoTheme mMemoTheme = memoThemeHelper.getTheme();
		int color = mMemoTheme.mTextColor;
		
		if (mMemoTheme.mUseDrawableResource)
		{
			mEditor_layout_for_theme.setBackgroundResource(mMemoTheme.mBgDrawableResource);
		}else{
			mEditor_layout_for_theme.setBackgroundColor(mMemoTheme.mBgColor);
		}
		
		// change color for all textviews
		mPasswordHint.setTextColor(color);
		mPasswordForgotHint.setTextColor(color);
		mPasswordForgotBody.setTextColor(color);
    }
	
    /**
     * Set in onCreate and used only after a successful login, to close the soft keyboard.
     */
    private InputMethodManager mIMEmanager = null;
    
	
    /**
     * Read once in onCreate, so a change to the stored password while this screen is open is not
     * seen.
     */
    private String mPassword;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_login);
		

		mIMEmanager = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
		
    	mPreferences = getSharedPreferences("MemoActivity", 0);
    	
    	// an empty password means no password has been set
    	mPassword = mPreferences.getString("MmemoActivity.PREFS_NAME_PASSWORD", "");
		
		// [step1] update theme
		mEditor_layout_for_theme = (LinearLayout)findViewById(R.id.password_login_layout_for_theme);
				
		mPasswordHint = (TextView) findViewById(R.id.tv_password_hint);
		mPasswordForgotHint = (TextView) findViewById(R.id.tv_password_forgot_hint);
		mPasswordForgotBody = (TextView) findViewById(R.id.tv_password_forgot_body);
		
		// make the mPasswordForgotHint underlined 
    	int flag = mPasswordForgotHint.getPaint().getFlags();
    	// The OR keeps the paint's existing flags and adds underlining.
    	mPasswordForgotHint.getPaint().setFlags(flag | Paint.UNDERLINE_TEXT_FLAG); 
		
   	   	mEtPassword = (EditText) findViewById(R.id.et_password);
   	   	
   	   	// [step2] register callback
    	mPasswordForgotHint.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				mShowPasswordForgotBody = !mShowPasswordForgotBody;
				
				if(mShowPasswordForgotBody){
					mPasswordForgotBody.setVisibility(TextView.VISIBLE);
				}else{
					mPasswordForgotBody.setVisibility(TextView.GONE);
				}
			}
    		
    	});
		// Hidden at first, matching mShowPasswordForgotBody being false.
		mPasswordForgotBody.setVisibility(TextView.GONE); 
    	    	
		
		mBtnCancel = (ImageView)findViewById(R.id.btn_cancel);
		mBtnLogin   = (ImageView)findViewById(R.id.btn_login);

   	   	// [step3] set button callback method
   	   	mBtnLogin.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// check if the password is correct
				String newInput = mEtPassword.getText().toString();
				// The check is an exact, case-sensitive string match. If no password is stored (an
				// empty string), an empty input passes.
				if(!newInput.equals(mPassword)){
		    		Toast.makeText(MemoPasswordLogin.this,
		    				R.string.str_as_password_error,
		    				Toast.LENGTH_SHORT).show(); 
					return;
				}else{
					

		            // result code telling the caller that login succeeded
		            setResult(MemoActivity.PASSOWRD_LOGIN_RESULT_CODE);   

		            // The decor view's window token lets the keyboard be closed before the
		            // activity finishes.
		            mIMEmanager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 
		            		InputMethodManager.HIDE_NOT_ALWAYS);
		     
		            finish();	

				}
			}
   	   		
   	   	});
   	   	
   	   	mBtnCancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
				// does not treat this as a login.
				finish();
			}
   	   		
   	   	});
   	   	
   	   	// Called last because it uses the views assigned above.
   	   	updateUI();
		
	}
}
