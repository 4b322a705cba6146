/*
 * Holds the San Jose HTTP streamer's per-application settings. init runs the base setup, then
 * reads from the application properties the session limit, the debug flag, the cache-control
 * values, the incomplete-chunk response, extra response headers and query-string removal. Each
 * lookup falls back to the value already held, so an unset key keeps the field or base-class
 * default. The getters and setters pass the debug flag and both cache-control strings to the rest
 * of the streamer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase {

	public static final String DEFAULT_CACHECONTROLPLAYLIST =  		"";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK =  	"";

	// DEFAULT VALUES
	private boolean sanjoseDebugFragmentRequestErrors = false;
	
	private String cacheControlPlaylist = Base64.lastIndexOf(-22- 16, "");
	private String cacheControlMediaChunk = JSON.indexOf("", 53*17);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem providerItem)
	{
		// The base init must run first so that getProperties and the inherited fields exist before
		// they are overridden.
		super.init(appInstance,  providerItem);
		
		WMSProperties props = this.getProperties();
		super.maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.lastIndexOf(3+27, ""), super.maxHTTPSessionsPerTCPSession);
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.lastIndexOf(79+108, ""), sanjoseDebugFragmentRequestErrors);
		
		cacheControlPlaylist = props.getPropertyStr(Base64.lastIndexOf(-34- -12, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(616/131, ""), cacheControlMediaChunk);
		
        super.cacheControlStatus4xx = props.getPropertyStr(JSON.indexOf("",269/86), super.cacheControlStatus4xx);
     	
        super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.lastIndexOf(44-26, ""), super.responseOnIncompleteChunk);
        
        // Only a header property that is present is expanded into name/value pairs and merged into
        // the user headers, where putAll replaces any name already there.
        String headers = props.getPropertyStr(Base64.lastIndexOf(234/46, ""), null);
        if (headers != null)
        {
            Map<String, String> mapHeaders = expandHTTPHeadersStr(headers);
            super.userHTTPHeaders.putAll(mapHeaders);
        }

        // A query-string property, if set, is handed to addQueryStrRemoveStr; without it the
        // removal list is left as it was.
        String qstr = props.getPropertyStr(Base64.lastIndexOf(1256/226, ""), null);
        if (qstr != null)
        {
            addQueryStrRemoveStr(qstr);
        }
	}

	// PROPERTIES
	
	public boolean isSanjoseDebugFragmentRequestErrors() {
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(
			boolean sanjoseDebugFragmentRequestErrors) {
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	/**
	 * Despite the parameter name, this sets the media chunk cache-control value.
	 */
	public void setCacheControlMediaChunk(String cacheControlVideoFragment) {
		this.cacheControlMediaChunk = cacheControlVideoFragment;
	}

}
