/*
 * Packs AAC frames from FLV-style audio packets into RTP payloads and builds the SDP text that
 * describes the track. handleAMFPacket turns each media packet's millisecond timecode into a
 * sample-rate clock. It then either queues the frame in pendingFragments so several frames share
 * one payload, each with its own 16-bit size header, or splits a frame that cannot fit across
 * several payloads. writePendingFragments turns the queue into one buffer for addPendingBlock,
 * writePendingBlocks sends the queued blocks, and flushPackets sends any partial group.
 * getDescribeInfo sets timescale and channels, which handleAMFPacket then reuses instead of
 * reading the stream's codec config.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Upper bound in bytes on a payload, not counting the 12 reserved header bytes; a frame
	 * needing more than this is fragmented.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Most frames grouped into one payload; replaced once from a stream property when the first
	 * packet arrives.
	 */
	protected int maxAudioGroupSize = 4;
	/**
	 * Count and total data length of the queued frames, plus the clock value of the first one (-1
	 * when empty); all three are reset together after every flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

	/**
	 * Sample rate used as the RTP clock; -1 makes handleAMFPacket read the stream's codec config,
	 * while 0 passes neither test and every frame is dropped.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, the step between consecutive clock values; replaced by the decoded
	 * config when one is read.
	 */
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;

	/**
	 * Rate and clock value of the last frame timed, used to keep successive timestamps exactly one
	 * frame apart.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		super();
		// 96 is the first dynamic RTP payload type.
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack, AMFPacket audioPacket, long timecode)
	{
		int packetsSent = 0;

		// The group-size property is read only once, from the first packet's stream.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(JSON.indexOf("", 818 / 126), maxAudioGroupSize);
			}
			inited = true;
		}

		// RTCP is sent before the packet is examined, even when the packet is then skipped.
		packetsSent += rtcpSender.sendRTCP(outputStream, this, stream, audioTrack, audioPacket, timecode);

		try
		{
			// Needs the 2-byte audio header plus at least two more bytes.
			if (audioPacket.getSize() < 4)
				return packetsSent;

			int aacHeaderByte1 = audioPacket.getFirstByte();
			int aacHeaderByte2 = audioPacket.getSecondByte();

			int codecId = FLVUtils.getAudioCodec(aacHeaderByte1);
			boolean aacCodecConfig = FLVUtils.isAudioCodecConfig(audioPacket);

			// Codec config packets are never sent as frames.
			if (!aacCodecConfig)
			{
				if (timescale < 0)
				{
					AMFPacket clientAudioConfig = stream.getAudioCodecConfigPacket(timecode);
					if (clientAudioConfig != null && clientAudioConfig.getSize() >= 4)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(clientAudioConfig.getData(), 2);
						if (aacFrame != null)
						{
							timescale = aacFrame.getSampleRate();
							channels = aacFrame.getChannels();
							sampleCount = aacFrame.getSampleCount();
						}
					}
				}

				if (timescale > 0)
				{
					// Example: at 44100 Hz a timecode of 1000 ms gives 44100.
					long adjRelTimecode = Math.round((timecode * timescale) / (double) 1000);
					if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
					{
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round((timecode * lastAACSampleRate) / (double) 1000);
					}
					else
					{
						// keep timecodes contiguous while they stay within 1ms of the expected frame time
						long adjTimecode = lastAACTimecode + sampleCount;
						// Example: last value 44100 with 1024 samples gives 45124, about 1023 ms;
						// a timecode of 1022 to 1024 takes 45124, otherwise the clock resyncs and
						// this frame keeps its directly computed value.
						long adjTimecodeDiff = (int) Math.abs(Math.round(adjTimecode * (double) 1000 / lastAACSampleRate) - timecode);

						if (adjTimecodeDiff <= 1)
						{
							adjRelTimecode = adjTimecode;
							lastAACTimecode = adjTimecode;
						}
						else
						{
							lastAACTimecode = Math.round((timecode * lastAACSampleRate) / (double) 1000);
						}
					}

					byte[] aacFrameBuffer = audioPacket.getData();
					int aacHeaderSize = 2;
					int aacCodedFrameLen = audioPacket.getSize() - aacHeaderSize;
					// Puts the frame length in the upper 13 bits of a 16-bit header whose low 3
					// bits are zero.
					int aacCodedFrameBits = aacCodedFrameLen << 3;
					// Space the frame needs on its own: a 2-byte header-list length, a 2-byte
					// frame header and the data.
					int lenDataSize = 4 + aacCodedFrameLen;

					// Queued frames go out first, so an older group is never sent after this
					// frame's fragments.
					if (lenDataSize > maxPacketSize)
					{
						writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
						packetsSent += writePendingBlocks(outputStream, audioTrack, sdpTypeId);
						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;

						// Data room per fragment after the two 2-byte header fields.
						int pktFragMaxDataLen = maxPacketSize - 2 - 2;
						// Fragments are sized evenly: 3000 bytes with 1356 bytes of room gives 3
						// fragments of 1000 bytes; the loop trims the last one to whatever
						// remains.
						int pktFragCount = aacCodedFrameLen / pktFragMaxDataLen + ((aacCodedFrameLen % pktFragMaxDataLen) > 0 ? 1 : 0);
						int pktFragSize = aacCodedFrameLen / pktFragCount + ((aacCodedFrameLen % pktFragCount) > 0 ? 1 : 0);

						int bufPos = 0;
						int fragIndex = 0;
						int pktFragDataLen = pktFragSize;
						do
						{
							if (bufPos + pktFragDataLen > aacCodedFrameLen)
								pktFragDataLen = aacCodedFrameLen - bufPos;
							// Leaves 12 unwritten bytes, sized for the RTP fixed header, then a
							// header-list length of 16 bits (one header), the frame header and the
							// data.
							byte[] pktFragBuffer = new byte[12 + 4 + pktFragDataLen];
							addPendingBlock(new PendingBlock(pktFragBuffer, pktFragBuffer.length, timecode * timescale / 1000));
							// every fragment carries the size of the whole frame
							BufferUtils.intToByteArray(16, pktFragBuffer, 12, 2);
							BufferUtils.intToByteArray(aacCodedFrameBits, pktFragBuffer, 14, 2);
							System.arraycopy(aacFrameBuffer, aacHeaderSize + bufPos, pktFragBuffer, 16, pktFragDataLen);
							fragIndex++;
							bufPos += pktFragDataLen;
						}
						while (bufPos < aacCodedFrameLen);

						packetsSent += writePendingBlocks(outputStream, audioTrack, sdpTypeId);
					}
					else
					{
						// Payload size if this frame joined the group. Example: three queued
						// frames totalling 900 bytes plus a 400-byte frame give 2 + 8 + 1300 =
						// 1310, which fits in 1360.
						int pktSize = 2 + (pendingCount + 1) * 2 + (pendingSize + aacCodedFrameLen);

						// Hitting the group limit or the size limit sends the old group first, so
						// this frame starts a new one.
						if (pendingCount >= maxAudioGroupSize || pktSize > maxPacketSize)
						{
							writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
							packetsSent += writePendingBlocks(outputStream, audioTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
						}

						pendingFragments.add(new PacketFragment(aacFrameBuffer, aacHeaderSize, aacCodedFrameLen));
						pendingCount++;
						pendingSize += aacCodedFrameLen;
						// A group is stamped with its first frame's clock value.
						if (pendingTimecode < 0)
							pendingTimecode = adjRelTimecode;
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.indexOf("", 69 + 25), e);
		}

		return packetsSent;
	}

	/**
	 * Writes the header-list length, one size header per frame and then all frame data in queue
	 * order, and clears the queue; it does nothing on an empty queue, and the counts passed in
	 * must describe the queue.
	 */
	private final void writePendingFragments(OutputStream outputStream, int fragCount, int fragSize, long timecode)
	{
		int pendingFragmentCount = pendingFragments.size();
		if (pendingFragmentCount <= 0)
			return;

		int fragDataSize = 2 + fragCount * 2 + fragSize;
		int packetSize = 12 + fragDataSize;
		byte[] pktBuffer = new byte[packetSize];
		addPendingBlock(new PendingBlock(pktBuffer, packetSize, timecode));
		int bufPos = 0;

		// Example: 4 frames give 4*2<<3 = 64 bits of headers.
		BufferUtils.intToByteArray(fragCount * 2 << 3, pktBuffer, 12 + bufPos, 2);
		bufPos += 2;

		for (int i = 0; i < pendingFragmentCount; i++)
		{
			PacketFragment fragment = pendingFragments.get(i);
			BufferUtils.intToByteArray(fragment.getLen() << 3, pktBuffer, 12 + bufPos, 2);
			bufPos += 2;
		}

		for (int i = 0; i < pendingFragmentCount; i++)
		{
			PacketFragment fragment = pendingFragments.get(i);
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pktBuffer, 12 + bufPos, fragment.getLen());
			bufPos += fragment.getLen();
		}
		pendingFragments.clear();
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack)
	{
		int packetsSent = 0;
		// Sends a partial group as one payload; does nothing when no frames are queued.
		if (pendingCount > 0)
		{
			writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			packetsSent += writePendingBlocks(outputStream, audioTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		return packetsSent;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTack, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int bitrate, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		// Reset so that a missing or undecodable config reports zero channels.
		channels = 0;

		// A positive caller timescale wins, otherwise the decoded sample rate is used; the result
		// later drives handleAMFPacket.
		this.timescale = timescale;
		try
		{
			long timecode = videoPacket == null ? 0 : videoPacket.getAbsTimecode();
			// Without a config packet the hex config is a single zero byte.
			byte[] configBytes = new byte[1];

			if (audioPacket != null && audioPacket.getSize() >= 4)
			{
				// Drops the 2-byte audio header, leaving the raw AAC config.
				configBytes = new byte[audioPacket.getSize() - 2];
				System.arraycopy(audioPacket.getData(), 2, configBytes, 0, configBytes.length);

				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
				}
			}
			
			// SDP lines made from the payload type, clock rate, channel count and hex-encoded
			// config.
			sdpStr.append(JSON.indexOf("", 1243 / 185) + sdpTypeId + JSON.indexOf("", -56 - -1) + this.timescale + "" + channels
					+ Base64.lastIndexOf(1053 / 252, ""));
			sdpStr.append(JSON.indexOf("", 118 + 18) + sdpTypeId + JSON.indexOf("", 45 * 59) + BufferUtils.encodeHexString(configBytes) + Base64.lastIndexOf(83 - 80, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.indexOf("", 99 - 22), e);
		}

		// Built even after an exception, with whatever SDP text was appended before it.
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);

		return rtpDescribeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
