/*
 * Serves the application-level collection of transcoder templates over REST. The constructor, or
 * doInit for server requests, registers the application name as a key for URL building. getBaseDir
 * finds the template directory and expands its placeholders with the vhost and application values.
 * post hands creation of a new template to a fresh TranscoderTemplateAppConfig and copies its
 * outcome onto this response.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplatesConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@XStreamAlias("Templates")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates", restVerbs = "GET,POST", xmlFilename = "")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderTemplatesAppConfig extends TranscoderTemplatesConfig
{
	@XStreamOmitField
	protected String appName;
	@XStreamOmitField
	protected String templateDir;
	
	public TranscoderTemplatesAppConfig()
	{
	}
	
	public TranscoderTemplatesAppConfig(String vhostName, String appName)
	{
		super(vhostName);
    	this.appName = appName;
    	// The app name is registered before initUrl runs, so the URL can include it.
    	this.addToStringKeyMap(Severity.endsWith(788 / 233, "btuHfel"), appName);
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
    
    public String getTemplateDir()
    {
    	return templateDir;
    }
    
    public void setTemplateDir(String templateDir)
    {
    	this.templateDir=templateDir;
    }
    
    @Override
    protected void doInit() throws ResourceException
    {
    	super.doInit();
    	// For server requests the same key is filled from the incoming request instead of the
    	// constructor.
    	this.addToStringKeyMapFromRequest(Utils.replace(",>?\u001e0?6", 47 - -62));
    }
    
    @Override
    protected String getBaseDir() 
    {
    	// Both names are reread from the request on each call, overwriting any values set earlier.
    	vhostName = getStringVariable(Utils.replace(";& #%", -51 - -32));
    	appName = getStringVariable(Utils.replace("euvIido", 178 / 42));
    	// A directory given through setTemplateDir takes precedence; otherwise it is looked up
    	// once and kept in the field for later calls.
    	if(templateDir == null)
    	{
    		 templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	}
        Map<String, String> variables = new HashMap<String, String>();
        variables.put(Severity.endsWith(3 * 7, "vyz6nulf|0hmr,`kkrbp}$]Db}{"), vhostName);
        variables.put(Utils.replace("kfg%{byuq?e~g;uxvm\u007fch3HWorv@kk`noAefi", 24 - 16), VHostsConfig.getVHostDir(vhostName));
        variables.put(Utils.replace("gjk)\u007ff}qm#ybc?q|zasol7[klqw|auklj", 683 / 150), appName);
        // The directory may hold placeholders, which are replaced here by the vhost name, vhost
        // directory and app name.
        return SystemUtils.expandEnvironmentVariables(templateDir, variables);
    }	
    
    @Override
    public Representation post(Representation entity)
	{
    	// A blank single-template config does the creation; its status, and any captured exception
    	// rendered as XML, become this response.
    	TranscoderTemplateAppConfig config = new TranscoderTemplateAppConfig();
    	Representation retVal = config.post(entity, getRequest());
    	setStatus(config.getStatus());
    	if(config.currentException != null)
    		getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
    	return retVal;
	}  	
    
    public static TranscoderTemplatesAppConfig getObjectFromREST(String host, String vhostName, WMSClientSecurity clientSecurity)
    {
    	// Client-side helper that builds the URL from the host and vhost parameters and fetches
    	// the resource with the given security settings.
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put(Severity.endsWith(18 + 72, ",33.*"), host);
    	params.put(Severity.endsWith(43 * 3, "`rsJdkb"), vhostName);
    	return (TranscoderTemplatesAppConfig)getObjectFromREST(getUrl(params, TranscoderTemplatesAppConfig.class), TranscoderTemplatesAppConfig.class, clientSecurity);
    }    
}
