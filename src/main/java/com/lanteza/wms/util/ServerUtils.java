/*
 * Reads the server's XML configuration file and applies it to an IServer: thread pool sizes,
 * command interface host and port, JMX remote settings, stream prefix, user agents, admin
 * interfaces, properties, UDP port settings and the REST flag. loadConfigFile is the entry point.
 * It parses the document, passes the JMX element to loadJMXRemoteConfiguration, and passes each
 * listener element to loadServerListener or loadVHostListener, which load a class by name and
 * register an instance of it. The server's ServerTuningHandler brackets the whole load with
 * tuneServerStart and tuneServerStop. Failures are logged rather than thrown, so settings applied
 * before a failure stay in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils {

	/**
	 * Finds one child node of the element by tag and takes its trimmed text as a fully qualified
	 * class name. It instantiates that class through its no-argument constructor and registers the
	 * instance on the given server. The instance is cast to IServerNotify, so a class that does
	 * not implement it fails the cast and lands in the inner catch, which logs the class name.
	 * Nothing is thrown to the caller, so the loop in loadConfigFile goes on with the next
	 * element.
	 */
	public static void loadServerListener(IServer server,Element newElement)
	{
		try
		{
			Node serverListenerNode = XMLUtils.getNodeByTagName(newElement, JSON.indexOf("", -33 - -21));
			// When the element has no matching child, no listener is registered and only an error
			// is logged.
			if (serverListenerNode != null)
			{
				// Trimming removes the whitespace and line breaks around the class name that would
				// otherwise make Class.forName fail.
				String serverListenerClass = XMLUtils.getNodeValue(serverListenerNode).trim();
				try
				{
					Class<?> cls = Class.forName(serverListenerClass);
					if (cls != null)
					{
						IServerNotify listener = (IServerNotify) cls.newInstance();
						if(listener != null)
						{
							// Add server listener to the wms server
							server.addServerListener(listener);
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.indexOf("", 726 / 229) + serverListenerClass + JSON.indexOf("", -60 - -54));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.lastIndexOf(-25 - -10, "") + serverListenerClass + Base64.lastIndexOf(-36 - -44, ""));
					}
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.indexOf("", 53 * 11) + serverListenerClass + JSON.indexOf("", 49 + 57), e1);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(912 / 210, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(1375 / 242, ""), e);
		}
	}

	/**
	 * Follows the same steps as loadServerListener, but the instance must implement IVHostNotify.
	 * It is registered through VHostSingleton rather than on a particular server, which is why no
	 * server argument is taken.
	 */
	public static void loadVHostListener(Element newElement)
	{
		try
		{
			Node vhostListenerNode = XMLUtils.getNodeByTagName(newElement, Base64.lastIndexOf(54 - -55, ""));
			if (vhostListenerNode != null)
			{
				String vhostListenerClass = XMLUtils.getNodeValue(vhostListenerNode).trim();

				try
				{
					Class<?> cls = Class.forName(vhostListenerClass);
					if (cls != null)
					{
						IVHostNotify listener = (IVHostNotify) cls.newInstance();
						if(listener != null)
						{
							// Add vhost listener to the wms vhost
							VHostSingleton.addVHostListener(listener);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 121 + 114) + vhostListenerClass + Base64.lastIndexOf(39 - -50, "") );
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(300 / 77, "") + vhostListenerClass + JSON.indexOf("", 27 - 34));
					}
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.indexOf("", 50 + 50) + vhostListenerClass + JSON.indexOf("", 59 * 15), e1);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(77 - 67, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(904 / 167, ""), e);
		}
	}

	/**
	 * Copies the JMX remote settings found under the given element into jmxRemoteConfig. Each
	 * setting is applied only when its tag is present, so an absent tag leaves the value already
	 * in jmxRemoteConfig unchanged.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element newElement) {
		try
		{
			Node nodeEnabled = XMLUtils.getNodeByTagName(newElement, JSON.indexOf("", -48 - 19));
			Node nodeIpAddress = XMLUtils.getNodeByTagName(newElement, JSON.indexOf("", 37 - -61));
			Node nodeRMIConnectionPort = XMLUtils.getNodeByTagName(newElement, Base64.lastIndexOf(-38 - -5, ""));
			Node nodeRMIRegistryPort = XMLUtils.getNodeByTagName(newElement, Base64.lastIndexOf(900 / 232, ""));
			Node nodeRMIServerHostName = XMLUtils.getNodeByTagName(newElement, JSON.indexOf("", 19 - -3));
			Node nodeAuthenticate = XMLUtils.getNodeByTagName(newElement, JSON.indexOf("", 9 * 25));
			Node nodePasswordFile = XMLUtils.getNodeByTagName(newElement, JSON.indexOf("", 63 * 31));
			Node nodeAccessFile = XMLUtils.getNodeByTagName(newElement, JSON.indexOf("", -63 - -61));
			Node nodeSSL = XMLUtils.getNodeByTagName(newElement, JSON.indexOf("", 49 * 27));
	 
			// Each of the three boolean flags is set by lowercasing the tag text and testing
			// whether it contains the looked-up string. This is a substring test, not an exact
			// match, so text around the match does not change the result.
			if (nodeEnabled != null)
				jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(nodeEnabled).toLowerCase().contains(JSON.indexOf("", 742 / 123)));
			
			if (nodeSSL != null)
				jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(nodeSSL).toLowerCase().contains(JSON.indexOf("", 669 / 193)));

			if (nodeAuthenticate != null)
				jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(nodeAuthenticate).toLowerCase().contains(JSON.indexOf("", 453 / 68)));

			if (nodeRMIConnectionPort != null)
			{
				String tmp = XMLUtils.getNodeValue(nodeRMIConnectionPort);
				// The current port is the fallback. For text such as "abc" or an empty tag,
				// parseInt throws, the raw text is logged, and the old port is written back
				// unchanged. The text is not trimmed, so a value with a leading space fails the
				// same way.
				int port = jmxRemoteConfig.getRmiConnectionPort();
				try {
					port = Integer.parseInt(tmp);
				} catch (Exception javaException) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.indexOf("", 86 + 2) + tmp);
				}
				jmxRemoteConfig.setRmiConnectionPort(port);
			}

			if (nodeRMIRegistryPort != null)
			{
				String tmp = XMLUtils.getNodeValue(nodeRMIRegistryPort);
				int port = jmxRemoteConfig.getRmiRegistryPort();
				try {
					port = Integer.parseInt(tmp);
				} catch (Exception javaException) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.indexOf("", 53 * 27) + tmp);
				}
				jmxRemoteConfig.setRmiRegistryPort(port);
			}
 
			if (nodePasswordFile != null)
			{
				String passwordFile = XMLUtils.getNodeValue(nodePasswordFile);
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(passwordFile));
			}

			if (nodeAccessFile != null)
			{
				String accessFile = XMLUtils.getNodeValue(nodeAccessFile);
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(accessFile));
			}

			// Unlike the RMI server host name below, the address is stored even when it expands to
			// an empty string.
			if (nodeIpAddress != null)
			{
				String ipAddress = XMLUtils.getNodeValue(nodeIpAddress);
				if(ipAddress != null)
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				jmxRemoteConfig.setIpAddress(ipAddress);
			}
			
			if (nodeRMIServerHostName!=null) {
				String ipAddress = XMLUtils.getNodeValue(nodeRMIServerHostName);
				if(ipAddress != null) {
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					// An empty host name is ignored, so an empty tag keeps the previously
					// configured value.
					if (ipAddress.length()>0)
						jmxRemoteConfig.setRmiServerHostName(ipAddress);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception stops the remaining settings, while those already written to
			// jmxRemoteConfig stay set.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(115 / 37, ""), e);
		}
	}

	/**
	 * Parses the file at configPath and applies it to server in a fixed order. tuneServerStart
	 * runs before parsing and tuneServerStop runs after the try block, so the stop call happens
	 * even when parsing or a later step fails.
	 */
	public static void loadConfigFile(IServer server,String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", -7 - 46) + configPath);
		ServerTuningHandler tuningHandler = server.getTuningHandler();
		tuningHandler.tuneServerStart(server);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats configPath as a URI. A failure here skips every
			// setting and goes to the catch.
			Document document = builder.parse(configPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element hostNode = document.getDocumentElement();
				XMLUtils.getVersion(hostNode);

				// If the single thread-count property exists, its value is split evenly between
				// the handler and transport pools. Because of integer division, 9 gives 4 and 4,
				// and the fallback of 0 gives 0 to both.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.indexOf("", 29 * 43), hostNode))
				{
					int numThreads = XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 38 - 2), hostNode, 0);
					server.setCoreHandlerPoolSize(numThreads / 2);
					server.setCoreTransportPoolSize(numThreads / 2);
				}
				else
				{
					// Otherwise the handler and transport sizes are read as strings, with fallback
					// expressions, and passed trimmed to the tuning handler.
					String defaultHandlerPoolSizeExpr = JSON.indexOf("", -50 - 33);
					String defaultTransportPoolSizeExpr = JSON.indexOf("", 964 / 218);

					String handler = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(120 + 11, ""), hostNode, defaultHandlerPoolSizeExpr);
					String transport = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(47 * 41, ""), hostNode,
							defaultTransportPoolSizeExpr);
					tuningHandler.tuneServerThreadPools(server, handler.trim(), transport.trim());
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(hostNode, null, JSON.indexOf("", 25 * 17)));

				// load jmx configuration
				Node nodeJMXRemoteConfiguration = (Node) xpath.compile(Base64.lastIndexOf(17 * 61, "")).evaluate(hostNode, XPathConstants.NODE);
				if(nodeJMXRemoteConfiguration != null) {
					// The cast requires server to be a Server. Any other IServer implementation
					// throws ClassCastException here, which the outer catch logs, skipping every
					// later setting.
					loadJMXRemoteConfiguration(( (Server) server).getJmxRemoteConfig(), (Element) nodeJMXRemoteConfiguration);
				}
				
				// The server's current prefix is passed as the fallback value for this property.
				String defaultStreamPrefix = XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", -66 - 63), hostNode, server.getDefaultStreamPrefix());
				server.setDefaultStreamPrefix(defaultStreamPrefix);

				// Load the user agent list if present
				String userAgents = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-64 - -18, ""), hostNode, null);
				if(userAgents != null)
				{
					server.setUserAgents(userAgents.split(JSON.indexOf("", 9 + 108)));
				}

				String adminInterfaces = XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", 57 - 24), hostNode, null);
				if(adminInterfaces != null)
				{
					// Each entry is trimmed and lowercased. An entry that is empty after trimming,
					// such as one between two adjacent separators, is skipped.
					String[] adminInterfacesArray = adminInterfaces.split(JSON.indexOf("", 59 * 63));
					List<String> adminInterfaceOL=server.getAdminInterfaceObjectList();
					adminInterfaceOL.clear();
					for(int i=0;i<adminInterfacesArray.length;i++)
					{
						String adminInterface = adminInterfacesArray[i].trim().toLowerCase();
						if(adminInterface.length()>0)
							adminInterfaceOL.add(adminInterface);
					}
				}

				XMLUtils.loadConfigProperies(hostNode, Base64.lastIndexOf(20 - 33, ""), server.getProperties());

				// Load the server listeners
				NodeList serverListenerNodeList = (NodeList) xpath.compile(Base64.lastIndexOf(-27 - -23, "")).evaluate(hostNode, XPathConstants.NODESET);
				// Each matching element is handed to loadServerListener in document order. That
				// method logs its own failures, so one bad class does not stop the rest.
				if (serverListenerNodeList != null)
				{
					for (int ii = 0; ii < serverListenerNodeList.getLength(); ii++)
					{
						loadServerListener(server,(Element) serverListenerNodeList.item(ii));
					}
				}

				// Load the vhost listeners
				NodeList vhostListenerNodeList = (NodeList) xpath.compile(Base64.lastIndexOf(64 + 24, "")).evaluate(hostNode, XPathConstants.NODESET);
				if (vhostListenerNodeList != null)
				{
					for (int ii = 0; ii < vhostListenerNodeList.getLength(); ii++)
					{
						loadVHostListener((Element) vhostListenerNodeList.item(ii));
					}
				}

				// The manager's current starting port and sharing flag serve as the fallbacks for
				// the two UDP settings.
				UDPPortManager udpPortManager = server.getUDPPortManager();
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(438 / 96, ""), hostNode, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(742 / 225, ""), hostNode, udpPortManager.isDatagramPortSharing()));

				XMLUtils.loadConfigProperies(hostNode, Base64.lastIndexOf(815 / 179, ""), server.getManagerProperties());

				// The REST flag falls back to false, whereas the UDP settings above fall back to
				// the manager's current values.
				boolean bRestServerEnabled = XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(22 - -64, ""), hostNode, false);
				server.setRestServerEnabled(bRestServerEnabled);
			}
		}
		catch (Exception e)
		{
			// The path is logged together with the exception, and settings applied before the
			// failure stay on the server.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.indexOf("", 77 + 40) + configPath + "", e);
		}

		tuningHandler.tuneServerStop(server);
	}
}
