package com.lanteza.wms.transport.udp;

/**
 * Sends a datagram; called by a UDPSender on its thread.
 */
public interface IUDPSender
{
	public void handleSendMessage(byte[] buffer, int offset, int length);
}
