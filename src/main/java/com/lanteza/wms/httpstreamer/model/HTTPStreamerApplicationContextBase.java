/*
 * Builds the settings in init, which must run before the getters mean anything: it copies the
 * definition's properties, then lays the application's HTTP streamer properties over them, and
 * derives origin mode, domain protection and stream type from the merged set.
 * getRepeaterMediaCasterDef resolves a media caster name from the stream type definition and lets
 * the merged properties override it. filterQueryStr and addQueryStrRemoveStr share the remove list
 * under that list's own lock, while expandHTTPHeadersStr parses a header string on its own.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The per application instance settings of one HTTP streamer: its definition's properties overlaid with the
 * application's HTTP streamer properties, the user HTTP headers and the query parameters kept from the player.
 */
public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	public static final String PROP_HTTP_ORIGIN_MODE = "httpOriginMode";
	public static final String PROP_STREAM_DOMAIN_PROTECTION = "httpStreamerStreamDomainProtection";
	public static final String PROP_STREAM_TYPE = "httpStreamerStreamType";
	public static final String PROP_MEDIACASTER_TYPE = "mediaCasterType";

	protected IApplicationInstance appInstance = null;
	/**
	 * Merged set: on a key clash the later putAll wins, so application properties override the
	 * definition's.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected Map<String, String> userHTTPHeaders = new LinkedHashMap<String, String>();
	protected List<String> queryStrRemoveList = new ArrayList<String>();
	/**
	 * This field and the next two are not assigned anywhere in this class, so they keep 0, null
	 * and 0 unless set elsewhere.
	 */
	protected int maxHTTPSessionsPerTCPSession = 0;
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 0;
	protected boolean httpOriginOn = false;
	/**
	 * Starts true so that getPropertyBoolean falls back to true when the property is absent.
	 */
	protected boolean streamDomainProtectionActive = true;
	protected String streamTypeStr = null;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		if (httpStreamerItem != null)
			properties.putAll(httpStreamerItem.getProperties());
		if (appInstance != null)
		{
			properties.putAll(appInstance.getHTTPStreamerProperties());
			// Only a default: a stream type property in the merged set replaces it in the last
			// step of init.
			streamTypeStr = appInstance.getStreamType();
		}
		// Only "on", in any case, enables origin mode; a missing property reads as "off".
		httpOriginOn = "on".equalsIgnoreCase(properties.getPropertyStr(PROP_HTTP_ORIGIN_MODE, "off"));
		streamDomainProtectionActive = properties.getPropertyBoolean(PROP_STREAM_DOMAIN_PROTECTION, streamDomainProtectionActive);
		streamTypeStr = properties.getPropertyStr(PROP_STREAM_TYPE, streamTypeStr);
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	/** The media caster that live repeater (edge) requests pull through: the one named by the stream type. */
	@Override
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		if (appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		String mediaCasterType = null;
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(getStreamTypeStr());
		if (streamItem != null)
			mediaCasterType = streamItem.getProperties().getPropertyStr(PROP_MEDIACASTER_TYPE, null);
		// The merged property wins over the stream type definition; for example, a definition
		// naming "rtp" and a property naming "liverepeater" give "liverepeater".
		mediaCasterType = properties.getPropertyStr(PROP_MEDIACASTER_TYPE, mediaCasterType);
		// No name from either source means there is no lookup, and null is returned.
		if (mediaCasterType == null)
			return null;
		return vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
	}

	@Override
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	@Override
	public boolean isHTTPOriginOn()
	{
		return httpOriginOn;
	}

	@Override
	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	/** The query parameters without those named in the remove list (compared without case). */
	@Override
	public Map<String, String> filterQueryStr(Map<String, String> queryMap)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		// A null query gives an empty map, not null, so callers can iterate the result directly.
		if (queryMap == null)
			return ret;
		for (Map.Entry<String, String> entry : queryMap.entrySet())
		{
			boolean remove = false;
			// The lock is taken per entry and names compare without case; for example, list
			// ["token"] and query {Token=abc, id=5} give {id=5}, in the original order.
			synchronized (queryStrRemoveList)
			{
				for (String name : queryStrRemoveList)
				{
					if (name.equalsIgnoreCase(entry.getKey()))
					{
						remove = true;
						break;
					}
				}
			}
			if (!remove)
				ret.put(entry.getKey(), entry.getValue());
		}
		return ret;
	}

	/** Adds the comma separated parameter names to the list that filterQueryStr removes. */
	public void addQueryStrRemoveStr(String removeStr)
	{
		if (removeStr == null)
			return;
		synchronized (queryStrRemoveList)
		{
			for (String name : removeStr.split(","))
			{
				name = name.trim();
				// Example: " a, b,,a" adds "a" and "b" only; this duplicate check is case
				// sensitive, though filtering compares names without case.
				if (name.length() > 0 && !queryStrRemoveList.contains(name))
					queryStrRemoveList.add(name);
			}
		}
	}

	/** Parses "Name: value|Name2: value2" into a header map. */
	public Map<String, String> expandHTTPHeadersStr(String headersStr)
	{
		Map<String, String> headers = new LinkedHashMap<String, String>();
		if (headersStr == null)
			return headers;
		for (String header : headersStr.split("\\|"))
		{
			int idx = header.indexOf(':');
			// Skips parts with no colon, or with a colon first; the split is at the first colon,
			// so "X: 1|bad|Y: a:b" gives {X=1, Y=a:b}, and a repeated name overwrites the value
			// but keeps its first position.
			if (idx <= 0)
				continue;
			String name = header.substring(0, idx).trim();
			if (name.length() > 0)
				headers.put(name, header.substring(idx + 1).trim());
		}
		return headers;
	}

	@Override
	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	@Override
	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}

	@Override
	public int getMaxHTTPSessionsPerTCPSession()
	{
		return maxHTTPSessionsPerTCPSession;
	}
}
