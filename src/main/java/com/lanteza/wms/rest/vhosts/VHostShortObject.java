/*
 * Adds to the ShortObject list entry the address, port and SSL switch that a test player uses for
 * the vhost. All three are kept as strings and serialized under camel-case JSON names and
 * capitalized XML names.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ShortObject;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A vhost entry of the vhosts list, with where its test player reaches it.
 */
public class VHostShortObject extends ShortObject
{
	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias("TestPlayerIPAddress")
	protected String testPlayerIPAddress;

	@JsonProperty("testPlayerPort")
	@XStreamAlias("TestPlayerPort")
	protected String testPlayerPort;

	/**
	 * The SSL switch is a String, not a boolean, so it serializes as whatever text the constructor
	 * received.
	 */
	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias("TestPlayerSSLEnable")
	protected String testPlayerSSLEnable;

	public VHostShortObject()
	{
	}

	public VHostShortObject(String name, String testPlayerIPAddress, String testPlayerPort, String testPlayerSSLEnable, String uri)
	{
		super(name, uri);
		this.testPlayerIPAddress = testPlayerIPAddress;
		this.testPlayerPort = testPlayerPort;
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}
}
