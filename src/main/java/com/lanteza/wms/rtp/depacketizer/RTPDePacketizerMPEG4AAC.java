/*
 * Turns RTP packets carrying MPEG-4 AAC audio into audio packets written to the track, one per
 * access unit (AU). handleRTPPacket drops packets whose SSRC does not match and strips padding. It
 * then reads the AU header field widths from the track info and walks the AU-header section with a
 * BitReader, giving each AU its own timecode and payload slice. Frames are held back until the
 * RTCP handler reports time sync for the track; the first frame written is preceded by the track's
 * codec config. startup registers this object as the timecode provider, and getAdjTimecode reports
 * the last timecode in synced form.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first frame that reaches the write path, even if the track had no codec
	 * config then, so the config is written at most once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	
	/**
	 * Until this is true, the AU header field widths are re-read from the track info on every
	 * packet; it becomes true once sizeLength plus ctsDeltaLength is positive.
	 */
	private boolean configReady = false;
	private int auHeaderBits = 0;
	/**
	 * Derived from auHeaderBits as 2 plus the bits rounded up to whole bytes, and added to every
	 * AU start offset; it stays 0 when no header bit count is configured.
	 */
	private int auHeaderBytes = 0;
	private int constantDuration = 0;
	private int defaultDuration = 0;
	
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int sizeLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	
	private int ctsDeltaFieldLength = 0;
	private int dtsDeltaFieldLength = 0;
	private int randomAccessIndicationLength = 0;
	private int auxiliaryDataSizeLength = 0;
	/**
	 * Set to -1 until the first packet gets through the SSRC check; getAdjTimecode treats -1 as no
	 * timecode yet.
	 */
	private long lastTimecode = -1;
	/**
	 * Set from the 32-bit RTP timestamp of each packet; later AUs in the same packet move it
	 * forward with setAbs.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	
	private boolean keepCodecConfig = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(6 - 13, ""));

		// The default passed in is the field's initial value, false.
		keepCodecConfig = properties.getPropertyBoolean(Base64.lastIndexOf(119 + 114, ""), keepCodecConfig);
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		return track.isAudio();
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte[] inBuffer, int offset, int len)
	{
		super.handleRTCPPacket(fromAddress, track, inBuffer, offset, len);
		
		if (debugLog)
		{
			int b = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 39 + 87) + track.getTrackId() + "" + len + JSON.indexOf("", 501 / 98) + DebugUtils.formatBytesShort(inBuffer, offset, b) + "");
		}
		
		// Base class handling runs first; only RTCP packets from the expected SSRC reach the RTCP
		// handler.
		if (!checkRTCPSSRC(fromAddress, track, inBuffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, track, inBuffer, offset, len);
	}
	
	/**
	 * Returns ifNotFound when the key is absent or its value is not an integer, so unset fields
	 * read as zero width.
	 */
	private final int getTrackInfoInt(RTPTrack track, String key, int ifNotFound)
	{
		int ret = ifNotFound;
		
		String info = track.getTrackInfo(key);
		if (info != null)
		{
			try
			{
				ret = Integer.parseInt(info);
			}
			catch (Exception e)
			{
				ret = ifNotFound;
			}
		}
		return ret;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte[] inBuffer, int offset, int len)
	{
		super.handleRTPPacket(fromAddress, track, inBuffer, offset, len);
		
		if (debugLog)
		{
			int b = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(89 + 24, "") + track.getTrackId() + "" + len + Base64.lastIndexOf(35 * 15, "") + DebugUtils.formatBytesShort(inBuffer, offset, b) + "");
		}
		
		// The receiver report handler sees every packet, including ones that the SSRC check below
		// drops.
		receiverReportHandler.handleRTPPacket(fromAddress, track, inBuffer, offset, len);
		if (!checkRTPSSRC(fromAddress, track, inBuffer, offset, len))
			return;
		
		// From here on, len no longer counts the RTP padding bytes, so the AU bounds checks cannot
		// reach into padding.
		len = removeRTPPadding(inBuffer, offset, len);
		
		sequence.handleRTPPacket(track, inBuffer, offset, len);
		
		// Bytes 4 to 7 of the RTP header hold the packet timestamp.
		long origTimecode = BufferUtils.byteArrayToLong(inBuffer, offset + 4, 4);
		timecode.set(origTimecode);
		
		setAudioCodecId(track, 10);
		
		try
		{
			// The top bit of the second header byte is the marker; here it is only logged.
			boolean markerFlag = ((inBuffer[offset + 1] >> 7) & 0x01) == 1;
			// 12 is the fixed RTP header length; the returned offset also skips any header
			// extension.
			int payloadOffset = skipRTPExtensions(inBuffer, offset, len, 12);
			
			if (!configReady)
			{
				auHeaderBits = getTrackInfoInt(track, JSON.indexOf("", 116 - 60), 0);
				constantDuration = getTrackInfoInt(track, JSON.indexOf("", 46 - 30), 0);
				defaultDuration = getTrackInfoInt(track, JSON.indexOf("", 59 * 9), 0);
				
				indexLength = getTrackInfoInt(track, JSON.indexOf("", -44 - -24), 0);
				indexDeltaLength = getTrackInfoInt(track, Base64.lastIndexOf(397 / 93, ""), 0);
				sizeLength = getTrackInfoInt(track, Base64.lastIndexOf(-52 - 10, ""), 0);
				ctsDeltaLength = getTrackInfoInt(track, Base64.lastIndexOf(14 + 48, ""), 0);
				dtsDeltaLength = getTrackInfoInt(track, Base64.lastIndexOf(537 / 102, ""), 0);
				
				ctsDeltaFieldLength = getTrackInfoInt(track, Base64.lastIndexOf(8 + 38, ""), 0);
				dtsDeltaFieldLength = getTrackInfoInt(track, JSON.indexOf("", 21 * 7), 0);
				randomAccessIndicationLength = getTrackInfoInt(track, JSON.indexOf("", 181 / 31), 0);
				auxiliaryDataSizeLength = getTrackInfoInt(track, Base64.lastIndexOf(51 * 13, ""), 0);

				// For example, 13 bits gives 2 + 1 + 1 = 4 bytes and 16 bits gives 2 + 2 + 0 = 4.
				if (auHeaderBits > 0)
					auHeaderBytes = 2 + (auHeaderBits / 8) + ((auHeaderBits % 8) > 0 ? 1 : 0);
				
				if ((sizeLength + ctsDeltaLength) > 0)
				{
					configReady = true;
				}
				
				if (configReady && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -63 - 51) + auHeaderBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(3 * 15, "") + constantDuration);
					WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 945 / 171) + defaultDuration);
					WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 25 * 55) + indexLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(53 + 97, "") + indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(14 - 18, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(53 - 25, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(61 * 47, "") + dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(43 * 11, "") + ctsDeltaFieldLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 10 + 6) + dtsDeltaFieldLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(17 - 61, "") + randomAccessIndicationLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(29 * 13, "") + auxiliaryDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 26 - 25) + auHeaderBits);
				}
			}
			
			if (configReady)
			{
				
				// The first two payload bytes form a big-endian count of the AU-header bits that
				// follow.
				int a = (int) inBuffer[offset + payloadOffset] & 0xff;
				a <<= 8;
				int b = (int) inBuffer[offset + payloadOffset + 1] & 0xff;
				int auHeaderLenBits = a | b;
				// Same rounding as above: 16 bits gives 4 bytes, two for the length field and two
				// for the headers.
				int auHeaderLenBytes = 2 + (auHeaderLenBits / 8) + ((auHeaderLenBits % 8) > 0 ? 1 : 0);

				BitReader auHeader = null;
				
				// If the headers would run past the packet, auHeader stays null, the loop is
				// skipped and no audio is emitted, but lastTimecode is still updated.
				if (auHeaderLenBytes <= len - payloadOffset)
				{
					byte[] auHeaderBytes = new byte[auHeaderLenBytes - 2];
					System.arraycopy(inBuffer, offset + payloadOffset + 2, auHeaderBytes, 0, auHeaderLenBytes - 2);
					auHeader = new BitReader(auHeaderBytes);
				}
				
				int clockRate = track.getTimescale();
				boolean first = true;
				int ctsDeltaVal = 0;
				int sizeVal = 0;
				int idx = 0;
				int audioOffset = 0;
				// The packet's own timestamp, kept so an AU with a CTS delta can be placed
				// relative to it.
				long firstTimecode = timecode.get();
				while (auHeader != null)
				{
					sizeVal = 0;
					// The AU size comes from its header field; with no size field,
					// constantDuration is used as the size. A size of 0 emits nothing for that AU.
					if (sizeLength > 0)
					{
						if (auHeader.remaining() < sizeLength)
							break;
						sizeVal = auHeader.getInt(sizeLength);
					}
					else if (constantDuration > 0)
					{
						sizeVal = constantDuration;
					}
					
					// The first AU reads an absolute delta; each later AU adds its DTS-delta field
					// to that running total.
					if (first && ctsDeltaLength > 0)
					{
						if (auHeader.remaining() < ctsDeltaLength)
							break;
						ctsDeltaVal = auHeader.getInt(ctsDeltaLength);
					}
					else if (!first && dtsDeltaLength > 0)
					{
						if (auHeader.remaining() < dtsDeltaLength)
							break;
						ctsDeltaVal += auHeader.getInt(dtsDeltaLength);
					}
					
					int ctsDeltaVal2 = 0;
					int ctsDeltaFlag = 0;
					// Each optional field is a flag bit followed, only when the flag is set, by a
					// signed value; a header that runs out of bits ends the loop.
					if (ctsDeltaFieldLength > 0)
					{
						if (auHeader.remaining() < 1)
							break;
						ctsDeltaFlag = auHeader.getBit();
						if (ctsDeltaFlag > 0)
						{
							if (auHeader.remaining() < ctsDeltaFieldLength)
								break;
							ctsDeltaVal2 = auHeader.getIntSigned(ctsDeltaFieldLength);
						}
					}
					
					int dtsDeltaVal2 = 0;
					int dtsDeltaFlag = 0;
					if (dtsDeltaFieldLength > 0)
					{
						if (auHeader.remaining() < 1)
							break;
						dtsDeltaFlag = auHeader.getBit();
						if (dtsDeltaFlag > 0)
						{
							if (auHeader.remaining() < dtsDeltaFieldLength)
								break;
							dtsDeltaVal2 = auHeader.getIntSigned(dtsDeltaFieldLength);
						}
					}
					
					int randomAccessIndicationVal = 0;
					if (randomAccessIndicationLength > 0)
					{
						if (auHeader.remaining() < 1)
							break;
						randomAccessIndicationVal = auHeader.getBit();
					}
					
					int auxiliaryDataSizeVal = 0;
					if (auxiliaryDataSizeLength > 0)
					{
						if (auHeader.remaining() < auxiliaryDataSizeLength)
							break;
						auxiliaryDataSizeVal = auHeader.getInt(auxiliaryDataSizeLength);
					}

					// The first AU keeps the RTP timestamp. Without a delta flag, each later AU
					// adds defaultDuration or the samples per frame: with 1024 samples and
					// timestamp 90000, the second AU gets 91024.
					if (!first)
					{
						long tc = timecode.get();
						if (ctsDeltaFlag == 0)
						{
							if (defaultDuration > 0)
								tc += defaultDuration;
							else
								tc += track.getSamplesPerFrame();
						}
						else
						{
							tc = tc + firstTimecode + ctsDeltaVal2;
						}
						timecode.setAbs(tc);
					}
					if (dtsDeltaFlag > 0)
					{
						long tc = timecode.get() + dtsDeltaVal2;
						timecode.setAbs(tc);
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 31 * 45) + markerFlag + JSON.indexOf("", 79 + 101) + timecode.get() + JSON.indexOf("", 209 / 33) + sizeVal + Base64.lastIndexOf(127 + 109, "") + ctsDeltaVal + JSON.indexOf("", -7 - -16) + ctsDeltaVal2 + Base64.lastIndexOf(1166 / 245, "") + dtsDeltaVal2 + JSON.indexOf("", 37 * 31) + randomAccessIndicationVal + Base64.lastIndexOf(31 - 9, "") + auxiliaryDataSizeVal);
					
					if (sizeVal > 0)
					{
						// An AU starts after the AU-header section, plus the configured
						// auHeaderBytes, plus the sizes of the AUs before it in this packet.
						int audioStart = offset + payloadOffset + auHeaderLenBytes + auHeaderBytes + audioOffset;
						int endAudioStart = offset + len;
						int audioLen = endAudioStart - audioStart;

						// An AU longer than the bytes left is not emitted, but its size still
						// advances audioOffset.
						if (audioLen >= sizeVal)
						{
							if (currentPacket == null)
							{
								currentPacket = new RTPPacket();
								currentPacket.setType(8);
								currentPacket.setCodec(10);
								currentPacket.setFrameType(15);
								currentPacket.setTimecode(timecode.get());
							}

							PacketFragment fragment = new PacketFragment(inBuffer, audioStart, sizeVal);
							currentPacket.addFragment(fragment);
							
							// If the first fragment starts with a 7-byte frame header whose
							// decoded size equals the packet size, that header is stripped. It
							// also supplies a 2-byte codec config when the track has none yet.
							IPacketFragment fragmentFirst = currentPacket.getFragments().get(0);
							if (fragmentFirst != null && fragmentFirst.getLen() >= 7)
							{
								AACFrame aacFrameHeader = AACUtils.decodeFrame(fragmentFirst.getBuffer(), fragmentFirst.getOffset());
								
								if (aacFrameHeader != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(42 - 13, "") + currentPacket.getSize() + Base64.lastIndexOf(41 * 39, "") + aacFrameHeader.toString());

									if (aacFrameHeader.getSize() == currentPacket.getSize())
									{
										if (track.getCodecConfig() == null)
										{
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrameHeader, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}

										fragmentFirst.setOffset(fragmentFirst.getOffset() + 7);
										fragmentFirst.setLen(fragmentFirst.getLen() - 7);
										currentPacket.setSize(currentPacket.getSize() - 7);
									}
								}
							}
							
							// check RTCP sync
							boolean timecodeReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
							// Until RTCP time sync is ready, frames are dropped rather than
							// queued, and a missing-RTCP warning check runs.
							if (!timecodeReady)
							{
								currentPacket = null;
								if (!timecodeReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// The current timecode is mapped through the RTCP sync state using
								// the track timescale.
								long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(timecode.get(), clockRate);

								// The codec config is written ahead of the first frame, at the
								// same adjusted timecode.
								if (codecConfigPending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(79 - 13, "") + DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacConfigFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacConfigFrame != null)
												WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 331 / 53) + aacConfigFrame.toString());
										}
										RTPUtils.writeCodecConfig(track, timecodeAdj, codecConfig);
									}
									codecConfigPending = false;
								}
								
								if (debugLog)
									currentPacket.setDebugLog(true);
								currentPacket.write(track, timecodeAdj);
								currentPacket = null;
							}
						}
					}
					
					// Runs even for skipped or empty AUs, so the offsets of later AUs stay aligned
					// with the header order.
					audioOffset += sizeVal;
					idx++;
					first = false;
					// The loop ends once the reader has used the number of bits given in the
					// length field.
					if (auHeader.count() >= auHeaderLenBits)
						break;
				}
			}
			
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			// Any exception while parsing loses the rest of this packet but leaves the
			// depacketizer state in place for the next one.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(63 - -18, ""), e);
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		// Registers this object so the RTCP event handler can query getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has set lastTimecode and RTCP sync is ready for it.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

		return -1;
	}
}
