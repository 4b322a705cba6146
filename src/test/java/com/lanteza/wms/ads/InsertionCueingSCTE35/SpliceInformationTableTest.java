package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

public class SpliceInformationTableTest
{
	@Test
	public void spliceInsertCueBuiltAndParsed() throws Exception
	{
		// splice_info_section: splice_insert of event 0x4800008f, out of network, at PTS 0x100001234, 30 s break with auto return
		String hex = "fc3025" + "00" + "0000000000" + "ff" + "fff014" + "05"
				+ "4800008f" + "7f" + "ef" + "ff00001234" + "fe002932e0" + "0001" + "00" + "00"
				+ "0000";
		byte[] body = BufferUtils.decodeHexString(hex);
		byte[] section = new byte[body.length + 4];
		System.arraycopy(body, 0, section, 0, body.length);
		BufferUtils.intToByteArray(TransportStreamUtils.crc32(body, 0, body.length), section, body.length, 4);

		MPEG2Section mpeg2Section = new MPEG2Section();
		mpeg2Section.write(section);
		SpliceInformationTable sit = new SpliceInformationTable(mpeg2Section);

		assertEquals(0xff, sit.cwIndex);
		assertTrue(sit.command instanceof SpliceInsertCommand);
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(0x4800008f, event.eventID);
		assertTrue(event.outOfNetwork);
		assertTrue(event.programSplice);
		assertEquals(0x100001234L, event.spliceTime.ptsTime);
		assertTrue(event.breakDuration.autoReturn);
		assertEquals(30 * 90000L, event.breakDuration.duration);
		assertEquals(1, event.programID);
	}
}
