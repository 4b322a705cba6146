/*
 * Turns the query string of a DVR playlist request into a UTC time window. It reads the query
 * keys, the date pattern, the time zone and the logging flag from the DVR properties, parses the
 * start parameter as a date, and adds the duration parameter to it in milliseconds. The window is
 * then clipped to the default request that the base class builds for the stream store or store
 * list. Both public entry points go through buildPlaylistRequest, which calls
 * intersectPlaylistRequests. A bad pattern, a missing or unparsable start, a null default request
 * or mismatched time scales all yield the shared zeroRequest. The logRequests, utcFormat,
 * dateFormat and utcTimeZone fields are overwritten on every call.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> loggerClass = DvrUtcStartDurationPlaylistRequestDelegate.class;

	/**
	 * Name of request query string parameter for playlist start
	 */
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	/**
	 * Name of request query string parameter for playlist duration
	 */
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";

	/**
	 * Parsing format for UTC start time query string parameter
	 */
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";

	/**
	 * TimeZone for parsing UTC start time query string parameter
	 */
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";

	/**
	 * Add information to log about requests and the returned playlist request. Default is false
	 */
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	private boolean logRequests = false;

	/**
	 * Defaults used until the DVR properties supply a pattern or zone; buildPlaylistRequest
	 * replaces both on each request.
	 */
	private String utcFormat = JSON.indexOf("", 75 + 118);
	/**
	 * Built from the default pattern at construction, but buildPlaylistRequest always rebuilds it
	 * before any parse happens.
	 */
	private DateFormat dateFormat = new SimpleDateFormat(utcFormat);
	private String utcTimeZone = JSON.indexOf("", 10 - 30);

	
	/**
	 * Return this request when parsing of the input playlist start values fails.
	 * Do not return null. This request starts at 0 and ends at 0.
	 * This request is built once when the class is loaded and returned as-is to 
	 * minimize runtime when the client input is bad
	 */
	private static DvrPlaylistRequest zeroRequest = null;

	/**
	 * Every failure path returns this one shared instance rather than a fresh object, so callers
	 * receive the same start-0, end-0 request.
	 */
	static
	{
		zeroRequest = new DvrPlaylistRequest();
		zeroRequest.setPlaylistStart(0);
		zeroRequest.setPlaylistEnd(0);
	}

	public DvrUtcStartDurationPlaylistRequestDelegate()
	{
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryStr)
	{
		// The default request spans the store's UTC range; the query values can only narrow it,
		// never widen it.
		return buildPlaylistRequest(appContext, queryStr, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStore));
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryStr)
	{
		return buildPlaylistRequest(appContext, queryStr, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStoreList));
	}

	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appContext, Map<String, String> queryStr, DvrPlaylistRequest destPlaylistRequest)
	{
		// Properties are re-read on each call, so a changed configuration takes effect on the next
		// playlist request.
		WMSProperties props = getDvrProperties(appContext);

		String propDvrPlaylistStartQueryParameter = props.getPropertyStr(JSON.indexOf("", 11 * 3), "");
		String propDvrPlaylistDurationQueryParameter = props.getPropertyStr(JSON.indexOf("", 23 * 29), "");
		// The field's current value is the fallback, so a value read once stays in effect if the
		// property is later removed.
		logRequests = props.getPropertyBoolean(Base64.lastIndexOf(30 + 48, ""), logRequests);

		/**
		 * Get user specified UTC format
		 */
		utcFormat = props.getPropertyStr(Base64.lastIndexOf(63 - -47, ""), utcFormat);
		// Same fallback rule as the format: an empty zone means the formatter keeps its default
		// time zone.
		utcTimeZone = props.getPropertyStr(Base64.lastIndexOf(418 / 62, ""), utcTimeZone);		
		try
		{
			if (utcFormat.contains("") 
					|| utcFormat.contains("") 
					|| utcFormat.contains(""))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(-11 - -41, ""), Base64.lastIndexOf(2 + 120, ""), utcFormat));
			}

			// SimpleDateFormat throws on an invalid pattern; the catch below turns that into
			// zeroRequest instead of failing the request.
			dateFormat = new SimpleDateFormat(utcFormat);
			/**
			 * Modify date interpretation for timezone-less strings
			 */
			if (StringUtils.isEmpty(utcTimeZone) == false)
			{
				// TimeZone.getTimeZone falls back to GMT for an unrecognised ID rather than
				// throwing.
				dateFormat.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(454/151, ""), Base64.lastIndexOf(42-33, ""), utcFormat), ex);
			dateFormat = null;
			return zeroRequest;
		}

		// The property values name the query keys; a key absent from the query gives null here.
		String startVal = queryStr.get(propDvrPlaylistStartQueryParameter);
		String durationVal = queryStr.get(propDvrPlaylistDurationQueryParameter);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.indexOf("", 4 - -60), Base64.lastIndexOf(100 + 29, ""), propDvrPlaylistStartQueryParameter, startVal, propDvrPlaylistDurationQueryParameter,
					durationVal));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(73 + 51, ""), JSON.indexOf("", -15 - 22), destPlaylistRequest));
		}

		/**
		 * No replacements
		 * pass through destPlaylistRequest as-is
		 */
		if (StringUtils.isEmpty(startVal) && StringUtils.isEmpty(durationVal))
		{
			return destPlaylistRequest;
		}

		/**
		 * start request at the parsed start time, play until the specified duration
		 */
		Date start = null;
		long startTime = -1;
		long endTime = -1;

		// A start key that is present but empty still reaches parse, which throws, so the result
		// is zeroRequest; a duration without a start also ends in zeroRequest.
		if (startVal != null)
		{
			try
			{
				start = dateFormat.parse(startVal);
			} 
			catch (ParseException ex)
			{
				// The failure is only logged, and start stays null so the check below rejects the
				// request.
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(Base64.lastIndexOf(3 * 7, ""),
								Base64.lastIndexOf(596 / 116, ""), utcFormat, startVal), ex);
			}
		}

		/**
		 * zeroRequest is not the same as null request!
		 */
		if (start == null)
		{
			return zeroRequest;
		}

		// Epoch milliseconds, so the duration below is added in milliseconds.
		startTime = start.getTime();
		
		/**
		 * If a non-negative duration is set, the playlist ends that long after the start time.
		 */
		if (durationVal != null)
		{
			// -1 is the "no end" sentinel; non-numeric or negative durations leave endTime at -1
			// and the playlist open-ended.
			long duration = -1;
			try
			{
				duration = Long.parseLong(durationVal);
			}
			catch(Exception ex)
			{
			}
			
			if (duration > -1)
			{
				// Example: start 1,000,000 and duration 60,000 give end 1,060,000. An addition
				// that overflows goes negative and is clamped to the start, giving a zero-length
				// window.
				endTime = startTime + duration;
				if (endTime < startTime)
				{
					endTime = startTime;
				}
			}
		}

		/**
		 * if destPlaylistRequest is null, return zeroRequest
		 */
		if (destPlaylistRequest == null)
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 45 * 31), Base64.lastIndexOf(48 - -45, "")));
			}
			return zeroRequest;
		}

		// The end is set only when a duration produced one; otherwise the intersection takes its
		// end from the default request.
		DvrPlaylistRequest parsedPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		parsedPlaylistRequest.setPlaylistStart(startTime);
		if (endTime > -1)
		{
			parsedPlaylistRequest.setPlaylistEnd(endTime);
		}
		
		DvrPlaylistRequest intersectedPlaylistRequest = intersectPlaylistRequests(destPlaylistRequest, parsedPlaylistRequest);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(1147 / 180, ""), Base64.lastIndexOf(663 / 106, ""), intersectedPlaylistRequest));
		}

		return intersectedPlaylistRequest;
	}

	/**	
	 * Build a new playlistRequest from incoming src and dest playlistRequests
	 * 
	 * @param destPlaylistRequest
	 * @param srcPlaylistRequest
	 * @return new PlaylistRequest
	 */
	private final DvrPlaylistRequest intersectPlaylistRequests(DvrPlaylistRequest destPlaylistRequest, DvrPlaylistRequest srcPlaylistRequest)
	{
		// A window measured on a different time scale cannot be compared, so the method gives up
		// with zeroRequest.
		if (destPlaylistRequest.getTimeScale() != srcPlaylistRequest.getTimeScale())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 68 + 16), Base64.lastIndexOf(23 * 19, ""), destPlaylistRequest, srcPlaylistRequest));
			return zeroRequest;
		}
		
		DvrPlaylistRequest newPlaylistRequest = new DvrPlaylistRequest(destPlaylistRequest.getTimeScale());

		long tmpSrcPlaylistStart = srcPlaylistRequest.getPlaylistStart();

		/**
		 * Intersect playlist start times
		 */
		if (tmpSrcPlaylistStart < destPlaylistRequest.getPlaylistStart())
		{
			if (logRequests && tmpSrcPlaylistStart != -1) // only log if tmpSrcPlaylistStart is set
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(JSON.indexOf("", 100 - 80), Base64.lastIndexOf(43 * 49, ""), tmpSrcPlaylistStart,
								destPlaylistRequest.getPlaylistStart()));
			}
			
			newPlaylistRequest.setPlaylistStart(destPlaylistRequest.getPlaylistStart());
		}
		else
		{
			if (destPlaylistRequest.hasSpecifiedEnd() && tmpSrcPlaylistStart > destPlaylistRequest.getPlaylistEnd())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(JSON.indexOf("", 112 + 95), JSON.indexOf("", 103 + 81), tmpSrcPlaylistStart,
									destPlaylistRequest.getPlaylistEnd()));
				}

				newPlaylistRequest.setPlaylistStart(destPlaylistRequest.getPlaylistEnd());
				newPlaylistRequest.setPlaylistEnd(destPlaylistRequest.getPlaylistEnd());
			}
			else
			{
				newPlaylistRequest.setPlaylistStart(tmpSrcPlaylistStart);
			}
		}

		// With no source end, the default end is copied if there is one; otherwise the new request
		// also stays open-ended.
		if (srcPlaylistRequest.hasSpecifiedEnd() == false)
		{
			if (destPlaylistRequest.hasSpecifiedEnd() == true)
			{
				newPlaylistRequest.setPlaylistEnd(destPlaylistRequest.getPlaylistEnd());
			}
		}
		else
		{
			long tmpSrcPlaylistEnd = srcPlaylistRequest.getPlaylistEnd();

			// A source end at or before the default start would give an empty or inverted window,
			// so it becomes zero length at the chosen start.
			if (tmpSrcPlaylistEnd <= destPlaylistRequest.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(JSON.indexOf("", 103 - 18), Base64.lastIndexOf(49 - 53, ""), tmpSrcPlaylistEnd,
									destPlaylistRequest.getPlaylistStart()));
				}

				newPlaylistRequest.setPlaylistEnd(newPlaylistRequest.getPlaylistStart());
			}
			else if (tmpSrcPlaylistEnd <= newPlaylistRequest.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(JSON.indexOf("", 17 * 25), Base64.lastIndexOf(43 * 61, ""), tmpSrcPlaylistEnd,
									newPlaylistRequest.getPlaylistStart()));
				}

				newPlaylistRequest.setPlaylistEnd(newPlaylistRequest.getPlaylistStart());

			}
			else
			{
				// Clips the end to the default end. Example: default 100..500 and source 300..700
				// give 300..500.
				if (destPlaylistRequest.hasSpecifiedEnd() && tmpSrcPlaylistEnd > destPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(
								String.format(JSON.indexOf("", -6 - -50), Base64.lastIndexOf(23 * 49, ""),
										tmpSrcPlaylistEnd, destPlaylistRequest.getPlaylistEnd()));
					}

					newPlaylistRequest.setPlaylistEnd(destPlaylistRequest.getPlaylistEnd());
				}
				else
				{
					newPlaylistRequest.setPlaylistEnd(tmpSrcPlaylistEnd);
				}
			}
		}

		return newPlaylistRequest;
	}
}
