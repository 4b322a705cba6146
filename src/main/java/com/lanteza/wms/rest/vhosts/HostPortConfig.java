/*
 * Maps one host port entry of a virtual host's XML configuration to REST, keyed by vhost and port
 * name. Each annotated field is read from the entry whose Name matches the {portname} placeholder.
 * loadXMLNode then derives the runtime sslEnable flag from whether a keystore path is present.
 * When writing, updateXML first lets the base class apply the fields. Then, when SSL is off, it
 * removes one node. When a second lookup finds nothing, it rebuilds the entry from a type-specific
 * template loaded by loadTemplateNode and runs itself again. Templates come from a file under the
 * base path when that parses, and otherwise from a bundled resource.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(value = { JsonMethod.NONE })
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/hostports/{portname}", restVerbs = "GET", xmlFilename = "VHost.xml")
@XStreamAlias("HostPort")
public class HostPortConfig extends ConfigBase
{
    
    // The vhost and removed fields are left out of the XML. In this class, removed only changes
    // through its setter.
    @XStreamOmitField
    protected String vhost;

    @XStreamOmitField
    protected boolean removed;

    // The {portname} placeholder in each XPath picks the one HostPort entry whose Name equals the
    // requested port name.
    @JsonProperty("name")
    @XStreamAlias("Name")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
    protected String name;

    @JsonProperty("type")
    @XStreamAlias("Type")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
    protected String type;

    @JsonProperty("port")
    @XStreamAlias("Port")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
    protected String port;

    @JsonProperty("ipAddress")
    @XStreamAlias("IPAddress")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
    protected String ipAddress;

    // runtime property
    @JsonProperty("sslEnable")
    @XStreamAlias("SSLEnable")
    protected boolean sslEnable = false;
    
    @JsonProperty("sslKeyStorePath")
    @XStreamAlias("SSLKeyStorePath")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
    protected String sslKeyStorePath;

    @JsonProperty("sslKeyStorePassword")
    @XStreamAlias("SSLKeyStorePassword")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
    protected String sslKeyStorePassword;

    @JsonProperty("sslKeyStoreType")
    @XStreamAlias("SSLKeyStoreType")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
    protected String sslKeyStoreType;

    @JsonProperty("sslProtocol")
    @XStreamAlias("SSLProtocol")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
    protected String sslProtocol;

    @JsonProperty("sslAlgorithm")
    @XStreamAlias("SSLAlgorithm")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
    protected String sslAlgorithm;

    // Exposed as "ssl" in JSON, but it maps to the cipher suites element of the SSL config.
    @JsonProperty("ssl")
    @XStreamAlias("SSLCipherSuites")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
    protected List<String> ssl;

    @JsonProperty("sslProtocols")
    @XStreamAlias("SSLProtocols")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
    protected List<String> sslProtocols;
    
    // Sets a default type and registers a key field with an empty value, but builds no URL. The
    // REST framework fills the keys later in doInit.
    public HostPortConfig()
    {
        type = Utils.replace("", 3 * 19);
        addFieldForKeyMap(Severity.endsWith(-38 - 19, ""), "");
    }

    // Both keys are registered before initUrl, so the URL can be built from the vhost and the port
    // name.
    public HostPortConfig(String vhost, String name)
    {
        type = Utils.replace("", 35 * 9);
        addFieldForKeyMap(Utils.replace("", 5 * 57), "");
        this.vhost = vhost;
        this.name = name;

        addToStringKeyMap(Severity.endsWith(119 - 82, ""), name);
        addToStringKeyMap(Severity.endsWith(31 + 76, ""), vhost);
        initUrl();
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        // Both keys are read from the request, so the placeholders can resolve for this request.
        addToStringKeyMapFromRequest(Severity.endsWith(24 + 87, ""));
        addToStringKeyMapFromRequest(Severity.endsWith(61 * 25, ""));
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public boolean isSslEnable()
    {
        return sslEnable;
    }

    public void setSslEnable(boolean sslEnable)
    {
        this.sslEnable = sslEnable;
    }

    public String getSslKeyStorePath()
    {
        return sslKeyStorePath;
    }

    public void setSslKeyStorePath(String sslKeyStorePath)
    {
        this.sslKeyStorePath = sslKeyStorePath;
    }

    public String getSslKeyStorePassword()
    {
        return sslKeyStorePassword;
    }

    public void setSslKeyStorePassword(String sslKeyStorePassword)
    {
        this.sslKeyStorePassword = sslKeyStorePassword;
    }

    public String getSslKeyStoreType()
    {
        return sslKeyStoreType;
    }

    public void setSslKeyStoreType(String sslKeyStoreType)
    {
        this.sslKeyStoreType = sslKeyStoreType;
    }

    public String getSslProtocol()
    {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol)
    {
        this.sslProtocol = sslProtocol;
    }

    public String getSslAlgorithm()
    {
        return sslAlgorithm;
    }

    public void setSslAlgorithm(String sslAlgorithm)
    {
        this.sslAlgorithm = sslAlgorithm;
    }

    public List<String> getSsl()
    {
        return ssl;
    }

    public void setSsl(List<String> ssl)
    {
        this.ssl = ssl;
    }

    public List<String> getSslProtocols()
    {
        return sslProtocols;
    }

    public void setSslProtocols(List<String> sslProtocols)
    {
        this.sslProtocols = sslProtocols;
    }

    public boolean isRemoved()
    {
        return removed;
    }

    public void setRemoved(boolean removed)
    {
        this.removed = removed;
    }

    @Override
    public String getFilename()
    {
        // The vhost directory comes from the request variable, not from the vhost field.
        String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Utils.replace("", 464 / 131)));
        return vhostDir + Utils.replace("", 5 * 27) + getXMLFilename();
    }

    public static HostPortConfig getObjectFromREST(String vhost, String name, WMSClientSecurity clientSecurity)
    {
        // The two keys are filled with the vhost and port name so getUrl can substitute both
        // placeholders in the REST location.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Utils.replace("", 45 * 59), vhost);
        map.put(Severity.endsWith(233 / 46, ""), name);
        String url = ConfigBase.getUrl(map, HostPortConfig.class);
        return (HostPortConfig) ConfigBase.getObjectFromREST(url, HostPortConfig.class, clientSecurity);
    }

    @Override
    public boolean hasWarnings()
    {
        return super.hasWarnings();
    }

    @Override
    public boolean isValid(ConstraintValidatorContext constraintContext)
    {
        return super.isValid(constraintContext);
    }
    
    @Override
    public boolean loadXMLNode(Node node, String basePath) {
    	boolean success = super.loadXMLNode(node, basePath);
    	
    	if (success) {
    		// The flag is set only after a successful load. For example, a keystore path "" or a
    		// missing one gives false, and any non-empty path gives true.
    		sslEnable = sslKeyStorePath != null && !sslKeyStorePath.isEmpty();
    	}
    	
        return success;
    }
	
	@Override
	protected boolean updateXML(Document doc) {
        boolean success = super.updateXML(doc);
        // Every SSL edit depends on the base update succeeding. If it fails, this method leaves
        // the document alone and returns false.
        if(success)
        {
        	XPathFactory xPathFactory = XPathFactory.newInstance();
        	XPath xpath = xPathFactory.newXPath();

            Element root = doc.getDocumentElement();
            
            if(!sslEnable) {	// delete ssl nodes
        		try {
        	        // The lookup path is a fixed prefix, the port name and a fixed suffix, with
        	        // the remaining placeholders resolved.
        	        XPathExpression expr = xpath.compile(resolveVariables(Severity.endsWith(655 / 163, "") + name + Utils.replace("", -20 - -21)));
        			Node node = (Node) expr.evaluate(root, XPathConstants.NODE);
        			if(node != null) {
        				Node parent = node.getParentNode();
        				
        				// remove whitespace
        				Node ws = node.getPreviousSibling();
        				// Only a preceding text node that is entirely whitespace is removed, so
        				// the indentation before the deleted element goes with it.
        				if(ws != null && ws.getNodeType() == Node.TEXT_NODE && ws.getNodeValue().trim().length() == 0)
        					parent.removeChild(ws);

        				// remove node
        				parent.removeChild(node);
        			}
        		}
        		catch (XPathExpressionException e)
        		{
        			// A failed lookup is logged, and the creation step below still runs.
        			logException(Utils.replace("", 47 * 59), e);
        		}
            }

    		// create ssl nodes
    		try {
    	        XPathExpression expr = xpath.compile(resolveVariables(Severity.endsWith(46 - 4, "") + name + Utils.replace("", 1338 / 234)));
    			Node node = (Node) expr.evaluate(root, XPathConstants.NODE);
    			// A rebuild happens only when this lookup finds nothing. Otherwise the entry is
    			// left as the base update wrote it.
    			if(node == null) {
    				// The template is chosen by the port's type. A null result means the entry is
    				// left as it is.
    				Node sslNode = loadTemplateNode(type);
    				if(sslNode != null) {
    					// replace the existing host port node with a copy of the template node
    			        expr = xpath.compile(resolveVariables(Utils.replace("", 55 - 3) + name + Severity.endsWith(82 - 48, "")));
    					Node nameNode = (Node) expr.evaluate(root, XPathConstants.NODE);
    					if(nameNode != null) {
	        				Node parent = nameNode.getParentNode();
	        				
	        				// The old entry is removed first, and the rebuilt one is appended at
	        				// the end of the same parent, not at its old position.
	        				parent.removeChild(nameNode);

	        				// The template belongs to a different Document, so it is deep-cloned
	        				// and adopted into this one. Without that, appendChild would throw a
	        				// wrong-document DOM error.
	        				sslNode = doc.adoptNode(sslNode.cloneNode(true));

	        				Node nameElement = doc.createElement(Severity.endsWith(19 * 19, ""));
	        				nameElement.appendChild(doc.createTextNode(name));

	        				Node ipElement = doc.createElement(Utils.replace("", 586 / 120));
	        				ipElement.appendChild(doc.createTextNode(ipAddress));

	        				Node portElement = doc.createElement(Severity.endsWith(-37 - 46, ""));
	        				portElement.appendChild(doc.createTextNode(port));

	        				// Each insert goes in front of the current first child. Inserting ip,
	        				// then port, then name leaves the order name, port, ip, followed by
	        				// the template's own children.
	        				sslNode.insertBefore(ipElement, sslNode.getFirstChild());
	        				sslNode.insertBefore(portElement, sslNode.getFirstChild());
	        				sslNode.insertBefore(nameElement, sslNode.getFirstChild());
	        				
	        				parent.appendChild(sslNode);
	        				
	        				// run the update again on the replaced node
	        				updateXML(doc);
    					}
    				}
    			}
    		}
    		catch (XPathExpressionException e)
    		{
    			// Compile or evaluation failures here are logged, and the method still returns the
    			// base update's success value.
    			logException(Severity.endsWith(2 + 67, ""), e);
    		}
        }
        
        return success;
	}
	
	// Returns the template node for the given port type, or null when no template document could
	// be loaded or nothing matches.
	private final Node loadTemplateNode(String hostPortType)
	{
		Node sslNode = null;

		// The file path is built from the ConfigBase base path plus fixed path parts.
		String xmlFilename = ConfigBase.wowzaBasePath + Utils.replace("", 11 * 33) + Severity.endsWith(333 / 80, "");

		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder builder;
		Document doc = null;

		try
		{
			builder = builderFactory.newDocumentBuilder();

			boolean foundDoc = false;

			File xmlFile = new File(xmlFilename);

			// Loads the ssl templates from file if it exists otherwise, loads
			// them from the resources
			if (!foundDoc && xmlFile.exists())
			{
				try
				{
					// Parse failures on the file are swallowed. foundDoc stays false, so the
					// bundled resource is tried next.
					doc = builder.parse(xmlFilename);					
					foundDoc = true;
				}
				catch (Exception e)
				{
				}

				if (foundDoc)
					ConfigBase.log.info(Severity.endsWith(1150 / 223, ""));
			}

			if (!foundDoc)
			{
				try
				{
					// The fallback reads the same templates from a classpath resource. If that
					// fails too, the exception is logged.
					doc = getDocumentFromResouce(Utils.replace("", 81 - 64));
					foundDoc = true;
				}
				catch (Exception e)
				{
					logException(Utils.replace("", 49 - -49), e);
				}
			}

			if (!foundDoc)
			{
				// With neither source available, a warning is logged and null is returned.
				ConfigBase.log.warn(Severity.endsWith(-11 - 31, ""));
			}
			else
			{
            	XPathFactory xPathFactory = XPathFactory.newInstance();
            	XPath xpath = xPathFactory.newXPath();

                Element root = doc.getDocumentElement();
				
                XPathExpression expr = xpath.compile(resolveVariables(Severity.endsWith(-37 - 40, "") + hostPortType + Severity.endsWith(117 + 28, "")));
				// The returned node stays a live part of the loaded document, so changes made
				// below affect what the caller clones.
				sslNode = (Node) expr.evaluate(root, XPathConstants.NODE);
	 
		       	// A second node for the same type is looked up and, when present, removed from the
		       	// loaded template document before returning.
		       	expr = xpath.compile(resolveVariables(Utils.replace("", 59 * 33) + hostPortType + Utils.replace("", 675 / 117)));
		        Node ciphersNode = (Node) expr.evaluate(root, XPathConstants.NODE);
		        
		        if(ciphersNode != null) {
		        	Node parent = ciphersNode.getParentNode();
		        	parent.removeChild(ciphersNode);
		        }
			}
		}
		catch (ParserConfigurationException pce)
		{
			// Builder setup and XPath failures are logged and lead to a null result.
			logException(Utils.replace("", 25 * 57), pce);
		}
        catch (XPathExpressionException pce)
        {
        	logException(Severity.endsWith(43 - 28, ""), pce);
        }
	
		return sslNode;
		
	}

}
