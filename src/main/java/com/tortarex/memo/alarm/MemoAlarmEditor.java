/*
 * Activity that lets the user switch a memo's alarm off, set it to ring once at a chosen date and
 * time, or repeat at a chosen time on selected weekdays. It also edits alarm-wide settings
 * (ringtone, ring duration and vibrate), which are saved in the "MemoActivity" preferences the
 * moment they change rather than per memo. The field mAlarmMode is the shared state: the toggle
 * and radio group set it, and updateUI redraws the screen from it. On confirm, a memo with a known
 * id is written to the database and scheduled through MemoAlarmManager. A memo without an id gets
 * its values sent back to the caller as a result.
 */
package com.tortarex.memo.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.tortarex.memo.MemoCalendarHelper;
import com.tortarex.memo.MemoDatabaseHelper;
import com.tortarex.memo.R;
import com.tortarex.memo.TaskInfo;
import com.tortarex.memo.common.Style;
import com.tortarex.memo.theme.MemoTheme;
import com.tortarex.memo.theme.MemoThemeHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Listens to its own alarm-mode radio group; every other widget gets an anonymous listener in
 * onCreate.
 */
public class MemoAlarmEditor extends Activity implements RadioGroup.OnCheckedChangeListener {

	public static final String TAG = "MemoAlarmEditor";

	/**
	 * Extra key for the memo's database id; when it is absent or -1 the editor reads alarm values
	 * from other extras and returns its choice instead of saving it.
	 */
	public static final String INTENT_DATA_ITEM_ID = "memo.alarm.MemoAlarmEditor.INTENT_DATA_ITEM_ID";
	private long mMemoId = -1;

	private DatePicker mDp;
	private TimePicker mTp;
	private ImageView mBtnCancel;
	private ImageView mBtnSetAlarm;

	/**
	 * Working date and time for the alarm; the picker listeners keep it current, and the confirm
	 * handler rebuilds it from the pickers anyway.
	 */
	private Calendar mCalendar;

	private MemoAlarmManager mMemoAlarmManager = null;
	/**
	 * Alarm data being edited; null when the intent has no extras or the database lookup yields
	 * null, in which case defaults (alarm off, current time) are used.
	 */
	TaskInfo mTask = null;

	private ToggleButton mToggleButton;
	private RelativeLayout mLayoutSelectRingtone;
	private RelativeLayout mLayoutSetVibrate;
	private TextView mTvSelectedRingtone;
	private TextView mTvSelectRingtone;

	private LinearLayout mLayoutForWeek;

	// checkbox for week days
	private CheckBox mCbMon;
	private CheckBox mCbTue;
	private CheckBox mCbWed;
	private CheckBox mCbThu;
	private CheckBox mCbFri;
	private CheckBox mCbSat;
	private CheckBox mCbSun;

	private TextView mTvMon;
	private TextView mTvTue;
	private TextView mTvWed;
	private TextView mTvThu;
	private TextView mTvFri;
	private TextView mTvSat;
	private TextView mTvSun;

	/**
	 * Request code for the ringtone picker, matched in onActivityResult.
	 */
	public static final int RINGTONE_PICKED = 1;

	private RadioGroup mRadioGroupAlarmMode;
	private RadioButton mRdbtnAlarmOneTime;
	private RadioButton mRdbtnAlarmRepeat;

	int mAlarmMode = 0; // 0, none; 1, one time only; 2, repeat on selected days;

	private RelativeLayout mLayoutSetRingDuration;
	private TextView mTvRingDuration;
	private TextView mTvSelectedRingDuration;

	SharedPreferences mSharedPreferences;
	RingtoneHelper mRingtoneHelper;

	private TextView mTvVibrate;
	private TextView mTvVibrateOnOff;

	/**
	 * Checks each weekday box by asking MemoCalendarHelper whether that Calendar day is set in the
	 * task's alarmDayInWeek value, or in the helper's default when there is no task.
	 */
	void updateDayInWeekCheckBox() {

		int alarm_day_in_week = MemoCalendarHelper.ALARM_DAY_IN_WEEK_DEFAULT;
		if (mTask != null) {
			alarm_day_in_week = mTask.alarmDayInWeek;
		}

		mCbMon.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.MONDAY,
				alarm_day_in_week));
		mCbTue.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.TUESDAY,
				alarm_day_in_week));
		mCbWed.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.WEDNESDAY,
				alarm_day_in_week));
		mCbThu.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.THURSDAY,
				alarm_day_in_week));
		mCbFri.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.FRIDAY,
				alarm_day_in_week));
		mCbSat.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.SATURDAY,
				alarm_day_in_week));
		mCbSun.setChecked(MemoCalendarHelper.isAlarmDay(Calendar.SUNDAY,
				alarm_day_in_week));

	}

	/**
	 * Re-applies the title-bar style, then shows or hides widgets for mAlarmMode. Calling
	 * setChecked here only notifies listeners when the state really changes, and those listeners
	 * set the same mode again, so the nested updateUI call settles. Any mode other than 0, 1 or 2,
	 * such as the -1 default read from extras, shows the shared rows but leaves the date picker
	 * and weekday row as they are.
	 */
	void updateUI() {

		Style style = new Style();
		style.updateStyleUIForPasswordActivity(
				(LinearLayout) this.findViewById(R.id.layout_title_bar),
				(RelativeLayout) this.findViewById(R.id.layout_sub_title_bar),
				(TextView) this.findViewById(R.id.tv_title),
				(ImageView) this.findViewById(R.id.btn_set_alarm),
				(ImageView) this.findViewById(R.id.btn_cancel),
				mSharedPreferences);

		// Off: only the toggle stays usable; the radio group is INVISIBLE rather than GONE so the
		// layout keeps its space.
		if (mAlarmMode == 0) {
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
			mRadioGroupAlarmMode.setVisibility(View.VISIBLE);
			mLayoutSelectRingtone.setVisibility(View.VISIBLE);
			mLayoutSetRingDuration.setVisibility(View.VISIBLE);
			mLayoutSetVibrate.setVisibility(View.VISIBLE);
			mTp.setVisibility(View.VISIBLE);

			mToggleButton.setChecked(true);
			// Repeat mode needs only a time of day plus weekdays, so the date picker is hidden.
			if (mAlarmMode == 2) {
				mLayoutForWeek.setVisibility(View.VISIBLE);
				mDp.setVisibility(View.GONE);
				mTp.setVisibility(View.VISIBLE);
				mRdbtnAlarmRepeat.setChecked(true);
				updateDayInWeekCheckBox();
			} else if (mAlarmMode == 1) {
				mLayoutForWeek.setVisibility(View.GONE);
				mDp.setVisibility(View.VISIBLE);
				mRdbtnAlarmOneTime.setChecked(true);
			}
		}
	}

	/**
	 * Loads or builds the task, wires every widget, seeds the pickers from mCalendar and applies
	 * the theme and the saved alarm settings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_alarm_editor);

		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			mMemoId = bd.getLong(INTENT_DATA_ITEM_ID, -1);
			// Existing memo: the stored alarm is read from the database and the helper closed
			// straight away.
			if (mMemoId != -1) {
				MemoDatabaseHelper helper = MemoDatabaseHelper
						.getDatabaseHelper(this);
				if (helper != null) {
					mTask = helper.getTaskInfo(mMemoId);
					helper.close();
				}
			} else {
				// Unsaved memo: the caller passes the current alarm values as extras under the
				// same keys this screen later returns, with -1 where a value is missing.
				mTask = new TaskInfo();
				mTask.memoId = -1;
				mTask.alarmMode = bd.getInt(
						"com.tortarex.memo.MemoEditor.DATA_KEY_ALARM_MODE", -1);
				mTask.expectedFinishTime = bd
						.getLong("com.tortarex.memo.MemoEditor.EXPECTED_FINISH_TIME",
								-1);
				mTask.alarmDayInWeek = bd
						.getInt("com.tortarex.memo.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK",
								-1);

			}
		}

		mSharedPreferences = this.getSharedPreferences("MemoActivity",
				Context.MODE_PRIVATE);
		mRingtoneHelper = new RingtoneHelper(this);

		Log.d(TAG, "mMemoId: " + mMemoId);

		mCalendar = Calendar.getInstance();

		// A repeating alarm keeps its stored time even if it is in the past, since only the time
		// of day matters. A one-time alarm keeps its stored time only while it is still in the
		// future. For example, a one-time alarm stored for yesterday 08:00 opens at the current
		// time.
		if (mTask != null) {
			if ((mTask.alarmMode == 2) && (mTask.expectedFinishTime > 0)) {
				mCalendar.setTimeInMillis(mTask.expectedFinishTime);
			} else if ((mTask.alarmMode == 1)
					&& (mTask.expectedFinishTime > System.currentTimeMillis())) {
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
		boolean vibrate_when_alarm = mSharedPreferences.getBoolean(
				"Cst.PREFS_NAME_VIBRATE_WHEN_ALARM", false);

		if (vibrate_when_alarm) {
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

		// With no task the editor opens with the alarm off.
		mAlarmMode = 0;
		if (mTask != null) {
			mAlarmMode = mTask.alarmMode;
		}

		// Runs before any listener is attached, so the initial setChecked calls trigger no
		// handlers.
		updateUI();

		mToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Switching on defaults to one-time, but it goes back to repeat if the
						// loaded task was a repeating alarm. This checks the task as loaded, not
						// the last radio choice.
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

		mLayoutSetVibrate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "mLayoutSetVibrate");
				// Flips the stored vibrate flag and commits it at once. The label is chosen from
				// the old value, so false becomes "on".
				boolean value = mSharedPreferences.getBoolean(
						"Cst.PREFS_NAME_VIBRATE_WHEN_ALARM", false);
				// save vibrate value
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putBoolean("Cst.PREFS_NAME_VIBRATE_WHEN_ALARM", !value);
				editor.commit();

				if (value == false) {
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

		Log.d(TAG, "mCalendar.get(Calendar.HOUR_OF_DAY): "
				+ mCalendar.get(Calendar.HOUR_OF_DAY));

		DatePicker.OnDateChangedListener dpListener = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// Changes only the date fields and keeps the calendar's time of day.
				mCalendar.set(year, monthOfYear, dayOfMonth);

			}
		};

		// Seeds both pickers from mCalendar, so they open on the stored or current time chosen
		// above.
		mDp.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), dpListener);

		mTp.setIs24HourView(true);
		mTp.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
		mTp.setCurrentMinute(mCalendar.get(Calendar.MINUTE));

		mTp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Seconds are zeroed so the alarm fires on the minute.
				mCalendar.set(mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute,
						0);
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mBtnSetAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stays -1 unless repeat mode is active, and that -1 is what gets saved or
				// returned for the other modes.
				int selected_day_in_week = -1;
				if (mAlarmMode == 2) {
					selected_day_in_week = MemoCalendarHelper.getAlarmDay(
							mCbMon.isChecked(), mCbTue.isChecked(),
							mCbWed.isChecked(), mCbThu.isChecked(),
							mCbFri.isChecked(), mCbSat.isChecked(),
							mCbSun.isChecked());
				}

				// Focus is cleared before the pickers are read, so a value still being typed into
				// a picker field is taken first.
				mDp.clearFocus();
				mTp.clearFocus();
				mCalendar.set(mDp.getYear(), mDp.getMonth(),
						mDp.getDayOfMonth(), mTp.getCurrentHour(),
						mTp.getCurrentMinute());

				// For one-time mode this is the full picked date and time.
				long expected_time = mCalendar.getTimeInMillis();

				// for repeat mode, we need reset date and month to current date
				// and month
				if (mAlarmMode == 2) {

					// Repeat mode drops the picked date and uses today's date with the picked
					// time, with no check against now. For example, at 18:00 with 07:30 chosen,
					// expected_time is today 07:30, which has already passed, and it is handed to
					// setDailyAlarm as is.
					long currTime = System.currentTimeMillis();
					mCalendar.setTime(new Date(currTime));

					Log.d(TAG, "mTp.getCurrentHour()   " + mTp.getCurrentHour());
					Log.d(TAG,
							"mTp.getCurrentMinute() " + mTp.getCurrentMinute());
					mCalendar.set(Calendar.HOUR_OF_DAY, mTp.getCurrentHour());
					mCalendar.set(Calendar.MINUTE, mTp.getCurrentMinute());
					mCalendar.set(Calendar.SECOND, 0);

					Log.d(TAG, "mCalendar.year "
							+ mCalendar.get(Calendar.YEAR));
					Log.d(TAG, "mCalendar.month "
							+ mCalendar.get(Calendar.MONTH));
					Log.d(TAG, "mCalendar.dayofmonth "
							+ mCalendar.get(Calendar.DAY_OF_MONTH));
					Log.d(TAG, "mCalendar.hour "
							+ mCalendar.get(Calendar.HOUR_OF_DAY));
					Log.d(TAG, "mCalendar.min "
							+ mCalendar.get(Calendar.MINUTE));
					Log.d(TAG, "mCalendar.sec "
							+ mCalendar.get(Calendar.SECOND));

					expected_time = mCalendar.getTimeInMillis();
				}

				// A one-time alarm must lie in the future and a repeat alarm needs at least one
				// weekday. Mode 0 skips both checks, so switching the alarm off always saves.
				if (mAlarmMode == 1
						&& expected_time < System.currentTimeMillis()) {
					Toast.makeText(MemoAlarmEditor.this,
							R.string.str_bad_alarm_time, Toast.LENGTH_LONG)
							.show();
				} else if (mAlarmMode == 2
						&& (!mCbMon.isChecked() && !mCbTue.isChecked()
								&& !mCbWed.isChecked() && !mCbThu.isChecked()
								&& !mCbFri.isChecked() && !mCbSat.isChecked() && !mCbSun
									.isChecked())) {
					Toast.makeText(MemoAlarmEditor.this,
							R.string.str_bad_alarm_repeat_day,
							Toast.LENGTH_LONG).show();
				} else {
					// Saved memo: persist the alarm, then schedule or cancel it. If the database
					// helper is null the alarm is still scheduled.
					if (mMemoId != -1) {
						MemoDatabaseHelper helper = MemoDatabaseHelper
								.getDatabaseHelper(MemoAlarmEditor.this);
						if (helper != null) {
							helper.updateAlarm(mMemoId, mAlarmMode,
									expected_time, selected_day_in_week);
							helper.close();
						}

						// Mode 0 cancels any alarm already scheduled for this memo, so turning the
						// toggle off takes effect at once.
						if (mAlarmMode == 1) {
							mMemoAlarmManager.setAlarm(mMemoId, expected_time);
						} else if (mAlarmMode == 2) {
							mMemoAlarmManager.setDailyAlarm(mMemoId,
									expected_time);
						} else if (mAlarmMode == 0) {
							mMemoAlarmManager.cancelAlarm(mMemoId);
						}

						// Broadcast so that anything listening for this action can refresh the
						// memo text shown on the home screen.
						Intent it = new Intent(
								"com.tortarex.memo.widget.WidgetCommon.text_change");
						sendBroadcast(it);

						Toast.makeText(MemoAlarmEditor.this,
								R.string.str_alarm_added, Toast.LENGTH_SHORT)
								.show();

						finish();

					} else {
						// Unsaved memo: hand the choice back under the same extra keys onCreate
						// reads, using RESULT_FIRST_USER as the result code.
						Intent returnIntent = new Intent();
						returnIntent.putExtra(
								"com.tortarex.memo.MemoEditor.DATA_KEY_ALARM_MODE",
								mAlarmMode);
						returnIntent.putExtra(
								"com.tortarex.memo.MemoEditor.EXPECTED_FINISH_TIME",
								expected_time);
						returnIntent.putExtra(
								"com.tortarex.memo.MemoEditor.DATA_KEY_ALARM_DAY_IN_WEEK",
								selected_day_in_week);
						setResult(RESULT_FIRST_USER, returnIntent);

						Toast.makeText(MemoAlarmEditor.this,
								R.string.str_alarm_added, Toast.LENGTH_SHORT)
								.show();

						finish();
					}
				}
			}
		});

		// The ring duration is stored as an index into the ring_duration array. A missing index,
		// or one past the array's end, is reset to 3 and written back.
		String[] ringDurationItems = getResources().getStringArray(
				R.array.ring_duration);

		int rd_index = mSharedPreferences.getInt(
				"Cst.PREFS_NAME_RING_DURATION_INDEX", -1);
		if ((rd_index == -1) || (rd_index >= ringDurationItems.length)) {
			rd_index = 3;
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("Cst.PREFS_NAME_RING_DURATION_INDEX", rd_index);
			editor.commit();
		}

		mTvSelectedRingDuration.setText(ringDurationItems[rd_index]);

		// Theme background is either a drawable resource or a plain colour; its text colour is
		// applied to every label the theme covers.
		MemoThemeHelper themeHelper = new MemoThemeHelper(mSharedPreferences);

		MemoTheme theme = themeHelper.getTheme();

		LinearLayout alarm_editor_layout_for_theme = (LinearLayout) findViewById(R.id.alarm_editor_layout_for_theme);

		if (theme.mUseDrawableResource) {
			alarm_editor_layout_for_theme
					.setBackgroundResource(theme.mBgDrawableResource);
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

		// An empty stored ringtone means the default, shown by its localized name; otherwise
		// RingtoneHelper looks up the name, using that same name as its fallback.
		String currentRingtone = mSharedPreferences.getString(
				"prefs_name_ringtone", "");

		DEFAULT_RINETONE_NAME = this.getString(R.string.str_default_ringtone);

		if (currentRingtone.equals("")) {
			mTvSelectedRingtone.setText(DEFAULT_RINETONE_NAME);

		} else {
			mTvSelectedRingtone.setText(mRingtoneHelper.getRingtonName(
					currentRingtone, DEFAULT_RINETONE_NAME));
		}

	}

	/**
	 * Localized fallback ringtone name; it is filled in onCreate before onActivityResult can use
	 * it.
	 */
	public String DEFAULT_RINETONE_NAME;

	/**
	 * Lists the ring_duration strings; the index the user taps is shown and committed to
	 * preferences straight away.
	 */
	private void doPickRingtoneRepeatTime() {

		AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle(R.string.str_text_ring_duration)
				.setItems(R.array.ring_duration,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								String[] ringDurationItems = getResources()
										.getStringArray(R.array.ring_duration);

								Log.d(TAG, "You selected: " + which + " , "
										+ ringDurationItems[which]);

								if (which < ringDurationItems.length) {
									mTvSelectedRingDuration
											.setText(ringDurationItems[which]);

									SharedPreferences.Editor editor = mSharedPreferences
											.edit();
									editor.putInt(
											"Cst.PREFS_NAME_RING_DURATION_INDEX",
											which);
									editor.commit();
								}

							}
						}).create();

		ad.show();
	}

	/**
	 * Opens a ringtone picker built from the currently stored ringtone; the choice comes back to
	 * onActivityResult under RINGTONE_PICKED.
	 */
	private void doPickRingtone() {

		String currentRingtone = mSharedPreferences.getString(
				"prefs_name_ringtone", "");
		final Intent intent = mRingtoneHelper
				.getPickRingtoneIntent(currentRingtone);
		startActivityForResult(intent, RINGTONE_PICKED);
	}

	/**
	 * Ignores cancelled or failed picks. For a picked ringtone, the URI is saved through
	 * RingtoneHelper even when it is null, and the label falls back to the default name when there
	 * is no URI.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {

		case RINGTONE_PICKED:
			final Uri ringtoneUri = intent
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			mRingtoneHelper.savePickedRingtone(ringtoneUri);

			if (ringtoneUri != null && !ringtoneUri.equals("")) {

				mTvSelectedRingtone.setText(mRingtoneHelper.getRingtonName(
						ringtoneUri.toString(), DEFAULT_RINETONE_NAME));

			} else {
				mTvSelectedRingtone.setText(DEFAULT_RINETONE_NAME);
			}

			break;
		}

	}

	/**
	 * Radio choice switches between one-time (1) and repeat (2); any other id leaves the mode
	 * unchanged before the redraw.
	 */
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
