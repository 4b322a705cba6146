package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.List;

/** One encrypted sample: its bytes (clear and encrypted parts), its IV and, for video, its subsample pairs. */
public class PlayReadyEncryptionResult
{
	private PacketFragmentList fragments = null;
	private byte[] iv = null;
	private List<int[]> subSamples = null;

	public PlayReadyEncryptionResult(PacketFragmentList fragments, byte[] iv, List<int[]> subSamples)
	{
		this.fragments = fragments;
		this.iv = iv;
		this.subSamples = subSamples;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIV()
	{
		return iv;
	}

	/** Pairs of clear and encrypted byte counts; null when the whole sample is encrypted. */
	public List<int[]> getSubSamples()
	{
		return subSamples;
	}
}
