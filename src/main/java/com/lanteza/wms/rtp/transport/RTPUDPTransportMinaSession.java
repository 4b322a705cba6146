package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoSession;

/**
 * A MINA datagram session of a bound port; writing to another address goes through the acceptor's session for it.
 */
public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session;

	public RTPUDPTransportMinaSession(IoSession session)
	{
		this.session = session;
	}

	@Override
	public void write(byte[] buffer, int offset, int length, SocketAddress address)
	{
		byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		IoSession target = session;
		if (address != null && !address.equals(session.getRemoteAddress()) && session.getService() instanceof IoAcceptor)
			target = ((IoAcceptor)session.getService()).newSession(address, session.getLocalAddress());
		target.write(ByteBuffer.wrap(data));
	}
}
