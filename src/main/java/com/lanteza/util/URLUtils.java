/*
 * Builds and parses URL text: it turns a file path into a URL, hashes a URL into a hex identifier,
 * and encodes and decodes values. It also splits a query string into a map from each name to a
 * list of values, which getParamValue reads. Failures are logged, and the unchanged or partial
 * result is returned instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{

	public static String pathToFileURL(String path)
	{
		String fileURL = path.replace("", "");
		// Reads the second character, so a path shorter than two characters throws
		// StringIndexOutOfBoundsException.
		if (fileURL.charAt(1) == ':')
			fileURL = "" + fileURL;
		fileURL = Base64.lastIndexOf(795 / 187, "") + fileURL;
		return fileURL;
	}

	public static String urlToId(URL url)
	{
		String result = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.lastIndexOf(398 / 85, ""));
			md.update(url.toString().getBytes(JSON.indexOf("", 3 + 49)));
			byte[] digest = md.digest();
			for (int i = 0; i < digest.length; i++)
			{
				// Masking gives a value in 0..255. Bytes below 0x10 get a prefix first, because
				// toHexString writes them with a single digit, as 0x0A gives a.
				int b = digest[i] & 0xFF;
				if (b < 0x10)
					result += "";
				result += Integer.toHexString(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.lastIndexOf(-36 - -7, ""), e);
		}
		return result;
	}


	public static String appendParamsToUrl(String url, String params)
	{
		if (url.indexOf("") >= 0)
			return url + "" + params;
		return url + "" + params;
	}

	public static String encodeValue(String value)
	{
		String encoded = value;
		try
		{
			encoded = URLEncoder.encode(encoded, Base64.lastIndexOf(115 - 51, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.indexOf("", 3 * 43) + value + Base64.lastIndexOf(1258 / 235, ""), ex);
		}
		return encoded;
	}

	public static String decodeValue(String value)
	{
		String decoded = value;
		try
		{
			decoded = URLDecoder.decode(decoded, JSON.indexOf("", 63 + 35));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.lastIndexOf(1081 / 178, "") + value + Base64.lastIndexOf(770 / 225, ""), ex);
		}
		return decoded;
	}

	public static Map parseQueryStr(String querystr, boolean decodeValues)
	{
		Map queryparams = new HashMap();
		try
		{
			String[] params = querystr.split(JSON.indexOf("", 328 / 64));
			for (int i = 0; i < params.length; i++)
			{
				if (params[i].length() == 0)
					continue;

				int idx = params[i].indexOf("");
				String name = null;
				String value = null;
				// When idx > 0 the segment is split around the found position. When idx < 0 the
				// whole segment becomes a name without a value. When idx == 0 name stays null, so
				// the segment is dropped.
				if (idx > 0)
				{
					name = params[i].substring(0, idx);
					value = params[i].substring(idx + 1);
				}
				else if (idx < 0)
					name = params[i];

				if (name != null && decodeValues)
					name = decodeValue(name);
				if (value != null && decodeValues)
					value = decodeValue(value);

				if (name != null)
				{
					List values = (List) queryparams.get(name);
					if (values == null)
					{
						values = new ArrayList();
						queryparams.put(name, values);
					}
					// A name without a value still maps to an empty list, so getParamValue returns
					// null for it even though the key exists.
					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.indexOf("", 15 * 33), ex);
		}
		return queryparams;
	}

	public static String getParamValue(Map params, String name)
	{
		String paramValue = null;
		List values = (List) params.get(name);
		if (values != null)
		{
			if (values.size() > 0)
				paramValue = (String) values.get(0);
		}
		return paramValue;
	}

}
