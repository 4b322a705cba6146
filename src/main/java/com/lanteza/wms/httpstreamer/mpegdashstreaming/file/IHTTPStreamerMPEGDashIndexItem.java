package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import java.util.Date;

import com.lanteza.wms.drm.cenc.CencInfo;

// one segment of a rendition's index: its number, time span (milliseconds) and the CENC key it is encrypted with
public interface IHTTPStreamerMPEGDashIndexItem
{
	public int getIndex();

	public void setIndex(int index);

	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);

	public Date getCreationDate();

	public void setCreationDate(Date creationDate);

	public CencInfo getEncInfo();

	public void setEncInfo(CencInfo encInfo);
}
