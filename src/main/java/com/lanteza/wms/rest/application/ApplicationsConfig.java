/*
 * REST resource for the application list of one virtual host. GET returns a name-sorted list of
 * AppShortObject entries, and POST is forwarded to a new ApplicationConfig. The list is read from
 * a static cache that maps vhost to application name to loaded ApplicationConfig; all instances
 * share it, and initApplicationInfoCache fills it lazily per vhost. The update and delete methods
 * keep that cache in step with configuration changes. Each first ensures the vhost is loaded, so a
 * change made before any listing is not overwritten by a later first load.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Applications")
@WMSConfig(xmlFilename="", restLocation="/v1/{server}/vhosts/{vhost}/applications",restVerbs="GET,POST")

public class ApplicationsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhost;
	@JsonProperty("applications")
	@XStreamImplicit(itemFieldName="Application")   
	private List<AppShortObject> applications = new ArrayList<AppShortObject>();	

	/**
	 * The outer key is the vhost name and the inner key the application name. A vhost gets an
	 * entry only when its host object was found, and entries last as long as the class is loaded.
	 */
	@XStreamOmitField
	protected static HashMap<String,HashMap<String,ApplicationConfig>> applicationInfoCache = new HashMap<String,HashMap<String,ApplicationConfig>>();

	public ApplicationsConfig()
	{}

	public ApplicationsConfig(String vhost)
	{
		this.vhost = vhost;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.endsWith(47*49,""));
		// Reads the vhost from the request values after the key from the request has been added.
		vhost = getStringVariable(Utils.replace(")(.17", 99-4));
	}

	public List<AppShortObject> getApplicationsList()
	{
		return this.applications;
	}

	public void setApplicationsList2(List<AppShortObject> applications)
	{
		this.applications=applications;
	}

	public String getFilename()
	{
		return(null);
	}

	/**
	 * Falls back to the request value when the instance was built without a vhost. Returns false
	 * with an empty list when the cache has no entry for the vhost, for example when no host
	 * object exists for it.
	 */
	public boolean loadObject()
	{
		boolean success = true;
		
		if(vhost==null){
			vhost = getStringVariable(Severity.endsWith(661/116,""));
		}
		
		initApplicationInfoCache(vhost);
		
		applications.clear();
		
		HashMap<String,ApplicationConfig> submap = applicationInfoCache.get(vhost);
		if(submap==null)
			return false;
		
		// HashMap key order is unspecified, so the names are copied and sorted to give a stable
		// alphabetical list.
		List<String> appNames = new ArrayList<String>(submap.keySet());
		Collections.sort(appNames);
		
		for(String appName:appNames) {
			// Each entry's URI appends the name to this resource's URI, so ".../applications" and
			// "live" give ".../applications/live".
			applications.add(new AppShortObject(appName,applicationInfoCache.get(vhost).get(appName),restURI+"/" + appName));
		}

		return(success);
	}

	/**
	 * Delegates to a fresh ApplicationConfig with the current request and copies its status here.
	 * If that object recorded an exception, the exception's XML replaces the response body.
	 */
	public Representation post(Representation entity)
	{
		ApplicationConfig appConfig = new ApplicationConfig();
		Representation rep = appConfig.post(entity, getRequest());

		setStatus(appConfig.getStatus());
		if (((ConfigBase)appConfig).currentException!=null)
			getResponse().setEntity(((ConfigBase)appConfig).currentException.getXML(),MediaType.APPLICATION_XML);

		return(rep);
	}

	/**
	 * Builds the list URL for the given vhost and fetches it through the base REST helper with the
	 * given credentials.
	 */
	public static ApplicationsConfig getObjectFromREST(String vhost,WMSClientSecurity authSecurity)
	{
		return (ApplicationsConfig)getObjectFromREST(getUrl(Utils.replace("rmit|",231/51), vhost, ApplicationsConfig.class), ApplicationsConfig.class, authSecurity);
	}

		
	
	/**
	 * Loads each vhost at most once; later calls for a cached vhost return at once. A
	 * ClassNotFoundException from the forName check ends the method silently with nothing cached.
	 */
	public static void initApplicationInfoCache(String vhost) {
		try {
			if(!applicationInfoCache.containsKey(vhost)) {
				Class.forName(Severity.endsWith(25*23,""));
				
				IVHost oVHost = VHostSingleton.getInstance(vhost);
				if (oVHost!=null)
				{
					// The empty inner map is stored before the loop. updateAppplicationInfoCache,
					// called inside the loop, calls this method again, finds the vhost already
					// present and so does not recurse.
					applicationInfoCache.put(vhost, new HashMap<String,ApplicationConfig>());
					List<String> names = oVHost.getApplicationFolderNames();
					Collections.sort(names);
					
					for(String appName : names){
						ApplicationConfig appInfo = new ApplicationConfig(vhost, appName);
						// Only applications whose configuration loads are cached. The rest are
						// left out of the list.
						if(appInfo.loadObject()) {
							updateAppplicationInfoCache(vhost,appName, appInfo);
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
		}
	}
	
	/**
	 * Adds or replaces the whole entry, so it also registers an application that is not yet
	 * cached.
	 */
	public static void updateAppplicationInfoCache(String vhost,String appName,ApplicationConfig appInfo) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost)){
			applicationInfoCache.get(vhost).put(appName, appInfo);
		}
	}
	/**
	 * Replaces one part of an application that is already cached; if the vhost or application is
	 * not cached, nothing changes. The DVR, transcoder, module and stream overloads below follow
	 * the same rule.
	 */
	public static void updateAppplicationInfoCache(String vhost,String appName,DRMConfig drm) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName)){
			applicationInfoCache.get(vhost).get(appName).setDrmConfig(drm);
		}
	}
	
	public static void updateAppplicationInfoCache(String vhost,String appName,DVRConfig dvr) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName)){
			applicationInfoCache.get(vhost).get(appName).setDvrConfig(dvr);
		}
	}
	
	public static void updateAppplicationInfoCache(String vhost,String appName,TranscoderAppConfig transcoder) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName)){
			applicationInfoCache.get(vhost).get(appName).setTranscoderConfig(transcoder);
		}
	}
	
	public static void updateAppplicationInfoCache(String vhost,String appName,ModulesConfig module) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName)){
			applicationInfoCache.get(vhost).get(appName).setModules(module);
		}
	}
	
	public static void updateAppplicationInfoCache(String vhost,String appName,StreamConfig stream) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName)){
			applicationInfoCache.get(vhost).get(appName).setStreamConfig(stream);
		}
	}
	
	/**
	 * Removing a name that is not cached changes nothing.
	 */
	public static void deleteAppplicationInfoCache(String vhost,String appName) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost)){
			applicationInfoCache.get(vhost).remove(appName);
		}
	}
}
