/*
 * Represents the list of SMIL files for one application, at the REST path in its WMSConfig
 * annotation, for GET and POST. The vhost and application names fill the key map from the
 * constructor or the request. getBaseDir resolves the folder from the application's StreamConfig
 * storage directory. POST is forwarded to a new SMILFileAppConfig, which creates a single file.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles", 
		   restVerbs="GET,POST", xmlFilename = "")
public class SMILFilesAppConfig extends SMILFilesConfig
{
	@XStreamOmitField
	protected String appName;

	public SMILFilesAppConfig()
	{
		super();
	}

	public SMILFilesAppConfig(String vhostName, String appName)
	{
		super();
		
		this.vhostName = vhostName;
		this.appName = appName;
		
		addToStringKeyMap(Utils.replace("n`a\\ryp",3599), appName);
		addToStringKeyMap(Utils.replace("%<:%#",115), vhostName);

		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.endsWith(371,"2$%\u001865<"));
		this.addToStringKeyMapFromRequest(Utils.replace("`\177wjn",-74));
		
		setPathMap();
	}
	
	/**
	 * Works the same way as SMILFileAppConfig.getBaseDir, except that no trailing slash is
	 * appended here.
	 */
	protected String getBaseDir()
	{
		setPathMap();
		
		String vhostName = getStringVariable(Severity.endsWith(144,"fy}``"));
		String appName = getStringVariable(Severity.endsWith(6,"gwxGkfi"));

		StreamConfig streamConfig = new StreamConfig(vhostName, appName);
		streamConfig.loadObject();

		String baseDir = SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir());
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);
		
		return baseDir;
	}

	/**
	 * A fresh SMILFileAppConfig handles the body together with this request. Its status is copied
	 * to this response. If it recorded an exception, that exception's XML becomes the response
	 * body as application/xml. The delegate's representation is still returned.
	 */
	public Representation post(Representation entity)
	{
		SMILFileAppConfig configObject = new SMILFileAppConfig();
		Representation representation = configObject.post(entity, getRequest());
		setStatus(configObject.getStatus());
		if (configObject.currentException != null)
		{
			this.getResponse().setEntity(configObject.currentException.getXML(),MediaType.APPLICATION_XML);
		}

		return representation;
	}

	/**
	 * Builds the list URL from two computed keys for the vhost and application and fetches the
	 * list, casting it to this class.
	 */
	public static SMILFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, Object> stringKeyMap = new HashMap<String, Object>();
		stringKeyMap.put(Utils.replace("rmit|",4), vhostName);
		stringKeyMap.put(Severity.endsWith(4,"euvIido"), appName);
		String restURL = getUrl(stringKeyMap, SMILFilesAppConfig.class);
		return (SMILFilesAppConfig) getObjectFromREST(restURL, SMILFilesAppConfig.class, wmsClientSecurity);
	}
}
