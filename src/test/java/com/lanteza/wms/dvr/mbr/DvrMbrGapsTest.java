package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class DvrMbrGapsTest
{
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
		resolver.removeDuplicateGaps(set);
		assertEquals(1, low.getGaps().size());

		// the spans and the gap come out in time order
		Object[] components = low.getSpansAndGaps(DvrTimeScale.PACKET_TIME).toArray();
		assertTrue(components[0] instanceof DvrChunkSpan && components[1] instanceof DvrSpanGap && components[2] instanceof DvrChunkSpan);

		// a drift below the minimum gap size is no gap; a hole in every bitrate has no alternate and is dropped,
		// leaving only the part of the wider hole no other bitrate covers
		DvrChunkSpans a = spans("a", 0, 4000, 4050, 1950, 7000, 3000);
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
}
