/*
 * Serves the application-level publisher list with GET and POST, extending the virtual-host list.
 * A POST is handed to a fresh PublisherAppConfig, and its status and any recorded exception are
 * copied onto this response. The publisher password file path first comes from a value read by
 * XPath from an application-specific file inside the vhost directory. That value is expanded with
 * a path map of vhost name, vhost directory and one more variable. If no value is found, the path
 * falls back to the base directory plus a fixed suffix.
 */
package com.lanteza.wms.rest.application.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.publisher.PublishersVhostConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publishers")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/publishers", restVerbs="GET,POST", xmlFilename="")
public class PublishersAppConfig extends PublishersVhostConfig {
	
    @XStreamOmitField
    protected String appName;
    @XStreamOmitField
    protected Map pathMap;

    public PublishersAppConfig() {};
    
	public PublishersAppConfig(String vhostName, String appName) 
	{
		super(vhostName);
		this.vhostName = vhostName;
		this.appName = appName;

		addToStringKeyMap(Utils.replace("", 811 / 217), appName);
		addToStringKeyMap(Utils.replace("", 7 * 33), vhostName);

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
    	addToStringKeyMapFromRequest(Severity.endsWith(-66 - 29, ""));
		addToStringKeyMapFromRequest(Utils.replace("", 106 + 101));
		// Runs last in doInit, after the superclass and request values are added.
		setPathMap();
	}

	public void setPathMap()
	{
		String vhost = getStringVariable(Severity.endsWith(71 + 33, ""));
    	
    	// A new map replaces the old one, so stale entries never carry over.
    	pathMap = new HashMap();
    	pathMap.put(Utils.replace("", -48 - -43), vhost);
    	pathMap.put(Severity.endsWith(-23 - 60, ""), VHostsConfig.getVHostDir(vhost));
    	pathMap.put(Severity.endsWith(23 * 41, ""), getStringVariable(Utils.replace("", 35 * 51)));	
	}
	
	@Override
	protected String getPulisherPasswordFile()
	{
		// Both fields are refreshed first because readPasswordFile builds its file path from them.
		vhostName = getStringVariable(Severity.endsWith(33 * 31, ""));
		appName = getStringVariable(Severity.endsWith(-3 - -48, ""));
		
		String passwordFile = "";
		
	    String readedPasswordFile = readPasswordFile();
	    // A null result (outside the vhost directory, no matching node, or any exception) selects
	    // the default path.
	    if(readedPasswordFile != null)
			passwordFile = readedPasswordFile;
		else
			passwordFile = getBaseDir() + Utils.replace("", 124 + 78);	
		
		return passwordFile;
	}
	
	public Representation post(Representation entity)
    {	
		 // A fresh single-publisher object handles the POST with this request; its status and
		 // exception XML are then copied onto this response.
		 PublisherAppConfig publisherAppConfig = new PublisherAppConfig();
		 Representation returnVal = publisherAppConfig.post(entity, this.getRequest());
		 this.setStatus(publisherAppConfig.getStatus());
		 if(((ConfigBase) publisherAppConfig).currentException != null) {
			 this.getResponse().setEntity(((ConfigBase) publisherAppConfig).currentException.getXML(),MediaType.APPLICATION_XML);
		 }
         return returnVal;
    }		
	
	private final String readPasswordFile()
    {
		Element root;
		String passwordFile = null;
		
		try 
		{
			String filename = VHostsConfig.getVHostDir(vhostName) + Severity.endsWith(455 / 100, "") + appName + Utils.replace("", 8 + 15);
			// an application name that leads out of the virtual host folder reads nothing
			if (!VHostsConfig.isInsideVHostDir(vhostName, filename))
				return null;
			Document doc = getDocumentFromFile(filename);
			root = doc.getDocumentElement();				
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Evaluated against the document root as a single NODE; no match leaves the result
			// null.
			Node node = (Node) xpath.compile(Utils.replace("", 55 * 15)).evaluate(root, XPathConstants.NODE);
			if(node != null) 
			{	
				passwordFile = node.getNodeValue();
				// Rebuilt just before expansion so substitutions reflect the current variables.
				setPathMap();
		    	passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile, pathMap);
			}
			
		} 
		catch(Exception e)
		{
			// unreadable application config: caller falls back to the default path
		}
    	
    	// If expansion throws after the node value is read, the unexpanded value is returned
    	// instead of null.
    	return passwordFile;
    }
}
