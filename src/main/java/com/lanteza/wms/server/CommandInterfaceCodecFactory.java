/*
 * Turns bytes on a command interface session into CommandInterfaceRequestMessage objects, and
 * response messages back into bytes. The decoder scans for the blank line that ends the header and
 * splits the header into the request line and name-value headers. It then waits until
 * Content-Length body bytes have arrived before it emits the request, and any bytes after the
 * request stay in the buffer for the next pass. The encoder writes an HTTP/1.0 status line, a
 * Content-Length header and the body. getDecoder makes a new decoder on each call, while
 * getEncoder returns one shared encoder.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;

import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/** The HTTP/1.x framing of the command interface: requests in as CommandInterfaceRequestMessage, responses out. */
public class CommandInterfaceCodecFactory implements ProtocolCodecFactory
{
	static class RequestDecoder extends CumulativeProtocolDecoder
	{
		@Override
		protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			int start = in.position();
			int headerEnd = -1;
			// The loop stops three bytes short of the limit so that all four bytes of CR LF CR LF
			// can be read; headerEnd is the index of the first CR.
			for (int i = start; i + 3 < in.limit(); i++)
			{
				if (in.get(i) == 13 && in.get(i + 1) == 10 && in.get(i + 2) == 13 && in.get(i + 3) == 10)
				{
					headerEnd = i;
					break;
				}
			}
			// Returning false leaves the position where it was, so the cumulative decoder keeps
			// the bytes and tries again when more arrive.
			if (headerEnd < 0)
				return false;

			byte[] headerBytes = new byte[headerEnd - start];
			for (int i = 0; i < headerBytes.length; i++)
				headerBytes[i] = in.get(start + i);
			String[] lines = new String(headerBytes, StandardCharsets.ISO_8859_1).split("\r\n");

			CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
			request.setRequestLine(lines[0]);
			for (int i = 1; i < lines.length; i++)
			{
				int colon = lines[i].indexOf(':');
				// Lines with no colon, or with a colon as their first character, are skipped.
				if (colon > 0)
					request.setHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}

			String lengthStr = request.getHeader("Content-Length");
			// A missing Content-Length means no body, but a value that is not a number throws
			// NumberFormatException out of doDecode.
			int contentLength = lengthStr == null ? 0 : Integer.parseInt(lengthStr.trim());
			int bodyStart = headerEnd + 4;
			// Example: the header ends at 96, so the body starts at 100; with a limit of 140 and
			// Content-Length 50, only 40 body bytes are present, so the decoder waits.
			if (in.limit() - bodyStart < contentLength)
				return false;

			if (contentLength > 0)
			{
				byte[] body = new byte[contentLength];
				// Moving the position past the request marks its bytes as consumed, and whatever
				// follows is decoded on the next pass.
				in.position(bodyStart);
				in.get(body);
				request.setBody(body);
			}
			else
				in.position(bodyStart);
			out.write(request);
			return true;
		}
	}

	static class ResponseEncoder extends ProtocolEncoderAdapter
	{
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage)message;
			byte[] body = response.getBody() == null ? new byte[0] : response.getBody();
			String header = "HTTP/1.0 " + response.getResponseCode() + " " + HTTPUtils.statusCodeToStr(response.getResponseCode()) + "\r\n"
				+ "Content-Length: " + body.length + "\r\n\r\n";
			byte[] headerBytes = header.getBytes(StandardCharsets.ISO_8859_1);
			ByteBuffer buf = ByteBuffer.allocate(headerBytes.length + body.length);
			buf.put(headerBytes);
			buf.put(body);
			buf.flip();
			out.write(buf);
		}
	}

	private ProtocolEncoder encoder = new ResponseEncoder();

	public ProtocolDecoder getDecoder() throws Exception
	{
		return new RequestDecoder();
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		return encoder;
	}
}
