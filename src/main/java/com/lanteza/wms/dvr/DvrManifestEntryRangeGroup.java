/*
 * Collects the entry ranges to purge, at most one for each manifest channel when getEntriesToPurge
 * fills it, and passes them to purgeEntries. Null ranges are ignored. serialize writes a version
 * byte, the range count and each range's bytes with their length in front; deserialize clears the
 * list and reads that layout back.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The index ranges, one a manifest channel (entry type), of entries to purge.
 */
public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> LOG_CLASS = DvrManifestEntryRangeGroup.class;

	private List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public void addRange(DvrManifestEntryRange range)
	{
		// A null range is ignored rather than stored.
		if (range != null)
			ranges.add(range);
	}

	public List<DvrManifestEntryRange> getRanges()
	{
		return ranges;
	}

	public DvrManifestEntryRange getRange(int type)
	{
		for (DvrManifestEntryRange range : ranges)
		{
			// Returns the first range of that type, or null if there is none.
			if (range.getType() == type)
				return range;
		}
		return null;
	}

	public boolean isEmpty()
	{
		// True also when the group holds no ranges at all.
		for (DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
				return false;
		}
		return true;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try
		{
			out.writeByte(1);
			out.writeInt(ranges.size());
			for (DvrManifestEntryRange range : ranges)
			{
				byte[] data = range.serialize();
				out.writeInt(data.length);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrManifestEntryRangeGroup.serialize: " + e.toString(), e);
		}
		return bos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		// The list is cleared first; if decoding fails, the ranges read so far stay and the error
		// is only logged.
		ranges.clear();
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.get();
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				byte[] rangeData = new byte[bb.getInt()];
				bb.get(rangeData);
				DvrManifestEntryRange range = new DvrManifestEntryRange();
				range.deserialize(rangeData);
				ranges.add(range);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrManifestEntryRangeGroup.deserialize: " + e.toString(), e);
		}
	}

	@Override
	public String toString()
	{
		return "entryRangeGroup" + ranges;
	}
}
