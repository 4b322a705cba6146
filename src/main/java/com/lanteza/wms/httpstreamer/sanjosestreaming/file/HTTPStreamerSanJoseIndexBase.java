/*
 * Base for a SanJose index that holds the state of one request. The argument-taking init copies in
 * the request's context, session, stream name and extension, play window, caption request and
 * transcode group. The no-argument init then reads the chunk duration target from configuration
 * once. Subclasses read this shared state through the getters, and the play window and caption
 * request can be changed after init. adjustStreamName resolves a play alias and splits off the
 * stream extension.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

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

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;

	/**
	 * Stays true until init() has read the configuration, so later calls to init() do nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;
	/**
	 * 64*1024+1024 = 66560; getMaxSMILFileSize returns it and setMaxSMILFileSize replaces it.
	 */
	protected long maxFileSize = 64*1024+1024;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	protected boolean reloadMediaList = false;
	/**
	 * Pairs an item index with a string value.
	 */
	class ABSTCacheItem
	{
		public ABSTCacheItem(int itemIdx, String itemValue)
		{
			this.itemIdx = itemIdx;
			this.itemValue = itemValue;
		}
		int itemIdx = 0;
		String itemValue = null;
	}


	/**
	 * Must run before init(), which reads properties through appContext; appContext must be
	 * non-null here because getAppInstance is called on it at once.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String sharedDir, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;

		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Returns null when the alias resolves to null. Otherwise it returns the resolved name with
	 * the extension split off by decodeStreamExtension, using the default extension when none is
	 * given. appInstance must be an ApplicationInstance or the cast throws ClassCastException.
	 */
	protected String adjustStreamName(String streamName)
	{
		String extension = "";
		String defaultExt = JSON.indexOf("", 976 / 221);

		String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (resolvedStreamName != null)
		{
			String[] resultParts = ModuleUtils.decodeStreamExtension(resolvedStreamName, defaultExt);
			resolvedStreamName = resultParts[0];
			extension = resultParts[1];

			boolean hasExtension = resolvedStreamName.indexOf(Base64.lastIndexOf(952 / 139, "")) >= 0 ? true : false;
			int pos = resolvedStreamName.indexOf("");
			
			if (!hasExtension && pos >= 0)
			{
				String qStr = resolvedStreamName.substring(pos+1);
				resolvedStreamName = resolvedStreamName.substring(0, pos);
			}

		}
		
		return resolvedStreamName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if (!init)
			return;
		
		WMSProperties vhostProps = appContext.getProperties();
		WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
		
		// Four lookups run in a fixed order, each taking the previous result as its fallback:
		// vhost then application for the first key, then vhost then application for the second
		// key. A value set later in the chain wins. For example, with vhost 6000 and application
		// 4000 for the first key and neither second key set, the target ends at 4000.
		chunkDurationTarget = vhostProps.getPropertyInt(JSON.indexOf("", 29*13), chunkDurationTarget);
		chunkDurationTarget = appProps.getPropertyInt(Base64.lastIndexOf(647 / 176, ""), chunkDurationTarget);
		
		chunkDurationTarget = vhostProps.getPropertyInt(Base64.lastIndexOf(37*61, ""), chunkDurationTarget);
		chunkDurationTarget = appProps.getPropertyInt(JSON.indexOf("", 33 - 9), chunkDurationTarget);
	
		init = false;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long size)
	{
		maxFileSize = size;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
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
	
}
