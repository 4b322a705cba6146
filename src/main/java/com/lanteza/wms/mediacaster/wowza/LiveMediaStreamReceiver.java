/*
 * Pulls a live stream from a remote server into a local clientless stream and keeps it connected,
 * rotating through a list of source URLs. init or connect resolves a stream alias into the URL
 * list and starts a Reconnector on the vhost thread pool. The Reconnector opens a NetConnection,
 * and then a chain of callbacks runs: HandshakeResult sends the connect request, ConnectResult
 * requests a stream, StreamCreateResult registers status handlers and asks to play the stream
 * name. The URL array, its index and tryConnectStart are guarded by the inherited lock, and the
 * reconnector flags by lockReconnector. Ping failures, status codes, watchdog timeouts and session
 * closes all route to resetConnection, which tears down the session and relaunches the Reconnector
 * at a chosen URL index.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Implements IMediaCasterNetConnection on top of MediaCaster; the inner classes are callbacks
 * bound to this instance and read and write its fields directly.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * Starting values for the three boolean options; applyContextSettings can replace them from
	 * application, caster or per-stream settings.
	 */
	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;
	
	/**
	 * Result handler for one keepalive ping. It snapshots the session's written-byte and
	 * write-request counters at ping start, so onResult can treat a failed ping as alive when
	 * traffic moved while the ping was pending.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingStartTime = 0;
		private long writtenBytesAtStart = 0;
		/**
		 * Stays -1 when the connection had no session when the ping started.
		 */
		private long firstWriteRequestIdAtStart = -1;
		
		/**
		 * Casts to NetConnection to reach the underlying IoSession counters; the counters are read
		 * only when a session exists.
		 */
		public PingResult(INetConnection conn, long pingStartTime)
		{
			this.pingStartTime = pingStartTime;
			
			IoSession session = ((NetConnection)conn).getSession();
			if (session != null)
			{
				writtenBytesAtStart = session.getWrittenBytes();
				firstWriteRequestIdAtStart = session.getWrittenWriteRequests();
			}
		}
		
		/**
		 * Decides liveness. A false result is turned into true only when the connection's stored
		 * lastPingWriteId is -1 or differs from the current write-request count. For example, 40
		 * requests stored and 40 now means nothing was written since the last result, so the
		 * failure stands.
		 */
		public void onResult(INetConnection conn, long ts, int transId, boolean result)
		{
			long writtenBytes = 0;
			long firstWriteRequestId = -1;
			long lastPingWriteId = ((NetConnection)conn).getLastPingWriteId();

			IoSession session = ((NetConnection)conn).getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getWrittenWriteRequests();
			}
				
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 9 * 27)+contextStr+Base64.lastIndexOf(42 + 13, "")+result);

			// A failed ping still counts as alive if data was written or validation restarted meanwhile
			if (!result && (lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestId))
			{
				// Example: 5000 bytes written at ping start and 7200 now shows the link carried
				// data, so the failed ping is forgiven. Both counts must be positive.
				if (writtenBytesAtStart > 0 && writtenBytes > 0 && writtenBytesAtStart != writtenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(15 * 31, "") + conn.getClientId() + JSON.indexOf("", -27 - -24) + writtenBytesAtStart + "" + writtenBytes);
					result = true;
				}
				
				// IdleHandler stamps the same time into both places. A different validate time
				// means validation was restamped after this ping began, so this result is treated
				// as success.
				if (pingStartTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(12 + 45, "") + conn.getClientId() + JSON.indexOf("", -34 - 33) + pingStartTime + "" + conn.getLastValidateTime());
					result = true;
				}
			}

			((NetConnection)conn).setLastPingWriteId(firstWriteRequestId);

			// On failure, any SSL failure is logged and the connection is reset to start again
			// from URL index 0. On success the validating flag is cleared and the validate time
			// restamped, so the next ping waits another full interval.
			if (!result)
			{
				logSslConnectionFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 25 * 17)+contextStr+Base64.lastIndexOf(35 * 29, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.indexOf("", 6 - -63));
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Keepalive driver installed on the NetConnection by HandshakeResult; it also forwards session
	 * open and close events to the outer receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onIdle(INetConnection conn, IoSession session)
		{
			// Fixed 10000 ms interval. Example: last validate at 1000 and now 11500 gives 10500 >
			// 10000, so a ping is sent, provided no earlier ping is still being validated.
			long pingTime = 10000L;
			
			long curTime = System.currentTimeMillis();
			long lastValidate = conn.getLastValidateTime();
			// The first idle call only records a baseline, so the first ping comes at least one
			// interval after it.
			if (lastValidate == 0)
				conn.setLastValidateTime(curTime);
			else if (!conn.isValidatingConnection() && pingTime > 0 && curTime - lastValidate > pingTime)
			{
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(972 / 239, "")+contextStr+Base64.lastIndexOf(17 * 49, ""));

				// Set before pinging so further idle calls do not stack pings; PingResult clears
				// it on success.
				conn.setValidatingConnection(true);
				
				// The same timestamp goes to both the connection and PingResult, which compares
				// the two to detect that validation restarted.
				long pingStartTime = System.currentTimeMillis();
				conn.setLastValidateTime(pingStartTime);
				conn.ping(new PingResult(conn, pingStartTime));
			}
		}

		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			sessionOpened(session);
		}

		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			// sessionClosed may relaunch the Reconnector when this was the current session.
			sessionClosed(session);
		}
	}

	/**
	 * Handles onStatus messages from the remote stream. It reads a code from the info object at
	 * position 3 and drives publish and unpublish notifications for the local stream.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Messages with fewer than four parameters are ignored.
			if (3 < params.size())
			{
				AMFDataObj amfData = params.getObject(3);
				String code = amfData.getString(Base64.lastIndexOf(126 - 110, ""));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 25 * 3)+contextStr+JSON.indexOf("", -26 - -32)+code);
				
				// Acts only when resetOnStreamNotFound is set. It resets and starts from the URL
				// after the current one: with 3 URLs at index 2, (2+1)%3 gives 0.
				if (code.equals(Base64.lastIndexOf(80 + 54, "")) && resetOnStreamNotFound)
				{
					String logstr = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					logSslConnectionFailure();
					int tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 1512 / 246)+contextStr+JSON.indexOf("", 60 - -45)+logstr);
					resetConnection(tryConnectStart);
				}
				
				// Publish-start path. If an earlier publish was never closed by an unpublish, one
				// is emitted first and timecodes are reset, so local listeners always see the pair
				// in order.
				if (code.equals(JSON.indexOf("", 968 / 205)))
				{				
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					
					long streamTimecodeOffsetLocal = 0;
					// Optional timecode offset sent by the server. A parse failure is logged and
					// leaves the offset at 0.
					if (amfData.containsKey(Base64.lastIndexOf(-18 - -45, "")))
					{
						try
						{
							String streamtime = amfData.getString(Base64.lastIndexOf(-24 - -59, ""));
							if (streamtime != null)
							{
								if (streamtime.endsWith(""))
									streamtime = streamtime.substring(0,streamtime.length()-1);
								streamTimecodeOffsetLocal = Long.parseLong(streamtime);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.indexOf("", 47 * 25)+streamTimecodeOffsetLocal);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(38 - -3, ""),JSON.indexOf("", 758 / 205),LiveMediaStreamReceiver.this.getContextStr(),e.toString()), e);
						}

					}
					// Overwritten on every publish, so a message without the key clears any
					// previous offset to 0.
					streamTimecodeOffset = streamTimecodeOffsetLocal;
					
					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					// Marks that a publish was announced; every unpublish path checks this before
					// notifying.
					notifyUnpublish = true;
				}
				// Unpublish path: timecodes are reset, and an unpublish notification is sent only
				// if a publish was announced.
				if (code.equals(Base64.lastIndexOf(-25 - -36, "")))
				{
					resetStreamTimecodes();
					MediaStreamMap streamsMap = receiver.getAppInstance().getStreams();

					if (notifyUnpublish)
					{
						streamsMap.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;																					
				}
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.indexOf("", 9 * 41)+code);
			}
		}
	}

	/**
	 * Handles onPlayStatus messages; it reads the code from position 1 and only logs it.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj amfData = params.getObject(1);
			String code = amfData.getString(Base64.lastIndexOf(27 * 5, ""));
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 16 - 31)+contextStr+JSON.indexOf("", 110 - 66)+code);
		}
	}
	
	/**
	 * Handles the reply to the create-stream call. The remote stream id at position 3 selects the
	 * local stream object, which then gets its status callbacks before the play request is sent.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			int streamId = params.getInt(3);
			IMediaStream fmsStream = conn.getStreams().getStream(conn, streamId, true);
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 33 * 31)+contextStr+JSON.indexOf("", 1419 / 221)+fmsStream);
			
			if (fmsStream != null)
			{
				fmsStream.setNetConnection(conn);

				// Registered before the play call so that status replies to it reach
				// StreamOnStatus.
				fmsStream.registerOnStatus(new StreamOnStatus(receiver));
				fmsStream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
				
				String streamURL = null;
				// The stream name is read under lock because the Reconnector and reset paths
				// rewrite the URL array and index.
				synchronized(lock)
				{
					streamURL = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(59 * 7, ""));
					// Sent without a result handler when callFCSubscribe is enabled.
					conn.call(Base64.lastIndexOf(15 + 31, ""), null, streamURL);
				}
				
				String fmsStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String fmsStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// Sent only when the stream item names a packetizer; the repeater value is passed
				// as is and may be null.
				if (fmsStreamPacketizer != null)
					conn.call(Base64.lastIndexOf(645 / 120, ""), fmsStream, null, fmsStreamPacketizer, fmsStreamRepeater);

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 3 - -34)+contextStr+JSON.indexOf("", 713 / 231)+streamURL);
				// Play request for the resolved stream name on the newly created stream.
				conn.call(JSON.indexOf("", 61 - -16), fmsStream, null, streamURL);
				
			}
		}
	}

	
	/**
	 * Handles the connect reply, taking the info object at position 3. On the success code it
	 * continues the chain; any other code, or a missing object, moves the start index forward and
	 * closes the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
				
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			
			int nullPos = 3;
			
			AMFDataObj amfData = getParamObj(params, nullPos);
			if (amfData != null)
			{
				// AMF numbers arrive as Double and are truncated to int; when the key is absent, 0
				// is stored as the capability value.
				int ors = 0;
				if (amfData.containsKey(JSON.indexOf("", 37 * 7)))
					ors = ((Double)amfData.get(JSON.indexOf("", 608 / 143)).getValue()).intValue();
				netConnection.setLiveRepeaterCapabilities(ors);
				
				amfData.getString(Base64.lastIndexOf(15 * 49, ""));

				String code = amfData.getString(JSON.indexOf("", 45 * 7));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(41 * 39, "")+contextStr+JSON.indexOf("", 57 * 47)+code);
				
				if (code.equals(Base64.lastIndexOf(33 * 9, "")))
				{
					// Optional secure-token challenge. Decryption exceptions are swallowed and
					// handled like a null token: a warning is logged, no answer is sent, and the
					// connect chain still proceeds.
					String secureToken = amfData.getString(JSON.indexOf("", 15 * 15));
					if (secureToken != null)
					{
						if (originSharedSecret == null)
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", -65 - 19));
						else
						{
							String token = null;
							try
							{
								token = TEA.decrypt(secureToken, originSharedSecret);
							}
							catch(Exception e){}
							
							if (token == null)
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 53 * 21));
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(646 / 93, ""));
								conn.call(Base64.lastIndexOf(-30 - 34, ""), null, new AMFDataItem(token));
							}
						}
					}
					
					
					int clientId = amfData.getInt(JSON.indexOf("", -4 - 36));
					conn.setClientId(clientId);
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 103 - 85)+contextStr+JSON.indexOf("", 104 - 78)+clientId);
					
					// An extra call is sent only when a stream type was configured.
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(5 - -8, "")+setStreamType);
						conn.call(JSON.indexOf("", 51 * 55), null, new AMFDataItem(setStreamType));
					}
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(197 / 61, "")+contextStr+Base64.lastIndexOf(113 - 7, "")+clientId);
					// Chains StreamCreateResult, which sends the play request once the stream id
					// arrives.
					conn.call(JSON.indexOf("", 394 / 83), new StreamCreateResult(receiver));
					
				}
				else
				{
					// Something bad happened
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(25 - -26, "")+code);
					// The Reconnector's next run will begin at the URL after the one that was
					// rejected.
					advanceTryConnectStart();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				// A reply with no info object is handled like a rejected connect.
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 38 - 59));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}

	/**
	 * Runs once the handshake completes. It installs the keepalive handler and sends the connect
	 * request with the application path, tcURL and fixed client fields.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			// Send the connect request
			AMFDataObj amfData = new AMFDataObj();
			
			netConnection.setIdleHandler(idleHandler);
			
			String app;
			String tcURL;
			String fmsURLParams = "";
			// Every URL part is read at one index under lock, so the app, query string and tcURL
			// all describe the same entry.
			synchronized(lock)
			{
				String appname = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String fmsAppInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// A default instance name is used when the URL's instance is empty or was not set
				// explicitly. With removeDefaultAppInstance, one instance name is dropped and only
				// the application name is sent.
				if (fmsAppInstance.length() == 0 || liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet() == false)
					fmsAppInstance = Base64.lastIndexOf(53 * 33, "");
				if (removeDefaultAppInstance && JSON.indexOf("", 39 * 31).equals(fmsAppInstance))
					app = appname;
				else
					app = appname+""+fmsAppInstance;
				
				// The application's repeater query string is trimmed, stripped of up to two
				// leading characters, and appended only when something remains.
				String repeaterQueryStr = appInstance.getRepeaterQueryString();
				if (repeaterQueryStr != null)
				{
					repeaterQueryStr = repeaterQueryStr.trim();
					if (repeaterQueryStr.startsWith(""))
						repeaterQueryStr = repeaterQueryStr.substring(1);
					if (repeaterQueryStr.startsWith(""))
						repeaterQueryStr = repeaterQueryStr.substring(1);
					
					if (repeaterQueryStr.length() > 0)
						fmsURLParams += ""+repeaterQueryStr;
				}
				
				tcURL = Base64.lastIndexOf(7 - -53, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+app+fmsURLParams;
			}
			amfData.put(Base64.lastIndexOf(216 / 31, ""), new AMFDataItem(app+fmsURLParams));
			amfData.put(JSON.indexOf("", 39 * 7), new AMFDataItem(Base64.lastIndexOf(924 / 180, "")));
			amfData.put(Base64.lastIndexOf(53 * 5, ""), new AMFDataItem(JSON.indexOf("", 61 * 19)));
			amfData.put(JSON.indexOf("", -61 - 18), new AMFDataItem(tcURL));
			amfData.put(Base64.lastIndexOf(980 / 149, ""), new AMFDataItem(false));
			amfData.put(Base64.lastIndexOf(120 - 31, ""), new AMFDataItem(3191.0));
			amfData.put(JSON.indexOf("", -59 - 7), new AMFDataItem(252.0));
			amfData.put(JSON.indexOf("", -42 - -17), new AMFDataItem());
			amfData.put(JSON.indexOf("", 1149 / 204), new AMFDataItem(4096.0));
			amfData.put(JSON.indexOf("", 53 * 13), new AMFDataItem(1));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 33 * 59)+contextStr+Base64.lastIndexOf(29 + 35, "")+app+fmsURLParams);

			conn.callConnect(new ConnectResult(receiver), amfData);
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.indexOf("", 17 * 19));
		}		
	}
	
	/**
	 * Connection loop run on the vhost thread pool; startReconnector allows only one at a time.
	 * Each run resets the stream and builds a fresh NetConnection, then retries URLs in rotation
	 * until one yields a session or connecting is no longer wanted.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void run()
		{
			try
			{

				// Reset the stream
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();

				// Create the NetConnection
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				// Start with the URL at the requested start index
				synchronized(lock)
				{
					// The modulo keeps an out-of-range start inside the list: start 4 with 3 URLs
					// gives index 1. When the list is null the index is left unreduced.
					liveMediaStreamURLIndex = tryConnectStart;
					if (liveMediaStreamURL != null)
					{
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String appname = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = appname+""+appInstanceName+""+streamName;
					}
				}

				while (true)
				{
					long timeNow = System.currentTimeMillis();
					// The configured delay is raised to at least 100 ms, so every attempt,
					// including the first, sleeps first.
					int delayTime = getReconnectDelay(timeNow);
					
					// Wait at least 100 ms between reconnections
					delayTime = Math.max(delayTime, 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(1227 / 211, "")+delayTime);
					
					if (delayTime > 0)
						Thread.sleep(delayTime);
	
					// While doWatchdog is running, the attempt is postponed and the loop sleeps
					// again.
					synchronized(lockReconnector)
					{
						if (isReconnectorWatchdog)
							continue;
					}
	
					MediaCasterStreamItem mcsi = this.receiver.getMediaCasterStreamItem(); 
					boolean isValid = mcsi.isValid();
	
					long lastAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(lastAttemptTime);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// The loop ends when the URLs were cleared, connecting was turned off or
						// the stream item became invalid. The running flag is cleared first so a
						// later startReconnector can launch again.
						if (liveMediaStreamURL == null || tryConnect == false || isValid==false)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
	
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(this.receiver);
						IoSession session = openSession();
						
						// Success here means only that openSession returned a session; the connect
						// and play requests follow through HandshakeResult and its chained
						// callbacks.
						if (session != null)
						{
							setConnectLastSuccess(lastAttemptTime);
							addSession(session);

							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(this.receiver);
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this.receiver);
							// Move to the next URL on failure
							liveMediaStreamURLIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
							String appname = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
							contextStr = appname+""+appInstanceName+""+streamName;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, clears the running flag so a
				// later reset can start a new Reconnector.
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(7 * 51, ""),Base64.lastIndexOf(33 * 23, ""),getContextStr(),e.toString()), e);
			}
		}
	}

	/**
	 * True while the receiver should keep reconnecting. connect sets it and disconnect clears it;
	 * reset and session-close paths check it before relaunching.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index the next Reconnector run starts from; the reset paths choose it.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector. isReconnectorRunning prevents a second Reconnector, and
	 * isReconnectorWatchdog makes a running one wait.
	 */
	protected boolean isReconnectorRunning = false;
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	
	/**
	 * Source URL list and current position, read and written under the inherited lock on most
	 * paths.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	protected int liveMediaStreamURLIndex = 0;

	/**
	 * Replaced by each Reconnector run; getNetConnection reads it under lock.
	 */
	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	
	protected long streamTimecodeOffset = 0;
	/**
	 * True between a publish notification and its matching unpublish, so each publish is followed
	 * by at most one unpublish.
	 */
	protected boolean notifyUnpublish = false;
	
	protected String setStreamType = null;
    
	protected boolean callFCSubscribe = DEFAULT_CALLFCSUBSCRIBE;
	protected boolean removeDefaultAppInstance = DEFAULT_REMOVEDEFAULTAPPINSTANCE;

	protected String contextStr = JSON.indexOf("", 37 * 5);
	protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;
	
	protected String originSharedSecret = null;
	

	public LiveMediaStreamReceiver()
	{
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.indexOf("", -46 - -62));
	}

	/**
	 * Settings come from application properties and then caster properties, the latter applied
	 * over the former. A clientless stream is created and configured as open, not playing and not
	 * recording. Then publish is announced and connecting starts with the name parsed from the id.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String id, String param)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, id, param);
		
		LiveMediaStreamContext context = new LiveMediaStreamContext();
		context.loadAppSettings(appInstance.getProperties());
		context.loadSettings(getProperties());
		applyContextSettings(context);

		MediaStreamMap streams = appInstance.getStreams();
		
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType()); 
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.indexOf("", 26 + 70), "", 200, null);
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(id);
		stream.setExt(param);
		stream.setQueryStr("");
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(3 * 15, "")+id+JSON.indexOf("", -60 - 58)+stream.getName());
		
		// The id is compared case-insensitively with four prefixes; a match only logs a warning
		// and init continues.
		String lowerId = id.toLowerCase();
		if (lowerId.startsWith(Base64.lastIndexOf(1060 / 173, "")) || lowerId.startsWith(JSON.indexOf("", 35 * 33)) || lowerId.startsWith(JSON.indexOf("", 19 * 63)) || lowerId.startsWith(Base64.lastIndexOf(21 * 39, "")))
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(21 * 57, "")+id+Base64.lastIndexOf(686 / 142, ""));
			
		stream.notifyActionPublish(id, isRecord, isAppend);
		connect(MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(id)).getName());
	}

	/**
	 * Each setting is read with the current field value passed as its fallback.
	 */
	private final void applyContextSettings(LiveMediaStreamContext context)
	{
		if (context == null)
			return;
		
		setStreamTimeout(context.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(context.reconectWaitTime.get(getReconnectWaitTime()));
		this.setStreamType = context.setStreamType.get(this.setStreamType);
		this.callFCSubscribe = context.callFCSubscribe.get(this.callFCSubscribe);
		this.removeDefaultAppInstance = context.removeDefaultAppInstance.get(this.removeDefaultAppInstance);		
		this.resetOnStreamNotFound = context.resetOnStreamNotFound.get(this.resetOnStreamNotFound);
		this.originSharedSecret = context.secureTokenOriginSharedSecret.get(this.originSharedSecret);
	}
	
	
	/**
	 * Moves the start to the URL after the current one; with a single URL it wraps back to 0, so
	 * the same URL is retried.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;	
		}
	}
	
	
	/**
	 * Resolves the name through the application's stream alias. When the result begins with the
	 * checked marker, it is parsed as JSON: the URI is taken from it and its settings are applied.
	 * A parse error leaves null. A decoded list resets the start to 0 and launches the
	 * Reconnector, returning true; otherwise connecting is turned off and false is returned.
	 */
	public boolean connect(String url)
	{
		boolean ret = false;
		

		String jsonSrc = ((ApplicationInstance)appInstance).internalResolveStreamAlias(url, this);
		
		if (jsonSrc != null && jsonSrc.trim().startsWith(""))
		{
			try
				{
				String json = jsonSrc;
	
				JSON props = new JSON(jsonSrc);
				jsonSrc = LiveMediaStreamContext.getURI(props);

				if (jsonSrc == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.indexOf("", 11 - -56), JSON.indexOf("", 106 - 19), contextStr, json));
				}
				else
				{
					LiveMediaStreamContext mediaCasterContext = new LiveMediaStreamContext();
					mediaCasterContext.loadSettings(props);
					applyContextSettings(mediaCasterContext);
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(-65 - -58, ""),JSON.indexOf("", 251 / 68),contextStr,e.toString()), e);
				jsonSrc = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(jsonSrc);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(17 * 59, "")+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+JSON.indexOf("", 54 + 38)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				ret = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", -52 - -38)+jsonSrc); 
				tryConnect = false;
			}
		}
		return ret;
	}

	/**
	 * Runs the same alias resolution as connect but only replaces the URL list; it applies no
	 * settings and starts no reconnect.
	 */
	public void resolveURL()
	{
		String id = mediaCasterDef.idStringToName(mediaCasterId);
		id = MediaCasterItem.parseIdString(id).getName();

		String jsonSrc = ((ApplicationInstance)appInstance).internalResolveStreamAlias(id, this);
		
		if (jsonSrc != null && jsonSrc.trim().startsWith(""))
		{
			try
				{
				JSON props = new JSON(jsonSrc);
	
				String json = jsonSrc;
				jsonSrc = LiveMediaStreamContext.getURI(props);

				if (jsonSrc == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.indexOf("", 41 * 15), Base64.lastIndexOf(21 - 20, ""), contextStr, json));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.indexOf("", 127 + 75),Base64.lastIndexOf(616 / 115, ""),contextStr,e.toString()), e);
				jsonSrc = null;
			}
		}

		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(jsonSrc);
		}
		
	}
	/**
	 * Check-and-set under lockReconnector allows only one launch until the running Reconnector
	 * clears the flag. The executor call happens outside the lock.
	 */
	private final void startReconnector()
	{
		boolean launchReconnector = false;
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				launchReconnector = true;
			}
		}
		
		if (launchReconnector)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Connects to the URL at the current index with the caster's connection timeout and returns
	 * its session. A thrown exception is logged and yields null, which makes the Reconnector move
	 * on to the next URL.
	 */
	private final IoSession openSession()
	{
		if (liveMediaStreamURL == null)
			return null;

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.indexOf("", 61 * 25)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
		
		IoSession session = null;
		String domain = null;
		int port = -1;
		try
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean useSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();				
				netConnection.setSSL(useSSL);
				netConnection.connect(domain, port, useSSL, null, connectionTimeout,  new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 106 - 75)+contextStr+""+domain+""+port+Base64.lastIndexOf(5 + 15, ""), e);
		}
		return session;
	}
	
	/**
	 * Common teardown. It records the start index, marks the stream not running, closes the
	 * current session, resets timecodes and emits any pending unpublish. Everything runs under
	 * lock, and a new Reconnector is launched only while tryConnect is set.
	 */
	public void resetConnection(int startTryConnectStart)
	{
		synchronized(lock)
		{
			this.tryConnectStart = startTryConnectStart;
			
			setStreamRunning(false);
			
			IoSession session = getLastSession();
						
			WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", -18 - -16)+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+Base64.lastIndexOf(487 / 107, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			resetStreamTimecodes();

			MediaStreamMap streamsMap = getAppInstance().getStreams();
			
			if (notifyUnpublish)
			{
				streamsMap.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}
			
			if (tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * Restarts from the first URL after logging any SSL failure on the last session.
	 */
	public void forceReset()
	{
		logSslConnectionFailure();
		resetConnection(0);
	}
	
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if(stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(59 * 51, "")+contextStr+"");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(45 * 51, ""));
		}
	}

	/**
	 * Called at the start of each Reconnector run. It clears offset, publish and timeout tracking,
	 * then closes and reopens the same stream object under its monitor so it can take the next
	 * connection's data.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		synchronized(lock)
		{
			setStreamRunning(false);
		}
		
		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(51 * 13, "")+contextStr+Base64.lastIndexOf(93 + 85, "")+stream.getName());
			}
		}
	}

	/**
	 * Clearing the URL list and tryConnect first stops a running Reconnector at its next check and
	 * keeps sessionClosed from relaunching it. The stream is then closed, its unpublish is
	 * announced and it is removed from the map; an exception during closing is logged, and the
	 * removal still happens.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(61 * 41, "")+contextStr+JSON.indexOf("", 3 * 27)+session);
			
			liveMediaStreamURL = null;
			tryConnect = false;
			
			setStreamRunning(false);
			
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streamsMap = getAppInstance().getStreams();
				int streamid = getStream().getSrc();
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.indexOf("", 57 * 7),Base64.lastIndexOf(-20 - 28, ""),contextStr,e.toString()), e);
				}
				streamsMap.removeStream(streamid);
				setStream(null);
			}
		}
	}

	public void registerPlayer(IMediaStreamPlay play)
	{
		
	}
	public void unregisterPlayer(IMediaStreamPlay play)
	{
	
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(20 - -46, "")+contextStr+"");
	}
	
	/**
	 * Reconnects only when the closed session was the current one, which is checked before
	 * removeSession. Closing an older session therefore does not start an extra attempt.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", -31 - 61)+contextStr+"");
		
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(584 / 192, "")+contextStr+JSON.indexOf("", 40 - 6)+isCurrentSession+Base64.lastIndexOf(153 / 33, "")+tryConnect);
			
			if (isCurrentSession && tryConnect)
				startReconnector();
		}
	}
	
	public void shutdown(boolean enableAutoStart)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(117 + 68, "")+contextStr+"");
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	public NetConnection getNetConnection()
	{
		synchronized (lock)
		{
			return netConnection;
		}
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}
	public int getTryConnectStart()
	{
		return tryConnectStart;
	}
	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}
	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}
	
	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;

	}
	
	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	/**
	 * Returns -2 when no connection has been created yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		return -2;
	}
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		return -2;
	}
	
	/**
	 * Skipped while a Reconnector is running. Otherwise it raises isReconnectorWatchdog so the
	 * Reconnector postpones attempts, and it clears the flag even when the check throws.
	 */
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		boolean ret = false;
		
		try
		{
			ret = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.indexOf("", 14 - -48),JSON.indexOf("", 978 / 166),contextStr,e.toString()), e);
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
	
		return ret;
		
	}
	
	/**
	 * Adds connection IO counters to the application, then checks the stream for progress. The
	 * do-while(false) block uses break to record one reason code: 1 when the timeout is not
	 * positive, 3 with no URLs, 2 with no session, 4 with no stream, 100 when checked and 101 when
	 * data is missing.
	 */
	public boolean doWatchdogInternal()
	{			
		try
		{
			synchronized(lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter performanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(performanceCounter);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.indexOf("", 29 - 21),Base64.lastIndexOf(68 + 63, ""),contextStr,e.toString()), e);
		}
		
		if (!validateMediaCaster())
			return false;

		boolean resetStream = false;
		
		int streamTimeoutReason = 0;
		long curTime = System.currentTimeMillis();
		
		do
		{	
			if (streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
				break;
			}
			
			synchronized(lock)
			{
				if (liveMediaStreamURL == null)
				{
					streamTimeoutReason = 3;
					break;
				}
				
				if (getLastSession() == null)
				{
					streamTimeoutReason = 2;
					break;
				}
				
				IMediaStream stream = getStream();
				if (stream == null)
				{
					streamTimeoutReason = 4;
					break;
				}
				
				streamTimeoutReason=100;
				
				boolean streamMissing = false;
				
				// Progress test. With a repeater and packetizer, the repeater's last sequence is
				// compared; otherwise the sequence of the newest play packet is. An unchanged
				// value, a missing packetizer or no packets counts as missing.
				if (stream.getLiveStreamRepeater() != null)
				{
					String fmsStreamPacketizer = stream.getLiveStreamPacketizer();
					if (fmsStreamPacketizer != null)
					{
						String streamName = stream.getName();
						if (streamName != null)
						{
							streamName = MediaCasterItem.parseIdString(streamName).getName();
							// When the name contains the searched character, it is decoded to a
							// plain stream name; the original is kept if decoding gives null.
							int qpos = streamName.indexOf(Base64.lastIndexOf(4 - 43, ""));
							if (qpos >= 0)
							{
								String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
								if (decodedStreamName != null)
									streamName = decodedStreamName;
							}
							
							@SuppressWarnings("deprecation")
							ILiveStreamPacketizer fmsStreamPacketRepeater = stream.getStreams().getLiveStreamPacketizer(streamName, fmsStreamPacketizer, false);
							if (fmsStreamPacketRepeater == null)
							{
								streamMissing = true;
							}
							else
							{
								long newSeq = fmsStreamPacketRepeater.getRepeaterLastSeqence();
								if (newSeq != streamLastSeq)
									streamLastSeq = newSeq;
								else
									streamMissing = true;							
							}
						}
					}
				}
				else
				{
					List<AMFPacket> packets = stream.getPlayPackets();
					if (packets.size() == 0)
						streamMissing = true;
					else
					{
						long newSeq = packets.get(packets.size()-1).getSeq();
						if (newSeq != streamLastSeq)
							streamLastSeq = newSeq;
						else
							streamMissing = true;
					}
				}
				
				if (streamMissing)
				{
					streamTimeoutReason=101;
					// Example: streamTimeout 12000, first miss seen at 1000, still missing at
					// 14000 gives 13000 > 12000, so the stream is reset. Any progress clears the
					// start time.
					if (streamMissingTime == -1)
						streamMissingTime = curTime;
					else if (curTime - streamMissingTime > streamTimeout)
						resetStream = true;
				}
				else
					streamMissingTime = -1;
				
				if (resetStream)
				{
					setStreamRunning(false);

					resetStreamTimeout();
					
					if (liveMediaStreamURL.length > 0)
					{
						// The reset happens only when resetMediaCaster allows it. It then moves to
						// the URL after the current one.
						if (resetMediaCaster())
						{
							setStreamTimeoutLastReset(curTime);
							logSslConnectionFailure();
							String logStr = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
							int tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 30 + 1)+contextStr+Base64.lastIndexOf(34 - -48, "")+logStr);
							resetConnection(tryConnectStart);
						}
					}
				}
				else if (!streamMissing)
					setStreamRunning(true);
			}			
		} while(false);
		
		// Reason and time are recorded on every call, including early breaks.
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(curTime);

		return false;
	}
	/**
	 * Logs a warning when the last session's SSL connection failed. Every exception is swallowed
	 * so that logging cannot interrupt the reset paths that call it.
	 */
	private final void logSslConnectionFailure()
	{
		try
		{
			IoSession session = getLastSession();
			if(session != null && WowzaSSLContextFactory.didSSLConnectionFail(session, JSON.indexOf("", 1392 / 201)))
			{
				String logStr = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(758 / 209, "")+logStr);
			}
		}
		catch(Exception e){}			
	}
}
