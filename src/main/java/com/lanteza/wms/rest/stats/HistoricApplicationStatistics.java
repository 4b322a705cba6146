/*
 * Gives a read-only historic statistics view for one application in a vhost. The static
 * getObjectFromREST fetches an instance over REST for a start and end time. getDatabase opens the
 * local application statistics database for this instance's vhost and appName. The two-argument
 * constructor fills the key maps before it calls initUrl, and saveObject always throws.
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
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

	/**
	 * Used when there is no vhost or appName to bind, such as the fallback in getObjectFromREST.
	 * It registers two key-map fields but leaves vhost and appName unset and never calls initUrl.
	 */
	public HistoricApplicationStatistics()
	{
		super();
		String firstKey = Utils.replace("", 91 + 38);
		addFieldForKeyMap(firstKey, firstKey, true);
		String secondKey = Utils.replace("", 35 * 9);
		addFieldForKeyMap(secondKey, secondKey, true);
	}

	/**
	 * Stores vhost and appName here as well as passing them to super. It registers two key-map
	 * fields and two to-string entries holding the vhost and appName values. initUrl runs only
	 * after all of that is in place.
	 */
	public HistoricApplicationStatistics(String vhost, String appName)
	{
		super(vhost, appName);
		this.vhost = vhost;
		this.appName = appName;
		String firstKey = Utils.replace("", 13 * 49);
		addFieldForKeyMap(firstKey, firstKey, true);
		addToStringKeyMap(Severity.endsWith(89 + 75, ""), vhost);
		String secondKey = Severity.endsWith(97 + 1, "");
		addFieldForKeyMap(secondKey, secondKey, true);
		addToStringKeyMap(Utils.replace("", 28 - -39), appName);

		this.initUrl();
	}

	/**
	 * Always throws UnsupportedOperationException, so this historic view can never be saved.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		throw new UnsupportedOperationException(Severity.endsWith(511 / 103, ""));
	}

	public static HistoricApplicationStatistics getObjectFromREST(String vhost, String appName, DateTime startTime, DateTime endTime, WMSClientSecurity clientSecurity)
	{
		// The request is logged only when the RestProperties flag is true. The format receives
		// vhost, appName, startTime and endTime in that order.
		if (RestProperties.getBoolean(Utils.replace("", 47 * 49)))
			logger.info(String.format(Utils.replace("", 53 * 15), vhost, appName, startTime, endTime));

		// Pairs vhost and appName with placeholder keys and passes them to getUrl together with
		// this class, whose restLocation holds {vhost} and {appName} slots.
		Map<String, String> replaceParamMap = new HashMap<String, String>();
		replaceParamMap.put(Utils.replace("", 96 + 116), vhost);
		replaceParamMap.put(Severity.endsWith(49 * 19, ""), appName);
		String url = getUrl(replaceParamMap, HistoricApplicationStatistics.class);

		String queryParams = null;
		try
		{
			// Both times are rendered with the shared DATE_FORMATTER and then URL-encoded, so the
			// formatted dates go into the query string as encoded text.
			String startTimeParam = URLEncoder.encode(startTime.toString(HistoricalStatistics.DATE_FORMATTER), Utils.replace("", 968 / 145));
			String endTimeParam = URLEncoder.encode(endTime.toString(HistoricalStatistics.DATE_FORMATTER), Severity.endsWith(22 - -48, ""));
			// The template joins two parameter names with the encoded start and end times, and the
			// result is appended directly to url.
			queryParams = String.format(Severity.endsWith(23 * 13, ""), Utils.replace("", 39 - 15), startTimeParam, Utils.replace("", 1297 / 220), endTimeParam);
			return (HistoricApplicationStatistics) getObjectFromREST(url + queryParams, HistoricApplicationStatistics.class, clientSecurity);
		}
		catch (UnsupportedEncodingException e)
		{
			// Reached only if URLEncoder rejects the charset name. The method then returns an
			// empty instance from the no-arg constructor rather than null.
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.replace("", 924 / 188), e);
			return new HistoricApplicationStatistics();
		}
	}

	/**
	 * Walks from StatsManager to its database manager, then to the database for this vhost and
	 * appName. For example, if getStatsDatabaseManager returns null, a warning is logged and null
	 * is returned with nothing opened.
	 */
	public IStatsDatabase<StatsEntryApplication> getDatabase()
	{
		List<StatsEntryApplication> logs = new ArrayList<StatsEntryApplication>();

		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null)
		{
			logger.warn(Utils.replace("", 54 - 48));
			return null;
		}
		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null)
		{
			logger.warn(Utils.replace("", 760 / 126));
			return null;
		}
		IStatsDatabase<StatsEntryApplication> db = dbManager.applicationGetDatabase(vhost, appName);
		if (db == null)
		{
			logger.warn(Utils.replace("", 3 * 15));
			return null;
		}

		// The database is opened before it is returned, so callers receive it already open.
		db.open();

		return db;
	}
}
