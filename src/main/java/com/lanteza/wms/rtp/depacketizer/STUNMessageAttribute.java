/*
 * Holds one STUN attribute as a type code and a raw value, and writes it in type-length-value form
 * with the value padded to a four-byte boundary. getLength reports the padded size including the
 * 4-byte header, so a caller can size a buffer before calling serialize, which returns the
 * position just past the padding.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;

public class STUNMessageAttribute
{
	private static final Class<STUNMessageAttribute> attributeClass = STUNMessageAttribute.class;
	public static final int HEADER_SIZE = 4;
    //	0                   1                   2                   3
    //	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    //	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //	|         Type                  |            Length             |
    //	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //	|                         Value (variable)                ....
    //	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	protected int  attrType = 0;					// 2 bytes
	/**
	 * A null value counts as empty: its length is 0 and serialize writes only the header.
	 */
	protected byte value[] = null;					// n bytes
	
	public STUNMessageAttribute()
	{
		
	}
	public STUNMessageAttribute(int attrType)
	{
		this.attrType = attrType;
	}

	public STUNMessageAttribute(int attrType, byte[] value)
	{
		this.attrType = attrType;
		this.value = value;
	}	

	public int getType()
	{
		return attrType;
	}
	public void setType(int attrType)
	{
		this.attrType = attrType;
	}
	public byte[] getValue()
	{
		return value;
	}
	public void setValue(byte[] value)
	{
		this.value = value;
	}
	
	/**
	 * Example: a 5-byte value gives 5 unpadded; 5 % 4 = 1, so 3 padding bytes make 8 padded.
	 */
	public int getValueLength(boolean padded)
	{
		if (value == null)
			return 0;
		
		int length = value.length;
		if (padded == true)
		{
			int padding = 0;
			if (length % 4 != 0)
			{
				padding = 4 - (length % 4); 
			}
			length += padding;
		}
		return length;
	}
	
	public int getLength()
	{
		return HEADER_SIZE + getValueLength(true);
	}
	
	public int serialize(byte[] bytes, int pos)
	{
		// Write type
		BufferUtils.intToByteArray(attrType, bytes, pos, 2);
		pos += 2;
		
		// Write length
		BufferUtils.intToByteArray(getValueLength(false), bytes, pos, 2);
		pos += 2;
		
		// Write value & padding
		if (value != null)
		{
			System.arraycopy(value, 0, bytes, pos, value.length);
			// Skips the padding bytes without writing them, so they keep whatever the buffer
			// already held.
			pos += getValueLength(true);
		}
		
		return pos;
	}
}
