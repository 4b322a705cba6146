/*
 * Holds the advanced tuning settings of one media cache source. Each public field is bound to an
 * element or property under that source's entry in the media cache XML through the WMSXMLVariable,
 * WMSXMLProperty and WMSXMLAdvSetting annotations, and WMSConfig ties the class to a REST path
 * keyed by server and source name. The name-taking constructor and doInit both add entries to the
 * base class's string key map. getDefaultConfigBaseAdv picks a template instance from the source
 * name and type, and the static getObjectFromREST methods build the resource URL and cast the base
 * class's fetch result to this type.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSourceAdv")
@WMSConfig(restLocation = "/v1/{server}/mediacache/sources/{sourceName}/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheSourceConfigAdv extends ConfigBaseAdv
{
	/**
	 * Excluded from XStream output, but getDefaultConfigBaseAdv and getDefalutXMLFilename both
	 * call equals on it, so it must be non-null before either of them runs.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	public String sourceName;
	
	/**
	 * Read only on the non-matching branch of getDefaultConfigBaseAdv, where it must be non-null
	 * because equals is called on it.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	public String type;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="defaultBlockSize")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	public String defaultBlockSize;
		
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAhead")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	public boolean readAhead;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAheadThreshold")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	public int readAheadThreshold;

	/**
	 * From here on, settings are bound with WMSXMLProperty as a named property under the source's
	 * node rather than as an xpath to a child element. Their WMSXMLAdvSetting section is
	 * FileSource or HTTPSource instead of MediaCacheSource.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="FileSource", name="fileReadRetries")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="fileReadRetries")
	public int fileReadRetries;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadTimeout")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadTimeout")
	public int httpReadTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="maxPoolSize")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="maxPoolSize")
	public int maxPoolSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpConnectionTimeout")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpConnectionTimeout")
	public int httpConnectionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadRetries")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadRetries")
	public int httpReadRetries;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpSendBufferSize")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpSendBufferSize")
	public int httpSendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReceiveBufferSize")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReceiveBufferSize")
	public int httpReceiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="closeConnectOnBadContentLength")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="closeConnectOnBadContentLength")
	public boolean closeConnectOnBadContentLength;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyHost")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyHost")
	public String proxyHost;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyPort")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyPort")
	public int proxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="requestFullURL")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="requestFullURL")
	public boolean requestFullURL;

	/**
	 * Registers no keys, builds no URL and leaves sourceName null, unlike the name-taking
	 * constructor.
	 */
	public MediaCacheSourceConfigAdv()
	{
	}
	
	/**
	 * Stores the name, registers one key as both field and mapped key, and maps a second key to
	 * the name. initUrl is called only after both key maps are filled.
	 */
	public MediaCacheSourceConfigAdv(String sourceName)
	{
		this.sourceName = sourceName;
		String key = Severity.endsWith(77 + 13, "");
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Severity.endsWith(5 - -4, ""),sourceName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The base initialisation runs first; then one string key is added whose value is read
		// from the current request rather than passed in.
		addToStringKeyMapFromRequest(Utils.replace("", 37 - 55));
	}
	
	public String getSourceName()
	{
		return sourceName;
	}
	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}
	@Override
	protected void subConstructor(boolean useDefaultValues)
	{
		super.subConstructor(useDefaultValues);
		// A new list replaces whatever the base subConstructor left, so this class ends up with
		// exactly one path for undocumented properties.
		pathsForUndocumentedProperties = new ArrayList <String>();
		pathsForUndocumentedProperties.add(Utils.replace("", 569 / 109));
	}
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		// Starts from the base default. When sourceName equals the first key, a fixed-name
		// instance replaces it. Otherwise type is compared against three keys in turn, and the
		// first match selects a differently named instance. With no match, the base default is
		// returned unchanged.
		ConfigBaseAdv mcAdv = super.getDefaultConfigBaseAdv();
		if(sourceName.equals(Utils.replace("", 49 * 55)))
		{
			mcAdv = new MediaCacheSourceConfigAdv(Severity.endsWith(-38 - 37, ""));
		}
		else
		{
			if(type.equals(Utils.replace("", 25 * 51)))
			{
				mcAdv = new MediaCacheSourceConfigAdv(Severity.endsWith(57 * 37, ""));
			}
			else if(type.equals(Utils.replace("", 447 / 82)))
			{
				mcAdv = new MediaCacheSourceConfigAdv(Severity.endsWith(523 / 143, ""));
			}
			else if(type.equals(Severity.endsWith(266 / 45, "")))
			{
				mcAdv = new MediaCacheSourceConfigAdv(Severity.endsWith(21 * 7, ""));
			}
		}
		return mcAdv;
	}

	@Override
	protected String getDefalutXMLFilename()
	{
		// Only a source whose name equals this key keeps the base class's default XML filename;
		// every other source gets the filename returned by Severity.endsWith.
		if(sourceName.equals(Severity.endsWith(-27 - 27, "")))
		{
			return super.getDefalutXMLFilename();
		}
		return Severity.endsWith(330 / 94, "");
	}

	public static MediaCacheSourceConfigAdv getObjectFromREST(String sourceName,WMSClientSecurity security)
	{
		// Builds the URL from a key, the source name and this class, then casts the base fetch
		// result; a null result passes through the cast as null.
		return (MediaCacheSourceConfigAdv)getObjectFromREST(getUrl(Utils.replace("", 554 / 131), sourceName, MediaCacheSourceConfigAdv.class),MediaCacheSourceConfigAdv.class,security);
	}

	public static MediaCacheSourceConfigAdv getObjectFromREST(String sourceName,String path,WMSClientSecurity security)
	{
		String url = getUrl(Severity.endsWith(1077 / 224, ""), sourceName, MediaCacheSourceConfigAdv.class);
		// A null or empty path leaves the URL as built. Otherwise the path is appended with no
		// separator, so the caller must supply any leading slash.
		if (path != null && !path.isEmpty())
		{
			url = url+""+path;
		}
		return (MediaCacheSourceConfigAdv)getObjectFromREST(url,MediaCacheSourceConfigAdv.class,security);
	}
}
