package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The result handlers of the calls the server made to a client, by call id, until the client answers.
 */
public class ClientCallResults
{
	private Map<Integer, IModuleCallResult> callResults = new HashMap<Integer, IModuleCallResult>();
	private int resultIndex = 1;

	public synchronized int add(IModuleCallResult callResult)
	{
		int index = resultIndex++;
		callResults.put(Integer.valueOf(index), callResult);
		return index;
	}

	/**
	 * Hands a client's answer (params: method name, call id, ...) to the handler of that call.
	 */
	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult callResult = null;
		int callId = (int)params.getDouble(1);
		synchronized(this)
		{
			callResult = callResults.remove(Integer.valueOf(callId));
		}
		if (callResult != null)
			callResult.onResult(client, function, params);
		else
			WMSLoggerFactory.getLogger(ClientCallResults.class).debug("No result handler for call " + callId + " of client " + client.getClientId());
	}

	public synchronized void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
