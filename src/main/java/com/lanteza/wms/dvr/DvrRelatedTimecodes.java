package com.lanteza.wms.dvr;

/**
 * The UTC times of the video, audio and data chunks stored together.
 */
public class DvrRelatedTimecodes
{
	public long v = -1;
	public long a = -1;
	public long d = -1;

	public DvrRelatedTimecodes(long v, long a, long d)
	{
		this.v = v;
		this.a = a;
		this.d = d;
	}

	@Override
	public String toString()
	{
		return "relatedTimecodes{v:" + v + " a:" + a + " d:" + d + "}";
	}
}
