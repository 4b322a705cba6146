package com.lanteza.wms.netconnection;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

/**
 * The MINA handler of a net connection's session: the RTMP decoder reads its bytes into requests that
 * go to the net connection.
 */
public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/** the session attribute the RTMP decoder reads its session info from (its own key reads as "") */
	public static final String SESSIONINFO_KEY = "";

	private INetConnection netConnection = null;

	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		RtmpSessionInfo info = new RtmpSessionInfo(netConnection.isSSL(), null);
		info.setProtocol(1);
		session.setAttribute(SESSIONINFO_KEY, info);
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		((NetConnection)netConnection).sessionOpened(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		if (message instanceof RtmpRequestMessage)
			((NetConnection)netConnection).service((RtmpRequestMessage)message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		((NetConnection)netConnection).sessionIdle(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		((NetConnection)netConnection).sessionClosed(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).warn("NetConnectionSessionHandler: " + cause.toString());
		session.close();
	}
}
