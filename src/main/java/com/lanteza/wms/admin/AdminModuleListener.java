/*
 * Mirrors module loads and unloads into the commons-modeler registry. Each loaded module item is
 * registered, along with its instance when it has one, and both are removed on unload. Names start
 * from the virtual host, the encoded application and instance names and the module name, then take
 * a per-component suffix. Whether any of this happens is decided once, in the constructor, from
 * the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
    	Server server = Server.getInstance();
    	// Enabled only when the server's admin interface object list contains the lowercased key
    	// from JSON.indexOf; the value is fixed for this listener's life.
    	enabled = server.getAdminInterfaceObjectList().contains(JSON.indexOf("", 39 * 5).toLowerCase());
	}
	
	/**
	 * The module name is appended as is; only the application and instance names go through
	 * AdminUtils.encodeValue.
	 */
	private final String buildModuleName(ModuleItem moduleItem)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.lastIndexOf(47 * 39, ""));
		sb.append(vhost.getName());
		sb.append(JSON.indexOf("", -13 - 18));
		sb.append(AdminUtils.encodeValue(application.getName()));
		sb.append(Base64.lastIndexOf(1246 / 189, ""));
		sb.append(AdminUtils.encodeValue(applicationInstance.getName()));
		sb.append(Base64.lastIndexOf(25 * 13, ""));
		sb.append(moduleItem.getName());
		return sb.toString();		
	}	
	
	@Override
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{					
				Registry.getRegistry(null, null).registerComponent(moduleItem, buildModuleName(moduleItem)+Base64.lastIndexOf(39 + 32, ""),moduleItem.getClass().getName());
				// A module item may have no instance, in which case only the item itself is
				// registered.
				Object moduleInstance = moduleItem.getInstance();
				if (moduleInstance != null)
					Registry.getRegistry(null, null).registerComponent(moduleInstance, buildModuleName(moduleItem)+Base64.lastIndexOf(15 * 59, ""),moduleInstance.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.indexOf("", 116 + 34), e);
		}
	}

	@Override
	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				// The item entry is removed first; if that call throws, the instance entry stays
				// registered.
				Registry.getRegistry(null, null).unregisterComponent(buildModuleName(moduleItem)+JSON.indexOf("", 47 + 107));
				// As on load, the instance entry is touched only when the item currently has an
				// instance.
				if (moduleItem.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleName(moduleItem)+JSON.indexOf("", 261 / 65));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.indexOf("", 39 * 13), e);
		}
	}

}
