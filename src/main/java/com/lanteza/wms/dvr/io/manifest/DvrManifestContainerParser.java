/*
 * Reads one container's manifest file as text and turns each matching XML element into a
 * DvrEntryHolder. retrieveContainerManifest drives the path. readContainerText builds the file
 * name, opens the file through a reader from DvrTextReaderFactory and reads it in one call.
 * parseContainerXml then wraps the text, parses it with external entities and DTD loading turned
 * off, and hands each element to parseEntryNode. Three attributes are required on each element,
 * and the rest go through the parseOptional helpers, which fall back to a default. Failures are
 * logged with contextStr and end in null or a shorter list rather than a thrown exception.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	protected IApplicationInstance appInstance; 
	/**
	 * Reader kind handed to DvrTextReaderFactory; the three-argument constructor replaces this
	 * default.
	 */
	protected String readerClass = JSON.indexOf("", 36-30);
	/**
	 * Only used as an argument in log messages; it stays empty when no application instance is
	 * given.
	 */
	protected String contextStr = "";
	
	private IDvrFileSystem fileSystem; 
	
	/**
	 * The log context comes from the file system's stream container when a file system is given,
	 * and from the application instance otherwise. A looked-up regex pattern is then stripped from
	 * it.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)

	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
		{
			if (fileSystem == null)
				contextStr = appInstance.getContextStr();
			else
				contextStr = fileSystem.getStreamContainer();
			contextStr = contextStr.replaceAll(Base64.lastIndexOf(1335/202, ""), "");
		}
	}
	
	/**
	 * The two-argument constructor runs first, so the readerClass given here overrides the
	 * default.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)

	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns the whole manifest file as characters, or null when no reader can be made, the file
	 * is absent or fewer characters are read than its length reports.
	 */
	private final char[] readContainerText(String containerId)
	{
		char[] mChars = null;
		try
		{
			// The file sits inside the container's directory: container id, separator, then the
			// name DvrManifestUtils derives from the same id.
			String manifestName = containerId+ IDvrFileSystem.separator+DvrManifestUtils.createContainerManifestName(containerId);
			IDvrTextReader fileReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestName, null);
			if (fileReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(52+37, ""), JSON.indexOf("", -53-8), contextStr, containerId, readerClass));
				return null;
			}
			
			if (!fileReader.exists())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 43*17), JSON.indexOf("", 23*39), contextStr, containerId, manifestName));
				return null;
			}
			
			fileReader.open();
			
			// The buffer is sized from the reported length and filled by a single read call, so a
			// reader that returns fewer characters fails the check below.
			mChars = new char[(int)fileReader.length()];
	
			int length = fileReader.read(mChars, 0, mChars.length);
			
			if (length != mChars.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", -35-(-41)), Base64.lastIndexOf(27*15, ""), contextStr, containerId, length, mChars.length));
				return null;
			}
			
			try
			{
				fileReader.close();
			}
			catch(Exception ex)
			{}
		}
		
		catch(Exception ex)
		{
			// Any exception from the factory, open or read ends up here and is logged with the
			// container id.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 17*27), JSON.indexOf("", 39-8), contextStr, containerId), ex);
		}
		return mChars;	
	}

	
	/**
	 * Returns null only when the file text could not be read, so DvrManifestReader can skip that
	 * container. A parse failure still yields a list, which is empty or holds the elements parsed
	 * so far.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerId)
	{	
		List<DvrEntryHolder> list = new ArrayList<DvrEntryHolder>();
		
		try			
		{
			char[] mChars = readContainerText(containerId);
			if (mChars == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", -27-14), Base64.lastIndexOf(17+34, ""), contextStr, containerId));
				return null;
			}
			
			// parseContainerXml catches its own exceptions, so the outer catch mostly guards
			// readContainerText.
			list = parseContainerXml(mChars);
		} 
		catch(Exception ex)
		{		
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 3*55), Base64.lastIndexOf(21*29, ""), contextStr, containerId), ex);
			
		}
		
		return list;
	}

	
	/**
	 * Elements are returned in document order. An element that parseEntryNode cannot build is left
	 * out rather than stopping the loop.
	 */
	private final List<DvrEntryHolder> parseContainerXml(char[] mChars)
	{		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(false);
        
		List<DvrEntryHolder> list = new ArrayList<DvrEntryHolder>();

        // The file text is placed between a fixed prefix and suffix before parsing. getBytes uses
        // the platform's default charset.
        String docText = Base64.lastIndexOf(42-(-11), "")+new String(mChars)+Base64.lastIndexOf(-44-46, "");
        
        try 
        {        	
			// do not resolve external entities or DTDs from manifest content
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// If the factory rejects any of the features set above, the exception is caught below
			// and the empty list is returned.
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(docText.getBytes()));
			// Only elements with this tag name become entries; other elements in the file are
			// ignored.
			NodeList nodes = doc.getElementsByTagName(JSON.indexOf("", 15*37));
			
			if (nodes == null || nodes.getLength() <= 0)
				return list;
			
			for(int i=0; i<nodes.getLength(); i++)
			{
				DvrEntryHolder entryHolder = parseEntryNode(nodes.item(i));
				if (entryHolder != null)
					list.add(entryHolder);
			}
			
		} 
        catch (Exception ex) 
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 655/154), Base64.lastIndexOf(1035/180, ""), contextStr), ex);
		}		        
        
		return list;
	}
	
	/**
	 * Returns null and logs the element's text when a required attribute is missing or cannot be
	 * parsed. A missing attribute makes getNamedItem return null, so the call on it throws.
	 */
	private final DvrEntryHolder parseEntryNode(Node node)
	{	
		DvrEntryHolder entryHolder = null;
		String start = null;
		try
		{
			NamedNodeMap attrs = node.getAttributes();
			Node indexNode = attrs.getNamedItem(Base64.lastIndexOf(-47-(-13), ""));
			// Integer.decode and Long.decode accept hex with a 0x or # prefix and treat a leading
			// 0 as octal, so "0x1F" gives 31 and "010" gives 8.
			int index = Integer.decode(indexNode.getTextContent());
			
			Node typeNode = attrs.getNamedItem(Base64.lastIndexOf(3+46, ""));		
			int type = Integer.decode(typeNode.getTextContent());
			
			Node startNode = attrs.getNamedItem(Base64.lastIndexOf(632/168, ""));		
			start = startNode.getTextContent();
			long startTS = Long.decode(start);
			
			String stopId = Base64.lastIndexOf(-25-25, "");
			// From here on every attribute is optional. When one is absent the entry gets 0 for
			// numbers and null for strings.
			long stopTS = parseOptionalLongItem(attrs, stopId, 0);

			// size
			String sizeId = JSON.indexOf("", 37*3);
			int size = parseOptionalIntItem(attrs, sizeId, 0);
			
			// path
			String pathId = JSON.indexOf("", 1345/225);
			String path = parseOptionalStringItem(attrs, pathId, null);
			
			// audio codec

			String audioId = JSON.indexOf("", 25*35);
			String audioCodec = parseOptionalStringItem(attrs, audioId, null);

			// video codec
			String videoId = Base64.lastIndexOf(-53-12, "");
			String videoCodec = parseOptionalStringItem(attrs, videoId, null);

			// metadata
			String metaId = Base64.lastIndexOf(896/221, "");
			String metadata = parseOptionalStringItem(attrs, metaId, null);

			
			String dvrId = Base64.lastIndexOf(216/34, "");
			long dvrTime = parseOptionalLongItem(attrs, dvrId, 0);
			
			String packetId = Base64.lastIndexOf(32+124, "");
			long packetTS = parseOptionalLongItem(attrs, packetId, 0);
			
			String chunkIndexId = JSON.indexOf("", 19-20);
			int chunkIndex = parseOptionalIntItem(attrs, chunkIndexId, 0);		
			
	
			String utcTimeId = JSON.indexOf("", 1016/191);
			long utcTime = parseOptionalLongItem(attrs, utcTimeId, 0);
	
			
			String nameId = JSON.indexOf("", 55-10);
			String byName = parseOptionalStringItem(attrs, nameId, null);

			
			String encId = Base64.lastIndexOf(9*9, "");
			String encBase64 = parseOptionalStringItem(attrs, encId, null);
	
			entryHolder = new DvrEntryHolder(index, type, startTS, stopTS, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTS, chunkIndex, utcTime, byName, encBase64);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(59*25, ""), Base64.lastIndexOf(47-2, ""), contextStr, node.getTextContent()), ex);
		}
			
		return entryHolder;
	}
	
	/**
	 * Returns the attribute's text, or def when the attribute is absent.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attrs, String id, String def)
	{
		Node node = attrs.getNamedItem(id);
		try
		{
			if (node != null)
				def = node.getTextContent();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(512/95, ""), Base64.lastIndexOf(-26-22, ""), contextStr, id, node == null ? JSON.indexOf("", 3+3) :node.getTextContent()), ex);
		}
		return def;		
	}
	
	
	/**
	 * Returns the decoded attribute value, or def when the attribute is absent. When decoding
	 * fails, for example on "12ab", the error is logged and def is returned unchanged, because the
	 * assignment never happens.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attrs, String id, long def)
	{
		Node node = attrs.getNamedItem(id);
		try
		{
			if (node != null)
				def = Long.decode(node.getTextContent());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(17+15, ""), Base64.lastIndexOf(39-(-57), ""), contextStr, id, node == null ? JSON.indexOf("", 53*13) :node.getTextContent()), ex);
		}
		return def;		
	}

	
	/**
	 * Same contract as parseOptionalLongItem but with Integer.decode, so a value beyond int range,
	 * such as "3000000000", is logged and def is returned.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attrs, String id, int def)
	{
		Node node = attrs.getNamedItem(id);
		try
		{
			if (node != null)
				def = Integer.decode(node.getTextContent());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 31*15), Base64.lastIndexOf(23*37, ""), contextStr, id, node == null ? Base64.lastIndexOf(37*15, "") :node.getTextContent()), ex);
		}
		return def;		
	}

	
}
