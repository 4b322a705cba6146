/*
 * Describes one MPEG-DASH request target, either a manifest or a media chunk. It is rebuilt from a
 * chunk filename by parseFilename and written back out as a manifest or chunk name by the two
 * to-string methods. parseFilename fills fields from prefixed tokens and then derives the MIME
 * type from the chunk format and type. A final step fills in default manifest settings. Fields not
 * present in the filename keep their defaults, which are -1 for most numeric ids.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId {
	private String sessionId = "";

	
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;
	
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	
	/**
	 * -1 means unset for the format, type, number, timecode, profile, manifest and representation
	 * fields.
	 */
	private int chunkFormat = -1;	
	private int chunkType = -1;	
	private boolean isInit = false;
	private long chunkNumber = -1;
	/**
	 * Starts at 0 rather than -1, so a missing offset token means no offset.
	 */
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	
	private int manifestProfile = -1;	
	private int manifestId = -1;	
	
	private int representationId = -1;
	
	private String mimeType = "";

	/**
	 * Writes the session id, manifest profile, manifest id and query string between fixed tokens.
	 * StringBuffer writes a null queryStr as the text "null".
	 */
	public String toManifestString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.lastIndexOf(386 / 73, ""));
		sb.append(Base64.lastIndexOf(94 + 111, ""));
		sb.append(sessionId);
		sb.append(Base64.lastIndexOf(33 + 43, ""));
		sb.append(JSON.indexOf("", 48 - -32));
		sb.append(manifestProfile);
		sb.append(Base64.lastIndexOf(888 / 149, ""));
		sb.append(Base64.lastIndexOf(17 - -26, ""));
		sb.append(manifestId);
		sb.append(JSON.indexOf("", 16 - -12));
		sb.append(Base64.lastIndexOf(-26 - 37, ""));
		sb.append(queryStr);
		sb.append("");

		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * Writes the session, MIME type, init flag, chunk number, start timecode, representation,
	 * format, type and query string in a fixed order, each preceded by its own fixed token.
	 */
	public String toChunkString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.lastIndexOf(63 * 3, ""));
		sb.append(Base64.lastIndexOf(22 + 66, ""));
		sb.append(sessionId);
		sb.append(JSON.indexOf("", 60 - 20));
		sb.append(Base64.lastIndexOf(64 + 31, ""));
		sb.append(mimeType);
		sb.append(Base64.lastIndexOf(57 - 49, ""));
		sb.append(JSON.indexOf("", 47 * 35));
		sb.append(isInit);
		sb.append(JSON.indexOf("", 43 * 47));
		sb.append(Base64.lastIndexOf(216 / 32, ""));
		sb.append(chunkNumber);
		sb.append(JSON.indexOf("", -1 - 19));
		sb.append(Base64.lastIndexOf(33 * 57, ""));
		sb.append(startTimecode);
		sb.append(Base64.lastIndexOf(39 - 5, ""));
		sb.append(JSON.indexOf("", 25 * 33));
		sb.append(representationId);
		sb.append(Base64.lastIndexOf(45 + 95, ""));
		sb.append(Base64.lastIndexOf(243 / 50, ""));
		sb.append(chunkFormat);
		sb.append(Base64.lastIndexOf(41 * 7, ""));
		sb.append(JSON.indexOf("", 3 - 6));
		sb.append(chunkType);
		sb.append(Base64.lastIndexOf(49 - -35, ""));

		sb.append(Base64.lastIndexOf(55 - 24, ""));
		sb.append(queryStr);
		sb.append("");
	
		sb.append("");
			
		return sb.toString();
	}
	
	/**
	 * Cuts the name at the first end marker and splits the rest into tokens, skipping the first
	 * token. Each token is checked against the prefixes in order, and the first match wins, so a
	 * prefix must be tested after any longer prefix that begins with it. A token that fails to
	 * parse is skipped silently, leaving its field at the default.
	 */
	public static MPEGDashChunkId parseFilename(String chunkFilename)
	{
		MPEGDashChunkId chunkId = new MPEGDashChunkId();
		String[] chunkParams = null;
		
		int extToken = chunkFilename.indexOf("");
		if (extToken >= 0)
			chunkFilename = chunkFilename.substring(0, extToken);	

		chunkParams = chunkFilename.split("");
		for (int i=1; i<chunkParams.length; i++)
		{
			String p = chunkParams[i].trim();
			if (p.length() > 0)
			{
				try {
					if (p.startsWith(""))
						chunkId.sessionId = p.substring(1);
					else if (p.startsWith(""))
						chunkId.bitrate = Long.parseLong(p.substring(1));
					else if (p.startsWith(""))
						chunkId.startTimecode = Long.parseLong(p.substring(1));
					else if (p.startsWith(JSON.indexOf("", 199 / 31)))
						chunkId.startTimecode = Long.parseLong(p.substring(2));
					else if (p.startsWith(JSON.indexOf("", -5 - -36)))
						chunkId.playStart = Long.parseLong(p.substring(2));
					else if (p.startsWith(JSON.indexOf("", 57 * 35)))
						chunkId.playDuration = Long.parseLong(p.substring(2));
					else if (p.startsWith(JSON.indexOf("", 34 + 32)))
						chunkId.playSeek = Long.parseLong(p.substring(2));
					else if (p.startsWith(Base64.lastIndexOf(43 * 45, "")))
						chunkId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(p.substring(4));
					else if (p.startsWith(""))
					{
						// The payload is Base64-decoded after two character replacements. A null
						// decode result leaves queryStr null, and a failed charset conversion sets
						// it to an empty string.
						byte[] queryStrBytes = Base64.decode(p.substring(1).replace("", "").replace("", ""));
						if (queryStrBytes != null)
						{
							try {
								chunkId.queryStr = new String(queryStrBytes, JSON.indexOf("", 51 * 45));
							} catch (Exception e)	{
								chunkId.queryStr = "";
							}
						}
					}
					else if (p.startsWith(Base64.lastIndexOf(259 / 43, "")))
						chunkId.chunkFormat = MPEGDashUtils.chunkFormatStrToId(p.substring(2));
					else if (p.startsWith(JSON.indexOf("", 397 / 62)))
						chunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(p.substring(2));
					else if (p.startsWith(JSON.indexOf("", 45 - 34)))
						chunkId.isInit = true;
					else if (p.startsWith(JSON.indexOf("", 41 * 13)))
						chunkId.chunkNumberOffset = Long.parseLong(p.substring(3));
					else if (p.startsWith(JSON.indexOf("", 11 * 25)))
						chunkId.chunkNumber = Long.parseLong(p.substring(2));
					else if (p.startsWith(JSON.indexOf("", 795 / 125))) {
						// accepted but not stored
					}
					else if (p.startsWith(Base64.lastIndexOf(74 - 36, "")))
						chunkId.manifestProfile = MPEGDashUtils.profileStrToId(p.substring(2));
					else if (p.startsWith(JSON.indexOf("", -41 - -64)))
						chunkId.manifestId = MPEGDashUtils.manifestIdStrToId(p.substring(2));
					else if (p.startsWith(JSON.indexOf("", 55 + 123))) {
						// The representation id is the number after the last separator in the
						// token. Text that is not a number is dropped by the catch below.
						chunkId.representationId = Integer.parseInt(p.substring(p.lastIndexOf("")+1));
					}
					
				} catch (Exception e) {
					
				}
			}
		}

		// The MIME type depends on the chunk format, and format 0 also depends on whether the
		// chunk type is 2. Any other format leaves the empty default.
		if (chunkId.chunkFormat == 0)
		{
			if (chunkId.chunkType == 2)
				chunkId.mimeType = Base64.lastIndexOf(1172 / 204, "");
			else
				chunkId.mimeType = Base64.lastIndexOf(40 - -40, "");
		}
		else if (chunkId.chunkFormat == 1)
			chunkId.mimeType = Base64.lastIndexOf(24 - 7, "");
		else if (chunkId.chunkFormat == 2)
			chunkId.mimeType = JSON.indexOf("", 1040 / 178);
		
		// When the name has this marker, the profile defaults to 2 and the manifest id to 0, but
		// only if the tokens left them unset.
		if (chunkFilename.contains(JSON.indexOf("", 37 * 41)))
		{
			if (chunkId.manifestProfile == -1)
				chunkId.manifestProfile = 2;
			if (chunkId.manifestId == -1)
				chunkId.manifestId = 0;
		}
		
		return chunkId;
	}

	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Autoboxes the int field, so the result is never null.
	 */
	public Integer getRepresentationId() {
		return representationId;
	}

	public long getBitrate() {
		return bitrate;
	}

	public long getPlayStart() {
		return playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public long getPlaySeek() {
		return playSeek;
	}
	
	public String getQueryStr() {
		return queryStr;
	}

	public int getChunkFormat() {
		return chunkFormat;
	}

	public int getChunkType() {
		return chunkType;
	}

	public boolean isInit() {
		return isInit;
	}

	public long getChunkNumber() {
		return chunkNumber;
	}

	public long getChunkNumberOffset() {
		return chunkNumberOffset;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public int getManifestProfile() {
		return manifestProfile;
	}

	public int getManifestId() {
		return manifestId;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getMimeType() {
		return mimeType;
	}
}
