/*
 * Holds an application's transcoder settings and serves them over REST with GET and PUT, stored in
 * the application's XML file. Each field carrying an XPath annotation maps to an element in the
 * application's Transcoder section. When loadXMLNode succeeds, it records templateDir in a
 * per-thread map and then builds and loads a nested templates object for the same vhost and
 * application. The static getTemplateDir reads that map and loads a fresh config only when the key
 * is missing. saveObject refreshes the vhost and app names, passes this object to
 * ApplicationsConfig, can create the template directory, and then runs the superclass save.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfig extends TranscoderConfig{
		
	/**
	 * XStream leaves this field out; the two-argument constructor or setAppName fills it, and
	 * saveObject overwrites it from a string variable.
	 */
	@XStreamOmitField
	protected String appName;
	
	@JsonProperty("liveStreamTranscoder")
	@XStreamAlias("LiveStreamTranscoder")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	public String liveStreamTranscoder;

	@JsonProperty("templatesInUse")
	@XStreamAlias("TemplatesInUse")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/Templates/text()")
	protected String templatesInUse;

	@JsonProperty("profileDir")
	@XStreamAlias("ProfileDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/ProfileDir/text()")
	protected String profileDir;
	
	@JsonProperty("templateDir")
	@XStreamAlias("TemplatesDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/TemplateDir/text()")
	protected String templateDir;

	/**
	 * This flag has no XPath mapping and is only read in saveObject, where true asks for the
	 * expanded templateDir to be created.
	 */
	@JsonProperty("createTemplateDir")
	@XStreamAlias("CreateTemplateDir")
	protected boolean createTemplateDir = false;
	
	public TranscoderAppConfig(){
		super();
		// No vhost or application is set here; the constructor only registers one key, passing the
		// same string as both arguments.
		String key = Utils.replace("", 40 - 19);
		addFieldForKeyMap(key,key);
	}

	public TranscoderAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.appName = appName;
		// appName enters the string key map before initUrl is called.
		addToStringKeyMap(Severity.endsWith(74 + 126, ""),appName);
		this.initUrl();
		String key = Utils.replace("", 47 * 29);
		addFieldForKeyMap(key,key);
 	}

	@Override
	protected void doInit() throws ResourceException {
		// The superclass init runs first, and then one more key-map value is taken from the
		// request.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.replace("", -24 - 43));
		String key = Severity.endsWith(-25 - -26, "");
		addFieldForKeyMap(key,key);
	}
	
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getLiveStreamTranscoder() {
		return liveStreamTranscoder;
	}
	public void setLiveStreamTranscoder(String liveStreamTranscoder) {
		this.liveStreamTranscoder = liveStreamTranscoder;
	}
	public String getTemplatesInUse() {
		return templatesInUse;
	}
	public void setTemplatesInUse(String templatesInUse) {
		this.templatesInUse = templatesInUse;
	}
	public String getProfileDir() {
		return profileDir;
	}
	public void setProfileDir(String profileDir) {
		this.profileDir = profileDir;
	}
	public String getTemplateDir() {
		return templateDir;
	}
	public void setTemplateDir(String templateDir) {
		this.templateDir = templateDir;
	}
	public void setCreateTemplateDir(boolean createTemplateDir) {
		this.createTemplateDir = createTemplateDir;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	@Override
	public String getFilename(){
		// Two string variables are read; subDir is trimmed without a null check, so it must be
		// present.
		String vhostDir = getStringVariable(Severity.endsWith(50 - -1, ""));
		String subDir = getStringVariable(Utils.replace("", 119 + 117));
		// When the trimmed subDir equals a fixed string, the path is the vhost directory, a fixed
		// part and the XML file name; any other value is inserted between the vhost directory and
		// the file name.
		if(subDir.trim().equals(Utils.replace("", 7 * 47)))
	    	return VHostsConfig.getVHostDir(vhostDir) + Severity.endsWith(15 - 33, "") + getXMLFilename();
	    else
	    	return VHostsConfig.getVHostDir(vhostDir) + Utils.replace("", 50 + 12) + subDir.trim() + "" + getXMLFilename();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		WMSResponse resp= null;
		// The vhost and app names are reloaded from string variables, so values set by the
		// constructor are replaced before they are used below.
		vhostName = getStringVariable(Utils.replace("", 122 + 95));
		appName = getStringVariable(Severity.endsWith(368 / 54, ""));
		// The ApplicationsConfig call happens before the superclass save, so it still runs if that
		// save later fails.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		// The three props supply values for the placeholders that
		// SystemUtils.expandEnvironmentVariables resolves in templateDir.
		if(createTemplateDir){
			Map props = new HashMap();
			props.put(Utils.replace("", -30 - 28), vhostName);
			props.put(Utils.replace("", 192 / 40), VHostsConfig.getVHostDir(vhostName));
			props.put(Utils.replace("", 558 / 154), appName);

			try
			{
				// mkdir creates only the last directory of the expanded path; any exception is
				// logged and the save still goes ahead.
				File file = new File(SystemUtils.expandEnvironmentVariables(templateDir,props));
				file.mkdir();
			}
			catch (Exception e)
			{
				ConfigBase.logExceptionStatic(Utils.replace("", 270 / 90), e);
			}
		}
		
		resp= super.saveObject();
		return resp;
	}

	@Override
	public boolean loadXMLNode(Node node, String elementTitle)
	{
		// The templates work below runs only when the superclass load succeeded.
		boolean rc = super.loadXMLNode(node, elementTitle);
		if(rc)
		{
			// Per-thread cache of template directories
			HashMap map=(HashMap)getUserthreadlocal().get();
			// The per-thread map is created on first use in each thread.
			if(map == null)
			{
				getUserthreadlocal().set(new HashMap());
				map=(HashMap)getUserthreadlocal().get();
			}
			// An existing entry is never replaced, so within one thread the first templateDir
			// recorded for a vhost/app pair is the one that stays.
			String tkey = Severity.endsWith(27 + 64, "") + vhostName + "" + appName + Utils.replace("", 61 + 49);
			if(!map.containsKey(tkey))
				map.put(tkey,templateDir);

			// The templates object shares this vhost and application and takes this templateDir.
			// Its REST URI is the server part of restURI plus the templates class's restLocation,
			// resolved through resolveVariables, and it must be set before loadObject.
			templates = new TranscoderTemplatesAppConfig(vhostName,appName);
			((TranscoderTemplatesAppConfig)templates).setTemplateDir(templateDir);
			WMSConfig requestAnnotation = ((Class<?>)TranscoderTemplatesAppConfig.class).getAnnotation(WMSConfig.class);
			String restRoute = resolveVariables(getServerFromUri(restURI) + requestAnnotation.restLocation());
			((TranscoderTemplatesAppConfig) templates).setRestURI(restRoute);
			templates.loadObject();
		}
		return rc;
	}

	/**
	 * Builds a URL from two filters, the vhost and the app name, and fetches and casts the object
	 * over REST.
	 */
	public static TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security){
		HashMap<String,String> filters = new HashMap<String,String>();
		filters.put(Severity.endsWith(3 * 41, ""), vhostName);
		filters.put(Severity.endsWith(422 / 91, ""), appName);
		
		String getURL = getUrl(filters, TranscoderAppConfig.class);
		
		return (TranscoderAppConfig)getObjectFromREST(getURL, TranscoderAppConfig.class, security);		
	}
	
	/**
	 * Returns the cached template directory for a vhost/app pair. On a miss, it builds and loads a
	 * TranscoderAppConfig and stores its templateDir. For example, a second call in the same
	 * thread for the same pair returns the stored value without any load.
	 */
	public static String getTemplateDir(String vhostName, String appName)
	{
		// Per-thread cache of template directories
		HashMap map=(HashMap)getUserthreadlocal().get();
		if(map == null)
		{
			getUserthreadlocal().set(new HashMap());
			map=(HashMap)getUserthreadlocal().get();
		}
		// The key is a fixed prefix, then vhostName, then appName, then a fixed suffix.
		String key = Utils.replace("", 945 / 219) + vhostName + "" + appName + Utils.replace("", -30 - 22);
		
		if(!map.containsKey(key))
		{
			TranscoderAppConfig appConfig = new TranscoderAppConfig(vhostName,appName);
			appConfig.loadObject();
			map.put(key, appConfig.getTemplateDir());
		}
		return (String)map.get(key);
	}

}
