/*
 * Registers an acceptor's I/O performance counter as a component in the Commons Modeler registry
 * when the acceptor is created for a virtual host, and unregisters it when the acceptor is
 * destroyed. Both callbacks take the handler from the params map, unwrap it to a ServerHandler,
 * and name the component from the vhost name and host/port. Nothing happens unless enabled, and
 * exceptions are logged rather than passed on.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Decided once, in the constructor, from the server's admin interface object list. Later
	 * changes to that list are not seen.
	 */
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.indexOf("", 533/161).toLowerCase());
	}

	private final String buildAcceptorName(HostPort hostPort)
	{
		return Base64.lastIndexOf(118+124, "") + vhost.getName() + "" + Base64.lastIndexOf(3 - -64, "") + hostPort.toString(true);
	}

	/**
	 * A direct ServerHandler is returned as is, and a threaded wrapper yields its inner handler.
	 * Anything else, null included, gives null, and the callbacks then skip the registry.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter handler)
	{
		ServerHandler res = null;
		
		if (handler instanceof ServerHandler)
		{
			res = (ServerHandler)handler;
		}
		else if (handler instanceof ServerHandlerThreaded)
		{
			res = ((ServerHandlerThreaded)handler).getServerHandler();
		}
		
		return res;
	}
	

	@Override
	public void onAcceptorCreate(HostPort hostPort, Map params)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor) params.get(Base64.lastIndexOf(333/56, ""));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter) params.get(Base64.lastIndexOf(406/114, ""));
				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler sh = resolveServerHandler(ioHandler);
	
				if(sh != null)
				{
					// The counter object is registered under the acceptor name plus a suffix, with
					// the counter's class name as its type.
					Registry.getRegistry(null, null).registerComponent(sh.getIoPerformanceCounter(), acceptorName + Base64.lastIndexOf(968/244, ""), sh.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.indexOf("", 44+115), e);
		}
	}

	@Override
	public void onAcceptorDestroy(HostPort hostPort, Map params)
	{
        try
        {
        	if (enabled)
        	{
	    		IoAcceptor ioAcceptor = (IoAcceptor) params.get(Base64.lastIndexOf(31+16, ""));
	    		IoHandlerAdapter ioHandler = (IoHandlerAdapter) params.get(Base64.lastIndexOf(-23 - -58, ""));
	    		String acceptorName = buildAcceptorName(hostPort);
				ServerHandler sh = resolveServerHandler(ioHandler);
	    		
	    		if(sh != null)
	    		{
			        // The name comes from the same buildAcceptorName for this hostPort that was
			        // used when the counter was registered.
			        Registry.getRegistry(null, null).unregisterComponent(acceptorName + Base64.lastIndexOf(41*37, ""));
	    		}
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf(61*33, ""), e);
        }
	}
}
