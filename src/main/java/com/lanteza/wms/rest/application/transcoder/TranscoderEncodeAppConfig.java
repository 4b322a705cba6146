/*
 * Represents one encode inside a transcoder template file at application level, served over REST
 * with GET, POST, PUT and DELETE; the file name comes from the template name. It extends the
 * vhost-level encode config, adding appName and an overlay list read by XPath from the encode
 * whose Name matches encodeName. getDeclaredFields changes the superclass field list that is
 * returned. After a successful load, loadXMLNode moves the overlays into the inherited
 * encodeOverlays. getBaseDir resolves the template directory through
 * TranscoderAppConfig.getTemplateDir and expands its placeholders with vhost, vhost directory and
 * app values.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encode")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig
{
	@XStreamOmitField
	protected String appName;

	/**
	 * This list is filled during XML load with entries keyed by overlay name; it only carries them
	 * into encodeOverlays and is set to null afterwards.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp ;
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public TranscoderEncodeAppConfig()
	{
		super();
		String key = Utils.replace("", 37 * 43);
		addFieldForKeyMap(key, key);
	}

	public TranscoderEncodeAppConfig(String vhostName, String appName,
			String templateName, String encodeName)
	{
		// The superclass receives the vhost, template and encode names; appName is stored here and
		// added to the key map before initUrl.
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		addToStringKeyMap(Utils.replace("", -7 - 44), appName);
		this.initUrl();
		String key = Severity.endsWith(23 * 23, "");
		addFieldForKeyMap(key, key);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// appName's counterpart from the request is added after the superclass init has run.
		addToStringKeyMapFromRequest(Severity.endsWith(324 / 70, ""));
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		// Superclass fields, adjusted by this class's own field list
		Field[] fields = null;
		try{
			// The list starts from the direct superclass's own declared fields only, without any
			// further ancestors. One field of this class is added, one superclass field is removed
			// and another superclass field is added. If any lookup throws, for example
			// NoSuchFieldException, a warning is logged and null is returned.
			List<Field> shadowFields = new ArrayList<Field>(Arrays.asList(getClass().getSuperclass().getDeclaredFields()));
			shadowFields.add(getClass().getDeclaredField(Severity.endsWith(9 * 63, "")));
			shadowFields.remove(getClass().getSuperclass().getDeclaredField(Utils.replace("", 79 - 65)));
			shadowFields.add(getClass().getSuperclass().getDeclaredField(Severity.endsWith(85 + 9, "")));
			fields = shadowFields.toArray(new Field[shadowFields.size()] );
			
		}catch(Exception e){
			ConfigBase.logWarn(Severity.endsWith(553 / 108, "") + getQuery(),e);
		}
		return fields;
	}
	
	@Override
	public boolean loadXMLNode(Node rootNode, String elementTitle)
	{
		boolean rc = super.loadXMLNode(rootNode, elementTitle);
		if(rc)
		{
			// This assumes the XML load filled encodeOverlaysApp, because addAll on null would
			// throw. After the copy, the overlays live only in encodeOverlays.
			encodeOverlays = new ArrayList<>();
			encodeOverlays.addAll(encodeOverlaysApp);
			encodeOverlaysApp.clear();
			encodeOverlaysApp = null;
		}
		return rc;
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}
	
	@Override
	protected String getBaseDir()
	{
		// The template directory comes from the per-thread cache in TranscoderAppConfig, so the
		// first call for a vhost/app pair in a thread can trigger a config load.
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName,
				appName);

		Map props = new HashMap();
		props.put(Severity.endsWith(94 - 80, ""), vhostName);
		props.put(Utils.replace("", 47 - 32),
				VHostsConfig.getVHostDir(vhostName));
		props.put(Severity.endsWith(423 / 94, ""), appName);

		return SystemUtils.expandEnvironmentVariables(templateDir, props);
	}

	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// New templates share this encode's vhost and application.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	/**
	 * Four filters, for vhost, app, template and encode, build the URL used for the REST fetch.
	 */
	public static TranscoderEncodeAppConfig getObjectFromREST(String vhost,
			String appName, String templateName,
			String encodeName, WMSClientSecurity security)
	{
		HashMap<String, String> filters = new HashMap<String, String>();
		filters.put(Utils.replace("", 364 / 93), vhost);
		filters.put(Severity.endsWith(53 - -3, ""), appName);
		filters.put(Utils.replace("", 31 * 47), templateName);
		filters.put(Severity.endsWith(-18 - 2, ""), encodeName);

		String getURL = getUrl(filters, TranscoderEncodeAppConfig.class);

		return (TranscoderEncodeAppConfig) getObjectFromREST(getURL,
				TranscoderEncodeAppConfig.class, security);
	}
}
