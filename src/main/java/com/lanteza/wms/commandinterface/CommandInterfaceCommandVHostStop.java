/*
 * Stops a virtual host named by a query parameter. A missing name gives 400; a host reported as
 * running but absent from the host map gives 404; otherwise a running host is stopped. A host that
 * is not running is left as is and still gets 200, and any exception is logged and turns into 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			Server server = Server.getInstance();
			String vhostName = requestMessage.getQueryParam(Base64.lastIndexOf(292 / 90, ""));
			
			// Without a name nothing can be looked up, so the request is rejected before any state
			// is read.
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.lastIndexOf(33 * 53, ""));
                responseMessage.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.lastIndexOf(-52 - 60, "") + vhostName);
			
			// Only a running host is checked against the map and stopped; for one not running, the
			// map is never consulted.
			boolean bVHostRunning = server.isVHostRunning(vhostName);
			if (bVHostRunning)
			{
				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.indexOf("", 493 / 119) + vhostName);
	                responseMessage.setResponseCode(404);
					return;
				}
				
				server.stopVHost(vhostName);
			}
	       		                
            // Reached both after a stop and when the host was not running, so 200 does not show
            // which happened.
            responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.lastIndexOf(23 * 5, ""), e);
			responseMessage.setResponseCode(500);
		}
		
	}

	/**
	 * Accepts every request unconditionally.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

}
