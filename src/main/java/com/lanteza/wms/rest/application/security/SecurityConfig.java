/*
 * Holds an application's security settings as a configuration bean, with the REST path and
 * Application.xml file named in its WMSConfig annotation, for GET and PUT. Each field carries
 * three mappings side by side: a Jackson JSON name, an XStream element alias, and either a
 * WMSXMLProperty under /Root/Application with a default or a WMSXMLVariable XPath. Plain getters
 * and setters expose the fields. getObjectFromREST fetches a filled instance through the base
 * class. useCoreSecurityModule reduces the publish and play settings to one flag that is true when
 * any of them is active.
 */
package com.lanteza.wms.rest.application.security;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Security")

@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/security", restVerbs="GET,PUT", xmlFilename = "Application.xml")
public class SecurityConfig extends ApplicationConfigBase
{
	/**
	 * Unlike most fields here, this one is bound by XPath to the text of an element rather than to
	 * a named Application property. useCoreSecurityModule does not look at it.
	 */
	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;
	
	// security.publish.*
	@JsonProperty("publishRequirePassword")
	@XStreamAlias("PublishRequirePassword")
	@WMSXMLProperty(root="/Root/Application", name="securityPublishRequirePassword", defaultValue="false")
	protected boolean publishRequirePassword;

	/**
	 * The password file and the RTMP secure URL below are stored and exposed, but
	 * useCoreSecurityModule does not consider them, so setting only these leaves its result false.
	 */
	@JsonProperty("publishPasswordFile")
	@XStreamAlias("PublishPasswordFile")
	@WMSXMLProperty(root="/Root/Application", name="securityPublishPasswordFile", defaultValue="")
	protected String publishPasswordFile;

	@JsonProperty("publishRTMPSecureURL")
	@XStreamAlias("PublishRTMPSecureURL")
	@WMSXMLProperty(root="/Root/Application", name="securityPublishRTMPSecureURL", defaultValue="")
	protected String publishRTMPSecureURL;

	@JsonProperty("publishIPBlackList")
	@XStreamAlias("PublishIPBlackList")
	@WMSXMLProperty(root="/Root/Application", name="securityPublishIPBlackList", defaultValue="")
	protected String publishIPBlackList;

	@JsonProperty("publishIPWhiteList")
	@XStreamAlias("PublishIPWhiteList")
	@WMSXMLProperty(root="/Root/Application", name="securityPublishIPWhiteList", defaultValue="")
	protected String publishIPWhiteList;

	@JsonProperty("publishBlockDuplicateStreamNames")
	@XStreamAlias("PublishBlockDuplicateStreamNames")
	@WMSXMLProperty(root="/Root/Application", name="securityPublishBlockDuplicateStreamNames", defaultValue="false")
	protected boolean publishBlockDuplicateStreamNames;

	@JsonProperty("publishValidEncoders")
	@XStreamAlias("PublishValidEncoders")
	@WMSXMLProperty(root="/Root/Application", name="securityPublishValidEncoders", defaultValue="")
	protected String publishValidEncoders;

	/**
	 * Both authentication method fields are read by XPath from the RTP Authentication element.
	 * Neither one counts toward useCoreSecurityModule.
	 */
	@JsonProperty("publishAuthenticationMethod")
	@XStreamAlias("PublishAuthenticationMethod")
	@WMSXMLVariable(xpath="/Root/Application/RTP/Authentication/PublishMethod/text()")
	protected String publishAuthenticationMethod;

	// security.play.*
	@JsonProperty("playMaximumConnections")
	@XStreamAlias("PlayMaximumConnections")
	@WMSXMLProperty(root="/Root/Application", name="securityPlayMaximumConnections", defaultValue="0")
	protected int playMaximumConnections;

	@JsonProperty("playRequireSecureConnection")
	@XStreamAlias("PlayRequireSecureConnection")
	@WMSXMLProperty(root="/Root/Application", name="securityPlayRequireSecureConnection", defaultValue="false")
	protected boolean playRequireSecureConnection;

	/**
	 * A non-empty value here is enough on its own to make useCoreSecurityModule return true.
	 */
	@JsonProperty("secureTokenSharedSecret")
	@XStreamAlias("SecureTokenSharedSecret")
	@WMSXMLProperty(root="/Root/Application", name="securitySecureTokenSharedSecret", defaultValue="")
	protected String secureTokenSharedSecret;

	/**
	 * The property name lacks the security prefix that the neighbouring properties use, so the
	 * stored key must keep exactly this spelling. This value is not checked by
	 * useCoreSecurityModule.
	 */
	@JsonProperty("secureTokenOriginSharedSecret")
	@XStreamAlias("SecureTokenOriginSharedSecret")
	@WMSXMLProperty(root="/Root/Application", name="secureTokenOriginSharedSecret", defaultValue="")
	protected String secureTokenOriginSharedSecret;

	@JsonProperty("playIPBlackList")
	@XStreamAlias("PlayIPBlackList")
	@WMSXMLProperty(root="/Root/Application", name="securityPlayIPBlackList", defaultValue="")
	protected String playIPBlackList;

	@JsonProperty("playIPWhiteList")
	@XStreamAlias("PlayIPWhiteList")
	@WMSXMLProperty(root="/Root/Application", name="securityPlayIPWhiteList", defaultValue="")
	protected String playIPWhiteList;

	@JsonProperty("playAuthenticationMethod")
	@XStreamAlias("PlayAuthenticationMethod")
	@WMSXMLVariable(xpath="/Root/Application/RTP/Authentication/PlayMethod/text()")
	protected String playAuthenticationMethod;


	public SecurityConfig()
	{
		super();
	}

	/**
	 * Passes the vhost name and the name on to ApplicationConfigBase. All security fields keep
	 * their Java defaults until they are loaded or set.
	 */
	public SecurityConfig(String vhostName, String name)
	{
		super(vhostName, name);
	}

	/**
	 * Every accessor below reads or assigns its field directly, with no validation. The string
	 * setters accept null and empty values, which useCoreSecurityModule treats the same way.
	 */
	public boolean isPublishRequirePassword()
	{
		return publishRequirePassword;
	}

	public void setPublishRequirePassword(boolean publishRequirePassword)
	{
		this.publishRequirePassword = publishRequirePassword;
	}

	public String getPublishPasswordFile()
	{
		return publishPasswordFile;
	}

	public void setPublishPasswordFile(String publishPasswordFile)
	{
		this.publishPasswordFile = publishPasswordFile;
	}

	public String getPublishRTMPSecureURL()
	{
		return publishRTMPSecureURL;
	}

	public void setPublishRTMPSecureURL(String publishRTMPSecureURL)
	{
		this.publishRTMPSecureURL = publishRTMPSecureURL;
	}

	public String getPublishIPWhiteList()
	{
		return publishIPWhiteList;
	}

	public void setPublishIPWhiteList(String publishIPWhiteList)
	{
		this.publishIPWhiteList = publishIPWhiteList;
	}

	public String getPublishIPBlackList()
	{
		return publishIPBlackList;
	}

	public void setPublishIPBlackList(String publishIPBlackList)
	{
		this.publishIPBlackList = publishIPBlackList;
	}

	public boolean isPublishBlockDuplicateStreamNames()
	{
		return publishBlockDuplicateStreamNames;
	}

	public void setPublishBlockDuplicateStreamNames(boolean publishBlockDuplicateStreamNames)
	{
		this.publishBlockDuplicateStreamNames = publishBlockDuplicateStreamNames;
	}

	public String getPublishValidEncoders()
	{
		return publishValidEncoders;
	}

	public void setPublishValidEncoders(String publishValidEncoders)
	{
		this.publishValidEncoders = publishValidEncoders;
	}

	public String getPublishAuthenticationMethod()
	{
		return publishAuthenticationMethod;
	}

	public void setPublishAuthenticationMethod(String publishAuthenticationMethod)
	{
		this.publishAuthenticationMethod = publishAuthenticationMethod;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public int getPlayMaximumConnections()
	{
		return playMaximumConnections;
	}

	public void setPlayMaximumConnections(int playMaximumConnections)
	{
		this.playMaximumConnections = playMaximumConnections;
	}

	public boolean isPlayRequireSecureConnection()
	{
		return playRequireSecureConnection;
	}

	public void setPlayRequireSecureConnection(boolean playRequireSecureConnection)
	{
		this.playRequireSecureConnection = playRequireSecureConnection;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getSecureTokenOriginSharedSecret()
	{
		return secureTokenOriginSharedSecret;
	}

	public void setSecureTokenOriginSharedSecret(String secureTokenOriginSharedSecret)
	{
		this.secureTokenOriginSharedSecret = secureTokenOriginSharedSecret;
	}

	public String getPlayIPBlackList()
	{
		return playIPBlackList;
	}

	public void setPlayIPBlackList(String playIPBlackList)
	{
		this.playIPBlackList = playIPBlackList;
	}

	public String getPlayIPWhiteList()
	{
		return playIPWhiteList;
	}

	public void setPlayIPWhiteList(String playIPWhiteList)
	{
		this.playIPWhiteList = playIPWhiteList;
	}

	public String getPlayAuthenticationMethod()
	{
		return playAuthenticationMethod;
	}

	public void setPlayAuthenticationMethod(String playAuthenticationMethod)
	{
		this.playAuthenticationMethod = playAuthenticationMethod;
	}

	/**
	 * isValid and hasWarnings only delegate to the base class and add no checks of their own for
	 * these fields.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Puts the vhost and application names into a map under two keys computed by Utils.replace.
	 * getUrl fills this class's REST template from that map, and the base getObjectFromREST
	 * fetches the object. The result is cast, so a response of another type throws
	 * ClassCastException.
	 */
	public static SecurityConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, Object> stringKeyMap = new HashMap<String, Object>();
		stringKeyMap.put(Utils.replace("5,*53",195), vhostName);
		stringKeyMap.put(Utils.replace("l~\177^p\177v",525), appName);
		String restURL = getUrl(stringKeyMap, SecurityConfig.class);
		return (SecurityConfig)getObjectFromREST(restURL, SecurityConfig.class, wmsClientSecurity);
	}
	
	/**
	 * Returns true when at least one of ten settings is active: the three publish flags or lists,
	 * the valid encoders, the two play lists, the secure connection flag, the shared secret, or a
	 * positive connection limit. A string counts only when it is non-null with length above zero,
	 * so a single space counts as set. For example, with every string null and every flag false,
	 * playMaximumConnections 0 gives false and 5 gives true, while 0 or any negative number never
	 * triggers it.
	 */
	public boolean useCoreSecurityModule()
	{
		boolean useCoreSecurityModule = false;
		
		// The else-if chain stops at the first match, so the order of the checks does not change
		// the result, only how many are evaluated.
		if (this.publishRequirePassword)
			useCoreSecurityModule = true;
		else if (this.publishIPWhiteList != null && this.publishIPWhiteList.length() > 0)
			useCoreSecurityModule = true;
		else if (this.publishIPBlackList != null && this.publishIPBlackList.length() > 0)
			useCoreSecurityModule = true;
		else if (this.publishBlockDuplicateStreamNames)
			useCoreSecurityModule = true;
		else if (this.publishValidEncoders != null && this.publishValidEncoders.length() > 0)
			useCoreSecurityModule = true;
		else if (this.playRequireSecureConnection)
			useCoreSecurityModule = true;
		else if (this.secureTokenSharedSecret != null && this.secureTokenSharedSecret.length() > 0)
			useCoreSecurityModule = true;
		else if (this.playIPWhiteList != null && this.playIPWhiteList.length() > 0)
			useCoreSecurityModule = true;
		else if (this.playIPBlackList != null && this.playIPBlackList.length() > 0)
			useCoreSecurityModule = true;
		else if (this.playMaximumConnections > 0)
			useCoreSecurityModule = true;
		
		return useCoreSecurityModule;
	}
}
