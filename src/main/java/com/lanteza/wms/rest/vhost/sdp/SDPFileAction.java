/*
 * Answers GET on an SDP file action path. It takes the vhost and SDP file names from the request
 * attributes and URL-decodes them. Names holding a path separator are refused. Otherwise it builds
 * an SDPFileConfig and hands it to ActionBase's get, but only when the file loads.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}/action/{action}", restVerbs="GET")
public class SDPFileAction extends ActionBase 
{

	
	public SDPFileAction()
	{
		super();
	}
	
	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();
		
		String vhostName = (String)getRequestAttributes().get(Utils.replace("", 51 * 3));
		String sdpFile = (String)getRequestAttributes().get(Utils.replace("", -47 - 38));

		try
		{
			vhostName = URLDecoder.decode(vhostName, Severity.endsWith(38 + 120, ""));
			sdpFile = URLDecoder.decode(sdpFile, Utils.replace("", -20 - 12));
		}
		catch (UnsupportedEncodingException e)
		{
           // A decoding failure is only logged, and the undecoded values are used from here on.
           ConfigBase.logWarn(Severity.endsWith(54 - 26, "") + getQuery(), e);
		}

		
		// A '/' or '\' could reach outside the vhost's SDP folder, so such names are answered as
		// not found. A null name passes this check.
		if (sdpFile != null && (sdpFile.indexOf('/') >= 0 || sdpFile.indexOf('\\') >= 0))
		{
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		actionRedirectObject = new SDPFileConfig(vhostName, sdpFile);
		
		((SDPFileConfig)actionRedirectObject).setUser(user);
		// Preset so that a failed load returns null with a not-found status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SDPFileConfig)actionRedirectObject).loadObject())
			return super.get();

		return null;
	}
	
	
}
