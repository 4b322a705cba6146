/*
 * Forwards MINA session open and close events to the media caster and passes received data to the
 * data receiver. An idle session and a caught exception are each logged and then the session is
 * closed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/** The MINA handler of a media caster's connection: hands the bytes received to its data receiver. */
public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	protected IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		mediaCaster.sessionOpened(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		mediaCaster.sessionClosed(session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		// An idle event is treated as a timeout; closing the session leads MINA to call
		// sessionClosed, which in turn informs the caster.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info("MediaCasterSessionHandler.sessionIdle: connection timed out: " + session.getRemoteAddress());
		session.close();
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// ByteBuffer messages pass through as they are, and MediaCasterMessage bytes are wrapped
		// into a ByteBuffer; a message of any other type is dropped without a log.
		if (message instanceof ByteBuffer)
			dataReceiver.onData((ByteBuffer)message);
		else if (message instanceof MediaCasterMessage)
			dataReceiver.onData(ByteBuffer.wrap(((MediaCasterMessage)message).getMessage()));
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Only cause.toString() is logged, not the stack trace, before the connection is closed.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).warn("MediaCasterSessionHandler.exceptionCaught: " + cause.toString());
		session.close();
	}
}
