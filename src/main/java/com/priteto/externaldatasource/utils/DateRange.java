/*
 * Models a schedule as explicit instants, time ranges optionally stepped by a fixed interval, and
 * recurrence rules. in() tests a date against the explicit instants first and then the ranges;
 * rules are never consulted there. toRule() turns the instants and ranges into one text line
 * headed by the type, passing each date through DBUtils.UTC and a shared formatter. Each Rule
 * works out an end date from until, count or a default span, and walks its occurrences from a
 * start date to record each weekday and which occurrence of that weekday in its month it is. The
 * outer class merges these records across all rules and takes the latest end date.
 */
package com.priteto.externaldatasource.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DateRange {

	public static class Range {
	
		  private Date start = null;
		  private Date end = null;
		  /**
		   * Zero means every instant inside the bounds matches; the constructor leaves it at zero,
		   * so stepping needs setInterval.
		   */
		  private long interval = 0;
		 
		  public Range(long start, long end) {
		    this.start = new Date(start);
		    this.end = new Date(end);
		  }
		
		public Date getStart() {
			return start;
		}
		
		public void setStart(Date start) {
			this.start = start;
		}
		
		public Date getEnd() {
			return end;
		}
		
		public void setEnd(Date end) {
			this.end = end;
		}
		
		public long getInterval() {
			return interval;
		}
		
		public void setInterval(long interval) {
			this.interval = interval;
		}
		  
		/**
		 * Both bounds are inclusive because after and before are strict, and a null end leaves the
		 * range open. start must be non-null. With start 0 and interval HOUR, 7200000 gives rmDt %
		 * 3600000 == 0 and matches, while 7200001 does not.
		 */
		public boolean in(Date date) {
			if (start.after(date)) 
				return false;
			if (end!=null && end.before(date)) 
				return false;
			
			if (interval!=0) {
				long rmDt = date.getTime()-start.getTime();
				
				if (rmDt%interval!=0)
					return false;
			}
			
			return true;
		}
	}
	
	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	/**
	 * SimpleDateFormat instances are not thread-safe, which is why toRule and in(String) lock on
	 * the shared instance before using it.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "dd-MM-yyyy HH:mm");
	/**
	 * Heads the toRule output; it must be set first, because a StringBuilder cannot be built from
	 * a null String.
	 */
	private String type = null;
	private List<Range> rangeList = new ArrayList<Range>();
	private List<Date> dateList = new ArrayList<Date>();
	public final static SimpleDateFormat _z_iCalDateTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	public final static SimpleDateFormat _iCalDateTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	public final static SimpleDateFormat iCalDate = new SimpleDateFormat("yyyyMMdd");
	
	public final static SimpleDateFormat googleCalDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	public final static SimpleDateFormat googleCalDateTime2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	public final static SimpleDateFormat googleCalDateTime3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	public final static SimpleDateFormat googleCalDateTime4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public final static SimpleDateFormat googleUTCDateTime = googleCalDateTime2;
	public final static SimpleDateFormat googleCalDate = new SimpleDateFormat("yyyy-MM-dd");
	
	public final static SimpleDateFormat googleCalDateTimeZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	public List<Rule> getRuleList() {
		return ruleList;
	}

	private List<Rule> ruleList = new ArrayList<DateRange.Rule>();
	
	
	public List<Range> getRangeList() {
		return rangeList;
	}
	
	public List<Date> getDateList() {
		return dateList;
	}

	public void addDate(Date date) {
		dateList.add(date);
	}
	
	public void addRange(long start, long end) {
		rangeList.add(new Range(start, end));
	}
	
	public String toRule() {
		// Produces the type, then ";TZID=UTC:", then "DATE-TIME=" with comma-separated instants if
		// any, then "PERIOD=" with comma-separated start/end pairs if any.
		StringBuilder rule = new StringBuilder(getType()).append(";TZID=UTC:");
		if (dateList!=null && !dateList.isEmpty()) {
			rule.append("DATE-TIME=");
			int dtCtr = 0;
			
			for (Date dt : dateList) {
				if (dtCtr>0) rule.append(",");
				// Each instant goes through DBUtils.UTC before formatting, and the pattern appends
				// a literal Z.
				synchronized (_z_iCalDateTime) { rule.append(_z_iCalDateTime.format(DBUtils.UTC(dt))); }
				
				dtCtr++;
			}
		}
		if (rangeList!=null && !rangeList.isEmpty()) {
			rule.append("PERIOD=");
			int rCtr = 0;
			
			for (Range rg : rangeList) {
				if (rCtr>0) rule.append(",");
				synchronized (_z_iCalDateTime) { rule.append(_z_iCalDateTime.format(DBUtils.UTC(rg.getStart()))); }
				rule.append("/");
				synchronized (_z_iCalDateTime) { rule.append(_z_iCalDateTime.format(DBUtils.UTC(rg.getEnd()))); }
				
				rCtr++;
			}
		}
		
		return rule.toString();
	}
	
	/**
	 * Parses with the "dd-MM-yyyy HH:mm" pattern in the default time zone and throws
	 * ParseException if the text does not fit it.
	 */
	public boolean in(String dateTimeSpec) throws ParseException {
		Date date;
		synchronized (dateTimeFormat) { date = dateTimeFormat.parse(dateTimeSpec); }
		return in(date);
	}
	
	/**
	 * Explicit instants must match to the millisecond; the first instant or range that matches
	 * ends the search.
	 */
	public boolean in(Date date) {
		for (Date dt : dateList) 
			if (dt.equals(date))
				return true;
		
		for (Range range : rangeList) 
			if (range.in(date))
				return true;
		
		return false;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Adds the default zone's offset at that instant, so the result's UTC fields read as local
	 * wall-clock time; an offset of one hour adds 3600000 ms.
	 */
	public static Date toLocalTimeZone(Date utcDate) {
		long utcTime = utcDate.getTime();
		long localTime = utcTime + TimeZone.getDefault().getOffset(utcTime);
		return new Date(localTime);
	}
	
	public static enum WEEKDAY {
		MONDAY,
		TUESDAY,
		WEDNESDAY,
		THURSDAY,
		FRIDAY,
		SATURDAY,
		SUNDAY;

		/**
		 * Calendar numbers Sunday as 1 through Saturday as 7, while this enum starts at Monday, so
		 * the mapping is done by explicit comparison; any other value yields null.
		 */
		public static WEEKDAY getWeekday(Calendar cal) {
			int dow = cal.get(Calendar.DAY_OF_WEEK);

			if (dow ==  Calendar.MONDAY)
				return MONDAY;
			if (dow ==  Calendar.TUESDAY)
				return TUESDAY;
			if (dow ==  Calendar.WEDNESDAY)
				return WEDNESDAY;
			if (dow ==  Calendar.THURSDAY)
				return THURSDAY;
			if (dow ==  Calendar.FRIDAY)
				return FRIDAY;
			if (dow ==  Calendar.SATURDAY)
				return SATURDAY;
			if (dow ==  Calendar.SUNDAY)
				return SUNDAY;

			return null;
		}
	}

	public static class Rule {
		public static enum FREQ {
			DAILY,
			WEEKLY,
			MONTHLY,
			YEARLY;
		}

		private FREQ frequency = null;
		private Date until = null;
		/**
		 * -1 marks it unset, and calculateEndDate treats any value of zero or more as set.
		 */
		private long count = -1;
		/**
		 * When non-empty, getWeekdays returns this map as it is instead of walking occurrences.
		 */
		private Map<WEEKDAY, List<Integer>> weekdays = new HashMap<WEEKDAY, List<Integer>>();

		public void addWeekday(WEEKDAY weekday, Integer instance) {
			addWeekdayInstance(weekdays, weekday, instance);
		}
		public long getCount() {
			return count;
		}
		public void setCount(long count) {
			this.count = count;
		}
		public FREQ getFrequency() {
			return frequency;
		}

		public void setFrequency(FREQ frequency) {
			this.frequency = frequency;
		}

		public Date getUntil() {
			return until;
		}

		public void setUntil(Date until) {
			// Prints to standard output with no trailing newline; until must be non-null because
			// it is formatted before being stored.
			System.out.print("until date set to: " + googleCalDate.format(until));
			this.until = until;
		}

		/**
		 * until wins over count, and count wins over the default span; frequency must be non-null
		 * on the count and default paths because it is switched on.
		 */
		public Date calculateEndDate(Date startDate) {
			if (getUntil()!=null) {
				return getUntil();
			}
			else 
				if (getCount()>=0) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(startDate.getTime());
					// Takes count-1 steps, so the start counts as the first occurrence: WEEKLY
					// with count 3 ends two weeks after start, and count 0 or 1 returns the start
					// itself.
					for (int i=1; i < getCount(); i++) {
						switch (getFrequency()) {
						case DAILY:
							cal.add(Calendar.DAY_OF_MONTH, 1);
							break;
						case WEEKLY:
							cal.add(Calendar.WEEK_OF_YEAR, 1);
							break;
						case MONTHLY:
							cal.add(Calendar.MONTH, 1);
							break;
						case YEARLY:
							cal.add(Calendar.YEAR, 1);
							break;
						default:
							break;
						}
					}
					return cal.getTime();
				}
				else {
					// no until and no count: fall back to a default span per frequency
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(startDate.getTime());
					// Each default is a fixed number of steps past the start: DAILY 99 days,
					// WEEKLY 52 weeks, MONTHLY 59 months, YEARLY 9 years.
					switch (getFrequency()) {
					case DAILY:
						cal.add(Calendar.DAY_OF_MONTH, 99);
						break;
					case WEEKLY:
						cal.add(Calendar.WEEK_OF_YEAR, 52);
						break;
					case MONTHLY:
						cal.add(Calendar.MONTH, 59);
						break;
					case YEARLY:
						cal.add(Calendar.YEAR, 9);
						break;
					default:
						break;
					}
					return cal.getTime();
				}
		}


		/**
		 * Walks back one day at a time until the month changes, counting days with the same
		 * weekday, and adds one. A Tuesday on the 15th finds the 8th and the 1st, so it returns 3.
		 */
		public int getWeekdayInstanceInMonth(Calendar cal, WEEKDAY weekday) {
			int result = 1;
			Calendar cCal = Calendar.getInstance();
			cCal.setTimeInMillis(cal.getTimeInMillis());
			cCal.add(Calendar.DAY_OF_MONTH, -1);

			while (cCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
				if (WEEKDAY.getWeekday(cCal)==weekday)
					result++;
				cCal.add(Calendar.DAY_OF_MONTH, -1);
			}

			return result;
		}

		/**
		 * Creates each weekday's list on first use and skips duplicates, so an instance number
		 * appears at most once per weekday, kept in insertion order.
		 */
		protected void addWeekdayInstance(Map<WEEKDAY, List<Integer>> result, WEEKDAY weekday, int instance) {
			List<Integer> instanceList = result.get(weekday);
			if (instanceList==null) {
				instanceList = new ArrayList<Integer>();
				result.put(weekday, instanceList);
			}
			if (!instanceList.contains(instance))
				instanceList.add(instance);
		}

		protected void addWeekdayInstance(Map<WEEKDAY, List<Integer>> result, Calendar cal) {
			WEEKDAY weekday = WEEKDAY.getWeekday(cal);
			int instance = getWeekdayInstanceInMonth(cal, weekday);
			addWeekdayInstance(result, weekday, instance);
		}


		/**
		 * This is not the same as passing weekdays to addWeekday because this is the mapping in the input date, 
		 * vs the mapping of the weekdays (repeat instances of the rule ignored)
		 */
		public Map<WEEKDAY, List<Integer>> getWeekdays(Date startDate) {
			// Records the start, then steps by frequency and records each step that does not pass
			// the end date. For a Monday on the 1st, DAILY with count 3, this gives MONDAY [1],
			// TUESDAY [1] and WEDNESDAY [1].
			if (weekdays.isEmpty()) {
				Map<WEEKDAY, List<Integer>> result = new HashMap<WEEKDAY, List<Integer>>();

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(startDate.getTime());

				addWeekdayInstance(result, cal);

				Date endDate = calculateEndDate(startDate);

				while (cal.getTimeInMillis() < endDate.getTime()) {
					switch (frequency) {
					case DAILY:
						cal.add(Calendar.DAY_OF_MONTH, 1);
						break;
					case WEEKLY:
						cal.add(Calendar.WEEK_OF_YEAR, 1);
						break;
					case MONTHLY:
						cal.add(Calendar.MONTH, 1);
						break;
					case YEARLY:
						cal.add(Calendar.YEAR, 1);
						break;
					default:
						break;
					}

					if (cal.getTimeInMillis() <= endDate.getTime())
						addWeekdayInstance(result, cal);
				}

				return result;
			}
			else
				return weekdays;
		}
	}

	/**
	 * Merges every rule's map through the duplicate-skipping helper; a weekday that no rule
	 * produces gets no key.
	 */
	public Map<WEEKDAY, List<Integer>> getWeekdays(long startDate) {
		Map<WEEKDAY, List<Integer>> result = new HashMap<WEEKDAY, List<Integer>>();

		for (Rule rule : ruleList) {
			Map<WEEKDAY, List<Integer>> ruleMap = rule.getWeekdays(new Date(startDate));
			for (WEEKDAY weekday : ruleMap.keySet()) {
				List<Integer> instanceList = ruleMap.get(weekday);
				for (Integer instance : instanceList) {
					rule.addWeekdayInstance(result, weekday, instance);
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the latest end date of all rules; with no rules the result is the epoch, Date(0).
	 */
	public Date getEndDate(Date startDate) {
		long endDate = 0;

		for (Rule rule : ruleList) {
			Date ruleEndDate = rule.calculateEndDate(startDate);
			if (ruleEndDate.getTime()>endDate)
				endDate = ruleEndDate.getTime();
		}

		return new Date(endDate);

	}

	public void addRule(Rule rule) {
		getRuleList().add(rule);
	}

	/**
	 * Counts the calendar days lying strictly between the two instants' days, in either order.
	 * From Monday 10:00 to Wednesday 11:00 only Tuesday counts, so the result is 1; two instants
	 * on the same day give 0.
	 */
	public static int DISTANCE(long date1, long date2) {
		int distance = 0;

		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		cal1.setTimeInMillis(date1);
		cal2.setTimeInMillis(date2);

		Calendar startCal, endCal = null;

		if (cal1.before(cal2)) {
			startCal = cal1;
			endCal = cal2;
		}
		else {
			startCal = cal2;
			endCal = cal1;
		}

		while (startCal.before(endCal)) {
			startCal.add(Calendar.DATE, 1);
			// The date comparison stops a step that lands earlier on the end instant's own day
			// from being counted.
			if(startCal.before(endCal) && !googleCalDate.format(startCal.getTime()).equals(googleCalDate.format(endCal.getTime()))) {
				distance++;
			}
		}

		return distance;
	}



}
