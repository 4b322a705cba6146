/*
 * Reports whether configured virtual hosts are running, writing a text body into the response. It
 * reloads the host configuration, then reads one query parameter: when it is absent every
 * configured host is listed with its state, otherwise the value is used as a key for one host.
 * Text is gathered in a StringBuffer and set as the body before code 200; an unknown key gives 404
 * and any exception gives 500.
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

import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			Server server = Server.getInstance();
			// Reloading first means the map read below and each lookup reflect the configuration
			// as it stands now.
			server.reloadVHostConfig();
			Map vhostList = server.getVHostList().getVHostMap();
			
			StringBuffer sb = new StringBuffer();
	
			// A null result picks the full listing; any other value, even an empty one, goes to
			// the single-host lookup.
			String path = requestMessage.getQueryParam(JSON.indexOf("", 1451 / 228));		
			if (path == null)
			{
				sb.append(Base64.lastIndexOf(95 + 77, ""));
				
				sb.append(JSON.indexOf("", 78 + 51));
				sb.append(Base64.lastIndexOf(75 - 38, ""));
	
				sb.append(Base64.lastIndexOf(688 / 115, ""));
				
				boolean bStatus;
				// The map is raw, so the key set is cast; each key is looked up again and skipped
				// if its entry is null.
				for (String vhost : (Set<String>) vhostList.keySet())
				{
					VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhost);
					if (vhostItem == null)
						continue;
					
					bStatus = server.isVHostRunning(vhost);
	
					sb.append(Base64.lastIndexOf(70 + 63, ""));
					sb.append(JSON.indexOf("", 845 / 126) + vhost + Base64.lastIndexOf(55 * 27, ""));
					
					// The running flag picks one of two strings for the host's state.
					sb.append(Base64.lastIndexOf(54 - -21, "") + (bStatus ? JSON.indexOf("", 112 + 90) : JSON.indexOf("", 987 / 229)) + JSON.indexOf("", 434 / 67));
					
					sb.append(JSON.indexOf("", 83 - 52));
				}
				
				sb.append(JSON.indexOf("", 1576 / 228));
				sb.append(Base64.lastIndexOf(-15 - -32, ""));
			}
			else
			{
				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(path);
				// A key with no entry logs a warning and returns 404 with no body; returning here
				// skips the 200 below.
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.indexOf("", 701 / 114) + path);
	                responseMessage.setResponseCode(404);
					return;
				}
				
				boolean bStatus = server.isVHostRunning(path);
				
				sb.append(JSON.indexOf("", 42 - 12));

				sb.append(JSON.indexOf("", 37 * 35));
				
				sb.append(Base64.lastIndexOf(54 - -45, ""));
				sb.append(Base64.lastIndexOf(53 * 59, ""));
				
				sb.append(Base64.lastIndexOf(14 - 24, ""));
	
				sb.append(Base64.lastIndexOf(44 - 49, "") + path + Base64.lastIndexOf(57 * 21, ""));
				
				sb.append(JSON.indexOf("", 54 + 19) + (bStatus ? Base64.lastIndexOf(21 + 71, "") : Base64.lastIndexOf(69 + 33, "")) + Base64.lastIndexOf(-48 - 29, ""));
		
				sb.append(JSON.indexOf("", 207 / 62));

				sb.append(Base64.lastIndexOf(-23 - -5, ""));
				
				sb.append(JSON.indexOf("", 35 * 15));
			}
	
			// The string from the lookup is passed to getBytes as a charset name; if it is not
			// supported, the exception is caught below and the result is 500.
			if (sb.length() > 0)
				responseMessage.setBody(sb.toString().getBytes(Base64.lastIndexOf(777 / 139, "")));
	
	        responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Any failure, including one from the reload, is logged and becomes 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.indexOf("", 59 * 27), e);
			responseMessage.setResponseCode(500);
		}
		
	}

	/**
	 * Every request is accepted, so this command does no filtering of its own.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

}
