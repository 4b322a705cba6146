/*
 * Finds the track descriptions in EBML (WebM) data and reports each one to the listener held by
 * the context. parseLevel reads one element header after another. It descends into Segment and
 * Tracks with the same loop and passes each TrackEntry to parseTrackEntry. After each element it
 * moves the buffer to that element's end, so unknown or partly read content is skipped.
 * parseTrackEntry collects the entry's children, including those nested in Video and Audio. It
 * then calls onTrack, followed by onTrackVideo and/or onTrackAudio.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Parses the track descriptions of WebM data: Segment and Tracks are entered, each TrackEntry (with its Video and
 * Audio settings) is reported to the context's listener, other elements are skipped.
 */
public class WebMReaderParser
{
	/**
	 * These are element ids with their length marker bits kept, the same form that readID returns.
	 */
	public static final long ID_SEGMENT = 0x18538067L;
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKUID = 0x73C5L;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_NAME = 0x536EL;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_STEREOMODE = 0x53B8L;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	/** Parses the elements that start within size bytes of the buffer's position. */
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int size)
	{
		// An element has to start before position + size, but it may run on up to the end of the
		// buffer. This is the difference between startLimit and limit in parseLevel.
		parseLevel(buffer, context, Math.min(buffer.getEnd(), buffer.getPosition() + size), buffer.getEnd());
	}

	private static long elementEnd(WebMRandomAccessReaderBuffer buffer, long dataSize, int limit)
	{
		// An element of unknown size runs to the parent's limit, and a declared size is clamped to
		// that limit. Example: at position 100 with limit 150, a size of 80 ends at 150.
		return dataSize == WebMRandomAccessReaderBuffer.UNKNOWN_SIZE ? limit : Math.min(limit, buffer.getPosition() + dataSize);
	}

	private static void parseLevel(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int startLimit, int limit)
	{
		while (buffer.getPosition() < startLimit)
		{
			long id = buffer.readID();
			long dataSize = buffer.readSize();
			int end = (int)elementEnd(buffer, dataSize, limit);
			if (id == ID_SEGMENT || id == ID_TRACKS)
				parseLevel(buffer, context, end, end);
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(buffer, context, end);
			// This jump also skips elements whose ids are not handled here. After a nested Segment
			// or Tracks it lands at that element's end.
			buffer.setPosition(end);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int limit)
	{
		long trackNumber = 0;
		long trackUid = 0;
		long defaultDuration = 0;
		String codecId = null;
		String name = null;
		byte[] codecPrivate = null;
		long pixelWidth = 0;
		long pixelHeight = 0;
		double frameRate = 0;
		boolean stereoModeIsSet = false;
		boolean isVideo = false;
		boolean isAudio = false;
		// When Audio gives no sampling frequency or channel count, these defaults are what gets
		// reported.
		double samplingFrequency = 8000;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;

		while (buffer.getPosition() < limit)
		{
			long id = buffer.readID();
			long dataSize = buffer.readSize();
			int end = (int)elementEnd(buffer, dataSize, limit);
			int len = end - buffer.getPosition();
			if (id == ID_TRACKNUMBER)
				trackNumber = buffer.readUnsigned(len);
			else if (id == ID_TRACKUID)
				trackUid = buffer.readUnsigned(Math.min(len, 8));
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = buffer.readUnsigned(len);
			else if (id == ID_CODECID)
				codecId = buffer.readString(len);
			else if (id == ID_NAME)
				name = buffer.readString(len);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = buffer.readBytes(len);
			else if (id == ID_VIDEO || id == ID_AUDIO)
			{
				// An entry holding both Video and Audio reports both, and their settings share the
				// same variables.
				isVideo |= id == ID_VIDEO;
				isAudio |= id == ID_AUDIO;
				while (buffer.getPosition() < end)
				{
					long subId = buffer.readID();
					long subSize = buffer.readSize();
					int subEnd = (int)elementEnd(buffer, subSize, end);
					int subLen = subEnd - buffer.getPosition();
					if (subId == ID_PIXELWIDTH)
						pixelWidth = buffer.readUnsigned(subLen);
					else if (subId == ID_PIXELHEIGHT)
						pixelHeight = buffer.readUnsigned(subLen);
					else if (subId == ID_FRAMERATE)
						frameRate = buffer.readFloat(subLen);
					else if (subId == ID_STEREOMODE)
						stereoModeIsSet = true;
					else if (subId == ID_SAMPLINGFREQUENCY)
						samplingFrequency = buffer.readFloat(subLen);
					else if (subId == ID_OUTPUTSAMPLINGFREQUENCY)
						outputSamplingFrequency = buffer.readFloat(subLen);
					else if (subId == ID_CHANNELS)
						channels = buffer.readUnsigned(subLen);
					else if (subId == ID_BITDEPTH)
						bitDepth = buffer.readUnsigned(subLen);
					buffer.setPosition(subEnd);
				}
			}
			buffer.setPosition(end);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		// Without a listener the entry is still read, so the buffer ends up past it.
		if (listener == null)
			return;
		listener.onTrack(trackNumber, trackUid, codecPrivate, defaultDuration, codecId, name, codecPrivate);
		if (isVideo)
			listener.onTrackVideo(trackNumber, trackUid, pixelWidth, pixelHeight, new long[] {defaultDuration}, frameRate, stereoModeIsSet);
		if (isAudio)
			listener.onTrackAudio(outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, samplingFrequency, channels, bitDepth);
	}
}
