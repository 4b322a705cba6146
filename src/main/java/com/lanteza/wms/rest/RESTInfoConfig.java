/*
 * Builds the REST service info reply. loadObject first sets defaults: API version 1, and central
 * config true only when Bootstrap reports a server URL config. It then lets ConfigBase.loadObject
 * fill the annotated fields from the server XML and applies each override only when its setting
 * was found. Finally it reads the build string from a jar manifest. getObjectFromREST fetches the
 * same object from a remote server.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This object holds information about the REST service: its API version,
 * its build and the availability of central config.
 * 
 */
@XStreamAlias("RESTInfo")
@WMSConfig(restLocation="/restinfo", xmlFilename="Server.xml", restVerbs="GET")
@JsonAutoDetect(JsonMethod.NONE)
public class RESTInfoConfig extends ConfigBase
{
	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;

	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;

	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String, String> properties;

	
	@XStreamOmitField
	@WMSFieldName(name="overrideAPIVersion")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideAPIVersion")
	private int overrideAPIVersion;

	@XStreamOmitField
	@WMSFieldName(name="overrideCentralConfig")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideCentralConfig")
	private boolean overrideCentralConfig;

	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;
	
	
    public int getApiVersion() 
    {
    	return apiVersion;
    }

    public void setApiVersion(int apiVersion)
    {
    	this.apiVersion = apiVersion;
    }

    public boolean isCentralConfig()
    {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) 
	{
		this.centralConfig = centralConfig;
	}

    public boolean isLicenseValid()
    {
    	return licenseValid;
    }
	
	public void setLicenseValid(boolean licenseValid) 
	{
		this.licenseValid = licenseValid;
	}

	public HashMap<String, String> getProperties()
    {
    	return properties;
    }

    public void setProperties(HashMap<String, String> properties)
    {
    	this.properties = properties;
    }

	@Override
	public boolean loadObject()
	{
		// Defaults go first because the override checks after super.loadObject decide whether to
		// keep them.
		this.apiVersion = 1;
		
		this.centralConfig = false;

		if (Bootstrap.isServerURLConfig())
			this.centralConfig = true;

		// Fills the @WMSXMLProperty fields and records in missingVariables the names it could not
		// find; both checks below depend on that list.
		super.loadObject();
		
		// apply the configured overrides when present
		if (super.missingVariables.contains(Severity.endsWith(611 / 192, "")) == false)
			this.apiVersion = this.overrideAPIVersion;
		
		if (super.missingVariables.contains(Utils.replace("", 33 * 9)) == false)
			this.centralConfig = this.overrideCentralConfig;

		super.version = null;
				
		// Starts empty so that, when opening the jar throws an IOException, the swallowed
		// exception leaves an empty build string.
		this.restBuild = "";
		
		JarFile jarFile; 
	     try
	     {
	        // The jar is found under ConfigBase.wowzaBasePath plus a fixed relative name, and the
	        // build is its manifest's Implementation-Version attribute.
	        jarFile = new JarFile(ConfigBase.wowzaBasePath+Severity.endsWith(51 * 23, ""));
	        this.restBuild = jarFile.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
	      }
	      catch (IOException err) 
	      {
	      }
		
		return true;
	}
	
	/**
	 * Builds the URL from this class's registration through ConfigBase.getUrl and casts the
	 * fetched object to RESTInfoConfig.
	 */
	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity security)
	{
		String url = ConfigBase.getUrl(RESTInfoConfig.class);
		return (RESTInfoConfig)ConfigBase.getObjectFromREST(url, RESTInfoConfig.class, security);
	}
}
