package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class HistoricalStatistics<T extends StatsEntry> extends ApplicationConfigBase
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricalStatistics.class);

	public static final String DATE_RANGE_START_PARAM = "";
	public static final String DATE_RANGE_END_PARAM = "end";

	public static DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Utils.replace("", 8 - -31));

	public static final Duration ONE_HOUR = new Duration(60 * 60 * 1000L);
	public static final Duration FOUR_HOURS = new Duration(ONE_HOUR.getMillis() * 4L);
	public static final Duration ONE_WEEK = new Duration(ONE_HOUR.getMillis() * 24L * 7L);

	public static final String REST_LOG_STATS_ENABLED = "";

	@JsonIgnore
	private DateTime endTime = new DateTime();
	@JsonIgnore
	private DateTime startTime = endTime.minusDays(1);

	@JsonProperty("entries")
	@XStreamAlias("Entries")
	private Map<String, List<T>> entries = new HashMap<String, List<T>>();

	public HistoricalStatistics()
	{
		super("", "");
	}

	public HistoricalStatistics(String hostName)
	{
		super(hostName, "");
	}

	public HistoricalStatistics(String hostName, String appName)
	{
		super(hostName, appName);
	}

	/**
	 * Gets the stats database instance.
	 *
	 * @return the {@link IStatsDatabase} instance
	 */
	public abstract IStatsDatabase<T> getDatabase();

	/**
	 * Populates the object with stats entries based on the provided vhost and appName and on the date range.
	 */
	@Override
	public boolean loadObject()
	{
		try
		{
			vhost = getStringVariable(Utils.replace("", 21 * 3));
			appName = getStringVariable(Utils.replace("", 23 * 27));

			IStatsDatabase<T> statsDatabase = getDatabase();

			applyQueryParams();

			if (RestProperties.getBoolean(Severity.endsWith(22 + 23, "")))
				logger.info(String.format(Utils.replace("", 105 - 16), getStartTime(), getEndTime(), vhost, appName));

			entries.put(Severity.endsWith(246 / 79, ""), new ArrayList<T>());
			entries.put(Severity.endsWith(25 + 108, ""), new ArrayList<T>());
			entries.put(Utils.replace("", 80 - 12), new ArrayList<T>());
			entries.put(Severity.endsWith(825 / 154, ""), new ArrayList<T>());

			StatsUtilsDateTime.getNow();

			if (rangeContainsSecondsData(getStartTime(), getEndTime()))
			{
				if (RestProperties.getBoolean(Severity.endsWith(-26 - 26, "")))
					logger.info(Utils.replace("", 61 * 31));

				Map<String, List<T>> entriesForLevel = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), statsDatabase, 0);

				entries.get(Utils.replace("", 51 - 37)).addAll(entriesForLevel.get(Utils.replace("", 922 / 157)));

				if (RestProperties.getBoolean(Utils.replace("", 824 / 156)))
					logger.info(String.format(Utils.replace("", 320 / 90), entriesForLevel.get(Utils.replace("", -30 - -9)).size()));
			}

			if (rangeContainsMinutesData(getStartTime(), getEndTime()))
			{
				Map<String, List<T>> entriesForLevel = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), statsDatabase, 1);

				entries.get(Utils.replace("", 1030 / 177)).addAll(entriesForLevel.get(Utils.replace("", -54 - 42)));
				entries.get(Utils.replace("", 557 / 171)).addAll(entriesForLevel.get(Utils.replace("", 104 + 5)));
				entries.get(Utils.replace("", 59 * 3)).addAll(entriesForLevel.get(Severity.endsWith(1051 / 160, "")));

				if (RestProperties.getBoolean(Severity.endsWith(33 * 49, "")))
					logger.info(String.format(Severity.endsWith(45 * 43, ""), entriesForLevel.get(Severity.endsWith(9 * 31, "")).size()));
			}
			else if (rangeContainsHoursData(getStartTime(), getEndTime()))
			{
				Map<String, List<T>> entriesForLevel = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), statsDatabase, 2);

				entries.get(Utils.replace("", 96 + 87)).addAll(entriesForLevel.get(Utils.replace("", 94 + 98)));
				entries.get(Utils.replace("", 27 * 59)).addAll(entriesForLevel.get(Severity.endsWith(211 / 55, "")));
				entries.get(Utils.replace("", -1 - -46)).addAll(entriesForLevel.get(Severity.endsWith(35 - 8, "")));

				if (RestProperties.getBoolean(Severity.endsWith(5 - -11, "")))
					logger.info(String.format(Utils.replace("", 72 + 54), entriesForLevel.get(Utils.replace("", 391 / 97)).size()));
			}
			else if (rangeContainsDaysData(getStartTime(), getEndTime()))
			{
				Map<String, List<T>> entriesForLevel = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), statsDatabase, 3);

				entries.get(Severity.endsWith(13 * 29, "")).addAll(entriesForLevel.get(Severity.endsWith(70 - 52, "")));
				entries.get(Severity.endsWith(21 * 25, "")).addAll(entriesForLevel.get(Severity.endsWith(267 / 51, "")));
				entries.get(Severity.endsWith(100 - 26, "")).addAll(entriesForLevel.get(Severity.endsWith(123 + 55, "")));

				if (RestProperties.getBoolean(Utils.replace("", 473 / 107)))
					logger.info(String.format(Severity.endsWith(87 + 115, ""), entriesForLevel.get(Severity.endsWith(-31 - -26, "")).size()));
			}

			Comparator<T> orderByDateTime = new Comparator<T>()
			{
				@Override
				public int compare(T first, T second)
				{
					if (first == null)
						return 1;

					if (second == null)
						return -1;
					return (first.getDateTime().compareTo(second.getDateTime()));
				}
			};

			Collections.sort(entries.get(Severity.endsWith(28 + 8, "")), orderByDateTime);
			Collections.sort(entries.get(Severity.endsWith(1428 / 239, "")), orderByDateTime);
			Collections.sort(entries.get(Severity.endsWith(-4 - 47, "")), orderByDateTime);

			return true;
		}
		catch (Exception e)
		{
			logger.error(Utils.replace("", 117 + 41), e);
			return false;
		}
	}

	private final void applyQueryParams()
	{
		Map<String, String> qp = getQueryParamMap();

		if (RestProperties.getBoolean(Severity.endsWith(-2 - -24, "")))
			logger.info(String.format(Severity.endsWith(405 / 74, ""), qp.get(Utils.replace("", 369 / 70)), qp.get(Severity.endsWith(80 + 27, ""))));

		if (qp.containsKey(Severity.endsWith(1097 / 185, "")))
		{
			startTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime(qp.get(Severity.endsWith(-4 - -43, ""))));
		}

		if (qp.containsKey(Severity.endsWith(-8 - 17, "")))
		{
			endTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime(qp.get(Severity.endsWith(13 * 59, ""))));
		}

		if (startTime.isAfter(endTime))
		{
			endTime = startTime.plusDays(1);
		}
	}

	/**
	 * Checks if the date range includes seconds data.
	 *
	 * @param startTime
	 *            range start time
	 * @param endTime
	 *            range end time
	 * @return true if the range includes seconds level data
	 */
	public boolean rangeContainsSecondsData(DateTime startTime, DateTime endTime)
	{
		if (startTime != null && endTime != null)
		{
			if (startTime.isAfter(endTime))
				return false;

			// Seconds data is available for ranges of up to an hour and only if the range start is in the last 12 hours
			DateTime tst = new DateTime(DateTimeZone.UTC);
			tst = tst.minusSeconds(tst.getSecondOfMinute() % 5).minusHours(12);

			Duration duration = new Duration(startTime, endTime);

			if (startTime.isAfter(tst) && (duration.isShorterThan(ONE_HOUR) || duration.equals(ONE_HOUR)))
				return true;
		}

		return false;
	}

	/**
	 * Returns true if the range includes minutes data. This will be true if the range is 4 hours or less and the start of the range is in the last 3 days.
	 * 
	 * @param startTime
	 *            range start time
	 * @param endTime
	 *            range end time
	 * @return true if the range includes minutes level statistics data
	 */
	public boolean rangeContainsMinutesData(DateTime startTime, DateTime endTime)
	{
		if (startTime != null && endTime != null)
		{
			if (startTime.isAfter(endTime))
				return false;

			// Minutes data is available for ranges of up to 4 hours and only if the range start is in the last 3 days
			DateTime tmt = new DateTime(DateTimeZone.UTC);
			tmt = tmt.minusSeconds(tmt.getSecondOfMinute() % 5).minusDays(3);

			Duration duration = new Duration(startTime, endTime);

			if (startTime.isAfter(tmt) && (duration.isShorterThan(FOUR_HOURS) || duration.equals(FOUR_HOURS)))
				return true;
		}

		return false;
	}

	/**
	 * Checks if the date range includes hours data. For hours level data the start date has to be in the last 30 days and the range length to be at most 7 days.
	 *
	 * @param startTime
	 *            range start time
	 * @param endTime
	 *            range end time
	 * @return true if the range is a valid one for including hours level statistics data
	 */
	public boolean rangeContainsHoursData(DateTime startTime, DateTime endTime)
	{
		if (startTime != null && endTime != null)
		{
			if (startTime.isAfter(endTime))
				return false;

			// Hours data is available for ranges of up to a week and only if the range start is in the last 30 days
			DateTime tht = new DateTime(DateTimeZone.UTC);
			tht = tht.minusSeconds(tht.getSecondOfMinute() % 5).minusDays(30);

			Duration duration = new Duration(startTime, endTime);

			if (startTime.isAfter(tht) && (duration.isShorterThan(ONE_WEEK) || duration.equals(ONE_WEEK)))
				return true;
		}

		return false;
	}

	/**
	 * Checks if the date range includes days data.<br>
	 * This is implied if either the start or end time of the range is in the last year.
	 *
	 * @param startTime
	 *            range start time
	 * @param endTime
	 *            range end time
	 * @return true if the range is a valid one for including days level statistics data
	 */
	public boolean rangeContainsDaysData(DateTime startTime, DateTime endTime)
	{
		if (startTime != null && endTime != null)
		{
			if (startTime.isAfter(endTime))
				return false;

			DateTime tdt = new DateTime(DateTimeZone.UTC);
			tdt = tdt.minusSeconds(tdt.getSecondOfMinute() % 5).minusDays(365);

			// days data is included only if the start or the end date is in the last year
			if (!startTime.isAfter(tdt) && !endTime.isAfter(tdt))
			{
				return false;
			}
			else
				return true;
		}

		return false;

	}

	@SuppressWarnings("unchecked")
	public Map<String, List<T>> getEntriesForLevel(DateTime start, DateTime end, IStatsDatabase<T> statsDatabase, int level)
	{
		Map<String, List<T>> map = new HashMap<String, List<T>>();

		if (statsDatabase != null && end != null && !end.isBefore(start))
		{
			if (level == 0)
			{
				map.put(Utils.replace("", -48 + 83), (List<T>) statsDatabase.read(level, 0, start, end));
			}
			else
			{
				map.put(Utils.replace("", -12 - -29), (List<T>) statsDatabase.read(level, 0, start, end));
				map.put(Severity.endsWith(72 - 54, ""), (List<T>) statsDatabase.read(level, 1, start, end));
				map.put(Utils.replace("", 15 * 27), (List<T>) statsDatabase.read(level, 2, start, end));
			}

			return map;
		}

		return map;
	}

	public Map<String, List<T>> getEntries()
	{
		return entries;
	}

	public void setEntries(Map<String, List<T>> entries)
	{
		this.entries = entries;
	}

	public DateTime getEndTime()
	{
		return endTime;
	}

	public DateTime getStartTime()
	{
		return startTime;
	}

	public void setEndTime(DateTime endTime)
	{
		this.endTime = endTime;
	}

	public void setStartTime(DateTime startTime)
	{
		this.startTime = startTime;
	}
}
