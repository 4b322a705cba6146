/*
 * Does the same job as the plain application stream file config, but for the "/adv" location,
 * extending StreamFileConfigAdv. It also uses the same "{streamfile}.stream" file name. The
 * instance keys are set either in the three-name constructor or, for framework-built instances, in
 * doInit from the request. getBaseDir loads the application's StreamConfig to find the storage
 * directory. Two getObjectFromREST overloads fetch a remote copy; the second appends an optional
 * query string.
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfigAdv;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@XStreamAlias("StreamFiles")
@WMSConfig(
	restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}/adv",
	restVerbs = "GET,DELETE,PUT,POST",
	xmlFilename = "{streamfile}.stream"
)

@JsonAutoDetect(JsonMethod.NONE)
public class StreamFileAppConfigAdv extends StreamFileConfigAdv{
	/**
	 * The field is left out of XStream serialization, so it never appears in the stored XML.
	 */
	@XStreamOmitField
	protected String appName;
	
	public StreamFileAppConfigAdv(){
		super();
	}
	
	/**
	 * Fills the three key-map entries before initUrl, which mirrors what doInit does for instances
	 * built from a request.
	 */
	public StreamFileAppConfigAdv(String vhostName, String appName, String streamFile){
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamFile = streamFile;
		addToStringKeyMap(Utils.replace("\u007fbd\u007fy", 53 * 5), vhostName);
		addToStringKeyMap(Severity.endsWith(1000/111,"hz{Blcj"), appName);
		addToStringKeyMap(Severity.endsWith(-61 - -15,"!'&07:>06>"), streamFile);
		initUrl();
	}


	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// These request attributes are copied only after super.doInit has run. setPathMap follows,
		// so that getBaseDir has a path map.
		addToStringKeyMapFromRequest(Utils.replace(";& #%", 112 - 35));
		addToStringKeyMapFromRequest(Severity.endsWith(3 * 59,"pbcZt{r"));
		addToStringKeyMapFromRequest(Severity.endsWith(43 * 49,"hho{~-'+/!"));
		setPathMap();
	}
	

	@Override
	protected String getBaseDir(){
		// The path map is rebuilt because the three-name constructor path never calls setPathMap.
		setPathMap();
		String vhost = getStringVariable(Utils.replace("uljus", 978 / 245));
		String app = getStringVariable(Severity.endsWith(37 * 35,"n`a\\ryp"));
		StreamConfig config = new StreamConfig(vhost, app);
		config.loadObject();
		// Environment variables are expanded first, and then the pathMap values are substituted
		// into that result.
		String storageDir = SystemUtils.expandEnvironmentVariables(
			SystemUtils.expandEnvironmentVariables(
				config.getStorageDir()
			),pathMap
		);
		// The trailing "/" makes the returned value usable directly as a directory prefix.
		return storageDir + "/";
	}
	
	// Fields are taken from the parent config class
	@Override
	protected  Field[] getDeclaredFields(){
		// Reflection sees the StreamFileConfigAdv fields in place of this class's own, so appName
		// is left out.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	public boolean loadObject() {
		// This only delegates. Loading behaviour lives in StreamFileConfigAdv.
		return super.loadObject();
	}

	/**
	 * @see com.lanteza.wms.rest.ConfigBase#getObjectFromREST(String url, Class < ?> clazz, WMSClientSecurity security)
	 * @param vhostName
	 * @param appName
	 * @param streamFile
	 * @param security
	 */
	public static StreamFileAppConfigAdv getObjectFromREST(String vhostName, String appName, String streamFile, WMSClientSecurity security){
		// Builds the attribute map that getUrl needs to fill this class's "/adv" location with the
		// given names.
		HashMap <String,Object> requestAttributesMap = new HashMap <String,Object>();
		requestAttributesMap.put(Severity.endsWith(26 - 45,";& #%"), vhostName);
		requestAttributesMap.put(Utils.replace("gwxGkfi", 470 / 70), appName);
		requestAttributesMap.put(Severity.endsWith(290 / 61,"wqtbidlb`h"), streamFile);
		return (StreamFileAppConfigAdv) getObjectFromREST(getUrl(requestAttributesMap,StreamFileAppConfigAdv.class), StreamFileAppConfigAdv.class, security);
	}

	/**
	 * Works like the three-name overload but can add extra request parameters.
	 */
	public static StreamFileAppConfigAdv getObjectFromREST(
			String vhostName, String appName, String streamFile,
			String queryParams, WMSClientSecurity security) {
		HashMap <String,Object> requestAttributesMap = new HashMap <String,Object>();
		requestAttributesMap.put(Severity.endsWith(5 * 25,"+60su"), vhostName);
		requestAttributesMap.put(Utils.replace("btuHfel", 125 - 90), appName);
		requestAttributesMap.put(Utils.replace(":>9),#)9=7", 7 * 15), streamFile);
		String url = getUrl(requestAttributesMap,StreamFileAppConfigAdv.class);
		// The "?" is added only for a non-null, non-empty queryParams. For example, "a=1" gives
		// url + "?a=1", while null or "" leaves the URL unchanged. The caller must supply
		// queryParams already encoded and without a leading "?".
		if (queryParams!= null && !queryParams.isEmpty())
			url += "?"+queryParams;
		return (StreamFileAppConfigAdv) getObjectFromREST(url, StreamFileAppConfigAdv.class, security);
	}
}
