/*
 * Runs the memo app's settings screen: onCreate reads the saved options from the private
 * "MemoActivity" SharedPreferences, binds each checkbox, radio button and text row, and installs
 * listeners that write every change straight back with commit. Theme, password and status-icon
 * changes also update the screen itself: the theme radio group re-runs updateUI to recolour views,
 * onResume re-reads the password flag and disables the password box when no password is stored,
 * and the status-icon dialog rewrites its label. Several listeners then broadcast a widget
 * text-change action so widgets redraw from the new values. The remaining rows start other
 * activities, a mail client, a share chooser or the market.
 */
package com.tortarex.memo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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

import com.tortarex.memo.common.Style;
import com.tortarex.memo.theme.MemoTheme;
import com.tortarex.memo.theme.MemoThemeHelper;

public class MemoSettingsActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "MemoSettingsActivity";
    /**
     * Theme codes stored as int under "prefs_name_theme"; the radio listener writes one of these
     * three, and onCreate treats any other stored value as "no radio button checked".
     */
    public static final int THEME_BLUE = 100;
    public static final int THEME_WHITE = 200;
    public static final int THEME_PINK = 300;
    /**
     * Extra set to true by showHelpDialog so the help activity can tell it was opened from this
     * screen.
     */
    public static final String BUNDLE_KEY_START_FROM_SETTINGS = "settings.BUNDLE_KEY_START_FROM_SETTINGS";

    /**
     * Cached copy of the password-required flag; read in both onCreate and onResume because
     * another screen may change it while this one is paused.
     */
    private boolean mPasswordOn;
    private ImageView mBtnBack;
    private CheckBox mCb_password_on;
    private CheckBox mCb_show_index;
    private CheckBox mCb_show_alarm_time;
    private CheckBox mCb_show_category_bar;
    private CheckBox mCb_expand_all_groups_at_start;
    private CheckBox mCb_show_image_in_thumbnails;
    private LinearLayout mEditor_layout_for_theme;
    private RadioButton mRdbtn_white, mRdbtn_blue, mRdbtn_pink;
    private RadioGroup mRadioThemeGroup;
    /**
     * Initial checkbox states read once in onCreate; they are not kept in sync afterwards, since
     * the listeners write preferences directly.
     */
    private boolean mShowIndex, mShowAlarmTime, mShowCategoryBar, mExpandAllGroupsAtStart, mShowImageInThumbnail;
    private MemoThemeHelper mThemeHelper;
    private SharedPreferences mPreferences;
    /**
     * Current theme code; set from preferences in onCreate, then overwritten by updateUI from the
     * theme helper and by the radio listener.
     */
    private int mTheme = 0;
    /**
     * Status-icon code: 2 and 1 pick the two icon labels, and any other value is shown as hidden
     * (the dialog writes 3 for that case).
     */
    private int mStatusIconStyle = 2;
    /**
     * Only the dialog most recently built by showSelectStatusIconDialog; its row listeners dismiss
     * it through this field.
     */
    private Dialog mSISSelectorDialog;

    private TextView mTvOthersTitle, mAdvancedSettingTitle, mAdvancedSettingBody, mTvFeedBack, mTvHelpMore, mDataBackupTitle, mDataBackupBody, mPasswordBody,
            mTvStatusIconStyle, mTvConfigDisplay, mTvRate, mTvShare, mTvSetThemeTitle, mTvGetAdsFreeEdition, mTvAdsFreeHint, mTvAdsFreeDaysHint;
    private LinearLayout mLayoutGetAdsFree;

    /**
     * Reapplies the current theme to the title bars, the theme container background and the text
     * colour of every labelled view; called from onResume and after each theme radio change.
     */
    void updateUI() {
        Style style = new Style();
        style.updateStyleUI((LinearLayout) findViewById(R.id.layout_title_bar),
                (RelativeLayout) findViewById(R.id.layout_sub_title_bar),
                (TextView) findViewById(R.id.tv_title),
                (ImageView) findViewById(R.id.btn_back), mPreferences);

        // Colours come from the helper's theme object, and mTheme is refreshed from the helper
        // here so that onResume's password-box colouring uses the same theme.
        MemoTheme memoTheme = mThemeHelper.getTheme();
        mTheme = mThemeHelper.getThemeIndex();
        int textColor = memoTheme.mTextColor;

        // A theme supplies either a drawable or a plain colour for the background, never both; the
        // flag decides which setter is used.
        if (memoTheme.mUseDrawableResource) {
            mEditor_layout_for_theme.setBackgroundResource(memoTheme.mBgDrawableResource);
        } else {
            mEditor_layout_for_theme.setBackgroundColor(memoTheme.mBgColor);
        }

        mCb_show_index.setTextColor(textColor);
        mCb_show_index.invalidate();
        mCb_expand_all_groups_at_start.setTextColor(textColor);
        mCb_show_image_in_thumbnails.setTextColor(textColor);
        mCb_show_alarm_time.setTextColor(textColor);
        mCb_show_category_bar.setTextColor(textColor);
        mTvSetThemeTitle.setTextColor(textColor);
        mRdbtn_blue.setTextColor(textColor);
        mRdbtn_white.setTextColor(textColor);
        mRdbtn_pink.setTextColor(textColor);
        mTvStatusIconStyle.setTextColor(textColor);
        mTvConfigDisplay.setTextColor(textColor);
        mDataBackupTitle.setTextColor(textColor);
        mDataBackupBody.setTextColor(textColor);
        mTvHelpMore.setTextColor(textColor);
        mTvFeedBack.setTextColor(textColor);
        mAdvancedSettingTitle.setTextColor(textColor);
        mAdvancedSettingBody.setTextColor(textColor);
        mTvOthersTitle.setTextColor(textColor);
        mTvShare.setTextColor(textColor);
        mTvRate.setTextColor(textColor);
        mTvGetAdsFreeEdition.setTextColor(textColor);
        mTvAdsFreeDaysHint.setTextColor(textColor);
        mTvAdsFreeHint.setTextColor(textColor);
        mPasswordBody.setTextColor(textColor);
        // The password box is coloured here too, but onResume overrides this colour right after
        // calling updateUI.
        mCb_password_on.setTextColor(textColor);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Re-read on every resume so a change made on the password settings screen shows up when
        // the user comes back.
        mPasswordOn = mPreferences.getBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false);
        // The listener is already attached at this point, so if the stored value differs from the
        // box, the listener runs and writes the value back and broadcasts.
        mCb_password_on.setChecked(mPasswordOn);

        // Must run before the block below; otherwise updateUI would reset the password box's text
        // colour and undo the grey or themed colour chosen there.
        updateUI();

        final String pass = mPreferences.getString("MmemoActivity.PREFS_NAME_PASSWORD", "");
        // With no stored password the option cannot be used: the box is forced off, which through
        // its listener stores false, then disabled and greyed. With a password, the text is white
        // on the blue theme and black on every other theme.
        if (pass.equals("")) {
            mCb_password_on.setChecked(false);
            mCb_password_on.setEnabled(false);
            mCb_password_on.setTextColor(Color.GRAY);
        } else {
            mCb_password_on.setEnabled(true);
            if (mTheme == THEME_BLUE) {
                mCb_password_on.setTextColor(Color.WHITE);
            } else {
                mCb_password_on.setTextColor(Color.BLACK);
            }
        }
    } // End of onResume

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_settings_displayer);

        // Every setting on this screen lives in this one private preferences file, shared with the
        // theme helper created below.
        mPreferences = getSharedPreferences("MemoActivity", Activity.MODE_PRIVATE);
        mShowIndex = mPreferences.getBoolean("prefs_name_show_index", false);
        mShowAlarmTime = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME", false);
        mShowCategoryBar = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", false);
        // Unlike the other flags, expanding all groups defaults to true when nothing is stored
        // yet.
        mExpandAllGroupsAtStart = mPreferences.getBoolean("prefs_name_expand_all_groups_at_start", true);
        mShowImageInThumbnail = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL", false);
        mTheme = mPreferences.getInt("prefs_name_theme", THEME_BLUE);
        mStatusIconStyle = mPreferences.getInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
        mEditor_layout_for_theme = (LinearLayout) findViewById(R.id.layout_for_theme);
        mThemeHelper = new MemoThemeHelper(mPreferences);

        mPasswordOn = mPreferences.getBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", false);

        mCb_password_on = (CheckBox) findViewById(R.id.cb_password_on);
        // The state is set before the listener is attached, so this first setChecked does not
        // write preferences or broadcast.
        mCb_password_on.setChecked(mPasswordOn);
        mCb_password_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String pass = mPreferences.getString("MmemoActivity.PREFS_NAME_PASSWORD", "");
                // Turning the option on without a stored password is refused: a toast is shown and
                // the box is unchecked, which re-enters this listener with isChecked false and
                // stores false.
                if (isChecked && pass.equals("")) {
                    Toast.makeText(MemoSettingsActivity.this, R.string.str_as_password_not_set_error, Toast.LENGTH_SHORT).show();
                    mCb_password_on.setChecked(false);
                } else {
                    SharedPreferences.Editor editor = mPreferences.edit();
                    // commit writes synchronously, so the value is already stored when the
                    // broadcast below reaches the widgets.
                    editor.putBoolean("MmemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD", isChecked);
                    editor.commit();
                }

                /* Refresh the widgets. */
                Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
                sendBroadcast(it);
            }
        });

        mCb_show_index = (CheckBox) findViewById(R.id.cb_show_index);
        mCb_show_index.setChecked(mShowIndex);
        mCb_show_index.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("prefs_name_show_index", isChecked);
                editor.commit();

                /* Refresh the widgets. */
                Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
                sendBroadcast(it);
            }
        });

        mCb_show_category_bar = (CheckBox) findViewById(R.id.cb_show_category_bar);
        mCb_show_category_bar.setChecked(mShowCategoryBar);
        // Category bar, group expansion and thumbnail image only persist their flag; unlike the
        // other boxes they send no widget broadcast.
        mCb_show_category_bar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", isChecked);
                editor.commit();
            }
        });

        mCb_show_alarm_time = (CheckBox) findViewById(R.id.cb_show_alarm_time);
        mCb_show_alarm_time.setChecked(mShowAlarmTime);
        mCb_show_alarm_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("Cst.PREFS_NAME_SHOW_ALARM_TIME", isChecked);
                editor.commit();

                /* Refresh the widgets. */
                Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
                sendBroadcast(it);
            }
        });

        mCb_expand_all_groups_at_start = (CheckBox) findViewById(R.id.cb_str_expand_all_group_when_application_start);
        mCb_expand_all_groups_at_start.setChecked(mExpandAllGroupsAtStart);
        mCb_expand_all_groups_at_start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("prefs_name_expand_all_groups_at_start", isChecked);
                editor.commit();
            }
        });

        mCb_show_image_in_thumbnails = (CheckBox) findViewById(R.id.cb_show_image_in_thumbnails);
        mCb_show_image_in_thumbnails.setChecked(mShowImageInThumbnail);
        mCb_show_image_in_thumbnails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("Cst.PREFS_NAME_SHOW_IMAGE_IN_THUMBNAIL", isChecked);
                editor.commit();
            }
        });

        mTvSetThemeTitle = (TextView) findViewById(R.id.tv_theme_title);
        mRadioThemeGroup = (RadioGroup) findViewById(R.id.rg_set_theme);
        mRdbtn_blue = (RadioButton) findViewById(R.id.radio_blue);
        mRdbtn_white = (RadioButton) findViewById(R.id.radio_white);
        mRdbtn_pink = (RadioButton) findViewById(R.id.radio_pink);
        // The radio state is set before the group listener is attached at the end of this block,
        // so restoring the saved theme does not re-save it or call updateUI. If the stored code
        // matches none of the three constants, no button is checked.
        if (mTheme == THEME_BLUE) {
            Log.d(TAG, "blue");
            mRdbtn_blue.setChecked(true);
            mRdbtn_white.setChecked(false);
            mRdbtn_pink.setChecked(false);
        } else if (mTheme == THEME_WHITE) {
            Log.d(TAG, "white");
            mRdbtn_blue.setChecked(false);
            mRdbtn_white.setChecked(true);
            mRdbtn_pink.setChecked(false);
        } else if (mTheme == THEME_PINK) {
            Log.d(TAG, "pink");
            mRdbtn_blue.setChecked(false);
            mRdbtn_white.setChecked(false);
            mRdbtn_pink.setChecked(true);
        }
        mRadioThemeGroup.setOnCheckedChangeListener(this);

        mTvFeedBack = (TextView) findViewById(R.id.tv_feedback);
        mTvFeedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws when no app handles mailto intents; the catch turns that
                // into a toast instead of a crash.
                try {
                    final Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                    mailIntent.setData(Uri.parse("mailto:feedback@memo-app.example"));
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_app_name) + " " + getString(R.string.str_feedback_title));
                    startActivity(mailIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MemoSettingsActivity.this, R.string.str_feedback_error_no_mail, Toast.LENGTH_LONG).show();
                }
            }
        });

        mTvHelpMore = (TextView) findViewById(R.id.tv_help_more);
        mTvHelpMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });

        mDataBackupTitle = (TextView) findViewById(R.id.tv_backup_title);
        mDataBackupBody = (TextView) findViewById(R.id.tv_backup_body);
        mDataBackupBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MemoSettingsActivity.this, MemoDataBackupUI.class);
                startActivity(it);
            }
        });

        mTvConfigDisplay = (TextView) findViewById(R.id.tv_config_display);
        mTvConfigDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MemoSettingsActivity.this, MemoSettingsDisplay.class);
                startActivity(it);
            }
        });

        /* Set status icon. */
        mTvStatusIconStyle = (TextView) findViewById(R.id.tv_status_icon_style);
        // Maps the stored code to a label: 2 and 1 to their icon labels, anything else (including
        // the 3 written by the dialog) to "hidden".
        if (mStatusIconStyle == 2) {
            mTvStatusIconStyle.setText(R.string.str_as_status_icon_crystal);
        } else if (mStatusIconStyle == 1) {
            mTvStatusIconStyle.setText(R.string.str_as_status_icon_brief);
        } else {
            mTvStatusIconStyle.setText(R.string.str_hide_status_icon);
        }

        mTvStatusIconStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectStatusIconDialog();
            }
        });

        mBtnBack = (ImageView) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                /* Will call onPause. */
                finish();
            }
        });

        mAdvancedSettingTitle = (TextView) findViewById(R.id.tv_as_title);
        mAdvancedSettingBody = (TextView) findViewById(R.id.tv_as_body);
        mAdvancedSettingBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MemoSettingsActivity.this, MemoSettingsAdvancedActivity.class);
                startActivity(it);
            }
        });

        mTvOthersTitle = (TextView) findViewById(R.id.tv_others_title);
        mTvShare = (TextView) findViewById(R.id.tv_share_app);
        mTvRate = (TextView) findViewById(R.id.tv_rate_app);
        mTvGetAdsFreeEdition = (TextView) findViewById(R.id.tv_get_ads_free);
        mLayoutGetAdsFree = (LinearLayout) findViewById(R.id.layout_get_ads_free);
        mTvAdsFreeHint = (TextView) findViewById(R.id.tv_ads_free_hint);
        mTvAdsFreeDaysHint = (TextView) findViewById(R.id.tv_ads_free_remain_day);

        // Remaining ad-free days are computed only when ads are switched off and an install time
        // is stored; in every other case the count stays 0 and the hint is hidden.
        final boolean isShowAds = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_ADS", true);
        long adsFreeRemainDays = 0;

        if (!isShowAds) {
            final long installTime = mPreferences.getLong("Cst.PREFS_NAME_INSTALL_TIME", 0);
            if (installTime != 0) {
                final long currTime = System.currentTimeMillis();
                // Counts as expired when now is past the install time plus the free duration, or
                // when now is before the install time (for example after the device clock was set
                // back).
                if (currTime > installTime + Cst.FREE_DURATION || currTime < installTime) {
                    /* Ads free time expired. */
                    Log.d(TAG, "Ads free time expired or wired installTime.");
                } else {
                    // Remaining millis are divided by MemoCalendarHelper.mDayInMillis, truncated,
                    // then 1 is added, so a partial unit counts as a full day. For example, a
                    // remainder of 2.5 units gives 2 + 1 = 3, and a remainder of exactly 0 still
                    // gives 1; so 0 here always means no ad-free time.
                    adsFreeRemainDays = ((Cst.FREE_DURATION - (currTime - installTime)) / MemoCalendarHelper.mDayInMillis) + 1;
                    Log.d(TAG, "Still [" + adsFreeRemainDays + "] days ads free.");
                }
            }
        }

        // The text is built even when the count is 0, but in that case the view is hidden right
        // below.
        mTvAdsFreeDaysHint.setText(getString(R.string.str_ads_free_hint_prefix) + adsFreeRemainDays + getString(R.string.str_ads_free_hint_suffix));

        if (adsFreeRemainDays == 0) {
            mTvAdsFreeDaysHint.setVisibility(View.GONE);
        }

        mTvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = getString(R.string.str_share_app_text);
                Intent it = new Intent(Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_TEXT, content);
                it.setType("text/plain");
                startActivity(it);
            }
        });

        mTvRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Without an app that handles market links, startActivity throws and the catch
                // shows a toast instead.
                intent.setData(Uri.parse("market://details?id=com.tortarex.memo"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MemoSettingsActivity.this, R.string.str_error_no_proper_market, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mLayoutGetAdsFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Same market-link handling as the rate row, but it points to a different package
                // id.
                intent.setData(Uri.parse("market://details?id=com.tortarex.memopro"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MemoSettingsActivity.this, R.string.str_error_no_proper_market, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mPasswordBody = (TextView) findViewById(R.id.tv_password_body);
        mPasswordBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MemoSettingsActivity.this, MemoPasswordSettings.class);
                startActivity(it);
            }
        });

        // These views are hidden after their listeners and text are set up, so the options stay
        // wired but cannot be seen or tapped here. The ads-free hint is hidden whatever day count
        // was computed above.
        mLayoutGetAdsFree.setVisibility(View.GONE);
        mTvAdsFreeDaysHint.setVisibility(View.GONE);

        mCb_show_index.setVisibility(View.GONE);
        mCb_show_image_in_thumbnails.setVisibility(View.GONE);
        mCb_show_alarm_time.setVisibility(View.GONE);

        mRdbtn_blue.setVisibility(View.GONE);
        mRdbtn_white.setVisibility(View.GONE);
        mRdbtn_pink.setVisibility(View.GONE);

        mTvStatusIconStyle.setVisibility(View.GONE);
    } // End of onCreate

    /**
     * Builds a new dialog on every call from the inflated layout with three rows; each row stores
     * its status-icon code, updates the label on this screen and broadcasts to the widgets.
     */
    private void showSelectStatusIconDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_status_icon_style, null);

        LinearLayout ll_set_crystal = (LinearLayout) view.findViewById(R.id.layout_crystal);
        LinearLayout ll_set_brief = (LinearLayout) view.findViewById(R.id.layout_brief);
        LinearLayout ll_set_hide = (LinearLayout) view.findViewById(R.id.layout_hide);

        ll_set_crystal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog field is read only when a row is clicked, which can only happen after
                // it has been assigned and shown below.
                mSISSelectorDialog.dismiss();
                SharedPreferences.Editor editor = mPreferences.edit();
                // Code 2 matches the label chosen for 2 in onCreate, so the screen and the stored
                // value agree.
                editor.putInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 2);
                editor.commit();
                mTvStatusIconStyle.setText(R.string.str_as_status_icon_crystal);

                /* Refresh the widgets. */
                Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
                sendBroadcast(it);
            }
        });

        ll_set_brief.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSISSelectorDialog.dismiss();
                SharedPreferences.Editor editor = mPreferences.edit();
                // Code 1 matches onCreate's mapping for the second label.
                editor.putInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 1);
                editor.commit();
                mTvStatusIconStyle.setText(R.string.str_as_status_icon_brief);

                /* Refresh the widgets. */
                Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
                sendBroadcast(it);
            }
        });

        ll_set_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSISSelectorDialog.dismiss();
                SharedPreferences.Editor editor = mPreferences.edit();
                // Code 3 is stored for hide; onCreate shows the hidden label for any code other
                // than 1 or 2.
                editor.putInt("Cst.PREFS_NAME_STATUS_ICON_STYLE", 3);
                editor.commit();
                mTvStatusIconStyle.setText(R.string.str_hide_status_icon);

                /* Refresh the widgets. */
                Intent it = new Intent("com.tortarex.memo.widget.WidgetCommon.text_change");
                sendBroadcast(it);
            }
        });

        mSISSelectorDialog = new Dialog(this, R.style.CustomDialog);
        mSISSelectorDialog.setContentView(view);
        // Tapping outside closes the dialog without saving a choice, which leaves the stored style
        // and label as they were.
        mSISSelectorDialog.setCanceledOnTouchOutside(true);
        mSISSelectorDialog.show();
    }

    /**
     * Opens the help activity rather than a dialog, with an extra marking that it was started from
     * settings.
     */
    private void showHelpDialog() {
        Intent it = new Intent(MemoSettingsActivity.this, MemoHelpActivity.class);
        Bundle bd = new Bundle();
        bd.putBoolean(BUNDLE_KEY_START_FROM_SETTINGS, true);
        it.putExtras(bd);
        startActivity(it);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d(TAG, "onCheckedChanged");

        if (checkedId == mRdbtn_blue.getId()) {
            Log.d(TAG, "mRdbtn_blue");
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("prefs_name_theme", THEME_BLUE);
            // The new theme is committed before updateUI runs, so the helper, which shares this
            // preferences object, is asked for the theme only after the new code is stored.
            editor.commit();
            mTheme = THEME_BLUE;
            updateUI();
        } else if (checkedId == mRdbtn_white.getId()) {
            Log.d(TAG, "mRdbtn_white");
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("prefs_name_theme", THEME_WHITE);
            editor.commit();
            mTheme = THEME_WHITE;
            updateUI();
        } else if (checkedId == mRdbtn_pink.getId()) {
            Log.d(TAG, "mRdbtn_pink");
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("prefs_name_theme", THEME_PINK);
            editor.commit();
            mTheme = THEME_PINK;
            updateUI();
        }
    }
}
