/*
 * Represents one ServerListener entry of Server.xml, identified by its BaseClass text. The XPath
 * of baseClass contains a {baseclass} placeholder that selects the matching ServerListener node.
 * Both constructors register baseClass as the field that fills the placeholder.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One server listener of Server.xml, keyed by its base class.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListener")
@WMSConfig(xmlFilename = "Server.xml")
public class ServerListenerConfig extends ConfigBase
{
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	protected String baseClass;

	public ServerListenerConfig()
	{
		// Maps the key name baseclass, which the placeholder and the list annotation of
		// ServerListenersConfig both use, to the baseClass field. The second constructor calls
		// this() so that the mapping exists before the field is set.
		addFieldForKeyMap("baseclass", "baseClass");
	}

	public ServerListenerConfig(String baseClass)
	{
		this();
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
