/*
 * Keeps the state of an outgoing RTMP connection and queues what it sends. call, callConnect and
 * ping each build a response function into respFunctions and flush it. A flush runs a service pass
 * at once, but only after the handshake counter reaches 2. Each service pass holds writeLock,
 * hands the request (or an empty one) and a fresh response to NetConnectionAdapter, and writes the
 * response's buffers to the MINA session. Session events come in through sessionOpened,
 * sessionIdle and sessionClosed, which tell the idle handler; the first two also run a pass. Chunk
 * reassembly state, per-stream AMF channel objects and byte counters live here for the adapter to
 * read and update.
 */
package com.lanteza.wms.netconnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

/**
 * An RTMP connection this server opens to another server. Its session handler feeds what arrives to
 * NetConnectionAdapter, which runs the client side of the handshake, reads the messages and writes what
 * is queued here (calls, pings, published media).
 */
public class NetConnection implements INetConnection
{
	public static final String CONNECT_COMMAND = "connect";
	/**
	 * nextConfirmBytesReceived starts at this value and grows by it on each
	 * incrementNextConfirmBytesReceived, so the thresholds run 2500000, 5000000, 7500000 and so
	 * on.
	 */
	public static final int CONFIRM_WINDOW = 2500000;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	private int protocol = 1;
	private boolean ssl = false;
	private String streamType = null;
	private WOWZSession wowzSession = null;
	/**
	 * Every AMFObj this class creates takes this encoding.
	 */
	private int objectEncoding = 0;
	/**
	 * flush sends queued functions only once this is at least 2; until then they wait for a later
	 * service pass.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionPublisher publishHandler = null;
	private INetConnectionIdle idleHandler = null;
	private IoSession session = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;
	/**
	 * Guarded by its own monitor; add and remove both lock it.
	 */
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	/**
	 * A copy of received bytes not yet parsed, kept with the chunk stream id they belong to (-1
	 * when none).
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	/**
	 * Keyed by Integer chunk stream id; holds request functions whose message has not fully
	 * arrived.
	 */
	private Map partialFunctions = new HashMap();
	private List reqAMFObjs = new ArrayList();
	/**
	 * Indices 0 and 1 stay null and 2 to 4 hold AMFObjs carrying their own index. From 5 on, each
	 * registered stream owns three consecutive slots. Locking this list also guards
	 * respAMFIndexByStream.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a registered stream to the first of its three slots in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> respAMFIndexByStream = new HashMap<IMediaStream, Integer>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Both chunk sizes start at 128; only the receive size has a setter here.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;

	/**
	 * call and callConnect take ids from here; id 0 means no answer is awaited.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	/**
	 * The base that ping ids count milliseconds from.
	 */
	private long connectTime = System.currentTimeMillis();
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	/**
	 * Time of the last idle event; checkLastIdlePing resets it to 0 when data arrives.
	 */
	private long lastIdlePingTime = 0;

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * The snapshot passed as the baseline on the previous addIOPerformance; null before the first
	 * call.
	 */
	private IOPerformanceCounter totalIOPerformanceLast = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_WINDOW;
	/**
	 * Serializes service passes, so each pass's buffers reach the session whole and in order.
	 */
	private Object writeLock = new Object();
	/**
	 * Volatile and set only while NetConnectionAdapter runs. This lets flush tell a call made from
	 * inside a pass from one made on another thread.
	 */
	private volatile Thread serviceThread = null;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Five starting slots in each list: request slots are all null, and response slots 2, 3
		// and 4 get AMFObjs numbered 2, 3 and 4.
		for (int i = 0; i < 5; i++)
		{
			respAMFObjs.add(i < 2 ? null : new AMFObj(i, objectEncoding));
			reqAMFObjs.add(null);
		}
	}

	/**
	 * Opens the session; the handshake starts when it is open and handshakeResult hears when it is done.
	 */
	public void connect(String host, int port, boolean ssl, HostPortSSLConfig sslConfig, int timeoutMillis, INetConnectionCallResult handshakeResult)
	{
		// Same as the full form, with no bind address.
		connect(host, port, ssl, sslConfig, timeoutMillis, handshakeResult, null);
	}

	public void connect(String host, int port, boolean ssl, HostPortSSLConfig sslConfig, int timeoutMillis, INetConnectionCallResult handshakeResult, String bindAddress)
	{
		// Both are stored before connecting, since the session handler reads isSSL when it creates
		// the session, and the handshake reports to handshakeResult.
		this.ssl = ssl;
		this.handshakeResult = handshakeResult;
		VHost vhost = (VHost)appInstance.getVHost();
		IoSession newSession = vhost.getNetConnectionConnection().connect(this, host, port, ssl, sslConfig, timeoutMillis, null, bindAddress);
		// A null return leaves session unchanged; sessionOpened sets it anyway when the session
		// opens.
		if (newSession != null)
			session = newSession;
	}

	public void sessionOpened(IoSession session)
	{
		this.session = session;
		int idleMillis = appInstance.getVHost().getNetConnectionIdleFrequency();
		// The idle time is set in whole seconds with a floor of 1: 2500 ms gives 2 s and 500 ms
		// gives 1 s. A value of 0 or less leaves the idle time unset.
		if (idleMillis > 0)
			session.setIdleTime(IdleStatus.BOTH_IDLE, Math.max(1, idleMillis / 1000));
		if (idleHandler != null)
			idleHandler.onSessionOpened(this, session);
		// An empty pass gives the adapter a turn to write without waiting for incoming data.
		service(null);
	}

	public void sessionIdle(IoSession session)
	{
		// The time is stored before the handler runs, so a handler reading getLastIdlePingTime
		// sees the new value.
		lastIdlePingTime = System.currentTimeMillis();
		if (idleHandler != null)
			idleHandler.onIdle(this, session);
		// The empty pass afterwards gives the adapter a chance to write whatever the handler
		// queued.
		service(null);
	}

	public void sessionClosed(IoSession session)
	{
		if (idleHandler != null)
			idleHandler.onSessionClosed(this, session);
	}

	/**
	 * Runs one pass of NetConnectionAdapter over what arrived (null: nothing) and writes its answer.
	 */
	public void service(RtmpRequestMessage request)
	{
		// Reads the field once, so the null check and the writes use the same session.
		IoSession ioSession = session;
		// Before a session exists nothing is sent; queued functions stay in respFunctions.
		if (ioSession == null)
			return;
		synchronized (writeLock)
		{
			String vhostName = appInstance.getVHost().getName();
			if (request == null)
				request = new RtmpRequestMessage();
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			// Marks this thread as running a pass, so calls it makes during the pass only queue.
			serviceThread = Thread.currentThread();
			try
			{
				NetConnectionAdapter.service(this, request, response);
			}
			finally
			{
				// Cleared in finally, so a throwing adapter does not leave flush believing a pass
				// is still running.
				serviceThread = null;
			}
			if (response.getContentLength() > 0)
			{
				// Buffers are written in the order the adapter appended them.
				for (org.apache.mina.common.ByteBuffer buffer : response.getBodyList())
					ioSession.write(buffer);
			}
			response.clearBody();
		}
	}

	/**
	 * Sends what is queued now, unless this is a call made within a pass (that pass sends it, in order).
	 */
	private void flush()
	{
		// Calls on other threads run their own pass, waiting on writeLock if a pass is already
		// running. A call made on the service thread (for example, from a callback) skips this,
		// and the running pass writes it.
		if (handshake >= 2 && serviceThread != Thread.currentThread())
			service(null);
	}

	public int call(String name, INetConnectionCallResult result, Object... params)
	{
		return call(name, null, result, params);
	}

	public int call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		// With no result handler the call goes out with id 0 and no answer is tracked.
		int callId = result == null ? 0 : callResults.add(result);
		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(name, callId);
		// Source 0 when no stream is given; otherwise the stream's own source number.
		function.setSrc(stream == null ? 0 : stream.getSrc());
		if (params != null)
		{
			// Each Java value is converted to AMF and appended after the default message; null
			// params add nothing.
			for (AMFData param : AMFUtils.convertParams(params))
				function.addBody(param);
		}
		respFunctions.add(function);
		flush();
		return callId;
	}

	public int callConnect(INetConnectionCallResult result, AMFDataObj connectObj, Object... params)
	{
		int callId = result == null ? 0 : callResults.add(result);
		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(CONNECT_COMMAND, callId);
		// connectObj is placed into body slot 2 rather than appended, and any extra params follow
		// it. No stream source is set here.
		function.setBody(2, connectObj);
		if (params != null)
		{
			for (AMFData param : AMFUtils.convertParams(params))
				function.addBody(param);
		}
		respFunctions.add(function);
		flush();
		return callId;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void registerCallback(String name, INetConnectionCallback callback)
	{
		synchronized (callbacks)
		{
			// A second registration under the same name replaces the first.
			callbacks.put(name, callback);
		}
	}

	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		INetConnectionCallback callback = null;
		synchronized (callbacks)
		{
			// The callback is looked up by the first item of the incoming message.
			callback = callbacks.get(params.getString(0));
		}
		// Messages with no registered name are ignored.
		if (callback == null)
			return;
		try
		{
			callback.onCallback(this, function, params);
		}
		catch (Exception e)
		{
			// The exception is logged, not rethrown, so the rest of the service pass still runs.
			WMSLoggerFactory.getLogger(NetConnection.class).error("NetConnection.handleCallback", e);
		}
	}

	/**
	 * Sends a ping request (user control event 6) and returns its id; pingResult hears of the answer.
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		long now = System.currentTimeMillis();
		// The id is the milliseconds since construction, cut to 32 bits; 1500 ms after
		// construction it is 1500.
		int pingId = (int)((now - connectTime) % 4294967296L);
		// The handler is registered before the request is queued, so an answer handled during the
		// flush finds it.
		pingResults.add(now, pingId, pingResult);
		// Bytes 0 and 1 hold event 6 (byte 0 stays 0) and bytes 2 to 5 hold the id, high byte
		// first. For id 1500 (0x05DC) the body is 00 06 00 00 05 DC.
		byte[] body = new byte[6];
		body[1] = 6;
		for (int i = 0; i < 4; i++)
			body[2 + i] = (byte)(pingId >> (8 * (3 - i)));
		ResponseFunction function = new ResponseFunction(this);
		function.setRetAMFNumber(2);
		function.createBroadcastMessage(java.nio.ByteBuffer.wrap(body));
		// Type 4 is the RTMP user control message.
		function.setType(4);
		respFunctions.add(function);
		flush();
		return pingId;
	}

	public void handlePingResult(int pingId, boolean valid)
	{
		pingResults.handleResult(this, pingId, valid);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	/**
	 * Data came in, so the session is no longer idle.
	 */
	public void checkLastIdlePing()
	{
		lastIdlePingTime = 0;
	}

	public void close()
	{
		// Does nothing when no session was ever set.
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();
	}

	public void registerStream(IMediaStream stream)
	{
		// The stream is bound to this connection even when it is already registered.
		stream.setNetConnection(this);
		synchronized (respAMFObjs)
		{
			// A repeated registration keeps the stream's existing slots.
			if (respAMFIndexByStream.containsKey(stream))
				return;
			// Checks slots 5, 8, 11 and so on for the first free triple, reusing one that
			// unregisterStream freed. Checking only the first slot works because a triple is
			// always set or cleared together. For example, with streams at 5 and 8 and a list of
			// size 11, the loop stops at 11.
			int slot = 5;
			while (slot < respAMFObjs.size() && respAMFObjs.get(slot) != null)
				slot += 3;
			// Pads with nulls so the chosen triple exists; in the example the list grows to 14.
			while (respAMFObjs.size() < slot + 3)
				respAMFObjs.add(null);
			respAMFIndexByStream.put(stream, slot);
			for (int i = 0; i < 3; i++)
				respAMFObjs.set(slot + i, new AMFObj(slot + i, objectEncoding));
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (respAMFObjs)
		{
			Integer slot = respAMFIndexByStream.remove(stream);
			if (slot != null)
			{
				// Nulls the triple so a later registration can reuse it; an unknown stream changes
				// nothing.
				for (int i = 0; i < 3; i++)
					respAMFObjs.set(slot + i, null);
			}
		}
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			// A stream is kept at most once.
			if (!publishStreams.contains(stream))
				publishStreams.add(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			publishStreams.remove(stream);
		}
	}

	private AMFObj getRespAMFObj(IMediaStream stream, int offset)
	{
		synchronized (respAMFObjs)
		{
			Integer slot = respAMFIndexByStream.get(stream);
			// Null for a stream that is not registered; offset 0, 1 or 2 selects one of its three
			// objects.
			return slot == null ? null : respAMFObjs.get(slot + offset);
		}
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 0);
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 1);
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 2);
	}

	public AMFObj getResponseAMFObj(int index)
	{
		synchronized (respAMFObjs)
		{
			// An index past the end of the list gives null.
			return index < respAMFObjs.size() ? respAMFObjs.get(index) : null;
		}
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		setLeftOverData(data, offset, len, -1);
	}

	public void setLeftOverData(byte[] data, int offset, int len, int cid)
	{
		// The chunk stream id is stored even when the data is cleared.
		leftOverCID = cid;
		// Null data or a length of 0 or less clears the leftover bytes.
		if (data == null || len <= 0)
		{
			leftOverData = null;
			return;
		}
		// Copies the range so the caller may reuse its buffer; offset 3 and length 10 copies
		// data[3] through data[12].
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public Map getPartialFunctions()
	{
		// The live map is returned, not a copy.
		return partialFunctions;
	}

	public void addPartialFunction(Integer cid, RequestFunction function)
	{
		partialFunctions.put(cid, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public void packetComplete()
	{
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(int bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	public long incrementTotalOutBytes(int bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	public long incrementMediaInBytes(int bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public long incrementMediaOutBytes(int bytes, long count)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, count);
	}

	public void addIOPerformance(IOPerformanceCounter counter)
	{
		// A snapshot of the running totals is passed with the previous snapshot to the counter,
		// then kept as the baseline for the next call.
		IOPerformanceCounter ioPerf = totalIOPerformance.clone();
		counter.addDifference(ioPerf, totalIOPerformanceLast);
		totalIOPerformanceLast = ioPerf;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public void incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_WINDOW;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public IoSession getSession()
	{
		return session;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}
}
