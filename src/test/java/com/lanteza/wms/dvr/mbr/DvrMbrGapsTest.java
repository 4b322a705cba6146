/*
 * Runs the multi-bitrate DVR alignment resolvers against fakes made with java.lang.reflect.Proxy.
 * Each fake's handler answers only the methods listed in its switch and returns null for any
 * other. One test builds span sets by hand and runs deduceInteriorGaps, then removeDuplicateGaps,
 * checking which holes each bitrate keeps. The other two build per-bitrate stores whose manifests
 * hold 2 s chunks, then run a spans update and a simple alignment over them.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class DvrMbrGapsTest
{
	/**
	 * The minimum gap size of 100 is what lets a 50 ms jump between spans pass as no gap in the
	 * test below. The properties object is made once, so every getProperties call returns the same
	 * instance.
	 */
	private static DvrMbrAlignmentResolver resolver()
	{
		final WMSProperties properties = new WMSProperties();
		IDvrMbrPlaylistAlignment alignment = (IDvrMbrPlaylistAlignment)Proxy.newProxyInstance(IDvrMbrPlaylistAlignment.class.getClassLoader(),
				new Class<?>[] {IDvrMbrPlaylistAlignment.class}, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getProperties": return properties;
						case "getMinimumGapSize": return 100;
						case "getTimeScale": return DvrTimeScale.PACKET_TIME;
						default: return null;
					}
				});
		return new DvrMbrAlignmentResolver(alignment);
	}

	/**
	 * Reads the varargs as start and duration pairs. Each span gets the chunk indices index and
	 * index + 1, and index advances by 2, so no two spans share an index. For example,
	 * spans("low", 0, 4000, 6000, 4000) gives [0, 4000) on indices 0 and 1 and [6000, 10000) on
	 * indices 2 and 3.
	 */
	private static DvrChunkSpans spans(String name, long... startsAndDurations)
	{
		DvrChunkSpans spans = new DvrChunkSpans(name);
		int index = 0;
		for (int i = 0; i < startsAndDurations.length; i += 2)
		{
			long start = startsAndDurations[i];
			long duration = startsAndDurations[i + 1];
			spans.addSpan(new DvrChunkSpan(index, index + 1, duration, start, start, start));
			index += 2;
		}
		return spans;
	}

	@Test
	public void gapsMissingInOneBitrateStayAndGapsMissingInAllAreDropped()
	{
		DvrMbrAlignmentResolver resolver = resolver();

		// a 2 s hole in the low bitrate only: kept, to be filled from the high bitrate
		DvrChunkSpans low = spans("low", 0, 4000, 6000, 4000);
		DvrChunkSpans high = spans("high", 0, 10000);
		DvrChunkSpans[] set = {low, high};
		resolver.deduceInteriorGaps(set);
		assertEquals(1, low.getGaps().size());
		assertEquals(4000, low.getGaps().first().startTime);
		assertEquals(6000, low.getGaps().first().endTime);
		assertTrue(high.getGaps().isEmpty());
		// Low's gap survives the duplicate pass because high covers 4000 to 6000, so the hole has
		// another bitrate to come from.
		resolver.removeDuplicateGaps(set);
		assertEquals(1, low.getGaps().size());

		// the spans and the gap come out in time order
		Object[] components = low.getSpansAndGaps(DvrTimeScale.PACKET_TIME).toArray();
		assertTrue(components[0] instanceof DvrChunkSpan && components[1] instanceof DvrSpanGap && components[2] instanceof DvrChunkSpan);

		// a drift below the minimum gap size is no gap; a hole in every bitrate has no alternate and is dropped,
		// leaving only the part of the wider hole no other bitrate covers
		DvrChunkSpans a = spans("a", 0, 4000, 4050, 1950, 7000, 3000);
		// Worked case. Span set a holds 0-4000, 4050-6000 and 7000-10000, so the 50 ms step at
		// 4000 is under the minimum of 100 and only 6000-7000 is a gap. Span set b holds 0-6000
		// and 8000-10000, so it lacks 6000-8000. No set covers 6000-7000, so that gap is dropped
		// from a, and b keeps only 7000-8000, the part that a covers.
		DvrChunkSpans b = spans("b", 0, 6000, 8000, 2000);
		DvrChunkSpans[] both = {a, b};
		resolver.deduceInteriorGaps(both);
		assertEquals(1, a.getGaps().size());
		assertEquals(6000, a.getGaps().first().startTime);
		resolver.removeDuplicateGaps(both);
		assertTrue(a.getGaps().isEmpty());
		assertEquals(1, b.getGaps().size());
		assertEquals(7000, b.getGaps().first().startTime);
		assertEquals(8000, b.getGaps().first().endTime);
	}

	// a video store whose manifest holds the chunks firstIndex..firstIndex+count-1 of 2 s each
	private static IDvrStreamStore store(final String name, int firstIndex, int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Chunk i runs from i * 2000 to i * 2000 + 2000 in every time field, so a firstIndex of 5
		// puts the first chunk at 10000.
		for (int i = firstIndex; i < firstIndex + count; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, i * 2000, i * 2000, new DvrChunkArtifact("c0", "v" + i, 1000)));
		final DvrManifestBase manifest = new DvrManifestBase();
		manifest.addToManifest(entries);
		return (IDvrStreamStore)Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(),
				new Class<?>[] {IDvrStreamStore.class}, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getStreamName": return name;
						case "getContextStr": return name;
						case "getManifest": return manifest;
						default: return null;
					}
				});
	}

	// an alignment of the stores by bitrate, keeping the entries added to it
	private static IDvrMbrPlaylistAlignment alignment(final Map<Long, IDvrStreamStore> stores, final List<DvrPlaylistAlignmentEntry> added)
	{
		final WMSProperties properties = new WMSProperties();
		return (IDvrMbrPlaylistAlignment)Proxy.newProxyInstance(IDvrMbrPlaylistAlignment.class.getClassLoader(),
				new Class<?>[] {IDvrMbrPlaylistAlignment.class}, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getProperties": return properties;
						case "getMinimumGapSize": return 100;
						case "getTimeScale": return DvrTimeScale.PACKET_TIME;
						case "getAlignmentType": return 9;
						case "getBitRates": return stores.keySet();
						case "getStore": return stores.get(args[0]);
						// Each call builds a fresh entry for the requested bitrate around the
						// proxy itself. The add case records, in call order, the entries the
						// resolver hands back.
						case "getAlignmentByBitrate": return new DvrPlaylistAlignmentEntry((IDvrMbrPlaylistAlignment)proxy, stores.get(args[0]), (Long)args[0]);
						case "add": added.add((DvrPlaylistAlignmentEntry)args[0]); return null;
						default: return null;
					}
				});
	}

	@Test
	public void anUpdateOverAStoreWithoutEntriesGivesEmptySpans()
	{
		Map<Long, IDvrStreamStore> stores = new TreeMap<Long, IDvrStreamStore>();
		stores.put(100L, store("empty", 0, 0));
		// A store with an empty manifest still yields a span set for its bitrate, holding no
		// spans.
		DvrChunkSpans[] spans = new DvrMbrAlignmentResolver(alignment(stores, new ArrayList<DvrPlaylistAlignmentEntry>())).getStoreSpansUpdate();
		assertEquals(0, spans[0].size());
	}

	@Test
	public void theSimpleAlignmentSkipsABitrateWithoutAStore()
	{
		// The TreeMap returns getBitRates in ascending order, and the checks on added rely on that
		// order: 100 comes first and 300 second.
		Map<Long, IDvrStreamStore> stores = new TreeMap<Long, IDvrStreamStore>();
		stores.put(100L, store("low", 0, 2));
		// Bitrate 200 maps to a null store, and the count of 2 below shows that no entry is added
		// for it.
		stores.put(200L, null);
		stores.put(300L, store("high", 5, 3));
		List<DvrPlaylistAlignmentEntry> added = new ArrayList<DvrPlaylistAlignmentEntry>();
		new DvrMbrSimpleAlignmentResolver(alignment(stores, added)).createAlignment();
		assertEquals(2, added.size());
		assertEquals("low", added.get(0).getStreamName());
		assertEquals(0, added.get(0).getStoreIndex(0));
		assertEquals("high", added.get(1).getStreamName());
		// The high store's chunks carry store indices 5 to 7, and placing its three chunks leaves
		// the next playlist index at 3.
		assertEquals(5, added.get(1).getStoreIndex(0));
		assertEquals(3, added.get(1).getNextPlaylistIndex());
	}
}
