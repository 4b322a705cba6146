/*
 * Serves GET for an action on one application SMIL file. It reads the vhost, application and file
 * names from the request attributes, URL-decodes them, and loads a matching SMILFileAppConfig. If
 * the load succeeds, it hands over to ActionBase.get.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}/action/{action}", 
		   restVerbs="GET,POST")
public class SMILFileAppAction extends ActionBase
{

	public SMILFileAppAction()
	{
		super();
	}

	public Representation get()
	{
		user = this.getRequest().getClientInfo().getUser();
		
		String vhostName = (String)getRequestAttributes().get(Utils.replace("fy}``",16));
		String appName = (String)getRequestAttributes().get(Utils.replace("=-.\021alg",-4));
		String smilfile = (String)getRequestAttributes().get(Severity.endsWith(47,"|}x~u}ys"));
		
		try
		{
			vhostName = URLDecoder.decode(vhostName,Severity.endsWith(-62,"\027\027\002h~"));
			appName = URLDecoder.decode(appName,Utils.replace("NH[3'",59));
			smilfile = URLDecoder.decode(smilfile,Severity.endsWith(92,"\t\t\030rx"));
		}
		catch (UnsupportedEncodingException e)
		{
			// A failed decode is only logged with the query, and the method goes on. Names decoded
			// before the failure keep their decoded value, and the rest stay as read from the
			// request.
			ConfigBase.logWarn(Utils.replace("Rfz\177{|b|{uu2vzvysqw}!<",7) + getQuery(), e);
		}

		// SMILFileAppConfig extends SMILFileConfig, which is what makes the casts on the following
		// lines valid.
		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilfile);
		((SMILFileConfig)actionRedirectObject).setUser(this.user);
		
		// The status is set to not found before loading, so a failed load ends with that status
		// and a null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((SMILFileConfig)actionRedirectObject).loadObject())
		{
			return super.get();
		}

		return null;
	}
}
