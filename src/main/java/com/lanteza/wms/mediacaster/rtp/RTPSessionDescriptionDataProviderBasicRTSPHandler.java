/*
 * Adapts Apache MINA I/O events for one RTSP connection into calls on a worker, which holds the
 * actual session logic. Open, close, received data and idle events are forwarded one to one, and
 * any exception is logged and ends the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	/**
	 * The worker is set once in the constructor and receives every forwarded event.
	 */
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null; 
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}
	
	/**
	 * Left empty on purpose, because the worker's first callback is onOpen.
	 */
	@Override
	public void sessionCreated(IoSession session)
	{	
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{	
		// The cast requires that messages reach the handler as raw ByteBuffers; a filter that
		// turned them into other objects would cause a ClassCastException here.
		worker.onMessage(session, (ByteBuffer)message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// The error is logged only at debug level, and the session is then closed, which in turn
		// leads to sessionClosed and worker.onClose.
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.lastIndexOf(89 + 58, "") + cause.toString());
		session.close();
	}
}
