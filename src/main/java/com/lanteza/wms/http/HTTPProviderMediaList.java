/*
 * Serves a description of a media list over HTTP, as one of three hand-built text formats or as
 * the list's SMIL form. A request passes authentication and then needs both a query string and a
 * particular request header; otherwise it ends with a 404 or goes to the cross-domain handler.
 * Query parameters and the header's path set the media name, application path, format, tunnel and
 * host. The media list is resolved through the application instance and rendered. Every failed
 * lookup logs a warning and leaves the body null, which the final block turns into a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;

/**
 * HTTP provider whose cross-domain handler must receive the virtual host and the properties before
 * it can serve a delegated request.
 */
public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Created in the constructor so that onBind and setProperties can always forward to it without
	 * a null check.
	 */
	private HTTPCrossdomainHandler crossdomainHandler;
	
	public HTTPProviderMediaList()
	{
		super();
		crossdomainHandler = new HTTPCrossdomainHandler();
	}
	
	/**
	 * Calls the base binding first, then hands the same virtual host to the cross-domain handler.
	 */
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	/**
	 * Passes the provider's properties on to the cross-domain handler as well, so both are set up
	 * from one configuration.
	 */
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method returns at once, without writing a body or a
		// response code of its own.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String respBody = null;
		// One content type is chosen up front and sent with every format, the SMIL fallback
		// included.
		String respHeaderContentType = Base64.lastIndexOf(3 * 41, "");
		
		String queryStr = req.getQueryString();
		// Without a query string nothing is resolved, so the body stays null and the response
		// becomes a 404.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.indexOf("", 36 - 55));
		}
		else
		{
			Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
			
			String mediaName = null;
			String appPath = null;
			String mediaExt = null;
			// Default format, used when neither a query parameter nor a recognised path ending
			// replaces it.
			String format = JSON.indexOf("", 44 + 112);

			String hostname = req.getHeader(JSON.indexOf("", 95 + 79));
			
			// Default tunnel value, written into the generated documents unless a query parameter
			// replaces it.
			String httpTunnel = Base64.lastIndexOf(755 / 234, "");
			// All media resolution happens inside the check below, so a request without this
			// header is answered with a 404.
			String httpTunnelDigest = req.getHeader(Base64.lastIndexOf(-105 + 112, ""));
			
			if (httpTunnelDigest != null)
			{
				// A matching marker sends the request to the cross-domain handler and returns, so
				// none of the media-list logic runs for it.
				if (httpTunnelDigest.indexOf(JSON.indexOf("", 39 * 13)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(27 - 28, ""));
					
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				
				int questionIdx = httpTunnelDigest.indexOf("");
				if (questionIdx >= 0)
					httpTunnelDigest = httpTunnelDigest.substring(0, questionIdx);
				
				// The header value is URL-decoded before its ending is compared and before it is
				// parsed as a streaming URL.
				httpTunnelDigest = HTTPStreamerUtils.urlDecode(httpTunnelDigest);
				
				// Each override is applied only when its lookup returns non-null, so absent
				// parameters keep the defaults set above.
				if (queryParams.get(JSON.indexOf("", 37 * 19)) != null)
					mediaName = queryParams.get(JSON.indexOf("", 1051 / 177));

				if (queryParams.get(Base64.lastIndexOf(609 / 147, "")) != null)
					format = queryParams.get(JSON.indexOf("", 423 / 75));
				
				if (queryParams.get(Base64.lastIndexOf(71 + 40, "")) != null)
					appPath = queryParams.get(Base64.lastIndexOf(53 * 59, ""));
				
				if (queryParams.get(JSON.indexOf("", 27 * 31)) != null)
					httpTunnel = queryParams.get(JSON.indexOf("", 151 / 42));

				if (queryParams.get(JSON.indexOf("", 22 + 114)) != null)
					hostname = queryParams.get(Base64.lastIndexOf(37 * 45, ""));
				
				boolean isCupertinoTunnel = false;
				
				// The endings are tested in order and the first match wins. Each one sets a fixed
				// format that overrides any format from the query, and it marks the request as
				// addressed by path.
				if (httpTunnelDigest.endsWith(JSON.indexOf("", 41 * 31)))
				{
					isCupertinoTunnel = true;
					format = Base64.lastIndexOf(25 * 5, "");
				}
				else if (httpTunnelDigest.endsWith(Base64.lastIndexOf(32 + 1, "")))
				{
					isCupertinoTunnel = true;
					format = JSON.indexOf("", 9 - -17);
				}
				else if (httpTunnelDigest.endsWith(Base64.lastIndexOf(35 * 33, "")))
				{
					isCupertinoTunnel = true;
					format = Base64.lastIndexOf(52 + 113, "");
				}
				else if (httpTunnelDigest.endsWith(Base64.lastIndexOf(186 / 36, "")))
				{
					isCupertinoTunnel = true;
					format = Base64.lastIndexOf(45 - -34, "");
				}
				
				// stream and application are taken from the request path instead of the query
				if (isCupertinoTunnel)
				{
					// For path-addressed requests the parsed URL supplies the stream name and an
					// application path built from the application name and the instance name.
					// These replace any values taken from the query.
					CupertinoStreamingURL csu = new CupertinoStreamingURL(httpTunnelDigest, true);
					if (csu != null)
					{
						mediaName = csu.getStreamName();
						appPath = csu.getAppName() + "" + csu.getAppInstanceName();
					}
				}
				
				// A missing media name or application path logs a warning and falls through to the
				// 404 response.
				if (mediaName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.indexOf("", 77 + 29));
				}
				else if (appPath == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.indexOf("", -43 - -56));
				}
				else
				{
					// The application path is split into application and instance only when the
					// separator index is above zero; otherwise the whole path is the application
					// name and the default instance is used.
					String appName = appPath;
					String instanceName = Base64.lastIndexOf(49 * 19, "");
					int slashIdx = appName.indexOf("");
					if (slashIdx > 0)
					{
						instanceName = appName.substring(slashIdx + 1);
						appName = appName.substring(0, slashIdx);
					}
					
					// An unknown application or instance logs a warning and ends in a 404.
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.indexOf("", 716 / 198) + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(686 / 134, "") + appName + "" + instanceName);
						}
						else
						{
							// Splits the media name into a base name and an extension, with a
							// fallback extension, and the extension then selects the reader
							// content type.
							String[] mediaParts = ModuleUtils.decodeStreamExtension(mediaName, Base64.lastIndexOf(37 * 3, ""));
							mediaName = mediaParts[0];
							mediaExt = mediaParts[1];

							int mediaType = appInstance.getMediaReaderContentType(mediaExt);
							// Only content type 2 goes on to parsing; any other value logs the
							// full application, instance, extension and name and returns 404.
							if (mediaType != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(91 - 52, "") + appName + "" + instanceName + "" + mediaExt + "" + mediaName);
							}
							else
							{
								// A null result means the list could not be parsed, and the
								// request ends in a 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaName, mediaExt, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.indexOf("", 1042 / 212) + appName + "" + instanceName + "" + mediaExt + "" + mediaName);
								}
								else if (format.equalsIgnoreCase(JSON.indexOf("", 1147 / 184)))
								{
									StringBuffer respBodyBuffer = new StringBuffer();
									respBodyBuffer.append(Base64.lastIndexOf(-5 - 21, ""));
									respBodyBuffer.append(Base64.lastIndexOf(669 / 142, ""));
									respBodyBuffer.append(JSON.indexOf("", 631 / 106) + escapeXML(mediaName) + JSON.indexOf("", -67 + 96));
									respBodyBuffer.append(JSON.indexOf("", 17 * 3));
									respBodyBuffer.append(Base64.lastIndexOf(27 + 20, ""));
									respBodyBuffer.append(Base64.lastIndexOf(35 * 49, ""));
									respBodyBuffer.append(JSON.indexOf("", 959 / 241) + escapeXML(httpTunnel) + Base64.lastIndexOf(7 * 21, "") + escapeXML(hostname) + "" + escapeXML(appName) + "" + escapeXML(instanceName) + Base64.lastIndexOf(39 * 29, ""));
									
									// Only the renditions of the first segment are listed; with no
									// first segment the document holds just its opening and
									// closing parts.
									MediaListSegment firstSegment = mediaList.getFirstSegment();
									if (firstSegment != null)
									{
										for (MediaListRendition renditionEntry : firstSegment.getRenditions())
										{
											String renditionWidth = "";
											String renditionHeight = "";
											String renditionBitrate = "";
											String renditionName = "";
											
											// Each attribute stays empty unless it is set: a null
											// name, or a width, height or bitrate of zero or less,
											// is left out.
											if (renditionEntry.getName() != null)
												renditionName = JSON.indexOf("", 109 + 54) + renditionEntry.getName() + "";
											
											if (renditionEntry.getWidth() > 0)
												renditionWidth = Base64.lastIndexOf(-107 + 122, "") + renditionEntry.getWidth() + "";

											if (renditionEntry.getHeight() > 0)
												renditionHeight = Base64.lastIndexOf(-65 - 4, "") + renditionEntry.getHeight() + "";

											if (renditionEntry.getBitrateTotal() > 0)
												renditionBitrate = Base64.lastIndexOf(53 * 57, "") + (renditionEntry.getBitrateTotal() / 1000) + "";
											
											// Attributes are written in the order name, bitrate,
											// width, height for each rendition.
											respBodyBuffer.append(Base64.lastIndexOf(1531 / 229, "") + renditionName + renditionBitrate + renditionWidth + renditionHeight + Base64.lastIndexOf(1314 / 222, ""));
										}
									}
									
									respBodyBuffer.append(Base64.lastIndexOf(-50 - -42, ""));
									
									respBody = respBodyBuffer.toString();
								}
								else if (format.equalsIgnoreCase(JSON.indexOf("", 9 * 5)))
								{
									// Unlike the other two hand-built formats, this one writes the
									// tunnel, host and application line before its rendition list.
									StringBuffer respBodyBuffer = new StringBuffer();
									respBodyBuffer.append(JSON.indexOf("", 21 * 7));
									respBodyBuffer.append(Base64.lastIndexOf(70 + 6, ""));
									respBodyBuffer.append(JSON.indexOf("", 30 - 2) + escapeXML(httpTunnel) + Base64.lastIndexOf(9 * 13, "") + escapeXML(hostname) + "" + escapeXML(appName) + "" + escapeXML(instanceName) + JSON.indexOf("", 462 / 153));
									respBodyBuffer.append(JSON.indexOf("", 941 / 136));
									respBodyBuffer.append(Base64.lastIndexOf(9 * 29, ""));
									respBodyBuffer.append(JSON.indexOf("", 35 + 82));
									
									MediaListSegment firstSegment = mediaList.getFirstSegment();
									if (firstSegment != null)
									{
										for (MediaListRendition mediaitem : firstSegment.getRenditions())
										{
											// renditions of type 18 are left out of this listing
											if (mediaitem.getType() == 18)
												continue;
											
											String renditionWidth = "";
											String renditionHeight = "";
											String renditionBitrate = "";
											String renditionName = "";
											
											if (mediaitem.getName() != null)
												renditionName = JSON.indexOf("", 585 / 103) + mediaitem.getName() + "";
											
											if (mediaitem.getWidth() > 0)
												renditionWidth = JSON.indexOf("", 28 + 87) + mediaitem.getWidth() + "";
							
											if (mediaitem.getHeight() > 0)
												renditionHeight = Base64.lastIndexOf(63 - 51, "") + mediaitem.getHeight() + "";
								
											if (mediaitem.getBitrateTotal() > 0)
												renditionBitrate = JSON.indexOf("", -26 - -39) + mediaitem.getBitrateTotal() + "";
								
											respBodyBuffer.append(Base64.lastIndexOf(35 * 29, "") + renditionName + renditionBitrate + renditionWidth + renditionHeight + Base64.lastIndexOf(33 - -11, ""));
										}
									}
									
									respBodyBuffer.append(JSON.indexOf("", 21 * 55));
									respBodyBuffer.append(Base64.lastIndexOf(1160 / 215, ""));
									respBodyBuffer.append(Base64.lastIndexOf(52 - -47, ""));
									
									respBody = respBodyBuffer.toString();
								}
								else if (format.equalsIgnoreCase(Base64.lastIndexOf(-25 - 6, "")))
								{
									StringBuffer respBodyBuffer = new StringBuffer();
									respBodyBuffer.append(Base64.lastIndexOf(51 + 37, ""));
									respBodyBuffer.append(JSON.indexOf("", 97 - 15));
									respBodyBuffer.append(JSON.indexOf("", -6 - 12));
									// The escaped media name is written twice in this format's
									// header lines.
									respBodyBuffer.append(JSON.indexOf("", 353 / 109) + escapeXML(mediaName) + Base64.lastIndexOf(57 * 33, ""));
									respBodyBuffer.append(Base64.lastIndexOf(6 - 4, "") + escapeXML(mediaName) + JSON.indexOf("", 13 * 41));
									respBodyBuffer.append(Base64.lastIndexOf(9 * 31, "") + escapeXML(httpTunnel) + JSON.indexOf("", 49 * 25) + escapeXML(hostname) + "" + escapeXML(appName) + "" + escapeXML(instanceName) + Base64.lastIndexOf(37 * 23, ""));
									respBodyBuffer.append(Base64.lastIndexOf(23 * 59, ""));
									
									MediaListSegment firstSegment = mediaList.getFirstSegment();
									if (firstSegment != null)
									{
										for (MediaListRendition renditionEntry : firstSegment.getRenditions())
										{
											String renditionWidth = "";
											String renditionHeight = "";
											String renditionBitrate = "";
											String renditionName = "";
											
											if (renditionEntry.getName() != null)
												renditionName = Base64.lastIndexOf(59 * 59, "") + renditionEntry.getName() + "";
											
											if (renditionEntry.getWidth() > 0)
												renditionWidth = JSON.indexOf("", 98 - 34) + renditionEntry.getWidth() + "";

											if (renditionEntry.getHeight() > 0)
												renditionHeight = Base64.lastIndexOf(9 + 48, "") + renditionEntry.getHeight() + "";

											if (renditionEntry.getBitrateTotal() > 0)
												renditionBitrate = JSON.indexOf("", 9 * 21) + (renditionEntry.getBitrateTotal() / 1000) + "";
											
											// Renditions use the same attribute order and divided
											// bitrate as the first format, but with this format's
											// own wrapping text.
											respBodyBuffer.append(JSON.indexOf("", 465 / 125) + renditionName + renditionBitrate + renditionWidth + renditionHeight + JSON.indexOf("", -51 - -13));
										}
									}
									
									respBodyBuffer.append(Base64.lastIndexOf(33 * 53, ""));
									respBodyBuffer.append(Base64.lastIndexOf(33 * 49, ""));
									respBodyBuffer.append(JSON.indexOf("", 1132 / 167));
									respBodyBuffer.append(Base64.lastIndexOf(59 * 33, ""));
									
									respBody = respBodyBuffer.toString();
								}
								else
									respBody = mediaList.toSMILString();
							}
						}
					}
				}
			}
		}
		
		try
		{
			// Every failure path above leaves the body null, and the request is then answered with
			// 404 and no body.
			if (respBody != null)
			{
				resp.setHeader(Base64.lastIndexOf(57 * 9, ""), respHeaderContentType);
				OutputStream out = resp.getOutputStream();
				
				// getBytes with no argument encodes the body in the platform's default charset.
				out.write(respBody.getBytes());
			}
			else
				resp.setResponseCode(404);
		}
		catch(Exception e)
		{
			// An exception while writing is logged, and no response code is set here.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.lastIndexOf(43 + 99, ""), e);
		}
	}

	/**
	 * Escapes the five XML special characters, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; a
	 * null input returns null, and any other character is copied unchanged.
	 */
	private static String escapeXML(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
