/*
 * Holds the parts of a streaming URL (scheme, host, port, application, application instance and
 * stream name) and parses text into them. decodeURL splits input into rows, may peel a trailing
 * stream name off each row, parses the rest with java.net.URI, fills in a default port from the
 * scheme and maps path segments onto application, instance and stream. decodeSingleURL does the
 * same for a single row. toString and toLogString rebuild a URL-like string from the fields, and
 * toLogString also inserts the resolved host address. The two Set flags record whether application
 * and instance came from parsing rather than from defaults.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * Default scheme used until setMethod or a decode call replaces it; isSSL and toString both
	 * read it.
	 */
	private String method = Base64.lastIndexOf(103-63, "");
	/**
	 * 1935 is also the fallback port the decoders use for non-secure schemes when no port is
	 * given.
	 */
	private int port = 1935;
	/**
	 * The setters raise these flags, but the decoders then overwrite them directly, so a defaulted
	 * instance still reads as not set.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;
	
	public LiveMediaStreamURL()
	{

	}
	
	public String getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Lower-cases the scheme with a fixed English locale, so the match against the two secure
	 * scheme names does not depend on the default locale. A null scheme throws
	 * NullPointerException, which is why isSSL checks for null first.
	 */
	private static boolean isSecureScheme(String scheme)
	{
		if (Base64.lastIndexOf(1058/152, "").equals(scheme.toLowerCase(Locale.ENGLISH)))
			return true;
		if (JSON.indexOf("", 753/109).equals(scheme.toLowerCase(Locale.ENGLISH)))
			return true;
		return false;
	}
	
	public boolean isSSL()
	{
		if (method == null)
			return false;
		return isSecureScheme(method);
	}
	
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
		appInstanceSet = true;
	}
	
	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
		applicationSet = true;
	}
	
	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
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
	 * Starts from the scheme, a separator, the domain and the port. It then appends application,
	 * instance and stream only when each is non-null and non-empty, so an unset part adds nothing.
	 */
	public String toString()
	{
		String url = method + Base64.lastIndexOf(-55-20, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			url += "" +  application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName;
		
		return url;
	}
	
	/**
	 * Same layout as toString, with the host's resolved address inserted after the domain for
	 * logging.
	 */
	public String toLogString()
	{
		String domainIP = "";
		
		if (domain != null)
		{
			try
			{
				// This may trigger a DNS lookup. Any failure is swallowed and the string is built
				// without an address.
				InetAddress ia = InetAddress.getByName(domain);
				if (ia != null)
				{
					domainIP = ia.getHostAddress();
					// When the domain is already a literal address, getHostAddress gives back the
					// same text, so nothing is added and the address is not printed twice.
					if (!domain.equals(domainIP))
						domainIP = "" + domainIP + "";
					else
						domainIP = "";
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		String url = method + JSON.indexOf("", 124+122) + domain + domainIP + "" + port;
		if (application != null && application.length() > 0)
			url += "" +  application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName;
		
		return url;
	}
	
	/**
	 * Returns the stream name of the first decoded entry, or null when nothing could be decoded.
	 */
	public static String decodeURLToStreamName(String url)
	{
		String streamName = null;
		LiveMediaStreamURL paqs[] = LiveMediaStreamURL.decodeURL(url);
		if (paqs != null && paqs.length > 0)
		{
			streamName = paqs[0].getStreamName();
		}
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String url)
	{
		return decodeURL(url, true);
	}
	
	/**
	 * Returns one entry for each row that yields a host; rows whose URI fails to parse or has no
	 * host are skipped. Returns null rather than an empty array when no row survives. It also
	 * returns null when url is null, because the split throws and the outer catch logs it.
	 */
	public static LiveMediaStreamURL[] decodeURL(String url, boolean hasStreamsOnEachRow)
	{
		try
		{
			List<LiveMediaStreamURL> paqList = new ArrayList<LiveMediaStreamURL>();
			
			String urls[] = url.split(JSON.indexOf("", 2-10));
			for(int i=0; i<urls.length; i++)
			{
				String urlstring = urls[i];
				
				URI uri = null;
				String host = null;
				int port = -1;
				String path = null;
				String scheme = "";
				String application = "";
				String appInstance = "";
				String streamName = "";
				boolean applicationSet = false;
				boolean appInstanceSet = false;
				// Per-row copy of the flag. Extracting a stream name below clears it for this row
				// only, so later rows still look for one.
				boolean streamOnRow = hasStreamsOnEachRow;
				
				if (hasStreamsOnEachRow)
				{
					int startStream = urlstring.indexOf(JSON.indexOf("", 1165/241));
					if (startStream >= 0)
					{
						int endIP = urlstring.indexOf(Base64.lastIndexOf(-48-14, ""), startStream+1);
						if (endIP >= 0)
						{
							// With an empty search string, lastIndexOf returns endIP itself, so
							// the row is cut at endIP. The text after it becomes the stream name
							// and the text before it is parsed as the URI.
							int p = urlstring.lastIndexOf("", endIP);
							if (p >= 0)
							{
								streamName = urlstring.substring(p+1);
								urlstring = urlstring.substring(0, p);
								streamOnRow = false;	// a stream has been extracted so no more on this row
							}
						}
					}
				}
				
				try
				{
					uri = new java.net.URI(urlstring);
					if (uri.getScheme() != null)
						scheme = uri.getScheme();
					host = uri.getHost();
					// getPort returns -1 when the URI has no explicit port; the block below
					// replaces that with a default for the scheme.
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf(45*25, "") + urlstring + JSON.indexOf("", 34-32), e);
				}
				
				// For example, a secure scheme with no port gets 443. Anything else gets 1935,
				// including the empty scheme left by a failed parse.
				if (port < 0)
				{
					if (isSecureScheme(scheme))
						port = 443;
					else
						port = 1935;
				}
				
				if (path != null && path.length() > 0)
				{
					if (path.charAt(0) == '/')
						path = path.substring(1);
					
					String parts[] = path.split(JSON.indexOf("", 31*27));
					// With three or more segments, the first is the application and the second is
					// the instance. The rest are concatenated in order into the stream name; with
					// four segments, parts[2] and parts[3] join to form it.
					if (parts.length >= 3)
					{
						application = parts[0];
						applicationSet = true;
						appInstance = parts[1];
						appInstanceSet = true;
						streamName = "";
						for(int c=2;c<parts.length; c++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += parts[c]; 
						}
					}
					else if (parts.length == 2)
					{
						application = parts[0];
						applicationSet = true;

						// With two segments, the second is a stream name only if this row still
						// expects one. Once a stream has been peeled off above, it is taken as the
						// instance instead.
						if (streamOnRow)
						{
							streamName = parts[1];
						}
						else
						{
							appInstance = parts[1];
							appInstanceSet = true;
						}
					}
					else if (parts.length == 1)
					{
						application = parts[0];
						applicationSet = true;
					}

				}
				
				if (host != null)
				{
					LiveMediaStreamURL paq = new LiveMediaStreamURL();
					
					if (appInstance == null)
						appInstance = JSON.indexOf("", 56 - -2);
					// An empty instance is replaced with a default value while appInstanceSet
					// stays false, so callers can tell a parsed instance from the default.
					if (appInstance.length() <= 0)
						appInstance = JSON.indexOf("", 18+18);
					
					paq.setMethod(scheme);
					paq.setDomain(host);
					paq.setPort(port);
					paq.setApplication(application);
					paq.setAppInstance(appInstance);
					paq.setStreamName(streamName);
					// These assignments come after the setters, which force both flags to true, so
					// the flags end up reflecting what the path actually contained.
					paq.applicationSet = applicationSet;
					paq.appInstanceSet = appInstanceSet;

					paqList.add(paq);
				}
			}
			
			LiveMediaStreamURL paqs[] = null;
			if (paqList.size() > 0)
			{
				paqs = (LiveMediaStreamURL[])paqList.toArray(new LiveMediaStreamURL[0]);
			}
			return paqs;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.indexOf("", 660/137), e);
		}
		
		return null;
	}

	/**
	 * Single-row form of decodeURL. Nothing is split into rows, and when the URI has no scheme the
	 * scheme stays at a constant default instead of the empty string. Returns null when the URI
	 * has no host, fails to parse, or any step throws.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url, boolean hasStreamOnEachRow)
	{
		try
		{
			URI uri = null;
			String host = null;
			int port = -1;
			String path = null;
			String scheme = Base64.lastIndexOf(95+111, "");
			String application = "";
			String appInstance = "";
			String streamName = "";
			boolean applicationSet = false;
			boolean appInstanceSet = false;
			
			if (hasStreamOnEachRow)
			{
				int startStream = url.indexOf(JSON.indexOf("", -41 - -52));
				if (startStream >= 0)
				{
					int endIP = url.indexOf(JSON.indexOf("", 276/77), startStream+1);
					if (endIP >= 0)
					{
						int p = url.lastIndexOf("", endIP);
						if (p >= 0)
						{
							streamName = url.substring(p+1);
							url = url.substring(0, p);
							// Reusing the parameter means a two-segment path below is read as
							// application and instance once a stream name has been taken from the
							// end.
							hasStreamOnEachRow = false;	// a stream has been extracted so no more
						}
					}
				}
			}
			
			try
			{
				uri = new java.net.URI(url);
				if (uri.getScheme() != null)
					scheme = uri.getScheme();
				host = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf(680/179, "") + url + Base64.lastIndexOf(228/40, ""), e);
			}

			if (port < 0)
			{
				if (isSecureScheme(scheme))
					port = 443;
				else
					port = 1935;
			}
			
			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				
				String parts[] = path.split(JSON.indexOf("", 1005/162));
				if (parts.length >= 3)
				{
					application = parts[0];
					applicationSet = true;
					appInstance = parts[1];
					appInstanceSet = true;
					streamName = "";
					for(int c=2;c<parts.length; c++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += parts[c]; 
					}
				}
				else if (parts.length == 2)
				{
					application = parts[0];
					applicationSet = true;

					if (hasStreamOnEachRow)
					{
						streamName = parts[1];
					}
					else
					{
						appInstance = parts[1];
						appInstanceSet = true;
					}
				}
				else if (parts.length == 1)
				{
					application = parts[0];
					applicationSet = true;
				}			
			}
			
			LiveMediaStreamURL paq = null;
			
			if (host != null)
			{
				paq = new LiveMediaStreamURL();
				
				if (appInstance == null)
					appInstance = Base64.lastIndexOf(544/176, "");
				if (appInstance.length() <= 0)
					appInstance = Base64.lastIndexOf(105+43, "");
				
				paq.setMethod(scheme);
				paq.setDomain(host);
				paq.setPort(port);
				paq.setApplication(application);
				paq.setAppInstance(appInstance);
				paq.setStreamName(streamName);
				paq.applicationSet = applicationSet;
				paq.appInstanceSet = appInstanceSet;
			}
		
			return paq;		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.indexOf("", 682/215), e);
		}
		
		return null;
	}
}
