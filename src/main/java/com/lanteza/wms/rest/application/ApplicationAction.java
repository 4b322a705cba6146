/*
 * Handles GET on an application's action route. Outside trade-show mode it decodes the vhost and
 * application names from the path and loads that application's configuration as the redirect
 * target. It runs the base action only if loading succeeded.
 */
package com.lanteza.wms.rest.application;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/action/{action}", restVerbs="GET")
public class ApplicationAction extends ActionBase
{
	public ApplicationAction()
	{
	}

	public Representation get()
	{
		boolean doWork = true;

		if (!ActionBase.inTradeShowMode)
		{
	    	user = getRequest().getClientInfo().getUser();
			String strVHost = (String)getRequestAttributes().get(Utils.replace("",28-(-40)));
			String strAppName = (String)getRequestAttributes().get(Severity.endsWith(15*13,""));
			try
			{
				// A decoding failure is only logged, and the raw path values are used as they are.
				strVHost = URLDecoder.decode(strVHost, Severity.endsWith(51*45,""));
				strAppName = URLDecoder.decode(strAppName, Utils.replace("",-12-(-25)));
			}
			catch(UnsupportedEncodingException e)
			{
	        	ConfigBase.logWarn(Utils.replace("",57*17)+strAppName,e);
			}

			actionRedirectObject = new ApplicationConfig(strVHost, strAppName);
			((ApplicationConfig)actionRedirectObject).setUser(user);
			// Not-found is set before loading so that it stays the response status when loadObject
			// fails and null is returned.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			doWork = ((ApplicationConfig)actionRedirectObject).loadObject();
		}
		
		if (doWork)
			return super.get();
		
		return null;
	} 
}
