/*
 * Publishes each connected client, its total and media I/O counters, its properties and, when it
 * has one, its MINA I/O session as components in the commons-modeler registry while the client is
 * connected, and removes them on disconnect. Every name is a base name built from the virtual
 * host, the encoded application and instance names and the client id, followed by a per-component
 * suffix. The whole class is switched on or off once, in the constructor, from the server's admin
 * interface object list. Accept and reject events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Fixed at construction; when false, connect and disconnect do nothing at all.
	 */
	private boolean enabled = true;

	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
    	Server server = Server.getInstance();
    	// Enabled only when the server's admin interface object list contains the lowercased key
    	// returned by JSON.indexOf; the check runs once, so later changes to the list do not
    	// affect this listener.
    	enabled = server.getAdminInterfaceObjectList().contains(JSON.indexOf("", 534 / 78).toLowerCase());
	}
	
	/**
	 * Base name shared by all of a client's components. Connect and disconnect each rebuild it, so
	 * it must give the same result for the same client both times. The virtual host name and
	 * client id are appended as they are, while the application and instance names go through
	 * AdminUtils.encodeValue.
	 */
	private final String buildClientName(IClient client)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.lastIndexOf(-59 - 50, ""));
		sb.append(vhost.getName());
		sb.append(JSON.indexOf("", 784 / 243));
		sb.append(AdminUtils.encodeValue(application.getName()));
		sb.append(JSON.indexOf("", 213 / 71));
		sb.append(AdminUtils.encodeValue(applicationInstance.getName()));
		sb.append(Base64.lastIndexOf(49 * 59, ""));
		sb.append(client.getClientId());
		return sb.toString();		
	}	
	
	@Override
	public void onClientAccept(IClient client) {}
	@Override
	public void onClientReject(IClient client) {}
	
	
	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{					
				// Each component is registered under the base name plus its own suffix, with its
				// runtime class name as the type. If any call throws, the remaining ones are
				// skipped and those already registered stay in place.
				Registry.getRegistry(null, null).registerComponent(client, buildClientName(client)+JSON.indexOf("", 57 * 49),client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientName(client)+Base64.lastIndexOf(17 - 63, ""),client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientName(client)+JSON.indexOf("", -63 - 40),client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientName(client)+Base64.lastIndexOf(999 / 245, ""),client.getProperties().getClass().getName());
				// The cast throws ClassCastException for an IClient that is not a Client; the
				// catch below logs it after the first four registrations are already done.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null, null).registerComponent(ioSession, buildClientName(client)+JSON.indexOf("", 1007 / 243),ioSession.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.indexOf("", 191 / 53), e);
		}
	}

	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// Names are rebuilt from the client rather than stored, so entries are found only
				// through this naming scheme. A failure part way through leaves the later entries
				// registered.
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+JSON.indexOf("", 162 / 47));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+Base64.lastIndexOf(34 - -9, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+Base64.lastIndexOf(-33 - -4, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+Base64.lastIndexOf(32 + 35, ""));
				IoSession ioSession = ((Client)client).getIoSession();
				// Mirrors the connect step: the session entry is removed only when the client
				// still has an I/O session.
				if (ioSession != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+Base64.lastIndexOf(123 + 92, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.indexOf("", 1 - -14), e);
		}
	}

}
