package com.lanteza.wms.timedtext.amf;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

// The AMF captions of one language by start time; sample n is the n-th caption (time scale: milliseconds)
public class TimedTextLanguageRenditionAMF extends TimedTextLanguageRendition
{
	private int trackIndex = -1;

	public TimedTextLanguageRenditionAMF(String languageId)
	{
		super(languageId);
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	// Seconds up to the end of the last caption
	public long getDuration()
	{
		TimedTextEntry last = getLastTimedText();
		return last == null ? 0 : (Math.max(last.getEndTime(), last.getStartTime()) + 999) / 1000;
	}

	private TimedTextEntry getSample(long sample)
	{
		List<TimedTextEntry> captions = getTimedText();
		return sample < 0 || sample >= captions.size() ? null : captions.get((int)sample);
	}

	public long sampleToTimecode(long sample)
	{
		TimedTextEntry caption = getSample(sample);
		return caption == null ? 0 : caption.getStartTime();
	}

	// Bytes of the caption text
	public long sampleToSize(long sample)
	{
		TimedTextEntry caption = getSample(sample);
		return caption == null || caption.getText() == null ? 0 : caption.getText().getBytes(StandardCharsets.UTF_8).length;
	}

	// The last caption that starts at or before timecode
	public synchronized long timecodeToSample(long timecode)
	{
		return Math.max(0, entries.headMap(timecode, true).size() - 1);
	}
}
