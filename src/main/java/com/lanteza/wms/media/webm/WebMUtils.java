/*
 * Builds and parses WebM track metadata for a media stream. getWebMHeader writes a full header
 * into a WebMWriterOutputStream: a leading group, a segment group that is never popped, an info
 * group and a tracks group. Its audio and video values come from MediaCodecInfo objects, or from
 * AMFPacket payloads parsed first by the webmTrackTo*CodecConfig methods. Those parsers wrap the
 * bytes in a WebMRandomAccessReaderBuffer and let WebMReaderParser.parseTracks call back into a
 * local listener that fills the codec info. The *CodecConfigToWebMTrack methods go the other way
 * and write a single track entry; every method logs its exceptions instead of throwing them.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{

	/**
	 * Converts each non-null packet into codec info and delegates. A null packet leaves that side
	 * null, so the delegate has no parameters for it and leaves that track out.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioTrackPacket, int audioTrackNumber, AMFPacket videoTrackPacket, int videoTrackNumber)
	{
		MediaCodecInfoAudio audioCiA = null;
		MediaCodecInfoVideo videoCiV = null;
		if (audioTrackPacket != null)
			audioCiA = webmTrackToAudioCodecConfig(audioTrackPacket);
		if (videoTrackPacket != null)
			videoCiV = webmTrackToVideoCodecConfig(videoTrackPacket);
		return getWebMHeader(stream, audioCiA, audioTrackNumber, videoCiV, videoTrackNumber);
	}

	/**
	 * Returns the header bytes, or null if any write throws. A track is written only when the
	 * stream's published codec id equals 9 for audio or 8 for video and the needed values are
	 * positive. A stream that fails both checks still gets a header with an empty tracks group.
	 * Track numbers are written exactly as passed in.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCiA, int audioTrackNumber, MediaCodecInfoVideo videoCiV, int videoTrackNumber)
	{
		byte[] webmHeaderData = null;
		
		int publishAudioCodecId = stream.getPublishAudioCodecId();
		int publishVideoCodecId = stream.getPublishVideoCodecId();

		int videoWidth = 0;
		int videoHeight = 0;
		double videoCodecFrameRate = 0;
		
		int audioChannels = 0;
		int audioSampleRate = 0;
		// Fixed at 16 and never changed, so the audioBitdepth > 0 test always passes. Unlike
		// audioCodecConfigToWebMTrack, this header writes no bit depth element.
		int audioBitdepth = 16;
		byte[] audioCodecConfigData = null;
	
		if (audioCiA != null)
		{
			audioChannels = audioCiA.getAudioChannels();
			audioSampleRate = audioCiA.getAudioSampleFrequency();
			audioCodecConfigData = audioCiA.getCodecConfig();
		}

		if (videoCiV != null)
		{
			videoWidth = videoCiV.getDisplayWidth();
			videoHeight = videoCiV.getDisplayHeight();
			videoCodecFrameRate = videoCiV.getFrameRate();
		}

		try
		{
			// Starts with an 8 KB buffer. Each pushGroupStart is closed by popGroupStart on the
			// item it returned, and the pops here always close inner groups before outer ones,
			// such as group3_1_1 before group3_1 before group3.
			WebMWriterOutputStream webmOut = new WebMWriterOutputStream(8 * 1024);
			WebMWriterGroupItem group1 = WebMWriterUtils.pushGroupStart(webmOut, 440786851L);
			WebMWriterUtils.writeString(webmOut, 17026L, JSON.indexOf("", 41 * 11));
			WebMWriterUtils.writeUnsignedInt(webmOut, 17031L, 2);
			WebMWriterUtils.writeUnsignedInt(webmOut, 17029L, 2);
			WebMWriterUtils.popGroupStart(webmOut, group1);

			// Opened with writeGroupStart and a fixed size value, and never popped. The info and
			// tracks groups written after it therefore follow it, and this method has no closing
			// step for it.
			WebMWriterUtils.writeGroupStart(webmOut, 408125543L, 72057594037927935L);
			WebMWriterGroupItem group2 = WebMWriterUtils.pushGroupStart(webmOut, 357149030L);

			WebMWriterUtils.writeBytes(webmOut, 29604L, WebMWriterUtils.generateUUID(16));
			WebMWriterUtils.writeUnsignedInt(webmOut, 2807729L, 1000000);
			WebMWriterUtils.writeString(webmOut, 19840L, Base64.lastIndexOf(53 - 20, ""));
			WebMWriterUtils.writeString(webmOut, 22337L, Base64.lastIndexOf(41 * 61, ""));
			// Writes the current wall-clock time as milliseconds since the epoch, so two calls
			// give different headers.
			WebMWriterUtils.writeUnsignedLong(webmOut, 17505L, (long) new Date().getTime());
			WebMWriterUtils.writeDouble(webmOut, 17545L, (double) 1E11);
			WebMWriterUtils.popGroupStart(webmOut, group2);

			WebMWriterGroupItem group3 = WebMWriterUtils.pushGroupStart(webmOut, 374648427L);

			if (publishAudioCodecId == 9 && audioChannels > 0 && audioSampleRate > 0 && audioBitdepth > 0)
			{
				WebMWriterGroupItem group3_1 = WebMWriterUtils.pushGroupStart(webmOut, 174L);

				WebMWriterUtils.writeUnsignedInt(webmOut, 215L, audioTrackNumber);
				WebMWriterUtils.writeUnsignedInt(webmOut, 131L, 2);
				WebMWriterUtils.writeBytes(webmOut, 29637L, WebMWriterUtils.generateUUID());

				WebMWriterGroupItem group3_1_1 = WebMWriterUtils.pushGroupStart(webmOut, 225L);

				WebMWriterUtils.writeUnsignedInt(webmOut, 159L, audioChannels);
				// The sample rate is read as an int but written as a double.
				WebMWriterUtils.writeDouble(webmOut, 181L, audioSampleRate);
				WebMWriterUtils.popGroupStart(webmOut, group3_1_1);
				WebMWriterUtils.writeString(webmOut, 134L, JSON.indexOf("", 100 + 122));

				// The codec configuration element is optional. When the audio codec info carries
				// none, the track is written without it.
				if (audioCodecConfigData != null)
				{
					WebMWriterUtils.writeBytes(webmOut, 25506L, audioCodecConfigData);
				}

				WebMWriterUtils.writeString(webmOut, 21358L, Base64.lastIndexOf(60 + 22, ""));

				WebMWriterUtils.popGroupStart(webmOut, group3_1);
			}

			if (publishVideoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
			{
				WebMWriterGroupItem group3_2 = WebMWriterUtils.pushGroupStart(webmOut, 174L);

				WebMWriterUtils.writeUnsignedInt(webmOut, 215L, videoTrackNumber);
				WebMWriterUtils.writeUnsignedInt(webmOut, 131L, 1);
				WebMWriterUtils.writeBytes(webmOut, 29637L, WebMWriterUtils.generateUUID());
				
				// The duration comes from integer arithmetic on thousandths of a frame per second.
				// 30 fps gives 1000000000000 / 30000 = 33333333, and 29.97 gives 1000000000000 /
				// 29970 = 33366700. A positive rate below 0.001 makes the divisor 0, which throws,
				// so the method returns null.
				if (videoCodecFrameRate > 0) {
					WebMWriterUtils.writeUnsignedLong(webmOut, 2352003L, (long)(1000000000000L/(long)(videoCodecFrameRate*1000.0)));
				}
				

				WebMWriterGroupItem group3_2_1 = WebMWriterUtils.pushGroupStart(webmOut, 224L);
				WebMWriterUtils.writeUnsignedInt(webmOut, 176L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(webmOut, 186L, videoHeight);
				// The display width and height repeat the pixel values, because only display
				// dimensions are taken from the codec info.
				WebMWriterUtils.writeUnsignedInt(webmOut, 21680L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(webmOut, 21690L, videoHeight);
				WebMWriterUtils.popGroupStart(webmOut, group3_2_1);

				WebMWriterUtils.writeString(webmOut, 134L, JSON.indexOf("", 17 * 13));
				WebMWriterUtils.writeString(webmOut, 21358L, JSON.indexOf("", 782 / 146));

				WebMWriterUtils.popGroupStart(webmOut, group3_2);
			}

			WebMWriterUtils.popGroupStart(webmOut, group3);

			webmHeaderData = webmOut.getBuffer(true);

		}
		catch (Exception ex)
		{
			// Logs only the stream context, not the exception, and webmHeaderData stays null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.indexOf("", 43 * 27) + stream.getContextStr() + "");
		}

		return webmHeaderData;
	}
	
	/**
	 * Skips the first 5 payload bytes and parses the rest. A payload of 5 bytes or fewer returns
	 * null instead of a config.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket audioCodecConfigSendPacket)
	{
		MediaCodecInfoVideo videoCodecConfig = null;
		int dataOffset = 5;
		byte[] buffer = audioCodecConfigSendPacket.getData();

		if (buffer.length > dataOffset)
			videoCodecConfig = webmTrackToVideoCodecConfig(buffer, dataOffset, buffer.length-dataOffset);
		
		return videoCodecConfig;
	}

	/**
	 * Like the video variant but skips only the first 2 payload bytes, so a payload of 2 bytes or
	 * fewer returns null.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioCodecConfigSendPacket)
	{
		MediaCodecInfoAudio audioCodecConfig = null;
		int dataOffset = 2;
		byte[] buffer = audioCodecConfigSendPacket.getData();

		if (buffer.length > dataOffset)
			audioCodecConfig = webmTrackToAudioCodecConfig(buffer, dataOffset, buffer.length-dataOffset);
		
		return audioCodecConfig;
	}
	
	/**
	 * Always returns a non-null config with codec id 8, holding whatever the parser reported
	 * before it finished or threw. A parse error is logged and the partial result is still
	 * returned.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int offset, int len)
	{
		MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
		
		videoCodecConfig.setCodecId(8);

		try
		{
			WebMRandomAccessReaderBuffer webmInBuff = new WebMRandomAccessReaderBuffer(data, offset, offset+len);
			WebMReaderContext readerContext = new WebMReaderContext();

            // A local listener that writes parsed track values straight into the config passed to
            // its constructor; only these two callbacks are overridden.
            class VideoTrackContext extends WebMReaderParserNotifyBase
            {
    			MediaCodecInfoVideo videoInfo = null;
    			
    			public VideoTrackContext(MediaCodecInfoVideo videoInfo)
    			{
					this.videoInfo = videoInfo;
				}

           	   /**
           	    * Pixel size sets both the coded and the display dimensions. Because onTrack fills
           	    * the rate only while it is unset, a positive rate from here ends up in the config
           	    * whatever order the callbacks come in.
           	    */
           	   public void onTrackVideo(long trackNumber,
        		   					long trackUid,
        		   					long pixelWidth,
        		   					long pixelHeight,
        		   					long[] defaultDurationNanoSecondsArray,
        		   					double videoFrameRate,
        		   					boolean mBlurayStereoModeIsSet) {
        		   videoInfo.setVideoWidth((int)pixelWidth);
        		   videoInfo.setVideoHeight((int)pixelHeight);
        		   videoInfo.setDisplayWidth((int)pixelWidth);
        		   videoInfo.setDisplayHeight((int)pixelHeight);
        		   if (videoFrameRate > 0)
        			   videoInfo.setFrameRate(videoFrameRate);
        	   }

        	   public void onTrack(long trackNumber,
           		   						long trackUid,
           		   						byte[] codecConfig,
           		   						long defaultDurationNanoSeconds,
           		   						String codecId,
           		   						String trackName,
           		   						byte[] codecPrivate){
        		   // Falls back to the default duration only when no rate is set yet. For 33333333
        		   // ns, integer division gives 1000000000000 / 33333333 = 30000, and 30000 /
        		   // 1000.0 = 30.0, so the result has at most three decimals.
        		   if (videoInfo.getFrameRate() <= 0.0 && defaultDurationNanoSeconds > 0) {
        			   double frameRate = (1000000000000L / defaultDurationNanoSeconds / 1000.0);
        			   videoInfo.setFrameRate(frameRate);   
        		   }
        	   }
            }
            readerContext.setParserListener(new VideoTrackContext(videoCodecConfig));
            WebMReaderParser.parseTracks(webmInBuff, readerContext, len);
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(44 - 18, "") + ex.toString());
		}

		return videoCodecConfig;
	}
	
	/**
	 * Always returns a config with codec id 9. Channels, sample rate and codec data stay at the
	 * config's defaults unless the parser reports them, and an exception keeps whatever was set so
	 * far.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int len)
	{
		MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
		
		audioCodecConfig.setCodecId(9);

		try
		{
			WebMRandomAccessReaderBuffer webmInBuff = new WebMRandomAccessReaderBuffer(data, offset, offset+len);
			WebMReaderContext readerContext = new WebMReaderContext();

            class AudioTrackContext extends WebMReaderParserNotifyBase
            {
    			MediaCodecInfoAudio audioInfo = null;
    			
    			public AudioTrackContext(MediaCodecInfoAudio audioInfo)
    			{
					this.audioInfo = audioInfo;
				}
    			
           	   public void onTrack(long trackNumber,
           		   						long trackUid,
           		   						byte[] codecConfig,
           		   						long defaultDurationNanoSeconds,
           		   						String codecId,
           		   						String trackName,
           		   						byte[] codecPrivate){
        		   // The codec private data becomes the codec config that getWebMHeader and
        		   // audioCodecConfigToWebMTrack later write back out.
        		   if (codecPrivate != null)
        			   audioInfo.setCodecConfig(codecPrivate);
        	   }
        		   
        	   public void onTrackAudio(double outputSampleRate,
        			   							double inputSampleRate,
        			   							long channels,
        			   							long bitDepth){ 
        		   // Only positive values are copied, and the sample rate is truncated to an int,
        		   // so 44100.5 becomes 44100. The input rate and the bit depth are not used.
        		   if (outputSampleRate > 0)
        			   audioInfo.setAudioSampleFrequency((int)outputSampleRate);
        		   if (channels > 0)
        			   audioInfo.setAudioChannels((int)channels);
        	   }
            }
            readerContext.setParserListener(new AudioTrackContext(audioCodecConfig));
            WebMReaderParser.parseTracks(webmInBuff, readerContext, len);
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(19 - -39, "") + ex.toString());
		}

		return audioCodecConfig;
	}
	
	/**
	 * Writes one video track entry and returns its bytes. Unlike getWebMHeader, it checks no codec
	 * id or dimensions, so zero sizes are written as they are. It also adds the frame rate as a
	 * double inside the video group when the rate is positive.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int videoTrackNumber, int offset)
	{
		int videoWidth = videoCodecConfig.getDisplayWidth();
		int videoHeight = videoCodecConfig.getDisplayHeight();
		double videoFrameRate = videoCodecConfig.getFrameRate();

		WebMWriterOutputStream webmOut = new WebMWriterOutputStream(200);
		// A positive offset moves the write position before the first element, and zero or a
		// negative value leaves it at the start.
		if (offset > 0) {
			webmOut.setPosition(offset);
		}
		try
		{
			WebMWriterGroupItem group3_2 = WebMWriterUtils.pushGroupStart(webmOut, 174L);

			WebMWriterUtils.writeUnsignedInt(webmOut, 215L, videoTrackNumber);
			WebMWriterUtils.writeUnsignedInt(webmOut, 131L, 1);
			WebMWriterUtils.writeBytes(webmOut, 29637L, WebMWriterUtils.generateUUID());
			
			if (videoFrameRate > 0) {
				// Uses the same duration formula as getWebMHeader, cast to int before writing. For
				// example, 25 fps gives 1000000000000 / 25000 = 40000000.
				WebMWriterUtils.writeUnsignedLong(webmOut, 2352003L, (int)(1000000000000L/(long)(videoFrameRate*1000.0)));
			}

			WebMWriterGroupItem group3_2_1 = WebMWriterUtils.pushGroupStart(webmOut, 224L);
			WebMWriterUtils.writeUnsignedInt(webmOut, 176L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(webmOut, 186L, videoHeight);
			WebMWriterUtils.writeUnsignedInt(webmOut, 21680L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(webmOut, 21690L, videoHeight);
			if (videoFrameRate > 0) {
				WebMWriterUtils.writeDouble(webmOut, 2327523L, videoFrameRate);
			}
			WebMWriterUtils.popGroupStart(webmOut, group3_2_1);

			WebMWriterUtils.writeString(webmOut, 134L, Base64.lastIndexOf(55 - -2, ""));
			WebMWriterUtils.writeString(webmOut, 21358L, JSON.indexOf("", 488 / 119));

			WebMWriterUtils.popGroupStart(webmOut, group3_2);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(45 + 13, "") + ex.toString());
		}
		// The buffer is returned even when a write threw, so the caller can receive a partly
		// written entry instead of null.
		return webmOut.getBuffer(true);
	}
	
/**
 * Writes one audio track entry. The stream starts at 200 bytes plus the codec config length, so a
 * 38-byte config gives 238.
 */
public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int audioTrackNumber, int offset)
{
	
		int audioChannels = audioCodecConfig.getAudioChannels();
		int audioSampleRate = audioCodecConfig.getAudioSampleFrequency();
		int audioBitdepth = 16;
		byte[] audioCodecConfigData = audioCodecConfig.getCodecConfig();

		int bufferSize = 200;
		
		if (audioCodecConfigData != null)
			bufferSize += audioCodecConfigData.length;

		WebMWriterOutputStream webmOut = new WebMWriterOutputStream(bufferSize);
		if (offset > 0)
			webmOut.setPosition(offset);
		try
		{
			WebMWriterGroupItem group3_1 = WebMWriterUtils.pushGroupStart(webmOut, 174L);

			WebMWriterUtils.writeUnsignedInt(webmOut, 215L, audioTrackNumber);
			WebMWriterUtils.writeUnsignedInt(webmOut, 131L, 2);
			WebMWriterUtils.writeBytes(webmOut, 29637L, WebMWriterUtils.generateUUID());

			WebMWriterGroupItem group3_1_1 = WebMWriterUtils.pushGroupStart(webmOut, 225L);

			WebMWriterUtils.writeUnsignedInt(webmOut, 159L, audioChannels);
			WebMWriterUtils.writeDouble(webmOut, 181L, audioSampleRate);
			// The bit depth written is always 16, whatever the source audio reported.
			WebMWriterUtils.writeUnsignedInt(webmOut, 25188L, audioBitdepth);
			WebMWriterUtils.popGroupStart(webmOut, group3_1_1);

			WebMWriterUtils.writeString(webmOut, 134L, Base64.lastIndexOf(89 + 10, ""));

			if (audioCodecConfigData != null)
			{
				WebMWriterUtils.writeBytes(webmOut, 25506L, audioCodecConfigData);
			}

			WebMWriterUtils.writeString(webmOut, 21358L, Base64.lastIndexOf(29 * 27, ""));

			WebMWriterUtils.popGroupStart(webmOut, group3_1);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(-19 - -17, "") + ex.toString());
		}
		return webmOut.getBuffer(true);
	}


}
