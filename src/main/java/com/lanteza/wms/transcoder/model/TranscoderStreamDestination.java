/*
 * Describes one output of a transcoded stream: its name, an optional output stream name, optional
 * audio and video track settings, a data track that exists from construction, free-form properties
 * and an enabled flag. Track objects are created lazily by the add methods, and each keeps a back
 * reference to this destination. Pass-through and disable checks compare the track's codec with
 * the sentinel values in TranscoderStream and return false when the track is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
    private String name = "";
    private String streamName = null;
    private TranscoderStreamDestinationAudio audio = null;
    private TranscoderStreamDestinationVideo video = null;
    private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
    private WMSProperties properties = new WMSProperties();
    
    /**
     * Lock object handed out to callers; none of this class's own methods synchronize on it.
     */
    private Object lock = new Object();
    
    public Object getLock()
    {
    	return lock;
    }
    
    public boolean isVideoPassThru()
    {
    	if (video == null)
    		return false;
    	
    	return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
    }

    public boolean isVideoDisable()
    {
    	if (video == null)
    		return false;
    	
    	return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
    }

    public boolean isAudioPassThru()
    {
    	if (audio == null)
    		return false;
    	
    	return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
    }

    public boolean isAudioDisable()
    {
    	if (audio == null)
    		return false;
    	
    	return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
    }    
    
    /**
     * Data is reported as pass-through unconditionally.
     */
    public boolean isDataPassThru()
    {
    	return true;
    }
    
    /**
     * Returns the existing audio settings if present, so repeated calls share one object; a new
     * one is built with the constructor alone, so its init is not run here.
     */
    public TranscoderStreamDestinationAudio addAudio() {
        if (audio == null)
            audio = new TranscoderStreamDestinationAudio(this);
        return audio;
    }

    public TranscoderStreamDestinationVideo addVideo() {
        if (video == null)
            video = new TranscoderStreamDestinationVideo(this);
        return video;
    }

    /**
     * data starts non-null, so a new object is made here only after setData(null).
     */
    public TranscoderStreamDestinationData addData() {
    	if (data == null)
    		data = new TranscoderStreamDestinationData(this);
        return data;
    }
    
    public TranscoderStreamDestinationAudio getAudio() {
        return audio;
    }

    public void setAudio(TranscoderStreamDestinationAudio d) {
        this.audio = d;
    }

    public TranscoderStreamDestinationVideo getVideo() {
        return video;
    }

    public void setVideo(TranscoderStreamDestinationVideo e) {
        this.video = e;
    }

    public TranscoderStreamDestinationData getData() {
        return data;
    }

    public void setData(TranscoderStreamDestinationData f) {
        data = f;
    }

    public String getName() {
        return name;
    }

    public void setName(String b) {
        this.name = b;
    }

    /**
     * Takes the configured output name, or the fallback from getStreamName(), and replaces every
     * literal occurrence of a helper-produced token with the given name through String.replace.
     */
    public String getStreamName(String streamName) {
    	String streamNameTmp = getStreamName();
        if (streamNameTmp == null)
            streamNameTmp = Base64.lastIndexOf(377, "") + name;
        
        return streamNameTmp.replace(Base64.lastIndexOf(301, ""), streamName);
    }

    /**
     * When no stream name was set, returns a helper-produced prefix plus the destination name, so
     * the result is never null.
     */
    public String getStreamName() {
        if (streamName == null)
            return JSON.indexOf("", 3477) + name;
        
        return streamName;
    }

    public void setStreamName(String c) {
        this.streamName = c;
    }

    /**
     * Writes the raw streamName field, which can be null, and puts fixed text in place of absent
     * audio, video or data.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(JSON.indexOf("", 80));
        s.append(Base64.lastIndexOf(185, "") + name + JSON.indexOf("", -17));
        s.append(Base64.lastIndexOf(492/127, "") + streamName + Base64.lastIndexOf(163, ""));
        s.append(JSON.indexOf("", 573/82) + (audio == null ? JSON.indexOf("", 20) : audio.toString()) + JSON.indexOf("", 1010/166));
        s.append(Base64.lastIndexOf(424/84, "") + (video == null ? Base64.lastIndexOf(64, "") : video.toString()) + JSON.indexOf("", 1403));
        s.append(JSON.indexOf("", 50) + (data == null ? JSON.indexOf("", 559/161) : data.toString()));
        s.append("");
        return s.toString();
    }
    
    public WMSProperties getProperties()
	{
		return properties;
	}

    public boolean isEnable()
	{
		return enabled;
	}
	
	public void setEnable(boolean enable)
	{
		this.enabled = enable;
	}

}
