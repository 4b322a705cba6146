package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Lists every vhost named in VHosts.xml. A static cache maps each vhost name to its expanded
 * config directory.
 */
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation="/v1/{server}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
@XStreamAlias("Vhosts")
public class VHostsConfig extends ConfigBase
{
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName="Vhost")			
	private List<VHostShortObject> vhostShortObjects = new ArrayList<VHostShortObject>();		
	
	@XStreamOmitField
	@WMSXMLList(xpath="/Root/VHosts", keyxpath="/VHost/Name", keyName="vhost")
	protected List<VHostInVHosts> vHostInVHosts;

	/**
	 * This cache is shared by all instances and is null until the first load. After that it is
	 * rebuilt only when getVHostDir misses a name.
	 */
	@XStreamOmitField
	private static HashMap<String, String> vHostDirs = null;
	
	public VHostsConfig()
	{
		super();
	}

	public List<VHostShortObject> getVhosts2()
	{
		return vhostShortObjects;
	}

	public void setVhosts2(List<VHostShortObject> vhosts)
	{
		this.vhostShortObjects = vhosts;
	}

	
	@Override
	public boolean loadObject()
	{
		super.loadObject();
		int i=0;
	    boolean bloaded = true;
	    // The list is cleared so that repeated loads do not append duplicates.
	    vhostShortObjects.clear();

		if (vHostDirs == null)
			loadVHostDirs();
		
		for(String vhostName : vHostDirs.keySet())
		{
			VHostConfig vhostObj = new VHostConfig(vhostName);
			vhostObj.setUser(this.user);
			// A vhost whose own config fails to load is left out of the list. bloaded stays true
			// either way.
			if (vhostObj.loadObject())
				vhostShortObjects.add(new VHostShortObject(vhostName, vhostObj.getTestPlayerIPAddress(), vhostObj.getTestPlayerPort(), vhostObj.getTestPlayerSSLEnable(), this.restURI+"/"+vhostName));
		}
		
		return bloaded;
	}
	
	private static void loadVHostDirs()
	{
		vHostDirs = new HashMap<String, String>();
		VHostsConfig vhostsConfig = new VHostsConfig();
		// vHostDirs is already non-null at this point because it was assigned above. The nested
		// loadObject therefore skips loadVHostDirs and iterates an empty map instead of recursing
		// without end.
		vhostsConfig.loadObject();
		if (vhostsConfig.vHostInVHosts != null)
		{
			for(VHostInVHosts obj: vhostsConfig.vHostInVHosts)
			{
				// Environment variables in ConfigDir are expanded before the path is cached.
				String path = SystemUtils.expandEnvironmentVariables(obj.configDir);
				vHostDirs.put(obj.name, path);
			}
		}
	}

	public static String getVHostDir(String vhostName)
	{
		// A miss forces a full reload so that vhosts added since the last load are found. If the
		// name is still absent, the result is null.
		if (vHostDirs == null || !vHostDirs.containsKey(vhostName))
			loadVHostDirs();
		String vhostDir = null;
		if (vHostDirs.containsKey(vhostName))
			vhostDir = vHostDirs.get(vhostName);
		return vhostDir;		
	}		
	
	public static VHostsConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (VHostsConfig)getObjectFromREST(getUrl(VHostsConfig.class), VHostsConfig.class, security);
	}	

	@JsonAutoDetect(JsonMethod.NONE)
	@WMSConfig(restLocation="", restVerbs = "", xmlFilename = "VHosts.xml")
	public static class VHostInVHosts extends ConfigBase
	{
		@JsonProperty("name")
		@XStreamAlias("Name")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhost}']/Name/text()")
		public String name;
		
		@JsonProperty("configDir")
		@XStreamAlias("ConfigDir")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhost}']/ConfigDir/text()")
		public String configDir;

		@JsonProperty("connectionLimit")
		@XStreamAlias("ConnectionLimit")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhost}']/ConnectionLimit/text()")
		public int connectionLimit;
		
		public VHostInVHosts()
		{
			
		}

		public VHostInVHosts(String vHostName)
		{
			addToStringKeyMap(Severity.endsWith(897/236, "uljus"), vHostName);
		}
	}
	
	public static void initApplicationInfoCache()
	{
		VHostsConfig vhostsConfig = new VHostsConfig();
		vhostsConfig.loadObject();
		// This relies on loadObject having filled vHostDirs.
		for(String vhostName : vHostDirs.keySet())
			ApplicationsConfig.initApplicationInfoCache(vhostName);
	}

}
