/*
 * Declares the calls a depacketizer answers. These are properties, and init with the RTP context
 * and its list item. canHandle tests a track, startup and shutdown run per track, and per-packet
 * calls take a data, offset and length byte range for RTP and for RTCP. getReceiverReportHandler
 * exposes the reception statistics.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Turns the RTP packets of a track into media packets of its stream.
 */
public interface IRTPDePacketizer
{
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public boolean canHandle(RTPTrack track);
	public void startup(RTPTrack track);
	public void shutdown(RTPTrack track);
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length);
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
