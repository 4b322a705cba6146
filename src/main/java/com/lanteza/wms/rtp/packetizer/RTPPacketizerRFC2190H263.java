/*
 * Packetizes FLV video tags with codec id 9 into RTP packets and describes the track for SDP.
 * handleAMFPacket first lets rtcpSender send RTCP. It then cuts the frame data into chunks, queues
 * each as a PendingBlock with a two-byte payload header after a 12-byte gap, and writes the queue
 * with sdpTypeId. getDescribeInfo reports the same sdpTypeId.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Caps payload header plus chunk, so each buffer is at most 12 bytes more, 1450.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		super();
		// 96 is the first dynamic RTP payload type, so the SDP line has to bind it to the codec.
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesSent = 0;

		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			if (amfPacket.getSize() < 2)
				return bytesSent;

			int vidInfo = (int) amfPacket.getFirstByte();
			amfPacket.getSecondByte();

			// 9 is the FLV codec id handled here
			if (FLVUtils.getVideoCodec(vidInfo) != 9)
				return bytesSent;

            byte[] dataBuffer = amfPacket.getData();
            // Skips the tag byte and the two bytes after it, so dataSize counts only frame data.
            int dataOffset = 3;
            int dataSize = amfPacket.getSize()-dataOffset;
            int bytePos = 0;
            int rtpHeaderLength = 2;

            int scale = rtpTrack.getTimescale();

            // The do-while queues at least one packet, so an empty frame still yields a
            // header-only packet; 3000 data bytes split as 1436, 1436 and 128.
            do
            {
            	int bytesLeft;
            	int packetLimit = maxPacketSize-rtpHeaderLength;

					if (packetLimit > (dataSize-bytePos))
						bytesLeft = dataSize-bytePos;
					else
						bytesLeft = packetLimit;

					int packetLength = 12+rtpHeaderLength+bytesLeft;

					byte[] rtpBuf = new byte[packetLength];
					
					// The millisecond timecode becomes track units: 1000 ms at scale 90000 gives
					// 90000, shared by all chunks of the tag.
					addPendingBlock(new PendingBlock(rtpBuf, packetLength, timecode*scale/1000));
					
					// 0x04 marks only the frame's first chunk; continuations get 0, and the second
					// header byte stays zero.
					if (bytePos == 0)
						rtpBuf[12] = 0x04;
					else
						rtpBuf[12] = 0;
					
					System.arraycopy(dataBuffer,dataOffset+bytePos,rtpBuf, 12+rtpHeaderLength, bytesLeft);
	
					bytePos += bytesLeft;
            } while (bytePos < dataSize);
            
            bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.lastIndexOf(13 * 45, ""),e);
		}
		return bytesSent;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream iMediaStream, AMFPacket videoConfigAMFPacket, AMFPacket audioConfigAMFPacket, int bandwidth, int timeScale)
	{
		StringBuffer sdpBuffer = new StringBuffer();
		
		// A zero or negative timescale falls back to 90000 ticks per second.
		if (timeScale <= 0)
			timeScale = 90000;

		try
		{
			String sdpLine = 
					Base64.lastIndexOf(59 * 51,"")+sdpTypeId+
					Base64.lastIndexOf(352 / 105,"")+timeScale+
					JSON.indexOf("",100 + 50);
			
			sdpBuffer.append(sdpLine);
		}
		catch (Exception e)
		{
			// On failure the SDP string stays empty, but timescale and type id are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.indexOf("", -7 - 38),e);
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timeScale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}	
}
