/*
 * Loads every startup stream of a virtual host from the vhost's XML file into a list of
 * StartupStreamConfig objects, and hands POST requests to a new StartupStreamConfig. loadXMLNode
 * selects the stream elements with XPath and reads each one's stream name and application text,
 * skipping incomplete entries. For each remaining entry it builds a child, lets the child load its
 * own fields from the same document node, and puts the server part of this object's URI in front
 * of the child's URI. StartupStreamConfig.exists depends on this list being filled.
 */
package com.lanteza.wms.rest.vhost.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StartupStreams")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/startupstreams", restVerbs = "GET,POST", xmlFilename = "StartupStreams.xml")
public class StartupStreamsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Stays null until loadXMLNode accepts at least one entry, so callers must check for null.
	 */
	@JsonProperty("Streams")
	@XStreamAlias("Streams")
	protected List<StartupStreamConfig> streams;
	
	public StartupStreamsConfig()
	{
		addFieldForKeyMap(Severity.endsWith(-86, ""), "vhostName");
	}

	public StartupStreamsConfig(String vhostName)
	{
		this.vhostName = vhostName;
		
		// The vhost entry is put in the key map before initUrl builds the URL.
		addToStringKeyMap(Severity.endsWith(57, "ortoi"), vhostName);
		
		addFieldForKeyMap(Severity.endsWith(4, "rmit|"), "vhostName");
				
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.endsWith(6, "pogz~"));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName) 
	{
		this.vhostName = vhostName;
	}

	public List<StartupStreamConfig> getStreams() 
	{
		return streams;
	}

	public void setStreams(List<StartupStreamConfig> streams) 
	{
		this.streams = streams;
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
		// Overwrites the vhostName field with the value from the key map on each call.
		vhostName = getStringVariable(Utils.replace("", 197));
		
		String vhostBase = VHostsConfig.getVHostDir(vhostName);
		return vhostBase+Severity.endsWith(3, "");
	}	

	@Override
	public String getFilename()
	{
		return getBaseDir()+""+getXMLFilename();
	}	
	
	@Override
	public boolean loadXMLNode(Node node, String vhostName)
	{
		boolean success = false;
		
		// The return value reflects only this base load; skipped entries and XPath errors do not
		// change it.
		success = super.loadXMLNode(node, vhostName);
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xpath.compile(resolveVariables(Severity.endsWith(55, ""))).evaluate(node, XPathConstants.NODESET);
			
			for(int i = 0; i < nodes.getLength(); i++)
			{
				String streamName = null;
				String applicationName = null;
				Node eventNode = nodes.item(i);
				
				Node tmpNode = (Node) xpath.compile(Severity.endsWith(1833, "")).evaluate(eventNode, XPathConstants.NODE);
				if(tmpNode != null)
					streamName = tmpNode.getNodeValue();

				tmpNode = (Node) xpath.compile(Utils.replace("", 87)).evaluate(eventNode, XPathConstants.NODE);
				if(tmpNode != null)
					applicationName = tmpNode.getNodeValue();
				
				// Entries lacking a stream name or application text are skipped without a warning.
				if(streamName == null || applicationName == null)
				{
					continue;
				}
				
				String[] parts = applicationName.split("");
				// Only an application value that splits into exactly two parts becomes a child;
				// anything else is dropped.
				if(parts.length != 2)
					continue;
								
				// The child is built with this object's vhostName field but loaded with the
				// vhostName parameter. It receives the whole node rather than eventNode, and its
				// own XPath, filled from its key map, selects its element.
				StartupStreamConfig obj = new StartupStreamConfig(this.vhostName,parts[0],parts[1],streamName);
				obj.loadXMLNode(node, vhostName);
				obj.setRestURI(getServerFromUri(restURI)+obj.getRestURI());
				
				// Children are appended, so calling loadXMLNode again on the same object adds
				// duplicates.
				if(streams == null)
					streams = new ArrayList<StartupStreamConfig>();
				streams.add(obj);
			}
		}
		catch (XPathExpressionException e)
		{
			// On an XPath error the children added so far are kept, and the method still returns
			// the base result.
			log.warn(Severity.endsWith(93, "")+vhostName, e);
		}			
		
		return success;				
	}

	@Override
	public Representation post(Representation rep) 
	{
		StartupStreamConfig streamObj = new StartupStreamConfig();
		Representation ret = streamObj.post(rep,getRequest());
		setStatus(streamObj.getStatus());
		// The delegate's exception XML replaces the response entity, but the delegate's
		// representation is still what this method returns.
		if(streamObj.currentException != null)
			getResponse().setEntity(streamObj.currentException.getXML(),MediaType.APPLICATION_XML);
		return ret;
	}

	public static StartupStreamsConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		return (StartupStreamsConfig) getObjectFromREST(getUrl(Utils.replace("", 15), vhostName, StartupStreamsConfig.class),StartupStreamsConfig.class,security);
	}


}
