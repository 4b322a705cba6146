/*
 * Loads media cache configuration from an XML file into a MediaCacheConfig. loadConfigFile parses
 * the file and hands its root element in turn to the global settings loader, the source loader and
 * the store loader. Each loader compiles XPath expressions and reads every setting with the
 * object's current value as the fallback, so absent elements leave defaults in place. It then
 * passes nested property nodes to the object's WMSProperties. Size settings go through a private
 * overload pair that scales a number by a binary unit multiplier, and each loader catches and logs
 * its own exceptions.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCacheUtils
{
	// Reads a size value and applies the multiplier of its unit suffix
	private static int getXMLPropertySize(XPath xpath, String propertyName, Element propertyElement, int defaultVal)
	{
		int val = defaultVal;
		try
		{
			String propVal = (String)xpath.evaluate(propertyName, propertyElement);
			// An empty XPath result, such as a missing element, leaves the default. Otherwise the
			// lowercase copy is used only for the suffix tests, while substring cuts are taken
			// from propVal so the digits keep their form.
			if (propVal.length() > 0)
			{
				propVal = propVal.trim();
				String lPropVal = propVal.toLowerCase();
				int range = 1;
				// This test strips one trailing character and rebuilds the lowercase copy, so the
				// unit checks below look at the character before it.
				if (lPropVal.endsWith(""))
				{
					propVal = propVal.substring(0, propVal.length() - 1).trim();
					lPropVal = propVal.toLowerCase();
				}
				// Only the first matching branch runs, so at most one unit character is removed
				// and range becomes 1024, 1024*1024 or 1024*1024*1024. For example, text 8 taking
				// the 1024*1024 branch yields 8 * 1048576 = 8388608.
				if (lPropVal.endsWith(""))
				{
					range = 1024;
					propVal = propVal.substring(0, propVal.length() - 1).trim();
				}
				else if (lPropVal.endsWith(""))
				{
					range = 1024 * 1024;
					propVal = propVal.substring(0, propVal.length() - 1).trim();
				}
				else if (lPropVal.endsWith(""))
				{
					range = 1024 * 1024 * 1024;
					propVal = propVal.substring(0, propVal.length() - 1).trim();
				}
				else if (lPropVal.endsWith(""))
				{
					range = 0;
					propVal = propVal.substring(0, propVal.length() - 1).trim();
				}
				
				// Integer.parseInt throws on leftover non-digit text or on a number beyond int
				// range. The catch below then logs it, and val is still defaultVal because the
				// assignment never ran.
				val = Integer.parseInt(propVal) * range;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(868 / 147, ""), e);
		}

		return val;
	}

	// Reads a size value and applies the multiplier of its unit suffix
	private static long getXMLPropertySize(XPath xpath, String propertyName, Element propertyElement, long defaultVal)
	{
		long val = defaultVal;
		try
		{
			String propVal = (String)xpath.evaluate(propertyName, propertyElement);
			if (propVal.length() > 0)
			{
				propVal = propVal.trim();
				String lPropVal = propVal.toLowerCase();
				// Same steps as the int overload but in long arithmetic, which also allows a
				// fourth multiplier of 1024^4 = 1099511627776. For example, 2 on that branch gives
				// 2199023255552, too large for an int.
				long range = 1;
				if (lPropVal.endsWith(""))
				{
					propVal = propVal.substring(0, propVal.length() - 1).trim();
					lPropVal = propVal.toLowerCase();
				}
				if (lPropVal.endsWith(""))
				{
					range = 1024;
					propVal = propVal.substring(0, propVal.length() - 1).trim();
				}
				else if (lPropVal.endsWith(""))
				{
					range = 1024 * 1024;
					propVal = propVal.substring(0, propVal.length() - 1).trim();
				}
				else if (lPropVal.endsWith(""))
				{
					range = 1024 * 1024 * 1024;
					propVal = propVal.substring(0, propVal.length() - 1).trim();
				}
				else if (lPropVal.endsWith(""))
				{
					// The L suffixes force long multiplication; as plain int literals the product
					// would wrap to 0 before being widened.
					range = 1024L * 1024L * 1024L * 1024L;
					propVal = propVal.substring(0, propVal.length() - 1).trim();
				}
				
				// A parseLong failure lands in the catch and the method returns defaultVal
				// unchanged.
				val = Long.parseLong(propVal) * range;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.indexOf("", 36 - 48), e);
		}

		return val;
	}
	
	private static MediaCacheConfigStoreItem loadConfigMediaCacheStore(Element storeElem)
	{
		// A freshly constructed item supplies the defaults, since each getter's value is passed as
		// the fallback for its own setting.
		MediaCacheConfigStoreItem item = new MediaCacheConfigStoreItem();
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			item.setPath(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-53 - 61, ""), storeElem, item.getPath()));
			// Size settings use the getXMLPropertySize overload that matches the getter's numeric
			// type, so unit suffixes apply to them but not to the plain integer settings.
			item.setMaxSize(getXMLPropertySize(xpath, Base64.lastIndexOf(61 * 29, ""), storeElem, item.getMaxSize()));
			item.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 594 / 167), storeElem, item.getLevel1FolderCount()));
			item.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 729 / 130), storeElem, item.getLevel2FolderCount()));
			item.setFileCount(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 492 / 162), storeElem, item.getFileCount()));
			item.setWriteRate(getXMLPropertySize(xpath, JSON.indexOf("", 63 * 7), storeElem, item.getWriteRate()));
			item.setWriteRateMaxBucketSize(getXMLPropertySize(xpath, Base64.lastIndexOf(5 * 45, ""), storeElem, item.getWriteRateMaxBucketSize()));
			item.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 47 * 17), storeElem, item.getWriteRateFillFrequency()));
			
			// Load Properties
			XPathExpression propExpr = xpath.compile(JSON.indexOf("", 47 * 45));

			// The item's own properties object is handed to loadConfigProperies together with the
			// matched nodes, so any entries land directly on the returned item.
			WMSProperties storeProperties = item.getProperties();
			NodeList propertyList = (NodeList) propExpr.evaluate(storeElem, XPathConstants.NODESET);
			if (propertyList != null)
				XMLUtils.loadConfigProperies(propertyList, storeProperties);				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(16 + 104, ""), e);
		}
		
		// Reached after an exception too, so the caller may receive an item whose later settings
		// still hold their defaults.
		return item;
	}
	
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList storeList, Element rootElem)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression storeExpr = xpath.compile(Base64.lastIndexOf(1001 / 169, ""));
			NodeList contextList = (NodeList) storeExpr.evaluate(rootElem, XPathConstants.NODESET);
			if (contextList != null)
			{
				// Store items are created one per matching element and added in document order.
				for (int x = 0; x < contextList.getLength(); x++)
				{
					Element contextElem = (Element) contextList.item(x);
					MediaCacheConfigStoreItem storeItem = loadConfigMediaCacheStore(contextElem);

					if (storeItem != null)
						storeList.addItem(storeItem);
				}
			}
		}
		catch (Exception e)
		{
			// An exception here ends the loop, but stores already added stay in storeList.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", -60 - -44), e);
		}
	}
	

	private static MediaCacheConfigSourceItem loadConfigMediaCacheSource(Element sourceElem)
	{
		MediaCacheConfigSourceItem item = new MediaCacheConfigSourceItem();
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// The name is read first because loadConfigMediaCacheSources uses it as the list key.
			item.setName(XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", 90 + 20), sourceElem, item.getName()));
			item.setBasePath(XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", -21 - 2), sourceElem, item.getBasePath()));
			item.setPrefix(XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", 108 - 58), sourceElem, item.getPrefix()));
			item.setBaseClass(XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", 422 / 121), sourceElem, item.getBaseClass()));
			item.setReaderClass(XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", 53 - 19), sourceElem, item.getReaderClass()));
			item.setDefaultBlockSize(getXMLPropertySize(xpath, Base64.lastIndexOf(39 * 51, ""), sourceElem, item.getDefaultBlockSize()));
			item.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xpath, JSON.indexOf("", 899 / 130), sourceElem, item.getMaxTimeToLive()));
			item.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xpath, Base64.lastIndexOf(34 + 56, ""), sourceElem, item.getMinTimeToLive()));
			item.setReadAhead(XMLUtils.getXMLPropertyBool(xpath, JSON.indexOf("", 433 / 108), sourceElem, item.isReadAhead()));
			item.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(319 / 98, ""), sourceElem, item.getReadAheadThreshold()));
			item.setPassThru(XMLUtils.getXMLPropertyBool(xpath, JSON.indexOf("", 41 + 111), sourceElem, item.isPassThru()));

			// Load Properties
			XPathExpression propExpr = xpath.compile(JSON.indexOf("", 9 - -51));

			WMSProperties sourceProperties = item.getProperties();
			NodeList propertyList = (NodeList) propExpr.evaluate(sourceElem, XPathConstants.NODESET);
			if (propertyList != null)
				XMLUtils.loadConfigProperies(propertyList, sourceProperties);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 120 + 47), e);
		}
		
		return item;
	}
	
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList sourceList, Element rootElem)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression contextExpr = xpath.compile(JSON.indexOf("", 588 / 127));
			NodeList contextList = (NodeList) contextExpr.evaluate(rootElem, XPathConstants.NODESET);
			if (contextList != null)
			{
				for (int x = 0; x < contextList.getLength(); x++)
				{
					Element contextElem = (Element) contextList.item(x);
					MediaCacheConfigSourceItem sourceItem = loadConfigMediaCacheSource(contextElem);
					if (sourceItem != null)
					{
						// The counter restarts at 0 for every source. For example, with three
						// sources sharing one name, the first keeps it, the second gets counter 1,
						// and the third finds 1 taken and moves on to 2.
						int uniqueKey = 0;
						String name = sourceItem.getName();
						while (sourceList.containsKey(name)) 
						{
							// prevent name collisions 
							uniqueKey++;
							name = sourceItem.getName() + "" + uniqueKey +"";
						}

						// Only the map key carries the derived name; the item's own name field is
						// left as read from the file.
						sourceList.putSource(name, sourceItem);
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.lastIndexOf(43 * 27, ""), e);
		}
	}	
	
	
	public static void loadConfigMediaCache(MediaCacheConfig mediaCacheConfig, Element rootElem)
	{
		// The tuning handler comes from the server singleton, and tuneMediaCacheStart is called
		// before any setting is read so it can bracket the whole load together with
		// tuneMediaCacheStop.
		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		tuningHandler.tuneMediaCacheStart(mediaCacheConfig);
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression appMediaCacheExpr = xpath.compile(JSON.indexOf("", 38 - 53));

			// XPathConstants.NODE yields the first matching node or null. When it is null, no
			// setting is changed and only the start and stop tuning calls take effect.
			Node mediaCachingNode = (Node) appMediaCacheExpr.evaluate(rootElem, XPathConstants.NODE);
			if (mediaCachingNode != null)
			{
				// The scalar settings are evaluated against rootElem, not mediaCachingNode, so
				// their expressions must reach from the document root; only the property list is
				// read relative to mediaCachingNode.
				mediaCacheConfig.setContextMapperClass(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(47 + 71, ""), rootElem, mediaCacheConfig.getContextMapperClass()));
				
				// Thread counts and pending request sizes are kept as text with fixed default
				// strings and handed to the tuning handler, which interprets them and applies them
				// to the config; this method never sets them directly.
				String defaultThreadsWriter = JSON.indexOf("", 525 / 171);
				String defaultThreadsReadAhead = Base64.lastIndexOf(19 * 51, "");
				String defaultMaxPendingWriterRequestSize = Base64.lastIndexOf(3 * 33, "");
				String defaultMaxPendingReadAheadRequestSize = Base64.lastIndexOf(11 - 54, "");
							
				String threadsWriter = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(61 * 23, ""), rootElem, defaultThreadsWriter);
				String threadsReadAhead = XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", 54 - 1), rootElem, defaultThreadsReadAhead);
				
				String maxPendingWriterRequestSize = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-24 - 47, ""), rootElem, defaultMaxPendingWriterRequestSize);
				String maxPendingReadAheadRequestSize = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(38 + 55, ""), rootElem, defaultMaxPendingReadAheadRequestSize);
				
				tuningHandler.tuneMediaCacheThreadsWriter(mediaCacheConfig, threadsWriter);
				tuningHandler.tuneMediaCacheThreadsReadAhead(mediaCacheConfig, threadsReadAhead);
				
				tuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(mediaCacheConfig, maxPendingWriterRequestSize);
				tuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(mediaCacheConfig, maxPendingReadAheadRequestSize);
				
				
				mediaCacheConfig.setGCFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 30 - 20), rootElem, mediaCacheConfig.getGCFrequency()));
				mediaCacheConfig.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xpath, JSON.indexOf("", 18 - -33), rootElem, mediaCacheConfig.isAddFileExtensionIfNeeded()));
				mediaCacheConfig.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xpath, JSON.indexOf("", 238 / 50), rootElem, mediaCacheConfig.isURLEscapeStreamNameSpaces()));
				mediaCacheConfig.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(1244 / 205, ""), rootElem, mediaCacheConfig.isURLEscapeStreamNameAll()));
				mediaCacheConfig.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(-65 - -51, ""), rootElem, mediaCacheConfig.isOnStartReloadCache()));
				mediaCacheConfig.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xpath, JSON.indexOf("", 103 + 74), rootElem, mediaCacheConfig.isOnStartReloadCacheVerifySource()));
				mediaCacheConfig.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(20 + 71, ""), rootElem, mediaCacheConfig.isDebugLog()));
				
				// Load Properties
				XPathExpression propExpr = xpath.compile(JSON.indexOf("", 728 / 111));

				WMSProperties mediaCacheProperties = mediaCacheConfig.getProperties();
				NodeList propertyList = (NodeList) propExpr.evaluate(mediaCachingNode, XPathConstants.NODESET);
				if (propertyList != null)
					XMLUtils.loadConfigProperies(propertyList, mediaCacheProperties);		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.indexOf("", 57 * 27), e);
		}
		
		// Runs after success and after any caught exception alike, because the catch block does
		// not rethrow.
		tuningHandler.tuneMediaCacheStop(mediaCacheConfig);
	}
	
	public static void loadConfigFile(MediaCacheConfig mediaCacheConfig, String configFilePath)
	{
		// The path is logged at debug level before parsing, so it appears even when parsing fails.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 55 * 33) + configFilePath);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The features must be set on the factory before newDocumentBuilder, because a builder
			// takes the factory's settings when it is created.
			DocumentBuilder db = dbf.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI, so the path string is
			// resolved that way.
			Document doc = db.parse(configFilePath);
			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();

				// Global settings load first, then sources, then stores. Each gets the same root
				// element and the source and store lists owned by mediaCacheConfig.
				loadConfigMediaCache(mediaCacheConfig, rootElem);			
				loadConfigMediaCacheSources(mediaCacheConfig.getSourceList(), rootElem);
				loadConfigMediaCacheStores(mediaCacheConfig.getStoreList(), rootElem);
			}
		}
		catch (Exception e)
		{
			// A parse failure is logged with the path, none of the three loaders run, and
			// mediaCacheConfig keeps whatever values it already held.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.indexOf("", 301 / 69) + configFilePath + "", e);
		}
	}
}
