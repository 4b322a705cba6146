/*
 * Only declarations are here, and implementations hold the state that the getters and setters
 * expose. The members fall into these groups: identity and protocol settings, a registry of
 * streams, handshake state, leftover input with partial request functions, chunk sizes and byte
 * counters, outgoing calls with result and callback objects, and ping-based validation.
 */
package com.lanteza.wms.netconnection;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * An RTMP connection this server opens to another server (to pull or push streams): the client side
 * of the handshake, the chunk streams both ways, calls and their results, pings and its streams.
 */
public interface INetConnection
{
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public int getProtocol();
	public void setProtocol(int protocol);
	public boolean isSSL();
	public String getStreamType();
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);
	public int getObjectEncoding();
	public MediaStreamMap getStreams();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public void addPublishStreams(IMediaStream stream);
	public void removePublishStreams(IMediaStream stream);

	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public INetConnectionPublisher getPublishHandler();

	/**
	 * Holds a leftover byte range; the four-argument setter also records an int id, and
	 * clearLeftOverData empties the range.
	 */
	public byte[] getLeftOverData();
	public int getLeftOverCID();
	public void setLeftOverData(byte[] data, int offset, int len);
	public void setLeftOverData(byte[] data, int offset, int len, int cid);
	public void clearLeftOverData();
	/**
	 * Partial request functions are keyed by an Integer id, and the raw Map and List returns carry
	 * no element type.
	 */
	public Map getPartialFunctions();
	public void addPartialFunction(Integer cid, RequestFunction function);
	public void clearPartialFunctions();
	public List getReqAMFObjs();
	public AMFObj getResponseAMFObj(int index);
	public AMFObj getRespAMFAudioObj(IMediaStream stream);
	public AMFObj getRespAMFVideoObj(IMediaStream stream);
	public AMFObj getRespAMFDataObj(IMediaStream stream);
	public ResponseFunctions getRespFunctions();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int chunkSize);
	public int getSendChunkSize();
	/**
	 * The byte total received sits beside a next-confirm mark, which
	 * incrementNextConfirmBytesReceived moves forward.
	 */
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	public void incrementNextConfirmBytesReceived();
	public void packetComplete();

	/**
	 * Each call variant returns an int and takes an INetConnectionCallResult. The varargs
	 * parameters follow the method name, the stream overload ties the call to an IMediaStream, and
	 * callConnect takes the connect object first.
	 */
	public int call(String name, INetConnectionCallResult result, Object... params);
	public int call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params);
	public int callConnect(INetConnectionCallResult result, AMFDataObj connectObj, Object... params);
	public NetConnectionCallResults getCallResults();
	public void registerCallback(String name, INetConnectionCallback callback);
	public void handleCallback(RequestFunction function);

	/**
	 * ping returns an int. handlePingResult takes a ping id with a validity flag, while
	 * checkPingTimeout and checkLastIdlePing take no arguments and so work from the connection's
	 * own state.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingId, boolean valid);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public long getLastValidateTime();
	public void setLastValidateTime(long time);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validating);
	public void close();
}
