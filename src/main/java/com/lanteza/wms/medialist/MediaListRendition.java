/*
 * Holds the description of one rendition of a media list segment and renders it through toString
 * and toSMILString. The description covers a name, a type code, bitrates, codec ids, frame size, a
 * play window in milliseconds, language, title and an optional property map. Field getters and
 * setters synchronize on lock, except getLock and setLock themselves.
 * MediaListSegment.addRendition replaces that lock with the segment's own, so a segment and all of
 * its renditions serialize on one monitor. Text pieces for both renderings come from
 * Base64.lastIndexOf and JSON.indexOf calls with numeric arguments.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition {
        /**
         * Monitor for the synchronized accessors. It starts as this rendition's own object and is
         * swapped for the owning segment's lock when the rendition is added, so a reference cached
         * from getLock() before that point is a different object.
         */
        protected Object lock = new Object();
        protected MediaListSegment mediaListSegment = null;
        protected WMSProperties properties = null;
        protected String name = Base64.lastIndexOf(37 * 27, "");
        /**
         * Type code. getTypeAsString and toSMILString single out 8, 9 and 18, and 9 is the
         * starting value.
         */
        protected int type = 9;
        /**
         * -1 marks a bitrate as unset. getBitrateTotal and toSMILString treat any value of 0 or
         * less as absent.
         */
        protected int bitrateTotal = -1;
        protected int bitrateAudio = -1;
        protected int bitrateVideo = -1;
        protected String videoCodecId = null;
        protected String audioCodecId = null;
        protected boolean wowzaAudioOnly = false;
        protected boolean wowzaVideoOnly = false;
        protected boolean wowzaKeyFrameOnly = false;
        protected int width = 0;
        protected int height = 0;
        protected long playStart = 0;  // start in milliseconds
        protected long playDuration = -1; // in milliseconds
        protected long playSeek = 0;
        protected String vodTranscodeNGRP = null;
        private String language = null;
        private String title = null;
        
        @Override
        public String toString()
        {
        	StringBuffer sbuff = new StringBuffer();
        	
        	sbuff.append(Base64.lastIndexOf(325 / 50, ""));
        	// Each append pairs fixed text with one field in declaration order. wowzaVideoOnly,
        	// wowzaKeyFrameOnly, language and title are not written here.
        	sbuff.append(JSON.indexOf("", 33+82)+name+Base64.lastIndexOf(93 - 12, "")); 
        	sbuff.append(Base64.lastIndexOf(770 / 213, "")+getTypeAsString()+Base64.lastIndexOf(-41 - 21, "")); 
        	sbuff.append(JSON.indexOf("", 43 * 13)+bitrateTotal+""); 
        	sbuff.append(Base64.lastIndexOf(35 * 7, "")+bitrateAudio+""); 
        	sbuff.append(Base64.lastIndexOf(29 + 58, "")+bitrateVideo+""); 
        	sbuff.append(Base64.lastIndexOf(2 + 113, "")+videoCodecId+""); 
        	sbuff.append(Base64.lastIndexOf(54 - -2, "")+audioCodecId+""); 
        	sbuff.append(Base64.lastIndexOf(39 * 47, "")+wowzaAudioOnly+""); 
        	sbuff.append(JSON.indexOf("", 61 * 5)+width+""); 
        	sbuff.append(JSON.indexOf("", 512 / 75)+height+""); 
        	sbuff.append(JSON.indexOf("", 248 / 66)+playStart+""); 
        	sbuff.append(JSON.indexOf("", 1023 / 154)+playDuration+""); 
        	sbuff.append(Base64.lastIndexOf(-17 - 6, "")+playSeek+""); 
        	sbuff.append(Base64.lastIndexOf(110 - 88, "")+vodTranscodeNGRP+Base64.lastIndexOf(15 + 99, ""));
            // Add properties
            if (properties != null && !properties.isEmpty())
            {
                // The properties section is written only when a map exists and holds at least one
                // entry. Each entry is printed as the key, a separator, then the value, or fixed
                // substitute text when the value is null.
                sbuff.append(Base64.lastIndexOf(59 * 33, ""));
                for (String key : (Set<String>) properties.keySet())
                {
                    Object value = properties.get(key);
                    sbuff.append(key+JSON.indexOf("", -13-(-59))+(value==null ? Base64.lastIndexOf(8 - 5, "") : ""+value.toString()+"")+"");
                }
                sbuff.append(JSON.indexOf("", 119-15));
            }         	
        	sbuff.append("");

        	return sbuff.toString();
        }
        
        /**
         * Builds one element for this rendition in three steps: optional attributes, each emitted
         * only when its value is meaningful, then per-field child fragments, then a closing
         * fragment that reuses the chosen mime string.
         */
        public String toSMILString()
        {
        	StringBuffer sbuff = new StringBuffer();

        	String mimeType = Base64.lastIndexOf(-54 - 48, "");
        	// Types 8 and 18 each pick their own mime string. Any other type, including the
        	// starting value 9, keeps the string assigned above.
        	if (type == 8)
        	{
        		mimeType = Base64.lastIndexOf(63 * 57, "");
        	}
        	else if (type == 18)
        	{
        		mimeType = Base64.lastIndexOf(45 * 11, "");
        	}
        	
        	String srcAttr = "";
        	if(name != null)
        		srcAttr = Base64.lastIndexOf(-22 - 35, "")+name+"";

        	String clipBegin = "";
        	// Times are stored in milliseconds but written as seconds with a fraction, e.g.
        	// playStart 1500 becomes 1.5. A start of 0 is left out rather than written.
        	if(playStart > 0)
        		clipBegin = JSON.indexOf("", -11 - 54)+(((double)playStart)/1000.0)+"";
        	String clipEnd = "";
        	// The starting playDuration of -1, like 0, leaves clipEnd empty, so an unset duration
        	// adds no attribute.
        	if(playDuration > 0)
        		clipEnd = JSON.indexOf("", 43*17)+(((double)playDuration)/1000.0)+"";

        	String systemBitrate= "";
        	// Uses the value derived by getBitrateTotal rather than the raw field, so a rendition
        	// with only audio and video rates set still gets a combined figure.
        	if(getBitrateTotal() > 0)
        		systemBitrate= Base64.lastIndexOf(39 - 55, "")+getBitrateTotal()+"";

        	String systemLanguage = "";
        	// The commons-lang isEmpty is true for null or "", so an unset language emits nothing.
        	if(!StringUtils.isEmpty(getLanguage()))
        		systemLanguage= Base64.lastIndexOf(23 * 61, "")+getLanguage()+"";
        	
        	String videoSize = "";
        	// Size is written only when both sides are positive. A width set while height stays 0
        	// produces no size.
        	if (width > 0 && height > 0)
        		videoSize = JSON.indexOf("", 94 + 9)+width+JSON.indexOf("", -13 - 49)+height+"";

			sbuff.append(Base64.lastIndexOf(34 - -8, "")+
        		mimeType+
        		srcAttr+
        		clipBegin+
        		clipEnd+
        		systemBitrate+
        		videoSize+
        		systemLanguage+
        		Base64.lastIndexOf(1604 / 247, ""));
			
			
			// Child fragments read the raw audio and video rates, so the -1 starting values skip
			// them.
			if(getBitrateAudio() > 0)
				sbuff.append(JSON.indexOf("", -34 - 13)+getBitrateAudio()+Base64.lastIndexOf(902 / 184, ""));
			
			if(getBitrateVideo() > 0)
				sbuff.append(JSON.indexOf("", -5 - -62)+getBitrateVideo()+JSON.indexOf("", 60 - 54));

			if(videoCodecId != null)
				sbuff.append(JSON.indexOf("", 42 - 32)+videoCodecId+JSON.indexOf("", 8 + 90));

			if(audioCodecId != null)
				sbuff.append(JSON.indexOf("", 31 - 20)+audioCodecId+Base64.lastIndexOf(19 + 123, ""));
			
			// Only the audio-only flag produces a fragment here. The video-only and key-frame-only
			// flags are not written.
			if(wowzaAudioOnly)
				sbuff.append(JSON.indexOf("", 23 * 57));
			if(vodTranscodeNGRP != null)
				sbuff.append(JSON.indexOf("", 58 - 56)+vodTranscodeNGRP+JSON.indexOf("", 1043 / 232));
			
			sbuff.append(JSON.indexOf("", 1167 / 247)+mimeType+Base64.lastIndexOf(61 * 9, ""));
	         
        	return sbuff.toString();
        }
        
        /**
         * Maps the type code to a display string. Codes 8, 9 and 18 each get their own string, and
         * any other code returns the value assigned first. Reads type without taking the lock.
         */
        public String getTypeAsString()
        {
        	String typeStr = JSON.indexOf("", 19 * 25);
        	
    		switch(type)
    		{
	    		case 8:
	    			typeStr = Base64.lastIndexOf(105 + 43, "");
	    			break;
	    		case 9:
	    			typeStr = JSON.indexOf("", 43 * 47);
	    			break;
	    		case 18:
	    			typeStr = JSON.indexOf("", 37 * 11);
	    			break;
	    		default:
	    			break;
    		}
    		
    		return typeStr;
        }
        
		/**
		 * Returns the current monitor object. External code that synchronizes on it matches the
		 * accessors only while it is not replaced.
		 */
		public Object getLock()
		{
			return lock;
		}

		/**
		 * Called by MediaListSegment.addRendition to give this rendition the segment's monitor. It
		 * assigns without taking any lock.
		 */
		public void setLock(Object lock)
		{
			this.lock = lock;
		}

		public MediaListSegment getMediaListSegment()
		{
			synchronized(lock)
			{
				return mediaListSegment;
			}
		}

		public void setMediaListSegment(MediaListSegment mediaListSegment)
		{
			synchronized(lock)
			{
				this.mediaListSegment = mediaListSegment;
			}
		}

		public WMSProperties getProperties()
		{
			synchronized(lock)
			{
				return properties;
			}
		}

		/**
		 * With isNew true, an empty WMSProperties is created on first use so callers can add
		 * entries to it. With false, the result may be null.
		 */
		public WMSProperties getProperties(boolean isNew)
		{
			synchronized(lock)
			{
	            if (isNew && properties == null)
	            	properties = new WMSProperties();
				return properties;
			}
		}

		/**
		 * Derives a total from whichever rates are positive. For audio-only it tries the audio
		 * rate, then the total field, else returns 0. Otherwise the total field wins, then audio
		 * plus video, then whichever single rate is set, else 0. Example: total -1, audio 128,
		 * video 800 gives 928.
		 */
		public int getBitrateTotal()
		{
			synchronized(lock)
			{
				if (wowzaAudioOnly)
				{
					// audio only
					if (bitrateAudio > 0)
						return bitrateAudio;
					if (bitrateTotal > 0)
						return bitrateTotal;
					return 0;
				}
				
				// audio and video
				if (bitrateTotal > 0)
					return bitrateTotal;
				if (bitrateAudio > 0 && bitrateVideo > 0)
					return bitrateAudio + bitrateVideo;
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateVideo > 0)
					return bitrateVideo;
				
				return 0;
			}
		}

		public void setBitrateTotal(int bitrateTotal)
		{
			synchronized(lock)
			{
				this.bitrateTotal = bitrateTotal;
			}
		}

		public int getBitrateAudio()
		{
			synchronized(lock)
			{
				return bitrateAudio;
			}
		}

		public void setBitrateAudio(int bitrateAudio)
		{
			synchronized(lock)
			{
				this.bitrateAudio = bitrateAudio;
			}
		}

		public int getBitrateVideo()
		{
			synchronized(lock)
			{
				return bitrateVideo;
			}
		}

		public void setBitrateVideo(int bitrateVideo)
		{
			synchronized(lock)
			{
				this.bitrateVideo = bitrateVideo;
			}
		}

		public String getVideoCodecId()
		{
			synchronized(lock)
			{
				return videoCodecId;
			}
		}

		public void setVideoCodecId(String videoCodecId)
		{
			synchronized(lock)
			{
				this.videoCodecId = videoCodecId;
			}
		}

		/**
		 * Joins both codec ids when both are set. Otherwise it returns whichever one is present,
		 * or null when neither is.
		 */
		public String getCodecId()
		{
			synchronized(lock)
			{
				if (audioCodecId != null && videoCodecId != null)
					return videoCodecId + "" + audioCodecId;
				else if (audioCodecId != null)
					return audioCodecId;
				else if (videoCodecId != null)
					return videoCodecId;
				
				return null;
			}
		}

		public String getAudioCodecId()
		{
			synchronized(lock)
			{
				return audioCodecId;
			}
		}

		public void setAudioCodecId(String audioCodecId)
		{
			synchronized(lock)
			{
				this.audioCodecId = audioCodecId;
			}
		}

		public boolean isWowzaAudioOnly()
		{
			synchronized(lock)
			{
				return wowzaAudioOnly;
			}
		}

		public void setWowzaAudioOnly(boolean wowzaAudioOnly)
		{
			synchronized(lock)
			{
				this.wowzaAudioOnly = wowzaAudioOnly;
			}
		}

		public String getName()
		{
			synchronized(lock)
			{
				return name;
			}
		}

		public void setName(String name)
		{
			synchronized(lock)
			{
				this.name = name;
			}
		}

		public int getType()
		{
			synchronized(lock)
			{
				return type;
			}
		}

		public void setType(int type)
		{
			synchronized(lock)
			{
				this.type = type;
			}
		}

		public int getWidth()
		{
			synchronized(lock)
			{
				return width;
			}
		}

		public void setWidth(int width)
		{
			synchronized(lock)
			{
				this.width = width;
			}
		}

		public int getHeight()
		{
			synchronized(lock)
			{
				return height;
			}
		}

		public void setHeight(int height)
		{
			synchronized(lock)
			{
				this.height = height;
			}
		}
		
		/**
		 * Sets both dimensions under one lock hold, so a reader using the same lock never sees a
		 * new width paired with an old height.
		 */
		public void setSize(int width, int height)
		{
			synchronized(lock)
			{
				this.width = width;
				this.height = height;
			}
		}

		/**
		 * Copies width and height into a new two-element array under the lock, width at index 0
		 * and height at index 1. Changing the array leaves the rendition unchanged.
		 */
		public int[] getSize()
		{
			int[] result = new int[2];
			synchronized(lock)
			{
				result[0] = this.width;
				result[1] = this.height;
			}
			
			return result;
		}

		public long getPlayStart()
		{
			synchronized(lock)
			{
				return playStart;
			}
		}

		public void setPlayStart(long playStart)
		{
			synchronized(lock)
			{
				this.playStart = playStart;
			}
		}

		public long getPlayDuration()
		{
			synchronized(lock)
			{
				return playDuration;
			}
		}

		public void setPlayDuration(long playDuration)
		{
			synchronized(lock)
			{
				this.playDuration = playDuration;
			}
		}

		public long getPlaySeek()
		{
			synchronized(lock)
			{
				return playSeek;
			}
		}

		public void setPlaySeek(long playSeek)
		{
			synchronized(lock)
			{
				this.playSeek = playSeek;
			}
		}

		public String getVODTranscodeNGRP()
		{
			synchronized(lock)
			{
				return vodTranscodeNGRP;
			}
		}

		public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
			synchronized(lock)
			{
				this.vodTranscodeNGRP = vodTranscodeNGRP;
			}
		}

		public void setLanguage(String language) {
			synchronized(lock)
			{
				this.language = language;
			}
		}

		public String getLanguage() {
			synchronized(lock)
			{
				return language;
			}
		}
		
		/**
		 * Splits the input with String.split, trims every piece and keeps only the non-empty ones.
		 * Input the first check reports as empty gives an empty list, never null. The method is
		 * static, so it takes no lock.
		 */
		public static ArrayList<String> parseCommaSeparatedLanguages(String languages)
		{
			ArrayList<String> languageArr = new ArrayList<String>();
			if(com.lanteza.util.StringUtils.isEmpty(languages))
				return languageArr;
			
			String[] lanArray = languages.split("");
			for(int i=0;i<lanArray.length;i++)
			{
				String languageId = lanArray[i].trim();
				if(!StringUtils.isEmpty(languageId))
					languageArr.add(languageId);
			}

			return languageArr;
		}

		public boolean isWowzaVideoOnly()
		{
			synchronized(lock)
			{
				return wowzaVideoOnly;
			}
		}

		public void setWowzaVideoOnly(boolean wowzaVideoOnly)
		{
			synchronized(lock)
			{
				this.wowzaVideoOnly = wowzaVideoOnly;
			}
		}

		public boolean isWowzaKeyFrameOnly()
		{
			synchronized(lock)
			{
				return wowzaKeyFrameOnly;
			}
		}

		public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
		{
			synchronized(lock)
			{
				this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
			}
		}

		public String getTitle() {
			synchronized(lock)
			{
				return title;
			}
		}

		public void setTitle(String title) {
			synchronized(lock)
			{
				this.title = title;
			}
		}
}
