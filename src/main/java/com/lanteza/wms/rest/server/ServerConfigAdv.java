/*
 * Holds the advanced server settings served at the /v1/{server}/server/adv REST location, with
 * each field mapped by annotations to an element or property in Server.xml. The JMX remote and
 * license-proxy fields are left out of XStream output and tagged with advanced-setting section
 * names. The server listener list is the only field annotated for JSON and XStream. The
 * constructor runs the base constructor and then initUrl. The static fetchers build the URL from
 * the class and pass it, with the caller's security object, to the inherited REST loader.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerAdv")
@WMSConfig(restLocation="/v1/{server}/server/adv", restVerbs="GET,PUT", xmlFilename="Server.xml")
public class ServerConfigAdv extends ConfigBaseAdv {

	/**
	 * The JMX fields are mapped to the text of elements under /Root/Server/JMXRemoteConfiguration,
	 * not to named properties, and none of them appears in XStream output.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="JMXRemoteConfiguration", name="enable")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/Enable/text()")
	protected boolean jmxEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="JMXRemoteConfiguration", name="ipAddress")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/IpAddress/text()")
	protected String jmxIpAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="JMXRemoteConfiguration", name="rmiServerHostName")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")
	protected String rmiServerHostName;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="JMXRemoteConfiguration", name="rmiConnectionPort")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")
	protected int rmiConnectionPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="JMXRemoteConfiguration", name="authenticate")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/Authenticate/text()")
	protected boolean authenticate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="JMXRemoteConfiguration", name="rmiRegistryPort")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")
	protected int rmiRegistryPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="JMXRemoteConfiguration", name="passwordFile")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
	protected String jmxPasswordFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="JMXRemoteConfiguration", name="accessFile")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/AccessFile/text()")
	protected String jmxAccessFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="JMXRemoteConfiguration", name="sslSecure")
	@WMSXMLVariable(xpath="/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")
	protected boolean jmxSLLSecure;

	/**
	 * Unlike the JMX fields, the license proxy settings map to named properties under /Root/Server
	 * and declare defaults through hasDefault: empty strings, and port 8080.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LicenseServerProxy", name="licenseServerProxyAddress", hasDefault=true, defaultString="")
	@WMSXMLProperty(root="/Root/Server", name="licenseServerProxyAddress")
	protected String licenseServerProxyAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LicenseServerProxy", name="licenseServerProxyPort", hasDefault=true, defaultInt=8080)
	@WMSXMLProperty(root="/Root/Server", name="licenseServerProxyPort")
	protected int licenseServerProxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LicenseServerProxy", name="licenseServerProxyUsername", hasDefault=true, defaultString="")
	@WMSXMLProperty(root="/Root/Server", name="licenseServerProxyUsername")
	protected String licenseServerProxyUsername;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="LicenseServerProxy", name="licenseServerProxyPassword", hasDefault=true, defaultString="")
	@WMSXMLProperty(root="/Root/Server", name="licenseServerProxyPassword")
	protected String licenseServerProxyPassword;
	
	/**
	 * Listener entries are keyed by the BaseClass element of each ServerListener, under the key
	 * name baseclass. Because JsonAutoDetect is set to NONE, this is the only field in this class
	 * that Jackson serializes.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(xpath="/Root/Server/ServerListeners", keyxpath="/ServerListener/BaseClass", keyName="baseclass")
	protected List<ServerListenerConfig> serverListeners;

	/**
	 * Creates an empty configuration, then lets the inherited initUrl set up its REST location
	 * once the base constructor has finished.
	 */
	public ServerConfigAdv() {
		super();
		initUrl();
	}

	@Override
	protected void subConstructor(boolean init) {
		super.subConstructor(init);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.replace("", 4));
		pathsForUndocumentedProperties.add(Utils.replace("", 112));
		pathsForUndocumentedProperties.add(Severity.endsWith(-23, ""));
	}

	public List<ServerListenerConfig> getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners) {
		this.serverListeners = serverListeners;
	}
	/**
	 * Both overrides defer entirely to ConfigBaseAdv and add no checks specific to these settings.
	 */
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) {
		return super.isValid(constraintContext);
	}

    /**
     * Uses the class's base URL with nothing appended.
     */
    public static ServerConfigAdv getObjectFromREST(WMSClientSecurity security)
    {
    	String url = getUrl(ServerConfigAdv.class);
    	return (ServerConfigAdv) getObjectFromREST(url, ServerConfigAdv.class, security);
    }

    /**
     * A non-null, non-empty id is concatenated onto the base URL; a null or empty id gives the
     * same request as the one-argument overload.
     */
    public static ServerConfigAdv getObjectFromREST(String id, WMSClientSecurity security)
    {
    	String url = getUrl(ServerConfigAdv.class);
    	if (id != null && !id.isEmpty())
    		url += ""+id;
    	return (ServerConfigAdv) getObjectFromREST(url, ServerConfigAdv.class, security);
    }
}
