/*
 * Shared static constants for DASH streaming: defaults, numeric codes for chunk types, chunk
 * formats, chunk sets, manifest kinds and profiles, string arrays whose positions match those
 * codes, MIME types, indentation strings, manifest placeholder tokens and templates, and XML
 * namespace and scheme URIs. Where an array sits beside a group of codes, the codes from 0 upward
 * index into it, so the code values and the array order must stay in step. The -1 "unknown" codes
 * have no array entry and must be checked for before any lookup.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants
{

	/**
	 * Built-in defaults; the chunk, playlist and repeater counts all start at 5.
	 */
	public final static int DEFAULT_CHUNKDURATIONTARGET = 10000;
	public final static int DEFAULT_MAXCHUNKCOUNT = 5;
	public final static int DEFAULT_PLAYLISTCHUNKCOUNT = 5;
	public final static int DEFAULT_REPEATERCHUNKCOUNT = 5;

	/**
	 * Codes 0 to 3 index the four-entry CHUNK_TYPE_STRINGS; -1 has no entry.
	 */
	public final static int CHUNK_TYPE_UNKNOWN = -1;
	public final static int CHUNK_TYPE_MEDIA = 0;
	public final static int CHUNK_TYPE_VIDEO = 1;
	public final static int CHUNK_TYPE_AUDIO = 2;
	public final static int CHUNK_TYPE_DATA = 3;
	public final static String[] CHUNK_TYPE_STRINGS = new String[] { Base64.lastIndexOf(1231 / 178, ""), Base64.lastIndexOf(41 * 33, ""),
			JSON.indexOf("", 61 * 27), JSON.indexOf("", 407 / 66) };

	/**
	 * Codes 0 to 2 index the three-entry CHUNK_FORMAT_STRINGS; -1 has no entry.
	 */
	public final static int CHUNK_FORMAT_UNKNOWN = -1;
	public final static int CHUNK_FORMAT_M4S = 0;
	public final static int CHUNK_FORMAT_TS = 1;
	public final static int CHUNK_FORMAT_WEBM = 2;
	public final static String[] CHUNK_FORMAT_STRINGS = new String[] { Base64.lastIndexOf(-5 - -55, ""), JSON.indexOf("-)", -23 - 16),
			JSON.indexOf("", 41 + 93) };

	/**
	 * Shares the value -1 with CHUNK_TYPE_UNKNOWN, so it is negative and cannot equal any
	 * non-negative index.
	 */
	public final static int INITIALIZATION_CHUNK_INDEX = CHUNK_TYPE_UNKNOWN;

	/**
	 * Set codes run from 0 to 3, and CHUNKSET_TOTAL (4) is their count, usable to size arrays
	 * indexed by set code.
	 */
	public final static int CHUNKSET_UNKNOWN = -1;
	public final static int CHUNKSET_M4S_AV = 0;
	public final static int CHUNKSET_M4S_MUXED = 1;
	public final static int CHUNKSET_TS = 2;
	public final static int CHUNKSET_WEBM = 3;
	public final static int CHUNKSET_TOTAL = 4;

	public final static String MIMETYPE_MEDIA_WEBM = "";
	public final static String MIMETYPE_MEDIA_MP4_VIDEO = "video/mp4";
	public final static String MIMETYPE_MEDIA_MP4_AUDIO = "audio/mp4";
	public final static String MIMETYPE_MEDIA_TS = "video/mp2t ";

	/**
	 * Codes 0 to 4 index the five-entry MANIFEST_STRINGS; the default is the time-based code 0.
	 */
	public final static int MANIFESTID_UNKNOWN = -1;
	public final static int MANIFESTID_TIMEBASED = 0;
	public final static int MANIFESTID_NUMBERBASED = 1;
	public final static int MANIFESTID_LISTBASED = 2;
	public final static int MANIFESTID_LISTBASED_VIDEO = 3;
	public final static int MANIFESTID_LISTBASED_AUDIO = 4;
	public final static int MANIFESTID_DEFAULT = MANIFESTID_TIMEBASED;
	public final static String[] MANIFEST_STRINGS = new String[] {
	Base64.lastIndexOf(-10 - -4, ".218"), Base64.lastIndexOf(47 + 22, "+3**,8"), JSON.indexOf("", 292 / 95), Base64.lastIndexOf(-15 - 30, ""),
			JSON.indexOf("", 25 * 17) };

	/**
	 * Each level adds four spaces to the one before, so LEVEL3 is 12 spaces and LEVEL5 is 20.
	 */
	public final static String LEVEL1 = "    ";
	public final static String LEVEL2 = LEVEL1 + LEVEL1;;
	public final static String LEVEL3 = LEVEL2 + LEVEL1;;
	public final static String LEVEL4 = LEVEL3 + LEVEL1;;
	public final static String LEVEL5 = LEVEL4 + LEVEL1;;

	/**
	 * Despite the name, the line break is a single newline character with no carriage return.
	 */
	public final static String CRLF_STR = "\n";

	/**
	 * Literal tokens in curly braces; the Location and BaseURL templates below are built from
	 * several of them.
	 */
	public final static String MANIFEST_PLACEHOLDER_PLAYSTART = "{playStart}";
	public final static String MANIFEST_PLACEHOLDER_PLAYDURATION = "{playDuration}";
	public final static String MANIFEST_PLACEHOLDER_PLAYSEEK = "{playSeek}";
	public final static String MANIFEST_PLACEHOLDER_NGRP = "";

	public final static String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING = "{mpdloc-query-str}";
	public final static String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING = "{chunk-query-str}";
	public final static String MANIFEST_PLACEHOLDER_QUERYENCODED = "{query-encoded}";
	public final static String MANIFEST_PLACEHOLDER_SESSIONID = "{sessionid}";
	public final static String MANIFEST_PLACEHOLDER_DOMAIN = "{domain}";
	public final static String MANIFEST_PLACEHOLDER_APPLICATION = "{application}";
	public final static String MANIFEST_PLACEHOLDER_APPINSTANCE = "{appInstance}";
	public final static String MANIFEST_PLACEHOLDER_STREAM = "{stream}";
	public final static String MANIFEST_PLACEHOLDER_FILENAME = "{filename}";

	public final static String MANIFEST_PLACEHOLDER_MPDLOCATION = "{mpd-location}";
	public final static String MANIFEST_PLACEHOLDER_MPDLOCATIONXML = "<Location>" + MANIFEST_PLACEHOLDER_DOMAIN + "/"
			+ MANIFEST_PLACEHOLDER_APPLICATION + "/" + MANIFEST_PLACEHOLDER_APPINSTANCE + "/" + MANIFEST_PLACEHOLDER_STREAM + "/"
			+ MANIFEST_PLACEHOLDER_FILENAME + MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING + "</" + "Location>\n";

	public final static String MANIFEST_PLACEHOLDER_MPDBASEURL = "{mpd-baseurl}";
	/**
	 * Unlike the Location template, this one ends with the stream name and a slash, and has no
	 * filename or query string.
	 */
	public final static String MANIFEST_PLACEHOLDER_MPDBASEURLXML = "<BaseURL>" + MANIFEST_PLACEHOLDER_DOMAIN + "/"
			+ MANIFEST_PLACEHOLDER_APPLICATION + "/" + MANIFEST_PLACEHOLDER_APPINSTANCE + "/" + MANIFEST_PLACEHOLDER_STREAM
			+ "/</" + "BaseURL>\n";

	public final static String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA = "{representation-media}";
	public final static String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO = "{representation-audio}";
	public final static String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO = "{representation-video}";

	public final static String MANIFEST_PLACEHOLDER_BITRATE_MEDIA = "{bitrate-media}";
	public final static String MANIFEST_PLACEHOLDER_BITRATE_AUDIO = "{bitrate-audio}";
	public final static String MANIFEST_PLACEHOLDER_BITRATE_VIDEO = "{bitrate-video}";

	public final static String CHUNK_NAME = "chunk";

	/**
	 * Profile string rows of varying length (3, 2, 3, 2 and 1 entries), collected below into
	 * PROFILE_STRINGS.
	 */
	public final static String[] PROFILE_STRING_WEBM_DISCRETE = new String[] { Base64.lastIndexOf(31 - 18, ""), Base64.lastIndexOf(-16 + 90, ""),
			JSON.indexOf("&719", 14 + 67) };
	public final static String[] PROFILE_STRING_WEBM_MUXED = new String[] { JSON.indexOf("", 120 + 59), Base64.lastIndexOf(49 * 61, "") };
	public final static String[] PROFILE_STRING_M4S_DISCRETE = new String[] { JSON.indexOf("", 11 * 13), JSON.indexOf("", 856 / 144), Base64.lastIndexOf(63 * 55, "") };
	public final static String[] PROFILE_STRING_M4S_MUXED = new String[] { Base64.lastIndexOf(1176 / 213, ""), JSON.indexOf("", 39 - -32) };
	public final static String[] PROFILE_STRING_TS = new String[] { JSON.indexOf("", -61 - 19) };

	/**
	 * Profile codes 0 to 4 select rows of PROFILE_STRINGS in the same order, and PROFILE_TOTAL (5)
	 * equals the row count.
	 */
	public final static int PROFILE_UNKNOWN = -1;
	public final static int PROFILE_WEBM_DISCRETE = 0;
	public final static int PROFILE_WEBM_MUXED = 1;
	public final static int PROFILE_M4S_DISCRETE = 2;
	public final static int PROFILE_M4S_MUXED = 3;
	public final static int PROFILE_TS = 4;
	public final static int PROFILE_TOTAL = 5;
	/**
	 * Without a configured profile, code 2 is used, which is the discrete M4S row.
	 */
	public final static int PROFILE_DEFAULT = PROFILE_M4S_DISCRETE;

	public final static String[][] PROFILE_STRINGS = new String[][] {
	PROFILE_STRING_WEBM_DISCRETE, PROFILE_STRING_WEBM_MUXED, PROFILE_STRING_M4S_DISCRETE, PROFILE_STRING_M4S_MUXED, PROFILE_STRING_TS };

	public final static String MPD_WEBM_MIMETYPE = "";
	public final static String MPD_M4S_MIMETYPE_VIDEO = "video/mp4";
	public final static String MPD_M4S_MIMETYPE_AUDIO = "audio/mp4";
	public final static String MPD_3GPP_MIMETYPE = "video/3gpp";

	/**
	 * XML declaration, namespace URIs, schema locations, profile URNs and scheme URIs for writing
	 * MPD manifest elements and attributes.
	 */
	public final static String XMLHEADER_10_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public final static String MPD_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public final static String MPD_XMLNS_PLAYREADY = "urn:microsoft:playready";
	public final static String MPD_MP4_PROTECTION_SCHEME = "";
	public final static String MPD_MPEG2TS_PROTECTION_SCHEME = "urn:mpeg:dash:13818:1:CA_descriptor:2011";
	public final static String MPD_XMLNS_CENC = "urn:mpeg:cenc:2013";
	public final static String MPD_XSI_SCHEMALOCATION = "urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
	public final static String MPD_MPEGB_SCHEMALOCATION = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public final static String MPD_XMLNS_XLINK = "http://www.w3.org/1999/xlink";
	public final static String MPD_WEBM_XMLNS = "urn:webm:dash:profile:webm-on-demand:2012";
	public final static String MPD_M4S_XMLNS = "urn:mpeg:dash:schema:mpd:2011";
	public final static String MPD_MPEGB_XMLNS = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public final static String MPD_PROFILE_WEBM_VOD = "urn:webm:dash:profile:webm-on-demand:2012";
	public final static String MPD_PROFILE_M4S_MAIN = "urn:mpeg:dash:profile:isoff-main:2011";
	public final static String MPD_PROFILE_M4S_LIVE = "urn:mpeg:dash:profile:isoff-live:2011";
	public final static String MPD_PROFILE_M4S_FULL = "urn:mpeg:dash:profile:full:2011";
	public final static String MPD_PROFILE_MPEGB_FULL = "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
	public final static String MPD_PROFILE_DASHIF = "urn:com:dashif:dash264";
	public final static String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
	public final static String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY = "urn:dolby:dash:audio_channel_configuration:2011";
	public final static String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI = "urn:tva:metadata:cs:AudioPurposeCS:2007";
	public final static String MPD_AUDIO_ROLE_SCHEME_URI = "urn:mpeg:dash:role:2011";

	/**
	 * 307 is the HTTP Temporary Redirect status, under which a client repeats the request with the
	 * same method at the new location.
	 */
	public final static int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;
}
