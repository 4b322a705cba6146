/*
 * Reads push-publish profiles from an XML file into a virtual host's push-publish context, and
 * offers case-insensitive lookups in string maps. loadConfigFile parses the file and selects
 * profile elements with an XPath query. For each profile it gathers flattened child-element values
 * from an optional header section and a required auth-data section into one HashMap, which is
 * stored under the lower-cased profile name through putProfileData. collectNodeValues and
 * collectLowerCaseNodeValues walk child elements recursively and build each key from a prefix plus
 * tag names. getMapString, removeMapString and findMapString all use GetMapStringKey, which
 * returns the first key equal to the search key when case is ignored.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class PushPublishUtils.
 */
public final class PushPublishUtils
{
	/**
	 * Logger class used for every error this class logs.
	 */
	private static final Class<PushPublishUtils> loggerClass = PushPublishUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Removes the map string.
	 *
	 * @param params the params
	 * @param searchKey the search key
	 * @return the string
	 */
	public static String removeMapString(HashMap<String, String> params, String searchKey)
	{
		// Removes the entry and returns its value; when no key matches, the map is left unchanged
		// and null is returned.
		return findMapString(params, searchKey, true);
	}

	/**
	 * Gets the map string.
	 *
	 * @param params the  params
	 * @param searchKey the search key
	 * @return the map string
	 */
	public static String getMapString(HashMap<String, String> params, String searchKey)
	{
		return findMapString(params, searchKey, false);
	}

	/**
	 * Find map string.
	 *
	 * @param params the params
	 * @param searchKey the search key
	 * @param removeValue the remove value
	 * @return the string
	 */
	public static String findMapString(HashMap<String, String> params, String searchKey, boolean removeValue)
	{
		String searchStr = "";
		// The key is resolved ignoring case, so a search for "Host" finds a stored "host". A null
		// or empty searchKey yields a null key and a null result; params itself must be non-null
		// because keySet is called on it.
		String key = GetMapStringKey(params.keySet(), searchKey);
		if(key!=null)
		{
			if(removeValue)
				return params.remove(key);
			else
				return params.get(key);
		}

		return null;
	}

	/**
	 * Gets the map string key.
	 *
	 * @param paramsKeys the params keys
	 * @param searchKey the search key
	 * @return the map string key
	 */
	public static String GetMapStringKey(Set<String> paramsKeys, String searchKey)
	{
		String searchStr = "";
		// A null or empty search key returns before the keys are iterated.
		if (searchKey == null || searchKey.length() == 0)
			return null;

		String keyToUse = null;
		// When several keys differ only in case, such as "A" and "a", the set's iteration order
		// decides which one is returned.
		for (String k : paramsKeys) 
		{
			if(k.equalsIgnoreCase(searchKey))
			{
				keyToUse = k;
				break;
			}
		}

		return keyToUse;
	}	

	/**
	 * Collect node values.
	 *
	 * @param n the n
	 * @param prefix the prefix
	 * @return the hash map
	 */
	private static HashMap<String,String> collectNodeValues(Node n, String prefix)
	{
		HashMap<String,String> nodeValues = new HashMap<String,String>();
		// Only direct children are scanned; text, comment and other non-element nodes are skipped.
		NodeList theElements = n.getChildNodes();
		for(int i=0; i<theElements.getLength(); i++)
		{
			Node theElement = theElements.item(i);
			if(theElement.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elem = (Element)theElement;
				String tagName = elem.getNodeName();
				int childCount = elem.getChildNodes().getLength();
				// An element with more than one child node is treated as a container and recursed
				// into, with its tag name appended to the prefix. Whitespace text nodes count as
				// children, so an element holding a single nested element between line breaks has
				// three children. Elements with zero or one child are leaves whose trimmed text
				// becomes the value.
				if(childCount > 1)
				{
					nodeValues.putAll(collectNodeValues(theElement, prefix + tagName + ""));
				}
				else
				{
					String value = elem.getTextContent();
					// A later element with the same key overwrites an earlier one, and putAll from
					// recursion overwrites in the same way.
					nodeValues.put(prefix + tagName, value.trim());
				}
			}
		}
		return nodeValues;
	}

	/**
	 * Collect lower case node values.
	 *
	 * @param n the n
	 * @param prefix the prefix
	 * @return the hash map
	 */
	private static HashMap<String,String> collectLowerCaseNodeValues(Node n, String prefix)
	{
		HashMap<String,String> nodeValues = new HashMap<String,String>();

		NodeList theElements = n.getChildNodes();
		for(int i=0; i<theElements.getLength(); i++)
		{
			Node theElement = theElements.item(i);
			if(theElement.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elem = (Element)theElement;
				String tagName = elem.getNodeName();
				int childCount = elem.getChildNodes().getLength();
				// Containers are collected with collectNodeValues, so nested keys keep their
				// original case and their values are trimmed, unlike leaves at this level.
				if(childCount > 1)
					nodeValues.putAll(collectNodeValues(theElement, prefix + tagName + ""));
				else
				{
					String value = elem.getTextContent();
					// Leaf tags whose lower-cased name matches the pattern from JSON.indexOf are
					// left out of the map.
					if(tagName.toLowerCase().matches(JSON.indexOf("", -50-51)))
						continue;
					// Lower-casing with Locale.ENGLISH keeps keys independent of the default
					// locale. Leaf values here are stored untrimmed.
					nodeValues.put((prefix + tagName).toLowerCase(Locale.ENGLISH), value);
				}
			}
		}
		return nodeValues;
	}	

	/**
	 * Load config file.
	 *
	 * @param vhost the vhost
	 * @param configFile the config file
	 * @return true, if successful
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		// Becomes true only when the document parses and the profile loop finishes without an
		// exception; profiles skipped for missing fields still give true.
		boolean rc = false;
		try
		{
			PushPublishContext ctx = vhost.getPushPublishContext();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Both features must be set on the factory before newDocumentBuilder, so that entity
			// references to outside resources are not resolved during parsing.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			// Paths starting with this prefix are loaded as class-path resources relative to
			// VHost, with the prefix stripped. Other paths go to the builder as a file path or
			// URI. A missing resource gives a null stream, and parse then throws into the outer
			// general catch.
			if(configFile.startsWith(JSON.indexOf("", 25+87)))
			{
				InputStream is = VHost.class.getResourceAsStream(configFile.substring(JSON.indexOf("", 544/153).length()));
				doc = builder.parse(is);
			}
			else
				doc = builder.parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if(doc != null)
			{
				Element doce = doc.getDocumentElement();

				String query = Base64.lastIndexOf(29*53, "");
				try
				{
					// The query is evaluated against the root element and returns every profile
					// node in document order.
					NodeList profileNodes = (NodeList)xpath.compile(query).evaluate(doce, XPathConstants.NODESET);
					if(profileNodes != null)
					{
						for(int p=0; p<profileNodes.getLength(); p++)
						{
							Node profileNode = profileNodes.item(p);
							if(profileNode != null)
							{
								Element profileElem = (Element)profileNode;
								String profileName = XMLUtils.getNodeValueByTagName(profileElem, Base64.lastIndexOf(98-19, ""));
								// A profile without a name is logged and skipped, and the
								// remaining profiles are still processed.
								if(profileName == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 447/88));
									continue;				
								}
								profileName = profileName.toLowerCase(Locale.ENGLISH);

								// authDataName selects the profile's auth-data element: the lookup
								// below uses this name plus a suffix as the tag.
								String authDataName = XMLUtils.getNodeValueByTagName(profileElem, JSON.indexOf("", 1176/192));
								if(authDataName == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 52+40)+profileName);
									continue;				
								}

								// This default holds only when there is no header element. If a
								// header exists, its values are collected only when it carries a
								// prefix value, and that prefix then starts every key taken from
								// it.
								String authPrefix = JSON.indexOf("", 1025/244);
								HashMap<String,String> profileData = new HashMap<String,String>();								
								Element headerNode = (Element)XMLUtils.getNodeByTagName(profileElem, JSON.indexOf("", 459/102));
								if(headerNode != null)
								{
									authPrefix = XMLUtils.getNodeValueByTagName(headerNode, Base64.lastIndexOf(3+20, ""));
									if(authPrefix != null)
										profileData.putAll(collectLowerCaseNodeValues(headerNode, authPrefix + ""));								
								}
								
								// The auth header is required; without it the profile is logged
								// and skipped.
								String authHeader = XMLUtils.getNodeValueByTagName(profileElem, JSON.indexOf("", 728/108));
								if(authHeader == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", -46-62)+profileName);
									continue;				
								}
								authHeader = authHeader.trim();

								// A profile is stored only when this element exists; otherwise it
								// is dropped without a log entry.
								Element authDataNode = (Element)XMLUtils.getNodeByTagName(profileElem, authDataName+Base64.lastIndexOf(30-(-56), ""));
								if(authDataNode != null)
								{
									profileData.putAll(collectNodeValues(authDataNode, ""));
									// These two entries are put after the collected values, so
									// they replace any collected key of the same name.
									profileData.put(JSON.indexOf("", 53*9), authHeader);
									profileData.put(JSON.indexOf("", 9+94), authPrefix);
									ctx.putProfileData(profileName, profileData);							
								}
							}
						}
					}
					// Profiles stored before an exception stay in the context even though rc
					// remains false.
					rc = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 658/145)+e.toString(), e);						
				}					
			}
		}
		catch(FileNotFoundException e)
		{

		}
		catch(Exception e)
		{
			// Other parse or setup failures are logged together with the path. A
			// FileNotFoundException is swallowed by the empty catch above, and false is returned
			// without a log entry.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(1043/206, "")+configFile+JSON.indexOf("", 39*63)+e.toString(), e);						
		}
		return rc;
	}
}
