/*
 * Adds a single AVC profile compatibility integer, zero by default, to the codec data base type.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class AVCCData extends QTCodecDataBase
{
	private int avcProfileCompat = 0;
	
	public AVCCData()
	{
		
	}

	public int getAvcProfileCompat()
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}
}
