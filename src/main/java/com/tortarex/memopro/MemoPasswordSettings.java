/*
 * Sets or changes the password kept in the "MemoActivity" preferences. After the UI is built, it
 * reads the current password and hides the old-password field when none is stored. The set button
 * checks in order that the old password matches (only when one exists), that the new one is not
 * empty, and that it equals the confirmation. Each failed check shows a toast and returns without
 * writing. On success it saves the password, turns on the need-to-input flag, and finishes. An
 * underlined hint opens MemoDataBackupUI.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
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

public class MemoPasswordSettings extends Activity{

	private EditText mEtPassowrdOld;
	private EditText mEtPassowrdNew;
	private EditText mEtPassowrdConfirm;
	
	private ImageView mBtnCancel;
	private ImageView mBtnSetPassword;
	
	private LinearLayout mEditor_layout_for_theme;
	
	private TextView mTvPasswordDataBackupHint;
	
	private TextView mTvPasswordHint;

	private TextView mTvPasswordOldTitle;
	private TextView mTvPasswordNewTitle;
	private TextView mTvPasswordConfirmTitle;
	
    private SharedPreferences mPreferences;
    
    public static final String TAG = "MemoPasswordSettings";
    
    
    /**
     * Styles the title bar and buttons and applies the theme to the background and the five text
     * views. It needs those fields assigned first, so onCreate calls it after finding them.
     */
    void updateUI(){
		// update the layout for style and theme
		Style style = new Style();
		style.updateStyleUIForPasswordActivity(
				((LinearLayout)findViewById(R.id.layout_title_bar)),
				((RelativeLayout)findViewById(R.id.layout_sub_title_bar)),
				((TextView)findViewById(R.id.tv_password_title)),
			    ((ImageView)findViewById(R.id.btn_set_password)), 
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
		mTvPasswordDataBackupHint.setTextColor(color);
		mTvPasswordHint.setTextColor(color);
		
		mTvPasswordOldTitle.setTextColor(color);
		mTvPasswordNewTitle.setTextColor(color);
		mTvPasswordConfirmTitle.setTextColor(color);
    }
    
    /**
     * Assigned at the end of onCreate. The set button's handler can only run after that, so it
     * always sees a value, which is an empty string when none is stored.
     */
    private String mPasswordOld;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_setting);
		
    	mPreferences = getSharedPreferences("MemoActivity", 0);
    	
		// [step1] update theme
		mEditor_layout_for_theme = (LinearLayout)findViewById(R.id.password_settings_layout_for_theme);
				
		mTvPasswordDataBackupHint = (TextView) findViewById(R.id.str_as_password_hint_data_backup);
		
		// underline this text 
    	int flag = mTvPasswordDataBackupHint.getPaint().getFlags();
    	// The OR keeps the paint's existing flags and adds underlining.
    	mTvPasswordDataBackupHint.getPaint().setFlags(flag | Paint.UNDERLINE_TEXT_FLAG); 
        
		mTvPasswordDataBackupHint.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
		        // Opens the backup screen on top of this one, so pressing back returns here.
		        Intent it = new Intent(MemoPasswordSettings.this, MemoDataBackupUI.class);
		        startActivity(it);				
			}
		});
		
		mTvPasswordHint = (TextView) findViewById(R.id.tv_password_hint);
		
		mTvPasswordOldTitle = (TextView)findViewById(R.id.tv_password_old_title);
		mTvPasswordNewTitle = (TextView)findViewById(R.id.tv_password_new_title);
		mTvPasswordConfirmTitle = (TextView)findViewById(R.id.tv_password_confirm_title);
		
   	   	mEtPassowrdOld = (EditText) findViewById(R.id.et_password_old);
   	   	mEtPassowrdNew = (EditText) findViewById(R.id.et_password_new);
   	   	mEtPassowrdConfirm = (EditText) findViewById(R.id.et_password_confirm);
   	   	
		mBtnCancel =(ImageView) findViewById(R.id.btn_cancel);
		mBtnSetPassword = (ImageView) findViewById(R.id.btn_set_password);
   	   	
   	   	// [step2] register callback
   	   	mBtnSetPassword.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The editor is made first, but nothing is put into it unless every check passes.
				// An early return drops it unused.
				SharedPreferences.Editor editor = mPreferences.edit();
				
				String oldInput = mEtPassowrdOld.getText().toString();
				String newInput = mEtPassowrdNew.getText().toString();
				String confirmInput = mEtPassowrdConfirm.getText().toString();
				// With no stored password, the old-password input is ignored, and its field is
				// hidden anyway.
				if(!mPasswordOld.equals("")){
					// consider the special  case, where ori password is empty
					if (!oldInput.equals(mPasswordOld)){
						Toast.makeText(MemoPasswordSettings.this,
			        			R.string.str_as_old_password_error,
			        			Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// An empty string is what the stored value means when no password is set, so an
				// empty new password is refused.
				if (newInput.length() == 0) // check if new input is empty
				{
					Toast.makeText(MemoPasswordSettings.this,
		        			R.string.str_as_new_password_empty_error,
		        			Toast.LENGTH_SHORT).show();
					return;
				}
				
				// check if new and confirm is both the same 
				if (!newInput.equals(confirmInput)) {
		    		Toast.makeText(MemoPasswordSettings.this,
		        			R.string.str_as_new_and_confirm_not_same_error,
		        			Toast.LENGTH_SHORT).show();
		    		return;		
				}
				
				// password used has pass all check , so save the new password 
				editor.putBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", true);
				editor.putString("MmemoActivity.PREFS_NAME_PASSWORD", newInput);
				editor.commit();
				
				
				// finally, show toast, and finish this activity 
				Toast.makeText(MemoPasswordSettings.this,
	        			R.string.str_as_password_set_successfully,
	        			Toast.LENGTH_SHORT).show();  
				// The toast is shown before finish(), so it stays visible after the screen closes.
				finish();			
			}
   	   	});
   	   	
   	   	mBtnCancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}
   	   		
   	   	});
   	   	
   	   	updateUI();

   	   	
		// an empty stored password means none has been set, so the old password field is hidden
		mPasswordOld = mPreferences.getString("MmemoActivity.PREFS_NAME_PASSWORD", "");
		// On first setup only the new and confirm fields stay visible. The old field and its title
		// are both hidden.
		if(mPasswordOld.equals("")){
			mEtPassowrdOld.setVisibility(EditText.GONE);
			mTvPasswordOldTitle.setVisibility(EditText.GONE);
		}
	
		
	}
}
