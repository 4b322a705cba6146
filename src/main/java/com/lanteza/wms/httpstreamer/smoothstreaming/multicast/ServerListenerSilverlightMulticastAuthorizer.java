/*
 * Acquires the same kind of shared authorizer handles as the application module, but once for the
 * whole server, using the hosts named in the server's properties. Hosts are taken during
 * onServerInit and every stored handle is released in onServerShutdownStart, so the listeners live
 * from server init to the start of shutdown. The handles come from the singleton
 * SmoothStreamingMulticastAuthorizers, which counts holders per host, so a host also listed by an
 * application keeps a single listener shared by both.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2  
{
	/**
	 * Holds the host for logging and the registry handle that release needs.
	 */
	class MyAuthorizer
	{
		String name = null;
		long handle = 0;
	}
	
	/**
	 * One record per trimmed host; a repeated host overwrites the earlier record.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	/**
	 * Empty because the interface requires the callback and nothing needs doing before init.
	 */
	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		// Returns null when the property is absent, which selects the warning branch.
		String authorizerHosts = server.getProperties().getPropertyStr(JSON.indexOf("", 165 / 32), null);
		if (authorizerHosts != null)
		{
			SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
			authorizerHosts = authorizerHosts.replace("", "");
			String[] authorizerParts = authorizerHosts.split(Base64.lastIndexOf(598 / 149, ""));
			for(int i=0;i< authorizerParts.length; i++)
			{
				String authorizerHost = authorizerParts[i].trim();
				// Skips empty entries so no handle is taken for an empty host.
				if (authorizerHost.length() <= 0)
					continue;
				int portIdx = authorizerHost.indexOf("");
				if (portIdx >= 0)
				{
					authorizerHost = authorizerHost.substring(0, portIdx);
				}
				
				// The registry creates and starts the listener thread on the first acquire for
				// this host and only counts later ones.
				long authKey = authorizers.acquireAuthorizer(authorizerHost);
				MyAuthorizer authorizer = new MyAuthorizer();
				authorizer.name = authorizerHost;
				authorizer.handle = authKey;
				WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.lastIndexOf(51 * 31, "") + authorizerHost);
				this.authorizers.put(authorizerHost, authorizer);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(JSON.indexOf("", 62 - 15));
		}
	}

	/**
	 * Left empty; hosts are read in onServerInit, not here.
	 */
	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerShutdownStart(IServer server)
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		for(MyAuthorizer authorizer : this.authorizers.values())
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.indexOf("", 9 - 2) + authorizer.name);
			// Each release lowers the registry's count for the host, and the thread is shut down
			// only when the count reaches zero.
			authorizers.releaseAuthorizer(authorizer.handle);
		}
	}

	/**
	 * Nothing to do here, since the handles were already returned when shutdown started.
	 */
	public void onServerShutdownComplete(IServer server)
	{
	}
}
