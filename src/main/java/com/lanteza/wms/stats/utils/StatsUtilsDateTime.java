/*
 * Supplies the program's clock and truncates times to coarser units. setCurrentTime stores the gap
 * between a given time and the real clock, and every getNow adds that gap, so callers see the
 * shifted time. The normalize methods rebuild a DateTime from its fields, dropping everything
 * below the chosen unit, and seconds snap down to multiples of five.
 */
package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StatsUtilsDateTime
{
	/**
	 * An int of milliseconds, so the offset covers only about ±24.8 days.
	 */
	static int offsetMillis = 0;

	public static void setCurrentTime(DateTime systemTime)
	{
		DateTime now = DateTime.now(DateTimeZone.UTC);
		offsetMillis = (int) (systemTime.getMillis() - now.getMillis());
	}

	public static DateTime getNow()
	{
		return DateTime.now(DateTimeZone.UTC).plusMillis(offsetMillis);
	}

	public static DateTime getNow(DateTimeZone dtz)
	{
		return DateTime.now(dtz).plusMillis(offsetMillis);
	}

	public static DateTime getNormalizedToSeconds()
	{
		DateTime now = getNow();
		return getNormalizedToSeconds(now);
	}

	/**
	 * For example, 10:15:37.812 becomes 10:15:35.000 in the same zone.
	 */
	public static DateTime getNormalizedToSeconds(DateTime now)
	{
		// loose the fraction of second
		return new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), now.getMinuteOfHour(), normalizeSeconds(now), now.getZone());
	}

	public static DateTime getNormalizedToMinutes()
	{
		DateTime now = getNow();
		return getNormalizedToMinutes(now);
	}

	public static DateTime getNormalizedToMinutes(DateTime now)
	{
		// loose the fraction of minute
		return new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), now.getMinuteOfHour(), 0, now.getZone());
	}

	public static DateTime getNormalizedToHours()
	{
		DateTime now = getNow();
		return getNormalizedToHours(now);
	}

	public static DateTime getNormalizedToHours(DateTime now)
	{
		// loose the fraction of hour
		return new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), 0, 0, now.getZone());
	}

	public static DateTime getNormalizedToDays()
	{
		DateTime now = getNow();
		return getNormalizedToDays(now);
	}

	public static DateTime getNormalizedToDays(DateTime now)
	{
		// loose the fraction of day
		return new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0, 0, 0, now.getZone());
	}

	public static int normalizeSeconds(DateTime now)
	{
		int secs = now.getSecondOfMinute();
		if (secs != 0)
		{
			// Integer division snaps down to a 5-second bucket: 37 gives 35, 4 gives 0.
			secs = (secs / 5) * 5;
		}
		return secs;
	}

	/**
	 * Returns the difference of the first field that differs, so only its sign is meaningful:
	 * March against May gives -2. Milliseconds are ignored, and fields are read in each value's
	 * own zone.
	 */
	public static int compare(DateTime dt1, DateTime dt2)
	{
		int diff = dt1.getYear() - dt2.getYear();
		if (diff == 0)
		{
			diff += dt1.getMonthOfYear() - dt2.getMonthOfYear();
		}
		if (diff == 0)
		{
			diff += dt1.getDayOfMonth() - dt2.getDayOfMonth();
		}
		if (diff == 0)
		{
			diff += dt1.getHourOfDay() - dt2.getHourOfDay();
		}
		if (diff == 0)
		{
			diff += dt1.getMinuteOfHour() - dt2.getMinuteOfHour();
		}
		if (diff == 0)
		{
			diff += dt1.getSecondOfMinute() - dt2.getSecondOfMinute();
		}

		return diff;
	}

	public static int getHoursOffsetFromUTC()
	{
		// Integer division truncates toward zero, so +5:30 gives 5 and -3:30 gives -3.
		return DateTimeZone.getDefault().getOffset(DateTime.now()) /1000 /60 /60;		
	}

}
