/*
 * Keeps the vhost's sessions in a map keyed by session id, with every map access synchronized on
 * this object. getNextSessionId only checks that an id is free; nothing reserves it until
 * addSession stores the session under it. The notify methods pass creation and destruction on to
 * an application instance and do nothing when it is null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The RTSP/RTP sessions of a vhost, by session id.
 */
public class RTPSessions
{
	private IVHost vhost;
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private SecureRandom random = new SecureRandom();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * @return a session id no session has (a number that fits an int: RTPSession logs it as one)
	 */
	public synchronized String getNextSessionId()
	{
		while (true)
		{
			// Clearing the sign bit keeps the id non-negative, e.g. -5 & MAX_VALUE gives
			// 2147483643.
			String sessionId = Integer.toString(random.nextInt() & Integer.MAX_VALUE);
			if (!sessions.containsKey(sessionId))
				return sessionId;
		}
	}

	public synchronized void addSession(RTPSession session)
	{
		// A session whose id is already present replaces the old entry.
		sessions.put(session.getSessionId(), session);
	}

	public synchronized RTPSession getSession(String sessionId)
	{
		// A null id returns null without a lookup.
		return sessionId == null ? null : sessions.get(sessionId);
	}

	public synchronized RTPSession removeSession(String sessionId)
	{
		return sessions.remove(sessionId);
	}

	public synchronized void removeSession(RTPSession session)
	{
		sessions.remove(session.getSessionId());
	}

	/**
	 * Not synchronized: the call goes straight to the application instance without touching the
	 * map.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		if (appInstance != null)
			appInstance.notifyRTPSessionCreate(session);
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		if (appInstance != null)
			appInstance.notifyRTPSessionDestroy(session);
	}
}
