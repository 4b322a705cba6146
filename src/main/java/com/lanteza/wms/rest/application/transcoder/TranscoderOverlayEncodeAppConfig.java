package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayEncodeConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", restVerbs="GET,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderOverlayEncodeAppConfig extends TranscoderOverlayEncodeConfig
{
	@XStreamOmitField
	protected String appName;

	public TranscoderOverlayEncodeAppConfig()
	{
		super();
	}

	public TranscoderOverlayEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName, String overlayName)
	{
		super(vhostName, templateName, encodeName, overlayName);
		this.appName = appName;
		addToStringKeyMap(Utils.replace(":,-\u0010>-$", 2907), appName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.replace("btuHfel", 3));
	}	

	
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	protected String getBaseDir()
	{
		super.vhostName =getStringVariable(Severity.endsWith(6, "pogz~"));
		appName = getStringVariable(Utils.replace("gwxGkfi", 6));
		String baseDir = TranscoderAppConfig.getTemplateDir(super.vhostName, appName);
		Map<String, String> mapProperties = new HashMap<String, String>();		
		mapProperties.put(Utils.replace("xsp0h/68\"j2+4f*%%8(6;~\u0007\u001a<'!", 315), super.vhostName);
		mapProperties.put(Severity.endsWith(5, "fij&~e|vl x}b<p{{br`m4MTrmkCnlembNhel"), VHostsConfig.getVHostDir(super.vhostName));
	
		mapProperties.put(Severity.endsWith(1457, "r}~:by`bx4lqn0|//6&<1h\u000689&\"/,:&??"), appName);
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, mapProperties);
		return baseDir;
	}

    public static TranscoderOverlayEncodeAppConfig getObjectFromREST( String vhostName, String appName, String templateName, String encodeName, String overlayName, WMSClientSecurity security)
    {
    	Map<String, Object> mapProperties = new HashMap<String, Object>();
    	mapProperties.put(Severity.endsWith(57, "ortoi"), vhostName);
    	mapProperties.put(Utils.replace("zlmP~-$", 2491), appName);
    	mapProperties.put(Utils.replace(">.!=\".$4\u001c290", -22), templateName);
    	mapProperties.put(Utils.replace("z.\"-'!\u000b'*-", 63), encodeName);
    	mapProperties.put(Severity.endsWith(5, "jpbzekrBlcj"), overlayName);
		String strURL = ConfigBase.getUrl(mapProperties, TranscoderOverlayEncodeAppConfig.class);
		TranscoderOverlayEncodeAppConfig obj = (TranscoderOverlayEncodeAppConfig) getObjectFromREST(strURL, TranscoderOverlayEncodeAppConfig.class, security);
		return obj;
    }

}
