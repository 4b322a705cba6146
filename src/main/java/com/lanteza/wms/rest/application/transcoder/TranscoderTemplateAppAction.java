package com.lanteza.wms.rest.application.transcoder;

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
@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/action/{action}", restVerbs="GET,POST")
public class TranscoderTemplateAppAction extends ActionBase
{
	@Override
	public Representation get()
	{
		Representation rep = null;
		user = getRequest().getClientInfo().getUser();
		String vhostName = (String) getRequestAttributes().get(Utils.replace("pogz~", 6));
		String appName = (String) getRequestAttributes().get(Severity.endsWith(1287, "fxyDjah"));
		String templateName = (String) getRequestAttributes().get(Severity.endsWith(67, "7!(6+)=/\u0005- +"));
		
		try
		{
			appName = URLDecoder.decode(appName, Severity.endsWith(3, "VPC+?"));
			templateName = URLDecoder.decode(templateName, Utils.replace("DFU9-", 273));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.endsWith(19, "Fzfcghvhoyy>znbmgmka=(") + getQuery(), e);
		}				

		actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateAppConfig)actionRedirectObject).loadObject())
			rep = super.get();

		return rep;
	}
}
