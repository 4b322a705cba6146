/*
 * Sends 251 data messages through one WOWZSession and parses them back with fresh sessions. Checks
 * the framing, a timecode wider than 32 bits on the first message, the count of data messages, and
 * that reading with one data message left out ends in a fatal response.
 */
package com.lanteza.wms.protocol.wowz;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class WOWZSessionTest
{
	// reads messages as the RTMP request processing does; returns the last response, skipping data message number skip
	private static WOWZProtocolMsgResponse receive(byte[] buf, int skip, int[] dataCount)
	{
		// A new session for each pass, so message state starts fresh; a skip of -1 reads every
		// message.
		WOWZSession session = new WOWZSession(1, 0);
		WOWZProtocolMsgResponse response = null;
		int pos = 0;
		int n = 0;
		while (pos < buf.length)
		{
			WOWZHeader header = session.parseHeader(buf, pos, buf.length - pos);
			pos += session.getHeaderSize(header.flags);
			if (header.isProtocol)
				response = session.handleProtocolMessage(header, buf, pos, header.size);
			else
			{
				if (n++ != skip)
					response = session.handleMessage(header, buf, pos, header.size);
				assertEquals(8, header.type);
				// n has already been incremented, so for the first message n is 1 and the cid is
				// 303, the same as the sender's 3 + ((0 + 1) % 2) * 300.
				assertEquals(3 + (n % 2) * 300, header.cid);
				dataCount[0]++;
			}
			// Reading stops at the first fatal response, which is then returned.
			if (response.action == WOWZProtocolMsgResponse.ACTION_FATAL)
				return response;
			pos += header.size;
		}
		return response;
	}

	@Test
	public void messagesAreFramedCountedAndALostOneIsFound() throws Exception
	{
		WOWZSession sender = new WOWZSession(1, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 251; i++)
		{
			WOWZHeader header = new WOWZHeader();
			header.cid = 3 + ((i + 1) % 2) * 300;
			header.type = 8;
			// Bodies grow from 100 bytes to 100 + 250 * 300 = 75100 bytes.
			header.size = 100 + i * 300;
			header.timecode = i == 0 ? 0x1FFFFFFFFL : 23;
			header.isTimecodeAbs = i == 0;
			header.src = 1;
			header.updateFlags();
			sender.sendStart(out);
			sender.writeHeader(out, header);
			out.write(new byte[header.size]);
			sender.sendStop(out);
		}
		byte[] buf = out.toByteArray();
		WOWZSession parser = new WOWZSession(1, 0);
		// The stream opens with a protocol message, so the first data header comes after that
		// message's header and body.
		WOWZHeader first = parser.parseHeader(buf, 0, buf.length);
		assertTrue(first.isProtocol);
		first = parser.parseHeader(buf, parser.getHeaderSize(first.flags) + first.size, buf.length);
		assertEquals(0x1FFFFFFFFL, first.timecode);
		assertTrue(first.isTimecodeAbs);

		int[] count = new int[1];
		assertEquals(WOWZProtocolMsgResponse.ACTION_OK, receive(buf, -1, count).action);
		assertEquals(251, count[0]);
		// Leaving out data message 17, the 18th, must end in a fatal response.
		assertEquals(WOWZProtocolMsgResponse.ACTION_FATAL, receive(buf, 17, new int[1]).action);
	}
}
