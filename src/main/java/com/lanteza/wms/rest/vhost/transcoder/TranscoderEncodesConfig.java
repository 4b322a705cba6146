/*
 * Lists the encodes of one transcoder template as name-and-link pairs and hands the creation of a
 * new encode to the single-encode resource. loadObject loads the template named by vhostName and
 * templateName, then rebuilds encodes from the template's entries. The two-argument constructor
 * puts both names in the string key map and then calls initUrl, while doInit takes the same keys
 * from the incoming request. The static getObjectFromREST builds that key map itself to fetch a
 * copy over REST.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encodes")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes", restVerbs = "GET,POST", xmlFilename = "{templateName}.xml")
public class TranscoderEncodesConfig extends ConfigBase
{
	@XStreamOmitField
	public String vhostName;
	
	@XStreamOmitField
	public String templateName;

	/**
	 * Written as repeated Encode elements with no wrapping element. It starts non-null so that
	 * loadObject can clear it on a fresh instance; passing null to setEncodes would make the next
	 * loadObject throw.
	 */
	@JsonProperty("encodes")
	@XStreamImplicit(itemFieldName="Encode")
	protected List<ShortObject> encodes = new ArrayList<ShortObject>();
	
	public TranscoderEncodesConfig()
	{
		addFieldForKeyMap(Utils.replace("8'?\"&", -33 - 17), "vhostName");

		String jsonName = Severity.endsWith(96 + 124, "(83/, 6&\n$+\"");
		addFieldForKeyMap(jsonName, jsonName);
	}
	
	public TranscoderEncodesConfig(String vhostName, String templateName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		addToStringKeyMap(Utils.replace("uljus", -33 - 60), vhostName);
		addToStringKeyMap(Severity.endsWith(46 + 39, "!3:(5;/9\u0013?2%"), templateName);
		
		// Runs only after both names are in the string key map.
		initUrl();

		// The vhost key maps to the field name "vhostName", while the template entry below uses
		// one string for both key and field.
		addFieldForKeyMap(Severity.endsWith(46 - -48, "(7/26"), "vhostName");

		String jsonName = Utils.replace("$4?#84\"2\u001687>", 3 - 19);
		addFieldForKeyMap(jsonName, jsonName);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// On the server side the names come from the request rather than from the constructor.
		addToStringKeyMapFromRequest(Utils.replace("}db}{", 43 * 33));
		addToStringKeyMapFromRequest(Severity.endsWith(69 + 80, "aszhu{oyS\u007fre"));
		
		addFieldForKeyMap(Severity.endsWith(29 * 49, "{f`ce"), "vhostName");

		String jsonName = Severity.endsWith(1661 / 243, "rbeyfjxh@n}t");
		addFieldForKeyMap(jsonName, jsonName);
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<ShortObject> getEncodes()
	{
		return encodes;
	}

	public void setEncodes(List<ShortObject> encodes)
	{
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Always false, with no call to the superclass.
		return false;
	}

	@Override
	public boolean loadObject()
	{
		TranscoderTemplateConfig template = new TranscoderTemplateConfig(vhostName, templateName);
		if (!template.loadObject())
			return false;
		// Clearing before refilling keeps repeated loads from duplicating entries. A failed
		// template load returns above, so the previous list stays untouched.
		encodes.clear();
		for(TranscoderEncodeConfig encode : template.getEncodes())
		{
			// With restURI ".../encodes" and an encode named "720p", the link is
			// ".../encodes/720p".
			ShortObject shortObject = new ShortObject(encode.encodeName, restURI+"/"+encode.encodeName);
			encodes.add(shortObject);
		}
		// Reports success once the template has loaded.
		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		// A fresh single-encode object does the work, and its status is copied to this response.
		// If it recorded an exception, that exception's XML replaces the response entity.
		TranscoderEncodeConfig transcoderEncodeConfig = new TranscoderEncodeConfig();
		Representation response = transcoderEncodeConfig.post(entity, getRequest());
		setStatus(transcoderEncodeConfig.getStatus());
		if (transcoderEncodeConfig.currentException != null)
			getResponse().setEntity(transcoderEncodeConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return response;
	}
	
	

	public static TranscoderEncodesConfig getObjectFromREST(String vhost, String templateName, WMSClientSecurity security)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.replace("yx~ag", -42 - 39), vhost);
		stringKeyMap.put(Severity.endsWith(216 / 32, "rbeyfjxh@n}t"), templateName);
		return (TranscoderEncodesConfig)getObjectFromREST(getUrl(stringKeyMap, TranscoderEncodesConfig.class), TranscoderEncodesConfig.class, security);
	}

}
