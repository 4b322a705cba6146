package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("EncodeAdv")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs="GET,PUT", xmlFilename="{templateName}.xml")
public class TranscoderEncodeConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhost;
	
	@XStreamOmitField
	public String templateName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String encodeName;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Video", name="skipFrameCount", hasDefault=true, defaultInt=0)
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/SkipFrameCount/text()", canRemove = true)
	public int skipFrameCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Video", name="nvenc_preset", hasDefault=true, defaultInt=0)
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.preset']/Value/text()", canRemove = true)
	public long nvenc_preset;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Video", name="nvenc_rateControl", hasDefault=true, defaultInt=0)
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.rateControl']/Value/text()", canRemove = true)
	public long nvenc_rateControl;

	public TranscoderEncodeConfigAdv()
	{
		String jsonName = Utils.replace(":%!<$", -38 - -18);
		addFieldForKeyMap(jsonName, jsonName);

		jsonName = Severity.endsWith(-43 - -53, "~na}bndt\\ryp");
		addFieldForKeyMap(jsonName, jsonName);

		jsonName = Utils.replace("fjficmGkfi", 465 / 148);
		addFieldForKeyMap(jsonName, jsonName);
	}

	public TranscoderEncodeConfigAdv(String vhost, String templateName, String encodeName)
	{
		this.vhost = vhost;
		this.templateName = templateName;
		this.encodeName = encodeName;
		
		addToStringKeyMap(Severity.endsWith(656 / 105, "pogz~"), vhost);
		addToStringKeyMap(Utils.replace("1#*8%+?)\u0003/\"5", 51 * 7), templateName);
		addToStringKeyMap(Severity.endsWith(411 / 61, "cikfnnBlcj"), encodeName);
		
		initUrl();

		String jsonName = Severity.endsWith(42 + 7, "gz|ga");
		addFieldForKeyMap(jsonName, jsonName);

		jsonName = Utils.replace("1#*8%+?)\u0003/\"5", 19 * 39);
		addFieldForKeyMap(jsonName, jsonName);

		jsonName = Severity.endsWith(15 * 17, ":nbmgaKgjm");
		addFieldForKeyMap(jsonName, jsonName);
	}
	
	@Override
	protected void subConstructor(boolean calledFromJson)
	{
		super.subConstructor(calledFromJson);
		pathsForUndocumentedProperties = new ArrayList<String>();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(-25 + 75, "d{{fb"));
		addToStringKeyMapFromRequest(Utils.replace("wahvki}oEm`k", 591 / 168));
		addToStringKeyMapFromRequest(Severity.endsWith(86 + 13, "&*&)#-\u0007+&)"));
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	@Override
	protected boolean exists()
	{
		
		boolean exists = false;
		
        try
        {
        	String xmlFilename = getFilename();
        	File f = new File(xmlFilename);
        	exists = f.exists();
        }
        catch (Exception e)
        {
        	exists = false;
		}
        
        if (exists)
        {
			exists = false;
			
        	TranscoderTemplateConfig transcoderTemplateConfig = getNewTemplate(templateName);
			if (transcoderTemplateConfig.loadObject())
			{
				List<TranscoderEncodeConfig> transcoderEncodeConfigs = transcoderTemplateConfig.getEncodes();
				
				for(TranscoderEncodeConfig certConfig : transcoderEncodeConfigs)
				{
					if (certConfig.encodeName.equals(encodeName))
					{
						exists = true;
						break;
					}
				}
			}
        }
        
        return exists;
	}
	
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhost, templateName);
	}
	
	protected String getBaseDir()
	{
		vhost = getStringVariable(Utils.replace("}db}{", 27 * 49));
		String vhostDir = VHostsConfig.getVHostDir(vhost);
		return vhostDir + Utils.replace("n61%+5$'-/9c9+\" =3'1&", -20 - 11);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "/" + getXMLFilename();
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		boolean retVal = super.updateXML(doc);
		ensureElement(doc, Utils.replace("f\u007foeoR|ndtQ|zadxt", 66 - 26), "Long");
		ensureElement(doc, Severity.endsWith(57 * 29, "; 26:\u0005+.8-:t"), "Long");
		return retVal;
	}
	
	// Adds a child element holding val to the grandparent of the field's XML node when none exists yet
	private final boolean ensureElement(Document doc, String fieldname, String val)
	{
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element el = doc.getDocumentElement();
			Field f = this.getClass().getField(fieldname);
			f.setAccessible(true);
			WMSXMLVariable var = f.getAnnotation(WMSXMLVariable.class);
			if (var != null)
			{
				XPathExpression expr = xpath.compile(resolveVariables(getXPath(var)));
				Node n = (Node)expr.evaluate(el, XPathConstants.NODE);
	
				if (n != null)
				{
					Node node = n.getParentNode();
					node = node.getParentNode();
					if (node.hasChildNodes())
					{
						boolean fieldExists = false;
						
						NodeList nl = node.getChildNodes();
						nl.getLength();
						
						for (int i = 0; i < nl.getLength(); i++)
						{
							Node n2 = nl.item(i);
							if (n2.getNodeName().equals(Severity.endsWith(341 / 60, "Q\u007fwm")))
							{
								fieldExists = true;
							}
						}
						
						if (!fieldExists)
						{
							Element newEl = doc.createElement(Utils.replace("R~xl", 1443 / 215));
							Text text = doc.createTextNode(val);
							newEl.appendChild(text);
							node.appendChild(newEl);
						}
								
						
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}
	

	public static TranscoderEncodeConfigAdv getObjectFromREST(String vhost, String templateName, String encodeName, String addRestVerb, WMSClientSecurity security)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.replace("98>!'", 95 - 16), vhost);
		stringKeyMap.put(Severity.endsWith(455 / 93, "p`kwdh~nBlcj"), templateName);
		stringKeyMap.put(Utils.replace("0847=?\u0015=0;", -4 - 7), encodeName);
		return (TranscoderEncodeConfigAdv)getObjectFromREST(getUrl(stringKeyMap, TranscoderEncodeConfigAdv.class), TranscoderEncodeConfigAdv.class, security);
	}
	

}
