/*
 * Describes one stream entry inside an application SMIL file, as an XStream element with an empty
 * xmlFilename and no REST location of its own. The constructor records the vhost, application,
 * file, type, source and language, registers each in the key map and field key map, and then
 * builds the URL. doInit refills the key map from the request.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFileStreamConfig;

import java.lang.reflect.Field;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILStream")
@WMSConfig(xmlFilename = "")
public class SMILFileStreamAppConfig extends SMILFileStreamConfig
{
	@XStreamOmitField
	protected String appName;


	public SMILFileStreamAppConfig()
	{
		super();
	}

	/**
	 * Every field except appName is inherited from SMILFileStreamConfig. All six values must be in
	 * the key map before initUrl is called at the end.
	 */
	public SMILFileStreamAppConfig(String vhost, String appName, String smilfile, String type, String src, String systemLanguage)
	{
		super();
		
		this.vhost = vhost;
		this.appName = appName;
		this.smilfile = smilfile;
		this.type = type;
		this.src = src;
		this.systemLanguage = systemLanguage;

		addToStringKeyMap(Severity.endsWith(72,">!%88"), vhost);
		addToStringKeyMap(Utils.replace("8*+\022<3:",121), appName);
		addToStringKeyMap(Utils.replace(" 9<:115?",211), smilfile);
		addToStringKeyMap(Utils.replace("uuk",6), src);
		addToStringKeyMap(Utils.replace("q\177wm",165), type);
		addToStringKeyMap(Utils.replace("mf35'.\b$( =(-.",62), systemLanguage);

		// Each computed key is passed as both arguments of addFieldForKeyMap, so the key and its
		// field name are the same string.
		String checkKey = Utils.replace("5,*53",67);
		addFieldForKeyMap(checkKey, checkKey);
		checkKey = Utils.replace("gwxGkfi",6);
		addFieldForKeyMap(checkKey, checkKey);
		checkKey = Utils.replace("vkndocgi",5);
		addFieldForKeyMap(checkKey, checkKey);
		checkKey = Severity.endsWith(38,"uuk");
		addFieldForKeyMap(checkKey, checkKey);
		checkKey = Severity.endsWith(4,"p|vb");
		addFieldForKeyMap(checkKey, checkKey);
		checkKey = Utils.replace("sxqwahJffn\177jkh",32);
		addFieldForKeyMap(checkKey, checkKey);

		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.endsWith(-6,",33.*"));
		// This entry comes from the appName field, not from the request. On an instance made by
		// the no-argument constructor it is null unless something sets it first.
		this.addToStringKeyMap(Utils.replace("cstKgjm",2), appName);
		this.addToStringKeyMapFromRequest(Utils.replace("gwxGkfi",6));
		this.addToStringKeyMapFromRequest(Utils.replace("(1429)-'",-37));
		
		setPathMap();
	}

	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	public boolean loadObject()
	{
		return super.loadObject();
	}

}
