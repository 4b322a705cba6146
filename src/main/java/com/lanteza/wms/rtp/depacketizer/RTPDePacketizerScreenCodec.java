/*
 * Turns RTP packets of a screen-codec video track into whole video frames and passes them on with
 * RTCP-synchronised timecodes. handleRTPPacket reads a flag byte from the two-byte payload header
 * and starts collecting at a packet flagged as a frame start. It appends each later payload as a
 * fragment of one shared RTPPacket and writes that packet when a packet flagged as last arrives.
 * The fields packet, lastSequence and waitingForStart carry this assembly state between calls, and
 * any gap in sequence numbers throws away the partial frame. startup registers this object as the
 * timecode provider of an RTCP event listener.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Holds the 32-bit RTP timestamp read from each packet; it is created with a width of 32 to
	 * match that header field.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket packet = null;
	/**
	 * Extended sequence number of the last packet processed, or -1 before the first; used to spot
	 * gaps.
	 */
	private long lastSequence = -1;
	/**
	 * True while fragments are thrown away until a packet carrying the start flag (0x40) appears.
	 */
	private boolean waitingForStart = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("",1265/253)); //$NON-NLS-1$
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Only video tracks whose lower-cased sample type begins with the given prefix are
			// accepted; a null sample type is refused.
			if(sampleType!=null && sampleType.toLowerCase().startsWith(JSON.indexOf("",33+64)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("",525)  + track.getTrackId() + "" + length + JSON.indexOf("",-26-13) + DebugUtils.formatBytesShort(buffer, offset, logLen) + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// RTCP packets from a different SSRC than the track expects stop here and never reach the
		// time-sync handler.
		if (!checkRTCPSSRC(inetSocketAddress, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inetSocketAddress, track, buffer, offset, length);
	}

	private final void clearPacket()
	{
		packet = null;
	}

	/**
	 * Creates the frame packet only when none is in progress, so the timestamp, codec and layer of
	 * the first fragment fix the frame and later fragments only add data; codec 3 is chosen when
	 * isH264 is 0, otherwise 6.
	 */
	private final RTPPacket getOrCreatePacket(long timestamp, int isH264, int layer)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec((isH264 == 0) ? 3 : 6);
			packet.setFrameType(layer);
			packet.setTimecode(timestamp);
		}

		return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(inetSocketAddress, track, buffer, offset, length);
		
		if (debugLog)
		{
			int logLen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(49-3,"") + track.getTrackId() + "" + length + Base64.lastIndexOf(685/197,"") + DebugUtils.formatBytesShort(buffer, offset, logLen) + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// The receiver report handler sees every packet, including ones that the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(inetSocketAddress, track, buffer, offset, length);

		if (!checkRTPSSRC(inetSocketAddress, track, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);
		this.sequence.handleRTPPacket(track, buffer, offset, length);
		// Bytes 4 to 7 of the RTP header carry the 32-bit media timestamp.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		this.timestamp.set(timestamp);
		int clockRate = track.getTimescale();


		try
		{
			int headerSize = 12;
			headerSize = skipRTPExtensions(buffer, offset, length, headerSize);

			int pos = 0;
		    // Flags from the first payload header byte: 0x40 marks a frame start and 0x20 the last
		    // packet of a frame; for example 0x6A sets both, with layer (0x6A>>3)&3 = 1 and isH264
		    // (0x6A>>1)&3 = 1, so codec 6 is used.
		    boolean fixedPayload = (buffer[offset + headerSize + pos] & 0x40) == 0x40;
		    boolean lastPayload = (buffer[offset + headerSize + pos] & 0x20) == 0x20;
		    int layer = (buffer[offset + headerSize + pos] >> 3) & 3;
		    int isH264 = (buffer[offset + headerSize + pos] >> 1) & 3;
		    // skip the two-byte payload header
		    pos += 2;

		    // The track's codec id follows the flag of every packet, including packets later
		    // dropped while waiting for a start.
		    setVideoCodecId(track,(isH264 == 0) ? 3 : 6);
		    RTPPacket rtpPacket = null;
		    
		    // wait for a new start if this is the first packet or the sequence is not consecutive
		    if (lastSequence == -1 || lastSequence + 1 != sequence.longValue())
		    {
		    	// For example, lastSequence 41 followed by sequence 43 means packet 42 was lost,
		    	// so the partial frame is dropped and assembly waits for the next start.
		    	waitingForStart = true;
		    	clearPacket();
		    }
		    
		    if (waitingForStart && fixedPayload)
		    	waitingForStart = false;
		    
		    if (waitingForStart)
		    	clearPacket();
		    else
		    {
			    rtpPacket = getOrCreatePacket(this.timestamp.get(), isH264, layer);
			    // The bytes after the two-byte payload header, up to the padding-stripped length,
			    // become one fragment of the frame.
			    rtpPacket.addFragment(new PacketFragment(buffer, offset + headerSize + pos, length - (headerSize + pos)));
		    }

			// The loop body runs at most once; each break either leaves the frame in progress (no
			// last flag), drops it (no time sync), or follows a write.
			while(rtpPacket != null)
			{
				if (!lastPayload)
					break;

			    // Until RTCP time sync is ready for the frame's timecode, the finished frame is
			    // discarded rather than written with an unsynchronised time.
			    if (!rtcpHandler.isTimeSyncReady(track, rtpPacket.getTimecode()))
			    {
					clearPacket();
					checkRTCPMissingWarning();
					break;
			    }
				
			    // The write time is converted from the current packet's RTP timestamp, that of the
			    // last fragment, using the track's clock rate.
			    long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), clockRate);

				if (debugLog)
					rtpPacket.setDebugLog(true);

				rtpPacket.write(track, adjTimestamp);
				clearPacket();

				break;
			}

			// Updated even when the packet was dropped, so the next packet's gap check compares
			// against this one.
			this.lastSequence = this.sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("",1030/239), e); //$NON-NLS-1$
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
		// Returns -1 until lastTimecode holds a value and time sync is ready for it; otherwise it
		// returns lastTimecode converted to the track's timescale.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

		return -1L;
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}

}
