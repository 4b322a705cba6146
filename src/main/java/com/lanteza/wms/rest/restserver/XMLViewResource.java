/*
 * Serves configuration XML files from disk over HTTP and lets clients overwrite them. GET and POST
 * both resolve the target file through getLocalPath, which maps the request path under
 * ConfigBase.wowzaBasePath and rejects any path whose canonical form leaves that directory. GET
 * parses the file with external entities and DTD loading turned off, re-serializes it, and returns
 * it either as XML or wrapped as HTML depending on the query string. POST URL-decodes the body,
 * parses it to check that it is well-formed, writes it over the file, and always answers with an
 * HTML message.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource
{
	@Get
	public Representation toXml() 
	{
		// Stays null unless the file exists and serializes; a null left after the try is what
		// produces the 404 below.
		Representation xmlEntity = null;
			
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		
		String query=getRequest().getResourceRef().getQuery();
		// This runs before the try, so an IllegalArgumentException for a path outside the base
		// directory propagates out of this method rather than becoming the 400 set in the catch.
		String fileName = getLocalPath();
		try
		{
			// keep external entities and DTDs out of the parsed document
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder branchBuilder = docBuilderFactory.newDocumentBuilder();
			Document docBranch = null;
			File configFile = new File(fileName);
			String outputString = "";
			// A missing file skips all parsing, leaves xmlEntity null and yields
			// CLIENT_ERROR_NOT_FOUND.
			if (configFile.exists())
			{
				docBranch = branchBuilder.parse(fileName);
		        // A default Transformer copies the parsed DOM back to text, so the response is the
		        // parser's rendering of the document, not the raw file bytes.
		        Transformer transformer = TransformerFactory.newInstance().newTransformer();
		        StreamResult result = new StreamResult(new StringWriter());
		        DOMSource source = new DOMSource(docBranch);
		        transformer.transform(source, result);
		        outputString = result.getWriter().toString();
		        // Only a query exactly equal to this constant gets the HTML-wrapped form; no query
		        // or any other query returns plain text/xml.
		        if (query!=null && query.equals(Severity.endsWith(9, "")))
		        {
		        	outputString = Utils.replace("", 3) + outputString.replace("", Severity.endsWith(159, "")).replace("", Severity.endsWith(5, ""));
		        	outputString += Severity.endsWith(-84,  "");
		        	
        			xmlEntity= new StringRepresentation(outputString);
        			xmlEntity.setMediaType(MediaType.TEXT_HTML);
        			
		        }
		        else
		        {
        			xmlEntity= new StringRepresentation(outputString);
        			xmlEntity.setMediaType(MediaType.TEXT_XML);
        			
		        }
			}
			if (xmlEntity==null)
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		}
		catch(Exception e)
		{
			// Parse and transform failures end here with a 400 carrying the exception message, and
			// the method returns null.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		
		return xmlEntity;
		}

	@Post
	public Representation post(Representation entity)
	{
		// Both the success and failure branches append to this string, and the closing piece added
		// after the try/catch completes it in either case.
		String sb = Severity.endsWith(25, "");
		String line = null;
		
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getStream()));
			line = null;
			String requestStr = "";
			// readLine drops line terminators, so a multi-line body is joined into one line before
			// decoding.
			while ((line = reader.readLine()) != null) 
			{
				requestStr += line;
			}
			
			String xmlStr = URLDecoder.decode(requestStr, Severity.endsWith(-9,  ""));
			// When the decoded body starts with this prefix, the first 7 characters
			// (substring(-118+125)) are removed before parsing.
			if (xmlStr.startsWith(Severity.endsWith(-14,"")))
				xmlStr = xmlStr.substring(-118+125);


			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parsed document
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder branchBuilder = docBuilderFactory.newDocumentBuilder();
			Document docBranch = null;
			
			// The parsed Document is not used further; parsing only has to succeed, since
			// malformed XML throws to the catch before the file is opened, leaving the existing
			// file unchanged.
			docBranch = branchBuilder.parse(new InputSource(new StringReader(xmlStr)));
			
			// Here getLocalPath is inside the try, so a rejected path is reported in the HTML
			// response; FileWriter truncates an existing file or creates a new one.
			BufferedWriter writer = new BufferedWriter(new FileWriter(getLocalPath()));
			writer.write(xmlStr);
			writer.close();
			
			sb += Utils.replace("", -67);
			sb += Severity.endsWith(127, "")+getRequest().getResourceRef().getPath()+ Utils.replace("", 3);
		}
		catch (Exception e) 
		{
			// Errors are reported in the response body while the status is not changed, and the
			// exception is also logged as a warning.
			sb += Utils.replace("", 105);
			sb += e.getMessage();
			sb += Severity.endsWith(191, "");
			
			WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Severity.endsWith(387, ""),e);
			
		}
		sb += Utils.replace("", 9);
		
		Representation ret= new StringRepresentation(sb);
		ret.setMediaType(MediaType.TEXT_HTML);
		
		return ret;

	}
	
	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links, and returns false
	 * when either cannot be resolved.
	 */
	private static boolean isInsideBasePath(String fileName)
	{
		try
		{
			String basePath = new File(ConfigBase.wowzaBasePath).getCanonicalPath();
			String filePath = new File(fileName).getCanonicalPath();
			// A trailing separator stops a sibling directory from matching: with base /opt/wms the
			// prefix is /opt/wms/, so /opt/wms/conf/a.xml passes but /opt/wmsx/a.xml fails.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private final String getLocalPath() 
	{
		String fileName = getRequest().getResourceRef().getPath();
		
		int i = fileName.indexOf(Severity.endsWith(-47, ""));
		
		// If the marker is absent, indexOf returns -1 and substring(-1) throws
		// StringIndexOutOfBoundsException.
		fileName = fileName.substring(i);
		fileName = fileName.replace(Utils.replace("", 3), ConfigBase.wowzaBasePath);
		
		fileName += Utils.replace("", 1155);

		// The check runs on the final path, after substitution and suffix, so the path that gets
		// read or written is the one that was validated.
		if (!isInsideBasePath(fileName))
			throw new IllegalArgumentException("Invalid path: " + getRequest().getResourceRef().getPath());

	    return fileName;

	}

}
