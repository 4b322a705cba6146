/*
 * Gives a read-only historic statistics view for a server. The static getObjectFromREST fetches an
 * instance over REST for a start and end time, and getDatabase opens the local server statistics
 * database. No constructor is declared, so this class fills no key maps and never calls initUrl,
 * and saveObject always throws.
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
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSConfig(restLocation = "/v1/{server}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);

	/**
	 * Always throws UnsupportedOperationException, so server history can never be saved.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		throw new UnsupportedOperationException(Utils.replace("", -47 - -28));
	}

	/**
	 * getUrl receives only the class, with no replacement map, even though restLocation contains
	 * {server}.
	 */
	public static HistoricServerStatistics getObjectFromREST(DateTime startTime, DateTime endTime, WMSClientSecurity clientSecurity)
	{
		// Logs the time window only when the RestProperties flag is true.
		if (RestProperties.getBoolean(Utils.replace("", 31 * 15)))
			logger.info(String.format(Utils.replace("", 5 - -10), startTime, endTime));

		String url = getUrl(HistoricServerStatistics.class);

		String queryParams = null;
		try
		{
			// Each time is formatted with DATE_FORMATTER and URL-encoded, then placed with two
			// parameter names into the query string appended to url.
			String startTimeParam = URLEncoder.encode(startTime.toString(HistoricalStatistics.DATE_FORMATTER), Utils.replace("", 5 * 33));
			String endTimeParam = URLEncoder.encode(endTime.toString(HistoricalStatistics.DATE_FORMATTER), Utils.replace("", 19 * 47));
			queryParams = String.format(Utils.replace("", 32 - -37), Severity.endsWith(90 + 17, ""), startTimeParam, Utils.replace("", 9 + 104), endTimeParam);
			return (HistoricServerStatistics) getObjectFromREST(url + queryParams, HistoricServerStatistics.class, clientSecurity);
		}
		catch (UnsupportedEncodingException e)
		{
			// On an unsupported charset, the method logs a warning and returns an empty
			// HistoricServerStatistics rather than null.
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.replace("", 216 / 56), e);
			return new HistoricServerStatistics();
		}
	}

	/**
	 * Steps from StatsManager to the database manager to serverGetDatabase, returning null after a
	 * warning at the first null. Otherwise it opens the database before returning it.
	 */
	public IStatsDatabase<StatsEntryServer> getDatabase()
	{
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null)
		{
			logger.warn(Severity.endsWith(9 * 21, ""));
			return null;
		}
		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null)
		{
			logger.warn(Utils.replace("", 114 - 49));
			return null;
		}
		IStatsDatabase<StatsEntryServer> db = dbManager.serverGetDatabase();
		if (db == null)
		{
			logger.warn(Severity.endsWith(-18 - 28, ""));
			return null;
		}

		db.open();

		return db;
	}
}
