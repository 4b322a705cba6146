/*
 * Two callbacks, each handed the RtmpResponseMessage whose write starts or stops.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage response);

	public void onResponseWriteStop(RtmpResponseMessage response);
}
