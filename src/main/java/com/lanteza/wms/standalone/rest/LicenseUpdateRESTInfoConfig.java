/*
 * Exposes the REST info configuration at /restinfo for GET, tied to Server.xml, with the license
 * flag starting out invalid and field reflection pointed at the parent class.
 */
package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;

import java.lang.reflect.Field;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * With JsonMethod.NONE, Jackson auto-detects no members, so only explicitly annotated properties
 * are serialized.
 */
@JsonAutoDetect(JsonMethod.NONE)  
@XStreamAlias("RESTInfo")
@WMSConfig(  
		restLocation="/restinfo",
		restVerbs="GET",
		xmlFilename="Server.xml")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig 
{
	public LicenseUpdateRESTInfoConfig()
	{
		setLicenseValid(Boolean.FALSE);
	}
	
	@Override
	protected Field[] getDeclaredFields() 
	{
		// Returns the fields of RESTInfoConfig itself rather than this subclass, so reflection
		// over fields sees the parent's declared fields.
		return RESTInfoConfig.class.getDeclaredFields();
	} 	
}
