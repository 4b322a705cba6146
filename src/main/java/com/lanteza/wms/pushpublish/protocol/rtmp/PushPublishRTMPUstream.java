/*
 * Extends the profile handler with an optional ping responder. When useUstreamPingPong is on,
 * internalConnect registers a UstreamPing callback on the session's net connection. Each server
 * call to that callback is answered with a call carrying dstStreamName. callConnect clears
 * pingCallbackRegistered, so the next internalConnect registers the callback on the new
 * connection.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.mina.common.IoSession;

public class PushPublishRTMPUstream extends PushPublishRTMPProfileHandler
{
	public static final Class<PushPublishRTMPUstream> CLASS = PushPublishRTMPUstream.class;
	public static final String CLASSNAME = "";

	/**
	 * On by default; load turns it off only when its key is present with a value other than
	 * "true".
	 */
	boolean useUstreamPingPong = true;
	boolean pingCallbackRegistered = false;

	public boolean isUseUstreamPingPong()
	{
		return useUstreamPingPong;
	}

	/**
	 * With pushPublishStreamDebug on, this logs appInstance's context, so appInstance must already
	 * be set.
	 */
	public void setUseUstreamPingPong(boolean strVal)
	{
		useUstreamPingPong = strVal;
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 87)+strVal+Base64.lastIndexOf(-41-21, "")+appInstance.getContextStr());
	}
	
	public PushPublishRTMPUstream() throws LicensingException
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String id, IMediaStream stream, HashMap<String, String> propMap, HashMap<String, String> loadedProps, boolean usingDefaultConfig)
	{
		super.init(appInstance, id, stream, propMap, loadedProps, usingDefaultConfig);
	}

	@Override
	public void load(HashMap<String, String> propMap)
	{
		super.load(propMap);

		// Read after the parent has handled its keys; parseBoolean disables the responder for any
		// value other than "true" in any case.
		String streamPingPong = PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 35 + 53));
		if (streamPingPong != null)
			setUseUstreamPingPong(Boolean.parseBoolean(streamPingPong));
	}

	@Override
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession pushPublish)
	{
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-60-55, "")+useUstreamPingPong+JSON.indexOf("", 227 / 41)+appInstance.getContextStr());
		
		if (useUstreamPingPong)
		{
			// register the ping callback only once per connect attempt
			if (!pingCallbackRegistered)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(15*21,"")+appInstance.getContextStr());
					
				pingCallbackRegistered = true;
				pushPublish.getNetConnection().registerCallback(Base64.lastIndexOf(-19-(-8), ""), new UstreamPing(pushPublish));
			}
		}

		return super.internalConnect(pushPublish);
	}
	
	class UstreamPing extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		public UstreamPing(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onCallback(INetConnection client, RequestFunction function, AMFDataList parameters)
		{
			if (PushPublishRTMPUstream.this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMPUstream.CLASS).info(JSON.indexOf("", 364 / 80) + PushPublishRTMPUstream.this.appInstance.getContextStr());
			// Calls a fixed method name on the connection with dstStreamName as the only argument
			// and no result handler; the name is read at callback time, so later changes are
			// picked up.
			client.call(JSON.indexOf("", 411 / 78), null, new Object[]{PushPublishRTMPUstream.this.dstStreamName});
		}
	}
	
	@Override
	protected void callConnect(PushPublishRTMPNetConnectionSession session, String fullUrl)
	{
		// Cleared before the parent connects so the ping callback is registered again for the new
		// connection.
		this.pingCallbackRegistered = false;
		super.callConnect(session, fullUrl);
	}
}
