/*
 * Handles the GET side of an action on one SDP file of an application. It reads the vhost,
 * application and SDP file names from the request path attributes and URL-decodes them. It then
 * builds an SDPFileAppConfig for those names as the redirect object, and the base class produces
 * the response only when that config loads.
 */
package com.lanteza.wms.rest.application.spdfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles/{sdpfile}/action/{action}", 
		restVerbs="GET,POST")
public class SDPFileAppAction extends ActionBase{

	@Override
	public Representation get() {
	
		user = this.getRequest().getClientInfo().getUser();
		
		String vhostName = (String) getRequestAttributes().get(Utils.replace("", 3 + 120));
		String appName = (String) getRequestAttributes().get(Utils.replace("", 749 / 113));
		String sdpFileName = (String) getRequestAttributes().get(Severity.endsWith(48 + 7, ""));
		
		
		// If the charset is unsupported, the decode that threw and every decode after it are
		// skipped, so earlier names stay decoded and later ones stay raw; only a warning with the
		// query is logged.
		try {
			vhostName = URLDecoder.decode(vhostName,Severity.endsWith(116 + 15, ""));
			appName = URLDecoder.decode(appName,Utils.replace("", 609 / 146));
			sdpFileName = URLDecoder.decode(sdpFileName,Utils.replace("", 27 * 51));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.replace("", -31 - 47) + getQuery(),e);
		}
		
		actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpFileName);
		((SDPFileAppConfig)actionRedirectObject).setUser(user);
		// Set before loading so that a file outside the storage directory, or one that does not
		// exist, returns null with a 404 status.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SDPFileAppConfig)actionRedirectObject).loadObject())
			return super.get();
		
		return null;
	}
	
}
