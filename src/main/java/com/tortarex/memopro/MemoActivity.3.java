package com.tortarex.memopro;

import android.app.TabActivity;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.memo.R;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Tab host that shows a time board of units left in the current period and a clickable category
 * strip backed by MemoDatabaseHelper.
 */
public class MemoActivity extends TabActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, ColorPickerDialog.OnColorChangedListener {

	MemoDatabaseHelper mMemoDatabaseHelper = null;

	/* states */
	private int mFirstDayOfWeek = Calendar.MONDAY;
	/**
	 * Category highlighted until a click changes it; a click also saves the new value under
	 * "Cst.PREFS_NAME_CURRENT_CATEGORY".
	 */
	private long mCurrentCategoryId = 100L;

	/* preferences */
	private SharedPreferences mPreferences;

	/* views */
	private LinearLayout mCategoryList;

	/* for time board */
	private TextView mTvTimeSecHour;
	private TextView mTvTimeMinDay;
	private TextView mTvTimeHourDay;
	private TextView mTvTimeHourWeek;
	private TextView mTvTimeHourMonth;
	private TextView mTvTimeHourYear;
	private TextView mTvTimeDayMonth;
	private TextView mTvTimeDaySeason;
	private TextView mTvTimeDayYear;
	private TextView mTvTimeWeekSeason;
	private TextView mTvTimeWeekYear;

	private ImageView mIvTimeSecHour;
	private ImageView mIvTimeMinDay;
	private ImageView mIvTimeHourDay;
	private ImageView mIvTimeHourWeek;
	private ImageView mIvTimeHourMonth;
	private ImageView mIvTimeHourYear;
	private ImageView mIvTimeDayMonth;
	private ImageView mIvTimeDaySeason;
	private ImageView mIvTimeDayYear;
	private ImageView mIvTimeWeekSeason;
	private ImageView mIvTimeWeekYear;

	private LinearLayout mLayoutTimeSecHour;
	private LinearLayout mLayoutTimeMinDay;
	private LinearLayout mLayoutTimeHourDay;
	private LinearLayout mLayoutTimeHourWeek;
	private LinearLayout mLayoutTimeHourMonth;
	private LinearLayout mLayoutTimeHourYear;
	private LinearLayout mLayoutTimeDayMonth;
	private LinearLayout mLayoutTimeDaySeason;
	private LinearLayout mLayoutTimeDayYear;
	private LinearLayout mLayoutTimeWeekSeason;
	private LinearLayout mLayoutTimeWeekYear;
	private LinearLayout mLayoutSetFirstDayOfWeek;
	private RadioButton mRdbtn_monday;
	private RadioButton mRdbtn_sunday;

	/* handler */
	MyHandler mHandler;

	/* types */
	enum TBUpdateEnum {
		SHOW_ALL, SHOW_NEED_TO_SHOW, UPDATE_NUMBER_ONLY,
	}

	/**
	 * SHOW_ALL is the edit view: every row and its check icon is visible, and the icon shows the
	 * saved preference. SHOW_NEED_TO_SHOW shows only the rows whose preference is true and hides
	 * the icons and the first-day-of-week row. UPDATE_NUMBER_ONLY refreshes the text and radio
	 * buttons and leaves visibility as it is.
	 */
	void updateTimeBoard(TBUpdateEnum type) {
		mTvTimeSecHour.setText(""
				+ MemoCalendarHelper.getSecondLeftThisHour());
		mTvTimeMinDay.setText("" + MemoCalendarHelper.getMinLeftToday());
		mTvTimeHourDay.setText("" + MemoCalendarHelper.getHourLeftToday());
		// This is the only count that depends on the chosen first day of week, so changing
		// mFirstDayOfWeek needs a refresh to show a new value.
		mTvTimeHourWeek.setText("" + MemoCalendarHelper.getHourLeftThisWeek(mFirstDayOfWeek));
		mTvTimeHourMonth.setText("" + MemoCalendarHelper.getHourLeftThisMonth());
		mTvTimeHourYear.setText("" + MemoCalendarHelper.getHourLeftThisYear());
		mTvTimeDayMonth.setText("" + MemoCalendarHelper.getDayLeftThisMonth());
		mTvTimeDaySeason.setText("" + MemoCalendarHelper.getDayLeftThisSeason());
		mTvTimeDayYear.setText("" + MemoCalendarHelper.getDayLeftThisYear());
		mTvTimeWeekSeason.setText("" + MemoCalendarHelper.getWeekLeftThisSeason());
		mTvTimeWeekYear.setText("" + MemoCalendarHelper.getWeekLeftThisYear());

		// Any value other than MONDAY or SUNDAY leaves both radio buttons unchanged.
		if (mFirstDayOfWeek == Calendar.MONDAY) {
			Log.d("MemoActivity", "MONDAY");
			mRdbtn_monday.setChecked(true);
			mRdbtn_sunday.setChecked(false);
		} else if (mFirstDayOfWeek == Calendar.SUNDAY) {
			Log.d("MemoActivity", "SUNDAY");
			mRdbtn_monday.setChecked(false);
			mRdbtn_sunday.setChecked(true);
		}

		// Returns before the preferences are read, so a frequent tick does not touch
		// SharedPreferences or the layout.
		if (type == TBUpdateEnum.UPDATE_NUMBER_ONLY) {
			return;
		}
		
		// update the visibility
		boolean show_sec_hour = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_SEC_HOUR", true);
		boolean show_min_day = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_MIN_DAY", false);
		boolean show_hour_day = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_HOUR_DAY", true);
		boolean show_hour_week = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_HOUR_WEEK", true);
		boolean show_hour_month = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_HOUR_MONTH", false);
		boolean show_hour_year = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_HOUR_YEAR", false);
		boolean show_day_month = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_DAY_MONTH", false);
		boolean show_day_season = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_DAY_SEASON", false);
		boolean show_day_year = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_DAY_YEAR", true);
		boolean show_week_season = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_WEEK_SEASON", false);
		boolean show_week_year = mPreferences.getBoolean(
				"Cst.PREFS_NAME_SHOW_WEEK_YEAR", false);

		// When a preference is unset, its default decides the row. Only sec/hour, hour/day,
		// hour/week and day/year start shown; the rest start hidden.
		if (type == TBUpdateEnum.SHOW_ALL) {
			mIvTimeSecHour.setVisibility(View.VISIBLE);
			mIvTimeMinDay.setVisibility(View.VISIBLE);
			mIvTimeHourDay.setVisibility(View.VISIBLE);
			mIvTimeHourWeek.setVisibility(View.VISIBLE);
			mIvTimeHourMonth.setVisibility(View.VISIBLE);
			mIvTimeHourYear.setVisibility(View.VISIBLE);
			mIvTimeDayMonth.setVisibility(View.VISIBLE);
			mIvTimeDaySeason.setVisibility(View.VISIBLE);
			mIvTimeDayYear.setVisibility(View.VISIBLE);
			mIvTimeWeekSeason.setVisibility(View.VISIBLE);
			mIvTimeWeekYear.setVisibility(View.VISIBLE);
			mLayoutTimeSecHour.setVisibility(View.VISIBLE);
			mLayoutTimeMinDay.setVisibility(View.VISIBLE);
			mLayoutTimeHourDay.setVisibility(View.VISIBLE);
			mLayoutTimeHourWeek.setVisibility(View.VISIBLE);
			mLayoutTimeHourMonth.setVisibility(View.VISIBLE);
			mLayoutTimeHourYear.setVisibility(View.VISIBLE);
			mLayoutTimeDayMonth.setVisibility(View.VISIBLE);
			mLayoutTimeDaySeason.setVisibility(View.VISIBLE);
			mLayoutTimeDayYear.setVisibility(View.VISIBLE);
			mLayoutTimeWeekSeason.setVisibility(View.VISIBLE);
			mLayoutTimeWeekYear.setVisibility(View.VISIBLE);
			mLayoutSetFirstDayOfWeek.setVisibility(View.VISIBLE);

			mIvTimeSecHour
					.setImageResource(show_sec_hour ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeMinDay
					.setImageResource(show_min_day ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeHourDay
					.setImageResource(show_hour_day ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeHourWeek
					.setImageResource(show_hour_week ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeHourMonth
					.setImageResource(show_hour_month ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeHourYear
					.setImageResource(show_hour_year ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeDayMonth
					.setImageResource(show_day_month ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeDaySeason
					.setImageResource(show_day_season ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeDayYear
					.setImageResource(show_day_year ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeWeekSeason
					.setImageResource(show_week_season ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
			mIvTimeWeekYear
					.setImageResource(show_week_year ? R.drawable.ic_selected
							: R.drawable.ic_unselected);
		} else {
			mLayoutTimeSecHour.setVisibility(show_sec_hour ? View.VISIBLE
					: View.GONE);
			mLayoutTimeMinDay.setVisibility(show_min_day ? View.VISIBLE
					: View.GONE);
			mLayoutTimeHourDay.setVisibility(show_hour_day ? View.VISIBLE
					: View.GONE);
			mLayoutTimeHourWeek.setVisibility(show_hour_week ? View.VISIBLE
					: View.GONE);
			mLayoutTimeHourMonth.setVisibility(show_hour_month ? View.VISIBLE
					: View.GONE);
			mLayoutTimeHourYear.setVisibility(show_hour_year ? View.VISIBLE
					: View.GONE);
			mLayoutTimeDayMonth.setVisibility(show_day_month ? View.VISIBLE
					: View.GONE);
			mLayoutTimeDaySeason.setVisibility(show_day_season ? View.VISIBLE
					: View.GONE);
			mLayoutTimeDayYear.setVisibility(show_day_year ? View.VISIBLE
					: View.GONE);
			mLayoutTimeWeekSeason.setVisibility(show_week_season ? View.VISIBLE
					: View.GONE);
			mLayoutTimeWeekYear.setVisibility(show_week_year ? View.VISIBLE
					: View.GONE);
			// The first-day selector appears only in SHOW_ALL mode.
			mLayoutSetFirstDayOfWeek.setVisibility(View.GONE);

			mIvTimeSecHour.setVisibility(View.GONE);
			mIvTimeMinDay.setVisibility(View.GONE);
			mIvTimeHourDay.setVisibility(View.GONE);
			mIvTimeHourWeek.setVisibility(View.GONE);
			mIvTimeHourMonth.setVisibility(View.GONE);
			mIvTimeHourYear.setVisibility(View.GONE);
			mIvTimeDayMonth.setVisibility(View.GONE);
			mIvTimeDaySeason.setVisibility(View.GONE);
			mIvTimeDayYear.setVisibility(View.GONE);
			mIvTimeWeekSeason.setVisibility(View.GONE);
			mIvTimeWeekYear.setVisibility(View.GONE);
		}

		// season rows are always hidden
		mLayoutTimeDaySeason.setVisibility(View.GONE);
		// These two lines must stay after the branch above. They override both SHOW_ALL and the
		// saved preferences, so a season row never shows even if its icon reads selected.
		mLayoutTimeWeekSeason.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the whole strip from the database on every call, including after each click.
	 */
	void buildCategoryList() {
		final ArrayList<String> name_list = mMemoDatabaseHelper
				.getAllCagetoryNameList();
		final ArrayList<Long> id_list = mMemoDatabaseHelper
				.getAllCagetoryIdList();
		// The names and ids are matched by index. If the two lists differ in size, the strip is
		// left as it was, with the old views and the old highlight.
		if (name_list.size() == id_list.size()) {
			mCategoryList.removeAllViews();
			for (int i = 0, len = name_list.size(); i < len; i++) {
				// Captured as a final local so each click listener keeps its own row's id rather
				// than the loop index.
				final long id = id_list.get(i);
				final TextView tv = new TextView(this);
				tv.setTextAppearance(this, R.style.textview_category_list_style);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				tv.setLayoutParams(lp);
				tv.setPadding(10, 10, 10, 10);
				tv.setText(name_list.get(i));
				// Exactly one row is highlighted when mCurrentCategoryId matches a stored id. If
				// nothing matches, no row is highlighted.
				if (mCurrentCategoryId == id) {
					tv.setBackgroundResource(R.drawable.cl_selected);
				} else {
					tv.setBackgroundResource(R.drawable.cl_unselected);
				}
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The id must be set before the rebuild, because buildCategoryList reads
						// it to choose the highlighted background.
						mCurrentCategoryId = id;
						buildCategoryList();
						{
							// A new Message is built for every click and handed to mHandler with
							// arg1 set to 7.
							Message msg = new Message();
							msg.arg1 = 7;
							mHandler.sendMessage(msg);
						}
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putLong("Cst.PREFS_NAME_CURRENT_CATEGORY", mCurrentCategoryId);
						// commit() writes synchronously on the UI thread, so the choice is stored
						// before the click handler returns.
						editor.commit();
					}

				});
				mCategoryList.addView(tv);
			}
		}
	}
}
