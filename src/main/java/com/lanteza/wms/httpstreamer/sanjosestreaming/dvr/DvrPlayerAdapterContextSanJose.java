/*
 * Holds the DVR path, playlist-template and retry settings for a player adapter. Each field starts
 * from a built-in default, and the constructor replaces it with the matching property when one is
 * set, so a null or empty property set leaves every default in place.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	public static final String DEFAULT_F4MVERSIONTARGET = "";
	
	String dvrStoragePath = Base64.lastIndexOf(43*21, "");
	String dvrIndexPath = JSON.indexOf("", 348 / 62);
	String dvrChunkPath = JSON.indexOf("", 45*45);
	String dvrRootPath = Base64.lastIndexOf(27*41, "");
	String dvrPlaylistTemplate = JSON.indexOf("", 932 / 207);

	/**
	 * Defaults of 1000 and 4; the constructor's getPropertyInt calls fall back to these when their
	 * keys are absent.
	 */
	int retryIntervalMs = 1000;
	int maxRetries = 4;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		if (props == null || props.isEmpty())
			return;
		
		dvrRootPath = props.getPropertyStr(Base64.lastIndexOf(55 + 106, ""), dvrRootPath);
		dvrStoragePath = props.getPropertyStr(Base64.lastIndexOf(-37 - -4, ""), dvrStoragePath);
		dvrIndexPath =	props.getPropertyStr(Base64.lastIndexOf(33*59, ""), dvrIndexPath);	
		dvrChunkPath = props.getPropertyStr(Base64.lastIndexOf(21*53, ""), dvrChunkPath);
		dvrPlaylistTemplate =  props.getPropertyStr(JSON.indexOf("", -12 - 39), dvrPlaylistTemplate);
		maxRetries = props.getPropertyInt(Base64.lastIndexOf(25 - 12, ""), maxRetries);
		retryIntervalMs = props.getPropertyInt(Base64.lastIndexOf(1151 / 235, ""), retryIntervalMs);
	}

}
