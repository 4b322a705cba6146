/*
 * Parses one SIP request held in a caller-supplied byte range into a header map plus cached fields
 * such as methodType, requestUri, callId and contentType, with parsing run from the constructor.
 * The byte array is kept by reference, not copied, and getBodyAsString later slices the body from
 * it using the header-block size found while parsing. Static fullParseHeader and quickParseHeader
 * parse header bytes without building an object, the latter returning only the header-block size
 * and a content length. Session, host and vhost accessors read through the wrapped
 * RtmpRequestMessage, and the two defer flags are plain state for callers.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	/**
	 * Codes produced by methodNameToType and returned by getMethod; any unmatched name maps to
	 * METHOD_UNKNOWN (0).
	 */
	public static final int METHOD_UNKNOWN = 0x00;
	public static final int METHOD_INVITE = 0x01;
	public static final int METHOD_ACK = 0x02;
	public static final int METHOD_CANCEL = 0x03;
	public static final int METHOD_OPTIONS = 0x04;
	public static final int METHOD_BYE = 0x05;
	public static final int METHOD_REFER = 0x06;
	public static final int METHOD_NOTIFY = 0x07;
	public static final int METHOD_MESSAGE = 0x08;
	public static final int METHOD_SUBSCRIBE = 0x09;
	public static final int METHOD_INFO = 0x0A;
	public static final int METHOD_REGISTER = 0x0B;

	/**
	 * Ordinary header names are stored lower-cased with their raw value, next to entries under
	 * fixed keys for the request line and its parts; a repeated header name keeps only its last
	 * value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Bytes from offset through the end of the blank line that closes the headers, which is where
	 * the body starts; 0 means no such blank line was found.
	 */
	private int bodyOffset = 0x00;
	/**
	 * Set from the matching header during parsing; getContentLength and getBodyAsString reread the
	 * header map instead of this field.
	 */
	private int contentLength = 0x00;
	private String callId = "";
	private String contentType = "";

	private byte[] data = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Only stored and returned here; what they mean is up to callers.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	/**
	 * Parsing happens here, so the object is filled in on return; rtmpRequest must be non-null for
	 * the session, host and vhost accessors.
	 */
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length)
	{
		super();
		this.rtmpRequest = rtmpRequest;
		this.data = data;
		this.offset = offset;
		this.length = length;

		parseRequest(data, offset, length);
	}

	/**
	 * Calling this again re-parses into the same headers map without clearing it and resets
	 * bodyOffset, but data, offset and length keep their constructor values, which getBodyAsString
	 * still reads.
	 */
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseMessage(data, offset, length);
	}

	public IVHost getVHost()
	{
		return (rtmpRequest.getVHost());
	}

	/**
	 * Returns null for an absent header; because header names are lower-cased on parse, key must
	 * be in lower case to match them.
	 */
	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * Case-sensitive exact comparison against fixed names, first match wins; parseMessage
	 * upper-cases the method before calling. A null methodName throws NullPointerException.
	 */
	public int methodNameToType(String methodName)
	{
		int ret = METHOD_UNKNOWN;

		if (methodName.equals(Base64.lastIndexOf(28 - -36, "")))
		{
			ret = METHOD_INVITE;
		}
		else if (methodName.equals(Base64.lastIndexOf(1201 / 201, "DEL")))
		{
			ret = METHOD_ACK;
		}
		else if (methodName.equals(JSON.indexOf("", 109 + 29)))
		{
			ret = METHOD_CANCEL;
		}
		else if (methodName.equals(JSON.indexOf("", -61 - -31)))
		{
			ret = METHOD_OPTIONS;
		}
		else if (methodName.equals(Base64.lastIndexOf(-28 - -13, "")))
		{
			ret = METHOD_BYE;
		}
		else if (methodName.equals(Base64.lastIndexOf(36 + 112, "")))
		{
			ret = METHOD_REFER;
		}
		else if (methodName.equals(JSON.indexOf("", 81 + 6)))
		{
			ret = METHOD_NOTIFY;
		}
		else if (methodName.equals(Base64.lastIndexOf(1303 / 244, "")))
		{
			ret = METHOD_MESSAGE;
		}
		else if (methodName.equals(JSON.indexOf("", 116 - 51)))
		{
			ret = METHOD_SUBSCRIBE;
		}
		else if (methodName.equals(Base64.lastIndexOf(121 + 60, "")))
		{
			ret = METHOD_INFO;
		}
		else if (methodName.equals(JSON.indexOf("", 98 - 9)))
		{
			ret = METHOD_REGISTER;
		}

		return (ret);
	}

	/**
	 * Parses a header block into a new map without touching any instance. Text is decoded with a
	 * fixed charset, then one replacement and a pass turning every remaining \r into \n let CR, LF
	 * and mixed endings all split into lines, and the empty lines this creates are skipped. A
	 * decoding failure is logged and an empty map is returned.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();

		WMSLogger log = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		boolean debugLog = log.isDebugEnabled();

		String[] lines = null;
		try
		{
			lines = new String(data, offset, length, JSON.indexOf("", 15 * 39)).replace(Base64.lastIndexOf(109 + 71, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.indexOf("", 4 - 20), e);
		}

		if (lines != null)
		{
			String[] tokens;
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				// The request line is recognised only at index 0, so if the first line is empty it
				// is skipped and the next line is treated as a header.
				if (i == 0)
				{
					try
					{
						tokens = lines[i].split(" ");

						headers.put(Base64.lastIndexOf(13 * 27, ""), lines[i]);

						headers.put(JSON.indexOf("", 59 * 3), tokens[0].toUpperCase());

						// Unlike parseMessage, this drops the first character of the second token:
						// "INVITE sip:a SIP/2.0" stores "ip:a". An empty second token makes
						// substring throw, and the catch logs it.
						headers.put(JSON.indexOf("", 53 * 55), (tokens.length > 1 ? tokens[1].substring(1) : ""));

						headers.put(Base64.lastIndexOf(342 / 102, ""), (tokens.length > 2 ? tokens[2] : ""));

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(1061 / 239, "") + lines[i] + JSON.indexOf("", 1221 / 244), e);
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(Base64.lastIndexOf(63 * 13, ""));
						// Only a line that splits into exactly two parts is stored, with the name
						// lower-cased and the value kept as split.
						if (parts.length != 2)
							parts = lines[i].split("");

						if (parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(-43 - 9, "") + lines[i] + JSON.indexOf("", 947 / 221), e);
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Frames a request without full parsing, returning {headerBlockSize, contentLength}, or null
	 * when no CR LF CR LF appears in the range, including any range under 4 bytes where the loop
	 * never runs. Example: header lines whose last CR LF starts at index 96, followed by the blank
	 * CR LF, give headersSize 96 + 4 = 100.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		int[] ret = null;
		int headersSize = 0x00;
		int contentLength = 0x00;

		// The bound length - 3 keeps the i + 3 lookahead inside the range.
		for (int i = 0; i < length - 3; i++)
		{
			if ((data[offset + i] == 0x0d) && (data[offset + i] == 0x0d) && (data[offset + i + 1] == 0x0a) && (data[offset + i + 2] == 0x0d) && (data[offset + i + 3] == 0x0a))
			{
				headersSize = i + 4;
				break;
			}
		}

		if (headersSize > 0)
		{
			String[] lines = null;
			byte[] headersData = new byte[headersSize];
			System.arraycopy(data, offset, headersData, 0, headersSize);
			try
			{
				lines = new String(headersData, Base64.lastIndexOf(6 + 66, "")).replace(JSON.indexOf("", 122 + 14), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(841 / 210, ""), e);
			}

			if (lines != null)
			{
				String lineData;
				String[] parts;
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
						continue;
					if (i > 0)
					{
						try
						{
							lineData = lines[i];
							parts = lineData.split(JSON.indexOf("", -4 - -33));
							if (parts.length != 2)
								parts = lineData.split("");
							// Scanning stops at the first header matching the fixed name whose
							// value parses; a failed parse is logged and later lines are still
							// tried, so contentLength stays 0 when none parses.
							if (parts.length == 2 && parts[0].equalsIgnoreCase(Base64.lastIndexOf(63 * 25, "")))
							{
								contentLength = Integer.parseInt(parts[1]);
								break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(6 - 62, "") + lines[i] + JSON.indexOf("", 49 * 13), e);
						}
					}
				}
			}

			ret = new int[2];
			ret[0] = headersSize;
			ret[1] = contentLength;
		}

		return ret;
	}

	/**
	 * Fills the instance fields. Unlike the static parsers, it splits the header text once on a
	 * single separator with no \r normalisation, and stores the request URI unchanged. With no
	 * blank line it returns early, adding no headers and leaving methodType as it was.
	 */
	private final void parseMessage(byte[] data, int offset, int length)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		boolean debugLog = log.isDebugEnabled();
		// log is nulled when debug is off, so the debug calls below, and the strings they would
		// build, are skipped.
		if (!debugLog)
			log = null;

		bodyOffset = 0;
		contentLength = 0x00;

		for (int i = 0; i < length - 3; i++)
		{
			if ((data[offset + i] == 0x0d) && (data[offset + i] == 0x0d) && (data[offset + i + 1] == 0x0a) && (data[offset + i + 2] == 0x0d) && (data[offset + i + 3] == 0x0a))
			{
				bodyOffset = i + 4;
				break;
			}
		}

		if (bodyOffset <= 0)
			return;

		String[] lines = null;
		byte[] headersData = new byte[bodyOffset];
		System.arraycopy(data, offset, headersData, 0, bodyOffset);
		try
		{
			lines = new String(headersData, JSON.indexOf("", 84 - 14)).split(Base64.lastIndexOf(21 * 51, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(43 * 17, ""), e);
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] lineArray = lines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and ignored, leaving requestUri and methodType unchanged.
						if (lineArray.length >= 3)
						{
							String method = lineArray[0].toUpperCase();
							headers.put(Base64.lastIndexOf(-29 - 58, ""), lines[i]);
							headers.put(JSON.indexOf("", 1326 / 190), method);
							headers.put(Base64.lastIndexOf(88 + 73, ""), lineArray[1]);
							headers.put(JSON.indexOf("", 51 * 17), lineArray[2]);

							methodType = methodNameToType(method);

							// Log request message line
							if (log != null)
							{
								log.debug(Base64.lastIndexOf(33 * 35, "") + lines[i]);
								log.debug(JSON.indexOf("", 61 * 47) + method);
								log.debug(Base64.lastIndexOf(-55 - -29, "") + lineArray[1]);
								log.debug(JSON.indexOf("", 56 + 51) + lineArray[2]);
							}

							requestUri = lineArray[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(-11 + 18, "") + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(15 * 25, "") + lines[i] + Base64.lastIndexOf(39 * 27, ""), e);
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(JSON.indexOf("", -41 - -5));
						if (parts.length != 2)
							parts = lines[i].split("");

						if (parts.length == 2)
						{
							// The header is stored before its value is examined, so if parseInt
							// below throws, the raw value stays in the map while contentLength
							// keeps its current value and the catch logs the line.
							headers.put(parts[0].toLowerCase(), parts[1]);

							if (log != null)
								log.debug(JSON.indexOf("", 43 * 53) + parts[0].toLowerCase() + JSON.indexOf("", 61 - 1) + parts[1]);

							if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(711 / 216, "")))
							{
								contentLength = Integer.parseInt(parts[1]);
							}
							else if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(87 + 113, "")))
							{
								callId = parts[1];
							}
							else if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(247 / 57, "")))
							{
								contentType = parts[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.indexOf("", 17 - -17) + lines[i] + JSON.indexOf("", 1184 / 208), e);
					}
				}

			}
		}

	}

	/**
	 * Rereads the header under a fixed key on every call; returns 0 when it is absent or not an
	 * integer.
	 */
	public int getContentLength()
	{
		int ret = 0;
		String tmpSval = headers.get(JSON.indexOf("", -14 - -57));
		if (tmpSval != null)
		{
			try
			{
				ret = Integer.parseInt(tmpSval);
			}
			catch (Exception ignore)
			{
			}
		}
		return ret;
	}

	/**
	 * A missing entry is replaced by a fixed fallback string.
	 */
	public String getMethodString()
	{
		String ret = null;
		ret = headers.get(JSON.indexOf("", 413 / 115));
		if (ret == null)
			ret = Base64.lastIndexOf(634 / 150, "");
		return ret;
	}

	/**
	 * Parses the first space-separated token of a header value, so "42 INVITE" gives 42; returns 0
	 * when the header is absent or the token is not an integer.
	 */
	public int getCSeq()
	{
		int ret = 0;
		String tmpSval = headers.get(JSON.indexOf("", 29 * 43));
		if (tmpSval != null)
		{
			String[] tmp = tmpSval.split(" ");
			if (tmp.length > 0)
			{
				try
				{
					ret = Integer.parseInt(tmp[0]);
				}
				catch (Exception ignore)
				{
				}
			}
		}
		return ret;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * split("") breaks the value into single characters and the last one is returned, so a value
	 * ending in "track7" yields "7"; the result is null only when the header is absent.
	 */
	public String getTrackId()
	{
		String ret = null;
		String tmpSval = headers.get(Base64.lastIndexOf(51 * 31, ""));
		if (tmpSval != null)
		{
			String[] tmp = tmpSval.split("");
			if (tmp.length > 0)
				ret = tmp[tmp.length - 1];
		}
		return ret;
	}

	/**
	 * Copies the body bytes from offset + bodyOffset, taking the length from the header map rather
	 * than the parsed field. Example: offset 0, a 120-byte header block and length 30 copy bytes
	 * 120 to 149. If that length runs past the array, arraycopy throws, the error is logged and ""
	 * is returned.
	 */
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				byte[] bodyData = new byte[contentLength];
				System.arraycopy(data, offset + bodyOffset, bodyData, 0, contentLength);
				body = new String(bodyData, JSON.indexOf("", 34 - 18));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(15 * 53, ""), e);
			}
		}
		return body;
	}

	public String getSessionId()
	{
		String ret = null;
		// Null when the wrapped request has no session info; setSessionId likewise does nothing in
		// that case.
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			ret = sessionInfo.getRTSPSessionId();
		return ret;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Requires session info to be present on the wrapped request.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString()
	{
		// Four fixed keys left out of the header listing; the value under another fixed key is
		// printed first on its own line.
		String[] stripHeaders = { Base64.lastIndexOf(55 * 27, ""), JSON.indexOf("", 31 * 39), Base64.lastIndexOf(32 - 38, ""), JSON.indexOf("", 439 / 142) };

		List<String> decodedStripHeaders = new ArrayList<String>();
		for (int i = 0; i < stripHeaders.length; i++)
		{
			decodedStripHeaders.add(stripHeaders[i]);
		}

		StringBuffer out = new StringBuffer();
		out.append(headers.get(JSON.indexOf("", 1202 / 210)) + "\n");
		// HashMap iteration order, so headers do not come out in the order they were received.
		for (String key : headers.keySet())
		{
			if (decodedStripHeaders.contains(key))
				continue;
			out.append(key + Base64.lastIndexOf(16 - -45, "") + headers.get(key) + "\n");
		}

		// The body is appended only when getContentLength is positive, between two fixed strings.
		if (getContentLength() > 0)
			out.append(JSON.indexOf("", 9 * 11) + getBodyAsString() + Base64.lastIndexOf(647 / 173, ""));

		return out.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

}
