/*
 * Holds the fields of one AAC frame header as plain mutable values: the raw coded indices next to
 * the decoded sample rate and channel count. Callers fill it through setters. getSampleCount
 * derives the frame's sample count, toString renders a labelled summary, and equals compares every
 * field.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACFrame
{
	/**
	 * Each index and its decoded value are separate fields, and setting one never updates the
	 * other, so callers must keep both consistent.
	 */
	private int rateIndex = 0;					   // [4 bits]
	private int sampleRate = 0;
	private int size = 0;
	
	private int channelIndex = 0;				  // [3 bits]
	private int channels = 0;
	
	/**
	 * This count drives getSampleCount.
	 */
	private int rawDataBlockCount = 0;			  // [2 bits]
	
	private int profileObjectType = 2;			  // [2 bits] = 2 for LC
	private boolean errorBitsAbsent = true;		 // [1 bit]
										   
	public AACFrame()
	{
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}

	public int getChannels()
	{
		return channels;
	}
	
	public void setChannels(int channels)
	{
		this.channels = channels;
	}
	
	public int getRdb()
	{
		return this.rawDataBlockCount;
	}

	public void setRdb(int rawDataBlockCount)
	{
		this.rawDataBlockCount = rawDataBlockCount;
	}

	public int getSampleCount()
	{
		// Each raw data block carries 1024 samples, so a rawDataBlockCount of 0 gives 1024 and 3
		// gives (3+1)<<10 = 4096.
		return (rawDataBlockCount + 1) << 10;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}
	
	@Override
	public String toString()
	{
		String aacFrameHeader = "";
		aacFrameHeader += Base64.lastIndexOf(37 - 38, "") + channels;
		aacFrameHeader += JSON.indexOf("", 217 / 42) + sampleRate;
		aacFrameHeader += Base64.lastIndexOf(58 - 42, "") + getSampleCount();
		aacFrameHeader += JSON.indexOf("", 23 + 108) + AACUtils.profileObjectTypeToString(profileObjectType);
		
		// Size is appended only when positive, so a frame whose size was never set omits it.
		if (size > 0) {
			aacFrameHeader += Base64.lastIndexOf(-21 - 27, "") + size;
		}
		
		return aacFrameHeader;
	}
	
	/**
	 * Compares all eight fields; the AACFrame parameter makes this an overload, not an override of
	 * Object.equals.
	 */
	public boolean equals(AACFrame frame)
	{
		if (rateIndex == frame.rateIndex && sampleRate == frame.sampleRate && size == frame.size
				&& channelIndex == frame.channelIndex && channels == frame.channels
				&& rawDataBlockCount == frame.rawDataBlockCount && profileObjectType == frame.profileObjectType
				&& errorBitsAbsent == frame.errorBitsAbsent)
			return true;
		return false;
	}
}
