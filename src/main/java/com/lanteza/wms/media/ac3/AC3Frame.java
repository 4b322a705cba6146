/*
 * Holds the header fields of one AC-3 or E-AC-3 sync frame. AC3Utils fills it when it parses a
 * frame or a dac3/dec3 box, and reads it back to build boxes and WAVEFORMATEX data. The fields are
 * public, so they can be written directly; the getters only read them.
 */
package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	public boolean eac3 = false;
	public int fscod = 0;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int bitRateCode = 0;
	public int bitrate = 0; // kbit/s
	public int sampleRate = 0;
	public int channels = 0;
	public int frameSize = 0;
	/**
	 * 1536 is six 256-sample blocks. E-AC-3 frame parsing replaces it with 256 times the block
	 * count.
	 */
	public int samplesPerFrame = 1536;
	public int channelLayout = 0; // DASH audio channel configuration mask (ETSI TS 102 366 table I.1.1)

	public AC3Frame()
	{
	}

	public boolean isEAC3()
	{
		return eac3;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	@Override
	public String toString()
	{
		return "{AC3Frame: " + (eac3 ? "E-AC-3" : "AC-3") + " sampleRate:" + sampleRate + " channels:" + channels + " acmod:" + acmod + " lfeon:" + lfeon + " bsmod:" + bsmod
				+ " bitrate:" + bitrate + " frameSize:" + frameSize + " samplesPerFrame:" + samplesPerFrame + "}";
	}
}
