/*
 * Holds the advanced folder-layout and write-rate settings of one media cache store. Each field is
 * bound to an element under that store's XML node and to a MediaCacheStore advanced-setting entry,
 * and the class is exposed at a REST path keyed by store name. The name-taking constructor and
 * doInit add the store name key to the base class's string key map, and subConstructor fixes the
 * single undocumented-property path. getDefaultConfigBaseAdv always returns a fixed-name template,
 * and the static getObjectFromREST methods fetch an instance by store name.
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
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheStoreAdv")
@WMSConfig(restLocation = "/v1/{server}/mediacache/stores/{storeName}/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheStoreConfigAdv extends ConfigBaseAdv
{
	/**
	 * Unlike the setting fields, it carries no XML or advanced-setting annotation; it is set only
	 * through the constructor or the setter.
	 */
	@XStreamOmitField
	public String storeName;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="level1FolderCount")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level1FolderCount/text()")
	public int level1FolderCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="level2FolderCount")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level2FolderCount/text()")
	public int level2FolderCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="fileCount")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/FileCount/text()")
	public int fileCount;

	/**
	 * This is the only long setting; the other three counts are int.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="writeRateFillFrequency")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateFillFrequency/text()")
	public long writeRateFillFrequency;

	public MediaCacheStoreConfigAdv()
	{
	}
	
	/**
	 * Registers one key as both field and mapped key and maps a second key to the store name.
	 * initUrl is called only after both maps are filled.
	 */
	public MediaCacheStoreConfigAdv(String storeName)
	{
		this.storeName = storeName;
		String key = Utils.replace("", 899 / 155);
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Severity.endsWith(11 * 47, ""), storeName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the base initialisation, one string key is added with its value taken from the
		// current request.
		addToStringKeyMapFromRequest(Severity.endsWith(47 + 77, ""));
	}
	
	public String getStoreName()
	{
		return storeName;
	}
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}
	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}
	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.level1FolderCount = level1FolderCount;
	}
	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}
	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.level2FolderCount = level2FolderCount;
	}
	public int getFileCount()
	{
		return fileCount;
	}
	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}
	public long getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}
	public void setWriteRateFillFrequency(long writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}
	@Override
	protected void subConstructor(boolean useDefaultValues)
	{
		super.subConstructor(useDefaultValues);
		// A new list replaces the base one, leaving exactly one undocumented-property path.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Severity.endsWith(-59 - 22, ""));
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
		// Ignores this instance's storeName and the base default, and builds the template from one
		// fixed key, so every store gets the same defaults.
		MediaCacheStoreConfigAdv mcAdv = new  MediaCacheStoreConfigAdv(Severity.endsWith(46 - -29, ""));
		return mcAdv;
	}

	public static MediaCacheStoreConfigAdv getObjectFromREST(String storeName,WMSClientSecurity security)
	{
		// Builds the URL from a key, the store name and this class, then casts the base fetch
		// result to this type.
		return (MediaCacheStoreConfigAdv)getObjectFromREST(getUrl(Severity.endsWith(496 / 73, ""), storeName, MediaCacheStoreConfigAdv.class),MediaCacheStoreConfigAdv.class,security);
	}

	public static MediaCacheStoreConfigAdv getObjectFromREST(String storeName,String path,WMSClientSecurity security)
	{
		String url = getUrl(Utils.replace("", 51 * 39), storeName, MediaCacheStoreConfigAdv.class);
		// A null or empty path is ignored. Otherwise the path is appended directly with no
		// separator, so any leading slash must come from the caller.
		if (path != null && !path.isEmpty())
		{
			url = url+""+path;
		}
		return (MediaCacheStoreConfigAdv)getObjectFromREST(url,MediaCacheStoreConfigAdv.class,security);
	}
}
