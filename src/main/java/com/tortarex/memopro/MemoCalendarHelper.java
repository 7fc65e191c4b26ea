/*
 * Static helpers that each read a fresh Calendar.getInstance(), so every result follows the device
 * clock and default time zone at the moment of the call. Bounds start from getTodayStart, midnight
 * today: the week bounds step back to the chosen first weekday, and the month, season and year
 * ends come from getPeriodEnd. The remaining-time getters subtract the current time from such an
 * end and divide, truncating toward zero. Alarm days are packed into an int mask by getAlarmDay
 * and tested by isAlarmDay.
 */
package com.tortarex.memopro;

import java.util.Calendar;

/**
 * Day and week bounds, the weekday mask of repeating alarms and the time left in the
 * current hour, day, week, month, season and year.
 * The weekday mask holds one bit per Calendar.DAY_OF_WEEK: bit (day - 1), Sunday first.
 */
public class MemoCalendarHelper {
	/**
	 * Fixed 24-hour length, used as the divisor of the day counts below.
	 */
	public static final long mDayInMillis = 24L * 60 * 60 * 1000;
	/**
	 * All seven bits set, Sunday at bit 0 up to Saturday at bit 6: 127.
	 */
	public static final int ALARM_DAY_EVERYDAY_IN_WEEK = 0x7F;
	/** Monday to Friday. */
	public static final int ALARM_DAY_IN_WEEK_DEFAULT = 0x3E;

	public static int getDayOfWeek() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Today at 00:00:00.000 in the default zone; callers move it from there.
	 */
	private static Calendar getTodayStart() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static long getTodayMinTimeMillis() {
		return getTodayStart().getTimeInMillis();
	}

	public static long getTodayMaxTimeMillis() {
		Calendar c = getTodayStart();
		// Adding a calendar day instead of mDayInMillis reaches the next midnight even on a 23- or
		// 25-hour day.
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/** Midnight of the latest firstDay (Calendar.MONDAY or Calendar.SUNDAY). */
	public static long getThisWeekMinTimeMillis(int firstDay) {
		Calendar c = getTodayStart();
		// Steps back 0 to 6 days to the latest firstDay. Today Wednesday (4) with firstDay Monday
		// (2) gives (4 - 2 + 7) % 7 = 2 days back; Sunday (1) gives 6 days back to the previous
		// Monday. The + 7 keeps the left operand of % non-negative.
		c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7));
		return c.getTimeInMillis();
	}

	public static long getThisWeekMaxTimeMillis(int firstDay) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getThisWeekMinTimeMillis(firstDay));
		// The end is exclusive: the first midnight of the next week.
		c.add(Calendar.DAY_OF_MONTH, 7);
		return c.getTimeInMillis();
	}

	public static boolean isTodayTheFirstDayOfWeek(int firstDay) {
		return getDayOfWeek() == firstDay;
	}

	/** A mask of -1 has every bit set, so it reads as every day. */
	public static boolean isAlarmDay(int calendarDay, int mask) {
		// Calendar days run 1 to 7, so Sunday tests bit 0 and Saturday tests bit 6.
		return (mask & (1 << (calendarDay - 1))) != 0;
	}

	public static int getAlarmDay(boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
		boolean[] days = { mon, tue, wed, thu, fri, sat, sun };
		int[] calendarDays = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
				Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
		int mask = 0;
		// Each true flag sets its Calendar day's bit, so Monday to Friday give 2 + 4 + 8 + 16 + 32
		// = 0x3E, the default mask. No flags give 0.
		for (int i = 0; i < days.length; i++)
			if (days[i])
				mask |= 1 << (calendarDays[i] - 1);
		return mask;
	}

	public static boolean isTodayAlarmDay(int mask) {
		return isAlarmDay(getDayOfWeek(), mask);
	}

	private static long millisLeftUntil(Calendar end) {
		return end.getTimeInMillis() - System.currentTimeMillis();
	}

	/** The start of the next month (monthsPerPeriod 1), season (3) or year (12), counted from this month's start. */
	private static Calendar getPeriodEnd(int monthsPerPeriod) {
		Calendar c = getTodayStart();
		c.set(Calendar.DAY_OF_MONTH, 1);
		int month = c.get(Calendar.MONTH);
		// MONTH is 0-based. With monthsPerPeriod 3, a May start (4) adds 3 - 1 = 2 months and
		// lands on July 1, so seasons begin in January, April, July and October. With 12, any
		// month lands on January 1 of the next year.
		c.add(Calendar.MONTH, monthsPerPeriod - month % monthsPerPeriod);
		return c;
	}

	public static long getSecondLeftThisHour() {
		Calendar c = Calendar.getInstance();
		// Counts whole minutes and seconds and ignores milliseconds: at 10:15:30 it gives 3600 -
		// 900 - 30 = 2670.
		return 3600 - c.get(Calendar.MINUTE) * 60 - c.get(Calendar.SECOND);
	}

	public static long getMinLeftToday() {
		// Integer division truncates, so 90 seconds left reads as 1 minute.
		return (getTodayMaxTimeMillis() - System.currentTimeMillis()) / 60000;
	}

	public static long getHourLeftToday() {
		return (getTodayMaxTimeMillis() - System.currentTimeMillis()) / 3600000;
	}

	public static long getHourLeftThisWeek(int firstDay) {
		return (getThisWeekMaxTimeMillis(firstDay) - System.currentTimeMillis()) / 3600000;
	}

	public static long getHourLeftThisMonth() {
		return millisLeftUntil(getPeriodEnd(1)) / 3600000;
	}

	public static long getHourLeftThisYear() {
		return millisLeftUntil(getPeriodEnd(12)) / 3600000;
	}

	public static long getDayLeftThisMonth() {
		// Truncates as well: 36 hours left gives 1 day.
		return millisLeftUntil(getPeriodEnd(1)) / mDayInMillis;
	}

	public static long getDayLeftThisSeason() {
		return millisLeftUntil(getPeriodEnd(3)) / mDayInMillis;
	}

	public static long getDayLeftThisYear() {
		return millisLeftUntil(getPeriodEnd(12)) / mDayInMillis;
	}

	public static long getWeekLeftThisSeason() {
		return getDayLeftThisSeason() / 7;
	}

	public static long getWeekLeftThisYear() {
		return getDayLeftThisYear() / 7;
	}
}
