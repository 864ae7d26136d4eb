/*
 * Checks DateRange membership for single dates, plain ranges and ranges stepped by an interval,
 * its RDATE text output in UTC, and how its recurrence rules work out end dates, weekday ordinals
 * and day distances. Dates are built through DateRange's own dateTimeFormat, so the "dd-MM-yyyy
 * HH:mm" style strings here are parsed as local time. Every scenario begins on 01-12-2026 or
 * 15-12-2026, both Tuesdays.
 */
package com.priteto.externaldatasource.utils;

import static org.junit.Assert.*;

import com.priteto.externaldatasource.utils.DateRange.Rule;
import com.priteto.externaldatasource.utils.DateRange.WEEKDAY;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

public class DateRangeTest {

	private static Date at(String dateTime) throws ParseException {
		return DateRange.dateTimeFormat.parse(dateTime);
	}

	private static Rule rule(Rule.FREQ frequency, long count) {
		Rule rule = new Rule();
		rule.setFrequency(frequency);
		rule.setCount(count);
		return rule;
	}

	@Test
	public void findsDatesInListsAndRanges() throws Exception {
		DateRange range = new DateRange();
		range.addDate(at("01-12-2026 10:00"));
		range.addRange(at("05-12-2026 00:00").getTime(), at("06-12-2026 00:00").getTime());
		assertTrue(range.in("01-12-2026 10:00"));
		assertTrue(range.in(at("05-12-2026 13:30")));
		// A single date matches only its exact minute; one minute later is out.
		assertFalse(range.in("01-12-2026 10:01"));
		// The range ends at 06-12 00:00, so one minute past is outside.
		assertFalse(range.in("06-12-2026 00:01"));
		try {
			range.in("tomorrow");
			fail();
		} catch(ParseException e) { }
	}

	@Test
	public void rangeWithIntervalHoldsOnlyItsSteps() throws Exception {
		DateRange.Range range = new DateRange.Range(at("01-12-2026 10:00").getTime(), at("01-12-2026 20:00").getTime());
		range.setInterval(2 * DateRange.HOUR);
		assertTrue(range.in(at("01-12-2026 14:00")));
		// Steps fall at 10, 12, 14, 16, 18 and 20 o'clock; 14:00 is two steps in, 15:00 lies
		// between steps.
		assertFalse(range.in(at("01-12-2026 15:00")));
		assertFalse(range.in(at("01-12-2026 08:00")));
	}

	@Test
	public void writesRulesInUtc() throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date start = at("01-12-2026 10:00"), end = at("02-12-2026 11:30");

		DateRange dates = new DateRange();
		dates.setType("RDATE");
		dates.addDate(start);
		dates.addDate(end);
		// Local times are written converted to UTC; plain dates are comma separated, while periods
		// join start and end with a slash.
		assertEquals("RDATE;TZID=UTC:DATE-TIME=" + utc.format(start) + "," + utc.format(end), dates.toRule());

		DateRange periods = new DateRange();
		periods.setType("RDATE");
		periods.addRange(start.getTime(), end.getTime());
		assertEquals("RDATE;TZID=UTC:PERIOD=" + utc.format(start) + "/" + utc.format(end), periods.toRule());
	}

	@Test
	public void calculatesRuleEndDates() throws Exception {
		Date start = at("01-12-2026 10:00");
		Rule until = rule(Rule.FREQ.DAILY, 5);
		until.setUntil(at("24-12-2026 00:00"));
		// An until date wins over the count of 5.
		assertEquals(at("24-12-2026 00:00"), until.calculateEndDate(start));
		// Three weekly occurrences are 01, 08 and 15 December, so the start counts as the first;
		// four monthly ones end on 01 March.
		assertEquals(at("15-12-2026 10:00"), rule(Rule.FREQ.WEEKLY, 3).calculateEndDate(start));
		assertEquals(at("01-03-2027 10:00"), rule(Rule.FREQ.MONTHLY, 4).calculateEndDate(start));
		// With count -1, daily ends 99 days after the start (31 + 31 + 28 + 9), and monthly ends
		// 59 months after it.
		assertEquals(at("10-03-2027 10:00"), rule(Rule.FREQ.DAILY, -1).calculateEndDate(start));
		assertEquals(at("01-11-2031 10:00"), rule(Rule.FREQ.MONTHLY, -1).calculateEndDate(start));
	}

	@Test
	public void mapsWeekdaysOfRules() throws Exception {
		Date start = at("15-12-2026 10:00");
		Rule weekly = rule(Rule.FREQ.WEEKLY, 3);
		Map<WEEKDAY, List<Integer>> expected = new HashMap<WEEKDAY, List<Integer>>();
		// 15-12-2026 is the third Tuesday of December; three weekly steps reach the 15th, 22nd and
		// 29th, the 3rd, 4th and 5th Tuesdays.
		expected.put(WEEKDAY.TUESDAY, Arrays.asList(3, 4, 5));
		assertEquals(expected, weekly.getWeekdays(start));

		Rule explicit = rule(Rule.FREQ.MONTHLY, 12);
		explicit.addWeekday(WEEKDAY.FRIDAY, 2);
		explicit.addWeekday(WEEKDAY.TUESDAY, 1);
		explicit.addWeekday(WEEKDAY.FRIDAY, 2);
		// Adding FRIDAY 2 a second time leaves a single entry.
		assertEquals(Arrays.asList(2), explicit.getWeekdays(start).get(WEEKDAY.FRIDAY));

		Rule untilNotOnAStep = rule(Rule.FREQ.WEEKLY, -1);
		untilNotOnAStep.setUntil(at("24-12-2026 00:00"));
		// The 29th lies past the until date, so only the 3rd and 4th Tuesdays remain.
		assertEquals(Arrays.asList(3, 4), untilNotOnAStep.getWeekdays(start).get(WEEKDAY.TUESDAY));

		DateRange range = new DateRange();
		range.addRule(weekly);
		range.addRule(explicit);
		// Lists of both rules merge per weekday in rule order, the weekly rule's 3, 4, 5 before
		// the monthly rule's 1.
		expected.put(WEEKDAY.TUESDAY, Arrays.asList(3, 4, 5, 1));
		expected.put(WEEKDAY.FRIDAY, Arrays.asList(2));
		assertEquals(expected, range.getWeekdays(start.getTime()));
		// The range ends at the latest rule end: twelve monthly steps from 15-12-2026 reach
		// 15-11-2027, after the weekly rule's 29-12-2026.
		assertEquals(at("15-11-2027 10:00"), range.getEndDate(start));
	}

	@Test
	public void countsDaysStrictlyBetween() throws Exception {
		assertEquals(0, DateRange.DISTANCE(at("01-12-2026 10:00").getTime(), at("01-12-2026 11:00").getTime()));
		// Less than a day apart but on adjacent dates, still no whole date in between.
		assertEquals(0, DateRange.DISTANCE(at("01-12-2026 10:00").getTime(), at("02-12-2026 09:00").getTime()));
		// Only the 2nd, 3rd and 4th lie strictly between; argument order does not matter.
		assertEquals(3, DateRange.DISTANCE(at("01-12-2026 10:00").getTime(), at("05-12-2026 11:00").getTime()));
		assertEquals(3, DateRange.DISTANCE(at("05-12-2026 09:00").getTime(), at("01-12-2026 10:00").getTime()));
	}
}
