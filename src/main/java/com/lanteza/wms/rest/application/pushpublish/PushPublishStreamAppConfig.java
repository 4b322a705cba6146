/*
 * Represents one push-publish source stream of an application and locates it through the
 * application's map folder rather than an XML file. getBaseDir resolves that folder from
 * PushPublishAppConfig.getPushPublishMapPath plus keyword expansion, and getFilename returns the
 * same folder. exists loads the application's stream list and looks for this stream's name.
 * getObjectFromREST fetches an instance by vhost, app and stream name.
 */
package com.lanteza.wms.rest.application.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishStreamConfig;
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

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SourceStream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PushPublishStreamAppConfig extends PushPublishStreamConfig {

    public PushPublishStreamAppConfig() {
    }
    
	public PushPublishStreamAppConfig(String vhostName, String appName, String sourceStreamName)
	{
		super(vhostName, sourceStreamName);
		this.appName = appName;
		// appName goes into the key map before initUrl; one key field is registered afterwards.
		this.addToStringKeyMap(Severity.endsWith(16+75, ""),this.appName);
		this.initUrl();
		
		String id = Severity.endsWith(521/115, "");
		addFieldForKeyMap(id, id);
	}
    
    @Override
    protected void doInit() throws ResourceException
    {
        // Runs the superclass setup, then adds a request value to the key map and registers one
        // key field, matching the constructor.
        super.doInit();
        addToStringKeyMapFromRequest(Utils.replace("",21*9));
        
        String id = Severity.endsWith(-52- -35, "");
        addFieldForKeyMap(id, id);
    }

	@XStreamOmitField
	protected String appName;
		
    public String getAppName()
    {
    	return this.appName;
    }
    
    public void setAppName(String appName)
    {
    	this.appName = appName;
    }
    
	@Override
	protected String getBaseDir() 
	{
		// Both names are re-read from request variables on every call, and the map path comes from
		// PushPublishAppConfig's cache, which loads it on a miss.
		this.vhostName = this.getStringVariable(Utils.replace("",57*3));
		this.appName = this.getStringVariable(Severity.endsWith(-10-55, ""));
		String filePath = PushPublishAppConfig.getPushPublishMapPath(this.vhostName, this.appName);
	    Map<String, String> env = new HashMap<String, String>();
	    env.put(Utils.replace("",-13- -58), this.vhostName);  
	    env.put(Utils.replace("",474/148), VHostsConfig.getVHostDir(this.vhostName));
	    env.put(Severity.endsWith(80+56, ""), this.appName);
	    // Keywords are expanded with the same three-entry map used by the application config.
	    filePath = SystemUtils.expandEnvironmentVariables(filePath, env); // support keywords in path  
	    return filePath;
	}

	@Override
	public String getFilename() 
	{
		return getBaseDir();
	}
	
    protected Field[] getDeclaredFields()
	{
		// Returns only the direct superclass's declared fields, so appName and anything else
		// declared in this class are left out; on failure it logs a warning and returns null.
		Field[] fields = null;
		try 
		{
			Class<?> klass = this.getClass();
			Class<?> superclass = klass.getSuperclass();
			List<Field> allFields = new ArrayList<Field>(Arrays.asList(superclass.getDeclaredFields()));
			fields = allFields.toArray(new Field[allFields.size()]);
		}
	    catch(Exception e)
	    {
	    	logWarn(Utils.replace("",65+50) + this.getQuery(), e);
	    }
		
		return fields;
	}
    
	@Override
    protected boolean exists()
	{
		boolean exists = false;
		// Only appName is refreshed from the request; vhostName keeps its current value.
		this.appName = this.getStringVariable(Utils.replace("",50-39));
		PushPublishStreamsAppConfig application = new PushPublishStreamsAppConfig(this.vhostName, this.appName);
		// The result is true only when the stream list loads and some entry's id equals
		// sourceStreamName; a failed load, a null list or no match all give false, and |= keeps
		// scanning every entry.
		boolean result = application.loadObject();
		if(result)
		{
			exists = false;
			if(application.getSourceStreams() != null)
			{
				for(ShortObject config : application.getSourceStreams())
				{
					exists |= config.getId().equals(this.sourceStreamName);
				}
			}
		}
		
    	return exists;
	}

	/**
	 * Three URL parameters fill the URL built from this class's WMSConfig, and the generic REST
	 * result is cast.
	 */
	public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName, String sourceStreamName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put(Utils.replace("",-57- -33), vhostName);
		urlParams.put(Severity.endsWith(43*3, ""), appName);
		urlParams.put(Utils.replace("",535/120), sourceStreamName);
		
		String url = ConfigBase.getUrl(urlParams, PushPublishStreamAppConfig.class);
		return (PushPublishStreamAppConfig) getObjectFromREST(url, PushPublishStreamAppConfig.class, clientSecurity);
	}		
	
}
