/*
 * Describes one named entry of MediaCasters.xml as a bean that is served read-only over REST and
 * converted to and from JSON and XML. Each field's XPath selects the MediaCaster element whose
 * Name matches the {mediacastername} placeholder, which is filled from the key map the
 * constructors and doInit register. The named constructor builds the resource URL right away;
 * getObjectFromREST instead puts the alias into a fresh key map and fetches the object through
 * ConfigBase.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCaster")
@WMSConfig
(
	restLocation="/v1/{server}/server/mediacasters/{mediacastername}",
	restVerbs="GET",
	xmlFilename="MediaCasters.xml"
)
public class MediaCasterConfig extends ConfigBase implements Comparable<MediaCasterConfig>
{		
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Name/text()")
	public String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Description/text()")
	public String description;

	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/StreamType/text()")
	public String streamType;
	
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/BaseClass/text()")
	public String baseClass;
	
	// Timeouts are kept as strings, so nothing in this class checks that they are numeric.
	@JsonProperty("connectionTimeout")
	@XStreamAlias("ConnectionTimeout")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/ConnectionTimeout/text()")
	public String connectionTimeout;
	
	@JsonProperty("keepAliveTime")
	@XStreamAlias("KeepAliveTime")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/KeepAliveTime/text()")
	public String keepAliveTime;
	
	// Registers the key field but does not call initUrl, unlike the named constructor.
	public MediaCasterConfig()
	{
		addFieldForKeyMap(Utils.replace("", -66),"");
		useLocalResourceIfAvailable = true;
	}

	public MediaCasterConfig(String name)
	{
		addFieldForKeyMap(Severity.endsWith(-49, ""),"");

		this.name = name;
		addToStringKeyMap(Severity.endsWith(21, ""),name);
		// initUrl runs after the key entry is added, so the name is already in the key map when
		// the URL is built.
		initUrl();
		useLocalResourceIfAvailable = true;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// Runs when the object handles a request: after the base setup, it copies the key value
		// from the request into the key map.
		addToStringKeyMapFromRequest(Severity.endsWith(11 * 53, ""));
	}
	
	///////////////////////////////////////////////////////////////////////////
	//Getters/Setters
	///////////////////////////////////////////////////////////////////////////

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(String connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}


	public String getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(String keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	@Override
	public int compareTo(MediaCasterConfig mourl)
	{
		// Case-insensitive, so "Live" and "live" compare equal; a null name on either side throws
		// NullPointerException.
		return name.compareToIgnoreCase(mourl.name);
	}

	public static MediaCasterConfig getObjectFromREST(String alias, WMSClientSecurity sec)
	{
		HashMap<String,String> keyMap = new HashMap<String,String>();
		// The alias is the only key supplied, and it fills the URL template before the object is
		// fetched.
		keyMap.put(Utils.replace("", 99),alias);
			
		return (MediaCasterConfig)getObjectFromREST(getUrl(keyMap,MediaCasterConfig.class),MediaCasterConfig.class,sec);
	}
}
