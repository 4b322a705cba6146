package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

// CENC sample auxiliary information of one sample: its IV and, for video, its clear/encrypted sub-samples
public class MPEGDashSampleAuxiliaryData
{
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	public byte[] iv = new byte[0];
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	// size of this sample's entry in the senc box (and its saiz entry)
	public int getSize()
	{
		int size = iv == null ? 0 : iv.length;
		if (subSamples.size() > 0)
			size += 2 + subSamples.size() * 6;
		return size;
	}
}
