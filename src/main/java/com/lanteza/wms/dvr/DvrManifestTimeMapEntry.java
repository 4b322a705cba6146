/*
 * Describes one time map manifest entry of type 998, tying a chunk index to DVR, packet and UTC
 * start times plus an optional TimeMapRecord. The constructor passes dvrTime twice to the base
 * entry, once as the DVR start. serialize writes a binary record to a DataOutputStream.
 * getManifestRepresentation builds a text element from the base class's common attributes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * A time map entry (type 998): from this chunk index on, DVR time maps to packet and UTC time by the given record.
 */
public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> LOG_CLASS = DvrManifestTimeMapEntry.class;

	private int chunkIndex = 0;
	private TimeMapRecord timeMapping = null;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrTime, long packetStartTime, long utcStartTime, TimeMapRecord timeMapping)
	{
		super(998, index, dvrTime, dvrTime, packetStartTime, utcStartTime);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}

	@Override
	public void serialize(DataOutputStream dataOutputStream)
	{
		try
		{
			// Field order here is the binary layout: version byte, type, index, DVR start, chunk
			// index, packet time, UTC time, then a length-prefixed record. A reader must consume
			// the fields in the same order.
			dataOutputStream.writeByte(SERIALIZE_CURRENT_VERSION);
			dataOutputStream.writeInt(type);
			dataOutputStream.writeInt(index);
			dataOutputStream.writeLong(dvrStart);
			dataOutputStream.writeInt(chunkIndex);
			dataOutputStream.writeLong(packetTime);
			dataOutputStream.writeLong(utcTime);
			// A null mapping is written as length 0 with no bytes after it, so a reader sees an
			// empty record.
			if (timeMapping == null)
				dataOutputStream.writeInt(0);
			else
			{
				// The buffer is sized by getSerializeSize. Only the length that serialize returns
				// is used as the prefix and written out.
				byte[] data = new byte[timeMapping.getSerializeSize()];
				int len = timeMapping.serialize(data, 0);
				dataOutputStream.writeInt(len);
				dataOutputStream.write(data, 0, len);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged here rather than passed to the caller.
			WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrManifestTimeMapEntry.serialize: " + e.toString(), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// The text is the common prefix, then the chunk index attribute, then an optional name
		// attribute, then a self-closing end.
		StringBuilder ret = new StringBuilder(getCommonInitialTextRepString());
		ret.append(String.format(" %s=\"%d\"", MANIFESTFILE_KEY_CHUNKINDEX, chunkIndex));
		// The name attribute is added only when both the mapping and its name are non-null.
		if (timeMapping != null && timeMapping.name != null)
			ret.append(String.format(" %s=\"%s\"", MANIFESTFILE_KEY_NAME, timeMapping.name));
		ret.append("/>");
		return ret.toString();
	}

	@Override
	public String toString()
	{
		return "timeMapEntry{index:" + index + " chunkIndex:" + chunkIndex + " dvr:" + dvrStart + " packet:" + packetTime + " utc:" + utcTime + " " + timeMapping + "}";
	}
}
