package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPUrl;

import org.junit.Test;

public class RTPRulesTest
{


	@Test
	public void rtspUrlsNameApplicationInstanceStreamAndTheSetupTrack()
	{
		RTPUrl describe = new RTPUrl("rtsp://127.0.0.1:1935/live/_definst_/cams/front?token=1", false);
		assertEquals("127.0.0.1", describe.getHost());
		assertEquals("live", describe.getAppName());
		assertEquals("_definst_", describe.getAppInstanceName());
		assertEquals("cams/front", describe.getStreamName());
		assertEquals("token=1", describe.getQueryStr());

		// SETUP names the track after the stream URL, also after its query; both map to the stream of the DESCRIBE
		assertEquals(describe.getUrlId(), new RTPUrl("rtsp://127.0.0.1:1935/live/_definst_/cams/front?token=1/trackID=1", true).getUrlId());
		RTPUrl setup = new RTPUrl("rtsp://127.0.0.1:1935/live/myStream/trackID=0", true);
		assertEquals("live", setup.getAppName());
		assertNull(setup.getAppInstanceName());
		assertEquals("myStream", setup.getStreamName());
		assertEquals("rtsp://127.0.0.1:1935/live/myStream", setup.getUrlId());
	}
}
