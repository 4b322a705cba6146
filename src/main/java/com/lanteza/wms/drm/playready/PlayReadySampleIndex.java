package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;

/**
 * Where the sample encryption entries of one movie fragment lie in a PIFF file (found in its sample encryption
 * box), with the box's flags and, when the box overrides the track's, its algorithm, IV size and key id.
 */
public class PlayReadySampleIndex
{
	public static final int FLAG_OVERRIDE_TRACK = 0x01;
	public static final int FLAG_SUBSAMPLES = 0x02;

	private int flags = 0;
	private int algorithmID = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int ivSize = 8;
	private byte[] keyID = null;
	private boolean localKeyId = false;
	private long filePos = 0;
	private int size = 0;

	/** Reads the entry of the n-th sample of the fragment (entries have no fixed size, so those before it are read). */
	public PlayReadySampleInfo getSampleInfo(IRandomAccessReader reader, int sampleIndex)
	{
		reader.seek(filePos);
		PlayReadySampleInfo info = null;
		for (int i = 0; i <= sampleIndex; i++)
			info = PlayReadySampleInfo.read(reader, ivSize, isSubSamples());
		return info;
	}

	public boolean isSubSamples()
	{
		return (flags & FLAG_SUBSAMPLES) != 0;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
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

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
