/*
 * Reads the main manifest through the stream's IDvrFileSystem and copies each element directly
 * under its root into a DvrManifestHolder, as element name to text. The DOM parser is set up so
 * that no external entity or external DTD named in the document is fetched. Parse and read errors
 * are logged with the application context and the file path. They then end in null, the same
 * result as a missing file or a missing file system, so callers cannot tell these cases apart.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a stream's main manifest (an XML document whose root holds one element a property) into a DvrManifestHolder.
 */
public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	private IApplicationInstance appInstance;
	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
	}

	/**
	 * @return the main manifest's properties, or null when there is no main manifest or it cannot be read
	 */
	public DvrManifestHolder retrieveManifest()
	{
		if (fileSystem == null || !fileSystem.exists(DvrManifestUtils.MAIN_MANIFEST_FILENAME))
			return null;
		File file = new File(fileSystem.getAbsolutePath(DvrManifestUtils.MAIN_MANIFEST_FILENAME));
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setNamespaceAware(false);
			// With these three features off, entity references and a DOCTYPE pointing outside the
			// file are not read from disk or network while parsing.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.parse(file);

			DvrManifestHolder holder = new DvrManifestHolder();
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				// Text, whitespace and comment nodes between elements are skipped; getTextContent
				// joins all text under an element, so a nested element yields its children's text
				// run together.
				if (node.getNodeType() == Node.ELEMENT_NODE)
					holder.setProperty(node.getNodeName(), node.getTextContent());
			}
			return holder;
		}
		catch (Exception e)
		{
			// A null appInstance logs an empty context instead of failing inside the error path.
			String context = appInstance == null ? "" : appInstance.getContextStr();
			WMSLoggerFactory.getLogger(logClass).error("DvrPrimaryManifestParser.retrieveManifest[" + context + "]: " + file.getPath() + ": " + e.toString(), e);
		}
		return null;
	}
}
