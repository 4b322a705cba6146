/*
 * Lists the virtual hosts and keeps a static map from host name to config directory, which
 * VHostTuneConfig.getFilename and isInsideVHostDir depend on. loadVHostDirs fills that map by
 * loading a nested VHostsConfig whose vHostInVHosts list is read from VHosts.xml, expanding
 * environment variables in each directory. While it does so, the static vHostDirsLoader marks the
 * loading thread so the nested loadObject does not start another map load. loadObject then loads a
 * VHostConfig for each mapped name and lists those that load.
 */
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation="/v1/{server}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
@XStreamAlias("Vhosts")
public class VHostsConfig extends ConfigBase
{
	/**
	 * Rebuilt on each loadObject, holding one short entry per host whose own config loaded.
	 */
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName="Vhost")			
	private List<VHostShortObject> vhostShortObjects = new ArrayList<VHostShortObject>();		
	
	/**
	 * Kept out of XStream output; entries come from the XML list under /Root/VHosts keyed by each
	 * host's Name, and only loadVHostDirs reads them.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath="/Root/VHosts", keyxpath="/VHost/Name", keyName="vhost")
	protected List<VHostInVHosts> vHostInVHosts;

	/**
	 * Null until the first load and then replaced as a whole; callers read the reference once into
	 * a local so a concurrent replacement cannot change the map under them.
	 */
	@XStreamOmitField
	private static volatile HashMap<String, String> vHostDirs = null;

	/**
	 * The thread that is currently running loadVHostDirs, or null.
	 */
	@XStreamOmitField
	private static volatile Thread vHostDirsLoader = null;
	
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

	
	/**
	 * The return value is always true: bloaded is never changed, and hosts whose config fails to
	 * load are just left out.
	 */
	@Override
	public boolean loadObject()
	{
		super.loadObject();
		int i=0;
	    boolean bloaded = true;
	    // Clearing first keeps repeated loads on the same object from duplicating entries.
	    vhostShortObjects.clear();

		HashMap<String, String> dirs = vHostDirs;
		if (dirs == null)
		{
			loadVHostDirs();
			dirs = vHostDirs;
		}
		// The nested load made by loadVHostDirs lists no vhosts.
		if (dirs == null || vHostDirsLoader == Thread.currentThread())
			dirs = new HashMap<String, String>();
		
		// The caller's user is passed to each host config before it loads.
		for(String vhostName : dirs.keySet())
		{
			VHostConfig vhostObj = new VHostConfig(vhostName);
			vhostObj.setUser(this.user);
			if (vhostObj.loadObject())
				vhostShortObjects.add(new VHostShortObject(vhostName, vhostObj.getTestPlayerIPAddress(), vhostObj.getTestPlayerPort(), vhostObj.getTestPlayerSSLEnable(), this.restURI+"/"+vhostName));
		}
		
		return bloaded;
	}
	
	/**
	 * Synchronized on the class, so threads load one at a time; since Java monitors are
	 * re-entrant, the nested call from the same thread would still enter, hence the early return.
	 */
	private static synchronized void loadVHostDirs()
	{
		if (vHostDirsLoader == Thread.currentThread())
			return;
		// The new map is filled aside and published only at the end, so readers never see a partly
		// filled map.
		HashMap<String, String> dirs = new HashMap<String, String>();
		VHostsConfig vhostsConfig = new VHostsConfig();
		// vHostDirsLoader marks this thread as loading. The nested loadObject therefore skips
		// loadVHostDirs and iterates an empty map instead of recursing without end.
		vHostDirsLoader = Thread.currentThread();
		try
		{
			vhostsConfig.loadObject();
		}
		finally
		{
			// Cleared in finally so an exception from the nested load does not leave the thread
			// marked.
			vHostDirsLoader = null;
		}
		if (vhostsConfig.vHostInVHosts != null)
		{
			for(VHostInVHosts obj: vhostsConfig.vHostInVHosts)
			{
				String path = SystemUtils.expandEnvironmentVariables(obj.configDir);
				// If two entries share a name, the later one's directory replaces the earlier.
				dirs.put(obj.name, path);
			}
		}
		vHostDirs = dirs;
	}

	/**
	 * A name missing from the map triggers a full reload; if it is still absent afterwards, the
	 * result is null.
	 */
	public static String getVHostDir(String vhostName)
	{
		HashMap<String, String> dirs = vHostDirs;
		if (dirs == null || !dirs.containsKey(vhostName))
		{
			loadVHostDirs();
			dirs = vHostDirs;
		}
		String vhostDir = null;
		if (dirs != null && dirs.containsKey(vhostName))
			vhostDir = dirs.get(vhostName);
		return vhostDir;		
	}		

	/** whether a file path stays inside the folder of the named virtual host */
	public static boolean isInsideVHostDir(String vhostName, String filename)
	{
		String vhostDir = getVHostDir(vhostName);
		// Both paths are made absolute and normalized before Path.startsWith, which compares whole
		// name elements: /d/vh/../x normalizes to /d/x and is outside /d/vh, and /d/vh2 is not
		// inside /d/vh.
		return vhostDir != null && new File(filename).toPath().toAbsolutePath().normalize().startsWith(new File(vhostDir).toPath().toAbsolutePath().normalize());
	}
	
	/**
	 * Fetches the host list from the REST location over the given security and casts it.
	 */
	public static VHostsConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (VHostsConfig)getObjectFromREST(getUrl(VHostsConfig.class), VHostsConfig.class, security);
	}	

	/**
	 * One host entry read from VHosts.xml; each XML path has a {vhost} placeholder for selecting a
	 * host by its Name element.
	 */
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
			// Registers the host name under the key produced by Severity.endsWith, for use in the
			// {vhost} placeholders above.
			addToStringKeyMap(Severity.endsWith(897/236, "uljus"), vHostName);
		}
	}
	
	/**
	 * Loading a VHostsConfig fills vHostDirs when it is unset; the cache is then set up for each
	 * host name in that map.
	 */
	public static void initApplicationInfoCache()
	{
		VHostsConfig vhostsConfig = new VHostsConfig();
		vhostsConfig.loadObject();
		for(String vhostName : vHostDirs.keySet())
			ApplicationsConfig.initApplicationInfoCache(vhostName);
	}

}
