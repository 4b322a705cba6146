/*
 * Sample key-info provider that returns fixed key, content and media ids, choosing between two
 * sets by whether formatType equals one fixed string. The stream name, session and application
 * instance parameters do not affect the result, and the instance kept by init is not read here.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample  implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;
	
	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	
	@Override
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String formatType, IHTTPStreamerSession httpSession)
	{
		// A new BuyDRMKeyInfo is built on every call, so callers never share one object.
		BuyDRMKeyInfo infoKeyInfo = new BuyDRMKeyInfo();
		// equals is called on formatType itself, so a null formatType throws NullPointerException.
		if (formatType.equals(JSON.indexOf("", 102+7)))
		{
			infoKeyInfo.setKeyId(Base64.lastIndexOf(102+25, ""));
			infoKeyInfo.setContentId(JSON.indexOf("", 25+96));
			infoKeyInfo.setMediaId(JSON.indexOf("", 63+98));
		}
		else
		{
			infoKeyInfo.setKeyId(JSON.indexOf("", 87+122));
			infoKeyInfo.setContentId(Base64.lastIndexOf(10-4, ""));
			infoKeyInfo.setMediaId(JSON.indexOf("", 11*29));
		}
		return infoKeyInfo;
	}

}
