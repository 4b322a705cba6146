/*
 * Callback for a client's ping result: a time, the ping id, and whether the ping was valid.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	void onResult(IClient client, long time, int pingId, boolean valid);
}
