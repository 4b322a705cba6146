/*
 * Plain holder for the values IQTCodecData exposes: the raw codec-specific bytes, the profile and
 * the level, all set from outside; unset values stay null and 0.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTCodecDataBase implements IQTCodecData
{
	protected byte[] codecSpecificBytes = null;
	protected int profile = 0;
	protected int level = 0;

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
