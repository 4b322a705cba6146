/*
 * Maps an application's DVR settings between the REST resource at the annotated location, Jackson
 * JSON, XStream XML and entries in Application.xml. Fields tagged WMSXMLProperty or WMSXMLVariable
 * are bound to paths in that file. licenseType and inUse instead come from the current thread's
 * server status when loadXMLNode runs. saveObject refreshes the shared application-info cache
 * before handing the write to the base class, and getObjectFromREST builds the resource URL from
 * the vhost and application name and fetches an instance.
 */
package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr",
			restVerbs="GET,PUT", xmlFilename="Application.xml")
public class DVRConfig extends ApplicationConfigBase 
{
	/**
	 * Carries no XML mapping annotation and is set only in loadXMLNode from the server status, so
	 * it stays null until that runs.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = null;

	/**
	 * Like licenseType, this is filled from the server status in loadXMLNode and stays false until
	 * then.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	
	/**
	 * Stored as a named property under the Manager section rather than the DVR section, with a
	 * declared default of false.
	 */
	@JsonProperty("dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(root="/Root/Application/Manager", name="DVREnable", defaultValue="false")
	protected boolean dvrEnable;

	/**
	 * Bound by XPath to the text content of the DVR/Recorders element, not to a named property.
	 */
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Recorders/text()")
	protected String recorders;
	
	@JsonProperty("store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Store/text()")
	protected String store;

	@JsonProperty("windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath="/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath="/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;

	@JsonProperty("archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath="/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;

	@JsonProperty("dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(root="/Root/Application/Manager", name="DVROnlyStreaming", defaultValue="false")
	protected boolean dvrOnlyStreaming;

	/**
	 * This and the fields below are properties under the DVR section; this one declares a default
	 * of true, where the boolean properties above and below declare false.
	 */
	@JsonProperty("startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root="/Root/Application/DVR", name="startRecordingOnStartup", defaultValue="true")
	protected boolean startRecordingOnStartup;

	@JsonProperty("dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrEncryptionSharedSecret", defaultValue="")
	protected String dvrEncryptionSharedSecret;

	@JsonProperty("dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMediaCacheEnabled", defaultValue="false")
	protected boolean dvrMediaCacheEnabled;

	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/DVR", name="httpRandomizeMediaName", defaultValue="false")
	protected boolean httpRandomizeMediaName;
	
	public DVRConfig()
	{
		super();
	}

	public DVRConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}
	
	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	public boolean isDvrEnable()
	{
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable)
	{
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders()
	{
		return recorders;
	}

	public void setRecorders(String recorders)
	{
		this.recorders = recorders;
	}

	public String getStore()
	{
		return store;
	}

	public void setStore(String store)
	{
		this.store = store;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming()
	{
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming)
	{
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup)
	{
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret()
	{
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret)
	{
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled()
	{
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled)
	{
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}


	/**
	 * Adds no DVR-specific checks; validity comes entirely from the base class.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
		
		return isValid;
	}
	
	/**
	 * Likewise adds no warnings of its own.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// vhost and appName are reloaded from stored string variables first, so the cache entry
		// below is keyed by those values rather than by whatever the fields held before.
		vhost = getStringVariable(Utils.replace("+60su", -35 - -32));
		appName = getStringVariable(Severity.endsWith(-11 - 28, "8*+\u0012<3:"));
		
		// The cache is updated before the base save, so it already reflects this object even if
		// super.saveObject then throws ConfigBaseException.
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		
		return super.saveObject();
	}
	
	@Override
	public boolean loadXMLNode(Node node, String appType)
	{
		try
		{
			// Loads a class whose name is built at runtime. If it cannot be found, the
			// ClassNotFoundException is swallowed and licenseType and inUse keep their previous
			// values, while the XML load at the end still runs.
			Class.forName(Severity.endsWith(41, "jef\"zaxjp<dyf8d}kl~n3Mz27'1"));
			ServerStatusConfig statusConfig = ServerStatusConfig.getThreadLocalObject();
			// When DVR is not licensed, licenseType gets a fixed string produced by Utils.replace
			// instead of the server's license type.
			if (statusConfig.isDvrLicensed())
				licenseType = statusConfig.getLicenseType();
			else
				licenseType = Utils.replace("PptMk`akubl", 88 + 70);
			inUse = statusConfig.isDvrInUse();
		}
		catch(ClassNotFoundException ex)
		{}
		
		// Field loading from the XML node is left entirely to the base class, after the license
		// fields are set.
		return super.loadXMLNode(node, appType);
	}

	public static DVRConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		// The two entries fill the {vhost} and {appName} placeholders of the restLocation template
		// through getUrl; their keys are computed at runtime.
		Map<String, String> pathArgsMap = new HashMap<String, String>();
		pathArgsMap.put(Utils.replace("yx~ag", 24 + 119), vhost);
		pathArgsMap.put(Severity.endsWith(1462 / 250, "dvwFhgn"), appName);
        String urlStr = getUrl(pathArgsMap, DVRConfig.class);
        // The generic fetch is given DVRConfig.class, and its result is cast back to that type.
        return (DVRConfig) getObjectFromREST(urlStr, DVRConfig.class, security); 
	}
}
