package com.lanteza.wms.mediareader.h264.atom;

/**
 * The codec configuration record of a sample description (avcC, hvcC).
 */
public interface IQTCodecData
{
	public byte[] getCodecSpecificBytes();

	public int getProfile();

	public int getLevel();
}
