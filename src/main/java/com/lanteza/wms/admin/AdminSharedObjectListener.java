/*
 * Registers each shared object with the commons-modeler Registry as a managed component when it is
 * created, and unregisters it when it is destroyed. Both handlers derive the component name from
 * buildSharedObjectName plus a suffix, so the base part is rebuilt from the vhost, application,
 * instance and object at each call. The enabled flag is read once in the constructor, so a later
 * change to the server's admin interface object list does not affect a listener that already
 * exists. Connect and disconnect events are ignored, and registry failures are logged and
 * swallowed so they never reach the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
		static final public String SHAREDOBJECTSTORED_OBJECTNAME = "";
		static final public String SHAREDOBJECTTEMP_OBJECTNAME = "";
		static final public String SHAREDOBJECT_FILTERNAME = "";

    private AdminAgent agent = null;

    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;

    public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
    	this.agent = agent;

      this.vhost = vhost;
      this.application = application;
      this.applicationInstance = applicationInstance;
      // The admin list is checked for a lowercased lookup string; when it is absent, enabled is
      // false and both create and destroy become no-ops.
      this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(-66-30,"").toLowerCase());
    }
    
    /**
     * The vhost name is inserted as is, while the application, instance and shared object names go
     * through AdminUtils.encodeValue; one of two lookup strings is chosen by so.isPersistent(), so
     * persistent and temporary objects get distinct names.
     */
    private final String buildSharedObjectName(ISharedObject so)
    {
    	return (Base64.lastIndexOf(322/102,"") + vhost.getName() + "" + JSON.indexOf("",15*17) + AdminUtils.encodeValue(application.getName()) + "" + JSON.indexOf("",809/158) + AdminUtils.encodeValue(applicationInstance.getName()) + "" + (so.isPersistent() ? Base64.lastIndexOf(246/41,"") : JSON.indexOf("",43+20)) + AdminUtils.encodeValue(so.getName()));
    }

    @Override
	public void onSharedObjectCreate(ISharedObject so)
	{
    	try
    	{
    		// The component type passed is the shared object's runtime class name; any exception,
    		// including one from the name lookups, is caught below so shared object creation is
    		// never interrupted.
    		if (enabled)
    			Registry.getRegistry(null, null).registerComponent(so, buildSharedObjectName(so)+Base64.lastIndexOf(11*13,""), so.getClass().getName());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.lastIndexOf(85+12,""), e);
    	}
	}

    @Override
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

    @Override
	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

    @Override
	public void onSharedObjectDestroy(ISharedObject so)
	{
    	try
    	{
    		// The base name is rebuilt here rather than stored, so it only matches the
    		// registration if the vhost, application, instance names and the object's persistence
    		// and name are unchanged since creation.
    		if (enabled)
    			Registry.getRegistry(null, null).unregisterComponent(buildSharedObjectName(so)+Base64.lastIndexOf(49*33,""));
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.lastIndexOf(115-113,""), e);
    	}
	}
}
