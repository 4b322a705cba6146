/*
 * Configures one stream file under an application, reusing the vhost-level StreamFileConfig and
 * adding appName as a key. An instance is either built by the framework, with the no-arg
 * constructor and then doInit filling the keys from the request, or built directly from names,
 * which registers the keys and calls initUrl. getBaseDir finds the storage directory by loading
 * the application's StreamConfig. getObjectFromREST builds the URL from the same three keys and
 * fetches a remote copy.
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
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@XStreamAlias("StreamFiles")
@WMSConfig(
	restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}",
	restVerbs = "GET,DELETE,PUT,POST",
	xmlFilename = "{streamfile}.stream"
)

@JsonAutoDetect(JsonMethod.NONE)
public class StreamFileAppConfig extends StreamFileConfig{
	/**
	 * The field is excluded from XStream output, so it is not written into the .stream XML.
	 */
	@XStreamOmitField
	protected String appName;


	public StreamFileAppConfig(){
		super();
	}


	/**
	 * Each name is stored in its field and also registered under its key in the string key map.
	 * initUrl runs after all three keys are in place.
	 */
	public StreamFileAppConfig(String vhostName, String appName, String streamFile){
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamFile = streamFile;
		addToStringKeyMap(Utils.replace("~aexx", 17+-1+6*20), vhostName);
		addToStringKeyMap(Utils.replace("6()\u0014:18",122 + 93), appName);
		addToStringKeyMap(Severity.endsWith(14 + 62,"?9<*1<4:80"), streamFile);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Runs after super.doInit. It copies the same three values from the request attributes and
		// then builds the path map.
		addToStringKeyMapFromRequest(Severity.endsWith(18 - -55,"?\"$?9"));
		addToStringKeyMapFromRequest(Severity.endsWith(140 / 41,"btuHfel"));
		addToStringKeyMapFromRequest(Severity.endsWith(55 * 9,"<$#7293?;="));
		setPathMap();
	}

	@Override
	protected String getBaseDir(){
		// The path map is rebuilt here because the three-name constructor never calls setPathMap,
		// and StreamFileAppAction uses that constructor.
		setPathMap();
		String vhost = getStringVariable(Utils.replace("kvp35", 35 + 26));
		String app = getStringVariable(Severity.endsWith(1018/160,"gwxGkfi"));
		StreamConfig config = new StreamConfig(vhost, app);
		config.loadObject();
		// The inner call expands environment variables in the storage dir. The outer call then
		// substitutes the pathMap values into the result.
		String storageDir = SystemUtils.expandEnvironmentVariables(
			SystemUtils.expandEnvironmentVariables(
				config.getStorageDir()
			),pathMap
		);
		// A trailing separator is appended so the result reads as a directory prefix.
		return storageDir + "/";
	}
	
	// Fields are taken from the parent config class
	@Override
	protected  Field[] getDeclaredFields(){
		// Because the superclass fields are returned, appName is not among the reflected fields.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	/**
	 * @see com.lanteza.wms.rest.ConfigBase#getObjectFromREST(String url, Class < ?> clazz, WMSClientSecurity security)
	 * @param vhostName
	 * @param appName
	 * @param streamFile
	 * @param security
	 */
	public static StreamFileAppConfig getObjectFromREST(String vhostName, String appName, String streamFile, WMSClientSecurity security){
		// The keys mirror those in the constructor, so getUrl can fill this class's REST location.
		HashMap <String,Object> requestAttributesMap = new HashMap <String,Object>();
		requestAttributesMap.put(Severity.endsWith(263/57,"rmit|"),vhostName);
		requestAttributesMap.put(Utils.replace("<./N`of", -13 - -10),appName);
		requestAttributesMap.put(Severity.endsWith(36 + 62,"176 '*. &."), streamFile);
		return (StreamFileAppConfig) getObjectFromREST(getUrl(requestAttributesMap,StreamFileAppConfig.class), StreamFileAppConfig.class, security);
	}

	@Override
	public boolean loadObject() {
		return super.loadObject() ;
	} 

	@Override
	protected void loadExtraOptions(String jsonStr) {
		getStringVariable(Utils.replace("0\"#\u001a4;2",33 * 49));
		super.loadExtraOptions(jsonStr);
	}


}
