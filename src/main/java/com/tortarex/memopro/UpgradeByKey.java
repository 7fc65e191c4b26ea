/*
 * This screen shows an ID derived from the device MAC and accepts an upgrade key checked against
 * that MAC. An accepted key is saved in preferences and the form is locked. At creation it starts
 * an HTTP fetch of the key-purchase address. MyHandler receives the result, stores it in
 * mBuyKeyAddress, and opens it in a browser if the user is waiting behind the progress dialog.
 * Tapping the get-key text opens the stored address, or refetches it while showing that dialog.
 */
package com.tortarex.memopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.http.HttpGetter;
import com.tortarex.memo.R;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.upgrade_key_helper.ProJudger;
import com.tortarex.memopro.upgrade_key_helper.UpgradeKeyHelper;

public class UpgradeByKey extends Activity{
	static final String TAG = "GetUpgradeKey";
	
	public static final String HMSG_BUY_KEY_ADDRESS = "HMSG_BUY_KEY_ADDRESS";
	
	Button   mBtnUpgrade;
	EditText mEtKey;
	TextView mTvID;
	TextView mTvGetKey;
	String   mID;
	String   mMAC;
	
	private SharedPreferences mPreferences;
	
	Dialog  mDialog;
	/**
	 * Stays null until MyHandler stores a fetched address, and goes back to null after a failed
	 * fetch.
	 */
	String  mBuyKeyAddress = null;
	/**
	 * Runs from onResume, so title-bar style changes made on other screens show on return.
	 */
	void updateUI(){
		Style style = new Style();
		style.updateStyleUI(
				(LinearLayout)findViewById(R.id.layout_title_bar),
				(RelativeLayout)findViewById(R.id.layout_sub_title_bar),
				(TextView)findViewById(R.id.tv_title),
				(ImageView)findViewById(R.id.btn_back), 
				mPreferences);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}
	
	
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upgrade_to_pro_for_china);
		super.onCreate(savedInstanceState);
		mPreferences = getSharedPreferences("MemoActivity", 0);
		
		ImageView btnBack = (ImageView)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							UpgradeByKey.this.finish();
						}
		});
		
		
		mTvID           = (TextView)findViewById(R.id.tv_id);	
		mEtKey          = (EditText)findViewById(R.id.et_key);
		mBtnUpgrade     = (Button)findViewById(R.id.btn_upgrade);
		mTvGetKey       = (TextView)findViewById(R.id.tv_get_key);
		
		ProJudger pj = new ProJudger();
		mMAC         = pj.getMAC(this);
		// The substring calls below need an ID of at least 12 characters. For example,
		// "ABCDEFGHIJKL" is shown as "ABCD-EFGH-IJKL", replacing the ungrouped text set just
		// above.
		mID         = UpgradeKeyHelper.getID(mMAC);
		mTvID.setText(mID);
		
		// show the ID grouped as XXXX-XXXX-XXXX
		String str = mID.substring(0, 4);
		str += "-";
		str += mID.substring(4, 8);
		str += "-";
		str += mID.substring(8, 12);
		mTvID.setText(str);
		

		// An already-upgraded device sees its saved key read back under the same literal
		// preference name the upgrade click writes, with the form disabled.
		boolean is_pro = pj.isPro(this);
		if(is_pro){
			mEtKey.setText(mPreferences.getString("Cst.PREFS_NAME_UPGRADE_KEY", ""));
			mEtKey.setEnabled(false);
			mBtnUpgrade.setText("升级成功");
			mBtnUpgrade.setEnabled(false);
		}
		
		
		mBtnUpgrade.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v){
						if(mEtKey.getText().length() <=0){
							Toast.makeText(UpgradeByKey.this, R.string.str_bad_key, Toast.LENGTH_SHORT).show();
							return;
						}else{
							String key = mEtKey.getText().toString();
							// Validation uses the MAC, not the grouped ID the user sees.
							if( UpgradeKeyHelper.isKeyOK(mMAC, key) == false){
								Toast.makeText(UpgradeByKey.this, R.string.str_bad_key, Toast.LENGTH_SHORT).show();
								return;
							}else{
								SharedPreferences.Editor editor = mPreferences.edit();
								editor.putString("Cst.PREFS_NAME_UPGRADE_KEY", key);
								// commit writes synchronously before the success toast is shown
								// and the form is locked.
								editor.commit();
								Toast.makeText(UpgradeByKey.this, R.string.str_ok_key, Toast.LENGTH_LONG).show();
								mEtKey.setEnabled(false);
								mBtnUpgrade.setText("升级成功");
								mBtnUpgrade.setEnabled(false);
							}
						}
					}
				}
		);
		
		
		mDialog = new Dialog(this, R.style.CustomDialog);
		// Created on the main thread inside onCreate, so handleMessage runs there and can touch
		// mDialog and start activities.
		MyHandler handler = new MyHandler();
		final HttpGetter getter = new HttpGetter(handler, "1", HMSG_BUY_KEY_ADDRESS, 0, 0, 
                "http://www.memo-vendor.example/buy_key_address.html");
		// The first fetch starts right away, so the address may already be stored by the time the
		// user taps.
		getter.get();
		 
		mTvGetKey.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v){
						if(mBuyKeyAddress == null){
							// address not fetched yet: ask again and wait with a progress dialog, the handler opens it later
							Utility m =new Utility();
							m.showCommonProgressDialog(UpgradeByKey.this, mDialog, R.string.str_jumping);
							getter.get();
						}else{
							Uri uri = Uri.parse(mBuyKeyAddress);  
			        		Intent it = new Intent(Intent.ACTION_VIEW, uri);  
							startActivity(it);
						}
					}
				}
		);
	}
	
	/**
	 * Reads the address from the message bundle under HMSG_BUY_KEY_ADDRESS. It stores the address
	 * whatever its value, so a later tap either opens it or refetches.
	 */
	class MyHandler extends Handler {
		public void handleMessage( Message msg ){
			Bundle b = msg.getData();
			String address = b.getString(HMSG_BUY_KEY_ADDRESS);
			Log.d(TAG, "address:" + address);
			
			mBuyKeyAddress = address;
			// The dialog is showing only after a tap found no address. In that case this reply
			// opens the browser, while the startup fetch just stores the address.
			if(mDialog.isShowing() == true){
				mDialog.dismiss();
				if (mBuyKeyAddress == null) return; // the request failed: nothing to open
				Uri uri = Uri.parse(mBuyKeyAddress);  
        		Intent it = new Intent(Intent.ACTION_VIEW, uri);  
				startActivity(it);
			}
		}
	}
	
}
