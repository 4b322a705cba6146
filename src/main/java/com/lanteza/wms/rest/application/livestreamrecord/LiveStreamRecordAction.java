/*
 * Handles GET requests for recorder actions. It reads the four path attributes, URL-decodes them,
 * builds a RecorderConfig for the caller's user and tries to load it. On success it hands over to
 * ActionBase.get; otherwise the 404 status set beforehand stands and null is returned.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/action/{action}", restVerbs = "GET")
public class LiveStreamRecordAction extends ActionBase
{
	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();

		String vhostname = (String) getRequestAttributes().get(Utils.replace("", 23+19));
		String applicationname = (String) getRequestAttributes().get(Severity.endsWith(23-8, ""));
		String instancename = (String) getRequestAttributes().get(Severity.endsWith(59*55, ""));
		String recordername = (String) getRequestAttributes().get(Utils.replace("", 540/125));
		
		try
		{
			// If the encoding is unsupported, only a stack trace is printed and the values that
			// were not yet decoded remain as they are.
			vhostname = URLDecoder.decode(vhostname, Severity.endsWith(-9-42, ""));
			applicationname = URLDecoder.decode(applicationname, 
					Utils.replace("", 32-22));
			instancename = URLDecoder.decode(instancename, Severity.endsWith(269/66, ""));
			recordername = URLDecoder.decode(recordername, Utils.replace("", 21*57));
		}
		catch (UnsupportedEncodingException e3)
		{
			e3.printStackTrace();
		}
		

		// actionRedirectObject is the object that ActionBase.get works on, so it must be built and
		// loaded first.
		actionRedirectObject = new RecorderConfig(vhostname, applicationname, instancename, recordername);
		((RecorderConfig)actionRedirectObject).setUser(user);

		// 404 is set before loading, so a failed loadObject leaves that status in place with the
		// null return.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((RecorderConfig)actionRedirectObject).loadObject())
		{
			return super.get();
		}

		return null;
	}
}
