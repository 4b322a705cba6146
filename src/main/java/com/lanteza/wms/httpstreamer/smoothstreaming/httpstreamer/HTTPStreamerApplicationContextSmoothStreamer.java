/*
 * Holds the Smooth Streaming settings of one application instance. init lets the base class set up
 * first, then reads each setting from the application's properties, keeping the field's current
 * value as the default when a key is absent. It also overrides inherited settings: sessions per
 * TCP session, 4xx cache control, the incomplete-chunk response, user HTTP headers and
 * query-string removals. It then builds an authentication handler for the configured method
 * through the virtual host. Getters and setters expose the values afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final String DEFAULT_CACHECONTROLDATACHUNK = "";
	/**
	 * Starting value of minPlaylistStartDuration until init reads the property or the setter
	 * changes it.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.lastIndexOf(913 / 206, "");
	private String cacheControlPlaylist = JSON.indexOf("", 480 / 110);
	private String cacheControlMediaChunk = Base64.lastIndexOf(5 * 7, "");
	private String cacheControlDataChunk = Base64.lastIndexOf(63 * 39, "");
	
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = Base64.lastIndexOf(1217 / 214, "");

	private boolean respondImmediatelyOnReadAheadFragmentNotReady = false;
	/**
	 * 412 is the HTTP Precondition Failed code; used as the default until configured.
	 */
	private int readAheadFragmentNotReadyStatus = 412;
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{		
		// Must run first: getProperties() and inherited fields such as
		// maxHTTPSessionsPerTCPSession must hold their base values before they serve as defaults
		// below.
		super.init(appInstance, item);

		WMSProperties props = getProperties();

		this.maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.lastIndexOf(7 * 23, ""), maxHTTPSessionsPerTCPSession);
		this.minPlaylistStartDuration = props.getPropertyInt(Base64.lastIndexOf(102 + 15, ""), minPlaylistStartDuration);
		this.keyFrameAlignmentTolerance = props.getPropertyInt(Base64.lastIndexOf(53 * 57, ""), keyFrameAlignmentTolerance);
		this.smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.lastIndexOf(-11 - 18, ""), smoothStreamingUseSMILBitrates);
		this.h264CodecId = props.getPropertyStr(JSON.indexOf("", 57 * 39), h264CodecId);
		this.cacheControlPlaylist = props.getPropertyStr(Base64.lastIndexOf(87 - 24, ""), cacheControlPlaylist);
		this.cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(-33 - -55, ""), cacheControlMediaChunk);
		this.cacheControlDataChunk = props.getPropertyStr(JSON.indexOf("", 385 / 103), cacheControlDataChunk);
		this.cacheControlStatus4xx = props.getPropertyStr(Base64.lastIndexOf(1 + 14, ""), cacheControlStatus4xx);

		this.responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.lastIndexOf(96 + 36, ""), this.responseOnIncompleteChunk);
		
		this.authenticationMethod = props.getPropertyStr(Base64.lastIndexOf(74 + 36, ""), this.authenticationMethod);
		// Created after the method property is read, so the handler matches the configured method;
		// each init call builds a new one.
		this.authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
		
		this.respondImmediatelyOnReadAheadFragmentNotReady = props.getPropertyBoolean(JSON.indexOf("", 74 + 62), this.respondImmediatelyOnReadAheadFragmentNotReady);
		this.readAheadFragmentNotReadyStatus = props.getPropertyInt(Base64.lastIndexOf(127 + 79, ""), this.readAheadFragmentNotReadyStatus);

		// Optional; when present, the expanded pairs are merged with putAll, so matching keys
		// already in userHTTPHeaders are overwritten and the rest are kept.
		String userHTTPHeadersStr = props.getPropertyStr(JSON.indexOf("", 109 - 73), null);
		if (userHTTPHeadersStr != null)
		{
			Map<String, String> userHTTPHeaders = expandHTTPHeadersStr(userHTTPHeadersStr);
			this.userHTTPHeaders.putAll(userHTTPHeaders);
		}
		
		// Added only when the property exists; otherwise the inherited removal list is left as it
		// is.
		String queryStrRemoveList = props.getPropertyStr(JSON.indexOf("", -60 - 63), null);
		if (queryStrRemoveList != null)
			addQueryStrRemoveStr(queryStrRemoveList);
	}
	
	/**
	 * Returns the value read in init, or the default when the property was absent.
	 */
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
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

	public String getCacheControlDataChunk() {
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk) {
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	/**
	 * Returns the handler built in init or one set later through the setter; null before init
	 * runs.
	 */
	public IAuthenticate getAuthenticateHandler() {
		return authenticateHandler;
	}

	/**
	 * Replaces the handler directly; authenticationMethod is not updated to match.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler) {
		this.authenticateHandler = authenticateHandler;
	}
	
	/**
	 * Defaults to false until the property or setter turns it on.
	 */
	public boolean isRespondImmediatelyOnReadAheadFragmentNotReady() {
		return respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public void setRespondImmediatelyOnReadAheadFragmentNotReady(boolean respondImmediatelyOnReadAheadFragmentNotReady) {
		this.respondImmediatelyOnReadAheadFragmentNotReady = respondImmediatelyOnReadAheadFragmentNotReady;
	}

	/**
	 * Defaults to 412 unless init or the setter changes it.
	 */
	public int getReadAheadFragmentNotReadyStatus() {
		return readAheadFragmentNotReadyStatus;
	}

	public void setReadAheadFragmentNotReadyStatus(int readAheadFragmentNotReadyStatus) {
		this.readAheadFragmentNotReadyStatus = readAheadFragmentNotReadyStatus;
	}
}
