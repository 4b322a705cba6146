package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The HTTP streamer sessions of a vhost by session id, with the ids kept for HTTP origin clients. */
public class HTTPStreamerSessions
{
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private List<IHTTPSessionNotify> listeners = new ArrayList<IHTTPSessionNotify>();
	private SecureRandom random = new SecureRandom();

	public Object getLock()
	{
		return lock;
	}

	/** The session of an id; isLocked says that the caller holds getLock() already. */
	public IHTTPStreamerSession getSession(String sessionId, boolean isLocked)
	{
		if (sessionId == null)
			return null;
		if (isLocked)
			return sessions.get(sessionId);
		synchronized (lock)
		{
			return sessions.get(sessionId);
		}
	}

	/** A new unused session id (a number that fits an int: sessions log it as one); a wanted id is taken when it is such a number not in use. */
	public String getNextSessionId(String wantedId)
	{
		synchronized (lock)
		{
			if (wantedId != null && wantedId.matches("\\d{1,9}") && !sessions.containsKey(wantedId))
				return wantedId;
			String id;
			do
			{
				id = Integer.toString(1 + random.nextInt(Integer.MAX_VALUE - 1));
			}
			while (sessions.containsKey(id));
			return id;
		}
	}

	/** The session id that an HTTP origin client (stream, protocol and address) always gets. */
	public String httpOriginIdToSessionId(String originId)
	{
		synchronized (lock)
		{
			String sessionId = httpOriginIds.get(originId);
			IHTTPStreamerSession session = sessionId == null ? null : sessions.get(sessionId);
			if (sessionId == null || (session != null && !session.isActive()))
			{
				sessionId = getNextSessionId(null);
				httpOriginIds.put(originId, sessionId);
			}
			return sessionId;
		}
	}

	public void addSession(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			sessions.put(session.getSessionId(), session);
		}
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			IHTTPStreamerSession removed = sessions.remove(session.getSessionId());
			httpOriginIds.values().remove(session.getSessionId());
			return removed;
		}
	}

	public List<IHTTPStreamerSession> getSessions()
	{
		synchronized (lock)
		{
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	public void addListener(IHTTPSessionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(IHTTPSessionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		for (IHTTPSessionNotify listener : snapshotListeners())
			listener.notifyHTTPSessionCreate(session.getAppInstance(), session);
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		for (IHTTPSessionNotify listener : snapshotListeners())
			listener.notifyHTTPSessionDestroy(session.getAppInstance(), session);
	}

	private List<IHTTPSessionNotify> snapshotListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<IHTTPSessionNotify>(listeners);
		}
	}

	/** Ends a session: it leaves the map, its licence connection and application, and the listeners hear of it. */
	public void shutdownSession(IHTTPStreamerSession session)
	{
		if (removeSession(session) == null)
			return;
		IApplicationInstance appInstance = session.getAppInstance();
		boolean wasValidated = session.isValidated();
		try
		{
			if (wasValidated)
				session.shutdownLocked();
			else
				session.setActive(false);
			session.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession: " + session.getSessionId(), e);
		}
		if (!wasValidated)
			return;
		try
		{
			notifySessionDestroy(session);
			if (appInstance != null)
			{
				appInstance.notifyHTTPSessionDestroy(session);
				appInstance.getModFunctions().onHTTPSessionDestroy(session);
			}
			if (session instanceof IHTTPSessionNotify)
				((IHTTPSessionNotify)session).notifyHTTPSessionDestroy(appInstance, session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession: notify " + session.getSessionId(), e);
		}
	}

	/** Shuts down the sessions that timed out or were marked inactive. */
	public void doWatchdog(long now)
	{
		List<IHTTPStreamerSession> ended = new ArrayList<IHTTPStreamerSession>();
		for (IHTTPStreamerSession session : getSessions())
		{
			if (!session.isActive() || session.isTimeout(now))
				ended.add(session);
		}
		for (IHTTPStreamerSession session : ended)
			shutdownSession(session);
	}

	public void shutdown()
	{
		for (IHTTPStreamerSession session : getSessions())
			shutdownSession(session);
	}
}
