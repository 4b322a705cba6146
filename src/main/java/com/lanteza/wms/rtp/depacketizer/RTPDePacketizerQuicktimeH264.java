/*
 * Reassembles H.264 video carried in RTP with a four-byte fixed payload header into RTPPacket
 * frames handed to sendPacket. handleRTPPacket filters by SSRC, strips padding, updates the
 * sequence tracker and the 32-bit rollover timecode, then reads the payload header flags. While
 * the track has no codec config, payload description blocks split over consecutive packets are
 * gathered into pendingData and passed to parsePayloadDescription, which stores a config atom
 * through setCodecConfig. Frame assembly starts after a marked packet and collects fragments until
 * the next marker; sequence gaps either flush the partial frame or drop back to waiting. startup
 * registers the RTCP event handler that uses getAdjTimecode as its timecode provider.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	// create the rtcp event handler, to setup an rtcp sender report
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Supplies longValue(), the extended sequence number of the current packet, used for gap
	 * detection and fragment chaining.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames, created on the first packet that carries payload
	 * and cleared after it is sent.
	 */
	private RTPPacket packet = null;

	/**
	 * Description bytes gathered across packets until the end-fragment flag arrives; null when
	 * nothing is pending.
	 */
	private byte[] pendingData = null;
	/**
	 * Sequence of the last packet appended to pendingData, or -1 when no description is in
	 * progress.
	 */
	private long pendingSequence = -1;
	
	/**
	 * Guards the copy-and-store of the codec config in setCodecConfig.
	 */
	private Object lock = new Object();

	/**
	 * Timecode and sequence of the last accepted packet; -1 until the first frame start, and read
	 * by getAdjTimecode.
	 */
	private long startTimecode = -1;
	private long startSequence = -1;

	/**
	 * While true, packets are consumed without output until a marked packet ends a frame;
	 * frameCount only feeds debug logging.
	 */
	private boolean waitingForStart = true;
	private int frameCount = 0;

	/**
	 * Extends the 32-bit RTP timestamp across wraparound.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	/**
	 * Once true, payload description blocks are skipped instead of collected.
	 */
	private boolean codecConfigReceived = false;

	public RTPDePacketizerQuicktimeH264()
	{
	}

	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(24 - 57, ""));
	}

	/**
	 * Accepts only video tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type returns false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.indexOf("", 63 * 55)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(45 + 33, "") + track.getTrackId() + "" + len + Base64.lastIndexOf(-28 - 36, "") + DebugUtils.formatBytesShort(data, offset, logSize) + "");
		}

		// Packets from an unexpected SSRC stop here and never reach rtcpHandler.
		if(!this.checkRTCPSSRC(remoteAddress, track, data, offset, len))
			return;
		
		this.rtcpHandler.handleRTCPPacket(remoteAddress, track, data, offset, len);
	}

	public void setCodecConfig(RTPTrack track, byte[] data, int offset, int len)
	{
		synchronized(lock)
		{
			// Copies the range so the track keeps only the config bytes, not the whole packet
			// buffer.
			byte[] b = new byte[len];
			System.arraycopy(data, offset, b, 0, len);
			track.setCodecConfig(b);
			codecConfigReceived = true;
		}
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// The flag is cached once true, so a config set on the track by other means also stops
		// description collection.
		if(!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();

		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	public static String logTimeContext(RTPTrack track)
	{
		String timecodeStr = "";
		Date now = new Date();
		// Builds a debug prefix of the stream name, or fixed text for a null track, followed by
		// the current time in the system default zone and locale.
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.indexOf("", -62 - -10), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timecodeStr = (track == null ? Base64.lastIndexOf(53 * 25, "") : track.getStream().getStreamName()) + Base64.lastIndexOf(1058 / 178, "") + fastDateFormat.format(now) + Base64.lastIndexOf(105 - 49, "");
		return timecodeStr;
	}

	// parses description for config atom
	public void parsePayloadDescription(RTPTrack track, byte[] data)
	{
		String format = "";
		if(data.length >= 4)
			format = BufferUtils.byteArrayToString(data, 0, 4);
		
		// Arrays shorter than 4 bytes leave format empty, so they return here along with any block
		// whose tag differs.
		if (!format.equals(JSON.indexOf("", 1592 / 251)))
			return;

		// Extensions start after an 8-byte block header; each has a 2-byte size and a 2-byte type,
		// and the next begins size + 4 bytes later, e.g. size 20 at offset 8 puts the next at 32.
		int offset = 8;

		while (offset < data.length)
		{
			int extensionSize = BufferUtils.byteArrayToInt(data, offset, 2);
			String extensionType = BufferUtils.byteArrayToString(data, offset+2, 2);
			try
			{
				if (extensionType.equals(JSON.indexOf("", -30 - 34)))
				{
					int pos = offset+4;
					// Child atoms are read from within the config atom, whose 4-byte length counts
					// from pos.
					int configAtomEnd = pos + BufferUtils.byteArrayToInt(data, pos, 4); // end of the config atom
					String configAtomName = BufferUtils.byteArrayToString(data, pos + 4, 4);

					if (configAtomName.equals(Base64.lastIndexOf(525 / 79, "")))
					{
						// descStart skips the config atom's 4-byte length and 4-byte name; the
						// fixed fields below add up to 42 bytes before the compression name.
						int descStart = pos + 8;

						// skip the fixed-size description fields
						int descOffset = 8;
						descOffset += 4;
						descOffset += 4;
						descOffset += 4;
						descOffset += 4;
						descOffset += 2;
						descOffset += 2;
						descOffset += 4;
						descOffset += 4;
						descOffset += 4;
						descOffset += 2;

						// compression name
						int compressionLen = BufferUtils.byteArrayToInt(data, descStart + descOffset, 1);
						BufferUtils.byteArrayToString(data, descStart + descOffset + 1, compressionLen);
						// The name is one length byte plus its text, so a 10-byte name moves
						// descOffset from 42 to 53, and the trailing 30 bytes bring it to 83.
						descOffset += compressionLen + 1;

						// skip the fields that follow the name
						descOffset += 30;

						int atomOffset = descStart + descOffset;
						do
						{
							int atomLen = BufferUtils.byteArrayToInt(data, atomOffset, 4);
							// A non-positive length or one running past the array ends the walk,
							// which also stops a zero-length atom from looping forever.
							if (atomLen <= 0 || atomLen > data.length - atomOffset)
								break;

							String atomName = BufferUtils.byteArrayToString(data, atomOffset + 4, 4);
							// Only the atom with the matching name is stored, without its 8-byte
							// length and name header.
							if (atomName.equals(Base64.lastIndexOf(86 - 51, "")))
								setCodecConfig(track, data, atomOffset + 8, atomLen - 8);

							atomOffset += atomLen;
						}
						while (atomOffset < configAtomEnd);

					}
				}
			}
			catch (Exception e)
			{
				// A bad read inside one extension is logged and parsing moves on to the next
				// extension.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.indexOf("", 7 * 39), e);
			}

			offset += extensionSize + 4;

			// Stops once fewer than 5 bytes remain past offset, so the next size and type reads
			// stay inside the array.
			if (offset+4 >= data.length)
				break;

		}

	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTPPacket(remoteAddress, track, data, offset, len);

		if (debugLog)
		{
			int logSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-27 - -43, "") + track.getTrackId() + "" + len + Base64.lastIndexOf(59 - -19, "") + DebugUtils.formatBytesShort(data, offset, logSize) + "");
		}

		// Receiver report handling sees every arriving packet, before the SSRC filter below.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, data, offset, len);
	
		if(!this.checkRTPSSRC(remoteAddress, track, data, offset, len))
			return;
		
		// Remove padding bytes at the end, getting the effective length of the packet
		int length = removeRTPPadding(data, offset, len);

		// handle the sequence number, tells us if a packet is missing or out of order, and if it is a duplicate
		sequence.handleRTPPacket(track, data, offset, length);

		// get and set the timecode
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, extended here across
		// wraparound.
		timecode.set(rtpTimecode);

		// 7: H.264 video codec id
		setVideoCodecId(track, 7);

		try
		{
			// The high bit of the second RTP header byte is the marker, set on the last packet of
			// a frame.
			boolean bfhMark = (data[offset+1]>>7 & 0x01) == 1;
			// Payload header position relative to offset, past the 12-byte fixed RTP header and
			// whatever skipRTPExtensions skips.
			int bfhHeaderStart = skipRTPExtensions(data, offset, length, 12);
			int bfhPayloadOffset = 4; // size of the fixed payload header

			int avcType = data[offset+bfhHeaderStart] >> 2 & 0x3;

			// In the first payload header byte, bit 1 flags a key frame and bit 0 a description
			// block; the high bit of the second byte flags an extra header.
			boolean isKeyFrame = (data[offset+bfhHeaderStart] >> 1 & 0x01) == 1;
			boolean hasPayloadDescription = (data[offset+bfhHeaderStart] & 0x01) == 1;
			boolean hasExtraHeader = (data[offset+bfhHeaderStart+1] >> 7 & 0x01) == 1;
			boolean thirdByteFlag = (data[offset+bfhHeaderStart+2] >> 7 & 0x01) == 1;
			int payloadDataOffset = 0;

			if (hasPayloadDescription)
			{
				// The description block follows the 4-byte fixed header; its first byte carries
				// the start and end fragment flags in bits 5 and 4, and bytes 2 and 3 give a
				// big-endian length.
				boolean descFlag7 = (data[offset+bfhHeaderStart+bfhPayloadOffset]>>7 & 0x01) == 1;
				boolean descFlag6 = (data[offset+bfhHeaderStart+bfhPayloadOffset]>>6 & 0x01) == 1;
				boolean startFrag = (data[offset+bfhHeaderStart+bfhPayloadOffset]>>5 & 0x01) == 1;
				boolean endFrag = (data[offset+bfhHeaderStart+bfhPayloadOffset]>>4 & 0x01) == 1;

				int descLength = ((data[offset+bfhHeaderStart+bfhPayloadOffset+2]&0xff)<<8) + (data[offset+bfhHeaderStart+bfhPayloadOffset+3]&0xff);

				// pad to a multiple of 4 bytes
				int padLen = 4 - descLength % 4;
				// Rounds up to a multiple of 4: a length of 13 gives padLen 3 and paddedLength 16,
				// while 12 gives 4, reset to 0.
				if (padLen == 4)
					padLen = 0;

				int paddedLength = descLength + padLen;

				// the description block must fit inside this packet
				if (paddedLength < 4 || bfhHeaderStart + bfhPayloadOffset + paddedLength > length)
				{
					// A block that does not fit drops both the packet and any partly gathered
					// description.
					pendingData = null;
					pendingSequence = -1;
					return;
				}

				if(!this.isCodecConfig(track))
				{
					if (startFrag)
					{
						// A start fragment replaces any earlier partial buffer; copies skip the
						// block's 4-byte header but keep its padding.
						pendingData = new byte[paddedLength - 4];
						System.arraycopy(data, offset+bfhHeaderStart+bfhPayloadOffset+4, pendingData, 0, pendingData.length);
						pendingSequence = sequence.longValue();
					}
					else if (pendingData != null && pendingSequence != -1 && sequence.longValue() == pendingSequence + 1)
					{
						// A continuation is appended only when its sequence is exactly one past
						// the last appended packet.
						byte[] newData = new byte[pendingData.length + paddedLength - 4];
						System.arraycopy(pendingData, 0, newData, 0, pendingData.length);
						System.arraycopy(data, offset+bfhHeaderStart+bfhPayloadOffset+4, newData, pendingData.length, paddedLength-4);
						pendingData = newData;
						pendingSequence = sequence.longValue();
					}

					if (endFrag)
					{
						if (pendingData != null)
						{
							// The end fragment hands the gathered bytes to the parser, and the
							// pending state is cleared either way.
							parsePayloadDescription(track, pendingData);
							pendingData = null;
						}

						pendingSequence = -1;
					}
				}

				// The description block is skipped in the payload whether or not it was collected.
				payloadDataOffset += paddedLength;
			}

			if (hasExtraHeader)
			{
				// The extra header sits after any description block and is padded the same way, so
				// a length of 6 skips 8 bytes.
				int extraLength = ((data[offset+bfhHeaderStart+bfhPayloadOffset+payloadDataOffset+2]&0xff)<<8) + (data[offset+bfhHeaderStart+bfhPayloadOffset+payloadDataOffset+3]&0xff);

				// pad to a multiple of 4 bytes
				int extraPadLen = 4 - extraLength % 4;
				if (extraPadLen == 4)
					extraPadLen = 0;

				payloadDataOffset += extraLength + extraPadLen;
			}


			// On a marked packet its timecode and sequence become the reference, so the next
			// packet starts a fresh frame.
			if (waitingForStart)
			{
				// look for the end of a frame before we send anything
				if (bfhMark)
				{
					startTimecode = timecode.get();
					startSequence = sequence.longValue();

					waitingForStart = false;
				}

				frameCount++;
				packet = null;

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(50 + 22, "") + frameCount);
				}
			}
			else
			{
				long ts = sequence.longValue();

				// make sure that there was no frames skipped after a mark
				if (startSequence != -1 && startSequence + 1 != ts)
				{
					boolean sendOldFrame = false;

					// check for late packets
					if (ts <= startSequence)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(18 - 58, "") + ts + Base64.lastIndexOf(1397 / 226, "") + startSequence);
						}
						return;
					}
					else
					{
						if (startSequence + 2 == ts)
						{
							// a single packet is missing
							sendOldFrame = true;

							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(1185 / 192, "") + ts + JSON.indexOf("", 856 / 158) + startSequence);
							}

							// If we do not have a timecode for the frame start, have no frame in progress
							// or the missing packet belongs to the current frame, drop the frame and wait
							// for a new one
							if (startTimecode == -1 || (packet == null || startTimecode == timecode.get()))
							{
								// Resets waiting so the next marked packet restarts assembly.
								waitingForStart = true;
								frameCount = 0;
							}
						}
						else
						{
							// more than one packet is missing
							sendOldFrame = true;
							waitingForStart = true;
							frameCount = 0;

							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.indexOf("", 905 / 243) + ts + JSON.indexOf("", 81 + 43) + startSequence);
							}
						}
					}

					// we had a missing packet when not waiting
					// but have some data
					if (sendOldFrame)
					{
						if (packet != null)
						{
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(5 * 11, ""));
							}
							// The partial frame is flushed with the third argument true, unlike a
							// normal end of frame.
							sendPacket(track, packet, true);
						}
						packet = null;
					}

					if (waitingForStart)
					{
						// After a resync-worthy gap, any frame in progress is dropped and this
						// packet is ignored.
						packet = null;

						// wait for a good frame
						return;
					}
				}

				// Each accepted packet becomes the new reference for the next gap check.
				startTimecode = timecode.get();
				startSequence = sequence.longValue();

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 1269 / 229) + (length - (bfhHeaderStart + bfhPayloadOffset + payloadDataOffset)) + Base64.lastIndexOf(960 / 160, "") + timecode + Base64.lastIndexOf(70 - 25, "") + bfhMark + Base64.lastIndexOf(49 * 55, "") + sequence.longValue());
				}
				// Packets made only of headers add no fragment, but their marker can still
				// complete the frame.
				if (bfhHeaderStart + bfhPayloadOffset + payloadDataOffset < length)
				{
					if (packet == null)
					{
						// 1: key frame, 2: inter frame
						int frameType = isKeyFrame ? 1 : 2;

						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timecode.get());
					}

					// The fragment covers the payload after the fixed header, the description
					// block and the extra header.
					PacketFragment fragment = new PacketFragment(data, offset+bfhHeaderStart+bfhPayloadOffset+payloadDataOffset, length-(bfhHeaderStart+bfhPayloadOffset+payloadDataOffset));
					packet.addFragment(fragment);
				}

				// is this the end of a frame?
				if (bfhMark && packet != null)
				{
					// The marker ends the frame, so it is sent and the next packet begins a new
					// one.
					sendPacket(track, packet, false);
					packet = null;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as an index out of range on a short packet, is logged and leaves
			// the state as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.indexOf("", 11 + 28), e);
		}	
	}

	public void startup(RTPTrack track)
	{
		// The track decides whether output waits for a first frame end or begins with the first
		// packet.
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
		// Returns -1 until a frame start timecode exists and RTCP time sync is ready for it, then
		// converts it with the track timescale.
		if (this.startTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, this.startTimecode))
			return this.rtcpHandler.convertTimeSyncTimecode(this.startTimecode, track.getTimescale());

		return -1;
	}
}
