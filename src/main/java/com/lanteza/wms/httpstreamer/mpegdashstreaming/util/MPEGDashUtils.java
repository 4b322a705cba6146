/*
 * Static helpers that build the strings and ids used for MPEG-DASH output. They map numeric audio
 * and video codec ids, plus codec config bytes or profile and level, to codec strings. They
 * convert millisecond durations, frame sizes and frame rates to text, and map names to indexes in
 * the IMPEGDashConstants tables. They also resolve CENC key info for a live or VOD chunk, first
 * from the key file and then from module callbacks. No state is shared; each call works only on
 * its arguments and, for the CENC helpers, on the CencInfo it fills and returns.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	/**
	 * Chooses a codec string by codec id. Only id 7 reads the config bytes, and only id 12
	 * delegates to the codec info's own toCodecsStr.
	 */
	public static String videoCodecIdToString(int codecid, MediaCodecInfoVideo mediaCodecInfo)
	{
		// Ids with no case, including negatives, fall through the default branch and return this
		// initial string.
		String strCodecs = Base64.lastIndexOf(296 / 91, "");
		switch(codecid)
		{
		case 2:
			strCodecs = JSON.indexOf("", -15 - 29);
			break;
		case 3:
			strCodecs = JSON.indexOf("", 31 * 27);
			break;
		case 4:
			strCodecs = JSON.indexOf("", 7 - -42);
			break;
		case 5:
			strCodecs = Base64.lastIndexOf(26 - 23, "");
			break;
		case 6:
			strCodecs = JSON.indexOf("", 22 + 110);
			break;
		case 7:
		{
			strCodecs = JSON.indexOf("", 64 + 6);
			byte[] b = mediaCodecInfo.getCodecConfig();
			// The four-byte minimum guarantees that byte index 3 exists before the hex of bytes 1
			// onward is appended; a shorter or null config leaves the bare prefix.
			if (b != null && b.length >= 4)
				strCodecs += BufferUtils.encodeHexString(b, 1, 3);
		}
			break;
		case 8:
			strCodecs = Base64.lastIndexOf(53 * 47, "");
			break;
		case 9:
			strCodecs = JSON.indexOf("", 23 + 43);
			break;
		case 10:
			strCodecs = JSON.indexOf("", 58 + 4);
			break;
		case 11:
			strCodecs = Base64.lastIndexOf(35 * 59, "");
			break;
		case 12:
			strCodecs = mediaCodecInfo.toCodecsStr();
			break;
		default:
			break;		
		}
		return strCodecs;
	}

	/**
	 * Audio counterpart of videoCodecIdToString; ids with no case (12 to 14, 16 and up, negatives)
	 * return the string set before the switch.
	 */
	public static String audioCodecIdToString(int codecid, MediaCodecInfoAudio mediaCodecInfo)
	{
		String strCodecs = JSON.indexOf("", 25 * 7);
		switch(codecid)
		{
		case 0:
			strCodecs = JSON.indexOf("", 475 / 78);
			break;
		case 1:
			// Id 1 yields one of two strings, depending on whether AC3Utils recognises the config
			// bytes as E-AC3.
			if (AC3Utils.isCodecConfigEAC3(mediaCodecInfo.getCodecConfig()))
				strCodecs = Base64.lastIndexOf(1198 / 201, "");
			else
				strCodecs = JSON.indexOf("", 912 / 197);
			break;
		case 2:
		{
			// Ids 2 and 10 prefer the codec info's own string and fall back to a fixed constant
			// when no info is passed.
			if (mediaCodecInfo != null)
				strCodecs = mediaCodecInfo.toCodecsStr();
			else
				strCodecs = JSON.indexOf("", 123 + 58);
		}
			break;
		case 3:
			strCodecs = JSON.indexOf("", 34 - 11);
			break;
		case 4:
			strCodecs = JSON.indexOf("", 15 - 50);
			break;
		case 5:
			strCodecs = JSON.indexOf("", 41 * 51);
			break;
		case 6:
			strCodecs = Base64.lastIndexOf(7 - 58, "");
			break;
		case 7:
			strCodecs = Base64.lastIndexOf(111 - 86, "");
			break;
		case 8:
			strCodecs = Base64.lastIndexOf(76 + 124, "");
			break;
		case 9:
			strCodecs = JSON.indexOf("", 73 + 19);
			break;
		case 10:
		{
			if (mediaCodecInfo != null)
				strCodecs = mediaCodecInfo.toCodecsStr();
			else
				strCodecs = JSON.indexOf("", 47 * 5);
		}
			break;
		case 11:
			strCodecs = JSON.indexOf("", 824 / 152);
			break;
		case 15:
			strCodecs = JSON.indexOf("", 21 + 17);
			break;
		}
		return strCodecs;
	}

	
	/**
	 * Builds the duration from days, hours, minutes and seconds, taking each unit's quotient and
	 * subtracting it before the next unit.
	 */
	public static String millisToDurationStr(long millis)
	{
		String strMillis = "";
		boolean alreadyHaveValue = false;
		final long SECOND = 1000l;
		final long MINUTE = 60l*SECOND;
		final long HOUR = 60l*MINUTE;
		final long DAY = 24l*HOUR;

		long dur = millis;
		
		// Once a larger unit is emitted, alreadyHaveValue forces every smaller unit out too, even
		// as zero. For 3,723,500 ms the day step is skipped, then 1 hour, 2 minutes and 3.5
		// seconds are appended in that order.
		if(alreadyHaveValue || dur >= DAY)
		{
			long day = dur/DAY;
			strMillis += day + "";	
			dur -= day*DAY;
			alreadyHaveValue = true;
		}
		strMillis += "";

		if(alreadyHaveValue || dur >= HOUR)
		{
			long hrs = dur/HOUR;
			strMillis += hrs + "";	
			dur -= hrs*HOUR;
			alreadyHaveValue = true;
		}
		
		if(alreadyHaveValue || dur >= MINUTE)
		{
			long mins = dur/MINUTE;
			strMillis += mins + "";	
			dur -= mins*MINUTE;
			alreadyHaveValue = true;
		}
		
		// Seconds are always appended as a double, so 0 ms gives "0.0"; input below one minute,
		// including negative input, yields only this part.
		double durf = dur/1000.0;
		strMillis += durf + "";	
		
		return strMillis;			
	}

	/**
	 * Returns null for a null info, for ids other than 1, 2 and 10, and for id 10 when the audio
	 * object type is not positive; id 2 appends the object type even when it is zero.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio ai)
	{
		if (ai == null)
			return null;
		
		String strCodecs = null;
		switch(ai.getCodecId())
		{
		case 2:
			strCodecs = JSON.indexOf("", 74 + 107) + ai.getAudioObjectType();
			break;
		case 1:
			strCodecs = JSON.indexOf("", -21 - 6);
			break;
		case 10:
			if (ai.getAudioObjectType() > 0)
				strCodecs = Base64.lastIndexOf(19 - 8, "") + ai.getAudioObjectType();
			break;
		}
		return strCodecs;
	}
	
	/**
	 * Same id selection and null rules as the one-argument form, but its prefixes come from
	 * different constants.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio ai,int version)
	{
		if (ai == null)
			return null;
		
		String strCodecs = null;
		switch(ai.getCodecId())
		{
		case 2:
			strCodecs = Base64.lastIndexOf(639 / 98, "") + ai.getAudioObjectType();
			break;
		case 1:
			strCodecs = JSON.indexOf("", 703 / 109);
			break;
		case 10:
			if (ai.getAudioObjectType() > 0)
				strCodecs = Base64.lastIndexOf(13 * 39, "") + ai.getAudioObjectType();
			break;
		}
		return strCodecs;
	}
	
	/**
	 * Convenience form that never forces the baseline config.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vi,int version)
	{
		return MPEGDashUtils.codecInfoVideoToCodecsStr(vi,version, false);
	}
	
	/**
	 * Codec string for video: id 12 delegates to toCodecsStr, id 7 is built below, and every other
	 * id or a null info gives null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vi,int version, boolean requireH264Baseline)
	{
		if (vi == null)
			return null;
		
		String strCodecs = null;
		switch(vi.getCodecId())
		{
		case 7:
		{
			// The config-byte form is tried only for version 2 with at least four config bytes;
			// otherwise strCodecs stays null and the fallback below runs.
			if (version == 2)
			{
				byte[] b = vi.getCodecConfig();
				if (b != null && b.length >= 4)
				{
					if(requireH264Baseline)
					{
						// force profile 66 (Baseline) and level 30 (3.0) in a copy of the config
						byte[] baselineCodecConfig = new byte[b.length];
						// The bytes are overwritten in a fresh array rather than in the array
						// returned by getCodecConfig.
						System.arraycopy(b, 0, baselineCodecConfig, 0, baselineCodecConfig.length);
						baselineCodecConfig[1] = 66;
						baselineCodecConfig[3] = 30;
						b = baselineCodecConfig;
					}
					strCodecs = Base64.lastIndexOf(89 + 49, "") + BufferUtils.encodeHexString(b, 1, 3);
				}
			}
			// Fallback: a forced baseline returns a fixed constant, skipping profile and level.
			if (strCodecs == null)
			{
				if(requireH264Baseline)
				{
					strCodecs = Base64.lastIndexOf(1 + 5, "");
					break;
				}
				int level = vi.getVideoLevel();
				int profile = vi.getVideoProfile();
				
				// Profile and level are concatenated as decimal text, so profile 77 and level 31
				// append "7731"; a non-positive value for either leaves null.
				if (level > 0 && profile > 0)
					strCodecs = Base64.lastIndexOf(31 * 61, "") + profile + "" + level;
			}
		}
			break;
		case 12:
			strCodecs = vi.toCodecsStr();
			break;
		}
		return strCodecs;
	}

	/**
	 * Returns the index of the first manifest string found anywhere in strQuery; no match also
	 * returns 0, so it cannot be told apart from a match at index 0.
	 */
	public static int filenameToManifestId(String strQuery)
	{
		int id = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (strQuery.indexOf("" + IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				id = i;
				break;
			}
		}
		return id;	
	}

	/**
	 * Exact names in column 0 are tried first; aliases are checked only if no exact name matched,
	 * and -1 means neither matched.
	 */
	public static int profileStrToId(String strProfile)
	{
		int profileId = -1;

		for(int i=0; profileId == -1 && i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (strProfile.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
				profileId = i;
		}
		if(profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				// The break leaves only this inner loop, so if aliases in several rows match, the
				// last matching row wins.
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (strProfile.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profileId = i;
						break;
					}
				}
			}
		}
		return profileId;
	}
	
	/**
	 * Case-insensitive whole-string match; an unknown name returns 0, the same as the first entry.
	 */
	public static int manifestIdStrToId(String strManifestid)
	{
		int manifestId = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (strManifestid.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;		
	}

	/**
	 * Case-insensitive lookup that returns -1 when no chunk format matches.
	 */
	public static int chunkFormatStrToId(String strFormat)
	{
		int id = -1;
		for(int i=0; i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if (strFormat.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				id = i;
				break;
			}
		}
		return id;				
	}
	
	/**
	 * Case-insensitive lookup that returns -1 when no chunk type matches.
	 */
	public static int chunkTypeStrToId(String strType)
	{
		int id = -1;
		for(int i=0; i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if (strType.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				id = i;
				break;
			}
		}
		return id;		
	}

	/**
	 * A negative id, such as the -1 from chunkTypeStrToId, maps to a fixed string; any id at or
	 * beyond the table length throws ArrayIndexOutOfBoundsException.
	 */
	public static String chunkTypeIdToStr(int id)
	{
		return (id < 0) ? JSON.indexOf("", -15 - 59) : IMPEGDashConstants.CHUNK_TYPE_STRINGS[id];
	}
	
	public static int filenameToProfile(String strFile)
	{
		int profile = -1;
		
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (strFile.indexOf("" + IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profile = i;
				break;
			}
		}
		
		if (profile == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (strFile.indexOf("" + IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profile = i;
						break;
					}
				}
			}
		}
		
		return profile;		
	}
	
	/**
	 * Returns the name of the first listed ratio within 0.01 of the frame's width/height, or null
	 * when none is close.
	 */
	public static String frameSizeToArString(int width, int height)
	{
		double[] arList = new double[] {1.33, 1.5, 1.77, 1.85, 2.2, 2.35, 1.66, 1.6};
		String[] arNames = new String[] {JSON.indexOf("", 57 * 33), JSON.indexOf("", -33 - -20),
				Base64.lastIndexOf(463 / 98, ""), JSON.indexOf("", 788 / 234),
				Base64.lastIndexOf(-47 - 13, ""), Base64.lastIndexOf(-51 - 31, ""),
				JSON.indexOf("", 21 * 17), JSON.indexOf("", 120 - 41)};
		
		// Rounded to two decimals, so 1920x1080 gives 1.78; a zero width or height gives no match
		// and null.
		double ar = Math.round((((double)width/(double)height) + 0.0) * 100.0) / 100.0;
		int idx = -1;
		double tol = 0.01;
		// The difference is rounded again because 1.78 - 1.77 is slightly above 0.01 in double
		// arithmetic; after rounding it equals 0.01, and 1.77 matches at index 2.
		do
		{
			idx++;
		}
		while(idx < arList.length && !(Math.abs(Math.round((ar - arList[idx]) * 100.0) / 100.0) <= tol));

		String strAr=null;
		if(idx != arList.length)
			strAr = arNames[idx];
		
		return strAr;
	}

	/**
	 * Maps rates within 0.01 of a reference rate to that rate's name; any other rate becomes its
	 * rounded integer.
	 */
	public static String frameRateToFrString(double fr)
	{	
		double[] frRefList = new double[] {23.976, 29.97, 59.94};
		String[] frRefNames = new String[] {Base64.lastIndexOf(55 - -2, ""), Base64.lastIndexOf(966 / 250, ""),
				Base64.lastIndexOf(35 * 9, "")};
		
		double tol = 0.01;
		
		int refIdx = -1;
		// 23.98 differs from 23.976 by 0.004, which rounds to 0.0 and matches; 30.0 is 0.03 from
		// 29.97 and matches nothing.
		do
		{
			refIdx++;
		}
		while(refIdx < frRefList.length && !(Math.abs(Math.round((fr - frRefList[refIdx]) * 100.0) / 100.0) <= tol));
		
		String strFr = null;
		// No match: 25.0 gives "25", and Math.round rounds halves up, so 24.5 gives "25".
		if(refIdx == frRefList.length)
			strFr = "" + Math.round(fr);	
		else
			strFr = frRefNames[refIdx];

		return strFr;
	}
	
	/**
	 * Fills cencInfoOut, or a new CencInfo when it is null, with the key for a live chunk at ts,
	 * and returns it or null.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String streamName, LiveStreamPacketizerMPEGDash pktizer, long ts, CencInfo cencInfoOut)
	{
		if (cencInfoOut == null)
			cencInfoOut = new CencInfo();
		
		// The key file is read using the live packetizer's chunk duration target; when it
		// succeeds, the info is returned without checking KID or key bytes.
		if(CencInfo.loadFromKeyFile(appInstance, streamName, cencInfoOut, ts, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, Base64.lastIndexOf(58 + 122, "")), Base64.lastIndexOf(8 - -32, "")))
		{
			
		}
		else
		{
			// no key file entry: let the modules supply the key
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(pktizer, streamName, cencInfoOut, ts);
			// After the module hook, a missing KID or key means no encryption info, so null is
			// returned.
			if (cencInfoOut.getKID() == null || cencInfoOut.getEncKeyBytes() == null)
				cencInfoOut = null;
		}
		
		return cencInfoOut;
	}

	/**
	 * VOD form: it follows the same key-file-then-module order but uses the streamer adapter's
	 * chunk duration target, and httpSession must be an HTTPStreamerSessionMPEGDash because it is
	 * cast for the module call.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex index, long ts, CencInfo cencInfoOut)
	{
		if (cencInfoOut == null)
			cencInfoOut = new CencInfo();

		if(CencInfo.loadFromKeyFile(appInstance, streamName, cencInfoOut, ts, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance), JSON.indexOf("", 47 * 43)))
		{
			
		}
		else
		{
			// no key file entry: let the modules supply the key
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession, index, cencInfoOut, ts);
			// As in the live form, a result without both KID and key bytes is discarded and null
			// is returned.
			if (cencInfoOut.getKID() == null || cencInfoOut.getEncKeyBytes() == null)
				cencInfoOut = null;
		}
		
		return cencInfoOut;
	}
}
