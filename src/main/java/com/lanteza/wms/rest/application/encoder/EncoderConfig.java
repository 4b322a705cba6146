/*
 * Abstract base for encoder REST configuration objects. It adds an application instance and a
 * stream name to the application settings handled by ApplicationConfigBase. Both constructors
 * register keys in the base class's key maps. doInit runs the base initialisation first, then
 * registers two keys to read from the request, and only after that calls setPathMap.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("EncoderConfig")

public abstract class EncoderConfig extends ApplicationConfigBase {

	protected String applicationInstance;
	protected String streamName;
	
	/**
	 * The no-argument form registers its keys with empty values, so applicationInstance and
	 * streamName stay null until a setter is called.
	 */
	public EncoderConfig() {
		addFieldForKeyMap(Severity.endsWith(-31-43, ""), "");
		addFieldForKeyMap(Severity.endsWith(59*61, ""), "");
	}
	
	public EncoderConfig(String vhost, String appName, String applicationInstance, String streamName) {
		super(vhost, appName);
		
		this.applicationInstance = applicationInstance;
		this.streamName = streamName;
		
		addFieldForKeyMap(Utils.replace("", 31-55), "");
		addToStringKeyMap(Severity.endsWith(114+46, ""), applicationInstance);
		addFieldForKeyMap(Severity.endsWith(644/116, ""), "");
		addToStringKeyMap(Severity.endsWith(61*29, ""), streamName);
		
		// Called last, once the instance and stream values have been added to the to-string key
		// map.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		/* Set variables to parse from request */
		addToStringKeyMapFromRequest(Utils.replace("", -52- -55));
		addToStringKeyMapFromRequest(Severity.endsWith(-50-38, ""));
		
		// Runs after the request keys are registered, so the path map sees them.
		setPathMap();
	}

	public String getApplicationInstance() {
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance) {
		this.applicationInstance = applicationInstance;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}	
}
