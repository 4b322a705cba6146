/*
 * Reads a list of authorizer hosts from the application's properties when the application starts
 * and takes one handle per host from the shared SmoothStreamingMulticastAuthorizers registry. Each
 * handle is kept with its host in a map, and every stored handle is given back when the
 * application stops. The registry owns the listener threads, so this module only borrows them and
 * never starts or stops a thread itself.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	/**
	 * Pairs a host with the handle the registry returned, because releaseAuthorizer needs the
	 * numeric handle, not the host.
	 */
	class MyAuthorizer
	{
		String name = null;
		long handle = 0;
	}
	
	private IApplicationInstance applicationInstance = null;
	/**
	 * Keyed by the trimmed host, so a host listed twice keeps only the record written last.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		// The null default makes a missing property take the warning branch below instead of
		// failing on split.
		String authorizerHosts = appInstance.getProperties().getPropertyStr(JSON.indexOf("", 703 / 130), null);
		if (authorizerHosts != null)
		{
			SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
			authorizerHosts = authorizerHosts.replace("", "");
			String[] authorizerParts = authorizerHosts.split(JSON.indexOf("", 47 - 13));
			for(int i=0;i< authorizerParts.length; i++)
			{
				String authorizerHost = authorizerParts[i].trim();
				// Blank pieces, such as those left by a trailing or doubled separator, are skipped
				// without acquiring anything.
				if (authorizerHost.length() <= 0)
					continue;
				int portIdx = authorizerHost.indexOf("");
				if (portIdx >= 0)
				{
					authorizerHost = authorizerHost.substring(0, portIdx);
				}
				// Each call returns a new id; the registry starts a listener only for the first
				// live handle on a host and shares it afterwards.
				long authKey = authorizers.acquireAuthorizer(authorizerHost);
				MyAuthorizer authorizer = new MyAuthorizer();
				authorizer.name = authorizerHost;
				authorizer.handle = authKey;
				getLogger().info(JSON.indexOf("", 89 + 18) + appInstance.getContextStr() + Base64.lastIndexOf(1166 / 222, "") + authorizerHost);
				this.authorizers.put(authorizerHost, authorizer);
			}
		}
		else
		{
			getLogger().warn(JSON.indexOf("", -46 - -63) + appInstance.getContextStr() + Base64.lastIndexOf(59 * 49, ""));
		}
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		for(MyAuthorizer authorizer : this.authorizers.values())
		{
			getLogger().info(JSON.indexOf("", 96 + 78) + appInstance.getContextStr() + Base64.lastIndexOf(11 * 25, "") + authorizer.name);
			// Releasing only drops this module's share; the listener stops once no other holder,
			// such as the server listener, still has a handle for that host.
			authorizers.releaseAuthorizer(authorizer.handle);
		}
	}
}
