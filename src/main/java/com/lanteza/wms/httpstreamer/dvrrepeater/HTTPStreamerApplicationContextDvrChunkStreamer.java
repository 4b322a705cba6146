package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;	
	private String cacheControl = JSON.indexOf("", 486 / 153);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();

		// see if we want to send back the fragment request errors to the client
		dvrChunkDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.indexOf("", -61 - -22), dvrChunkDebugFragmentRequestErrors);

		cacheControl = getProperties().getPropertyStr(Base64.lastIndexOf(1118 / 189, ""), cacheControl);
		
		cacheControlStatus4xx = props.getPropertyStr(Base64.lastIndexOf(60 + 89, ""), cacheControlStatus4xx);
		
		// what to return when requesting chunk still being appended
		responseOnIncompleteChunk = properties.getPropertyInt(JSON.indexOf("", 35 - -44), responseOnIncompleteChunk);		
	}

	/**
	 * Returns the Cache-Control setting. This can be set through the application properties.
	 */
	public String getCacheControl()
	{
		return cacheControl;
	}

	/**
	 * Used to set the Cache-Control setting. This can be set through the application properties.
	 */
	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}

	


}
