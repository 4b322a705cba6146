package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One RTMP message as read from a client or server: its header fields and its body, filled chunk by chunk.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int dataLen = 0;
	private AMFDataList message = null;

	public void addData(byte[] buf, int offset, int len)
	{
		if (dataLen + len > data.length)
		{
			byte[] newData = new byte[Math.max(size, dataLen + len)];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buf, offset, data, dataLen, len);
		dataLen += len;
		message = null;
	}

	/**
	 * The body bytes read so far.
	 */
	public byte[] getData()
	{
		if (dataLen == data.length)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	public boolean isPartial()
	{
		return dataLen < size;
	}

	/**
	 * The body as AMF values; AMF3 messages (types 17, 15, 16) begin with a 0 format byte that is skipped.
	 */
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			int offset = 0;
			if ((type == 17 || type == 15 || type == 16) && dataLen > 0 && data[0] == 0)
				offset = 1;
			message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * The chunk stream id the message came on.
	 */
	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
