/*
 * Reassembles H.264 frames from RTP packets and hands each finished frame on as an RTPPacket of
 * NAL units, each with a 4-byte big-endian length prefix. handleRTPPacket checks the SSRC, strips
 * padding, tracks the sequence number and extends the 32-bit timestamp past rollover. A change of
 * RTP timestamp closes the frame being built and passes it to sendPacket, which holds one frame
 * back so it can repair a timecode that runs backwards. A sequence gap drops the current frame and
 * skips packets until the timestamp changes again. startup registers this object with rtcpHandler
 * as a timecode provider, and getAdjTimecode converts the last accepted timestamp through RTCP
 * time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

// RTP H.264 Depacketizer - RFC 3984
public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Sequence tracker; its longValue is compared with expectedSequence to find gaps and late
	 * packets.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null means no frame has been started, and startPacket creates one on
	 * demand.
	 */
	private RTPPacket currentPacket = null;
	private byte[] scratchBytes = null;
	private byte[] cachedBytes = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any packet is accepted;
	 * getAdjTimecode reads it.
	 */
	private long frameTimestamp = -1;
	/**
	 * Sequence of the last accepted packet; -1 turns the gap check off.
	 */
	private long expectedSequence = -1;
	/**
	 * While true, packets are dropped until the RTP timestamp changes, so output resumes at the
	 * start of a whole frame.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPackets = 0;
	private boolean pendingFlag = false;
	/**
	 * An FU-A start adds a 5-byte header to the frame at once; its first four bytes stay zero
	 * until flushFragmentHeader writes the byte count gathered here.
	 */
	private int fragmentLengthRemaining = 0;
	private byte[] fragmentHeader = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Widens the 32-bit RTP timestamp so it keeps increasing across wraparound.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	private long lastTimecode = -1;
	/**
	 * -1 until the first packet, which lets handleRTPPacket tell the first timestamp apart from a
	 * real change.
	 */
	private long lastRtpTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket previousPacket = null;
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * When true, payloads are copied unparsed and later converted by h264StartCodesToLengths.
	 */
	private boolean useStartCodes = false;
	/**
	 * Frame size limit in bytes; 0 turns the limit off.
	 */
	private long maxPacketSize = 0;

	private String streamContext = Base64.lastIndexOf(61 * 45, "");
	/**
	 * Bits 1, 2, 4 and 8 record whether the warning for NAL types 25, 26, 27 and 29 has already
	 * been logged.
	 */
	private int warnedMask = 0;
	
	public RTPDePacketizerRFC3984H264()
	{
		super();
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);

		// Both settings keep their field values when the property is absent.
		useStartCodes = properties.getPropertyBoolean(Base64.lastIndexOf(82 + 36, ""), useStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.lastIndexOf(68 + 63, ""), maxPacketSize);

		if (debugLog)
			 WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 453 / 115));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts any video track.
		if (track.isVideo())
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		super.handleRTCPPacket(address, track, packet, offset, length);
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(31 - -11, "") + track.getTrackId() + "" + length + JSON.indexOf("", -66 - 56) + DebugUtils.formatBytesShort(packet, offset, len) + "");
		}

		// RTCP from an unexpected SSRC does not reach rtcpHandler.
		if (!checkRTCPSSRC(address,track,packet,offset,length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, packet, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Latches: once the track reports codec config, this keeps returning true even if the
		// track later reports false.
		if (!codecConfigSeen)
		{
			codecConfigSeen = track.isCodecConfig();
		}
		return codecConfigSeen;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Writes the counted length big-endian into the pending FU header. For example, a start
	 * fragment carrying 1000 data bytes counts 1001 with the rebuilt NAL header byte, and a
	 * following 800-byte fragment brings it to 1801, written as 00 00 07 09. It must run before
	 * anything else is appended or the frame is sent, or the length stays zero.
	 */
	private final void flushFragmentHeader()
	{
		if (fragmentHeader != null)
		{
			fragmentHeader[0] = (byte) ((fragmentLengthRemaining >> 24) & 0xff);
			fragmentHeader[1] = (byte) ((fragmentLengthRemaining >> 16) & 0xff);
			fragmentHeader[2] = (byte) ((fragmentLengthRemaining >> 8) & 0xff);
			fragmentHeader[3] = (byte) ((fragmentLengthRemaining >> 0) & 0xff);
		}
		fragmentHeader = null;
		fragmentLengthRemaining = 0;
	}

	/**
	 * Only the first call of a frame sets the type, codec and timecode; later calls keep the
	 * existing frame.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;

			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Prefix for debug lines: the stream name, or fixed text when there is no track, followed by
	 * the formatted current time.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		Date date = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(39 * 25, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? JSON.indexOf("", 57 * 55) : track.getStream().getStreamName()) + Base64.lastIndexOf(562 / 111, "") + dateFormat.format(date) + JSON.indexOf("", 1486 / 243);
	}

	public static String logContext(RTPTrack track)
	{
		return track == null ? Base64.lastIndexOf(-31 - -41, "") : track.getStream().getStreamName();
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		super.handleRTPPacket(address, track, packet, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).	debug(Base64.lastIndexOf(7 * 59, "") + track.getTrackId() + "" + length + JSON.indexOf("", -6 - 38) + DebugUtils.formatBytesShort(packet, offset, len) + "");
		}
 
		// The receiver report handler sees every packet, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address, track, packet, offset, length);

		if (!checkRTPSSRC(address,track,packet,offset,length))
			return;
		
		// From here on, length counts from offset and has the padding removed; payloadPos is also
		// measured from offset.
		length = removeRTPPadding(packet,offset,length);
		
		sequence.handleRTPPacket(track, packet, offset, length);

		// Bytes 4 to 7 of the RTP header hold the media timestamp.
		long timecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestamp.set(timecode);
		setVideoCodecId(track,7);
		
		int packetPos = offset + 12;

		try
		{
			boolean markFlag = ((packet[offset + 1] >> 7) & 0x01) == 1;
			boolean timestampChanged = false;
			// A new timestamp ends the previous frame: its pending FU length is written and then
			// the frame is sent. On the very first packet timestampChanged is reset, so a startup
			// wait still skips that first frame, which may have been joined partway through.
			if (timestamp.get() != lastRtpTimestamp)
			{
				timestampChanged = true;
				if (currentPacket != null)
				{
					flushFragmentHeader();
					sendPacket(track, currentPacket, false);
				}
				currentPacket = null;
				// ignore first change in rtp timestamp
				if (lastRtpTimestamp < 0)
				{
					timestampChanged = false;
				}
				lastRtpTimestamp = timestamp.get();
			}

			// The size check runs before this packet's payload is added, so a frame can pass the
			// limit by up to one packet before it is dropped.
			if (currentPacket != null && maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(7 - -32, "") + streamContext + JSON.indexOf("", 3 * 39) + currentPacket.getSize() + Base64.lastIndexOf(8 - 12, "") + maxPacketSize);
				currentPacket = null;
				// the rest of the frame (same timestamp) is skipped too, with its pending fragment header
				flushFragmentHeader();
				waitForFirstEnd = true;
			}			
			
			// payload position relative to offset
			int payloadPos = skipRTPExtensions(packet, offset, length, packetPos-offset);
			
			// During a wait, packets that share the old timestamp are counted and dropped. The
			// first packet with a new timestamp resumes output, and expectedSequence is set to its
			// sequence minus one so the gap check below lets it through.
			if (waitForFirstEnd)
			{
				if (!timestampChanged)
				{
					skippedPackets++;
					currentPacket = null;
					if (debugLog)
					 WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.indexOf("", 23 - 21) + skippedPackets);
					return;
				}

				frameTimestamp = timestamp.get();
				expectedSequence = sequence.longValue() - 1;
				waitForFirstEnd = false;
			}

			// With expected 100, packet 102 counts as a gap: the frame is dropped and a wait
			// begins. Packet 100 or 99 is ignored as a duplicate or a late packet. Once more than
			// 30 mismatches in a row have been seen, the decoder resynchronises instead. The
			// counter resets only when a packet is accepted.
			long nextSequence = sequence.longValue();
			if (expectedSequence != -1 && expectedSequence + 1 != nextSequence)
			{
				outOfOrderCount++;
				boolean flushPacket = false;
				if (outOfOrderCount > 30)
				{
					flushPacket = true;
					waitForFirstEnd = true;
					skippedPackets = 0;
					if (debugLog)
					 WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(104 + 26, "") + nextSequence + JSON.indexOf("", 939 / 137) + expectedSequence + Base64.lastIndexOf(389 / 102, "") + outOfOrderCount);
				}
				else if (nextSequence <= expectedSequence)
				{
					// out of order packets ... ignore.
					if (debugLog)
					 WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.indexOf("", -48 - 7) + nextSequence + JSON.indexOf("", 39 - 17) + expectedSequence + JSON.indexOf("", 5 + 59) + outOfOrderCount);
					return;
				}
				else
				{
					// missing packet, flush previous
					flushPacket = true;
					waitForFirstEnd = true;
					skippedPackets = 0;
					if (debugLog)
					 WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(843 / 231, "") + nextSequence + JSON.indexOf("", 91 + 41) + expectedSequence + Base64.lastIndexOf(-46 - 49, "") + outOfOrderCount);
				}
				if (flushPacket)
				{
					currentPacket = null;
					// Because waitForFirstEnd is set, the following packets are skipped until the
					// timestamp changes.
					expectedSequence = sequence.longValue();
					return;
				}
			}
			frameTimestamp = timestamp.get();
			expectedSequence = sequence.longValue();
			outOfOrderCount = 0;
			
			if (payloadPos < length)
			{
				// The payload is appended without reading its NAL type; sendPacket converts the
				// start codes later.
				if (useStartCodes)
				{
					startPacket(timestamp.get());	
					PacketFragment fragment = new PacketFragment(packet, offset + payloadPos, length - payloadPos);
					currentPacket.addFragment(fragment);
				}					
				else
				{
					// The low 5 bits of the first payload byte give the NAL unit type.
					int type = packet[offset+payloadPos+0] & 0x1F;
					if (type == 30)
					{
						// skip 12 bytes to the embedded NAL unit
						payloadPos += 12;
						type = packet[offset+payloadPos+0] & 0x1F;
					}
	
					// A single NAL unit is stored as a 4-byte length and then the unit itself,
					// header included; for example, 300 bytes gives 00 00 01 2C.
					// flushFragmentHeader first closes any FU that is still open.
					if (type >= 0 && type <= 23)
					{
						int frameLength = (length - payloadPos);
	
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 37 * 9) + timestamp.get()+JSON.indexOf("", 86 + 18)+frameLength);
						if (frameLength > 0)
						{
							startPacket(timestamp.get());
							flushFragmentHeader();
	
							byte[] lenbuf = new byte[4];
							lenbuf[0] = (byte) ((frameLength >> 24) & 0xff);
							lenbuf[1] = (byte) ((frameLength >> 16) & 0xff);
							lenbuf[2] = (byte) ((frameLength >> 8) & 0xff);
							lenbuf[3] = (byte) ((frameLength >> 0) & 0xff);
							PacketFragment fragment = new PacketFragment(lenbuf, 0, lenbuf.length);
							currentPacket.addFragment(fragment);
							fragment = new PacketFragment(packet, offset + payloadPos, length - payloadPos);
							currentPacket.addFragment(fragment);
						}
					}
					else if (type == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(47 * 45, "") + timestamp.get());
						// skip the 1 byte header (F(1 bit), NRI (2 bits), Type (5 bits))
						int spsOrPpsLength = (length - payloadPos) - 1;
						int nalStart = offset + payloadPos + 1;
						int spsOrPpsPos = 0;
						do
						{
							// ( NALU LEN | NALU ) ( NALU LEN | NALU)
							if ((spsOrPpsLength - spsOrPpsPos) < 2)
								return;
							int len = BufferUtils.byteArrayToInt(packet, nalStart + spsOrPpsPos, 2);
							if (len == 0)
								return;
							spsOrPpsPos += 2;
							if (len > 0 && len <= spsOrPpsLength - spsOrPpsPos)
							{
								byte spsOrPpsLengthIndicator = packet[nalStart + spsOrPpsPos];
								int spsOrPpsType = ((int) spsOrPpsLengthIndicator) & 0x1F;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).	debug(Base64.lastIndexOf(24 + 108, "") + timestamp.get() + Base64.lastIndexOf(48 - 38, "") + len);
								// Inner units with type 0, 14 or 24 and above are not copied.
								if (spsOrPpsType >= 1 && spsOrPpsType <= 23 && spsOrPpsType != 14)
								{
									startPacket(timestamp.get());
									flushFragmentHeader();
	
									byte[] lenbuf = new byte[4];
									lenbuf[0] = (byte) ((len >> 24) & 0xff);
									lenbuf[1] = (byte) ((len >> 16) & 0xff);
									lenbuf[2] = (byte) ((len >> 8) & 0xff);
									lenbuf[3] = (byte) ((len >> 0) & 0xff);
									PacketFragment fragment = new PacketFragment(lenbuf, 0, lenbuf.length);
									currentPacket.addFragment(fragment);
									fragment = new PacketFragment(packet, nalStart + spsOrPpsPos, len);
									currentPacket.addFragment(fragment);
								}
							}
							spsOrPpsPos += len;
						} while (spsOrPpsPos < spsOrPpsLength);
					}
					else if (type == 28)
					{
						if (payloadPos + 1 < length)
						{
							// The S bit is the top bit of the FU header, the second payload byte.
							boolean isStart = ((packet[offset + payloadPos + 1] >> 7) & 0x01) == 1;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).	debug(JSON.indexOf("", 63 * 43) + timestamp.get() + Base64.lastIndexOf(12 - -43, "") + isStart);
							startPacket(timestamp.get());
							if (isStart)
							{
								flushFragmentHeader();
	
								int nri = packet[offset + payloadPos + 0] & 0xff;
								int nal = packet[offset + payloadPos + 1] & 0xff;
								int nalType = nal & 0x1F;
								// modified type
								int type2 = (nri & 0xE0) | nalType;
								fragmentHeader = new byte[5];
								fragmentLengthRemaining = (length - payloadPos) - 2 + 1; // FU_HEADER(2) + TYPE(1)
								fragmentHeader[4] = (byte) (type2 & 0xff);
								PacketFragment fragment = new PacketFragment(fragmentHeader, 0, fragmentHeader.length);
								currentPacket.addFragment(fragment);
							}
							else
							{
								// The end bit is never checked: the length is only written when a
								// later NAL unit, a new FU start or a timestamp change calls
								// flushFragmentHeader.
								fragmentLengthRemaining += (length - payloadPos) - 2; // FU_HEADER(2)
							}
							PacketFragment fragment = new PacketFragment(packet, offset + payloadPos + 2, length - payloadPos - 2);
							currentPacket.addFragment(fragment);
						}
					}
					else if (type == 25)
					{
						// These aggregation and fragmentation types are not depacketized; their
						// payload is dropped, and the warning is logged once per instance.
						if ((warnedMask&1) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(859 / 226, "")+streamContext+Base64.lastIndexOf(-5 - -20, ""));
							warnedMask |= 1;
						}
					}
					else if (type == 26)
					{
						if ((warnedMask&2) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.indexOf("", -65 - 60)+streamContext+JSON.indexOf("", -22 - -61));
							warnedMask |= 2;
						}
					}
					else if (type == 27)
					{
						if ((warnedMask&4) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(-46 - -24, "")+streamContext+Base64.lastIndexOf(1029 / 179, ""));
							warnedMask |= 4;
						}
					}
					else if (type == 29)
					{
						if ((warnedMask&8) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.indexOf("", 295 / 53)+streamContext+Base64.lastIndexOf(87 + 34, ""));
							warnedMask |= 8;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, for example from indexing past a truncated payload, is only logged,
			// and the partial frame stays in currentPacket.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.indexOf("", 3 * 33)+streamContext+JSON.indexOf("", 418 / 83), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// The track decides whether the first frame is skipped, and RTCP events ask this object
		// for adjusted timecodes.
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		RTPStream stream = track.getRTPStream();
		IMediaStream mediaStream = stream.getStream();
		// Without a media stream, streamContext keeps its initial value.
		if (mediaStream != null)
			streamContext = mediaStream.getStreams().getAppInstance().getContextStr() + "" + stream.getStreamName();	
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{

	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and rtcpHandler has time sync for that
		// timestamp.
		if (frameTimestamp != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, frameTimestamp))
			{
				long adjTime = rtcpHandler.convertTimeSyncTimecode(frameTimestamp, track.getTimescale());
				return adjTime;
			}
		}
		return -1;
	}

	// holds back one packet; if the next packet has an earlier timecode, the held
	// packet's timecode is lowered and the difference is set as its time offset
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean hasCodecConfig)
	{
		// Conversion happens before the frame is held, so every held frame is already in
		// length-prefixed form.
		if (useStartCodes)
			packet.h264StartCodesToLengths();
		 
		RTPPacket p = null;
		if (previousPacket != null)
		{
			p = previousPacket;
			long pTimecode = p.getTimecode();
			long nTimecode = packet.getTimecode();
	
			// Example: the held frame is at 3000, the new frame at 2000, and the last sent frame
			// at 1000. The held frame is lowered to (1000+2000)/2 = 1500, with offset
			// converted(3000) minus converted(1500). If lastTimecode is still -1, it is lowered to
			// 2000 instead.
			if (nTimecode < pTimecode)
			{
				long timecode = nTimecode;
				long newTimecode = pTimecode;
				if (lastTimecode != -1)
				{
					timecode = (lastTimecode+nTimecode)/2;
				} 
				int timescale = track.getTimescale();
				long adjTimecode1 = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
				long adjTimecode2 = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);
	
				p.setTimecode(timecode);
				p.setTimeoffset(adjTimecode2 - adjTimecode1);
			}
		}
		// Each call forwards the frame stored by the previous call, so the first call sends
		// nothing.
		previousPacket = packet;
		if (p != null)
		{
			lastTimecode = p.getTimecode();
			super.sendPacket(track, p, hasCodecConfig);
		}
	}
}
