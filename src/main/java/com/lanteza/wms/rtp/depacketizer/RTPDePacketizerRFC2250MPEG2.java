/*
 * Rebuilds MPEG-2 video frames from RTP packets that carry an RFC 2250 video header. Packets
 * sharing one extended RTP timestamp are gathered into currentPacket. When a packet with a
 * different timestamp arrives, the gathered frame is finished: the codec configuration is found
 * once and written to the track once, then the frame is formatted with it and written at the
 * RTCP-converted timecode. After that a new packet is opened. The first frame gathered is never
 * written, and payload is added only after rtcpHandler reports time sync, which RTCP packets feed
 * after an SSRC check.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket currentPacket = null;

	private boolean waitForFirstEnd = false;

	private long pendingTimecode = -1;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestampRollover = new RolloverLong(32);

	/**
	 * True until the first timestamp change, so the first frame gathered is discarded without
	 * being written.
	 */
	private boolean firstPacketPending = true;

	private byte[] codecConfigBytes = null; // Codec config bytes. Written as the track's codecConfig and as codec configuration metadata into the packet
											// stream.

	private boolean codecConfigPending = true;

	private String dumpFilePath = Base64.lastIndexOf(418 / 96, "");
	private boolean dumpToFile = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem handlerInfo)
	{
		super.init(rtpContext, handlerInfo);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(92 - 21, ""));

		// When dumping is enabled, an existing dump file is deleted so that later appends start
		// from an empty file. Errors are ignored.
		if (dumpToFile)
		{
			try
			{
				File file = new File(dumpFilePath);
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String type = track.getSampleType();
			if (type != null && type.toLowerCase().startsWith(JSON.indexOf("", 308 / 61)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] dataBytes, int dataPos, int length)
	{
		super.handleRTCPPacket(remoteAddress, track, dataBytes, dataPos, length);

		if (debugLog)
		{
			int rtcpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 57 * 57) + track.getTrackId() + "" + length + JSON.indexOf("", 29 * 7) + DebugUtils.formatBytesShort(dataBytes, dataPos, rtcpLen) + "");
		}

		if (!checkRTCPSSRC(remoteAddress, track, dataBytes, dataPos, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, dataBytes, dataPos, length);
	}

	/**
	 * Opens the frame packet lazily with the timecode of its first RTP packet. This timecode is
	 * what later packets are compared against.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(11);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}	
		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] dataBytes, int dataPos, int length)
	{
		super.handleRTPPacket(remoteAddress, track, dataBytes, dataPos, length);

		if (debugLog)
		{
			int rtpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(58 + 39, "") + track.getTrackId() + "" + length + Base64.lastIndexOf(179 / 52, "") + DebugUtils.formatBytesShort(dataBytes, dataPos, rtpLen) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, dataBytes, dataPos, length);

		if (!checkRTPSSRC(remoteAddress, track, dataBytes, dataPos, length))
			return;

		length = removeRTPPadding(dataBytes, dataPos, length);

		sequence.handleRTPPacket(track, dataBytes, dataPos, length);

		long timestamp32 = BufferUtils.byteArrayToLong(dataBytes, dataPos + 4, 4);
		timestampRollover.set(timestamp32);

		int timeScale = track.getTimescale();
		setVideoCodecId(track, 11);

		long timecode = timestampRollover.get();

		// A timestamp change ends the frame being gathered. A frame is therefore written only when
		// the first packet of the next frame arrives, and the last frame stays buffered.
		if (currentPacket != null && currentPacket.getTimecode() != timecode)
		{
			if (!firstPacketPending)
			{
				// Converts the finished frame's own timecode, not the timecode of the packet that
				// just arrived.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);
	
				if (codecConfigBytes == null)
				{
					// The config is searched for in each finished frame until it is found. Once
					// set, it is never replaced.
					codecConfigBytes = MPEG2Utils.extractCodecBytes(currentPacket);
					if (codecConfigBytes != null)
					{
						MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", -7 - 25) + configInfo.toString());
					}
				}
	
				// Verify that we've found the codec configuration
				if (codecConfigBytes != null && codecConfigPending)
				{
					// The track config, the metadata flag reset and a codec config entry at this
					// frame's timecode are all done before the first frame is written.
					track.setCodecConfig(codecConfigBytes);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, adjTimecode, codecConfigBytes);
					codecConfigPending = false;
				}
	
				// Formatting runs even without a config, but a frame is written only when a config
				// exists and formatting succeeds. Frames finished before the config is found are
				// dropped.
				boolean success = MPEG2Utils.formatPacket(currentPacket, codecConfigBytes);
	
				if (codecConfigBytes != null && success)
				{
					currentPacket.write(track, adjTimecode);
	
					if (dumpToFile)
					{
						try
						{
							File file = new File(dumpFilePath);
							// Seeking to the file's length makes each frame's fragments append
							// after the earlier ones.
							RandomAccessFile raf = new RandomAccessFile(file, JSON.indexOf("", -10 - -54));
							raf.seek(raf.length());
							for (IPacketFragment fragment : currentPacket.getFragments())
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							raf.close();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			
			// Runs on every timestamp change, so the old packet is released whether it was written
			// or dropped.
			firstPacketPending = false;
			currentPacket = null;
		}
		
		if (currentPacket == null)
		{
			currentPacket = getOrCreatePacket(timecode);
		}

		try
		{
			int pos = 12;

			pos = skipRTPExtensions(dataBytes, dataPos, length, pos);

			int idx = 0;

			// Bit 2 of the first video-header byte is the RFC 2250 T flag, which says a 4-byte
			// MPEG-2 extension follows the 4-byte fixed header.
			boolean hasMPEGVideoHeader = ((dataBytes[dataPos + pos + idx + 0] >> 2) & 0x01) == 1;
			idx += 2;
			// Each bounds check stops parsing when the header runs past the payload. Such packets
			// add no data.
			if (pos + idx < length)
			{
				boolean hasSequenceHeader = ((dataBytes[dataPos + pos + idx] >> 7) & 0x01) == 1;
				boolean hasGOPHeader = ((dataBytes[dataPos + pos + idx] >> 6) & 0x01) == 1;
				boolean hasPictureHeader = ((dataBytes[dataPos + pos + idx] >> 5) & 0x01) == 1;
				boolean hasSliceHeader = ((dataBytes[dataPos + pos + idx] >> 4) & 0x01) == 1;
				boolean hasMBHeader = ((dataBytes[dataPos + pos + idx] >> 3) & 0x01) == 1;
				// The low 3 bits of byte 2 give the picture coding type. The other flags here and
				// the vector fields of byte 3 are read but not used.
				int pictureCodingType = (dataBytes[dataPos + pos + idx]) & 0x07;

				idx++;
				if (pos + idx < length)
				{
					int forwardPictureVectorType = (dataBytes[dataPos + pos + idx] >> 7) & 0x01;
					int forwardFcode = (dataBytes[dataPos + pos + idx] >> 4) & 0x07;
					int backwardPictureVectorType = (dataBytes[dataPos + pos + idx] >> 3) & 0x01;
					int backwardFcode = (dataBytes[dataPos + pos + idx]) & 0x07;

					idx++;
					if (pos + idx < length)
					{
						if (hasMPEGVideoHeader)
						{
							// Bit 6 of the first and the fourth extension bytes select the
							// optional skips below. A header that ends at the payload's end
							// returns with no data added.
							int missingBeginningOfSlice = (dataBytes[dataPos + pos + idx + 0] >> 6) & 0x01;
							int missingEndOfSlice = (dataBytes[dataPos + pos + idx + 3] >> 6) & 0x01;
							idx += 4;
							if (pos + idx >= length)
								return;

							if (missingEndOfSlice == 1)
							{
								idx += 4;
								if (pos + idx >= length)
									return;
							}

							if (missingBeginningOfSlice == 1)
							{
								// Skips the byte's value times 4, so a value of 3 skips 12 bytes.
								idx += (dataBytes[dataPos + pos + idx] & 0xff) << 2;
								if (pos + idx >= length)
									return;
							}
						}

						if (currentPacket != null)
						{

							// Picture coding type 1 gives frame type 1, types 3 and 4 give 3, and
							// any other type, including 2, gives 2. Each packet overwrites this,
							// so the frame's last parsed packet decides.
							int frameType = 2;
							if (pictureCodingType == 1)
								frameType = 1;
							else if (pictureCodingType == 3 || pictureCodingType == 4)
								frameType = 3;

							currentPacket.setFrameType(frameType);

							boolean timecodeReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
							if (!timecodeReady)
							{
								// we're not interested in adding data until the timecode is ready
							}
							else
							{
								// With no extension idx is 4, so a 1000-byte packet with a 12-byte
								// RTP header adds 1000 - 16 = 984 bytes starting at offset 16.
								int payloadLength = length - (pos + idx);
								if(payloadLength > 0)
									currentPacket.addFragment(new PacketFragment(dataBytes, dataPos + pos + idx, length - (pos + idx)));
							}

							if (!timecodeReady)
								checkRTCPMissingWarning();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failed parse loses only this packet's data. currentPacket stays open for later
			// packets with the same timestamp.
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -64 - -52), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (pendingTimecode != -1 && rtcpHandler.isTimeSyncReady(track, pendingTimecode))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale());
			return adjTimecode;
		}
		return -1;
	}
}
