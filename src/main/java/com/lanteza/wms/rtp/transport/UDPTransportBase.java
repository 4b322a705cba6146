/*
 * Holds the settings that UDP transports share and finds the executor a transport runs on. The
 * setters and copyContext fill in the RTP context, multicast time to live, multicast interface and
 * logging context; getExecutor reaches the executor through the RTP context's vhost.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.util.concurrent.Executor;

/**
 * What UDP transports share: the RTP context, multicast time to live and interface, and a logging context.
 */
public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	/**
	 * This time to live is used until setTimeToLive is called, and the setter does no range check.
	 */
	protected int ttl = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	@Override
	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	@Override
	public void setTimeToLive(int ttl)
	{
		this.ttl = ttl;
	}

	@Override
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	@Override
	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	@Override
	public void copyContext(UDPTransportBase transport)
	{
		// Copies all four fields from the other transport by reference, so both transports share
		// the same RTP context and interface address objects.
		this.rtpContext = transport.rtpContext;
		this.ttl = transport.ttl;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	/**
	 * @return the vhost's transport executor, null without an RTP context
	 */
	protected Executor getExecutor()
	{
		// Either step can yield null: without an RTP context, or with a context that has no vhost,
		// the method returns null, and callers must handle that.
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		return vhost == null ? null : vhost.getTransportThreadPool().getExecutor();
	}
}
