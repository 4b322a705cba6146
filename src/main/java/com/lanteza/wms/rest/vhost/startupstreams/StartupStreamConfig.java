/*
 * Holds one startup stream of a virtual host, identified by its stream name together with an
 * application/instance pair. It is read from and written to a per-vhost XML file through the XPath
 * strings on its annotated fields. loadXMLNode splits the combined Application text into
 * applicationName and instance, puts both in the key map and rebuilds restURI from it. updateXML
 * joins the two parts back together before the base class writes the file. exists reloads the
 * whole list through StartupStreamsConfig and matches this object against it with equals, so
 * equals and the stored fields must agree.
 */
package com.lanteza.wms.rest.vhost.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StartupStream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/startupstreams/{appName}/{appInstance}/{streamName}", restVerbs = "GET,DELETE,POST,PUT", xmlFilename = "StartupStreams.xml")
public class StartupStreamConfig extends ConfigBase  implements Comparable<StartupStreamConfig>
{
	/**
	 * Public and overwritten by each getBaseDir call; exists builds its list from this field, so
	 * it is null there unless a constructor or getBaseDir has set it.
	 */
	@XStreamOmitField public String vhostName;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath="/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/StreamName/text()")
	public String streamName;

	@JsonProperty("applicationName")
	@XStreamAlias("Application")
	public String applicationName;
	
	@JsonProperty("instance")
	@XStreamAlias("Instance")
	public String instance;
	
	/**
	 * Combined application/instance text, mapped to XML by XPath only. updateXML is the method
	 * that keeps it in step with the two separate fields.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath="/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/Application/text()")
	public String applicationInstance;

	@JsonProperty("mediaCasterType")
	@XStreamAlias("MediaCasterType")
	@WMSXMLVariable(xpath="/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/MediaCasterType/text()")
	public String mediaCasterType;
	
	/**
	 * Used by StartupStreamsConfig.post to handle a POST. Three fields are registered with an
	 * empty value; the last one uses its own key as the value.
	 */
	public StartupStreamConfig()
	{
		addFieldForKeyMap(Utils.replace("", 5), "");
		addFieldForKeyMap(Utils.replace("", 12), "");
		addFieldForKeyMap(Severity.endsWith(-44, ""), "");		
		String key = Utils.replace("", 14);
		addFieldForKeyMap(key, key);
	}	
	
	/**
	 * Key map entries come before initUrl so the URL is built with all four identifying values;
	 * field registration comes after.
	 */
	public StartupStreamConfig(String vhostName, String appName, String instance, String streamName)
	{
		this.vhostName = vhostName;
		this.streamName = streamName;
		
		addToStringKeyMap(Severity.endsWith(6, ""), vhostName);
		addToStringKeyMap(Utils.replace("", 3), appName);
		addToStringKeyMap(Utils.replace("", 37), instance);
		addToStringKeyMap(Severity.endsWith(-40, ""), streamName);

		initUrl();
		
		addFieldForKeyMap(Severity.endsWith(5, ""), "");
		String key = Severity.endsWith(2223, "");
		addFieldForKeyMap(key, key);		
	}	
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The request supplies four key map values here, on top of what the base class sets up.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(99, ""));
		addToStringKeyMapFromRequest(Severity.endsWith(91, ""));
		addToStringKeyMapFromRequest(Utils.replace("", 30));
		addToStringKeyMapFromRequest(Utils.replace("", 3));
	}	
	
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String appName) {
		this.applicationName = appName;
	}
	public String getInstance() {
		return instance;
	}
	public void setInstance(String instance) {
		this.instance = instance;
	}
	public String getMediaCasterType() {
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() 
	{
		return false;
	}
	
	protected String getBaseDir()
	{
		// Side effect: stores the vhost name read from the key map into the vhostName field, which
		// exists later uses.
		vhostName = getStringVariable(Severity.endsWith(-55, ""));
		
		String vhostBase = VHostsConfig.getVHostDir(vhostName);
		return vhostBase+Utils.replace("", 6);
	}	

	@Override
	public String getFilename()
	{
		return getBaseDir()+""+getXMLFilename();
	}	
	
	@Override	
	public boolean loadXMLNode(Node node, String vhostName)
	{
		boolean success = super.loadXMLNode(node, vhostName);
		// applicationName and instance are only reassigned when the split gives more than one
		// part; otherwise they keep their values but are still written to the key map.
		if(success && applicationInstance != null)
		{
			String[] parts = applicationInstance.split("");
			if(parts.length > 1)
			{
				applicationName = parts[0];
				instance = parts[1];
			}
			addToStringKeyMap(Severity.endsWith(-15, ""), applicationName);
			addToStringKeyMap(Utils.replace("", 59), instance);
			
			// Reconstruct path
			setRestURI(resolveVariables(restURI, true));

		}
		return success;				
	}

	@Override	
	protected boolean updateXML(Document doc)
	{
		// Runs before the base write so the XPath-mapped applicationInstance holds the current
		// application and instance.
		applicationInstance = applicationName+""+instance;
		return super.updateXML(doc);
	}
	
	@Override
	protected boolean exists() 
	{
		// Returns false when the list fails to load or stays null. Otherwise List.contains calls
		// the list items' equals, which compares stream name, application and instance.
		boolean success = false;
		StartupStreamsConfig streamsObj = new StartupStreamsConfig(vhostName);
		success = streamsObj.loadObject();
		if(success)
		{
			success = false;
			if(streamsObj.streams != null){
				success = streamsObj.streams.contains(this);
			}
		}
		return success;
	}	
	
	@Override
	protected String getParentUrl(String uri)
	{
		// Each of the three cuts keeps the text before the last position that lastIndexOf reports
		// for the separator.
		uri = uri.substring(0,uri.lastIndexOf(""));
		uri = uri.substring(0,uri.lastIndexOf(""));
		uri = uri.substring(0,uri.lastIndexOf(""));
		return uri;
	}	
	
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse resp = new WMSResponse();

		// In trade show mode only a warning is logged and success is reported, and the XML is left
		// unchanged.
		if(inTradeShowMode)
		{
			log.warn(Severity.endsWith(-37, "")+getStringVariable(Utils.replace("", 46))+Utils.replace("", 297));
			resp.success = true;
			resp.message = Utils.replace("", 4);
			return resp;
		}
		
		String variable = Utils.replace("", 1323);
		// Success depends only on removeNode; on failure the response carries a message and
		// success stays at its default.
		if(removeNode(variable))
			resp.success = true;
		else
			resp.message = Utils.replace("", 6);
		
		return resp;
	}	

	public static StartupStreamConfig getObjectFromREST(String vhostName, String streamName, WMSClientSecurity security)
	{
		// Only the vhost and stream name go into the map; application and instance are not set
		// when the URL is built.
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(Utils.replace("", 19), vhostName);
		map.put(Severity.endsWith(5, ""), streamName);		
		return (StartupStreamConfig) getObjectFromREST(getUrl(map,StartupStreamConfig.class),StartupStreamConfig.class,security);
	}

	@Override
	public int compareTo(StartupStreamConfig o) {
		// Orders by stream name only, so entries for different applications with the same name
		// compare as 0. A null streamName throws.
		return this.streamName.compareTo(o.streamName);
	}

	@Override
	public boolean equals(Object other) 
	{
		// Uses the non-short-circuit &, so all three equals calls run and a null field on this
		// object throws. A String argument matches on stream name only, and a null argument throws
		// at getClass.
		if(other.getClass() == StartupStreamConfig.class)
			return this.streamName.equals(((StartupStreamConfig)other).streamName) & this.applicationName.equals(((StartupStreamConfig)other).applicationName) & this.instance.equals(((StartupStreamConfig)other).instance);
		else if(other.getClass() == String.class)
			return this.streamName.equals((String)other);
		else
			return false;
	}

}
