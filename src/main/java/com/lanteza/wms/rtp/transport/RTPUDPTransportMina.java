/*
 * Binds one port per call on a single acceptor made on first use, each port with its own
 * HandlerAdapter that relays MINA session events and datagrams to its handlers. Bound addresses
 * are kept in a list, and only those in it are unbound; each unbind runs on a new thread. When an
 * out address and port are given, bind also opens a MINA session from the bound port to that
 * destination.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Unicast UDP for RTP tracks over a MINA datagram acceptor: each bound port hands its datagrams to its handler and
 * opens a session for every peer (and, when asked, one to the track's destination).
 */
public class RTPUDPTransportMina extends UDPTransportBase
{
	/**
	 * Attribute key under which each MINA session keeps its one RTPUDPTransportMinaSession
	 * wrapper.
	 */
	private static final String SESSION_KEY = RTPUDPTransportMinaSession.class.getName();

	public static class HandlerAdapter extends IoHandlerAdapter
	{
		/**
		 * Starts with the constructor's handler; addHandler lets more share the port, and
		 * removeHandler reports how many remain so a caller can tell when none do.
		 */
		private List<IUDPMessageHandler> handlers = new ArrayList<IUDPMessageHandler>();

		public HandlerAdapter(IUDPMessageHandler handler)
		{
			handlers.add(handler);
		}

		public synchronized void addHandler(IUDPMessageHandler handler)
		{
			handlers.add(handler);
		}

		/**
		 * @return the handlers left
		 */
		public synchronized int removeHandler(IUDPMessageHandler handler)
		{
			handlers.remove(handler);
			return handlers.size();
		}

		private synchronized List<IUDPMessageHandler> getHandlers()
		{
			// Callbacks loop over a copy, so handlers can be added or removed during a callback
			// and the lock is not held while handlers run.
			return new ArrayList<IUDPMessageHandler>(handlers);
		}

		private static RTPUDPTransportMinaSession getTransportSession(IoSession session)
		{
			// Locking the session makes the get-or-create atomic, so concurrent events on one
			// session share one wrapper.
			synchronized (session)
			{
				RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(SESSION_KEY);
				if (transportSession == null)
				{
					transportSession = new RTPUDPTransportMinaSession(session);
					session.setAttribute(SESSION_KEY, transportSession);
				}
				return transportSession;
			}
		}

		@Override
		public void sessionOpened(IoSession session)
		{
			RTPUDPTransportMinaSession transportSession = getTransportSession(session);
			for (IUDPMessageHandler handler : getHandlers())
				handler.sessionOpened(transportSession);
		}

		@Override
		public void sessionClosed(IoSession session)
		{
			// A close also goes through get-or-create, so a session with no wrapper yet gets one
			// made just to report its close.
			RTPUDPTransportMinaSession transportSession = getTransportSession(session);
			for (IUDPMessageHandler handler : getHandlers())
				handler.sessionClosed(transportSession);
		}

		@Override
		public void messageReceived(IoSession session, Object message)
		{
			// Anything but a MINA ByteBuffer is dropped without a word.
			if (!(message instanceof ByteBuffer))
				return;
			ByteBuffer in = (ByteBuffer)message;
			// The bytes are copied out once and each handler gets its own ByteBuffer wrapping that
			// copy, so one handler's reads do not move another's position; the array itself is
			// shared.
			byte[] data = new byte[in.remaining()];
			in.get(data);
			for (IUDPMessageHandler handler : getHandlers())
				handler.handleMessage(session.getRemoteAddress(), ByteBuffer.wrap(data));
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause)
		{
			// Errors are only logged at debug level; the session is neither closed nor reported to
			// handlers.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug("RTPUDPTransportMina: " + cause.toString());
		}
	}

	private DatagramAcceptor acceptor = null;
	private List<InetSocketAddress> boundAddresses = new ArrayList<InetSocketAddress>();

	public static DatagramAcceptorConfig createAcceptorConfig(RTPUDPDatagramConfig config)
	{
		DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
		// MANUAL adds no MINA executor filter, so events run on the acceptor's own threads.
		acceptorConfig.setThreadModel(ThreadModel.MANUAL);
		DatagramSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
		// A null config keeps MINA's defaults for every option.
		if (config != null)
		{
			sessionConfig.setReuseAddress(config.isReuseAddress());
			sessionConfig.setReceiveBufferSize(config.getReceiveBufferSize());
			sessionConfig.setSendBufferSize(config.getSendBufferSize());
			sessionConfig.setTrafficClass(config.getTrafficClass());
		}
		return acceptorConfig;
	}

	/**
	 * Unbinds on a thread of its own: MINA waits until its worker lets the port go, and the worker may be in a handler
	 * that waits for a lock the caller holds (a stream that shuts its tracks down under its lock).
	 */
	public static void unbind(DatagramAcceptor acceptor, InetSocketAddress address)
	{
		// Nothing waits for the thread, so the port may still be bound when this returns.
		new Thread(() -> acceptor.unbind(address), "RTPUDPTransportMina.unbind").start();
	}

	private final synchronized DatagramAcceptor getAcceptor()
	{
		// Made on first use with the base class's executor when one is set; synchronized so
		// concurrent binds share one acceptor.
		if (acceptor == null)
			acceptor = getExecutor() == null ? new DatagramAcceptor() : new DatagramAcceptor(getExecutor());
		return acceptor;
	}

	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String inAddress, int inPort, String outAddress, int outPort, int direction)
	{
		InetSocketAddress address = inAddress == null ? new InetSocketAddress(inPort) : new InetSocketAddress(inAddress, inPort);
		try
		{
			DatagramAcceptor acceptor = getAcceptor();
			// Each bind gets a fresh HandlerAdapter holding only this handler.
			acceptor.bind(address, new HandlerAdapter(messageHandler), createAcceptorConfig(config));
			synchronized (this)
			{
				// Recorded only after the bind succeeded: a failed bind throws first, is logged,
				// and leaves nothing to unbind.
				boundAddresses.add(address);
			}
			// Made after the address is recorded; if this throws, the error is logged and the port
			// stays bound and listed.
			if (outAddress != null && outPort > 0)
				acceptor.newSession(new InetSocketAddress(outAddress, outPort), address);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error("RTPUDPTransportMina.bind[" + loggingContextStr + "]: " + address + ": " + e.toString(), e);
		}
		// Returned on failure too; only the log shows the error.
		return address;
	}

	@Override
	public void unbind(InetSocketAddress address)
	{
		synchronized (this)
		{
			// An address not in the list, or already unbound, does nothing, so a second unbind of
			// it is ignored.
			if (!boundAddresses.remove(address))
				return;
		}
		unbind(getAcceptor(), address);
	}

	@Override
	public void unbindAll()
	{
		List<InetSocketAddress> addresses;
		synchronized (this)
		{
			addresses = new ArrayList<InetSocketAddress>(boundAddresses);
			// The list is copied and cleared under the lock, and the unbinds, each starting its
			// own thread, run after the lock is released.
			boundAddresses.clear();
		}
		for (InetSocketAddress address : addresses)
			unbind(getAcceptor(), address);
	}
}
