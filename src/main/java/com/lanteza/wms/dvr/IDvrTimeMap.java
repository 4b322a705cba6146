/*
 * Extends a channel manifest with a time map that converts between DVR time, UTC and packet time
 * in both directions, and tests whether a time given in a chosen scale falls within it.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public long utcToDvr(long utcTimeTarget);
	public long toDvr(long time, IDvrConstants.DvrTimeScale dvrTimeScale);
	public long ptToDvr(long packetTime);
	public long dvrToUtc(long dvrTime);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale dvrTimeScale);
	public long dvrToPt(long dvrTime);
}
