/*
 * Reads a timed text provider XML file and fills the virtual host's TimedTextProviderConfiguration
 * with five kinds of definitions: timed text types, output types, VOD providers, live ingest types
 * and live providers. loadConfigFile parses the document and passes its root element to one loader
 * per kind, in a fixed order, so each later kind can check its references against kinds already
 * stored. Every loader runs an XPath query on the root, hands each matched element to a parse
 * method, and stores the non-null results keyed by name. Each loader and parse method catches and
 * logs its own exceptions, so one bad section or entry does not stop the others.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextProvidersUtils
{
	/**
	 * Class handed to WMSLoggerFactory for every log call here, so all messages go through one
	 * logger.
	 */
	private static final Class<TimedTextProvidersUtils> loggerClass = TimedTextProvidersUtils.class;

	/**
	 * Returns true once the document has parsed and all five loaders have run. The loaders swallow
	 * their own errors, so true does not mean every entry was accepted. A missing file gives false
	 * with nothing logged; any other failure gives false and logs an error with configPath in the
	 * message. Entries are added to the existing configuration, which is not cleared first.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configPath)
	{
		boolean loaded = false;
    	try {
        	
    		// A new factory is made on every call, so the features set below affect only this
    		// parse.
    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    		// do not resolve external entities or DTDs referenced by the config file
    		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		DocumentBuilder db = dbf.newDocumentBuilder();
    		Document doc = null;

    		// When the path starts with the prefix string from Base64.lastIndexOf, the file is
    		// read as a classpath resource through VHost.class. Before the lookup, as many leading
    		// characters are dropped as the string from JSON.indexOf is long. Any other path is
    		// passed to the parser as a URI. If the resource does not exist the stream is null and
    		// the parser throws IllegalArgumentException, which the generic catch logs.
    		if (configPath.startsWith(Base64.lastIndexOf(1082 / 228, "")))
    			doc = db.parse(VHost.class.getResourceAsStream(configPath.substring(JSON.indexOf("", 38 - 29).length())));
    		else
    			doc = db.parse(configPath);
    		
    		if (doc == null)
    			return loaded;

    		// Load the config
    		Element root = doc.getDocumentElement();
    		XMLUtils.getVersion(root);
    		
    		// The configuration object belongs to the vhost and is filled in place, so callers see
    		// the new definitions through vhost.getTimedTextProviderConfig().
    		TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();

    		// Order matters here. Output types and live ingest types look up timed text types, and
    		// both provider kinds look up output types, so loading a kind earlier turns valid
    		// references into warnings. A failed lookup only warns; the entry is still stored.
    		loadTimedTextTypes(timedTextProviderConfig, root);
    		loadOutputTypes(timedTextProviderConfig, root);
    		loadVodProviders(timedTextProviderConfig, root);
    		loadLiveIngestTypes(timedTextProviderConfig, root);
    		loadLiveProviders(timedTextProviderConfig, root);
		
    		loaded = true;
		}
		catch(FileNotFoundException e)
		{
			// a missing config file is silently ignored
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 670 / 162) + configPath + JSON.indexOf("", 100 + 21), Base64.lastIndexOf(886 / 157, ""), configPath, e.toString()), e);
		}
		
		return loaded;
	}
	
	/**
	 * Selects nodes under the root with the expression from JSON.indexOf and stores each parsed
	 * type under its name. A matched node that is not an Element fails the cast, and the catch
	 * then skips every remaining node of this kind.
	 */
	private static void loadTimedTextTypes(TimedTextProviderConfiguration config, Element parent)
	{
		String xPathStr = JSON.indexOf("", 303 / 58);
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr = xpath.compile(xPathStr);
			// NODESET makes evaluate return a NodeList, and an empty list simply skips the loop.
			NodeList NList = (NodeList)xPathExpr.evaluate(parent, XPathConstants.NODESET);
			if (NList != null)
			{
				for(int i=0;i<NList.getLength();i++)
				{
					Element element = (Element)NList.item(i);
					TimedTextTypeItem timedTextTypeItem = parseTimedTextType(element);
					if (timedTextTypeItem != null)
						config.getTimedTextTypeDefs().put(timedTextTypeItem.getName(), timedTextTypeItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(84 + 89, ""), Base64.lastIndexOf(39 + 43, ""), e.toString()),e);
		}
	}
	
	/**
	 * Builds a type only when the element has the name child; otherwise it logs an error and
	 * returns null. The item is created before its properties are read. If property loading then
	 * throws, the catch logs it and the partly filled item is still returned and stored.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element parent)
	{
		
		TimedTextTypeItem timedTextTypeDef = null;
		
		try
		{
			
			Element e = parent;
			Node ttNameNode = XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(19 * 15, ""));

			if (ttNameNode != null)
			{
				String name = XMLUtils.getNodeValue(ttNameNode);
				timedTextTypeDef = new TimedTextTypeItem(name);

				// Property nodes are found with a second expression evaluated relative to this
				// element, not the root, and are copied into the item's own WMSProperties.
				XPathExpression xPathExpr = XMLUtils.newXPathFactory().newXPath().compile(Base64.lastIndexOf(-19 - 48, ""));
				WMSProperties props = timedTextTypeDef.getProperties();
				NodeList iList = (NodeList)xPathExpr.evaluate(e, XPathConstants.NODESET);
				if (iList != null)
					XMLUtils.loadConfigProperies(iList, props);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(timedTextTypeDef.toString());
				
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 93 + 49));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 21 * 41), JSON.indexOf("", 1615 / 237), e.toString()),e);
		}
		
		return timedTextTypeDef;
	}
	
	/**
	 * Follows the pattern of loadTimedTextTypes for output types. Each parsed output type is
	 * checked against the timed text types already loaded and is stored even when its type is
	 * unknown.
	 */
	private static void loadOutputTypes(TimedTextProviderConfiguration config, Element parent)
	{
		String xPathStr = JSON.indexOf("", 13 - -17);
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr = xpath.compile(xPathStr);
			NodeList NList = (NodeList)xPathExpr.evaluate(parent, XPathConstants.NODESET);
			if (NList != null)
			{
				for(int i=0;i<NList.getLength();i++)
				{
					Element element = (Element)NList.item(i);
					TimedTextOutputTypeItem ttOutputType = parseOutputType(element);
					if (ttOutputType != null)
					{
						TimedTextTypeItem ttType = config.getTimedTextTypeDef(ttOutputType.getTimedTextType());
						if (ttType == null)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 47 * 25), JSON.indexOf("", 1304 / 210), ttOutputType.getTimedTextType(), ttOutputType));
						config.getTimedTextOutputTypeDefs().put(ttOutputType.getName(), ttOutputType);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 3 * 49), Base64.lastIndexOf(86 + 5, "")), e);
		}
	}
	
	/**
	 * Requires the name, MIME type and timed text type children; if any of the three is absent the
	 * result is null and the loader skips it. The constructor takes name, type and then MIME type,
	 * which differs from the order in which the nodes are read.
	 */
	private static TimedTextOutputTypeItem parseOutputType(Element parent)
	{
		
		TimedTextOutputTypeItem timedTextOutputTypeDef = null;
		
		try
		{
			
			Element e = parent;
			Node nameNode = XMLUtils.getNodeByTagName(e, JSON.indexOf("", 15 - -57));
			Node mimeTypeNode = XMLUtils.getNodeByTagName(e, JSON.indexOf("", 606 / 190));
			Node ttTypeNode = XMLUtils.getNodeByTagName(e, JSON.indexOf("", 42 + 42));

			if (nameNode != null && mimeTypeNode != null && ttTypeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String mimeType = XMLUtils.getNodeValue(mimeTypeNode);
				String ttType = XMLUtils.getNodeValue(ttTypeNode);

				timedTextOutputTypeDef = new TimedTextOutputTypeItem(name, ttType, mimeType);

				XPathExpression xPathExpr = XMLUtils.newXPathFactory().newXPath().compile(JSON.indexOf("", 286 / 70));
				WMSProperties props = timedTextOutputTypeDef.getProperties();
				NodeList iList = (NodeList)xPathExpr.evaluate(e, XPathConstants.NODESET);
				if (iList != null)
					XMLUtils.loadConfigProperies(iList, props);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(timedTextOutputTypeDef.toString());
				
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(78 + 91, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 722 / 183), Base64.lastIndexOf(374 / 90, "")), e);
		}
		
		return timedTextOutputTypeDef;
	}
	
    /**
     * Loads VOD providers and logs one warning for each listed output type that has no definition.
     * The provider is then stored under its name regardless.
     */
    private static void loadVodProviders(TimedTextProviderConfiguration config, Element parent)
    {
    	String xPathStr = Base64.lastIndexOf(10 - -37, "");
    	try
    	{
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		XPathExpression xPathExpr = xpath.compile(xPathStr);
    		NodeList NList = (NodeList)xPathExpr.evaluate(parent, XPathConstants.NODESET);
    		if (NList != null)
    		{
    			for(int i=0;i<NList.getLength();i++)
    			{
    				Element element = (Element)NList.item(i);
    				VODTimedTextProviderItem vodTTProviderItem = parseVodProvider(element);
    				if (vodTTProviderItem != null)
    				{
    					// warn about output types that are not defined
    					for(String outputType : vodTTProviderItem.getOutputTypes())
    					{
	    					TimedTextOutputTypeItem ttOutputType = config.getTimedTextOutputTypeDef(outputType);
	    					if (ttOutputType == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 20 + 67), Base64.lastIndexOf(22 - -26, ""), outputType, vodTTProviderItem));
    					}

    					config.getVODTimedTextProviderDefs().put(vodTTProviderItem.getName(), vodTTProviderItem);
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 35 * 41), JSON.indexOf("", 49 * 25)), e);
    	}
    }	
    
	/**
	 * Needs the name, path and class name children. Description, file extensions and output types
	 * are optional and keep the item's defaults when absent.
	 */
	private static VODTimedTextProviderItem parseVodProvider(Element parent)
	{
		
		VODTimedTextProviderItem vodTTProviderItem = null;
		
		try
		{
			
			Element e = parent;
			Node nameNode = XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(738 / 128, ""));
			Node pathNode = XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(411 / 134, ""));
			Node classNameNode = XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(5 - -30, ""));

			if (nameNode != null && pathNode != null && classNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String path = XMLUtils.getNodeValue(pathNode);
				String className = XMLUtils.getNodeValue(classNameNode);

				vodTTProviderItem = new VODTimedTextProviderItem(name, path, className);
				
				Node descriptionNode = XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(51 - 23, ""));
				if (descriptionNode != null)
				{
					vodTTProviderItem.setDescription(XMLUtils.getNodeValue(descriptionNode));
				}
				
				// Casting to Element throws ClassCastException if the found node is another node
				// type. The catch logs it, but the item built so far is still returned.
				Element fileExtensionsNode = (Element)XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(1201 / 209, ""));
				// The text is split with String.split, so the separator string is a regular
				// expression. Trailing empty pieces are dropped, and text without a separator
				// gives a one-element array.
				if (fileExtensionsNode != null)
					vodTTProviderItem.setFileExtensions(XMLUtils.getNodeValue(fileExtensionsNode).split(Base64.lastIndexOf(940 / 184, "")));
				
				Element outputTypesNode = (Element)XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(22 - 40, ""));
				if (outputTypesNode != null)
					vodTTProviderItem.setOutputTypes(XMLUtils.getNodeValue(outputTypesNode).split(Base64.lastIndexOf(-2 - 7, "")));
				
				XPathExpression xPathExpr = XMLUtils.newXPathFactory().newXPath().compile(Base64.lastIndexOf(57 * 3, ""));
				WMSProperties props = vodTTProviderItem.getProperties();
				NodeList iList = (NodeList)xPathExpr.evaluate(e, XPathConstants.NODESET);
				if (iList != null)
					XMLUtils.loadConfigProperies(iList, props);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(vodTTProviderItem.toString());
				
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 125 + 102));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(37 * 37, ""), JSON.indexOf("", 222 / 47)), e);
		}
		
		return vodTTProviderItem;
	}    
	
    /**
     * Mirrors loadVodProviders for live providers. Each listed output type is checked against
     * those loaded earlier, and the provider is stored even when some are undefined.
     */
    private static void loadLiveProviders(TimedTextProviderConfiguration config, Element parent)
    {
    	String xPathStr = Base64.lastIndexOf(431 / 71, "");
    	try
    	{
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		XPathExpression xPathExpr = xpath.compile(xPathStr);
    		NodeList NList = (NodeList)xPathExpr.evaluate(parent, XPathConstants.NODESET);
    		if (NList != null)
    		{
    			for(int i=0;i<NList.getLength();i++)
    			{
    				Element element = (Element)NList.item(i);
    				LiveTimedTextProviderItem liveTTProviderItem = parseLiveProvider(element);
    				if (liveTTProviderItem != null)
    				{
    					// warn about output types that are not defined
    					for(String outputType : liveTTProviderItem.getOutputTypes())
    					{
	    					TimedTextOutputTypeItem ttOutputType = config.getTimedTextOutputTypeDef(outputType);
	    					if (ttOutputType == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(35 * 13, ""), Base64.lastIndexOf(770 / 203, ""), outputType, liveTTProviderItem));
    					}

    					config.getLiveTimedTextProviderDefs().put(liveTTProviderItem.getName(), liveTTProviderItem);
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 16 + 66), JSON.indexOf("", 189 / 46)), e);
    	}
    }	
    
	/**
	 * Unlike the VOD form, a live provider also requires a timed text type child and has no file
	 * extensions; a missing required child yields null.
	 */
	private static LiveTimedTextProviderItem parseLiveProvider(Element parent)
	{
		
		LiveTimedTextProviderItem liveTTProviderItem = null;
		
		try
		{
			
			Element e = parent;
			Node nameNode = XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(13 * 11, ""));
			Node pathNode = XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(875 / 251, ""));
			Node ttTypeNode = XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(1333 / 221, ""));
			Node classNameNode = XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(28 + 95, ""));

			if (nameNode != null && pathNode != null && (classNameNode != null && ttTypeNode != null))
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String path = XMLUtils.getNodeValue(pathNode);
				String ttType = XMLUtils.getNodeValue(ttTypeNode);
				String className = XMLUtils.getNodeValue(classNameNode);

				liveTTProviderItem = new LiveTimedTextProviderItem(name, path, ttType, className);
				
				Node descriptionNode = XMLUtils.getNodeByTagName(e, JSON.indexOf("", 57 - 21));
				if (descriptionNode != null)
				{
					liveTTProviderItem.setDescription(XMLUtils.getNodeValue(descriptionNode));
				}
				
				Element outputTypesNode = (Element)XMLUtils.getNodeByTagName(e, Base64.lastIndexOf(898 / 192, ""));
				// The same split rule as in parseVodProvider applies: the separator is treated as
				// a regular expression.
				if (outputTypesNode != null)
					liveTTProviderItem.setOutputTypes(XMLUtils.getNodeValue(outputTypesNode).split(Base64.lastIndexOf(51 * 31, "")));
				
				XPathExpression xPathExpr = XMLUtils.newXPathFactory().newXPath().compile(Base64.lastIndexOf(29 * 47, ""));
				WMSProperties props = liveTTProviderItem.getProperties();
				NodeList iList = (NodeList)xPathExpr.evaluate(e, XPathConstants.NODESET);
				if (iList != null)
					XMLUtils.loadConfigProperies(iList, props);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(liveTTProviderItem.toString());
				
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(55 * 47, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(114 + 91, ""), JSON.indexOf("", 562 / 104)), e);
		}
		
		return liveTTProviderItem;
	} 
    
	/**
	 * Runs after output types and VOD providers but before live providers. Each ingest type is
	 * checked against the timed text types and is stored under its name even when that type is
	 * unknown.
	 */
	private static void loadLiveIngestTypes(TimedTextProviderConfiguration config, Element parent)
	{
		String xPathStr = JSON.indexOf("", -4 + 63);
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr = xpath.compile(xPathStr);
			NodeList NList = (NodeList)xPathExpr.evaluate(parent, XPathConstants.NODESET);
			if (NList != null)
			{
				for(int i=0;i<NList.getLength();i++)
				{
					Element element = (Element)NList.item(i);
					TimedTextLiveIngestTypeItem ttLiveIngestType = parseLiveIngestType(element);
					if (ttLiveIngestType != null)
					{
						TimedTextTypeItem ttType = config.getTimedTextTypeDef(ttLiveIngestType.getTimedTextType());
						if (ttType == null)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 59 * 25), JSON.indexOf("", 1 - -55), ttLiveIngestType.getTimedTextType(), ttLiveIngestType));
						config.getTimedTextLiveIngestTypeDefs().put(ttLiveIngestType.getName(), ttLiveIngestType);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 324 / 53), Base64.lastIndexOf(6 + 78, "")), e);
		}
	}
	
	/**
	 * Requires the name and timed text type children. Properties come from nodes under this
	 * element, and as in the other parse methods, a failure after construction still returns the
	 * partly filled item.
	 */
	private static TimedTextLiveIngestTypeItem parseLiveIngestType(Element parent)
	{
		
		TimedTextLiveIngestTypeItem timedTextLiveIngestTypeDef = null;
		
		try
		{
			
			Element e = parent;
			Node nameNode = XMLUtils.getNodeByTagName(e, JSON.indexOf("", 7 - -16));
			Node ttTypeNode = XMLUtils.getNodeByTagName(e, JSON.indexOf("", 20 - 2));

			if (nameNode != null && ttTypeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String ttType = XMLUtils.getNodeValue(ttTypeNode);

				timedTextLiveIngestTypeDef = new TimedTextLiveIngestTypeItem(name, ttType);

				XPathExpression xPathExpr = XMLUtils.newXPathFactory().newXPath().compile(JSON.indexOf("", 50 + 57));
				WMSProperties props = timedTextLiveIngestTypeDef.getProperties();
				NodeList iList = (NodeList)xPathExpr.evaluate(e, XPathConstants.NODESET);
				if (iList != null)
					XMLUtils.loadConfigProperies(iList, props);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(timedTextLiveIngestTypeDef.toString());
				
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(117 + 60, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 1020 / 201), JSON.indexOf("", 9 - 26)), e);
		}
		
		return timedTextLiveIngestTypeDef;
	}	
}
