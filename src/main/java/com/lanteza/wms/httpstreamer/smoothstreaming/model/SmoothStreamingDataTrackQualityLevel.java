/*
 * Holds the four-character code and bitrate of a data track quality level as strings, stored as
 * given, without parsing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// one quality level of a live data track
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	private String bitrate = null;

	public String getFourCC()
	{
		return fourCC;
	}

	public void setFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
}
