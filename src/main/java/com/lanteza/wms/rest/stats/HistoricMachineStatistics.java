/*
 * Gives a read-only historic statistics view for the machine. The static getObjectFromREST fetches
 * an instance over REST for a start and end time, and getDatabase opens the local machine
 * statistics database. No constructor is declared, so this class fills no key maps and never calls
 * initUrl, and saveObject always throws.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSConfig(restLocation = "/v1/machine/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);

	/**
	 * Always throws UnsupportedOperationException, so the machine history can never be saved.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		throw new UnsupportedOperationException(Utils.replace("", -66 - -36));
	}

	/**
	 * No placeholder map is built here: getUrl gets only the class, whose restLocation contains no
	 * placeholders.
	 */
	public static HistoricMachineStatistics getObjectFromREST(DateTime startTime, DateTime endTime, WMSClientSecurity clientSecurity)
	{
		// Logs startTime and endTime only when the RestProperties flag is true.
		if (RestProperties.getBoolean(Severity.endsWith(3 - -6, "")))
			logger.info(String.format(Severity.endsWith(481 / 130, ""), startTime, endTime));

		String url = getUrl(HistoricMachineStatistics.class);

		String queryParams = null;
		try
		{
			// The times are formatted with DATE_FORMATTER, URL-encoded, and then combined with two
			// parameter names into the query appended to url.
			String startTimeParam = URLEncoder.encode(startTime.toString(HistoricalStatistics.DATE_FORMATTER), Utils.replace("", 45 - 55));
			String endTimeParam = URLEncoder.encode(endTime.toString(HistoricalStatistics.DATE_FORMATTER), Utils.replace("", 33 * 39));
			queryParams = String.format(Severity.endsWith(5 * 35, ""), Utils.replace("", 55 - 13), startTimeParam, Severity.endsWith(259 / 79, ""), endTimeParam);
			return (HistoricMachineStatistics) getObjectFromREST(url + queryParams, HistoricMachineStatistics.class, clientSecurity);
		}
		catch (UnsupportedEncodingException e)
		{
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Severity.endsWith(966 / 193, ""), e);
			return new HistoricMachineStatistics();
		}
	}

	/**
	 * Any null link in the chain from StatsManager to the database manager to the machine database
	 * logs a warning and returns null. machineGetDatabase takes no vhost or appName.
	 */
	public IStatsDatabase<StatsEntryMachine> getDatabase()
	{
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null)
		{
			logger.warn(Utils.replace("", 47 * 33));
			return null;
		}
		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null)
		{
			logger.warn(Utils.replace("", -66 - -1));
			return null;
		}
		IStatsDatabase<StatsEntryMachine> db = dbManager.machineGetDatabase();
		if (db == null)
		{
			logger.warn(Utils.replace("", 43 * 21));
			return null;
		}

		// Opened here, so callers receive an open database.
		db.open();

		return db;
	}
}
