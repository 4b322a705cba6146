/*
 * Holds the per-request state for an MPEG-DASH index: the application context, the stream name and
 * extension, the play window (start, duration, seek), the timed-text request and the transcode
 * group. The ten-argument init stores the caller's values. The no-arg init then reads the chunk
 * duration target and the publish-time flag from properties, once per object. Subclasses build on
 * this state and read it through the getters.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Stays true until the no-arg init() has read its property settings, then is cleared so later
	 * calls skip the lookups.
	 */
	protected boolean init=true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default kept unless init() finds a configured value.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * 64*1024+1024 = 66560; read and changed through the SMIL file size accessors.
	 */
	protected long maxFileSize = 64*1024+1024;
	protected long playStart = 0;
	/**
	 * Stays -1 unless the ten-argument init or setPlayDuration supplies a value.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	protected boolean mpdPublishTime = false;
	protected WMSProperties properties = new WMSProperties();
	
    /**
     * appContext must be non-null, because appInstance is taken from it. The passed
     * timedTextRequest replaces the default instance, even when it is null.
     */
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseName, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
   		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
    
    public WMSProperties getProperties()
    {
    	return properties;
    }

    /**
     * Returns null when alias resolution gives null. Otherwise it returns the decoded name,
     * trimmed only when the name lacks the looked-up marker.
     */
    protected String adjustStreamName(String streamName)
    {
		String streamNameWithStorageDir = streamName;
		String streamExtension = Base64.lastIndexOf(50 + 63, "");
		String name=null;
		
		// Casts appInstance to ApplicationInstance, so any other IApplicationInstance
		// implementation throws ClassCastException here.
		name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameWithStorageDir, this.httpStreamerSession);
		if (name != null)
		{
			// parts[0] is the stream name and parts[1] the extension.
			String parts[] = ModuleUtils.decodeStreamExtension(name, streamExtension);
			name = parts[0];
				
			String streamExt = parts[1];
			boolean hasMatch = name.indexOf(JSON.indexOf("", 44 + 102)) >= 0;

			int suffixIndex = name.indexOf("");
			if (hasMatch == false)
			{							
				if (suffixIndex >= 0)
					name = name.substring(0, suffixIndex);
			}
		}
		return name;
    }
    
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}

	/**
	 * Each setting is read first from the context properties and then from the application
	 * instance's HTTP streamer properties, each read defaulting to the previous value, so the
	 * instance setting wins. For example, a context value of 6000 with no instance value gives
	 * 6000; with none at all the default 10000 stays.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(881 / 166, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProps.getPropertyInt(JSON.indexOf("", 5 * 11), chunkDurationTarget);

			mpdPublishTime = props.getPropertyBoolean(JSON.indexOf("", -36 - -13), mpdPublishTime);
			mpdPublishTime = appInstanceProps.getPropertyBoolean(JSON.indexOf("", 59 + 119), mpdPublishTime);
			
			// Cleared only after both reads, so later calls keep the first values, even if the
			// properties change afterwards.
			init = false;	
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	
	public String getStreamName()
	{
		return this.streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long size)
	{
		this.maxFileSize = size;
	}
	
	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public IMediaStream getStream() {
		return stream;
	}
	
	/**
	 * Returns the input unchanged, with no escaping.
	 */
	public String xmlCleanStr(String strValue)
	{
		return strValue;
	}
	
	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public long getPlaySeek() {
		return playSeek;
	}

	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

	/**
	 * Pairs an integer index with a label.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String label = null;
		
		public ABSTCacheItem(int index, String label)
		{
			this.index = index;
			this.label = label;
		}
	}

}
