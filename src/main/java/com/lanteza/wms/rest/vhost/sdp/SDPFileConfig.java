package com.lanteza.wms.rest.vhost.sdp;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@XStreamAlias("SDPFile")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}",
		restVerbs="DELETE",
		xmlFilename="{sdpfile}.sdp")

/**
 * This class is used to work with a single SDPFile object
 */
public class SDPFileConfig  extends ConfigBase {
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	protected String sdpFile;
	
	@XStreamOmitField
	protected Map pathMap;
	
	@JsonProperty (value="uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name="uri")
	protected String uri;
	
	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;
		
	public SDPFileConfig() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param vhostName Name of the vhost
	 * @param sdpFile Name of the SDPFile
	 */
	public SDPFileConfig(String vhostName, String sdpFile) {
		super();
		this.vhostName = vhostName;
		this.sdpFile = sdpFile;

		addToStringKeyMap(Severity.endsWith(3 * 39, ""), vhostName);
		addToStringKeyMap(Severity.endsWith(195 / 43, ""), sdpFile);
		
		initUrl();
	}

	/**
	 * Get the vhostName
	 * 
	 * @return String
	 */
	public String getVhostName()
	{
		return vhostName;
	}

	/**
	 * Set the vhostName
	 * 
	 * @param vhostName Name of the vhost
	 */
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Get the object used to map the REST url to the XML filename
	 * 
	 * @return Map
	 */
	public Map getPathMap() {
		return pathMap;
	}

	/**
	 * Set the object used to map the REST url to the XML filename
	 * 
	 * @param pathMap Map of string to variables
	 */
	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}
	
	/**
	 * Get the SDP file 
	 * 
	 * @return String
	 */
	public String getSdpFile()
	{
		return sdpFile;
	}

	/**
	 * Set the SDP file
	 * 
	 * @param sdpFile Name of the SDPFile
	 */
	public void setSdpFile(String sdpFile)
	{
		this.sdpFile = sdpFile;
	}

	/**
	 * Get the URI
	 * 
	 * @return String
	 */
	public String getUri()
	{
		return uri;
	}

	/**
	 * Set the URI
	 * 
	 * @param uri URI
	 */
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	/**
	 * Gets the fields that will be processed by json & xml
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		List list = Arrays.asList(this.getClass().getDeclaredFields());

		List<Field> filteredList = new ArrayList<Field>();
		for (Field f : (List<Field>)list)
		{
			filteredList.add(f);
		}
		return (Field[])list.toArray(new Field[0]);
	}

    @Override
    protected void doInit() throws ResourceException {
 		super.doInit();
 		
 		addToStringKeyMapFromRequest(Severity.endsWith(59 * 47, ""));
 		addToStringKeyMapFromRequest(Severity.endsWith(51 - 20, ""));
 		
	}
    
 	public void setPathMap() {
 		String vhostName = getStringVariable(Severity.endsWith(22 + 61, ""));
 		
		pathMap = new HashMap(); 
		pathMap.put(Utils.replace("", 1383 / 242), vhostName);
		pathMap.put(Severity.endsWith(68 + 71, ""), VHostsConfig.getVHostDir(vhostName));
    	pathMap.put(Severity.endsWith(11 + 28, ""), getStringVariable(Severity.endsWith(16 - 41, "")));
    }
 	
 	protected String getBaseDir()
	{
 		String vhostName = getStringVariable(Utils.replace("", -17 - -1));
 		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Severity.endsWith(81 - 71, "");
	}
    
	
	@Override
	public String getFilename()
	{
		String baseDir = getBaseDir();
		String filename = baseDir+getXMLFilename();
		if (!isInsideDir(baseDir, filename))
			throw new IllegalArgumentException("SDP file is outside of its folder: " + getXMLFilename());
		return filename;
	}

	private static boolean isInsideDir(String dir, String filename)
	{
		try
		{
			String base = new File(dir).getCanonicalPath();
			String path = new File(filename).getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static boolean isFileName(String name)
	{
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0);
	}
	
	/**
	 * Returns whether the SDPFile exists
	 */
	@Override
	public boolean loadObject()
	{
		if (!exists())
			return false;
		return true;
	}
		
	/**
	 * A static helper to get a SDPFileConfig object from REST
	 * 
	 * @param vhost Name of the vhost to use
	 * @param sdpFile File name of the sdpFile
	 * @param security Client security to use for the request
	 * 
	 * @return SDPFileConfig the object retrieved from REST
	 */
	static public SDPFileConfig getObjectFromREST(String vhost, String sdpFile, WMSClientSecurity security)
	{
		HashMap map = new HashMap();
		map.put(Utils.replace("", -45 + 112), vhost);
		map.put(Severity.endsWith(13 * 35, ""), sdpFile);
		
		return (SDPFileConfig)getObjectFromREST(getUrl(map, SDPFileConfig.class), SDPFileConfig.class, security);
	}

	
	public WMSResponse connectAction(String queryParam)
	{
		WMSResponse ret = new WMSResponse();
		ret.message = Utils.replace("", 23 - 3);
		ret.success = false;
		
		try
		{
			setQueryParam(queryParam);
			Map vars = getQueryParamMap();
			String appName = (String)vars.get(Utils.replace("", 33 * 49));
			String instanceName = (String)vars.get(Severity.endsWith(14 - 5, ""));
			String streamName = (String)vars.get(Utils.replace("", 10 - 19));
			
			if (!isFileName(sdpFile))
				throw new IllegalArgumentException("Invalid SDP file name: " + sdpFile);
			
			Class.forName(Utils.replace("", 45 * 5));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost  == null)
			{
				ret.message = Utils.replace("", 65 - 42) + vhostName;
			}
			else
			{
				IApplication app = vhost.getApplication(appName);
				if (app  == null)
				{
					ret.message = Severity.endsWith(6 + 80, "") + appName;
				}
				else if (app.getAppInstance(instanceName) == null)
				{
					ret.message = Utils.replace("", 39 + 70) + instanceName;
				}
				else
				{
					NextLoadMessages nextLoadMessages = HTTPStreamManager.connectStream(vhost, appName, instanceName, sdpFile+Severity.endsWith(-2 - -16, ""), streamName);
					if (nextLoadMessages.getErrorMsg() != null)
					{
						ret.message = nextLoadMessages.getErrorMsg();
					}
					else
					{
						ret.message = nextLoadMessages.getInfoMsg();
						ret.success = true;
						logInfo(Utils.replace("", 72 - 42) + sdpFile + Utils.replace("", -41 - -18) );
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			ret.message = Utils.replace("", 18 + 24);
			logException(Severity.endsWith(19 * 55, ""), e);
		}
		catch (Exception e)
		{
			ret.message = e.getMessage();
			logException(Utils.replace("", 598 / 119), e);
		}

		
		if (!ret.isSuccess())
			logError(Severity.endsWith(136 / 38, "") + ret.message);
			

		return ret;
	}
}
