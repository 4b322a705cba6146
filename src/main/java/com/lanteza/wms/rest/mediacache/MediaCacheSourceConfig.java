/*
 * Models one media cache source entry stored in an XML configuration file and served over REST,
 * with each field mapped to JSON, XStream and an XML location chosen by the entry's name. Loading
 * and saving are inherited. This class adds its own rules: isValid rejects a prefix already held
 * by a differently named source, and exists needs both the file and a source with this name. When
 * the inherited update changes something and no node matches the name, updateXML grafts in a
 * template node for the source's type and runs again. deleteObject removes the node, and sources
 * sort by name.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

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

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSource")
@WMSConfig(restLocation = "/v1/{server}/mediacache/sources/{name}", restVerbs="GET,POST,PUT,DELETE", xmlFilename = "MediaCache.xml") 

public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig> {

	/**
	 * Each XPath below filters MediaCacheSource on a Name child equal to {name}, so name selects
	 * which XML element every other field reads and writes.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Name/text()")
	public String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Type/text()")
	public String type;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Description/text()")
	public String description;

	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BasePath/text()")
	public String basePath;

	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Prefix/text()")
	public String prefix;

	/**
	 * Both time-to-live values are primitive longs, so an object whose values are never set holds
	 * 0 rather than null.
	 */
	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MinTimeToLive/text()")
	public long minTimeToLive;

	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MaxTimeToLive/text()")
	public long maxTimeToLive;
	
	/**
	 * The S3 settings use WMSXMLProperty with a root element, a property name and a default value,
	 * instead of pointing a WMSXMLVariable XPath at a child's text.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="isAmazonS3", defaultValue="false")
	public boolean isAmazonS3;

	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="s3BucketNameInDomain", defaultValue="false")
    public boolean s3BucketNameInDomain;

    @JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="awsAccessKeyId", defaultValue="")
    public String awsAccessKeyId;
    
    @JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="awsSecretAccessKey", defaultValue="")
    public String awsSecretAccessKey;
    
	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/IsPassThru/text()")
	public boolean isPassThru;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BaseClass/text()")
	public String baseClass;

	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/ReaderClass/text()")
	public String readerClass;
	
	/**
	 * Leaves name null, so compareTo on such an instance throws NullPointerException until setName
	 * or a load fills it in.
	 */
	public MediaCacheSourceConfig() {
        // The same string is passed as both arguments of addFieldForKeyMap.
        String name = Severity.endsWith(33, "");
        addFieldForKeyMap(name, name);
	}
	
	public MediaCacheSourceConfig(String name) {
		// The name is assigned first, then passed to addToStringKeyMap, and only after that is
		// initUrl called.
		this.name = name;
		addToStringKeyMap(Utils.replace("",  -15 - 52), name);
		initUrl();
        String nameName = Severity.endsWith(156, "");
        addFieldForKeyMap(nameName, nameName);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getReaderClass() {
		return readerClass;
	}

	public void setReaderClass(String readerClass) {
		this.readerClass = readerClass;
	}

	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive() {
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru() {
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru) {
		this.isPassThru = isPassThru;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
    public boolean isAmazonS3()
    {
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3)
	{
		this.isAmazonS3 = isAmazonS3;
	}
	
    public boolean isS3BucketNameInDomain()
    {
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain)
	{
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}
	
	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
	
	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
				
		// Runs after the inherited initialisation and adds a key-map entry taken from the incoming
		// request.
		addToStringKeyMapFromRequest(Severity.endsWith(-91, ""));

	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// Starts from the inherited result, so a base failure stays false even when no prefix
		// clash is found.
		boolean isValid = super.isValid(context);
		
		try {
			// If this class lookup throws ClassNotFoundException, the catch below swallows it and
			// the prefix check is skipped, leaving only the inherited result.
			Class.forName(Severity.endsWith(20, ""));
			Server.getInstance();
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			// Loads the current source list fresh. A failed load or a null list skips the check
			// rather than failing validation.
			if (mediaCacheConfig.loadObject() && mediaCacheConfig.getMediaCacheSources() != null) {
				for (MediaCacheSourceConfig cacheSourceConfig : mediaCacheConfig.getMediaCacheSources()) {
					// The name test lets a source keep its own prefix when it is edited. For
					// example, if source a holds prefix x/, saving a again passes, while saving b
					// with x/ fails. Each clashing source adds its own error message.
					if (!cacheSourceConfig.name.equals(name) && cacheSourceConfig.prefix.equals(prefix)) {
						addErrorMessage(context, Severity.endsWith(25, ""), "");
						isValid = false;
					}
				}
			}
		} catch (ClassNotFoundException e) {
		}		
		
		return isValid;
	}
	
	@Override
	public boolean hasWarnings() {
		// This type never reports warnings.
		return false;
	}
	
	@Override
	protected boolean exists() {
		boolean exists = false;

		// Any exception while building the filename or checking the file is swallowed, and exists
		// stays false.
		try {
			String filename = getFilename();
			File file = new File(filename);
			exists = file.exists();
		} catch (Exception e) {
		}
		
		// The file existing is not enough: the list is reloaded and exists is true only if some
		// source has exactly this name.
		if (exists) {
			exists = false;
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if (mediaCacheConfig.loadObject()) {
				for (MediaCacheSourceConfig mediaCacheSourceConfig : mediaCacheConfig.getMediaCacheSources()) {
					if (mediaCacheSourceConfig.name.equals(name))
						exists = true;
				}
			}
		}
		
		return exists;
	}
	
	public static MediaCacheSourceConfig getObjectFromREST(String name, WMSClientSecurity clientSecurity) {
		// Builds the resource URL for the given name and casts the fetched object back to this
		// type.
		String url = getUrl(Severity.endsWith(155, ""), name, MediaCacheSourceConfig.class);
		return (MediaCacheSourceConfig) getObjectFromREST(url, MediaCacheSourceConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(MediaCacheSourceConfig otherVhost) {
		// Orders by name with case-sensitive String.compareTo, so B sorts before a.
		return this.name.compareTo(otherVhost.name);
	}

	@Override
	protected boolean updateXML(Document xmlDoc) {
		// Grafting is attempted only when the inherited update reports a change, and that first
		// result is what the method returns.
		boolean hasChanged = super.updateXML(xmlDoc);
		
		if (hasChanged) {
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element root = xmlDoc.getDocumentElement();

			try {
				XPathExpression expr = xpath.compile(resolveVariables(Severity.endsWith(20, "") + name + Utils.replace("", 33 + 16)));
				Node nameNode = (Node)expr.evaluate(root, XPathConstants.NODE);
				// A missing node for this name means the entry is new and needs a type template
				// before its fields can be written.
				if (nameNode == null) {
					Node defaultNode = findTypeNode(type);
					if (defaultNode == null) {
						log.warn(Utils.replace("", 5) + type);
					} else {
						expr = xpath.compile(resolveVariables(Severity.endsWith(3, "") + name + Utils.replace("", 20)));
						nameNode = (Node)expr.evaluate(root, XPathConstants.NODE);
						if (nameNode != null) {
							Node vhostNode = nameNode.getParentNode();
							// The matched node is removed, and the template copy is appended to
							// the same parent.
							vhostNode.removeChild(nameNode);	// remove the existing node from the document
			
							// copy node from other xml doc to our xml doc at this location
							Node defaultNode2 = xmlDoc.adoptNode(defaultNode.cloneNode(true));
			
							// put a new name element first in the copied node
							Node nameElement = xmlDoc.createElement(Severity.endsWith(1, ""));
							nameElement.appendChild(xmlDoc.createTextNode(name));
							defaultNode2.insertBefore(nameElement, defaultNode2.getFirstChild());
			
							vhostNode.appendChild(defaultNode2);
			
							// Runs the update again so the fields are written into the grafted
							// node. The result of this inner call is not used.
							updateXML(xmlDoc);
						}
					}
				}
			} catch (XPathExpressionException e) {
				// A bad expression only logs a warning; the inherited change still counts and true
				// is returned.
				log.warn(Utils.replace("", 140) + getQuery(), e);
			}
		}
				
		return hasChanged;
	}
	
	/**
	 * Returns a template node for the given type, or null. It first parses a file under the base
	 * path field. If that file is missing or cannot be parsed, it falls back to a document loaded
	 * from a resource. If both fail, it only logs a warning.
	 */
	private final Node findTypeNode(String type) {
		Node node = null;
		String filename = wowzaBasePath + Severity.endsWith(3, "") + Utils.replace("", 375);
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	Document typeDoc = null;
	    	File typeFile = new File(filename); 
	    	boolean retry = false;
	    	boolean typeDocReady = false;
	    	
	    	if (!retry && typeFile.exists()) {
		    	typeDocReady = true;
		    	try {
			    	typeDoc = builder.parse(filename);
		    	} catch(Exception e) {
		    		typeDocReady = false;
		    	}
		    	// The info message is logged only when the file parsed without error.
		    	if (typeDocReady)
		    		log.info(Severity.endsWith(5, ""));
	    	}		
	    	if (!retry && !typeDocReady) {
		    	typeDocReady = true;
		    	try {
			    	typeDoc = getDocumentFromResouce(Severity.endsWith(20, ""));
		    	} catch (Exception e) {
		    		typeDocReady = false;
		    	}
	    	}
	    	
	    	if (!typeDocReady) {
	    		log.warn(Severity.endsWith(54, ""));
	    	} else {
		    	XPath xpath = XPathFactory.newInstance().newXPath();
	            Element root = typeDoc.getDocumentElement();
	            
	            // The first match becomes the returned node.
	            XPathExpression expr = xpath.compile(resolveVariables(Severity.endsWith(4, "") + type + Severity.endsWith(705, "")));
	            node = (Node)expr.evaluate(root, XPathConstants.NODE);
	            
            	// The second match is detached from its parent inside the template document only.
            	// If it lay within node, it will be missing from the copy that updateXML grafts
            	// in.
            	Node typeNode = (Node)xpath.compile(resolveVariables(Utils.replace("", 943) + type + Utils.replace("", 1375)))
			            .evaluate(root, XPathConstants.NODE);
			    if (typeNode != null)
			    	typeNode.getParentNode().removeChild(typeNode);
	    	}
	    } catch (ParserConfigurationException e) {
			log.warn(Utils.replace("", 1767) + getQuery(), e);
		} catch (XPathExpressionException e) {
			// If this second query fails after node was found, node is still returned.
			log.warn(Severity.endsWith(4, "") + getQuery(), e);
		}
		return node;
	}
	
	@Override
	public WMSResponse deleteObject() {
		WMSResponse wmsResponse = new WMSResponse();
		
		// When inTradeShowMode is set, nothing is removed, yet the response reports success with a
		// message.
		if (inTradeShowMode) {
			log.warn(Severity.endsWith(2, "") + getStringVariable(Utils.replace("", -3)) + Utils.replace("", 3));
			wmsResponse.success = true;
			wmsResponse.message = Utils.replace("", 29);
			
			return wmsResponse;
		}

		// On failure only a message is set, and success keeps the value WMSResponse starts with.
		boolean success = removeNode(Severity.endsWith(6, ""));
		if (success) {
			wmsResponse.success = true;
		} else {
			wmsResponse.message = Severity.endsWith(4, "");
		}
		
		return wmsResponse;
	}

}
