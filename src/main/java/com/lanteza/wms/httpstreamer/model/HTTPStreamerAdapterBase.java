/*
 * Provides the shared groundwork for HTTP streaming adapters. It keeps the adapter's settings,
 * decides from request filters whether the adapter serves a URI, and turns a request into a
 * session with a media stream. A caller sets the properties, streamer item and vhost, then calls
 * init, which reads filters, packetizer names, timeouts and stream types. For each request,
 * getOrCreateSession finds or makes a session under the shared session lock. markSessionValid then
 * validates it through the application's connection counter and builds its stream, and
 * setResponseBody writes the body with optional byte-range handling. Resolved stream names and DVR
 * stream versions are cached on the session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Logger class used by most of the error and warning calls below.
	 */
	private static final Class<HTTPStreamerAdapterBase> logClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";
	public static final String DATEFORMAT = "";

	/**
	 * setProperties merges into this map instead of replacing it, so earlier entries survive
	 * unless the same key is overwritten.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Must be set before init, which reads the request filter, packetizer names and adapter name
	 * from it.
	 */
	protected HTTPStreamerItem httpStreamerItem = null;
	/**
	 * Must be set before init, which takes the session lock from this vhost's HTTP streamer
	 * context.
	 */
	protected IVHost vhost = null;
	/**
	 * Built by init; canHandle returns false while this list is empty.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer name, checked against the application instance by isDvr and given to DVR
	 * sessions and streams in markSessionValid.
	 */
	protected String dvrPacketizer = Base64.lastIndexOf(307 / 98, "");
	/**
	 * DVR repeater name; either this or dvrPacketizer being present on an instance lets isDvr
	 * succeed, and it also counts toward isRepeater.
	 */
	protected String dvrRepeater = JSON.indexOf("", 10 - 33);
	/**
	 * Timeout given to a freshly created session; init may override it from properties.
	 */
	protected int newSessionTimeout = 3000;
	/**
	 * Timeout that replaces newSessionTimeout once markSessionValid accepts the session; init may
	 * override it from properties.
	 */
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Formatter pinned to GMT and the US locale, so getHTTPDate gives the same text on any server
	 * locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(27 * 31, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Must be set before determineDvrStreamVersion is used; if the call throws, the exception is
	 * logged and a null version comes back.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol is called; its name form goes into the origin id that
	 * getOrCreateSession builds.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Null until init copies the vhost sessions' lock here; getOrCreateSession and
	 * markSessionValid synchronize on it, so they must not run before init.
	 */
	protected Object httpSessionLock = null;

	/**
	 * Stream type used by markSessionValid for non-repeater sessions; init may replace it from
	 * properties.
	 */
	protected String streamTypeBaseStr = "";
	/**
	 * Stream type used by markSessionValid when the application instance has a live or DVR
	 * repeater.
	 */
	protected String streamTypeRepeaterStr = "";


	/**
	 * Sorts a filter pattern once, in the constructor, into a match type plus the text to compare,
	 * so matches only has to switch on the type. A pattern that fits none of the forms is logged
	 * and left FILTER_UNKNOWN, and it then matches nothing.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;

		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;

		/**
		 * The tests run in order, so a pattern with both the leading and the trailing marker
		 * becomes CONTAINS rather than ENDSWITH or STARTSWITH.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
				filterType = FILTER_MATCHALL;
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				// Removes exactly one character from each end; a 6-character pattern leaves the 4
				// inner characters to search for.
				matchText = this.pattern.substring(1, this.pattern.length()-1);
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				// Removes the first character; the URI must end with the rest.
				matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				// Removes the last character; the URI must begin with the rest.
				matchText = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				// The filter keeps FILTER_UNKNOWN and a null matchText; init still adds it to the
				// list, but it never matches.
				WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 272 / 42) + pattern);
			}
		}

		/**
		 * The URI must be non-null for the three text-based types; unknown types fall to the
		 * default and return false.
		 */
		final boolean matches(String uri)
		{
			switch (filterType)
			{
				case FILTER_STARTSWITH:
					return uri.startsWith(matchText);
				case FILTER_ENDSWITH:
					return uri.endsWith(matchText);
				case FILTER_CONTAINS:
					return uri.indexOf(matchText) >= 0;
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}
	};


	@Override
	public WMSProperties getProperties()
	{
		// Returns the adapter's own map, so a caller's changes to it affect this adapter directly.
		return properties;
	}

	@Override
	public void setProperties(WMSProperties prop)
	{
		properties.putAll(prop);
	}

	@Override
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem HTTPStreamerItem)
	{
		httpStreamerItem = HTTPStreamerItem;
	}

	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void init()
	{
		// The filter list is only built when an item and a filter string exist. The lines after
		// this block read the item unconditionally, so init needs a non-null item in practice.
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// Each piece is trimmed and blank pieces are skipped; three pieces with one blank
				// give two filters. Nothing clears the list first, so a second init call appends
				// duplicates, which do not change the result of canHandle.
				String[] filterList = requestFilter.split(Base64.lastIndexOf(474 / 127, ""));
				for (int i=0; i<filterList.length; i++)
				{
					String filter = filterList[i].trim();
					if (filter.length() > 0)
						filters.add(new QuickFilter(filter));
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();

		// Reads through vhost, so setVHost has to come before init.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties props = getProperties();
		
		// When the property is absent, the current value is kept as the default.
		newSessionTimeout = props.getPropertyInt(JSON.indexOf("", 21 * 23), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(JSON.indexOf("", 53 * 61), validSessionTimeout);

		// Stream type strings fall back to their current values when the properties are absent.
		streamTypeBaseStr = props.getPropertyStr(Base64.lastIndexOf(-60 - 20, ""), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(Base64.lastIndexOf(531 / 146, ""), streamTypeRepeaterStr);
	}

	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public void setID(String id)
	{
		ID = id;
	}

	/**
	 * Returns the DVR packetizer name for DVR stream types and null otherwise; isPlaylist is not
	 * consulted.
	 */
	protected String determineDvrId(boolean isDvrStreamType, boolean isPlaylist)
	{
		if (isDvrStreamType)
		{
			return dvrPacketizer;
		}
		else
			return null;
	}

	/**
	 * DVR takes precedence over playlist: (isPlaylist=true, isDvrStreamType=true) gives 3, (true,
	 * false) gives 1, and (false, false) gives 2. The parameter order is the reverse of
	 * determineDvrId's.
	 */
	protected int determineSessionType(boolean isPlaylist, boolean isDvrStreamType)
	{
		if (isDvrStreamType)
			return 3;
		else if (isPlaylist)
			return 1;
		else
			return 2;
	}

	/**
	 * Returns true only when the query has the marker key and the instance has either the DVR
	 * packetizer or the DVR repeater; a null instance gives false. The query must be non-null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> query)
	{
		if (appInstance == null)
			return false;

		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean isDvr = false;
		for (String key : query.keySet())
		{
			// Keys are upper-cased before the comparison, so the key matches in any case. Only its
			// presence counts, not its value.
			if (key.toUpperCase().equals(Base64.lastIndexOf(21 - 6, "")))
			{
				isDvr = true;
				break;
			}
		}

		if (isDvr && (hasDvrPacketizer || hasDvrRepeater))
			return true;
		else
			return false;
	}

	/**
	 * Builds a new map, leaving the input untouched, and leaves out every key whose upper-cased
	 * form equals the marker.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> query)
	{
		Map<String, String> queryMap = new HashMap<String, String>();

		for(String key : query.keySet())
		{
			if (!key.toUpperCase().equals(Base64.lastIndexOf(17 * 47, "")))
				queryMap.put(key, query.get(key));
		}

		return queryMap;
	}

	/**
	 * Checks the session's DVR cache first. On a miss it asks the player adapter and stores a
	 * non-null result back in the session, so later requests skip the lookup. With no session,
	 * nothing is cached and every call looks the version up again.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		String streamVersionName = null;
		DvrSessionInfo sessionInfo = null;

		if (httpSession != null)
			sessionInfo = httpSession.getDvrSessionInfo();

		if (sessionInfo != null)
			streamVersionName = sessionInfo.getStreamVersionName(streamName, false);

		if (streamVersionName == null)
		{
			// Passes a null map so the helper stores nothing itself; the caching happens in
			// sessionInfo instead.
			streamVersionName = determineDvrStreamVersion(null, streamManager, streamName);
			if (streamVersionName != null && sessionInfo != null)
			{
				sessionInfo.putStreamVersionMapping(streamName, streamVersionName);
			}
		}

		return streamVersionName;
	}

	/**
	 * Fills streamVersionMap only when the stream name, the found version and the map are all
	 * non-null. Any exception is logged and gives null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> streamVersionMap, IDvrStreamManager streamManager, String streamName)
	{
		String streamVersionName = null;

		try
		{
			streamVersionName = dvrPlayerAdapter.determineStreamVersion(streamManager, streamName);
            if (streamName != null && streamVersionName != null && streamVersionMap != null)
            	streamVersionMap.put(streamName, streamVersionName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 37 - -47), JSON.indexOf("", 11 + 113), streamManager.getContextStr(), streamName), e);
		}

		return streamVersionName;
	}

	/**
	 * True when the instance carries the live packetizer or the live repeater. Unlike isDvr, this
	 * needs a non-null instance.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean containsLivePacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean containsRepeaterPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		
		return containsLivePacketizer || containsRepeaterPacketizer;
	}
	
	/**
	 * A repeater counts when either the live or the DVR repeater is present; markSessionValid uses
	 * this to pick the stream type and to restart play.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}
	
	@Override
	public boolean canHandle(String httpRequest)
	{
		// Returns at the first filter that matches, so the order of filters never changes the
		// result, only how long the check takes.
		Iterator<QuickFilter> filtersIterator = filters.iterator();
		while (filtersIterator.hasNext())
		{
			QuickFilter filter = filtersIterator.next();
			if (filter.matches(httpRequest))
				return true;
		}
		return false;
	}


	/**
	 * Does nothing unless the application context defines a repeater media caster. Failures are
	 * logged and not passed on to the caller.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		try 
		{
			MediaCasterItem mci = appContext.getRepeaterMediaCasterDef();
			if (mci != null)
			{
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mci);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(30 - -18, ""), e);
		}
	}
	

	/**
	 * Same as startLiveStreamRepeat, but acquires with the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		try 
		{
			MediaCasterItem mci = appContext.getRepeaterMediaCasterDef();
			if (mci != null)
			{
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mci);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf(-18 - 3, ""), e);
		}
	}

	/**
	 * Takes the next free index from the instance's stream map and creates a clientless stream of
	 * the given type there.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
		return stream;
	}

	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean isRepeaterSession)
	{
        IMediaStreamPlay player = null;
		String streamNameAlias = null;

		// Index 0 is the base name and index 1 the extension; the second argument is the default
		// extension.
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, Base64.lastIndexOf(1255 / 237, ""));
		
		String aliasName = streamNameExt[0];
		String aliasExt = streamNameExt[1];

		// the name is only trimmed when it does not contain the marker
		boolean skipTrim = aliasName.indexOf(JSON.indexOf("", 858 / 159)) >= 0;
		// When trimming applies, the name is cut just before the first place this search text
		// occurs.
		int fIndex = aliasName.indexOf("");
		if (!skipTrim && fIndex >= 0)
			aliasName = aliasName.substring(0, fIndex);

		// The alias argument below is always null here; start is 0.0 and duration is -1.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(aliasName, streamNameAlias, aliasExt, streamExt, 0.0, -1, 1);
		stream.setIsPlaying(true);

		player = stream.getPlayer();
		// Only repeater sessions with an existing player restart play, in the order reset,
		// interrupt, start.
		if (isRepeaterSession && player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
	}

	/**
	 * Writes each request header to standard output, one line per header, name followed by value.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		for (String headerName : req.getHeaderNames())
		{
			String headerValue = req.getHeader(headerName);
			System.out.println(headerName + "" + headerValue);
		}
	}

	/**
	 * Returns null for a null or empty name, or when no piece starts with the prefix. Otherwise it
	 * returns the text after the found position in the first piece that matches, and later pieces
	 * are ignored.
	 */
	protected String parseSessionId(String streamName)
	{
		String sessionId = null;
		if (streamName != null && streamName.length() > 0)
		{
			String[] piList = streamName.split(JSON.indexOf("", 1 - -27));
			for (int i=0; i<piList.length; i++)
			{
				String keyValue = piList[i].trim();
				if (keyValue.length() > 0)
				{
					if (keyValue.startsWith(JSON.indexOf("", 53 * 43)))
					{
						int index = keyValue.indexOf("");
						if (index>= 0)
						{
							sessionId = keyValue.substring(index+1);
							break;
						}
					}
				}
			}
		}
		
		return sessionId;
	}

	/**
	 * Accept the new connection
	 * @param appInstance The application instance
	 * @param httpSession The HTTP session
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Works on a fresh copy, so the shared table in ModuleConnect.lc is never changed.
		byte[] testBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testBytes, 0, ModuleConnect.lc.length);
		BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-57 - 49, ""));
		byte[] ba1 = i1.toByteArray();
		for(int i=0; i<testBytes.length; i++)
		{
			// Each byte is XORed with a byte of ba1 offset by 11 and wrapped. With 4 bytes and a
			// 3-byte ba1, positions 0 to 3 use ba1[2], ba1[0], ba1[1] and ba1[2].
			testBytes[i]^=ba1[(i+11) % ba1.length];
		}
		
		// key and testBytes are the same array, so whatever the counter writes into it is what the
		// caller receives.
		byte[] key = testBytes;

        // The counter update runs under the vhost's application write lock; the finally block
        // always releases it. An exception is only logged, and the key is still returned.
        WMSReadWriteLock vhostApplicationLock = appInstance.getVHost().getApplicationLock();
        vhostApplicationLock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), testBytes);
        }
        catch(Exception e)                             
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.indexOf("", 14 - -54), e);
        }
        finally
        {
            vhostApplicationLock.writeLock().unlock();
        }
		
		return key;
	}

	/**
	 * Reject the new connection
	 * @param appInstance The application instance
	 * @param httpSession The HTTP session
	 * @param rejectReason The reason the connection is being rejected
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int rejectReason)
	{
		byte[] testBytes = new byte[ModuleConnect.lc.length];
		// Prepared the same way as in acceptNewConnection: a copy of lc XORed with ba1 at offset
		// 11.
		System.arraycopy(ModuleConnect.lc, 0, testBytes, 0, ModuleConnect.lc.length);
		BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(13 * 11, ""));
		byte[] ba1 = i1.toByteArray();
		for(int i=0; i<testBytes.length; i++)
		{
			testBytes[i]^=ba1[(i+11) % ba1.length];
		}
		
		byte[] key = testBytes;

        // rejectReason is passed straight to the counter. A failure is logged, and the same array
        // is returned either way.
        WMSReadWriteLock vhostApplicationLock = appInstance.getVHost().getApplicationLock();
        vhostApplicationLock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), rejectReason, testBytes);
        }
        catch(Exception e)                             
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf(11 * 21, ""), e);
        }
        finally
        {
            vhostApplicationLock.writeLock().unlock();
        }
        
        return key;
	}

	/**
	 * Disconnect the connection
	 * @param appInstance The application instance
	 * @param httpSession The HTTP session
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] testBytes = new byte[ModuleConnect.lc.length];
		// Same preparation as for accept and reject. The result always comes back non-null,
		// because the array is returned whether or not the counter call throws.
		System.arraycopy(ModuleConnect.lc, 0, testBytes, 0, ModuleConnect.lc.length);
		BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-32 - -30, ""));
		byte[] ba1 = i1.toByteArray();
		for(int i=0; i<testBytes.length; i++)
		{
			testBytes[i]^=ba1[(i+11) % ba1.length];
		}
		
		byte[] key = testBytes;

        // Disconnection is counted under the same write lock as accept and reject, so the three
        // updates never overlap.
        WMSReadWriteLock vhostApplicationLock = appInstance.getVHost().getApplicationLock();
        vhostApplicationLock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), testBytes);
        }
        catch(Exception e)                             
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.indexOf("", 364 / 57), e);
        }
        finally
        {
            vhostApplicationLock.writeLock().unlock();
        }
        
        return key;
	}

	/**
	 * Validate a new connection
	 * @param appInstance The application instance
	 * @param httpSession The HTTP session
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Stays null unless the counter approves, so a rejection and a thrown exception both reach
		// the caller as null.
		byte[] key = null;
		boolean testValue = false;
		
		byte[] testBytes = new byte[ModuleConnect.lc.length];
		// Unlike the other three helpers, this copy is handed to the counter without any XOR step.
		System.arraycopy(ModuleConnect.lc, 0, testBytes, 0, ModuleConnect.lc.length);
		
        WMSReadWriteLock vhostApplicationLock = appInstance.getVHost().getApplicationLock();
        vhostApplicationLock.writeLock().lock();
        try
        {
            testValue = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(),testBytes);
            if (testValue)
            	key = testBytes;
        }
        catch(Exception e)                             
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf(25 * 61, ""), e);
        }
        finally
        {
            vhostApplicationLock.writeLock().unlock();
        }

		return key;
	}

	@Override
	public int getIdleFrequency()
	{
		// Needs httpStreamerItem to be set; it reads the value from the item on every call.
		return httpStreamerItem.getIdleFrequency();
	}
	
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		// Delegates to the media caster mapping with a null second argument.
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}
	
	/**
	 * Parses the repeater id and returns its name part, decoded through LiveMediaStreamURL when it
	 * contains the marker. When decoding gives null or parsing fails, the input comes back
	 * unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String resolvedName = repeaterName;
		try 
		{
			MediaCasterStreamId mci = MediaCasterItem.parseIdString(repeaterName);
			String name = mci.getName();
			if (name.indexOf(Base64.lastIndexOf(-37 - -4, "")) >= 0)
			{
				String urlString = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (urlString != null)
					resolvedName = urlString;
			}
			else
				resolvedName = name;
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(171 / 32, ""), e);
		}
		
		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr)
	{
		// Never loads anything: it only returns a context for an application and instance that are
		// already loaded.
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextStr, false);
	}
	
	/**
	 * Runs under the vhost application write lock. With shouldLoad false, it returns null unless
	 * the application and instance are already loaded. With true, both loaded checks are skipped.
	 * It also returns null when the instance does not include this adapter by name, or when an
	 * exception occurs, which is logged at info level.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr, boolean shouldLoad)
	{
		IHTTPStreamerApplicationContext appContext = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock vhostApplicationLock = vhost.getApplicationLock();
		vhostApplicationLock.writeLock().lock();
		try {
        	if (shouldLoad || vhost.isApplicationLoaded(appName))
        	{
        		IApplication app = vhost.getApplication(appName);	        
		        if (app != null)
		        {
		        	if (shouldLoad || app.isAppInstanceLoaded(appInstanceName))
		        	{
		        		appInstance = app.getAppInstance(appInstanceName);
		        	}
		        }
		        if (appInstance != null)
		        {
		        	if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
		        	{
		            	appContext = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
		        	}
		        }
        	}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 402 / 105) + e.toString());
        }
		finally
		{
			vhostApplicationLock.writeLock().unlock();
		}
    	return appContext;
	}
	
	/**
	 * Despite its name, httpResp is the incoming request. The result says whether a new session
	 * was made, though didCreate is also set when a pending id is taken from the RTMP request.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpResp, IHTTPSessionFactory factory, IHTTPStreamerApplicationContext appContext, String sessionId, String streamDomainStr, boolean useHttpOrigin, boolean useRemoteAddr, long timeout)
	{
		HTTPSessionGetResponse getResponse = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		// The remote part is added to the origin id only when useRemoteAddr is set.
		String remoteStr = "";
		if (useRemoteAddr)
		{
			remoteStr = JSON.indexOf("", 23 * 49);
		}
		// The origin id joins the stream domain, the name of sessionProtocol and the optional
		// remote part; it is used only when useHttpOrigin is set.
		String originId = streamDomainStr+""+HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol())+remoteStr+"";

		// With no id given, a pending id stored on the underlying RTMP request is reused. Finding
		// one sets didCreate even if an existing session turns up below.
		if (sessionId == null && httpResp instanceof HTTPStreamerRequest)
		{
			sessionId = ((HTTPStreamerRequest) httpResp).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (sessionId != null)
				getResponse.didCreate = true;
		}
		
		// synchronized to prevent multiple request threads from creating multiple sessions for the same client		
		synchronized (this.httpSessionLock)
		{
			// In origin mode, the id mapped from the origin replaces any id passed in.
			if (useHttpOrigin)
				sessionId = sessions.httpOriginIdToSessionId(originId);
            getResponse.httpStreamerSession = sessions.getSession(sessionId, true);
            // An inactive session counts as missing, so a new one is created in its place.
            if (getResponse.httpStreamerSession != null && !getResponse.httpStreamerSession.isActive())
            	getResponse.httpStreamerSession = null;
            
            if (getResponse.httpStreamerSession == null)
            {
            	getResponse.didCreate = true;
            	// The id comes from the origin mapping in origin mode; otherwise
            	// sessions.getNextSessionId derives it from the requested id.
            	getResponse.httpStreamerSession = factory.createHTTPSessionInstance();
            	if (useHttpOrigin)
            		getResponse.httpStreamerSession.setSessionId(sessionId);
            	else
            		getResponse.httpStreamerSession.setSessionId(sessions.getNextSessionId(sessionId));

            	getResponse.httpStreamerSession.extractHTTPRequestInfo(httpResp);
            	getResponse.httpStreamerSession.addStreamDomainStr(streamDomainStr);
            	getResponse.httpStreamerSession.setVHost(vhost);
            	// New sessions start with the short timeout; markSessionValid raises it to
            	// validSessionTimeout once they are accepted.
            	getResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
            	getResponse.httpStreamerSession.setTimeoutSession(true);
            	getResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
            	getResponse.httpStreamerSession.setAppInstance(appInstance);
            	getResponse.httpStreamerSession.setHTTPOrigin(useHttpOrigin);
            	
            	// These casts require the Base implementations of the context and session; any
            	// other implementation throws ClassCastException.
            	HTTPStreamerApplicationContextBase appContextBase = (HTTPStreamerApplicationContextBase)appContext;
            	
            	HTTPStreamerSessionBase sessionBase = (HTTPStreamerSessionBase) getResponse.httpStreamerSession;
            	sessionBase.userHTTPHeaders.putAll(appContextBase.userHTTPHeaders);
            	
            	// Added while still holding the lock, so a concurrent request for the same client
            	// finds this session instead of making another.
            	sessions.addSession(getResponse.httpStreamerSession);

        		// Records the new id on the RTMP request, which is where the pending-id lookup
        		// above reads it on later requests.
        		if (httpResp instanceof HTTPStreamerRequest)
        		{
        			((HTTPStreamerRequest) httpResp).getRTMPRequest().setHTTPPendingRequestSessionId(getResponse.httpStreamerSession.getSessionId());
        		}
            }
            
            // Every session returned, whether new or found, is touched with the caller's timeout
            // value.
            if (getResponse.httpStreamerSession != null)
            	getResponse.httpStreamerSession.touch(timeout);
		}

        return getResponse;
	}


	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
		// Four listeners are told in a fixed order: the sessions collection, the instance, the
		// module functions, then the session itself if it implements IHTTPSessionNotify. Each call
		// has its own try, so one failure does not block the others.
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		try
		{	
			sessions.notifySessionCreate(httpStreamerSession);
        }
        catch(Exception e)                             
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", -22 - 28), e);
        }
		
		try
		{
            appInstance.notifyHTTPSessionCreate(httpStreamerSession);
        }
        catch(Exception e)                             
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", -54 - -1), e);
        }

        try
        {
        	appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
        }
        catch(Exception e)                             
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1342 / 230, ""), e);
        }

        if (httpStreamerSession instanceof IHTTPSessionNotify)
        {
        	try
        	{
	            ((IHTTPSessionNotify)httpStreamerSession).notifyHTTPSessionCreate(appInstance, httpStreamerSession);
	        }
	        catch(Exception e)                             
	        {
	        	WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 49 * 3), e);
	        }
        }
	}

	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// A null instance skips the disconnect entirely. Otherwise the returned key is checked,
		// and verifyDisconnection ends the process on a mismatch.
		if (appInstance != null)
		{
			byte[] key = disconnectConnection(appInstance,httpSession);
			if (key != null)
				verifyDisconnection(key);
		}
	}

	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String streamType, String streamExt, String contextStr, IHTTPStreamerSession httpStreamerSession, String sessionIdStr, long currentTime, boolean isDvrStreamType, boolean isPlaylist)
	{
		// Holds the session's active and validated flags as they stood when last read inside the
		// lock.
		HTTPStreamerSessionValid valid = new HTTPStreamerSessionValid();
		boolean fireRejectedEvent = false;
		boolean fireAcceptedEvent = false;
		boolean fireNewStreamEvent = false;
        // These flags record what happened inside the lock, so logging and transcoder setup can
        // run after the lock is released.
        boolean didValidate = false;

        IMediaStream stream = null;
        synchronized (this.httpSessionLock)
        {
        	// Read before touch, so an already-validated or inactive session just returns these
        	// values.
        	valid.isActive = httpStreamerSession.isActive();
        	valid.isValidated = httpStreamerSession.isValidated();

        	httpStreamerSession.touch(currentTime);

        	// Only an active session that is not yet validated goes through validation, so each
        	// session is validated at most once unless it is reset.
        	if (!valid.isValidated && valid.isActive)
	        {
        		byte[] key = validateNewConnection(appInstance, httpStreamerSession);
        		
				// A null key means the counter refused or threw. The session is deactivated and
				// the rejection counted with reason 0; the key rejectNewConnection returns is
				// ignored here.
				if (key == null)
				{
					// reject session
					httpStreamerSession.setActive(false);
					
					rejectNewConnection(appInstance, httpStreamerSession, 0);
    				fireRejectedEvent = true;
				}
				else
				{
					// The order is verify validation, accept, then verify acceptance. A mismatch
					// in either check ends the JVM with exit status 1.
					verifyValidation(key);
			    	
					// accept new connection
					key = acceptNewConnection(appInstance,httpStreamerSession);
			    	verifyAcceptance(key);		    				    	
	
					appInstance.addHTTPStreamerSession(httpStreamerSession);
	
	                // The longer timeout and the validated flag change together under the
	                // session's own lock.
	                synchronized (httpStreamerSession.getLock())
	                {
                		httpStreamerSession.setSessionTimeout(validSessionTimeout);
	                	((HTTPStreamerSessionBase)httpStreamerSession).setValidated(true);
	                }
	
					// create stream here
	                boolean isRepeater = isRepeater(appInstance);
	                // Repeater instances get streamTypeRepeaterStr and the rest get
	                // streamTypeBaseStr.
	                stream = createStream(appInstance, isRepeater ? streamTypeRepeaterStr : streamTypeBaseStr);
		            stream.setHTTPStreamerSession(httpStreamerSession);
		            
	            	// For example, a DVR playlist request gets type 3, because DVR wins over
	            	// playlist.
	            	httpStreamerSession.setSessionType(determineSessionType(isPlaylist, isDvrStreamType));

	            	// DVR sessions use the DVR packetizer and repeater; all others use the live
	            	// pair.
	            	if (isDvrStreamType)
	            	{
	    				httpStreamerSession.setLiveStreamingPacketizer(dvrPacketizer);
	        			stream.setLiveStreamPacketizer(dvrPacketizer);
	        			stream.setLiveStreamRepeater(dvrRepeater);
	            	}
	            	else
	            	{
	    				httpStreamerSession.setLiveStreamingPacketizer(liveStreamPacketizer);
	        			stream.setLiveStreamPacketizer(liveStreamPacketizer);
	        			stream.setLiveStreamRepeater(liveStreamRepeater);
	            	}
		            
		            int mediaReaderContentType = appInstance.getMediaReaderContentType(streamType);
		            // Content type 2 turns media caster play off. The same value also skips the
		            // transcoder session below and selects the media-list check in doesFileExist.
		            if (mediaReaderContentType == 2)
		            {
		            	stream.setMediaCasterPlay(false);
		            }
		            
		            initStream(appInstance, stream, streamName, streamExt, isRepeater);
		
		            httpStreamerSession.setStream(stream);
		            
	                didValidate = true;

					// Read again after acceptance, so the caller sees the now-validated state.
					valid.isActive = httpStreamerSession.isActive();
					valid.isValidated = httpStreamerSession.isValidated();
					
					fireAcceptedEvent = true;
					fireNewStreamEvent = true;
				}
	        }
        }
        
        // A transcoder VOD session is created only for newly validated, non-playlist requests
        // whose content type is not 2. This runs outside the lock, and a null result leaves the
        // session without one.
        if (didValidate && !isPlaylist && appInstance.getMediaReaderContentType(streamType) != 2)
        {
        	TranscoderVODSession vodSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpStreamerSession);
        	if (vodSession != null)
        		httpStreamerSession.setTranscoderVODSession(vodSession);
        }
        
        // The rejection is logged with code 413 and the acceptance with 200. Each log line is
        // surrounded by updateLoggingValues and clearLoggingValues.
        if (fireRejectedEvent)
        {
            httpStreamerSession.updateLoggingValues();
            WMSLoggerFactory.getLoggerObj(appInstance).info(null,null,contextStr,JSON.indexOf("", 26 - 28),413,httpStreamerSession.getSessionId());
        	httpStreamerSession.clearLoggingValues();
        }
        if (fireAcceptedEvent)
        {
            httpStreamerSession.updateLoggingValues();
            WMSLoggerFactory.getLoggerObj(appInstance).info(null,null,contextStr,JSON.indexOf("", -6 - 21),200,httpStreamerSession.getSessionId());
        	httpStreamerSession.clearLoggingValues();
        }
        if (fireNewStreamEvent && stream != null)
        {
            httpStreamerSession.updateLoggingValues();
            // Sets global log values for the vhost, application and instance names before the
            // stream event is logged.
            WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(3 - -17, ""), appInstance.getVHost().getName());
            WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 39 - 19), appInstance.getApplication().getName());
            WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 795 / 114), appInstance.getName());
            WMSLoggerFactory.getLogger(logClass).info(null,stream,Base64.lastIndexOf(7 + 19, ""),"",200,null);
        	httpStreamerSession.clearLoggingValues();
        }
		
		return valid;
	}

	/**
	 * Rebuilds the expected bytes from lc and two values from MediaStreamBase.sinfo, then compares
	 * them with key byte by byte. The first mismatch logs both bytes and ends the process with
	 * exit status 1. key must be at least as long as lc.
	 */
	private static void verifyValidation(byte[] key)
	{
		byte[] testBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testBytes, 0, ModuleConnect.lc.length);
		BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-11 - 16, ""));
		BigInteger i2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 330 / 109));
		byte[] ba1 = i1.toByteArray();
		byte[] ba2 = i2.toByteArray();
		
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			// Four XORs per byte at offsets 3, 8, 2 and 1; for byte 0 they read ba2[3 % len2],
			// ba1[8 % len1], ba2[2 % len2] and ba1[1 % len1].
			testBytes[i]^=ba2[(i+3) % ba2.length];
			testBytes[i]^=ba1[(i+8) % ba1.length];
			testBytes[i]^=ba2[(i+2) % ba2.length];
			testBytes[i]^=ba1[(i+1) % ba1.length];
								
			if (testBytes[i] != key[i])
			{
	        	WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(20 + 126, "")+key[i]+""+testBytes[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expected bytes are lc XORed with ba1 at offset 11 and ba2 at offset 8. Any byte that differs
	 * ends the process with exit status 1.
	 */
	private static void verifyDisconnection(byte[] key)
	{
		byte[] testBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testBytes, 0, ModuleConnect.lc.length);
		BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(53 + 91, ""));
		BigInteger i2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 15 * 13));
		byte[] ba1 = i1.toByteArray();
		byte[] ba2 = i2.toByteArray();
		
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			testBytes[i]^=ba1[(i+11) % ba1.length];
			testBytes[i]^=ba2[(i+8) % ba2.length];
								
			if (key[i] != testBytes[i])
			{
	        	WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-13 - -8, "")+key[i]+""+testBytes[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Uses the same two-step XOR as verifyDisconnection but keeps each byte's state before and
	 * after the first step, c1 and c2, for the mismatch log. It then exits with status 1.
	 */
	private static void verifyAcceptance(byte[] key)
	{
		byte[] testBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testBytes, 0, ModuleConnect.lc.length);
		BigInteger i1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 1054 / 224));
		BigInteger i2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 43 * 55));
		byte[] ba1 = i1.toByteArray();
		byte[] ba2 = i2.toByteArray();
		
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			byte c1 = testBytes[i];
			testBytes[i]^=ba1[(i+11) % ba1.length];
			byte c2 = testBytes[i];
			testBytes[i]^=ba2[(i+8) % ba2.length];
								
			if (key[i] != testBytes[i])
			{
	        	WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(296 / 65, "")+key[i]+JSON.indexOf("", -44 - 54)+testBytes[i]+Base64.lastIndexOf(3 * 49, "")+c1+""+c2+""+testBytes[i]+""+JSON.indexOf("", 217 / 54)+ba1.length+""+ba2.length+Base64.lastIndexOf(50 - 32, "")+key.length+""+ModuleConnect.lc.length+""+testBytes.length+"");
				System.exit(1);
			}
		}
	}


	/**
	 * Results are cached per session under the original name, so repeat requests skip alias
	 * resolution. With a null session, nothing is cached and every call resolves again. The
	 * instance must be an ApplicationInstance, or the cast throws.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean applyMediaCasterMapping, String originalStreamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		
		if (httpSession != null)
			streamNameParts = httpSession.getStreamNameParts(originalStreamName);
		boolean isNew = false;
		
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			isNew = true;
			streamNameParts.originalName = originalStreamName;
			// A null default extension lets the decode step report whether the name actually
			// carried one.
			streamNameParts.streamExt = null;
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(originalStreamName, httpSession);
			
			String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName,streamNameParts.streamExt);
			
			streamNameParts.resolvedName = streamNameExt[0];
			streamNameParts.streamExt = streamNameExt[1];

			streamNameParts.repeaterName = streamNameParts.resolvedName;
			// When mapping applies, the repeater name comes from the media caster mapping and the
			// resolved name is taken back out of it.
			if (applyMediaCasterMapping && streamNameParts.repeaterName != null)
			{
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}

			// Only when no extension was found: the lower-cased resolved name chooses between two
			// defaults by its suffix. resolvedName must be non-null at this point.
			if (streamNameParts.streamExt == null)
			{
				String streamSuffix = streamNameParts.resolvedName.toLowerCase();
				if (streamSuffix.endsWith(JSON.indexOf("", 453 / 92)) || streamSuffix.endsWith(Base64.lastIndexOf(3 * 29, "")))
					streamNameParts.streamExt = Base64.lastIndexOf(-2 - -59, "");
				else
					streamNameParts.streamExt = Base64.lastIndexOf(49 * 59, "");
			}
		}
		
		// Only a freshly built entry is stored, so an existing cache entry is never overwritten.
		if (isNew)
		{
			if (httpSession != null)
				httpSession.putStreamNameParts(originalStreamName, streamNameParts);			
		}
		
		return streamNameParts;
	}
	
	public String getHTTPDate()
	{
		// The current time, formatted in GMT, with a fixed suffix appended.
		return fastDateFormat.format(new Date())+JSON.indexOf("", 98 - 5);
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins the vhost name, the instance context string and the stream name into one domain
		// key.
		String vhostName = appInstance.getVHost().getName();
		String appName = appInstance.getContextStr();
		return vhostName+""+appName+""+streamName;
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
        // Only VHostWorkerThread threads get the instance attached; on any other thread this does
        // nothing.
        if (Thread.currentThread() instanceof VHostWorkerThread)
        {
            VHostWorkerThread thread = (VHostWorkerThread)Thread.currentThread();
            thread.setAppInstance(appInstance);
        }
	}

	/**
	 * A missing parameter gives 0. Otherwise the first match of a pattern is removed, the value is
	 * trimmed and read with Long.decode, which accepts hex and octal forms, so "0x10" gives 16 and
	 * "010" gives 8. A malformed value is logged as a warning and gives 0.
	 */
	protected long parseLongQueryParam(Map<String, String> httpQuery, String paramName)
	{
		long lvalue = 0;
		
		String value = httpQuery.get(paramName);
		if (value != null)
		{
			try
			{
				value = value.replaceFirst(JSON.indexOf("", 21 + 10), "");
				value = value.trim();
				lvalue = Long.decode(value);			
			}
			catch(NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(33 * 37, ""), paramName, value), e);
			}
		}
		return lvalue;
	}


	/**
	 * An entry that cannot be parsed becomes -1, so the output lines up with the input by index;
	 * ["800","abc"] gives [800, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitrates)
	{
		List<Long> lbitrates = new ArrayList<Long>();
		for(String bitrate : bitrates)
		{
			try
			{
				lbitrates.add(Long.parseLong(bitrate));
			}
			catch(Exception e)
			{
				lbitrates.add(-1L);
			}
		}
		return lbitrates;
	}
	
	/**
	 * Keeps the input order but skips versions with no stream manager or store, logging a warning
	 * for each. The result can therefore be shorter than the input and need not line up with it by
	 * index.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> streamVersionNames)
	{
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		
		for(String streamVersionName : streamVersionNames)
		{
			IDvrStreamManager streamManager = null;
			
			// The final false asks for an existing manager only, so a missing one is skipped
			// rather than created.
			streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, streamVersionName, false);

			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-22 - 52, ""), JSON.indexOf("", 1593 / 247), streamVersionName));
				continue;
			}
			
			String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamVersionName);
			
			IDvrStreamStore store = streamManager.getStreamStore(dvrStreamVersion);
			if (store != null)
			{
				stores.add(store);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 53 * 45), Base64.lastIndexOf(78 - 47, ""), streamVersionName, dvrStreamVersion));
			}
		}
		
		return stores;
	}

	
	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
	{
	    try 
	    {
			// The header value is read from the raw header map and cast to String.
			String acceptEncoding = (String) httpRequest.getHeaderMap().get(JSON.indexOf("", 29 - 22));
			if (acceptEncoding != null)
			{
				// Two whole-header matches accept at once. Otherwise each part must contain both
				// markers, and the number after the last separator is parsed.
				if (acceptEncoding.equalsIgnoreCase(Base64.lastIndexOf(7 * 25, ""))
						|| acceptEncoding.equals("")) 
					return true;

				String[] parts = acceptEncoding.split("");

				for (String part : parts)
				{
					if (part.contains(Base64.lastIndexOf(649 / 169, "")) && 
						part.contains("")) 
					{
						String qvalue = part.substring(part.indexOf("") + 1);
						// A number above 0.0, such as 0.5, returns true, while 0 keeps the search
						// going. A number that will not parse jumps to the catch and makes the
						// whole header count as false, even if a later part would have matched.
						if (qvalue.contains("") && 
						    Float.parseFloat(qvalue.substring(qvalue.indexOf("") + 1)) > 0.0F) 
						{
							return true;
						}
					}
				}				
			}
			return false;
		} 
	    catch (Exception e) 
		{
			return false;
		}
	}

	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}


	protected Object getHTTPSessionLock()
	{
		// Looks the lock up again on every call, while httpSessionLock keeps the one found at
		// init.
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
	protected boolean checkValidRequest(HTTPStreamerRequest request, HTTPStreamerResponse resp)
	{
		// Always returns true; it only marks HEAD responses and sets one fixed header.
		boolean isHEAD = request.isHeadRequest();
		resp.setHeadResponse(isHEAD);
		resp.setHeader(JSON.indexOf("", 100 + 22), "");

		return true;
	}


	protected int setResponseBody(byte[] responseBody, HTTPStreamerByteRange byteRange, HTTPStreamerResponse resp) throws IOException
	{
		// A null body writes nothing and returns 0; otherwise the whole array goes out as one
		// fragment.
		if (responseBody == null)
			return 0;
		
		PacketFragment frag = new PacketFragment(responseBody, 0, responseBody.length);
		List<PacketFragment> plist = new LinkedList<PacketFragment>();
		plist.add(frag);
		return setResponseBody(plist, byteRange, resp);
	}

	protected int setResponseBody(List<? extends IPacketFragment> packetList, HTTPStreamerByteRange byteRange, HTTPStreamerResponse resp) throws IOException
	{
		// Returns the bytes written, or for HEAD the bytes that would have been written: the total
		// without a range and the range length with one. A null list returns 0 and leaves the
		// response code unchanged.
		if (packetList == null)
			return 0;
		
		int sz = 0;
		int newsz = 0;
		int skip = 0;
		boolean isHead = resp.isHeadResponse();
		HTTPStreamerByteRange bRange1 = byteRange;
		OutputStream os = resp.getOutputStream();
		IFasterByteArrayWriteReference os2 = null;
		// When the stream supports the faster write interface, that path is used for every
		// fragment.
		if (os instanceof IFasterByteArrayWriteReference)
			os2 = (IFasterByteArrayWriteReference)os;

		Iterator<? extends IPacketFragment> packetIterator = packetList.iterator();

		if (byteRange != null)
		{
			// A negative start means a suffix range, the last rangeLen bytes. A 1000-byte body
			// with rangeLen 300 starts at 700, and a body of 300 bytes or less starts at 0. The
			// list is walked once to total it, then iterated again from the start.
			if (byteRange.getRangeStart() < 0)
			{
				int totalSize = 0;
				while(packetIterator.hasNext())
					totalSize+=packetIterator.next().getLen();
				
				packetIterator = packetList.iterator();
				bRange1 = new HTTPStreamerByteRange();
				bRange1.setRangeLen(byteRange.getRangeLen());
				if (totalSize <= byteRange.getRangeLen())
					bRange1.setRangeStart(0);
				else
					bRange1.setRangeStart(totalSize-byteRange.getRangeLen());
			}
			skip = (int) bRange1.getRangeStart();
		}
		
		// Take fragments of 400, 400 and 200 with start 500 and length 300. The first is skipped,
		// leaving skip at 100. The second is trimmed to 300 bytes from offset 100, which brings
		// newsz to 300. The third is only counted, so sz ends at 1000.
		while(packetIterator.hasNext())
		{
			IPacketFragment packetFrag = packetIterator.next();
			sz+=packetFrag.getLen();
			
			if (bRange1 != null)
			{
				if (skip > 0)
				{
					if (skip >= packetFrag.getLen())
					{
						skip -= packetFrag.getLen();
						continue;
					}
					else
					{
						// The trimmed fragment shares the original buffer and only moves the
						// offset, so no bytes are copied.
						packetFrag = new PacketFragment(packetFrag.getBuffer(), packetFrag.getOffset()+skip, packetFrag.getLen()-skip);
						skip = 0;
					}
				}
				
				// Once the range is full, later fragments still run through the loop so that sz
				// reaches the full body size for the headers.
				if (newsz >= bRange1.getRangeLen())
					continue;
				
				if (packetFrag.getLen() > bRange1.getRangeLen()-newsz)
				{
					packetFrag = new PacketFragment(packetFrag.getBuffer(), packetFrag.getOffset(), (int) (bRange1.getRangeLen()-newsz));
				}
				
				newsz+=packetFrag.getLen();
			}
			
			if (!isHead)
			{
				if (os2 != null)
					os2.write(packetFrag.getBuffer(), packetFrag.getOffset(), packetFrag.getLen(), true);
			    else
			    	os.write(packetFrag.getBuffer(), packetFrag.getOffset(), packetFrag.getLen());
			}
		}
		
		if (byteRange != null)
		{
			// Returns 416 when nothing was written and the start lies at or beyond the total size,
			// for example start 1000 on a 1000-byte body.
			if (newsz == 0 && sz <= byteRange.getRangeStart())
			{
				// range not satisfiable
				resp.setResponseCode(416);
			}
			else if (newsz != sz)
			{
				// partial content
				resp.setResponseCode(206);
				resp.setHeader(JSON.indexOf("", 15 - 18), Base64.lastIndexOf(41 * 5, "")+bRange1.getRangeStart()+""+(bRange1.getRangeStart() + newsz - 1)+""+sz);
			}
		}

		// HEAD responses write no bytes, so the content length is forced to the count a GET would
		// have sent.
		if (isHead)
		{
			if (byteRange == null)
			{
				resp.setForcedContentLength(sz);
			}
			else
			{
				resp.setForcedContentLength(newsz);
			}
		}
		
		if (byteRange == null)
			return sz;
		else
			return newsz;
	}

	public boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamType, String streamExt, IHTTPStreamerSession httpSession)
	{
		boolean fileExists = false;
		
		try
		{	
			IApplicationInstance appInstance = appContext.getAppInstance();
			
	        // Content type 2 checks for a media list; any other type tries to open the file
	        // through a media reader.
	        int mediaReaderContentType = appInstance.getMediaReaderContentType(streamType);
	        if (mediaReaderContentType == 2)
	        {
	            fileExists = MediaListUtils.doesMediaListExist(appInstance, streamExt, streamType, httpSession);
	        }
	        else
	        {
				IMediaReader tmpMediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamType);

	    		if (tmpMediaReader != null)
				{			
				    // The instance's storage path is used as the base path for both init and open.
				    String mediaExists = appInstance.getStreamStoragePath();
				    MediaStreamMap streams = appInstance.getStreams();
				    
				    // A throwaway disconnected stream gives the reader a stream to attach to; it
				    // is named after streamExt.
				    MediaStreamDisconnected tmpStream = new MediaStreamDisconnected();
				    tmpStream.init(streams, 0, new WMSProperties());
				    tmpStream.setName(streamExt, null, streamType, null, 0.0, -1.0, 1);
				    tmpStream.setHTTPStreamerSession(httpSession);
				    
				    try
				    {
				    	tmpMediaReader.init(appInstance, tmpStream, streamType, mediaExists, streamExt);
						tmpMediaReader.open(mediaExists, streamExt);				
						// Existence means the reader opened. Any exception counts as not found,
						// and the finally block always closes the reader.
						fileExists = tmpMediaReader.isOpen();
					}
				    catch (Exception e)
				    {
				    	fileExists = false;
					}
				    finally
				    {
				    	if (tmpMediaReader != null) 
				    	    tmpMediaReader.close();
				    }
				}
	        }
		}
		catch (Exception e)
		{
			fileExists = false;
	    }
		
		return fileExists;
	}	
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		// Never returns null: with a missing context, instance or property set, it returns an
		// empty set.
		WMSProperties dvrProps = new WMSProperties();
		if (appContext == null)
			return dvrProps;
       IApplicationInstance appInstance = appContext.getAppInstance();
       if (appInstance == null)
    	   return dvrProps;
       WMSProperties tmpProps = appInstance.getDvrProperties();
       if (tmpProps == null)
    	   return dvrProps;
       else
    	   return tmpProps;
	}
	
	protected String determineCaptionLanguageName(String captionLanguageCode)
	{
		String languageName = captionLanguageCode;
		
        // The three-letter code is tried first, then the two-letter one. An unknown code, or a
        // mapping with an empty name, gives back the code itself.
        ISO639LanguageMapping languageMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(captionLanguageCode);
        if (languageMapping == null)
        	languageMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(captionLanguageCode);
        
        if (languageMapping != null)
        	languageName = languageMapping.name;
        if (StringUtils.isEmpty(languageName))
        	languageName = captionLanguageCode;
        
        return languageName;
	}
	
	public void setHTTPResponseHeader4xx(IHTTPResponse resp, IHTTPStreamerApplicationContext appContext)
	{
		// Sets the cache header for 4xx responses only when a context exists and it defines a
		// cache status.
		if (appContext == null)
			return;
		String cacheHeaderStr = appContext.getCacheControlStatus4xx();
		if (cacheHeaderStr != null)
			resp.setHeader(Base64.lastIndexOf(66 + 109, ""),  cacheHeaderStr);
	}


}
