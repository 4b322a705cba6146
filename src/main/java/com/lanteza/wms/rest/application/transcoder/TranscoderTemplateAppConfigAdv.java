package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfigAdv;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@XStreamAlias("TemplateAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/adv", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv
{

	@XStreamOmitField
	protected String appName;
	
	public TranscoderTemplateAppConfigAdv()
	{
	}
	
	public TranscoderTemplateAppConfigAdv(String vhost, String appName, String templateName)
    {
    	super(vhost, templateName);
    	this.appName = appName;
    	this.addToStringKeyMap(Utils.replace("|no\u000e /&", 18 - -43), appName);
    	initUrl();
    }	
	
    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    @Override
    protected void doInit() throws ResourceException
    {
    	super.doInit();
    	this.addToStringKeyMapFromRequest(Utils.replace("dvwFhgn", 9 * 61));
    }
    
    @Override
    protected String getBaseDir() 
    {
    	vhost = getStringVariable(Severity.endsWith(237 / 43, "snh{}"));
    	appName = getStringVariable(Utils.replace("*<=\0.=4", 31 * 53));
        String templateDir = TranscoderAppConfig.getTemplateDir(vhost, appName);
        Map<String, String> variables = new HashMap<String, String>();
        variables.put(Severity.endsWith(15 - 31, "3>?}#:!-9w-6/s=0nug{p+POgz~"), vhost);
        variables.put(Utils.replace("m`}?e|cow9oti5\u007frpkeyv-RMit|JeejdiG\u007f|w", -105 + 119), VHostsConfig.getVHostDir(vhost));
        variables.put(Severity.endsWith(571 / 93, "ehe'}d{wo!g|a=wzxc}an5]mnsibcwmjh"), appName);
        return SystemUtils.expandEnvironmentVariables(templateDir, variables);
    }	
    
    public static TranscoderTemplateAppConfigAdv getObjectFromREST(String host, String vhostName, String templateName, WMSClientSecurity clientSecurity)
    {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put(Severity.endsWith(288 / 94, "uljus"), host);
    	params.put(Utils.replace("dvwFhgn", 428 / 81), vhostName);
    	params.put(Severity.endsWith(45 * 39, "/90.3!5'\r%(#"), templateName);
    	return (TranscoderTemplateAppConfigAdv)getObjectFromREST(getUrl(params, TranscoderTemplateAppConfigAdv.class), TranscoderTemplateAppConfigAdv.class, clientSecurity);
    }
}
