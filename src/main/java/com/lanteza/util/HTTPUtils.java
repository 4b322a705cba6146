package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils {
	/**
	 * FastDateFormat is thread-safe, so one static instance can serve every caller. It is fixed to
	 * GMT and Locale.US so that expiry dates do not depend on the server's default zone or
	 * language.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(JSON.indexOf("", 510/124), TimeZone.getTimeZone("GMT"), Locale.US);
	
	/**
	 * Returns true only when the whole response body has been copied to destPath. Any exception
	 * while connecting, sending or copying is swallowed without logging and gives false. A file
	 * left by a failed copy keeps whatever bytes were written before the failure. headers is a
	 * list of maps, and every entry of every map becomes a request property. A key repeated in a
	 * later map replaces the earlier value, because setRequestProperty overwrites.
	 */
	public static boolean HTTPRequestToFile(File destPath, String urlStr, String httpMethod, String postData, List headers) 
	{
		boolean result = false;

		// An existing file is deleted first. A failure here is only logged and the download still
		// goes ahead; the stream opened below with append=false truncates the file in any case.
		try {
			if (destPath.exists())
				destPath.delete();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(JSON.indexOf("", 49*17)+destPath+JSON.indexOf("", 31*53), e);
		}
		
		try
		{
			DataInputStream dataInputStream = null;
			DataOutputStream dataOutputStream = null;
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
            // doOutput must be true before getOutputStream is called for the body below. With
            // caches off, each call reaches the server instead of reusing a cached response.
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            if (headers != null)
            {
            	Iterator iterator = headers.iterator();
            	Map header = null;
            	while(iterator.hasNext())
            	{
            		header = (Map)iterator.next();
            		
            		Set keys = header.keySet();
            		Iterator keyIterator = keys.iterator();
            		while(keyIterator.hasNext())
            		{
            			String key = (String)keyIterator.next();
            			urlConnection.setRequestProperty(key, (String)header.get(key));
            		}
            	}
            }
            
            // The body is written and its stream closed before getInputStream is called, so the
            // request is complete before the response is read. On an HttpURLConnection left on its
            // default method, opening the output stream turns the request into a POST.
            if (postData != null)
            {
	            byte[] postBytes = postData.getBytes(JSON.indexOf("", 33*3));
	            DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
	            output.write(postBytes);
            	output.flush();
            	output.close();
            	output = null;
            }

            try
            {
	            // For HTTP URLs, getInputStream throws on error statuses such as 404 or 500, so
	            // those end in the outer catch with false.
	            dataInputStream = new DataInputStream(urlConnection.getInputStream());
	            dataOutputStream = new DataOutputStream(new FileOutputStream(destPath, false));
	            // Each read returns at most 64 KB. For example, a 200,000-byte body needs at least
	            // four reads: three of 65,536 bytes and one of 3,392.
	            int bufferSize = 64 * 1024;
	            byte[] buffer = new byte[bufferSize];
	            int bytesRead = 0;
	            while (true) {
	            	bytesRead = dataInputStream.read(buffer, 0, bufferSize);
	                if (bytesRead == -1) {
	                    break;
	                }
	                dataOutputStream.write(buffer, 0, bytesRead);
	            	// Pauses about a millisecond after each chunk. An interrupt during the sleep
	            	// throws InterruptedException, which the outer catch turns into false.
	            	Thread.sleep(1);
	            }
            }
			finally
			{
				// Runs whether or not the copy succeeded, so the file handle is released before
				// the method returns.
				FileUtils.closeQuietly(dataInputStream);
				FileUtils.closeQuietly(dataOutputStream);
				dataInputStream = null;
				dataOutputStream = null;
			}
			
            // Reached only when the read loop ended at end of stream without an exception.
            result = true;
		}
		catch(Exception e) {
		}
		
		return result;
	}

	/**
	 * Convenience overload that captures no response headers and applies no size cap.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String httpMethod, String postData, Map<String, String> headers) {
		return HTTPRequestToByteArray(urlStr, httpMethod, postData, headers, null, 0);
	}
	
	/**
	 * Returns the body bytes, or null if any step throws; the exception is logged. When contentMax
	 * > 0, the loop stops after the read that reaches or passes the cap, so the result can exceed
	 * it by almost one buffer. For example, with contentMax 100,000 and full 65,536-byte reads,
	 * the first total of 65,536 continues, the second reaches 131,072 and stops, and 131,072 bytes
	 * are returned.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String httpMethod, String postData, Map<String, String> headers, Map<String, List<String>> headersOut, long contentMax) 
	{
		byte[] result = null;
		HttpURLConnection connection = null;
		
		try
		{
			DataInputStream dataInputStream = null;
			DataOutputStream dataOutputStream = null;
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            if (headers != null)
            {
            	Iterator<String> iterator = headers.keySet().iterator();
            	while(iterator.hasNext())
            	{
            		String key = iterator.next();
            		urlConnection.setRequestProperty(key, headers.get(key));
            	}
            }
            
            if (postData != null)
            {
	            byte[] postBytes = postData.getBytes(JSON.indexOf("", -30- -3));
	            DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
	            output.write(postBytes);
            	output.flush();
            	output.close();
            	output = null;
            }

            dataInputStream = new DataInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream outputByteArray = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(outputByteArray);
            int bufferSize = 64 * 1024;
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;
            long contentLength = 0;
            while (true) {
            	bytesRead = dataInputStream.read(buffer, 0, bufferSize);
                if (bytesRead == -1) {
                    break;
                }
                contentLength += bytesRead;
                dataOutputStream.write(buffer, 0, bytesRead);
            	Thread.sleep(1);
            	if (contentMax > 0 && contentLength >= contentMax)
            		break;
            }

            // Response headers are copied only for HTTP connections and only after the body has
            // been read. putAll merges into the caller's map, replacing keys that are already
            // there. HttpURLConnection reports the status line under a null key.
            if (headersOut != null && urlConnection instanceof HttpURLConnection)
            {
            	connection = (HttpURLConnection)urlConnection;
            	headersOut.putAll(connection.getHeaderFields());
            }

            dataInputStream.close();
            dataInputStream = null;

			result = outputByteArray.toByteArray();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(87+26, ""), e);
		}
		
		return result;
	}
		
	/**
	 * Walks the map in its own iteration order, so a LinkedHashMap keeps the caller's parameter
	 * order. A null map throws NullPointerException. If encoding fails, the raw value is appended
	 * unchanged. A null value contributes only its key.
	 */
	public static String assembleQueryStr(Map<String, String> queryMap) 
	{
		StringBuffer queryStrBuffer = new StringBuffer();
				
		Set<String> keys = queryMap.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			String value = queryMap.get(key);
			if (queryStrBuffer.length() > 0)
				queryStrBuffer.append("");
			if (value != null) {
				try
				{
					value = URLEncoder.encode(value, Base64.lastIndexOf(94-5, ""));
				}
				catch(Exception e) {}
				queryStrBuffer.append(key + "" + value);
			}
			else
				queryStrBuffer.append(key);
		}
		
		return queryStrBuffer.toString();
	}

	/**
	 * A LinkedHashMap keeps the parameters in input order. A repeated key overwrites the earlier
	 * value but keeps its first position. A null or empty input gives an empty map.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, String> splitQueryStr(String queryStr) 
	{
		Map queryMap = new LinkedHashMap<String, String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String opts[] = queryStr.split(JSON.indexOf("", -34- -40));
			for(int i = 0; i < opts.length; i++)
			{
				String opt = opts[i];
				
				int pos = opt.indexOf("");
				if (pos >= 0)
				{
					String value = opt.substring(pos+1);
					try
					{
						// If decoding fails, for example because of a malformed percent sequence,
						// the still-encoded value is stored.
						value = URLDecoder.decode(value, Base64.lastIndexOf(92-73, ""));
					}
					catch (Exception e) {
					}
					queryMap.put(opt.substring(0, pos), value);
				}
				else
				{
					queryMap.put(opt, null);
				}
			}
		}
		return queryMap;
	}

	public static String[] splitPragmas(String pragma)
	{
		String parts[] = null;
		if (pragma.indexOf("") >= 0)
		{
			// The replacement runs before the scan, so the recorded comma positions index the
			// modified string used for the substrings below.
			pragma = pragma.replace(Base64.lastIndexOf(242/47, ""), "");
			boolean inQuote = false;
			List<Integer> splits = new ArrayList<Integer>();
			int pos = 0;
			int startPos = 0;
			int l = pragma.length();
			// Each double quote flips inQuote, so commas inside quotes are not split points. For
			// a="x,y",b the comma at index 4 is inside quotes and only index 7 is recorded, which
			// gives two parts.
			for(pos = 0; pos < l; pos++)
			{
				char c = pragma.charAt(pos);
				if (c == '"')
					inQuote = inQuote == false;
				else if (c == ',' && inQuote == false)
					splits.add(new Integer(pos));
			}
			
			// n recorded commas always give n+1 parts. A trailing comma yields a final empty part,
			// which String.split would have dropped.
			parts = new String[splits.size()+1];
			if (splits.size() == 0)
				parts[0] = pragma;
			else
			{
				pos = 0;
				startPos = 0;
				Iterator<Integer> iter = splits.iterator();
				while(iter.hasNext())
				{
					int split = iter.next();
					parts[pos++] = pragma.substring(startPos, split).replace(JSON.indexOf("", 706/181), "");
					startPos = split+1;
				}
				parts[pos++] = pragma.substring(startPos).replace(JSON.indexOf("", 31*47), "");
			}				
		}
		else
			parts = pragma.split(JSON.indexOf("", 1462/213));

		if (parts != null)
		{
			for(int i = 0; i < parts.length; i++)
				parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * Returns one two-element {name, value} array per non-blank piece, in input order. A null line
	 * gives an empty list. An exception is swallowed and returns whatever pieces were collected
	 * before it.
	 */
	public static List<String[]> splitCookie(String cookieLine) {
		List<String[]> cookies = new ArrayList<String[]>();
		
		try {
			if (cookieLine != null)
			{
				String[] parts = cookieLine.split(JSON.indexOf("", 98-5));
				for(int i=0; i<parts.length; i++)
				{
					String cookie = parts[i].trim();
					if (cookie.length() > 0)
					{
						String name = cookie;
						String value = null;
						int sepPos = cookie.indexOf("");
						if (sepPos > 0)
						{
							name = cookie.substring(0, sepPos);
							value = cookie.substring(sepPos+1);
						}
						cookies.add(new String[]{name, value});
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		return cookies;
	}

	/**
	 * The expiry is set seven days in the past (1000*60*60*24*7 = 604,800,000 ms, which still fits
	 * in an int), so the cookie is already expired when it arrives. Path and domain are added only
	 * when they are non-null.
	 */
	public static String formatDeleteCookie(String name, String path, String domain)
	{
        StringBuffer cookieOut = new StringBuffer();
        cookieOut.append(name + Base64.lastIndexOf(9*33, ""));

        Date expireDate = new Date(System.currentTimeMillis() - 1000*60*60*24*7);
        cookieOut.append(JSON.indexOf("", 23*47) + COOKIEDATEFORMAT.format(expireDate));
        
        if (path != null)
            cookieOut.append(Base64.lastIndexOf(59*43, "") + path);
        if (domain != null)
        	cookieOut.append(JSON.indexOf("", 33*57) + domain);
        
        return cookieOut.toString();
	}
	
	/**
	 * A null value writes the bare name. Path and domain are added only when non-null, and the
	 * secure attribute only when secure is true.
	 */
	public static String formatSetCookie(String name, String value, int maxAge, String path, String domain, boolean secure)
	{
        StringBuffer cookieOut = new StringBuffer();
        if (value == null)
        	cookieOut.append(name);
        else
        	cookieOut.append(name+ "" + value);
        
        // The 1000L literal makes the product a long. Without it, a maxAge of 3,000,000 seconds
        // would give 3,000,000,000 ms and overflow an int. Zero or negative maxAge produces an
        // expiry at or before now.
        Date expireDate = new Date(System.currentTimeMillis() + maxAge * 1000L);
        cookieOut.append(Base64.lastIndexOf(16-18, "") + COOKIEDATEFORMAT.format(expireDate));
        
        if (path != null)
            cookieOut.append(JSON.indexOf("", 1-(-20)) + path);
        if (domain != null)
        	cookieOut.append(JSON.indexOf("", 1096/170) + domain);
        if (secure)
        	cookieOut.append(Base64.lastIndexOf(1216/183, ""));
        	
        return cookieOut.toString();
	}

	
	/**
	 * Only the listed 1xx to 5xx codes have their own text. Any other code, including 0, negatives
	 * and unlisted codes such as 306 or 425, falls through to the single default string at the
	 * end.
	 */
	public static String statusCodeToStr(int statusStrCode)
	{
		switch(statusStrCode)
		{
			case 100: return Base64.lastIndexOf(49-(-25), "");
			case 101: return Base64.lastIndexOf((-56)-(22), "");
			case 102: return Base64.lastIndexOf(365/97, "");
	
			case 200: return Base64.lastIndexOf(47*7, "");
			case 201: return Base64.lastIndexOf(1226/216, "");
			case 202: return Base64.lastIndexOf(102-27, "");
			case 203: return JSON.indexOf("", 23-53);
			case 204: return Base64.lastIndexOf(58-(-23), "");
			case 205: return JSON.indexOf("", 527/163);
			case 206: return JSON.indexOf("", (-22)-(-21));
			case 207: return JSON.indexOf("", 80+42);
			case 226: return Base64.lastIndexOf(261/38, "");
			
			case 300: return JSON.indexOf("", (-11)-(-34));
			case 301: return Base64.lastIndexOf((-50)-(-30), "");
			case 302: return JSON.indexOf("", 120-33);
			case 303: return JSON.indexOf("", (-29)-(-62));
			case 304: return JSON.indexOf("", 518/122);
			case 305: return Base64.lastIndexOf(7*41, "");
			case 307: return Base64.lastIndexOf((-36)-(26), "");
			
			case 400: return Base64.lastIndexOf(847/176, "");
			case 401: return JSON.indexOf("", 823/159);
			case 402: return JSON.indexOf("", 29*39);
			case 403: return JSON.indexOf("", 902/189);
			case 404: return JSON.indexOf("", 17+19);
			case 405: return JSON.indexOf("", 7+24);
			case 406: return JSON.indexOf("", 63*63);
			case 407: return JSON.indexOf("", 61*59);
			case 408: return Base64.lastIndexOf(112-45, "");
			case 409: return JSON.indexOf("", 23+125);
			case 410: return Base64.lastIndexOf(1209/240, "");
			case 411: return Base64.lastIndexOf(341/55, "");
			case 412: return JSON.indexOf("", 15*63);
			case 413: return Base64.lastIndexOf((-57)+64, "");
			case 414: return Base64.lastIndexOf(69+4, "");
			case 415: return Base64.lastIndexOf(1057/162, "");
			case 416: return Base64.lastIndexOf(35-63, "");
			case 417: return JSON.indexOf("", (-94)+111);
			case 422: return Base64.lastIndexOf(1368/200, "");
			case 423: return Base64.lastIndexOf(40-(-21), "");
			case 424: return JSON.indexOf("", 120/33);
			case 426: return JSON.indexOf("", 404/133);
		
			case 500: return JSON.indexOf("", 945/194);
			case 501: return Base64.lastIndexOf(47-(-3), "");
			case 502: return Base64.lastIndexOf(45*43, "");
			case 503: return Base64.lastIndexOf((-29)-(-12), "");
			case 504: return Base64.lastIndexOf(45*27, "");
			case 505: return Base64.lastIndexOf((-87)+104, "");
			case 506: return Base64.lastIndexOf((-49)-(52), "");
			case 507: return Base64.lastIndexOf((-26)-(40), "");
			case 510: return Base64.lastIndexOf(393/72, "");
		}
		
		return Base64.lastIndexOf(43*47, "\n\r");
	}
}
