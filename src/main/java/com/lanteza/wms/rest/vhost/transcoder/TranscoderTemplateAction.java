/*
 * Handles GET on a template action path. It reads the vhost and template names from the request
 * attributes, URL-decodes them, and installs a TranscoderTemplateConfig carrying the request's
 * user as the object ActionBase acts on. The status is set to not found first, and super.get runs
 * only when the template loads; otherwise null is returned.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/action/{action}", restVerbs="GET")
public class TranscoderTemplateAction extends ActionBase {
	// no init or POST

	@Override
	public Representation get()
	{
		Representation rep = null;
		
		user = this.getRequest().getClientInfo().getUser();
		String vhostName = (String)getRequestAttributes().get(Severity.endsWith(82-43,""));
		String templateName = (String)getRequestAttributes().get(Severity.endsWith(39*11,""));
		try {
			// If decoding throws, a warning with the query is logged and any name not yet decoded
			// stays in its raw form.
			vhostName = URLDecoder.decode(vhostName, Utils.replace("",1189/251));
			templateName = URLDecoder.decode(templateName, Utils.replace("",39*5));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.endsWith(13 - -53,"") + getQuery(), e);
		}
		
		this.actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
		((TranscoderTemplateConfig)this.actionRedirectObject).setUser(user);
		// Set before loading, so a template that fails to load leaves a not-found status and a
		// null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((TranscoderTemplateConfig)actionRedirectObject).loadObject())
			rep = super.get();

		return rep;
	}


}
