/*
 * Builds live stream packetizer definitions from an XML configuration and registers them on a
 * virtual host. loadConfigFile parses the document from a classpath resource or a file path and
 * hands its root to loadLiveStreamPacketizerList. That method selects definition elements by XPath
 * and turns each one into a LiveStreamPacketizerItem through loadLiveStreamPacketizerItem. Items
 * are stored in the host's packetizer definition map keyed by name, so a repeated name keeps the
 * last definition. Failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	private static final Class<LiveStreamPacketizerUtils> CLASS = LiveStreamPacketizerUtils.class;

	/**
	 * Returns null when either required child element is missing, or when any step throws; the
	 * exception is logged and swallowed here, so callers must check for null.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element nLiveStream)
	{
		LiveStreamPacketizerItem newLiveStreamDefinition = null;

		try
		{
			Element nDef = nLiveStream;

			// Any of these lookups may return null; only the name and smil dir nodes are required,
			// and the others are applied only when their value is non-null.
			Node nName = XMLUtils.getNodeByTagName(nDef, JSON.indexOf("", 90 + 6));
			Node nDescription = XMLUtils.getNodeByTagName(nDef, Base64.lastIndexOf(257 / 83, ""));
			Node nSmilDir = XMLUtils.getNodeByTagName(nDef, JSON.indexOf("", 11 * 19));
			Node nRepeater = XMLUtils.getNodeByTagName(nDef, Base64.lastIndexOf(20 - 13, ""));
			Node nLiveRepeaterPlayerClass = XMLUtils.getNodeByTagName(nDef, JSON.indexOf("", 18 + 77));
			Node nLiveRepeaterReceiverClass = XMLUtils.getNodeByTagName(nDef, JSON.indexOf("", 125 - 79));

			XPathExpression expr = XMLUtils.newXPathFactory().newXPath().compile(JSON.indexOf("", 801 / 252));

			if (nName != null && nSmilDir != null)
			{
				String name = XMLUtils.getNodeValue(nName);
				String description = XMLUtils.getNodeValue(nDescription);
				String smilDir = XMLUtils.getNodeValue(nSmilDir);
				String repeater = XMLUtils.getNodeValue(nRepeater);
				String liveRepeaterPlayerClass = XMLUtils.getNodeValue(nLiveRepeaterPlayerClass);
				String liveRepeaterReceiverClass = XMLUtils.getNodeValue(nLiveRepeaterReceiverClass);
				
				// Required values go to the constructor; the optional ones below are set only when
				// present, so the item otherwise keeps whatever it starts with.
				newLiveStreamDefinition = new LiveStreamPacketizerItem(name, smilDir);
				if (liveRepeaterPlayerClass != null)
					newLiveStreamDefinition.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);
				if (liveRepeaterReceiverClass != null)
					newLiveStreamDefinition.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
				if (repeater != null)
					newLiveStreamDefinition.setRepeater(repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));
				
				if (description != null)
					newLiveStreamDefinition.setDescription(description);

				WMSProperties prop = newLiveStreamDefinition.getProperties();
				// Property nodes are loaded into the item's own WMSProperties fetched just above,
				// so they stay attached to the returned item.
				NodeList nlPropertyNodeList = (NodeList) expr.evaluate(nDef, XPathConstants.NODESET);
				if (nlPropertyNodeList != null)
				{
					XMLUtils.loadConfigProperies(nlPropertyNodeList, prop);
				}
				WMSLoggerFactory.getLogger(CLASS).debug(newLiveStreamDefinition.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 7 + 7));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 22 + 82), e);
		}

		return newLiveStreamDefinition;
	}

	public static void loadLiveStreamPacketizerList(Element root, String elementName, IVHost vhost)
	{
		try
		{
			XPathExpression expr = XMLUtils.newXPathFactory().newXPath().compile(elementName);
			NodeList nlNodeList = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nlNodeList != null)
			{
				for (int i = 0; i < nlNodeList.getLength(); i++)
				{
					Element nLiveStream = (Element) nlNodeList.item(i);

					LiveStreamPacketizerItem liveStreamPacketizerItem = loadLiveStreamPacketizerItem(nLiveStream);

					// If the item came back null, getName throws, the catch below logs it, and the
					// remaining definitions in the node list are not loaded.
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(23 * 7, ""), e);
		}

	}

	/**
	 * Returns true once a document is parsed and passed to the list loader; that loader logs its
	 * own errors, so true does not mean every definition loaded.
	 */
	public static boolean loadConfigFile(IVHost vhost, String giveConfigFileName)
	{
		boolean res = false;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs from being resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;         
			
			// Names with the matched prefix are read as a classpath resource relative to VHost
			// after a leading portion is cut off; any other name is parsed by DocumentBuilder as a
			// file path or URI.
			if (giveConfigFileName.startsWith(JSON.indexOf("", 124 + 98)))
				doc = db.parse(VHost.class.getResourceAsStream(giveConfigFileName.substring(Base64.lastIndexOf(109 - 100, "").length())));
			else
				doc = db.parse(giveConfigFileName);

			XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);
				loadLiveStreamPacketizerList(root, Base64.lastIndexOf(36 - -2, ""), vhost);
				res = true;
			} 

		}
        catch (FileNotFoundException e) {}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 33 * 41) + giveConfigFileName + Base64.lastIndexOf(49 - -16, ""), e);
		}

		return res;

	}

}
