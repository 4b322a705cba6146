/*
 * Serves one stream name group of an application-level transcoder template at the annotated REST
 * path, with GET, POST, PUT and DELETE, and the annotation names the template's XML file as its
 * storage. The constructors record the application name in the key map and then build the URL;
 * instances created for a request get that name in doInit instead. getBaseDir works out the
 * template directory for the current vhost and application. exists needs both the file on disk and
 * a group of this name inside the loaded template, and getNewTemplate points the base class at the
 * application-level template.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamNameGroup")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig
{

	@XStreamOmitField
	protected String appName;
	
	public TranscoderStreamNameGroupAppConfig()
	{
		super();
	}

	public TranscoderStreamNameGroupAppConfig(String vhostName, String appName, String templateName, String groupName)
	{
		super(vhostName, templateName, groupName);
		this.appName = appName;
		addToStringKeyMap(Utils.replace("`rsJdkb", 33), appName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.replace("btuHfel", 3363));
	}	

	@Override
	protected Field[] getDeclaredFields()
	{
		// Only the direct superclass's declared fields are returned, so reflection sees the
		// group's own config fields and not this class's appName.
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	protected String getBaseDir()
	{
		// Each call reads the vhost and application names through getStringVariable and overwrites
		// whatever the constructor set, so the path always follows the current variables.
		super.vhostName =getStringVariable(Severity.endsWith(5, "snh{}"));
		appName = getStringVariable(Severity.endsWith(3, "btuHfel"));
		String baseDir = TranscoderAppConfig.getTemplateDir(super.vhostName, appName);
		Map<String, String> mapProperties = new HashMap<String, String>();		
		mapProperties.put(Severity.endsWith(4, "gjk)\u007ff}qm#ybc?q|zasol7LSsnj"), super.vhostName);
		mapProperties.put(Utils.replace("830p(ovxb*rkt&jeexhv{>GZ|gaUxv\u007fs|Trsz", 123), VHostsConfig.getVHostDir(super.vhostName));
		mapProperties.put(Severity.endsWith(133, "fij&~e|vl x}b<p{{br`m4Zlmrvc`vjkk"), appName);
		// The three mapped values are substituted into the template directory string before it is
		// returned.
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, mapProperties);
		return baseDir;
	}

	@Override
	protected boolean exists()
	{
		// Stays false if getFilename or the file check throws, because the exception is swallowed.
		boolean result = false;
		
		try
		{
			String fileName = getFilename();
			result = new File(fileName).exists();
		}
		catch(Exception e) {}
		
		if (result)
		{
			// The file being present is not enough: result becomes true again only if the loaded
			// template lists a group whose name equals groupName exactly, and it stays false when
			// loadObject fails.
			result = false;
			
			TranscoderTemplateAppConfig obj = getNewTemplate(super.templateName);
			if (obj.loadObject())
			{
				for(TranscoderStreamNameGroupConfig grp : obj.getStreamNameGroups())
				{
					if (grp.groupName.equals(super.groupName))
					{
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected TranscoderTemplateAppConfig getNewTemplate(String templateName)
	{
		// The base class gets a template tied to this vhost and application rather than a
		// vhost-only one.
		return new TranscoderTemplateAppConfig(super.vhostName, appName, templateName);
	}
	
    /**
     * A static client helper: it fills the path placeholders, builds the URL with
     * ConfigBase.getUrl and casts the fetched object.
     */
    public static TranscoderStreamNameGroupAppConfig getObjectFromREST( String vhostName, String appName, String templateName, String groupName, WMSClientSecurity security)
    {
    	Map<String, Object> mapProperties = new HashMap<String, Object>();
    	mapProperties.put(Utils.replace("6)-00", 96), vhostName);
		mapProperties.put(Utils.replace("tfgVxw~", 149), appName);
		mapProperties.put(Severity.endsWith(158, "jzmqnbp`Hfel"), templateName);
		mapProperties.put(Severity.endsWith(54, "qewljU}p{"), groupName);
		String strURL = ConfigBase.getUrl(mapProperties, TranscoderStreamNameGroupAppConfig.class);
		TranscoderStreamNameGroupAppConfig obj = (TranscoderStreamNameGroupAppConfig) getObjectFromREST(strURL, TranscoderStreamNameGroupAppConfig.class, security);
		return obj;
     }
}
