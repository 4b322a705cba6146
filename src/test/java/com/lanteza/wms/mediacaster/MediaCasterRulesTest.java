package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import org.junit.Test;

public class MediaCasterRulesTest
{
	@Test
	public void idStringsNameTheStreamAndThePacketizerOrRepeaterItIsPulledFor()
	{
		// a plain pull is published under its own name
		assertEquals("cams/front", MediaCasterItem.getIdString("cams/front", null, null));
		MediaCasterStreamId plain = MediaCasterItem.parseIdString("cams/front");
		assertEquals("cams/front", plain.getName());
		assertNull(plain.getLiveStreamPacketizer());
		assertNull(plain.getLiveStreamRepeater());

		MediaCasterStreamId edge = MediaCasterItem.parseIdString(MediaCasterItem.getIdString("cams/front", null, "cupertinostreamingrepeater"));
		assertEquals("cams/front", edge.getName());
		assertNull(edge.getLiveStreamPacketizer());
		assertEquals("cupertinostreamingrepeater", edge.getLiveStreamRepeater());

		MediaCasterItem def = new MediaCasterItem("rtp", "com.lanteza.wms.mediacaster.rtp.RTPMediaCaster", "rtp-live");
		assertEquals("cams/front", def.idStringToName(MediaCasterItem.getIdString("cams/front", "smoothstreamingpacketizer", null)));
	}
}
