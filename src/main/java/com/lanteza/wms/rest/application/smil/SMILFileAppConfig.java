/*
 * Represents one SMIL file of an application, addressed by vhost, application and file name
 * through the REST path in its WMSConfig annotation. The three names enter a string key map,
 * either from the constructor or from the request in doInit, and that map drives the URL and path
 * expansion. getBaseDir finds the file's folder from the application's StreamConfig storage
 * directory. Most other behaviour comes from SMILFileConfig.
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
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}", 
		   restVerbs="GET,DELETE,PUT,POST", xmlFilename = "{smilfile}.smil")
public class SMILFileAppConfig extends SMILFileConfig
{
	/**
	 * Excluded from XStream output, and also hidden from getDeclaredFields, which lists only the
	 * superclass's fields.
	 */
	@XStreamOmitField
	protected String appName;

	public SMILFileAppConfig()
	{
		super();
	}

	/**
	 * The names are stored in fields and in the key map before initUrl runs, since the URL is
	 * built from the map.
	 */
	public SMILFileAppConfig(String vhostName, String appName, String smilfile)
	{
		super();
		
		this.vhostName = vhostName;
		this.appName = appName;
		this.smilFile = smilfile;

		addToStringKeyMap(Severity.endsWith(3,"uljus"), vhostName);
		addToStringKeyMap(Utils.replace("&89\004*!(",71), appName);
		addToStringKeyMap(Utils.replace("te`fmeak",39), smilfile);

		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.endsWith(99,"5,*53"));
		this.addToStringKeyMapFromRequest(Severity.endsWith(155,"zlmP~md"));
		this.addToStringKeyMapFromRequest(Severity.endsWith(3,"piljaaeo"));
		
		setPathMap();
	}

	/**
	 * Refreshes pathMap, then loads a StreamConfig for the vhost and application read from the
	 * string variables. Its storage directory is expanded once with
	 * SystemUtils.expandEnvironmentVariables and again with pathMap. getStorageDir is read
	 * whatever loadObject returns. A trailing slash is appended, so callers can add a file name
	 * directly.
	 */
	protected String getBaseDir()
	{
		setPathMap();
		
		String vhostName = getStringVariable(Severity.endsWith(57,"ortoi"));
		String appName = getStringVariable(Severity.endsWith(35,"btuHfel"));

		StreamConfig streamConfig = new StreamConfig(vhostName, appName);
		streamConfig.loadObject();

		String baseDir = SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir());
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);
		
		return baseDir+"/";
	}

	/**
	 * Reflection uses the parent class's declared fields, which for this class are those of
	 * SMILFileConfig, so appName is left out.
	 */
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	public boolean loadObject()
	{
		return super.loadObject();
	}

	/**
	 * Same pattern as the other getObjectFromREST methods, but with three computed keys for vhost,
	 * application and file name.
	 */
	public static SMILFileAppConfig getObjectFromREST(String vhostName, String appName, String smilFile, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, Object> stringKeyMap = new HashMap<String, Object>();
		stringKeyMap.put(Severity.endsWith(667,"mtrmk"), vhostName);
		stringKeyMap.put(Utils.replace("n`a\\ryp",3087), appName);
		stringKeyMap.put(Utils.replace("&;>4?379",341), smilFile);
		String restURL = getUrl(stringKeyMap, SMILFileAppConfig.class);
		return (SMILFileAppConfig) getObjectFromREST(restURL, SMILFileAppConfig.class, wmsClientSecurity);
	}
			
}
