/*
 * Manages one push-publish source stream of a virtual host, kept as a single line in a map text
 * file whose other lines hold other streams. Loading finds the line whose key matches
 * sourceStreamName and parses the rest of it as lenient JSON into extraOptions. It then moves each
 * value named by a WMSJSONVariable annotation out of that map and into its field, so only
 * unclaimed options stay in extraOptions. Saving reloads that entry's options, lays the annotated
 * fields over them, writes the map as JSON with unquoted names, and rewrites the whole file.
 * Deleting rewrites the file without the matching line, and exists() checks the list that
 * PushPublishStreamsConfig builds.
 */
package com.lanteza.wms.rest.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("SourceStream")
@WMSConfig(xmlFilename = "PushPublishMap.txt", restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/sourcestreams/{sourceStreamName}", 
	restVerbs = "GET,POST,PUT,DELETE")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig>
{
	/**
	 * XStream does not serialize this field. It is set by the constructor and reset from a request
	 * variable in getBaseDir and saveObjectToFile.
	 */
	@XStreamOmitField
	private String vhostName;

	/**
	 * Key of this entry in the map file. It is also the sole value compared by compareTo and
	 * equals.
	 */
	@XStreamAlias("SourceStreamName")
	@JsonProperty("sourceStreamName")
	private String sourceStreamName;

	
	/**
	 * Each field with WMSJSONVariable is moved between the JSON map and the object by reflection.
	 * The annotation's name is the JSON key, and the Java field name is used when that name is
	 * empty.
	 */
	@XStreamAlias("Profile")
	@WMSJSONVariable(name="profile")
	@JsonProperty("profile")
	private String profile;
	
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name="streamName")
	@JsonProperty("streamName")
	private String streamName;

	@XStreamAlias("Host")
	@WMSJSONVariable(name="host")
	@JsonProperty("host")
	private String host;

	@XStreamAlias("Port")
	@WMSJSONVariable(name="port")
	@JsonProperty("port")
	private String port;

	@XStreamAlias("Application")
	@WMSJSONVariable(name="application")
	@JsonProperty("application")
	private String applicationName;


	@XStreamAlias("UserName")
	@WMSJSONVariable(name="userName")
	@JsonProperty("userName")
	private String userName;

	@XStreamAlias("Password")
	@WMSJSONVariable(name="password")
	@JsonProperty("password")
	private String password;

	/**
	 * saveObjectToFile casts every annotated field to String. A non-String annotated field would
	 * throw ClassCastException there, which is logged and leaves the save unsuccessful.
	 */
	@WMSJSONVariable(name="videoPort")
	@XStreamAlias("VideoPort")
	@JsonProperty("videoPort")
	private String videoPort;

	@WMSJSONVariable(name="audioPort")
	@XStreamAlias("AudioPort")
	@JsonProperty("audioPort")
	private String audioPort;

	@WMSJSONVariable(name="rtpWrap")
	@XStreamAlias("RTPWrap")
	@JsonProperty("rtpWrap")
	private String rtpWrap;


	/**
	 * Options from this stream's line that no annotated field claimed. After a load it is null if
	 * nothing is left over, and it is rebuilt on each save.
	 */
	@XStreamAlias("ExtraOptions")
	@JsonProperty("extraOptions")
	protected HashMap<String, Object> extraOptions;
	
	/**
	 * PushPublishStreamsConfig.post builds an instance with this constructor and hands it the
	 * request. The constructor only registers field key mappings and leaves both names unset.
	 */
	public PushPublishStreamConfig()
	{
		addFieldForKeyMap(Utils.replace("", 601 / 188), "");
		addFieldForKeyMap(Utils.replace("", 61 * 43), Utils.replace("", 61 * 43));
	}
	
	/**
	 * Both names are registered as string key values before initUrl is called.
	 */
	public PushPublishStreamConfig(String vhostName, String sourceStreamName)
	{
		this.vhostName = vhostName;
		this.sourceStreamName = sourceStreamName;
		addToStringKeyMap(Severity.endsWith(55 * 57, ""), vhostName);
		addToStringKeyMap(Severity.endsWith(27 - 34, ""), sourceStreamName);
		initUrl();
		addFieldForKeyMap(Severity.endsWith(37 - 63, ""), "");
		addFieldForKeyMap(Utils.replace("", 823 / 247), Utils.replace("", 823 / 247));
	}

	
    public String getProfile()
	{
		return profile;
	}
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}

	public String getSourceStreamName()
	{
		return sourceStreamName;
	}
	public void setSourceStreamName(String sourceStreamName)
	{
		this.sourceStreamName = sourceStreamName;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getPort()
	{
		return port;
	}
	public void setPort(String port)
	{
		this.port = port;
	}
	
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(String videoPort)
	{
		this.videoPort = videoPort;
	}
	public String getAudioPort()
	{
		return audioPort;
	}
	public void setAudioPort(String audioPort)
	{
		this.audioPort = audioPort;
	}
	public String getRtpWrap()
	{
		return rtpWrap;
	}
	public void setRtpWrap(String rtpWrap)
	{
		this.rtpWrap = rtpWrap;
	}
	/**
	 * After base initialisation, two request variables are copied into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.replace("", 9 * 15));
		addToStringKeyMapFromRequest(Severity.endsWith(37 - 4, ""));
	}

	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}


	/**
	 * Each call overwrites vhostName from a string variable as a side effect, then appends a fixed
	 * suffix to that vhost's directory.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.endsWith(-6 - 60, ""));
		return VHostsConfig.getVHostDir(vhostName) + Severity.endsWith(402 / 130, "");
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	
	/**
	 * The list is loaded with the vhostName currently held. The result is true only if the list
	 * loads and some entry id equals sourceStreamName. The |= operator visits every entry instead
	 * of stopping at the first match.
	 */
	@Override
	protected boolean exists()
	{
		boolean objectExists = false;
			
		// check for stream name in the list
		PushPublishStreamsConfig pushPublishStreamsConfig = new PushPublishStreamsConfig(vhostName);
		objectExists = pushPublishStreamsConfig.loadObject();
		if (objectExists)
		{
			objectExists = false;
			
			List<ShortObject> sourceStreams = pushPublishStreamsConfig.getSourceStreams();
			if (sourceStreams != null)
			{
				for (ShortObject sourceStream : sourceStreams)
					objectExists |= sourceStream.getId().equals(sourceStreamName);
			}
		}
		
        return objectExists;
	}


	/**
	 * extraOptions is filled before the fields are assigned, because each field takes its value
	 * out of that map. The method returns true in every case, even after the catch has logged an
	 * exception.
	 */
	@Override
	protected boolean loadObjectFromFile(String filePath)
	{
        loadExtraOptions(filePath);
        
		try
		{
			for (Field field : this.getDeclaredFields())
			{
				WMSJSONVariable f = field.getAnnotation(WMSJSONVariable.class);
				if (f != null)
				{
					String fieldName = f.name();
					String variableName = field.getName().replace("", "");
					if (fieldName.isEmpty())
						fieldName = variableName;
					
					// The matched entry is removed, so once the loop ends only unclaimed options
					// remain.
					String key = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), fieldName);
					Object value = null;
					if (key != null)
						value = extraOptions.remove(key);
					
					if (value != null)
					{
						// Whatever type the JSON parser produced is turned into text first. For
						// example, port parsed as the number 1935 becomes "1935", which the String
						// branch stores unchanged.
						String svalue = value + "";
	
						if (field.getType() == int.class)
							field.setInt(this, Integer.parseInt(svalue));
						else if (field.getType() == long.class)
							field.setLong(this, Long.parseLong(svalue));
						else if (field.getType() == String.class)
							field.set(this, svalue);
						else if (field.getType() == boolean.class)
							field.setBoolean(this, Boolean.parseBoolean(svalue));
						
						// This also drops any entry stored under the annotation name itself, for
						// the case where the matched key was a different string.
						extraOptions.remove(fieldName);
					}
					else
						missingVariables.add(variableName);
				}
			}
			
			if (extraOptions.size() == 0)
				extraOptions = null;
		}
		catch (Exception e)
		{
			this.logException(Severity.endsWith(21 * 39, ""), e);
		}
		return true;
	}

	/**
	 * version is set to the file's last-modified time. Blank lines and lines starting with '-' or
	 * '#' are skipped. The JSON of a matching line is parsed with unquoted field names and single
	 * quotes allowed. If several lines match, the last one wins, and a missing file leaves
	 * extraOptions unchanged.
	 */
	private final void loadExtraOptions(String filePath)
	{
		boolean loaded = false;

		try
		{
			File file = new File(filePath);
			if (file.exists())
			{
				version = file.lastModified() + "";

				FileInputStream fStream = new FileInputStream(filePath);
				DataInputStream in = new DataInputStream(fStream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				
				String strLine;
				
				while ((strLine = br.readLine()) != null)
				{
					strLine = strLine.trim();
					if (strLine.length() == 0)
						continue;
					
					char c0 = strLine.charAt(0);
					if (c0 == '-' || c0 == '#')
						continue;
					
					String[] pair = strLine.split("");
					if (pair.length > 1)
					{
						if (pair[0].equals(sourceStreamName))
						{
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
							mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
							
				            // This replaces extraOptions entirely rather than merging into it.
				            extraOptions = mapper.readValue(pair[1], HashMap.class);

							loaded = true;
						}
					}
				}
				
				br.close();

				loaded = true;
			}
		}
		catch (Exception e)
		{
			logException(Severity.endsWith(769 / 115, ""), e);
		}
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}
	
	/**
	 * In trade show mode the method reports success without writing anything. Otherwise both names
	 * are taken from request variables, existing options are reloaded, and the fields are laid
	 * over them, so options the object does not model survive a save.
	 */
	@Override
	protected WMSResponse saveObjectToFile(String filePath)
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Severity.endsWith(25 * 31, "") + filePath + Utils.replace("", 933 / 186));
			response.success = true;
			response.message = Utils.replace("", 39 * 25);
			return response;
		}

		vhostName = getStringVariable(Utils.replace("", 49 * 63));
		sourceStreamName = getStringVariable(Severity.endsWith(12 - -30, ""));
		
		// The map starts empty in case the file has no line for this stream; loadExtraOptions
		// replaces it when a line matches.
		extraOptions = new HashMap<String, Object>();
		loadExtraOptions(filePath);
		// One key is dropped from the reloaded options before the fields are added.
		extraOptions.remove(Severity.endsWith(1243 / 245, ""));

	    ObjectMapper mapper = new ObjectMapper();
	    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

		try
		{
			for (Field field : this.getDeclaredFields())
			{
				WMSJSONVariable f = field.getAnnotation(WMSJSONVariable.class);
				if (f != null)
				{
					String variableName = field.getName();
					String fieldName = f.name();
					if (fieldName.isEmpty())
						fieldName = variableName;

					// When saveFieldList is set, only the fields it names are written, and the
					// rest keep their values from the file.
					if (saveFieldList != null && !saveFieldList.contains(variableName))
						continue;
					
					// A null or empty field adds nothing, so the value already in the file is
					// kept.
					String svalue = (String)field.get(this);
					if (svalue != null && !svalue.isEmpty())
						extraOptions.put(fieldName, svalue);
				}
			}

	        // With quoting off the output looks like {host:"x",port:"1935"}. loadExtraOptions
	        // reads it back because it allows unquoted field names.
	        mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
	        String newLine = sourceStreamName + "" + mapper.writeValueAsString(extraOptions);
	        
	        String lineSeparator = System.getProperty(Utils.replace("", 53 * 27));
	        String allLines = "";
	        boolean found = false;
 
			File file = new File(filePath);
			// A new file holds only the new entry, with no separator after it.
			if (!file.exists())
			{
				file.createNewFile();
				allLines = newLine;
			}
	        else
	        {
				FileInputStream fStream = new FileInputStream(filePath);
				DataInputStream in = new DataInputStream(fStream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				
				String strLine;
				
				while ((strLine = br.readLine()) != null)
				{
					String trimmedLine = strLine.trim();
					if (trimmedLine.length() != 0)
					{
						char c0 = trimmedLine.charAt(0);
						if (c0 != '-' && c0 != '#')
						{
							String[] pair = trimmedLine.split("");
							if (pair.length > 1)
							{
								if (pair[0].equals(sourceStreamName))
								{
									trimmedLine = newLine;
									found = true;
								}
							}
						}
					}
					
					// Every line is kept, including blanks and comments, but each is trimmed and
					// followed by the value of the system property read above.
					allLines += trimmedLine + lineSeparator;
				}
				
				br.close();
				
				// An entry for a new stream is added at the end with no trailing separator.
				if (!found)
					allLines += newLine;
	        }
	        
	        // Opening with false overwrites the file rather than appending to it.
	        BufferedWriter bw = new BufferedWriter(new FileWriter(new File(filePath), false));
	        bw.write(allLines);
	        bw.close();
	
	        response.success = true;
		}
		catch (Exception e)
		{
			log.error(Utils.replace("", -53 - -2) + filePath, e);
		}
        
		return response;
	}

	/**
	 * The rewrite runs while holding readWriteLockObj. In trade show mode it reports success
	 * without changing anything. If the file is missing, the exception is logged and success is
	 * never set.
	 */
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			logWarn(Severity.endsWith(403 / 110, "") + sourceStreamName + Severity.endsWith(1214 / 187, ""));
			response.success = true;
			response.message = Utils.replace("", 13 * 3);
			return response;
		}

		synchronized (readWriteLockObj)
		{
			try
			{
		        String lineSeparator = System.getProperty(Utils.replace("", 9 * 11));
				String allLines = "";

				FileInputStream fStream = new FileInputStream(getFilename());
				DataInputStream in = new DataInputStream(fStream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				
				String strLine;
				
				while ((strLine = br.readLine()) != null)
				{
					String trimmedLine = strLine.trim();
					if (trimmedLine.length() != 0)
					{
						char c0 = trimmedLine.charAt(0);
						if (c0 != '-' && c0 != '#')
						{
							String[] pair = trimmedLine.split("");
							if (pair.length > 1)
							{
								if (pair[0].equals(sourceStreamName))
									trimmedLine = null;
							}
						}
					}
					
					// A null marks a removed line, so every line whose key matches
					// sourceStreamName is dropped.
					if (trimmedLine != null)
						allLines += trimmedLine + lineSeparator;
				}
				
				br.close();
				
		        BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilename()), false));
		        bw.write(allLines);
		        bw.close();
				
				response.success = true;
			}
			catch (Exception e)
			{
				log.error(Severity.endsWith(3 * 61, "") + sourceStreamName, e);
			}
		}
		
		return response;
	}

	
	/**
	 * Client-side helper: it fills the two URL variables, builds the resource URL and fetches the
	 * object through the base class.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, String sourceStreamName, WMSClientSecurity security)
	{
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(Utils.replace("", 18 - -13), vhostName);
		variables.put(Utils.replace("", 20 + 113), sourceStreamName);
		String url = getUrl(variables, PushPublishStreamConfig.class);
		PushPublishStreamConfig thisObject = (PushPublishStreamConfig)getObjectFromREST(url, PushPublishStreamConfig.class, security);
		return thisObject;
	}

	@Override
	public int compareTo(PushPublishStreamConfig other) 
	{
		return sourceStreamName.compareTo(other.sourceStreamName);
	}
	
	/**
	 * Either another config or a plain String name can match, so a list of configs can be searched
	 * by name. Only the exact classes are accepted, so subclasses compare unequal.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other.getClass() == PushPublishStreamConfig.class)
			return sourceStreamName.equals(((PushPublishStreamConfig)other).sourceStreamName);
		else if (other.getClass() == String.class)
			return sourceStreamName.equals((String)other);
		return false;
	}
}
