/*
 * Shared state and helpers for RTMP auth providers: the publisher from init, a user name and
 * password set from outside, a lock guarding subclass state, and parsers for a call's parameter
 * object and a query string.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	protected PushPublishRTMP publisher = null;
	protected String userName = null;
	protected String password = null;
	protected Object lock = new Object();

	public void init(PushPublishRTMP publisher)
	{
		this.publisher = publisher;
	}

	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	// the object at index idx of a call's parameters, or null
	protected AMFDataObj getParamObj(AMFDataList params, int idx)
	{
		// idx is zero-based; a null or too short list, or a non-object at idx, gives null.
		if (params == null || params.size() <= idx)
			return null;
		AMFData data = params.get(idx);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	// splits name=value pairs joined by '&' (a query string without its '?')
	protected Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> ret = new HashMap<String, String>();
		// A piece without '=' or starting with '=' becomes a key with an empty value, and a later
		// duplicate key overwrites the earlier one; for example "a=1&flag&=x" gives a→1, flag→"",
		// "=x"→"".
		for (String pair : queryStr.split("&"))
		{
			int pos = pair.indexOf('=');
			if (pos > 0)
				ret.put(pair.substring(0, pos).trim(), pair.substring(pos + 1).trim());
			else if (pair.trim().length() > 0)
				ret.put(pair.trim(), "");
		}
		return ret;
	}
}
