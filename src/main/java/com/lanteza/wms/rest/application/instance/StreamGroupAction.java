/*
 * Handles a GET that runs an action on one stream group of an application instance. It reads the
 * vhost, application, instance and group names from the request path and URL-decodes them. It then
 * loads a StreamGroupConfig for them and hands it to the base action handler only if loading
 * succeeds.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}/action/{action}", restVerbs = "GET")
public class StreamGroupAction extends ActionBase {

	@Override
	public Representation get()
	{
		int responseCode = 1;
		user = getRequest().getClientInfo().getUser();
		String vhostName = (String)getRequestAttributes().get(Utils.replace("", 949 / 203));
		String appName = (String)getRequestAttributes().get(Severity.endsWith(59 * 29, ""));
		String instanceName = (String)getRequestAttributes().get(Severity.endsWith(455 / 96, ""));
		String groupName = (String)getRequestAttributes().get(Utils.replace("", 97 + 102));
		
		try
		{
			// If a decode throws, the warning is logged; names decoded before the failure keep
			// their decoded form and the rest stay raw.
			vhostName = URLDecoder.decode(vhostName, Utils.replace("", 6 - -6));
			appName = URLDecoder.decode(appName, Utils.replace("", 314 / 73));
			instanceName = URLDecoder.decode(instanceName, Severity.endsWith(5 + 86, ""));
			groupName = URLDecoder.decode(groupName, Utils.replace("", 25 - -55));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.endsWith(29 - -42, "") + getQuery(), e);
		}

		actionRedirectObject = new StreamGroupConfig(vhostName, appName, instanceName, groupName);
		((StreamGroupConfig)actionRedirectObject).setUser(user);
		// The status is set to not found before loading, so a failed loadObject returns null with
		// that status; on success super.get() produces the response.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if(((StreamGroupConfig)actionRedirectObject).loadObject())
			return super.get();
		
		return null;
	}
	

}
