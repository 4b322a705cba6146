/*
 * Handles GET on a SMIL file's action path. It reads the vhost and SMIL file names from the
 * request attributes and URL-decodes them, then builds a SMILFileConfig for that file that carries
 * the caller's user. The request goes on to the base action handling only when that config loads.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}/action/{action}",restVerbs="GET")
public class SMILFileAction extends ActionBase {
	@Override
	public Representation get() {
		user = getRequest().getClientInfo().getUser();
		
		String vhostName = (String)getRequestAttributes().get(Severity.endsWith(43 * 39,""));
		String smilFile = (String)getRequestAttributes().get(Utils.replace("", 19 - -24));
		try {
			vhostName=URLDecoder.decode(vhostName, Utils.replace("", 37 * 33));
			smilFile=URLDecoder.decode(smilFile, Utils.replace("", 59 - 58));
		} catch (UnsupportedEncodingException e) {
			// A decoding failure is only logged, and the raw, undecoded names are used from then
			// on.
			ConfigBase.logWarn(Utils.replace("", 49 * 47) +getQuery(), e);
		}

		actionRedirectObject=new SMILFileConfig(vhostName,smilFile);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		
		// Not found is set before loading, so a failed load answers with that status and no body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SMILFileConfig)actionRedirectObject).loadObject()) {
			return super.get();
		}
		else {
			return null;
		}
	}
}
