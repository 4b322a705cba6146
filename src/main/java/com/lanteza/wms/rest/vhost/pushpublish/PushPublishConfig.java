/*
 * Exposes a virtual host's push-publish settings as a REST resource (GET and PUT), holding an
 * enable flag and a nested streams configuration. The constructors and doInit register the vhost
 * name as a key so URL placeholders can be resolved. loadObject fills in the nested streams object
 * when loading left it empty, points it at its own REST location on the same server and loads it
 * in turn.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias(value = "PushPublish")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish", restVerbs = "GET,PUT", xmlFilename = "")
public class PushPublishConfig extends ConfigBase {

	/**
	 * Omitted from XStream serialization; the constructor also registers it in the string key map.
	 */
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty(value = "enable")
	@XStreamAlias(value = "Enable")
	protected boolean enable;

	@JsonProperty(value = "pushPublishStreams")
	@XStreamAlias(value = "PushPublishStreams")
	protected PushPublishStreamsConfig pushPublishStreams;

	public PushPublishConfig() {
		addFieldForKeyMap(Utils.replace("rmit|", 4), "vhostName");
	}

	public PushPublishConfig(String vhostName) {
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.endsWith(161, ""), vhostName);
		initUrl();
		addFieldForKeyMap(Utils.replace("3.(;=", 69), "vhostName");
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public PushPublishStreamsConfig getPushPublishStreams() {
		return pushPublishStreams;
	}

	public void setPushPublishStreams(PushPublishStreamsConfig pushPublishStreams) {
		this.pushPublishStreams = pushPublishStreams;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(125, ""));
		addFieldForKeyMap(Utils.replace(",33.*", -38), "vhostName");
	}

	/**
	 * Always reports the resource as present, so GET and PUT work without any prior creation step.
	 */
	@Override
	public boolean exists() {
		return true;
	}

	/**
	 * @see com.lanteza.wms.rest.ConfigBase#isValid(javax.validation.
	 *      ConstraintValidatorContext)
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * @see com.lanteza.wms.rest.ConfigBase#hasWarnings
	 */
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean loadObject() {
		super.loadObject();
		// The child is built only when loading did not supply one, so stream data that was already
		// loaded is kept.
		if (pushPublishStreams == null) {
			pushPublishStreams = new PushPublishStreamsConfig(vhostName);
			WMSConfig ann = PushPublishStreamsConfig.class.getAnnotation(WMSConfig.class);
			// The child's URL joins the server part of this object's restURI with the template
			// from the child's WMSConfig annotation, and resolveVariables then substitutes
			// placeholders such as {vhost}.
			String url = getServerFromUri(restURI) + ann.restLocation();
			url = resolveVariables(url);
			pushPublishStreams.setRestURI(url);
			pushPublishStreams.loadObject();
		}
		// Returns true whatever the superclass load returned.
		return true;
	}
}
