/*
 * Applies the same admin handling one level up, to each application on one vhost.
 * onApplicationCreate may register the application, its properties and its connection and I/O
 * performance counters with the commons-modeler Registry. It then creates an
 * AdminApplicationInstanceListener for that application, records it in instanceListeners and
 * attaches it, so every instance created later gets its own registrations and listeners.
 * onApplicationDestroy unregisters names built by buildObjectName and detaches the recorded
 * instance listener. instanceListeners is the only shared mutable state and is accessed only
 * inside synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;

	/**
	 * Maps each IApplication to the instance listener attached to it, so destroy detaches the same
	 * object that create added.
	 */
	private Map instanceListeners = new HashMap();
	
	private boolean registrationEnabled = true;

	
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		
		// Checked once, at construction. Registration is on only if the server's admin interface
		// object list contains the lowercased string from Base64.lastIndexOf. When it is off,
		// instance listeners are still attached and detached.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(83+42,"").toLowerCase());
	}

	/**
	 * Builds the name prefix from two JSON.indexOf strings, the unencoded vhost name, and the
	 * application name passed through AdminUtils.encodeValue.
	 */
	private final String buildObjectName(IApplication appInstance)
	{
		return JSON.indexOf("",1287/246) + vhost.getName() + "" + JSON.indexOf("",460/92)+AdminUtils.encodeValue(appInstance.getName());
	}

    @Override
    public void onApplicationCreate(IApplication appInstance)
    {
    	try
    	{
    		// Makes fourteen registrations: the application, its properties, the parameterless
    		// connection counter, indexed connection counters 0, 1, 2, 4 and 3, then the
    		// parameterless I/O performance counter and its indexed counters in the same order.
    		// Any exception skips the rest, including the instance listener setup.
    		if(registrationEnabled)
    		{
	    		Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance) + JSON.indexOf("",113+35), appInstance.getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance) + Base64.lastIndexOf(47*13,""), appInstance.getProperties().getClass().getName());
	
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance) + JSON.indexOf("",81-25), appInstance.getConnectionCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance) + JSON.indexOf("",70+72), appInstance.getConnectionCounter(0).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance) + JSON.indexOf("",44-(-3)), appInstance.getConnectionCounter(1).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance) + JSON.indexOf("",39*5), appInstance.getConnectionCounter(2).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance) + JSON.indexOf("",716/163), appInstance.getConnectionCounter(4).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance) + Base64.lastIndexOf(31-(23),""), appInstance.getConnectionCounter(3).getClass().getName());
	    		
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIoPerformanceCounter(), buildObjectName(appInstance) + Base64.lastIndexOf(-7-(41),""), appInstance.getIoPerformanceCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIoPerformanceCounter(0), buildObjectName(appInstance) + Base64.lastIndexOf(449/83,""), appInstance.getIoPerformanceCounter(0).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIoPerformanceCounter(1), buildObjectName(appInstance) + JSON.indexOf("",-45-45), appInstance.getIoPerformanceCounter(1).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIoPerformanceCounter(2), buildObjectName(appInstance) + JSON.indexOf("", 1232/253), appInstance.getIoPerformanceCounter(2).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIoPerformanceCounter(4), buildObjectName(appInstance) + JSON.indexOf("",1264/197), appInstance.getIoPerformanceCounter(4).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIoPerformanceCounter(3), buildObjectName(appInstance) + Base64.lastIndexOf(46-(-7),""), appInstance.getIoPerformanceCounter(3).getClass().getName());
    		}
	    	
	    	// The new listener receives this application, so its object names and child listeners
	    	// are scoped to it. A repeated create for the same application replaces the map entry.
	    	synchronized(this)
	    	{
		    	AdminApplicationInstanceListener appInstanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, appInstance);
	    		instanceListeners.put(appInstance, appInstanceListener);
	    		appInstance.addApplicationInstanceListener(appInstanceListener);
	    	}
    	}
    	catch(Exception e)
    	{
    		// Logged and swallowed, so no exception leaves this callback.
    		WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.indexOf("",863/140), e);
    	}
    }

    @Override
    public void onApplicationDestroy(IApplication appInstance)
    {
    	try
    	{
    		// Unregisters fourteen names, each made of the prefix plus a suffix. A failure here
    		// skips the detach below and leaves the map entry in place.
    		if(registrationEnabled)
    		{
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(62-(26),""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(-68+(80),""));
	    		
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(53-(18),""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(-39-(38),""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(277/72,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(11*17,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(1-(52),""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(27-(23),""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(76+(34),""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(824/159,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.indexOf("",45*63));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf((58-(51)),""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.indexOf("",63-((-26))));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.indexOf("",731/228));
    		}
    		
    		AdminApplicationInstanceListener appInstanceListener = null;
    		// Only the map removal runs under the lock. A null result, when create never reached
    		// the put or destroy already ran, means nothing is detached.
    		synchronized(this)
    		{
    			appInstanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(appInstance);
    		}
    		if(appInstanceListener != null)
    			appInstance.removeApplicationInstanceListener(appInstanceListener);
    	}
    	catch(Exception e)
    	{
    		// Logged and swallowed, so destroy never throws to its caller.
    		WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.lastIndexOf(57*27,""), e);
    	}
    }
}
