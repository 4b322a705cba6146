/*
 * Builds a manifest by hand with a codec entry, one named time map record, an onMetadata entry and
 * five 2-second chunks on channels 9 and 8. It checks that serializing the manifest and reading it
 * into a DvrInternalManifest keeps entries, lookups and time conversions. It also checks that
 * purging by DVR time removes leading entries while the time map stays usable, and that named time
 * map records serialize back to back.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrManifestTest
{
	private static DvrManifestBase recordedManifest()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestCodecEntry(0, 0, 1000, 5000, null, null));
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 1000, 5000, new TimeMapRecord(0, 1000, 5000, "start")));
		entries.add(new DvrManifestOnMetadataEntry(0, 0, 1000, 5000, new DvrChunkArtifact("c0", "m0", 3), new byte[] {2, 0, 10}));
		for (int i = 0; i < 5; i++)
		{
			// Each chunk spans DVR time i*2000 to i*2000+2000, with packet and UTC times offset by
			// the same 1000 and 5000 as the time map record, so chunk 4 ends at 10000.
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 1000 + i * 2000, 5000 + i * 2000, new DvrChunkArtifact("c0", "v" + i, 1000)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000, i * 2000 + 2000, 1000 + i * 2000, 5000 + i * 2000, new DvrChunkArtifact("c0", "a" + i, 100)));
		}
		DvrManifestBase manifest = new DvrManifestBase();
		manifest.addToManifest(entries);
		return manifest;
	}

	@Test
	public void manifestIsWrittenAndReadBackWithItsEntriesAndTimeMap()
	{
		DvrManifestBase written = recordedManifest();
		// Indexes 0 to 4 were used, so the next chunk index is 5; one time map record gives a next
		// time map index of 1.
		assertEquals(5, written.getNextChunkIndex());
		assertEquals(1, written.getNextTimeMapIndex());

		DvrInternalManifest read = new DvrInternalManifest();
		read.deserialize(written.serialize(false));

		assertTrue(read.hasVideo() && read.hasAudio() && read.hasOnMetadata() && !read.hasData());
		assertEquals(5, read.getRecordedEntries(9).size());
		assertEquals(10000, read.getLastRecordedEntry(8).getStopTimecode());
		assertEquals("v3", ((DvrManifestChunkEntry)read.getRecordedEntryByIndex(9, 3)).getDvrArtifact().artifact);
		assertEquals(5, read.getNextChunkIndex());
		assertEquals(2, read.getRecordedEntries(9, 4000, 8000).size());
		// 4500 falls inside chunk 2, which starts at 4000.
		assertEquals(4000, read.getClosestStartTime(9, 4500));
		// The record maps DVR 0 to packet 1000 and UTC 5000: packet 7000 gives 7000 - 1000 = 6000,
		// and UTC 8000 gives 8000 - 5000 = 3000.
		assertEquals(6000, read.getTimeMap().toDvr(7000, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertEquals(3000, read.getTimeMap().toDvr(8000, IDvrConstants.DvrTimeScale.UTC_TIME));
		assertEquals("start", ((DvrManifestTimeMapEntry)read.getTimeMap().getLastRecordedEntry()).getTimeMapping().getName());
		assertNotNull(read.getCodecEntryForTime(9000));
		assertArrayEquals(new byte[] {2, 0, 10}, read.getMetadataEntryForTime(3000).getData());

		// the repeater's initial manifest carries its channels without their entries
		DvrInternalManifest empty = new DvrInternalManifest();
		empty.deserialize(written.serialize(true));
		assertNotNull(empty.getManifestChannel(9));
		assertFalse(empty.hasVideo());
	}

	@Test
	public void purgingKeepsTheLastTimeMapAndCodecEntryBeforeThePurgeTime()
	{
		DvrManifestBase manifest = recordedManifest();
		List<DvrManifestEntry> more = new ArrayList<DvrManifestEntry>();
		// The second record maps DVR 4000 to packet 60000 and UTC 70000.
		more.add(new DvrManifestTimeMapEntry(1, 2, 4000, 60000, 70000, new TimeMapRecord(4000, 60000, 70000)));
		manifest.addToManifest(more);

		// With a purge time of 6000, channel 9's range ends at index 1, channel 998's ends at
		// index 0, and channel 999 has nothing to purge, so its range is null.
		DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(6000);
		assertEquals(1, group.getRange(9).getEndIndex());
		assertEquals(0, group.getRange(998).getEndIndex());
		assertNull(group.getRange(999));

		DvrManifestEntryRangeGroup sent = new DvrManifestEntryRangeGroup();
		// The purge is applied from a deserialized copy of the range group, so the ranges must
		// survive serialization.
		sent.deserialize(group.serialize());
		List<DvrManifestEntry> purged = manifest.purgeEntries(sent);
		assertEquals(5, purged.size());
		assertEquals(2, manifest.getFirstEntry(9).getIndex());
		assertEquals(1, manifest.getFirstEntry(998).getIndex());
		// The record starting at DVR 4000 gives 60000 + (6000 - 4000) = 62000.
		assertEquals(62000, manifest.getTimeMap().dvrToPt(6000));
		// Purging does not lower the next chunk index, so new chunks keep counting from 5.
		assertEquals(5, manifest.getNextChunkIndex());
	}

	@Test
	public void namedTimeMapRecordsAreReadBackOneAfterAnother()
	{
		TimeMapRecord first = new TimeMapRecord(0, 1000, 5000, "start");
		TimeMapRecord second = new TimeMapRecord(4000, 60000, 70000, "next");
		byte[] data = new byte[first.getSerializeSize() + second.getSerializeSize()];
		// serialize returns the offset just past what it wrote, which becomes the second record's
		// start; the buffer is sized from each record's getSerializeSize.
		second.serialize(data, first.serialize(data, 0));

		TimeMapRecord read = new TimeMapRecord();
		// deserialize likewise returns the offset of the next record, equal to the first record's
		// size.
		int next = read.deserialize(data, 0, data.length);
		assertEquals(first.getSerializeSize(), next);
		assertEquals("start", read.getName());
		read.deserialize(data, next, data.length - next);
		assertEquals(60000, read.getPacketTimecode());
		assertEquals("next", read.getName());
	}
}
