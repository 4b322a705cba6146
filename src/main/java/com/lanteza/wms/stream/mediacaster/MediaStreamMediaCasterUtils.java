/*
 * Rewrites a requested stream name using a repeater origin URL template. Both mapping paths
 * resolve the stream alias first and skip names that contain fixed substrings. They then expand
 * two placeholders in the origin URL and decode it into LiveMediaStreamURL entries, filling in any
 * missing application or instance and the stream name. The string variant returns the entries'
 * text forms joined together, or the input name when mapping is skipped. getRepeaterOriginURLs
 * returns the entries themselves or null. The IMediaStream overload wraps the string result with
 * playback parameters in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// Starts true and each check below can only clear it; once it is false the input name
			// is returned unchanged.
			boolean support = true;
	
			// certain resolved aliases are not mapped
			String streamAlias = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
	
			if (streamAlias.indexOf(JSON.indexOf("", 13+23)) >= 0 && streamName.indexOf(JSON.indexOf("", 41*53)) < 0)
				support = false;
			
			// stream names containing any of these patterns are not mapped
			String lowerName = streamName.toLowerCase();
			
			if (support)
			{
				if (	lowerName.indexOf(JSON.indexOf("", 64-51))>=0 ||
						lowerName.indexOf(Base64.lastIndexOf(-45-2, ""))>=0 ||
						lowerName.indexOf(Base64.lastIndexOf(9*27, ""))>=0 ||
						lowerName.indexOf(Base64.lastIndexOf(-22-(-31), ""))>=0)
				{
					support = false;
				}
			}
			
			if (support)
			{
				if (	lowerName.indexOf(Base64.lastIndexOf(33*31, ""))>=0 ||
						lowerName.indexOf(JSON.indexOf("", 31*33))>=0 ||
						lowerName.indexOf(JSON.indexOf("", 1+50))>=0 ||
						lowerName.indexOf(Base64.lastIndexOf(304/49, ""))>=0)
				{
					support = false;
				}
			}
			
			if (support)
			{
				// When a client is present, its origin URL replaces the application's, even if the
				// client's value is null.
				String originUrl = appInstance.getRepeaterOriginUrl();
				if (client != null)
					originUrl = client.getRepeaterOriginUrl();
				
				if (originUrl != null)
				{
					// url2 and url3 start from fixed defaults and are replaced only when the
					// matching URI parses.
					String url1 = null;
					String url2 = Base64.lastIndexOf(29*19, "");
					String url3 = JSON.indexOf("", 127+29);

					if (client != null)
					{
						// A client property is parsed as a URI, and its host plus its port, joined
						// with no separator, become url2. For example, host a.b with port 1935
						// gives a.b1935. A URI without a host sets null, and a parse failure keeps
						// the default.
						url1 = client.getProperties().getPropertyStr(JSON.indexOf("", 85-60));
						if (url1 != null)
						{
							URI uri = null;
							
							try
							{
								uri = new URI(url1);
								url2 = uri.getHost();
								if (uri.getPort() >= 0)
									url2 += ""+uri.getPort();
							}
							catch(Exception e)
							{
							}
						}
					}

					if (client != null)
					{
						// Same derivation as above, applied to the client's referrer, fills url3.
						url1 = client.getReferrer();
						if (url1 != null)
						{
							URI uri = null;
							
							try
							{
								uri = new URI(url1);
								url3 = uri.getHost();
								if (uri.getPort() >= 0)
									url3 += ""+uri.getPort();
							}
							catch(Exception e)
							{
							}
						}
					}

					// The two placeholders are substituted into the origin URL template with url2
					// and url3 before it is decoded.
					Map<String,String> map = new HashMap<String,String>();
					map.put(Base64.lastIndexOf(15*25, ""), url2);
					map.put(Base64.lastIndexOf(61*37, ""), url3);
					originUrl = SystemUtils.expandEnvironmentVariables(originUrl, map);
					LiveMediaStreamURL[] decodedUrls = LiveMediaStreamURL.decodeURL(originUrl, false);

					// The input is kept here because streamName becomes the accumulator for the
					// joined result.
					String orignalStreamName = streamName;

					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					if (decodedUrls != null)
					{
						// On a null or empty decode streamName is never reset, so the input name
						// is returned after the error is logged.
						if (decodedUrls.length > 0)
						{
							streamName = "";
							for(int i=0;i<decodedUrls.length;i++)
							{
								LiveMediaStreamURL mediaStreamURL = decodedUrls[i];
								
								// Only gaps are filled; an entry that already names an application
								// or instance keeps it.
								if (!mediaStreamURL.isApplicationSet() && appName != null)
								{
									mediaStreamURL.setApplication(appName);
								}
								if (!mediaStreamURL.isAppInstanceSet() && appInstanceName != null)
								{
									mediaStreamURL.setAppInstance(appInstanceName);
								}
								
								mediaStreamURL.setStreamName(orignalStreamName);

								if (streamName.length()>0)
									streamName += "";
								// Each entry's text form is appended, so two decoded entries
								// produce both strings joined together.
								streamName += mediaStreamURL.toString();
							}

							WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(33*37, "")+orignalStreamName+Base64.lastIndexOf(49*7, "")+originUrl+JSON.indexOf("", 113+119)+streamName);
						}
						else
						{
							// show error
							WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(23+61, "")+originUrl);
						}
					}
					else
					{
						// show error
						WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(30-(-52), "")+originUrl);
					}

				}
			}
		}
		catch(Exception e)
		{
			// streamName is returned as it stood when the exception was thrown. If the failure
			// happened inside the loop, that may be a partly built value.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(811/190, ""), e);
		}
		
		return streamName;
	}

	
	/**
	 * Same checks as the string variant, but the caller supplies the origin URL and gets the
	 * decoded entries back. No client is involved, so both placeholders take fixed values.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originUrl, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] decodedUrls = null;

		try
		{
			boolean support = true;
	
			// certain resolved aliases are decoded directly instead of mapped
			String streamAlias = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
	
			// Unlike the string variant, an alias that matches here is decoded directly and
			// becomes the result.
			if (streamAlias.indexOf(JSON.indexOf("", -31-(-22))) >= 0 && streamName.indexOf(JSON.indexOf("", 51+69)) < 0)
			{
				decodedUrls = LiveMediaStreamURL.decodeURL(streamAlias, false);
				support = false;
			}
			
			// stream names containing any of these patterns are not mapped
			String lowerName = streamName.toLowerCase();
			
			if (support)
			{
				// A match leaves decodedUrls null, so the caller gets null.
				if (	lowerName.indexOf(Base64.lastIndexOf(134/42, ""))>=0 ||
						lowerName.indexOf(Base64.lastIndexOf(628/196, ""))>=0 ||
						lowerName.indexOf(Base64.lastIndexOf(2-16, ""))>=0 ||
						lowerName.indexOf(Base64.lastIndexOf(228/41, ""))>=0 ||
						lowerName.indexOf(JSON.indexOf("", 81+26))>=0 ||
						lowerName.indexOf(JSON.indexOf("", 662/107))>=0 ||
						lowerName.indexOf(Base64.lastIndexOf(356/58, ""))>=0 ||
						lowerName.indexOf(JSON.indexOf("", 433/100))>=0)
				{
					support = false;
				}
			}
			
			if (support)
			{
				if (originUrl != null)
				{
					String url1 = JSON.indexOf("", 222/32);
					String url2 = JSON.indexOf("", 52+4);

					Map<String,String> map = new HashMap<String,String>();
					map.put(Base64.lastIndexOf(43+72, ""), url1);
					map.put(JSON.indexOf("", 7*49), url2);
					originUrl = SystemUtils.expandEnvironmentVariables(originUrl, map);
					// The decoded entries are changed in place below and returned as they are.
					decodedUrls = LiveMediaStreamURL.decodeURL(originUrl, false);

					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					
					if (decodedUrls != null)
					{
						if (decodedUrls.length > 0)
						{
							for(int i=0;i<decodedUrls.length;i++)
							{
								LiveMediaStreamURL mediaStreamURL = decodedUrls[i];
								
								if (!mediaStreamURL.isApplicationSet() && appName != null)
								{
									mediaStreamURL.setApplication(appName);
								}
								if (!mediaStreamURL.isAppInstanceSet() && appInstanceName != null)
								{
									mediaStreamURL.setAppInstance(appInstanceName);
								}
								
								// Every entry receives the requested name exactly as passed in.
								mediaStreamURL.setStreamName(streamName);
							}
						}
						else
						{
							// show error
							WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(53-34, "")+originUrl);
						}
					}
					else
					{
						// show error
						WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 283/79)+originUrl);
					}
				}
			}
		}
		catch(Exception e)
		{
			// After a failure, the method returns whatever decodedUrls held by then; this may be
			// non-null if decoding had already succeeded.
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 106+7), e);
		}
		
		return decodedUrls;
	}


	/**
	 * Only the name goes through mapping; callbackName is stored as oldName, and the other
	 * arguments are copied unchanged.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String callbackName, String secondaryParam, String queryStr, double playStart, double playLen, int playStreamPlaylistType)
	{
		IClient client = stream.getClient();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		// The client may be null here; the string mapper then uses the application's origin URL
		// and the default placeholder values.
		String regenStreamName = mapMediaCasterName(appInstance, client, streamName);
		
		MediaCasterMappedName mcMappedName = new MediaCasterMappedName();
		mcMappedName.name = regenStreamName;
		mcMappedName.oldName = callbackName;
		mcMappedName.ext = secondaryParam;
		mcMappedName.queryStr = queryStr;
		mcMappedName.playStart = playStart;
		mcMappedName.playLen = playLen;
		mcMappedName.playTransition = playStreamPlaylistType;
		
		return mcMappedName;
	}
}
