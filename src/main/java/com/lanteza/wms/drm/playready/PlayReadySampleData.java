package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of one fragment, in sample order, as the PlayReady sample encryption box
 * (written by MP4FragmentWriter) holds them. A key id set here overrides the track's.
 */
public class PlayReadySampleData
{
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int count = 0;
	private int size = 0;
	private boolean subSamples = false;
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int ivLen = 8;

	public void add(PlayReadyEncryptionResult result)
	{
		add(new PlayReadySampleInfo(result.getIV(), result.getSubSamples()));
	}

	public void add(PlayReadySampleInfo info)
	{
		if (info == null)
			return;
		byte[] entry = info.toBytes();
		fragments.add(new PacketFragment(entry, 0, entry.length));
		count++;
		size += entry.length;
		ivLen = info.getIV().length;
		if (info.getSubSamples() != null)
			subSamples = true;
	}

	/** Adds the entry of a sample of an already encrypted file. */
	public void add(IRandomAccessReader reader, QTAtomtrak track, long sampleNum)
	{
		add(track.getPlayReadySampleInfo(reader, sampleNum));
	}

	/** Joins the entries into one fragment once the fragment's samples are all added. */
	public void flush()
	{
		if (fragments.size() <= 1)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		for (PacketFragment fragment : fragments)
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		byte[] bytes = out.toByteArray();
		fragments.clear();
		fragments.add(new PacketFragment(bytes, 0, bytes.length));
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
