/*
 * Checks MemoCalendarHelper on the plain JVM against the live clock: today and week bounds, the
 * weekday alarm mask, and the time left in each period.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class MemoCalendarHelperTest {

	@Test
	public void dayAndWeekBoundsHoldNowAndStartAtMidnight() {
		long now = System.currentTimeMillis();
		// Today's range is half-open: min is included and max is not.
		assertTrue(MemoCalendarHelper.getTodayMinTimeMillis() <= now && now < MemoCalendarHelper.getTodayMaxTimeMillis());
		// Both common week starts are checked. The week's min falls at midnight on that weekday,
		// and its max lies exactly seven calendar days later, measured with Calendar.add.
		for (int firstDay : new int[] { Calendar.MONDAY, Calendar.SUNDAY }) {
			long min = MemoCalendarHelper.getThisWeekMinTimeMillis(firstDay);
			long max = MemoCalendarHelper.getThisWeekMaxTimeMillis(firstDay);
			assertTrue(min <= now && now < max);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(min);
			assertEquals(firstDay, c.get(Calendar.DAY_OF_WEEK));
			// Neither field can be negative, so a zero sum means both the hour and the minute are
			// zero.
			assertEquals(0, c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE));
			c.add(Calendar.DAY_OF_MONTH, 7);
			assertEquals(max, c.getTimeInMillis());
		}
		// The week's start equals today's start exactly when today is the first day of the week.
		assertEquals(MemoCalendarHelper.isTodayTheFirstDayOfWeek(Calendar.MONDAY),
				MemoCalendarHelper.getThisWeekMinTimeMillis(Calendar.MONDAY) == MemoCalendarHelper.getTodayMinTimeMillis());
	}

	@Test
	public void weekdayMaskRoundTripsMondayFirst() {
		// The flags run Monday through Sunday, so setting the first and last marks only Monday and
		// Sunday.
		int mask = MemoCalendarHelper.getAlarmDay(true, false, false, false, false, false, true);
		assertTrue(MemoCalendarHelper.isAlarmDay(Calendar.MONDAY, mask));
		assertTrue(MemoCalendarHelper.isAlarmDay(Calendar.SUNDAY, mask));
		assertFalse(MemoCalendarHelper.isAlarmDay(Calendar.TUESDAY, mask));
		assertFalse(MemoCalendarHelper.isAlarmDay(Calendar.SATURDAY, mask));
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			assertTrue(MemoCalendarHelper.isAlarmDay(day, MemoCalendarHelper.ALARM_DAY_EVERYDAY_IN_WEEK));
			// -1 has every bit set, so it matches every weekday.
			assertTrue(MemoCalendarHelper.isAlarmDay(day, -1));
		}
		assertEquals(MemoCalendarHelper.ALARM_DAY_EVERYDAY_IN_WEEK,
				MemoCalendarHelper.getAlarmDay(true, true, true, true, true, true, true));
	}

	@Test
	public void timeLeftStaysWithinItsPeriod() {
		// The seconds left in this hour are above 0 and at most 3600.
		assertTrue(MemoCalendarHelper.getSecondLeftThisHour() > 0 && MemoCalendarHelper.getSecondLeftThisHour() <= 3600);
		assertTrue(MemoCalendarHelper.getHourLeftToday() < 24 && MemoCalendarHelper.getMinLeftToday() < 24 * 60);
		assertTrue(MemoCalendarHelper.getHourLeftThisWeek(Calendar.MONDAY) < 7 * 24);
		assertTrue(MemoCalendarHelper.getDayLeftThisMonth() < 31);
		assertTrue(MemoCalendarHelper.getDayLeftThisSeason() < 92 && MemoCalendarHelper.getDayLeftThisYear() < 366);
		// A season ends no later than the year, so its days left never exceed the year's.
		assertTrue(MemoCalendarHelper.getDayLeftThisSeason() <= MemoCalendarHelper.getDayLeftThisYear());
	}
}
