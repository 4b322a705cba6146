package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Binds the UDP ports of RTP tracks and delivers what arrives on them to their handlers.
 */
public interface IUDPTransport
{
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int ttl);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
	public void copyContext(UDPTransportBase transport);

	/**
	 * Receives on inAddress:inPort (all addresses when inAddress is null) and, when outAddress and outPort are
	 * given, opens a session that sends to them.
	 *
	 * @return the bound address, to unbind with
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String inAddress, int inPort, String outAddress, int outPort, int direction);
	public void unbind(InetSocketAddress address);
	public void unbindAll();
}
