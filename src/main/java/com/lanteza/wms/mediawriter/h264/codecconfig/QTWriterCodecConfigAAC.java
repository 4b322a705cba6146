/*
 * Builds and reads the esds payload of an AAC audio sample entry for the QuickTime/MP4 track
 * writer. setAACCodecConfig stores the raw AAC config bytes, decodes them, and pushes the channel
 * count and sample rate into the audio base class; the stream-extraction helper and parse both go
 * through it. getESDSData writes the stored config and the descriptor fields as an MPEG-4 ES
 * descriptor chain. parse and parseDecoderConfig read that same layout back and return 0 on any
 * mismatch.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Fixed esds bytes apart from the codec config: 4 version + 2 ES tag/length + 2 ES id + 1
	 * flags + 2 decoder tag/length + 13 decoder fields + 3 SL tag/length/value = 27.
	 */
	private static int BASE_SIZE = 27;
	
	private int version = 0;
	private String name = Base64.lastIndexOf(3021, "");
	
	// config
	private byte[] codecConfig = null;						//audio codec config
	private AACFrame codecConfigInfo = null;				
	
	// esds
	private short reserved = 0;
	private byte esFlags = 0;
	/**
	 * 0x40 and 0x15 are the only objectTypeIndication and streamType values parseDecoderConfig
	 * accepts, and getESDSData writes them back as stored.
	 */
	private byte objectTypeIndication = 0x40;
	private byte streamType = 0x15;
	private int bufferSize = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	private byte trailerByte = 0x02;

	public QTWriterCodecConfigAAC()
	{
		super();
	}

	public AACFrame getAACCodecConfigInfo()
	{
		return codecConfigInfo;
	}
	
	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * If the config is null or can't be decoded, the channel count and sample rate already held by
	 * the base stay as they were.
	 */
	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.codecConfig = aacCodecConfig;
		if (aacCodecConfig != null)
			this.codecConfigInfo = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			this.codecConfigInfo = null;
		
		if (codecConfigInfo != null)
		{
			super.setAudioChannelCount(codecConfigInfo.getChannels());
			super.setAudioSampleRate(codecConfigInfo.getSampleRate());
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class);
			logger.debug(Base64.lastIndexOf(5, "")+codecConfigInfo.toString());
		}
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playStartTime)
	{
		extractAACCodecInfoFromStream(stream, track, playStartTime, null);
	}

	/**
	 * Any failure, including a data array shorter than two bytes, is caught and logged, and then
	 * no config is added to the track.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playStartTime, AMFPacket audioConfigPacket)
	{
		try
		{
			if (audioConfigPacket == null)
				audioConfigPacket = stream.getAudioCodecConfigPacket(playStartTime);

			if (audioConfigPacket!=null)
			{
				// Packets under 4 bytes are ignored; the two leading payload bytes are dropped and
				// the rest is taken as the AAC config.
				if (audioConfigPacket.getSize() >= 4)
				{
					byte[] audioBytes = audioConfigPacket.getData();
			        
			        byte[] aacCodecConfig = new byte[audioBytes.length-2];
			        
			        System.arraycopy(audioBytes, 2, aacCodecConfig, 0, aacCodecConfig.length);
			    	
			        QTWriterCodecConfigAAC audioCodecConfig = new QTWriterCodecConfigAAC();
			        audioCodecConfig.setAACCodecConfig(aacCodecConfig);
					
					track.addCodecConfig(audioCodecConfig, true);

					track.setSampleType(1);

					WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					logger.debug(JSON.indexOf("", 125)+audioCodecConfig.getAudioSampleRate()+JSON.indexOf("", 4)+audioCodecConfig.getAudioChannelCount());
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(JSON.indexOf("", 315)+track.getContext().getOutPath()+Base64.lastIndexOf(51, ""), e);
		}
		
	}
	
	/**
	 * Example: a 2-byte AAC config gives codecConfigSize 4 and a 31-byte array; the ES length byte
	 * is 31-6 = 25 and the decoder config length is 13+4 = 17. Each length is written as a single
	 * byte.
	 */
	public byte[] getESDSData(int esId)
	{
		byte[] bytes = new byte[BASE_SIZE+codecConfigSize()];
		int offset = 0;
		
		BufferUtils.intToByteArray(version, bytes, offset, 4); offset+=4;
		
		bytes[offset++]=0x03;
		bytes[offset++]=(byte)(bytes.length-6);
		
		BufferUtils.intToByteArray(esId, bytes, offset, 2); offset+=2;
		
		bytes[offset++]=esFlags;
	
		//descriptor type
		bytes[offset++]=0x04;
		// 13 covers objectTypeIndication, streamType, the 3-byte buffer size and the two 4-byte
		// bitrates.
		bytes[offset++]=(byte) (13+codecConfigSize());
		bytes[offset++]=objectTypeIndication;
		bytes[offset++]=streamType;
		
		BufferUtils.intToByteArray(bufferSize, bytes, offset, 3); offset+=3;
		BufferUtils.intToByteArray(maxBitrate, bytes, offset, 4); offset+=4;
		BufferUtils.intToByteArray(avgBitrate, bytes, offset, 4); offset+=4;
		
		// With no config, the 0x05 descriptor is left out, and codecConfigSize already left no
		// room for it in the array.
		if (codecConfigSize() != 0)
		{
			bytes[offset++]=0x05;
			bytes[offset++]=(byte) (codecConfig.length);
			System.arraycopy(codecConfig, 0, bytes, offset, codecConfig.length);
			offset+=codecConfig.length;
		}
		
		//descriptor type
		bytes[offset++]=0x06;
		bytes[offset++]=0x01;
		bytes[offset++]=trailerByte;

		return bytes;
	}

	@Override
	public boolean equals(Object object)
	{
		boolean retVal = false;
		
		if (object instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC o = (QTWriterCodecConfigAAC)object;

			// Equality needs matching decoded info, identical raw bytes and equal base fields,
			// checked in that order.
			if (codecConfigInfo == null ? o.codecConfigInfo == null : codecConfigInfo.equals(o.codecConfigInfo))
			{
				if (Arrays.equals(codecConfig, o.codecConfig))
				{
					retVal = super.equals(object);
				}
			}
		}
		
		return retVal;
	}
	
	@Override
	public int parse(byte[] data)
	{
		// After the base fields, the esds box holds a 4-byte size (read but not kept), a
		// 4-character type, then a 4-byte version. A type mismatch or a descriptor error yields 0,
		// which callers see as failure.
		int retVal = super.parse(data);
		if (retVal>0)
		{
			int offset = retVal;
			
			BufferUtils.byteArrayToInt(data, offset); offset+=4;
			String name = BufferUtils.byteArrayToString(data, offset, 4); offset+=4;
			if (name.equals(JSON.indexOf("", 155)))
			{
				version = BufferUtils.byteArrayToInt(data, offset); offset+=4;
				offset = parseDecoderConfig(data, offset);
			}
			else
				offset = 0;
			
			retVal = offset;
		}
		return retVal;
	}
	
	/**
	 * Counts the 0x05 tag and length bytes plus the config itself, or 0 when there is no config.
	 */
	private final int codecConfigSize()
	{
		if (codecConfig != null)
			return codecConfig.length+2;
		else
			return 0;
	}
	
	/**
	 * Reads the chain that getESDSData writes, tag by tag, and returns the offset after the
	 * trailer, or 0 when any tag, type or value check fails. The descriptor length bytes are read
	 * but not checked against the content.
	 */
	private final int parseDecoderConfig(byte[] data, int offset)
	{
		//decoder config
		byte decoderConfigByte = data[offset++]; 
		byte decoderConfigLength = data[offset++];
		
		if (decoderConfigByte != 3)
			return 0;
		
		// These two bytes sit where getESDSData writes the ES id.
		reserved = (short)BufferUtils.byteArrayToShort(data, offset); offset+=2;
		esFlags = data[offset++];
		byte decType = data[offset++]; 
		byte decTypeLength = data[offset++];
		
		objectTypeIndication = data[offset++];
		streamType = data[offset++];
		
		if (decType != 4 || objectTypeIndication != 0x40 || streamType != 0x15)
			return 0;

		bufferSize = BufferUtils.byteArrayToInt(data, offset, 3); offset+=3;
		maxBitrate = BufferUtils.byteArrayToInt(data, offset); offset+=4;
		avgBitrate = BufferUtils.byteArrayToInt(data, offset); offset+=4;
		
		//codec config
		byte configByte = data[offset++];
		byte configLength = data[offset++];
		if (configByte != 5)
			return 0;
		// configLength is a signed byte, so a declared length of 128 or more reads as negative and
		// is rejected, as is a length that runs past the array.
		if (configLength < 0 || configLength > data.length-offset)
			return 0;
		
		byte[] ccBytes = new byte[configLength];
		System.arraycopy(data, offset, ccBytes, 0, configLength);
		// Going through setAACCodecConfig refreshes the decoded info, channel count and sample
		// rate from the parsed bytes.
		setAACCodecConfig(ccBytes);
		offset+=configLength;
		
		//descriptor
		byte descByte = data[offset++];
		byte descLength = data[offset++];
		trailerByte = data[offset++];
		// Only an SL descriptor with length 1 and value 2, as getESDSData writes it, is accepted.
		if (descByte != 6 || (descLength != 1 || trailerByte != 2))
			return 0;

		return offset;
	}
}
