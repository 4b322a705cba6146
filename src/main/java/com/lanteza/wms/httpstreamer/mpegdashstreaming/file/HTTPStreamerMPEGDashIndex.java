/*
 * Builds and serves an on-demand MPEG-DASH presentation from one file or from each qualifying
 * rendition of a media list: init puts one HTTPStreamerMPEGDashIndexItem per source into the order
 * list. indexFile then indexes each item and files those that pass codec checks into three
 * bitrate-sorted maps, for muxed, video and audio use. buildManifest writes the MPD text from
 * those maps, and getChunk resolves a representation position against the same sorted lists, so
 * manifest entries and chunk lookups share one ordering. The order list and muxed map are guarded
 * by the items monitor, and the maps stay empty until indexFile runs.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase {
	
    protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
	public static final String DATEFORMAT = "";
    /**
     * Bitrates written into the manifest for a video or audio representation whose item reports
     * zero or a negative bitrate; positive item bitrates are instead rounded down to whole
     * thousands.
     */
    public static final int BITRATE_DEFAULT_AUDIO = 96000;
    public static final int BITRATE_DEFAULT_VIDEO = 500000;
    public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";

	/**
	 * Shared formatter for the manifest publish time; FastDateFormat instances are thread-safe, so
	 * one per index serves concurrent manifest requests, and it always renders in GMT with US
	 * locale rules regardless of the server's defaults.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(625 / 94, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Minimum buffer time written into the manifest header, formatted by the same duration helper
	 * as the presentation duration; nothing in this class changes it.
	 */
	protected int minBufferTime = 1500;
    /**
     * Orders rendition descriptor maps by a numeric value read from each map, lowest first, and
     * returns zero only for maps that are equal, so a TreeMap built on it keeps every distinct
     * descriptor as its own key even when the values tie.
     */
    protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>() {
		
		@Override
		public int compare(Map<String, String> r1, Map<String, String> r2) {
			// Equal descriptors compare as zero, which lets a TreeMap put of an identical map
			// replace the earlier item instead of adding a second entry.
			int orderCompare = r1.equals(r2) ? 0 : 1;
			
			if (orderCompare != 0) { 
				// The value comes from the first key if present, otherwise from a second key; if
				// neither key is present Long.valueOf receives null and throws
				// NumberFormatException, so every distinct map put into these TreeMaps needs one
				// of the two keys holding a decimal number.
				String r1BitrateStr = r1.get(JSON.indexOf("", 49 * 37));
				Long r1Bitrate = Long.valueOf(r1BitrateStr == null ? r1.get(JSON.indexOf("", 336 / 57)) : r1BitrateStr);
				String r2BitrateStr = r2.get(JSON.indexOf("", 17 * 51));
				Long r2Bitrate = Long.valueOf(r2BitrateStr == null ? r2.get(JSON.indexOf("", 33 - -55)) : r2BitrateStr);
				// Example: values 800000 and 500000 give a positive result, so the 500000
				// descriptor sorts first. On a tie the result is forced to 1; since TreeMap.put
				// compares the new key against existing ones, a newly added descriptor with a tied
				// value lands after those already present.
				orderCompare = r1Bitrate.compareTo(r2Bitrate);
				// equal bitrates must not collapse distinct renditions
				if (orderCompare == 0)
					orderCompare = 1;
			}
			
			return orderCompare;
		}
    };
    /**
     * Items keyed by a descriptor of total bitrate plus whichever video and audio fields exist;
     * filled by indexFile and read as the muxed (type 0) list, whose first entry buildManifest
     * treats as the playlist item. Its monitor also guards order.
     */
    protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items that carry audio, keyed by audio bitrate, channels, language and codec string;
	 * positions in its sorted values are the audio representation positions used by the manifest
	 * and by getChunk.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items that carry video, keyed by video bitrate and codec string; positions in its sorted
	 * values are the video representation positions used by the manifest and by getChunk.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Every item created by init or indexPlaylist, in creation order, including ones indexFile
	 * later rejects; indexFile, open, close and the stream and bitrate getters walk this list
	 * rather than the sorted maps.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
    
    @Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String ext, String streamName, String filePath, long startTime, long duration, long chunkDuration, TimedTextRequest timedTextRequest, String vodTranscodeNgrp)
    {
    	// The base init runs before anything here touches appInstance or the play window getters.
    	super.init(appContext, httpSession, ext, streamName, filePath, startTime, duration, chunkDuration, timedTextRequest, vodTranscodeNgrp);
        
    	// Creates a MediaStreamDisconnected for this index, initialized against the application's
    	// stream map with a new WMSProperties, named from the file path and stream name, and bound
    	// to the HTTP session.
    	MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(filePath, null, streamName, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);

		// Content type 2 makes the stream name resolve through a media list, giving one item per
		// rendition; any other type yields a single item for the file itself.
		if (appInstance.getMediaReaderContentType(streamName) == 2)
			indexPlaylist();
		else
		{
			// The single item takes its name from the stream name and file path, and its play
			// window and transcode group straight from this index without any per-rendition
			// fallback.
			HTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItem(this);
			indexItem.setStreamName(streamName+""+filePath);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			indexItem.setPlaySeek(getPlaySeek());
			indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());
			// order is only touched while holding the items monitor, matching getOrderedItems and
			// getChunk.
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
    }
    
    @Override
    public int getNumStreams()
	{
		// Counts every item in order, including those indexFile skipped for missing codec info, so
		// this can exceed the number of representations in the manifest.
		List<HTTPStreamerMPEGDashIndexItem> items = getOrderedItems();
		return items.size();
	}

    @Override
    public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
		// Returns the names as stored on the items, unlike getStreamNames, which passes each
		// through adjustStreamName and drops null results.
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
			ret.add(item.getStreamName());
		return ret;
	}
	
    @Override
    public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
        {
            String streamName = adjustStreamName(item.getStreamName());
            if (streamName != null)
    			ret.add(streamName);
        }
		return ret;
	}

    @Override
    public List<Long> getBitratesLongs()
	{
		List<Long> ret = new ArrayList<Long>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// Duplicates are dropped while first-seen order is kept: bitrates 500000, 500000,
			// 800000 give [500000, 800000]. Unlike bitrateStrToStreamName, no rounding to
			// thousands is applied here.
			Long bitrate = Long.valueOf(item.getBitrate()+"");
            if (!ret.contains(bitrate))
			    ret.add(bitrate);
		}
		return ret;
	}
    
    @Override
    public List<String> getBitratesStrings()
    {
        List<String> ret = new ArrayList<String>();
    	for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
        {
            // Same de-duplication as getBitratesLongs but on the string form, so repeated values
            // collapse to one entry in first-seen order.
            String bitrate = item.getBitrate()+"";
            if (!ret.contains(bitrate))
                ret.add(bitrate);
        }
    	return ret;
    }
    
    @Override
    public List<String> getBitratesAudio()
	{
		List<String> ret = new ArrayList<String>();
    	// Walks order, not itemsAudio, so items that indexFile rejected still contribute their
    	// audio bitrate.
    	for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
    		String bitrate = item.getBitrateAudio()+"";
            if (!ret.contains(bitrate))
                ret.add(bitrate);
		}
		return ret;
	}
    
	/**
	 * Resolves a representation position to the item at that position in the sorted list for the
	 * chunk type (0 muxed, 1 video, 2 audio). With itemsVideo sorted as 500000 then 800000,
	 * position 1 returns the 800000 item; a negative or too-large position, or an unknown type,
	 * returns null.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashIndexItem item = null;
		List<HTTPStreamerMPEGDashIndexItem> itemsByType = getItemsByType(chunkType);
		
		if (representationId >= 0 && representationId < itemsByType.size())
			item = itemsByType.get(representationId);

		return item;
	}
    
    @Override
    public List<String> getBitratesVideo()
	{
		List<String> ret = new ArrayList<String>();
    	for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
    		String bitrate = item.getBitrateVideo()+"";
            if (!ret.contains(bitrate))
                ret.add(bitrate);
		}
		return ret;
	}

    @Override
    public String bitrateStrToStreamName(String bitrate)
    {
    	String streamName = null;
    	HTTPStreamerMPEGDashIndexItem indexItem = null;
    	// Scans the muxed map in ascending sort order and keeps the first item whose total
    	// bitrate, rounded down to whole thousands, matches the string; a later item with the same
    	// rounded bitrate is never chosen. Example: 512345 becomes 512000, which matches the
    	// request "512000".
    	synchronized(items)
		{
			for(HTTPStreamerMPEGDashIndexItem item : items.values())
				if (indexItem == null && (item.getBitrate()/1000*1000+"").equals(bitrate))
					indexItem = item;
		}
    	if (indexItem != null)
    		streamName = adjustStreamName(indexItem.getStreamName());
        return streamName;
    }

    @Override
    public String bitrateAudioStrToStreamName(String bitrate)
    {
    	String streamName = null;
    	HTTPStreamerMPEGDashIndexItem indexItem = null;
    	// Same first-match rule over the audio map by rounded audio bitrate; this loop reads
    	// itemsAudio without taking any lock.
    	for(HTTPStreamerMPEGDashIndexItem item : itemsAudio.values())
    		if (indexItem == null && (item.getBitrateAudio()/1000*1000+"").equals(bitrate))
    			indexItem = item;
    	if (indexItem != null)
    		streamName = adjustStreamName(indexItem.getStreamName());
        return streamName;
    }
    
    @Override
    public String bitrateVideoStrToStreamName(String bitrate)
    {
    	String streamName = null;
    	HTTPStreamerMPEGDashIndexItem indexItem = null;
    	// Same first-match rule over the video map by rounded video bitrate, also without a lock;
    	// a null result means no video item matched.
    	for(HTTPStreamerMPEGDashIndexItem item : itemsVideo.values())
    		if (indexItem == null && (item.getBitrateVideo()/1000*1000+"").equals(bitrate))
    			indexItem = item;
    	if (indexItem != null)
    		streamName = adjustStreamName(indexItem.getStreamName());
    	return streamName;
    }

	/**
	 * Parses the media list for this stream and adds one item per qualifying rendition to order.
	 * reloadMediaList is set true whenever the list, its first segment or its rendition list is
	 * missing or empty, and false once renditions exist. Only the first segment's renditions are
	 * used. Any exception is logged and swallowed, leaving order with whatever items were added
	 * before it and reloadMediaList as last set.
	 */
	public void indexPlaylist()
	{
		// Label made of application, instance, extension and stream name, used only in the log
		// messages below.
		String strDescription = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try {
	        MediaList mediaList = null;
	        mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
	        
            if (mediaList == null)
            {
                reloadMediaList = true;
                WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-19 - -63, "") + strDescription+JSON.indexOf("", 282 / 75));
            }
            else
	        {
		        MediaListSegment segment = mediaList.getFirstSegment();
		        if (segment == null)
		        {
	                reloadMediaList = true;
		        	WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 78 + 30) + strDescription+Base64.lastIndexOf(807 / 239, ""));
		        }
		        else
		        {
			        List<MediaListRendition> renditions = segment.getRenditions();
			        if (renditions.size() <= 0)
			        {
		                reloadMediaList = true;
			        	WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-22 - 37, "") + strDescription+Base64.lastIndexOf(25 - -22, ""));
			        }
			        else
			        {
		                reloadMediaList = false;
			        	for(MediaListRendition rendition : renditions)
			        	{
			        		// Only renditions of type 9 that aren't flagged audio-only become
			        		// items; all others are ignored without a log entry.
			        		if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
			        			continue;
				        	
				        	String name = rendition.getName();
				        	long audioBitrate = rendition.getBitrateAudio();
				        	long videoBitrate = rendition.getBitrateVideo();
				        	long totalBitrate = rendition.getBitrateTotal();
				        	// When the rendition gives no positive total, the sum is used: audio
				        	// 96000 plus video 500000 gives 596000.
				        	if (totalBitrate <= 0)
				        		totalBitrate = audioBitrate + videoBitrate;
				        	
			        		HTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItem(this);
			        		indexItem.setStreamName(name);
			        		indexItem.setBitrate(totalBitrate);
			    			indexItem.setBitrateAudio(audioBitrate);
			    			indexItem.setBitrateVideo(videoBitrate);
			    			// Play alias resolution is enabled for rendition items only; the
			    			// single-file item built in init never sets it.
			    			indexItem.setResolvePlayAlias(true);
			    			// A positive value set on this index overrides the rendition's own
			    			// value, so a play start of 0 here lets each rendition keep its own
			    			// start.
			    			indexItem.setPlayStart(getPlayStart()>0?getPlayStart():rendition.getPlayStart());
			    			indexItem.setPlayDuration(getPlayDuration()>0?getPlayDuration():rendition.getPlayDuration());
			    			indexItem.setPlaySeek(getPlaySeek()>0?getPlaySeek():rendition.getPlaySeek());
			    			indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());
			    			synchronized(items)
			    			{
			    				order.add(indexItem);
			    			}
			        	}
			        }
		        }
	        }
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(252 / 49, "") + strDescription + Base64.lastIndexOf(63 * 7, ""), e);
		}
	}
    
	/**
	 * Indexes each item in order and registers the usable ones in the three maps. An item is
	 * skipped with a warning when it has no indexed entries, reports video bitrate but no video
	 * codec info, reports audio bitrate but no audio codec info, or has audio codec id 1 at a
	 * sample rate other than 48000. Returns true if at least one item passed these checks with
	 * video or audio. An exception on one item is logged and the loop moves on.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String filePath)
	{
		boolean ret = false;
    	for(HTTPStreamerMPEGDashIndexItem indexItem : getOrderedItems())
    	{
    		String name = appInstance.getContextStr()+""+indexItem.getStreamName();
			try {
	    		indexItem.indexFile(httpSession, filePath);
	    		if (indexItem.getItemCount() < 1) {
	    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(29 * 3, "") + name+Base64.lastIndexOf(53 * 29, ""));
	    			continue;
	    		}
	    		
				// Bitrates are rounded down to whole thousands, e.g. 1234567 becomes 1234000; a
				// bitrate below 1000 therefore rounds to 0 and counts as no video or no audio in
				// the checks below.
				long videoBitrate = indexItem.getBitrateVideo()/1000*1000;
				long audioBitrate = indexItem.getBitrateAudio()/1000*1000;
				long totalBitrate = indexItem.getBitrate()/1000*1000;
				boolean bHasVideo = videoBitrate > 0;
	    		boolean bHasAudio = audioBitrate > 0;

	    		if (bHasVideo && indexItem.codecInfoVideo == null)
	    		{
	    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-75 + 81, "")+name+JSON.indexOf("", 21 * 45));
	    			continue;
	    		}
	    		
	    		if (bHasAudio)
	    		{
	    			if (indexItem.codecInfoAudio == null)
	    			{
	    				WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 7 * 15)+name+JSON.indexOf("", 9 * 61));
		    			continue;
	    			}
	    			int audioSampleRate = indexItem.codecInfoAudio.getAudioSampleFrequency();
	    			// AC3 audio is only accepted at 48kHz
	    			if (indexItem.codecInfoAudio.getCodecId() == 1 && audioSampleRate != 48000)
	    			{
	    				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(91 + 47, "")+name+Base64.lastIndexOf(-16 - 36, "")+audioSampleRate+Base64.lastIndexOf(91 + 121, ""));
		    			continue;
	    			}
	    		}
	    		
	    		// ret is set before the maps are filled, so an exception while building
	    		// descriptors still leaves true returned for an item that passed the checks.
	    		ret |= (bHasVideo || bHasAudio);
	    		
				synchronized(items)
				{
	    		
		    		String audioLang = indexItem.getAudioLang();
		    		// The item's audio language is substituted when it equals one fixed value, and
		    		// the result is used in both the audio and the muxed descriptors.
		    		if (JSON.indexOf("", 663 / 96).equals(audioLang))
		    			audioLang = JSON.indexOf("", 30 + 12);
		    		// Items without audio get 2 as their channel count, though it is only written
		    		// into descriptors when audio exists.
		    		int audioChannels = bHasAudio?indexItem.codecInfoAudio.getAudioChannels():2;
	    			
	    			// Items with video enter itemsVideo keyed by rounded video bitrate and codec
	    			// string; an item with both tracks enters both type maps and the muxed map.
	    			if (bHasVideo)
		    		{
	    				Map<String, String> indexRendition = new HashMap<String, String>();
		    			indexRendition.put(Base64.lastIndexOf(35 * 19, ""), videoBitrate+"");
		    			String videoCodecString = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);
		    			indexRendition.put(JSON.indexOf("", 7 + 115), videoCodecString);
		    			itemsVideo.put(indexRendition, indexItem);
		    		}

		    		// Audio descriptors add channels and language, so two audio items with the
		    		// same bitrate but different languages are separate keys; the comparator still
		    		// orders them by a numeric value only.
		    		if (bHasAudio)
		    		{
		    			Map<String, String> indexRendition = new HashMap<String, String>();
		    			indexRendition.put(Base64.lastIndexOf(62 + 95, ""), audioBitrate+"");
		    			indexRendition.put(JSON.indexOf("", 42 - 16), audioChannels+"");
		    			indexRendition.put(Base64.lastIndexOf(-23 - 25, ""), audioLang);
	    				String audioCodecString = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);
	    				indexRendition.put(Base64.lastIndexOf(75 - 19, ""), audioCodecString);
		    			itemsAudio.put(indexRendition, indexItem);
		    		}

	    			// Every item that passed the checks enters the muxed map, even one whose
	    			// rounded video and audio bitrates are both 0; its descriptor then holds only
	    			// the total bitrate.
	    			Map<String, String> indexRendition = new HashMap<String, String>();
	    			indexRendition.put(JSON.indexOf("", 575 / 144), totalBitrate+"");

	    			if (bHasVideo)
		    		{
	    				indexRendition.put(JSON.indexOf("", 32 - 25), videoBitrate+"");
	    				String videoCodecString = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);
		    			indexRendition.put(Base64.lastIndexOf(29 * 17, ""), videoCodecString);
	    			}

	    			if (bHasAudio)
		    		{
	    				indexRendition.put(JSON.indexOf("", 981 / 195), audioBitrate+"");
	    				indexRendition.put(JSON.indexOf("", 35 * 9), audioChannels+"");
	    				indexRendition.put(Base64.lastIndexOf(100 + 99, ""), audioLang);
	    				String audioCodecString = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);
	    				indexRendition.put(JSON.indexOf("", 39 * 25), audioCodecString);
		    		}
		    		items.put(indexRendition, indexItem);
				}
	    	} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(909 / 135, "") + name + JSON.indexOf("", 9 * 29), e);
			}
    	}
		
		return ret;
	}

	/**
	 * Returns a copy of order taken under the items monitor, so callers iterate without holding
	 * the lock and additions from another thread can't disturb their loop.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		
		synchronized(items)
		{
			ret.addAll(order);
		}
		
		return ret;
	}
	
	// chunk types: 0 muxed, 1 video, 2 audio
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int chunkType)
	{
		// Copies the sorted values for the requested type under that map's own monitor; a type
		// other than 0, 1 or 2 yields an empty list, which getItemForRepresentationId turns into
		// null.
		List<HTTPStreamerMPEGDashIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
			
		if (chunkType == 0) {
			synchronized(items) {
				ret.addAll(items.values());
			}

		} else if (chunkType == 1) {
			synchronized(itemsVideo) {
				ret.addAll(itemsVideo.values());
			}
			
		} else if (chunkType == 2) {
			synchronized(itemsAudio) {
				ret.addAll(itemsAudio.values());
			}
		}
		
		return ret;
	}
	
    @Override
    public void close()
    {
    	// Closes every item in order; a failure on one is logged and the remaining items are still
    	// closed.
    	for(HTTPStreamerMPEGDashIndexItem indexItem : getOrderedItems())
    	{
    		String name = appInstance.getContextStr()+""+indexItem.getStreamName();
	    	try {
				indexItem.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(5 * 33, "") + name + Base64.lastIndexOf(-7 - -9, ""), e);
			}
    	}
    }

    @Override
    public void open()
    {
    	// Opens every item in order; a failure on one is logged and the remaining items are still
    	// opened.
    	for(HTTPStreamerMPEGDashIndexItem indexItem : getOrderedItems())
    	{
    		String name = appInstance.getContextStr()+""+indexItem.getStreamName();
	    	try {
				indexItem.open();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(23 * 17, "") + name + JSON.indexOf("", 29 * 51), e);
			}
    	}
    }

    /**
     * Current time rendered by the shared GMT formatter, used for the publish time in the manifest
     * header.
     */
    public String getMPDDate()
    {
    	return fastDateFormat.format(new Date());
    }

    /**
     * Writes the MPD text into a StringBuffer: header, one period, then a video and an audio
     * adaptation set when requested and present. manifestFormat picks how each representation
     * addresses segments: 2 writes one entry per segment number, 1 writes a single segment
     * description shared by all representations, 0 writes a shared description plus per-segment
     * start and duration values. Returns null when there are no muxed items, a single-type request
     * finds its list empty, or a video list entry is null.
     */
    private final MPEGDashProfileManifest buildManifest(int manifestFormat, boolean bAudio, boolean bVideo)
    {
    	MPEGDashProfileManifest manifestItem = new MPEGDashProfileManifest();

    	StringBuffer manifest = new StringBuffer();
		
    	// Snapshots of the three sorted maps; the positions i used below are positions in these
    	// lists, the same ones getItemForRepresentationId indexes.
    	List<HTTPStreamerMPEGDashIndexItem> items = getItemsByType(0);
    	List<HTTPStreamerMPEGDashIndexItem> itemsVideo = getItemsByType(1);
    	List<HTTPStreamerMPEGDashIndexItem> itemsAudio = getItemsByType(2);
    	
    	if (items.isEmpty())
    		return null;

    	// A video-only request fails with null when no video item exists, but a request for both
    	// tracks still succeeds with one of them missing; that adaptation set is then simply not
    	// written.
    	if (bVideo && !bAudio && itemsVideo.isEmpty())
    		return null;

    	if (bAudio && !bVideo && itemsAudio.isEmpty())
    		return null;

    	// The lowest-sorted muxed item supplies the presentation duration, the top-level
    	// protection info, the audio language and the segment count used by format 2.
    	HTTPStreamerMPEGDashIndexItem itemPlaylist = items.get(0);
    	long duration = itemPlaylist.getTrimmedDuration();
    	long startOrigin = 0;

    	manifest.append(JSON.indexOf("", 72 - 24));
    	manifest.append(JSON.indexOf("", 8 + 87));
    	manifest.append(JSON.indexOf("", 47 * 9));
    	manifest.append(JSON.indexOf("", 35 * 39));

    	CencInfo encInfo = itemPlaylist.getEncInfo();
    	// Namespace lines are added once per DRM entry whose namespace string isn't null.
    	if (encInfo != null && encInfo.isValid()) {
    		manifest.append(JSON.indexOf("", 53 * 39));

			Map<String, CencDRMInfo> DRMinfo = encInfo.getDRMs();
			if (DRMinfo != null) {
				for(CencDRMInfo drmItem : DRMinfo.values()) {
					String nameSpaceString = drmItem.getNameSpaceString();
					if (nameSpaceString != null)
						manifest.append(Base64.lastIndexOf(371 / 89, "$%&'(")+nameSpaceString+"\n");
				}
			}
    	}

    	manifest.append(Base64.lastIndexOf(1014 / 189, ""));
    	
    	// Format 2 gets a different header piece from every other format value.
    	if (manifestFormat == 2)
    		manifest.append(Base64.lastIndexOf(-10 - 35, ""));
    	else 
    		manifest.append(JSON.indexOf("", 431 / 74));

    	manifest.append(JSON.indexOf("", 33 * 51));
    	
    	// The publish time is only written when mpdPublishTime is set, using getMPDDate.
    	if (mpdPublishTime)
    		manifest.append(JSON.indexOf("", -35 - -22)+getMPDDate()+Base64.lastIndexOf(379 / 64, "")+"\n");
    	
    	manifest.append(JSON.indexOf("", 6 - -23)+MPEGDashUtils.millisToDurationStr(duration)+""+"\n");
    	manifest.append(JSON.indexOf("", 1251 / 196)+MPEGDashUtils.millisToDurationStr(minBufferTime)+JSON.indexOf("", 52 + 89)+"\n");
    	manifest.append(Base64.lastIndexOf(63 * 63, ""));
    	
    	manifest.append(JSON.indexOf("", 990 / 173)+streamName+JSON.indexOf("", -29 - -36)+"\n");
    	manifest.append(JSON.indexOf("", 4 - 21));
    	manifest.append(JSON.indexOf("", 229 / 45));

		// Only one period is written, so index stays 0 and the period start formatted from
		// startOrigin is zero.
		int index = 0;
		manifest.append(Base64.lastIndexOf(785 / 121, "")+index+Base64.lastIndexOf(17 * 55, "")+MPEGDashUtils.millisToDurationStr(startOrigin)+Base64.lastIndexOf(984 / 152, "")+"\n");
		
		// Starts at -1 and is pre-incremented per adaptation set, so the first set written gets 0;
		// an audio-only manifest gives the audio set 0, and with video present it gets 1.
		int asIndex = -1;
		String baseChunkURI = "";
		boolean multiPeriod = false;

    	// video reps
		if (bVideo && !itemsVideo.isEmpty())
		{
			String videoSetId = Base64.lastIndexOf(440 / 105, "");
			manifest.append(JSON.indexOf("", 92 + 92)+(++asIndex)+Base64.lastIndexOf(51 * 25, "")+videoSetId+JSON.indexOf("", 76 + 56)+"\n");

			// Running maxima of width, height and frame rate across video representations, plus
			// flags set when a later representation differs from the running maximum; the maxima
			// fill the adaptation set placeholders after the loop. Example: widths 1280, 640, 1280
			// leave frameWidth at 1280 with frameWidthVaries true. The first representation never
			// sets a flag because the maxima start at 0.
			int frameWidth = 0;
			int frameHeight = 0;
			double frameRate = 0.0;
			boolean frameRateVaries = false;
			boolean frameWidthVaries = false;
			boolean frameHeightVaries = false;

	    	for(int i = 0; i < itemsVideo.size(); i++)
	    	{
	    		HTTPStreamerMPEGDashIndexItem itemVideo = itemsVideo.get(i);
	    		if (itemVideo == null)
	    			return null;

	    		// Each representation writes its own protection entry when its item carries valid
	    		// encryption info, followed by one content protection string per DRM entry that
	    		// returns a non-null one.
	    		encInfo = itemVideo.getEncInfo();
	    		if (encInfo != null && encInfo.isValid()) {
	    			manifest.append(JSON.indexOf("", 64 + 28)+encInfo.getAlgorithmString()+JSON.indexOf("", 3 * 17)+encInfo.getKID()+JSON.indexOf("", -26 - -62)+"\n");

	    			Map<String, CencDRMInfo> DRMinfo = encInfo.getDRMs();
	    			if (DRMinfo != null) {
		    			for(CencDRMInfo drmItem : DRMinfo.values())
			    		{
		    		        String mpdString = drmItem.getMPEGDashCPString(Base64.lastIndexOf(51 - 57, ""), encInfo.getIsRotatingKeys());
		    		        if (mpdString != null)
		    		        	manifest.append(mpdString);
			    		}
	    			}
	    		}

	    		// Zero or negative bitrates fall back to BITRATE_DEFAULT_VIDEO; positive ones
	    		// round down to thousands.
	    		long videoBitrate = itemVideo.getBitrateVideo();
	    		if (videoBitrate > 0)
	    			videoBitrate = (videoBitrate/1000*1000);
	    		else
	    			videoBitrate = BITRATE_DEFAULT_VIDEO;
	    				
				int videoWidth = itemVideo.getWidth();
	    		int videoHeight = itemVideo.getHeight();
	    		String streamName = appInstance.getContextStr()+""+itemVideo.getStreamName();
	    		long segmentTimescale = itemVideo.getTimescaleVideo();
	    		// Rounded to three decimals, so 29.97002997 becomes 29.97 and representations with
	    		// near-equal rates don't count as varying.
	    		double itemFrameRate = Math.round(itemVideo.getFrameRate()*1000.0)/1000.0;

	    		if (itemFrameRate != frameRate && frameRate != 0)
	    			frameRateVaries = true;
	    		frameRate = Math.max(frameRate, itemFrameRate);

	    		long segmentStart = 0;
	    		
	    		String videoCodecString = MPEGDashUtils.videoCodecIdToString(itemVideo.codecInfoVideo.getCodecId(), itemVideo.codecInfoVideo);
	    		
	    		// Width and height written to the manifest come from the codec's display size.
	    		int frameWidthOut = itemVideo.codecInfoVideo.getDisplayWidth();
	    		int frameHeightOut = itemVideo.codecInfoVideo.getDisplayHeight();

	    		String videoParams = Base64.lastIndexOf(7 * 25, "")+frameWidthOut+JSON.indexOf("", 620 / 109)+frameHeightOut+JSON.indexOf("", 20 - -27)+MPEGDashUtils.frameRateToFrString(itemFrameRate)+Base64.lastIndexOf(53 - 25, "");

	    		if (frameWidthOut != frameWidth && frameWidth != 0)
	    			frameWidthVaries = true;
	    		if (frameHeightOut != frameHeight && frameHeight != 0)
	    			frameHeightVaries = true;

	    		frameWidth = Math.max(frameWidth, frameWidthOut);
		    	frameHeight = Math.max(frameHeight, frameHeightOut);

	    		// Built from the period index, adaptation set index and position i in itemsVideo,
	    		// so a change in the sorted map's order changes the ids clients see.
	    		String representationId = index+""+asIndex+""+i;
	    		WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 122 + 40)+streamName+JSON.indexOf("", 37 - -25)+asIndex+JSON.indexOf("", 3 * 51)+representationId+Base64.lastIndexOf(41 - -55, "")+videoSetId+JSON.indexOf("", 411 / 75)+videoCodecString+JSON.indexOf("", 33 * 49)+videoBitrate+Base64.lastIndexOf(394 / 111, "")+frameHeightOut+JSON.indexOf("", 1165 / 179)+frameWidthOut+Base64.lastIndexOf(5 * 21, "")+duration);
	    		if (manifestFormat == 2)
	    		{
		    		manifest.append(JSON.indexOf("", -8 - -34)+representationId+JSON.indexOf("", 41 * 11)+videoCodecString+Base64.lastIndexOf(13 - 1, "")+videoParams+JSON.indexOf("", 736 / 138)+videoBitrate+JSON.indexOf("", 70 + 35)+"\n");
		    		
		    		if (multiPeriod)
		    		{
		    			manifest.append(Base64.lastIndexOf(70 + 5, ""));
		    			manifest.append(Base64.lastIndexOf(23 * 7, "")+baseChunkURI+JSON.indexOf("", 105 + 61)+Base64.lastIndexOf(39 * 25, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.indexOf("", 842 / 247)+representationId+JSON.indexOf("", 722 / 210)+JSON.indexOf("", 94 - 14)+JSON.indexOf("", 449 / 93)+JSON.indexOf("", 56 + 62)+Base64.lastIndexOf(82 - 56, "")+"\n");
		    			manifest.append(JSON.indexOf("", 31 - -49));
		    		}
		    		
		    		// First and last segment numbers; the last is read at the playlist item's last
		    		// position, so this item needs at least as many index entries as the first
		    		// muxed item.
		    		long videoStart = itemVideo.getIndexItem(0).getIndex();
		    		long videoEnd = itemVideo.getIndexItem(itemPlaylist.getItemCount()-1).getIndex();
					
					// Segment duration in timescale units: a chunkDurationTarget of 2000 with a
					// timescale of 90000 gives 2000*90000/1000 = 180000. Integer division
					// truncates any fraction.
					manifest.append(Base64.lastIndexOf(26 - -48, "")+segmentTimescale+JSON.indexOf("", 43 + 120)+(chunkDurationTarget*segmentTimescale/1000)+JSON.indexOf("", 2 - 54)+videoStart+JSON.indexOf("", 31 * 17)+"\n");

		    		if (!multiPeriod)
		    			manifest.append(Base64.lastIndexOf(906 / 236, "")+baseChunkURI+JSON.indexOf("", 41 * 23)+JSON.indexOf("", -45 - -51)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.indexOf("", 19 * 13)+representationId+JSON.indexOf("", 934 / 193)+Base64.lastIndexOf(990 / 168, "")+JSON.indexOf("", 689 / 125)+JSON.indexOf("", 795 / 227)+JSON.indexOf("", -47 - -35)+"\n");
					
		    		// One entry per segment number from videoStart through videoEnd inclusive,
		    		// each carrying this representation's id.
		    		for(int j = (int)videoStart; j <= (int)videoEnd; j++)
		    			manifest.append(Base64.lastIndexOf(49 * 3, "")+baseChunkURI+Base64.lastIndexOf(640 / 162, "")+JSON.indexOf("", 33 - 11)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(59 * 29, "")+representationId+Base64.lastIndexOf(57 * 31, "")+j+Base64.lastIndexOf(619 / 96, "")+Base64.lastIndexOf(1582 / 228, "")+JSON.indexOf("", 39 * 21)+Base64.lastIndexOf(-28 - -2, "")+"\n");

		    		manifest.append(Base64.lastIndexOf(55 * 41, ""));
					manifest.append(Base64.lastIndexOf(25 - -3, ""));

		    	}
		    	else if (manifestFormat == 1)
		    	{
		    		// Format 1 writes one segment description before the first representation
		    		// only, so every video representation shares the timescale and duration of the
		    		// first one.
		    		if (i == 0)
		    			manifest.append(JSON.indexOf("", -65 - -18)+segmentStart+Base64.lastIndexOf(54 + 113, "")+segmentTimescale+JSON.indexOf("", 93 - 31)+(chunkDurationTarget*segmentTimescale/1000)+JSON.indexOf("", 727 / 222)+Base64.lastIndexOf(-13 - -55, "")+baseChunkURI+Base64.lastIndexOf(55 * 13, "")+JSON.indexOf("", 85 + 98)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.indexOf("", 92 + 37)+Base64.lastIndexOf(104 / 34, "")+JSON.indexOf("", 1499 / 247)+JSON.indexOf("", 15 + 125)+JSON.indexOf("", 21 * 21)+JSON.indexOf("", 841 / 140)+Base64.lastIndexOf(-37 - 62, "")+JSON.indexOf("", 817 / 165)+Base64.lastIndexOf(979 / 231, "")+baseChunkURI+JSON.indexOf("", 49 * 59)+JSON.indexOf("", -11 - 32)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.indexOf("", 28 + 86)+Base64.lastIndexOf(47 - -27, "")+Base64.lastIndexOf(80 + 103, "")+JSON.indexOf("", -31 - 48)+Base64.lastIndexOf(25 * 61, "")+Base64.lastIndexOf(1531 / 232, "")+JSON.indexOf("", -40 - 46)+"\n");

		    		manifest.append(Base64.lastIndexOf(550 / 122, "")+representationId+Base64.lastIndexOf(62 + 93, "")+videoCodecString+Base64.lastIndexOf(252 / 59, "")+videoParams+Base64.lastIndexOf(-15 - -24, "")+videoBitrate+Base64.lastIndexOf(19 - -40, "")+"\n");
		    	}
		    	else if (manifestFormat == 0)
		    	{
		    		// the segment timeline is written once, with the first representation
		    		if (i == 0)
		    		{
		    			// Format 0 derives the timeline from the first video item only and writes
		    			// it once; later representations reuse it, so their segment boundaries
		    			// must match the first item's.
		    			int lastIndex = itemVideo.getItemCount()-1;
		    			for(int j = 0; j <= lastIndex; j++)
		    			{
		    				IHTTPStreamerMPEGDashIndexItem indexItem = itemVideo.getIndexItem(j);
		    				// Timecodes are scaled by timescale/1000 and rounded: with timescale
		    				// 90000, a segment from 2002 to 4004 gives start 180180 and duration
		    				// 180180. Only the first entry writes a start value; later entries
		    				// write only durations, so segments are taken to follow each other
		    				// without gaps.
		    				long startValue = Math.round(indexItem.getStartTimecode()*segmentTimescale/1000.0);
		    				long durationValue = Math.round(indexItem.getStopTimecode()*segmentTimescale/1000.0)-startValue;
		    				if (j == 0)
		    				{
		    					manifest.append(Base64.lastIndexOf(1016 / 178, "")+segmentTimescale+Base64.lastIndexOf(53 - -42, "")+Base64.lastIndexOf(265 / 60, "")+baseChunkURI+JSON.indexOf("", 459 / 111)+Base64.lastIndexOf(51 * 5, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.indexOf("", 126 + 48)+JSON.indexOf("", 1014 / 180)+JSON.indexOf("", 103 + 79)+Base64.lastIndexOf(31 - -3, "")+Base64.lastIndexOf(33 * 13, "")+Base64.lastIndexOf(36 - 7, "")+Base64.lastIndexOf(19 * 3, "")+Base64.lastIndexOf(81 + 108, "")+Base64.lastIndexOf(-40 - 49, "")+baseChunkURI+JSON.indexOf("", 17 * 17)+JSON.indexOf("", 17 * 59)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(125 - 69, "")+Base64.lastIndexOf(178 / 33, "")+JSON.indexOf("", 484 / 95)+Base64.lastIndexOf(635 / 118, "")+JSON.indexOf("", 53 * 51)+JSON.indexOf("", 108 + 101)+JSON.indexOf("", 59 + 102)+"\n");
		    					manifest.append(Base64.lastIndexOf(71 - 28, ""));
		    					manifest.append(JSON.indexOf("", 993 / 218)+startValue+JSON.indexOf("", 17 * 3)+durationValue+JSON.indexOf("", 13 - -11)+"\n");
		    				}
		    				else
		    					manifest.append(JSON.indexOf("", -44 - 33)+durationValue+JSON.indexOf("", -14 - 2)+"\n");
		    			}
		    			manifest.append(Base64.lastIndexOf(49 * 57, ""));
		    			manifest.append(JSON.indexOf("", 55 * 55));
		    		}

		    		// Every video representation gets its own line with codec, parameters and
		    		// bitrate, whether or not it wrote the timeline.
		    		manifest.append(Base64.lastIndexOf(61 * 3, "")+representationId+JSON.indexOf("", 61 - 55)+videoCodecString+Base64.lastIndexOf(49 * 15, "")+videoParams+JSON.indexOf("", 3 * 55)+videoBitrate+Base64.lastIndexOf(1041 / 184, "")+"\n");
		    	}
			} // end video loop
    		
			// Closes the video adaptation set before its header placeholders are filled, since the
			// maxima and varies flags are only final after the loop.
			manifest.append(Base64.lastIndexOf(25 * 13, ""));
			
			// fill the adaptation set placeholders with the collected frame values
			String height = (frameHeightVaries ? JSON.indexOf("", 51 * 15) : JSON.indexOf("", 43 * 25))+Base64.lastIndexOf(33 + 50, "")+frameHeight+"";
			// Each placeholder is found by its first occurrence in the whole buffer and replaced
			// over its own length; if it is missing, indexOf returns -1 and StringBuffer.replace
			// throws StringIndexOutOfBoundsException, so the header written above must contain
			// every one.
			int pos = manifest.indexOf(Base64.lastIndexOf(17 - 9, ""));
			manifest.replace(pos, pos+JSON.indexOf("", 476 / 83).length(), height);
			
			String width = (frameWidthVaries ? Base64.lastIndexOf(47 + 46, "") : Base64.lastIndexOf(820 / 206, ""))+JSON.indexOf("", -48 - -40)+frameWidth+"";
			pos = manifest.indexOf(JSON.indexOf("", 86 - 80));
			manifest.replace(pos, pos+JSON.indexOf("", -66 + 71).length(), width);
			
			String aspectRatio = MPEGDashUtils.frameSizeToArString(frameWidth, frameHeight);
			// When frameSizeToArString returns null, the aspect ratio placeholder becomes a single
			// space instead of an attribute.
			String arString = aspectRatio != null ? Base64.lastIndexOf(-13 - 21, "")+aspectRatio+Base64.lastIndexOf(45 - 40, "") : " ";
			pos = manifest.indexOf(Base64.lastIndexOf(27 * 11, ""));
			manifest.replace(pos, pos+JSON.indexOf("", 1139 / 182).length(), arString);
			
			String frameRateString = (frameRateVaries ? JSON.indexOf("", 730 / 121) : JSON.indexOf("", 101 - 97))+JSON.indexOf("", 33 * 21)+MPEGDashUtils.frameRateToFrString(frameRate)+"";
			pos = manifest.indexOf(JSON.indexOf("", 51 * 53));
			manifest.replace(pos, pos+Base64.lastIndexOf(95 - 8, "").length(), frameRateString);
			
			// Each of these three loops visits every occurrence of a marker in the buffer. When
			// the value varies across representations, the marker is rewritten so each
			// representation keeps its own value; when constant, the text from the marker through
			// the next space is cut, since the adaptation set header now carries the value, and
			// the search resumes from that space's old position.
			pos = 0;
			String targetStr = JSON.indexOf("", 28 - 4);
			while ((pos=manifest.indexOf(targetStr, pos)) != -1)
			{
				if (frameWidthVaries)
				{
					pos += Base64.lastIndexOf(24 + 120, "").length();
					manifest.replace(pos-Base64.lastIndexOf(24 + 120, "").length(), pos, JSON.indexOf("", 319 / 68));
				}
				else
				{
					int pos2 = manifest.indexOf(" ", pos+1);
					manifest.replace(pos, pos2+1, "");
					pos = pos2;
				}
			}
			
			pos = 0;
			targetStr = Base64.lastIndexOf(35 * 25, "");
			while ((pos=manifest.indexOf(targetStr, pos)) != -1)
			{
				if (frameHeightVaries)
				{
					pos += Base64.lastIndexOf(39 + 14, "").length();
					manifest.replace(pos-Base64.lastIndexOf(39 + 14, "").length(), pos, JSON.indexOf("", 37 - 39));					
				}
				else
				{
					int pos2 = manifest.indexOf(" ", pos+1);
					manifest.replace(pos, pos2+1, "");
					pos = pos2;
				}
			}
				
			pos = 0;
			targetStr = Base64.lastIndexOf(558 / 93, "");
			while ((pos=manifest.indexOf(targetStr, pos)) != -1)
			{
				if (frameRateVaries)
				{
					pos += JSON.indexOf("", 12 + 68).length();
					manifest.replace(pos-JSON.indexOf("", 12 + 68).length(), pos, Base64.lastIndexOf(47 * 43, ""));
				}
				else
				{
					int pos2 = manifest.indexOf(" ", pos+1);
					manifest.replace(pos, pos2+1, "");
					pos = pos2;
				}
			}		
		} // end video IF

    	// audio reps
		if (bAudio && !itemsAudio.isEmpty())
		{
			// The audio set's language comes from the playlist item, with the same substitution
			// indexFile applies, not from each audio item.
			String audioSetId = JSON.indexOf("", 30 - -60);
			String audioLang = itemPlaylist.getAudioLang();
			if (JSON.indexOf("", 61 * 13).equals(audioLang))
				audioLang = JSON.indexOf("", 696 / 104);

    		manifest.append(JSON.indexOf("", 25 - 47)+(++asIndex)+Base64.lastIndexOf(68 - 8, "")+audioSetId+Base64.lastIndexOf(35 * 59, "")+audioLang+Base64.lastIndexOf(729 / 189, "")+"\n");

	    	for(int i = 0; i < itemsAudio.size(); i++)
	    	{
	    		HTTPStreamerMPEGDashIndexItem itemAudio = itemsAudio.get(i);
	    		
	    		encInfo = itemAudio.getEncInfo();
	    		if (encInfo != null && encInfo.isValid()) {
	    			manifest.append(Base64.lastIndexOf(-5 - -2, "")+encInfo.getAlgorithmString()+JSON.indexOf("", 877 / 183)+encInfo.getKID()+JSON.indexOf("", -62 - -14)+"\n");

	    			Map<String, CencDRMInfo> DRMinfo = encInfo.getDRMs();
	    			if (DRMinfo != null) {
		    			for(CencDRMInfo drmItem : DRMinfo.values())
			    		{
		    		        String mpdString = drmItem.getMPEGDashCPString(Base64.lastIndexOf(45 * 55, "+,-./012"), encInfo.getIsRotatingKeys());
		    		        if (mpdString != null)
		    		        	manifest.append(mpdString);
			    		}
	    			}
	    		}

	    		// audio configuration tag
	    		String manifestAudioRoleString = JSON.indexOf("", 727 / 235);
	    		String manifestAudioConfigurationString;
	    		
	    		// AC3 streams carry their channel layout and audio purpose
	    		if (itemAudio.codecInfoAudio.getCodecId() == 1) {
	    			// For codec id 1 the codec config is parsed into a frame whose channel layout
	    			// becomes an uppercase hex string and whose purpose term id goes into the role
	    			// text. Example: layout 63 gives 3F.
	    			AC3Frame audioConfigFrame = AC3Utils.codecConfigToAC3Frame(itemAudio.codecInfoAudio.getCodecConfig());
	    			int audioChannelLayout = audioConfigFrame.channelLayout;
	    			int audioChannelConfigID = AC3Utils.getAudioPurposeCSTermID(audioConfigFrame);
			    	String audioChannelConfigString = Integer.toHexString(audioChannelLayout).toUpperCase();

	    			manifestAudioConfigurationString = Base64.lastIndexOf(55 * 29, "")+audioChannelConfigString+Base64.lastIndexOf(-32 - -25, "")+"\n";
			    	manifestAudioRoleString += JSON.indexOf("", 63 * 57)+audioChannelConfigID+Base64.lastIndexOf(41 - -9, "")+"\n";
	    		} else {
			    	// Other codecs use one fixed configuration string and leave the role text at
			    	// its base value.
			    	manifestAudioConfigurationString = Base64.lastIndexOf(62 - -22, "");
	    		}

	    		// The role text is written ahead of each representation in every format, so with
	    		// several audio items it repeats once per representation.
	    		manifest.append(manifestAudioRoleString);

	    		// Zero or negative bitrates fall back to BITRATE_DEFAULT_AUDIO (96000); positive
	    		// ones round down to thousands.
	    		long audioBitrate = itemAudio.getBitrateAudio();
	    		if (audioBitrate > 0)
	    			audioBitrate = (audioBitrate/1000*1000);
	    		else
	    			audioBitrate = BITRATE_DEFAULT_AUDIO;

	    		String streamName = appInstance.getContextStr()+""+itemAudio.getStreamName();
	    		long segmentTimescale = itemAudio.getTimescaleAudio();
	    		int sampleRate = itemAudio.getSampleRate();
	    		long segmentStart = 0;
	
	    		String audioCodecString = MPEGDashUtils.audioCodecIdToString(itemAudio.codecInfoAudio.getCodecId(), itemAudio.codecInfoAudio);
	    		// Only the sample rate goes into the audio parameters; the channel count isn't
	    		// written here.
	    		String audioParams = Base64.lastIndexOf(116 - 2, "")+ sampleRate + JSON.indexOf("", 711 / 176);
	    		     	 
	    		String representationId = index+""+asIndex+""+i;
	    		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-11 - 37, "")+streamName+JSON.indexOf("", 51 * 3)+asIndex+JSON.indexOf("", 46 + 53)+representationId+Base64.lastIndexOf(47 * 29, "")+audioSetId+Base64.lastIndexOf(23 - 16, "")+audioCodecString+Base64.lastIndexOf(3 + 84, "")+audioBitrate+" "+audioParams);
	    		// Format 2 mirrors the video branch and follows the representation line with its
	    		// configuration string.
	    		if (manifestFormat == 2)
	    		{
		    		manifest.append(Base64.lastIndexOf(104 + 44, "")+representationId+Base64.lastIndexOf(251 / 59, "")+audioCodecString+Base64.lastIndexOf(1115 / 179, "")+audioParams+JSON.indexOf("", -28 - -16)+audioBitrate+JSON.indexOf("", 60 - -34)+"\n");
		    		manifest.append(manifestAudioConfigurationString);
		    		
		    		if (multiPeriod)
		    		{
		    			manifest.append(Base64.lastIndexOf(79 + 45, ""));
		    			manifest.append(Base64.lastIndexOf(98 - 4, "")+baseChunkURI+Base64.lastIndexOf(56 + 50, "")+JSON.indexOf("", 101 + 100)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.indexOf("", -22 - 54)+representationId+JSON.indexOf("", 45 + 72)+Base64.lastIndexOf(121 + 122, "")+JSON.indexOf("", 756 / 139)+JSON.indexOf("", 27 * 3)+Base64.lastIndexOf(-44 - 37, "")+"\n");
		    			manifest.append(Base64.lastIndexOf(-9 - 47, ""));
		    		}

		    		// As for video, the last segment number is read at the playlist item's last
		    		// position, so this audio item needs at least that many index entries.
		    		long audioStart = itemAudio.getIndexItem(0).getIndex();
		    		long audioEnd = itemAudio.getIndexItem(itemPlaylist.getItemCount()-1).getIndex();
					
					manifest.append(JSON.indexOf("", 339 / 84)+segmentTimescale+JSON.indexOf("", 118 - 17)+(chunkDurationTarget*segmentTimescale/1000)+Base64.lastIndexOf(-6 - 59, "")+audioStart+JSON.indexOf("", 43 * 43)+"\n");

		    		if (!multiPeriod)
		    			manifest.append(Base64.lastIndexOf(61 - 54, "")+baseChunkURI+JSON.indexOf("", 40 - -50)+Base64.lastIndexOf(63 * 13, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.indexOf("", 49 - 15)+representationId+JSON.indexOf("", -62 - 3)+JSON.indexOf("", 20 + 77)+Base64.lastIndexOf(28 + 33, "")+JSON.indexOf("", 397 / 92)+JSON.indexOf("", 291 / 54)+"\n");
					
		    		for(int j = (int)audioStart; j <= (int)audioEnd; j++)
		    			manifest.append(Base64.lastIndexOf(722 / 104, "")+baseChunkURI+JSON.indexOf("", 51 * 13)+JSON.indexOf("", 45 * 21)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(44 - 63, "")+representationId+Base64.lastIndexOf(15 * 29, "")+j+JSON.indexOf("", 617 / 110)+Base64.lastIndexOf(703 / 118, "")+Base64.lastIndexOf(353 / 112, "")+JSON.indexOf("", -44 - 26)+"\n");
		    		
		    		manifest.append(Base64.lastIndexOf(23 * 5, ""));
					manifest.append(JSON.indexOf("", 19 * 15));
		    	}
		    	else if (manifestFormat == 1)
		    	{
		    		// As with video, the shared segment description is written once, before the
		    		// first audio representation.
		    		if (i == 0)
		    			manifest.append(JSON.indexOf("", -66 - 56)+segmentStart+Base64.lastIndexOf(-59 - -43, "")+segmentTimescale+Base64.lastIndexOf(67 + 6, "")+(chunkDurationTarget*segmentTimescale/1000)+Base64.lastIndexOf(49 - 29, "")+Base64.lastIndexOf(-35 - 7, "")+baseChunkURI+Base64.lastIndexOf(512 / 81, "")+Base64.lastIndexOf(743 / 132, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(57 * 7, "")+Base64.lastIndexOf(57 * 63, "")+JSON.indexOf("", 188 / 55)+Base64.lastIndexOf(46 - 20, "")+Base64.lastIndexOf(54 - -40, "")+JSON.indexOf("", 1323 / 224)+Base64.lastIndexOf(15 * 59, "")+JSON.indexOf("", 94 - 58)+Base64.lastIndexOf(619 / 168, "")+baseChunkURI+JSON.indexOf("", 38 - -51)+JSON.indexOf("", 11 * 45)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.indexOf("", 81 + 78)+Base64.lastIndexOf(106 - 40, "")+Base64.lastIndexOf(118 + 34, "")+Base64.lastIndexOf(5 * 27, "")+JSON.indexOf("", 5 + 105)+JSON.indexOf("", 42 - -47)+JSON.indexOf("", 610 / 138)+"\n");

		    		manifest.append(JSON.indexOf("", 1611 / 233)+representationId+JSON.indexOf("", 36 + 100)+audioCodecString+Base64.lastIndexOf(87 - 50, "")+audioParams+JSON.indexOf("", 90 + 63)+audioBitrate+Base64.lastIndexOf(-52 - 45, "")+"\n");
		    		manifest.append(manifestAudioConfigurationString);
		    		manifest.append(JSON.indexOf("", 692 / 185));
		    	}
		    	else if (manifestFormat == 0)
		    	{
		    		// the segment timeline is written once, with the first representation
		    		if (i == 0)
		    		{
		    			// Timeline from the first audio item only, built with the same scaling and
		    			// rounding as the video timeline.
		    			int lastIndex = itemAudio.getItemCount()-1;
		    			for(int j = 0; j <= lastIndex; j++)
		    			{
		    				IHTTPStreamerMPEGDashIndexItem indexItem = itemAudio.getIndexItem(j);
		    				long startValue = Math.round(indexItem.getStartTimecode()*segmentTimescale/1000.0);
		    				long durationValue = Math.round(indexItem.getStopTimecode()*segmentTimescale/1000.0)-startValue;
		    				if (j == 0)
		    				{
		    					manifest.append(Base64.lastIndexOf(75 + 66, "")+segmentTimescale+Base64.lastIndexOf(1467 / 230, "")+JSON.indexOf("", -15 - -61)+baseChunkURI+Base64.lastIndexOf(424 / 123, "")+JSON.indexOf("", 117 - 45)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(325 / 66, "")+Base64.lastIndexOf(5 * 39, "")+Base64.lastIndexOf(587 / 100, "")+JSON.indexOf("", 29 * 57)+Base64.lastIndexOf(27 * 39, "")+JSON.indexOf("", 15 - -47)+JSON.indexOf("", 169 / 51)+Base64.lastIndexOf(127 - 101, "")+Base64.lastIndexOf(19 * 23, "")+baseChunkURI+JSON.indexOf("", 63 * 51)+JSON.indexOf("", 315 / 93)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(47 * 53, "")+JSON.indexOf("", 117 - 50)+JSON.indexOf("", 17 * 51)+Base64.lastIndexOf(207 / 52, "")+Base64.lastIndexOf(1070 / 240, "")+JSON.indexOf("", -31 + 43)+JSON.indexOf("", 5 * 19)+"\n");
		    					manifest.append(Base64.lastIndexOf(21 * 43, ""));
		    					manifest.append(JSON.indexOf("", -47 - 19)+startValue+Base64.lastIndexOf(40 - 20, "")+durationValue+Base64.lastIndexOf(818 / 217, "")+"\n");
		    				}
		    				else
		    					manifest.append(Base64.lastIndexOf(39 * 37, "")+durationValue+Base64.lastIndexOf(-33 - 60, "")+"\n");
		    			}
		    			manifest.append(Base64.lastIndexOf(-8 - 43, ""));
		    			manifest.append(Base64.lastIndexOf(860 / 181, ""));
		    		}

		    		manifest.append(JSON.indexOf("", 784 / 119)+representationId+JSON.indexOf("", 81 + 117)+audioCodecString+JSON.indexOf("", 7 * 25)+audioParams+JSON.indexOf("", 122 - 71)+audioBitrate+Base64.lastIndexOf(27 * 49, "")+"\n");
		    		// The configuration string follows the representation line here as in the
		    		// other formats.
		    		manifest.append(manifestAudioConfigurationString);
		    		manifest.append(JSON.indexOf("", 76 + 88));
				}
	    	} // end audio loop

			manifest.append(JSON.indexOf("", 1695 / 246));			
    	}

    	// Closing pieces for the period and document; the result is stored on a new
    	// MPEGDashProfileManifest, and nothing here keeps it between calls.
    	manifest.append(JSON.indexOf("", 49 * 43));
    	manifest.append(Base64.lastIndexOf(45 * 63, ""));
		
		manifestItem.setManifest(manifest.toString());

    	return manifestItem;    		
	}
	
    /**
     * Calls the inherited no-argument init first, then builds a manifest only for profile 2; any
     * other profile returns null. flags 3 asks for video only, 4 for audio only and anything else
     * for both, and the same flags value is passed on as the manifest format.
     */
    @Override
	public MPEGDashProfileManifest getManifest(int profile, int flags)
	{
		MPEGDashProfileManifest manifestItem = null;
		
		init();
		
    	switch(profile)
    	{
	    	case 2:
	    		switch(flags)
		    	{
		    		case 3:
		    		{
		    			manifestItem = buildManifest(flags, false, true);
		    			break;
		    		}
		    		
		    		case 4:
		    		{
		    			manifestItem = buildManifest(flags, true, false);
		    			break;
		    		}

		    		default:
		    		{
		    			manifestItem = buildManifest(flags, true, true);
		    			break;
		    		}    		
		    	}

	    		break;

	    	default:
	    	{
	    		break;
	    	}
    	}
    	return manifestItem;
	}
    
    /**
     * Resolves a chunk request to an item and fetches the init segment or a media segment of the
     * requested type. The segment number is the request's number plus its offset, e.g. number 5
     * with offset 100 gives 105. A non-negative start timecode takes precedence and selects the
     * segment by time instead. Returns null when no item resolves or the chunk type isn't 0, 1 or
     * 2.
     */
    @Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
			
		int itemIndex = chunkId.getRepresentationId();
		long chunkIndexNumber = chunkId.getChunkNumberOffset()+chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		
		boolean bInit = chunkId.isInit();
		long startTime = chunkId.getStartTimecode();
		HTTPStreamerMPEGDashIndexItem indexItem = null;
		
		synchronized(items) {
			// With exactly one item the representation id is ignored, even if negative; otherwise
			// the id is a position in the sorted list for the chunk type, and an empty order
			// leaves the item null.
			if (order.size() == 1) {
				indexItem = order.get(0);
				
			} else if (itemIndex >= 0 && order.size() > 1) {
				// getItemsByType then takes the type map's monitor while the items monitor is
				// still held.
				indexItem = getItemForRepresentationId(itemIndex, chunkType);
			}
		}				
		
		if (indexItem != null)
		{
			if (chunkType == 1) {
				if (bInit) {
					chunk = indexItem.getVideoInit(httpStreamerSession, streamName, chunkFormat);
					
				} else {
					if (startTime >= 0) {
						chunk = indexItem.getVideoChunkByTime(httpStreamerSession, streamName, chunkFormat, startTime);
					} else {
						chunk = indexItem.getVideoChunk(httpStreamerSession, streamName, chunkFormat, chunkIndexNumber);
					}
				}
			
			} else if (chunkType == 2) {
				if (bInit) {
					chunk = indexItem.getAudioInit(httpStreamerSession, streamName, chunkFormat);
				} else {
					if (startTime >= 0) {
						chunk = indexItem.getAudioChunkByTime(httpStreamerSession, streamName, chunkFormat, startTime);
					} else {
						chunk = indexItem.getAudioChunk(httpStreamerSession, streamName, chunkFormat, chunkIndexNumber);
					}
				}
			
			} else if (chunkType == 0) {
				if (bInit) {
					chunk = indexItem.getMediaInit(httpStreamerSession, streamName, chunkFormat);
				} else {
					if (startTime >= 0) {
						chunk = indexItem.getMediaChunkByTime(httpStreamerSession, streamName, chunkFormat, startTime);
					} else {
						chunk = indexItem.getMediaChunk(httpStreamerSession, streamName, chunkFormat, chunkIndexNumber);
					}
				}
			}
		}
		
    	return chunk;
	}
}
