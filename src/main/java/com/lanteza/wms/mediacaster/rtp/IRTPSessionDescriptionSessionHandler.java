/*
 * Callback passed to getSessionDescriptionData so the provider can report a disconnect.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
