package com.lanteza.wms.drm.playready;

/** The PlayReady protection of a track (its sinf box): original format, algorithm, IV size and key id. */
public class PlayReadyTrackInfo
{
	private String dataType = null;
	private int algorithmID = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int ivSize = 8;
	private byte[] keyID = null;

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
}
