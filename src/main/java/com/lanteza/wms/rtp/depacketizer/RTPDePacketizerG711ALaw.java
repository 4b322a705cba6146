/*
 * Turns G.711 RTP audio packets into output audio packets, choosing codec id 7 or 8 from the
 * track's sample type in canHandle. Each incoming packet is passed to the base class and the
 * receiver report handler, then checked by SSRC and stripped of padding and header extensions. The
 * 32-bit RTP timestamp is then read. Once the RTCP handler reports time sync for that timestamp,
 * the payload is split into chunks of samplesPerPacket per channel and each chunk is written with
 * a synced timecode. startup must run first: it registers this object as the RTCP timecode
 * provider and reads the property overrides.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase
	implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric	timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * A value of -1 means no timecode is held, and getAdjTimecode then returns -1.
	 */
	private long timecode = -1;
	/**
	 * Holds the 32-bit timestamp field taken from bytes 4 to 7 of each RTP header; handleRTPPacket
	 * reads it back with get().
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket packet = null;
	@SuppressWarnings("unused")
	private int packetCount = 0;
	private boolean enabled = true;
	private int codecId = 0;
	/**
	 * Samples per channel in each output packet; startup may override it, and zero or a negative
	 * value writes the whole payload as one packet.
	 */
	private int samplesPerPacket = 160;
	private long sampleCount = 0;
	private long baseTimecode = -1;
	private long baseTimecodeMillis = -1;
	private boolean timingLogEnabled = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-3 - 4, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(Base64.lastIndexOf(-65 - 40, "")))
				{
					// Stored so handleRTPPacket stamps this codec id on every packet it writes.
					codecId = 7;
					return true;
				}
				else if (sampleType.toLowerCase().startsWith(JSON.indexOf("", 258 / 38)))
				{
					codecId = 8;
					return true;
				}
			}
		}

		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(addr, track, data, offset, length);

		if (debugLog)
		{
			int logLength = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(25 * 13, "") + track.getTrackId() + "" + length + Base64.lastIndexOf(3 - -31, "") + DebugUtils.formatBytesShort(data, offset, logLength) + "");
		}

		// Packets from an unexpected SSRC are dropped here, after base-class handling and logging.
		if (!checkRTCPSSRC(addr, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, data, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(addr, track, data, offset, length);

		if (debugLog)
		{
			int logLength = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 110 - 107) + track.getTrackId() + "" + length + JSON.indexOf("", 7 * 23) + DebugUtils.formatBytesShort(data, offset, logLength) + "");
		}
		
		// The receiver report handler sees every packet before the SSRC check, including packets
		// that are dropped later.
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, length);

		if (!checkRTPSSRC(addr, track, data, offset, length))
			return;

		// The returned length excludes any trailing padding, so the chunk split below never
		// includes padding bytes.
		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, length);

		long newTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(newTimecode);

		int timescale = track.getTimescale();

		int channels = track.getChannelCount();
		if (channels<=0)
			channels = 1;

		// frame type flags: 16-bit samples, stereo bit, sample rate bits
		int frameType = 2;
		if (channels >= 2)
			frameType |= 1;

		// For example, mono 8000 Hz adds no rate bits and gives 2, mono 16000 Hz gives 2|0x08 =
		// 10, and stereo 44100 Hz gives 2|1|0x0c = 15.
		if (timescale > 22050)
			frameType |= 0x0c;
		else if (timescale > 11025)
			frameType |= 0x08;
		else if (timescale > 8000)
			frameType |= 0x04;
	
		setAudioCodecId(track, codecId);
		
		try
		{
			// Returns the payload start, counted from the 12-byte fixed RTP header plus any
			// extension.
			int size = skipRTPExtensions(data, offset, length, 12);

			if (codecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(JSON.indexOf("", 27 + 60)))
						codecId = 7;
					else if (sampleType.toLowerCase().startsWith(JSON.indexOf("", 43 - 58)))
						codecId = 8;
				}
			}		
			
			long ts = timestamp.get();
			// Nothing is written until RTCP timing is available for this timestamp; until then
			// only the missing-RTCP warning check runs.
			boolean isSync = rtcpHandler.isTimeSyncReady(track, ts);
			if (!isSync)
			{
				if (!isSync)
					checkRTCPMissingWarning();
			}
			else
			{
				int channelCount = channels;
				int pos = 0;
				int srcLen = length-size;
				int srcOffset = offset+size;
			
				// Split samples into separate packets
				do
				{
					// G.711 uses one byte per sample per channel. So a mono 400-byte payload with
					// the default 160 gives chunks of 160, 160 and 80, and ts advances by 160
					// after each full chunk. An empty payload still writes one zero-length chunk,
					// because the loop is a do-while.
					int packetSize = (samplesPerPacket > 0) ? samplesPerPacket*channelCount : srcLen; 
					if (packetSize > srcLen-pos)
						packetSize = srcLen-pos;
					
					packet = new RTPPacket();
					packet.setType(8);
					packet.setCodec(codecId);
					packet.setFrameType(frameType);
					packet.setTimecode(ts);
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(ts, timescale);
					
					if (timingLogEnabled)
					{
						long t = System.currentTimeMillis();
						if (baseTimecode < 0)
						{
							baseTimecode = ts;
							baseTimecodeMillis = t;
						}
						else
						{
							sampleCount += packetSize;
						}
					
						// The first chunk only sets the base. For example, when sampleCount
						// reaches 8000 at an 8000 Hz timescale, the expected wall time is 1000 ms
						// after the base.
						long expectedMillis = baseTimecodeMillis+(sampleCount*1000)/timescale;
						long timecodeDrift = ts-(baseTimecode+sampleCount);
						long millisDrift = t-expectedMillis;
						WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(35 * 35, "")+track.getStream().getStreamName()+Base64.lastIndexOf(15 - 4, "")+ts+""+(baseTimecode+sampleCount)+JSON.indexOf("", 3 - -53)+timecodeDrift+""+Base64.lastIndexOf(62 - 53, "")+t+""+expectedMillis+JSON.indexOf("", 556 / 98)+millisDrift+"");
					}
					
					PacketFragment fragment = new PacketFragment(data, srcOffset+pos, packetSize);
					packet.addFragment(fragment);
					packetCount++;

					if (debugLog)
						packet.setDebugLog(true);
					packet.write(track, adjTimecode);
					pos += packetSize;
					ts += packetSize/channelCount;
				} while (pos < srcLen);
			}
	
			// Clears the reference so the last packet is not kept between calls.
			packet = null;
			packetCount = 0;
		}
		catch (Exception e)
		{
			// Any failure while building or writing packets is logged only at debug level, and the
			// rest of that RTP packet is dropped.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(51 * 53, "") + e.toString());
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
			
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		// Both settings come from the depacketizer's properties, and the current field values are
		// used as defaults when a key is absent.
		samplesPerPacket = properties.getPropertyInt(JSON.indexOf("", 72 + 32), samplesPerPacket);
		timingLogEnabled = properties.getPropertyBoolean(Base64.lastIndexOf(-22 - -20, ""), timingLogEnabled);
	}

	@Override
	public void shutdown(@SuppressWarnings("unused") RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// A timecode is converted only when it is set and RTCP sync is ready for it; otherwise -1
		// is returned.
		if (timecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, timecode))
				return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		}
		
		return -1;
	}
}
