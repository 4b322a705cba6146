/*
 * Resolves alias files in stream storage to the stream names they contain, reports whether a
 * stream name has a registered media caster, and loads media caster definitions from an XML config
 * into a virtual host. Config loading runs loadConfigFile, which parses the document, then
 * loadMediaCasterList, which runs an XPath query and hands each matching element to
 * loadMediaCaster. The three alias handlers share one pattern: build a file path from the
 * application's stream storage path and the stream name, require the file to exist and resolve
 * inside that storage path, then read a name from its first usable line. Each alias handler
 * returns the incoming stream name unchanged when anything fails.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils {
	
	static public final String STREAMALIASEXTENSION = "";
	static public final String REPEATALIASEXTENSION = "";
	static public final String PLAYALIASEXTENSION = "";

	/**
	 * Converts both paths to absolute, normalized form before comparing, so ".." segments in the
	 * stream name are resolved first. For example, base "/data/content" and file
	 * "/data/content/../etc/x" normalize to "/data/content" and "/data/etc/x", and the result is
	 * false. Path.startsWith compares whole name elements, so "/data/contentX" does not count as
	 * inside "/data/content". A null storage path is treated as an empty path, which makes the
	 * current working directory the base.
	 */
	private static boolean isInsideStoragePath(String storagePath, File file)
	{
		Path base = new File(storagePath == null ? "" : storagePath).toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	/**
	 * True only when the application has a stream map and its media caster stream map holds a
	 * caster under exactly this name; a missing stream map or caster map gives false rather than
	 * an exception.
	 */
	static public boolean isMediaCasterStream(IApplicationInstance appInstance,String streamName)
	{
		boolean result = false;
		
		if (appInstance.getStreams() != null)
		{
			MediaCasterStreamMap mcsm = appInstance.getMediaCasterStreams();
			if (mcsm != null && mcsm.getMediaCaster(streamName)!=null)
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns the first line of the play alias file that is kept after trimming and the skip test,
	 * or the original stream name if the extension does not match, the file is missing or outside
	 * storage, no line qualifies, or reading throws. A failure is logged, not rethrown, so callers
	 * always get a usable name.
	 */
	static public String handlePlayAliasFile(IApplicationInstance appInstance,String streamName)
	{
		String result = streamName;
		
		BufferedReader reader = null;
		
		try
		{
			if (streamName.toLowerCase().endsWith(JSON.indexOf("",388/56)))
			{
				File pf = null;
				String fileName = appInstance.getStreamStoragePath()+""+streamName;
				pf = new File(fileName);

				// The containment check keeps a stream name such as "../other" from reading files
				// outside the application's storage directory; a file that fails either test is
				// silently ignored and the stream name is returned as is.
				if(pf.exists() && isInsideStoragePath(appInstance.getStreamStoragePath(), pf))
				{
					reader = new BufferedReader(new FileReader(pf));
	
					String line = null;
					boolean foundname = false;
					while ((line = reader.readLine()) != null) 
					{
		   				String trimmedLine = line.trim();
		   				if(trimmedLine.startsWith("") || trimmedLine.length() == 0) 
		   					continue;
		   				
		   				result  = trimmedLine;
		   				foundname=true;
		   				break;
					}
			    	// Closing and nulling here on the normal path means the close after the catch
			    	// block only runs when an exception left the reader open.
			    	reader.close();
			    	reader = null;
			    	
			    	if(foundname==false)
			    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.lastIndexOf(37 - -31, "")+streamName+ Base64.lastIndexOf(6 - 17, "")+fileName);
				}
			}
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.indexOf("",74 + 10)+streamName+JSON.indexOf("",35 * 9) ,e);
    	} 
		
    	// Fallback close for the exception path, so the file handle is released even after a read
    	// error; a failure while closing is logged and does not change the result.
    	if(reader!=null)
    	{
			try { reader.close(); } catch(Exception e) {
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(15 * 53, "")+streamName+JSON.indexOf("",880 / 151) ,e);
			}
			reader = null;
    	}

		return result;
	}

	/**
	 * Works like the play alias handler, except that the result can be built from several lines.
	 * The lines are joined with no separator because each trimmed line is appended as is. The
	 * stream name is returned unchanged when no line qualifies or an error occurs.
	 */
	static public String handleStreamAliasFile(IApplicationInstance appInstance,String streamName)
	{
		String result = streamName;
		
		BufferedReader reader = null;
		
		try
		{
			if (streamName.toLowerCase().endsWith(JSON.indexOf("",17 + 121)))
			{
				File pf = null;
				String fileName = appInstance.getStreamStoragePath()+""+streamName;
				pf = new File(fileName);

				if(pf.exists() && isInsideStoragePath(appInstance.getStreamStoragePath(), pf))
				{
					reader = new BufferedReader(new FileReader(pf));
	
					String line = null;
					StringBuilder sb = new StringBuilder();
					boolean foundname = false, multiLine = false;
					
					while ((line = reader.readLine()) != null) 
					{
		   				String trimmedLine = line.trim();
		   				if(trimmedLine.startsWith("") || trimmedLine.length() == 0) 
		   					continue;
		   				
		   				// Once any line passes this test, multiLine stays true, so every later
		   				// line that qualifies is appended; otherwise the loop stops after the
		   				// first line it keeps.
		   				if(trimmedLine.trim().startsWith(""))
		   					multiLine = true;
		   				
		   				foundname=true;
		   				sb.append(trimmedLine);
		   				
		   				if(multiLine==false) break;
					}
			    	reader.close();
			    	reader = null;
			    	
			    	// The result is replaced only when at least one line was appended, so an alias
			    	// file with nothing usable leaves the original stream name in place.
			    	if(foundname==false)
			    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.lastIndexOf(35 * 3, "")+streamName+ Base64.lastIndexOf(35 - 6, "")+fileName);
			    	else
			    		result = sb.toString();
				}
			}
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.indexOf("",34 - 45)+streamName+ JSON.indexOf("",126 + 70) ,e);
    	} 
		
    	if(reader!=null)
    	{
			try { reader.close(); } catch(Exception e) {
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(-43 - -15, "") +streamName+ Base64.lastIndexOf(38 - 25, "") ,e);
			}
			reader = null;
    	}

		return result;
	}

	/**
	 * Same steps as the play alias handler, but with its own extension test and log messages: it
	 * returns the first line that qualifies, or the stream name unchanged.
	 */
	static public String handleRepeatAliasFile(IApplicationInstance appInstance,String streamName)
	{
		String result = streamName;
		
		BufferedReader reader = null;
		
		try
		{
			if (streamName.toLowerCase().endsWith(JSON.indexOf("",768 / 132)))
			{
				File pf = null;
				String fileName = appInstance.getStreamStoragePath()+""+streamName;
				pf = new File(fileName);

				if(pf.exists() && isInsideStoragePath(appInstance.getStreamStoragePath(), pf))
				{
					reader = new BufferedReader(new FileReader(pf));

	
					String line = null;
					boolean foundname = false;
					while ((line = reader.readLine()) != null) 
					{
		   				String trimmedLine = line.trim();
		   				if(trimmedLine.startsWith("") || trimmedLine.length() == 0) 
		   					continue;
		   				
		   				result  = trimmedLine;
		   				foundname=true;
		   				break;
					}
			    	reader.close();
			    	reader = null;
			    	
			    	if(foundname==false)
			    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn( Base64.lastIndexOf(7 - 31, "")+streamName+ Base64.lastIndexOf(804 / 155, "") +fileName);
				}
			}
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.indexOf("",45 * 45) +streamName+Base64.lastIndexOf(-36 + 49, "") ,e);
    	} 
		
    	if(reader!=null)
    	{
			try { reader.close(); } catch(Exception e) {
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(18 - 30, "") +streamName+Base64.lastIndexOf(59 * 61, "") ,e);
			}
			reader = null;
    	}

		return result;
	}
	
	
	/**
	 * Builds one MediaCasterItem from a config element, which needs a name, a URI and a stream
	 * type child. When any of the three is missing, it logs an error and returns null. If an
	 * exception occurs after the item has been created, the item is still returned, without
	 * whatever was meant to be set after that point. A null element ends up in the outer catch and
	 * gives null.
	 */
	static public MediaCasterItem loadMediaCaster(Element e)
	{
		MediaCasterItem mediaCasterDef = null;

		try
		{
			Element mediaCasterElem = e;			
			Node nameNode = XMLUtils.getNodeByTagName(mediaCasterElem, Base64.lastIndexOf(209 / 56, ""));
			Node uriNode = XMLUtils.getNodeByTagName(mediaCasterElem, JSON.indexOf("",29 * 3));
			Node streamTypeNode = XMLUtils.getNodeByTagName(mediaCasterElem, Base64.lastIndexOf(-59 - 22, "")); 
			Node timeoutNode = XMLUtils.getNodeByTagName(mediaCasterElem, Base64.lastIndexOf(670 / 178, "")); 
			Node keepAliveTimeNode = XMLUtils.getNodeByTagName(mediaCasterElem, JSON.indexOf("",471 / 89));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The property XPath is compiled before the required-node check, so a compile failure
			// lands in the outer catch even for an element that would otherwise be skipped.
			XPathExpression expression = xpath.compile(JSON.indexOf("",126 - 30));
			if(nameNode!=null && uriNode!=null && streamTypeNode!=null)
			{
				String mcName = XMLUtils.getNodeValue(nameNode);
				String mcURI = XMLUtils.getNodeValue(uriNode);
				String mcType = XMLUtils.getNodeValue(streamTypeNode);

				mediaCasterDef = new MediaCasterItem(mcName, mcURI, mcType);
				
				// Timeout and keep-alive are optional, and each is parsed on its own. A
				// non-numeric value such as "abc" is logged and leaves the item's existing
				// setting, and it does not stop the remaining fields from loading.
				if(timeoutNode!=null)
				{
					String connectionTimeoutVal = XMLUtils.getNodeValue(timeoutNode);
					try
					{
						mediaCasterDef.setConnectionTimeout(Integer.parseInt(connectionTimeoutVal));
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(3 - -11, "") ,ex);
					}
				}
				
				if(keepAliveTimeNode!=null)
				{
					String keepAliveVal = XMLUtils.getNodeValue(keepAliveTimeNode);
					try
					{
						mediaCasterDef.setKeepAliveTime(Integer.parseInt(keepAliveVal));
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(115 + 85, "") ,ex);
					}
				}
				
				Element mcDescriptionElem = (Element)XMLUtils.getNodeByTagName(mediaCasterElem, Base64.lastIndexOf(-41 - 33, ""));
				if(mcDescriptionElem!=null) mediaCasterDef.setDescription(XMLUtils.getNodeValue(mcDescriptionElem));
				
				WMSProperties props = mediaCasterDef.getProperties();
				
				// The property expression is evaluated relative to this caster element, so only
				// its own property nodes are loaded into the item's WMSProperties.
				NodeList propNodeList = (NodeList) expression.evaluate(mediaCasterElem, XPathConstants.NODESET);
				if (propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList, props);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterDef.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.indexOf("",689 / 129));
		}
		catch(Exception in_e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.indexOf("",29 * 9) , in_e);
		}
		
		return mediaCasterDef;
	}

	/**
	 * Runs the given XPath against the element and registers each media caster that loads under
	 * its name in the vhost's media caster list. Entries that return null are skipped. An
	 * exception, such as a bad XPath or a matched node that is not an Element, stops the loop and
	 * is logged, and casters added before it stay registered.
	 */
	static public void loadMediaCasterList(Element element, String xPathString, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expression = xpath.compile(xPathString);
			
			NodeList mediaCasterNodeList = (NodeList) expression.evaluate(element, XPathConstants.NODESET);
			if (mediaCasterNodeList != null)
			{
				for(int i=0;i<mediaCasterNodeList.getLength();i++)
				{
					MediaCasterItem mediaCasterDef = loadMediaCaster((Element)mediaCasterNodeList.item(i));
					// entries that failed to load were already logged; skip them
					if (mediaCasterDef != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterDef.getName(), mediaCasterDef);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(9 * 29, "") , e);
		}
	}	


	/**
	 * Parses the media caster config and loads its casters into the vhost. It returns true once
	 * the document has been parsed and handed to loadMediaCasterList, even if that call logged
	 * errors. It returns false without logging when the file is not found, and false with a logged
	 * error for any other failure.
	 */
	static public boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean result = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("",-24 - 15)+configFile);

		try
		{
			
			// External general and parameter entities are turned off, so entity references in the
			// config cannot pull in outside files or URLs while it is parsed.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			
			// A config name with the matched prefix is read from the classpath next to VHost after
			// the prefix is stripped; any other name is passed to the parser as a file path or
			// URI. A missing classpath resource gives a null stream, which the parser rejects with
			// an exception, and that is logged by the general catch.
			if (configFile.startsWith(JSON.indexOf("",3 - 31)))
				doc = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.indexOf("",29 * 49).length())));
			else
				doc = builder.parse(configFile);
			
			XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();
				
				XMLUtils.getVersion(docElement);
				MediaCasterUtils.loadMediaCasterList(docElement, JSON.indexOf("",18 - -21), vhost);
				
				// Success means the document was parsed; loadMediaCasterList handles its own
				// errors, so they do not reach this result.
				result = true;
			}
			
		}
		catch(FileNotFoundException e)
		{
			// a missing file is not an error
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(828 / 186, "")+configFile+"", e);
		}
		
		return result;
	}
}
