package com.lanteza.wms.mediawriter.webm;

/** An open EBML master element: where its size field is, to be filled in when the element is closed. */
public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizePosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}
}
