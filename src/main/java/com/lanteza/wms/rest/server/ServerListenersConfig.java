/*
 * Holds the ServerListener entries of Server.xml as a list of ServerListenerConfig, which
 * WMSXMLList maps to the nodes under /Root/Server/ServerListeners; Jackson and XStream serialize
 * the list.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The server listeners of Server.xml.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListeners")
@WMSConfig(xmlFilename = "Server.xml")
public class ServerListenersConfig extends ConfigBase
{
	/**
	 * Each item is keyed by its BaseClass text under the name baseclass, the same key name that
	 * every ServerListenerConfig registers for its placeholder. XStream writes the items inline as
	 * ServerListener elements.
	 */
	@JsonProperty("serverListener")
	@XStreamImplicit(itemFieldName = "ServerListener")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners = new ArrayList<ServerListenerConfig>();

	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}

	/**
	 * Replaces the list reference rather than copying it; passing null here makes
	 * getServerListeners return null.
	 */
	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		this.serverListeners = serverListeners;
	}
}
