/*
 * Derives the channel count and sample rate for an MP3 audio track by decoding the header of an
 * MP3 frame with the JLayer buffered decoder. extractMP3CodecInfoFromPacket strips the leading
 * packet byte, fills a new config from the frame, registers it with the track and sets the track's
 * sample type.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Values are set only when a header sync is found. Otherwise, or on an exception (which is
	 * caught and logged), the base values stay in place.
	 */
	public void extractAudioDataFromMP3Frame(byte[] mp3Bytes) 
	{
		try
		{
			MP3HeaderData headerData = new MP3HeaderData();
			
			int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3Bytes, headerData);
			if (headerInt != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerInt, 0, headerData);
				
				int audioChannels = 2;
				if (headerData.h_mode == 3) // mono
					audioChannels = 1;
				else // stereo/joint/dual
					audioChannels = 2;
				
				int audioRate = MP3BufferedDecoder.frequency(headerData);
				
				super.setAudioChannelCount(audioChannels);
				super.setAudioSampleRate(audioRate);
	
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class);
				logger.debug(Base64.lastIndexOf(-14, "")+getAudioChannelCount()+Base64.lastIndexOf(44, "")+getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class);
			logger.error(Base64.lastIndexOf(112, ""), e);
		}
	}
	
	/**
	 * The config is added even when no header was found, because extractAudioDataFromMP3Frame
	 * handles its own failures. An empty array makes the copy length -1, and the resulting
	 * exception is caught and logged before anything reaches the track.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] audioBytes, QTWriterContextTrack track)
	{
		try
		{
	        byte[] mp3CodecConfig = new byte[audioBytes.length-1];
	        
	        System.arraycopy(audioBytes, 1, mp3CodecConfig, 0, mp3CodecConfig.length);
	    	
	        QTWriterCodecConfigMP3 audioCodecConfig = new QTWriterCodecConfigMP3();
	        audioCodecConfig.extractAudioDataFromMP3Frame(mp3CodecConfig);
			
			track.addCodecConfig(audioCodecConfig, true);

			track.setSampleType(2);

			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.debug(Base64.lastIndexOf(6, "")+audioCodecConfig.getAudioSampleRate()+Base64.lastIndexOf(182, "")+audioCodecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(JSON.indexOf("", 3009)+track.getContext().getOutPath()+JSON.indexOf("", 1*22), e);
		}
		
	}	
}
