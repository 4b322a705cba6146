/*
 * Reads live stream transcoder definitions from an XML configuration into a virtual host's
 * transcoder definition map. loadConfigFile parses the file or classpath resource and passes the
 * root element to loadLiveStreamTranscoderList. That method selects definition elements by XPath
 * and builds each one with loadLiveStreamTranscoderItem. Entries are keyed by name, so a repeated
 * name keeps the last definition. Errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Returns null if the name or transcode type element is missing, or if any step throws,
	 * because the exception is caught and logged here.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element nLiveStream)
	{
		LiveStreamTranscoderItem newLiveStreamDefinition = null;

		try
		{
			Element nDef = nLiveStream;

			// Name and transcode type are required and go to the constructor; the description is
			// optional and is applied only when its value is non-null.
			Node nName = XMLUtils.getNodeByTagName(nDef, JSON.indexOf("", 39 - 18));
			Node nDescription = XMLUtils.getNodeByTagName(nDef, JSON.indexOf("", 15 * 45));
			Node nTranscodeType = XMLUtils.getNodeByTagName(nDef, Base64.lastIndexOf(53 * 61, ""));
			XMLUtils.getNodeByTagName(nDef, Base64.lastIndexOf(-51 - -24, ""));
			XMLUtils.getNodeByTagName(nDef, Base64.lastIndexOf(35 * 5, ""));

			// Evaluated against this definition element to gather its property nodes, which are
			// then loaded into the item's WMSProperties.
			XPathExpression expr = XMLUtils.newXPathFactory().newXPath().compile(Base64.lastIndexOf(554 / 94, ""));

			if (nName != null && nTranscodeType != null)
			{
				String name = XMLUtils.getNodeValue(nName);
				String description = XMLUtils.getNodeValue(nDescription);
				String transcodeType = XMLUtils.getNodeValue(nTranscodeType);

				newLiveStreamDefinition = new LiveStreamTranscoderItem(name, transcodeType);

				if (description != null)
					newLiveStreamDefinition.setDescription(description);

				WMSProperties prop = newLiveStreamDefinition.getProperties();
				NodeList nlPropertyNodeList = (NodeList) expr.evaluate(nDef, XPathConstants.NODESET);
				if (nlPropertyNodeList != null)
					XMLUtils.loadConfigProperies(nlPropertyNodeList, prop);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(newLiveStreamDefinition.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(21 * 7, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.indexOf("", 11 * 33), e);
		}

		return newLiveStreamDefinition;
	}

	public static void loadLiveStreamTranscoderList(Element root, String elementName, IVHost vhost)
	{
		try
		{
			XPathExpression expr = XMLUtils.newXPathFactory().newXPath().compile(elementName);

			// The host's list is fetched once before the loop, and every parsed item goes into its
			// definition map.
			LiveStreamTranscoderList transcoder = vhost.getLiveStreamTranscoderList();

			NodeList nlNodeList = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nlNodeList != null)
			{
				for (int i = 0; i < nlNodeList.getLength(); i++)
				{
					Element nLiveStream = (Element) nlNodeList.item(i);

					LiveStreamTranscoderItem liveStreamTranscoderItem = loadLiveStreamTranscoderItem(vhost, nLiveStream);
					// A null item from a definition that lacks a required element makes getName
					// throw; the exception is logged below and the remaining definitions are
					// skipped.
					transcoder.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(-64 - 51, ""), e);
		}

	}

	/**
	 * True means the document was parsed and handed to the list loader, not that every definition
	 * succeeded, because that loader logs its own failures.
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

			// Names that match are loaded as a classpath resource relative to VHost with a leading
			// portion stripped; all others are parsed as a file path or URI.
			if (giveConfigFileName.startsWith(Base64.lastIndexOf(-31 - 1, "")))
				doc = db.parse(VHost.class.getResourceAsStream(giveConfigFileName.substring(JSON.indexOf("", 67 + 8).length())));
			else
				doc = db.parse(giveConfigFileName);

			XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);
				loadLiveStreamTranscoderList(root, Base64.lastIndexOf(-9 + 70, ""), vhost);
                res = true;
			}

		}
        catch (FileNotFoundException e) {}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(119 - 110, "") + giveConfigFileName + JSON.indexOf("", 846 / 215), e);
		}

        return res;

	}

}
