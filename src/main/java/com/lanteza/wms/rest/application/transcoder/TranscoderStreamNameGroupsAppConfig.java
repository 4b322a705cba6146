/*
 * Lists the stream name groups of an application's transcoder template at the annotated path,
 * using GET to read the list and POST to create a group. loadObject rebuilds the list from a
 * freshly loaded TranscoderTemplateAppConfig. post hands creation to a new
 * TranscoderStreamNameGroupAppConfig and copies its status, and any error XML, into this response.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encodes")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs="GET,POST", xmlFilename="")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{

	@XStreamOmitField
	protected String appName;
	
	public TranscoderStreamNameGroupsAppConfig()
	{
		super();
		String k;
		// The same string is passed as both arguments to addFieldForKeyMap, and both constructors
		// register a key this way.
		addFieldForKeyMap(k=Utils.replace("dvwFhgn", 5), k);
	}

	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Utils.replace("n`a\\ryp", 1071), appName);
		initUrl();
		String k;
		addFieldForKeyMap(k=Severity.endsWith(31, "~pqLbi`"), k);
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(6, "gwxGkfi"));
	}

	@Override
	public boolean loadObject()
	{
		TranscoderTemplateAppConfig tObj = new TranscoderTemplateAppConfig(super.vhostName, appName, super.templateName);
        tObj.loadObject();
        
        // Clearing first means repeated loads do not duplicate entries. Each entry pairs a name
        // with restURI plus "/" plus that name, so group "hd" under .../streamnamegroups links to
        // .../streamnamegroups/hd.
        streamNameGroups.clear();;
        for(TranscoderStreamNameGroupConfig obj : tObj.getStreamNameGroups())
        	streamNameGroups.add(new ShortObject(obj.groupName, restURI + "/" + obj.groupName));

		// Returns true whatever tObj.loadObject() returned.
		return true;
	}
	
	@Override
    public Representation post(Representation entity)
	{	
		
		// A default-constructed group object handles the body together with this request, and its
		// status is copied onto this resource.
		TranscoderStreamNameGroupAppConfig obj = new TranscoderStreamNameGroupAppConfig();
		Representation rep = obj.post(entity, getRequest());
		setStatus(obj.getStatus());
		
		// If the group object recorded an exception, its XML becomes the response entity, while
		// rep is still returned.
		if(obj.currentException!=null)
			getResponse().setEntity(obj.currentException.getXML(), MediaType.APPLICATION_XML);
			
		return rep;
    }
	
    /**
     * A static client helper that fills the vhost, application and template placeholders, builds
     * the URL and casts the fetched list object.
     */
    public static TranscoderStreamNameGroupsAppConfig getObjectFromREST( String vhostName, String appName, String templateName, WMSClientSecurity security)
    {
    	Map<String, Object> mapProperties = new HashMap<String, Object>();
    	mapProperties.put(Severity.endsWith(161, "wjlwq"), vhostName);
		mapProperties.put(Severity.endsWith(2301, "<./N`of"), appName);
		mapProperties.put(Severity.endsWith(4, "p`kwdh~nBlcj"), templateName);
		String strURL = ConfigBase.getUrl(mapProperties, TranscoderStreamNameGroupsAppConfig.class);
		TranscoderStreamNameGroupsAppConfig obj = (TranscoderStreamNameGroupsAppConfig) getObjectFromREST(strURL, TranscoderStreamNameGroupsAppConfig.class, security);
		return obj;
     }
}
