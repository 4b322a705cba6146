package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.depacketizer.RTPSequence;
import com.lanteza.wms.rtp.model.RTPUrl;

import org.junit.Test;

public class RTPRulesTest
{
	private static void receive(RTPSequence sequence, int seq)
	{
		byte[] packet = new byte[12];
		packet[0] = (byte)0x80;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		sequence.handleRTPPacket(null, packet, 0, packet.length);
	}

	@Test
	public void sequenceNumbersCountOnAcrossTheSixteenBitWrap()
	{
		RTPSequence sequence = new RTPSequence();
		receive(sequence, 65534);
		receive(sequence, 65535);
		receive(sequence, 0);
		assertEquals(65536, sequence.longValue());
		receive(sequence, 65535); // late, from before the wrap
		assertEquals(65535, sequence.longValue());
		receive(sequence, 2);
		assertEquals(65538, sequence.longValue());
	}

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
