/*
 * Exposes the transcoder's availability and license counts as a read-only REST resource that
 * answers only GET and is serialized to JSON and XML. The four public fields are not stored
 * anywhere. Before each load through loadObject or loadXMLNode, refreshStatus copies them from the
 * thread-local ServerStatusConfig, so they hold that object's values at load time.
 */
package com.lanteza.wms.rest.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation = "/v1/{server}/transcoder", restVerbs = "GET", xmlFilename = "")
public class TranscoderConfig extends ConfigBase
{
	@JsonProperty("available")
	@XStreamAlias("Available")	
	public boolean available;

	@JsonProperty("licensed")
	@XStreamAlias("Licensed")	
	public boolean licensed;

	@JsonProperty("licenses")
	@XStreamAlias("Licenses")	
	public int licenses;

	@JsonProperty("licensesInUse")
	@XStreamAlias("LicensesInUse")	
	public int licensesInUse;

	
	/**
	 * Sets up this instance's resource URL when it is built.
	 */
	public TranscoderConfig()
	{
		this.initUrl();
	}

	public boolean isAvailable()
	{
		return available;
	}
	
	public boolean isLicensed()
	{
		return licensed;
	}
	
	public int getLicenses()
	{
		return licenses;
	}
	
	public int getLicensesInUse()
	{
		return licensesInUse;
	}
	
	/**
	 * Reports the resource as always present, since it describes live server state rather than a
	 * stored item.
	 */
	public boolean exists()
	{
		return true;
	}

	public boolean loadObject()
	{
		// The fields are refreshed first, so the base class load works with current status values.
		refreshStatus();
		return super.loadObject();
	}

	public boolean loadXMLNode(Node node, String location)
	{
		refreshStatus();
		return super.loadXMLNode(node, location);
	}
	
	/**
	 * If Class.forName throws ClassNotFoundException, the exception is swallowed and all four
	 * fields keep their previous values, which are false and 0 on a new instance.
	 */
	private void refreshStatus()
	{
		try {
			Class.forName(Utils.replace("", 99));
	
			ServerStatusConfig serverStatus = ServerStatusConfig.getThreadLocalObject();
			
			available = serverStatus.isTranscoderAvailable();
			licenses = serverStatus.getTranscoderLicenses();
			licensed = serverStatus.isTranscoderLicensed();
			licensesInUse = serverStatus.getTranscoderLicensesInUse();
		} catch (ClassNotFoundException e) {
		}
		
	}
	
	public static TranscoderConfig getObjectFromREST(WMSClientSecurity security)
	{
		// Fetches an instance from the class's resource URL using the given security settings.
		return (TranscoderConfig)getObjectFromREST(getUrl(TranscoderConfig.class), TranscoderConfig.class, security);
	}

}
