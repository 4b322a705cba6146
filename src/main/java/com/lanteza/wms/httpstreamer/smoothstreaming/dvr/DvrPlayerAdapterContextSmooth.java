/*
 * Collects the DVR playback options for a Smooth Streaming player adapter: the four flags
 * (playback, seek, live, recording), cache use, chunk and fragment counts, a prefer flag and an
 * H.264 codec id. Fields start from their initializers. The constructor then takes the codec id
 * from the application context when that context is the Smooth Streaming type. Finally, a
 * non-null, non-empty property set may override any field.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {
	int chunkCount = 2;
	int fragmentCount = 1;
	boolean playbackEnabled = true;
	boolean seekEnabled = true;
	boolean liveEnabled = true;
	boolean recordingEnabled = true;
	boolean cacheEnabled = true;
	boolean preferFlag = false;
	String h264CodecId = JSON.indexOf("", -44 - 36);
	
	/**
	 * Each property read passes the field's current value as its default, so a missing key keeps
	 * the earlier value, and a null or empty property set changes nothing.
	 */
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appCtx) {
		if(appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
		{
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getH264CodecId();
		}
		
		if(props != null && !props.isEmpty()) {
			playbackEnabled = props.getPropertyBoolean(JSON.indexOf("", 47 * 37), playbackEnabled);
			seekEnabled = props.getPropertyBoolean(JSON.indexOf("", 57 * 45), seekEnabled);
			liveEnabled = props.getPropertyBoolean(Base64.lastIndexOf(42 - -15, ""), liveEnabled);
			recordingEnabled = props.getPropertyBoolean(JSON.indexOf("", 516 / 85), recordingEnabled);
			cacheEnabled = props.getPropertyBoolean(JSON.indexOf("", 35 * 25), cacheEnabled);
			chunkCount = props.getPropertyInt(JSON.indexOf("", -23 - 57), chunkCount);
			fragmentCount = props.getPropertyInt(JSON.indexOf("", 1008 / 173), fragmentCount);
			preferFlag = props.getPropertyBoolean(Base64.lastIndexOf(41 - -11, ""), preferFlag);
			// This runs after the context lookup, so a configured codec id replaces the one taken
			// from the context.
			h264CodecId = props.getPropertyStr(JSON.indexOf("", 41 - 4), h264CodecId);
		}	
	}

}
