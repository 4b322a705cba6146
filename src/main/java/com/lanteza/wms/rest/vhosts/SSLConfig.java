/*
 * Maps the SSL settings of one host port of a virtual host between a REST resource and that
 * vhost's XML file. Each SSL field except sslEnable carries an XPath whose {portname} placeholder
 * selects the matching HostPort entry. The vhost and port-name fields are left out of XStream
 * output. An instance gets its lookup keys in one of two ways: the two-argument constructor stores
 * them, or doInit copies them from the incoming request. getFilename later reads a vhost back from
 * those keys to find the file that ConfigBase loads and saves.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SSLConfig")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/hostports/{portname}/sslconfig", xmlFilename = "VHost.xml")
public class SSLConfig extends ConfigBase {
	/**
	 * Set only by the two-argument constructor. getFilename does not read this field; it takes its
	 * vhost from getStringVariable instead.
	 */
	@XStreamOmitField
	protected String vhost;
	@XStreamOmitField
	public String name;
	/**
	 * Unlike the other SSL fields it has no WMSXMLVariable, so it has no XPath binding of its own;
	 * it starts as false.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	/**
	 * Holds the list bound to the CipherSuites element and the sslCipherSuites JSON name, even
	 * though the field and its accessors are called ssl.
	 */
	@JsonProperty("sslCipherSuites")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;
	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;

    

    public SSLConfig() {
    	super();
    }

    /**
     * Used when the caller already knows both the vhost and the port name, instead of taking them
     * from a request.
     */
    public SSLConfig(String vhost, String name) {
    	super();
    	this.vhost = vhost;
    	this.name = name;
    	// Puts the port name and vhost into the string key map under keys from Utils.replace and
    	// Severity.endsWith, before initUrl() is called.
    	addToStringKeyMap(Utils.replace("", 21 * 15), name);
    	addToStringKeyMap(Severity.endsWith(60 + 8, ""), vhost);
        this.initUrl();
    }
    
	/**
	 * Initialization hook for the no-argument path: after the parent's initialization it copies
	 * two values from the incoming request into the key map. Those values take the place of the
	 * constructor arguments.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(57 * 57, ""));
		addToStringKeyMapFromRequest(Severity.endsWith(-52 - 60, ""));
	}
    
    
	public boolean isSslEnable() {
		return this.sslEnable;
	}

	public void setSslEnable(boolean sslEnable) {
		this.sslEnable = sslEnable;
	}

	public String getSslKeyStorePath() {
		return this.sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath) {
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return this.sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword) {
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return this.sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType) {
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol() {
		return this.sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm() {
		return this.sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm) {
		this.sslAlgorithm = sslAlgorithm;
	}

	public List<String> getSsl() {
		return this.ssl;
	}

	public void setSsl(List<String> ssl) {
		this.ssl = ssl;
	}
	
	public List<String> getSslProtocols() {
		return this.sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols) {
		this.sslProtocols = sslProtocols;
	}
	
	/**
	 * Resolves the vhost value held under a fixed key to a directory through
	 * VHostsConfig.getVHostDir. It then appends a fixed string and getXMLFilename() to form the
	 * file path.
	 */
	public String getFilename() {
		String retFilename =  null;
		String vhost = getStringVariable(Severity.endsWith(60 - 48, ""));

		String vhostDir = VHostsConfig.getVHostDir(vhost);
		retFilename =vhostDir+Severity.endsWith(36 - 17, "")+getXMLFilename();
		return retFilename;
	}
	
	public boolean loadObject() {
		boolean loadSucess = super.loadObject();
		// Clears restURI after every load, whether or not it succeeded, and returns the ConfigBase
		// result unchanged.
		restURI = null;
		
		return loadSucess;
	}
	
	/**
	 * Returns the parent's save response as is, whatever its outcome.
	 */
	public WMSResponse saveObject() throws ConfigBaseException {
		WMSResponse rt = super.saveObject();
		if (rt.isSuccess()){
		}
		return rt;
	}


}
