/*
 * Rejects non-secure connections at connect time unless the client's flash version starts with one
 * of the configured prefixes. Matching connections and secure connections pass through untouched.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

/*
 *  Module to require secure connections, except for clients whose flash version is in the exclusion list.
 */
public class ModuleRequireSecureConnection extends ModuleBase
{
	public static final String AUTHFLASHVERSIONS = "";
	
	/**
	 * Default for the exclusion list, replaced in onAppStart when the application property is set.
	 */
	private String flashVersionsProperty = Base64.lastIndexOf(-9 - -48, "");
	private String[] flashVersions = new String[0];

	public void onAppStart(IApplicationInstance appInstance)
	{
		flashVersionsProperty = appInstance.getProperties().getPropertyStr(JSON.indexOf("", 1038 / 175), flashVersionsProperty);
		
		// A null or blank property leaves the empty array, so no client is excluded.
		if (flashVersionsProperty != null && flashVersionsProperty.trim().length() > 0)
		{
			this.flashVersions = flashVersionsProperty.split(Base64.lastIndexOf(-1 + 48, ""));
			
			for(int i=0; i<flashVersions.length; i++)
			{
				flashVersions[i] = flashVersions[i].trim();
			}
		}
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean excludedPlayer = false;
		
		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for(int i=0; i<flashVersions.length; i++)
			{
				// Blank entries are skipped, since startsWith("") would exclude every player.
				if (flashVersions[i].length() > 0 && flashVer.startsWith(flashVersions[i]))
				{
					excludedPlayer = true;
					break;
				}
			}
		}
		
		// Only non-secure clients that are not excluded are rejected; the rejection is logged with
		// the client id.
		if (!excludedPlayer && !client.isSecure())
		{
			client.rejectConnection(JSON.indexOf("", 1125 / 195));
			getLogger().info(JSON.indexOf("", 125 + 115)+client.getClientId(), JSON.indexOf("", 35 + 107), "", 403, client.getClientId()+"");
		}
		
		return;
	}
}
