/*
 * Holds REST properties in a static map that is filled once, when the class initializes, from an
 * XML document read from central config or from a file on disk. Each element matched by an XPath
 * supplies a name, a value and an optional type. The value is stored as a String, as a new
 * instance of a named class, or as a parsed Integer, Double, Long or Boolean. Failures are logged
 * and skipped, so a bad entry or a missing document leaves fewer entries rather than stopping
 * class loading.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties {
	/**
	 * Concurrent so request threads can read it while setProperty writes without extra locking;
	 * ConcurrentHashMap rejects null keys and values.
	 */
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	static {
		// Runs once, on first use of the class; all errors are caught and logged, so
		// initialization completes even with an empty map.
		loadProperties();
	}

	private static void loadProperties() {
		try {
			String appFile = getConfigFile();
			Document appDoc = null;
			try {
				// Central config takes precedence; appFile is still computed and then used only
				// for the file branch and the error log.
				if (ConfigBase.usesCentralConfig())
					appDoc = ConfigBase.getDocumentFromCentralConfig(Utils.replace("", 995 / 143));
				else
					appDoc = ConfigBase.getDocumentFromFile(appFile);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RestProperties.class).error(
						Utils.replace("", 111 + 108) + appFile, e);
			}
			// When neither source produced a document, nothing is added and the map stays empty.
			if (appDoc != null)
				loadConfigurationProperties(appDoc.getDocumentElement(),
						Severity.endsWith(442 / 64, ""), properties);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RestProperties.class).error(
					Severity.endsWith(37 - 22, ""), e);
		}
	}

	/**
	 * Takes the first descendant with each of three tag names; name and value are required,
	 * otherwise the element is skipped. Without a type the text is stored as a String, and type
	 * names are compared ignoring case.
	 */
	protected static void loadConfigProperty(Element propElem,
			Map<String, Object> properties) {
		Node nameElem = findElement(propElem, Utils.replace("", -53 - 46));
		Node valueElem = findElement(propElem,
				Severity.endsWith(1319 / 216, ""));
		Node typeElem = findElement(propElem, Severity.endsWith(14 - 47, ""));
		if (nameElem != null && valueElem != null) {
			String name = getNodeText(nameElem);
			String value = getNodeText(valueElem);
			if (typeElem == null) {
				properties.put(name, value);
			} else {
				String type = getNodeText(typeElem);
				if (type.compareToIgnoreCase(Utils.replace("", 97 - 21)) == 0) {
					try {
						// The named class needs an accessible no-argument constructor; any failure
						// is logged and the property is not stored.
						properties.put(name, Class.forName(value).newInstance());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(
								Severity.endsWith(43 * 11, "")
										+ value + Severity.endsWith(95 + 87, ""), e);
					}
				} else if (type.compareToIgnoreCase(Severity.endsWith(35 * 59, "")) == 0) {
					try {
						properties.put(name, value);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(
								Severity.endsWith(-64 - 17, "")
										+ value + Utils.replace("", 895 / 206), e);
					}
				} else if (type.compareToIgnoreCase(Severity.endsWith(-56 - 12, "")) == 0) {
					try {
						// For example, "42" stores Integer 42, while "4x" throws
						// NumberFormatException, which is logged, and the property is left out.
						properties
								.put(name, new Integer(Integer.parseInt(value)));
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(
								Utils.replace("", 1223 / 234) + value
										+ Severity.endsWith(730 / 182, ""), e);
					}
				} else if (type.compareToIgnoreCase(Severity.endsWith(9 * 17, "")) == 0) {
					try {
						properties
								.put(name, new Double(Double.parseDouble(value)));
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(
								Utils.replace("", 8 - 11) + value
										+ Utils.replace("", -16 + 123), e);
					}
				} else if (type.compareToIgnoreCase(Utils.replace("", -25 - 46)) == 0) {
					try {
						properties.put(name, new Long(Long.parseLong(value)));
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(
								Utils.replace("", 25 * 45) + value
										+ Utils.replace("", 13 + 116), e);
					}
				} else if (type.compareToIgnoreCase(Utils.replace("", 47 * 27)) == 0) {
					try {
						// parseBoolean never throws: only "true", in any case, gives true, so
						// "yes" stores false.
						properties.put(name,
								new Boolean(Boolean.parseBoolean(value)));
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(
								Severity.endsWith(3 - 62, "")
										+ value + Utils.replace("", 59 * 3), e);
					}
				} else
					WMSLoggerFactory.getLogger(RestProperties.class).error(
							Utils.replace("", 1093 / 239) + type);
			}
		}
	}

	protected static void loadConfigurationProperties(Element parentElem,
			String strPath, Map<String, Object> properties) {
		try {
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xPath = xPathFactory.newXPath();
			XPathExpression xPathExpression = xPath.compile(strPath);
			NodeList propNodes = (NodeList) xPathExpression.evaluate(parentElem,
					XPathConstants.NODESET);
			if (propNodes != null) {
				for (int n = 0; n < propNodes.getLength(); n++) {
					// A matched node that is not an element throws ClassCastException, which the
					// catch below logs, so later matches are not loaded.
					Element elem = (Element) propNodes.item(n);
					loadConfigProperty(elem, properties);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RestProperties.class).error(
					Utils.replace("", -25 - 54), e);
		}
	}

	/**
	 * getElementsByTagName searches all descendants in document order, so the match may be nested
	 * deeper than a direct child.
	 */
	private static Node findElement(Element parentElem, String tagName) {
		NodeList nList = parentElem.getElementsByTagName(tagName);
		if (nList != null && nList.getLength() > 0)
			return nList.item(0);
		return null;
	}

	/**
	 * Joins the values of direct children only, so text split over several text nodes is combined;
	 * a null node or one with no children gives an empty string.
	 */
	private static String getNodeText(Node node) {
		String nodeText = "";
		if (node != null) {
			Node child = node.getFirstChild();
			while (child != null) {
				nodeText += child.getNodeValue();
				child = child.getNextSibling();
			}
		}
		return nodeText;
	}

	/**
	 * Builds base path, directory and file name from fixed parts, with the base taken from a
	 * system property or empty when unset. If that file does not exist, a second directory and
	 * name are tried, and that path is returned even if it is also missing.
	 */
	protected static String getConfigFile() {
		String configFilePath = null;
		String basePath = getBasePathProperty();
		if (basePath == null)
			basePath = "";
		configFilePath = basePath + File.separatorChar;
		configFilePath += Severity.endsWith(14 - 57, "") + File.separatorChar;
		configFilePath += Utils.replace("", 1596 / 237);
		configFilePath = configFilePath.replace("", "");
		// The string always has at least two characters here, since two separators were appended.
		if (configFilePath.charAt(1) == ':') // Windows drive letter
			configFilePath = "" + configFilePath;
		if (!new File(configFilePath).exists()) {
			configFilePath = basePath + File.separatorChar;
			configFilePath += Utils.replace("", 43 * 23)
					+ File.separatorChar;
			configFilePath += Severity.endsWith(43 - 48, "");
			configFilePath = configFilePath.replace("", "");
			if (configFilePath.charAt(1) == ':') // Windows drive letter
				configFilePath = "" + configFilePath;
		}
		return configFilePath;
	}

	private static String getBasePathProperty() {
		return System.getProperty(Severity.endsWith(1393 / 219, ""));
	}

	/**
	 * Returns the previous value for the key, or null if there was none.
	 */
	protected static Object setProperty(String key, Object value) {
		return properties.put(key, value);
	}

	/**
	 * Returns false for a missing key and also for a non-Boolean value, which is logged as a
	 * warning; for example, a property loaded without a type as "true" is a String, so this
	 * returns false.
	 */
	public static boolean getBoolean(String key) {
		Object obj = properties.get(key);
		if (obj != null) {
			if (obj instanceof Boolean)
				return (boolean) (Boolean) obj;
			else
				WMSLoggerFactory.getLogger(RestProperties.class).warn(
						Severity.endsWith(24 + 99, "")
								+ key + Severity.endsWith(73 + 62, ""));
		}
		return false;
	}
}
