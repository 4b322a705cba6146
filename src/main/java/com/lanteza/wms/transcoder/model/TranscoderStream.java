/*
 * Holds the transcoding model for one incoming stream: a single source description, a name-keyed
 * map of output destinations, and name groups. Destinations are added, looked up and removed by
 * name under a lock on that map, and readers get copied sets or lists so they can iterate without
 * holding it. The counting methods walk every destination to tally audio and video outputs that
 * pass through versus ones that are really encoded. The constants give placeholder tokens, codec
 * sentinels, implementation ids, fit modes and pixel formats used across the model classes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
    public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	/**
	 * Placeholder tokens take the form ${Name}; for example STREAMNAME_PLACEHOLDER is
	 * "${SourceStreamName}".
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
    public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
	
	/**
	 * Sentinel codec values below any real codec id; TranscoderStreamDestination compares a
	 * track's codec against these to report pass-through or disabled.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;	
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

 	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
    public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
    public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
    public static final int FRAMESIZE_FITMODE_CROP = 4;
    public static final int FRAMESIZE_FITMODE_STRETCH = 5;
    public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

    /**
     * Pixel formats as FourCC integer codes, one per named layout.
     */
    public static final int FOURCC_YV12 = 0x32315659;
    public static final int FOURCC_I420 = 0x30323449;
    public static final int FOURCC_NV12 = 0x3231564E;
    public static final int FOURCC_ARGB = 0x42475241;
    public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;
	
    /**
     * Destinations keyed by name; a second put with the same name replaces the earlier entry.
     * Every access except isEmpty synchronizes on this map.
     */
    private TranscoderStreamSource source = new TranscoderStreamSource();
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups =  new TranscoderStreamNameGroups();
	
	/**
	 * The passed-in stream, not this instance, is what nameGroups.init receives; for any other
	 * transcoder type the groups stay as constructed.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// name groups are only set up for transcoder type 1
		if (liveStreamTranscoder.getTranscoderType() == 1)
		{
			nameGroups.init(liveStreamTranscoder, transcoderStream);
		}
	}

	public boolean isEmpty()
	{
		return destinations.size() <= 0;
	}
	
    public void close(LiveStreamTranscoder liveStreamTranscoder)
    {    	
    }

	/**
	 * Shutdown reaches only the name groups; the source and the destinations stay in place.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
    {
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
    /**
     * Counts destinations whose audio reports pass-through; destinations with no audio are
     * skipped.
     */
    public int getCountOfPassThroughAudioEncodes()
    {
		int count = 0;
    	synchronized(destinations) {
			for(TranscoderStreamDestination transcoderStreamDestination : destinations.values()) {
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				if (transcoderStreamDestinationAudio != null) {
	        		if (transcoderStreamDestinationAudio.isPassThrough())
	        			count++;
	        	}
			}
			
		}   	
    	
    	return count;
    }
    
    /**
     * Counts audio that is really encoded: present, not pass-through and not disabled. With three
     * destinations whose audio is pass-through, a real codec and absent, this returns 1, and the
     * pass-through count is also 1.
     */
    public int getCountOfTrueAudioEncodes()
    {
		int count = 0;
    	synchronized(destinations) {
			for(TranscoderStreamDestination transcoderStreamDestination : destinations.values()) {
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				if (transcoderStreamDestinationAudio != null) {
	        		if (!transcoderStreamDestinationAudio.isPassThrough() && !transcoderStreamDestinationAudio.isDisable())
	        			count++;
	        	}
			}
			
		}   	
    	
    	return count;
    }
    
    /**
     * Same rule as the audio pass-through count, applied to each destination's video track.
     */
    public int getCountOfPassThroughVideoEncodes()
    {
    	int count = 0;
    	synchronized(destinations) {
    		for(TranscoderStreamDestination transcoderStreamDestination : destinations.values()) {
    			TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
        		if (transcoderStreamDestinationVideo != null) {
        			if (transcoderStreamDestinationVideo.isPassThrough())
        				count++;
        		}
    		}    		
    	}    	
    	return count;
    }

    /**
     * Same rule as getCountOfTrueAudioEncodes, applied to each destination's video track.
     */
    public int getCountOfTrueVideoEncodes()
    {
		int count = 0;
    	synchronized(destinations) {
			for(TranscoderStreamDestination transcoderStreamDestination : destinations.values()) {
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
	    		if (transcoderStreamDestinationVideo != null) {
	    			if (!transcoderStreamDestinationVideo.isPassThrough() && !transcoderStreamDestinationVideo.isDisable())
	    				count++;
	    		}
			}
			
		}   	
    	
    	return count;
    }

    public TranscoderStreamSource getSource() {
        return source;
    }
	   
    public void putDestination(String name, TranscoderStreamDestination destination) {
		synchronized(destinations) {
	        destinations.put(name, destination);	        
		}
    }

    public TranscoderStreamDestination getDestination(String name) {
		synchronized(destinations) {
			return destinations.get(name);
		}
    }

    public TranscoderStreamDestination removeDestination(String name) {
		synchronized(destinations) {
			return destinations.remove(name);
		}
    }

    /**
     * Returns a copy taken under the lock, so later changes to the map don't show in it and
     * callers can iterate it freely.
     */
    public Set<String> getDestinationNames() {
		
    	Set<String> names = new HashSet<String>();
		synchronized(destinations) {
			names.addAll(destinations.keySet());
		}
		
		return names;
    }

    /**
     * Snapshot list in the map's unordered iteration order; the order can differ between calls
     * once the map changes.
     */
    public List<TranscoderStreamDestination> getDestinations() {

    	List<TranscoderStreamDestination> vals = new ArrayList<TranscoderStreamDestination>();
    	synchronized(destinations) {
    		vals.addAll(destinations.values());
    	}
    	
    	return vals;
    }
    
    public String toString() {
        StringBuffer s = new StringBuffer();
        // Text is assembled from helper-produced fragments around the source's own text, then each
        // destination's text with a separator only between entries, closing with a brace.
        s.append(JSON.indexOf("", 303/72));
        s.append(Base64.lastIndexOf(725, "") + source.toString() + JSON.indexOf("", 65));
        s.append(Base64.lastIndexOf(216/31, "bb{}cemyg`~,"));
        int i = 0;
        // Iterates a snapshot, so the map lock is not held while destination text is built.
        for(TranscoderStreamDestination dest : getDestinations()) {
            if (i > 0)
                s.append(JSON.indexOf("", 1015));

            s.append(dest.toString());
            i++;
        }
        s.append("}");
        return s.toString();
    }

	public TranscoderStreamNameGroups getNameGroups() {
		return nameGroups;
	}

}
