/*
 * Shares one alignment between all requests for the same ordered stores, through a single
 * instance. determineId builds the key from the stores. The second getDvrMbrPlaylistAlignment
 * either returns the alignment already kept under that key or creates one, stores it and
 * calculates it. No entries are removed in this class.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the playlist alignments of sets of DVR stores (one store a bitrate), by an id made from the stores.
 */
public class DvrMbrAlignmentManager
{
	private static final DvrMbrAlignmentManager instance = new DvrMbrAlignmentManager();

	private Map<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static DvrMbrAlignmentManager getInstance()
	{
		return instance;
	}

	public String determineId(Collection<IDvrStreamStore> stores)
	{
		StringBuilder id = new StringBuilder();
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			if (id.length() > 0)
				id.append('|');
			// Each non-null store adds its context string and its identity hash in hex, joined by
			// '|'. The id therefore depends on store order and on the store objects themselves,
			// not just on their names; null stores are skipped.
			id.append(store.getContextStr()).append('@').append(Integer.toHexString(System.identityHashCode(store)));
		}
		return id.toString();
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return id == null ? null : alignments.get(id);
	}

	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		// Null lists, an empty store list, or a bitrate count that differs from the store count
		// give null.
		if (bitrates == null || stores == null || stores.isEmpty() || bitrates.size() != stores.size())
			return null;

		String id = determineId(stores);
		DvrMbrPlaylistAlignmentBase alignment;
		synchronized (this)
		{
			IDvrMbrPlaylistAlignment existing = alignments.get(id);
			if (existing != null)
				return existing;
			// A single store gets the simple alignment; two or more get the gap-filling one.
			if (stores.size() == 1)
				alignment = new DvrMbrSimplePlaylistAlignment(bitrates, stores);
			else
				alignment = new DvrMbrPlaylistAlignment(bitrates, stores);
			alignments.put(alignment.getId(), alignment);
		}
		// This runs outside the lock, after the alignment is stored, so another thread asking for
		// the same stores meanwhile can get this alignment before its first calculation ends.
		alignment.recalculateAlignment(true);
		return alignment;
	}
}
