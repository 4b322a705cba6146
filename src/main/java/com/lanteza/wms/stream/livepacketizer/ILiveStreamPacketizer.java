/*
 * Declares what LiveStreamPacketizerBase implements. init binds a packetizer to a stream name,
 * application and definition, and startStream, resetStream and handlePacket feed it. touch,
 * isActive and shutdown govern its lifetime, and id, properties and the repeater edge flag are
 * plain accessors.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/** Cuts a live stream into the chunks an HTTP streaming format (HLS, HDS, Smooth, DASH) or a DVR serves. */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	/**
	 * Puts the given stream in as the start stream and returns the one held before.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void touch(long ms);
	public boolean isActive();
	public void shutdown();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public WMSProperties getProperties();
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public long getRepeaterLastSeqence();
	public String getContextStr();
}
