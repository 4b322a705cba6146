package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment (moof): where it starts and, by track id in the order of its track fragments,
 * what it says of each track.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom qatom)
	{
		super(qatom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	/**
	 * The runs of this fragment that named no data offset lie one after the other, in track fragment
	 * order, from the start of the media data at mdatFileOffset.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		long pos = mdatFileOffset;
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (data.doFileoffset)
				pos = mediaContainer.getFragmentTrakData(data.trakId).fillChunkFileOffsets(pos);
		}
	}
}
