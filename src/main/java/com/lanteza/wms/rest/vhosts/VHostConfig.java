/*
 * Represents one virtual host as a REST resource backed by that vhost's XML file. Its values are
 * merged from three sources when it loads. ConfigBase fills the XPath-bound fields and the host
 * port list from the file. loadObject then asks the Server whether the vhost is running and copies
 * name, config dir and connection limit from the vhost's VHostsConfig entry. It also resolves the
 * test player address, port and SSL flag from the host ports and a local IPv4 address. saveObject
 * writes the file and then pushes those three XPath-less fields back into the VHostsConfig entry.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
@XStreamAlias("Vhost")
public class VHostConfig extends ConfigBase {
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/VHost/Description/text()")
	protected String description;
	/**
	 * Not read from the file. loadObject sets it from isVHostRunning, and it keeps its previous
	 * value when the server class fails to load or getInstance returns null.
	 */
	@JsonProperty("running")
	@XStreamAlias("Running")
	protected boolean running;
	/**
	 * Like name and connectionLimit, it has no XPath. It is loaded from, and saved to, the vhost's
	 * entry in VHostsConfig.
	 */
	@JsonProperty("configurationDir")
	@XStreamAlias("ConfigurationDir")
	protected String configDir;
	@JsonProperty("connectionLimit")
	@XStreamAlias("ConnectionLimit")
	protected int connectionLimit;	
	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias("TestPlayerIPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/IpAddress/text()")
	protected String testPlayerIPAddress;
	/**
	 * Read from the file, then rewritten in place by loadObject's expansion, so after a load it
	 * holds the resolved value rather than the stored text.
	 */
	@JsonProperty("testPlayerPort")
	@XStreamAlias("TestPlayerPort")
	@WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/Port/text()")
	protected String testPlayerPort;
	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias("TestPlayerSSLEnable")
	@WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/SSLEnable/text()")
	protected String testPlayerSSLEnable;
	@JsonProperty("maximumConcurrentTranscodes")
	@XStreamAlias("MaximumConcurrentTranscodes")
	@WMSXMLVariable(xpath = "/Root/VHost/LiveStreamTranscoders/MaximumConcurrentTranscodes/text()")
	protected int maximumConcurrentTranscodes;
	/**
	 * Each entry is keyed by its HostPort/Name under the name portname, which is the same
	 * placeholder SSLConfig's XPaths use.
	 */
	@JsonProperty("HostPorts")
	@XStreamAlias("HostPorts")
	@WMSXMLList(xpath = "/Root/VHost/HostPortList", keyxpath = "/HostPort/Name", keyName = "portname")
    protected List<HostPortConfig> hostPorts;
    

    public VHostConfig() {
		super();
	}

	public VHostConfig(String name) {
		super();
		this.name = name;
		// Registers the name in the key map before initUrl() is called.
		addToStringKeyMap(Utils.replace("", 96 + 84), name);
        this.initUrl();
	}
    
    public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRunning() {
		return this.running;
	}

	public void setRunning(boolean	running) {
		this.running = running;
	}

	public String getConfigDir() {
		return this.configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}
	
	public int getConnectionLimit() {
		return this.connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}
	
	public String getTestPlayerIPAddress() {
		return this.testPlayerIPAddress;
	}

	public void setTestPlayerIPAddress(String testPlayerIPAddress) {
		this.testPlayerIPAddress = testPlayerIPAddress;
	}
	
	public String getTestPlayerPort() {
		return this.testPlayerPort;
	}

	public void setTestPlayerPort(String testPlayerPort) {
		this.testPlayerPort = testPlayerPort;
	}	

	public List<HostPortConfig> getHostPorts() {
		return this.hostPorts;
	}

	public void setHostPorts(List<HostPortConfig> hostPorts) {
		this.hostPorts = hostPorts;
	}	
	
	public String getTestPlayerSSLEnable() {
		return this.testPlayerSSLEnable;
	}

	public void setTestPlayerSSLEnable(String	testPlayerSSLEnable) {
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}
	
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String	description) {
		this.description = description;
	}
	
	public int getMaximumConcurrentTranscodes() {
		return this.maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes) {
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
    
	/**
	 * Copies one value from the request into the key map for instances built by the no-argument
	 * constructor.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(-22 - 63, ""));
	}

	/**
	 * Resolves the vhost held under a fixed key to its directory, then appends a fixed string and
	 * getXMLFilename().
	 */
	public String getFilename() {
		String retFilename =  null;
		String vhost = getStringVariable(Severity.endsWith(1082 / 211, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhost);
		retFilename =vhostDir+Severity.endsWith(357 / 105, "")+getXMLFilename();
		return retFilename;
	}
	
	public boolean loadObject() {
		boolean loadSucess = super.loadObject();
		// Everything below runs only after a successful file load; on failure the method returns
		// false with the fields as ConfigBase left them.
		if (loadSucess){
			
			Server vmd=null;
			try { 
				// A failure to load the class is swallowed, leaving running unchanged while the
				// remaining steps still run.
				Class.forName(Severity.endsWith(1131 / 162, ""));
				vmd = Server.getInstance();
				if (vmd != null){
					running = vmd.isVHostRunning(this.getStringVariable(Severity.endsWith(123 + 34, "")));
				}
			} catch (ClassNotFoundException e) { 
			}
			// Load name, config dir and connection limit from the vhosts list
			VHostsConfig.VHostInVHosts vhostSettings = new VHostsConfig.VHostInVHosts(this.getStringVariable(Utils.replace("", 460 / 92)));
			// The entry's load result is not checked; whatever values the entry holds afterwards
			// are copied over.
			vhostSettings.loadObject();
			name = vhostSettings.name;
			configDir = vhostSettings.configDir;
			connectionLimit = vhostSettings.connectionLimit;
			
			// Computed once up front because it serves both for ports with an empty ipAddress and
			// as the last fallback for the player IP.
			String tmpLANAddress = findLocalAddress();
			String inUsePlayerIP = null;
			String inUseStreamIP = null;
			String inUsePlayerPort = null;
			String inUseStreamPort = null;
			String inUseStreamSSL = null;
			String inUsePlayerSSL = null;
			// Each port is tested twice. A port whose port text contains testPlayerPort supplies
			// the player values, and a port whose type equals a fixed string supplies the stream
			// values. Later matches overwrite earlier ones, so the last match wins in each case.
			for (HostPortConfig hostPort : hostPorts) {
					if(("" + hostPort.getPort() + "").contains("" + testPlayerPort + "")){
						inUsePlayerPort = hostPort.getPort().split("")[0];
						// An empty ipAddress is replaced by the address from findLocalAddress.
						if (hostPort.ipAddress.equals("")){
							inUsePlayerIP = tmpLANAddress;
						}
						else {
							inUsePlayerIP = hostPort.ipAddress;	
						}
						inUsePlayerSSL = hostPort.sslEnable + "";
					}		
				
				if(hostPort.getType().equals(Utils.replace("", 921 / 183))){
					inUseStreamPort = hostPort.getPort().split("")[0];
					if (hostPort.ipAddress.equals("")){
						inUseStreamIP = tmpLANAddress;
					}
					else {
						inUseStreamIP = hostPort.ipAddress;	
					}
					inUseStreamSSL = hostPort.sslEnable + "";
				}
			}
			
			String tmpTestPlayerIP = inUsePlayerIP;
			if(tmpTestPlayerIP == null){
				tmpTestPlayerIP = inUseStreamIP;
			}
			if(tmpTestPlayerIP == null){
				tmpTestPlayerIP = tmpLANAddress;
			}
			
			// Same order for the port, ending in a fixed default string when neither match was
			// found.
			String tmpTestPlayerPort = inUsePlayerPort;
			if(tmpTestPlayerPort == null){
				tmpTestPlayerPort = inUseStreamPort;
			}
			if(tmpTestPlayerPort == null){
				tmpTestPlayerPort = Utils.replace("", 27 - -14);
			}
			
			// Same order for the SSL flag, ending in a fixed string.
			String tmpTestPlayerSSLEnable = inUsePlayerSSL;
			if(tmpTestPlayerSSLEnable == null){
				tmpTestPlayerSSLEnable = inUseStreamSSL;
			}
			if(tmpTestPlayerSSLEnable == null){
				tmpTestPlayerSSLEnable = Severity.endsWith(50 + 73, "");
			}

			
			// Holds the derived values under three fixed keys, for use in the second expansion
			// pass below.
			Map<String, String> map = new HashMap<String, String>();
			map.put(Severity.endsWith(-44 - 34, ""), tmpTestPlayerIP);
			map.put(Utils.replace("", -42 - -24), tmpTestPlayerPort);
			map.put(Severity.endsWith(63 - -27, ""), tmpTestPlayerSSLEnable);
			
			// Each test player field is expanded twice, first with the one-argument overload and
			// then with the map. That lets values derived from the host ports fill what the first
			// pass leaves.
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress);
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress, map);
			
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort, map);
			
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable, map);
			// Normalizes the flag to "true" or "false". Boolean.parseBoolean accepts only "true"
			// in any case, so "TRUE" becomes "true" while "yes" or null becomes "false".
			testPlayerSSLEnable = Boolean.parseBoolean(testPlayerSSLEnable) + "";
		}
		
		return loadSucess;
	}
	
	
	/**
	 * Picks an IPv4 address from the first interface, in JDK enumeration order, that is up, not
	 * loopback and not virtual. Loopback addresses are skipped and IPv6 addresses are ignored. The
	 * null check means the first address found is kept and later ones never replace it.
	 */
	private final String findLocalAddress() {

		String serverAddress = null;

		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				if (!iface.isUp() || iface.isLoopback() || iface.isVirtual())
					continue;

				Enumeration<InetAddress> addrs = iface.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (addr.isLoopbackAddress())
						continue;

					if (addr instanceof Inet4Address && serverAddress == null) {
						serverAddress = addr.getHostAddress();
					}
				}
			}
		} catch (SocketException se) {
			log.warn(Utils.replace("", 48 - -16), se);
		}

		// Reached both when no interface qualifies and after a SocketException.
		if (serverAddress == null) {
			serverAddress = Utils.replace("", 25 * 47);
		}

		return serverAddress;
	}
	
	/**
	 * Writes the vhost's file first, and only on success loads, updates and saves the VHostsConfig
	 * entry. The second save's response is returned, so a failure there is reported even though
	 * the file was already written.
	 */
	public WMSResponse saveObject() throws ConfigBaseException {
		WMSResponse rt = super.saveObject();
		if (rt.isSuccess()){
			// save changes to the vhosts list
			VHostsConfig.VHostInVHosts vhostsInVHosts = new VHostsConfig.VHostInVHosts(this.getStringVariable(Utils.replace("", 41 * 37)));
			vhostsInVHosts.loadObject();
			vhostsInVHosts.name = name;
			vhostsInVHosts.configDir = configDir;
			vhostsInVHosts.connectionLimit = connectionLimit;
			rt = vhostsInVHosts.saveObject();
		}
		return rt;
	}
	
	
	public static VHostConfig getObjectFromREST(String base, WMSClientSecurity security){
		VHostConfig viewConfig =null;
		// getUrl combines a URL template from Utils.replace with base for this class. The fetched
		// generic object is then cast to VHostConfig.
		viewConfig = (VHostConfig) ConfigBase.getObjectFromREST(getUrl(Utils.replace("", 283 / 41), base, VHostConfig.class), VHostConfig.class, security);
		return viewConfig;
	}
	
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
    

}
