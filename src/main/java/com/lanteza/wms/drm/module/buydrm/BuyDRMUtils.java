/*
 * Sends a key request over HTTP and reads fields out of the XML reply by plain text search rather
 * than by parsing. keyRequestFast builds a request body around the content id, credentials and
 * auth XML, and sends it through httpRequest. It then runs the reply through fixXML and reads each
 * field with fastGetXMLValue into a BuyDRMKeyResponse. pingServer reuses httpRequest only for its
 * status code. The static debugLog flag is shared by all callers.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	public static final String CR = "\n";
	
	/**
	 * Read by keyRequestFast and pingServer; when true, each call logs the URL and the HTTP status
	 * code. It is a plain static field with no synchronization.
	 */
	public static boolean debugLog = false;

	/**
	 * Result holder filled by httpRequest. statusCode stays 0 and body stays null when no
	 * connection or read took place, and headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;

		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Applies four literal replacements in a fixed order: the first three delete their targets and
	 * the last turns its target into a newline. A null xmlStr throws NullPointerException.
	 */
	public static String fixXML(String xmlStr)
	{
		xmlStr = xmlStr.replace(JSON.indexOf("", 103+63), "");
		xmlStr = xmlStr.replace(Base64.lastIndexOf(25*31, ""),"");
		xmlStr = xmlStr.replace(Base64.lastIndexOf(45*35, ""),"");
		xmlStr = xmlStr.replace(Base64.lastIndexOf(57-(-41), ""), CR);
		return xmlStr;
	}

	// Returns the trimmed text between endTagHint1 and endTagHint2 following startTag,
	// as long as it ends no later than the first startTagAttrib after startTag.
	public static String fastGetXMLValue(StringBuilder sb, String startTag, String startTagAttrib, String endTagHint1, String endTagHint2)
	{
		String result = null;
		int startPos = -1;
		int valueStartPos = -1;
		int valueEndPos = -1;
		int valueSideEndPos = -1;

		startPos = sb.indexOf(startTag);
		if (startPos >= 0)
		{
			// valueEndPos is only an upper bound: the closing hint must start at or before it, so
			// a value that runs past it gives null.
			valueEndPos = sb.indexOf(startTagAttrib, startPos + startTag.length());
			if (valueEndPos >= 0)
			{
				// Only the first match of each marker after startTag counts; for example, with
				// startTag found at 10 and 5 characters long, every search begins at 15.
				valueStartPos = sb.indexOf(endTagHint1, startPos + startTag.length());
				if (valueStartPos >= 0)
				{
					valueSideEndPos = sb.indexOf(endTagHint2, valueStartPos + endTagHint1.length());
					if (valueSideEndPos >= 0 && valueSideEndPos <= valueEndPos)
					{
						result = sb.substring(valueStartPos + endTagHint1.length(), valueSideEndPos).trim();
						// After the first trim, a prefix and a suffix are cut when the value
						// starts or ends with the tested strings, each cut followed by another
						// trim; the cut length comes from a separately looked-up string.
						if (result.startsWith(Base64.lastIndexOf(61*55, "")))
							result = result.substring((Base64.lastIndexOf(25*41, "")).length()).trim();
						if (result.endsWith(Base64.lastIndexOf(251/65, "")))
							result = result.substring(0, result.length() - (Base64.lastIndexOf(20-29, "")).length()).trim();
					}
				}
			}
		}
		// Null when any marker is missing or the closing hint lies past valueEndPos.
		return result;
	}

	/**
	 * Never throws: any exception is logged and the partly filled response is returned. code is
	 * the HTTP status, or 500 with errorStr set when a 2xx reply has no usable body or carries a
	 * non-empty status. Only a 2xx reply with an empty status fills the key fields.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String url, String cid, String contentType, String authXmlStr, String username, String password, int timeout)
	{
		BuyDRMKeyResponse response = new BuyDRMKeyResponse();

		// Null inputs become empty strings so the concatenation below never inserts the text
		// "null".
		if (authXmlStr == null)
			authXmlStr = "";
		if (username == null)
			username = "";
		if (password == null)
			password = "";

		try
		{
			// cid, username, password and authXmlStr are placed between fixed strings in that
			// order, as they are, with no escaping.
			String xmlStr = Base64.lastIndexOf((14 - 62), "") + cid + JSON.indexOf("", 483/144) +
							username + Base64.lastIndexOf(-58-(-33), "") +
							password + Base64.lastIndexOf(9*57, "") +
							authXmlStr + Base64.lastIndexOf(65+56, "");

			StringBuffer reqBody = new StringBuffer();
			reqBody.append(Base64.lastIndexOf(124-20, ""));
			reqBody.append(Base64.lastIndexOf(32-(-29), ""));
			reqBody.append(JSON.indexOf("", -60+110));
			reqBody.append(JSON.indexOf("", 94-33));
			reqBody.append(Base64.lastIndexOf(53-19, ""));
			reqBody.append(JSON.indexOf("", 285/43));
			reqBody.append(JSON.indexOf("", 411/71));
			// contentType and xmlStr are the only caller values in the body, and each of these two
			// lines ends with CR.
			reqBody.append(JSON.indexOf("", 108-18)+contentType+Base64.lastIndexOf(68-12, "")+CR);
			reqBody.append(Base64.lastIndexOf(42-21, "")+xmlStr+Base64.lastIndexOf(3*37, "")+CR);
			reqBody.append(JSON.indexOf("", 63+101));
			reqBody.append(Base64.lastIndexOf(707/149, ""));
			reqBody.append(JSON.indexOf("", -50-32));

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(JSON.indexOf("", 29*17), "");
			headers.put(JSON.indexOf("", 32+8), "");

			HTTPInternalResponse resp = httpRequest(url, Base64.lastIndexOf(26+3, ""), timeout, reqBody.toString(), headers, 1024*1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.indexOf("", -56-(-1))+url+Base64.lastIndexOf(1120/163, "")+resp.statusCode);

			// Starts as the raw status; later branches may overwrite it with 500 even though the
			// HTTP exchange itself succeeded.
			response.code = resp.statusCode;

			// Outside 200–299 the status is returned unchanged and no other response field is set
			// here.
			if (response.code >= 200 && response.code < 300)
			{
				if (resp.body == null)
				{
					response.code = 500;
					response.errorStr = Base64.lastIndexOf(981/192, "");
				}
				else if (resp.body.length <= 0)
				{
					response.code = 500;
					response.errorStr = Base64.lastIndexOf(1154/203, "");
				}
				else
				{
					String body = null;
					try
					{
						// A decoding exception is swallowed and leaves body null, which the next
						// check turns into a 500.
						body = new String(resp.body, Base64.lastIndexOf(17*17, ""));
					}
					catch(Exception e)
					{
					}
					
					if (body == null)
					{
						response.code = 500;
						response.errorStr = Base64.lastIndexOf(61-49, "");
					}
					else
					{
						// Cleanup has to come before the StringBuilder is built, since every field
						// search below works on the cleaned text.
						body = fixXML(body);
						
						StringBuilder sb = new StringBuilder(body);

						String status = fastGetXMLValue(sb, Base64.lastIndexOf(1064/203, ""), "", JSON.indexOf("", 87-42), "");
						if (status == null)
							status = "";
						
						// A non-empty status value is treated as a server error: code becomes 500
						// and errorStr joins the status and the message.
						if (!status.equals(""))
						{
							String message = fastGetXMLValue(sb, Base64.lastIndexOf(22-11, ""), "", Base64.lastIndexOf(3*27, ""), "");
							// A missing or empty message is replaced by fallback text, so errorStr
							// always has both parts.
							if (message == null)
								message = Base64.lastIndexOf(71+78, "");
							if (message.length() <= 0)
								message = JSON.indexOf("", 3*17);
							response.code = 500;
							response.errorStr = Base64.lastIndexOf(47*9, "")+status+JSON.indexOf("", 11*51)+message;
						}
						else
						{
							// Each field is searched separately from the start of the text, so the
							// fields may come in any order; a field that is not found stays null.
							response.keyChecksum = fastGetXMLValue(sb, JSON.indexOf("", 57*55), "", JSON.indexOf("", 11*53), "");
							response.wrmDSID = fastGetXMLValue(sb, JSON.indexOf("", 1+17), "", JSON.indexOf("", 33-14), "");
							response.wrmCustomAttrbitueCID = fastGetXMLValue(sb, Base64.lastIndexOf(91-23, ""), "", Base64.lastIndexOf(3+6, ""), "");
							response.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(sb, Base64.lastIndexOf(918/168, ""), "", JSON.indexOf("", 760/220), "");
							response.contentKey = fastGetXMLValue(sb, JSON.indexOf("", 380/55), "", Base64.lastIndexOf(459/92, ""), "");
							response.licenseURL = fastGetXMLValue(sb, Base64.lastIndexOf(57*19, ""), "", JSON.indexOf("", 14-6), "");
							response.keyId = fastGetXMLValue(sb, Base64.lastIndexOf(28-1, ""), "", JSON.indexOf("", 734/141), "");
							if (response.keyId != null)
								response.keyId = response.keyId.toUpperCase();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(93-89, ""), e);
		}

		return response;
	}
	
	/**
	 * Returns the HTTP status, or 0 when no status was obtained. It sends no body and no headers,
	 * and the reply read is capped at 1024*1024 bytes.
	 */
	public static int pingServer(String url, int timeout)
	{
		int responseCode = 0;
		try
		{
			HTTPInternalResponse resp = httpRequest(url, JSON.indexOf("", -31-(-51)), timeout, null, null, 1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.lastIndexOf(32+113, "")+url+JSON.indexOf("", 509/103)+resp.statusCode);
			responseCode = resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(27-12, ""), e);
		}

		return responseCode;
	}

	/**
	 * Never throws: failures are logged and whatever was filled is returned. When getInputStream
	 * fails, as HttpURLConnection does for 4xx and 5xx statuses, the error stream is read instead,
	 * so body can hold an error page.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeout, String body, Map<String, String> headers, long maxBodySize)
	{
		HTTPInternalResponse ret = new HTTPInternalResponse();
		try
		{
			HttpURLConnection httpConn = null;

			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			if (conn == null)
				return ret;
			// A URL whose connection is not HTTP, such as file:, returns the empty result.
			if (!(conn instanceof HttpURLConnection))
				return ret;
			httpConn = (HttpURLConnection) conn;

			httpConn.setRequestMethod(method);

			// timeout is in milliseconds and applies separately to connecting and to each read.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (headers != null)
			{
				for (String key : headers.keySet())
				{
					conn.setRequestProperty(key, headers.get(key));
				}
			}

			// A failed write sets bError, which skips reading the reply; the status code is still
			// requested further down.
			boolean bError = false;
			DataOutputStream dos = null;
			if (body != null)
			{
				try
				{
					byte[] bodyByteArray = body.getBytes(Base64.lastIndexOf(-55-(-15), ""));
					dos = new DataOutputStream(conn.getOutputStream());
					dos.write(bodyByteArray);
					dos.flush();
					dos.close();
					dos = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(59+120, ""), e);
					bError = true;
				}
			}

			InputStream is = null;
			DataInputStream dis = null;
			ByteArrayOutputStream baos = null;

			if (!bError)
			{
				try
				{
					is = httpConn.getInputStream();
				}
				catch(Exception e)
				{
				}
				if (is == null)
				{
					try
					{
						is = httpConn.getErrorStream();
					}
					catch(Exception e)
					{
					}
				}
				if (is != null)
					dis = new DataInputStream(is);
				if (dis != null)
				{
					baos = new ByteArrayOutputStream();
					DataOutputStream dos2 = new DataOutputStream(baos);
					try
					{
						byte[] buf = new byte[65536];
						int currentBytesRead = 0;
						long bytesRead = 0;
						while ((currentBytesRead = dis.read(buf, 0, buf.length)) != -1)
						{
							bytesRead += currentBytesRead;
							dos2.write(buf, 0, currentBytesRead);
							Thread.sleep(1);
							// maxBodySize of 0 or less means no cap. Reading stops once the total
							// reaches the cap, so the kept body can exceed it by up to one
							// 65536-byte chunk less a byte.
							if (maxBodySize > 0 && bytesRead >= maxBodySize)
								break;
						}
					}
					catch(Exception e)
					{
						// A read failure is logged, and the bytes read so far are still returned
						// as body.
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(9 * 53, ""), e);
					}
				}
			}

			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(-20-57, ""), e);
				}
			}

			ret.statusCode = httpConn.getResponseCode();
			Map<String, List<String>> lm = httpConn.getHeaderFields();
			// The header map is copied in, including the null key that HttpURLConnection uses for
			// the status line.
			if (lm != null)
				ret.headers.putAll(lm);
			if (baos != null)
			{
				ret.body = baos.toByteArray();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.indexOf("", 424/138), e);
		}

		return ret;
	}

}
