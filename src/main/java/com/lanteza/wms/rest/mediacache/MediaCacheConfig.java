/*
 * Holds the media cache config of MediaCache.xml as two lists, stores and sources, which the
 * WMSXMLList annotations map to nodes of that file. Jackson and XStream serialize the lists. The
 * getters hand out the live lists, so a caller that adds or removes entries changes this config
 * itself.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The media cache config: its stores and its sources, each keyed by name.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCache")
@WMSConfig(xmlFilename = "MediaCache.xml")
public class MediaCacheConfig extends ConfigBase
{
	/**
	 * One MediaCacheStoreConfig per node under /Root/MediaCacheStores, keyed under the name "name"
	 * by the text of its Name element. XStream writes the items inline as MediaCacheStore elements
	 * with no wrapping list element.
	 */
	@JsonProperty("mediaCacheStores")
	@XStreamImplicit(itemFieldName = "MediaCacheStore")
	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName = "name")
	protected List<MediaCacheStoreConfig> mediaCacheStores = new ArrayList<MediaCacheStoreConfig>();

	/**
	 * Same layout as the stores, for the nodes under /Root/MediaCacheSources, keyed by their Name
	 * text.
	 */
	@JsonProperty("mediaCacheSources")
	@XStreamImplicit(itemFieldName = "MediaCacheSource")
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName = "name")
	protected List<MediaCacheSourceConfig> mediaCacheSources = new ArrayList<MediaCacheSourceConfig>();

	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return mediaCacheStores;
	}

	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return mediaCacheSources;
	}
}
