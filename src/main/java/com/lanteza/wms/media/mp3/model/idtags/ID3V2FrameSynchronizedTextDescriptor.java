package com.lanteza.wms.media.mp3.model.idtags;

// One text of a synchronised lyrics/text frame and its time stamp
public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode = 0;
	private String value = null;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return "{" + timecode + ": " + value + "}";
	}
}
