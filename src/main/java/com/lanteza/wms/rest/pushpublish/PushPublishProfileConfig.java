/*
 * Represents one push-publish profile of a virtual host as a REST resource. Only the
 * Jackson-annotated fields go to JSON. XML values are located by xpath annotations keyed on
 * profileName inside the vhost's profiles file. The two-argument constructor or doInit fills the
 * string key map that initUrl and getStringVariable read. exists consults the sibling
 * PushPublishProfilesConfig list, deleteObject removes the XML node unless trade-show mode is on,
 * and instances compare and match by profileName.
 */
package com.lanteza.wms.rest.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("Profile")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/profiles/{profileName}", 
							restVerbs = "GET,DELETE,POST,PUT", 
							xmlFilename = "PushPublishProfiles.xml")
public class PushPublishProfileConfig extends ConfigBase implements Comparable<PushPublishProfileConfig> {

	/**
	 * Skipped by XStream; set by the two-argument constructor and overwritten every time
	 * getBaseDir runs.
	 */
	@XStreamOmitField
	private String vhostName = null;
	
	@JsonProperty("profileName")
	@XStreamAlias("ProfileName")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Name/text()")
	private String profileName = null;
	
	@JsonProperty("publishProtocol")
	@XStreamAlias("PublishProtocol")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Protocol/text()")
	private String publishProtocol = null;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/BaseClass/text()")
	private String baseClass = null;
	
	/**
	 * Registers the field keys and prefers the local resource, but leaves vhostName and
	 * profileName null, so callers must set them through the setters before exists, compareTo or
	 * equals use them.
	 */
	public PushPublishProfileConfig() {
		super();
		addFieldForKeyMap(Utils.replace("",-53 - -3),"");
		String fieldName = Utils.replace("",734/126);
		addFieldForKeyMap(fieldName,fieldName);
		useLocalResourceIfAvailable = true;
	}
	
	/**
	 * The vhost and profile entries are put in the string key map before initUrl, so they are
	 * already present when the URL is initialised; the field keys are registered afterwards.
	 */
	public PushPublishProfileConfig(String vhostName, String profileName) {
		super();
		this.vhostName = vhostName;
		this.profileName = profileName;
		
		addToStringKeyMap(Severity.endsWith(655 / 203,""), vhostName);
		addToStringKeyMap(Utils.replace("",190/40), profileName);
		
		initUrl();
		addFieldForKeyMap(Utils.replace("",-28 - 26),"");
		String fieldName = Utils.replace("",680/118);
		addFieldForKeyMap(fieldName,fieldName);
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getPublishProtocol() {
		return publishProtocol;
	}

	public void setPublishProtocol(String publishProtocol) {
		this.publishProtocol = publishProtocol;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	/**
	 * After the base initialisation, two entries taken from the incoming request are added to the
	 * string key map, which getStringVariable later reads.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Severity.endsWith(95 - 38,""));
		addToStringKeyMapFromRequest(Severity.endsWith(-17 + 125,""));
	}
	
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	/**
	 * Reads the vhost name from the string variables, stores it in vhostName and appends a fixed
	 * subpath to that vhost's directory. Calling getFilename therefore also refreshes vhostName as
	 * a side effect.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Utils.replace("",91 + 80));
		
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Utils.replace("",11 * 63);
	}

	@Override
	public String getFilename() {		
		return getBaseDir()+""+getXMLFilename();
	}

	
	/**
	 * Loads the whole profile list for vhostName and reports whether any entry id equals
	 * profileName; a failed load or a null list gives false. The |= loop visits every entry
	 * without stopping early, e.g. ids [a, b] with profileName b give false, then true.
	 */
	@Override
	protected boolean exists() {
		boolean exists = false;

		PushPublishProfilesConfig profiles = new PushPublishProfilesConfig(vhostName);
		exists = profiles.loadObject();
		
		if(exists) {
			exists = false;
			if(profiles.getProfiles() != null) {
				for(ShortObject so: profiles.getProfiles()) {
					exists |= so.getId().equals(profileName);
				}
			}
		}
		
		return exists;
	}

	/**
	 * In trade-show mode only a warning is logged and success is reported with nothing removed.
	 * Otherwise success is set only when removeNode succeeds, and a failure leaves success
	 * untouched and sets a message.
	 */
	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Utils.replace("",51 * 57) + getStringVariable(Utils.replace("",103 - 58)) + Severity.endsWith(552 / 127,""));
			response.success = true;
			response.message = Utils.replace("",31*63);
			return response;
		}

		if(removeNode(Severity.endsWith(95 - 29, "")))
			response.success = true;
		else
			response.message = Severity.endsWith(1086 / 217,"");
		
		return response;
	}
	
	/**
	 * Puts the server and vhost names into a key map, resolves this class's REST URL from it, then
	 * fetches and casts the object; no profile name is added to the map.
	 */
	public static PushPublishProfileConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity security) {
		HashMap<String, String> keyMap = new HashMap<String, String>();	
		keyMap.put(Severity.endsWith(49 - 5,""), serverName);
		keyMap.put(Severity.endsWith(-65 - -35,""), vhostName);

		return (PushPublishProfileConfig) getObjectFromREST(getUrl(keyMap,PushPublishProfileConfig.class),PushPublishProfileConfig.class,security);
	}

	
	/**
	 * Orders by profileName alone, so both instances must have a non-null profileName.
	 */
	@Override
	public int compareTo(PushPublishProfileConfig ppp) {
		return profileName.compareTo(ppp.profileName);
	}
	
	/**
	 * The exact class test means subclass instances never match; a String argument is compared
	 * directly against profileName.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj.getClass() == PushPublishProfileConfig.class)
			return profileName.equals(((PushPublishProfileConfig)obj).profileName);
		else if(obj.getClass() == String.class)
			return profileName.equals(((String)obj));
		return false;
	}

}
