package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Where a chunk asked of one store (by playlist index or time) is actually found: in which store, at which index, with which time delta.
 */
public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	public long requestedKey;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedKey, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedKey = requestedKey;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		return "alignedEntry{requested:" + (requestedStore == null ? null : requestedStore.getStreamName()) + "/" + requestedKey
				+ " actual:" + (actualStore == null ? null : actualStore.getStreamName()) + "/" + actualStoreIndex + " delta:" + delta + "}";
	}
}
