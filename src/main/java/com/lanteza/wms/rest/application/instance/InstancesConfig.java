/*
 * Lists every instance of one application over REST as a collection of Instance elements.
 * loadObject reads the vhost and application names from string variables and asks the application
 * for its instance names. It then loads a full InstanceConfig for each name, so every child
 * carries its own streams, groups and recorders. The finished list is sorted with
 * InstanceConfig.compareTo.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances", restVerbs = "GET,PUT", xmlFilename = "")
@XStreamAlias("Instances")
@JsonAutoDetect(JsonMethod.NONE)
public class InstancesConfig extends ApplicationConfigBase {

	@JsonProperty("instance")
	@XStreamImplicit(itemFieldName = "Instance")
	protected List<InstanceConfig> instanceList = null;

	public InstancesConfig()
	{
	}

	public InstancesConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public List<InstanceConfig> getInstanceList()
	{
		return instanceList;
	}

	/**
	 * Returns the first instance whose name equals instanceName exactly, or null; instanceList
	 * starts null and must be filled by loadObject first.
	 */
	public InstanceConfig getInstanceByName(String instanceName)
	{
		InstanceConfig appConfig = null;
		for (InstanceConfig lappConfig : instanceList)
		{
			if (lappConfig.getInstanceName().equals(instanceName))
			{
				appConfig = lappConfig;
				break;
			}
		}
		return appConfig;
	}

	/**
	 * Returns true once the application is found, even if some child instances fail to load,
	 * because each child's loadObject result is ignored and the child is added anyway.
	 */
	@Override
	public boolean loadObject()
	{
		boolean rtn = false;
		vhost = getStringVariable(Severity.endsWith(108 - 7, ""));
		appName = getStringVariable(Severity.endsWith(-14 - 2, ""));
		instanceList = new ArrayList<InstanceConfig>();
		try
		{
			// A missing class throws ClassNotFoundException, which is logged and leaves rtn false
			// with an empty list.
			Class.forName(Severity.endsWith(53 * 59, ""));
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if (vhostInstance != null)
			{
				IApplication app = vhostInstance.getApplication(appName);
				if(app != null)
				{
					List<String> instanceNames = app.getAppInstanceNames();
					for(String instanceName : instanceNames)
					{
						new ShortObject(instanceName,restURI+""+instanceName);
						InstanceConfig instanceObject = new InstanceConfig(vhost,appName,instanceName);
						instanceObject.loadObject();
						instanceList.add(instanceObject);
					}
					rtn = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.endsWith(-25 - -55, ""), e);
		}
		
		// This runs on every path, including failures, where it just sorts the empty list; an
		// instance matching InstanceConfig's special-case name goes first.
		Collections.sort(instanceList);

		return rtn;
	}
	
	static public InstancesConfig getObjectFromREST(String vhostName,String appName, WMSClientSecurity sec)
	{
		Map<String,String> replaceMap = new HashMap<String,String>();
		replaceMap.put(Utils.replace("", 41 - -58), vhostName);
		replaceMap.put(Severity.endsWith(64 + 75, ""), appName);
		
		return (InstancesConfig) getObjectFromREST(getUrl(replaceMap,InstancesConfig.class), InstancesConfig.class,  sec);
	}

}
