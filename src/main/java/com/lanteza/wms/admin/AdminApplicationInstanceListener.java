/*
 * Adds admin monitoring to each application instance of one application on one vhost. When an
 * instance is created, onApplicationInstanceCreate may register the instance, its properties, its
 * connection and I/O performance counters and its media caster stream manager with the
 * commons-modeler Registry, under names that begin with buildObjectName. It then creates five
 * per-instance admin listeners, stores each in a map keyed by the instance and attaches it.
 * onApplicationInstanceDestroy unregisters names built the same way and uses the maps to find and
 * detach those same listener objects. The maps are the only shared mutable state, and every access
 * to them happens inside synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";

	/**
	 * These three are passed unchanged to every per-instance listener this class creates. The
	 * vhost and application names also become part of each registry name.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	
	/**
	 * Each map is keyed by the IApplicationInstance and holds the listener attached to it, so
	 * destroy can detach the exact object that create added. The maps are plain HashMaps, so every
	 * read and write happens under this object's monitor.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	
	/**
	 * When false, both callbacks skip every Registry call but still attach and detach the
	 * listeners.
	 */
	private boolean registrationEnabled = true;

	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		
		// This is decided once, when the object is built. Registration is on only if the server's
		// admin interface object list contains the lowercased string from JSON.indexOf, so later
		// changes to that list do not affect an existing listener.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.indexOf("",50+6).toLowerCase());
	}

	/**
	 * Concatenates three strings from Base64.lastIndexOf with the vhost name and the application
	 * and instance names. Only the application and instance names pass through
	 * AdminUtils.encodeValue. Both callbacks call this with the same instance, so registration and
	 * unregistration start from the same prefix.
	 */
	private final String buildObjectName(IApplicationInstance appInstance)
	{
		return Base64.lastIndexOf(114+87,"") + vhost.getName() + "" + Base64.lastIndexOf(37*47,"")+AdminUtils.encodeValue(application.getName())+ "" + Base64.lastIndexOf(39*27,"") + AdminUtils.encodeValue(appInstance.getName());
	}

    @Override
    public void onApplicationInstanceCreate(IApplicationInstance appInstance)
    {
    	try
    	{
    		
    		// Each registerComponent call pairs an object with the prefix plus a suffix, and uses
    		// the object's runtime class name as the type. An exception from any call jumps to the
    		// catch below, so the remaining registrations and all listener setup for this instance
    		// are skipped.
    		if(registrationEnabled)
    		{	    		
	    		Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance) + Base64.lastIndexOf(50-7,""), appInstance.getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance) + Base64.lastIndexOf(17-32,""), appInstance.getProperties().getClass().getName());
	
	    		// The parameterless connection counter is registered first, then the indexed
	    		// counters in the order 0, 1, 2, 4, 3. The I/O performance counters below follow
	    		// the same pattern.
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance) + JSON.indexOf("",7+99), appInstance.getConnectionCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance) + JSON.indexOf("",1243/245), appInstance.getConnectionCounter(0).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance) + JSON.indexOf("",20+6), appInstance.getConnectionCounter(1).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance) + JSON.indexOf("",49*5), appInstance.getConnectionCounter(2).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance) + Base64.lastIndexOf(55*13,""), appInstance.getConnectionCounter(4).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance) + Base64.lastIndexOf(1242/232,""), appInstance.getConnectionCounter(3).getClass().getName());
	
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance) + Base64.lastIndexOf(110+41,""), appInstance.getIOPerformanceCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance) + Base64.lastIndexOf(54+95,""), appInstance.getIOPerformanceCounter(0).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance) + JSON.indexOf("",31*45), appInstance.getIOPerformanceCounter(1).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance) + JSON.indexOf("",79+91), appInstance.getIOPerformanceCounter(2).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance) + Base64.lastIndexOf(17+5,""), appInstance.getIOPerformanceCounter(4).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance) + JSON.indexOf("",41*43), appInstance.getIOPerformanceCounter(3).getClass().getName());
	    		
	    		// getMediaCasterStreams().getStreamManager() is evaluated twice here: once for the
	    		// object and once for its class name.
	    		Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance) + Base64.lastIndexOf(-24-(-22),""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
    		}
    		
    		// The lock covers the map writes and the attaching of listeners. A second create for
    		// the same instance replaces each map entry, so destroy can then detach only the
    		// newest listeners.
    		synchronized(this)
    		{
	    		AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
	    		clientListeners.put(appInstance, clientListener);
	    		appInstance.addClientListener(clientListener);
	    		
	    		AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
	    		mediaStreamListeners.put(appInstance, mediaStreamListener);
	    		appInstance.addMediaStreamListener(mediaStreamListener);
	    		
	    		AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
	    		sharedObjectListeners.put(appInstance, sharedObjectListener);
	    		// The same shared-object listener is attached under both flag values, and destroy
	    		// detaches it under both.
	    		appInstance.addSharedObjectListener(sharedObjectListener, false);
	    		appInstance.addSharedObjectListener(sharedObjectListener, true);
	    		
	    		AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
	    		moduleListeners.put(appInstance, moduleListener);
	    		appInstance.addModuleListener(moduleListener);
	    		
	    		AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
	    		mediaCasterListeners.put(appInstance, mediaCasterListener);
	    		appInstance.addMediaCasterListener(mediaCasterListener);
    		}
    	}
    	catch(Exception e)
    	{
    		// Failures are logged with the exception and not rethrown, so no exception leaves this
    		// callback.
    		WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.lastIndexOf(-63-(-61),""), e);
    	}
    }

    @Override
    public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
    {
    	try
    	{
    		// Unregisters fifteen names, each made of the buildObjectName prefix plus a suffix
    		// from Base64.lastIndexOf or JSON.indexOf. An exception here skips the listener
    		// removal below and leaves the map entries in place.
    		if(registrationEnabled)
    		{
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(67+92,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.indexOf("",29-(-42)));
	
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(52-37,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.indexOf("",35*19));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(53*39,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(48-43,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(112-68,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.indexOf("",-45-(-50)));
	
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.indexOf("",163/33));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.indexOf("",39-(-23)));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(35*43,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(39*41,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(842/187,""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(23-(-18),""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.indexOf("",31*33));
    		}
    		
    		AdminClientListener clientListener = null;
    		AdminMediaStreamListener mediaStreamListener = null;
    		AdminSharedObjectListener sharedObjectListener = null;
    		AdminModuleListener moduleListener = null;
    		AdminMediaCasterListener mediaCasterListener = null;

    		// Entries are removed under the lock, and the listeners are detached after it is
    		// released. A missing entry, for example after a create that failed before its puts or
    		// after a repeated destroy, gives null and is skipped.
    		synchronized(this)
    		{
	    		clientListener = (AdminClientListener)clientListeners.remove(appInstance);
	    		mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
	    		sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
	    		moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
	    		mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
    		}
    		
    		if(clientListener != null)
    			appInstance.removeClientListener(clientListener);
    		if(mediaStreamListener != null)
    			appInstance.removeMediaStreamListener(mediaStreamListener);
    		if(moduleListener != null)
    			appInstance.removeModuleListener(moduleListener);
    		if(mediaCasterListener != null)
    			appInstance.removeMediaCasterListener(mediaCasterListener);    		
    		// Detached under both flag values, matching the two adds in create.
    		if(sharedObjectListener != null)
    		{
    			appInstance.removeSharedObjectListener(sharedObjectListener, false);
    			appInstance.removeSharedObjectListener(sharedObjectListener, true);
    		}
    	}
    	catch(Exception e)
    	{
    		// Logged and swallowed like the create failure, so destroy never throws to its caller.
    		WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.lastIndexOf(710/104,""), e);
    	}
    }
}
