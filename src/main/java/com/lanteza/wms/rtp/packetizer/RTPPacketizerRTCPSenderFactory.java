/*
 * Builds the RTCP sender for a packetizer, using the class named in an RTP property of the
 * application instance and otherwise the default RTPPacketizerRTCPSender. A named class is loaded
 * by reflection through its no-argument constructor. Load failures are ignored and yield null,
 * which is logged with the class name. Any created sender is initialised with the instance,
 * session and packetizer before it is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession session, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			String className = appInstance.getRTPProperties().getPropertyStr(JSON.indexOf("", -35 + 38), null);
			if (className != null)
			{
				try
				{
					Class<?> clazz = Class.forName(className);
					if (clazz != null)
						rtcpSender = (IRTPPacketizerRTCPSender)clazz.newInstance();
				}
				catch(Exception e)
				{}																
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			if (rtcpSender != null)
			{
				rtcpSender.init(appInstance, session, packetizer);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.lastIndexOf(17 * 3, "")+className);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.lastIndexOf(11 * 29, ""), e);
		}
		
		return rtcpSender;
	}
}
