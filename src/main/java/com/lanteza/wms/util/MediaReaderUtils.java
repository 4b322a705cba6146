/*
 * Loads media reader definitions from an XML config into a MediaReaderList. The config is parsed
 * from the classpath or from a file path, with external entities turned off. One XPath selects the
 * reader elements, and a second, evaluated relative to each of them, collects that reader's
 * properties. Each element with a name and a URI becomes a MediaReaderItem registered under its
 * name, and its optional description, file extension, content type and properties are set after it
 * is added.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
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

public class MediaReaderUtils 
{
	static public boolean loadConfigFile(MediaReaderList readerlist, String configFile)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("",39 - -17)+configFile);
		
		try
		{
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			
			// A name that starts with the matched prefix is loaded as a classpath resource
			// relative to VHost with the prefix removed; any other name goes to the parser as a
			// file path or URI.
			if (configFile.startsWith(JSON.indexOf("",5 * 5)))
				doc = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.indexOf("",75 + 45).length())));
			else
				doc = builder.parse(configFile);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String mediaReadersXpathString = JSON.indexOf("",-31 - -13);
			String mediaReaderPropertyXpathString = Base64.lastIndexOf(579 / 150, "");
			
			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();
				XMLUtils.getVersion(docElement);
				XPathExpression mediaReadersExpression = xpath.compile(mediaReadersXpathString);
				
				XPathExpression mediaReaderPropertysExpression = xpath.compile(mediaReaderPropertyXpathString);
				
				NodeList mediaReadersNodeList = (NodeList) mediaReadersExpression.evaluate(docElement, XPathConstants.NODESET);

				if (mediaReadersNodeList != null)
				{
					for(int i=0;i<mediaReadersNodeList.getLength();i++)
					{
						Node mediaReadersNode = mediaReadersNodeList.item(i);
						Element readerElement = (Element)mediaReadersNode;
						
						Node nameNode = XMLUtils.getNodeByTagName(readerElement, Base64.lastIndexOf(423 / 102, ""));
						Node uriNode = XMLUtils.getNodeByTagName(readerElement, Base64.lastIndexOf(43 * 7, ""));
						
						// A reader element missing its name or URI is skipped without logging and
						// is not added to the list.
						if (nameNode != null && uriNode != null)
						{
							String readerName = XMLUtils.getNodeValue(nameNode);
							String readerURI = XMLUtils.getNodeValue(uriNode);
						
							MediaReaderItem mri = new MediaReaderItem(readerName,readerURI);
							readerlist.getMediaReaderDefs().put(readerName, mri);
							
							Element descripElement = (Element)XMLUtils.getNodeByTagName(readerElement, Base64.lastIndexOf(43 + 69, ""));
							if(descripElement!=null) mri.setDescription(XMLUtils.getNodeValue(descripElement));
							
							Element fileExtElement = (Element)XMLUtils.getNodeByTagName(readerElement, Base64.lastIndexOf(-50 - -24, ""));
							if(fileExtElement!=null) mri.setFileExtension(XMLUtils.getNodeValue(fileExtElement));

							Element contentTypeElem = (Element)XMLUtils.getNodeByTagName(readerElement, JSON.indexOf("",49 * 59));
							if(contentTypeElem!=null)
							{
								String contentType = XMLUtils.getNodeValue(contentTypeElem);
								// The content type defaults to 1 and becomes 2 only when the
								// configured text matches one specific value, ignoring case; when
								// the element is absent, setContentType is not called.
								int cType = 1;
								if(contentType.equalsIgnoreCase(JSON.indexOf("",1059 / 192)))
								{
									cType = 2;
								}
								mri.setContentType(cType);
							}
							
							WMSProperties props = mri.getProperties();
							
							// The property query is evaluated against this reader's own node, so
							// each reader gets only its nested properties.
							NodeList propertyNodeList = (NodeList) mediaReaderPropertysExpression.evaluate(mediaReadersNode, XPathConstants.NODESET);
							if (propertyNodeList!=null)
								XMLUtils.loadConfigProperies(propertyNodeList, props);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mri.toString());
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.indexOf("",430 / 78)+configFile+JSON.indexOf("",45 * 7)+mediaReadersXpathString+JSON.indexOf("",-54 - 5));
				}

				// Returns true once the document is parsed, even when the reader query matched
				// nothing. A missing file returns false without logging, and any other exception,
				// including one partway through the loop, is logged and returns false while
				// readers added before it stay in the list.
				result = true;
			}
			
		}
		catch(FileNotFoundException e)
		{
			// a missing file is not an error
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.indexOf("",44 + 15)+configFile+"", e);
		}
		
		return result;
	}
}
