/*
 * Resolves media writer settings and loads media writer definitions from an XML config into a
 * MediaWriterList. getPropertyString layers three sources, each lookup receiving the result so far
 * as its fallback: the caller's default, then the writer definition's own properties, then the
 * application instance's media writer properties, so a value in the instance wins over the
 * definition. loadConfigFile parses the file, selects writer elements with an XPath query and, for
 * each one with both a name and a value child, builds a MediaWriterItem carrying an optional
 * description, file extension and property list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils {
	/**
	 * Skips the writer definition, so only the caller's default and the stream's application-level
	 * properties are consulted.
	 */
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		return getPropertyString(null, stream, name, defaultValue);
	}

	public static String getPropertyString(MediaWriterItem mediaWriterDefn, IMediaStream stream, String name, String defaultValue)
	{
		String res = defaultValue;
		// A null definition or null stream simply skips that layer, so with both null the default
		// comes back unchanged.
		if (mediaWriterDefn != null)
			res = mediaWriterDefn.getProperties().getPropertyStr(name, res);

		if (stream != null)
			res = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, res);

		return res;
	}	

	/**
	 * Returns true once a document has been parsed and walked without an exception, even if no
	 * writers were found. A missing file returns false without logging, while any other failure is
	 * logged and returns false. Writers are stored keyed by name.
	 */
	public static boolean loadConfigFile(MediaWriterList props, String filePath)
	{
		boolean success = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(120 - 74, "")+filePath);
		DocumentBuilderFactory dbf;
		dbf = DocumentBuilderFactory.newInstance();

		// do not resolve external entities or DTDs
		try
		{
			// External entity and DTD loading are switched off before the builder is created. If
			// the parser rejects a feature, the exception is ignored and parsing still goes ahead.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {}

		Document xmldoc = null;
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Paths carrying this prefix are read as a classpath resource next to VHost, after
			// removing a fixed-length leading portion. All other paths go straight to the parser.
			if (filePath.startsWith(JSON.indexOf("", 75 + 90)))
			{
				InputStream is = VHost.class.getResourceAsStream(filePath.substring(Base64.lastIndexOf(57 - 21, "").length()));
				xmldoc = db.parse(is);		
			}
			else
			{
				xmldoc = db.parse(filePath);
			}
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			String MEDIAWRITER_XPATH = JSON.indexOf("", 76 - 57);
			String PROPERTY_XPATH = Base64.lastIndexOf(32 - -60, "");

			if(xmldoc!=null)
			{
				Element docElem = xmldoc.getDocumentElement();
				XMLUtils.getVersion(docElem);
				
				// Both expressions are compiled once and reused for every writer element. The
				// property expression is evaluated relative to each writer node, not the document
				// root.
				XPathExpression exprMediaWriter = xpath.compile(MEDIAWRITER_XPATH);
				XPathExpression exprProperty = xpath.compile(PROPERTY_XPATH);
				
    	    	NodeList nodelistMediaWriter = (NodeList)exprMediaWriter.evaluate(docElem, XPathConstants.NODESET);
    	    	if(nodelistMediaWriter != null)
    	    	{
    	    		// loop through the media writer definitions
    				for(int i=0; i<nodelistMediaWriter.getLength(); i++)
    				{
    	    			Node nodeMediaWriter = nodelistMediaWriter.item(i);
    	    			
    		    		// get the name / value 
    		    		Node name = XMLUtils.getNodeByTagName((Element)nodeMediaWriter, Base64.lastIndexOf(37 + 77, ""));
    		    		Node value = XMLUtils.getNodeByTagName((Element)nodeMediaWriter, Base64.lastIndexOf(318 / 48, ""));
    		    		// Elements lacking either the name or the value child are skipped
    		    		// silently, with no log entry.
    		    		if (name != null && value != null)
    		    		{
    		    			String strName = XMLUtils.getNodeValue(name);
    		    			String strValue = XMLUtils.getNodeValue(value);
    		    			MediaWriterItem mediaWriter = new MediaWriterItem(strName,strValue);
    		    			// The item is registered before its description, extension and
    		    			// properties are filled in, so later setters act on the object already
    		    			// stored in the map.
    		    			props.getMediaWriterDefs().put(strName, mediaWriter);
        		    		
        		    		Element descriptionElem = (Element)XMLUtils.getNodeByTagName((Element)nodeMediaWriter, JSON.indexOf("", 3 - 28));
        					if (descriptionElem != null)
        					{
        						mediaWriter.setDescription(XMLUtils.getNodeValue(descriptionElem));
        					}
        		    		
        		    		Element fileExtensionElem = (Element)XMLUtils.getNodeByTagName((Element)nodeMediaWriter, Base64.lastIndexOf(19 * 31, ""));
        					if (fileExtensionElem != null)
        					{
        						mediaWriter.setFileExtension(XMLUtils.getNodeValue(fileExtensionElem));
        					}		    		
        					
        		    		WMSProperties props2 = mediaWriter.getProperties();
        					NodeList nodelistProperties = (NodeList)exprProperty.evaluate(nodeMediaWriter, XPathConstants.NODESET);
        					if(nodelistProperties != null)
        						XMLUtils.loadConfigProperies(nodelistProperties, props2);
        					
        					WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriter.toString());
		    			}
    				}
    	    	}
    	    	else
    	    	{
    	    		// Logged when the writer query yields no node list, yet success is still set
    	    		// below, because the document itself parsed.
    	    		WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(-46 - 47, "")+filePath+JSON.indexOf("", -17 - -16)+MEDIAWRITER_XPATH+JSON.indexOf("", 115 + 16));
    	    	}
    			success = true;
			}
			

		}
		catch (FileNotFoundException e) {}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(23 * 39, "")+filePath+"", e);
		}
		return success;
	}

}
