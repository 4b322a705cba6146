/*
 * Dispatches complete request functions by message type. Data messages go to the stream named by
 * their source id. Commands whose first AMF item is a string go to that stream or to the
 * connection, or to the connection's call-result handler for two fixed names. Any other type is
 * only logged along with its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{

	public static void processFunctions(INetConnection nc, List funcList)
	{

		RequestFunction func = null;
		AMFDataList amfData = null;
		IMediaStream stream = null;

		MediaStreamMap streams = nc.getStreams();

		int ncId = nc.getNetConnectionId();
		int clientId = nc.getClientId();

		int funcListIdx = 0;

		Iterator<RequestFunction> itr = funcList.iterator();
		while (itr.hasNext())
		{
			funcListIdx++;
			func = itr.next();

			// Partial functions are skipped and left in the list for the caller.
			if (func.isPartial())
				continue;

			if (func.getType() == 0x12 || func.getType() == 0x0F)
			{
				int src = func.getSrc();
				// A source id of 0 or less, or one with no matching stream, drops the message.
				if (src > 0)
				{
					stream = streams.getStream(nc, src);
					if (stream != null)
						stream.handleCallback(func);
				}
			}
			else if (func.getType() == 0x14 || func.getType() == 0x11)
			{ // amf0 || amf3
				amfData = func.getMessage();
				if (amfData != null)
				{
					AMFData callData = amfData.get(0);
					if (callData.getType() == 2)
					{
						String callStr = (String) callData.getValue();
						// Calls matching neither fixed name are routed to the stream when the
						// source is positive and to the connection otherwise; the two named calls
						// go to call-result handling.
						if (!callStr.equals(Base64.lastIndexOf(127 + 18, "")) && !callStr.equals(Base64.lastIndexOf(9 + 84, "")))
						{
							int src = func.getSrc();
							if (src > 0)
							{
								stream = streams.getStream(nc, src);
								if (stream != null)
									stream.handleCallback(func);
							}
							else
							{
								nc.handleCallback(func);
							}
						}
						else
						{
							nc.getCallResults().handleResult(nc, func, amfData);
						}
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.lastIndexOf(56 - -50, "") + ncId + "" + clientId + JSON.indexOf("", 16 + 57) + DebugUtils.formatBytes(func.getData()) + "\n");
			}

		} // end while
	}
}
