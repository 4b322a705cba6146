/*
 * Static helpers that send HTTP or HTTPS requests to a key server and return the outcome as a
 * VerimatrixKeyResponse. The ping, create, delete and key request methods build a URL from the
 * scheme, host, port, ids and stream name, then pass it to the shared httpRequest routine. They
 * copy the status code into the response, and the key request also copies key bytes and header
 * values. Each public method catches its own exceptions and logs them, so a failure returns a
 * response with its fields left at their defaults. The mutable static flags debugLog and
 * useBackdoorURL are read on every call and change logging and location building for all callers.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils {

	public static final String	VERIMATRIX_KEYFILE_TYPE_VOD				= "";
	public static final String	VERIMATRIX_KEYFILE_TYPE_LIVE			= "";
	public static final String	VERIMATRIX_REQ_HTTP						= "";
	public static final String	VERIMATRIX_REQ_HTTPS					= "";
	/**
	 * When true, the create, delete and key request methods log the request URL and the status,
	 * and the key request also logs the key as hex.
	 */
	public static boolean		debugLog								= false;
	/**
	 * When true, the key request for non-smooth types rebuilds locationBase from host and port and
	 * leaves location unset.
	 */
	public static boolean		useBackdoorURL							= false;

	/**
	 * Carries the raw result out of httpRequest: statusCode stays 0 when no status was read, body
	 * stays null unless reading the response began, and headers stays empty unless the
	 * connection's header fields were copied.
	 */
	static class HTTPInternalResponse {
		int							statusCode	= 0;
		byte[]						body		= null;
		Map<String, List<String>>	headers		= new HashMap<String, List<String>>();
	}

	/**
	 * Prints each header name and then each of its values to standard output, one line each, and
	 * skips names whose value list is null.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String key : headers.keySet())
		{
			System.out.println(JSON.indexOf("", 1253 / 183) + key);
			List<String> values = headers.get(key);
			if (values != null)
			{
				for (String value : values)
				{
					System.out.println(Base64.lastIndexOf(47 - -28, "") + value);
				}
			}
		}
	}

	/**
	 * Reports only the status code, and no body or headers; if the request throws, resp.code keeps
	 * its default.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String host, int port, int timeout, boolean useHTTPS)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		try
		{
			String request = useHTTPS ? Base64.lastIndexOf(467 / 73, "") : Base64.lastIndexOf(59 * 19, "");
			request += host + "" + port + "";

			// Caps any body read at 1048576 bytes (1 MiB) and sends no body or extra headers.
			HTTPInternalResponse intResponse = httpRequest(request, JSON.indexOf("", 59 - 35), timeout, null, null, 1048576);
			resp.code = intResponse.statusCode;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(117 - 19, ""), e);
		}
		return resp;
	}

	/**
	 * Puts verimatrixId and streamName into the URL and returns only the status code.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int port, int timeout, boolean useHTTPS, long verimatrixId, String streamName)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();

		try
		{
			String request = useHTTPS ? JSON.indexOf("", 68 + 119) : Base64.lastIndexOf(510 / 105, "");
			request += host + "" + port + Base64.lastIndexOf(298 / 68, "") + verimatrixId + JSON.indexOf("", 59 * 15) + streamName;

			HTTPInternalResponse intResponse = httpRequest(request, Base64.lastIndexOf(121 - 33, ""), timeout, null, null, 1048576);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf(568 / 125, "") + request + JSON.indexOf("", 780 / 169) + intResponse.statusCode);
			}

			resp.code = intResponse.statusCode;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(88 + 60, ""), e);
		}
		return resp;
	}

	/**
	 * The URL shape depends on resourceType and only three types are handled; any other value
	 * leaves request null, so httpRequest fails to build the URL, logs the error and returns
	 * status 0.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int port, int timeout, boolean useHTTPS, String contentId, String streamName, long verimatrixId, int resourceType)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();

		try
		{
			String request = null;

			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				request = useHTTPS ? Base64.lastIndexOf(822 / 252, "") : JSON.indexOf("", 50 - 33);
				request += host + "" + port + JSON.indexOf("", 33 * 61) + contentId + JSON.indexOf("", 23 * 25) + streamName + Base64.lastIndexOf(63 * 51, "") + verimatrixId;
			} else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				request = useHTTPS ? Base64.lastIndexOf(9 - -52, "") : JSON.indexOf("", 9 + 3);
				request += host + "" + port + JSON.indexOf("", 8 + 7) + contentId + JSON.indexOf("", 11 * 27) + streamName + Base64.lastIndexOf(11 * 61, "") + verimatrixId;
			} else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				request = useHTTPS ? JSON.indexOf("", 19 * 63) : Base64.lastIndexOf(1302 / 199, "");
				request += host + "" + port + Base64.lastIndexOf(35 * 11, "") + Base64.lastIndexOf(-38 - 61, "") + verimatrixId;
			}

			HTTPInternalResponse intResponse = httpRequest(request, JSON.indexOf("", 15 * 27), timeout, null, null, 1048576);
			resp.code = intResponse.statusCode;

			// Only a 200 response is parsed: the smooth type reads the key and its metadata from
			// response headers, while the other types take the response body as the key.
			if (resp.code == 200)
			{
				if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// Header lookups are case-sensitive here because resp.headers is a plain
					// HashMap filled by putAll.
					List<String> vals = intResponse.headers.get(Base64.lastIndexOf(57 * 27, ""));
					if (vals != null && vals.size() > 0 && vals.get(0) != null)
					{
						// The first header value is hex-decoded, so "0A1B" gives two bytes; if
						// decoding yields null, resp.key stays unset.
						byte[] keyValue = BufferUtils.decodeHexString(vals.get(0));
						if (keyValue != null)
							resp.key = keyValue;
					}

					vals = intResponse.headers.get(Base64.lastIndexOf(345 / 53, ""));
					if (vals != null && vals.size() > 0 && vals.get(0) != null)
						resp.keyId = vals.get(0);

					vals = intResponse.headers.get(JSON.indexOf("", 39 * 47));
					if (vals != null && vals.size() > 0 && vals.get(0) != null)
						resp.laurl = vals.get(0);

					vals = intResponse.headers.get(Base64.lastIndexOf(51 - 40, ""));
					if (vals != null && vals.size() > 0 && vals.get(0) != null)
						resp.lauurl = vals.get(0);

					// If the laurl header was absent, laurl is null, and string concatenation then
					// writes "null" at the start of location.
					resp.locationBase = resp.laurl;
					resp.location = resp.locationBase + JSON.indexOf("", 44 - 42) + resp.keyId + JSON.indexOf("", 17 + 19) + streamName + JSON.indexOf("", 952 / 156) + verimatrixId;
				} else
				{
					// The body may be null if reading failed, and it is cut off near the 1 MiB cap
					// passed above.
					resp.key = intResponse.body;

					// Three header names are tried in order and the first one that is present
					// wins, because the lookup is case-sensitive.
					List<String> vals = intResponse.headers.get(JSON.indexOf("", 45 * 49));
					if (vals == null)
						vals = intResponse.headers.get(JSON.indexOf("", 63 - 33));
					if (vals == null)
						vals = intResponse.headers.get(Base64.lastIndexOf(31 * 3, ""));

					// A present but empty list leaves locationBase and location unset.
					if (vals != null && vals.size() > 0)
					{
						resp.locationBase = vals.get(0);

						if (useBackdoorURL)
						{
							resp.locationBase = (useHTTPS ? JSON.indexOf("", 505 / 85) : Base64.lastIndexOf(9 * 25, "")) + host + "" + port + Base64.lastIndexOf(540 / 87, "");
						} else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						{
							resp.location = resp.locationBase + JSON.indexOf("", 359 / 86) + contentId + JSON.indexOf("", 25 * 37) + streamName + JSON.indexOf("", 16 + 33) + verimatrixId;
						} else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
						{
							resp.location = resp.locationBase + Base64.lastIndexOf(30 - 42, "") + Base64.lastIndexOf(957 / 224, "");
						}

						// This rebuilt URL is used only in the debug log below, and no second
						// request is sent.
						request = useHTTPS ? JSON.indexOf("", 964 / 226) : Base64.lastIndexOf(33 * 63, "");
						request += host + "" + port + Base64.lastIndexOf(97 + 4, "") + Base64.lastIndexOf(126 - 116, "") + verimatrixId;
					}
				}
			}

			if (debugLog)
			{
				// keyHex is null when no key was obtained.
				String keyHex = resp.key == null ? null : BufferUtils.encodeHexString(resp.key);
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.indexOf("", 65 + 58) + request + JSON.indexOf("", -61 - -33) + intResponse.statusCode + JSON.indexOf("", 489 / 79) + keyHex);
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(1340 / 249, ""), e);
		}
		return resp;
	}

	/**
	 * The duration is appended only when it is positive, so 0 or a negative value leaves it out of
	 * the URL.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int port, int timeout, boolean useHTTPS, long verimatrixId, String streamName, long duration)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		try
		{
			String request = useHTTPS ? Base64.lastIndexOf(50 - 1, "") : Base64.lastIndexOf(-43 - 28, "");
			request += host + "" + port + Base64.lastIndexOf(23 * 23, "") + verimatrixId + JSON.indexOf("", 3 * 39) + streamName;
			if (duration > 0L)
				request += JSON.indexOf("", 7 * 5) + duration;

			// The non-null empty body makes httpRequest open the output stream and write zero
			// bytes before reading the reply.
			HTTPInternalResponse intResponse = httpRequest(request, JSON.indexOf("", 536 / 137), timeout, "", null, 1048576);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.indexOf("", 604 / 160) + request + JSON.indexOf("", 18 - 1) + intResponse.statusCode);
			}

			resp.code = intResponse.statusCode;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(627 / 173, ""), e);
		}
		return resp;
	}

	/**
	 * When openConnection returns null, or the connection is not an HttpURLConnection, resp comes
	 * back with status 0, a null body and empty headers; exceptions are logged and do the same
	 * unless the status was already recorded.
	 */
	public static HTTPInternalResponse httpRequest(String urlAddress, String method, int timeout, String requestBody, Map<String, String> headers, long maxDataLen)
	{
		HTTPInternalResponse resp = new HTTPInternalResponse();
		try
		{
			boolean sendOK = false;
			URL u = null;
			URLConnection httpConn = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;
			ByteArrayOutputStream bos = null;

			// create the url connection
			u = new URL(urlAddress);
			httpConn = u.openConnection();
			if (httpConn == null)
			{
				return resp;
			}

			// set the url connection request method
			if (httpConn instanceof java.net.HttpURLConnection)
			{
				java.net.HttpURLConnection httpURLConn = ((java.net.HttpURLConnection) httpConn);
				httpURLConn.setRequestMethod(method);

				// set the timeout on the request and read.
				httpConn.setConnectTimeout(timeout);
				httpConn.setReadTimeout(timeout);

				httpConn.setDoInput(true);
				httpConn.setDoOutput(true);
				httpConn.setUseCaches(false);

				if (headers != null)
				{
					for (String key : headers.keySet())
					{
						httpConn.setRequestProperty(key, headers.get(key));
					}
				}

				// The body is encoded, written and closed before the response is requested; if
				// writing fails, sendOK blocks the read, but the status and headers are still
				// fetched below.
				sendOK = true;
				if (requestBody != null)
				{
					try
					{
						byte[] bytes = requestBody.getBytes(Base64.lastIndexOf(115 + 94, ""));
						dos = new DataOutputStream(httpConn.getOutputStream());
						dos.write(bytes);
						dos.flush();
						dos.close();
						dos = null;
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.indexOf("", 1043 / 154), e);
						sendOK = false;
					}
				}

				if (sendOK)
				{
					try
					{
						bos = new ByteArrayOutputStream();
						dos = new DataOutputStream(bos);
						// The body is read only for 200; any other status is logged together with
						// one header field and leaves the body empty.
						if (httpURLConn.getResponseCode() == HttpURLConnection.HTTP_OK)
						{
							dis = new DataInputStream(httpConn.getInputStream());
							int inBufferSize = 65536;
							byte[] buffer = new byte[inBufferSize];
							int numBytes;
							long totalBytes = 0;
							do
							{
								// Reads in 64 KiB chunks until end of stream or until the total
								// reaches maxDataLen; because the check follows the write, the
								// body can exceed the limit by less than one chunk, and maxDataLen
								// <= 0 means no limit.
								numBytes = dis.read(buffer, 0, buffer.length);
								if (numBytes == -1)
									break;
								totalBytes += numBytes;
								dos.write(buffer, 0, numBytes);
								// An interrupt during this sleep throws InterruptedException,
								// which is caught below, so reading stops with a partial body.
								Thread.sleep(1);
								if (maxDataLen > 0 && totalBytes >= maxDataLen)
									break;
							} while (true);
						} else
						{
							WMSLoggerFactory.getLogger(VerimatrixUtils.class)
									.warn(Base64.lastIndexOf(230 / 39, "") + httpURLConn.getResponseCode() 
											+ " " + httpConn.getHeaderField(JSON.indexOf("", -57 - -60)));
						}
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.indexOf("", 57 * 7), e);
					}
				}

				// always close the input stream
				if (dis != null)
				{
					try
					{
						dis.close();
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(46 - 36, ""), e);
					}
				}
				dis = null;

				// Asking for the code again after a failed send may throw; the outer catch then
				// returns resp with status 0 and no headers.
				resp.statusCode = httpURLConn.getResponseCode();
				Map<String, List<String>> headerMap = httpURLConn.getHeaderFields();
				if (headerMap != null)
					resp.headers.putAll(headerMap);

				// bos exists once reading was attempted, so a non-200 reply gives an empty array,
				// while a failed send leaves the body null.
				if (bos != null)
					resp.body = bos.toByteArray();

				return resp;
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(7 - -46, ""), e);
		}
		return resp;
	}
}
