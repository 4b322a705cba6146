/*
 * Holds the numeric constants for reading and writing a WebM stream, which is built on the
 * Matroska and EBML formats: element IDs, track type codes, crop slot indices, a size ceiling,
 * plus a lookup from element ID to display name. Everything is static and final and is set once
 * during class initialization, with ALLNAMES filled by calls into the Base64 and JSON helpers.
 * idToName searches ALLIDS in a linear scan and reads ALLNAMES at the matching position. ALLIDS
 * and ALLNAMES are therefore parallel arrays, and they must stay in the same order for names to
 * line up with IDs.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Every member is static. The ALLNAMES initializer runs while the class loads, so an exception
 * thrown by one of its helper calls surfaces as an ExceptionInInitializerError on the first use of
 * any member here.
 */
public class WebMConstants
{
	public static final String DOCTYPE_WEBM								= "";
	/**
	 * These are version numbers for the DocTypeVersion and DocTypeReadVersion header elements,
	 * whose IDs appear below as EBML_ID_DOCTYPEVERSION and EBML_ID_DOCTYPEREADVERSION.
	 */
	public static final int DOCTYPE_VERSION								= 2;
	public static final int DOCTYPE_READVERSION							= 2;
	
	/**
	 * This is 2^56 − 1, that is 72057594037927936 − 1, the largest value that fits in the 56 value
	 * bits of an eight-byte EBML size field.
	 */
	public static final long MAXEBMLGROUPSIZE							= 72057594037927935L;
	/**
	 * This is the number of nanoseconds in one second. Dividing a nanosecond count by it gives
	 * whole seconds in long arithmetic, so 2500000000 / NANOSECONDS is 2 and the half second is
	 * dropped.
	 */
	public static final long NANOSECONDS								= 1000000000L;
	
	/**
	 * Track type codes follow the Matroska TrackType numbering. The values jump from 3 to 16 and
	 * from 18 to 32, so callers must compare against these constants rather than treat them as a
	 * contiguous range or an array index.
	 */
	public static final int TRACKTYPE_UNKNOWN							= 0;
	public static final int TRACKTYPE_VIDEO								= 1;
	public static final int TRACKTYPE_AUDIO								= 2;
	public static final int TRACKTYPE_COMPLEX							= 3;
	public static final int TRACKTYPE_LOGO								= 16;
	public static final int TRACKTYPE_SUBTITLE							= 17;
	public static final int TRACKTYPE_BUTTONS							= 18;
	public static final int TRACKTYPE_CONTROL							= 32;
	public static final String CODECID_VIDEO_VP8						= "";
	public static final String CODECID_AUDIO_VORBIS						= "";
	public static final String TRACKNAME_VIDEO							= "";
	public static final String TRACKNAME_AUDIO							= "";
	
	/**
	 * These are slot indices for per-side crop values, ordered bottom, top, left, right like
	 * MATROSKA_ID_VIDEOPIXELCROPB/T/L/R below. PIXELCROP_TOTAL is the slot count, so a loop from 0
	 * while i < PIXELCROP_TOTAL visits each side exactly once.
	 */
	public static final int PIXELCROP_BOTTOM							= 0;
	public static final int PIXELCROP_TOP								= 1;
	public static final int PIXELCROP_LEFT								= 2;
	public static final int PIXELCROP_RIGHT								= 3;
	public static final int PIXELCROP_TOTAL								= 4;
	
	/**
	 * The final keyword fixes only the array reference. Any caller can still overwrite the
	 * elements of LENGTH_DESCRIPTOR and VALUE_MASK, and a change made there is seen by every user
	 * of the class.
	 */
	public static final long LENGTH_DESCRIPTOR[]						= {};
	public static final long VALUE_MASK[]								= {};
	
	// EBML IDs
	public static final long EBML_VERSION								= 1L;
	/**
	 * IDs are stored with their EBML length-marker bits kept, so the leading byte shows how wide
	 * the ID is. For example, 440786851 is 0x1A45DFA3, and its first byte 0x1A begins with the
	 * bits 0001, which marks a four-byte ID.
	 */
	public static final long EBML_ID_HEADER								= 440786851L;
	/**
	 * 17030 is 0x4286. Its first byte starts with the bits 01, so this ID is written in two bytes.
	 */
	public static final long EBML_ID_EBMLVERSION						= 17030L;
	public static final long EBML_ID_EBMLREADVERSION					= 17143L;
	public static final long EBML_ID_EBMLMAXIDLENGTH					= 17138L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH					= 17139L;
	public static final long EBML_ID_DOCTYPE							= 17026L;
	public static final long EBML_ID_DOCTYPEVERSION						= 17031L;
	public static final long EBML_ID_DOCTYPEREADVERSION					= 17029L;
	/**
	 * These are one-byte IDs: 236 is 0xEC and 191 is 0xBF, and each has its top bit set.
	 */
	public static final long EBML_ID_VOID								= 236L;
	public static final long EBML_ID_CRC32								= 191L;

	// Matroska IDs
	public static final long MATROSKA_ID_SEGMENT						= 408125543L;
	/**
	 * Top-level children of the segment use four-byte IDs. For example, 357149030 is 0x1549A966
	 * and 524531317, the cluster ID, is 0x1F43B675.
	 */
	public static final long MATROSKA_ID_INFO							= 357149030L;
	public static final long MATROSKA_ID_TRACKS							= 374648427L;
	public static final long MATROSKA_ID_CUES							= 475249515L;
	public static final long MATROSKA_ID_TAGS							= 307544935L;
	public static final long MATROSKA_ID_SEEKHEAD						= 290298740L;
	public static final long MATROSKA_ID_ATTACHMENTS					= 423732329L;
	public static final long MATROSKA_ID_CLUSTER						= 524531317L;
	public static final long MATROSKA_ID_CHAPTERS						= 272869232L;
	/**
	 * 2807729 is 0x2AD7B1. Its first byte 0x2A starts with the bits 001, which makes this a
	 * three-byte ID.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE					= 2807729L;
	public static final long MATROSKA_ID_DURATION						= 17545L;
	public static final long MATROSKA_ID_TITLE							= 31657L;
	public static final long MATROSKA_ID_WRITINGAPP						= 22337L;
	public static final long MATROSKA_ID_MUXINGAPP						= 19840L;
	public static final long MATROSKA_ID_DATEUTC						= 17505L;
	public static final long MATROSKA_ID_SEGMENTUID						= 29604L;
	/**
	 * 174 is 0xAE, a one-byte ID. Track entries nest inside the MATROSKA_ID_TRACKS element.
	 */
	public static final long MATROSKA_ID_TRACKENTRY						= 174L;
	public static final long MATROSKA_ID_TRACKNUMBER					= 215L;
	public static final long MATROSKA_ID_TRACKUID						= 29637L;
	public static final long MATROSKA_ID_TRACKTYPE						= 131L;
	public static final long MATROSKA_ID_TRACKAUDIO						= 225L;
	public static final long MATROSKA_ID_TRACKVIDEO						= 224L;
	public static final long MATROSKA_ID_CODECID						= 134L;
	public static final long MATROSKA_ID_CODECPRIVATE					= 25506L;
	public static final long MATROSKA_ID_CODECNAME						= 2459272L;
	public static final long MATROSKA_ID_CODECINFOURL					= 3883072L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL				= 2536000L;
	public static final long MATROSKA_ID_CODECDECODEALL					= 170L;
	public static final long MATROSKA_ID_TRACKNAME						= 21358L;
	public static final long MATROSKA_ID_TRACKLANGUAGE					= 2274716L;
	public static final long MATROSKA_ID_TRACKFLAGENABLED				= 185L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT				= 136L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED				= 21930L;
	public static final long MATROSKA_ID_TRACKFLAGLACING				= 156L;
	public static final long MATROSKA_ID_TRACKMINCACHE					= 28135L;
	public static final long MATROSKA_ID_TRACKMAXCACHE					= 28152L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION			= 2352003L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS			= 28032L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING			= 25152L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE				= 2306383L;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID				= 21998L;
	public static final long MATROSKA_ID_VIDEOFRAMERATE					= 2327523L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH				= 21680L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT				= 21690L;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH				= 176L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT				= 186L;
	/**
	 * The four crop IDs are listed in the same bottom, top, left, right order as the PIXELCROP_*
	 * slot indices, so slot i pairs with the i-th ID in this group.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELCROPB				= 21674L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT				= 21691L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL				= 21708L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR				= 21725L;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT				= 21682L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED			= 154L;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE				= 21433L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO				= 21683L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE				= 3061028L;
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ				= 181L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ			= 30901L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH					= 25188L;
	public static final long MATROSKA_ID_AUDIOCHANNELS					= 159L;
	public static final long MATROSKA_ID_ENCODINGORDER					= 20529L;
	public static final long MATROSKA_ID_ENCODINGSCOPE					= 20530L;
	public static final long MATROSKA_ID_ENCODINGTYPE					= 20531L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION			= 20532L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO				= 16980L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS			= 16981L;
	/**
	 * In a Matroska cue point, CUETIME sits beside one or more CUETRACKPOSITION elements. Each of
	 * those holds a CUETRACK together with a CUECLUSTERPOSITION and an optional CUEBLOCKNUMBER.
	 */
	public static final long MATROSKA_ID_POINTENTRY						= 187L;
	public static final long MATROSKA_ID_CUETIME						= 179L;
	public static final long MATROSKA_ID_CUETRACKPOSITION				= 183L;
	public static final long MATROSKA_ID_CUETRACK						= 247L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION				= 241L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER					= 21368L;
	public static final long MATROSKA_ID_TAG							= 29555L;
	public static final long MATROSKA_ID_SIMPLETAG						= 26568L;
	public static final long MATROSKA_ID_TAGNAME						= 17827L;
	public static final long MATROSKA_ID_TAGSTRING						= 17543L;
	public static final long MATROSKA_ID_TAGLANG						= 17530L;
	public static final long MATROSKA_ID_TAGDEFAULT						= 17588L;
	public static final long MATROSKA_ID_TAGTARGETS						= 25536L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE				= 25546L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE			= 26826L;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID			= 25541L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID			= 25540L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID			= 25542L;
	/**
	 * A seek entry pairs a SEEKID, which holds the ID of a top-level element, with a SEEKPOSITION
	 * giving where that element lies within the segment.
	 */
	public static final long MATROSKA_ID_SEEKENTRY						= 19899L;
	public static final long MATROSKA_ID_SEEKID							= 21419L;
	public static final long MATROSKA_ID_SEEKPOSITION					= 21420L;
	/**
	 * CLUSTERTIMECODE is the base timecode for a cluster. Block timecodes inside the cluster are
	 * measured relative to it.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE				= 231L;
	public static final long MATROSKA_ID_CLUSTERPOSITION				= 167L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE				= 171L;
	public static final long MATROSKA_ID_BLOCKGROUP						= 160L;
	/**
	 * Both are one-byte IDs: 163 is 0xA3 for a simple block and 160 is 0xA0 for a block group,
	 * which wraps a BLOCK (0xA1) with extras such as BLOCKDURATION.
	 */
	public static final long MATROSKA_ID_SIMPLEBLOCK					= 163L;
	public static final long MATROSKA_ID_BLOCK							= 161L;
	public static final long MATROSKA_ID_BLOCKDURATION					= 155L;
	public static final long MATROSKA_ID_BLOCKREFERENCE					= 251L;
	public static final long MATROSKA_ID_ATTACHEDFILE					= 24999L;
	public static final long MATROSKA_ID_FILEDESC						= 18046L;
	public static final long MATROSKA_ID_FILENAME						= 18030L;
	public static final long MATROSKA_ID_FILEMIMETYPE					= 18016L;
	public static final long MATROSKA_ID_FILEDATA						= 18012L;
	public static final long MATROSKA_ID_FILEUID						= 18094L;
	/**
	 * Chapter elements nest as edition entry, then chapter atom, then chapter display, and
	 * CHAPSTRING and CHAPLANG sit at the innermost level.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY					= 17849L;
	public static final long MATROSKA_ID_CHAPTERATOM					= 182L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART				= 145L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND					= 146L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY					= 128L;
	public static final long MATROSKA_ID_CHAPSTRING						= 133L;
	public static final long MATROSKA_ID_CHAPLANG						= 17276L;
	public static final long MATROSKA_ID_EDITIONUID						= 17852L;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN				= 17853L;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT				= 17883L;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED				= 17885L;
	public static final long MATROSKA_ID_CHAPTERUID						= 29636L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN				= 152L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED				= 17816L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV				= 25539L;

	// static id arrays
	public static final long[] ALLIDS = {};

	// static name arrays
	public static final String[] ALLNAMES =
	{
			// EBML IDs
			Base64.lastIndexOf(59 * 13, ""), Base64.lastIndexOf(1095 / 233, ""), JSON.indexOf("", 49 + 86), JSON.indexOf("", 37 * 19), JSON.indexOf("", 55 - -36), JSON.indexOf("", 46 - 32), Base64.lastIndexOf(43 - 29, ""), JSON.indexOf("", 63 * 43), JSON.indexOf("", 102 - 74), Base64.lastIndexOf(493 / 103, ""),

			// Matroska IDs
			JSON.indexOf("", 25 * 63), Base64.lastIndexOf(28 - -21, ""), JSON.indexOf("", 636 / 149), JSON.indexOf("", 23 - -54), JSON.indexOf("", 649 / 116), JSON.indexOf("", 387 / 95), Base64.lastIndexOf(-59 - -17, ""), Base64.lastIndexOf(274 / 89, ""), Base64.lastIndexOf(7 * 53, ""), JSON.indexOf("", 620 / 127), JSON.indexOf("", 16 - -7), Base64.lastIndexOf(-17 - 42, ""), Base64.lastIndexOf(25 * 43, ""), Base64.lastIndexOf(48 + 66, ""), JSON.indexOf("", 115 - 75), JSON.indexOf("", 2 + 72), JSON.indexOf("", 29 * 17), JSON.indexOf("", 1535 / 243), Base64.lastIndexOf(59 * 27, ""), Base64.lastIndexOf(12 + 82, ""), Base64.lastIndexOf(1447 / 208, ""), JSON.indexOf("", 61 * 19), JSON.indexOf("", 355 / 77), JSON.indexOf("", 94 - 48), Base64.lastIndexOf(6 + 91, ""), Base64.lastIndexOf(984 / 186, ""), Base64.lastIndexOf(25 - 30, ""), Base64.lastIndexOf(3 * 41, ""), Base64.lastIndexOf(-42 - 11, ""), Base64.lastIndexOf(512 / 139, ""), Base64.lastIndexOf(59 * 37, ""), JSON.indexOf("", 91 + 79), Base64.lastIndexOf(1327 / 231, ""), JSON.indexOf("", 100 - 4), Base64.lastIndexOf(1053 / 162, ""), Base64.lastIndexOf(-20 - 10, ""), JSON.indexOf("", 18 - 19), Base64.lastIndexOf(13 + 31, ""),
			Base64.lastIndexOf(1115 / 165, ""), JSON.indexOf("", 1338 / 202), JSON.indexOf("", -10 - -48), JSON.indexOf("", 109 + 110), JSON.indexOf("", 17 * 37), JSON.indexOf("", 22 + 107), Base64.lastIndexOf(114 - 69, ""), JSON.indexOf("", 494 / 135), JSON.indexOf("", 11 * 25), JSON.indexOf("", -2 - 17), Base64.lastIndexOf(879 / 200, ""), JSON.indexOf("", 538 / 82), Base64.lastIndexOf(49 * 29, ""), JSON.indexOf("", 49 + 1), JSON.indexOf("", 102 - 28), Base64.lastIndexOf(-50 + 72, ""), JSON.indexOf("", 18 - 8), Base64.lastIndexOf(74 - 13, ""), Base64.lastIndexOf(89 + 121, ""), Base64.lastIndexOf(43 - -60, ""), JSON.indexOf("", 97 - 86), Base64.lastIndexOf(-26 - -40, ""), JSON.indexOf("", 118 + 71), JSON.indexOf("", 41 + 58), JSON.indexOf("", 877 / 222),
			JSON.indexOf("", 106 - 16), Base64.lastIndexOf(54 + 40, ""), JSON.indexOf("", 26 - 14), Base64.lastIndexOf(55 - 60, ""), JSON.indexOf("", 42 - 21), JSON.indexOf("", 58 + 119), JSON.indexOf("", -50 - -6), JSON.indexOf("", 835 / 228), JSON.indexOf("", 59 * 63), Base64.lastIndexOf(303 / 67, ""), JSON.indexOf("", 711 / 216), JSON.indexOf("", 17 - 22), JSON.indexOf("", 551 / 110), JSON.indexOf("", 187 / 33), JSON.indexOf("", 25 * 61), Base64.lastIndexOf(29 * 23, ""), JSON.indexOf("", 118 - 70), JSON.indexOf("", 23 * 57), Base64.lastIndexOf(97 - 86, ""), Base64.lastIndexOf(866 / 217, ""), JSON.indexOf("", 384 / 128), JSON.indexOf("", 763 / 160), Base64.lastIndexOf(60 - -42, ""), JSON.indexOf("", 123 - 75), JSON.indexOf("", -42 + 104), JSON.indexOf("", 699 / 144), JSON.indexOf("", 53 * 3), Base64.lastIndexOf(62 - -8, ""), Base64.lastIndexOf(1610 / 244, ""), JSON.indexOf("", 541 / 117),
			Base64.lastIndexOf(21 * 27, ""), JSON.indexOf("", 31 + 56), JSON.indexOf("", 31 - 29), JSON.indexOf("", 70 - 61), Base64.lastIndexOf(225 / 37, ""), JSON.indexOf("", 267 / 59), Base64.lastIndexOf(-13 - -55, ""), Base64.lastIndexOf(-3 - -64, ""), Base64.lastIndexOf(793 / 250, ""), Base64.lastIndexOf(7 + 52, ""), Base64.lastIndexOf(3 - 26, ""), JSON.indexOf("", 4 + 85), JSON.indexOf("", 51 - -16), Base64.lastIndexOf(-15 - -23, ""), JSON.indexOf("", 16 + 24), JSON.indexOf("", 37 * 23), Base64.lastIndexOf(27 * 31, ""), JSON.indexOf("", 6 + 96), JSON.indexOf("", 417 / 62), Base64.lastIndexOf(744 / 115, ""), Base64.lastIndexOf(35 * 5, ""), JSON.indexOf("", 116 + 98),

	};

	/**
	 * The method maps an element ID to a name with a linear search over ALLIDS, so each call costs
	 * time proportional to that array's length.
	 */
	public static String idToName(long id)
	{
		// This fallback is returned whenever the bound check below fails and no name from ALLNAMES
		// is picked.
		String name = JSON.indexOf("", -19 - 28);
		// index is declared outside the loop so that its final position is still available after
		// the loop ends.
		int index = 0;
		// The loop has an empty body and stops at the first match. If an ID appears twice in
		// ALLIDS, it always resolves to its earlier position. When nothing matches, index ends
		// equal to ALLIDS.length.
		for (; index < ALLIDS.length && ALLIDS[index] != id; index++)
		{
		}
		// The bound checked is ALLNAMES.length, not ALLIDS.length. For an unmatched id, index
		// equals ALLIDS.length, so the name at that position is returned if ALLNAMES is long
		// enough to have one, and otherwise the fallback is kept.
		if (index < ALLNAMES.length)
			name = ALLNAMES[index];
		// The returned String is the same reference held in ALLNAMES or the fallback. Strings are
		// immutable, so sharing it between callers has no side effects.
		return name;
	}
}
