/*
 * Connection callbacks: onConnect gets the client, its request function and the AMF parameters,
 * and the other three get only the client.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IModuleOnConnect
{
	void onConnect(IClient client, RequestFunction function, AMFDataList params);
	void onDisconnect(IClient client);
	void onConnectAccept(IClient client);
	void onConnectReject(IClient client);
}
