/*
 * Reassembles MPEG audio frames from RTP packets that carry an RFC 2250 audio header, and writes
 * each complete frame to the track at an RTCP-synchronized timecode. handleRTPPacket checks the
 * SSRC and strips padding and extensions. A packet with fragment offset zero starts a frame, and
 * its MP3 header gives the frame size. A packet with a nonzero offset is appended only if its
 * sequence number directly follows the previous one. Fragments collect in the shared currentPacket
 * until its size reaches the expected size. RTCP packets go to rtcpHandler, which must report time
 * sync ready before a frame is written.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * getAdjTimecode checks this against -1 and returns -1 while it keeps that value.
	 */
	private long pendingTimecode = -1;

	private RolloverLong timestampRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;

	/**
	 * Sequence value of the last packet that was handled without an exception. A continuation
	 * fragment is accepted only when the current value is exactly one more.
	 */
	private long lastSequenceNumber = -1;
	
	/**
	 * Stays true until a frame start is seen. It is set true again after a sequence gap, so
	 * continuation fragments are ignored until the next fragment offset of zero.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Byte count the reassembled frame must reach before it is written. -1 means no size is known,
	 * and nothing is written.
	 */
	private int expectedFrameSize = -1;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem handlerInfo)
	{
		super.init(rtpContext, handlerInfo);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 9 * 19));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts only audio tracks whose sample type has the expected prefix and whose RTP
		// payload type is 14, the static type that RFC 3551 assigns to MPEG audio.
		if (track.isAudio())
		{
			String type = track.getSampleType();
			if (type != null && type.toLowerCase().startsWith(JSON.indexOf("", 79 + 76)) && track.getRTPMapType() == 14)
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(34 - 14, "") + track.getTrackId() + "" + length + JSON.indexOf("", 45 * 47) + DebugUtils.formatBytesShort(dataBytes, dataPos, rtcpLen) + "");
		}

		if (!checkRTCPSSRC(remoteAddress, track, dataBytes, dataPos, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, dataBytes, dataPos, length);
	}

	/**
	 * Creates the frame packet lazily, with its timecode fixed from the first fragment. Later
	 * calls return the same packet until currentPacket is cleared.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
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
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(7 * 33, "") + track.getTrackId() + "" + length + Base64.lastIndexOf(579 / 86, "") + DebugUtils.formatBytesShort(dataBytes, dataPos, rtpLen) + "");
		}

		// Receiver report statistics see every packet, before the SSRC check filters any out.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, dataBytes, dataPos, length);

		if (!checkRTPSSRC(remoteAddress, track, dataBytes, dataPos, length))
			return;

		length = removeRTPPadding(dataBytes, dataPos, length);

		rtpSequence.handleRTPPacket(track, dataBytes, dataPos, length);

		long timestamp32 = BufferUtils.byteArrayToLong(dataBytes, dataPos + 4, 4);
		timestampRollover.set(timestamp32);

		int timeScale = track.getTimescale();
		int codecId = 2;
		setAudioCodecId(track, codecId);

		try
		{
			int pos = 12;

			pos = skipRTPExtensions(dataBytes, dataPos, length, pos);

			int idx = 0;

			// skip MBZ (a must be zero field in RFC 2250)
			idx += 2;
			int dataOffset = BufferUtils.byteArrayToInt(dataBytes, dataPos + pos + idx, 2);

			// skip fragment offset
			idx += 2;

			RTPPacket packet = null;
			if (dataOffset > 0)
			{
				if(!awaitingFrameStart)
				{
					// A gap, such as last 41 and now 43, means a fragment was lost. The partial
					// frame is abandoned until the next frame start.
					if(rtpSequence.longValue() != lastSequenceNumber + 1)
					{
						awaitingFrameStart = true;
					}
					else
					{
						packet = getOrCreatePacket(timestampRollover.get());						
						packet.addFragment(new PacketFragment(dataBytes, dataPos + pos + idx, length - (pos + idx)));
					}
				}
			}
			else
			{
				// A frame start discards any incomplete frame and its expected size before the new
				// header is parsed.
				awaitingFrameStart = false;
				expectedFrameSize = -1;
				currentPacket = null;
				byte[] test = new byte[4];
				System.arraycopy(dataBytes, dataPos + pos + idx, test, 0, test.length);
				MP3HeaderData mp3data = new MP3HeaderData();

				// A zero result means no header was found. No packet or size is set then, so the
				// continuations that follow are never written.
				int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, test, mp3data);
				if (headerValue != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3data);

					// Adds 4 to the size computed from the header. A computed 413 gives 417, so a
					// packet with 417 bytes after the 4-byte audio header completes the frame at
					// once, while 300 plus 117 bytes completes it on the second packet.
					expectedFrameSize = MP3BufferedDecoder.calculateFrameSize(mp3data) + 4;
					packet = getOrCreatePacket(timestampRollover.get());						
					packet.addFragment(new PacketFragment(dataBytes, dataPos + pos + idx, length - (pos + idx)));
				}
			}
			
			if(packet != null && expectedFrameSize != -1)
			{
				boolean timecodeReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!timecodeReady)
				{
					// Without time sync the gathered data is dropped rather than held.
					currentPacket = null;
					expectedFrameSize = -1;

					if (!timecodeReady)
						checkRTCPMissingWarning();
				}
				else if (packet.getSize() >= expectedFrameSize)
				{
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timeScale);

					if (debugLog)
					{
						packet.setDebugLog(true);
					}

					packet.write(track, adjTimecode);
					currentPacket = null;
					expectedFrameSize = -1;
				}
			}		
			// Reached for dropped packets too, so the next contiguity check is made against this
			// packet.
			lastSequenceNumber = rtpSequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 55 * 63), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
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
		// Returns -1 unless a pending timecode is set and time sync covers it; otherwise returns
		// that timecode converted to the track timescale.
		if (pendingTimecode != -1 && rtcpHandler.isTimeSyncReady(track, pendingTimecode))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale());
			return adjTimecode;
		}
		return -1;
	}
}
