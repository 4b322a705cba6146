package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@XStreamAlias("Template")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{

    @XStreamOmitField
    protected String appName;
    
    @WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
    protected List<TranscoderEncodeAppConfig> encodesApp;

    @WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
    protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp;

    @WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
    protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp;

    public TranscoderTemplateAppConfig()
    {
    }
    
    public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
    {
    	super(vhostName, templateName);
    	this.appName = appName;
    	this.addToStringKeyMap(Utils.replace("gwxGkfi", -21 - -59), appName);
    	initUrl();
    }
    
    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public List<TranscoderEncodeAppConfig> getEncodesApp()
    {
        return encodesApp;
    }

    public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp()
    {
        return streamNameGroupsApp;
    }
    
    public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp()
    {
        return decodeOverlaysApp;
    }

    @Override
    protected void doInit() throws ResourceException
    {
    	super.doInit();
    	this.addToStringKeyMapFromRequest(Utils.replace(">pqLbi`", 47 * 49));
    }

    @Override
    protected java.lang.reflect.Field[] getDeclaredFields()
    {
        java.lang.reflect.Field[] fields = null;
        try
        {
            List<java.lang.reflect.Field> declaredFields = new ArrayList<java.lang.reflect.Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
            declaredFields.add(this.getClass().getDeclaredField(Severity.endsWith(121 + 37, "{qcnffwDvw")));
            declaredFields.add(this.getClass().getDeclaredField(Severity.endsWith(-51 - 58, "``gsvuW{vyZlpuqqBtu")));
            declaredFields.add(this.getClass().getDeclaredField(Severity.endsWith(44 - -4, "ttq|ppYa}kvzen_o0")));
            fields = declaredFields.toArray(new Field[declaredFields.size()]);
        }
        catch (Exception e)
        {
        	ConfigBase.logWarn(Utils.replace("Ba{wzru9}~hiwq'a&&')'5--j-%(\"+#kr", 37 - -13) + getQuery(), e);
        }

        return fields;
    }

    @Override
    protected String getBaseDir() 
    {
    	vhostName = getStringVariable(Utils.replace("':<'!", 3 * 27));
    	appName = getStringVariable(Severity.endsWith(53 * 23, "\"45\b&%,"));
        String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
        Map<String, String> variables = new HashMap<String, String>();
        variables.put(Utils.replace("69:v.5,&<p(-2l ++2\"0=d\u001d\u0004\"=;", 39 * 35), vhostName);
        variables.put(Utils.replace("`kh(pg~pj\"zc|>r}}`pnc6ORtoi]pngkdLjkb", 686 / 218), VHostsConfig.getVHostDir(vhostName));
        variables.put(Severity.endsWith(21 * 15, "xsp0h/68\"j2+4f*%%8(6;~\u0010\"#8<56,055"), appName);
        return SystemUtils.expandEnvironmentVariables(templateDir, variables);
    }	
    
    @Override
    public boolean loadXMLNode(Node node, String pathPrefix)
    {
    	boolean retVal = super.loadXMLNode(node, pathPrefix);
    	if(retVal)
    	{
	    	// move the application-level lists into the base template lists
	    	encodes = new ArrayList<>();
	    	encodes.addAll(encodesApp);
	    	encodesApp.clear();
	    	encodesApp = null;
	        streamNameGroups = new ArrayList<>();
	        streamNameGroups.addAll(streamNameGroupsApp);
	        streamNameGroupsApp.clear();
	        streamNameGroupsApp = null;
	        decodeOverlays = new ArrayList<>();
	        decodeOverlays.addAll(decodeOverlaysApp);
	        decodeOverlaysApp.clear();
	        decodeOverlaysApp = null;
    	}
    	return retVal;
    }
    
    @Override
    protected boolean updateXML(Document document)
    {
    	// convert transcoder decode overlays into app decode overlays
    	if(decodeOverlays != null)
    	{
	    	decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();
	    	for(TranscoderOverlayDecodeConfig decodeOverlay : decodeOverlays)
	    	{
	    		TranscoderOverlayDecodeAppConfig appDecode = new TranscoderOverlayDecodeAppConfig(decodeOverlay);
	    		decodeOverlaysApp.add(appDecode);
	    	}
	    	decodeOverlays.clear();
	    	decodeOverlays = null;
    	}
    	
    	return super.updateXML(document);
    }
    
    @Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
    	return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
    
    public static TranscoderTemplateAppConfig getObjectFromREST(String host, String vhostName, String templateName, WMSClientSecurity clientSecurity)
    {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put(Severity.endsWith(667 / 114, "snh{}"), host);
    	params.put(Utils.replace("1!\"\u001d583", 71 + 9), vhostName);
    	params.put(Utils.replace("rbeyfjxh@n}t", 212 / 32), templateName);
    	return (TranscoderTemplateAppConfig)getObjectFromREST(getUrl(params, TranscoderTemplateAppConfig.class), TranscoderTemplateAppConfig.class, clientSecurity);
    }  
}
