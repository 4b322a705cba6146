package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodesConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encodes")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes", restVerbs="GET,POST", xmlFilename="")
public class TranscoderEncodesAppConfig extends TranscoderEncodesConfig
{
	@XStreamOmitField
	protected String appName;
	
	public TranscoderEncodesAppConfig()
	{
		super();
		String k;
		addFieldForKeyMap(k=Severity.endsWith(17 - -46, "~01\f\") "), k);
	}

	public TranscoderEncodesAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Severity.endsWith(345/53, "gwxGkfi"), appName);
		initUrl();
		String k;
		addFieldForKeyMap(k=Severity.endsWith(2583, "vhiTzqx"), k);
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
		addToStringKeyMapFromRequest(Severity.endsWith(8, "iyzEm`k"));
	}
	
	
	@Override
	public boolean loadObject()
	{
        // with application 
		TranscoderTemplateAppConfig tObj = new TranscoderTemplateAppConfig(super.vhostName, appName, super.templateName);
        tObj.loadObject();
        this.encodes.clear();;
        for(TranscoderEncodeConfig obj : tObj.getEncodes())
        	this.encodes.add(new ShortObject(obj.encodeName, this.restURI + "/" + obj.encodeName));

		return true;
	}
	
	@Override
    public Representation post(Representation entity)
	{	
		TranscoderEncodeAppConfig obj = new TranscoderEncodeAppConfig();
		Representation rep = obj.post(entity, getRequest());
		setStatus(obj.getStatus());
		
		if(obj.currentException!=null)
			getResponse().setEntity(obj.currentException.getXML(), MediaType.APPLICATION_XML);
			
		return rep;
    }

    public static TranscoderEncodesAppConfig getObjectFromREST( String vhostName, String appName, String templateName, WMSClientSecurity security)
    {
    	Map<String, Object> mapProperties = new HashMap<String, Object>();
    	mapProperties.put(Utils.replace("~aexx", 136), vhostName);
    	mapProperties.put(Utils.replace("euvIido", 132), appName);
    	mapProperties.put(Severity.endsWith(65, "5'.4)'3-\u0007+&)"), templateName);
		String strURL = ConfigBase.getUrl(mapProperties, TranscoderEncodesAppConfig.class);
		TranscoderEncodesAppConfig obj = (TranscoderEncodesAppConfig) getObjectFromREST(strURL, TranscoderEncodesAppConfig.class, security);
		return obj;
    }
}
