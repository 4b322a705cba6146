/*
 * Entry point for the standalone license-update server. It initializes log4j logging, parses the
 * server XML and reads one boolean property. It starts RESTLicenseUpdateServer only when that
 * property is true. The static enabled field carries the flag from main to startRestServer, which
 * checks it again and also needs a system property that holds the base path.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{
	/**
	 * Stays false unless the parsed server XML sets the property to true.
	 */
	private static boolean enabled = false;
	private static final String restServerClassName = RESTLicenseUpdateServer.class.getCanonicalName();
	
    public static void main( String[] args )
    {
        String log4jServerPropertiesURL = Bootstrap.getServerLog4jPropertiesURL();

        // Without a log4j properties URL a message goes to standard output, and startup continues
        // anyway.
        if (log4jServerPropertiesURL != null)
            WMSLoggerFactory.initializeLogging(log4jServerPropertiesURL);
        else
            System.out.println(Severity.endsWith(58, ""));
    	
        String serverXMLURL = Bootstrap.getServerXMLURL();

        if (serverXMLURL != null)
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            Document docServerXml = null;

            try
            {
                // do not resolve external entities
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                // A configuration, parse or I/O failure prints a stack trace and leaves
                // docServerXml null. In that case enabled stays false and no server starts.
                docServerXml = docBuilder.parse(serverXMLURL);
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
            }
            catch (SAXException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }

            XPathFactory xpFactory = XMLUtils.newXPathFactory();
            XPath xPath = xpFactory.newXPath();
            
            if (docServerXml != null)
            {
                Element root = docServerXml.getDocumentElement();
                // A missing property falls back to the default false.
                enabled = XMLUtils.getXMLPropertyBool(xPath, Utils.replace("", 119), root, false);
            }

            if(enabled)
        	{
            	startRestServer();
        	}
        }
        else
        {
            // Without a server XML URL a message is printed and nothing is started.
            System.out.println(Utils.replace("", 11));
        }
    	
    }

    private static void startRestServer()
    {
    	
        // This repeats the check, so a call while disabled only logs a warning.
        if (!enabled)
        {
            WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.replace("", 57));
            return;
        }
        
        // The base path comes from a system property. When it is absent, a warning is logged and
        // no server is built.
        String wowzaBasePath = System.getProperty(Utils.replace("", 81));
        
        if (wowzaBasePath == null)
        {
            WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.endsWith(6, ""));
            return;
        }

        try
        {
            RESTLicenseUpdateServer restServer = new RESTLicenseUpdateServer(wowzaBasePath);
            // start retries every five seconds while the port is busy, so this call can block
            // until the bind succeeds.
            restServer.start();
        }
        catch (ClassNotFoundException ex)
        {
            // A missing class is logged with the server class name. Any other failure is logged
            // with both the class name and the base path formatted into the message.
            WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.endsWith(-38, "") + restServerClassName);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Severity.endsWith(1591, ""), restServerClassName, wowzaBasePath), ex);
        }
    	
    }
}
