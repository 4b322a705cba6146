/*
 * init binds a packetizer to an application instance and session; then handleAMFPacket writes the
 * RTP packets of each media packet to the output stream, and flushPackets writes any still held.
 * The packet and RTCP octet counts feed the sender reports of RTPPacketizerRTCPSender, and the
 * describe info and SDP type id feed the session description.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Turns the media packets of a stream into RTP packets of a track, and describes the track for SDP.
 */
public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track);
	/**
	 * Reads stream details from a data packet and a codec config packet into the track.
	 */
	public void extractStreamInfo(RTPTrack track, AMFPacket dataPacket, AMFPacket configPacket);
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int bitrate, int timescale);
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	/**
	 * Sequence numbers of the track's RTP packets; resetSequence restarts them.
	 */
	public void resetSequence();
	public int getNextSequence();
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
}
