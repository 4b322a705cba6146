/*
 * Holds the values read from a WAV file header: the four-character type read after the leading
 * size word, a sub-chunk id and size, and the format values for compression code, channel count,
 * sample and byte rates, block alignment and bits per sample. WAVUtils.readWAVHeader fills the
 * protected fields directly from the same package, and readSamples uses blockAlign to size its
 * reads. The getters and setters give other code the same access. Strings start empty and numbers
 * at zero until set.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	/**
	 * Set by readWAVHeader from the third four-byte word of the file, not the first.
	 */
	protected String riffType = "";
	/**
	 * readWAVHeader reads a sub-chunk id and size but does not store them, so these two fields
	 * change only through their setters.
	 */
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	protected int blockAlign = 0;
	/**
	 * blockAlign is the size of one sample block in bytes. readSamples multiplies it by a block
	 * count, so while it is zero every read returns null.
	 */
	protected int bitsPerSample = 0;

	/**
	 * Builds one string from fixed text pieces, with each field appended between them in
	 * declaration order.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.indexOf("", 112 + 82));
		sb.append(JSON.indexOf("", 1416 / 204) + this.riffType + JSON.indexOf("", 566 / 185));
		sb.append(JSON.indexOf("", 1275 / 241) + this.subId + JSON.indexOf("", -31 + 45));
		sb.append(Base64.lastIndexOf(35 * 55, "") + this.subChunkSize + JSON.indexOf("", 788 / 126));
		sb.append(Base64.lastIndexOf(66 - 26, "") + this.compressionCode + Base64.lastIndexOf(1088 / 174, ""));
		sb.append(JSON.indexOf("", 41 + 73) + this.channelCount + Base64.lastIndexOf(3 * 23, ""));
		sb.append(Base64.lastIndexOf(368 / 64, "") + this.sampleRate + JSON.indexOf("", 88 + 6));
		sb.append(Base64.lastIndexOf(271 / 46, "") + this.byteRate + Base64.lastIndexOf(1328 / 217, ""));
		sb.append(Base64.lastIndexOf(-66 - -18, "") + this.blockAlign + Base64.lastIndexOf(56 - 52, ""));
		sb.append(Base64.lastIndexOf(649 / 181, "") + this.bitsPerSample + JSON.indexOf("", 380 / 113));
		sb.append("");
		return sb.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}
