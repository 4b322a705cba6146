/*
 * Holds the per-client state of one HTTP streaming session and the shared behaviour that concrete
 * session classes inherit. extractHTTPRequestInfo copies request details in, touch records
 * activity, and isTimeout compares that activity against the configured timeout. shutdownLocked
 * and shutdown tear the session down in a fixed order. Most mutable flags are guarded by the
 * shared lock object, while the stream-name-parts map and the stream-domain set are each
 * synchronized on themselves. updateLoggingValues and clearLoggingValues bracket a log call:
 * shutdown publishes session details as global logger values, logs, and then removes those values.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Declared abstract so that only subclasses are created; it supplies the IHTTPStreamerSession
 * members they have in common.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	
	/**
	 * Formatter used by getHTTPDate. Its pattern is fetched when the session is built, and it
	 * formats in GMT with the US locale, so the output does not depend on the server's default
	 * zone or language. FastDateFormat is thread-safe, so request threads can share this one
	 * instance.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.indexOf("", -45 - 11), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Private, so subclasses change it only through setValidated, which holds the lock.
	 */
	private boolean validated = false;

	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the timestamps passed to isTimeout. With millisecond
	 * timestamps, the default means 20 seconds.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * Stays -1 until the first touch; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and never changed afterwards, so a session that is never
	 * touched still times out.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor for the timeout fields, the active, validated and play-logged flags, the user
	 * headers, the file info map and the stream reference during shutdown.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshot for addIOPerformance. It is kept separate from the one below so that two
	 * callers can each receive their own deltas.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by its own monitor, not by lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String,HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Extra response headers. They are guarded by lock and copied onto each response by
	 * addUserHTTPHeaders.
	 */
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	
	protected String cookieStr = null;
	
	/**
	 * Request headers merged in by extractHTTPRequestInfo. The getters hand out copies or single
	 * lookups.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;

	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Guarded by its own monitor. Entries built from stream names must match the form produced by
	 * getStreamDomainStr.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();

	protected long playStart = 0L;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used by the one-argument redirectSession and by doSessionRedirect(resp) unless a caller
	 * overrides it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;

	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String,IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String,IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	private DvrSessionInfo dvrSessionInfo;

	protected boolean isHTTPOrigin = false;
	
	/**
	 * Starts true so that exactly one call to getAndClearNotifyCreate receives true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
    
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Builds a stream-domain key from the virtual host name, the application context string
		// and the stream name. addStreamDomainStrs relies on it, so appInstance must be non-null,
		// and keys added directly through addStreamDomainStr must use the same form.
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	public void lockRepeaterStreams(List<String> publishedMediaCasters, String mediaCasterPrimary, String mediaCasterStream, String mediaCasterEdge)
	{
		// Passes this session's appInstance so that shutdown can release the same streams through
		// unlockRepeaterStreams.
		mediaCasterStreamLock.lockRepeaterStreams(publishedMediaCasters, appInstance, mediaCasterPrimary, mediaCasterStream, mediaCasterEdge);
		
	}
	
	private final void unlockRepeaterStreams()
    {
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
    }

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void touch(long timestamp)
	{
		// Written under lock so that isTimeout reads a value consistent with timeoutSession and
		// sessionTimeout.
		synchronized(lock)
		{
			lastRequest = timestamp;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	/**
	 * Returns true only when timeoutSession is set and more than sessionTimeout has passed since
	 * the last touch. If there has been no touch, the time is measured since the first isTimeout
	 * call. Example: sessionTimeout 20000 and lastRequest 1000 give true at 21500 (20500 > 20000)
	 * but false at 21000, because the comparison is strict. When timeoutSession is false, the
	 * result is always false, but firstCheck is still recorded.
	 */
	public boolean isTimeout(long timestamp)
	{
		boolean isTimeout = false;
		synchronized(lock)
		{
			if (firstCheck == -1)
				firstCheck = timestamp;
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (timestamp - lastRequest > sessionTimeout)
						isTimeout = true;
				}
				else
				{
					if (timestamp - firstCheck > sessionTimeout)
						isTimeout = true;
				}
			}
		}
		return isTimeout;
	}
	
	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;		
		}
	}
	
	public boolean isActive()
	{
		synchronized(lock)
		{
			return this.isActive;
		}
	}
	
	/**
	 * Only VHostWorkerThread carries an application context; on any other thread this does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
        Thread thread = Thread.currentThread();
        if (thread instanceof VHostWorkerThread)
        {
            VHostWorkerThread vhostThread = (VHostWorkerThread)thread;
            vhostThread.setAppInstance(appInstance);
        }
       
	}
	
	/**
	 * Reads appInstance under lock, then works outside it so that the adapter and the application
	 * can take their own locks. The session is marked inactive first, then the adapter is asked to
	 * shut it down, and then it is removed from the application. Each failing step is logged and
	 * does not stop the next one. The adapter is called even when appInstance is null and receives
	 * null.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		synchronized(lock)
		{
			appInstance = this.appInstance;
		}
		
		if (appInstance != null)
		{
            setThreadContext(appInstance);
		}
		
		// Done before the adapter call so that other threads checking isActive stop using the
		// session while it is torn down.
		setActive(false);
		
		try
		{
			if (httpStreamerAdapter != null)
			{
				httpStreamerAdapter.shutdownSession(appInstance, this);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.indexOf("", 891 / 234));
		}
		
		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(17 * 33, ""));
			}
		}
	}
	
	/**
	 * Snapshots stream and appInstance under lock, then releases resources in order. It unlocks
	 * the repeater streams, shuts down the VOD transcoder for the stream, writes any pending play
	 * log entry, clears the stream reference, closes the stream, removes it from the application's
	 * stream map and detaches it from this session. Each step has its own try block so that one
	 * failure does not skip the rest.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streams = null;
		TranscoderVODSession transcoderVODSession = null;
		synchronized(lock)
		{
			stream = this.stream;
			
			appInstance = this.appInstance;
		}
		
		if (appInstance != null)
		{
			streams = appInstance.getStreams();

			// Fetched only when there is an application, so without one the transcoder shutdown
			// below is skipped even if a stream exists.
			transcoderVODSession = getTranscoderVODSession();
			
            setThreadContext(appInstance);
		}
		
		
		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(1141 / 219, ""));
		}
		
		if (stream != null)
		{
			if (transcoderVODSession != null)
			{
				try
				{
					transcoderVODSession.shutdown(stream);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(55 - -63, ""));
				}
			}
		}
		
		// Log any outstanding playLog info
		try
		{
			// The play-logged flag is cleared after logging, so a second shutdown call does not
			// log the same play again.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				// Logged with a fixed status of 200 and the stream name. It sits between
				// updateLoggingValues and clearLoggingValues so the entry carries the session's
				// details, and an exception there (for example a non-numeric session id) lands in
				// the catch below.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, JSON.indexOf("", 61 - 24), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.indexOf("", 57 + 1));
		}

		// Cleared under lock before the close, so code that reads the stream through the lock no
		// longer sees one that is being closed.
		synchronized(lock)
		{
			this.stream = null;
		}

		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(126 + 109, ""));
			}
		}

		if (stream != null)
		{
			if (streams != null)
			{
				try
				{
					updateLoggingValues();
					// Removal is keyed by the stream's source. It is wrapped in the logging
					// values, so any logging done during removal carries this session's details.
					streams.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.indexOf("", 93 + 36));		
				}
			}
			// The back-reference is cleared even when there is no stream map to remove the stream
			// from.
			stream.setHTTPStreamerSession(null);	
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean isValidated)
	{
		synchronized(lock)
		{
			this.validated = isValidated;
		}
	}

	/**
	 * Atomically returns the previous flag and sets it. The first caller receives false and is the
	 * one that should log; later callers receive true. Example: two threads calling at once get
	 * false and true, never false twice.
	 */
	public boolean checkAndSetPlayLogged()
	{
		synchronized(lock)
		{
			boolean currentValue = isPlayLogged;
			if (!currentValue)
				isPlayLogged = true;
			return currentValue;
		}
	}

	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Takes a snapshot of the stream's media counter and hands perf both that snapshot and the
	 * previous one. It then keeps the snapshot as the new baseline, so the next call measures from
	 * this point. Without a stream, perf is left unchanged.
	 */
	public void addIOPerformance(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter currentCounter = stream.getMediaIOPerformance().clone();
			perf.addDifference(currentCounter, totalIOPerformanceLast);
			totalIOPerformanceLast = currentCounter;
		}
	}

	/**
	 * Same as addIOPerformance but with its own baseline, so calls to one method do not shift the
	 * starting point of the other.
	 */
	public void addIOPerformance2(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter currentCounter = stream.getMediaIOPerformance().clone();
			perf.addDifference(currentCounter, totalIOPerformance2Last);
			totalIOPerformance2Last  = currentCounter;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes session details as global logger values and must be paired with clearLoggingValues
	 * afterwards. The session id must parse as an int, or Integer.parseInt throws
	 * NumberFormatException. appInstance, its application and the virtual host must be non-null.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(939 / 232, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-24 - -27, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 274 / 82), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 22 - 35), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 28 - -34), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 58 + 64), getVHost().getName());
		
		String uri = getUri();
		String queryStr = getQueryStr();
		// The query is appended only when it is non-empty. This local uri therefore differs from
		// getUri(), which the other two entries below use as the bare path.
		if (queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;
		
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.lastIndexOf(223 / 39, ""));
		
		// The prefix combines a fetched string with the server address and port from
		// extractHTTPRequestInfo, so the logged URLs include the host the client asked for.
		String logPrefix = Base64.lastIndexOf(100 + 22, "")+serverIp+""+serverPort+"";
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(63 * 53, ""), logPrefix + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-29 - -58, ""), logPrefix + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(29 * 13, ""), logPrefix + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(47 - 58, ""), logPrefix + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 804 / 127), streamName);
		// When there is no query, the query entries are removed instead of being left over from an
		// earlier call.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 67 + 34), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(50 + 43, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 389 / 63), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 811 / 220));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(837 / 213, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", -37 - 42));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(134 / 33, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(21 + 44, ""), userAgent);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(23 * 19, ""), this.serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(13 * 17, ""), this.serverPort);
		
		// The lookup is keyed by the current stream name and taken under lock. With no file info
		// recorded, the file entries are simply not set.
		HTTPStreamerFileInfo fileInfo = getFileInfo(this.streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(102 - 11, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(14 + 46, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 91 + 126), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 62 + 55), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 60 + 117), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(74 + 7, ""), new Long(ioPerformanceCounter.getMessagesInBytes()));
		
		// Dividing by 1000.0 gives a fractional value; for example, 12500 becomes 12.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-27 - 13, ""), elapsedTime.getTime()/1000.0);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-17 - 30, ""), streamPosition);

	}
	
	/**
	 * Removes a fixed list of 25 global log values so that they do not carry over into log calls
	 * made after this session's logging is done.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-54 - 48, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 611 / 136));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(188 / 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(45 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 46 - 2));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 1298 / 237));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(51 * 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-5 - -41, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(387 / 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(15 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(57 * 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 41 + 57));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 2 - 63));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 55 - -10));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 45 * 63));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 938 / 170));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 94 - 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(51 - -62, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(53 - 48, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(32 - -33, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(64 - 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(29 + 101, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 95 + 29));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(107 + 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1280 / 246, ""));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills the session from request headers. The referrer comes from one header and falls back to
	 * a second when the first is missing. Server host and port come from a header split at a
	 * separator, defaulting to the request's server port. The URL header is decoded and split into
	 * path and query. The remote address is recorded, and all headers are merged into httpHeaders.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		String referrer = req.getHeader(Base64.lastIndexOf(25 * 3, ""));
		if (referrer == null)
			referrer = req.getHeader(Base64.lastIndexOf(27 - 37, ""));
		
		setReferrer(referrer);
	
		String serverIp = req.getHeader(JSON.indexOf("", 752 / 180));
		int serverPort = req.getServerPort();
		if (serverIp != null)
		{
			int sep = serverIp.indexOf("");
			if (sep >= 0)
			{
				try
				{
					// If the text after the separator is not a number, the exception is ignored
					// and the port from req.getServerPort() stays. The host is still cut at the
					// separator.
					serverPort = Integer.parseInt(serverIp.substring(sep+1));
				}
				catch (Exception e) {}
				serverIp = serverIp.substring(0,sep);
			}
		}
		
		setServerIp(serverIp);
		setServerPort(serverPort);
		
		String url = req.getHeader(JSON.indexOf("", 57 * 21));
		String queryStr = null;
		if (url != null)
		{
			url = HTTPStreamerUtils.urlDecode(url);
			int pos = url.indexOf("");
			// A separator at position 0 does not split, so in that case the whole decoded value
			// becomes the URI and the query stays null.
			if (pos > 0)
			{
				queryStr = url.substring(pos+1);
				url = url.substring(0, pos);
			}
		}
		
		setUri(url);
		setQueryStr(queryStr);
		setUserAgent(req.getHeader(Base64.lastIndexOf(11 * 51, "")));
		setCookieStr(req.getHeader(Base64.lastIndexOf(-32 - 62, "")));

		setIpAddress(req.getRemoteAddr());
		
		// putAll merges, so repeated calls keep headers from earlier requests unless a new request
		// overwrites the same name.
		httpHeaders.putAll(req.getHeaderMap());
	}
	
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		// Holds lock for the whole copy so that a concurrent setUserHTTPHeader cannot change the
		// map during iteration.
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> iter = userHTTPHeaders.keySet().iterator();
				String key = null;
				while(iter.hasNext())
				{
					key = iter.next();
					resp.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String headerStr, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(headerStr, value);
		}
	}
	
	public Map<String,String> getUserHTTPHeaders()
	{
		// Copies under lock and returns the copy, so callers can iterate it without holding the
		// lock.
		Map<String,String> map = new HashMap<String,String>();
		synchronized(lock)
		{
			map.putAll(userHTTPHeaders);
		}
		return map;
	}
	
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> headerMap = new HashMap<String,String>();
		headerMap.putAll(httpHeaders);
		return headerMap;
	}
	
	public String getHTTPHeader(String header)
	{
		return httpHeaders.get(header);
	}
	
	/**
	 * Lowercases the name before lookup, unlike getHTTPHeader, which uses the name as given. A
	 * missing value and a non-numeric value both return 0, so 0 cannot be told apart from a real
	 * zero.
	 */
	public int getHTTPIntHeader(String header)
	{
		try
		{
			String val = httpHeaders.get(header.toLowerCase());
			if (val == null)
				return 0;
			
			return Integer.parseInt(val);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(httpHeaders.keySet());
		return set;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(streamName);
		}
	}
	
	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}
	
	public boolean isFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	/**
	 * Copies the set under its monitor and builds the string outside it. An empty set yields an
	 * empty string.
	 */
	public String validStreamDomainToString()
	{
		List<String> tempStreamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			tempStreamDomainStrList.addAll(streamDomainStrSet);
		}
		
		String list = "";
		for(String streamDomainStr : tempStreamDomainStrList)
		{
			if (list.length() > 0)
				list+="";
			list += streamDomainStr;
		}
		
		return list;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> tempStreamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			tempStreamDomainStrList.addAll(streamDomainStrSet);
		}
		return tempStreamDomainStrList;
	}
	
	/**
	 * Converts each stream name into a key with this session's appInstance before adding it.
	 * Duplicate names collapse into one set entry.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName : streamNames)
			{
				String streamMatchStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamMatchStr);
			}
		}
	}
	
	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}
	
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
    /**
     * Keeps the current response code, which defaults to 302 unless set earlier.
     */
    public void redirectSession(String redirectURL)
    {
    	this.redirectSession = true;
    	this.redirectSessionURL = redirectURL;
    }
    
    public void redirectSession(String redirectURL, int code)
    {
    	this.redirectSession = true;
    	this.redirectSessionURL = redirectURL;
    	this.redirectSessionCode = code;
    }
    
    /**
     * Current time formatted in GMT by fastDateFormat, with a fixed suffix appended.
     */
    public String getHTTPDate()
    {
        return fastDateFormat.format(new Date()) + Base64.lastIndexOf(41 * 7, "");
    }

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	public void doSessionRedirect(IHTTPResponse resp)
	{
		doSessionRedirect(resp, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}

	/**
	 * The URL header and the content type are each set only when non-null. User headers and the
	 * date header are added before the response code. The stored redirectSessionBody is written
	 * even when the URL and code come from the arguments. Any exception is logged and not
	 * rethrown, so the response may be only partly written.
	 */
	public void doSessionRedirect(IHTTPResponse resp, String redirectURL, String contentType, int code)
	{
		try
		{
			if (redirectURL != null)
				resp.setHeader(Base64.lastIndexOf(-37 - -16, ""), redirectURL);
	
			if (contentType != null)
				resp.setHeader(Base64.lastIndexOf(24 - -11, ""), contentType);
	
			addUserHTTPHeaders(resp);
			
			resp.setHeader(Base64.lastIndexOf(45 * 19, ""), getHTTPDate());
			resp.setResponseCode(code);
			if (redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(127 + 48, ""), e);
		}
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}
	
	/**
	 * getAndSet makes the check and the clear a single atomic step: only one caller, across all
	 * threads, sees true.
	 */
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers are seen by this session.
	 */
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	/**
	 * Returns the live map. getTranscoderVODIndex(String) reads it under the transcoder session's
	 * lock, not under this session's lock.
	 */
	public Map getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}

	/**
	 * Does nothing by default; subclasses may override it.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String path)
	{
		
	}

	/**
	 * Looks up a destination index under the transcoder session's lock; null without a transcoder session.
	 */
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationName)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return null;
		
		IHTTPStreamerTranscoderVODDestinationIndex destIndex=null;
		synchronized(transcoderVODSession.getLock())
		{
			destIndex = transcoderVODIndexDestinationsMap.get(destinationName);
		}
		
		return destIndex;
	}
	
	
	/**
	 * Uses a per-TCP-session limit of 0 when there is no application context, and registers this
	 * session with the TCP session along with that limit.
	 */
	public void addHTTPSessionToTCPSession(RtmpSessionInfo tcpSessionInfo, IHTTPStreamerApplicationContext appContext)
	{
		int maxHTTPSessionsPerTCPSession = 0;
		if (appContext != null)
		{
			maxHTTPSessionsPerTCPSession = appContext.getMaxHTTPSessionsPerTCPSession();
		}
		tcpSessionInfo.addHTTPSession(this, maxHTTPSessionsPerTCPSession);
	}
}
