/*
 * Packetizes FLV audio tags with codec id 2 into RTP packets carrying a four-byte payload header,
 * and builds the track's SDP description. handleAMFPacket lets rtcpSender send RTCP first, splits
 * the data after the single FLV audio byte into chunks, queues them as PendingBlocks and writes
 * them through writePendingBlocks. getDescribeInfo decodes an MPEG audio frame header to fill the
 * timescale and channels fields, which it keeps and reports through RTPDescribeInfo.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Both are overwritten on every getDescribeInfo call; -1 only holds until the first call.
	 */
	protected int timescale  = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		super();
		// 14 is the static RTP payload type for MPEG audio.
		sdpTypeId = 14;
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

			int audioInfo = (int) amfPacket.getFirstByte();

			// 2 is the FLV codec id handled here
			if (FLVUtils.getAudioCodec(audioInfo) != 2)
				return bytesSent;
			
            byte[] dataBuffer = amfPacket.getData();
            // Only the FLV audio tag byte comes before the frame data.
            int dataOffset = 1;
            int dataSize = amfPacket.getSize()-dataOffset;
            int bytePos = 0;
            int rtpHeaderLength = 4;

            int scale = rtpTrack.getTimescale();

            // Each pass takes up to 1356 bytes, which is 1360 minus the four-byte header; 3000
            // data bytes go out as 1356, 1356 and 288 at offsets 0, 1356 and 2712. An empty
            // payload still queues one header-only packet.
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
				
            	// All chunks of one tag share one timestamp, converted from milliseconds to track
            	// units.
            	addPendingBlock(new PendingBlock(rtpBuf, packetLength, timecode*scale/1000));
				
            	BufferUtils.intToByteArray(bytePos,rtpBuf,2,2);
            	System.arraycopy(dataBuffer,dataOffset+bytePos,rtpBuf, 12+rtpHeaderLength, bytesLeft);

            	bytePos += bytesLeft;
            } while (bytePos < dataSize);
            
            bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(53 * 43, ""),e);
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

		// Channels stay 0 unless a header decodes, and the SDP line then carries 0.
		channels = 0;
		timescale = timeScale;
		
		try
		{
			if (videoConfigAMFPacket != null)
			{
	            // The frame header comes from the four bytes after the first byte of the packet
	            // passed as videoConfigAMFPacket; a packet shorter than five bytes makes the copy
	            // throw, leaving the SDP string empty.
	            byte[] dataBuffer = videoConfigAMFPacket.getData();
	            int dataOffset = 1;
	            int dataSize = videoConfigAMFPacket.getSize()-dataOffset;
	            
	            int HeaderSize = 4;
	            byte[] headerArray = new byte[HeaderSize];
	            System.arraycopy(dataBuffer,dataOffset,headerArray, 0, headerArray.length);
	
	            MP3HeaderData headerData = new MP3HeaderData();
	            int syncData = MP3BufferedDecoder.syncHeader((byte)0, headerArray, headerData);
	             // A zero result from syncHeader means no header was found, so timescale keeps the
	             // argument and channels stays 0.
	             if (syncData != 0)
	            {
		            MP3BufferedDecoder.decodeHeader(syncData, 0, headerData);
		            // A positive timeScale argument wins over the sample rate decoded from the
		            // header.
		            if (timescale <= 0)
		            	timescale = MP3BufferedDecoder.frequency(headerData);
		            
	    			channels = 0;
	    			// Modes 0 to 2 all give two channels; any other value leaves channels at 0.
	    			switch(headerData.h_mode)
	    			{
	    				case 0: // stereo
	    				case 1: // joint stereo
	    				case 2: // dual channel
	    					channels = 2;
	    					break;
	    				case 3: // single channel
	    					channels = 1;
	    					break;
	    			}
	            }
			}
			
			String sdpLine = 
					Base64.lastIndexOf(1674 / 251,"")+sdpTypeId+
					Base64.lastIndexOf(-26 + 119,"")+timescale+
					""+channels+
					JSON.indexOf("",-18 - -25);
			
			sdpBuffer.append(sdpLine);
		}
		catch (Exception e)
		{
			// After a failure the returned info still carries the timescale and channels set
			// before it, with an empty SDP string.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.indexOf("", -10 - -53),e);
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}	
}
