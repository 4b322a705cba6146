/*
 * Pulls a live stream into the server over RTP. A data provider, loaded by class name, supplies
 * session description data, which is decoded into an RTP stream and registered as a session in the
 * virtual host's RTP context. init loads the provider and calls connect, which queues a
 * Reconnector on the virtual host thread pool; the Reconnector waits the reconnect delay, fetches
 * stream info and calls openRTPSession until a session opens or the caster stops being connected.
 * The watchdog tracks the last play packet sequence and calls forceReset once the stream has
 * stalled longer than streamTimeout, which closes the session and queues a new Reconnector.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	private final static Class<?> selfClass = RTPMediaCaster.class;

	public final static String RTSPTRANSPORTMODE_UDP_STR = "udp";
	public final static String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";
	
	/**
	 * Transport mode codes; transportMode starts as UDP, is replaced in init by the application
	 * instance setting, and is otherwise only stored and returned by the getter and setter.
	 */
	public final static int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public final static int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public final static int RTSPTRANSPORTMODE_UDP = 2;
	public final static int RTSPTRANSPORTMODE_TUNNEL = 3;
	
	/**
	 * True from scheduleReconnect until the Reconnector leaves its loop; it keeps at most one
	 * Reconnector queued or running, and doWatchdog returns early while it is set.
	 */
	private boolean reconnecting = false;	
	/**
	 * Set for the duration of doWatchdog; while true the reconnect loop sleeps again instead of
	 * attempting a connection.
	 */
	private boolean watchdogActive = false;
	private Object stateLock = new Object();
	private String streamName = null;
	private boolean connected = false;
	/**
	 * Current open session; openRTPSession sets it only after the stream is recording, and the
	 * reconnect loop treats non-null as success.
	 */
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	private String dataProviderClassName = JSON.indexOf("", 33 - -17);
	/**
	 * Cleared after a failed port check so repeated reconnect attempts do not repeat the warnings;
	 * set again after a successful connect.
	 */
	private boolean warnOnPortFailure = true;
	/**
	 * Counts Reconnector runs; incremented under lock and used only in log lines.
	 */
	private int reconnectCount = 0;
	private int transportMode = RTSPTRANSPORTMODE_UDP;
	  
	public RTPMediaCaster()
	{
		this.mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(25 * 45, "") + hashCode() + "");
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(20 + 27, "") + hashCode() + "");

		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		// The current field values are passed as defaults, so absent properties keep the existing
		// timeout and provider class name.
		streamTimeout = getProperties().getPropertyInt(JSON.indexOf("", 3 * 57), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(JSON.indexOf("", 66 + 109), dataProviderClassName);
		
		// The provider must exist before connect, because the Reconnector fetches stream info
		// through it; if loading fails dataProvider stays null and getStreamInfo returns null.
		loadDataProvider();
		
		// Stored before connect because the Reconnector and openRTPSession read it.
		this.streamName = streamName;
		connect();
	}

	private final void loadDataProvider()
	{
		try
		{
			// Class.forName throws on an unknown class rather than returning null, so a bad name
			// lands in the catch block and is logged.
			Class<?> dataProviderClass = Class.forName(dataProviderClassName);
			if (dataProviderClass != null)
			{
				synchronized (lock)
				{
					// Created through the no-argument constructor and initialised with this caster
					// while holding lock.
					dataProvider = (IRTPSessionDescriptionDataProvider) dataProviderClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.indexOf("", 17 * 9), JSON.indexOf("", 43 + 95), getContextStr(), dataProviderClassName, e.toString()), e);
		}
	}
	
	/**
	 * Passed to the provider with every request; when the provider reports a disconnect, the
	 * caster resets only if still connected, so a late callback after disconnect() schedules no
	 * reconnect.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		@Override
		public void onDisconnect()
		{
			synchronized (lock)
			{
				if (connected)
					forceReset();
			}
		}
	}
	
	/**
	 * retryNumber counts attempts within the current Reconnector run, starting at 0.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int retryNumber)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, retryNumber, sessionHandler, this);
		return null;
	}
	
	public void onSessionStart(RTPSession session)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(session);
	}
	
	/**
	 * Reports its outcome only through rtpSession: set on success, left null on failure. Any
	 * session already open is closed first.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionInfo)
	{
		synchronized (lock)
		{
			if (rtpSession != null)
				closeRTPSession();

			String sdpStr = sessionInfo.getSessionDescriptionData();
	
			IApplicationInstance appInstance = getAppInstance();
			RTPContext context = appInstance.getVHost().getRTPContext();
	
			RTPSessions sessions = context.getSessions();
			// The id is reserved before any checks and released at the end if no session was
			// opened.
			String sessionId = sessions.getNextSessionId();
			
			MediaCasterStreamContext streamContext = sessionInfo.getRTPStreamContext();
			// A stream context may override the timeout and reconnect wait; get(default) falls
			// back to the current values for settings it lacks.
			if (streamContext != null)
			{
				setStreamTimeout(streamContext.streamTimeout.get(streamTimeout).intValue());
				setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime).intValue());
			}
	
			String rtpSessionName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream newStream = RTPUtils.decodeStreamInfo(appInstance, sessionInfo.getRTPStreamContext(), context, rtpSessionName, sdpStr);
			// Negotiated ports come from the remote side, so the local incoming port checks below
			// run only when ports were not negotiated.
			newStream.setRTSPPull(sessionInfo.isPortsNegotiated());
			
			// break openSession skips session creation but still reaches the cleanup after the
			// block, which removes the reserved session id.
			openSession:
			{
				// check that the tracks' incoming ports are valid before acquiring them
				if (!sessionInfo.isPortsNegotiated())
				{
					// Every track is checked before any port is acquired, so one bad port leaves
					// nothing acquired. Ports of zero or less count as unset and are not checked.
					boolean allPortsValid = true;
					List<String> trackNames = newStream.getTrackNames();
					for (String trackName : trackNames)
					{
						RTPTrack rtpTrack = newStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
						
						int rtpRcvPort = rtpTrack.getRTPInPortNum();
						int rtcpRcvPort = rtpTrack.getRTCPInPortNum();
						
						boolean rtpRcvPortValid = true;
						boolean rtcpRcvPortValid = true;
						
						if (rtpRcvPort > 0)
							rtpRcvPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpRcvPort);
						
						// The RTCP port is checked only for tracks that use RTCP.
						if (rtpTrack.isRTCP() && rtcpRcvPort > 0)
							rtcpRcvPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpRcvPort);
		
						if (!rtpRcvPortValid)
						{
							if (warnOnPortFailure)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.lastIndexOf(27 * 31, "") + rtpSessionName + Base64.lastIndexOf(294 / 77, "") + rtpRcvPort);
							allPortsValid = false;
						}
						if (!rtcpRcvPortValid)
						{
							if (warnOnPortFailure)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.indexOf("", 33 * 29) + rtpSessionName + JSON.indexOf("", -33 - -20) + rtcpRcvPort);
							allPortsValid = false;
						}
					}
		
					if (!allPortsValid)
					{
						// Only the first failing attempt warns; later reconnect attempts stay
						// silent until a connect succeeds.
						warnOnPortFailure = false;
						break openSession;
					}
		
					// Second pass: acquire the UDP port pair keyed by each track's RTP port.
					for (String trackName : trackNames)
					{
						RTPTrack rtpTrack = newStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;

						int rtpRcvPort = rtpTrack.getRTPInPortNum();
						if (rtpRcvPort > 0)
							context.acquireUDPPortPair(rtpRcvPort);					
					}
				}

				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);
		
				newStream.setMode(2);
				session.addRTSPStream(newStream);
				
				session.setAppInstance(appInstance);
				newStream.setAppName(appInstance.getApplication().getName());
				newStream.setAppInstanceName(appInstance.getName());
		
				// decodeStreamExtension returns the bare stream name at index 0 and the extension
				// at index 1.
				String[] streamNameStrs = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String decodedStreamName = streamNameStrs[0];
				String streamExt = streamNameStrs[1];
				
				newStream.setStreamName(decodedStreamName);
				newStream.setStreamNameLogging(decodedStreamName);
				newStream.setStreamExt(streamExt);
		
				newStream.setStreamType(mediaCasterDef.getStreamType());
				
				// Incoming packets are filtered by source address but not by SSRC.
				newStream.setCheckSSRC(false);
				newStream.setCheckIpAddr(true);
		
				sessions.notifySessionCreate(appInstance, session);
				
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				newStream.announce(requestStatus);
		
				// announce may already have created the stream; createStream runs only if it did
				// not.
				if (!newStream.streamExists())
					newStream.createStream(requestStatus, appInstance);
		
				// If the stream still does not exist, rtpSession stays null and the session is
				// removed below.
				if (newStream.streamExists())
				{
					setStream(newStream.getStream());
					List<String> trackNames = newStream.getTrackNames();
					for (String trackName : trackNames)
					{
						RTPTrack rtpTrack = newStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
		
						// Each track is set up and played before the stream starts recording.
						rtpTrack.setup(requestStatus, null);
						rtpTrack.play(requestStatus, false);
					}
		
					newStream.record(requestStatus);
		
					newStream.getMetadataPacket();
		
					// Assigned only after recording starts and before the provider's sessionStart
					// hook runs.
					this.rtpSession = session;
					
					onSessionStart(session);
				}
			}
		
			// Covers both a port check failure and a stream that could not be created.
			if (rtpSession == null)
				sessions.removeSession(sessionId);
		}
	}

	/**
	 * Tells the provider that the session stopped, passing the current rtpSession field even when
	 * it is null, then shuts down the session and its stream.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.indexOf("", -51 - 43) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
		synchronized (lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(rtpSession);

			RTPSession session = rtpSession;
			if (session != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext context = appInstance.getVHost().getRTPContext();
				context.shutdownRTPSession(session);
	
				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
	
				setStream(null);
			}
			rtpSession = null;
		
			// Both set to -1 so the watchdog's stall tracking starts fresh for the next session.
			streamMissingTime = -1;
			streamLastSeq = -1;					
		}
	}
	
	/**
	 * Always returns true; the actual connection happens asynchronously in the Reconnector.
	 */
	public boolean connect()
	{
		boolean connectResult = false;
		synchronized (lock)
		{
			connected = true;
			connectResult = true;
			scheduleReconnect();
		}

		return connectResult;
	}
	
	/**
	 * Runs on the thread pool, retrying until a session opens, the caster is disconnected, the
	 * stream item is invalid, or an exception escapes; each exit path clears reconnecting.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
	
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		@Override
		public void run()
		{
			boolean autoStart = true;
			
			int logReconnectCount = 0;
			synchronized (lock)
			{
				reconnectCount++;
				logReconnectCount = reconnectCount;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.indexOf("", 105 - 34) + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 768 / 226) + logReconnectCount);
			try
			{
				int retryNumber = 0;
				resetStreamTimecodes();

				synchronized (lock)
				{
					setStreamRunning(false);
				}
				
				long connectAttemptTime;
				int calculatedRetryWaitTime;
				while (true)
				{
					connectAttemptTime = System.currentTimeMillis();
					// The delay is at least 100 ms, so if getReconnectDelay returns 0 the loop
					// still waits 100 ms before each attempt.
					calculatedRetryWaitTime = Math.max(getReconnectDelay(connectAttemptTime), 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -24 - 24) + calculatedRetryWaitTime);
					if (calculatedRetryWaitTime > 0)
						Thread.sleep(calculatedRetryWaitTime);
					
					// Skip this attempt while the watchdog is running and retry after another
					// delay.
					synchronized (stateLock)
					{
						if (watchdogActive)
							continue;
					}
					
					// An invalid stream item, or a disconnected caster, ends the loop through the
					// else branch below.
					autoStart = getMediaCasterStreamItem().isValid();
					connectAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(connectAttemptTime);
					
					resetStreamTimeout();
	
					synchronized (lock)
					{
						if (mediaCaster == null)
						{
							synchronized (stateLock)
							{
								reconnecting = false;
							}
							break;
						}
	
						if (connected && autoStart)
						{
							((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(mediaCaster);
							
							RTPSessionDescriptionData sessionInfo = null;
							try
							{
								// Exceptions from fetching or opening are logged and treated as a
								// failed attempt; retryNumber grows after every attempt,
								// successful or not.
								sessionInfo = getStreamInfo(streamName, retryNumber);
								if (sessionInfo.isValid())
									openRTPSession(sessionInfo);
							}
							catch (Exception err)
							{
								WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(58 - 17, ""), JSON.indexOf("", 63 - 30), getContextStr(), err.toString()), err);
							}

							retryNumber++;
							
							// openRTPSession signals success only by setting rtpSession.
							if(rtpSession != null)
							{
								setConnectLastSuccess(connectAttemptTime);
								synchronized (stateLock)
								{
									reconnecting = false;
								}
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);

								warnOnPortFailure = true;
								
								break;
							}
							else
							{
								((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(mediaCaster);
							}
						}
						else
						{
							// Clearing reconnecting lets a later connect or forceReset start a new
							// Reconnector.
							synchronized (stateLock)
							{
								reconnecting = false;
							}
							break;
						}
					}					
				}
			}
			catch (Exception e)
			{
				// An exception leaving the loop, such as an interrupted sleep, also clears the
				// flag so reconnects are not blocked for good.
				synchronized (stateLock)
				{
					reconnecting = false;
				}
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(-56 - 12, ""), Base64.lastIndexOf(44 - 43, ""), getContextStr(), e.toString()), e);
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.indexOf("", 45 + 97) + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 500 / 128) + logReconnectCount);
		}
	}
	
	/**
	 * Check and set happen under stateLock, so callers racing through connect or forceReset start
	 * at most one Reconnector; the task is submitted outside the lock.
	 */
	private final void scheduleReconnect()
	{
		boolean startReconnect = false;
		synchronized (stateLock)
		{
			if (!reconnecting)
			{
				reconnecting = true;
				startReconnect = true;
			}
		}
		
		if (startReconnect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Players need no registration here; the stream is fed from the RTP session.
	 */
	@Override
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.indexOf("", 68 + 17));
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.indexOf("", 83 - 27));
	}

	/**
	 * Clearing connected makes a running Reconnector exit on its next pass and stops provider
	 * disconnect callbacks from resetting.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(12 - -8, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
			connected = false;
			setStreamRunning(false);
			
			closeRTPSession();			
		}
	}

	/**
	 * Unlike disconnect, leaves connected set, so the scheduled Reconnector will try again.
	 */
	@Override
	public void forceReset()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(33 * 51, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 116 - 4));

			setStreamRunning(false);

			closeRTPSession();
			
			scheduleReconnect();
		}
	}
	
	/**
	 * Timecodes are reset only when the stream supports timecode control; otherwise a warning is
	 * logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.lastIndexOf(1188 / 217, ""));
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.lastIndexOf(202 / 43, ""));
			}
		}
	}
	
	/**
	 * force is ignored; shutdown behaves the same as disconnect.
	 */
	@Override
	public void shutdown(boolean force)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.indexOf("", 31 * 27) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 460 / 104) + streamName);
		disconnect();
	}

	/**
	 * Returns false without checking while a reconnect is in progress. watchdogActive is cleared
	 * even when the check throws, so the reconnect loop cannot be blocked by a failed check.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized (stateLock)
		{
			if (reconnecting)
				return false;
			watchdogActive = true;
		}	
		
		boolean result = false;
		try
		{
			result = doWatchdogInternal();	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(124 + 77, ""), JSON.indexOf("", 25 + 7), getContextStr(), e.toString()), e);
		}
		
		synchronized (stateLock)
		{
			watchdogActive = false;
		}			
		
		return result;	
	}
	
	/**
	 * Always returns false. If the provider reports idle, the stall check is skipped and reason 0
	 * is recorded.
	 */
	public boolean doWatchdogInternal()
	{
		boolean idle = false;
		synchronized(lock)
		{
			if (dataProvider != null)
				idle = dataProvider.doIdle(this);
		}
		
		if (validateMediaCaster())
		{
			boolean streamReset = false;
			int streamTimeoutReason = 0;
			long streamLostTime = 0;
			long now = System.currentTimeMillis();
			if (!idle)
			{			
				// A timeout of zero or less disables stall detection. Reason codes: 1 disabled, 6
				// no session, 4 no stream, 100 flowing, 101 missing.
				if (streamTimeout <= 0)
				{
					streamTimeoutReason = 1;
				}
				else
				{
					synchronized(lock)
					{
						if (rtpSession == null)
						{
							streamTimeoutReason = 6;
						}
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
							{
								streamTimeoutReason = 4;
							}
							else
							{
								streamTimeoutReason = 100;
								List<AMFPacket> playPackets = stream.getPlayPackets();
								int numPackets = playPackets.size();
								boolean streamMissing = false;
								// The stream counts as missing when it has no play packets, or
								// when the last packet's sequence equals the one seen on the
								// previous watchdog run.
								if (numPackets == 0)
								{
									streamMissing = true;
								}
								else
								{
									AMFPacket lastPacket = playPackets.get(playPackets.size() - 1);
									long streamSeq = lastPacket.getSeq();
									if (streamSeq != streamLastSeq)
									{
										streamLastSeq = streamSeq;
									}
									else
									{
										streamMissing = true;
									}
								}
	
								if (streamMissing)
								{
									streamTimeoutReason = 101;
									// The first missing check only records the time; a reset needs
									// a later check past the timeout. Example: streamTimeout
									// 12000, missing first seen at 0, checks at 5000 and 13000; at
									// 13000 lost time 13000 > 12000 triggers a reset.
									if (streamMissingTime == -1)
									{
										streamMissingTime = now;
									}
									else
									{										
										streamLostTime = now - streamMissingTime;
										if (streamLostTime > streamTimeout)
											streamReset = true;
									}
								}
								else
								{
									streamMissingTime = -1;
								}
	
								if (streamReset)
								{
									setStreamRunning(false);
									resetStreamTimeout();
									// The reset goes ahead only if the base class resetMediaCaster
									// allows it.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(23 - -21, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 5 * 7) + streamTimeout + JSON.indexOf("", 43 - 56) + streamLostTime + JSON.indexOf("", 11 * 61) + streamTimeoutReason);
										setStreamTimeoutLastReset(now);
										// forceReset sets reconnecting, so later watchdog runs
										// return early until the new session is up.
										forceReset();
									}
								}
								else
								{
									// The stream is marked running only while packet sequences
									// advance.
									if (!streamMissing)
										setStreamRunning(true);
								}
							}
						}
					}
				}
			}
			
			// Reason and time are recorded on every validated run, including idle runs with reason
			// 0.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(now);
		}
		
		return false;
	}

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
