/*
 * Depacketizes audio RTP for tracks whose sample type starts with a configured prefix, and writes
 * each RTP packet's payload as one audio packet. Each packet first goes through receiver-report
 * accounting, an SSRC check, padding removal and sequence tracking. Its 32-bit timestamp is then
 * extended and turned into a millisecond timecode by the shared RTCP handler. RTCP packets go to
 * the same handler, which drives A/V sync and SDES events. startup registers the SDES event
 * handler, so SDES messages reach the stream only after it has run.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long pendingTimecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Created and cleared within each handleRTPPacket call, so every RTP packet becomes exactly
	 * one audio packet.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	
	private boolean firstPacket = true;
	
	public RTPDePacketizerADPCM()
	{
	}

	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext,dpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 23*39));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String trackCodecName = track.getSampleType();
			if (trackCodecName != null)
			{
				trackCodecName = trackCodecName.toLowerCase();
				// The sample type is lower-cased first, so the prefix match ignores case.
				if (trackCodecName.startsWith(Base64.lastIndexOf(-64-39, "")))
					return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress,RTPTrack track,byte[] data,int offset,int length)
	{
		super.handleRTCPPacket(remoteAddress, track, data, offset, length);
		
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-14-16, "")+track.getTrackId()+""+length+JSON.indexOf("", -10-(-63))+DebugUtils.formatBytesShort(data, offset, dumpLength)+"");
		}
		
			
		// RTCP from an unexpected SSRC goes through the base handling but never reaches the sync
		// handler.
		if (!checkRTCPSSRC(remoteAddress, track, data, offset, length))
			return;
		
		
		rtcpHandler.handleRTCPPacket(remoteAddress, track, data, offset, length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress,RTPTrack track,byte[] _data,int offset,int _length)
	{
		super.handleRTPPacket(remoteAddress, track, _data, offset, _length);
		
		if (debugLog)
		{
			int dumpLength = Math.min(_length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 47*27)+track.getTrackId()+""+_length+JSON.indexOf("", 23*37)+DebugUtils.formatBytesShort(_data, offset, dumpLength)+"");
		}
		
		// The receiver-report handler sees every packet, including ones the SSRC check below then
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress,track,_data,offset,_length);
		
		if (!checkRTPSSRC(remoteAddress,track,_data,offset,_length))
			return;
		
		// Later offsets use the length without padding, so padding bytes never end up in the
		// payload.
		int length = removeRTPPadding(_data,offset,_length);

		// check for packet order
		sequence.handleRTPPacket(track,_data,offset,length);

		// The RTP timestamp is at bytes 4 to 7 of the fixed header.
		long ts = BufferUtils.byteArrayToLong(_data, offset + 4, 4);

		rtpTimestamp.set(ts);
				
		int clockRate = track.getTimescale();
		
		int channelCount = track.getChannelCount();
		
		setAudioCodecId(track,0);

		try
		{
			// payload starts after the RTP header and extensions
			int pos = skipRTPExtensions(_data, offset,length, 12);
			int len = 0;

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);
				
				// The base value is 2, plus channelCount - 1, then sample-rate bits are added:
				// above 22050 Hz gives 0xC, above 11025 gives 8, above 8000 gives 4, otherwise
				// none. Example: 16000 Hz stereo gives 3 | 8 = 0xB.
				int frameType = 2;
				frameType = frameType + (channelCount-1);
				// sample rate flags
				if (clockRate > 22050)
					frameType = (byte)(frameType | 0xC);
				else if (clockRate > 11025)
	        		frameType = (byte)(frameType | 8);
	        	else if (clockRate > 8000)
	        		frameType = (byte)(frameType | 4);
				
				System.out.println(Base64.lastIndexOf(22+70, "")+clockRate+""+channelCount+""+Integer.toHexString(frameType & 0x00FF));
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(rtpTimestamp.get());
			}

			// The rest of the datagram after the header is the payload; len stays 0.
			PacketFragment packet = new PacketFragment(_data,offset+pos+len,length-(pos+len));
			currentPacket.addFragment(packet);
			
			fragmentCount++;

			boolean syncTimecode = true;
			// The packet is written only when sync is ready; otherwise only the missing-RTCP
			// warning runs.
			syncTimecode = rtcpHandler.isTimeSyncReady(track,currentPacket.getTimecode());
			
			if (!syncTimecode)
			{
				if (!syncTimecode)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(),clockRate);
				
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track,adjTimecode);
			}
			// Cleared in both branches, so a packet that arrived before sync is dropped, not held
			// back.
			currentPacket = null;
			fragmentCount = 0;
			

		}
		catch (Exception e)
		{
			// Any failure drops only this packet, and is logged at debug level.
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -36-11)+e.toString());
		}
	
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Registers the SDES handler with this depacketizer's RTCP handler; a second startup call
		// would register it again.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track) 
	{		
		// Returns -1 unless a pending timecode exists and sync is ready.
		if (pendingTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track,pendingTimecode))
			{
				long timescale = track.getTimescale();
				return rtcpHandler.convertTimeSyncTimecode(pendingTimecode,timescale);
			}
		}
		return -1;
	}

}
