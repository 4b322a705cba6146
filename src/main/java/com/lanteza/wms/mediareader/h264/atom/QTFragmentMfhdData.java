package com.lanteza.wms.mediareader.h264.atom;

/**
 * What one movie fragment (moof) says of one track (its tfhd and truns): the defaults, the data
 * offset, the track's sample number at the fragment's start and the samples of its truns so far;
 * doFileoffset when a run's data lies at the start of the next media data (mdat) instead.
 */
public class QTFragmentMfhdData
{
	public int trakId = -1;
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
