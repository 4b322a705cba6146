package com.lanteza.wms.stream;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/** How a media file read is encrypted: the method (0 none, 1 PlayReady) and the key to decrypt it with. */
public class MediaReaderEncInfo
{
	private int encMethod = 0;
	private PlayReadyKeyInfo playReadyDecryptorKey = null;

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return playReadyDecryptorKey;
	}

	public void setPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyDecryptorKey)
	{
		this.playReadyDecryptorKey = playReadyDecryptorKey;
	}
}
