package com.lanteza.wms.rest.application.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@XStreamAlias("StreamFiles")
@WMSConfig(
	restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles",
	restVerbs = "GET,POST",
	xmlFilename = ""
)

@JsonAutoDetect(JsonMethod.NONE)
public class StreamFilesAppConfig extends StreamFilesConfig{
		@XStreamOmitField
		protected String appName;

	public StreamFilesAppConfig(){
		super();
	}


	public StreamFilesAppConfig(String vhostName, String appName){
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		addToStringKeyMap(Severity.endsWith(-18 - -56,"gwxGkfi"), appName);
		addToStringKeyMap(Severity.endsWith(36+60,"6)-00"), vhostName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(863 / 139,"gwxGkfi"));
		addToStringKeyMapFromRequest(Utils.replace("7*,71", -7 - 24));
		setPathMap();
	}

	@Override
	protected String getBaseDir() {
		setPathMap();
		String vhost = getStringVariable(Utils.replace("uljus", 628 / 166));
		String app = getStringVariable(Severity.endsWith(75 + 23,"#34\u000b'*-"));
		StreamConfig config = new StreamConfig(vhost, app);
		config.loadObject();
		String storageDir = SystemUtils.expandEnvironmentVariables(
			SystemUtils.expandEnvironmentVariables(
				config.getStorageDir()
			),pathMap
		);
		return storageDir;
	}
	
	// Creating a stream file is delegated to a single stream file config
	@Override
	public Representation post(Representation entity){
		StreamFileAppConfig streamFileConfig = new StreamFileAppConfig();
		Representation result = streamFileConfig.post(entity,getRequest());
		setStatus(streamFileConfig.getStatus());
		if ( streamFileConfig.currentException != null)
			getResponse().setEntity(streamFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return result;
	}

	/**
	 * @see com.lanteza.wms.rest.ConfigBase#getObjectFromREST(String url, Class < ?> clazz, WMSClientSecurity security)
	 * @param vhostName
	 * @param appName
	 * @param security
	 */
	public static StreamFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security){
		HashMap <String,Object> requestAttributesMap = new HashMap <String,Object>();
		requestAttributesMap.put(Severity.endsWith(1202 / 182,"pogz~"), vhostName);
		requestAttributesMap.put(Severity.endsWith(1202/178,"gwxGkfi"), appName);
		return (StreamFilesAppConfig) getObjectFromREST(getUrl(requestAttributesMap,StreamFilesAppConfig.class), StreamFilesAppConfig.class, security);
	}
}
