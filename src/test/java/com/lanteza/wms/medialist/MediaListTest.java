package com.lanteza.wms.medialist;

import static org.junit.Assert.*;

import org.junit.Test;

public class MediaListTest
{
	@Test
	public void renditionsAndSegmentsAddedByAnotherThreadWhileTheListIsWrittenAsSMILAreKept() throws Exception
	{
		MediaList list = new MediaList();
		MediaListSegment segment = new MediaListSegment();
		list.addSegment(segment);
		// while the rendition is written, another thread adds to the list, as a transcoder does while the list is served
		segment.addRendition(new MediaListRendition()
		{
			@Override
			public String toSMILString()
			{
				Thread adder = new Thread(() -> {
					segment.addRendition(new MediaListRendition());
					list.addSegment(new MediaListSegment());
				});
				adder.start();
				try
				{
					adder.join();
				}
				catch (InterruptedException e)
				{
				}
				return super.toSMILString();
			}
		});
		list.toSMILString();
		assertEquals(2, segment.getRenditions().size());
		assertEquals(2, list.getSegment().size());
	}
}
