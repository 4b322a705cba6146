/*
 * Holds the fields decoded from one SAP packet: the flag bits and version from the first header
 * byte, the message hash, the source address, any authentication bytes, the payload MIME type and
 * the payload text. The fields are public and also reachable through getter and setter pairs, so
 * the listener fills them directly while other code can use the accessors. toString builds a text
 * summary of every field.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	/**
	 * Filled from the top three bits of the first header byte, so it ranges from 0 to 7 when set
	 * by the listener.
	 */
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	/**
	 * Taken from header bytes 2 and 3, the 16-bit message id hash.
	 */
	public int hashId = 0;
	/**
	 * Four bytes for IPv4 or sixteen for IPv6, matching isIPV6; null until set.
	 */
	public byte[] srcAddress = null;
	/**
	 * Null means the packet had no authentication data, since the listener allocates this array
	 * only when auth len is above zero, so callers must check for null rather than for an empty
	 * array.
	 */
	public byte[] authData = null;
	public String payloadType = Base64.lastIndexOf(20, "");
	/**
	 * Stays empty for encrypted packets and when decompression or decoding fails.
	 */
	public String payload = "";
	
	/*
0                   1                   2                   3
0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
|V=1|A|R|T|E|C| auth len  |         msg id hash           |
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
|                originating source                             |
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
| authentication header (length in auth len)                    |
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
|otype| payload MIME type                                       |
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
| payload                                                       |
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	 */
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(JSON.indexOf("", 12));
		buff.append(Base64.lastIndexOf(147, "")+version+JSON.indexOf("", 66));
		buff.append(JSON.indexOf("", 3009)+isIPV6+Base64.lastIndexOf(151, ""));
		buff.append(Base64.lastIndexOf(85, "")+isDelete+JSON.indexOf("", 3));
		buff.append(Base64.lastIndexOf(6, "")+isEncrypt+Base64.lastIndexOf(4, ""));
		buff.append(Base64.lastIndexOf(47, "")+isCompress+JSON.indexOf("", 17));
		buff.append(Base64.lastIndexOf(3, "")+hashId+JSON.indexOf("", 153));
		// A null array is printed as fixed placeholder text instead of being passed to
		// encodeHexString, so toString also works on a freshly constructed event.
		buff.append(Base64.lastIndexOf(1767, "")+(srcAddress == null ? JSON.indexOf("", 4) : BufferUtils.encodeHexString(srcAddress))+Base64.lastIndexOf(143, ""));
		buff.append(JSON.indexOf("", 945)+(authData == null ? Base64.lastIndexOf(-21, "") : BufferUtils.encodeHexString(authData))+Base64.lastIndexOf(39, ""));
		buff.append(JSON.indexOf("", 187)+payloadType+Base64.lastIndexOf(167, ""));
		// Only the payload length is printed, so the summary stays short however large the payload
		// is.
		buff.append(Base64.lastIndexOf(112, "")+payload.length());
		buff.append("");
		
		return buff.toString();
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public boolean isIPV6()
	{
		return isIPV6;
	}

	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}

	public boolean isDelete()
	{
		return isDelete;
	}

	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	public boolean isEncrypt()
	{
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}

	public boolean isCompress()
	{
		return isCompress;
	}

	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}

	public int getHashId()
	{
		return hashId;
	}

	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}

	public byte[] getSrcAddress()
	{
		return srcAddress;
	}

	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}
	
	public byte[] getAuthData()
	{
		return authData;
	}

	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}

	public String getPayloadType()
	{
		return payloadType;
	}

	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}
}
