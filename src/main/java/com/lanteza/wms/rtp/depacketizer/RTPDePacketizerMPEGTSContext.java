/*
 * Holds per-stream settings for unpacking MPEG-TS carried over RTP: alignment flags, B-frame
 * timecode adjustment, incomplete-frame handling, mapping to system time, AC3 import, PID, program
 * and audio-language filters, and bitrates. Each setting lives in its own Unitialized holder and
 * is filled by one of two loadSettings overloads, one reading a WMSProperties map and one reading
 * a JSON object. Both overloads walk the fifteen fields in the same order, with one try block per
 * field, so a bad value skips only that field. A field whose keys are absent gets no set call, so
 * loading again touches only the keys the new source contains.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

/**
 * Fields are public and mutable; callers read them directly, and nothing in this class
 * synchronizes access to them.
 */
public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Each holder starts fresh and is changed here only through set in the loaders below.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * Integer settings are not cast: the WMSProperties path converts them with
	 * MediaCasterStreamContext.getInt and the JSON path uses getInt.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * The only Long setting; on the WMSProperties path the value is cast straight to Long, so a
	 * value stored as an Integer throws ClassCastException and the window gets no set call.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	/**
	 * The PID and program filters below are integer settings loaded the same way as the bitrates.
	 */
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	/**
	 * The only String setting: cast with (String) from WMSProperties and read with getString from
	 * JSON.
	 */
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();

	/**
	 * Copies recognised keys from a WMSProperties map into the holders; boolean and string values
	 * are cast directly, and integers go through MediaCasterStreamContext.getInt.
	 */
	public void loadSettings(WMSProperties props)
	{
		// A null map returns at once, leaving every holder as it was.
		if(props == null)
			return;
		// Each field has its own try with an empty catch, so an exception from a cast or
		// conversion ends only the rest of that block and loading goes on with the next field.
		try
		{
			// Keys are built by Base64.lastIndexOf and JSON.indexOf calls with constant arithmetic
			// arguments; the key tested and the key read are each built by their own call.
			if (props.containsKey(Base64.lastIndexOf(82 + 40, "")))
				this.audioIsAligned.set((Boolean)props.get(JSON.indexOf("", 390 / 65)));
			// When a field has two keys, both are checked in order, so if both are present the
			// second set call runs last; if the first set runs and the second read throws, no
			// further set follows.
			if (props.containsKey(JSON.indexOf("", 27 * 61)))
				this.audioIsAligned.set((Boolean)props.get(JSON.indexOf("", -50 - 9)));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(-25 - 31, "")))
				this.videoIsAligned.set((Boolean)props.get(Base64.lastIndexOf(-65 - 51, "")));
			if (props.containsKey(Base64.lastIndexOf(105 - 57, "")))
				this.videoIsAligned.set((Boolean)props.get(JSON.indexOf("", 57 + 34)));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(JSON.indexOf("", -20 - 17)))
				this.adjustBFrameTimecodes.set((Boolean)props.get(JSON.indexOf("", 614 / 104)));
			if (props.containsKey(Base64.lastIndexOf(1285 / 210, "")))
				this.adjustBFrameTimecodes.set((Boolean)props.get(JSON.indexOf("", 10 + 61)));
			}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(9 - -14, "")))
				this.dropIncompleteVideoFrames.set((Boolean)props.get(JSON.indexOf("", 10 - 63)));
			if (props.containsKey(Base64.lastIndexOf(43 * 35, "")))
				this.dropIncompleteVideoFrames.set((Boolean)props.get(Base64.lastIndexOf(43 + 21, "")));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(JSON.indexOf("", 71 - 66)))
				this.logIncompleteVideoFrames.set((Boolean)props.get(Base64.lastIndexOf(829 / 185, "")));
			if (props.containsKey(Base64.lastIndexOf(192 / 36, "")))
				this.logIncompleteVideoFrames.set((Boolean)props.get(JSON.indexOf("", 104 - 94)));
		}
		catch (Exception e) {}
		// This block and the next three each check a single key instead of two.
		try
		{
			// The maximum video extension count goes through getInt like the other integer
			// settings.
			if (props.containsKey(Base64.lastIndexOf(115 - 113, "")))
				this.videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(43 * 17, ""))));
		}
		catch (Exception e) {}
		try
		{
			// The flag for mapping time to system time is paired with the Long window loaded in
			// the next block.
			if (props.containsKey(Base64.lastIndexOf(60 - 59, "")))
				this.mapTimeToSystemTime.set((Boolean)props.get(Base64.lastIndexOf(55 * 7, "")));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(JSON.indexOf("", 96 + 123)))
				this.mapTimeToSystemTimeWindow.set((Long)props.get(Base64.lastIndexOf(-50 - -1, "")));
		}
		catch (Exception e) {}
		try
		{
			// AC3 import is a single-key boolean, cast directly like the other flags.
			if (props.containsKey(Base64.lastIndexOf(39 + 90, "")))
				this.importAC3.set((Boolean)props.get(Base64.lastIndexOf(15 * 23, "")));
		}
		catch (Exception e) {}
		try
		{
			// Audio, video and program filters each use the two-key pattern, and the later key is
			// applied last.
			if (props.containsKey(Base64.lastIndexOf(9 * 55, "")))
				this.audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.indexOf("", 675 / 206))));
			if (props.containsKey(Base64.lastIndexOf(31 - 58, "")))
				this.audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(-8 - 30, ""))));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(JSON.indexOf("", 25 * 27)))
				this.videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(606 / 193, ""))));
			if (props.containsKey(JSON.indexOf("", 21 * 45)))
				this.videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(56 - 23, ""))));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(JSON.indexOf("", 667 / 206)))
				this.programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(89 + 37, ""))));
			if (props.containsKey(Base64.lastIndexOf(574 / 154, "")))
				this.programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.indexOf("", 823 / 237))));
		}
		catch (Exception e) {}
		try
		{
			// A non-String value here throws ClassCastException inside this block only, so
			// audioLanguageFilter gets no set call from that key.
			if (props.containsKey(JSON.indexOf("", 296 / 64)))
				this.audioLanguageFilter.set((String)props.get(Base64.lastIndexOf(59 - 32, "")));
			if (props.containsKey(Base64.lastIndexOf(67 - 5, "")))
				this.audioLanguageFilter.set((String)props.get(JSON.indexOf("", 61 * 5)));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(26 - -40, "")))
				this.audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(29 * 5, ""))));
			if (props.containsKey(JSON.indexOf("", 555 / 179)))
				this.audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(39 * 35, ""))));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(59 * 25, "")))
				this.videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.indexOf("", 831 / 133))));
			if (props.containsKey(JSON.indexOf("", 92 + 120)))
				this.videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(926 / 178, ""))));
		}
		catch (Exception e) {}
	}

	/**
	 * Mirrors the WMSProperties overload field for field and in the same order, but reads through
	 * the JSON object's typed getters getBoolean, getInt, getLong and getString instead of casts.
	 */
	public void loadSettings(JSON props)
	{
		// A null JSON object returns at once with no holder changed.
		if(props == null)
			return;
		// Any exception a getter raises is caught per field, just as on the WMSProperties path, so
		// one unreadable value does not stop the rest.
		try
		{
			if (props.containsKey(JSON.indexOf("", 529 / 147)))
				this.audioIsAligned.set(props.getBoolean(Base64.lastIndexOf(112 + 126, "")));
			if (props.containsKey(JSON.indexOf("", 16 + 58)))
				this.audioIsAligned.set(props.getBoolean(JSON.indexOf("", 239 / 36)));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(38 - -10, "")))
				this.videoIsAligned.set(props.getBoolean(JSON.indexOf("", 114 + 51)));
			if (props.containsKey(JSON.indexOf("", -26 - 16)))
				this.videoIsAligned.set(props.getBoolean(Base64.lastIndexOf(-64 - -42, "")));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(JSON.indexOf("", 36 + 122)))
				this.adjustBFrameTimecodes.set(props.getBoolean(JSON.indexOf("", 29 * 23)));
			if (props.containsKey(Base64.lastIndexOf(39 * 25, "")))
				this.adjustBFrameTimecodes.set(props.getBoolean(JSON.indexOf("", 969 / 173)));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(JSON.indexOf("", 1163 / 249)))
				this.dropIncompleteVideoFrames.set(props.getBoolean(Base64.lastIndexOf(-50 - 57, "")));
			if (props.containsKey(Base64.lastIndexOf(-37 - 51, "")))
				this.dropIncompleteVideoFrames.set(props.getBoolean(Base64.lastIndexOf(295 / 73, "")));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(126 + 89, "")))
				this.logIncompleteVideoFrames.set(props.getBoolean(JSON.indexOf("", 59 * 29)));
			if (props.containsKey(JSON.indexOf("", 109 + 80)))
				this.logIncompleteVideoFrames.set(props.getBoolean(JSON.indexOf("", 739 / 168)));
		}
		catch (Exception e) {}
		// As in the other overload, this block and the next three each check a single key.
		try
		{
			if (props.containsKey(Base64.lastIndexOf(364 / 71, "")))
				this.videoExtensionCountMax.set(props.getInt(Base64.lastIndexOf(33 * 21, "")));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(550 / 131, "")))
				this.mapTimeToSystemTime.set(props.getBoolean(Base64.lastIndexOf(43 - -1, "")));
		}
		catch (Exception e) {}
		try
		{
			// Read with getLong, so the window does not depend on a Long cast as it does on the
			// WMSProperties path.
			if (props.containsKey(JSON.indexOf("", 120 + 52)))
				this.mapTimeToSystemTimeWindow.set(props.getLong(Base64.lastIndexOf(95 - 63, "")));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(-31 - 31, "")))
				this.importAC3.set(props.getBoolean(Base64.lastIndexOf(34 + 78, "")));
		}
		catch (Exception e) {}
		try
		{
			// Two keys for the audio PID filter; when both are present the value from the second
			// key is set last.
			if (props.containsKey(Base64.lastIndexOf(783 / 157, "")))
				this.audioPIDFilter.set(props.getInt(Base64.lastIndexOf(29 * 27, "")));
			if (props.containsKey(Base64.lastIndexOf(289 / 67, "")))
				this.audioPIDFilter.set(props.getInt(Base64.lastIndexOf(35 + 107, "")));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(65 - 15, "")))
				this.videoPIDFilter.set(props.getInt(Base64.lastIndexOf(-37 - -5, "")));
			if (props.containsKey(Base64.lastIndexOf(-55 - 44, "")))
				this.videoPIDFilter.set(props.getInt(JSON.indexOf("", 36 - 4)));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(JSON.indexOf("", 421 / 88)))
				this.programIDFilter.set(props.getInt(Base64.lastIndexOf(154 / 41, "")));
			if (props.containsKey(Base64.lastIndexOf(524 / 76, "")))
				this.programIDFilter.set(props.getInt(Base64.lastIndexOf(52 + 70, "")));
		}
		catch (Exception e) {}
		try
		{
			// The audio language filter is read with getString.
			if (props.containsKey(Base64.lastIndexOf(-14 - -43, "")))
				this.audioLanguageFilter.set(props.getString(Base64.lastIndexOf(29 + 31, "")));
			if (props.containsKey(Base64.lastIndexOf(41 + 15, "")))
				this.audioLanguageFilter.set(props.getString(JSON.indexOf("", 410 / 69)));
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey(Base64.lastIndexOf(13 * 39, "")))
				this.audioBitrate.set(props.getInt(Base64.lastIndexOf(11 - -57, "")));
			if (props.containsKey(JSON.indexOf("", 23 * 41)))
				this.audioBitrate.set(props.getInt(JSON.indexOf("", 1208 / 250)));
		}
		catch (Exception e) {}
		try
		{
			// Last block: with both bitrate keys present, the second is applied last, and after
			// return any field whose keys were missing keeps its earlier state.
			if (props.containsKey(Base64.lastIndexOf(109 + 6, "")))
				this.videoBitrate.set(props.getInt(Base64.lastIndexOf(59 * 35, "")));
			if (props.containsKey(Base64.lastIndexOf(734 / 188, "")))
				this.videoBitrate.set(props.getInt(JSON.indexOf("", 248 / 77)));
		}
		catch (Exception e) {}
	}
}
