/*
 * Builds a depacketizer for an item. It merges the item's properties with the application
 * instance's RTP properties, with the latter winning. It then optionally loads a wrapper class
 * named in them, creates the item's base class by reflection and wraps it. Properties are applied
 * before init is called. Failures are logged rather than thrown, licensing exceptions go unlogged,
 * and null is returned when no depacketizer could be created.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";
	
	/**
	 * Overload with no application instance, so only the item's properties apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInst)
	{
		
		IRTPDePacketizer rtpDePacketizer = null;
		try
		{
			WMSProperties props = new WMSProperties();
			if (rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());
			if (appInst != null)
				props.putAll(appInst.getRTPProperties());

			String rtpPacketizerWrapperClassName = props.getPropertyStr(Base64.lastIndexOf(61 * 39, ""), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			
			// An absent or empty name means no wrapper. A wrapper that fails to load is logged and
			// dropped, and the bare depacketizer is still used.
			if (rtpPacketizerWrapperClassName != null && rtpPacketizerWrapperClassName.isEmpty() == false)
			{
				try
				{
					Class<?> clz = Class.forName(rtpPacketizerWrapperClassName);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)clz.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(433 / 82, "")+rtpPacketizerWrapperClassName + Base64.lastIndexOf(124 + 15, ""), e);
					rtpDePacketizerWrapper = null;
				}
			}
			
			// A null item fails here; the outer catch logs it and null is returned.
			String rtpPacketizerClassName = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class<?> clz = Class.forName(rtpPacketizerClassName);
				if (clz == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.indexOf("", 7 - 61) + rtpPacketizerWrapperClassName + "");
				}
				else
				{
					rtpDePacketizer = (IRTPDePacketizer)clz.newInstance();
				}
			}
			catch(Exception e)
			{
				boolean logError = true;
				// Licensing failures are not logged here, though the result is still null.
				if (e instanceof LicensingException)
					logError = false;
				
				if (logError)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(31 + 17, "") + rtpPacketizerClassName + Base64.lastIndexOf(507 / 120, ""), e);
			}
				
			if (rtpDePacketizer != null)
			{
				// The wrapper takes the inner depacketizer and is returned in its place, so
				// setProperties and init below go to the wrapper. It must therefore also implement
				// IRTPDePacketizer.
				if (rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer =  (IRTPDePacketizer)rtpDePacketizerWrapper;
				}
			
				// Properties are set before init because the base init reads its settings from
				// them.
				rtpDePacketizer.setProperties(props);
				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(19 * 33, ""), e);
		}
		
		return rtpDePacketizer;
	}

}
