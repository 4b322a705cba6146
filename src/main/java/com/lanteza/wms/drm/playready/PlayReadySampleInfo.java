package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/** The encryption entry of one sample in a sample encryption box: its IV and, for video, its subsample pairs. */
public class PlayReadySampleInfo
{
	private byte[] iv = null;
	private List<int[]> subSamples = null;

	public PlayReadySampleInfo(byte[] iv, List<int[]> subSamples)
	{
		this.iv = iv;
		this.subSamples = subSamples;
	}

	public byte[] getIV()
	{
		return iv;
	}

	public List<int[]> getSubSamples()
	{
		return subSamples;
	}

	/** The entry as the box holds it: IV, then a 2 byte pair count and 2 byte clear, 4 byte encrypted counts. */
	public byte[] toBytes()
	{
		int len = iv.length + (subSamples == null ? 0 : 2 + 6 * subSamples.size());
		byte[] bytes = new byte[len];
		System.arraycopy(iv, 0, bytes, 0, iv.length);
		if (subSamples != null)
		{
			int pos = iv.length;
			BufferUtils.intToByteArray(subSamples.size(), bytes, pos, 2);
			pos += 2;
			for (int[] pair : subSamples)
			{
				BufferUtils.intToByteArray(pair[0], bytes, pos, 2);
				BufferUtils.intToByteArray(pair[1], bytes, pos + 2, 4);
				pos += 6;
			}
		}
		return bytes;
	}

	/** Reads one entry at the reader's position. */
	public static PlayReadySampleInfo read(IRandomAccessReader reader, int ivSize, boolean hasSubSamples)
	{
		byte[] iv = new byte[ivSize];
		reader.read(iv, 0, ivSize);
		List<int[]> subSamples = null;
		if (hasSubSamples)
		{
			byte[] buffer = new byte[6];
			reader.read(buffer, 0, 2);
			int count = BufferUtils.byteArrayToInt(buffer, 0, 2);
			subSamples = new ArrayList<int[]>(count);
			for (int i = 0; i < count; i++)
			{
				reader.read(buffer, 0, 6);
				subSamples.add(new int[] {BufferUtils.byteArrayToInt(buffer, 0, 2), BufferUtils.byteArrayToInt(buffer, 2, 4)});
			}
		}
		return new PlayReadySampleInfo(iv, subSamples);
	}
}
