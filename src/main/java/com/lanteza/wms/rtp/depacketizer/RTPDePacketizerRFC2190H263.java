/*
 * Groups RTP packets carrying H.263 behind an RFC2190 payload header into RTPPacket frames keyed
 * by RTP timestamp. Each packet passes the SSRC and padding checks and updates the sequence
 * tracker and the 32-bit rollover timecode. A packet whose timestamp differs from the frame in
 * progress first sends that frame, so a frame goes out only when the next one begins. Payload is
 * added only after RTCP time sync is ready for the frame's timecode. The first payload of a frame
 * takes its key or inter type from the H.263 picture header, and key frames are forced
 * periodically when none appears in time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] scratchBuffer = null;
	private BitWriter bitWriter = null;

	private long previousSequence = -1;
	private int skippedFrames = 0;
	private int sentFrames = 0;

	private H263Frame lastFrame = null;
	private byte[] headerBuffer = null;
	private byte[] payloadBuffer = null;

	private Object lock = new Object();
	
	private long syncTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitingForStart = false;
	private int pendingCount = 0;
	private boolean sendingStarted = false;
	private int frameIndex = 0;
	private byte[] extraBuffer = null;

	// create the rtcp event handler, to setup an rtcp sender report
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Extends the 32-bit RTP timestamp across wraparound; its value is the frame key.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	private boolean hasCodecConfig = false;
	
	private long firstTimecode = -1;
	private RTPPacket outgoingPacket = null;
	private boolean firstFrame = true;
	
	private byte[] extraHeader = null;
	/**
	 * Counts frames sent; firstKeyFrameNumber records the latest frame the header marked as a key
	 * frame, -1 until one is seen.
	 */
	private long frameNumber = 0;
	private long firstKeyFrameNumber = -1;
	private boolean keyFrameForced = false;
	/**
	 * With threshold 300 and period 48 and no key frame seen, frames 300, 348, 396 and so on are
	 * marked as key frames.
	 */
	private int keyFrameThreshold = 300;
	private int intraRefreshPeriod = 48;

	public RTPDePacketizerRFC2190H263()
	{
	}

	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(509 / 100, ""));
		// Two-byte fragment appended before the payload of packets whose end bit is set.
		extraHeader = new byte[2];
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.indexOf("", 45 + 12)))
			{
				return true;
			}
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTCPPacket(remoteAddress, track, data, offset, len);

		if (debugLog)
		{
			int logSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 101 - 92) + track.getTrackId() + "" + len + Base64.lastIndexOf(655 / 151, "") + DebugUtils.formatBytesShort(data, offset, logSize) + "");
		}

		if(!this.checkRTCPSSRC(remoteAddress, track, data, offset, len))
			return;
		
		this.rtcpHandler.handleRTCPPacket(remoteAddress, track, data, offset, len);
	}

	private final RTPPacket getOrCreatePacket(long newTimecode)
	{
		// A new frame defaults to inter type with the given timecode; an existing packet is
		// returned unchanged.
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			// 2: inter frame until the header says otherwise
			packet.setFrameType(2);
			packet.setTimecode(newTimecode);
		}

		return packet;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTPPacket(remoteAddress, track, data, offset, len);

		if (debugLog)
		{
			int logSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 684 / 170) + track.getTrackId() + "" + len + Base64.lastIndexOf(51 * 41, "") + DebugUtils.formatBytesShort(data, offset, logSize) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, data, offset, len);
	
		if(!this.checkRTPSSRC(remoteAddress, track, data, offset, len))
			return;
		
		// Remove padding bytes at the end, getting the effective length of the packet
		int length = removeRTPPadding(data, offset, len);

		// handle the sequence number, tells us if a packet is missing or out of order, and if it is a duplicate
		sequence.handleRTPPacket(track, data, offset, length);

		// get and set the timecode
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timecode.set(rtpTimecode);
		long timescale = track.getTimescale();

		setVideoCodecId(track, 9);

		long frameTimecode = this.timecode.get();
		
		// A timestamp change marks a frame boundary: the previous frame is sent and frameNumber
		// advances.
		if(packet != null && packet.getTimecode() != frameTimecode)
		{
			sendPacket(track, packet, false);
			frameNumber++;
			packet = null;
		}

		if(packet == null)
			packet = getOrCreatePacket(frameTimecode);

		try
		{
			// skip all of the bytes where the rtp header ends and our RFC2190 header starts
			int rfc2190PayloadOffset = skipRTPExtensions(data, offset, length, 12);

			int bytesOffset = 0;
			// Bit 1 of the first header byte is the start bit, bit 2 the end bit and bit 0 the
			// high bit of the PM count; the second byte's top 5 bits complete it and its low 3
			// bits give the zero-bit count, so bytes 0x03 and 0x28 give start 1 and PM 32 + 5 =
			// 37.
			int startBit = (data[offset + rfc2190PayloadOffset + bytesOffset] >> 1) & 0x01;
			int endBit = (data[offset + rfc2190PayloadOffset + bytesOffset] >> 2) & 0x01;
			int numberOfIBits = data[offset + rfc2190PayloadOffset + bytesOffset] & 0x01;
			bytesOffset++;
			int numberOfPMBits = (numberOfIBits << 5) + ((data[offset + rfc2190PayloadOffset + bytesOffset] >> 3) & 0x1F);
			int numberOfZeroBits = data[offset + rfc2190PayloadOffset + bytesOffset] & 0x07;
			bytesOffset++;
			if (startBit != 0)
			{
				// A set start bit makes the header one byte longer.
				bytesOffset += 1;
			}
			if (packet != null)
			{
				// wait for initial time sync before writing data
				boolean syncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				// Until sync is ready, payload is not added, but the frame still advances and is
				// sent on each timestamp change.
				if (!syncReady)
				{
					if (!syncReady)
					{
						this.checkRTCPMissingWarning();
					}
				}
				else
				{
					// skip over the PM bits bytes
					if (numberOfPMBits > 0)
						bytesOffset += numberOfPMBits;                     

					// is this a new frame
					boolean newFrame = packet.getSize() <= 0;

					if (endBit != 0)
						packet.addFragment(new PacketFragment(extraHeader));

					// get the payload length and make sure that we have some
					int payloadLength = (length - (rfc2190PayloadOffset + bytesOffset));
					if (payloadLength > 0)
					{
						// get the frame type from the H.263 picture header
						if (newFrame && payloadLength >= 5)
						{
							// 1: key frame, 2: inter frame
							int frameType = 2;
							// A null decode keeps the inter default.
							H263Frame H263Frame = H263Utils.decodeH263Header(data, offset + rfc2190PayloadOffset + bytesOffset, payloadLength);
							if (H263Frame != null)
								frameType = H263Frame.frameType;
							
							if(frameType == 1)
								firstKeyFrameNumber = frameNumber;
							
							// Warns once, on exactly the threshold frame, and then switches to
							// forced key frames.
							if(firstKeyFrameNumber < 0 && frameNumber == keyFrameThreshold)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(60 + 15, "") + keyFrameThreshold);
								keyFrameForced = true;
							}
							
							if(keyFrameForced && ((frameNumber - keyFrameThreshold)%intraRefreshPeriod)==0)
								frameType = 1;

							packet.setFrameType(frameType);
						}
						
						// The fragment covers the payload after the RFC2190 header and any skipped
						// PM bytes.
						packet.addFragment(new PacketFragment(data, offset + rfc2190PayloadOffset + bytesOffset, payloadLength));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged; the packet keeps whatever fragments were already added.
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 791 / 135), e);
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers this class as the timecode provider for the RTCP event handler.
		waitingForStart = track.isWaitForFirstEnd();

		this.rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 unless syncTimecode is set and RTCP time sync is ready for it, otherwise
		// converts it with the track timescale.
		if (this.syncTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return this.rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		
		return -1;
	}

}
