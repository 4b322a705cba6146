/*
 * Holds one SEI message: its payload type, its own copy of the payload, and the index of the SEI
 * NAL unit it came from, which stays -1 until set. Later changes to the source array do not reach
 * the copy, but getPayload returns the internal array itself.
 */
package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payload = null;
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] data, int offset, int len)
	{
		this.payloadType = payloadType;
		this.payload = new byte[len];
		System.arraycopy(data, offset, this.payload, 0, len);
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public int getPayloadSize()
	{
		return payload.length;
	}

	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
