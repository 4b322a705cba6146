/*
 * Holds the shared settings and state for one push-publish target: host, port, credentials, source
 * and destination stream names, timecode and adaptive-streaming options, and a sending-performance
 * counter. init copies the source and destination profile maps and runs each through load. load
 * removes each recognised entry from the copy and applies it through a setter, and init then
 * strips three more entries and, in debug mode, logs the keys still left. init finally records the
 * source stream and registers the counter with the commons-modeler registry. The string-taking
 * setters ignore null, so a source-profile value survives unless the destination profile supplies
 * its own.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

public abstract class PushPublishBase implements IPushPublish
{
	public final static Class<PushPublishBase> CLASS = PushPublishBase.class;
	public final static String CLASSNAME = "";

	/**
	 * Never assigned here, so getPushPublishType returns 0 unless a subclass sets it.
	 */
	protected int pushPublishType = 0;
	/**
	 * getBandwidth reports this counter's output byte rate; init registers it under an id built
	 * from the application, instance and source stream names.
	 */
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();
	/**
	 * Set by a debug profile entry, by setDebugLog, or forced on by init's warningCheck; it turns
	 * on logging of unconsumed profile keys and stack traces.
	 */
	protected boolean pushPublishStreamDebug = false;
	protected int reconnectWaitTime = 0; 
	/**
	 * Filled by setMapFileIndex with Integer.parseInt, so a non-numeric profile value throws
	 * NumberFormatException out of load instead of defaulting.
	 */
	protected int mapFileIndex;
	
	public PushPublishBase()
	{
		// Field initializers, including properties declared below, run before this body, so
		// properties already exists when the version string is stored.
		properties.put(Base64.lastIndexOf(57*15, CLASSNAME), getPushPublishVersionStr());
	}
	
	protected WMSProperties properties = new WMSProperties();
	public WMSProperties getProperties()
    {
        return properties;
    }
    
    public String getImplementation()
    {
        return mImplementation;
    }
    
    public void setImplementation(String implementation)
    {
        // A null implementation keeps the current value, so a later profile without this entry
        // does not clear it.
        if (implementation == null)
            return;
        this.mImplementation = implementation;
    }


	private boolean adaptiveStreaming = false;
	protected String userName = null;
	protected String password = null;
	
	protected IApplicationInstance appInstance = null;
	
	protected String srcStreamName = null;
	protected IMediaStream srcStream = null;
	protected String dstStreamName = null;
	
	protected String hostname = null;
	protected InetAddress inetAddr;
	/**
	 * Default port, kept unless a profile or setPort replaces it.
	 */
	protected int port = 1935;
	
	protected String mImplementation = null;

	protected String mType;
	
	/**
	 * Source data is loaded before destination data, so any key present in both ends up with the
	 * destination's value.
	 */
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> srcProfileData, HashMap<String, String> dstProfileData, boolean warningCheck)
	{
		setAppInstance(appInstance);
		
		// Works on a copy so the removals done by load do not change the caller's map.
		HashMap<String, String> srcData = new HashMap<String, String>(srcProfileData);
		
		// Timecode options are reset before loading, overriding the field default of true; only a
		// profile entry or adaptive streaming turns them back on.
		setSendOriginalTimecodes(false);
		setOriginalTimecodeThreshold(0);
		
		load(srcData);
		
		// Applied after the source load, so it overrides a false debug entry there, but a debug
		// entry in the destination profile can still switch it off again.
		if (warningCheck)
			pushPublishStreamDebug = true;
		
		PushPublishUtils.removeMapString(srcData, JSON.indexOf(CLASSNAME, 821/247));
		PushPublishUtils.removeMapString(srcData, JSON.indexOf(CLASSNAME, 165));
		PushPublishUtils.removeMapString(srcData, JSON.indexOf(CLASSNAME, 663));
		
		if (pushPublishStreamDebug)
		{
			// Keys still present here were not consumed by load or the removals above.
			for (String key : srcData.keySet())
				WMSLoggerFactory.getLogger(PushPublishBase.CLASS).info(JSON.indexOf(CLASSNAME, 91-74)+key);
		}
		
		HashMap<String, String> pprofileData = new HashMap<String, String>(dstProfileData);
		// Reassigning the parameter to the copy keeps the caller's destination map untouched by
		// the removals below.
		dstProfileData = pprofileData;
		
		load(dstProfileData);
		
		PushPublishUtils.removeMapString(dstProfileData, Base64.lastIndexOf(1642/242, CLASSNAME));
		PushPublishUtils.removeMapString(dstProfileData, JSON.indexOf(CLASSNAME, 273));
		PushPublishUtils.removeMapString(dstProfileData, Base64.lastIndexOf(102-32, CLASSNAME));
		
		if (pushPublishStreamDebug)
		{
			for (String key : dstProfileData.keySet())
				WMSLoggerFactory.getLogger(PushPublishBase.CLASS).info(JSON.indexOf(CLASSNAME, 704/201)+key);
		}
		
		setSrcStreamName(srcStreamName);
		srcStream = stream;
		
		try
		{
			// A null appInstance or application throws here and lands in the catch, as does a
			// failed registration; in every such case init logs the message and continues.
			String id = JSON.indexOf(CLASSNAME, 17+41) + appInstance.getApplication().getName()+Base64.lastIndexOf(708/190, CLASSNAME)+appInstance.getName()+JSON.indexOf(CLASSNAME, -4-27)+srcStreamName+Base64.lastIndexOf(519/78, CLASSNAME);
			Registry.getRegistry(null, null).registerComponent(sendingPerfomance, id, sendingPerfomance.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishBase.CLASS).info(Base64.lastIndexOf(344/56, CLASSNAME)+e.getMessage());
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to the default only when the tag lookup yields null; any other value is returned
	 * as found.
	 */
	protected String getConfigDataOrDefault(Element element, String name, String defaultString)
	{
		String retval = XMLUtils.getNodeValueByTagName(element, name);
		if (retval == null)
			return defaultString;
		return retval;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for bad text, so a missing
	 * tag and a non-numeric one both yield the default. For example, "12" gives 12, but "0x10"
	 * gives the default, unlike getNumberFromString.
	 */
	protected int getConfigDataOrDefault(Element element, String name, int defaultValue)
	{
		String nodeValue = XMLUtils.getNodeValueByTagName(element, name);
		int retval;
		try
		{
			retval = Integer.parseInt(nodeValue);
		}
		catch (NumberFormatException e)
		{
			if (pushPublishStreamDebug)
				e.printStackTrace();
			return defaultValue;
		}
		return retval;
	}

	/**
	 * Gets boolean value based on configuration
	 * @param element
	 * @param name
	 * @param defaultValue - if configuration value does not exist
	 */
	protected boolean getConfigDataOrDefault(Element element, String name, boolean defaultValue)
	{
		// A present tag gives true only for "true" in any letter case; every other value,
		// including an empty one, gives false rather than the default.
		String nodeValue = XMLUtils.getNodeValueByTagName(element, name);
		if (nodeValue != null)
			return Boolean.parseBoolean(nodeValue);
		return defaultValue;
	}
	
	public boolean isAdaptiveStreaming()
	{
		return adaptiveStreaming;
	}
	
	public void setAdaptiveStreaming(boolean adaptiveStreaming)
	{
		this.adaptiveStreaming = adaptiveStreaming;
	}
	
	/**
	 * When the value is true, it also enables original timecodes with a threshold of 1*1024*1024 =
	 * 1048576. Because load applies the explicit threshold and timecode entries after this one,
	 * those entries override these defaults. A false value leaves the timecode settings as they
	 * were.
	 */
	private final void loadAdaptiveStreaming(String adaptiveStreaming)
	{
		if (adaptiveStreaming==null)
			return;
		
		this.adaptiveStreaming = Boolean.parseBoolean(adaptiveStreaming);
		
		if (this.adaptiveStreaming)
		{
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1 * 1024 * 1024);
		}
	}


	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}
	
	private void loadSendOriginalTimecodes(String sendOriginalTimecodes)
	{
		if (sendOriginalTimecodes == null)
			return;
		
		setSendOriginalTimecodes(Boolean.parseBoolean(sendOriginalTimecodes));
	}
	
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	/**
	 * Null is ignored, but unparsable text becomes 0 through getNumberFromString. The value is
	 * decoded as an int before being widened to long.
	 */
	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		if (originalTimecodeThreshold == null)
			return;
		
		this.originalTimecodeThreshold = getNumberFromString(originalTimecodeThreshold);
	}

	/**
	 * Although the field starts out true, init resets it to false before loading profiles.
	 */
	protected boolean sendOriginalTimecodes = true;
	
	protected long originalTimecodeThreshold = 0;
	
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		if (userName == null)
		    return;
		
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		if (password == null)
		    return;
		
		this.password = password;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String streamName)
	{
		if (streamName == null)
			return;
		
		this.srcStreamName = streamName;
	}
	
	public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void setDstStreamName(String streamName)
	{
		if (streamName == null)
			return;
		
		this.dstStreamName = streamName;
	}

	
	/**
	 * Sets the source name, exactly as setSrcStreamName does.
	 */
	public void setStreamName(String streamName)
	{
		if (streamName == null)
			return;
		
		this.srcStreamName = streamName;
	}
	
	public String getHostname()
	{
		return hostname;
	}

	/**
	 * Behaves the same as setHostname; load uses this one.
	 */
	public void setHost(String host)
	{
		if (host == null)
			return;
		
		this.hostname = host;
	}

	public void setHostname(String hostname)
	{
		if (hostname == null)
			return;
		
		this.hostname = hostname;
	}

	public void setDebugLog(boolean debug)
	{
		pushPublishStreamDebug = debug;
	}
	
	/**
	 * Null leaves the flag unchanged; any other value except "true" in any case turns debug off.
	 */
	private void loadDebugLog(String debug)
	{
		if (debug!=null)
			pushPublishStreamDebug = Boolean.parseBoolean(debug.toLowerCase(Locale.ENGLISH));
	}


	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Decoded with getNumberFromString, so "0x50" gives 80 and "abc" gives 0, replacing the 1935
	 * default.
	 */
	public void setPort(String port)
	{
		if (port == null)
			return;
		
		this.port = getNumberFromString(port);
	}

	/**
	 * Joins the ReleaseInfo version and build number with a suffix made of JVM system property
	 * values and separators. The last two properties are appended lowercased only when the
	 * preceding check finds two properties non-null.
	 */
	public static String getPushPublishVersionStr()
	{
		StringBuilder sbVer = new StringBuilder();
		if (sbVer.length() > 0)
			sbVer.append(Base64.lastIndexOf(66-11, CLASSNAME));
		sbVer.append(System.getProperty(JSON.indexOf(CLASSNAME, -60-(-36))));
		sbVer.append(Base64.lastIndexOf(33*17, CLASSNAME));
		sbVer.append(System.getProperty(Base64.lastIndexOf(4 - (-7), CLASSNAME)));
		sbVer.append(Base64.lastIndexOf(27*41, CLASSNAME));
		sbVer.append(System.getProperty(JSON.indexOf(CLASSNAME, 31*63)));
		if (sbVer.length() > 0)
			sbVer.append(JSON.indexOf(CLASSNAME, 31*39));
		sbVer.append(System.getProperty(Base64.lastIndexOf(31*59, CLASSNAME)));
		sbVer.append(JSON.indexOf(CLASSNAME, 37-36));
		sbVer.append(System.getProperty(Base64.lastIndexOf(154/49, CLASSNAME)));
		sbVer.append(Base64.lastIndexOf(48-(-25), CLASSNAME));
		sbVer.append(System.getProperty(Base64.lastIndexOf(109-41, CLASSNAME)));
		sbVer.append(JSON.indexOf(CLASSNAME, 35*55));
		sbVer.append(System.getProperty(Base64.lastIndexOf(112+57, CLASSNAME)));
		sbVer.append(JSON.indexOf(CLASSNAME, 560/86));
		sbVer.append(System.getProperty(JSON.indexOf(CLASSNAME, 3+62)));
		if (System.getProperty(JSON.indexOf(CLASSNAME, 1031/252)) != null && System.getProperty(Base64.lastIndexOf(906/141, CLASSNAME)) != null)
		{
			if (sbVer.length() > 0)
				sbVer.append(JSON.indexOf(CLASSNAME, 95+46));
			sbVer.append(System.getProperty(JSON.indexOf(CLASSNAME, 4-52)).toLowerCase());
			sbVer.append(System.getProperty(Base64.lastIndexOf(47+26, CLASSNAME)).toLowerCase());
		}
		if (sbVer.length() > 0)
			sbVer.insert(0, JSON.indexOf(CLASSNAME, 663/191));
		
		return Base64.lastIndexOf(-37-(-3), CLASSNAME)+ReleaseInfo.getVersion()+Base64.lastIndexOf(59*61, CLASSNAME)+ReleaseInfo.getBuildNumber()+sbVer.toString();
	}

	/**
	 * Loads profileData into respective values
	 * @param profileData - list of configuration values
	 */
	public void load(HashMap<String, String> profileData)
	{
		loadDebugLog(PushPublishUtils.removeMapString(profileData, Base64.lastIndexOf(908/196, CLASSNAME)));
		setHost(PushPublishUtils.removeMapString(profileData, JSON.indexOf(CLASSNAME, 863/154)));
		loadAdaptiveStreaming(PushPublishUtils.removeMapString(profileData, JSON.indexOf(CLASSNAME, 62-(-5))));
		setImplementation(PushPublishUtils.removeMapString(profileData, Base64.lastIndexOf(11*61 , CLASSNAME)));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(profileData, JSON.indexOf(CLASSNAME, 1403/243)));
		setPassword(PushPublishUtils.removeMapString(profileData, Base64.lastIndexOf(645/204, CLASSNAME)));
		setPort(PushPublishUtils.removeMapString(profileData, Base64.lastIndexOf(181/47, CLASSNAME)));
		loadSendOriginalTimecodes(PushPublishUtils.removeMapString(profileData, JSON.indexOf(CLASSNAME, 21*49)));
		setDstStreamName(PushPublishUtils.removeMapString(profileData, JSON.indexOf(CLASSNAME, 17*29)));
		loadType(PushPublishUtils.removeMapString(profileData, JSON.indexOf(CLASSNAME, 108+46)));
		setUserName(PushPublishUtils.removeMapString(profileData, JSON.indexOf(CLASSNAME, 63*17)));
		setMapFileIndex(PushPublishUtils.removeMapString(profileData, JSON.indexOf(CLASSNAME, 508/82)));
	}

	/**
	 * Integer.decode accepts decimal, hex with 0x or #, and octal with a leading 0, so "0x1F"
	 * gives 31 and "010" gives 8. Null, empty or unparsable input gives 0.
	 */
	protected static int getNumberFromString(String number)
	{
		if (number==null || number.length() < 1)
			return 0;
			
		int nNumber = 0;
		try
		{
			nNumber = Integer.decode(number).intValue();
		}
		catch (NumberFormatException e)
		{
		}
		return nNumber;
	}
	
	/**
	 * Loads type of push-publishing
	 * @param type - String type of push-publishing
	 */
	private final void loadType(String type)
	{
		if (type==null)
			return;
		
		this.mType = type;
	}


	public int getMapFileIndex()
	{
		return mapFileIndex;
	}

	public void setMapFileIndex(String mapFileIndex)
	{
		if (mapFileIndex == null)
			return;
		
		this.mapFileIndex = Integer.parseInt(mapFileIndex);
	}


	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * The rate comes from the counter registered in init.
	 */
	public double getBandwidth()
	{
		return sendingPerfomance.getFileOutBytesRate();
	}
	
	/**
	 * Each call creates a separate session bound to this instance.
	 */
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession session = new PushPublishSessionBase();
		session.setPushPublishImpl(this);
		return session;
	}
	
	public int getPushPublishType()
	{
		return pushPublishType;
	}

	public IMediaStream getSrcStream()
	{
		return srcStream;
	}

	public void setSrcStream(IMediaStream srcStream)
	{
		this.srcStream = srcStream;
	}
	
	/**
	 * Returns this class's CLASSNAME constant, not a subclass value.
	 */
	public String getContextStr()
	{
		return PushPublishBase.CLASSNAME;
	}
}
