/*
 * Runs a ServerHandler's session events on a thread pool while keeping each session's events in
 * arrival order. Every session gets a SessionEvents queue stored as a session attribute. fire
 * appends to that queue and submits it to the pool only when no worker is draining it, so at most
 * one pool thread handles a session at a time. sessionCreated and messageSent call the handler
 * directly on the calling IO thread.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.LinkedList;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Hands the events of a host port's sessions to a ServerHandler on a handler thread pool,
 * one session's events one after another in the order they came.
 */
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	/**
	 * Session attribute key under which the session's queue is stored.
	 */
	private static final String EVENTQUEUE = "ServerHandlerThreaded.eventQueue";

	private ServerHandler serverHandler = null;
	private ThreadPool threadPool = null;

	class SessionEvents implements Runnable
	{
		LinkedList<Runnable> events = new LinkedList<Runnable>();
		/**
		 * True from the moment fire submits the queue until run finds it empty. Both sides change
		 * it under the queue's lock, so an event added right after the last one ran is never left
		 * unprocessed.
		 */
		boolean running = false;

		@Override
		public void run()
		{
			while (true)
			{
				Runnable event = null;
				synchronized (this)
				{
					if (events.isEmpty())
					{
						running = false;
						return;
					}
					event = events.removeFirst();
				}
				try
				{
					// Runs outside the lock so fire can keep queuing; a failing event is logged
					// and the remaining events still run.
					event.run();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerHandlerThreaded.class).error("ServerHandlerThreaded: event failed", e);
				}
			}
		}
	}

	public ServerHandlerThreaded(ServerHandler serverHandler, ThreadPool threadPool)
	{
		this.serverHandler = serverHandler;
		this.threadPool = threadPool;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}

	private void fire(IoSession session, Runnable event)
	{
		SessionEvents sessionEvents = null;
		boolean start = false;
		// Locks the session so two first events cannot create two queues.
		synchronized (session)
		{
			sessionEvents = (SessionEvents)session.getAttribute(EVENTQUEUE);
			if (sessionEvents == null)
			{
				sessionEvents = new SessionEvents();
				session.setAttribute(EVENTQUEUE, sessionEvents);
			}
		}
		synchronized (sessionEvents)
		{
			sessionEvents.events.add(event);
			if (!sessionEvents.running)
				start = sessionEvents.running = true;
		}
		if (start)
			threadPool.execute(sessionEvents);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		serverHandler.sessionCreated(session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		fire(session, () -> {
			try
			{
				serverHandler.sessionOpened(session);
			}
			catch (Exception e)
			{
				// Failures in sessionOpened are passed to the handler's exceptionCaught, on the
				// same thread and in order.
				serverHandler.exceptionCaught(session, e);
			}
		});
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		fire(session, () -> serverHandler.messageReceived(session, message));
	}

	@Override
	public void messageSent(IoSession session, Object message)
	{
		serverHandler.messageSent(session, message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		fire(session, () -> serverHandler.sessionIdle(session, status));
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		fire(session, () -> serverHandler.sessionClosed(session));
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		fire(session, () -> serverHandler.exceptionCaught(session, cause));
	}
}
