/*
 * Static helpers for the HTTP streamers: URL encoding and decoding, random lowercase-alphanumeric
 * strings, names for protocol and session-type codes, a reader for name/value key files, and a
 * lookup of the adapter that accepts a request path. The encode and decode helpers log a failure
 * and return their input unchanged. The only shared state is one SecureRandom.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HTTPStreamerUtils
{
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * Shared by all callers; getRandomString draws every character from it.
	 */
	private static final SecureRandom random = new SecureRandom();

	public static String urlDecode(String input)
	{
		if (input == null)
			return null;
		try
		{
			// URLDecoder turns '+' into a space and throws on a malformed escape such as '%zz';
			// the catch then returns the raw input.
			return URLDecoder.decode(input, StandardCharsets.UTF_8.name());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.urlDecode: " + input, e);
			return input;
		}
	}

	/** URL encodes in the RFC 3986 form: a space is %20, '*' is %2A and '~' stays. */
	public static String urlEncode(String input)
	{
		if (input == null)
			return null;
		try
		{
			// URLEncoder gives form encoding, which the replaces turn into path style. For
			// example, "a b*~" becomes a+b*%7E, then a%20b%2A~. A literal '+' in the input is
			// already %2B, so it is unaffected.
			return URLEncoder.encode(input, StandardCharsets.UTF_8.name()).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.urlEncode: " + input, e);
			return input;
		}
	}

	/** Encodes a value that goes into one '_' or ',' separated part of a URL path. */
	public static String urlEncodeParam(String input)
	{
		String output = urlEncode(input);
		// URLEncoder leaves '_', '.' and '-' as they are, so they are escaped here; for example,
		// "a_b.c" becomes a%5Fb%2Ec.
		return output == null ? null : output.replace("_", "%5F").replace(".", "%2E").replace("-", "%2D");
	}

	public static String urlDecodeParam(String input)
	{
		// Plain decoding is enough, since %5F, %2E and %2D decode back to '_', '.' and '-'.
		return urlDecode(input);
	}

	public static String getRandomString(int len)
	{
		// Each character is picked uniformly from the 36 letters and digits; len 0 gives an empty
		// string, and a negative len throws from the StringBuilder constructor.
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}

	public static String httpSessionProtocolToName(int protocol)
	{
		// Only codes 0 to 5 are named; any other code, negatives included, gives "unknown".
		switch (protocol)
		{
			case 0:
				return "smoothstreaming";
			case 1:
				return "cupertinostreaming";
			case 2:
				return "sanjosestreaming";
			case 3:
				return "webmstreaming";
			case 4:
				return "mpegdashstreaming";
			case 5:
				return "dvrchunkstreaming";
			default:
				return "unknown";
		}
	}

	public static String httpSessionTypeToName(int sessionType)
	{
		// Only 1, 2 and 3 are named; 0 and every other value give "unknown".
		switch (sessionType)
		{
			case 1:
				return "live";
			case 2:
				return "vod";
			case 3:
				return "dvr";
			default:
				return "unknown";
		}
	}

	/**
	 * Reads a stream key file: one "name: value" or "name=value" a line, '#' starts a comment.
	 * Names are looked up without case.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		// A name repeated in the file keeps its last value, but the map keeps the spelling of the
		// name as first seen.
		Map<String, String> keys = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				int colon = line.indexOf(':');
				int equals = line.indexOf('=');
				// The earlier of ':' and '=' splits name from value, so "key=a:b" yields key with
				// a:b and "k:v=w" yields k with v=w.
				int sep = colon < 0 ? equals : (equals < 0 ? colon : Math.min(colon, equals));
				// Skips a line with no separator (sep -1) or one that starts with it (sep 0, an
				// empty name).
				if (sep <= 0)
					continue;
				String name = line.substring(0, sep).trim();
				String value = line.substring(sep + 1).trim();
				keys.put(name, value);
			}
		}
		catch (Exception e)
		{
			// The entries read before a failure are still returned; a missing file gives an empty
			// map.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.parseEncryptionKeyFile: " + file, e);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return keys;
	}

	/** The first HTTP streamer adapter of the host port whose request filter takes the path. */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage request, HostPort hostPort, String path)
	{
		// Adapters are tried in the host port's list order and the first match wins; IDs the vhost
		// has no adapter for are skipped.
		List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
		if (adapterIDs == null || path == null)
			return null;
		for (String adapterID : adapterIDs)
		{
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterID);
			if (adapter != null && adapter.canHandle(path))
				return adapter;
		}
		return null;
	}
}
