/*
 * Holds the RTP state for one virtual host: the session registry, the packetizer lookup tables, a
 * cache of RTP streams by id, and the RTSP tunneling sessions by session id. UDP port and
 * socket-address calls are passed straight to the port manager from Server.getInstance(); nothing
 * here adds its own bookkeeping. Packetizer lookups first check the application's RTP properties
 * and then fall back to default tables filled in by the constructor. The stream cache and the
 * tunneling map are each guarded by synchronizing on the map itself. doWatchdog, called from
 * outside, shuts down tunneling sessions closed more than ten seconds ago.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{	
	private RTPSessions sessions = null;

	private IVHost vhost = null;
	/**
	 * Guarded by its own monitor; keyed by RTPStream.getStreamId(), so a stream with a repeated id
	 * replaces the earlier one.
	 */
	private Map<String, RTPStream> cachedStreams = new HashMap<String, RTPStream>();
	
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager udpPortManager = null;
	
	/**
	 * Default packetizer tables keyed by codec id; these are not synchronized, so they are meant
	 * to be filled during construction and only read afterwards.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * This map is also the monitor returned by getRTSPTunnelingLock, and every tunneling method
	 * below synchronizes on it.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		super();
		
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		
		// The port manager comes from the Server instance, not from the vhost, and every port and
		// socket-address method below passes through to it.
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// Seeds the fallback tables: the first constructor argument is 8 for audio entries, 9 for
		// video and 0 for the stream entry, matching what the matching get methods pass when they
		// build an item from a property.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, JSON.indexOf("", -8 - 22)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, Base64.lastIndexOf(122 + 85, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, JSON.indexOf("", 79 - 65)));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, JSON.indexOf("", -49 - -30)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, JSON.indexOf("", 573 / 118)));

		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, JSON.indexOf("", 53 * 63)));

	}
	
	public void init()
	{	
	}
		
	public void shutdown()
	{
	}

	/**
	 * A class name in the application's RTP properties, keyed by a fixed prefix plus the codec's
	 * string form, wins over the table. In that case a new item is built on every call and not
	 * stored. With no property set, the result is the entry seeded for that codec, or null, e.g.
	 * codecId 10 returns the item registered in the constructor.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf(80 + 75, "")+FLVUtils.audioCodecToString(codecId), null);
		if (packetizerClassName != null)
		{
			return new RTPPacketizerItem(8, codecId, packetizerClassName);
		}
		
		return audioPacketizerItems.get(new Integer(codecId));
	}
	
	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	/**
	 * Same lookup order as audio: a property override first, then the video table, with a type of
	 * 9 for built items.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(JSON.indexOf("", -41 - 57)+FLVUtils.videoCodecToString(codecId), null);
		if (packetizerClassName != null)
		{
			return new RTPPacketizerItem(9, codecId, packetizerClassName);
		}
			
		return videoPacketizerItems.get(new Integer(codecId));
	}
	
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	/**
	 * Same lookup order for stream packetizers, with a type of 0 for built items; only codec 0 has
	 * a default entry.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf(-35 - -15, "")+FLVUtils.streamCodecToString(codecId), null);
		if (packetizerClassName != null)
		{
			return new RTPPacketizerItem(0, codecId, packetizerClassName);
		}
		
		return streamPacketizerItems.get(new Integer(codecId));
	}
	
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return this.vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's monitor, not one owned by this context, so callers that sync on
	 * it coordinate with all users of that manager.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}

	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}

	public int[] expandToPortPair(int basePort)
	{
		return udpPortManager.expandToPortPair(basePort);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int portPair)
	{
		udpPortManager.releaseUDPPortPair(portPair);
	}

	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(cachedStreams)
		{
			cachedStreams.put(stream.getStreamId(), stream);
		}
	}

	/**
	 * Removes and returns the cached stream, so a given id can be taken out only once; it returns
	 * null if the id was never cached or was already taken.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(cachedStreams)
		{
			rtpStream = cachedStreams.remove(streamId);
		}
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * Walks the de-packetizer names in the order the list gives them, and the first one whose
	 * instance exists and accepts the track wins. Reordering the list can change which
	 * de-packetizer is chosen; the result is null when none match.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String depktr_name = null;
		for(String name : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer depktzr = dePacketizerList.getDePacketizerItem(name).getInstance();
			if (depktzr != null && depktzr.canHandle(track))
			{
				depktr_name = name;
				break;
			}
		}
		return depktr_name;
	}

	/**
	 * Exposes the tunneling map itself as the lock, so a caller can hold it across several of the
	 * calls below to make a check-then-put atomic.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(sessionId);
		}
		return rtspTunnelingSession;
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(sessionId);
		}
		return rtspTunnelingSession;
	}

	public boolean existsRTSPTunnelingSession(String sessionId)
	{
		boolean exists = false;
		synchronized(rtspTunnelingSessions)
		{
			exists = rtspTunnelingSessions.containsKey(sessionId);
		}
		return exists;
	}
	
	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession tunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(sessionId, tunnelingSession);
		}
	}

	/**
	 * The order matters: destroy listeners are notified while the session is still live, then it
	 * is shut down and only then removed from the registry. Any exception is logged and ends the
	 * sequence, so a failure in shutdown leaves the session registered.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String rtpSessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			sessions.removeSession(rtpSession);
			// The disconnect entry is written only if a connect was logged, and the flag is
			// cleared afterwards so a repeated shutdown does not log twice.
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.lastIndexOf(29 + 11, ""), "", 200, rtpSessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(13 * 49, "") + rtpSessionId + JSON.indexOf("", 3 + 93), e);
		}
	}

	/**
	 * Copies the sessions under the lock, then shuts them down with the lock released, so a slow
	 * shutdown never blocks the other tunneling calls.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> sessionExpireList = null;
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				sessionExpireList = new ArrayList<RTSPTunnelingSession>();
				sessionExpireList.addAll(rtspTunnelingSessions.values());
			}
		}

		if (sessionExpireList != null)
		{
			long now = System.currentTimeMillis();
			for(RTSPTunnelingSession s : sessionExpireList)
			{
				long closeTime = s.getCloseTime();
				// A negative close time means the session is still open. Expiry needs strictly
				// more than 10000 ms, e.g. closeTime 1000 expires at now 11001 but not at now
				// 11000.
				if (closeTime >= 0 && (now - closeTime) > 10000)
				{
					String sessionId = s.getRTSPTunnelingSessionId();
					s.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(sessionId);
					}
				}
		
			}
		}
	}
	
}
