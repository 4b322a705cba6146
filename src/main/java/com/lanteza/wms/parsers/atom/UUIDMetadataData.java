/*
 * Wraps a raw metadata byte array; toString reports its length, using zero for a null array,
 * followed by a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data = null;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf(3 * 53, ""),
			data == null ? 0 : data.length,
			DebugUtils.formatBytesShort(data));
	}
}
