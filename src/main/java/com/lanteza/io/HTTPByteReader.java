/*
 * Sends HTTP/1.1 requests to one host over a single reused socket and reads back whole answers.
 * Each public request method records reqPath, writes the request text into msgBuf through a
 * get...Command builder, and hands its bytes to send. send tries up to maxRetries times and
 * reconnects whenever the socket is closed. sendRequest writes the request and reads until the
 * header, then Content-Length body bytes, are in one buffer; it closes the socket on failure or
 * when parseHeader finds the server will not keep the connection open. Calls on one instance share
 * msgBuf, reqPath and the socket.
 */
package com.lanteza.io;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A small HTTP/1.1 client over one kept-alive connection: HEAD, ranged GET, PUT and DELETE of paths on
 * one host, each tried up to maxRetries times. Subclasses change the requests by overriding the
 * get...Command methods, which leave the request in msgBuf.
 */
public class HTTPByteReader
{
	public static final String CRLF = "\r\n";

	/**
	 * Holds the state of one attempt in sendRequest; status stays 500 when the status line cannot
	 * be parsed, and parseHeader clears keepAlive to make sendRequest close the socket.
	 */
	public static class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public long lastModified = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public boolean keepAlive = true;
		public byte[] buffer = null;

		/**
		 * Gives the total bytes the answer takes in buffer, e.g. a 200 byte header with
		 * Content-Length 10000 gives 10200; sendRequest reads until it has this many.
		 */
		public long size()
		{
			return headerLength + contentLength;
		}
	}

	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	/**
	 * Null means closed; close and a failed reconnect both leave it null, which makes send
	 * reconnect on its next attempt.
	 */
	protected Socket socket = null;
	/**
	 * Reused for every request; each builder clears it first with setLength(0).
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected String userAgent = null;
	protected String reqPath = null;
	/**
	 * Counts attempts per request in send, including attempts where the connection could not be
	 * made.
	 */
	protected int maxRetries = 2;
	/**
	 * In milliseconds, used both as the connect timeout and as the socket read timeout.
	 */
	protected int timeout = 6000;

	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
	}

	public void setMaxRetries(int maxRetries)
	{
		// Keeps at least one attempt, so send always tries once.
		this.maxRetries = Math.max(1, maxRetries);
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void setProxy(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public boolean isOpen()
	{
		return socket != null;
	}

	protected void reconnect()
	{
		// Drops any old socket first; if connect fails, the catch closes again so socket ends null
		// rather than holding an unconnected Socket.
		close();
		try
		{
			socket = new Socket();
			socket.setSoTimeout(timeout);
			socket.setKeepAlive(true);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPByteReader.class).warn("HTTPByteReader.reconnect: " + proxyHost + ":" + proxyPort + ": " + e.toString());
			close();
		}
	}

	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	/**
	 * The request target: the path, or the whole URL when the request goes through a proxy.
	 */
	protected String getRequestPath(String path, String host, int port)
	{
		if (proxyHost != null && proxyHost.equals(host) && proxyPort == port)
			return path;
		return "http://" + host + (port == 80 ? "" : ":" + port) + path;
	}

	protected String getConextPath()
	{
		return "http://" + host + ":" + port + (reqPath == null ? "" : reqPath);
	}

	private void appendCommonHeaders()
	{
		// The Host header leaves out port 80, e.g. port 8080 gives Host: h:8080.
		msgBuf.append("Host: ").append(host).append(port == 80 ? "" : ":" + port).append(CRLF);
		if (userAgent != null)
			msgBuf.append("User-Agent: ").append(userAgent).append(CRLF);
	}

	protected void getHeadCommand(String path)
	{
		msgBuf.setLength(0);
		msgBuf.append("HEAD ").append(getRequestPath(path, host, port)).append(" HTTP/1.1").append(CRLF);
		appendCommonHeaders();
		msgBuf.append(CRLF);
	}

	protected void getGetCommand(String path, long offset, int length)
	{
		msgBuf.setLength(0);
		msgBuf.append("GET ").append(getRequestPath(path, host, port)).append(" HTTP/1.1").append(CRLF);
		appendCommonHeaders();
		// The range end is inclusive: offset 100 and length 50 give bytes=100-149.
		msgBuf.append("Range: bytes=").append(offset).append('-').append(offset + length - 1).append(CRLF);
		msgBuf.append(CRLF);
	}

	protected void getBodyCommand(String method, String path, int contentLength)
	{
		msgBuf.setLength(0);
		msgBuf.append(method).append(' ').append(getRequestPath(path, host, port)).append(" HTTP/1.1").append(CRLF);
		appendCommonHeaders();
		msgBuf.append("Content-Length: ").append(contentLength).append(CRLF);
		msgBuf.append(CRLF);
	}

	/**
	 * HEAD of a path: { status, content length, last modified (ms) }, or null when no answer came.
	 */
	public long[] head(String path)
	{
		reqPath = path;
		getHeadCommand(path);
		// The third argument true makes sendRequest stop after the header, since a HEAD answer has
		// no body even when Content-Length is set.
		HTTPByteReaderResult result = send(msgBuf.toString().getBytes(StandardCharsets.ISO_8859_1), null, true);
		return result == null ? null : new long[]{result.status, result.contentLength, result.lastModified};
	}

	/**
	 * GET of len bytes of a path from offset.
	 */
	public HTTPByteReaderResult read(String path, long offset, int len)
	{
		reqPath = path;
		getGetCommand(path, offset, len);
		return send(msgBuf.toString().getBytes(StandardCharsets.ISO_8859_1), null, false);
	}

	/**
	 * PUT of a text body to a path.
	 */
	public HTTPByteReaderResult write(String path, String body)
	{
		PacketFragmentList list = new PacketFragmentList();
		// The text is sent as UTF-8.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		list.addPacketFragment(new PacketFragment(bytes, 0, bytes.length));
		return write(path, list);
	}

	/**
	 * PUT of the fragments, in order, as the body.
	 */
	public HTTPByteReaderResult write(String path, PacketFragmentList body)
	{
		reqPath = path;
		getBodyCommand("PUT", path, body.size());
		return send(msgBuf.toString().getBytes(StandardCharsets.ISO_8859_1), body, false);
	}

	public HTTPByteReaderResult delete(String path)
	{
		reqPath = path;
		msgBuf.setLength(0);
		msgBuf.append("DELETE ").append(getRequestPath(path, host, port)).append(" HTTP/1.1").append(CRLF);
		appendCommonHeaders();
		msgBuf.append(CRLF);
		return send(msgBuf.toString().getBytes(StandardCharsets.ISO_8859_1), null, false);
	}

	private HTTPByteReaderResult send(byte[] request, PacketFragmentList body, boolean headOnly)
	{
		byte[] req = request;
		if (body != null)
		{
			// The header and body are joined into one array, so each attempt writes the whole
			// request with a single write.
			ByteArrayOutputStream bout = new ByteArrayOutputStream(request.length + body.size());
			bout.write(request, 0, request.length);
			for (IPacketFragment fragment : body.getFragments())
				bout.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
			req = bout.toByteArray();
		}
		for (int i = 0; i < maxRetries; i++)
		{
			// A socket closed by a failed attempt is reopened here; if that connect fails too, the
			// attempt is used up without sending.
			if (!isOpen())
				reconnect();
			if (!isOpen())
				continue;
			// A null result means end of stream or an exception, with the socket already closed;
			// e.g. a kept-alive connection the server has dropped fails the first attempt, and the
			// second attempt reconnects and resends.
			SendResult sendResult = sendRequest(req, 0, headOnly);
			if (sendResult != null)
			{
				HTTPByteReaderResult result = new HTTPByteReaderResult();
				result.status = sendResult.status;
				result.buffer = sendResult.buffer;
				result.headerLength = sendResult.headerLength;
				result.contentLength = sendResult.contentLength;
				result.lastModified = sendResult.lastModified;
				return result;
			}
		}
		return null;
	}

	/**
	 * Sends req and reads the answer: the header, and unless getheader is set the body of
	 * Content-Length bytes. start bytes more are set aside at first in the buffer.
	 */
	public SendResult sendRequest(byte[] req, int start, boolean getheader)
	{
		if (socket == null)
			return null;
		SendResult sendResult = new SendResult();
		try
		{
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			out.write(req);
			out.flush();
			// Sized for the header to start with; it is resized below once Content-Length is
			// known.
			sendResult.buffer = new byte[start + 4096];
			int len = 0;
			// Reads until the header is found, then, unless only the header is wanted, until
			// size() bytes are in; an answer without Content-Length ends right after its header.
			while (!sendResult.gotHeader || (!getheader && len < sendResult.size()))
			{
				// Grows only while the header end has not been found, doubling each time, e.g.
				// 4096 then 8192; once the header is parsed the buffer already holds size() bytes.
				if (len >= sendResult.buffer.length)
				{
					byte[] newBuf = new byte[sendResult.buffer.length * 2];
					System.arraycopy(sendResult.buffer, 0, newBuf, 0, len);
					sendResult.buffer = newBuf;
				}
				int rc = in.read(sendResult.buffer, len, sendResult.buffer.length - len);
				// End of stream before the answer is complete fails the attempt.
				if (rc == -1)
				{
					sendResult = null;
					break;
				}
				len += rc;
				if (!sendResult.gotHeader)
				{
					// The header is searched again from byte 0 after every read, so an end marker
					// split across two reads is still found.
					parseHeader(sendResult, sendResult.buffer, 0, len, getheader);
					// Grows the buffer to exactly the answer size, e.g. 10200 bytes for a 200 byte
					// header and a 10000 byte body, so the remaining reads stop at the body's end.
					if (sendResult.gotHeader && !getheader && sendResult.size() > sendResult.buffer.length)
					{
						byte[] newBuf = new byte[(int)sendResult.size()];
						System.arraycopy(sendResult.buffer, 0, newBuf, 0, len);
						sendResult.buffer = newBuf;
					}
				}
			}
			if (sendResult != null)
			{
				// Counts the body bytes actually in buffer; for a header-only read this can be 0
				// or part of a body.
				sendResult.contentRead = len - sendResult.headerLength;
				sendResult.gotMessage = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPByteReader.class).warn("HTTPByteReader.sendRequest: " + getConextPath() + ": " + e.toString());
			sendResult = null;
		}
		// Closing here makes the next send reconnect instead of reusing a connection in an unknown
		// state.
		if (sendResult == null || !sendResult.keepAlive)
			close();
		return sendResult;
	}

	/**
	 * Finds the end of the header in bytes and reads status, Content-Length, Last-Modified and Connection.
	 */
	protected void parseHeader(SendResult result, byte[] bytes, int offset, int len, boolean head)
	{
		// Stops 3 bytes before the end so the four byte CR LF CR LF check stays inside the data
		// read; if no marker is found, nothing is set and gotHeader stays false.
		for (int pos = offset; pos + 3 < offset + len; pos++)
		{
			if (bytes[pos] != '\r' || bytes[pos + 1] != '\n' || bytes[pos + 2] != '\r' || bytes[pos + 3] != '\n')
				continue;
			result.gotHeader = true;
			// Includes the blank line, so the body starts at headerLength.
			result.headerLength = pos + 4 - offset;
			String[] lines = new String(bytes, offset, pos - offset, StandardCharsets.ISO_8859_1).split("\r\n");
			String[] status = lines[0].split(" ");
			try
			{
				// A status line that cannot be parsed leaves the default of 500.
				result.status = Integer.parseInt(status[1]);
			}
			catch (Exception e)
			{
			}
			// An HTTP/1.0 answer means the connection is not kept.
			if (lines[0].startsWith("HTTP/1.0"))
				result.keepAlive = false;
			for (int i = 1; i < lines.length; i++)
			{
				int idx = lines[i].indexOf(':');
				// Skips lines with no colon or with nothing before it.
				if (idx <= 0)
					continue;
				String key = lines[i].substring(0, idx).trim();
				String value = lines[i].substring(idx + 1).trim();
				try
				{
					// A value that fails to parse is ignored and leaves its default; Last-Modified
					// is read in the RFC 1123 date form with US day and month names.
					if (key.equalsIgnoreCase("Content-Length"))
						result.contentLength = Long.parseLong(value);
					else if (key.equalsIgnoreCase("Last-Modified"))
						result.lastModified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value).getTime();
					else if (key.equalsIgnoreCase("Connection") && value.equalsIgnoreCase("close"))
						result.keepAlive = false;
					else if (key.equalsIgnoreCase("Transfer-Encoding") && !value.equalsIgnoreCase("identity"))
						result.keepAlive = false; // a chunked body is not read; the connection is not used again
				}
				catch (Exception e)
				{
				}
			}
			// Only the first header end is used.
			return;
		}
	}
}
