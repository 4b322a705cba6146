/*
 * Exposes the INetConnection that an implementing media caster is tied to.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.INetConnection;

public interface IMediaCasterNetConnection
{
	public INetConnection getNetConnection();
}
