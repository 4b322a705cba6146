/*
 * Exposes the advanced settings of one encode within an application-level transcoder template,
 * served over REST with GET, PUT, POST and DELETE. The file name comes from the template name. It
 * extends the vhost-level advanced encode config, adding appName. getBaseDir refreshes the vhost
 * and appName fields from string variables, finds the template directory through
 * TranscoderAppConfig.getTemplateDir, and expands its placeholders. getNewTemplate then builds
 * templates from those same fields.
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
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfigAdv;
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

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TemplateAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfigAdv extends TranscoderEncodeConfigAdv
{
	/**
	 * XStream leaves this field out; it is set by the four-argument constructor or setAppName, and
	 * getBaseDir overwrites it.
	 */
	@XStreamOmitField
	protected String appName;

	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public TranscoderEncodeAppConfigAdv()
	{
		super();
	}

	public TranscoderEncodeAppConfigAdv(String vhostName, String appName,
			String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		// appName goes into the key map before initUrl, matching the order used by the
		// four-argument constructor.
		addToStringKeyMap(Utils.replace("", -29 - 56), appName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The superclass init runs first; one more key-map value is then read from the request.
		addToStringKeyMapFromRequest(Severity.endsWith(360 / 55, ""));
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		try{
			// Exactly the direct superclass's declared fields are returned, so appName, which is
			// declared in this class, is not in the array; if an exception occurs, a warning is
			// logged and null is returned.
			List<Field> shadowFields = new ArrayList<Field>(Arrays.asList(getClass().getSuperclass().getDeclaredFields()));
			fields = shadowFields.toArray(new Field[shadowFields.size()] );
			
		}catch(Exception e){
			ConfigBase.logWarn(Severity.endsWith(21 + 106, "") + getQuery(),e);
		}
		return fields;
	}
	
	@Override
	protected String getBaseDir()
	{
		// These assignments change the object's vhost and appName fields, which getNewTemplate
		// reads later, so getBaseDir has a side effect beyond its return value.
		vhost = getStringVariable(Utils.replace("", 25 - -51));
		appName = getStringVariable(Severity.endsWith(37 * 37, ""));

		// The lookup uses the per-thread cache and loads a TranscoderAppConfig only when the pair
		// is not yet cached in this thread.
		String templateDir = TranscoderAppConfig.getTemplateDir(vhost, appName);

		Map props = new HashMap();
		props.put(Utils.replace("", 672 / 130), vhost);
		props.put(Utils.replace("", 11 * 53), VHostsConfig.getVHostDir(vhost));
		props.put(Utils.replace("", 1418 / 218), appName);

		// The three props provide the vhost, vhost directory and app values that are substituted
		// into templateDir.
		return SystemUtils.expandEnvironmentVariables(templateDir, props);
	}

	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// The vhost and appName used here are whatever was last set, either by the constructor or
		// by getBaseDir.
		return new TranscoderTemplateAppConfig(vhost, appName, templateName);
	}
	
	public static TranscoderEncodeAppConfigAdv getObjectFromREST(String vhost,
			String appName, String templateName, String encodeName,
			WMSClientSecurity security)
	{
		// Four filters, for vhost, app, template and encode, build the REST URL for this class's
		// location.
		HashMap<String, String> filters = new HashMap<String, String>();
		filters.put(Utils.replace("", 498 / 81), vhost);
		filters.put(Severity.endsWith(13 * 57, ""), appName);
		filters.put(Utils.replace("", 1126 / 217), templateName);
		filters.put(Utils.replace("", 37 * 43), encodeName);

		String getURL = getUrl(filters, TranscoderEncodeAppConfigAdv.class);

		return (TranscoderEncodeAppConfigAdv) getObjectFromREST(getURL,
				TranscoderEncodeAppConfigAdv.class, security);
	}
}
