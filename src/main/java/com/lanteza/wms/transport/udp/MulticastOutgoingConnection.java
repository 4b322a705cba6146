/*
 * Outgoing multicast connection: sendMessage forwards data to the connector's shared UDPSender
 * with this connection as target. handleSendMessage writes data to the socket, which
 * MulticastOutgoing connected to the group, so the packet needs no address.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;
	
	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int connectorIndex)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		isMulticast = true;
	}
	
	/**
	 * Both send methods synchronize on this connection, the same monitor disconnect takes before
	 * closing the socket, and both do nothing once isOpen is false.
	 */
	@Override
	public synchronized void handleSendMessage(byte[] buffer, int offset, int length)
	{
		try 
		{
			if (isOpen)
			{
	            DatagramPacket packet = new DatagramPacket(buffer, offset, length);
	            socket.send(packet);		
			}
		}
		catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.indexOf("", 61 * 45), e);
		}
	}
	
	@Override
	public synchronized void sendMessage(byte[] buffer, int offset, int length)
	{
		try
		{
			if (isOpen)
				sender.handleMessage(this, buffer, offset, length);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.indexOf("", 26 - -3), e);
		}
	}

}
