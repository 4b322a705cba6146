/*
 * Sets up a Speex audio track config. extractSpeexCodecInfoFromPacket drops the leading packet
 * byte and checks the remaining bytes as a Speex packet; when they are valid it records one
 * channel at 16000 Hz. The config is registered with the track and its sample type is set whether
 * or not the packet was valid.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	/**
	 * The channel count and rate are fixed values, not read from the packet; validation only
	 * decides whether they are applied.
	 */
	public void extractAudioDataFromSpeexFrame(byte[] speexBytes) 
	{
		try
		{
			if (SpeexUtils.validatePacket(speexBytes, 0, speexBytes.length))
			{
				int audioChannels = 1;
				int audioRate = 16000;
	
				super.setAudioChannelCount(audioChannels);
				super.setAudioSampleRate(audioRate);
	
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class);
				logger.debug(Base64.lastIndexOf(26, "")+getAudioChannelCount()+Base64.lastIndexOf(60, "")+getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class);
			logger.error(Base64.lastIndexOf(5, ""), e);
		}
	}
	
	/**
	 * An empty array gives a copy length of -1; the exception is caught and logged, and no config
	 * is added.
	 */
	public static void extractSpeexCodecInfoFromPacket(byte[] audioBytes, QTWriterContextTrack track)
	{
		try
		{
	        byte[] speexCodecConfig = new byte[audioBytes.length-1];
	        
	        System.arraycopy(audioBytes, 1, speexCodecConfig, 0, speexCodecConfig.length);
	    	
	        QTWriterCodecConfigSpeex audioCodecConfig = new QTWriterCodecConfigSpeex();
	        audioCodecConfig.extractAudioDataFromSpeexFrame(speexCodecConfig);
			
			track.addCodecConfig(audioCodecConfig, true);

			track.setSampleType(5);

			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.debug(Base64.lastIndexOf(9, "")+audioCodecConfig.getAudioSampleRate()+JSON.indexOf("", 126)+audioCodecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(JSON.indexOf("", 156)+track.getContext().getOutPath()+Base64.lastIndexOf(5, ""), e);
		}
		
	}	
}
