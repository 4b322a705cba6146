/*
 * Holds the per-client state of one RTSP/RTP session: its streams, owning application instance,
 * authentication handlers, client and server addresses, redirect settings, byte counters and
 * per-payload packetizer overrides. Streams are kept both in a map by id and in an
 * insertion-ordered list, and the most recently added stream is the current stream for logging and
 * I/O accounting. setAppInstance registers the session with an application instance and arms
 * shutdown. Shutdown runs once per arming: it disconnects the connection counter if the session
 * was connected, detaches from the application, shuts down each stream and unhooks the write
 * listener. RTSP method events go out to registered action listeners over a snapshot of the
 * listener list, and updateLoggingValues and clearLoggingValues set and remove the session's
 * global log values.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession {
	/**
	 * Codes kept in lastAuthenticateMethod; the session starts at AUTHMETHOD_UNKNOWN and only its
	 * setter changes it.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	/**
	 * updateLoggingValues runs this through Integer.parseInt, so it must be a decimal int by the
	 * time logging happens or a NumberFormatException is thrown.
	 */
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * addRTSPStream and removeRTSPStream keep this map and streamsOrder in step. The map finds a
	 * stream by id, and the list keeps add order so its last element is the current stream. Adding
	 * a second stream under an existing id replaces the map entry, but both streams stay in the
	 * list.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = JSON.indexOf("", 39+87);
	protected String cookieStr = null;
	protected String ip = JSON.indexOf("", -34-49);
	protected boolean isSessionValid = true;

	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null only from a setAppInstance call with an instance until the first shutdown. It is
	 * read and cleared under lock, so exactly one shutdown call claims the teardown.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	
	/**
	 * Created together with the session; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;
	
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Snapshots of ioPerformanceCounter taken by the previous addIOPerformance and
	 * addIOPerformance2 calls. Each method has its own snapshot, so two consumers can be fed on
	 * independent schedules.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	/**
	 * The constructor sets its connection type to 1; shutdown passes this holder to the
	 * application's connection counter on disconnect.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	
	protected boolean isConnected = false;
	
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	/**
	 * Read by getTimeRunning, getTimeRunningSeconds and the elapsed-time value in
	 * updateLoggingValues.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency, or the setter is
	 * called.
	 */
	protected int idleFrequency = -1;

	protected boolean debugRTSPSession = false;
	/**
	 * Both start at -1.0, and only their setters change them.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	
	protected boolean shutdownClient = false;
	
	/**
	 * Per-session packetizer overrides keyed by RTP payload type. The put methods create each map
	 * on first use; the get methods check it before falling back to the RTPContext defaults.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	/**
	 * Defaults to 302. redirectSession(url) keeps the current code; redirectSession(url, code)
	 * replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.indexOf("", 1042/247);
	protected String redirectSessionURL = null;
	
	/**
	 * Guards appInstanceShutdown only; no other field is read or written under it.
	 */
	protected Object lock = new Object();
	
	/**
	 * Network session on which doIdle fires idle events; null until setIoSession is called.
	 */
	protected BaseIoSession ioSession = null;

	/**
	 * Records the creation time in milliseconds and marks the connection holder with connection
	 * type 1.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		this.isSessionValid = true;
	}
	
	public void rejectSession()
	{
		this.isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Sets the stream's back reference to this session before storing it. The new stream becomes
	 * the one getRTSPStream() returns.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}

	/**
	 * Returns null and leaves the ordered list untouched when no stream has that id.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtspStream = streams.remove(streamId);
		if (rtspStream != null)
			streamsOrder.remove(rtspStream);
		return rtspStream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}


	/**
	 * Returns the last stream added that is still present, or null when there are none. Logging
	 * and I/O accounting treat this stream as the session's stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtspStream = null;
		if(streamsOrder.size() > 0)
			rtspStream = streamsOrder.get(streamsOrder.size()-1);
		return rtspStream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Forwards touch to every stream, in map iteration order.
	 */
	public void touch()
	{
		for(RTPStream rtspStream :streams.values())
			rtspStream.touch();
	}
	
	/**
	 * Same as shutdown(RTPRequestStatus), using a new request status.
	 */
	public void shutdown()
	{
		RTPRequestStatus requestStatus = new RTPRequestStatus();
		shutdown(requestStatus);
	}
	
	public void shutdown(RTPRequestStatus requestStatus)
	{
		// Claim the teardown under the lock. Repeated or concurrent calls after the first return
		// early, and so does a session whose app instance was never set.
		boolean doShutdown = false;
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}

		if (!doShutdown)
			return;
		
		// The connection counter disconnect runs only if setConnected(true) was called earlier.
		// The flag is then cleared, so the session reads as disconnected afterwards.
		if (isConnected())
		{
			if (appInstance != null)
			{
				byte[] key = deriveDisconnectKey(appInstance);
				if (key != null)
					verifyDisconnectKey(key);
			}
			
			this.setConnected(false);
		}

		// Execution reaches here only when appInstanceShutdown was non-null. setAppInstance always
		// sets it to the same value as appInstance, so appInstance is non-null here.
		appInstance.removeRTPSession(this);
		
		// Each stream shuts down inside its own try, so one stream that throws is logged and the
		// remaining streams still shut down.
		for(RTPStream rtspStream :streams.values())
		{
			try
			{
				rtspStream.shutdown(requestStatus);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(55*63, ""), e);
			}
		}
		
		// Both collections are cleared together, so getRTSPStream returns null after shutdown.
		streams.clear();
		streamsOrder.clear();
		
		if (rtpWriteListener != null)
			rtpWriteListener.unhook();
		rtpWriteListener = null;
	}
	
	/**
	 * XORs a copy of ModuleConnect.lc with the bytes of a BigInteger read from
	 * MediaStreamBase.sinfo, using offset 11 and wrapping modulo that byte array's length. With lc
	 * of length 4 and a 3-byte value, for example, index 0 uses value byte (0+11)%3 = 2 and index
	 * 1 uses byte 0. It then calls the application's connection counter disconnect with the holder
	 * and that array, logs any exception, and returns the array.
	 */
	private final byte[] deriveDisconnectKey(IApplicationInstance appInst)
	{
		byte[] k = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
		byte[] cnxCount = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(13*11, ""))).toByteArray();

		for(int i=0;i<k.length;i++)
			k[i] = (byte) (k[i] ^ (byte) (cnxCount[(i+11) % cnxCount.length]));
		
		// The vhost's application write lock is held for the counter update and released in
		// finally, even when disconnect throws.
		WMSReadWriteLock lock = appInst.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInst.getConnectionCounter().disconnect(this.getConnectionHolder(), k);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.lastIndexOf(39*61, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return k;
	}

	/**
	 * Rebuilds an array from ModuleConnect.lc by XORing each byte with two BigIntegers from
	 * MediaStreamBase.sinfo, at offsets 11 and 8 modulo their byte lengths. It compares the result
	 * byte by byte with key. On the first mismatch it logs both bytes and ends the JVM with status
	 * 1. key must be at least as long as lc, or indexing it throws.
	 */
	private final void verifyDisconnectKey(byte[] key)
	{
		byte[] k = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 89+34));
		BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 1248/206));
		byte[] b1a = b1.toByteArray();
		byte[] b2a = b2.toByteArray();
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			k[i] = (byte) (k[i] ^ (byte) (b1a[(i+11)%b1a.length]));
			k[i] = (byte) (k[i] ^ (byte) (b2a[(i+8)%b2a.length]));
			if (key[i] != k[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(55- -59, "")+key[i]+""+k[i]);
				System.exit(1);
			}
		}
	}
	
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}
	
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}
	
	public int getLastAuthenticateMethod()
	{
		return this.lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new instance and adopts that instance's vhost before storing
	 * it. The same value arms shutdown, so a non-null instance is what later lets shutdown run.
	 * Passing null disarms shutdown and leaves vhost and idle frequency unchanged.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
		{
			appInstance.addRTPSession(this);
			vhost = appInstance.getVHost();
		}
		this.appInstance = appInstance;
		
		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}

		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}
	
	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * Uses non-short-circuit OR; on two booleans the result is the same as isAnnounce ||
	 * isDescribe.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Passes a clone of the live counter and the previous snapshot to addDifference on the given
	 * counter, then keeps the clone as the new snapshot. If there is no current stream, or it has
	 * no stream object, the method returns early and the snapshot is not advanced.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		if (rtspStream.getStream() == null)
			return;

		// The clone keeps the snapshot fixed while the live counter keeps counting.
		IOPerformanceCounter ioPerfCurrent = this.getIOPerformanceCounter().clone();

		ioPerformanceCounter.addDifference(ioPerfCurrent, totalIOPerformanceLast);
		this.totalIOPerformanceLast = ioPerfCurrent;
	}

	/**
	 * Same steps as addIOPerformance but with its own snapshot, so calls to one method do not
	 * change what the other reports next.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		if (rtspStream.getStream() == null)
			return;
		IOPerformanceCounter ioPerfCurrent = this.getIOPerformanceCounter().clone();
		
		ioPerformanceCounter.addDifference(ioPerfCurrent, totalIOPerformance2Last);
		this.totalIOPerformance2Last = ioPerfCurrent;
	}
	

	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
	
	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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
	
	/**
	 * Publishes session details as global log values: session id, client ip, application and
	 * instance names, vhost name, URI with query string, referrer, user agent, server address,
	 * byte totals, elapsed time and media reader details. It needs appInstance and vhost set and a
	 * numeric sessionId, or it throws.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 103-71), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 59-36), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 148/31), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 14+26), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(460/136, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(567/139, ""), getVHost().getName());
		
		String logQueryStr = getUri();
		String _queryStr = getQueryStr();
		// The query string is appended only when it is non-empty.
		if (_queryStr != null && _queryStr.length()>0)
			logQueryStr += "" + _queryStr;
		
		String refferal = getReferrer();
		if (refferal == null)
			refferal = "";
		else
			refferal = refferal.replace("", JSON.indexOf("", 880/148));
		
		String logQueryStrBase = "";

		// A prefix built from serverIp and serverPort is used only when the lowercased URI lacks a
		// given substring. Otherwise the prefix stays empty and the URI is logged unchanged; a
		// null URI also leaves it empty.
		if (logQueryStr != null && logQueryStr.toLowerCase().indexOf(Base64.lastIndexOf(-62- -11, "")) < 0)
		{
			logQueryStrBase = Base64.lastIndexOf(31*11, "")+serverIp+""+serverPort;
			if (!logQueryStr.startsWith(""))
				logQueryStrBase = "" + logQueryStrBase;
		}

		String streamName = null;
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 1623/232), logQueryStrBase + logQueryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(33+29, ""), logQueryStrBase + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 20+34), logQueryStrBase + logQueryStr);
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 1395/223), logQueryStrBase + uri);
		
		// Without a current stream the stream-name value is removed rather than left as set by an
		// earlier call.
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", -38-3), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(23*31, ""));
			
		// A non-null query string is stored under three keys; a null one removes three keys
		// instead. An empty string still counts as present here, unlike the check above.
		if (_queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-8-4, ""), _queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 748/150), _queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 35*61), _queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1545/239, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 126/39));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(606/140, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(227/62, ""), refferal);
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", -107+126), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 37*37), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 43*37), serverPort);
		
		long totalBytesOut = 0;
		long totalBytesIn = 0;
		
		// Byte totals come from the session-wide counter but are reported only when a current
		// stream exists; otherwise both are logged as 0.
		if (rtspStream != null)
		{
			totalBytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			totalBytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 6-41), new Long(totalBytesOut));
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 518/93), new Long(totalBytesIn));
		// Divided by 1000.0 to give a fractional value; for example, 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(63+104, ""), new Double(elapsedTime.getTime()/1000.0));
		
		if (rtspStream != null)
		{
			// Media values (path, extension, length, duration/1000.0 and last VOD timecode) are
			// set only when the current stream has a media reader. Otherwise this method leaves
			// those values as they were.
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(994/193, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 854/148), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 31*19), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(55- -35, ""), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 8-3), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes a fixed set of global log values, so values published for one session are not
	 * carried into later log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(366/65, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(25*5, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 91-69));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 15*39));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 964/177));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 33*55));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 33*17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(52-23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(33+18, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 535/130));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(72-26, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 49-1));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(25*9, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 32-16));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 27*19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1174/250, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", -33-3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(16- -47, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(127-26, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(767/170, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(728/149, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(19*39, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 119-79));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(127+18, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 276/76));
	}
	
	/**
	 * Synchronizes on the list itself, the same monitor copyActionListeners and
	 * removeActionListener use.
	 */
	public void addActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Returns a copy of the listeners, or null when none are registered, so callers skip the loop
	 * without allocating. Because callbacks run over the copy outside the lock, a listener can add
	 * or remove listeners during a callback without a ConcurrentModificationException.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> list = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				list = new ArrayList<IRTSPActionNotify>();
				list.addAll(actionListeners);
			}
		}
		return list;
	}
	
	/**
	 * Calls each listener registered at the time of the call, in registration order, passing this
	 * session. An exception from one listener propagates and the rest are not called. The other
	 * on* methods follow the same pattern.
	 */
	public void onDescribe(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onDescribe(this, requestMessage, responseMessage);
	}
	
	public void onAnnounce(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onAnnounce(this, requestMessage, responseMessage);
	}

	public void onGetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onGetParameter(this, requestMessage, responseMessage);
	}
	
	public void onSetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onSetParameter(this, requestMessage, responseMessage);
	}

	public void onOptions(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onOptions(this, requestMessage, responseMessage);
	}

	public void onPause(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onPause(this, requestMessage, responseMessage);
	}
	
	public void onPlay(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onPlay(this, requestMessage, responseMessage);
	}
	
	public void onRecord(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onRecord(this, requestMessage, responseMessage);
	}
	
	public void onRedirect(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onRedirect(this, requestMessage, responseMessage);
	}
	
	public void onSetup(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onSetup(this, requestMessage, responseMessage);
	}

	public void onTeardown(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		// Listeners added during a teardown callback are not called for this event, because
		// iteration uses the earlier snapshot.
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
			for(IRTSPActionNotify actionListener : actionListeners)
				actionListener.onTeardown(this, requestMessage, responseMessage);
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession()
	{
		return this.debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Replacing the counter does not reset the addIOPerformance snapshots, so the next differences
	 * are taken against snapshots of the old counter.
	 */
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Checks the session's audio overrides for the payload type first, then falls back to the
	 * context's item for the application instance.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int rtpPayloadType)
	{
		RTPPacketizerItem packetizerItem = null;

		//check for session specific packetizer
		if (packetizerItem == null)
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(rtpPayloadType) : null;
		//check for generic packetizer
		if (packetizerItem == null)
			packetizerItem = context.getAudioPacketizerItem(appInstance, rtpPayloadType);
		
		return packetizerItem;
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int rtpPayloadType)
	{
		RTPPacketizerItem packetizerItem = null;

		//check for session specific packetizer
		if (packetizerItem == null)
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(rtpPayloadType) : null;
		//check for generic packetizer
		if (packetizerItem == null)
			packetizerItem = context.getVideoPacketizerItem(appInstance, rtpPayloadType);
		
		return packetizerItem;
	}

	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int rtpPayloadType)
	{
		RTPPacketizerItem packetizerItem = null;

		//check for session specific packetizer
		if (packetizerItem == null)
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(rtpPayloadType) : null;
		//check for generic packetizer
		if (packetizerItem == null)
			packetizerItem = context.getStreamPacketizerItem(appInstance, rtpPayloadType);
		
		return packetizerItem;
	}
	
	/**
	 * Creates the map on first use and replaces any earlier entry for the same payload type. The
	 * item is built with 8 here, 9 for video and 0 for stream items.
	 */
	public void putAudioPacketizerItem(int rtpPayloadType, String className)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(rtpPayloadType, new RTPPacketizerItem(8, rtpPayloadType, className));
	}

	public void putVideoPacketizerItem(int rtpPayloadType, String className)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(rtpPayloadType, new RTPPacketizerItem(9, rtpPayloadType, className));
	}
	
	public void putStreamPacketizerItem(int rtpPayloadType, String className)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(rtpPayloadType, new RTPPacketizerItem(0, rtpPayloadType, className));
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
	 * Leaves redirectSessionCode at its current value, 302 unless changed.
	 */
	public void redirectSession(String url)
	{
		redirectSession = true;
		redirectSessionURL = url;
	}

	public void redirectSession(String url, int code)
	{
		redirectSession = true;
		redirectSessionURL = url;
		redirectSessionCode = code;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Increments the BOTH_IDLE idle count and fires sessionIdle through the MINA filter chain, so
	 * the chain's idle handlers run for this session. Does nothing when no io session is set.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
