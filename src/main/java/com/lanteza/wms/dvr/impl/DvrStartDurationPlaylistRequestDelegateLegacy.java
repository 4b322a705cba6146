package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Extends the default playlist request delegate to allow start and duration to be passed as
 * query parameters.
 */
public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;

	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	private boolean logRequests = false;

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryStringParamMap)
	{
		return applyQueryParams(appContext, queryStringParamMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryStringParamMap)
	{
		return applyQueryParams(appContext, queryStringParamMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStoreList));
	}

	/**
	 * Modify the requested playlist range, if the requested value exists in the query string parameters and the
	 * values are in range.
	 * @param queryStringParamMap the query string parameters passed in for the playlist request
	 * @param defaultPlaylistRequest a request with a default playlist range: all start and end values,
	 * with a specified timescale
	 * @return the requested playlist range, with modified start(s) and end(s)
	 */
	private final DvrPlaylistRequest applyQueryParams(IHTTPStreamerApplicationContext appContext, Map<String, String> queryStringParamMap, DvrPlaylistRequest defaultPlaylistRequest)
	{
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if (null != defaultPlaylistRequest)
		{
			playlistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			playlistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}

		WMSProperties props = getDvrProperties(appContext);
		String startKey = props.getPropertyStr(JSON.indexOf("", 114 - 21), DVR_QUERYSTR_PLAYLIST_START);
		String durationKey = props.getPropertyStr(JSON.indexOf("", -50 - -8), DVR_QUERYSTR_PLAYLIST_DURATION);
		// request logging can be enabled by property
		logRequests = props.getPropertyBoolean(JSON.indexOf("", 316 / 62), logRequests);

		String startStr = queryStringParamMap.get(startKey);
		String durationStr = queryStringParamMap.get(durationKey);

		if (logRequests)
		{
		    // log the query parameters/property keys
		    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 410 / 89), JSON.indexOf("", 43 * 5), startKey, startStr, durationKey, durationStr));
            // log the default playlist
		    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 21 * 13), Base64.lastIndexOf(652 / 158, ""), defaultPlaylistRequest));
		}

		if (null == defaultPlaylistRequest)
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(270 / 61, ""), Base64.lastIndexOf(31 * 37, "")));
			}
			return playlistRequest;
		}

		// if the user has specified a start time, override the default, provided it is in range
		if (null != startStr)
		{
			try
			{
				long startVal = Long.parseLong(startStr);
				if (startVal < defaultPlaylistRequest.getPlaylistStart()) // don't let the playlist overlap into the past
				{
					if (logRequests && -1L != startVal)
					{
					    // warn if requested start time precedes the range
					    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 925 / 159), Base64.lastIndexOf(23 * 11, ""), startVal, defaultPlaylistRequest.getPlaylistStart()));
					}
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && startVal > defaultPlaylistRequest.getPlaylistEnd()) // don't let the playlist ignore the available stream range
				{
					if (logRequests)
					{
					    // warn if requested start time exceeds the range
					    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(59 * 15, ""), Base64.lastIndexOf(60 + 52, ""), startVal, defaultPlaylistRequest.getPlaylistEnd()));
					}
				}
				else
				{
					playlistRequest.setPlaylistStart(startVal);
				}
			}
			catch (Exception e)
			{
			}
		}

		// if the user has specified a duration, override the default, provided it is in range
		if (null != durationStr)
		{
			try
			{
				long durationVal = Long.parseLong(durationStr);
				long endTime = playlistRequest.getPlaylistStart() + durationVal;

				if (endTime <= defaultPlaylistRequest.getPlaylistStart())
				{
					if (logRequests)
					{
						// warn if requested end time precedes the range start
					    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", -7 - -19), Base64.lastIndexOf(41 * 47, ""), endTime, defaultPlaylistRequest.getPlaylistStart()));
					}
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && endTime > defaultPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
					{
						// warn if requested end time exceeds the range end
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1237 / 251, ""), JSON.indexOf("", -37 - -41), endTime, defaultPlaylistRequest.getPlaylistEnd()));
					}
				}
				else
				{
					playlistRequest.setPlaylistEnd(endTime);
				}
			}
			catch (Exception e)
			{
			}
		}

		if (logRequests)
		{
            // log the resulting request
		    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 32 - 5), Base64.lastIndexOf(57 * 49, ""), playlistRequest));
		}

		return playlistRequest;
	}
}
