package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/** The HTTP streaming state of a vhost: its sessions and the stream encryption keys made for live streams. */
public class HTTPStreamerContext
{
	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
	}

	public void shutdown()
	{
		sessions.shutdown();
		synchronized (encKeys)
		{
			encKeys.clear();
		}
	}

	public void doWatchdog()
	{
		sessions.doWatchdog(System.currentTimeMillis());
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/** The 16 byte AES key of a live stream of an application instance, made at random on first use. */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String key = appInstance.getContextStr() + "/" + streamName;
		synchronized (encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[16];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey.clone();
		}
	}
}
