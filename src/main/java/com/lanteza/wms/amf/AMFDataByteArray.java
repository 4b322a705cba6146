/*
 * Holds raw bytes that are written as an AMF3 byte array; in an AMF0 stream it writes the AMF3
 * switch marker first and then the AMF3 body. The context's encoding is not changed while it
 * writes.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * An AMF3 byte array. AMF0 has no byte array, so in an AMF0 stream it is written after an AMF3 switch marker.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] bytes;

	public AMFDataByteArray(byte[] bytes)
	{
		this.type = DATA_TYPE_AMF3_BYTEARRAY;
		// A null array is stored as an empty one, so size() and toString do not fail.
		this.bytes = bytes == null ? new byte[0] : bytes;
	}

	public Object getValue()
	{
		return bytes;
	}

	public byte[] toArray()
	{
		return bytes;
	}

	public int size()
	{
		return bytes.length;
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		// A full marked value is read, and its bytes are taken only when it is a byte array;
		// otherwise the current bytes stay.
		AMFData data = AMFData.deserializeInnerObject(buffer, ctx);
		if (data instanceof AMFDataByteArray)
			bytes = ((AMFDataByteArray)data).bytes;
	}

	public void serialize(DataOutputStream os, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
				os.write(DATA_TYPE_AMF3_SWITCH);
			os.write(AMF3_BYTEARRAY);
			int ref = ctx.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(os, ref << 1);
				return;
			}
			// Five bytes give header 11: the length shifted left, with the inline bit set.
			AMF3Utils.serializeInt(os, (bytes.length << 1) | 1);
			os.write(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize", e);
		}
	}

	public String toString()
	{
		return "ByteArray[" + bytes.length + "]";
	}
}
