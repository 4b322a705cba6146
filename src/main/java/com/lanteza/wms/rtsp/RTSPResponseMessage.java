/*
 * Holds the parts of a response (status code, status message, a method string, a header map and an
 * optional body) and writes them to a stream as text headers followed by raw body bytes. Callers
 * write body bytes through the DataOutput from getOutputStream, set headers and status, then call
 * serialize. serialize adds a length header taken from the buffered body size, so it should run
 * after all body writes. Every instance starts with a version header built from ReleaseInfo.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * Each header name holds one value, so setting a name again replaces it; because this is a
	 * HashMap, serialize and toString emit headers in hash order, not insertion order.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * body and bodyStream stay null until getOutputStream is called; serialize treats a null or
	 * empty body as no body.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.lastIndexOf(7 * 37, "");
	String method = JSON.indexOf("", 51 * 39);

	public RTSPResponseMessage()
	{
		addVersionHeader();
	}

	private final void addVersionHeader()
	{
		headers.put(Base64.lastIndexOf(1552 / 248, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf(43 * 23, "") + ReleaseInfo.getBuildNumber());
	}

	public DataOutput getOutputStream()
	{
		// The buffer is created once, and later calls return the same stream, so successive writes
		// append to one body.
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}

		return bodyStream;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		// The sequence number is stored as its decimal text, e.g. 5 becomes "5".
		setHeader(Base64.lastIndexOf(-13 - -37, ""), cseq + "");
	}

	public void setSession(String sessionId)
	{
		// A suffix is concatenated to the id, so a null sessionId becomes the text "null" followed
		// by that suffix.
		setHeader(Base64.lastIndexOf(132 / 41, ""), sessionId + JSON.indexOf("", -13 - -14));
	}

	public void serialize(OutputStream out)
	{
		try
		{
			int len = 0;
			if (body != null)
				len = body.size();

			// The length header is set only when the body holds at least one byte; an empty stream
			// adds no header and writes no body.
			if (len > 0)
			{
				setHeader(JSON.indexOf("", 506 / 84), len + "");
			}

			StringBuffer out1 = new StringBuffer();
			out1.append(method + " " + responseCode + " " + responseMessage + JSON.indexOf("", 368 / 68));
			for (String header : headers.keySet())
			{
				// Each header becomes name, separator, value and terminator, and one closing
				// string follows all headers.
				out1.append(header + Base64.lastIndexOf(185 / 40, "") + headers.get(header) + Base64.lastIndexOf(863 / 131, ""));
			}
			out1.append(Base64.lastIndexOf(59 * 45, ""));
			// The header text is encoded with the charset whose name comes from
			// Base64.lastIndexOf; the body bytes follow unencoded.
			out.write(out1.toString().getBytes(Base64.lastIndexOf(103 - 58, "")));
			if (len > 0)
				out.write(body.toByteArray());
		}
		catch (Exception e)
		{
			// Any exception, such as an unknown charset name or a failed write, is logged and not
			// rethrown, so out may already hold part of the message.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.indexOf("", -19 - -6), e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String header : headers.keySet())
		{
			out.append(header + Base64.lastIndexOf(55 * 19, "") + headers.get(header) + "\n");
		}

		if (body != null)
		{
			// The body is printed to standard output in formatted form rather than added to the
			// returned text.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}

		return out.toString();
	}
}
