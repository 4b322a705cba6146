/*
 * Per application instance settings of an HTTP streamer. init takes the instance and definition
 * and comes first, because HTTPStreamerApplicationContextBase derives its values there;
 * filterQueryStr returns a new filtered map and leaves the input unchanged.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getStreamTypeStr();
	public boolean isHTTPOriginOn();
	public boolean isStreamDomainProtectionActive();
	public Map<String, String> filterQueryStr(Map<String, String> queryMap);
	public int getResponseOnIncompleteChunk();
	public String getCacheControlStatus4xx();
	public int getMaxHTTPSessionsPerTCPSession();
}
