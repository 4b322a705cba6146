package com.lanteza.wms.mediareader.h264.atom;

/**
 * The elementary stream descriptor (esds) of an MPEG-4 audio sample description; specData is the
 * decoder specific info (the AAC audio specific config).
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
