package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of the application modules: helpers to read call parameters, answer calls and reach the module
 * function registered before this one.
 */
public class ModuleBase
{
	public static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(ModuleBase.class);
	}

	public static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	public static IMediaStream getStream(IClient client, RequestFunction function)
	{
		return getAppInstance(client).getStreams().getStream(client, function.getSrc());
	}

	public static String getParamString(AMFDataList params, int index)
	{
		int type = params.getType(index);
		return type == AMFData.DATA_TYPE_STRING || type == AMFData.DATA_TYPE_LONG_STRING ? params.getString(index) : null;
	}

	public static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		return params.getType(index) == AMFData.DATA_TYPE_OBJECT ? params.getObject(index) : null;
	}

	public static boolean getParamBoolean(AMFDataList params, int index, boolean defaultValue)
	{
		return params.getType(index) == AMFData.DATA_TYPE_BOOLEAN ? params.getBoolean(index) : defaultValue;
	}

	/**
	 * Answers a call: "_result" with the call's id (params index 1) and the value.
	 */
	public static void sendResult(IClient client, AMFDataList params, AMFData value)
	{
		ResponseFunction resp = new ResponseFunction(client);
		resp.createDefaultMessage("_result", params.getDouble(1));
		resp.addBody(value);
		client.getRespFunctions().add(resp);
	}

	public static void sendResult(IClient client, AMFDataList params, String value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	public static void sendResult(IClient client, AMFDataList params, int value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	public static void sendResult(IClient client, AMFDataList params, long value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	public static void sendResult(IClient client, AMFDataList params, double value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	public static void sendResult(IClient client, AMFDataList params, boolean value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	/**
	 * Sends an onStatus of level "error" to the client on the stream's channel.
	 */
	public static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		IClient client = stream.getClient();
		if (client != null)
			sendOnStatusError(client, stream.getSrc(), code, description);
	}

	/**
	 * Sends an onStatus of level "error" to the client on its connection's channel.
	 */
	public static void sendClientOnStatusError(IClient client, String code, String description)
	{
		sendOnStatusError(client, 0, code, description);
	}

	private static void sendOnStatusError(IClient client, int src, String code, String description)
	{
		sendError(client, src, "onStatus", 0.0, code, description);
	}

	/**
	 * Sends method (an onStatus, or a call's "_error" with the call's id) with an info object of level "error".
	 */
	public static void sendError(IClient client, int src, String method, double id, String code, String description)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem("error"));
		info.put("code", new AMFDataItem(code));
		info.put("description", new AMFDataItem(description));
		ResponseFunction resp = new ResponseFunction(client);
		resp.createDefaultMessage(method, id);
		resp.setSrc(src);
		resp.addBody(info);
		client.getRespFunctions().add(resp);
	}

	/**
	 * Calls the function of the same name (the call's method name, params index 0) that the module loaded
	 * before target registered.
	 */
	public void invokePrevious(Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		getAppInstance(client).getModFunctions().invokePrevious(params.getString(0), target, client, function, params);
	}

	public void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this, client, function, params);
	}
}
