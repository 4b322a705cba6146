/*
 * A receiving UDP binding that reports whether it is open.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
	public boolean isOpen();
}
