/*
 * The alignment of one set of DVR stores, one store a bitrate, which DvrMbrAlignmentManager keeps
 * by getId. It maps a store's chunk index or a time to the store, index and delta where that chunk
 * is actually found. It also gives the stores and alignment entries by bitrate.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry entry);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);
	public void recalculateHighwater();
	public String getId();
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long bitRate);
	public Set<Long> getHigherBitRates(Long bitRate);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public int getMinimumGapSize();
}
