/*
 * Holds the MPEG-DASH HTTP streamer settings for one application instance. Field defaults are set
 * when the object is built, and init then replaces each one with a property value where one is
 * configured. The session and packetizer code reads the values back through the getters. The base
 * class fields for sessions per TCP connection, 4xx cache control and incomplete-chunk handling
 * are also overridden here.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

/**
 * Only init reads properties; the setters change a value afterwards without any re-reading or
 * checks.
 */
public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase {
	protected final static Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected final static String CLASSNAME = "";

	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	private String playlistHostDomain = null;
	private String playlistHostProtocol = JSON.indexOf("", 552 / 143);

	private String cacheControlPlaylist = JSON.indexOf("", 678 / 128);
	private String cacheControlMediaChunk = Base64.lastIndexOf(1315 / 249, "");

	@Override
	public void init(IApplicationInstance applicationInstance, HTTPStreamerItem module) {
		// The base init runs first so that its fields (session limit, cache control, user headers)
		// already hold their defaults before they are passed in below as fallbacks.
		super.init(applicationInstance, module);
		
		// settings from properties
		WMSProperties props = getProperties();
		// Each lookup passes the current value as its default, so a property that is not
		// configured leaves that setting unchanged.
		super.maxHTTPSessionsPerTCPSession =  props.getPropertyInt(JSON.indexOf("", 55 * 31), super.maxHTTPSessionsPerTCPSession);	
		playlistHostDomain = props.getPropertyStr(Base64.lastIndexOf(39 * 45, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.lastIndexOf(7 * 51, ""), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(JSON.indexOf("", 51 * 55), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(52 - -25, ""), cacheControlMediaChunk);
		
		super.cacheControlStatus4xx = props.getPropertyStr(JSON.indexOf("", 47 * 57), super.cacheControlStatus4xx);
		// This value is read through the base class properties field instead of the local props
		// reference used by the other lookups.
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.lastIndexOf(762 / 185, ""), super.responseOnIncompleteChunk);
		
		// The header property is optional. When it is absent, the user header map keeps whatever
		// the base init put there.
		String userHTTPHeadersStr = props.getPropertyStr(Base64.lastIndexOf(19 - 25, ""), null);
		if (userHTTPHeadersStr!=null) {
			Map<String, String> addHTTPHeaders = expandHTTPHeadersStr(userHTTPHeadersStr);
			// putAll replaces any header that the base class already set under the same name.
			super.userHTTPHeaders.putAll(addHTTPHeaders);
		}
		
		// The query string rule is applied only when its property is present. A null value skips
		// the call.
		String addQueryStrRemoveStr = props.getPropertyStr(Base64.lastIndexOf(21 * 11, ""), null);
		if (addQueryStrRemoveStr!=null)
			addQueryStrRemoveStr(addQueryStrRemoveStr);
	}

	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}
	
	public void setPlaylistHostDomain(String playlistHostDomain) {
		this.playlistHostDomain = playlistHostDomain;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}
	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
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

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
