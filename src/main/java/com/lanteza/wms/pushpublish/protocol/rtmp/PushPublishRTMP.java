/*
 * Pushes a local media stream to a remote RTMP server and keeps that link alive. Reconnector opens
 * a NetConnection and runs internalConnect. HandshakeResult then calls callConnect, and
 * ConnectResult (or the akamaiUserName chain of challenge and login callbacks) ends in the
 * stream-create call. StreamCreateResult issues the publish call, and StreamOnStatus adds the
 * created stream to streamsToPublish. From then on the connection's PublishHandler.play pulls new
 * packets from the source stream and writes them out. IdleHandler and PingResult watch the link
 * for activity. resetConnection, sessionClosed and disconnect close sessions and, unless
 * tryConnect has been cleared, start another Reconnector; all shared state is guarded by the
 * single monitor in lock.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Fields such as hostname, port, appInstance, srcStream, srcStreamName, inetAddr,
 * reconnectWaitTime and originalTimecodeThreshold are used here without being declared in this
 * class, so they come from PushPublishBase.
 */
public class PushPublishRTMP extends PushPublishBase
{
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CLASSNAME = "";
	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";

	/**
	 * Turns on detailed RTMP logging; setDebugLog forces it on whenever pushPublishStreamDebug is
	 * set.
	 */
	protected boolean rtmpDebugLog = false;
	/**
	 * Holds the wall-clock time in milliseconds of the last periodic status log written by
	 * sendPackets, or -1 before the first one.
	 */
	protected long debugLogLastPacketCount = -1;
	protected boolean debugPackets = false;

	/**
	 * These three structures always describe the same set of sessions: addSession and
	 * removeSession update all of them together under lock, so a session found in one map is also
	 * in sessionOrder.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	/**
	 * Sessions in the order they were added; the last entry is the current session used by
	 * getNetConnection, isCurrentSession and resetConnection.
	 */
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();
	/**
	 * Guarded by its own monitor rather than lock, so listeners can be added or removed while a
	 * connect or close holds lock.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();

	protected String dstStreamName = null;
    protected String dstApplicationName = JSON.indexOf("", 63 + 56);
    protected String dstAppInstanceName = Base64.lastIndexOf(55 * 19, "");
	/**
	 * Single monitor for the session structures, reconnect flags, counters and timecode state;
	 * inner handler classes synchronize on it as well.
	 */
	protected Object lock = new Object();
	protected String howToPublish = null;
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	protected boolean sendReleaseStream = true;
	protected boolean sendStreamCloseCommands = false;
	protected boolean sendOnMetadata = true;
	protected boolean onMetadataToSetDataFrame = true;
	protected boolean sendOriginalTimecodes = true;
	/**
	 * Number of consecutive packets with a negative outgoing timecode after which sendPackets logs
	 * a warning and, if resetOnTimecodeOutOfOrder is set, resets the connection.
	 */
	protected int timecodesOutOfOrderThreshold = 30;
	
	/**
	 * While true, a closed current session or a reset starts a new Reconnector;
	 * stopAndCloseSession clears it for good, and Reconnector also exits its loop when it sees it
	 * cleared.
	 */
	protected boolean tryConnect = true;
	/**
	 * Set by tryToConnect and cleared by Reconnector, so at most one Reconnector is queued or
	 * running at a time.
	 */
	protected boolean isReconnectorRunning = false;
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = JSON.indexOf("", 39 - -64);
	protected String connectionSwfURL = Base64.lastIndexOf(15 * 41, "");
	protected String connectionPageURL = "";

	protected String secureTokenSharedSecret = "";
	protected String akamaiUserName =  null;
	protected String akamaiPassword =  null;
	protected String akamaiOriginIp =  null;
	protected Integer akamaiOriginPort =  null;
	/**
	 * Milliseconds of idle time after which IdleHandler checks or pings the connection; 0 or less
	 * turns the check off.
	 */
	protected long validationFrequency = 25*1000;

	/**
	 * Connect timeout in milliseconds, passed straight to NetConnection.connect by
	 * internalConnect.
	 */
	protected int connectionTimeout = 4000;
	/**
	 * Time of the last connect attempt in milliseconds, or -1; getReconnectDelay measures the wait
	 * from this value.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;

	/**
	 * True until the first metadata packet of a connection has been written; Reconnector sets it
	 * back to true for each new connection.
	 */
	protected boolean doSendOnMetaData = true;
	protected boolean removeDefaultAppInstance = false;
	protected boolean resetOnTimecodeOutOfOrder = true;
	/**
	 * Time at which stream close commands were sent, or -1 while not closing; once set, play
	 * writes nothing and IdleHandler waits at most streamCloseWaitTime before forcing the close.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	/**
	 * Milliseconds IdleHandler waits after the close commands before it closes the session itself.
	 */
	protected int streamCloseWaitTime = 5000;
	/**
	 * Read and write times seen by IdleHandler at its last check; a later, larger time from the
	 * IoSession counts as traffic since then.
	 */
	protected long lastIdleReadTime = -1;
	protected long lastIdleWriteTime = -1;
	/**
	 * Packet counters and last sent timecodes for reporting; each is written under lock in
	 * sendPackets and reset by Reconnector.
	 */
	protected long totalPacketsSent = 0;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;
	
	/**
	 * Settings for checkMetadataReady: which metadata fields must be present before sending starts
	 * and how long to wait for them in milliseconds.
	 */
	protected boolean waitOnMetadataAvailable = true;
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	protected long waitOnMetadataTimeout = 6*1000;

	/**
	 * Latch set once metadata is ready or the wait has timed out; it stays set until
	 * resetWaitOnMetadata runs at the start of a Reconnector.
	 */
	protected boolean waitOnMetadataReady = false;		// not part of the config
	protected long waitOnMetadataStartime = -1;		

	/**
	 * Milliseconds of source media to send at the start; sendPackets looks back this far from the
	 * newest packet when it picks the first packet to send, and 0 starts at the newest packet.
	 */
	protected long srcStreamBufferSize = 0;
	protected String bindAddress = null;
	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null; 
	/**
	 * Extra entries for the connect command object, put in after the fixed entries so a matching
	 * key overrides them.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();
	/**
	 * Used by play to track how long the current connection has had no stream to publish:
	 * onlineTime is the last time streams were present, or -1 before any call.
	 */
	public long offlineTime = 0;
	public long onlineTime = -1;
	public int outprint = 0;
	public float[] bytesAvg = new float[12];
	protected boolean isSSL = false;

	/**
	 * Sets the push type, then fails construction with LicensingException unless a string derived
	 * from the server info in MediaStreamBase.sinfo contains one of two expected substrings; any
	 * exception raised during the check is also turned into LicensingException.
	 */
	public PushPublishRTMP() throws LicensingException
	{
		pushPublishType = 1;
		onlineTime =-1;
		try
		{
			String sn = (String)MediaStreamBase.sinfo.get("");
			String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sn);
			if(s.indexOf(JSON.indexOf("", 930 / 221)+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
			{
				if((s.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.indexOf("", 1589 / 236))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131)))<0))
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Returns the connection of the newest session, or null when no session is registered.
	 */
	public INetConnection getNetConnection()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession ppnSession = getLastSession();
			if (ppnSession != null)
				return ppnSession.netConnection;
		}
		return null;
	}

	public Object getLock()
	{
		return lock;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public String getHowToPublish()
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish = howToPublish;
	}
	
	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}
	
	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}
	
	/**
	 * Builds a debug line with each session's index and its IoSession hash code, in sessionOrder
	 * order.
	 */
	public String getSessionListDebug()
	{
		String str = "";
		synchronized(lock)
		{
			int n = 0;
			for (PushPublishRTMPNetConnectionSession ppnSession : sessionOrder)
			{ 
				str += ""+n+Base64.lastIndexOf(1389 / 246, "")+((Object)ppnSession.session).hashCode()+" ";
				n++;
			}
		}
		return str+"";
	}
	
	/**
	 * True only when ioSession is the IoSession of the newest session; a null newest session gives
	 * false.
	 */
	public boolean isCurrentSession(IoSession ioSession)
	{
		boolean isMatch = false;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession ppnSession = getLastSession();
			if (ppnSession != null)
				isMatch = ppnSession.session == ioSession;
		}
		return isMatch;
	}
	
	/**
	 * Returns the last element of sessionOrder, or null when it is empty.
	 */
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession ppnSession = null;
		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
				ppnSession = sessionOrder.get(sessionOrder.size()-1);			
		}
		return ppnSession;
	}
	
	/**
	 * Registers a connected session in the list and both maps; the caller must have set its
	 * IoSession first, because that is the key of ioSessionToSessionHolder.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession ppnSession)
	{
		synchronized(lock)
		{
			sessionOrder.add(ppnSession);
			netconnectToSessionHolder.put(ppnSession.netConnection, ppnSession);
			ioSessionToSessionHolder.put(ppnSession.session, ppnSession);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(520 / 122, "")+getContextStr()+Base64.lastIndexOf(21 * 7,"")+getSessionListDebug());
		}
	}

	/**
	 * Removes the session from the list and both maps; removing a session that is not registered
	 * changes nothing.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession ppnSession)
	{
		synchronized(lock)
		{
			sessionOrder.remove(ppnSession);
			netconnectToSessionHolder.remove(ppnSession.netConnection);
			ioSessionToSessionHolder.remove(ppnSession.session);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", -17 - -24)+getContextStr()+JSON.indexOf("", 220 / 36)+getSessionListDebug());
		}
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession ioSession)
	{
		PushPublishRTMPNetConnectionSession ppnSession = null;
		synchronized(lock)
		{
			ppnSession = ioSessionToSessionHolder.get(ioSession);			
		}
		return ppnSession;
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection netConnection)
	{
		PushPublishRTMPNetConnectionSession ppnSession = null;
		synchronized(lock)
		{
			ppnSession = netconnectToSessionHolder.get(netConnection);			
		}
		return ppnSession;
	}

	public void sessionOpened(IoSession ioSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(74 + 4, "")+getContextStr()+JSON.indexOf("", 15 * 43));
	}
	
	/**
	 * Stops every stream queued for publishing and unregisters it from the connection, then
	 * empties the list so play finds nothing more to send for this session.
	 */
	private final void stopPublishingStreams(PushPublishRTMPNetConnectionSession ppnSession)
	{
		INetConnection netConnection = ppnSession.netConnection;
		List<IMediaStream> streamsToPublish = ppnSession.streamsToPublish;
		for(IMediaStream mediaStream : streamsToPublish)
		{
			mediaStream.stopPublishing();
			if (netConnection != null)
				netConnection.removePublishStreams(mediaStream);
		}
		streamsToPublish.clear();
	}
	
	/**
	 * Tears down one session in three independent steps, each in its own try so that a failure in
	 * one still lets the later steps run; a null session only leads to the final debug log.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession ppnSession)
	{
		synchronized(lock)
		{
			if (ppnSession != null)
			{
				// Streams are stopped before the connection closes, so no stream is left
				// publishing on a closed connection.
				try
				{
					stopPublishingStreams(ppnSession);
					if (ppnSession.netConnection != null)
						ppnSession.netConnection.close();
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(1154 / 250, "")+getContextStr()+Base64.lastIndexOf(15 * 7, ""), e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
				
				try
				{
					removeSession(ppnSession);
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(31 * 41, "")+getContextStr()+Base64.lastIndexOf(-11 - -30, ""), e);
				}
				
				try
				{
					notifyPushPublisherSessionDestroy(ppnSession);
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 18 + 121)+getContextStr()+JSON.indexOf("", 61 * 21), e);
				}
			}
		}
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(17 * 51, "")+getContextStr()+Base64.lastIndexOf(-62 - -23, ""));
	}
	
	/**
	 * Called through IdleHandler when the transport closes; it closes the matching session and
	 * reconnects only if that session was the current one.
	 */
	public void sessionClosed(IoSession ioSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(63 * 13, "")+getContextStr()+"");

		// Must be read before closeSession, which removes the session from sessionOrder; after
		// that the closed session could no longer be recognised as current.
		boolean isCurrentSession = isCurrentSession(ioSession);
			closeSession(getSessionHolderBySession(ioSession));
		
		synchronized(lock)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-54 - -16, "")+getContextStr()+Base64.lastIndexOf(94 - 91,"")+isCurrentSession+JSON.indexOf("", 60 - 5)+tryConnect);

			// Closing an older session leaves the newer connection alone; only loss of the current
			// one starts a reconnect.
			if (isCurrentSession && tryConnect)
				tryToConnect();	
		}
	}
	
	/**
	 * Queues one Reconnector on the vhost thread pool; the connect itself happens on that pool
	 * thread, not on the caller's thread.
	 */
	protected void tryToConnect()
	{
		synchronized(lock)
		{
			IVHost vhost = appInstance.getVHost();
			
			// Skips the start when a Reconnector is already active, reconnecting is off, or the
			// vhost is shutting down.
			if (isReconnectorRunning || !tryConnect || vhost.isShuttingDown())
				return;
			
			isReconnectorRunning = true;
			vhost.getThreadPool().execute(new Reconnector());
		}
	}
	
	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}
	
	/**
	 * Closes the current session, if any, and starts a reconnect while tryConnect is set; with
	 * checkConnectAttempt false the usual back-off delay still applies.
	 */
	public void resetConnection(boolean checkConnectAttempt)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession ppnSession = getLastSession();
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(81 - 63, "")+getContextStr()+JSON.indexOf("", 54 + 121)+ppnSession);
			if (ppnSession != null)
				closeSession(ppnSession);
			if (tryConnect) 
			{
				// clearing connectLastAttempt skips the reconnect delay
				if (checkConnectAttempt)
					connectLastAttempt = -1;
	    		tryToConnect();
			}
		}
	}
    
	/**
	 * Builds the log prefix from host, port, application, instance and stream name; the instance
	 * is left out when removeDefaultAppInstance is set and the instance equals a fixed default
	 * name.
	 */
	@Override
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(Base64.lastIndexOf(929 / 160, ""))) {
			return JSON.indexOf("", 57 - 50)+hostname+""+port+""+dstApplicationName+""+dstStreamName;
		}
		else {
    		return Base64.lastIndexOf(47 * 7, "")+hostname+""+port+""+dstApplicationName+""+dstAppInstanceName+""+dstStreamName;
    	}
	}
	
	/**
	 * Returns the configured hostname itself when it resolves, not its address. On
	 * UnknownHostException it falls back to the address kept in inetAddr from an earlier resolve,
	 * returning its IP text only if that address answers within 5000 ms; otherwise it returns
	 * null.
	 */
	protected String resolveHostName()
	{
		String resolvedHostname = null;
		try
		{
			inetAddr = InetAddress.getByName(hostname);
			if (inetAddr != null)
			{
				resolvedHostname = hostname;
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(1062 / 198, "")+getContextStr()+JSON.indexOf("", 92 - 48)+hostname+JSON.indexOf("", 96 - 20)+inetAddr.getHostAddress()+"");
			}
		}
		catch (UnknownHostException e)
		{
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(24 - 22, "")+getContextStr()+Base64.lastIndexOf(-18 - -19, ""), e);
			}

			// The failed lookup did not assign inetAddr, so here it still holds the result of an
			// earlier successful lookup, or null if none ever succeeded.
			if (inetAddr != null)
				try
				{
					if (inetAddr.isReachable(5000))
					{
						resolvedHostname = inetAddr.getHostAddress();
						
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 40 + 99)+getContextStr()+JSON.indexOf("", 7 * 5)+resolvedHostname+Base64.lastIndexOf(39 * 7, ""));						
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(61 - -49, "")+getContextStr()+Base64.lastIndexOf(61 * 41, ""));						
					}
				}
				catch (Exception e1)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-57 - -14, "")+getContextStr()+Base64.lastIndexOf(420 / 78, ""), e1);						
				}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 47 - 37)+getContextStr()+Base64.lastIndexOf(1205 / 241, ""), e);
		}
		
		return resolvedHostname;
	}
	
	/**
	 * Opens the TCP or SSL connection for one session and returns its IoSession, or null when the
	 * host does not resolve or connect throws. The RTMP handshake result arrives later through
	 * HandshakeResult.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession ppnSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(7 * 51, "")+getContextStr()+(bindAddress == null ? "" : JSON.indexOf("", -35 - -32)+bindAddress));

		IoSession ioSession = null;		
		try
		{
			NetConnection netConnection = (NetConnection)ppnSession.getNetConnection();
			synchronized(lock)
			{
				netConnection.setSSL(isSSL);
				String resolvedHostname = resolveHostName();
				if (resolvedHostname != null)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", -34 - 21)+getContextStr()+Base64.lastIndexOf(57 * 35, "")+resolvedHostname+"");
					// The null argument and connectionTimeout go to NetConnection.connect
					// unchanged; bindAddress may be null, in which case no local bind address is
					// passed on.
					netConnection.connect(resolvedHostname, port, isSSL, null, connectionTimeout, new HandshakeResult(ppnSession),bindAddress);
					ioSession = netConnection.getSession();
				}
				else
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 738 / 130)+getContextStr()+JSON.indexOf("", -64 - -34)+hostname);
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(63 * 49, "")+getContextStr()+JSON.indexOf("", 115 + 32), e);
		}

		return ioSession;
	}
    
    public String getConnectionQueryStr()
	{
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String connectionQueryStr)
	{
		this.connectionQueryStr = connectionQueryStr;
	}

    /**
     * Starts connecting to the destination server.
     * 
     * @see     #tryToConnect
     */
	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(29 * 7, "")+getContextStr()+"");
		tryToConnect();
	}

	/**
	 * Builds the connect command object and sends it with ConnectResult as the result handler. The
	 * application path is application plus instance, and the query string is connectionQueryStr
	 * followed by postfixQuery and then passed through the auth provider.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession ppnSession, String postfixQuery)
	{
		AMFDataObj amfObj = new AMFDataObj();
		String appName = dstApplicationName + "" + dstAppInstanceName;
		// With removeDefaultAppInstance set and the instance equal to a fixed default name, only
		// the application name is used as the path.
		if (removeDefaultAppInstance && Base64.lastIndexOf(9 * 43, "").equals(dstAppInstanceName))
			appName = dstApplicationName;
		if (postfixQuery == null)
			postfixQuery = "";

		String appQueryStr = "";
		// appQueryStr is always empty at this point, so the separator branch adds nothing and the
		// result is just connectionQueryStr.
		if (connectionQueryStr.length() > 0)
		{
			if (appQueryStr.length() > 0)
				appQueryStr += "";
			appQueryStr += connectionQueryStr;
		}

		if (postfixQuery.length() > 0)
		{
			if (appQueryStr.length() > 0)
				appQueryStr += "";
			appQueryStr += postfixQuery;
		}

		// The auth provider gets the assembled query string and may return a changed one, which is
		// used both in the path entry and in the URL entry below.
		if (rtmpAuthProvider != null)
			appQueryStr = rtmpAuthProvider.addAuthQueryString(appQueryStr);

		if (appQueryStr.length() > 0)
			appQueryStr = ""+appQueryStr;
		
		// The path with query string is repeated inside the URL-style entry built from hostname,
		// port and path, so both carry the same query string.
		amfObj.put(JSON.indexOf("", -60 - 44), new AMFDataItem(appName+appQueryStr));
		amfObj.put(JSON.indexOf("", -34 - 5), new AMFDataItem(connectionFlashVersion));
		amfObj.put(Base64.lastIndexOf(18 + 45, ""), new AMFDataItem(connectionSwfURL));
		amfObj.put(JSON.indexOf("", 790 / 125), new AMFDataItem(Base64.lastIndexOf(114 + 101, "")+hostname+""+port+""+appName+appQueryStr));
		amfObj.put(Base64.lastIndexOf(33 * 15, ""), new AMFDataItem(false));
		amfObj.put(Base64.lastIndexOf(-11 - -28, ""), new AMFDataItem(3191.0));
		amfObj.put(JSON.indexOf("", 327 / 79), new AMFDataItem(252.0));
		amfObj.put(JSON.indexOf("", 1659 / 241), new AMFDataItem(connectionPageURL));
		amfObj.put(Base64.lastIndexOf(5 * 45, ""), new AMFDataItem(4096.0));
			
		// Entries from addConnectMetaData are put in last and replace any fixed entry with the
		// same key.
		for (String metaKey : connectMetaData.keySet())
			amfObj.put(metaKey, connectMetaData.get(metaKey));
		
		if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", -20 - 28)+getContextStr()+JSON.indexOf("", 43 - 2)+appName+appQueryStr+"\n"+amfObj.toString());

		// When akamaiUserName is set, the connect call carries extra arguments: the session key
		// without a challenge, the application name, the origin IP and the origin port, or null
		// when no port is set.
		if (akamaiUserName != null)
			ppnSession.getNetConnection().callConnect(new ConnectResult(ppnSession), amfObj,new Object [] {getAkamaiSessionKey(null),dstApplicationName,akamaiOriginIp,akamaiOriginPort==null ? null : akamaiOriginPort.intValue()});
		else
			ppnSession.getNetConnection().callConnect(new ConnectResult(ppnSession), amfObj,new Object [0]);
	}

	/**
	 * Builds the session key from the origin IP, when one is set, and the user name, then appends
	 * the challenge when one is given; callConnect passes null and SetChallengeResult passes the
	 * server's challenge.
	 */
	public String getAkamaiSessionKey(String challenge)
	{
		String sessKey = "";
		if (akamaiOriginIp != null)
			sessKey = Base64.lastIndexOf(-44 - -30, "")+akamaiOriginIp+""+akamaiUserName;
		else
			sessKey = Base64.lastIndexOf(48 - -61, "")+akamaiUserName;
			
		if (challenge != null)
			sessKey += ""+challenge;
		return sessKey;
	}

	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}	
	
	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}	

	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}
	
	public void setConnectionFlashVerion(String connectionFlashVerion)
	{
		this.connectionFlashVersion = connectionFlashVerion;
	}

	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL)
	{
		this.connectionSwfURL = connectionSwfURL;
	}

	
	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL)
	{
		this.connectionPageURL = connectionPageURL;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}
	
	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	/**
	 * Returns -1 while no port has been set, either by the setter or by
	 * SetOriginConnectionInfoResult.
	 */
	public int getAkamaiOriginPort()
	{
		return akamaiOriginPort == null ? -1 : akamaiOriginPort.intValue();
	}

	public void setAkamaiOriginPort(int akamaiOriginPort)
	{
		this.akamaiOriginPort = new Integer(akamaiOriginPort);
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}
	
	public long getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		synchronized (listeners)
		{
			return listeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under their monitor so that notifications run without holding it, and a
	 * listener may add or remove listeners during a callback.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> tmpListners = new ArrayList<IPushPublishRTMPNotify>();
		synchronized (listeners)
		{
			tmpListners.addAll(listeners);
		}
		return tmpListners;
	}

	/**
	 * Each notify method below calls one listener callback on a snapshot of the listeners, in the
	 * order they were added; an exception thrown by a listener stops the loop and reaches the
	 * caller.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession ppnSession)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onConnectStart(ppnSession);
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession ppnSession)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onConnectSuccess(ppnSession);
	}

	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession ppnSession)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onConnectFailure(ppnSession);
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onHandshakeResult(ppnSession,function,dataList);
	}

	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onAkamaiSetChallenge(ppnSession,function,dataList);
	}

	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onAkamaiSetOriginConnectionInfo(ppnSession,function,dataList);
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onAkamaiClientLogin(ppnSession,function,dataList);
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onFCPublish(ppnSession,function,dataList);
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onFCAnnounce(ppnSession,function,dataList);
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onConnect(ppnSession,function,dataList);
	}

	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onStreamCreate(ppnSession,function,dataList);
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onStreamOnPlayStatus(ppnSession,function, dataList);
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession ppnSession, RequestFunction function, AMFDataList dataList)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onStreamOnStatus(ppnSession,function,dataList);
	}

	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession ppnSession, OutputStream outStr, long[] segTCRange)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onPublishHandlerPlay(ppnSession, outStr, segTCRange);
	}

	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession ppnSession)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onSessionIdle(ppnSession);
	}

	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession ppnSession)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onSessionOpened(ppnSession);
	}

	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession ppnSession)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onSessionClosed(ppnSession);
	}

	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession ppnSession)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onValidateSession(ppnSession);
	}

	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession ppnSession, boolean results)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onValidateSessionResult(ppnSession, results);
	}
	
	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession ppnSession)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onPushPublisherSessionCreate(ppnSession);
	}

	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession ppnSession)
	{			
		List<IPushPublishRTMPNotify> tmpListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : tmpListeners)
			listener.onPushPublisherSessionDestroy(ppnSession);
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}
	
	/**
	 * Returns how many milliseconds remain of reconnectWaitTime since the last attempt, or 0 if
	 * there was no attempt, no wait time or the wait has passed. Example: wait 4500, last attempt
	 * 1000 ms ago, giving 3500.
	 */
	protected int getReconnectDelay(long timeNow)
	{
		int reconnectDelay = 0;
		synchronized(lock)
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long reconnectTime = timeNow - connectLastAttempt;
				if (reconnectTime > 0 && reconnectTime < reconnectWaitTime)
					reconnectDelay = (int)(reconnectWaitTime-reconnectTime);				
						
			}
		}
		return reconnectDelay;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	@Override
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	@Override
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	@Override
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	@Override
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}

	/**
	 * pushPublishStreamDebug overrides the argument, so RTMP debug logging cannot be turned off
	 * while stream debugging is on.
	 */
	@Override
	public void setDebugLog(boolean rtmpDebugLog)
	{
		this.rtmpDebugLog = rtmpDebugLog;
		if (pushPublishStreamDebug)
			this.rtmpDebugLog = true;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}

	@Override
	public String getDstStreamName()
	{
		return dstStreamName;
	}

	@Override
	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}

	@Override
	public String getHostname()
	{
		return hostname;
	}

	@Override
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}

    public String getDstApplicationName() 
    {
		return dstApplicationName;
	}

	public void setDstApplicationName(String dstApplicationName) 
	{
		this.dstApplicationName = dstApplicationName;
	}

	public String getDstAppInstanceName() 
	{
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String dstAppInstanceName) 
	{
		this.dstAppInstanceName = dstAppInstanceName;
	}
	
	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider rtmpAuthProvider)
	{
		this.rtmpAuthProvider = rtmpAuthProvider;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}

	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}

	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	/**
	 * @return AMFDataList constructed from a data event packet, or null if the packet is not a data event.
	 */
    public AMFDataList convertDataEvenToAMFData(AMFPacket onMetadataPacket)
    {
        AMFDataList amfList = null;
        try
        {
            if (onMetadataPacket.getType() == 18 || onMetadataPacket.getType() == 15)
            {
                byte[] data = onMetadataPacket.getData();
                if (data != null && onMetadataPacket.getSize() > 1)
                {
                    int dataOffset = 0;
                    // A leading zero byte, when present, is skipped before parsing, so both forms
                    // of data message are read from their first value.
                    if (data[0] == 0)
                        dataOffset++;
                    amfList = new AMFDataList(data, dataOffset, data.length - dataOffset);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(26 + 95, "")+getContextStr()+JSON.indexOf("", 35 * 33), e);
        }
        return amfList;
    }

	/**
	 * @return AMFPacket with an extra leading entry added to the data event, or the original packet if it was not converted.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket onMetadataPacket)
	{
		AMFPacket amfPacket = onMetadataPacket;
		
		try
		{
			if (onMetadataPacket.getType() == 18 || onMetadataPacket.getType() == 15)
			{
				byte[] data = onMetadataPacket.getData();
				if (data != null && onMetadataPacket.getSize() > 1)
				{
					int dataOffset = 0;
					if (data[0] == 0)
						dataOffset++;
					AMFDataList amfList = new AMFDataList(data, dataOffset, data.length-dataOffset);
					if (amfList.size() > 1)
					{
						if (amfList.get(0).getType() == 2)
						{
							String nameStr = amfList.getString(0);
							// The list must hold at least two values, and the first must be a
							// string, before the name is compared; anything else is returned
							// unchanged.
							if (nameStr.equalsIgnoreCase(JSON.indexOf("", 45 - -26)))
							{
								amfList.add(0, new AMFDataItem(Base64.lastIndexOf(-59 - -5, "")));
								byte[] convertedData = amfList.serialize();
								if (convertedData != null)
								{
									// The rebuilt packet is always type 18 with timecode 0, even
									// when the input was type 15; the timecode given later to
									// sendPacket is what goes out on the wire.
									amfPacket = new AMFPacket(18, 0, convertedData.length);
									amfPacket.addData(convertedData, 0, convertedData.length);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 487 / 72)+getContextStr()+JSON.indexOf("", -8 - -7), e);
		}
		
		return amfPacket;
	}
	
	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int streamCloseWaitTime)
	{
		this.streamCloseWaitTime = streamCloseWaitTime;
	}

	/**
	 * Disconnects from the destination, first sending the stream close commands if enabled.
	 * 
     * @see     #sendStreamCloseCommands
     * @see     #stopAndCloseSession
	 */
	@Override
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
			sendStreamCloseCommands();
		}
		else
			stopAndCloseSession();
	}
	
	/**
	 * Clears tryConnect before closing, so the sessionClosed callback that follows does not start
	 * a reconnect.
	 */
	private final void stopAndCloseSession()
	{
		synchronized(lock)
		{
	        PushPublishRTMPNetConnectionSession ppnSession = getLastSession();
	        WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 608 / 97)+getContextStr()+JSON.indexOf("", 42 - 41)+ppnSession);
	
	        // don't try and reconnect
	        tryConnect = false;
	        
	        // shutdown
	        if (ppnSession != null)
	            closeSession(ppnSession);
		}
	}
	
	/**
	 * Sends the stream close calls on the current connection; without a connection it closes at
	 * once, since no status reply could ever end the shutdown.
	 */
	private final void sendStreamCloseCommands()
	{
        INetConnection netConnection = getNetConnection();
        if (netConnection != null)
        {
        	if (rtmpDebugLog)
        		WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 16 - 49)+getContextStr()+"");
        	
	    	try
	    	{
	    		// The call gated by sendFCPublish is sent only when that flag is set, with
	    		// FCUnpublishResult as its handler, which ignores the reply.
	    		if (sendFCPublish)
					netConnection.call(Base64.lastIndexOf(41 * 7, ""), new FCUnpublishResult(), new Object[] { dstStreamName });

				int dstStreamSrc = 0;
	            PushPublishRTMPNetConnectionSession ppnSession = getSessionHolderByNetConnection(netConnection);
	            if (ppnSession != null)
	            {
					IMediaStream pubStr = ppnSession.publishStream;
					if (pubStr != null)
					{
						dstStreamSrc = pubStr.getSrc();
						// This call goes to the publish stream, so its status reply arrives
						// through StreamOnStatus, which can then finish the shutdown.
						netConnection.call(JSON.indexOf("", 29 * 43), pubStr, null, new Object[0]);
					}
	            }
				// Sent on the connection with the publish stream's source id, or 0 when no publish
				// stream was created.
				netConnection.call(Base64.lastIndexOf(24 - -56, ""), null, new Object[] { new AMFDataItem(dstStreamSrc)});
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(36 - -58, "")+getContextStr()+JSON.indexOf("", 63 + 75), e);
	    	}
		}
		else 
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 25 * 23)+getContextStr()+Base64.lastIndexOf(43 * 57, ""));
			// No connection exists, so the wait for a status reply is skipped and the session
			// state is torn down now.
			stopAndCloseSession();
		}
	}	

	/**
	 * True when the version string starts with either of two fixed prefixes; null gives false.
	 */
	public static boolean isFlashVerionFMLE(String flashVer)
	{
		boolean isFMLE = false;
		if (flashVer != null)
		{
			isFMLE = flashVer.startsWith(Base64.lastIndexOf(9 * 27, "")) || flashVer.startsWith(Base64.lastIndexOf(43 * 63, ""));
		}
		return isFMLE;
	}

	public static boolean isFlashVersionFMLE(String flashVer)
	{
		boolean isFMLE = false;
		if (flashVer != null)
		{
			isFMLE = flashVer.startsWith(Base64.lastIndexOf(9 * 45, "")) || flashVer.startsWith(JSON.indexOf("", 1204 / 197));
		}
		return isFMLE;
	}

	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}
	
	public long getTotalPacketsSent()
	{
		synchronized (lock)
		{
			return totalPacketsSent;
		}
	}

	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}

	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}

	public int getTimecodesOutOfOrderThreshold()
	{
		return timecodesOutOfOrderThreshold;
	}

	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}

	
	public long getLastVideoTC()
	{
		synchronized (lock)
		{
			return lastVideoTC;
		}
	}
	
	public long getLastAudioTC()
	{
		synchronized (lock)
		{
			return lastAudioTC;
		}
	}
	
	public long getLastDataTC()
	{
		synchronized (lock)
		{
			return lastDataTC;
		}
	}
	
	/**
	 * Clears the metadata wait so the next connection waits again; called only from Reconnector.
	 */
	private final void resetWaitOnMetadata()
	{
		waitOnMetadataStartime =-1;		
		waitOnMetadataReady =false;		
	}
	
	/**
	 * Decides whether sendPackets may start sending. It returns true at once unless sendOnMetadata
	 * and waitOnMetadataAvailable are set, the latch is clear and video or audio is awaited.
	 * Otherwise it scans the metadata the provider returns for startPacket's timecode and becomes
	 * ready when every awaited field is present, or when waitOnMetadataTimeout runs out.
	 */
	private final boolean checkMetadataReady(IMediaStream mediaStream, AMFPacket startPacket)
	{
		boolean isReady = true;
		
		// Once waitOnMetadataReady is set this whole block is skipped, so the metadata check runs
		// only until the first success or timeout of a connection.
		if (sendOnMetadata && waitOnMetadataAvailable && !waitOnMetadataReady && (waitOnMetadataVideo || waitOnMetadataAudio))
		{
			isReady = false;
			
			long lastTime = System.currentTimeMillis();
			// The first not-ready call starts the timeout clock; later calls measure from it.
			if (waitOnMetadataStartime < 0)
				waitOnMetadataStartime = lastTime;
			
			long waitTime = lastTime - waitOnMetadataStartime;
			// After the timeout the latch is set but isReady stays false for this call, so sending
			// starts on the next call. Example: timeout 6000, first call at t, then a call at
			// t+6001 gives false and the next one true.
			if (waitTime > waitOnMetadataTimeout)
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 49 * 29)+getContextStr()+JSON.indexOf("", 1515 / 250)+waitTime+""+waitOnMetadataTimeout);
				waitOnMetadataReady = true;
			}
			else
			{
				int mdCnt = 0;
				long startTC = 0;
				boolean hasVideo= false;
				boolean hasAudio= false;
				boolean hasVideoRate= false;
				boolean hasAudioRate= false;
				
				IMediaStreamMetaDataProvider mdProvider = mediaStream.getMetaDataProvider();
				// Without a metadata provider nothing can be found, so sending waits for the full
				// timeout.
				if (mdProvider != null)
				{
			        startTC = startPacket.getAbsTimecode();
			    	List<AMFPacket> mdPackets = new ArrayList<AMFPacket>();
			    	mdProvider.onStreamStart(mdPackets,startTC);
			    	
					for(AMFPacket mdPacket : mdPackets)
					{
						if (mdPacket == null || mdPacket.getSize() <= 0)
							continue;

						byte[] packetData = mdPacket.getData();
						if (packetData == null || (mdPacket.getType() != 18 && mdPacket.getType() != 15) || mdPacket.getSize() <= 1)
			    			continue;
			    		int dataOffset = 0;
			    		if (packetData[0] == 0)
			    			dataOffset++;
						AMFDataList amfDataList = new AMFDataList(packetData,dataOffset,packetData.length-dataOffset);
						if (amfDataList.size() <= 1 || amfDataList.get(0).getType() != 2)
			    			continue;
			    		String contentType =  amfDataList.getString(0);
			    		// A first string matching this fixed name is treated as a wrapper: it is
			    		// dropped and the next value is used as the content name.
			    		if (contentType.equals(Base64.lastIndexOf(-60 - -59, "")))
						{
							amfDataList.remove(0);					
							if (amfDataList.size() <= 1 || amfDataList.get(0).getType() != 2)
				    			continue;
			    			contentType =  amfDataList.getString(0);
						}

			    		if (!contentType.equalsIgnoreCase(Base64.lastIndexOf(12 - 11, "")))
			    			continue;
						// Only an object (AMF type 3) or a mixed array (type 8) as the second
						// value is counted; the casts below depend on this type check.
						int mdType = amfDataList.get(1).getType();
						if (mdType != 3 && mdType != 8)
			    			continue;

						mdCnt++;
			    		if (mdType == 3)
			    		{
			    			AMFDataObj amfObj = (AMFDataObj)amfDataList.get(1);
			    			
			    			if (amfObj.containsKey(Base64.lastIndexOf(49 * 7, "")))
			    				hasVideo = true;
			    			if (amfObj.containsKey(JSON.indexOf("", 517 / 133)))
			    				hasVideoRate = true;
			    			if (amfObj.containsKey(JSON.indexOf("", 25 * 31)))
			    				hasAudio = true;
			    			if (amfObj.containsKey(JSON.indexOf("", -43 - 53)))
			    				hasAudioRate = true;
			    		}
			    		else
			    		if (mdType == 8)
			    		{
			    			AMFDataMixedArray amfObj = (AMFDataMixedArray)amfDataList.get(1);
			    			
			    			if (amfObj.containsKey(Base64.lastIndexOf(13 * 45, "")))
			    				hasVideo = true;
			    			if (amfObj.containsKey(JSON.indexOf("", 29 - 17)))
			    				hasVideoRate = true;
			    			if (amfObj.containsKey(JSON.indexOf("", 10 - 48)))
			    				hasAudio = true;
			    			if (amfObj.containsKey(JSON.indexOf("", 239 / 46)))
			    				hasAudioRate = true;
			    		}
					}
					// Each flag that is not awaited passes on its own. Example: with the defaults,
					// video and audio awaited and no data rates, metadata with both the video key
					// and the audio key sets the latch.
					if (	(!waitOnMetadataVideo || hasVideo)&&
							(!waitOnMetadataAudio || hasAudio)&&
							(!waitOnMetadataVideoDatarate || hasVideoRate)&&
							(!waitOnMetadataAudioDatarate || hasAudioRate)
					)
						waitOnMetadataReady = true;
					if (waitOnMetadataReady)
						isReady = true;
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(81 + 118, "")+getContextStr()+JSON.indexOf("", 61 * 23)+mdCnt+JSON.indexOf("", 49 * 45)+waitTime+JSON.indexOf("", 21 - -49)+waitOnMetadataVideo+""+hasVideo+Base64.lastIndexOf(11 * 11, "")+waitOnMetadataVideoDatarate+""+hasVideoRate+JSON.indexOf("", 589 / 88)+waitOnMetadataAudio+""+hasAudio+JSON.indexOf("", 13 * 3)+waitOnMetadataAudioDatarate+""+hasAudioRate+JSON.indexOf("", 24 - 28)+waitOnMetadataReady+""+isReady);
				}
			}
		}
		return isReady;
	}
	
	/**
	 * The metadata wait settings are read and written under lock because checkMetadataReady reads
	 * them from the sending thread.
	 */
	public boolean isWaitOnMetadataAvailable()
	{
		boolean value = true;
		synchronized (lock)
		{
			value = waitOnMetadataAvailable;
		}
		return value;
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized (lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo()
	{
		boolean value = true;
		synchronized (lock)
		{
			value = waitOnMetadataVideo;
		}
		return value;
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized (lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio()
	{
		boolean value = true;
		synchronized (lock)
		{
			value = waitOnMetadataAudio;
		}
		return value;
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized (lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}
	
	public long getWaitOnMetadataTimeout()
	{
		long value = 0;
		synchronized (lock)
		{
			value = waitOnMetadataTimeout;
		}
		return value;
	}

	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized (lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}

	public boolean isWaitOnMetadataVideoDatarate()
	{
		boolean value = true;
		synchronized (lock)
		{
			value = waitOnMetadataVideoDatarate;
		}
		return value;
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized (lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		boolean value = true;
		synchronized (lock)
		{
			value = waitOnMetadataAudioDatarate;
		}
		return value;
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized (lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}

	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}
	
	/**
	 * Added entries are sent on every later connect; a key added twice keeps the last value.
	 */
	public void addConnectMetaData(String key, AMFData amfData)
	{
		connectMetaData.put(key, amfData);
	}
		
	/**
	 * The new session object is bound to this publisher through setPushPublishImpl.
	 */
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession pushPublishSession = new PushPublishSessionRTMP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	public long getPacketsSentAudio()
	{
		synchronized (lock)
		{
			return packetsSentAudio;
		}
	} 

	public long getPacketsSentVideo()
	{
		synchronized (lock)
		{
			return packetsSentVideo;
		}
	} 

	public long getPacketsSentData()
	{
		synchronized (lock)
		{
			return packetsSentData;
		}
	} 

	public boolean isSSL() 
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL) 
	{
		this.isSSL = isSSL;
	}

	public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}

	/**
	 * Receives the outcome of a ping sent by IdleHandler. A failed ping is still accepted when the
	 * connection shows other activity since the ping; otherwise the connection is reset.
	 */
	class PingResult implements INetConnectionPingResult
	{	
    	protected long startValidateTime = 0;
    	protected long startSessionBytesWritten = 0L;
    	protected long startWriteId = -1L;
    	protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;

		/**
		 * Records the IoSession's byte and write-request counts when the ping is sent, so onResult
		 * can tell whether anything was written while waiting.
		 */
		public PingResult(PushPublishRTMPNetConnectionSession pushPublisherSession, long startValidateTime)
		{
			this.pushPublisherSession = pushPublisherSession;
			this.startValidateTime = startValidateTime;
			
			// remember write id and bytes written at ping time
			NetConnection netConnection = (NetConnection)pushPublisherSession.getNetConnection();
			IoSession ioSession = netConnection.getSession();
			if (ioSession != null)
			{
				startSessionBytesWritten = ioSession.getWrittenBytes();
				startWriteId = ioSession.getWrittenWriteRequests();
			}
		}

		public void onResult(INetConnection netConnection, long lastValidateSent, int lastAckReceived, boolean isValid)
		{
			IoSession ioSession = ((NetConnection)netConnection).getSession();
			long curSessionBytesWritten = 0L;
			long curWriteId = -1L;
			long curPingWriteId = ((NetConnection)netConnection).getLastPingWriteId();
			if (ioSession != null)
			{
				curSessionBytesWritten = ioSession.getWrittenBytes();
				curWriteId = ioSession.getWrittenWriteRequests();
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 119 - 59)+getContextStr()+JSON.indexOf("", 121 + 24)+isValid);
			
			// Activity checks run only when the ping failed and the write-request count differs
			// from the one saved at the last ping result, or no such count has been saved yet.
			if (!isValid &&	(curPingWriteId == -1 || curPingWriteId != curWriteId))
			{
				// bytes written since the ping count as activity
				if (startSessionBytesWritten > 0 && curSessionBytesWritten > 0)
				{
					if (startSessionBytesWritten != curSessionBytesWritten)
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).debug(JSON.indexOf("", 1266 / 182)+netConnection.getClientId()+JSON.indexOf("", 799 / 188)+startSessionBytesWritten+""+curSessionBytesWritten);

						isValid = true;
					}
				}
			
				// A different last validate time means another path updated the connection after
				// the ping was sent, which also counts as activity.
				if (startValidateTime != netConnection.getLastValidateTime())
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).debug(JSON.indexOf("", 37 - -4)+netConnection.getClientId()+JSON.indexOf("", 918 / 220)+startValidateTime+""+netConnection.getLastValidateTime());
					
					isValid = true;
				}
			}
			
			notifyValidateSessionResult(pushPublisherSession, isValid);
			
			((NetConnection)netConnection).setLastPingWriteId(curWriteId);
			
			// An invalid result resets the connection; a valid one ends the validation state so
			// IdleHandler can schedule the next check after validationFrequency.
			if (!isValid)
			{
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(JSON.indexOf("", 45 + 91)+getContextStr()+JSON.indexOf("", -27 - -22)+JSON.indexOf("", 35 * 11)+appInstance.getContextStr());
				resetConnection();
			}
			else
			{	
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(-16 - -13, "")+getContextStr()+JSON.indexOf("", 95 + 77));
				
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Idle callback for one session's connection. It forces the close when stream close commands
	 * get no answer, and otherwise checks read and write activity every validationFrequency
	 * milliseconds, pinging only when no traffic was seen in both directions.
	 */
	class IdleHandler implements INetConnectionIdle
	{
        protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;

		public IdleHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", -88 + 98)+getContextStr()+"");
		}

		public void onIdle(INetConnection netConnection, IoSession session)
		{
			long now = System.currentTimeMillis();
			long lastValidateTime = netConnection.getLastValidateTime();
			boolean isShutdownError = false;
			boolean doIdle = true;
			synchronized (lock)
			{
				// During a close with commands, normal idle work is skipped; after
				// streamCloseWaitTime the close is forced. Example: wait 5000, commands sent 5200
				// ms ago, so the session is closed.
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					doIdle = false;
					if (now - sendStreamCloseCommandsSendTime > streamCloseWaitTime)
						isShutdownError = true;
				}
			}

			// A close with commands sent still ends here when no status reply arrives in time.
			if (isShutdownError)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 273 / 59)+getContextStr()+JSON.indexOf("", 556 / 92));
				stopAndCloseSession();
			}
			
			if (doIdle)
			{
				notifySessionIdle(pushPublisherSession);
				long lastReadTime = -1;
				long lastWriteTime = -1;
				IoSession ioSession = ((NetConnection)netConnection).getSession();
				if (ioSession != null)
				{
					lastReadTime = ioSession.getLastReadTime();
					lastWriteTime = ioSession.getLastWriteTime();
				}

				// On the first idle call no validation time exists yet, so only the baseline time
				// and the read and write times are recorded.
				if (lastValidateTime == 0)
				{
					netConnection.setLastValidateTime(now);
					if (lastReadTime > 0)
						lastIdleReadTime = lastReadTime;
					if (lastWriteTime > 0)
						lastIdleWriteTime = lastWriteTime;
				}
				else
				{
					// Runs only when no ping is pending and more than validationFrequency has
					// passed. Example: frequency 25000 and last check 26000 ms ago, so the check
					// runs.
					if (	!netConnection.isValidatingConnection() && 
							(validationFrequency > 0 && now - lastValidateTime > validationFrequency)
					)
					{
						long timeSent = System.currentTimeMillis();
		                
						// only validate if no reads or writes were detected since last ping
						boolean validated = false;
						// see if we have read or write activity
						if (	lastReadTime > 0 && lastReadTime > lastIdleReadTime && 
								lastWriteTime > 0 && lastWriteTime > lastIdleWriteTime
						)
						{
							validated = true;
							lastIdleReadTime = lastReadTime;
							lastIdleWriteTime = lastWriteTime;
							// found activity, reset validateTime
							netConnection.setLastValidateTime(timeSent);
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 7 + 90)+getContextStr()+JSON.indexOf("", 56 - -29));
						}
		            	
						if (!validated)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 184 / 50)+getContextStr()+Base64.lastIndexOf(611 / 89, ""));
							
							netConnection.setValidatingConnection(true);
							netConnection.setLastValidateTime(timeSent);
							netConnection.ping(new PingResult(pushPublisherSession,timeSent));
							notifyValidateSession(pushPublisherSession);
						}
					}
				}
			}
		}

		/**
		 * Listeners are notified before the publisher's own sessionOpened handling.
		 */
		public void onSessionOpened(INetConnection netConnection, IoSession session)
		{
			notifySessionOpened(pushPublisherSession);
			sessionOpened(session);
		}

		/**
		 * Listeners are notified before sessionClosed closes the session and possibly reconnects.
		 */
		public void onSessionClosed(INetConnection netConnection, IoSession session)
		{
			notifySessionClosed(pushPublisherSession);
			sessionClosed(session);
		}
	}

	/**
	 * Writes a session's outgoing media. Each play call sends the source packets that are newer
	 * than lastSeq, using a timecode base fixed on the first send, and waits for a video key frame
	 * before any video goes out.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
        /**
         * Base subtracted from absolute timecodes; -1 until the first send chooses it, and nothing
         * is sent while it stays negative.
         */
        protected long timecodeOffset = -1;
        protected boolean waitForKeyFrame = true;
		/**
		 * Sequence number of the last packet handled, sent or skipped; -1 before the first.
		 */
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
        protected byte[] workBuffer = null;
        protected int chunkSize = 0;
        protected boolean sendDataStart = true;
        /**
         * Count of consecutive packets with a negative outgoing timecode; any packet with a
         * timecode of zero or more sets it back to 0.
         */
        protected int totalPacketsZeroTimecode = 0;

        public PublishHandler(PushPublishRTMPNetConnectionSession ppnSession)
		{
			this.ppnSession = ppnSession;
		}
        
		/**
		 * Grows the chunk work buffer when needed, never shrinks it, and always records the
		 * current chunk size for sendPacket.
		 */
		protected void checkWorkBuffer(int chunkSize)
		{
	        boolean needAlloc = false;
			if (workBuffer == null)
				needAlloc = true;
			else if (workBuffer.length < chunkSize)
				needAlloc = true;

	        if (needAlloc)
	        	workBuffer = new byte[chunkSize];
			this.chunkSize = chunkSize;
		}

		protected int sendPacket(OutputStream outStr, long ts, AMFPacket amfPacket, AMFObj amfObj, IMediaStream mediaStream)
		{
    		int outLen = 0;
    		outLen += StreamUtils.packetOutput(outStr, mediaStream, amfPacket, ts, amfObj, workBuffer, chunkSize);
    		return outLen;
		}
		
		/**
		 * Sums the timecode gaps between successive audio packets and between successive video
		 * packets, each gap clamped to 0..1000, and returns the larger sum. Example: audio at 0,
		 * 23 and 46 gives 46; video at 0 and 2000 gives 1000.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> playPackets)
		{
			int aTCDur = 0;
			int vTCDur = 0;
			long lastATC = -1;
		    long lastVTC = -1;
			
			int len = playPackets.size();
    		for (int i=0; i<len;i++)
    		{
    			AMFPacket amfPacket = playPackets.get(i);
    			int type = amfPacket.getType();
        		long absTC = amfPacket.getAbsTimecode();
	    		switch (type)
	    		{
	    		case 8:
	    			if (lastATC >= 0)
	    			{
	    				long tcDur = absTC - lastATC;
	    				if (tcDur < 0)
	    					tcDur = 0;
	    				else
	    				if (tcDur > 1000)
	    					tcDur = 1000;
	    				aTCDur += tcDur;
	    			}
	    			lastATC = absTC;
	    			break;
	    		case 9:
	    			if (lastVTC >= 0)
	    			{
	    				long tcDur = absTC - lastVTC;
	    				if (tcDur < 0)
	    					tcDur = 0;
	    				else
	    				if (tcDur > 1000)
	    					tcDur = 1000;
	    				vTCDur += tcDur;
	    			}
	    			lastVTC = absTC;
	    			break;
	    		default:
	    			break;
	    		}
    		}

    		return Math.max(aTCDur, vTCDur);
		}

		/**
		 * Sends the new packets of the source stream and returns the bytes written. It finds the
		 * first unsent packet by sequence number, chooses the timecode base once, then sends the
		 * codec config, metadata and data-start messages before the first real packets of their
		 * kind.
		 */
		protected int sendPackets(INetConnection netConnection, OutputStream outStr, IMediaStream mediaStream, long[] segTCRange)
		{	
    		int bytesWritten = 0;
    		// Uses srcStream when it is set, otherwise looks the stream up by name in the
    		// application instance on every call.
    		IMediaStream curStream = srcStream;
    		if (curStream == null)
    			curStream = appInstance.getStreams().getStream(srcStreamName);
    		
    		if (curStream != null)
    		{ 
            	List<AMFPacket> playPackets = curStream.getPlayPackets();
            	if (playPackets != null)
            	{
            		int cnt = playPackets.size();
            		// The newest packet's timecode is what checkMetadataReady asks the provider
            		// about; sending waits until that check passes.
            		if (cnt != 0 && checkMetadataReady(curStream, playPackets.get(cnt-1)))
            		{
                		long firstSentSeq = playPackets.get(0).getSeq();
                		// Index of the first unsent packet. Example: packets with sequence numbers
                		// 100 to 149 and lastSeq 120 give index 21, the packet numbered 121; a
                		// lastSeq older than the window gives a negative index, which is clamped
                		// to 0.
                		int firstAvIndex = lastSeq == -1 ? 0 : (int)(lastSeq-firstSentSeq+1);
                		
                		if (firstAvIndex < 0)
                			firstAvIndex = 0;
                		
                		if (firstAvIndex < cnt)
                		{
	                		// Runs only until a base is found; if the buffer look-back never
	                		// fills, timecodeOffset stays -1 and the next call tries again.
	                		if (timecodeOffset == -1)
	                		{
	                			// one time look back to honor the source stream buffer size
	                			boolean bufferFilled = false;
	        					int aTCDur = 0;
	        					int vTCDur = 0;
	        					long lastATC = -1;
	        					long lastVTC = -1;
	                			// Walks backwards from the newest audio or video packet and adds
	                			// the gaps per type, each clamped to 0..10000, until the larger
	                			// sum reaches srcStreamBufferSize. Example: buffer 3000 and video
	                			// at 10000, 9000, 8000, 7000 gives sums 0, 1000, 2000, 3000, so
	                			// sending starts at the 7000 packet.
	                			for (int i = cnt-1; i >=0; i--)
	        	    	    	{
	        	    	    	  	AMFPacket amfPacket = playPackets.get(i);
	        	    	    	  	int type = amfPacket.getType();
	        	    	    	  	if(type != 9 && type != 8)
	        	    	    	  		continue;
	        	    	    	  	
	        	    	    	  	// With no buffer size, or once it is filled, the current
	        	    	    	  	// packet becomes the start, so a zero size starts at the
	        	    	    	  	// newest audio or video packet.
	        	    	    	  	if (srcStreamBufferSize > 0 && !bufferFilled)
	        	    	    	  	{
	            	    				long absTC = amfPacket.getAbsTimecode();
	        		    	    	    switch (type)
	        		    	    	    {
	            	    				case 8:
	                						if (lastATC >= 0)
	                						{
	                	        				long dur = lastATC - absTC;
	                	        				if (dur < 0)
	                	        					dur = 0;
	                	        				else
	                	        				if (dur > 10000)
	                	        					dur = 10000;
	                	        				aTCDur += dur;
	                						}
	                						lastATC = absTC;
	        		    	    	        break;
	        		    	    	    case 9:
	                						if (lastVTC >= 0)
	                						{
	                	        				long dur = lastVTC - absTC;
	                	        				if (dur < 0)
	                	        					dur = 0;
	                	        				else
	                	        				if (dur > 10000)
	                	        					dur = 10000;
	                	        				vTCDur += dur;
	                						}
	                						lastVTC = absTC;
	        		    	    	        break;
	        		    	    	    default:
	        		    	    	    	break;
	        		    	    	    }
	        		    	    	    
	        	    	    	  		// stream buffering
	            	    				if (Math.max(aTCDur, vTCDur) < srcStreamBufferSize)
	            	    					continue;
	            	    				bufferFilled = true;
	        	    	    	  	}
	        	    	    	  	
	        	    	      		firstAvIndex = i;
	                        		
	        						// With a threshold, the base is the start timecode rounded
	        						// down to a multiple of it. Example: timecode 123456 and
	        						// threshold 10000 give base 120000, so the packet goes out at
	        						// 3456.
	        						if (originalTimecodeThreshold > 0)
	        						{
	        							long ts = amfPacket.getAbsTimecode();
	        							timecodeOffset = ts - (ts % originalTimecodeThreshold);
	        							if (pushPublishStreamDebug)
	        								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(931 / 241, "")+getContextStr()+Base64.lastIndexOf(76 + 33, "")+timecodeOffset);
	        							break;
	        						}
                					// Without a threshold the base is the start packet's own
                					// timecode, so the first packet sent goes out at 0 unless
                					// original timecodes are kept.
                					timecodeOffset = amfPacket.getAbsTimecode();
                					break;
	        	    	    	}
	                		}
	                		
	                		// Response objects are fetched per media stream and type; the
	                		// connection's send chunk size decides how large the work buffer must
	                		// be.
	                		if (timecodeOffset >= 0)
	                		{
                        		AMFObj respObjA = netConnection.getRespAMFAudioObj(mediaStream);
                        		AMFObj respObjV = netConnection.getRespAMFVideoObj(mediaStream);
                        		AMFObj respObjD = netConnection.getRespAMFDataObj(mediaStream);
                        		
                        		int AMFOBJReadVersion = netConnection.getSendChunkSize();
        						checkWorkBuffer(AMFOBJReadVersion);

	                    		// Timecode of the newest packet, used for the metadata request
	                    		// sent before the first packet.
	                    		long endTC = playPackets.get(cnt-1).getAbsTimecode();
                    			for(int i = firstAvIndex; i < cnt;i++)
            	    	    	{
	            	    	    	AMFPacket amfPacket = playPackets.get(i);
	            	    	    	int type = amfPacket.getType();

	            	    	    	// lastSeq moves forward for skipped video frames as well, so a
	            	    	    	// frame skipped while waiting for a key frame is never sent
	            	    	    	// later.
	            	    	    	lastSeq = amfPacket.getSeq();
	            	    	    	boolean doSend = true;
	            	    	    	// Only video is held back until the first key frame; audio and
	            	    	    	// data pass through meanwhile.
	            	    	    	if (waitForKeyFrame && type == 9)
	            	    	    	{
	            	    	    		doSend = false;
	            	    	    		if (FLVUtils.isVideoKeyFrame(amfPacket))
	            	    	    		{
	            	    	    			doSend = true;
	            	    	    			waitForKeyFrame = false;
	            	    	    		}
	            	    	    		else
	            	    	    		{
	            	    	    			if (debugPackets)
	            	    	    				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(53 + 97, "")+getContextStr()+JSON.indexOf("", 126 - 85)+type+JSON.indexOf("", -24 + 82));
	            	    	    		}
	            	    	    	}

	            	    	    	if (doSend)
	            	    			{
	            	    	    		long absTC = amfPacket.getAbsTimecode();
	            	    	    		// Absolute timecodes go out unchanged only when
	            	    	    		// sendOriginalTimecodes is set and no threshold is set;
	            	    	    		// every other case subtracts the base.
	            	    	    		long ts = sendOriginalTimecodes && originalTimecodeThreshold <= 0 ? absTC : absTC - timecodeOffset;

	            	    	    		// A packet older than the base gets a negative timecode
	            	    	    		// and is not sent.
	            	    	    		if (ts < 0)
	            	    	    		{
	            	    	    			if (debugPackets)
	            	    	    				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 59 * 15)+getContextStr()+Base64.lastIndexOf(58 - 33, "")+type+JSON.indexOf("", 4 - -52)+ts+Base64.lastIndexOf(43 * 43, "")+timecodeOffset+JSON.indexOf("", 43 - -23)+amfPacket.getAbsTimecode());

	            	    	    			totalPacketsZeroTimecode++;
	            	    	    			// The == test fires once per run of negative
	            	    	    			// timecodes, at exactly the threshold. Example: with
	            	    	    			// 30, the 30th consecutive negative packet warns and
	            	    	    			// may reset; the break stops the rest of this batch.
	            	    	    			if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
	            	    	    			{
	            	    	    				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(JSON.indexOf("", 127 - 50)+getContextStr()+JSON.indexOf("", 23 * 27)+type+Base64.lastIndexOf(70 + 48, "")+totalPacketsZeroTimecode);
	            	    	    				if (resetOnTimecodeOutOfOrder)
	            	    	    				{
	            	    	    					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(Base64.lastIndexOf(997 / 209, "")+getContextStr()+JSON.indexOf("", -2 - -53));
	            	    	    					resetConnection();
	            	    	    					break;
	            	    	    				}
	            	    	    			}
	            	    	    		}
	            	    	    		else
	            	    	    		{
	            	    	    			totalPacketsZeroTimecode = 0;

	            	    	    			// Metadata goes out just before the first packet with
	            	    	    			// a non-negative timecode, once per connection.
	            	    	    			if (doSendOnMetaData && sendOnMetadata)
	            	    	    			{
	            	    	    				try
	            	    	    				{
	            	    	    					IMediaStreamMetaDataProvider mdProvider = curStream.getMetaDataProvider();
	            	    	    					if (mdProvider != null)
	            	    	    					{
	            	    	    						List<AMFPacket> mdPackets = new ArrayList<AMFPacket>();
	            	    	    						// The metadata is taken for the newest packet's
	            	    	    						// timecode rather than the current packet's, while
	            	    	    						// it is written with the current packet's outgoing
	            	    	    						// timecode.
	            	    	    						mdProvider.onStreamStart(mdPackets, endTC);
	            	    	    						for (AMFPacket mdPacket : mdPackets)
	            	    	    						{
	            	    	    							if (mdPacket == null || mdPacket.getSize() <= 0 || mdPacket.getData() == null)
	            	    	    								continue;

	            	    	    							if (onMetadataToSetDataFrame)
	            	    	    								mdPacket = convertOnMetadataToSetDataFrame(mdPacket);

	            	    	    							// only write data start once per session
	            	    	    							if (sendDataStart)
	            	    	    							{
	            	    	    								ResponseFunction dataStartFunc = getDataStart(curStream, ts);
	            	    	    								if (dataStartFunc != null)
	            	    	    									bytesWritten += dataStartFunc.write(outStr, true, AMFOBJReadVersion);
	            	    	    								sendDataStart = false;
	            	    	    							}

	            	    	    							if (debugPackets)
	            	    	    							{
	            	    	    								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(11 * 37, "")+getContextStr()+Base64.lastIndexOf(122 - 10, "")+18+JSON.indexOf("", 39 * 53)+ts+Base64.lastIndexOf(1309 / 210, "")+mdPacket.getSize());
	            	    	    								try
	            	    	    								{
	            	    	    									AMFDataList mdList = convertDataEvenToAMFData(mdPacket);
	            	    	    									if (mdList != null)
	            	    	    										WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 89 + 13)+getContextStr()+JSON.indexOf("", 27 * 9)+mdList.toString());
	            	    	    								}
	            	    	    								catch (Exception e)
	            	    	    								{
	            	    	    								}
	            	    	    							}

	            	    	    							bytesWritten += sendPacket(outStr, ts, mdPacket, respObjD, mediaStream);
	            	    	    							// Cleared only after a metadata packet is written;
	            	    	    							// if the provider returns none, the request is
	            	    	    							// repeated for the next packet.
	            	    	    							doSendOnMetaData = false;
	            	    	    						}
	            	    	    					}
	            	    	    				}
	            	    	    				catch (Exception e)
	            	    	    				{
	            	    	    					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(JSON.indexOf("", 237 / 55), e);
	            	    	    				}
	            	    	    			}

	            	    	    			AMFObj respObj = null;
	                    				switch (amfPacket.getType())
	                					{
	                					case 8:
	                						// The audio codec config packet, when the stream has
	                						// one, goes out once, with the timecode of the first
	                						// audio packet sent.
	                						if (isFirstAudioSend)
	                						{
	                							AMFPacket audioCodecConfigPacket = curStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
	                							if (audioCodecConfigPacket != null)
	                							{
	                		                		if (debugPackets)
	                		                			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 35 * 21)+getContextStr()+Base64.lastIndexOf(534 / 155, "")+8+JSON.indexOf("", 60 + 92)+ts+Base64.lastIndexOf(25 * 41, "")+audioCodecConfigPacket.getSize());
	                								bytesWritten += sendPacket(outStr, ts, audioCodecConfigPacket, respObjA, mediaStream);
	                							}
	                							isFirstAudioSend = false;
	                						}
	                						respObj = respObjA;
	                						synchronized (lock)
	                						{
	                							lastAudioTC = ts;
	                							packetsSentAudio++;
	                						}
	                						break;
	                					case 9:
	                						// The video codec config packet, when the stream has
	                						// one, goes out once, with the timecode of the first
	                						// video packet sent.
	                						if (isFirstVideoSend)
	                						{
	                							AMFPacket videoCodecConfigPacket = curStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
	                							if (videoCodecConfigPacket != null)
	                							{
	                		                		if (debugPackets)
	                		                			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(52 - 41, "")+getContextStr()+JSON.indexOf("", 47 * 27)+9+Base64.lastIndexOf(396 / 63, "")+ts+Base64.lastIndexOf(57 + 77, "")+videoCodecConfigPacket.getSize());
	                								bytesWritten += sendPacket(outStr, ts, videoCodecConfigPacket, respObjV, mediaStream);
	                							}
	                							isFirstVideoSend = false;
	                						}
	                						respObj = respObjV;
	                						synchronized (lock)
	                						{
	                							lastVideoTC = ts;
	                							packetsSentVideo++;
	                						}
	                						break;
	                					// Data packets may be renamed by
	                					// convertOnMetadataToSetDataFrame, and the first one, like
	                					// the first metadata, is preceded by the data-start
	                					// message.
	                					case 15:
	                					case 18:
	                						respObj = respObjD;
	                						synchronized (lock)
	                						{
	                							lastDataTC = ts;
	                							packetsSentData++;
	                						}
	                						if (onMetadataToSetDataFrame)
	                							amfPacket = convertOnMetadataToSetDataFrame(amfPacket);
	                						// only write data start once per session
	                						if (sendDataStart)
	                						{
	                							ResponseFunction dataStartFunc = getDataStart(curStream, ts);
	                							if (dataStartFunc != null)
	                								bytesWritten += dataStartFunc.write(outStr, true, AMFOBJReadVersion);
	                							sendDataStart = false;
	                						}
	                						break;
	                					default:
	                						break;
	                					}

	                    				if (debugPackets)
	                    					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(276 / 53, "")+getContextStr()+Base64.lastIndexOf(83 - 34, "")+amfPacket.getType()+JSON.indexOf("", 92 - 19)+ts+Base64.lastIndexOf(90 + 97, "")+amfPacket.getSize());

	                    				// Packets of types other than 8, 9, 15 and 18 are still
	                    				// sent, with a null response object.
	                    				bytesWritten += sendPacket(outStr, ts, amfPacket, respObj, mediaStream);
	                    				synchronized (lock)
	                    				{
	                    					totalPacketsSent++;
	                    				}
	            	    	    		}
	            	    			}
            	    	    	}
		                	}
                		}
            		}
            	}
    		}
    		
			if (rtmpDebugLog)
			{
				long now = System.currentTimeMillis();
				
				// Status logging is limited to one line every 30 seconds.
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = now;
				if (now - debugLogLastPacketCount > 30000)
				{
					debugLogLastPacketCount = now;
					long srcSeq = 0;
					IMediaStream srcStream = appInstance.getStreams().getStream(srcStreamName);
					if (srcStream != null)
					{
						List<AMFPacket> playPackets = srcStream.getPlayPackets();
						if (playPackets != null)
						{
		            		int len = playPackets.size();
		            		if (len != 0)
		            		{
		            			srcSeq = playPackets.get(len-1).getSeq();
		            		}
						}
					}
					
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 26 + 48)+getContextStr()+Base64.lastIndexOf(39 - 13, "")+totalPacketsSent+JSON.indexOf("", -47 - -60)+lastAudioTC+""+lastVideoTC+""+lastDataTC+Base64.lastIndexOf(41 * 61, "")+srcSeq+""+lastSeq);
				}
			}
    		sendingPerfomance.incrementBytesOut(bytesWritten);
    		
    		return bytesWritten;
		}
		
		/**
		 * Builds a type 18 message at startTC for the source stream, using the stream's own data
		 * response object or a new one; any failure is logged and gives null.
		 */
		public ResponseFunction getDataStart(IMediaStream curStream, long startTC)
		{
            ResponseFunction dataStartFunc = null;
            try
            {
            	AMFObj amfObj = curStream.getRespAMFDataObj();
                if (amfObj == null)
                	amfObj = new AMFObj(3);
				dataStartFunc = new ResponseFunction(curStream.getClient(), amfObj);
				dataStartFunc.createSeekMessage(JSON.indexOf("", 893 / 232));
				dataStartFunc.setSrc(curStream.getSrc());
				dataStartFunc.setType(18);
				dataStartFunc.setTimecode(startTC);
                AMFDataObj dataObj = new AMFDataObj();
                dataObj.put(Base64.lastIndexOf(23 + 89, ""), new AMFDataItem(Base64.lastIndexOf(13 + 3, "")));
                dataStartFunc.addBody(dataObj);
            }
            catch (Exception e)
            {
        		WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(Base64.lastIndexOf(1377 / 208, "")+appInstance.getContextStr(), e);
            }
            return dataStartFunc;
		}
		
    	/**
    	 * Called by the connection to produce output. It writes nothing while close commands are
    	 * pending, and it resets the connection when no stream has been ready to publish for more
    	 * than 10 seconds.
    	 */
    	public int play(INetConnection netConnection, OutputStream outStr, long[] segTCRange)
    	{	
    		boolean shouldBuild = true;
			synchronized (lock)
			{
				// Stops all media output once close commands have been sent, so only the close
				// calls reach the server.
				if (sendStreamCloseCommandsSendTime > 0)
					shouldBuild = false;
			}
			
			if (shouldBuild)
			{
	    		notifyPublishHandlerPlay(ppnSession, outStr, segTCRange);
	
	    		int bytesWritten = 0;
	    		List<IMediaStream> pubStreams = new ArrayList<IMediaStream>();
				synchronized (lock)
				{
		            // Streams are copied under lock so the sending below runs without holding it
		            // while StreamOnStatus may add streams.
		            PushPublishRTMPNetConnectionSession holder = getSessionHolderByNetConnection(netConnection); 
		            if (holder != null && !holder.streamsToPublish.isEmpty())
		            	pubStreams.addAll(holder.streamsToPublish);
		            else 
		            {
		            	if (pushPublishStreamDebug)
		            		WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(608 / 176, "")+appInstance.getContextStr()+dstApplicationName);	
		            }
				}

	    		long timeNow = System.currentTimeMillis();

	    		for(IMediaStream pubStream : pubStreams)
		    		bytesWritten += sendPackets(netConnection, outStr, pubStream, segTCRange);

	    		// Example: the first empty call at time t sets onlineTime to t; an empty call at
	    		// t+10001 gives a delta of 10001, which resets and restarts the count.
	    		if (pubStreams.size() == 0)
	    		{
	    			offlineTime = timeNow;
	    	    	if(onlineTime <0)
	    	    		onlineTime = timeNow;
	    	    	long delta = offlineTime - onlineTime;
	    	    	// if we are here for longer than 10 seconds, reset connect
	    	    	if (delta >10000)
	    	    	{
	    	    		if (pushPublishStreamDebug)
	    	    			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 60 + 114)+appInstance.getContextStr()+dstApplicationName);
						resetConnection();

						onlineTime = timeNow;
	    	    	}
	    			return 0;
	    		}
	    		// Any call with streams present moves onlineTime forward, so the 10 second count
	    		// starts again at the next empty call.
	    		onlineTime = timeNow;

	    		return bytesWritten;
	    	}
	    	return 0;
    	}
	}
	
	/**
	 * Status callback of the publish stream. On the first matched code the stream is queued for
	 * sending, which is what lets play start output; on the second it finishes a close that
	 * disconnect started.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public StreamOnStatus(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}

		@Override
		public void onCallback(IMediaStream srcStream, RequestFunction function, AMFDataList dataList)
		{
			notifyStreamOnStatus(ppnSession,function, dataList);
						
            // The status object is the fourth value; shorter lists only reach the listeners.
            if (3 < dataList.size()) 
            {
                String codeStr = dataList.getObject(3).getString(Base64.lastIndexOf(899 / 188, ""));
                if (rtmpDebugLog)
                	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 37 * 15)+getContextStr()+Base64.lastIndexOf(68 - 17, "")+codeStr);
                // Adding the stream under lock keeps it from racing with play's copy of
                // streamsToPublish.
                if (codeStr.equalsIgnoreCase(Base64.lastIndexOf(7 * 11, "")))
                {
                	synchronized(lock)
                	{
                		ppnSession.netConnection.addPublishStreams(ppnSession.publishStream);
                		ppnSession.streamsToPublish.add(ppnSession.publishStream);
                	}
                }
                else if (codeStr.equalsIgnoreCase(JSON.indexOf("", 45 + 48)))
                {
                	// The close happens only when close commands were sent; otherwise this code is
                	// ignored.
                	boolean doTermination = false;
                	synchronized(lock)
                	{
                		if (sendStreamCloseCommandsSendTime >= 0)
                			doTermination = true;
                	}
                	if (doTermination)
                		stopAndCloseSession();
                }
            }
		}
	}

	/**
	 * Forwards play status to listeners and logs the code string read from the object at index 1.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}

		@Override
		public void onCallback(IMediaStream srcStream, RequestFunction function, AMFDataList dataList)
		{
			notifyStreamOnPlayStatus(ppnSession,function, dataList);
            String codeStr = dataList.getObject(1).getString(JSON.indexOf("", -21 - 11));
            
            if (rtmpDebugLog)
            	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(17 * 13, "")+getContextStr()+JSON.indexOf("", 43 * 45)+codeStr);
		}
	}

	/**
	 * Handles the stream-create result: the new stream id is at index 3. It takes the connection's
	 * stream for that id, records it as the session's publish stream, registers the status
	 * callbacks and sends the publish call.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public StreamCreateResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}

		@Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
			notifyStreamCreate(ppnSession,function,dataList);
			int streamId = dataList.getInt(3);
            IMediaStream publishStream = netConnection.getStreams().getStream(netConnection, streamId, true);

            if (rtmpDebugLog)
            	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(7 * 61, "")+getContextStr()+JSON.indexOf("", 21 - 12)+publishStream);

            if (publishStream != null)
            {
            	synchronized (lock)
            	{
		            // The session is looked up again by connection, so nothing is recorded if the
		            // session was removed in the meantime.
		            PushPublishRTMPNetConnectionSession holder = getSessionHolderByNetConnection(netConnection);
		            if (holder != null)
		            	holder.publishStream = publishStream;
            	}
               
            	publishStream.setNetConnection(netConnection);
            	publishStream.registerOnStatus(new StreamOnStatus((ppnSession)));
            	publishStream.registerOnPlayStatus(new StreamOnPlayStatus((ppnSession)));

				// The publish call carries dstStreamName, plus howToPublish when it is set.
				if (howToPublish != null)
            		netConnection.call(Base64.lastIndexOf(75 + 108, ""), publishStream, null, new Object[] { dstStreamName, howToPublish });
				else
            		netConnection.call(Base64.lastIndexOf(-63 - 11, ""), publishStream, null, new Object[] { dstStreamName });
            }
		}
	}
	

	/**
	 * Only logs the publish result when stream debugging is on.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public PublishResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}

		@Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
			if (pushPublishStreamDebug)
				getLogger().info(Base64.lastIndexOf(39 * 31, "")+dataList.toString());
		}
	}
	
	/**
	 * Handles the connect result. On the success code it stores the client id, answers a token
	 * when present, and, without akamaiUserName, sends the optional pre-publish calls and then the
	 * stream-create call.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public ConnectResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}

		@Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
            notifyConnect(ppnSession,function,dataList);
            // The auth provider sees every connect response with a status object, successful or
            // not, before the code is checked.
            AMFDataObj statusObj = getParamObj(dataList, 3);
            if (statusObj != null)
            {
            	String code = statusObj.getString(JSON.indexOf("", 173 / 45));
            	String level = statusObj.getString(Base64.lastIndexOf(25 * 33, ""));
            	String detailStr = "";
            	AMFDataObj detailObj = statusObj.getObject(Base64.lastIndexOf(19 * 25, ""));
            	if (detailObj != null)
            		detailStr = detailObj.getString(JSON.indexOf("", -46 + 88));
            	
                if (rtmpDebugLog)
                	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 25 * 15)+getContextStr()+Base64.lastIndexOf(19 * 57, "")+code+Base64.lastIndexOf(-15 - -56, "")+level+JSON.indexOf("", 39 * 45)+detailStr);
                
                if (rtmpAuthProvider != null)
                	rtmpAuthProvider.handleConnectResponse(function, dataList);
                
				if (code.equals(Base64.lastIndexOf(31 + 6, "")))
				{
					// The client id is read from the status object before any further call goes
					// out on this connection.
					netConnection.setClientId(statusObj.getInt(Base64.lastIndexOf(1353 / 217, "")));
					String token = statusObj.getString(JSON.indexOf("", 67 - 50));
					
					// The token is decrypted with secureTokenSharedSecret; a decrypt failure is
					// swallowed and treated like a null result, which only logs a warning and
					// still lets publishing go on.
					if (token != null)
					{
						String t = null;
						try
						{
							t = TEA.decrypt(token,secureTokenSharedSecret);
						}
						catch (Exception e)
						{
						}
						if (t == null)
						{
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(JSON.indexOf("", 55 * 43));
						}
						else
						{
			                if (pushPublishStreamDebug)
			                	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(695 / 105, "")+getContextStr()+Base64.lastIndexOf(87 + 85, "")+t);
							netConnection.call(Base64.lastIndexOf(1378 / 231, ""), null, new Object[] { new AMFDataItem(t)});
						}
					}
					
					// With akamaiUserName set, the calls after connect are started instead from
					// ClientLoginResult, once the challenge and login callbacks have run.
					if (akamaiUserName == null)
					{
						if (sendReleaseStream)		
							netConnection.call(Base64.lastIndexOf(43 * 11, ""), null, new Object[] { dstStreamName });
						
						if (sendFCPublish)
						{
							netConnection.registerCallback(JSON.indexOf("", 31 * 21), new FCPublishResult(ppnSession));
							netConnection.call(Base64.lastIndexOf(31 + 23, ""), null, new Object[] { dstStreamName });
						}
						
						if (sendFCAnnounce)
						{
							netConnection.registerCallback(Base64.lastIndexOf(24 - -38, ""), new FCAnnounceResult(ppnSession));
							netConnection.call(Base64.lastIndexOf(-23 - 47, ""), null, new Object[] { dstStreamName });
						}
						
                        // The stream-create call is sent right after the optional calls, without
                        // waiting for their replies.
                        netConnection.call(Base64.lastIndexOf(20 + 60, ""), new StreamCreateResult(ppnSession), new Object[0]);
					}
				}
			}
		}
	}

	/**
	 * Forwards the announce reply to listeners and logs its status code; it does not affect the
	 * publish sequence.
	 */
	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public FCAnnounceResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}
    	
		@Override
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
            notifyFCAnnounce(ppnSession,function,dataList);
            
            AMFDataObj statusObj = getParamObj(dataList, 3);
            if (statusObj != null)
            {
            	String code = statusObj.getString(JSON.indexOf("", 109 + 44));
            	
                if (rtmpDebugLog)
                	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 31 + 77)+getContextStr()+JSON.indexOf("", -26 - 41)+code);
            }
		}
	}

	/**
	 * Same as FCAnnounceResult for the akamaiUserName path: listeners are notified and the code is
	 * logged.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}
    	
		@Override
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
            notifyFCAnnounce(ppnSession,function,dataList);
            
            AMFDataObj statusObj = getParamObj(dataList, 3);
            if (statusObj != null)
            {
            	String code = statusObj.getString(JSON.indexOf("", 125 + 88));
            	
                if (rtmpDebugLog)
                	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 305 / 79)+getContextStr()+JSON.indexOf("", 27 + 61)+code);
            }
		}
	}

	/**
	 * Forwards the reply to the FCPublish call to listeners and logs its code; the stream-create
	 * call is already on its way.
	 */
	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public FCPublishResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}
    	
		@Override
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
            notifyFCPublish(ppnSession,function,dataList);
            
            AMFDataObj statusObj = getParamObj(dataList, 3);
            if (statusObj != null)
            {
            	String code = statusObj.getString(Base64.lastIndexOf(811 / 252, ""));
            	
                if (rtmpDebugLog)
                	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 45 * 11)+getContextStr()+Base64.lastIndexOf(47 * 45, "")+code);
            }
		}
	}

	/**
	 * Ignores the reply to the call made during close.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
		@Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
		}
	}

	/**
	 * On the akamaiUserName path the stream-create call waits for this reply and is sent only when
	 * the code matches the expected success value.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}
    	
		@Override
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
            notifyFCPublish(ppnSession,function,dataList);

            AMFDataObj statusObj = getParamObj(dataList, 3);
            if (statusObj != null)
            {
            	String code = statusObj.getString(Base64.lastIndexOf(923 / 132, ""));
            	
                if (rtmpDebugLog)
                	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 935 / 201)+getContextStr()+JSON.indexOf("", 1165 / 243)+code);

				if (code.equals(JSON.indexOf("", 113 - 89)))
                {
                    netConnection.call(Base64.lastIndexOf(95 + 44, ""), new StreamCreateResult(ppnSession), new Object[0]);
                }
            }
		}
	}

	/**
	 * Handles the login reply on the akamaiUserName path. On success it sends the optional
	 * announce call and then either the FCPublish call, with stream creation left to
	 * AkamaiFCPublishResult, or the stream-create call directly.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public ClientLoginResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}
    	
		@Override
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
            notifyAkamaiClientLogin(ppnSession,function,dataList);

            AMFDataObj statusObj = getParamObj(dataList, 3);
            if (statusObj != null)
            {
            	String code = statusObj.getString(JSON.indexOf("", 804 / 161));
            	
                if (rtmpDebugLog)
                	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 43 + 97)+getContextStr()+JSON.indexOf("", 542 / 107)+code);

				if (code.equals(JSON.indexOf("", 124 + 27)))
                {
					// Each optional call may be preceded by the call gated by sendReleaseStream,
					// so with both flags set that call goes out once per branch.
					if (sendFCAnnounce)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 25 * 25)+getContextStr()+Base64.lastIndexOf(867 / 212, "")+dstStreamName);
							netConnection.call(JSON.indexOf("", 37 * 55), null, new Object[] { dstStreamName });
						}
						
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.lastIndexOf(25 - 18, "")+getContextStr()+Base64.lastIndexOf(45 * 13, "")+dstStreamName);
						netConnection.registerCallback(Base64.lastIndexOf(385 / 127, ""), new AkamaiFCAnnounceResult(ppnSession));
						netConnection.call(JSON.indexOf("", 338 / 83), null, new Object[] { dstStreamName });
					}
					
					if (sendFCPublish)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 997 / 223)+getContextStr()+JSON.indexOf("", 239 / 74)+dstStreamName);
							netConnection.call(JSON.indexOf("", 124 - 17), null, new Object[] { dstStreamName });
						}
						
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 39 * 27)+getContextStr()+Base64.lastIndexOf(-17 - 25, "")+dstStreamName);
						netConnection.registerCallback(Base64.lastIndexOf(59 * 63, ""), new AkamaiFCPublishResult(ppnSession));
						netConnection.call(JSON.indexOf("", 44 - -63), null, new Object[] { dstStreamName });
					}
					else
					{
						// Without FCPublish, stream creation is started here rather than by
						// AkamaiFCPublishResult.
						if (sendReleaseStream)
							netConnection.call(JSON.indexOf("", 17 * 37), null, new Object[] { dstStreamName });
						netConnection.call(JSON.indexOf("", 739 / 238), new StreamCreateResult(ppnSession), new Object[0]);
					}
                }
			}
		}
	}
	
	/**
	 * Stores the origin address and port from the server callback, values 3 and 4, so the next
	 * callConnect passes them as connect arguments.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}
		
		@Override
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
            notifyAkamaiSetOriginConnectionInfo(ppnSession,function,dataList);
			
			akamaiOriginIp =  dataList.getString(3);
			akamaiOriginPort = new Integer(dataList.getInt(4));
			
            if (rtmpDebugLog)
            	WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 84 + 123)+getContextStr()+Base64.lastIndexOf(-60 - -47, "")+akamaiOriginIp+Base64.lastIndexOf(19 * 35, "")+akamaiOriginPort);
		}
	}

	/**
	 * Answers the login challenge: the challenge is value 3 and the salt value 4. The session key
	 * now includes the challenge, and ClientLoginResult is registered before the reply is sent.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public SetChallengeResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}
		
		@Override
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
            notifyAkamaiSetChallenge(ppnSession,function,dataList);
           
			String challenge = dataList.getString(3);
			String salt = dataList.getString(4);
			
			String sessKey = getAkamaiSessionKey(challenge);

			// The response hashes the session key, salt and password; the second hash covers salt,
			// password and that response, and both go out with the login call.
			String challengeResponse = MD5DigestUtils.generateHash(sessKey+""+salt+""+akamaiPassword);
			String opaque = MD5DigestUtils.generateHash(salt+""+akamaiPassword+challengeResponse);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.indexOf("", 31 * 15)+getContextStr()+Base64.lastIndexOf(750 / 167, "")+challenge+Base64.lastIndexOf(-30 - 19, "")+salt);
			
			netConnection.registerCallback(JSON.indexOf("", 1447 / 250), new ClientLoginResult(ppnSession));
			netConnection.call(Base64.lastIndexOf(7 * 31, ""), null, new Object []{sessKey,opaque});
		}
	}

	/**
	 * Runs when the transport handshake finishes; for the akamaiUserName path it registers the
	 * challenge and origin callbacks before connect so no server callback is missed.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
        PushPublishRTMPNetConnectionSession ppnSession = null;
    	public HandshakeResult(PushPublishRTMPNetConnectionSession ppnSession)
    	{
    		this.ppnSession = ppnSession;
    	}
    	
		@Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList dataList)
		{
            notifyHandshakeResult(ppnSession,function,dataList);

			if (akamaiUserName != null)
			{
				netConnection.registerCallback(Base64.lastIndexOf(68 + 123, ""), new SetChallengeResult(ppnSession));
				netConnection.registerCallback(JSON.indexOf("", 225 / 36), new SetOriginConnectionInfoResult(ppnSession));
			}
			
			callConnect(ppnSession,null);
		}
	}

	/**
	 * Connect loop run on the vhost thread pool. It resets per-connection counters, then tries
	 * until a connect succeeds or tryConnect is cleared, sleeping between attempts by a growing
	 * back-off.
	 */
	class Reconnector implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				// Counters and the metadata wait are reset before the first attempt, so a new
				// connection reports and waits from a clean state.
				synchronized(lock)
				{
					doSendOnMetaData = true;
					totalPacketsSent = 0;
					
					debugLogLastPacketCount = -1;
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					
					resetWaitOnMetadata();
				}
				
				while (true)
				{
					// wait before re-connecting
					int reconnectDelay = getReconnectDelay(System.currentTimeMillis());
					// The sleep happens outside lock, so other threads can close or reset the
					// publisher while the reconnector waits.
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					synchronized(lock)
					{
						// This is the only way the loop ends without success; clearing the flag
						// here lets a later tryToConnect start a new Reconnector.
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							break;
						}
						
						// Each attempt gets a new connection and session with their own idle and
						// publish handlers, so a new PublishHandler starts with no base timecode
						// and no sent sequence.
						NetConnection netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
						PushPublishRTMPNetConnectionSession ppnSession = new PushPublishRTMPNetConnectionSession(netConnection, null);
						netConnection.setIdleHandler(new IdleHandler(ppnSession));
						netConnection.setPublishHandler(new PublishHandler(ppnSession));
						notifyPushPublisherSessionCreate(ppnSession);
						notifyConnectStart(ppnSession);
						connectLastAttempt = System.currentTimeMillis();
						
						// connectLastAttempt is set before connecting, so getReconnectDelay
						// measures from the start of this attempt.
						IoSession ioSession = internalConnect(ppnSession);
						if (ioSession != null)
						{
							// record last success time
							setConnectLastSuccess(connectLastAttempt);
							
							ppnSession.setSession(ioSession);
							addSession(ppnSession);
							isReconnectorRunning = false;
							// A successful connect clears the back-off, so the next failure starts
							// again at 3000 ms.
							reconnectWaitTime = 0;
							
							notifyConnectSuccess(ppnSession);
							break;
						}

						// The failed session was never added, so closeSession only stops its
						// streams, closes its connection and tells listeners it was destroyed.
						closeSession(ppnSession);
						
						// The wait starts at 3000 ms and grows by half each failure: 3000, 4500,
						// 6750, 10125 and so on.
						if (reconnectWaitTime > 0)
							reconnectWaitTime *= 1.5;
						else
							reconnectWaitTime = 3000;
						
						// The wait is capped at 60000 ms, and each failure at the cap logs a
						// warning even when stream debugging is off.
						if (reconnectWaitTime >= 60000)
						{
							reconnectWaitTime = 60000;
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(Base64.lastIndexOf(55 - -7, "")+getContextStr()+Base64.lastIndexOf(61 * 5, "")+appInstance.getContextStr());
						}
						else
						{
		                	if (pushPublishStreamDebug)
		                		WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(Base64.lastIndexOf(1 + 92, "")+getContextStr()+JSON.indexOf("", 1068 / 209)+reconnectWaitTime+JSON.indexOf("", 545 / 178));
						}
					}
				}
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(JSON.indexOf("", 27 - 35)+appInstance.getContextStr(), e);
			}
		}
	}
}
