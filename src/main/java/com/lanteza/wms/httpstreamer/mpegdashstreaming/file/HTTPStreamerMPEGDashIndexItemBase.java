/*
 * Stores one MPEG-DASH segment entry as plain mutable fields behind the item interface. It is
 * abstract, so the index items used elsewhere extend it. The index, start and stop are 0 until
 * set, and creationDate and encInfo stay null until set. The setters store what they are given
 * without checking order or range.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import java.util.Date;

import com.lanteza.wms.drm.cenc.CencInfo;

public abstract class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private Date creationDate = null;
	private CencInfo encInfo = null;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
