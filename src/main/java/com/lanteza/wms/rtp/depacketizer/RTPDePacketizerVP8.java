/*
 * Turns incoming RTP packets that carry VP8 video back into whole frames and hands each frame on
 * to be written. handleRTPPacket checks the SSRC, strips padding, tracks the sequence number and
 * timestamp, and drops packets while it resynchronises after a gap or reordering. It then parses
 * the VP8 payload descriptor and collects payloads into currentPacket until the timestamp changes
 * or the marker bit ends the frame. The first keyframe large enough to hold a frame size produces
 * the track's codec config. startup must run before frames can be time-synced, because it wires
 * this object to the RTCP handler as the timecode provider used by getAdjTimecode.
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Counts packet sequence numbers for receiver reports; its longValue() is what the gap checks
	 * in handleRTPPacket compare.
	 */
	private RTPSequence							rtpSequence			= new RTPSequence();

	private RTPPacket							currentPacket		= null;

	private byte[]								buffer				= null;
	private byte[]								spareBuffer			= null;

	private Object								lock				= new Object();
	/**
	 * RTP timestamp of the last frame accepted in order, or -1 until one is, which makes
	 * getAdjTimecode return -1.
	 */
	private long								frameTimestamp		= -1;
	/**
	 * Sequence number of the last accepted packet; -1 means none yet, so the first packet is
	 * always taken as in order.
	 */
	private long								lastSequenceNumber	= -1;
	/**
	 * True while packets are being dropped after a sequence jump, until a packet with the marker
	 * bit set is seen.
	 */
	private boolean								resyncing			= false;
	private int									resyncPacketCount	= 0;

	private boolean								pendingFlag			= false;
	private int									counter				= 0;

	private byte[]								configBuffer		= null;

	private RTCPEventHandlerGeneric				rtcpEventHandler	= new RTCPEventHandlerGeneric();

	/**
	 * Sized for the 32-bit RTP timestamp field; handleRTPPacket uses its get() value, not the raw
	 * header value, for every comparison and frame timecode.
	 */
	private RolloverLong						timestampRollover	= new RolloverLong(32);

	/**
	 * Latches true once the track reports a codec config, so later calls stop asking the track.
	 */
	private boolean								codecConfigReceived	= false;
	private long								lastTimecode		= -1;
	/**
	 * Timestamp of the frame being assembled; a different value on a new packet closes that frame.
	 */
	private long								previousTimestamp	= -1;

	private RTPPacket							pendingPacket		= null;

	/**
	 * Out-of-order packets seen since the last in-order one; above 30 it forces a resync.
	 */
	private int									outOfOrderCount		= 0;

	private WMSLoggingThrottle					loggingThrottle		= new WMSLoggingThrottle();

	/**
	 * Stays true until a keyframe header has been long enough to read the frame size, so the codec
	 * config is built only once.
	 */
	private boolean								needsCodecConfig	= true;

	public RTPDePacketizerVP8()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpAudioItem)
	{
		super.init(rtpContext, rtpAudioItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(27 * 29, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		boolean ok = false;
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.indexOf("", -22 - 22)))
			{
				ok = true;
			}
		}
		return ok;
	}

	public void handleRTCPPacket(SocketAddress sourceAddr, RTPTrack rtpTrack, byte[] datagram, int offset, int length)
	{

		super.handleRTCPPacket(sourceAddr, rtpTrack, datagram, offset, length);

		if (debugLog)
		{
			int readLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 25 * 21) + rtpTrack.getTrackId() + "" + length + Base64.lastIndexOf(-13 - -16, "") + DebugUtils.formatBytesShort(datagram, offset, readLength) + "");
		}

		rtpTrack.getRTCPPort();

		// validate the SSRC
		if (!checkRTCPSSRC(sourceAddr, rtpTrack, datagram, offset, length))
			return;

		// send it to our handler
		rtcpHandler.handleRTCPPacket(sourceAddr, rtpTrack, datagram, offset, length);

	}

	/**
	 * Creates the frame only if none is open, so it defaults to an interframe and handleRTPPacket
	 * raises it to a keyframe later; an open frame keeps its first timecode.
	 */
	private final void ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9); // video
			currentPacket.setCodec(8); // VP8
			currentPacket.setFrameType(2); // interframe
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or a fixed text when the track is null, followed
	 * by the current time in the system's default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String threadAndStream = "";

		Date now = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.indexOf("", -29 - -61), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		threadAndStream += rtpTrack == null ? Base64.lastIndexOf(60 + 41, "") : rtpTrack.getStream().getStreamName();
		threadAndStream += JSON.indexOf("", 34 - -6) + dateFormat.format(now) + JSON.indexOf("", 76 + 25);
		return threadAndStream;
	}

	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// sendPacket calls this and writes VP8 frames only once it is true, so frames that arrive
		// before the track has a config are not written.
		if (!codecConfigReceived)
			codecConfigReceived = rtpTrack.isCodecConfig();
		return codecConfigReceived;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	public void handleRTPPacket(SocketAddress sourceAddr, RTPTrack rtpTrack, byte[] datagram, int offset, int length)
	{
		super.handleRTPPacket(sourceAddr, rtpTrack, datagram, offset, length);

		if (debugLog)
		{
			int readLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 126 + 40) + rtpTrack.getTrackId() + "" + length + Base64.lastIndexOf(103 + 56, "") + DebugUtils.formatBytesShort(datagram, offset, readLength) + "");
		}

		rtpTrack.getRTPPort();

		receiverReportHandler.handleRTPPacket(sourceAddr, rtpTrack, datagram, offset, length);

		// validate the packet SSRC
		if (!checkRTPSSRC(sourceAddr, rtpTrack, datagram, offset, length))
			return;

		// remove any padding
		length = removeRTPPadding(datagram, offset, length);

		// track the packet sequence number (for our receiver report)
		rtpSequence.handleRTPPacket(rtpTrack, datagram, offset, length);

		// track the timestamp rollover
		long timestamp = BufferUtils.byteArrayToLong(datagram, offset + 4, 4);
		// Must run before the timestamp comparison below, which reads the value through
		// timestampRollover.get().
		timestampRollover.set(timestamp);

		setVideoCodecId(rtpTrack, 8);

		try
		{
			// skip the 12 byte RTP header and any extensions; positions are relative to offset
			int packetPos = skipRTPExtensions(datagram, offset, length, 12);

			// The marker bit (top bit of the second header byte) marks the last packet of a frame.
			boolean endOfFrame = (datagram[offset + 1] >> 7 & 1) == 1;

			// check that the timestamp has changed and if so, flush the current frame
			if (timestampRollover.get() != previousTimestamp)
			{
				// flush the current packet if it's not the first one
				if (currentPacket != null)
				{
					// A new timestamp means the previous frame is over even if its marker-bit
					// packet was lost, so it is sent as it stands.
					sendPacket(rtpTrack, currentPacket, false);
				}

				currentPacket = null;
				previousTimestamp = timestampRollover.get();

			}

			// if we're waiting for seq or time sync, wait until timestamp value changes
			if (resyncing)
			{
				// store the current frame timestamp and sequence if we're at the end of the frame
				if (endOfFrame)
				{
					// Resync ends on a marker-bit packet; this packet is still dropped, and the
					// next one with lastSequenceNumber + 1 goes through the normal path.
					frameTimestamp = timestampRollover.get();
					lastSequenceNumber = rtpSequence.longValue();
					resyncing = false;
				}

				// keep track of how many packets we've seen since waiting for sync
				resyncPacketCount++;

				// wait for next packet
				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.indexOf("", 2 + 93) + resyncPacketCount);
			}
			else
			{
				// normal handling, check the sequence:
				long currentSequenceNumber = rtpSequence.longValue();

				// if the sequence has jumped, start resyncing
				if (lastSequenceNumber == -1 || lastSequenceNumber + 1 == currentSequenceNumber)
				{
					frameTimestamp = timestampRollover.get();
					lastSequenceNumber = rtpSequence.longValue();
					outOfOrderCount = 0;
				}
				else
				{
					// A late packet is dropped and lastSequenceNumber is kept. For example, if it
					// is 100, then 98 is dropped, 101 is accepted and clears the count, and 105
					// starts a resync at once.
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						// we're starting resyncing
						resyncing = true;
						resyncPacketCount = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.lastIndexOf(50 - -6, "") + currentSequenceNumber + JSON.indexOf("", 79 + 44) + lastSequenceNumber + JSON.indexOf("", 35 * 59) + outOfOrderCount);
					}
					else if (currentSequenceNumber > lastSequenceNumber)
					{
						// we're starting resyncing
						resyncing = true;
						resyncPacketCount = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.indexOf("", 47 * 61) + currentSequenceNumber + JSON.indexOf("", 994 / 194) + lastSequenceNumber + JSON.indexOf("", 63 * 61) + outOfOrderCount);
					}
					else
					{
						// Going backwards with the count at 30 or less counts as a late duplicate,
						// so only this packet is dropped.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.lastIndexOf(11 * 39, "") + currentSequenceNumber + Base64.lastIndexOf(9 * 13, "") + lastSequenceNumber + JSON.indexOf("", 491 / 124) + outOfOrderCount);
						return;
					}

					if (resyncing)
					{
						// Dropping the open frame discards packets already gathered, and
						// lastSequenceNumber moves to the jump point.
						currentPacket = null;
						lastSequenceNumber = rtpSequence.longValue();
						return;
					}
				}

				// VP8 payload descriptor
				if (packetPos < length)
				{
					// First descriptor byte: X (top bit, here iFlags) announces the extension
					// byte, S (bit 4) starts a partition, and the low 3 bits give the partition
					// index.
					boolean iFlags = (datagram[offset + packetPos] >> 7 & 1) == 1;
					boolean reserve = (datagram[offset + packetPos] >> 5 & 1) == 1;
					boolean start = (datagram[offset + packetPos] >> 4 & 1) == 1;
					int pid = (datagram[offset + packetPos++] & 0x7);

					boolean flagI = false;
					boolean flagL = false;
					boolean flagT = false;
					boolean flagK = false;
					if (iFlags)
					{
						if (packetPos + 1 > length)
							return;

						// Extension byte flags I, L, T and K each add one more descriptor byte, in
						// that order. A truncated descriptor drops the packet without touching the
						// open frame.
						byte valueIByte = datagram[offset + packetPos++];
						flagI = (valueIByte >> 7 & 1) == 1;
						flagL = (valueIByte >> 6 & 1) == 1;
						flagT = (valueIByte >> 5 & 1) == 1;
						flagK = (valueIByte >> 4 & 1) == 1;
					}

					int pictureID = 0;
					if (flagI)
					{
						if (packetPos + 1 > length)
							return;

						byte valueIByte = datagram[offset + packetPos++];
						pictureID = (valueIByte & 0x7f);

						// When the top bit of the picture ID byte is set, the ID is 15 bits. Bytes
						// 0x81 0x02 give (0x01 << 8) | 0x02 = 258.
						if ((valueIByte >> 7 & 1) == 1)
						{
							if (packetPos + 1 > length)
								return;

							valueIByte = datagram[offset + packetPos++];
							pictureID = ((pictureID << 8) | valueIByte & 0xff);
						}
					}

					int tl0idx = 0;
					if (flagL)
					{
						if (packetPos + 1 > length)
							return;

						byte valueByte = datagram[offset + packetPos++];
						tl0idx = valueByte;
					}

					int tid = 0;
					int keyIdx = 0;
					if (flagT || flagK)
					{
						if (packetPos + 1 > length)
							return;

						byte valueByte = datagram[offset + packetPos++];
						if (flagT)
						{
							tid = ((valueByte >> 6) & 0x3);
						}

						if (flagK)
						{
							keyIdx = ((valueByte >> 8) & 0x7);
						}
					}

					// VP8 HEADER
					if (packetPos < length)
					{
						// Reached only when payload bytes follow the descriptor, so
						// descriptor-only packets add nothing to the frame.
						ensurePacket(timestampRollover.get());

						if (start && pid == 0)
						{
							// inverse keyframe flag
							if ((datagram[offset + packetPos] & 0x1) == 0)
							{
								// Only the packet that starts partition 0 carries the VP8 frame
								// header, whose lowest bit is 0 for keyframes.
								currentPacket.setFrameType(1); // keyframe

								// read the frame size from the keyframe header
								if (needsCodecConfig && packetPos + 10 < length)
								{
									byte buf8 = datagram[offset + packetPos + 7];
									byte buf7 = datagram[offset + packetPos + 6];
									// Width is 14 bits, little-endian at header bytes 6–7, with
									// the top two bits masked off. Bytes 0x80 0x02 give 640;
									// height in bytes 8–9 works the same way, so 0xE0 0x01 gives
									// 480.
									int w = (((buf8 & 0x3f) << 8) | (buf7 & 0xFF));

									byte bufA = datagram[offset + packetPos + 9];
									byte bufB = datagram[offset + packetPos + 8];
									int h = (((bufA & 0x3f) << 8) | (bufB & 0xFF));

									MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
									videoInfo.setCodecId(8);
									videoInfo.setVideoWidth(w);
									videoInfo.setVideoHeight(h);
									videoInfo.setDisplayWidth(w);
									videoInfo.setDisplayHeight(h);
									// The codec config is stored on the track as a WebM video
									// track description built from this size.
									byte[] data = WebMUtils.videoCodecConfigToWebMTrack(videoInfo, 0, 0);
									rtpTrack.setCodecConfig(data);

									needsCodecConfig = false;
								}
							}
						}
						// The fragment covers the payload from after the descriptor to the
						// padding-stripped end of the datagram.
						PacketFragment fragment = new PacketFragment(datagram, offset + packetPos, length - packetPos);
						currentPacket.addFragment(fragment);

						if (endOfFrame)
						{
							// flush it out!
							if (currentPacket != null)
							{
								sendPacket(rtpTrack, currentPacket, false);
							}

							currentPacket = null;
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.indexOf("", 88 - 33), e);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Makes this object the timecode source for the RTCP event handler, so getAdjTimecode can
		// be called once RTCP sync is available.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Converts the timestamp of the last in-order frame with the RTCP time sync, and returns -1
	 * when there is no such frame or sync is not ready for it.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, frameTimestamp))
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimestamp, rtpTrack.getTimescale());
		}
		else
		{
			return -1;
		}
	}

}
