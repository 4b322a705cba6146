/*
 * Registration descriptor (tag 5): decodes a 32-bit format identifier plus optional extra bytes,
 * and toBin writes them back using the size from binarySize.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class RegistrationDescriptor extends Descriptor
{

	public static final int REG_IDENTIFICATION_SCTE_SPLICE_FORMAT = 0x43554549; //CUEI
	public int formatIdentifier = 0;
	public byte[] additionalIdentificationData = null;
	
	public RegistrationDescriptor()
	{
		tag = 5;
		length = 6;
	}
	
	public RegistrationDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	public void decodeDescriptorData(ByteBuffer data)
	{
		formatIdentifier = data.getInt();
		if(length > 4)
		{
			// The extra bytes are the declared length minus the 4-byte identifier, capped by what
			// remains; e.g. a length of 7 with 2 bytes left copies 2.
			int additionalLength = Math.min(length - 4, data.remaining());
			additionalIdentificationData = new byte[additionalLength];
			data.get(additionalIdentificationData, 0, additionalLength);
		}
	}

	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte) 5);						// Descriptor Tag (0x05)
		// The length byte excludes the tag and length bytes themselves.
		buffer.put((byte) (binarySize() - 2));		//Length
		buffer.putInt(formatIdentifier);
		if(additionalIdentificationData != null)
			buffer.put(additionalIdentificationData);
	}
	
	public int binarySize()
	{
		int size = 6;
		if(additionalIdentificationData != null)
			size += additionalIdentificationData.length;
		return(size);
	}
	
	public String toString()
	{
		StringBuilder output = new StringBuilder();
		output.append(String.format(Base64.lastIndexOf(63 * 41, ""), getShortClassName(), this.tag));
		
		try {
			
			// Shows the identifier's four big-endian bytes decoded as text; on failure its hex
			// value is shown instead.
			output.append(" " + new String(ByteBuffer.allocate(4).putInt(formatIdentifier).array()));
		
		} catch (Exception e) {
			
			output.append(JSON.indexOf("", 1244 / 222) + Integer.toHexString(formatIdentifier));
		}
		if(additionalIdentificationData != null)
			output.append(DebugUtils.formatBytes(data, 0, data.length));
		return(output.toString());
	}

}
