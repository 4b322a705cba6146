/*
 * Holder of UDP socket options with their defaults. RTPUDPTransportMina copies reuse address, both
 * buffer sizes and traffic class into each MINA session config it makes, and the whole config is
 * passed with each bind to the multicast transports.
 */
package com.lanteza.wms.rtp.transport;

/**
 * Socket settings of the UDP ports of RTP (one set for incoming, one for outgoing streams).
 */
public class RTPUDPDatagramConfig
{
	/**
	 * Lets a port be bound again soon after it was released.
	 */
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	/**
	 * Bytes asked of the OS for the receive buffer; the OS may grant a different size.
	 */
	private int receiveBufferSize = 2048000;
	private int sendBufferSize = 65000;
	/**
	 * IP traffic class (type of service byte); 0 asks for no special handling.
	 */
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	/**
	 * Largest datagram size in bytes.
	 */
	private int datagramMaximumPacketSize = 8192;

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
