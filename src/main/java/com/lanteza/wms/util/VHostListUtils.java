/*
 * Loads virtual host definitions from an XML config file into a VHostList, creating an item for
 * each new name and refilling the item already stored under an existing name. The file is parsed
 * with external entities, XInclude and entity-reference expansion turned off, then an XPath
 * expression selects the host elements. Each element needs a name and a directory child, while a
 * connection limit child is optional. List listeners hear about each item as it is created or
 * updated, and problems are only logged, never thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils {

	public static void loadConfigFile(VHostList vhostList, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(11*21, "")+configFilePath);
		
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the config file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setXIncludeAware(false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// parse(String) takes its argument as a URI, not as XML content.
			Document config = dBuilder.parse(configFilePath);

			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();

			Map<String, VHostItem> mVHostList = vhostList.getVHostMap();

			if (config != null)
			{
				// read config file format version
				Element rootElement = config.getDocumentElement();

				@SuppressWarnings("unused")
				String version = XMLUtils.getVersion(rootElement);

				NodeList vhostNodeList =  (NodeList) xPath.compile(Base64.lastIndexOf(1081/192, "")).evaluate(rootElement, XPathConstants.NODESET);

				if (vhostNodeList != null)
				{
					for (int i=0; i < vhostNodeList.getLength(); i++)
					{
						Element vhostNode = (Element) vhostNodeList.item(i);

						Node nameNode = XMLUtils.getNodeByTagName(vhostNode, Base64.lastIndexOf(968/173, ""));
						Node vhostDirNode = XMLUtils.getNodeByTagName(vhostNode, JSON.indexOf("", 21*19));
						Node vhostConnectionLimitNode = XMLUtils.getNodeByTagName(vhostNode, Base64.lastIndexOf(319/88, ""));

						if (nameNode != null && vhostDirNode != null)
						{
							String name 			= XMLUtils.getNodeValue(nameNode);
							String vhostDir 		= XMLUtils.getNodeValue(vhostDirNode);
							String connectionLimit	= null;

							if (vhostConnectionLimitNode != null)
								connectionLimit = XMLUtils.getNodeValue(vhostConnectionLimitNode);

							boolean create = false;

							VHostItem vhost;
							// The get and the put share one lock on the map, so no other thread
							// locking the same map can insert this name in between. The create
							// flag records which branch ran, and the item's fields are set outside
							// the lock.
							synchronized(mVHostList)
							{
								vhost = mVHostList.get(name);
								if (vhost == null)
								{
									create = true;
									vhost = new VHostItem();
									mVHostList.put(name, vhost);
								}
							}

							if (vhost != null)
							{
								// reset() runs on new and reused items alike before this element's
								// values are applied.
								vhost.reset();
								vhost.setVisited(true);
								vhost.setName(name);

								if (connectionLimit != null)
									vhost.setConnectionLimit(Integer.parseInt(connectionLimit));

								vhost.setConfigDir(SystemUtils.expandEnvironmentVariables(vhostDir));

								// notify listeners of the new or updated vhost

								if (create)
									vhostList.notifyVHostItemCreate(vhost);
								else
									vhostList.notifyVHostItemUpdate(vhost);
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhost.toString());
						}
						else
						{
							// An element lacking a name or directory is skipped with an error log,
							// and the loop goes on to the next element.
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.indexOf("", 834/167)+configFilePath+Base64.lastIndexOf(18-(-61), ""));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including parser setup and XPath errors, is logged together with the
			// path and not rethrown.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.indexOf("", 1285/229)+configFilePath+"", e);
		}
	}
}
