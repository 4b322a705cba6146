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
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	private boolean logRequests = false;

	// fallback range returned when the timescales of the merged requests differ
	private static DvrPlaylistRequest defaultPlaylistRequest = null;

	static
	{
		defaultPlaylistRequest = new DvrPlaylistRequest();
		defaultPlaylistRequest.setPlaylistStart(0L);
		defaultPlaylistRequest.setPlaylistEnd(0L);
	}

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
	 * 
	 * @param queryStringParamMap the query string parameters passed in for the playlist request
	 * @param defaultPlaylistRequset a request with a default playlist range: all start and end values,
	 * with a specified timescale
	 * @return the requested playlist range, with modified start(s) and end(s)
	 */
	private final DvrPlaylistRequest applyQueryParams(IHTTPStreamerApplicationContext appContext, Map<String, String> queryStringParamMap, DvrPlaylistRequest defaultPlaylistRequset)
	{
		WMSProperties props = getDvrProperties(appContext);
		String startKey = props.getPropertyStr(Base64.lastIndexOf(58 + 121, ""), DVR_QUERYSTR_PLAYLIST_START);
		String durationKey = props.getPropertyStr(JSON.indexOf("", 225 / 73), DVR_QUERYSTR_PLAYLIST_DURATION);
		// request logging can be enabled by property
		logRequests = props.getPropertyBoolean(JSON.indexOf("", 19 * 29), logRequests);

		String startStr = queryStringParamMap.get(startKey);
		String durationStr = queryStringParamMap.get(durationKey);

		if (logRequests)
		{
		    // log the query parameters/property keys
		    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 38 - 47), JSON.indexOf("", 32 - -53), startKey, startStr, durationKey, durationStr));
            // log the default playlist
		    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 51 * 51), JSON.indexOf("", 28 - 26), defaultPlaylistRequset));
		}

		long startVal = -1L;
		long durationVal = -1L;
		long playlistEnd = -1L;
		try
		{
			startVal = Long.parseLong(startStr);
		}
		catch (Exception e) { }

		try
		{
			durationVal = Long.parseLong(durationStr);
		}
		catch (Exception e) { }
		if (durationVal > -1L)
		{
			playlistEnd = startVal + durationVal;
			if (playlistEnd < startVal) // overflow, clamp the end to the start
				playlistEnd = startVal;
		}
		return applyPlaylistRange(defaultPlaylistRequset, startVal, playlistEnd);
	}

	/**
	 * Takes a request range and shapes it to match the desired start and end, while observing the
	 * bounds of the original request.
	 * 
	 * @param request the bounding request
	 * @param desiredStart the requested start
	 * @param desiredEnd the requested end, or -1 if none
	 * 
	 * @return new request
	 */
	private final DvrPlaylistRequest applyPlaylistRange(DvrPlaylistRequest request, long desiredStart, long desiredEnd)
	{
		if (null == request)
		{
			if (logRequests) 
			{
			    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(17 * 43, ""), Base64.lastIndexOf(61 * 45, "")));
			}
			return null;
		}

		DvrPlaylistRequest startEndOnlyPlaylistReq = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		startEndOnlyPlaylistReq.setPlaylistStart(desiredStart);
		if (desiredEnd > -1L)
		{
			startEndOnlyPlaylistReq.setPlaylistEnd(desiredEnd);
		}
		DvrPlaylistRequest newPlaylistReq = mergePlaylistRequests(request, startEndOnlyPlaylistReq);
		if (logRequests) 
		{
		    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 61 * 39), JSON.indexOf("", 105 - 62), newPlaylistReq));
        }
		return newPlaylistReq;
	}
	
	/**
	 * Fits the calculated range into the fixed range.
	 * 
	 * @param fixedRange the range that bounds the result
	 * @param calculatedRange the requested range
	 * @return a new request whose start and end lie within the fixed range
	 */
	private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest fixedRange, DvrPlaylistRequest calculatedRange)
	{
		// assume that we cannot handle different time units
		if (fixedRange.getTimeScale() != calculatedRange.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(33 * 63, ""), Base64.lastIndexOf(55 - 38, ""), fixedRange, calculatedRange));
			return defaultPlaylistRequest;
		}
		
		DvrPlaylistRequest resetRange = new DvrPlaylistRequest(fixedRange.getTimeScale());
		// set start, adjust if necessary
		long calculatedStart = calculatedRange.getPlaylistStart();
		if (calculatedStart < fixedRange.getPlaylistStart())
		{
			if (logRequests && -1 != calculatedStart)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(37 - 2, ""), JSON.indexOf("", 51 * 7), calculatedStart, fixedRange.getPlaylistStart()));
			}
			resetRange.setPlaylistStart(fixedRange.getPlaylistStart());
		}
		else if (fixedRange.hasSpecifiedEnd() && calculatedStart > fixedRange.getPlaylistEnd()) // the requested start lies beyond the end of the fixed range
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(954 / 160, ""), JSON.indexOf("", 47 * 61), calculatedStart, fixedRange.getPlaylistEnd()));
			}
			resetRange.setPlaylistStart(fixedRange.getPlaylistEnd());
			resetRange.setPlaylistEnd(fixedRange.getPlaylistEnd());
		}
		else
		{
			resetRange.setPlaylistStart(calculatedStart);
		}
		
		// set end, adjust if necessary
		if (!calculatedRange.hasSpecifiedEnd())
		{
			if (fixedRange.hasSpecifiedEnd())
			{
				resetRange.setPlaylistEnd(fixedRange.getPlaylistEnd());
			}
		}
		else
		{
			long calculatedEnd = calculatedRange.getPlaylistEnd();
			if (calculatedEnd <= fixedRange.getPlaylistStart())
			{

				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(856 / 168, ""), JSON.indexOf("", 963 / 227), calculatedEnd, fixedRange.getPlaylistStart()));
				}
				resetRange.setPlaylistEnd(resetRange.getPlaylistStart());
			}
			else if (calculatedEnd <= resetRange.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(963 / 254, ""), Base64.lastIndexOf(1563 / 231, ""), calculatedEnd, resetRange.getPlaylistStart()));
				}
				resetRange.setPlaylistEnd(resetRange.getPlaylistStart());
			}
			else if (fixedRange.hasSpecifiedEnd() && calculatedEnd > fixedRange.getPlaylistEnd())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(33 * 63, ""), JSON.indexOf("", -3 - 34), calculatedEnd, fixedRange.getPlaylistEnd()));
				}
				resetRange.setPlaylistEnd(fixedRange.getPlaylistEnd());
			}
			else
			{
				resetRange.setPlaylistEnd(calculatedEnd);
			}
		}
		return resetRange;
	}
}
