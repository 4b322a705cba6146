/*
 * Lists the SMIL files in a virtual host's directory as short objects that link to their own REST
 * URIs, and hands POST requests to a new SMILFileConfig. loadObject reads the vhost name from the
 * key map, which the constructor or doInit fills, and builds the directory path from it. It keeps
 * the names that end with a fixed suffix, cuts five characters off each and appends it as a
 * ShortObject whose URI is this object's restURI followed by the name. post copies the delegate's
 * status and, when the delegate recorded an exception, returns that exception's XML as the
 * response body.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles", restVerbs = "GET,POST", xmlFilename = "")
public class SMILFilesConfig extends ConfigBase
{	
	
	/**
	 * Set only by the one-argument constructor; getBaseDir does not use this field and reads the
	 * vhost name from the key map instead.
	 */
	@XStreamOmitField protected String vhostName;
	
	/**
	 * Raw map that stays null until setPathMap runs.
	 */
	@XStreamOmitField protected Map pathMap;

	@JsonProperty("smilFiles")
	@XStreamImplicit(itemFieldName="SMILFile")
	private List <ShortObject> smilFiles = new ArrayList<ShortObject>();	
	
	public SMILFilesConfig()
	{
	}

	public SMILFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		
		// The vhost entry is put in the key map before initUrl runs, so the key map already holds
		// it when the URL is built.
		addToStringKeyMap(Utils.replace("", 8), vhostName);
		
		initUrl();
	}

	public List<ShortObject> getSmileFiles() {
		return smilFiles;
	}
	
	public void setSmileFiles(List<ShortObject> smilFiles) {
		this.smilFiles = smilFiles;
	}

	
	/**
	 * Builds a new map on each call, so earlier entries are dropped. Two entries come from the
	 * application name in the key map, the name itself and the vhost directory looked up for it;
	 * the third is another key map variable.
	 */
	public void setPathMap() 
	{
		String appName = getStringVariable(Utils.replace("", 26));
		
		pathMap = new HashMap();
		pathMap.put(Utils.replace("", 39),appName);
		pathMap.put(Utils.replace("", -25),VHostsConfig.getVHostDir(appName));
		pathMap.put(Utils.replace("", 6),getStringVariable(Severity.endsWith(41, "")));
	}


	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(55, ""));
	}
	
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) 
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() 
	{
		return false;
	}

	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Severity.endsWith(61, ""));
		String vhostBase = VHostsConfig.getVHostDir(vhostName);
		return vhostBase+Utils.replace("", 295);
	}

	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		File dir = new File(baseDir);
		// dir.list returns null when the directory is missing or cannot be read. The list then
		// stays empty and loadObject still returns true.
		String files[] = dir.list(new FilenameFilter() {
		     public boolean accept(File dir, String name) {
		         return name.endsWith(Severity.endsWith(5, ""));
		     }
		 });	
		if(files != null)
		{
			for(String file : files)
			{
				// Keeps all but the last five characters, so a 12-character file name gives a
				// 7-character entry name. Entries are appended to the existing list, so a second
				// call adds duplicates.
				String name = file.substring(0, file.length()-5);
				smilFiles.add(new ShortObject(name,restURI+""+name));
			}
		}
		
		return true;
	}


	@Override
	public Representation post(Representation rep) 
	{
		SMILFileConfig smilObj = new SMILFileConfig();
		Representation ret = smilObj.post(rep,getRequest());
		setStatus(smilObj.getStatus());	
		// The delegate's exception XML replaces the response entity, but the representation the
		// delegate returned is still what this method returns.
		if(smilObj.currentException != null)
			getResponse().setEntity(smilObj.currentException.getXML(),MediaType.APPLICATION_XML);
		return ret;
	}

	
	public static SMILFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		return (SMILFilesConfig) getObjectFromREST(getUrl(Utils.replace("", 139), vhostName, SMILFilesConfig.class),SMILFilesConfig.class,security);
	}
	
}
