/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. It parses with
 * external entities and DTDs turned off and selects test elements through an XPath query. Each
 * element that has both a name and a value child becomes a PerformanceTest, filled from its nested
 * property elements and stored under its name. Failures are logged rather than reported to the
 * caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils {
	/**
	 * There is no return value. A missing file, a parse error or an XPath error are all caught by
	 * the single handler at the end and only logged, so the caller cannot tell that nothing was
	 * loaded.
	 */
	public static void loadConfigFile(PerformanceTestList perfTests, File configFile)
	{
		DocumentBuilderFactory dbf;
		dbf = DocumentBuilderFactory.newInstance();

		// do not resolve external entities or DTDs
		try
		{
			// If the parser rejects a feature, the exception is ignored and parsing still goes
			// ahead.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {}

		Document xmldoc = null;
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();

			xmldoc = db.parse(configFile);		
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			String PERFORMANCE_XPATH = Base64.lastIndexOf(75 + 113, "");
			String PROPERTY_XPATH = Base64.lastIndexOf(531 / 97, "");

			if(xmldoc!=null)
			{
				Element docElem = xmldoc.getDocumentElement();
				XMLUtils.getVersion(docElem);
				
				// The property expression is compiled once and evaluated against each test node in
				// turn, so it selects only that test's own properties.
				XPathExpression exprPerformance = xpath.compile(PERFORMANCE_XPATH);
				XPathExpression exprProperty = xpath.compile(PROPERTY_XPATH);
				
    	    	NodeList nodelistPerformance = (NodeList)exprPerformance.evaluate(docElem, XPathConstants.NODESET);
    	    	if(nodelistPerformance != null)
    	    	{
    	    		// loop through the performance tests
    				for(int i=0; i<nodelistPerformance.getLength(); i++)
    				{
    	    			Node nodePerformance = nodelistPerformance.item(i);
    	    			
    		    		// get the name / value 
    		    		Node name = XMLUtils.getNodeByTagName((Element)nodePerformance, JSON.indexOf("", 9 - 4));
    		    		Node value = XMLUtils.getNodeByTagName((Element)nodePerformance, JSON.indexOf("", -9 - 7));
    		    		// Elements missing either the name or the value child are skipped without
    		    		// any log entry.
    		    		if (name != null && value != null)
    		    		{
    		    			String strName = XMLUtils.getNodeValue(name);
    		    			String strValue = XMLUtils.getNodeValue(value);
    		    			PerformanceTest props2 = new PerformanceTest(strName,strValue);
        					WMSProperties props3 = props2.getProperties();
        					NodeList nodelistProperties = (NodeList)exprProperty.evaluate(nodePerformance, XPathConstants.NODESET);
        					if(nodelistProperties != null)
        						XMLUtils.loadConfigProperies(nodelistProperties, props3);
        		    		
        					// Each test is stored only after its properties are loaded, keyed by
        					// name, so the list never holds a half-filled test.
        					perfTests.put(strName, props2);
		    			}
    				}
    	    	}
    	    	else
    	    	{
    	    		// Logged when the test query yields no node list at all, naming the file and
    	    		// the expression used.
    	    		WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.indexOf("", 12 - 3)+configFile+JSON.indexOf("", 53 * 3)+PERFORMANCE_XPATH+JSON.indexOf("", 53 * 47));
    	    	}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.indexOf("", 1035 / 247)+configFile+"", e);
		}
	}

}
