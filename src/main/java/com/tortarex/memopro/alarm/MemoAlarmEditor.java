/*
 * Lets the user switch a memo's alarm off, set it once for a chosen date and time, or repeat it at
 * a time of day on chosen weekdays, and also edits shared ringtone, vibrate and ring-duration
 * settings. onCreate loads the starting state from the launching intent, either from the database
 * by memo id or from extras passed by the editor. It seeds mCalendar and mAlarmMode, wires the
 * widgets and calls updateUI to show only the controls the mode needs. The toggle, radio group and
 * pickers then update mAlarmMode and mCalendar. The set button checks the result, then either
 * saves it to the database and schedules the alarm, or returns it to the caller as an activity
 * result.
 */
package com.tortarex.memopro.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tortarex.memo.R;
import com.tortarex.memopro.MemoCalendarHelper;
import com.tortarex.memopro.MemoDatabaseHelper;
import com.tortarex.memopro.TaskInfo;
import com.tortarex.memopro.common.Style;
import com.tortarex.memopro.theme.MemoTheme;
import com.tortarex.memopro.theme.MemoThemeHelper;

import java.util.Calendar;
import java.util.Date;

public class MemoAlarmEditor extends Activity implements RadioGroup.OnCheckedChangeListener {
    public static final String TAG = "MemoAlarmEditor";
    /**
     * Extra key for the memo's database id; when it is absent or -1 the editor works on extras
     * passed by the caller and returns its result instead of saving.
     */
    public static final String INTENT_DATA_ITEM_ID = "memo.alarm.MemoAlarmEditor.INTENT_DATA_ITEM_ID";
    /**
     * -1 means no stored memo, which selects the return-by-result path when the set button is
     * pressed.
     */
    private long mMemoId = -1;
    /**
     * Holds the date and time being edited; the picker listeners write into it and the set button
     * rebuilds it from the pickers before reading the time.
     */
    private Calendar mCalendar;
    private DatePicker mDp;
    private TimePicker mTp;
    private ImageView mBtnCancel;
    private ImageView mBtnSetAlarm;
    private ToggleButton mToggleButton;
    private RadioGroup mRadioGroupAlarmMode;
    private RadioButton mRdbtnAlarmOneTime;
    private RadioButton mRdbtnAlarmRepeat;

    private TextView mTvRingDuration, mTvSelectedRingDuration;
    private RelativeLayout mLayoutSelectRingtone, mLayoutSetRingDuration, mLayoutSetVibrate;
    private LinearLayout mLayoutForWeek;
    private CheckBox mCbMon, mCbTue, mCbWed, mCbThu, mCbFri, mCbSat, mCbSun;
    private TextView mTvMon, mTvTue, mTvWed, mTvThu, mTvFri, mTvSat, mTvSun;
    private TextView mTvVibrate, mTvVibrateOnOff;
    private TextView mTvSelectedRingtone, mTvSelectRingtone;
    /**
     * Created in onCreate and used only by the set button to schedule, repeat or cancel the alarm
     * for a stored memo.
     */
    private MemoAlarmManager mMemoAlarmManager = null;
    /**
     * Request code passed with the ringtone picker intent and matched again in onActivityResult.
     */
    public static final int RINGTONE_PICKED = 1;

    /**
     * Task loaded from the database or built from caller extras; it stays null when the intent has
     * no extras, and its alarmMode keeps the starting mode even after the user changes the mode.
     */
    TaskInfo mTask = null;
    /**
     * 0 is off, 1 is once and 2 is repeat; updateUI and the set button branch on these three
     * values.
     */
    int mAlarmMode = 0; //default value is off
    SharedPreferences mSharedPreferences;
    RingtoneHelper mRingtoneHelper;

    /**
     * Filled from a string resource near the end of onCreate and used as the fallback label
     * whenever no ringtone name can be shown.
     */
    public String DEFAULT_RINETONE_NAME;

    /**
     * Ticks the seven weekday boxes from the task's stored day value, or from the helper's default
     * value when there is no task.
     */
    void updateDayInWeekCheckBox() {
        // The day value is one int that MemoCalendarHelper.isAlarmDay tests once per Calendar
        // weekday constant.
        int dayInWeek = MemoCalendarHelper.ALARM_DAY_IN_WEEK_DEFAULT;
        if (null != mTask)
            dayInWeek = mTask.alarmDayInWeek;
        mCbMon.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.MONDAY, dayInWeek));
        mCbTue.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.TUESDAY, dayInWeek));
        mCbWed.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.WEDNESDAY, dayInWeek));
        mCbThu.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.THURSDAY, dayInWeek));
        mCbFri.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.FRIDAY, dayInWeek));
        mCbSat.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.SATURDAY, dayInWeek));
        mCbSun.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.SUNDAY, dayInWeek));
    }

    /**
     * Applies the title-bar style, then shows or hides controls so that they match mAlarmMode; it
     * is called again after every mode change.
     */
    void updateUI() {
        /* Set Style */
        Style style = new Style();
        style.updateStyleUIForPasswordActivity((LinearLayout) findViewById(R.id.layout_title_bar),
                (RelativeLayout) findViewById(R.id.layout_sub_title_bar),
                (TextView) findViewById(R.id.tv_title),
                (ImageView) findViewById(R.id.btn_set_alarm),
                (ImageView) findViewById(R.id.btn_cancel),
                mSharedPreferences);
        
        // Off hides every alarm control, including both pickers, so only the toggle is left to
        // turn the alarm back on.
        if (0 == mAlarmMode) {
            mToggleButton.setChecked(false);
            mAlarmMode = 0;
            mRadioGroupAlarmMode.setVisibility(View.INVISIBLE);
            mLayoutSelectRingtone.setVisibility(View.GONE);
            mLayoutSetRingDuration.setVisibility(View.GONE);
            mLayoutSetVibrate.setVisibility(View.GONE);
            mLayoutForWeek.setVisibility(View.GONE);
            mDp.setVisibility(View.GONE);
            mTp.setVisibility(View.GONE);
        } else {
            // Both on modes show the ringtone, duration, vibrate and time rows; the mode then
            // picks the date picker or the weekday row.
            mRadioGroupAlarmMode.setVisibility(View.VISIBLE);
            mLayoutSelectRingtone.setVisibility(View.VISIBLE);
            mLayoutSetRingDuration.setVisibility(View.VISIBLE);
            mLayoutSetVibrate.setVisibility(View.VISIBLE);
            mTp.setVisibility(View.VISIBLE);
            mToggleButton.setChecked(true);
            // Repeat needs only a time of day plus weekdays, so the date picker is hidden and the
            // weekday boxes are refreshed from the task.
            if (mAlarmMode == 2) {
                /* Repeat */
                mLayoutForWeek.setVisibility(View.VISIBLE);
                mDp.setVisibility(View.GONE);
                mTp.setVisibility(View.VISIBLE);
                mRdbtnAlarmRepeat.setChecked(true);
                updateDayInWeekCheckBox();
            } else if (mAlarmMode == 1) {
                /* Once */
                mLayoutForWeek.setVisibility(View.GONE);
                // Once needs a full date, so the date picker is shown and the weekday row is
                // hidden.
                mDp.setVisibility(View.VISIBLE);
                mRdbtnAlarmOneTime.setChecked(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.memo_alarm_editor);

        // The extras decide where the starting state comes from: a memo id loads the saved task,
        // while no id means the editor passed the current mode, time and days directly.
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            mMemoId = bd.getLong(INTENT_DATA_ITEM_ID, -1);
            if (mMemoId != -1) {
                MemoDatabaseHelper memoDatabaseHelper = MemoDatabaseHelper.getDatabaseHelper(this);
                if (null != memoDatabaseHelper) {
                    // The helper is closed right after reading; the set button opens a new one
                    // when it saves.
                    mTask = memoDatabaseHelper.getTaskInfo(mMemoId);
                    memoDatabaseHelper.close();
                }
            } else {
                // memoId -1 on this task, and mMemoId staying -1, make the set button return its
                // values with setResult instead of writing them to the database.
                mTask = new TaskInfo();
                mTask.memoId = -1;
                mTask.alarmMode = bd.getInt("com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_MODE", -1);
                mTask.expectedFinishTime = bd.getLong("com.tortarex.memopro.MemoEditor.EXPECTED_FINISH_TIME", -1);
                mTask.alarmDayInWeek = bd.getInt("com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK", -1);
            }
        }

        // The same preferences store holds the vibrate, 24-hour, ring-duration, ringtone and theme
        // settings read below.
        mSharedPreferences = getSharedPreferences("MemoActivity", MODE_PRIVATE);
        mRingtoneHelper = new RingtoneHelper(this);
        Log.d(TAG, "mMemoId: " + mMemoId);
        mCalendar = Calendar.getInstance();
        // Chooses the time shown at start: a repeat alarm keeps its stored time even if it is
        // past, because only its hour and minute matter; a one-time alarm keeps its time only if
        // it is still ahead of now; anything else starts at the current time.
        if (null != mTask) {
            if (mTask.alarmMode == 2
                    && mTask.expectedFinishTime > 0) {
                mCalendar.setTimeInMillis(mTask.expectedFinishTime);
            } else if (mTask.alarmMode == 1
                    && mTask.expectedFinishTime > System.currentTimeMillis()) {
                mCalendar.setTimeInMillis(mTask.expectedFinishTime);
            } else {
                mCalendar.setTimeInMillis(System.currentTimeMillis());
            }
        } else {
            mCalendar.setTimeInMillis(System.currentTimeMillis());
        }
        mMemoAlarmManager = new MemoAlarmManager(this);

        mDp = (DatePicker) findViewById(R.id.dp);
        mTp = (TimePicker) findViewById(R.id.tp);
        mBtnCancel = (ImageView) findViewById(R.id.btn_cancel);
        mBtnSetAlarm = (ImageView) findViewById(R.id.btn_set_alarm);

        mLayoutSelectRingtone = (RelativeLayout) findViewById(R.id.layout_select_ringtone);
        mTvSelectedRingtone = (TextView) findViewById(R.id.tv_selected_ringtone);
        mTvSelectRingtone = (TextView) findViewById(R.id.tv_select_ringtone);

        mTvRingDuration = (TextView) findViewById(R.id.tv_ring_duration);
        mTvSelectedRingDuration = (TextView) findViewById(R.id.tv_selected_ring_duration);

        mLayoutSetRingDuration = (RelativeLayout) findViewById(R.id.layout_set_ring_duration);

        mLayoutSetVibrate = (RelativeLayout) findViewById(R.id.layout_vibrate);
        mTvVibrate = (TextView) findViewById(R.id.tv_vibrate);
        mTvVibrateOnOff = (TextView) findViewById(R.id.tv_vibrate_value);
        // The vibrate label reflects the stored flag, which defaults to off.
        if (mSharedPreferences.getBoolean("Cst.PREFS_NAME_VIBRATE_WHEN_ALARM", false)) {
            mTvVibrateOnOff.setText(R.string.str_vibrate_on);
        } else {
            mTvVibrateOnOff.setText(R.string.str_vibrate_off);
        }

        mLayoutForWeek = (LinearLayout) findViewById(R.id.layout_for_week);
        mCbMon = (CheckBox) findViewById(R.id.cb_monday);
        mCbTue = (CheckBox) findViewById(R.id.cb_tuesday);
        mCbWed = (CheckBox) findViewById(R.id.cb_wednesday);
        mCbThu = (CheckBox) findViewById(R.id.cb_thurday);
        mCbFri = (CheckBox) findViewById(R.id.cb_friday);
        mCbSat = (CheckBox) findViewById(R.id.cb_saturday);
        mCbSun = (CheckBox) findViewById(R.id.cb_sunday);

        mTvMon = (TextView) findViewById(R.id.tv_monday);
        mTvTue = (TextView) findViewById(R.id.tv_tuesday);
        mTvWed = (TextView) findViewById(R.id.tv_wednesday);
        mTvThu = (TextView) findViewById(R.id.tv_thurday);
        mTvFri = (TextView) findViewById(R.id.tv_friday);
        mTvSat = (TextView) findViewById(R.id.tv_saturday);
        mTvSun = (TextView) findViewById(R.id.tv_sunday);

        mRadioGroupAlarmMode = (RadioGroup) findViewById(R.id.rg_alarm_mode);
        mRdbtnAlarmOneTime = (RadioButton) findViewById(R.id.rb_alarm_one_time);
        mRdbtnAlarmRepeat = (RadioButton) findViewById(R.id.rb_alarm_repeat);
        mToggleButton = (ToggleButton) findViewById(R.id.tb_alarm_toggle);

        // Off is the start mode unless a task was found, in which case its stored mode is used.
        mAlarmMode = 0; //default value is off
        if (mTask != null) {
            mAlarmMode = mTask.alarmMode;
        }

        // Called before the toggle listener is attached, so showing the first state does not run
        // the toggle's mode logic.
        updateUI();

        // Turning the toggle on restores repeat when the task was first a repeat alarm and
        // otherwise picks once; turning it off always sets mode 0.
        mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mAlarmMode = 1;
                    if (mTask != null && mTask.alarmMode == 2) {
                        mAlarmMode = 2;
                    }
                } else {
                    mAlarmMode = 0;
                }
                updateUI();
            }
        });

        mRadioGroupAlarmMode.setOnCheckedChangeListener(this);

        mLayoutSelectRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPickRingtone();
            }
        });

        // Each tap flips the stored vibrate flag and sets the label from the old value; for
        // example, a stored false is written as true and the label reads on.
        mLayoutSetVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mLayoutSetVibrate");
                boolean vibrate = mSharedPreferences.getBoolean("Cst.PREFS_NAME_VIBRATE_WHEN_ALARM", false);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("Cst.PREFS_NAME_VIBRATE_WHEN_ALARM", !vibrate);
                editor.commit();

                if (!vibrate) {
                    mTvVibrateOnOff.setText(R.string.str_vibrate_on);
                } else {
                    mTvVibrateOnOff.setText(R.string.str_vibrate_off);
                }
            }
        });

        mLayoutSetRingDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "doPickRingtoneRepeatTime");
                doPickRingtoneRepeatTime();
            }
        });

        Log.d(TAG, "mCalendar.get(Calendar.HOUR_OF_DAY): " + mCalendar.get(Calendar.HOUR_OF_DAY));

        // Date changes keep the hour and minute already in mCalendar and change only the year,
        // month and day.
        DatePicker.OnDateChangedListener dpListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mCalendar.set(year, monthOfYear, dayOfMonth);
            }
        };
        // The picker starts at the date chosen for mCalendar above and reports later changes
        // through dpListener.
        mDp.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), dpListener);

        // The time picker uses the 24-hour display unless the user's preference says otherwise,
        // defaulting to 24-hour.
        boolean use24HourFormat = mSharedPreferences.getBoolean("Cst.PREFS_NAME_USE_24_HOUR_FORMAT", true);
        mTp.setIs24HourView(use24HourFormat);
        mTp.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        mTp.setCurrentMinute(mCalendar.get(Calendar.MINUTE));

        mTp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Time changes keep the current date, replace hour and minute, and reset seconds
                // to zero.
                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Builds the final time and day value, rejects bad input with a toast while keeping the
        // screen open, then saves or returns the result and closes.
        mBtnSetAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The day value stays -1 unless the mode is repeat, so once and off alarms are
                // stored or returned with -1.
                int dayInWeek = -1;
                if (mAlarmMode == 2) {
                    dayInWeek = MemoCalendarHelper.getAlarmDay(
                            mCbMon.isChecked(),
                            mCbTue.isChecked(),
                            mCbWed.isChecked(),
                            mCbThu.isChecked(),
                            mCbFri.isChecked(),
                            mCbSat.isChecked(),
                            mCbSun.isChecked());
                }
                // Clearing focus lets the pickers take in any value still being typed before their
                // fields are read below.
                mDp.clearFocus();
                mTp.clearFocus();
                // Once mode uses the full date and time from both pickers as the alarm moment.
                mCalendar.set(mDp.getYear(), mDp.getMonth(), mDp.getDayOfMonth(), mTp.getCurrentHour(), mTp.getCurrentMinute());
                long expected_time = mCalendar.getTimeInMillis();
                // Repeat mode ignores the date picker and anchors the picked time on today; for
                // example, at 14:00 with 09:30 picked, the time becomes today at 09:30:00, which
                // is already past and is still accepted.
                if (mAlarmMode == 2) {
                    long currTime = System.currentTimeMillis();
                    mCalendar.setTime(new Date(currTime));
                    Log.d(TAG, "mTp.getCurrentHour()   " + mTp.getCurrentHour());
                    Log.d(TAG, "mTp.getCurrentMinute() " + mTp.getCurrentMinute());

                    mCalendar.set(Calendar.HOUR_OF_DAY, mTp.getCurrentHour());
                    mCalendar.set(Calendar.MINUTE, mTp.getCurrentMinute());
                    mCalendar.set(Calendar.SECOND, 0);

                    Log.d(TAG, "mCalendar.year       " + mCalendar.get(Calendar.YEAR));
                    Log.d(TAG, "mCalendar.month      " + mCalendar.get(Calendar.MONTH));
                    Log.d(TAG, "mCalendar.dayofmonth " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    Log.d(TAG, "mCalendar.hour       " + mCalendar.get(Calendar.HOUR_OF_DAY));
                    Log.d(TAG, "mCalendar.min        " + mCalendar.get(Calendar.MINUTE));
                    Log.d(TAG, "mCalendar.sec        " + mCalendar.get(Calendar.SECOND));
                    expected_time = mCalendar.getTimeInMillis();
                }
                // Only a one-time alarm is checked against the current moment; a time earlier than
                // now shows the bad-time toast.
                if (mAlarmMode == 1
                        && expected_time < System.currentTimeMillis()) {
                    Toast.makeText(MemoAlarmEditor.this, R.string.str_bad_alarm_time,
                            Toast.LENGTH_LONG).show();
                } else if (mAlarmMode == 2
                        && !(mCbMon.isChecked() || mCbTue.isChecked() || mCbWed.isChecked()
                            || mCbThu.isChecked() || mCbFri.isChecked() || mCbSat.isChecked()
                            || mCbSun.isChecked())) {
                    Toast.makeText(MemoAlarmEditor.this, R.string.str_bad_alarm_repeat_day,
                            Toast.LENGTH_LONG).show();
                } else {
                    // A stored memo is saved to the database, then rescheduled or cancelled in
                    // MemoAlarmManager, so the saved row and the scheduled alarm agree.
                    if (mMemoId != -1) {
                        MemoDatabaseHelper memoDatabaseHelper = MemoDatabaseHelper
                                .getDatabaseHelper(MemoAlarmEditor.this);
                        if (null != memoDatabaseHelper) {
                            Log.d(TAG, ">>>dayInWeek:" + Integer.toHexString(dayInWeek));
                            Log.d(TAG, ">>>mAlarmMode:" + mAlarmMode);
                            Log.d(TAG, ">>>mMemoId:" + mMemoId);
                            memoDatabaseHelper.updateAlarm(mMemoId, mAlarmMode, expected_time, dayInWeek);
                            memoDatabaseHelper.close();
                        }
                        // The confirmation text reads alarm added for both on modes and alarm off
                        // when the mode is 0.
                        int hintResId = R.string.str_alarm_added;
                        if (mAlarmMode == 1) {
                            mMemoAlarmManager.setAlarm(mMemoId, expected_time);
                        } else if (mAlarmMode == 2) {
                            mMemoAlarmManager.setDailyAlarm(mMemoId, expected_time);
                        } else if (mAlarmMode == 0) {
                            mMemoAlarmManager.cancelAlarm(mMemoId);
                            hintResId = R.string.str_alarm_off;
                        }

                        // Broadcasts the widget text-change action so that receivers of it can
                        // refresh the memo text they show.
                        Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
                        sendBroadcast(it);
                        Toast.makeText(MemoAlarmEditor.this, hintResId, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Set activity's result
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_MODE", mAlarmMode);
                        returnIntent.putExtra("com.tortarex.memopro.MemoEditor.EXPECTED_FINISH_TIME", expected_time);
                        returnIntent.putExtra("com.tortarex.memopro.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK", dayInWeek);
                        // Result code 1 is the value the caller gets, not RESULT_OK.
                        setResult(1, returnIntent);
                        int hintResId = R.string.str_alarm_added;
                        if (mAlarmMode == 0) {
                            hintResId = R.string.str_alarm_off;
                        }
                        Toast.makeText(MemoAlarmEditor.this, hintResId, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        });

        // The ring-duration label shows the entry at the stored index; a missing index of -1 or
        // one at or past the array length is replaced by 3 and saved back.
        String[] items = getResources().getStringArray(R.array.ring_duration);
        int rd_index = mSharedPreferences
                .getInt("Cst.PREFS_NAME_RING_DURATION_INDEX", -1);
        if ((rd_index == -1) || (rd_index >= items.length)) {
            rd_index = 3;
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("Cst.PREFS_NAME_RING_DURATION_INDEX", rd_index);
            editor.commit();
        }
        mTvSelectedRingDuration.setText(items[rd_index]);

        // The theme sets the background from a drawable or a plain color and gives the text
        // labels, weekday names and radio buttons one text color.
        MemoTheme theme = new MemoThemeHelper(mSharedPreferences).getTheme();
        LinearLayout alarm_editor_layout_for_theme = (LinearLayout) findViewById(R.id.alarm_editor_layout_for_theme);
        if (theme.mUseDrawableResource) {
            alarm_editor_layout_for_theme.setBackgroundResource(theme.mBgDrawableResource);
        } else {
            alarm_editor_layout_for_theme.setBackgroundColor(theme.mBgColor);
        }
        int color = theme.mTextColor;
        mTvSelectedRingtone.setTextColor(color);
        mTvSelectRingtone.setTextColor(color);
        mTvRingDuration.setTextColor(color);
        mTvSelectedRingDuration.setTextColor(color);
        mTvMon.setTextColor(color);
        mTvTue.setTextColor(color);
        mTvWed.setTextColor(color);
        mTvThu.setTextColor(color);
        mTvFri.setTextColor(color);
        mTvSat.setTextColor(color);
        mTvSun.setTextColor(color);
        mRdbtnAlarmRepeat.setTextColor(color);
        mRdbtnAlarmOneTime.setTextColor(color);
        mTvVibrate.setTextColor(color);
        mTvVibrateOnOff.setTextColor(color);
        // An empty ringtone preference shows the default name; otherwise RingtoneHelper resolves
        // the name of the stored ringtone, with the default name as its fallback.
        String currentRingtone = mSharedPreferences.getString("prefs_name_ringtone", "");
        DEFAULT_RINETONE_NAME = getString(R.string.str_default_ringtone);
        if (currentRingtone.equals("")) {
            mTvSelectedRingtone.setText(DEFAULT_RINETONE_NAME);
        } else {
            mTvSelectedRingtone.setText(mRingtoneHelper.getRingtonName(currentRingtone, DEFAULT_RINETONE_NAME));
        }
    }

    /**
     * Shows the ring-duration choices from the same string array as the label and saves the chosen
     * position as the stored index.
     */
    private void doPickRingtoneRepeatTime() {
        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(R.string.str_text_ring_duration)
                .setItems(R.array.ring_duration, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] items = getResources().getStringArray(R.array.ring_duration);
                        Log.d(TAG, "You selected: " + which + " , " + items[which]);
                        if (which >= items.length) {
                            return;
                        }
                        mTvSelectedRingDuration.setText(items[which]);
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        // The preference keeps the array position, not its text, so onCreate can
                        // look the label up again the next time the editor opens.
                        editor.putInt("Cst.PREFS_NAME_RING_DURATION_INDEX", which);
                        editor.commit();
                    }
                }).create();
        ad.show();
    }

    /**
     * Opens the ringtone picker on the stored ringtone; the choice comes back through
     * onActivityResult under RINGTONE_PICKED.
     */
    private void doPickRingtone() {
        String currentRingtone = mSharedPreferences.getString("prefs_name_ringtone","");
        startActivityForResult(mRingtoneHelper.getPickRingtoneIntent(currentRingtone), RINGTONE_PICKED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers are ignored, so the stored ringtone and its label stay as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RINGTONE_PICKED:
                    Uri pickedUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // The picked URI is handed to RingtoneHelper before the label is updated, even
                    // when it is null.
                    mRingtoneHelper.savePickedRingtone(pickedUri);
                    // A null URI shows the default ringtone name; any other URI is resolved to its
                    // name by RingtoneHelper, with the same fallback.
                    if (pickedUri == null || pickedUri.equals("")) {
                        mTvSelectedRingtone.setText(DEFAULT_RINETONE_NAME);
                    } else {
                        mTvSelectedRingtone.setText(mRingtoneHelper.getRingtonName(pickedUri.toString(), DEFAULT_RINETONE_NAME));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d(TAG, "onCheckedChanged");
        if (checkedId == mRdbtnAlarmOneTime.getId()) {
            Log.d(TAG, "mRdbtnAlarmOneTime");
            mAlarmMode = 1;
        } else if (checkedId == mRdbtnAlarmRepeat.getId()) {
            Log.d(TAG, "mRdbtnAlarmRepeat");
            mAlarmMode = 2;
        }
        updateUI();
    }
}
