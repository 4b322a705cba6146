/*
 * Tracks a vhost's TCP sessions by key, recording when each was added and whether its protocol has
 * been identified, and sums MINA write and read backlog over them. An entry is created by
 * addSession, marked identified by notifySessionOpen and dropped by removeSession; an entry never
 * marked shows up in getUnidentifiedSessions once its timeout passes. The bookkeeping methods
 * synchronize on the map. The statistics methods do not: they work on the snapshot from
 * getSessions and keep only keys that are MINA IoSessions.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/** The TCP sessions of a vhost's host ports: when each came, whether its protocol is known yet, and their write/read backlog. */
public class VHostSessionMap
{
	/**
	 * Per-session record; createTime is taken when the entry is built, that is, in addSession.
	 */
	class SessionEntry
	{
		long createTime = System.currentTimeMillis();
		boolean identified = false;
	}

	private Map<Object, SessionEntry> sessions = new HashMap<Object, SessionEntry>();

	public VHostSessionMap(VHost vhost)
	{
	}

	public synchronized void addSession(Object session)
	{
		sessions.put(session, new SessionEntry());
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		// A session that was never added is ignored here rather than created.
		SessionEntry entry = sessions.get(session);
		if (entry != null)
			entry.identified = true;
	}

	public synchronized void removeSession(Object session)
	{
		sessions.remove(session);
	}

	public synchronized List getSessions()
	{
		return new ArrayList<Object>(sessions.keySet());
	}

	/** The sessions whose first message has not come within timeout milliseconds. */
	public synchronized List getUnidentifiedSessions(int timeout)
	{
		List<Object> result = new ArrayList<Object>();
		long now = System.currentTimeMillis();
		for (Map.Entry<Object, SessionEntry> entry : sessions.entrySet())
		{
			// The test is strictly greater: with timeout 10000, an entry 10000 ms old is not
			// listed yet, and one 10001 ms old is.
			if (!entry.getValue().identified && now - entry.getValue().createTime > timeout)
				result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Keys that are not IoSessions are skipped, so they count in no statistic.
	 */
	private List<IoSession> getIoSessions()
	{
		List<IoSession> result = new ArrayList<IoSession>();
		for (Object session : getSessions())
		{
			if (session instanceof IoSession)
				result.add((IoSession)session);
		}
		return result;
	}

	public long getScheduledWriteBytes()
	{
		long total = 0;
		for (IoSession session : getIoSessions())
			total += session.getScheduledWriteBytes();
		return total;
	}

	public long getScheduledWriteRequests()
	{
		long total = 0;
		for (IoSession session : getIoSessions())
			total += session.getScheduledWriteRequests();
		return total;
	}

	public long getScheduledWriteSessions()
	{
		long count = 0;
		for (IoSession session : getIoSessions())
		{
			// Counts sessions with any queued write bytes, not the requests themselves.
			if (session.getScheduledWriteBytes() > 0)
				count++;
		}
		return count;
	}

	private IoSession getMaxScheduledWriteSession()
	{
		IoSession maxSession = null;
		for (IoSession session : getIoSessions())
		{
			// The strict comparison keeps the first of several equally loaded sessions; the result
			// is null when there are no IoSessions.
			if (maxSession == null || session.getScheduledWriteBytes() > maxSession.getScheduledWriteBytes())
				maxSession = session;
		}
		return maxSession;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		IoSession session = getMaxScheduledWriteSession();
		return session == null ? 0 : session.getScheduledWriteBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		IoSession session = getMaxScheduledWriteSession();
		// Gives -1 when there is no IoSession or when it carries no session-info attribute.
		RtmpSessionInfo sessionInfo = session == null ? null : (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
		return sessionInfo == null ? -1 : sessionInfo.getClientId();
	}

	public long getWaitingReadBytes()
	{
		long total = 0;
		for (IoSession session : getIoSessions())
			total += getQueuedBytes(session);
		return total;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long max = 0;
		for (IoSession session : getIoSessions())
			max = Math.max(max, getQueuedBytes(session));
		return max;
	}

	private long getQueuedBytes(IoSession session)
	{
		// A session without the info attribute adds 0 to both read figures.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
		return sessionInfo == null ? 0 : sessionInfo.getMessageQueueBytes();
	}
}
