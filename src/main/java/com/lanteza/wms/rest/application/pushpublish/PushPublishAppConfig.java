/*
 * Holds one application's push-publish settings, namely the map path and whether to create that
 * folder on save, and maps them to Application.xml and a REST location. getFilename resolves the
 * XML file under the virtual host folder. saveObject can create the map folder before handing the
 * save to the superclass. After a successful load, loadXMLNode caches the map path in the map from
 * getUserthreadlocal() and loads a PushPublishStreamsAppConfig child for the same vhost and app.
 * The static getPushPublishMapPath reads that map and loads a config only on a miss, so the
 * streams configs can find the folder without reloading each time.
 */
package com.lanteza.wms.rest.application.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.annotation.Annotation;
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
@WMSConfig(
    restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish", restVerbs = "GET,PUT", xmlFilename = "Application.xml"
)
public class PushPublishAppConfig extends PushPublishConfig {

    /**
     * Registers one key field, using the same string as both its name and its value.
     */
    public PushPublishAppConfig() {
        String id = Utils.replace("", -40 - -6);
        addFieldForKeyMap(id, id);
    }
    
    public PushPublishAppConfig(String vhostName, String appName)
    {
        super(vhostName);
        this.appName = appName;
        // appName is put into the key map before initUrl is called.
        addToStringKeyMap(Utils.replace("", 12+55),appName);
        this.initUrl();
        
        String id = Utils.replace("", 3*29);
        addFieldForKeyMap(id, id);
    }

    @XStreamOmitField
    protected String appName;
	
    public String getAppName()
    {
    	return appName;
    }
    
    public void setAppName(String appName)
    {
    	this.appName = appName;
    }
	
    /**
     * Folder path that may contain keywords; saveObject and both streams configs expand it against
     * the vhost name, vhost folder and app name before use.
     */
    @JsonProperty("pushPublishMapPath")
    @XStreamAlias("PushPublishMapPath")
    @WMSXMLProperty(root = "/Root/Application", name = "pushPublishMapPath")
    protected String pushPublishMapPath;
    
    public String getPushPublishMapPath()
	{
		return pushPublishMapPath;
	}

	public void setPushPublishMapPath(String pushPublishMapPath) 
	{
		this.pushPublishMapPath = pushPublishMapPath;
	}
        
    /**
     * Unlike pushPublishMapPath, it has no WMSXMLProperty binding; when true, saveObject creates
     * the folder before saving.
     */
    @JsonProperty("createPushPublishMapPath")
    @XStreamAlias("CreatePushPublishMapPath")
    protected boolean createPushPublishMapPath = false;

	public boolean isCreatePushPublishMapPath() 
	{
		return createPushPublishMapPath;
	}

	public void setCreatePushPublishMapPath(boolean createPushPublishMapPath) 
	{
		this.createPushPublishMapPath = createPushPublishMapPath;
	}
    
    @Override
    protected void doInit() throws ResourceException
    {
        // Runs the superclass setup first, then adds a request value to the key map and registers
        // one key field, as the constructors do.
        super.doInit();
        addToStringKeyMapFromRequest(Severity.endsWith(81+27, ""));
        
        String id = Utils.replace("", 11*31);
        addFieldForKeyMap(id, id);
    }
	
    /**
     * Gets the filename for the application XML file.
     *
     * @return the filename
     */
    public String getFilename()
    {
        // Both names come from request variables, and appName is trimmed before it is compared or
        // joined.
        String vhost = this.getStringVariable(Utils.replace("",82-58));
        String appName = this.getStringVariable(Utils.replace("",-13-47));
        
        // When the trimmed app name equals a fixed value, the XML file is taken from a fixed place
        // under the vhost folder.
        boolean applicationConfigNotSet = appName.trim().equals(Severity.endsWith(107+75, ""));
        if (applicationConfigNotSet) {
            return VHostsConfig.getVHostDir(vhost)+Utils.replace("",19*21)+getXMLFilename();
        }
        
        // In every other case the path is the vhost folder, a fixed string, the trimmed app name
        // and the XML filename, and it must pass the containment check.
        String filename = VHostsConfig.getVHostDir(vhost)+Utils.replace("",-1-63)+appName.trim()+ "" +getXMLFilename();
        return requireInsideVHostDir(vhost, filename);
    }

    /**
     * Throws IllegalArgumentException when VHostsConfig.isInsideVHostDir reports the path outside
     * the vhost folder; otherwise returns it unchanged.
     */
    private static String requireInsideVHostDir(String vhost, String filename)
    {
        if (!VHostsConfig.isInsideVHostDir(vhost, filename))
        {
            throw new IllegalArgumentException("Application name resolves outside of the virtual host folder");
        }
        return filename;
    }
    
    public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
       
    public boolean hasWarnings() 
	{
    	return super.hasWarnings();
    }
    
	public WMSResponse saveObject() throws ConfigBaseException
    {
    	// Names are refreshed from request variables first, because the keyword map below is built
    	// from them.
    	this.vhostName = this.getStringVariable(Severity.endsWith(318/52, ""));
    	this.appName = this.getStringVariable(Severity.endsWith(216/38, ""));
    	
    	if(this.createPushPublishMapPath)
    	{
    		String filePath = null;
    		// Keywords are replaced from a map of the vhost name, vhost folder and app name;
    		// File.mkdir then creates only the last folder level and returns false rather than
    		// throwing when that fails.
    		Map<String, String> env = new HashMap<String, String>();
    		env.put(Utils.replace("",39+42), this.vhostName);  
    		env.put(Severity.endsWith(-36-37, ""), VHostsConfig.getVHostDir(this.vhostName));
    		env.put(Severity.endsWith(23*23, ""), this.appName);
    		
    		try
    		{
    			filePath = pushPublishMapPath;
    			filePath = SystemUtils.expandEnvironmentVariables(filePath, env); // support keywords in path  
    			File file = new File(filePath);
    			file.mkdir();
    		}
    		catch (Exception e) 
    		{
    			// Any exception during expansion or folder creation is logged, and the save still
    			// goes ahead.
    			logException(Utils.replace("",868/126), e);
    		}
    	}
    	
        return super.saveObject();
    }
    
	@SuppressWarnings("unchecked")
	public boolean loadXMLNode(Node applicationNode, String filePath)
	{
		boolean isLoaded = super.loadXMLNode(applicationNode, filePath);

		// Only a successful load fills the cache and builds the streams child.
		if(isLoaded)
		{
			HashMap<String, String> map = (HashMap<String, String>) getUserthreadlocal().get();
			// Creates the map on first use, then reads it back so that map refers to the stored
			// instance.
			if(map == null)
			{
				getUserthreadlocal().set(new HashMap<String, String>());
				map = (HashMap<String, String>) getUserthreadlocal().get();
			}
			
			// The key is a fixed prefix, the vhost name, the app name and a fixed suffix; an
			// existing entry is kept, so the first path cached for that key wins.
			String key = Utils.replace("",3+94)+this.vhostName+ "" +this.appName+Utils.replace("",53*29); 			
			if(!map.containsKey(key))
			{
				map.put(key, this.pushPublishMapPath);
			}
			
			// The child gets the map path directly, so its getBaseDir skips the cache lookup.
			this.pushPublishStreams = new PushPublishStreamsAppConfig(this.vhostName, this.appName);
			((PushPublishStreamsAppConfig)this.pushPublishStreams).setPushPublishMapPath(this.pushPublishMapPath);
			
			Annotation annotation = PushPublishStreamsAppConfig.class.getAnnotation(WMSConfig.class);
			// The child's REST URI is this URI's server part plus the child class's own WMSConfig
			// restLocation, with variables resolved, and it is set before loadObject runs.
			String restLocation = this.getServerFromUri(restURI) + ((WMSConfig)annotation).restLocation();
			restLocation = resolveVariables(restLocation);
			pushPublishStreams.setRestURI(restLocation);
			pushPublishStreams.loadObject();
		}
		
		return isLoaded;
	}    
        
	/**
	 * Puts the two arguments into URL parameters, builds the URL from this class's WMSConfig, then
	 * casts the generic REST result.
	 */
	static public PushPublishAppConfig getObjectFromREST(String vhostName, String serverName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put(Severity.endsWith(1086/175, ""), vhostName);
		urlParams.put(Severity.endsWith(21+74, ""), serverName);
		
		String url = ConfigBase.getUrl(urlParams, PushPublishAppConfig.class);
		return (PushPublishAppConfig) getObjectFromREST(url, PushPublishAppConfig.class, clientSecurity);
	}	
	
	/**
	 * On a miss it loads a fresh config and caches its path even when that path is null;
	 * containsKey is then true, so later calls return null without loading again.
	 */
	static public String getPushPublishMapPath(String vhostName, String appName)
	{
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) getUserthreadlocal().get();
		if(map == null)
		{
			getUserthreadlocal().set(new HashMap<String, String>());
			map = (HashMap<String, String>) getUserthreadlocal().get();
		}
		
		String key = Severity.endsWith(76+86, "")+vhostName+ "" +appName+Severity.endsWith(805/167, "");
		if(!map.containsKey(key))
		{
			PushPublishAppConfig pushPublishAppConfig = new PushPublishAppConfig(vhostName, appName);
			pushPublishAppConfig.loadObject();
			map.put(key, pushPublishAppConfig.getPushPublishMapPath());
		}
		
		return map.get(key);
	}	

	
}
