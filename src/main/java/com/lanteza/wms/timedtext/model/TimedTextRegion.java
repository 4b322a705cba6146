/*
 * Represents a named caption region with an optional style reference and a property set. The id
 * and properties are read and written under a per-region lock that callers can also take through
 * getLock; styleRef is read and written without it. getProperties hands out the live property set,
 * not a copy.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion
{
	private static final Class<TimedTextRegion> logClass = TimedTextRegion.class;

	protected Object lock = new Object();
	
	protected String id;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();
	
	public TimedTextRegion(String id)
	{
		this.id = id;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		WMSProperties outProperties = null;
		synchronized (lock)
		{
			outProperties = properties;
		}
		return outProperties;
	}

	public String getId()
	{
		String outId = null;
		synchronized (lock)
		{
			outId = id;
		}
		return outId;
	}

	public void setId(String id)
	{
		synchronized (lock)
		{
			this.id = id;
		}
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.indexOf("", -47 - -39),JSON.indexOf("", 45 * 27) , id, styleRef, StringUtils.toStringList(properties)));
		return sb.toString();
	}

}
