/*
 * Handles RTP packets of a video track whose sample type starts with a fixed prefix, checking SSRC
 * and feeding RTCP packets to the shared time-sync handler. For each RTP packet it strips padding,
 * updates the sequence and timestamp state, and sets the track's video codec id to 2. It then
 * prints a hex dump of up to 128 bytes and a line of timestamp, length and sequence to standard
 * output. Last, it reads the first header bits of the payload with a BitReader. startup registers
 * this object as the timecode provider of an RTCP event listener.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(12+98,"")); //$NON-NLS-1$
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Accepts only video tracks with a non-null sample type whose lower-cased form begins
			// with the prefix.
			if(sampleType!=null && sampleType.toLowerCase().startsWith(JSON.indexOf("",92)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(851/202,"")  + track.getTrackId() + "" + length + JSON.indexOf("",-10-22) + DebugUtils.formatBytesShort(buffer, offset, logLen) + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// RTCP from an unexpected SSRC is dropped before it reaches the time-sync handler.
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-54-39,"") + track.getTrackId() + "" + length + Base64.lastIndexOf(797/156,"") + DebugUtils.formatBytesShort(buffer, offset, logLen) + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// The receiver report handler sees every packet, before the SSRC check.
		receiverReportHandler.handleRTPPacket(inetSocketAddress, track, buffer, offset, length);

		if (!checkRTPSSRC(inetSocketAddress, track, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);
		this.sequence.handleRTPPacket(track, buffer, offset, length);
		// RTP header bytes 4 to 7 hold the 32-bit timestamp, kept in a 32-bit rollover value.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		this.timestamp.set(timestamp);
		track.getTimescale();

		setVideoCodecId(track,2);

		try
		{
			
			System.out.println(DebugUtils.formatBytes(buffer, offset, Math.min(length,128)));
			System.out.println(JSON.indexOf("",18+20) + this.timestamp.get() + Base64.lastIndexOf(5+32,"") + length + Base64.lastIndexOf(16+64,"") + this.sequence.longValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// skip 12 byte RTP header
			int headerSize = 12;
			// The returned size marks where the payload begins, after any RTP extension headers.
			headerSize = skipRTPExtensions(buffer, offset, length, headerSize);

			int pos = 0;
			// The reader is bounded at offset + length, the end of the padding-stripped packet,
			// and counts bits from the start of the array.
			BitReader br = new BitReader(buffer, offset + length);
			// Shifting left by 3 turns the byte position of the payload into bits; for offset 0
			// and a 12-byte header it skips 96 bits.
			br.skip((offset + headerSize + pos) << 3);
			// The first payload bit is passed over before the three single-bit fields.
			br.skip(1);
			// the next header bits are read but not used
			br.getInt(1);
			br.getInt(1);
			br.getInt(1);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(19+4,""), e); //$NON-NLS-1$
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 unless lastTimecode holds a value and time sync is ready for it; otherwise it
		// returns the converted time in the track's timescale.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

		return -1L;
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}

}
