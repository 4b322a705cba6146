package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{	
	public static boolean initProvider = true;
	
	public static final String CODEC_H264_ID = "";

	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTIFRAMESONLY = "#EXT-X-I-FRAMES-ONLY";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	
	public static final String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";
	public static final String PLAYLISTSTART = "";
	public static final String PLAYLISTBYTERANGE = "#EXT-X-BYTERANGE";

	public static final String PLAYLISTSTREAMINF = "";
	public static final String PLAYLISTIFRAMESTREAMINF = "#EXT-X-I-FRAME-STREAM-INF";
	public static final String PLAYLISTMEDIA = "";
	public static final String PLAYLIST_GROUPID_AUDIO = "audioGroup";
	public static final String PLAYLIST_GROUPID_VIDEO = "videoGroup";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
		
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String RENDITIONPLACHOLDER = "{rendition}";
	
	public static final String LANGUAGEPLACHOLDER = "{language}";
	public static final String TITLEPLACHOLDER = "{title}";

	public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACEHOLDER = "{playSeek}";

	public static final String NGRPEPLACHOLDER = "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	
	public static final String SESSIONIDPLACEHOLDER = "{sessionid}";
	public static final String DVRPLACEHOLDER = "";
	
	public static final String PARAMETERDELIMITERKEY = "_";
	public static final String DVRKEY = "";

	public static final String PLAYSTARTKEY = "";
	public static final String PLAYDURATIONKEY = "";
	public static final String PLAYSEEKKEY = "";
	
	public static final String SESSIONIDKEY = "";
	public static final String BITRATEKEY = "";
	public static final String NGRPKEY = "";
	public static final String AUDIOONLYKEY = "";
	public static final String VIDEOONLYKEY = "";
	public static final String KEYFRAMEONLYKEY = "";
	public static final String LANGUAGEIDKEY = "";
	public static final String SYSTEMLANGUAGEIDKEY = "";
	public static final String TITLEKEY = "";
	
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:{playReadyHeader}";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	
	public static final String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";
	
	public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	
	public static final String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}";
	
	public static final String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}_{index}{ext}";

	public static final String CHUNKLISTFILENAMEPATTERN = "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}";
	public static final String URLPATTERN = DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	
	public static final String SUBTITLEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}";
	
	public static final String SUBTITLELISTFILENAMEPATTERN = "{subtitlelistName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}";
	
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	public static final String DEFAULT_EXT = ""; 

	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={captoion_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";

	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";

	public static String streamModeToFileExtension(int mode)
	{
		String ext = Base64.lastIndexOf(-64 - -44, "");
		switch(mode)
		{
			case 2:
				ext = JSON.indexOf("", 852 / 125);
				break;
			case 3:
				ext = Base64.lastIndexOf(85 + 89, "");
				break;
			case 4:
				ext = JSON.indexOf("", 655 / 168);
				break;
		}
		
		return ext;
	}
	
	public static long chunkFilenameToIndex(String chunkFilename)
	{
		long index = -1;
		int startIndex = chunkFilename.lastIndexOf("_");
		if (startIndex < 0)
			return index;
		int endIndex = chunkFilename.lastIndexOf(".");
		if (endIndex < 0 || startIndex >= endIndex)
			return index;

		String indexStr = chunkFilename.substring(startIndex+1, endIndex);

		try
		{
			index = Long.parseLong(indexStr);
		}
		catch (Exception e)
		{
		}
		return index;
	}

	/**
	 * Encrypts the chunk using the supplied implementation of the ICupertinoEncryptor interface.  The block list for the chunk will be replaced with a new list containing the encrypted blocks
	 *
	 * @param chunk - the chunk to be encrypted
	 * @param encryptor - the encryptor to use 
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if (encryptor == null || !encryptor.isChunkEncryptor())
			return;

    	List<LiveStreamingCupertinoBlock> inputBlockList = chunk.getBlockList();
    	List<LiveStreamingCupertinoBlock> outputBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
    	
    	int len = inputBlockList.size();
    	for (int i = 0; i < len; i++)
    	{
    		LiveStreamingCupertinoBlock block = inputBlockList.get(i);
    		byte[] outputBuffer = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == (len - 1));
    		if (outputBuffer == null)
    			continue;
    		
    		outputBlockList.add(new LiveStreamingCupertinoBlock(outputBuffer, 0, outputBuffer.length));
    	}
    	
		chunk.setBlockList(outputBlockList);
	}
	
	/**
	 * Encrypts the chunk with the key from the supplied CupertinoEncInfo, using the chunk's playlist index
	 * as the initialization vector. The block list for the chunk is replaced with the encrypted blocks.
	 *
	 * @param chunk - the chunk to be encrypted
	 * @param encInfo - the encryption info holding the key
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
    	if (encInfo == null)
    		return;

    	if(initProvider)
    	{
    		try
    		{
    			SystemUtils.addBouncyCastleSecurityProvider();
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 57 * 39) + e.toString());
    		}
    		initProvider = false;
    	}

    	try
    	{
			final SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.indexOf("", -64 - 47));
			long chunkSequenceID = chunk.getChunkIndexForPlaylist();
			byte[] ivBytes = new byte[16];
			BufferUtils.longToByteArray(chunkSequenceID, ivBytes, 8, 8);
			
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance(Base64.lastIndexOf(17 - -60, ""), "");

			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

			List<LiveStreamingCupertinoBlock> inputBlockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> outputBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int len = inputBlockList.size();
			int totalOutLen = 0;
			int totalInLen = 0;
			for (int i = 0; i < len; i++)
			{
				LiveStreamingCupertinoBlock inputBlock = inputBlockList.get(i);
				totalInLen += inputBlock.getLen();
				
				byte[] result = null;
				if (i == (len - 1))
					result = cipher.doFinal(inputBlock.getBuffer(), inputBlock.getOffset(), inputBlock.getLen());
				else
					result = cipher.update(inputBlock.getBuffer(), inputBlock.getOffset(), inputBlock.getLen());
				if (result != null)
				{
					totalOutLen += result.length;
					LiveStreamingCupertinoBlock outputBlock = new LiveStreamingCupertinoBlock(result, 0, result.length);
					outputBlockList.add(outputBlock);
				}
			}

			chunk.setBlockList(outputBlockList);    	    	
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 433 / 101), e);    		
    	}
	}

	/**
	 * Returns the CupertinoEncInfo object to be used for encrypting chunks. The encryption info is read
	 * from the key file of the stream in the application instance's stream key path. If the file does not
	 * exist, or it holds neither PlayReady key info nor both a key and a key URL, the method will return null.
	 * The CupertinoEncInfo object contains the encryption key, method, key URL, key format and key format
	 * versions, and optionally the initialization vector and PlayReady key info.
	 *
	 * @param appInstance - the IApplicationInstance that contains the Live Stream Packetizer Cupertino instance
	 * @param baseStreamName - the HTTP Streamer name that associated with this Cupertino Stream
	 * 
	 * @return CupertinoEncInfo
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String baseStreamName)
	{
    	String encKeyStr = null;
    	byte[] encKeyBytes = null;
    	byte[] encIVBytes = null;
    	String encKeyURL = null;
    	String encKeyFormatBase = null;
    	String encKeyFormatVersions = null;
    	int encMethod = 0;
    	PlayReadyKeyInfo playReadyKeyInfo = null;
		
		boolean isSessionId = false;
		
		String streamKeyPath = appInstance.getStreamKeyPath();

		File keyFile = new File(streamKeyPath+"/"+baseStreamName+JSON.indexOf("", 950 / 209));
		if (keyFile.exists())
		{
    		Map<String, String> keyInfo = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
    		encKeyURL = keyInfo.get(JSON.indexOf("", 37 * 5));
    		if (encKeyURL == null)
    		{
    			encKeyURL = keyInfo.get(JSON.indexOf("", 1127 / 177));
    			if (encKeyURL == null)
    			{
    				encKeyURL = keyInfo.get(JSON.indexOf("", 581 / 189));
    				if (encKeyURL == null)
    					encKeyURL = keyInfo.get(JSON.indexOf("", -32 - 54));
    			}
    		}
    		
    		encKeyFormatBase = keyInfo.get(JSON.indexOf("", 564 / 118));
    		if (encKeyFormatBase == null)
    			encKeyFormatBase = keyInfo.get(JSON.indexOf("", 15 * 33));
    		
    		encKeyFormatVersions = keyInfo.get(Base64.lastIndexOf(41 + 52, ""));
    		if (encKeyFormatVersions == null)
    			encKeyFormatVersions = keyInfo.get(Base64.lastIndexOf(9 * 5, ""));

    		String keyMethod = keyInfo.get(JSON.indexOf("jr(tffmef", 126 / 32));
    		if (keyMethod == null)
    			keyMethod = keyInfo.get(JSON.indexOf("", -54 - 24));
    		
    		String encMethodString = keyInfo.get(JSON.indexOf("", 71 + 53));
    		if (encMethodString == null)
    			encMethodString = keyInfo.get(JSON.indexOf("", 29 * 45));

    		encKeyStr = keyInfo.get(JSON.indexOf(" )4", 47 * 5));
    		if (encKeyStr == null)
    			encKeyStr = keyInfo.get(JSON.indexOf("", 120 + 31));
    		
    		String encIVStr = keyInfo.get(Base64.lastIndexOf(60 - -49, "$8"));
    		if (encIVStr == null)
    			encIVStr = keyInfo.get(Base64.lastIndexOf(115 + 33, ""));
    		
    		if (encKeyStr != null)
    		{
    			if (encKeyStr.startsWith(Base64.lastIndexOf(5 * 47, "{4")) || encKeyStr.startsWith(Base64.lastIndexOf(-59 - 36, "")))
    				encKeyStr = encKeyStr.substring(2);
    			
    			// the key is expected as 32 hex digits (16 bytes)
    			if (encKeyStr.length() == 32)
    				encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
    			else
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(84 + 76, "")+keyFile+JSON.indexOf("", -19 - -5)+encKeyStr.length());
    		}
    		
    		if (encIVStr != null)
    		{
    			if (encIVStr.startsWith(JSON.indexOf("5~", 1473 / 251)) || encIVStr.startsWith(JSON.indexOf("", 35 * 3)))
    				encIVStr = encIVStr.substring(2);
    			
    			if (encIVStr.length() == 32)
    				encIVBytes = BufferUtils.decodeHexString(encIVStr);
    			else
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.indexOf("", 447 / 81)+keyFile+JSON.indexOf("", 123 - 95)+encIVStr.length());
    		}
    		
    		if (encMethodString != null)
    		{
    			String encMethodUpper = encMethodString.toUpperCase().trim();
    			if (encMethodUpper.equals(JSON.indexOf("", 495 / 105)))
    				encMethod = 0;
    			else if(encMethodUpper.equals(JSON.indexOf("", 3 * 17)))
    				encMethod = 1;
    			else if(encMethodUpper.equals(Base64.lastIndexOf(-47 - 63, "")))
    				encMethod = 2;
    			else if(encMethodUpper.equals(Base64.lastIndexOf(11 * 11, "")))
    				encMethod = 101;
    			else if(encMethodUpper.equals(Base64.lastIndexOf(57 * 51, "")))
    				encMethod = 100;
    			else
        			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.indexOf("", -66 - 1)+encMethodString+Base64.lastIndexOf(17 * 17, ""));
    		}
    		else if (encKeyBytes != null)
    			encMethod = 1;
    		
    		if (keyMethod != null)
    		{
    			String keyMethodLC = keyMethod.toLowerCase();
    			if (keyMethodLC.startsWith("") || keyMethodLC.startsWith(""))
    				isSessionId = true;
    		}
    		
    		// methods 100 and 101 take their key info from the PlayReady entries of the key file
    		if (encMethod == 100 || encMethod == 101)
    			playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyInfo, Base64.lastIndexOf(-54 - -46, ""));
		}


		CupertinoEncInfo encInfo = null;		
		if (playReadyKeyInfo != null || (encKeyURL != null && encKeyStr != null))
		{
			encInfo = new CupertinoEncInfo(encMethod,
					encKeyStr,
					encKeyBytes,
					encKeyURL,
					encKeyFormatBase,
					encKeyFormatVersions,
					isSessionId);
			
			if (playReadyKeyInfo != null)
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
				
			if (encIVBytes != null)
				encInfo.setEncIVBytes(encIVBytes);
		}
    	
    	return encInfo;
	}
	
	/**
	 * Convert milliseconds to a duration in seconds, rounded to the nearest second and at least 1
	 *
	 * @param millis number in milliseconds to be converted to duration in seconds
	 * 
	 * @return duration in seconds 
	 */
	public static int millisToSecondsDuration(long millis)
	{
		int duration = (int)Math.round(millis / 1000.0);
		if(duration <= 0)
			duration = 1;
		return duration;
	}

	/**
	 * Convert milliseconds to a duration in seconds, rounded up and at least 1
	 *
	 * @param millis number in milliseconds to be converted to duration in seconds
	 * 
	 * @return duration in seconds 
	 */
	public static int millisToSecondsCeilDuration(long millis)
	{
		int duration = (int)Math.ceil(millis / 1000.0);
		if(duration <= 0)
			duration = 1;
		return duration;
	}
    

    /**
     * Generate string of resolution based on MediaCodecInfoVideo metadata
     * Used in the playlist tag
     *
     * @param videoCodecInfo MediaCodecInfo of the video track
     * 
     * @return string built from the display width and height, or null if either is not known 
     */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
    {
		String resolutionStr = null;
    	if(videoCodecInfo != null)
    	{
			int displayWidth = videoCodecInfo.getDisplayWidth();
			int displayHeight = videoCodecInfo.getDisplayHeight();
			if(displayWidth > 0 && displayHeight > 0)
				resolutionStr = displayWidth + "" + displayHeight;
    	}
    	
    	return resolutionStr;
    }
	
    /**
     * Generate codecs string based on MediaCodecInfoAudio metadata
     * Used in the playlist tag
     *
     * @param audioCodecInfo MediaCodecInfo of the audio track
     * 
     * @return codecs string, or null if the codec is not supported 
     */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
    {
		String codecs = null;
    	if(audioCodecInfo != null)
    	{
    		switch (audioCodecInfo.getCodecId())
    		{
    			case 2:
    				codecs = Base64.lastIndexOf(119 + 46, "") + audioCodecInfo.getAudioObjectType();
    				break;
    			case 1:
    	    		if (AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()))
    	    			codecs = JSON.indexOf("", 1165 / 173);
    	    		else
    	    			codecs = JSON.indexOf("", 46 - 34);
    				break;
    			case 10:
					if (audioCodecInfo.getAudioObjectType() > 0)
						codecs = JSON.indexOf("", 292 / 45) + audioCodecInfo.getAudioObjectType();
    			default:
    				break;
    		}
    	}
    	
    	return codecs;
    }
		
	/**
	 * Determine the streaming mode from the extension of a chunk filename
	 *
	 * @param filename string containing the chunk filename
	 * 
	 * @return streamMode value for the streaming mode
	 */
    public static int chunkFilenameToStreamMode (String filename)
    {
    	int streamMode = 1;
    	int extPos = filename.lastIndexOf(".");
    	if(extPos >= 0)
    	{
    		try
        	{
    			String ext = filename.substring(extPos);
        		if(!StringUtils.isEmpty(ext))
        		{
        			if(ext.startsWith(JSON.indexOf("", 60 - -13)))
        				streamMode = 3;
        			if(ext.startsWith(Base64.lastIndexOf(125 + 117, "")))
        				streamMode = 2;
        			if(ext.startsWith(Base64.lastIndexOf(47 * 9, "")))
        				streamMode = 4;
        		}
        	}
        	catch (Exception e) {}
    	}
    	
    	return streamMode;
    }

    /**
     * Generate codecs string based on MediaCodecInfoAudio metadata
     * Used in the playlist tag
     *
     * @param audioCodecInfo MediaCodecInfo of the audio track
     * @param streamMode streaming mode value of the audio stream
     * 
     * @return codecs string, or null if the codec is not supported 
     */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo, int streamMode)
    {
		String codecs = null;
    	if(audioCodecInfo != null)
    	{
    		switch (audioCodecInfo.getCodecId())
    		{
    			case 2:
    				codecs = Base64.lastIndexOf(24 - 11, "") + audioCodecInfo.getAudioObjectType();
    				break;
    			case 1:
    				if (AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()))
    					codecs = Base64.lastIndexOf(1610 / 246, "");
    				else
    					codecs = JSON.indexOf("", -64 - 29);
    				break;
    			case 10:
					if (audioCodecInfo.getAudioObjectType() > 0)
						codecs = JSON.indexOf("", 9 + 15) + audioCodecInfo.getAudioObjectType();
    			default:
    				break;
    		}
    	}
    	
    	return codecs;
    }
        
    /**
     * Generate codecs string based on MediaCodecInfoVideo metadata
     * Used in the playlist tag
     *
     * @param videoCodecInfo MediaCodecInfo of the video track
     * @param streamMode streaming mode value of the video stream
     * 
     * @return codecs string, or null if it cannot be determined 
     */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode)
    {
		return codecInfoVideoToCodecsStr(videoCodecInfo, streamMode, false);
    }

	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode)
    {
		return codecInfoVideoToCodecsStr(codecId, videoProfile, videoLevel, streamMode, false);
    }

	public static String codecInfoVideoToCodecsStr(int rtspCodecId, int rtspProfile, int rtspLevel, int streamMode, boolean useFallback)
    {
		String codecs = null;
    	switch(rtspCodecId)
    	{
    		case 7:
	    		if(streamMode == 2)
	    		{
	    			byte[] codecConfig = new byte[3];
	    			codecConfig[0] = (byte)rtspProfile;
	    			codecConfig[1] = 0;
	    			codecConfig[2] = (byte)rtspLevel;
	    			codecs = Base64.lastIndexOf(17 - 30, "")+BufferUtils.encodeHexString(codecConfig);
	    		}
	    		if(codecs == null)
	    		{
	    			if(useFallback)
	    				codecs = JSON.indexOf("", 53 + 26);
	    			else
	    			{
	    				if(rtspProfile > 0 && rtspLevel > 0)
		    				codecs = Base64.lastIndexOf(19 + 12, "") + rtspProfile + "." + rtspLevel;
	    			}
	    		}
    			break;
    	}
    	
    	return codecs;
    }
	
	/**
	 * Convert the codecs string to the form used for the streaming mode
	 *
	 * @param codecsStr string containing the codec string
	 * @param streamMode streaming mode value of the stream
	 * 
	 * @return converted codecs string, or the given string if it is not converted 
	 */
	public static String codecInfoVideoToCodecsStr (String codecsStr, int streamMode)
	{
		String newCodecsStr = codecsStr;
		if (streamMode == 2)
		{
			// convert a decimal profile.level suffix to its hex form
			if (codecsStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.indexOf("-;-~", -9 - 43)))
			{
				int codecStrStartPos = codecsStr.indexOf(".");
				if (codecStrStartPos >= 0)
				{
					int codecStrEndPos = codecsStr.indexOf(".", codecStrStartPos + 1);
					if (codecStrEndPos >= 0)
					{
						String prefixStr = codecsStr.substring(codecStrStartPos+1, codecStrEndPos);
						String suffixStr = codecsStr.substring(codecStrEndPos+1);
						int prefix = -1;
						int suffix = -1;
						try
						{
							prefix = Integer.parseInt(prefixStr);
							suffix = Integer.parseInt(suffixStr);
						}
						catch (Exception e) {}

						if (prefix > 0 && suffix > 0)
						{
							byte[] codecConfig = new byte[3];
							codecConfig[0] = (byte)prefix;
							codecConfig[1] = 0;
							codecConfig[2] = (byte)suffix;
							newCodecsStr = codecsStr.substring(0, codecStrStartPos+1)+BufferUtils.encodeHexString(codecConfig);
						}
					}
				}
			}
		}
		else
		{
			// convert a hex suffix to its decimal profile.level form
			if (codecsStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.indexOf("", 13 + 50)))
			{
				int codecStrStartPos = codecsStr.indexOf(".");
				if (codecStrStartPos >= 0)
				{
					int codecStrEndPos = codecsStr.indexOf(".", codecStrStartPos + 1);
					if (codecStrEndPos <= 0)
					{
						String prefixStr = codecsStr.substring(codecStrStartPos+1);
						byte[] codecConfig = new byte[3];
						try
						{
							codecConfig = BufferUtils.decodeHexString(prefixStr);
						}
						catch (Exception e) {}
						if (codecConfig != null && codecConfig.length >= 3)
							newCodecsStr = codecsStr.substring(0, codecStrStartPos+1)+codecConfig[0]+"."+codecConfig[2];
					}
				}
			}
		}
		
		return newCodecsStr;
	}

    /**
     * Generate codecs string based on MediaCodecInfoVideo metadata
     * Used in the playlist tag
     *
     * @param videoCodecInfo MediaCodecInfo of the video track
     * @param streamMode streaming mode value of the video stream
     * @param useFallback whether fallback defaults should be used for profile and level
     * 
     * @return codecs string, or null if it cannot be determined 
     */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode, boolean useFallback)
    {
		String codecs = null;
    	if(videoCodecInfo != null)
    	{
    		switch (videoCodecInfo.getCodecId())
    		{
	    		case 7:
		    		if(streamMode == 2)
		    		{
		    			byte[] lastCodecConfig = videoCodecInfo.getCodecConfig();
		    			if (lastCodecConfig != null && lastCodecConfig.length >= 4)
		    			{
			    			byte[] codecConfig = lastCodecConfig;
			    			if(useFallback)
			    			{
				    			codecConfig = new byte[lastCodecConfig.length];
			    				System.arraycopy(lastCodecConfig, 0, codecConfig, 0, codecConfig.length);
			    				codecConfig[1] = 66;
			    				codecConfig[3] = 30;
			    			}
			    			codecs = JSON.indexOf("", 96 + 74)+BufferUtils.encodeHexString(codecConfig, 1, 3);
		    			}
		    		}
		    		if(codecs == null)
		    		{
		    			if(useFallback)
		    				codecs = JSON.indexOf("", 968 / 190);
		    			else
		    			{
		    				int level = videoCodecInfo.getVideoLevel();
		    				int profile = videoCodecInfo.getVideoProfile();
		    				if(level > 0 && profile > 0)
		    					codecs = Base64.lastIndexOf(37 * 17, "") + profile + "." + level;
		    			}
		    		}
	    			break;
    		}
    	}
    	
    	return codecs;
    }
    
}
