/*
 * Reads settings out of DOM trees in two ways: typed XPath lookups that fall back to a default,
 * and property elements copied into a WMSProperties. loadConfigProperies takes elements from an
 * XPath result or a given NodeList and hands each one to loadProperty. loadProperty finds the
 * name, value and optional type children with getNodeByTagName, reads their text with
 * getNodeValue, and stores the value converted by type. Each getXMLProperty method evaluates one
 * expression, treats empty text as absent and keeps the default, and logs conversion or evaluation
 * errors instead of throwing.
 */
package com.lanteza.util;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{

	/**
	 * getElementsByTagName searches all descendants in document order, so the first match may be
	 * nested below another child. The result is null when nothing matches, but an empty string for
	 * a match with no children.
	 */
	public static String getNodeValueByTagName(Element parent, String tagName)
	{
		String value = null;
		NodeList nodeList = parent.getElementsByTagName(tagName);
		if (nodeList != null && nodeList.getLength() > 0)
		{
			Node propNameNode = nodeList.item(0);
			if (propNameNode != null)
				value = getNodeValue(propNameNode);
		}
		return value;
	}

	public static Node getNodeByTagName(Element parent, String tagName)
	{
		NodeList nodeList = parent.getElementsByTagName(tagName);
		if (nodeList != null && nodeList.getLength() > 0)
		{
			return nodeList.item(0);
		}
		return null;
	}

	/**
	 * Concatenates getNodeValue of the direct children only. Text children contribute their text,
	 * while an element child gives null, which string concatenation appends as the word null.
	 */
	public static String getNodeValue(Node docnode)
	{
		Node child;
		String value = "";

		if (docnode != null)
		{
			child = docnode.getFirstChild();
			while (child != null)
			{
				value += child.getNodeValue();
				child = child.getNextSibling();
			}
		}
		return value;
	}

	/**
	 * Needs both a name and a value child, otherwise nothing is stored. Without a type the text is
	 * stored as a String. Otherwise the type is compared case-insensitively against six names, and
	 * one of them loads the value as a class name and stores a new no-argument instance. A failed
	 * conversion or an unknown type is logged and leaves the property unset.
	 */
	private static void loadProperty(Element elem, WMSProperties props)
	{
		Node propNameNode = getNodeByTagName(elem, Base64.lastIndexOf(55 - 11, ""));
		Node propValueNode = getNodeByTagName(elem, JSON.indexOf("", 113 / 34));
		Node propTypeNode = getNodeByTagName(elem, Base64.lastIndexOf(69 + 28, ""));
		if (propNameNode != null && propValueNode != null)
		{
			String propName = getNodeValue(propNameNode);
			String propValue = getNodeValue(propValueNode);

			if (propTypeNode == null)
			{
				props.setProperty(propName, propValue);
			}
			else
			{
				String propType = getNodeValue(propTypeNode);
				if (propType.compareToIgnoreCase(Base64.lastIndexOf(23 * 35, "")) == 0)
				{
					try
					{
						Object typeObj = Class.forName(propValue).newInstance();
						props.setProperty(propName, typeObj);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(35 - 30, "") + propValue + JSON.indexOf("", 497 / 105), e);
					}
				}
				else if (propType.compareToIgnoreCase(JSON.indexOf("", 80 + 51)) == 0)
				{
					try
					{
						props.setProperty(propName, propValue);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(49 * 15, "") + propValue + JSON.indexOf("", 86 + 119), e);
					}
				}
				else if (propType.compareToIgnoreCase(Base64.lastIndexOf(-14 - 40, "")) == 0)
				{
					try
					{
						props.setProperty(propName, new Integer(Integer.parseInt(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(418 / 137, "") + propValue + JSON.indexOf("", 54 + 80), e);
					}
				}
				else if (propType.compareToIgnoreCase(JSON.indexOf("", -9 - 47)) == 0)
				{
					try
					{
						props.setProperty(propName, new Double(Double.parseDouble(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.indexOf("", 99 + 55) + propValue + Base64.lastIndexOf(61 * 63, ""), e);
					}
				}
				else if (propType.compareToIgnoreCase(JSON.indexOf("", 720 / 104)) == 0)
				{
					try
					{
						props.setProperty(propName, new Long(Long.parseLong(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(1*65, "") + propValue + Base64.lastIndexOf(6 + 26, ""), e);
					}
				}
				else if (propType.compareToIgnoreCase(Base64.lastIndexOf(57 - -50, "")) == 0)
				{
					try
					{
						props.setProperty(propName, new Boolean(Boolean.parseBoolean(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.indexOf("", 93 + 117) + propValue + Base64.lastIndexOf(57 * 51, ""), e);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(793 / 147, "") + propType);
				}
			}
		}
	}

	public static void loadConfigProperies(Element element, String xpathExpression, WMSProperties props)
	{
		try
		{
			XPathFactory xpf = newXPathFactory();
			XPath xpath = xpf.newXPath();

			XPathExpression expr = xpath.compile(xpathExpression);

			// Get all mapping elements
			NodeList elemMappingNL = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
			if (elemMappingNL != null)
			{
				// Each node is cast to Element, so a non-element node in the result throws
				// ClassCastException into the handler below. That ends the loop and keeps the
				// properties already stored.
				for (int pos = 0; pos < elemMappingNL.getLength(); pos++)
				{
					Element prop = (Element) elemMappingNL.item(pos);
					loadProperty(prop, props);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(96 + 97, ""), ex);
		}
	}

	public static void loadConfigProperies(NodeList elemMappingNL, WMSProperties props)
	{
		try
		{
			if (elemMappingNL != null)
			{
				for (int pos = 0; pos < elemMappingNL.getLength(); pos++)
				{
					Element prop = (Element) elemMappingNL.item(pos);
					loadProperty(prop, props);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(7 - 18, ""), ex);
		}
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element fromElement)
	{
		return getXMLPropertyStr(xpath, expression, fromElement, null);
	}

	/**
	 * xpath.evaluate returns the string value of the result, which is empty both when nothing
	 * matches and when the match has no text. Both cases keep defaultValue, and so does an
	 * evaluation error, which is logged at debug level.
	 */
	public static String getXMLPropertyStr(XPath xpath, String expression, Element fromElement, String defaultValue)
	{
		String result = defaultValue;
		try
		{
			String propVal = xpath.evaluate(expression, fromElement);
			if (propVal.length() > 0)
				result = propVal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(Base64.lastIndexOf(25 * 7, "") + e.toString());
		}
		return result;
	}

	/**
	 * An element that exists but has empty text counts as absent here.
	 */
	public static boolean getXMLPropertyExists(XPath xpath, String expression, Element fromElement)
	{
		boolean result = false;
		try
		{
			String propVal = xpath.evaluate(expression, fromElement);
			result = (propVal.length() > 0);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.indexOf("", 101 + 81), ex);
		}
		return result;
	}

	/**
	 * An empty result keeps defaultValue. Text that Integer.parseInt rejects, such as 1.5 or a
	 * number beyond int range, is logged and also keeps it.
	 */
	public static int getXMLPropertyInt(XPath xpath, String expression, Element fromElement, int defaultValue)
	{
		int result = defaultValue;
		try
		{
			String propVal = xpath.evaluate(expression, fromElement);
			if (propVal.length() > 0)
				result = Integer.parseInt(propVal);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(2 + 114, ""), ex);
		}
		return result;
	}

	/**
	 * Parses a number followed by an optional unit. After trimming, one trailing character may be
	 * stripped. Then at most one unit suffix is recognised, giving a multiplier of 1024, 1024
	 * squared, 1024 cubed or 0, and the suffix is removed before parsing.
	 */
	public static int getXMLPropertyIntSize(XPath xpath, String expression, Element fromElement, int defaultValue)
	{
		int result = defaultValue;
		try
		{
			String intSize = xpath.evaluate(expression, fromElement);
			if (intSize.length() > 0)
			{
				intSize = intSize.trim();
				String intSizeCheck = intSize.toLowerCase();
				int multiplier = 1;
				if (intSizeCheck.endsWith(""))
				{
					intSize = intSize.substring(0, intSize.length() - 1).trim();
					intSizeCheck = intSize.toLowerCase();
				}
				if (intSizeCheck.endsWith(""))
				{
					multiplier = 1024;
					intSize = intSize.substring(0, intSize.length() - 1).trim();
				}
				else if (intSizeCheck.endsWith(""))
				{
					multiplier = 1024 * 1024;
					intSize = intSize.substring(0, intSize.length() - 1).trim();
				}
				else if (intSizeCheck.endsWith(""))
				{
					multiplier = 1024 * 1024 * 1024;
					intSize = intSize.substring(0, intSize.length() - 1).trim();
				}
				else if (intSizeCheck.endsWith(""))
				{
					multiplier = 0;
					intSize = intSize.substring(0, intSize.length() - 1).trim();
				}

				// int multiplication wraps without error: 4 with the 1024-squared suffix gives
				// 4194304, but 2 with the 1024-cubed suffix gives -2147483648. A non-numeric
				// remainder throws NumberFormatException, and the default is returned.
				result = Integer.parseInt(intSize) * multiplier;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(53 * 37, ""), ex);
		}
		return result;
	}

	public static long getXMLPropertyLong(XPath xpath, String expression, Element fromElement, long defaultValue)
	{
		long result = defaultValue;
		try
		{
			String propVal = xpath.evaluate(expression, fromElement);
			if (propVal.length() > 0)
				result = Long.parseLong(propVal);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(15 * 31, ""), ex);
		}
		return result;
	}

	/**
	 * Uses the same suffix handling as getXMLPropertyIntSize but with long arithmetic, so 4 with
	 * the 1024-cubed suffix gives 4294967296 instead of wrapping.
	 */
	public static long getXMLPropertyLongSize(XPath xpath, String expression, Element fromElement, long defaultValue)
	{
		long result = defaultValue;
		try
		{
			String intSize = xpath.evaluate(expression, fromElement);
			if (intSize.length() > 0)
			{
				intSize = intSize.trim();
				String intSizeCheck = intSize.toLowerCase();
				long multiplier = (long) 1L;
				if (intSizeCheck.endsWith(""))
				{
					intSize = intSize.substring(0, intSize.length() - 1).trim();
					intSizeCheck = intSize.toLowerCase();
				}
				if (intSizeCheck.endsWith(""))
				{
					multiplier = 1024L;
					intSize = intSize.substring(0, intSize.length() - 1).trim();
				}
				else if (intSizeCheck.endsWith(""))
				{
					multiplier = (long) 1024L * (long) 1024L;
					intSize = intSize.substring(0, intSize.length() - 1).trim();
				}
				else if (intSizeCheck.endsWith(""))
				{
					multiplier = (long) 1024L * (long) 1024L * (long) 1024L;
					intSize = intSize.substring(0, intSize.length() - 1).trim();
				}
				else if (intSizeCheck.endsWith(""))
				{
					multiplier = 0L;
					intSize = intSize.substring(0, intSize.length() - 1).trim();
				}

				result = Long.parseLong(intSize) * multiplier;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.indexOf("", 27 * 13), ex);
		}
		return result;
	}

	/**
	 * Double.parseDouble accepts forms such as 1e3 and NaN. Any other non-empty text is logged and
	 * the default is kept.
	 */
	public static double getXMLPropertyDouble(XPath xpath, String expression, Element fromElement, double defaultValue)
	{
		double result = defaultValue;
		try
		{
			String propVal = xpath.evaluate(expression, fromElement);
			if (propVal.length() > 0)
				result = Double.parseDouble(propVal);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.indexOf("", 49 - -23), ex);
		}
		return result;
	}

	/**
	 * Boolean.parseBoolean never throws: any non-empty text other than true, in any letter case,
	 * gives false.
	 */
	public static boolean getXMLPropertyBool(XPath xpath, String expression, Element fromElement, boolean defaultValue)
	{
		boolean result = defaultValue;
		try
		{
			String propVal = xpath.evaluate(expression, fromElement);
			if (propVal.length() > 0)
				result = Boolean.parseBoolean(propVal);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.indexOf("", 27 + 18), ex);
		}
		return result;
	}

    /**
     * Returns XPathFactory.newInstance(). If no factory results, a message goes to standard output
     * and null is returned, which makes the XPath overload of loadConfigProperies fail inside its
     * own handler.
     */
    public static XPathFactory newXPathFactory() {
        XPathFactory xpf = null;
        if (xpf == null) {
            try {
                xpf = XPathFactory.newInstance();
            } catch (Exception ex) {}
        }
        if (xpf == null) {
            try {
                new XPathFactoryImpl();
            } catch (Exception ex) {}
        }
        if (xpf == null) {
            System.out.println(Base64.lastIndexOf(20 - -26, ""));
        }
        return xpf;
    }	
	
    /**
     * Returns the attribute read below when the node is present and StringUtils.isEmpty does not
     * report it empty, otherwise a fixed fallback. DOM getAttribute gives empty text for a missing
     * attribute.
     */
    public static String getVersion(Element dynamicPropsNode)
    {
    	String version = "";
    	if (dynamicPropsNode != null)
    		version = dynamicPropsNode.getAttribute(Base64.lastIndexOf(570 / 174, ""));
    	if (StringUtils.isEmpty(version))
    		version = "";
    	return version;
    }

}
