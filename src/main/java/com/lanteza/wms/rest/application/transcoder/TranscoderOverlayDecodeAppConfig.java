package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs="GET,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig
{
	@XStreamOmitField
	protected String appName;

	public TranscoderOverlayDecodeAppConfig()
	{
		super();
	}

	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
		this.appName = appName;
		addToStringKeyMap(Utils.replace("dvwFhgn", 674/116), appName);
		initUrl();
	}

	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig obj)
	{
		super();
		this.overlayName = obj.overlayName;
		this.description = obj.description;
		this.enable = obj.enable;
		this.imagePath = obj.imagePath;
		this.index = obj.index;
		this.checkForUpdates = obj.checkForUpdates;
		this.opacity = obj.opacity;
		this.xLocation = obj.xLocation;
		this.yLocation = obj.yLocation;
		this.width = obj.width;
		this.height = obj.height;
		this.align = obj.align;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(95, ">01\f\") "));
	}	

	
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	protected String getBaseDir()
	{
		super.vhostName =getStringVariable(Severity.endsWith(64, "6)-00"));
		appName = getStringVariable(Severity.endsWith(36, "euvIido"));
		String baseDir = TranscoderAppConfig.getTemplateDir(super.vhostName, appName);
		Map<String, String> mapProperties = new HashMap<String, String>();		
		mapProperties.put(Utils.replace("7:;y/6-!=s)2s/aljqc\u007f|'\\Cc~z", -12), super.vhostName);
		mapProperties.put(Severity.endsWith(34, "ali+qh\u007fsk%{`}!s~|gqmb9NQuhh^qq&(%\u000b+(#"), VHostsConfig.getVHostDir(super.vhostName));
	
		mapProperties.put(Utils.replace("|ol,tkr|f&~gx\"naadtjg:Tfgtpyzhtqq", 31), appName);
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, mapProperties);
		return baseDir;
	}

    public static TranscoderOverlayDecodeAppConfig getObjectFromREST( String vhostName, String appName, String templateName, String overlayName, WMSClientSecurity security)
    {
    	Map<String, Object> mapProperties = new HashMap<String, Object>();
    	mapProperties.put(Utils.replace("q`fy\u007f", 7), vhostName);
    	mapProperties.put(Utils.replace("euvIido", 4), appName);
    	mapProperties.put(Utils.replace("c}tjw}i{Q!,'", 55), templateName);
    	mapProperties.put(Utils.replace("ntfvig~Fhgn", 1), overlayName);
		String strURL = ConfigBase.getUrl(mapProperties, TranscoderOverlayDecodeAppConfig.class);
		TranscoderOverlayDecodeAppConfig obj = (TranscoderOverlayDecodeAppConfig) getObjectFromREST(strURL, TranscoderOverlayDecodeAppConfig.class, security);
		return obj;
    }
}
