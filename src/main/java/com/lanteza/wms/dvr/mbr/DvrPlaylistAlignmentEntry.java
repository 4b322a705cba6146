package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{

	/**  The stream name. */
	private String streamName;

	/**  The store. */
	private IDvrStreamStore store;

	/**  The bit rate. */
	private long bitRate;
	
	/**
	 * @return time scale used by the parent 
	 */
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return playlistAlignment.getTimeScale();
	}
	
	/**
	 * The Class AlignerItem.
	 */
	public class AlignerItem
	{

		/**  The playlist index. */
		public long playlistIndex, 
		/**  The store index. */
		storeIndex, 
		/**  The dvr start. */
		dvrStart,
		/**  The delta. */
		delta;

		/**  The alt entry. */
		public DvrMbrAlternateEntry altEntry;

		/**
		 * Instantiates a new aligner item.
		 *
		 * @param playlistIndex the playlist index
		 * @param storeIndex the store index
		 * @param dvrStart the dvr start
		 * @param delta the delta
		 * @param altEntry the alt entry
		 */
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if (altEntry == null)
				return String.format(JSON.indexOf("", 7 * 59), playlistIndex, storeIndex, dvrStart, delta);
			return String.format(Base64.lastIndexOf(14 - 4, ""), playlistIndex, dvrStart, delta, altEntry);
		}
	}

	/**  The aligner items. */
	private final TreeMap<Long, AlignerItem> alignerItems = new TreeMap<Long, AlignerItem>();

	/**  The playlist index by dvr time. */
	private final TreeMap<Long, Long> playlistIndexByDvrTime = new TreeMap<Long,Long>();

	/**  The playlist index by store index. */
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long,Long>();

	/**  The playlist alignment object. */
	private IDvrMbrPlaylistAlignment playlistAlignment;

	/**  The last alignment time. */
	private long lastAlignmentTime = 0;

	/**  The last alignment store index. */
	private int lastAlignmentStoreIndex = 0;

	/**  The next playlist index. */
	private long nextPlaylistIndex = 0;

	/**  The next playlist dvr time. */
	private long nextPlaylistDvrTime = 0;

	/**  The last span. */
	private DvrChunkSpan lastSpan;

	/**  The gap at end. */
	private boolean gapAtEnd = false;

	/**
	 * Instantiates a new DVR Playlist Alignment Entry.
	 *
	 * @param playlistAlignment the playlist alignment
	 * @param store the store
	 * @param bitrate the bitrate
	 */
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitrate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitrate;
	}

	/**
	 * Gets the stream name.
	 *
	 * @return the stream name
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Gets the store items.
	 *
	 * @return the store items
	 */
	synchronized public List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> items = new ArrayList<AlignerItem>();
		items.addAll(alignerItems.values());
		return items;
	}

	/**
	 * Gets the bit rate.
	 *
	 * @return the bit rate
	 */
	public Long getBitRate()
	{
		return bitRate;
	}

	/**
	 * Gets the store.
	 *
	 * @return the store
	 */
	public IDvrStreamStore getStore()
	{
		return store;
	}

	/**
	 * Sets the time of last alignment operation.
	 *
	 * @param lastAlignmentTime the new last alignment time
	 */
	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	/**
	 * Adds the span.
	 *
	 * @param playlistIndex the playlist index
	 * @param storeIndex the store index
	 * @param dvrTime the dvr time
	 * @param delta the delta
	 */
	synchronized public void addSpan(long playlistIndex, long storeIndex, long dvrTime, long delta)
	{
		alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrTime, delta, null));
		playlistIndexByDvrTime.put(dvrTime, playlistIndex);
		playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistIndex);
	}

	/**
	 * Associates the playlist index with the alternate entry.
	 *
	 * @param playlistIndex the playlist index
	 * @param altEntry the alt entry
	 * @param storeIndex the store index
	 * @param dvrTime the dvr time
	 * @param delta the delta
	 */
	synchronized public void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrTime, long delta)
	{
		alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrTime, delta, altEntry));
		playlistIndexByDvrTime.put(dvrTime, playlistIndex);
	}

	/**
	 * Removes the specified entry.
	 *
	 * @param item the item
	 */
	synchronized public void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrTime = item.dvrStart;
		long storeIndex = item.storeIndex;

		alignerItems.remove(playlistIndex);
		playlistIndexByDvrTime.remove(dvrTime);
		
		if (storeIndex >= 0)
			playlistIndexByStoreIndex.remove(storeIndex);
	}

	/**
	 * Removes the alternates on end .
	 */
	synchronized public void removeAlternatesOnEnd()
	{
		while (!alignerItems.isEmpty())
		{
			Long lastKey = alignerItems.lastKey();
			AlignerItem item = alignerItems.get(lastKey);
			if (item != null && item.altEntry != null)
			{
				nextPlaylistDvrTime = item.dvrStart;
				nextPlaylistIndex = item.playlistIndex;
				removeItem(item);
			}
			else
				break;
		}
	}
	
	/**
	 * Checks for entry.
	 *
	 * @param playlistIndex the playlist index
	 * @return true, if successful
	 */
	public boolean hasEntry(long playlistIndex)
	{
		boolean hasEntry = false;
		AlignerItem item = CollectionUtils.floorValue(alignerItems, playlistIndex);
		if (item != null)
			hasEntry = item.altEntry == null;
		return hasEntry;
	}

	/**
	 * Checks for alternative.
	 *
	 * @param playlistIndex the playlist index
	 * @return true, if successful
	 */
	public boolean hasAlternative(long playlistIndex)
	{
		boolean hasEntry = false;
		AlignerItem item = alignerItems.get(playlistIndex);
		if (item != null)
			hasEntry = item.altEntry != null;
		return hasEntry;
	}
	
	/**
	 * Checks for entry by time.
	 *
	 * @param dvrTime the dvr time
	 * @return true, if successful
	 */
	public boolean hasEntryByTime(long dvrTime)
	{
		boolean hasEntry = false;
		Long playlistTime = CollectionUtils.floorKey(playlistIndexByDvrTime, dvrTime);
		if (playlistTime == null)
			return hasEntry;
		Long codeIndex = playlistIndexByDvrTime.get(playlistTime);
		if (codeIndex == null)
			return hasEntry;
		AlignerItem item = alignerItems.get(codeIndex);
		if (item != null)
			hasEntry = item.altEntry == null;
		return hasEntry;
	}

	/**
	 * Checks for alternative by time.
	 *
	 * @param dvrTime the dvr time
	 * @return true, if successful
	 */
	public boolean hasAlternativeByTime(long dvrTime)
	{
		boolean hasEntry = false;
		Long playlistTime = CollectionUtils.floorKey(playlistIndexByDvrTime, dvrTime);
		if (playlistTime == null)
			return hasEntry;
		Long codeIndex = playlistIndexByDvrTime.get(playlistTime);
		if (codeIndex == null)
			return hasEntry;
		AlignerItem item = alignerItems.get(codeIndex);
		if (item != null)
			hasEntry = item.altEntry != null;
		return hasEntry;
	}
	
	/**
	 * Gets the store index.
	 *
	 * @param playlistIndex the playlist index
	 * @return the store index
	 */
	synchronized public long getStoreIndex(long playlistIndex)
	{
		Long lastPlaylistIndex = CollectionUtils.floorKey(alignerItems, playlistIndex);
		if (lastPlaylistIndex == null)
			return playlistIndex;
		AlignerItem item = alignerItems.get(lastPlaylistIndex);
		long delta = lastPlaylistIndex - item.storeIndex;
		return playlistIndex - delta;
	}

	/**
	 * Gets the playlist index.
	 *
	 * @param storeIndex the store index
	 * @return the playlist index
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		Long lastStoreIndex = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeIndex);
		if (lastStoreIndex == null)
			return -1;
		Long playlistIndex = playlistIndexByStoreIndex.get(lastStoreIndex);
		if (playlistIndex == null)
			return -1;
		long offset = storeIndex - lastStoreIndex;
		return playlistIndex + offset;
	}

	/**
	 * Gets the store adjusted time.
	 *
	 * @param dvrTime the dvr time
	 * @return the store adjusted time
	 */
	synchronized public long getStoreAdjustedTime(long dvrTime)
	{
		Long playlistTime = CollectionUtils.floorKey(playlistIndexByDvrTime, dvrTime);
		if (playlistTime == null)
			return dvrTime;
		Long codeIndex = playlistIndexByDvrTime.get(playlistTime);
		if (codeIndex == null)
			return dvrTime;
		AlignerItem item = alignerItems.get(codeIndex);
		return dvrTime - item.delta;
	}

	/**
	 * Gets the store delta.
	 *
	 * @param playlistIndex the playlist index
	 * @return the store delta
	 */
	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem entry = CollectionUtils.floorValue(alignerItems, playlistIndex);
		if (entry == null)
			return 0;
		return entry.delta;
	}

	/**
	 * Gets the delta since last alignment.
	 *
	 * @param manifestIndex the manifest index
	 * @return the delta since last alignment
	 */
	public long getDeltaSinceLastAlignment(int manifestIndex)
	{
		return store.getManifest().getDvrTime(manifestIndex) - lastAlignmentTime;
	}

	/**
	 * Mark last alignment operation.
	 *
	 * @param playlistIndex the playlist index
	 * @param dvrTime the dvr time
	 * @param span the span
	 * @param gapAtEnd the gap at end
	 */
	public void markLastAlignment(long playlistIndex, long dvrTime, DvrChunkSpan span, boolean gapAtEnd)
	{
		this.gapAtEnd = gapAtEnd;
		this.nextPlaylistIndex = playlistIndex;
		this.nextPlaylistDvrTime = dvrTime;
		DvrManifestEntry entry = store.getManifest().getLastRecordedEntry(playlistAlignment.getAlignmentType());
		if (entry != null)
		{
			lastAlignmentTime = entry.getStopTimecode();
			lastAlignmentStoreIndex = entry.getIndex();
		}
		if (span != null)
			lastSpan = span;
	}

	/**
	 * Ended on gap.
	 *
	 * @return true, if successful
	 */
	public boolean endedOnGap()
	{
		return gapAtEnd;
	}

	/**
	 * Gets the last span.
	 *
	 * @return the last span
	 */
	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}

	/**
	 * Gets the last playlist index.
	 *
	 * @return the last playlist index
	 */
	synchronized public long getLastPlaylistIndex()
	{
		if (alignerItems.isEmpty())
			return -1;
		return alignerItems.lastKey();
	}

	/**
	 * Gets the last alignment store index.
	 *
	 * @return the last alignment store index
	 */
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	/**
	 * Gets the next playlist index.
	 *
	 * @return the next playlist index
	 */
	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	/**
	 * Gets the next playlist dvr time.
	 *
	 * @return the next playlist dvr time
	 */
	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	@Override
	public String toString()
	{
		String str = Base64.lastIndexOf(160 / 43, "") + bitRate + Base64.lastIndexOf(38 + 78, "") + streamName + JSON.indexOf("", 33 * 23);
		if (alignerItems == null || alignerItems.isEmpty())
			return str;

		for (Long index : alignerItems.keySet())
			str += String.format(Base64.lastIndexOf(973 / 250, ""), index, alignerItems.get(index));
		return str;
	}
}
