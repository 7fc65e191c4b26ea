/*
 * Applies the user's chosen look to a screen's title bar and its buttons, reading a style
 * (traditional or flat) and a title bar color index from SharedPreferences on every call. Each
 * updateStyleUI* method takes one screen's views and picks drawables by style. In flat mode each
 * one calls updateTbc to paint the bar and set the title text colors. The main screen method
 * always takes the flat branch. getTBC turns the stored index into an ARGB color without touching
 * any view. The class keeps no state of its own.
 */
package com.tortarex.memopro.common;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortarex.memo.R;

public class Style {
	public static final String TAG = "Style";
	
	
	/**
	 * Preference keys: PREFS_NAME_TBC holds a TBC_* index and PREFS_NAME_STYLE holds a STYLE_*
	 * value.
	 */
	public static final String PREFS_NAME_TBC="Style.PREFS_NAME_TBC";
	public static final String PREFS_NAME_STYLE="Style.PREFS_NAME_STYLE";
	public static final String PREFS_NAME_TASK_TEXT_SIZE="Style.PREFS_NAME_TASK_TEXT_SIZE";
	/**
	 * Values stored under PREFS_NAME_STYLE; any value other than STYLE_FLAT takes the traditional
	 * branches below.
	 */
	public static final int STYLE_TRADITIONAL = 1;
	public static final int STYLE_FLAT = 2;
	public static final int STYLE_DEFALUT = STYLE_TRADITIONAL;
	

	
	/**
	 * Opaque ARGB bar colors; the leading ff is full alpha.
	 */
	public static final int COLOR_BLUE_TITLE = 0xff33b5e5;
	public static final int COLOR_WHITE_TITLE = 0xfff8f8f8;
	public static final int COLOR_PINK_TITLE = 0xfff7cce0;
	public static final int COLOR_GREEN_TITLE = 0xff96aa39;
	public static final int COLOR_PURPLE_TITLE = 0xff843ee3;
	public static final int COLOR_RED_TITLE = 0xffa20909;
	public static final int COLOR_BLACK_TITLE = 0xff515354;
	public static final int COLOR_ORANGE_TITLE = 0xffff7522;
	public static final int COLOR_LEMON_TITLE = 0xfff3f5b2;
	public static final int COLOR_APPLE_TITLE = 0xffcee9c0;
	
	/**
	 * Indices stored under PREFS_NAME_TBC; each index is also the position of its COLOR_* entry in
	 * the arrays built by getTBC, and TBC_MAX is the highest valid one.
	 */
	public static final int TBC_BLUE = 0;
	public static final int TBC_WHITE = 1;
	public static final int TBC_PINK = 2;
	public static final int TBC_GREEN = 3;
	public static final int TBC_PURPLE = 4;
	public static final int TBC_RED = 5;
	public static final int TBC_BLACK = 6;
	public static final int TBC_ORANGE = 7;
	public static final int TBC_LEMON = 8;
	public static final int TBC_APPLE = 9;
	public static final int TBC_DEFAULT = TBC_GREEN;
	public static final int TBC_MAX = TBC_APPLE;

	
	
	
	/**
	 * Sets the title to white text, and to a light gray hint when updateHintTextColor is true,
	 * then paints the bar by index. The white, pink, lemon and apple cases then override the text
	 * with a darker color. Example: index 1 gives background 0xfff8f8f8, black text and a
	 * 0xff888888 hint. title may be null, but titleBar must not be.
	 */
	public void updateTbc(LinearLayout titleBar, TextView title, SharedPreferences preferences,boolean updateHintTextColor){
		
    	//title bar color
		int tbc = preferences.getInt(PREFS_NAME_TBC, TBC_DEFAULT);
		// Defaults are set first so that the dark-bar cases need no text handling of their own.
		if (title != null){
	    	//default title text color
			title.setTextColor(0xffffffff);
			if (updateHintTextColor)
				title.setHintTextColor(0xffcccccc);
		}


    	if (tbc == TBC_BLUE){
    		titleBar.setBackgroundColor(COLOR_BLUE_TITLE);
    	}else if (tbc == TBC_WHITE){
    		titleBar.setBackgroundColor(COLOR_WHITE_TITLE);
			if (title != null){
				title.setTextColor(0xff000000);
				if (updateHintTextColor)
					title.setHintTextColor(0xff888888);
			}
    	}else if (tbc == TBC_PINK){
    		titleBar.setBackgroundColor(COLOR_PINK_TITLE);
			if (title != null){
				title.setTextColor(0xff444444);
				if (updateHintTextColor)
					title.setHintTextColor(0xff888888);
			}
    	}else if (tbc == TBC_GREEN){
    		titleBar.setBackgroundColor(COLOR_GREEN_TITLE);
    	}else if (tbc == TBC_RED){
    		titleBar.setBackgroundColor(COLOR_RED_TITLE);
    	}else if (tbc == TBC_PURPLE){
    		titleBar.setBackgroundColor(COLOR_PURPLE_TITLE);
    	}else if (tbc == TBC_BLACK){
    		titleBar.setBackgroundColor(COLOR_BLACK_TITLE);
    	}else if (tbc == TBC_ORANGE){
    		titleBar.setBackgroundColor(COLOR_ORANGE_TITLE);
    	}else if (tbc == TBC_LEMON){
    		titleBar.setBackgroundColor(COLOR_LEMON_TITLE);
			if (title != null){
				title.setTextColor(0xff000000);
				if (updateHintTextColor)
					title.setHintTextColor(0xff888888);
			}
    	}else if (tbc == TBC_APPLE){
    		titleBar.setBackgroundColor(COLOR_APPLE_TITLE);
			if (title != null){
				title.setTextColor(0xff000000);
				if (updateHintTextColor)
					title.setHintTextColor(0xff888888);
			}
    	}else {
    		// For an unknown index the bar background is left unchanged, while the title keeps the
    		// white defaults set above.
    		Log.e(TAG,"Error unknown TBC");
    	}
	}
	
	
	/**
	 * Group text size and color choices, stored under the two keys below.
	 */
	public final static int GTS_NORMAL = 1;
	public final static int GTS_BIG = 2;
	public final static int GTC_AUTO = 1;
	public final static int GTC_BLACK = 2;
	public final static int GTC_BLUE = 3;
	public final static String PREFS_NAME_GROUP_TEXT_SIZE="Style.PREFS_NAME_GROUP_TEXT_SIZE";
	public final static String PREFS_NAME_GROUP_TEXT_COLOR="Style.PREFS_NAME_GROUP_TEXT_COLOR";
	
	/**
	 * Task and group text size choices, each paired with a fixed numeric size for normal and big.
	 */
	public final static int TTS_NORMAL = 1;
	public final static int TTS_BIG = 2;
	public final static int TTS_NORMAL_IN_PS = 18;
	public final static int TTS_BIG_IN_PS = 23;
	public final static int GTS_NORMAL_IN_PS = 20;
	public final static int GTS_BIG_IN_PS = 27;
	

	/**
	 * Linear search over two parallel arrays: ids[i] pairs with tbcs[i], so a new color must be
	 * added at the same position in both. Example: a stored 3 matches at i=3 and returns
	 * 0xff96aa39, while a stored 42 matches nothing and returns COLOR_BLACK_TITLE.
	 */
	public int getTBC(SharedPreferences preferences){
		// get user defined tbc
		int tbc = preferences.getInt(PREFS_NAME_TBC, TBC_DEFAULT);
		//title bar color, black when the tbc is unknown
		int r = COLOR_BLACK_TITLE;
		int[] ids = {TBC_BLUE,TBC_WHITE,TBC_PINK,TBC_GREEN,TBC_PURPLE,TBC_RED,TBC_BLACK,TBC_ORANGE,TBC_LEMON,TBC_APPLE};
		int[] tbcs = {	COLOR_BLUE_TITLE,
						COLOR_WHITE_TITLE,
						COLOR_PINK_TITLE,
						COLOR_GREEN_TITLE,
						COLOR_PURPLE_TITLE,
						COLOR_RED_TITLE,
						COLOR_BLACK_TITLE,
						COLOR_ORANGE_TITLE,
						COLOR_LEMON_TITLE,
						COLOR_APPLE_TITLE};
		for (int i=0; i<ids.length;i++){
			if (tbc == ids[i]) {
				r= tbcs[i];
				break;
			}
		}
		return r;
	}

	
	
	
    /**
     * The stored style is read but its value is dropped, so the flat branch runs. The button and
     * sub-layout backgrounds are set before updateTbc, which changes only titleBar and title, so
     * those drawables survive.
     */
    public void updateStyleUIForMainActivity(LinearLayout titleBar, RelativeLayout titleSubLayout,TextView title,
    		ImageView ivAdd, ImageView ivDone,SharedPreferences mPreferences){
 	    //set style
	    mPreferences.getInt(PREFS_NAME_STYLE, STYLE_DEFALUT);
	    // the main screen always uses the flat style
	    int style = STYLE_FLAT;
	    if (style == STYLE_FLAT){
	    	ivAdd.setBackgroundResource(R.drawable.btn_add2);
	    	ivDone.setBackgroundResource(R.drawable.btn_done2);
	    	titleSubLayout.setBackgroundResource(R.drawable.title_bar_bg2);
			
			//update default images, and color according to tbc
			int tbc = mPreferences.getInt(PREFS_NAME_TBC, TBC_DEFAULT);

			// Only a white bar sets the foreground images; other colors keep whatever images the
			// layout already gives the buttons.
			if (tbc == TBC_WHITE){
				ivAdd.setImageResource(R.drawable.ic_add2);
				ivDone.setImageResource(R.drawable.ic_edit_done2);
			}
			updateTbc(titleBar,title,mPreferences,true);
	    } else {
	    	//traditional
	    	title.setTextColor(0xff000000);
	    	title.setHintTextColor(0xff888888);

	    	ivAdd.setBackgroundResource(R.drawable.btn_add);
	    	ivDone.setBackgroundResource(R.drawable.btn_done);
	    	titleSubLayout.setBackgroundResource(R.drawable.title_bar_bg);
	    }
    }
    

    /**
     * In flat mode the editor background is cleared and the add icon is set, then swapped for its
     * white-bar variant when needed. In traditional mode the editor gets its own input-box
     * drawable.
     */
    public void updateStyleUIForEditorActivity(LinearLayout titleBar, RelativeLayout titleSubLayout,LinearLayout editor,TextView title,
    		ImageView ivAdd,SharedPreferences mPreferences){

    	//set style
	    int style = mPreferences.getInt(PREFS_NAME_STYLE, STYLE_DEFALUT);
	    if (style == STYLE_FLAT){
	    	ivAdd.setImageResource(R.drawable.ic_add2);
		    int tbc = mPreferences.getInt(PREFS_NAME_TBC, TBC_DEFAULT);
		    
			// A fully transparent background, alpha 0.
			editor.setBackgroundColor(0x00000000);			
	    	titleSubLayout.setBackgroundResource(R.drawable.title_bar_bg2);

			//update default images and color according to tbc
			if (tbc == TBC_WHITE){
				ivAdd.setImageResource(R.drawable.ic_add2_for_tbc_white);
			}
			updateTbc(titleBar,title,mPreferences,true);
	    }else{
	    	title.setTextColor(0xff000000);
	    	title.setHintTextColor(0xff888888);

	    	//traditional
	    	editor.setBackgroundResource(R.drawable.inputbox_editor_bg);

	    	ivAdd.setBackgroundResource(R.drawable.btn_add);
	    	titleSubLayout.setBackgroundResource(R.drawable.title_bar_bg);
	    }
    }
    
    
    /**
     * The default flat icons are set first and then replaced for a white bar, so the replacement
     * must come after them. Traditional mode sets backgrounds rather than images.
     */
    public void updateStyleUIForPasswordActivity(LinearLayout titleBar, RelativeLayout titleSubLayout,TextView title,
    		ImageView ivDone, ImageView ivCancel,SharedPreferences mPreferences){

    	//set style
	    int style = mPreferences.getInt(PREFS_NAME_STYLE, STYLE_DEFALUT);
	    if (style == STYLE_FLAT){
	    	ivCancel.setImageResource(R.drawable.ic_cancel2);
	    	ivDone.setImageResource(R.drawable.ic_edit_done2);
	    	int tbc = mPreferences.getInt(PREFS_NAME_TBC, TBC_DEFAULT);
			if (tbc == TBC_WHITE){
				ivCancel.setImageResource(R.drawable.ic_cancel2_for_tbc_white);
				ivDone.setImageResource(R.drawable.ic_edit_done2_for_tbc_white);
			}
			updateTbc(titleBar,title,mPreferences,true);
	    } else {
	    	//traditional
	    	title.setTextColor(0xff000000);
	    	title.setHintTextColor(0xff888888);
	    	
			ivCancel.setBackgroundResource(R.drawable.btn_cancel);
			ivDone.setBackgroundResource(R.drawable.btn_done);
	    	titleSubLayout.setBackgroundResource(R.drawable.title_bar_bg);
	    }
    }
    
    
    /**
     * Generic screen with a single back button. It passes false so the hint color is never
     * changed, and its flat branch leaves titleSubLayout's background untouched.
     */
    public void updateStyleUI(LinearLayout titleBar, RelativeLayout titleSubLayout,TextView title,ImageView ivBack,SharedPreferences mPreferences){

	    int style = mPreferences.getInt(PREFS_NAME_STYLE, STYLE_DEFALUT);
	    if (style == STYLE_FLAT){
	    	ivBack.setImageResource(R.drawable.ic_save_and_back2);
			int tbc = mPreferences.getInt(PREFS_NAME_TBC, TBC_DEFAULT);
			if (tbc == TBC_WHITE){
				ivBack.setImageResource(R.drawable.ic_save_and_back2_for_tbc_white);
			}
			updateTbc(titleBar,title,mPreferences,false);

	    } else {
	    	// The traditional branch sets only the text color, not the hint.
	    	title.setTextColor(0xff000000);
	    	ivBack.setBackgroundResource(R.drawable.btn_back);
	    	titleSubLayout.setBackgroundResource(R.drawable.title_bar_bg);

	    }
    }

    
    /**
     * Unlike the other flat branches, the done button here is styled through its background rather
     * than its image.
     */
    public void updateStyleUI_one_done_menu(LinearLayout titleBar, RelativeLayout titleSubLayout,TextView title, ImageView ivDone, SharedPreferences mPreferences){

	    int style = mPreferences.getInt(PREFS_NAME_STYLE, STYLE_DEFALUT);
	    if (style == STYLE_FLAT){
	    	ivDone.setBackgroundResource(R.drawable.btn_done2);
			int tbc = mPreferences.getInt(PREFS_NAME_TBC, TBC_DEFAULT);
			if (tbc == TBC_WHITE){
				ivDone.setBackgroundResource(R.drawable.btn_done2_for_tbc_white);
			}
	    	titleSubLayout.setBackgroundResource(R.drawable.title_bar_bg2);
			updateTbc(titleBar,title,mPreferences,false);
	    }else {
	    	title.setTextColor(0xff000000);
	    	ivDone.setBackgroundResource(R.drawable.btn_done);
	    	titleSubLayout.setBackgroundResource(R.drawable.title_bar_bg);
	    }
    }




}
