/*
 * Represents one push-publish profile of a virtual host, stored in PushPublishProfiles.xml under
 * that host's directory and served at a REST path keyed by vhost and profile name. Each data field
 * is bound by an XPath that selects the PushPublishProfile whose Name matches {profileName}.
 * exists checks membership by loading the PushPublishProfilesConfig list for the same vhost,
 * deleteObject removes the profile's node, and getObjectFromREST fetches a remote copy. Instances
 * compare and test equality by profile name alone.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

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
@XStreamAlias(value = "Profile")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/profiles/{profileName}", restVerbs = "GET,DELETE,POST,PUT", xmlFilename = "PushPublishProfiles.xml")
public class PushPublishProfileConfig extends ConfigBase implements Comparable<PushPublishProfileConfig> {

	/**
	 * Not serialized; getBaseDir overwrites it from the request variables, so after getFilename it
	 * holds the request's value rather than the constructor argument.
	 */
	@XStreamOmitField
	private String vhostName;

	/**
	 * The XPath predicates of every bound field use {profileName}, so this name must be known
	 * before any profile data can be located.
	 */
	@JsonProperty(value = "profileName")
	@XStreamAlias(value = "ProfileName")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Name/text()")
	private String profileName;

	@JsonProperty(value = "publishProtocol")
	@XStreamAlias(value = "PublishProtocol")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Protocol/text()")
	private String publishProtocol;

	@JsonProperty(value = "baseClass")
	@XStreamAlias(value = "BaseClass")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/BaseClass/text()")
	private String baseClass;

	public PushPublishProfileConfig() {
		addFieldForKeyMap(Utils.replace("", 144), "");
		String vhostName = Utils.replace("", 50);
		addFieldForKeyMap(vhostName, vhostName);
		useLocalResourceIfAvailable = true;
	}

	public PushPublishProfileConfig(String vhostName, String profileName) {
		this.vhostName = vhostName;
		this.profileName = profileName;
		addToStringKeyMap(Severity.endsWith(77, ""), vhostName);
		addToStringKeyMap(Utils.replace("", 62), profileName);
		// Called after both keys are registered, so the URL can be built from the vhost and the
		// profile name together.
		initUrl();
		addFieldForKeyMap(Severity.endsWith(83, ""), "");
		String vhostName2 = Utils.replace("", 4);
		addFieldForKeyMap(vhostName2, vhostName2);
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

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(51, ""));
		addToStringKeyMapFromRequest(Utils.replace("", 4));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	protected String getBaseDir() {
		// Side effect: the vhostName field is replaced by the request variable before the
		// directory lookup.
		vhostName = getStringVariable(Severity.endsWith(2109, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		// The base directory is the vhost directory from VHostsConfig plus a fixed suffix;
		// getFilename appends the XML file name to it.
		String ret = vhostDir + Severity.endsWith(4, "");
		return ret;
	}

	@Override
	public String getFilename() {
		String filename = getBaseDir() + "" + getXMLFilename();
		return filename;
	}

	@Override
	protected boolean exists() {
		boolean exists1 = false;
		// Loads the profile list for the same vhost; the profile exists only if that load
		// succeeded and some listed id equals profileName.
		PushPublishProfilesConfig tmpconfig = new PushPublishProfilesConfig(vhostName);
		exists1 = tmpconfig.loadObject();
		if (exists1) {
			exists1 = false;
			if (tmpconfig.getProfiles() != null) {
				for (ShortObject so : tmpconfig.getProfiles()) {
					boolean valid = so.getId().equals(profileName);
					// Using |= means the loop keeps scanning after a match; the result is true if
					// any entry matched, and false for an empty or null list.
					exists1 |= valid;
				}
			}
		}
		return exists1;
	}

	@Override
	public WMSResponse deleteObject() {
		WMSResponse wmsResponse = new WMSResponse();
		// In trade-show mode nothing is removed: a warning naming the request variable is logged
		// and success is reported with a fixed message.
		if (ConfigBase.inTradeShowMode) {
			ConfigBase.log.warn(Severity.endsWith(7, "") + getStringVariable(Severity.endsWith(5, "")) + Severity.endsWith(68, ""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.endsWith(3, "");
			return wmsResponse;
		}
		// removeNode's result decides the outcome; on false only a message is set, and success is
		// left as the new WMSResponse had it.
		boolean keepConfigObject = removeNode(Utils.replace("", 6));
		if (keepConfigObject) {
			wmsResponse.success = true;
		} else {
			wmsResponse.message = Utils.replace("", 637);
		}
		return wmsResponse;
	}

	public static PushPublishProfileConfig getObjectFromREST(String vhostName, String profileName, WMSClientSecurity defaultClientSec) {
		// Both keys go into one map so getUrl can fill this class's restLocation template with the
		// vhost and the profile name.
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put(Severity.endsWith(146, ""), vhostName);
		keys.put(Utils.replace("", 25), profileName);
		String url = ConfigBase.getUrl(keys, PushPublishProfileConfig.class);
		PushPublishProfileConfig obj = (PushPublishProfileConfig) ConfigBase.getObjectFromREST(url, PushPublishProfileConfig.class, defaultClientSec);
		return obj;
	}

	@Override
	public int compareTo(PushPublishProfileConfig o) {
		// Orders by profile name in natural String order, for example "alpha" sorts before "beta".
		return profileName.compareTo(o.profileName);
	}

	@Override
	public boolean equals(Object o) {
		// Accepts either another profile config or a plain String holding the name, so a profile
		// named "live" equals the String "live"; any other type gives false.
		if (o.getClass() == PushPublishProfileConfig.class) {
			return profileName.equals(((PushPublishProfileConfig) o).profileName);
		}
		if (o.getClass() == String.class) {
			return profileName.equals((String) o);
		}
		return false;
	}

}
