/*
 * Packs each AAC frame from an FLV-style audio packet into its own RTP payload with a length
 * prefix, and builds the matching SDP. handleAMFPacket converts the millisecond timecode into a
 * sample-rate clock that stays contiguous between frames. It writes the length prefix and frame
 * data after 12 reserved bytes and sends the payload at once, so flushPackets has nothing to do.
 * getDescribeInfo sets timescale and channels, merging values from the stream's incoming RTP audio
 * track when its codec matches. When the track gives no stream mux config, it builds a default
 * 6-byte one from the decoded AAC config.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * -1 makes handleAMFPacket read the stream's codec config; 0 passes neither test, so frames
	 * are dropped.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame; getDescribeInfo doubles it when the track's rate is above the config
	 * rate.
	 */
	protected int sampleCount = 1024;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		// 96 is the first dynamic RTP payload type.
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack, AMFPacket audioPacket, long timecode)
	{
		int packetsSent = 0;

		packetsSent += rtcpSender.sendRTCP(outputStream, this, stream, audioTrack, audioPacket, timecode);

		try
		{
			if (audioPacket.getSize() < 4)
				return packetsSent;

			int aacHeaderByte1 = audioPacket.getFirstByte();
			int aacHeaderByte2 = audioPacket.getSecondByte();

			int codecId = FLVUtils.getAudioCodec(aacHeaderByte1);
			// Codec id 10 passes only when the second byte is 1; packets with any other codec id
			// always pass.
			if (codecId != 10 || aacHeaderByte2 == 0x01)
			{
				if (timescale < 0)
				{
					// Sample rate, channels and frame size are read from the stream's codec config
					// only while the rate is unknown.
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
					// Example: 48000 Hz and a timecode of 500 ms give 24000.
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
						// Example: last value 24000 at 48000 Hz with 1024 samples gives 25024,
						// about 521 ms; a timecode of 520 to 522 takes 25024, otherwise the clock
						// resyncs.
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

					// frame length as a run of 0xFF bytes followed by the remainder
					byte[] frameLenByteArray = new byte[6];
					int frameLenByteIndex = 0;
					int frameLenRemaining = aacCodedFrameLen;
					// Example: 600 bytes give 0xFF, 0xFF, 90; exactly 255 gives 0xFF then 0, and
					// 510 gives 0xFF, 0xFF, 0, so a final 0xFF is always followed by another byte.
					while (frameLenRemaining > 0xFF)
					{
						frameLenByteArray[frameLenByteIndex] = (byte) 0xFF;
						frameLenByteIndex++;
						frameLenRemaining -= 0xFF;
					}
					if (frameLenRemaining == 0xFF)
					{
						frameLenByteArray[frameLenByteIndex] = (byte) 0xFF;
						frameLenByteIndex++;
						frameLenByteArray[frameLenByteIndex] = 0;
						frameLenByteIndex++;
					}
					else
					{
						frameLenByteArray[frameLenByteIndex] = (byte) frameLenRemaining;
						frameLenByteIndex++;
					}

					// Leaves 12 unwritten bytes, sized for the RTP fixed header, followed by the
					// prefix and the frame data.
					int packetSize = 12 + frameLenByteIndex + aacCodedFrameLen;
					byte[] pktBuffer = new byte[packetSize];
					addPendingBlock(new PendingBlock(pktBuffer, packetSize, adjRelTimecode));
					int bufPos = 0;

					System.arraycopy(frameLenByteArray, 0, pktBuffer, 12 + bufPos, frameLenByteIndex);
					bufPos += frameLenByteIndex;

					System.arraycopy(aacFrameBuffer, aacHeaderSize, pktBuffer, 12 + bufPos, aacCodedFrameLen);
					// Each frame is sent as soon as it is built.
					packetsSent += writePendingBlocks(outputStream, audioTrack, sdpTypeId);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.indexOf("", 55 * 45), e);
		}

		return packetsSent;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack)
	{
		// Nothing is queued across calls, so there is nothing to flush.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTack, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int bitrate, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		channels = 0;

		this.timescale = timescale;
		try
		{
			long timecode = videoPacket == null ? 0 : videoPacket.getAbsTimecode();

			// Defaults for the parameter list; a value of -1 leaves that parameter out of the SDP.
			int streamType = 0;
			String configStr = null;
			int indexDeltaLength = -1;
			int sizeLength = 15;
			int indexLength = 2;
			int mixChannelCount = -1;
			int mixFreqIndex = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack clientAudioTrack = rtpStream.getAudioTrack();
					if (clientAudioTrack != null)
					{
						String clientAudioCodec = clientAudioTrack.getTrackInfo(Base64.lastIndexOf(78 + 66, ""));
						// Track values are used only when its codec name matches. A parameter
						// missing from the track becomes -1, and one that fails to parse keeps its
						// default.
						if (clientAudioCodec != null && clientAudioCodec.equalsIgnoreCase(JSON.indexOf("", 11 - -63)))
						{
							String streamTypeFromClientStr = clientAudioTrack.getTrackInfo(Base64.lastIndexOf(49 * 43, ""));
							if (streamTypeFromClientStr != null)
							{
								try
								{
									streamType = Integer.parseInt(streamTypeFromClientStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								streamType = -1;

							String configFromClientStr = clientAudioTrack.getTrackInfo(Base64.lastIndexOf(35 * 9, ""));
							if (configFromClientStr != null)
								configStr = configFromClientStr;

							String indexDeltaLengthFromClientStr = clientAudioTrack.getTrackInfo(JSON.indexOf("", 59 * 25));
							if (indexDeltaLengthFromClientStr != null)
							{
								try
								{
									indexDeltaLength = Integer.parseInt(indexDeltaLengthFromClientStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexDeltaLength = -1;

							String sizeLengthFromClientStr = clientAudioTrack.getTrackInfo(Base64.lastIndexOf(1571 / 240, ""));
							if (sizeLengthFromClientStr != null)
							{
								try
								{
									sizeLength = Integer.parseInt(sizeLengthFromClientStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								sizeLength = -1;

							String indexLengthFromClientStr = clientAudioTrack.getTrackInfo(Base64.lastIndexOf(114 + 55, ""));
							if (indexLengthFromClientStr != null)
							{
								try
								{
									indexLength = Integer.parseInt(indexLengthFromClientStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexLength = -1;

							// use encoded audio info
							mixFreqIndex = clientAudioTrack.getTimescale();
							mixChannelCount = clientAudioTrack.getChannelCount();

						}
					}
				}
			}
						
			// Fallback values used when no config packet decodes.
			int profileFromConfig=2;
			int encodeFreqIndexFromConfig=4;
			int encodeChannelIndexFromConfig=2;
			int extentionFillFromConfig=0;
			int bufferFullness = 0xFF;
			byte[] configBytes = new byte[1];
			
			if (audioPacket != null && audioPacket.getSize() >= 4)
			{
				configBytes = new byte[audioPacket.getSize() - 2];
				System.arraycopy(audioPacket.getData(), 2, configBytes, 0, configBytes.length);

				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();

					channels = aacFrame.getChannels();
					
					profileFromConfig=aacFrame.getProfileObjectType();
					encodeFreqIndexFromConfig=aacFrame.getRateIndex();
					encodeChannelIndexFromConfig=aacFrame.getChannelIndex();
				}
			}

			if (configStr == null)
			{
				// build a default stream mux config from the decoded AAC config
				byte[] audioMuxElementStreamMuxConfigBuffer = new byte[6];
				// Writes 48 bits in all (1+1+6+4+3, then 5+4+4, 3, 1+1+1, 8+6), exactly filling 6
				// bytes; the 5-, 4- and 4-bit fields hold the profile, frequency index and channel
				// index.
				BitWriter bw = new BitWriter(audioMuxElementStreamMuxConfigBuffer);

				bw.putInt(1, 0);
				bw.putInt(1, 1);
				bw.putInt(6, 0);
				bw.putInt(4, 0);
				bw.putInt(3, 0);

				bw.putInt(5, profileFromConfig);
				bw.putInt(4, encodeFreqIndexFromConfig);
				bw.putInt(4, encodeChannelIndexFromConfig);
				
				bw.putInt(3, extentionFillFromConfig);

				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);

				bw.putInt(8, bufferFullness);
				bw.putInt(6, 0);

				configStr = BufferUtils.encodeHexString(audioMuxElementStreamMuxConfigBuffer);
			}
			
			// A positive track timescale replaces the clock rate and channels; if it is above the
			// config rate, sampleCount doubles, so 1024 becomes 2048 for a 48000 track over a
			// 24000 config.
			if (mixFreqIndex > 0)
			{
				// mix with encoded info
				if (mixFreqIndex > this.timescale)
					sampleCount = sampleCount << 1;
				this.timescale = mixFreqIndex;
				channels = mixChannelCount;
			}

			// SDP line with the payload type, clock rate and channel count.
			sdpStr.append(JSON.indexOf("", 3 * 3) + sdpTypeId + JSON.indexOf("", 789 / 171) + this.timescale + "" + channels + JSON.indexOf("", 55 + 89));
			
			String fmtpStr = "";
			
			// Only parameters not set to -1 are appended, plus the config hex in upper case when
			// present; the first character of the joined list is then removed.
			if (sizeLength >= 0)
				fmtpStr += Base64.lastIndexOf(42 - 25, "") + sizeLength;
			if (indexLength >= 0)
				fmtpStr += Base64.lastIndexOf(63 - 10, "") + indexLength;
			if (streamType >= 0)
				fmtpStr += JSON.indexOf("", 9 + 80) + streamType;
			if (configStr != null)
				fmtpStr += Base64.lastIndexOf(-16 - -53, "") + configStr.toUpperCase();
			if (indexDeltaLength >= 0)
				fmtpStr += JSON.indexOf("", 1455 / 209) + indexDeltaLength;
			
			if (fmtpStr.length()>0)
				fmtpStr=fmtpStr.substring(1);
			
			// Second SDP line: payload type, a space and the parameter list.
			sdpStr.append(JSON.indexOf("", 99 - 72) + sdpTypeId + " " + fmtpStr + JSON.indexOf("", -25 - -54));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.indexOf("", 739 / 130), e);
		}

		// Built even after an exception, with whatever SDP text was appended before it.
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);

		return rtpDescribeInfo;
	}
}
