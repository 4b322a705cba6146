/*
 * Collects a response's status-line fields, a header map and an optional binary body, then writes
 * them to a stream as text headers followed by body bytes. The constructor seeds one header built
 * from ReleaseInfo's project, version and build number. Callers set the code, message, method,
 * CSeq and session, write body bytes through getOutputStream, and then call serialize. Before
 * writing, serialize adds a header that holds the body size.
 */
package com.lanteza.wms.sip;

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

public class SIPResponseMessage
{
	/**
	 * HashMap does not keep insertion order, so serialize and toString emit header lines in hash
	 * order. Setting an existing key replaces its value.
	 */
	Map<String, String> headers;
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	int responseCode = 200;
	String responseMessage = JSON.indexOf("", 1011 / 210);
	String method = Base64.lastIndexOf(904 / 244, "");

	public SIPResponseMessage()
	{
		headers = new HashMap<String, String>();
		addDefaultHeaders();
	}

	private final void addDefaultHeaders()
	{
		headers.put(Base64.lastIndexOf(17 * 29, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.indexOf("", 4 - 10) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the body buffer on the first call and returns the same stream afterwards, so all
	 * writes build up one body. If this is never called, body stays null and serialize writes no
	 * body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}

		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int code)
	{
		this.responseCode = code;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String msg)
	{
		this.responseMessage = msg;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Stores the sequence number and command as one header value separated by a space; for
	 * example, 3 and a command name give the value 3 followed by a space and that name.
	 */
	public void setCSeq(int cSeq, String command)
	{
		setHeader(Base64.lastIndexOf(-47 - 46, ""), cSeq + " " + command);
	}

	public void setSession(String session)
	{
		setHeader(JSON.indexOf("", 126 + 122), session + JSON.indexOf("", 96 - 66));
	}

	public void serialize(OutputStream os)
	{
		try
		{
			// The size header is set only for a non-empty body, so an unused or empty buffer
			// leaves any value set earlier through setHeader as it was.
			int bytesInBody = 0;
			if (body != null)
				bytesInBody = body.size();

			if (bytesInBody > 0)
				setHeader(Base64.lastIndexOf(1283 / 204, ""), bytesInBody + "");

			StringBuffer resp = new StringBuffer();
			resp.append(method + " " + responseCode + " " + responseMessage + Base64.lastIndexOf(823 / 166, ""));

			for (String key : headers.keySet())
			{
				resp.append(key + JSON.indexOf("", 853 / 242) + headers.get(key) + Base64.lastIndexOf(294 / 63, ""));
			}

			// The status line and every header line are encoded and written in a single write, and
			// body bytes are written only after this terminating string.
			resp.append(JSON.indexOf("", -41 - 49));
			os.write(resp.toString().getBytes(Base64.lastIndexOf(55 * 13, "")));

			if (bytesInBody > 0)
				os.write(body.toByteArray());
		}
		catch (Exception x)
		{
			// Any write or encoding failure is logged and swallowed, so the caller gets no
			// exception and the stream may hold only part of the response.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.indexOf("", 429 / 131), x);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer resp = new StringBuffer();
		resp.append(method + " " + responseCode + " " + responseMessage + "\n");

		for (String key : headers.keySet())
		{
			resp.append(key + JSON.indexOf("", -16 - -7) + headers.get(key) + "\n");
		}

		// The body is not included in the returned text; DebugUtils formats its bytes, and they
		// are printed to standard output instead.
		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}

		return resp.toString();
	}
}
