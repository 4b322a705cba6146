/*
 * Mirrors the RESTInterface element of Server.xml field by field. Each field carries the XPath of
 * the text node it maps to under /Root/Server/RESTInterface, and the SSL settings sit one level
 * deeper under SSLConfig. The class only stores values. Only enable, address, port and the two
 * authentication switches have setters; the other fields change only through the XML mapping or
 * through code in this package or a subclass.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

/**
 * The REST interface settings of Server.xml: whether it runs, where it listens, its SSL, its authentication
 * (basic or digest), the IP lists and the optional URLs (XML file view, diagnostics).
 */
@WMSConfig(xmlFilename = "Server.xml")
public class RESTConfig extends ConfigBase
{
	/**
	 * Primitive fields start as false or 0 until they are filled, so a config that was never
	 * loaded reads as disabled with port 0.
	 */
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port;

	/**
	 * Basic and digest authentication are separate switches, each read from its own element; this
	 * class does not stop both being true or both false.
	 */
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/BasicAuthEnable/text()")
	protected boolean basicAuthEnabled;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DigestAuthEnable/text()")
	protected boolean digestEnabled;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;

	/**
	 * The list fields map to a text() node like the scalar fields. They have no initializer and
	 * start as null rather than empty, so callers must check for null before they iterate.
	 */
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;

	/**
	 * sslprotocols is a list and is separate from the single sslProtocol string: the two map to
	 * different elements, Protocols and SSLProtocol.
	 */
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;

	/**
	 * Like the white list, the black list starts as null until it is filled from the XML.
	 */
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DebugRestlet/text()")
	protected boolean debugRestlet;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/CentralConfig/text()")
	protected boolean centralConfig;

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public boolean isBasicAuthEnabled()
	{
		return basicAuthEnabled;
	}

	public void setBasicAuthEnabled(boolean basicAuthEnabled)
	{
		this.basicAuthEnabled = basicAuthEnabled;
	}

	public boolean isDigestEnabled()
	{
		return digestEnabled;
	}

	public void setDigestEnabled(boolean digestEnabled)
	{
		this.digestEnabled = digestEnabled;
	}

	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public List<String> getSslCipherSuites()
	{
		return sslCipherSuites;
	}

	public List<String> getSslprotocols()
	{
		return sslprotocols;
	}

	public List<String> getIpWhiteList()
	{
		return ipWhiteList;
	}

	public List<String> getIpBlackList()
	{
		return ipBlackList;
	}

	public boolean isEnableXMLFile()
	{
		return enableXMLFile;
	}

	public boolean isDiagnosticURLEnable()
	{
		return diagnosticURLEnable;
	}

	public boolean isDebugRestlet()
	{
		return debugRestlet;
	}

	public boolean isCentralConfig()
	{
		return centralConfig;
	}
}
