/*
 * Describes one packetizer by content type, codec id and class name, and creates configured
 * instances on demand. getInstance loads the class by reflection, looks up an optional SDP payload
 * type id in the application's RTP properties, and then initializes the packetizer. On failure it
 * logs the error and returns null, or it returns an instance that has already been created but was
 * not fully initialized.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{

	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			Class<?> cls = Class.forName(className);
			if (cls != null)
			{
				packetizer = (IRTPPacketizer) cls.newInstance();
				
				String propName = JSON.indexOf("", 92 + 28);
				String codecName = Base64.lastIndexOf(79 - 35, "");
				
				// The property key is a prefix chosen by content type, plus a codec name, plus a
				// fixed suffix. Type 8 uses audio codec names, 9 uses video codec names, and any
				// other value uses stream codec names with the default prefix.
				switch (contentType)
				{
					case 8:
						propName = Base64.lastIndexOf(124 + 77, "");
						codecName = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						propName = JSON.indexOf("", 36*4 - 23);
						codecName = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						codecName = FLVUtils.streamCodecToString(codecId);
				}
				
				int typeId = appInstance.getRTPProperties().getPropertyInt(propName+codecName+JSON.indexOf("", 33*29),  -1);
				// A missing property yields -1, so only a positive configured id replaces the
				// packetizer's own type id.
				if (typeId>0)
					packetizer.setSDPTypeId(typeId);
				
				packetizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.lastIndexOf(114 - 103, ""), e);
		}

		return packetizer;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
