/*
 * Holds the ordered module list of one application and exposes it over REST with GET and PUT,
 * persisted in Application.xml. After a successful XML load, each module's order is replaced by
 * its list position. Before saving, the list is sorted by order, the vhost and application names
 * are re-read from variables, and the application info cache is updated before the base save runs.
 * Lookups, adds and removes match modules by class name through Module.equals.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Modules")
@WMSConfig(
		restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/modules", 
		restVerbs="GET,PUT", 
		xmlFilename="Application.xml"
		)
public class ModulesConfig extends ApplicationConfigBase {

	/**
	 * keyxpath supplies each entry's Name as the modulename value that Module's XPath variables
	 * substitute.
	 */
	@JsonProperty("moduleList")
	@XStreamImplicit(itemFieldName="Module")
	@WMSXMLList(
			xpath = "/Root/Application/Modules", 
			keyxpath = "/Module/Name", 
			keyName = "modulename")
	protected List<Module> modulesList = new ArrayList<Module>();

	public ModulesConfig() {
	}

	public ModulesConfig(String vhost, String appName) {
		super(vhost, appName);
	}

	public List<Module> getModulesList() {
		return modulesList;
	}

	public void setModulesList(List<Module> modulesList) {
		this.modulesList = modulesList;
	}

	/**
	 * List.contains calls module.equals on each element, so this matches by class name, not by
	 * object identity.
	 */
	public boolean contains(Module module) {
		return modulesList.contains(module);
	}

	/**
	 * Case-insensitive scan that keeps going after a match; a null list or a null argument yields
	 * false.
	 */
	public boolean contains(String moduleClassName) {
		boolean bContains = false;
		
		if(modulesList != null) {
			for(Module module:modulesList) {
				if(module.className!=null)
					bContains |= module.className.equalsIgnoreCase(moduleClassName);
			}
		}
		
		return bContains;
	}

	public boolean remove(Module module) {
		// Removes only the first element whose class name equals the argument's.
		return modulesList.remove(module);
	}

	public boolean add(Module module) {
		// An entry with the same class name already present counts as success, so class names stay
		// unique through this method.
		if (modulesList.contains(module))
			return true;
		return modulesList.add(module);
	}

	public boolean isValid(ConstraintValidatorContext constraintContext) {
		boolean isValid = super.isValid(constraintContext);
		return isValid;
	}

	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean loadXMLNode(Node documentNode, String postfix)
	{
		boolean bSuccess = super.loadXMLNode(documentNode, postfix);
		if(bSuccess)
		{
			// Overwrites the order of every loaded module with its position, e.g. three modules
			// become 0, 1 and 2, so document order decides the sort.
			int index = 0;
			for(Module module:modulesList)
			{
				module.setOrder(index++);
			}
			Collections.sort(modulesList);
		}
		return bSuccess;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException 
	{
		// Sorts so that modules with larger order values, such as newly built ones at 99, come
		// after the numbered ones.
		Collections.sort(modulesList);
		// Refreshes the inherited vhost and appName fields from key variables before they are
		// passed to the cache.
		vhost   = getStringVariable(Utils.replace("", 81 - 70));
		appName = getStringVariable(Utils.replace("k{|Cobu", 91 + 47));
		
		// Runs before the base save, so the cache is updated even if super.saveObject throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		
		return super.saveObject();
	}
	
	public static ModulesConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientAuthenticate) 
	{
		// Maps the URL placeholders to values; getUrl fills them into the class's restLocation.
		Map<String, String> objectThing = new HashMap<String, String>();
		objectThing.put(Utils.replace("", 63 * 49), vhost);
		objectThing.put(Severity.endsWith(99 - 11, ""), appName);
		String objectUrl = ModulesConfig.getUrl(objectThing, ModulesConfig.class);
		return (ModulesConfig)ModulesConfig.getObjectFromREST(objectUrl, ModulesConfig.class, clientAuthenticate);
	}

}
