/*
 * Serves GET requests on a stream file action path. It decodes the virtual host and stream file
 * names from the path, builds a StreamFileConfig tagged with the requesting user, and loads it
 * before handing the request to the base class.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.ClientInfo;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction (
		restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles/{streamfile}/action/{action}",
		restVerbs = "GET"
)
public class StreamFileAction extends ActionBase {

	@Override
	public Representation get() {
		ClientInfo clientInfo = getRequest().getClientInfo();
		user = clientInfo.getUser();
		
		String vhostName = (String)getRequestAttributes().get(Utils.replace("", 657 / 134));
		String streamFile = (String)getRequestAttributes().get(Severity.endsWith(113 + 103, ""));
		
		try {
			// A failed decode is only logged, and the undecoded value is used. A missing path
			// value makes decode throw NullPointerException, which is not caught here.
			vhostName = URLDecoder.decode(vhostName, Severity.endsWith(50 + 89, ""));
			streamFile = URLDecoder.decode(streamFile, Utils.replace("", 122 - 41));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.endsWith(508 / 137, "")+getQuery(), e);
		}
		
		actionRedirectObject = new StreamFileConfig(vhostName, streamFile);
		((StreamFileConfig)actionRedirectObject).setUser(user);
		
		// Not-found is set before loading, so a failed load returns null with that status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((StreamFileConfig)actionRedirectObject).loadObject())
			return super.get();
		return null;
	}

	
}
