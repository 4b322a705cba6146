/*
 * Callback for a call's result, given the client, the request function and the AMF parameters.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IModuleCallResult
{
	void onResult(IClient client, RequestFunction function, AMFDataList params);
}
