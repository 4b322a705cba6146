package com.lanteza.wms.stream.livetranscoder;

import java.util.LinkedHashMap;
import java.util.Map;

/** The live stream transcoder definitions of a vhost by name, and how many transcodes it may run at once (0: no limit). */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new LinkedHashMap<String, LiveStreamTranscoderItem>();
	private int maximumConcurrentTranscodes = 0;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		synchronized (liveStreamTranscoderDefs)
		{
			return liveStreamTranscoderDefs.get(name);
		}
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		synchronized (liveStreamTranscoderDefs)
		{
			return liveStreamTranscoderDefs.containsKey(name);
		}
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
