package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/** The protection system header of a protected file: its system id and its data (a PlayReady object). */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/** The system id as a GUID string: 8-4-4-4-12 upper case hex digits. */
	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;
		String hex = BufferUtils.encodeHexString(systemId).toUpperCase();
		if (hex.length() != 32)
			return hex;
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
