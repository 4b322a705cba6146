/*
 * Turns each RTP packet of an audio track into one audio packet and writes it with an
 * RTCP-synchronised timecode; the payload is the RTP payload minus a short trailer. Only audio
 * tracks with a matching sample type are accepted, and RTCP packets pass an SSRC check before they
 * reach the time-sync handler. Every RTP packet builds a fresh RTPPacket of type 8 and codec 11,
 * which is reset after the write attempt. Packets that arrive before time sync is ready are
 * dropped after a missing-RTCP check. startup registers this object as the timecode provider of an
 * RTCP event listener.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;

	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * Lets the clock-rate warning be logged once per instance.
	 */
	private boolean warnTimescale = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(96-64,"")); //$NON-NLS-1$
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if(sampleType!=null && sampleType.toLowerCase().startsWith(JSON.indexOf("",60-52)))
			    return true;
		}
		
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(inetSocketAddress, track, buffer, offset, length);
		
		if (debugLog)
		{
			int logLen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(71+73,"") + track.getTrackId() + "" + length + JSON.indexOf("",166/33) + DebugUtils.formatBytesShort(buffer, offset, logLen) + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		if (!checkRTCPSSRC(inetSocketAddress, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inetSocketAddress, track, buffer, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(inetSocketAddress, track, buffer, offset, length);

		
		if (debugLog)
		{
			int logLen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("",-2- -24) + track.getTrackId() + "" + length + JSON.indexOf("",1243/196) + DebugUtils.formatBytesShort(buffer, offset, logLen) + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		receiverReportHandler.handleRTPPacket(inetSocketAddress, track, buffer, offset, length);

		if (!checkRTPSSRC(inetSocketAddress, track, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);
		this.sequence.handleRTPPacket(track, buffer, offset, length);
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		this.timestamp.set(timestamp);
		int clockRate = track.getTimescale();
		// The channel count sets the frame type below.
		int channelCount = track.getChannelCount();

		setAudioCodecId(track,11);

		try
		{
			int headerSize = 12;
			headerSize = skipRTPExtensions(buffer, offset, length, headerSize);

			// No payload header comes before the audio data, so the payload starts right after the
			// RTP header.
			int headerLen = 0;
			// The packet is null here after each handled packet, since it is reset at the end of
			// the try block.
			if (this.packet == null)
			{
				this.packet = new RTPPacket();
				this.packet.setType(8);
				this.packet.setCodec(11);
				// The frame type is 2 for one channel and 3 for two, from 2 + (channelCount - 1).
				int frameType = 2+(channelCount-1);
				// A clock rate other than 16000 logs a warning on the first such packet only; the
				// packet is still built and written.
				if (clockRate != 16000) {
					if (warnTimescale) {
						WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("",37*7));
						warnTimescale = false;
					}
				}
				this.packet.setFrameType(frameType);
				this.packet.setTimecode(this.timestamp.get());

			}
			// drop up to two trailing 0xFF/0x7F bytes; a 0x7F ends the trailer
			int truncLen = 0;
			// Checks the last and second-to-last byte: a payload ending 0xFF 0xFF drops 2 bytes,
			// one ending 0xFF 0x7F drops only the 0x7F, and one ending 0x7F 0xFF drops both.
			for (int i=1; i<3; i++) {
				if (buffer[offset + length - i] == (byte)0xFF || buffer[offset + length - i] == 0x7F) {
					++truncLen;
					if (buffer[offset + length - i] == 0x7F) {
						break;
					}
				}
				else {
					break;
				}
			}

			// The fragment length is the padding-stripped length minus the RTP header and the
			// trimmed trailer.
			PacketFragment fragment = new PacketFragment(buffer, offset + headerSize + headerLen, length - (headerSize + headerLen + truncLen));
			this.packet.addFragment(fragment);
			++this.fragmentCount;
			// Time sync is checked against the timecode the packet was built with, which is set
			// from this packet's RTP timestamp.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());
			if (!timeSyncReady) {
				if (!timeSyncReady)
					 checkRTCPMissingWarning();
			}
			else {
				// The RTP timestamp is converted to the synced output time using the track's clock
				// rate.
				long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), clockRate);

				if (debugLog)
					this.packet.setDebugLog(true);

				this.packet.write(track, adjTimestamp);
			}
			
			// Reset whether or not the packet was written, so an unsynced packet is discarded
			// rather than merged with the next one.
			this.packet = null;
			this.fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Failures are logged only at debug level, as the text of the exception.
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("",5*51) + e.toString()); //$NON-NLS-1$
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 unless lastTimecode holds a value and time sync is ready for it; otherwise it
		// returns the converted time.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

		return -1L;
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
}
