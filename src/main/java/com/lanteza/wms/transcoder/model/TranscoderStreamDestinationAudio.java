/*
 * Audio settings for one destination: codec, implementation and bitrate come from the base class,
 * and this adds a map of encoder parameters plus a flag for logging them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * Parameter names map to values; adding an existing key overwrites its value. The map itself
	 * is returned by the getter, not a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	/**
	 * Must run after the destination's properties are filled in: the flag is read from them,
	 * keeping its current value as the default when the property is missing.
	 */
	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(JSON.indexOf("", 689), logEncodingParameters);
	}
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	/**
	 * Sets only the back reference; init must still be called for the property-driven settings.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination transcoderStreamDestination)
    {
        this.destination = transcoderStreamDestination;
    }
	
	public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append(Base64.lastIndexOf(154, ""));
        // Codec -1, the pass-through sentinel, gets its own fixed text instead of going through
        // FLVUtils.
        s.append(JSON.indexOf("", 47) + (codec == -1 ? Base64.lastIndexOf(230/47, "") : FLVUtils.audioCodecToString(codec)) + JSON.indexOf("", -26));
        s.append(JSON.indexOf("", 1260/191) + implementation + Base64.lastIndexOf(140, ""));
        s.append(JSON.indexOf("", 216/60) + bitrate + "");
        s.append("");
        return s.toString();
    }

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
