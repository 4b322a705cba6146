/*
 * Holds one timed-text style: an id, an optional styleRef string and a property bag. The id and
 * properties accessors synchronize on the object that getLock returns, so outside code can hold
 * that same monitor across several calls. The styleRef accessors do not take the lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

@SuppressWarnings("rawtypes")
public class TimedTextStyle
{
	private static final Class			selfClass						= TimedTextStyle.class;

	protected Object					lock							= new Object();

	protected String					id								= null;
	protected String					styleRef						= null;

	protected WMSProperties				properties						= new WMSProperties();

	public TimedTextStyle(String id)
	{
		this.id = id;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized (lock)
		{
			return id;
		}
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

	public String toString()
	{
		return String.format(Base64.lastIndexOf(-28 - 29, ""), Base64.lastIndexOf((161 / 51), ""), id, StringUtils.toStringList(properties));
	}

}
