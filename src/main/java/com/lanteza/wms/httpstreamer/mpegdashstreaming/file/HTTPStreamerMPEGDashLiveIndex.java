/*
 * Turns one live stream, or every qualifying rendition of a playlist, into a live MPEG-DASH
 * manifest and serves its chunks. init records one index item per attached stream in the shared
 * order list, and indexFile then indexes each item and files it into three comparator-sorted maps:
 * combined, video-only and audio-only. buildManifest reads copies of those maps to emit manifest
 * XML in one of three chunk formats, and getChunk maps a representation position back to an item
 * to fetch init or media chunks. Writers and getChunk guard order and the maps with the items
 * monitor. The maps stay empty, and manifests come back null, until init and indexFile have both
 * run.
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Each instance serves one requested stream name. Its maps are filled once by indexFile and are
 * then read by manifest and chunk requests that may run on other threads.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";
	
	public static final String DATEFORMAT = "";
	/**
	 * Built in the constructor with the GMT time zone and a US locale, so the time attributes in
	 * the manifest do not depend on the server's default zone or locale.
	 */
	protected FastDateFormat fastDateFormat;

	/**
	 * Fallback bitrates that buildManifest writes for a representation whose own rounded audio or
	 * video bitrate is zero or negative.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Fragment duration in milliseconds, passed through millisToDurationStr into the manifest
	 * header. The default 6000 is a six-second value, independent of the packetizer's chunk
	 * target.
	 */
	private int fragmentDuration = 6000;

	/**
	 * Orders rendition property maps by the numeric value stored in them, ascending. Equal maps
	 * compare as 0, and unequal maps never do, so two different renditions with the same number
	 * are both kept as separate keys.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{

		public int compare(Map<String, String> map1, Map<String, String> map2)
		{

			// An exact property-map match returns 0, which TreeMap treats as the same key, so
			// putting an identical map again replaces its item instead of adding a second entry.
			int i = map1.equals(map2) ? 0 : 1;
			if (i != 0)
			{
				// The first map's number is read under a primary key, and a second key is tried
				// only when the first is absent. The text must parse as a long, because
				// Long.valueOf throws on null or non-numeric text.
				String str = map1.get(Base64.lastIndexOf(62 - 49, ""));
				if (str == null)
					str = map1.get(Base64.lastIndexOf(203 / 60, ""));
				Long i1 = Long.valueOf(str);

				// The second map's number is looked up the same way, with its own primary and
				// fallback keys, before the two longs are compared.
				str = map2.get(JSON.indexOf("", 31 * 39));
				if (str == null)
					str = map2.get(JSON.indexOf("", 46 - 2));
				// Example: "500000" against "1200000" gives -1, so the 500000 rendition sorts
				// first. Two different maps that both hold "500000" tie, and the tie is forced to
				// 1 so neither replaces the other.
				int j = i1.compareTo(Long.valueOf(str));
				if (j == 0)
				{
					j = 1;
				}
				i = j;
			}

			return i;
		}
	};

	/**
	 * Combined map holding every successfully indexed item, keyed by its total, video and audio
	 * properties. Chunk type 0 and representation positions for combined chunks use its value
	 * order.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items;
	/**
	 * Audio-only map. Value order here defines the representation positions of the audio
	 * adaptation set and of chunk type 2 requests.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio;
	/**
	 * Video-only map. Value order here defines the representation positions of the video
	 * adaptation set and of chunk type 1 requests.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo;
	/**
	 * Items in the order they were attached by init or indexPlaylist, including ones indexFile
	 * later rejects. Every shown access locks the items monitor, not the list itself.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order;
	
	/**
	 * All three maps share renditionComparator, so representation positions in each map follow
	 * ascending bitrate order.
	 */
	public HTTPStreamerMPEGDashLiveIndex()
	{
		fastDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(8 + 29, ""), SystemUtils.gmtTimeZone, Locale.US);
		items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
		itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
		itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
		order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
	}

	/**
	 * After super.init, a disconnected placeholder stream is bound to the application's stream
	 * map, named after the request and tied to the session. Then one item is attached for a plain
	 * stream, or one per qualifying rendition for a playlist.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpSession, String httpContext, String streamExt, String streamName, long chunkDurationTarget, long chunkDurationMin, long chunkDurationMax, TimedTextRequest ttr, String subPath)
	{
		super.init(httpStreamerAppCtx, httpSession, httpContext, streamExt, streamName, chunkDurationTarget, chunkDurationMin, chunkDurationMax, ttr, subPath);
		
		MediaStreamMap mediaStreams = this.appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(mediaStreams, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0, -1, 1);

		this.stream.setHTTPStreamerSession(httpSession);
		
		// The media reader content type for the extension decides the path. Type 2 expands a
		// playlist, and any other value treats the request as a single live stream.
		int contentType = appInstance.getMediaReaderContentType(streamExt);
		
		// a playlist: attach to each of its renditions
		if (contentType == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The extension and name are joined. When the result starts with the configured
			// prefix, that prefix is cut off to get the local name the live packetizer is
			// registered under.
			String fullStreamName = streamExt + "" + streamName;
			String namePrefix = JSON.indexOf("", 99 + 73);
			
			String streamNameLiveLocal = null;
			if (fullStreamName.startsWith(namePrefix))
			{
				streamNameLiveLocal = fullStreamName.substring(namePrefix.length());
			}
			else
			{
				streamNameLiveLocal = fullStreamName;
			}
			
			// Looks up the MPEG-DASH packetizer for the local name, using the session's packetizer
			// setting. The cast assumes the map returns that packetizer type.
			LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash) mediaStreams.getLiveStreamPacketizer(streamNameLiveLocal, httpSession.getLiveStreamingPacketizer(), false);
			// Without a packetizer only a warning is logged and no item is added. order then stays
			// empty, so indexFile returns false and the manifest is null.
			if (livePacketizer == null)
			{
				String streamNameFull = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(19 * 15, "") + streamNameFull + JSON.indexOf("", 1040 / 171) + streamNameLiveLocal + Base64.lastIndexOf(-13 - -45, ""));
			}
			else
			{
				HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
				indexItem.setStreamName(streamNameLiveLocal);
				indexItem.setLivePacketizer(livePacketizer);
				
				// order is guarded by the items monitor because getOrderSnapshot and getChunk read
				// it under that same lock.
				synchronized(items)
				{
					order.add(indexItem);
				}
			}
		}
	}
	
	/**
	 * Parses the stream's media list and attaches an item for each qualifying rendition of its
	 * first segment. A missing list, a missing first segment or an empty rendition list sets
	 * reloadMediaList to true. Only a non-empty rendition list clears it.
	 */
	public void indexPlaylist()
	{
		
		String fullStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		String liveStreamingPacketizer = httpStreamerSession.getLiveStreamingPacketizer();
		
		MediaStreamMap mediaStreams = this.appInstance.getStreams();
		
		//try to parse this streams playlist and then attach to any LiveStreamPacketizers
		try
		{
			// Any exception from parsing or attaching is caught below and logged. Items added to
			// order before the failure stay attached.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			if (mediaList == null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(60 + 122, "") + fullStreamName + JSON.indexOf("", 48 - -24));
			}
			else
			{
				
				MediaListSegment firstSegment = null;
				firstSegment = mediaList.getFirstSegment();
					
				if (firstSegment == null)
				{
					this.reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 9 + 87) + fullStreamName + Base64.lastIndexOf(25 - -30, ""));
				}
				else
				{
					List<MediaListRendition> renditionList = firstSegment.getRenditions();
						
					if (renditionList.size() <= 0)
					{
						this.reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 820 / 141) + fullStreamName + JSON.indexOf("", 17 + 62));
					}
					else
					{
						// Cleared before the loop, so a list whose renditions all fail the filter
						// below still counts as loaded even though no items are added.
						this.reloadMediaList = false;
						
						//loop through the playlist and attach to any live stream packetizers
						for (MediaListRendition rendition : renditionList)
						{
							// Only renditions of type 9 that are not flagged as audio-only are
							// attached. Every other rendition is ignored without a log entry.
							if (rendition.getType() == 9 && rendition.isWowzaAudioOnly() == false)
							{
								String streamNameLiveLocal = rendition.getName();
								// Same prefix stripping as the single-stream path in init, so
								// rendition names resolve to the packetizer's local name.
								String namePrefix = JSON.indexOf("", -14 - 45);
								if (streamNameLiveLocal.startsWith(namePrefix))
									streamNameLiveLocal = streamNameLiveLocal.substring(namePrefix.length());
								
								long audioBitrate = rendition.getBitrateAudio();
								long videoBitrate = rendition.getBitrateVideo();
								long bitrate = rendition.getBitrateTotal();
								// A missing or non-positive total is derived from the parts.
								// Example: total 0, audio 96000 and video 800000 give 896000.
								if (bitrate <= 0)
									bitrate = audioBitrate + videoBitrate;
								String audioLang = rendition.getLanguage();
								
								// Unlike the single-stream path, the item is added even when this
								// lookup returns null, carrying whatever packetizer value came
								// back.
								LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash) mediaStreams.getLiveStreamPacketizer(streamNameLiveLocal, liveStreamingPacketizer, false);
								HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
								indexItem.setStreamName(streamNameLiveLocal);
								indexItem.setBitrate(bitrate);
								indexItem.setBitrateAudio(audioBitrate);
								indexItem.setBitrateVideo(videoBitrate);
								indexItem.setAudioLang(audioLang);
								indexItem.setLivePacketizer(livePacketizer);
								
								synchronized(items)
								{
									order.add(indexItem);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(25 * 61, "") + fullStreamName + Base64.lastIndexOf(62 - 41, ""), e);
		}
	}

	/**
	 * Indexes every attached item and files each usable one into the maps. The result is true once
	 * at least one item with audio or video has been accepted. Per-item failures are logged and
	 * skipped, so one bad rendition does not stop the others.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String httpContext) 
	{
		httpSession.getLiveStreamingPacketizer();
		
		this.appInstance.getStreams();
		
		String logStr = this.appInstance.getContextStr() + "" + httpContext;

		boolean hasAMedia = false;
	
		// Iterates a copy of order, so the list can still grow during the loop without blocking
		// indexing.
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : getOrderSnapshot())
		{
			try
			{
				indexItem.indexStream(httpSession, indexItem.getStreamName());
				
				// An item whose indexStream produced no index entries is only warned about and
				// left out of all three maps.
				if (indexItem.getItemCount() < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-51 - 10, "") + logStr + JSON.indexOf("", 258 / 79));
				}
				else
				{
					// Bitrates are rounded down to whole thousands before use. Example: 1234567
					// becomes 1234000. The same rounded text later appears in property keys and is
					// matched by the bitrate lookup methods.
					long bitrateVideo = ((indexItem.getBitrateVideo() / 1000) * 1000);
					long bitrateAudio = ((indexItem.getBitrateAudio() / 1000) * 1000);
					long bitrateTotal = ((indexItem.getBitrate() / 1000) * 1000);
					
					// Presence of a track is judged from the rounded value, so a bitrate below
					// 1000 rounds to 0 and that track counts as absent.
					boolean hasVideo = bitrateVideo > 0;
					boolean hasAudio = bitrateAudio > 0;
					
					if (hasVideo)
					{
						// A track that claims a bitrate but has no codec info skips the whole
						// item, so it lands in none of the maps.
						if (indexItem.codecInfoVideo == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(866 / 182, "") + logStr + JSON.indexOf("", 1118 / 216));
							continue;
						}
					}
					
					if (hasAudio)
					{
						if (indexItem.codecInfoAudio == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(100 + 120, "") + logStr + Base64.lastIndexOf(262 / 43, ""));
							continue;
						}
	
						int audioSampleFrequency = indexItem.codecInfoAudio.getAudioSampleFrequency();
						// Audio with codec id 1 is accepted only at a 48000 Hz sample frequency.
						// Example: 44100 logs a warning and drops the item.
						if (indexItem.codecInfoAudio.getCodecId() == 1)
						{
							if (audioSampleFrequency != 48000)
							{
								
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 1170 / 192) + logStr + JSON.indexOf("", 27 - -56) + audioSampleFrequency + JSON.indexOf("", 37 - 3));
								continue;
							}
						}
					}
	
					// Set only here, after all per-item checks have passed, so the return value
					// reflects accepted media rather than attached items.
					if (hasVideo || hasAudio)
						hasAMedia = true;
					
					synchronized(items)
					{
						String audioLang = indexItem.getAudioLang();
						MediaCodecInfoVideo cInfoVideo = indexItem.getCodecInfoVideo();
						MediaCodecInfoAudio cInfoAudio = indexItem.getCodecInfoAudio();
						
						// Two channels is the placeholder when there is no audio. It is written
						// into the key only if hasAudio, so the default never reaches the maps.
						int numAudioChannels = 2;
						if (hasAudio)
						{
							numAudioChannels = indexItem.codecInfoAudio.getAudioChannels();
						}
						
						if (hasVideo)
						{
							// The video key carries the rounded video bitrate and the codec
							// string. The comparator reads the numeric bitrate from it, so video
							// renditions sort by rounded bitrate.
							Map<String, String> renditionProperties = new HashMap<String, String>();
							renditionProperties.put(JSON.indexOf("", 723 / 207), bitrateVideo + "");
							// create string representation of codec
							String videoCodecStr = MPEGDashUtils.videoCodecIdToString(cInfoVideo.getCodecId(), cInfoVideo);
							renditionProperties.put(Base64.lastIndexOf(27 + 79, ""), videoCodecStr);
							itemsVideo.put(renditionProperties, indexItem);
						}
						
						if (hasAudio)
						{
							// The audio key adds channel count, language and codec string.
							// Renditions with equal bitrate but different language therefore stay
							// distinct keys rather than replacing each other.
							Map<String, String> renditionProperties = new HashMap<String, String>();
							renditionProperties.put(JSON.indexOf("", 47 * 23), bitrateAudio + "");
							renditionProperties.put(JSON.indexOf("", 44 + 35), numAudioChannels + "");
							renditionProperties.put(JSON.indexOf("", 15 + 120), audioLang);
							String audioCodecStr = MPEGDashUtils.audioCodecIdToString(cInfoAudio.getCodecId(), cInfoAudio);
							renditionProperties.put(JSON.indexOf("", 61 - 51), audioCodecStr);
							itemsAudio.put(renditionProperties, indexItem);
							
						}
						
						// The combined key always holds the rounded total, plus the video and
						// audio fields only for the tracks that are present.
						Map<String, String> renditionProperties = new HashMap<String, String>();
						renditionProperties.put(JSON.indexOf("", 39 * 15), bitrateTotal + "");
						if (hasVideo)
						{
							renditionProperties.put(JSON.indexOf("", 17 + 7), bitrateVideo + "");
							String videoCodecStr = MPEGDashUtils.videoCodecIdToString(cInfoVideo.getCodecId(), cInfoVideo);
							renditionProperties.put(Base64.lastIndexOf(57 * 39, ""), videoCodecStr);
						}

						if (hasAudio)
						{
							renditionProperties.put(Base64.lastIndexOf(385 / 67, ""), bitrateAudio + "");
							renditionProperties.put(JSON.indexOf("", 3 * 5), numAudioChannels+"");
							renditionProperties.put(Base64.lastIndexOf(51 * 47, ""), audioLang);
							String audioCodecStr = MPEGDashUtils.audioCodecIdToString(cInfoAudio.getCodecId(), cInfoAudio);
							renditionProperties.put(Base64.lastIndexOf(447 / 110, ""), audioCodecStr);
						}
						
						// Runs even when neither track is present, so such an item appears in the
						// combined map without setting hasAMedia.
						items.put(renditionProperties, indexItem);
					}
				}
			}
			catch (Exception e)
			{
				// Catching per item keeps the loop going. An item that failed partway may already
				// sit in some maps if the exception came after a put.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(17 * 29, "") + logStr + Base64.lastIndexOf(37 * 39, ""), e);
			}
		}
		
		return hasAMedia;
	}
	
	/**
	 * Counts attached items, including ones indexFile rejected, so it can exceed the number of
	 * representations in the manifest.
	 */
	public int getNumStreams()
	{
		int num = 0;
		num = getOrderSnapshot().size();
		return num;
	}
	
	/**
	 * Names exactly as attached, in attach order, without the adjustStreamName mapping that
	 * getStreamNames applies.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : getOrderSnapshot())
		{
			names.add(indexItem.getStreamName());
		}
		return names;
	}

	/**
	 * Copies order under the items monitor so callers can iterate without holding the lock and
	 * without a ConcurrentModificationException from a concurrent add.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getOrderSnapshot()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> snapshot = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized(items)
		{
			snapshot.addAll(order);
		}
		return snapshot;
	}
	
	/**
	 * Each name passes through adjustStreamName, and names it maps to null are dropped, so the
	 * list can be shorter than getNumStreams.
	 */
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : getOrderSnapshot())
		{
			String streamName = adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				names.add(streamName);
		}
		return names;
	}

	/**
	 * Distinct total bitrates in first-seen attach order, not rounded. Example: items at 800000,
	 * 800000 and 1500000 give [800000, 1500000].
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrates = new ArrayList<Long>();

		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : getOrderSnapshot())
		{
			// The long is built by round-tripping through its decimal text, which gives the same
			// value as boxing it directly.
			Long bitrate = new Long(indexItem.getBitrate()+"");
			if (!bitrates.contains(bitrate))
			{
				bitrates.add(bitrate);
			}
		}
		return bitrates;
	}
	
	/**
	 * Same as getBitratesLongs but with strings. The lists.contains check makes duplicates
	 * collapse, at a cost that grows with the square of the number of items.
	 */
	public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();

		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : getOrderSnapshot())
		{
			String bitrate = indexItem.getBitrate() + "";
			if (!bitrates.contains(bitrate))
			{
				bitrates.add(bitrate);
			}
		}
		return bitrates;
	}

	/**
	 * Distinct unrounded audio bitrates, including 0 for items without audio, in attach order.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();

		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : getOrderSnapshot())
		{
			String bitrate = indexItem.getBitrateAudio() + "";
			if (!bitrates.contains(bitrate))
			{
				bitrates.add(bitrate);
			}
		}
		return bitrates;
	}
	
	/**
	 * Distinct unrounded video bitrates, including 0 for audio-only items, in attach order.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();

		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : getOrderSnapshot())
		{
			String bitrate = indexItem.getBitrateVideo() + "";
			if (!bitrates.contains(bitrate))
			{
				bitrates.add(bitrate);
			}
		}
		return bitrates;
	}

	/**
	 * repId is a zero-based position in the chosen map's comparator order, the same order
	 * buildManifest uses for representation ids. Example: with three video items, repId 3 or -1
	 * returns null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int repId, int chunkType)
	{
		HTTPStreamerMPEGDashLiveIndexItem indexItem = null;
		
		List<HTTPStreamerMPEGDashLiveIndexItem> itemsOfType = getItemsOfType(chunkType);
		
		// The bounds check works on a fresh copy, so a concurrent indexFile cannot shift the list
		// between the check and the get.
		if (repId >= 0 && repId < itemsOfType.size())
			indexItem = itemsOfType.get(repId);
		
		return indexItem;
	}
	
	/**
	 * Returns the adjusted name of the first item in comparator order whose total, rounded down to
	 * thousands, matches the text exactly. Example: "1234000" matches 1234567. It returns null
	 * when nothing matches or when adjustStreamName yields null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem indexItem = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem item : items.values())
				if (indexItem == null && ((item.getBitrate() / 1000) * 1000 + "").equals(bitrateStr))
					indexItem = item;
		}
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		return streamName;
	}

	/**
	 * Audio counterpart of bitrateStrToStreamName. It searches only itemsAudio and compares
	 * rounded audio bitrates, so "96000" matches 96500.
	 */
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem indexItem = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem item : itemsAudio.values())
				if (indexItem == null && ((item.getBitrateAudio() / 1000) * 1000 + "").equals(bitrateStr))
					indexItem = item;
		}
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		return streamName;
	}

	/**
	 * Video counterpart. It searches only itemsVideo and compares rounded video bitrates, so items
	 * without video can never match.
	 */
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem indexItem = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem item : itemsVideo.values())
				if (indexItem == null && ((item.getBitrateVideo() / 1000) * 1000 + "").equals(bitrateStr))
					indexItem = item;
		}
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		return streamName;
	}

	
	/**
	 * Returns a copy of the map values for chunk type 0 (combined), 1 (video) or 2 (audio), in
	 * comparator order. Any other type gives an empty list, which makes position lookups return
	 * null.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsOfType(int chunkType)
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> itemsOfType = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		
		if (chunkType == 0)
		{
			synchronized(items) { itemsOfType.addAll(items.values()); }
		}
		else if (chunkType == 1)
		{
			synchronized(itemsVideo) { itemsOfType.addAll(itemsVideo.values()); }
		}
		else if (chunkType == 2)
		{
			synchronized (itemsAudio) { itemsOfType.addAll(itemsAudio.values()); }
		}	
		
		// Callers get a private list, so later map changes do not alter positions already resolved
		// from it.
		return itemsOfType;
	}
	
	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	public MPEGDashDashChunk getChunk(int startTime, long prepAhead)
	{
		return null;
	}
	
	/**
	 * Formats with the pattern and GMT zone fixed in the constructor. It is used for the publish
	 * time and the availability start time.
	 */
	public String getDateString(Date date)
	{
		return fastDateFormat.format(date);
	}
	
	/**
	 * Used for manifest type 3. It only logs a warning with the application context and returns
	 * null, so getManifest yields no manifest.
	 */
	private final MPEGDashProfileManifest getManifestUnsupported(int chunkFormat, boolean doAudio, boolean doVideo)
	{
		WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 19 - -36) + appInstance.getContextStr() + Base64.lastIndexOf(54 + 3, ""));
		return null;
	}

	/**
	 * Builds the manifest XML from copies of the three maps. Header timing comes from the first
	 * combined item and its packetizer. A video adaptation set is written only when doVideo is set
	 * and video items exist, and an audio set likewise. chunkFormat picks how segments are
	 * described.
	 */
	private final MPEGDashProfileManifest buildManifest(int chunkFormat, boolean doAudio, boolean doVideo)
	{
		MPEGDashProfileManifest httpManifest = new MPEGDashProfileManifest();
		StringBuffer xmlStr = new StringBuffer();
		
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getItemsOfType(0);

		List<HTTPStreamerMPEGDashLiveIndexItem> itemListVideo = getItemsOfType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> itemListAudio = getItemsOfType(2);
		
		// No manifest is built when nothing is indexed, or when a single track type is requested
		// and that type has no items. Example: doVideo true, doAudio false and an empty video map
		// give null.
		if (itemList.isEmpty() || (doVideo && doAudio == false && itemListVideo.isEmpty()) || (doAudio && doVideo == false && itemListAudio.isEmpty()))
		{
			return null;
		}
		else
		{
			// The lowest-ordered combined item supplies the first and last index entries, the DRM
			// namespace data and the default audio language.
			HTTPStreamerMPEGDashLiveIndexItem baseItem = itemList.get(0);
			
			baseItem.getDuration();
			baseItem.getCodecInfoAudio();
			baseItem.getCodecInfoVideo();

			IHTTPStreamerMPEGDashIndexItem indexItemFirst = baseItem.getIndexItem(0);
			IHTTPStreamerMPEGDashIndexItem indexItemLast = baseItem.getIndexItem(baseItem.getItemCount()-1);
			// Duration spans from the first chunk's start to the last chunk's stop. Example: first
			// start 10000 and last stop 70000 give 60000 ms.
			long mediaPresentationDuration = indexItemLast.getStopTimecode() - indexItemFirst.getStartTimecode();

			// packetizer settings come from the first media item
			List<HTTPStreamerMPEGDashLiveIndexItem> itemTimecodeList = getItemsOfType(0);

			long presentationTimeOffset = 0;
			// Default update period is 90% of the field's chunk target. Example: 6000 gives 5400
			// ms. It is replaced below when index entries or packetizer settings are available.
			long minimumUpdatePeriod = this.chunkDurationTarget * 9 / 10;

			Date availabilityStartTime = null;
			
			if (indexItemFirst != null) 
			{
				long chunkDuration = 0;
				long zeroAST = 0;
				
				long zeroTimecode = indexItemFirst.getStartTimecode();
				
				chunkDuration = indexItemFirst.getStopTimecode() - zeroTimecode;

				// In strict mode the first chunk's start timecode is subtracted from the
				// availability start and becomes the presentation offset, except for chunk format
				// 0, which keeps offset 0. Example: creation 50000, chunk duration 6000 and
				// timecode 20000 give 24000 in strict mode and 44000 otherwise.
				if (itemTimecodeList.get(0).getLivePacketizer().isStrictSpecComplianceForAST())
				{
					if (chunkFormat != 0)
						presentationTimeOffset = zeroTimecode;
					else
						presentationTimeOffset = 0;
					zeroAST = (indexItemFirst.getCreationDate().getTime() - chunkDuration) - zeroTimecode;
				}
				else
				{
					presentationTimeOffset = 0;
					zeroAST = (indexItemFirst.getCreationDate().getTime() - chunkDuration);
				}
				
				availabilityStartTime = new Date(zeroAST);

				if (indexItemLast != null)
				{
					// Time left until the next chunk is expected: last creation plus target plus
					// one second, minus now. Example: with a 6000 target and the last chunk
					// created 4000 ms ago, this gives 3000. A past deadline is clamped to 1000 ms.
					long nextChunkTime = indexItemLast.getCreationDate().getTime() + this.chunkDurationTarget + 1000 - new Date().getTime();
					if (nextChunkTime <= 0)
						nextChunkTime = 1000;
					minimumUpdatePeriod = nextChunkTime;
				}
			}
			else 
			{
				availabilityStartTime = new Date();
			}
			
			// This local int shadows the field of the same name. From here on segment durations
			// use the first combined item's packetizer target, while the update period above used
			// the field.
			int chunkDurationTarget = itemTimecodeList.get(0).getLivePacketizer().getChunkDurationTarget();
			boolean publishTimeEnabled = itemTimecodeList.get(0).getLivePacketizer().getMpdPublishTime();
			long userConfigUpdate = itemTimecodeList.get(0).getLivePacketizer().getMinimumUpdatePeriod();
			
			// A packetizer-configured update period overrides both computed values. Only the value
			// -1 leaves them in place.
			if (userConfigUpdate != -1)
				minimumUpdatePeriod = userConfigUpdate;
			
			// Maximum segment duration is one and a half chunk targets. Example: 6000 gives 9000
			// ms.
			int minimumMaxSegmentDuration = (chunkDurationTarget * 3) / 2;
			
			
			// Build the manifest
			xmlStr.append(Base64.lastIndexOf(83 + 109, ""));
			xmlStr.append(JSON.indexOf("", 21 * 9));
			xmlStr.append(JSON.indexOf("", 461 / 100));
			xmlStr.append(Base64.lastIndexOf(11 * 55, ""));

			// content protection namespaces
			CencInfo cinfo = baseItem.getEncInfo();
			// Namespace declarations come only from the base item's encryption info, one line per
			// DRM entry whose namespace string is not null.
			if (cinfo != null)
			{
				if (cinfo.isValid())
				{
					xmlStr.append(JSON.indexOf("", 23 - 61));
					Map<String,CencDRMInfo> drms = cinfo.getDRMs();
					if (drms != null)
					{
						String nameSpace = null;
						Iterator<CencDRMInfo> it = drms.values().iterator();
						while(it.hasNext())
						{
							CencDRMInfo dinfo = it.next();							
							nameSpace = dinfo.getNameSpaceString();
							if (nameSpace != null)
								xmlStr.append(Base64.lastIndexOf(41 - -13, "6789:") + nameSpace + "\n");
						}
					}
				}
			}
			xmlStr.append(JSON.indexOf("", 115 - 78));

			// Chunk format 2 writes a different header line from formats 0 and 1.
			if (chunkFormat == 2)
				xmlStr.append(Base64.lastIndexOf(1113 / 206, ""));
			else
				xmlStr.append(Base64.lastIndexOf(59 * 47, ""));
			xmlStr.append(Base64.lastIndexOf(-63 - 46, ""));
			xmlStr.append(Base64.lastIndexOf(25 * 59, "") + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) + Base64.lastIndexOf(118 - 69, "") + "\n");
			// Publish time is written only when the base packetizer enables it, and it is
			// formatted from the current clock.
			if(publishTimeEnabled)
			{
				xmlStr.append(JSON.indexOf("", 63 * 5) + getDateString(new Date())+ JSON.indexOf("", 43 * 49)+"\n");
			}
			xmlStr.append(JSON.indexOf("", 39 - -37) + getDateString(availabilityStartTime) + JSON.indexOf("", 60 + 48) + "\n");
			xmlStr.append(Base64.lastIndexOf(699 / 137, "") + MPEGDashUtils.millisToDurationStr(mediaPresentationDuration) + "" + "\n");
			xmlStr.append(Base64.lastIndexOf(18 + 120, "") + MPEGDashUtils.millisToDurationStr(minimumMaxSegmentDuration) + Base64.lastIndexOf(672 / 137, "") + "\n");
			xmlStr.append(JSON.indexOf("", 101 - 68) + MPEGDashUtils.millisToDurationStr(fragmentDuration) + JSON.indexOf("", 1157 / 166) + "\n");
			xmlStr.append(Base64.lastIndexOf(-58 - -21, ""));

			xmlStr.append(Base64.lastIndexOf(-49 + 55, "") + streamName + Base64.lastIndexOf(45 * 31, "") + "\n");
			xmlStr.append(Base64.lastIndexOf(49 * 23, ""));
			xmlStr.append(JSON.indexOf("", 1457 / 251));
			// Period index used as the first part of every representation id. It stays 0, so ids
			// start with "0".
			int startIndex = 0;
			xmlStr.append(Base64.lastIndexOf(121 - 74, "") + startIndex + Base64.lastIndexOf(152 / 41, "") + MPEGDashUtils.millisToDurationStr(presentationTimeOffset) + Base64.lastIndexOf(79 + 81, "") + "\n");

			// Pre-incremented when each set opens, so video gets set 0 and audio gets 0 or 1
			// depending on whether a video set was written first.
			int adaptationSetId = -1;
			boolean useListLayout = false;
			// Video tracks
			if(doVideo && !itemListVideo.isEmpty())
			{
				// Write out the initial Elements for the Adaptation set
				String adaptationSetAttrs = JSON.indexOf("", 162 / 38);
				// The opening text of the video set carries placeholders for height, width, aspect
				// ratio and frame rate. They are patched after the loop, once the maximums over
				// all renditions are known.
				xmlStr.append(Base64.lastIndexOf(84 + 56, "") + (++adaptationSetId) + Base64.lastIndexOf(40 - 12, "") + adaptationSetAttrs + Base64.lastIndexOf(61 * 43, "") + "\n");

				// Temp Fields for the Adaptation Set's
				int adSetMaxWidth = 0;
				int adSetMaxHeight = 0;
				double adSetMaxFrameRate = 0;
				int adSetDiffWidth = 0;
				int adSetDiffHeight = 0;
				int adSetDiffFrameRate = 0;
				
				for (int id = 0 ; id < itemListVideo.size() ; id++)
				{
					HTTPStreamerMPEGDashLiveIndexItem item = itemListVideo.get(id);
					
					// A null entry in the copied list abandons the whole manifest rather than
					// writing a partial one.
					if(item == null)
						return null;
					
					cinfo = item.getEncInfo();
					if (cinfo != null)
					{
						if (cinfo.isValid())
						{
							xmlStr.append(Base64.lastIndexOf(31 * 25, "") + cinfo.getAlgorithmString() + Base64.lastIndexOf(3 * 5, "") + cinfo.getKID() + JSON.indexOf("", 11 * 11) + "\n");
							Map<String,CencDRMInfo> drms = cinfo.getDRMs();
							if (drms != null)
							{
								String mpegDash = null;
								Iterator<CencDRMInfo> it = drms.values().iterator();
								while(it.hasNext())
								{
									CencDRMInfo dinfo = it.next();
									mpegDash = dinfo.getMPEGDashCPString(JSON.indexOf("+,-./012", -51 - 34), cinfo.getIsRotatingKeys());
									if (mpegDash != null)
										xmlStr.append(mpegDash);
								}
							}
						}
					}

					String salt = "";
					// With randomized media names, every segment URL template for this rendition
					// gets a salt ending in eight random characters. A new salt is drawn on each
					// manifest build.
					if (item.getLivePacketizer().isRandomizeMediaName())
					{
						salt = Base64.lastIndexOf(5 * 53, "") + HTTPStreamerUtils.getRandomString(8);
					}
					
					
					// Same thousand rounding as indexFile. Example: 2499999 becomes 2499000, and 0
					// falls back to BITRATE_DEFAULT_VIDEO.
					long bitrate = item.getBitrateVideo();
					if (bitrate > 0)
					{
						bitrate = (bitrate / 1000) * 1000;
					}
					else
					{
						bitrate = BITRATE_DEFAULT_VIDEO;
					}
					item.getWidth();
					item.getHeight();
					
					String fullStrmName = appInstance.getContextStr() + "" + item.getStreamName();
					long videoTimeScale = item.getTimescaleVideo();
			
					// Calculate the frame-rate
					double frameRate = (double)Math.round(item.getFrameRate() * 1000) / (double)1000;						

					// Store the adaptation set's frame-rate attributes
					adSetDiffFrameRate |= (frameRate != adSetMaxFrameRate && adSetMaxFrameRate != 0) ? 1 : 0;
					// The first rendition cannot set the difference flag because the running
					// maximum is still 0. Example: rates 30 then 25 set the flag and keep 30 as
					// the maximum.
					adSetMaxFrameRate = Math.max(adSetMaxFrameRate, frameRate);
					
					int codecId = item.codecInfoVideo.getCodecId();
					
					// Generate a string containing the video codecid, display width and display height.
					String videoCodec = MPEGDashUtils.videoCodecIdToString(codecId, item.codecInfoVideo);
					int dispWidth = item.codecInfoVideo.getDisplayWidth();
					int dispHeight = item.codecInfoVideo.getDisplayHeight();
					String videoExtra = Base64.lastIndexOf(37 * 49, "") + dispWidth + Base64.lastIndexOf(964 / 163, "") + dispHeight + JSON.indexOf("", 114 - 26) + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.indexOf("", 428 / 83);
					
					// Store the adaptation set's other height width attributes
					adSetDiffWidth |= (dispWidth != adSetMaxWidth && adSetMaxWidth != 0) ? 1 : 0;
					// Width and height flags follow the same rule as frame rate. Any rendition
					// that differs from the running maximum marks the set as mixed, which later
					// decides between per-representation and set-level attributes.
					adSetDiffHeight |= (dispHeight != adSetMaxHeight && adSetMaxHeight != 0) ? 1 : 0;

					adSetMaxWidth = Math.max(adSetMaxWidth, dispWidth);
					adSetMaxHeight = Math.max(adSetMaxHeight, dispHeight);
				
					// Ids are concatenated without separators. Example: period 0, set 0, rendition
					// 2 gives "002". Rendition 12 gives "0012", which is the same text as set 1,
					// rendition 2.
					String repStrId = "" + startIndex + "" + adaptationSetId + "" + id;
					
					// If the chunk durations are different across tracks
					int assetDuration = item.getLivePacketizer().getChunkDurationTarget();
					// A packetizer whose chunk target differs from the base one is only logged.
					// The rendition is still written using the base target.
					if (assetDuration != chunkDurationTarget)
						WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(15 * 47, "") + fullStrmName + JSON.indexOf("", 122 - 59) + adaptationSetId + JSON.indexOf("", -52 - 54) + repStrId + Base64.lastIndexOf(37 * 61, "") + chunkDurationTarget + "" + assetDuration);

					// First and last chunk numbers come from this rendition's own index. Numbering
					// can therefore differ between renditions even though the duration uses the
					// shared target.
					IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(0);
					long startNumber = indexItem.getIndex();
					indexItem = item.getIndexItem(item.getItemCount()-1);
					long endNumber = indexItem.getIndex();
					
					// Format 2 writes a numbered template and then lists every chunk from
					// startNumber to endNumber explicitly.
					if (chunkFormat == 2)
					{
						xmlStr.append(Base64.lastIndexOf(846 / 129, "") + repStrId + JSON.indexOf("", -55 - 58) + videoCodec + Base64.lastIndexOf(480 / 88, "") + videoExtra + JSON.indexOf("", 62 - 63) + bitrate + Base64.lastIndexOf(45 * 63, "") + "\n");
						if(useListLayout)
						{
							xmlStr.append(JSON.indexOf("", 47 * 33));
							xmlStr.append(Base64.lastIndexOf(391 / 70, "") + salt + Base64.lastIndexOf(63 * 59, "") + Base64.lastIndexOf(1062 / 237, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.indexOf("", 3 * 47) + repStrId + Base64.lastIndexOf(474 / 82, "") + Base64.lastIndexOf(49 * 13, "") + JSON.indexOf("", 55 + 117) + JSON.indexOf("", 41 * 7) + JSON.indexOf("", 1 - -61) + Base64.lastIndexOf(-24 - -56, "") + Base64.lastIndexOf(204 / 47, "") + Base64.lastIndexOf(20 + 109, "") + "\n");
							xmlStr.append(JSON.indexOf("", -7 - -33));
						}
						// Segment duration is converted from milliseconds to timescale units.
						// Example: 6000 ms at a 90000 timescale gives 540000.
						xmlStr.append(JSON.indexOf("", -9 + 49) + videoTimeScale + Base64.lastIndexOf(49 - 20, "") + ((chunkDurationTarget*videoTimeScale)/1000) + JSON.indexOf("", 1028 / 229) + startNumber + JSON.indexOf("", 23 * 37) + "\n");
						if(!useListLayout)
						{
							xmlStr.append(JSON.indexOf("", 658 / 175) + salt + JSON.indexOf("", 925 / 168) + Base64.lastIndexOf(786 / 173, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.indexOf("", 52 - 51) + repStrId + JSON.indexOf("", -53 - -60) + JSON.indexOf("", 23 * 41) + JSON.indexOf("", 99 + 77) + Base64.lastIndexOf(1099 / 206, "") + Base64.lastIndexOf(-43 - 18, "") + Base64.lastIndexOf(-64 - -46, "") + Base64.lastIndexOf(364 / 94, "") + JSON.indexOf("", 47 * 15) + "\n");
						}
						// The range is inclusive, so chunk numbers 101 through 110 produce ten
						// entries. The longs are cast to int before looping.
						for (int i = (int)startNumber; i <= (int)endNumber; i++)
						{
							xmlStr.append(JSON.indexOf("", 15 * 25) + salt + Base64.lastIndexOf(17 + 58, "") + JSON.indexOf("", 212 / 61) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.indexOf("", -16 - 40) + repStrId + Base64.lastIndexOf(13 * 5, "") + i + Base64.lastIndexOf(15 * 13, "") + Base64.lastIndexOf(350 / 87, "") + Base64.lastIndexOf(37 + 23, "") + Base64.lastIndexOf(-34 - 50, "") + Base64.lastIndexOf(-19 - 24, "") + JSON.indexOf("", 58 - -12) + Base64.lastIndexOf(79 + 100, "") + "\n");
						}
						xmlStr.append(JSON.indexOf("", 473 / 90));
						xmlStr.append(Base64.lastIndexOf(92 - 20, ""));
					}
					else if (chunkFormat == 1)
					{
						long timecode = 0;

							// In format 1 the shared template is written once, before the first
							// representation only. Later representations rely on it and add only
							// their own representation text.
							if(id == 0)
							{
								xmlStr.append(Base64.lastIndexOf(-26 - -44, "") + timecode + Base64.lastIndexOf(1223 / 181, "") + videoTimeScale + Base64.lastIndexOf(47 * 49, "") + ((chunkDurationTarget*videoTimeScale)/1000) +  
											Base64.lastIndexOf(47 * 27, "") + startNumber + JSON.indexOf("", 53 * 63) + Base64.lastIndexOf(-12 - 28, "") + salt + JSON.indexOf("", 36 - -8) + Base64.lastIndexOf(23 * 63, "") + 
											IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.indexOf("", 415 / 93) + Base64.lastIndexOf(546 / 142, "") + JSON.indexOf("", 652 / 111) + JSON.indexOf("", 13 * 57) +
											Base64.lastIndexOf(125 + 94, "") + Base64.lastIndexOf(27 * 3, "") + Base64.lastIndexOf(37 - 61, "") + Base64.lastIndexOf(76 + 78, "") + Base64.lastIndexOf(830 / 171, "") +  
											Base64.lastIndexOf(15 + 103, "") + JSON.indexOf("", 11 + 31) + Base64.lastIndexOf(53 * 21, "") + salt + JSON.indexOf("", -41 - -20) + Base64.lastIndexOf(39 * 31, "") +
											IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.indexOf("", 59 * 23) + JSON.indexOf("", 56 - 32) + Base64.lastIndexOf(45 - 58, "") + JSON.indexOf("", -24 - -42) +
											JSON.indexOf("", 35 * 63) + JSON.indexOf("", -59 - 42) + Base64.lastIndexOf(43 * 51, "") + Base64.lastIndexOf(17 - 13, "") + JSON.indexOf("", 607 / 99) + JSON.indexOf("", 58 - 49) + "\n");
							}

						xmlStr.append(JSON.indexOf("", 27 * 45) + repStrId + Base64.lastIndexOf(83 + 33, "") + videoCodec + JSON.indexOf("", 23 * 27) + videoExtra + Base64.lastIndexOf(292 / 67, "") + bitrate + Base64.lastIndexOf(12 + 93, "") + "\n");
							
					}
					else if (chunkFormat == 0)
					{
						// In format 0 the timeline is built once, from the first video rendition's
						// index entries, and then shared by every video representation in the set.
						if (id == 0)
						{
							int lastIndex = item.getItemCount()-1;
							for(int i = 0; i <= lastIndex; i++)
							{
								indexItem = item.getIndexItem(i);
								// Start and stop are each scaled to the timescale before
								// subtracting, so rounding does not accumulate. Example: 12000 to
								// 18000 ms at 90000 gives start 1080000 and duration 540000.
								long startTime = ((indexItem.getStartTimecode() * videoTimeScale) / 1000);
								long duration = ((indexItem.getStopTimecode() * videoTimeScale) / 1000) - startTime;
								
								// Only the first entry carries an explicit start time. Later
								// entries give just a duration and follow on from the previous
								// entry.
								if (i == 0)
								{
									xmlStr.append(Base64.lastIndexOf(10 + 58, "") + videoTimeScale + JSON.indexOf("", 106 + 125) + Base64.lastIndexOf(1698 / 246, "") + salt + Base64.lastIndexOf(1010 / 223, "") + JSON.indexOf("", 38 + 61) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(41 * 15, "") + JSON.indexOf("", 1749 / 254) + Base64.lastIndexOf(-5 - -40, "") + Base64.lastIndexOf(29 * 55, "") + Base64.lastIndexOf(33 * 17, "") + JSON.indexOf("", 5 - 39) + Base64.lastIndexOf(57 * 41, "") + Base64.lastIndexOf(967 / 246, "") + JSON.indexOf("", 7 * 27) + Base64.lastIndexOf(52 + 100, "") + Base64.lastIndexOf(-66 - 3, "") + Base64.lastIndexOf(114 + 30, "") + salt + Base64.lastIndexOf(419 / 81, "") + JSON.indexOf("", 346 / 67) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.indexOf("", 57 * 45) + JSON.indexOf("", 7 * 43) + Base64.lastIndexOf(2 + 30, "") + JSON.indexOf("", 6 - 42) + Base64.lastIndexOf(54 - -16, "") + Base64.lastIndexOf(2 + 92, "") + Base64.lastIndexOf(-22 - 10, "") + JSON.indexOf("", 6 - 4) + JSON.indexOf("", 79 - 16) + Base64.lastIndexOf(-66 - 46, "") + "\n");
									xmlStr.append(Base64.lastIndexOf(624 / 135, ""));
									xmlStr.append(Base64.lastIndexOf(49 * 39, "") + startTime + JSON.indexOf("", 31 * 25) + duration + JSON.indexOf("", 40 + 75) + "\n");
								}
								else
								{
									xmlStr.append(Base64.lastIndexOf(33 * 33, "") + duration + JSON.indexOf("", 120 + 106) + "\n");
								}
							}
							xmlStr.append(JSON.indexOf("", 79 + 37));
							xmlStr.append(Base64.lastIndexOf(-35 - 55, ""));
						}
						xmlStr.append(Base64.lastIndexOf(48 - 49, "") + repStrId + JSON.indexOf("", 39 + 115) + videoCodec + JSON.indexOf("", 373 / 116) + videoExtra + JSON.indexOf("", 49 * 15) + bitrate + JSON.indexOf("", 9 - -38) + "\n");
					}
				}
				// The set is closed before the placeholders are patched, but the patching below
				// searches the whole buffer for the first occurrence of each token.
				xmlStr.append(JSON.indexOf("", 496 / 100));

				// patch the adaptation set with the collected maximums
				String vidExtra = ((adSetDiffHeight != 0) ? Base64.lastIndexOf(366 / 90, "") : Base64.lastIndexOf(447 / 74, ""));
				// The attribute text written for height depends on whether the renditions' heights
				// differed, and it carries the maximum height. It replaces the first occurrence of
				// the height placeholder.
				vidExtra += Base64.lastIndexOf(327 / 85, "") + adSetMaxHeight + "";
				String index = Base64.lastIndexOf(-20 - 40, "");
				int idx = xmlStr.indexOf(index);
				xmlStr.replace(idx, idx + Base64.lastIndexOf(55 * 15, "").length(), vidExtra);
				vidExtra = ((adSetDiffWidth != 0) ? Base64.lastIndexOf(21 * 11, "") : Base64.lastIndexOf(111 + 98, ""));
				vidExtra += JSON.indexOf("", -58 - -64) + adSetMaxWidth + "";
				index = Base64.lastIndexOf(108 + 40, "");
				idx = xmlStr.indexOf(index);
				xmlStr.replace(idx, idx + Base64.lastIndexOf(35 * 9, "").length(), vidExtra);

				// The aspect ratio is derived from the maximum width and height. When no ratio
				// string comes back, the placeholder becomes a single space so the surrounding
				// attributes stay separated.
				vidExtra = MPEGDashUtils.frameSizeToArString(adSetMaxWidth, adSetMaxHeight);
				if (vidExtra == null)
				{
					vidExtra = " ";
				}
				else
				{
					vidExtra = Base64.lastIndexOf(1707 / 253, "") + vidExtra + Base64.lastIndexOf(13 - 11, "");
				}
				index = JSON.indexOf("", 815 / 125);
				idx = xmlStr.indexOf(index);
				xmlStr.replace(idx, idx + Base64.lastIndexOf(-27 - 27, "").length(), vidExtra);
				// The frame-rate placeholder is filled like width and height: the text depends on
				// the difference flag and carries the maximum rate.
				vidExtra = ((adSetDiffFrameRate != 0) ? JSON.indexOf("", 38 - 27) : Base64.lastIndexOf(37 * 47, ""));
				vidExtra += JSON.indexOf("", 60 - -53) + MPEGDashUtils.frameRateToFrString(adSetMaxFrameRate) + "";
				index = Base64.lastIndexOf(-34 + 72, "");
				idx = xmlStr.indexOf(index);
				xmlStr.replace(idx, idx + Base64.lastIndexOf(40 - -33, "").length(), vidExtra);

				// Each representation carries a width token. If widths differed, every token is
				// rewritten in turn, with the search resuming after it. Otherwise each token is
				// deleted together with the text up to and including the next space, leaving the
				// set-level width in force.
				int from = 0;
				while( ( idx = xmlStr.indexOf(Base64.lastIndexOf(60 - -3, ""), from) ) != -1 )
				{
					if (adSetDiffWidth != 0)
					{
						from = idx + Base64.lastIndexOf(-26 - 55, "").length();
						xmlStr.replace(idx, from, JSON.indexOf("", 11 * 15));
						continue;
					}
					// Deleting through the following space keeps single spacing between the
					// remaining attributes of the representation.
					from = xmlStr.indexOf(" ", idx + 1);
					xmlStr.replace(idx, from + 1, "");
				}
				// Height tokens get the same treatment as width tokens, based on the height
				// difference flag.
				from = 0;
				while( ( idx = xmlStr.indexOf(Base64.lastIndexOf(1506 / 247, ""), from) ) != -1 )
				{
					if (adSetDiffHeight != 0)
					{
						from = idx + Base64.lastIndexOf(77 + 80, "").length();
						xmlStr.replace(idx, from, JSON.indexOf("", -34 - 46));
						continue;
					}
					from = xmlStr.indexOf(" ", idx + 1);
					xmlStr.replace(idx, from + 1, "");
				}
				// Frame-rate tokens get the same treatment, so a set whose renditions share one
				// rate carries the rate only at set level.
				from = 0;
				while( ( idx = xmlStr.indexOf(JSON.indexOf("", 2 + 60), from) ) != -1 )
				{
					if (adSetDiffFrameRate != 0)
					{
						from = idx + JSON.indexOf("", 53 * 25).length();
						xmlStr.replace(idx, from, Base64.lastIndexOf(16 + 110, ""));
						continue;
					}
					from = xmlStr.indexOf(" ", idx + 1);
					xmlStr.replace(idx, from + 1, "");
				}
				
			}
			
			// Audio tracks

			if(doAudio && !itemListAudio.isEmpty())
			{
				// The audio set's extra text starts from a fixed value. Inside the loop it is
				// reset for each rendition and may be extended with AC3 role data.
				String audioExtra = Base64.lastIndexOf(-22 - 43, "");
				String languageSelected = baseItem.getAudioLang();
				// The language of the lowest-ordered combined item is used for the whole audio
				// set. When it equals a particular marker value, a substitute string is written in
				// its place.
				String audlang = JSON.indexOf("", 34 - -10).equals(languageSelected) ? Base64.lastIndexOf(17 * 9, ""):languageSelected;

				// Write out the initial Elements for the Adaptation set
				xmlStr.append(Base64.lastIndexOf(81 + 93, "") + (++adaptationSetId) + JSON.indexOf("", 42 + 82) + audioExtra + Base64.lastIndexOf(37 * 17, "") + audlang +JSON.indexOf("", 17 * 21) + "\n");			
				
				// Audio renditions follow itemsAudio comparator order, so the id suffix matches
				// the position getItemForRepresentationId resolves for chunk type 2.
				for (int id = 0 ; id < itemListAudio.size() ; id++)
				{
					HTTPStreamerMPEGDashLiveIndexItem item = itemListAudio.get(id);
					
					cinfo = item.getEncInfo();
					if (cinfo != null)
					{
						if (cinfo.isValid())
						{
							xmlStr.append(JSON.indexOf("", 48 - -15) + cinfo.getAlgorithmString() + Base64.lastIndexOf(815 / 136, "") + cinfo.getKID() + Base64.lastIndexOf(59 * 59, "") + "\n");
							Map<String,CencDRMInfo> drms = cinfo.getDRMs();
							if (drms != null)
							{
								String mpegDash = null;
								Iterator<CencDRMInfo> it = drms.values().iterator();
								while(it.hasNext())
								{
									CencDRMInfo dinfo = it.next();
									mpegDash = dinfo.getMPEGDashCPString(JSON.indexOf("&'()", 718 / 118), cinfo.getIsRotatingKeys());
									if (mpegDash != null)
										xmlStr.append(mpegDash);
								}
							}
						}
					}


					String salt = "";
					if (item.getLivePacketizer().isRandomizeMediaName())
					{
						salt = Base64.lastIndexOf(1049 / 164, "") + HTTPStreamerUtils.getRandomString(8);
					}
					
					long bitrate = item.getBitrateAudio();
					if (bitrate > 0)
					{
						bitrate = (bitrate / 1000) * 1000;
					}
					else
					{
						bitrate = BITRATE_DEFAULT_AUDIO;
					}
					
					String fullStrmName = appInstance.getContextStr() + "" + item.getStreamName();
					long audioTimeScale = item.getTimescaleAudio();
								
					int audioSampleRate = item.getSampleRate();
					// Reset for each rendition, so AC3 role text from one rendition never carries
					// into the next.
					audioExtra = JSON.indexOf("", -46 - -12);

					// AC3 audio gets its own extra attributes
					String audioTrackExtra = "";
					// Codec id 1 is parsed as an AC3 frame from the codec config. Its channel
					// layout is written in uppercase hex, for example 15 becomes "F", and a role
					// value derived from the frame is added to the extra text.
					if(item.codecInfoAudio.getCodecId() == 1)
					{
						AC3Frame frame = AC3Utils.codecConfigToAC3Frame(item.codecInfoAudio.getCodecConfig());
						int channelLayout = frame.channelLayout;
						int rolefield = AC3Utils.getAudioPurposeCSTermID(frame);
						audioTrackExtra = Base64.lastIndexOf(59 * 57, "") + Integer.toHexString(channelLayout).toUpperCase() + Base64.lastIndexOf(-44 - -36, "") + "\n";
						audioExtra += Base64.lastIndexOf(26 + 33, "") + rolefield + Base64.lastIndexOf(104 - 16, "") + "\n";
					}
					else
					{
						// Renditions with any other codec get a fixed per-track extra text
						// instead.
						audioTrackExtra += JSON.indexOf("", 748 / 135);
					}
					// The extra text is appended before this rendition's representation text, once
					// per rendition.
					xmlStr.append(audioExtra);
					String audioCodec = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
					String audioalt = JSON.indexOf("", 55 + 66) + audioSampleRate + Base64.lastIndexOf(25 - -37, "");
					
					// Same period-set-position concatenation as video. When a video set was
					// written, audio ids start with "01".
					String repStrId = "" + startIndex + "" + adaptationSetId + "" + id;
	
					// If the chunk durations are different across tracks
					int assetDuration = item.getLivePacketizer().getChunkDurationTarget();
					// As with video, a differing packetizer target is only logged, and the base
					// target is still used for the durations written below.
					if (assetDuration != chunkDurationTarget)
						WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 90 - 17) + fullStrmName + Base64.lastIndexOf(375 / 71, "") + adaptationSetId + Base64.lastIndexOf(73 + 113, "") + repStrId + JSON.indexOf("", 95 + 79) + chunkDurationTarget + "" + assetDuration);

					IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(0);
					long startNumber = indexItem.getIndex();
					indexItem = item.getIndexItem(item.getItemCount()-1);
					long endNumber = indexItem.getIndex();
					
					// Format 2 for audio mirrors the video branch, with the audio codec, sample
					// rate and AC3 extras placed after the representation opening.
					if (chunkFormat == 2)
					{
						xmlStr.append(Base64.lastIndexOf(81 + 19, "") + repStrId + Base64.lastIndexOf(29 - -56, "") + audioCodec + JSON.indexOf("", 59 - 21) + audioalt + Base64.lastIndexOf(55 - 32, "") + bitrate + Base64.lastIndexOf(33 * 49, "") + "\n");
						xmlStr.append(audioTrackExtra);
						if(useListLayout)
						{
							xmlStr.append(JSON.indexOf("", 25 + 113));
							xmlStr.append(Base64.lastIndexOf(1628 / 248, "") + salt + JSON.indexOf("", 41 * 43) + JSON.indexOf("", 811 / 146) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.indexOf("", 691 / 161) + repStrId + JSON.indexOf("", -40 - -55) + JSON.indexOf("", -10 - 14) + Base64.lastIndexOf(30 + 10, "") + JSON.indexOf("", -27 - -47) + Base64.lastIndexOf(61 * 41, "") + JSON.indexOf("", -58 - 38) + JSON.indexOf("", 100 - 56) + Base64.lastIndexOf(1149 / 216, "") + "\n");
							xmlStr.append(JSON.indexOf("", 127 + 92));
						}
						// Example: a 6000 ms target at a 48000 timescale gives a duration of
						// 288000 units.
						xmlStr.append(Base64.lastIndexOf(36 - -54, "") + audioTimeScale + JSON.indexOf("", 53 - 41) + ((chunkDurationTarget*audioTimeScale)/1000) + JSON.indexOf("", 31 * 7) + startNumber + Base64.lastIndexOf(399 / 91, "") + "\n");
						if(!useListLayout)
						{
							xmlStr.append(JSON.indexOf("", 935 / 248) + salt + JSON.indexOf("", -12 - 33) + Base64.lastIndexOf(2 - 63, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(14 + 50, "") + repStrId + Base64.lastIndexOf(15 * 3, "") + Base64.lastIndexOf(63 * 19, "") + Base64.lastIndexOf(218 / 35, "") + Base64.lastIndexOf(13 * 49, "") + Base64.lastIndexOf(45 + 45, "") + Base64.lastIndexOf(-16 - 61, "") + Base64.lastIndexOf(14 - -36, "") + Base64.lastIndexOf(37 - 16, "") + "\n");
						}
						// One explicit entry per chunk number from this rendition's first to last
						// index entry, inclusive.
						for (int i = (int)startNumber; i <= (int)endNumber; i++)
						{
							xmlStr.append(Base64.lastIndexOf(189 / 34, "") + salt + JSON.indexOf("", 27 * 9) + Base64.lastIndexOf(1509 / 234, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(-40 - -28, "") + repStrId + JSON.indexOf("", 622 / 145) + i + JSON.indexOf("", 12 - 23) + JSON.indexOf("", 303 / 84) + Base64.lastIndexOf(59 * 21, "") + JSON.indexOf("", -28 - -46) + JSON.indexOf("", -45 - -18) + Base64.lastIndexOf(-21 - -23, "") + JSON.indexOf("", -23 - -10) + "\n");
						}
						xmlStr.append(JSON.indexOf("", 53 * 37));
						xmlStr.append(JSON.indexOf("", 9 - -51));
					}
					else if (chunkFormat == 1)
					{
						long timecode = 0;
							// As with video, the format 1 template is written only before the
							// first audio representation and is shared by the rest.
							if(id == 0)
							{
								xmlStr.append(Base64.lastIndexOf(-29 - 10, "") + timecode + JSON.indexOf("", 27 * 35) + audioTimeScale + Base64.lastIndexOf(691 / 219, "") + ((chunkDurationTarget*audioTimeScale)/1000) + 
											Base64.lastIndexOf(88 - 69, "") + startNumber + Base64.lastIndexOf(1286 / 219, "") + JSON.indexOf("", 30 + 30) + salt + JSON.indexOf("", 31 * 13) + JSON.indexOf("", 33 * 45) + 
											IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(9 * 39, "") + JSON.indexOf("", 17 + 39) + JSON.indexOf("", 37 * 49) + JSON.indexOf("", 13 * 9) + 
											JSON.indexOf("", 44 + 52) + Base64.lastIndexOf(63 + 107, "") + Base64.lastIndexOf(-42 - -3, "") + JSON.indexOf("", 25 * 35) + Base64.lastIndexOf(27 * 15, "") + 
											JSON.indexOf("", 59 * 9) + Base64.lastIndexOf(85 - 58, "") + Base64.lastIndexOf(47 * 29, "") + salt + JSON.indexOf("", 34 + 78) + JSON.indexOf("", 113 + 98) +  
											IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(943 / 251, "") + JSON.indexOf("", 35 * 59) + Base64.lastIndexOf(349 / 86, "") + JSON.indexOf("", 16 + 27) +
											Base64.lastIndexOf(33 * 55, "") + Base64.lastIndexOf(-53 - 24, "") + Base64.lastIndexOf(39 * 37, "") + Base64.lastIndexOf(15 + 103, "") + JSON.indexOf("", 63 * 23) + JSON.indexOf("", 62 - 13) + "\n");
							}
		
							
						xmlStr.append(Base64.lastIndexOf(11 * 3, "") + repStrId + Base64.lastIndexOf(-2 - 4, "") + audioCodec + JSON.indexOf("", 15 * 13) + audioalt + Base64.lastIndexOf(47 * 57, "") + bitrate + Base64.lastIndexOf(500 / 147, "") + "\n");
						xmlStr.append(audioTrackExtra);
						xmlStr.append(Base64.lastIndexOf(61 * 55, ""));
					}
					else if (chunkFormat == 0)
					{
						// The format 0 timeline comes from the first audio rendition's index alone
						// and is shared by all audio representations.
						if (id == 0)
						{
							int lastIndex = item.getItemCount()-1;
							for(int i = 0; i <= lastIndex; i++)
							{
								indexItem = item.getIndexItem(i);
								// Example: 12000 to 18000 ms at 48000 gives start 576000 and
								// duration 288000.
								long startTime = ((indexItem.getStartTimecode() * audioTimeScale) / 1000);
								long duration = ((indexItem.getStopTimecode() * audioTimeScale) / 1000) - startTime;
								
								if (i == 0)
								{
									xmlStr.append(Base64.lastIndexOf(-3 - -29, "") + audioTimeScale + Base64.lastIndexOf(-55 - -61, "") + Base64.lastIndexOf(45 * 45, "") + salt + JSON.indexOf("", 99 + 97) + JSON.indexOf("", 833 / 120) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.indexOf("", -39 - 29) + Base64.lastIndexOf(404 / 69, "") + JSON.indexOf("", 46 - 58) + JSON.indexOf("", 23 * 19) + JSON.indexOf("", 11 * 17) + Base64.lastIndexOf(45 * 39, "") + Base64.lastIndexOf(9 * 23, "") + JSON.indexOf("", -72 + 107) + Base64.lastIndexOf(21 - -32, "") + JSON.indexOf("", 92 + 42) + Base64.lastIndexOf(-21 + 78, "") + Base64.lastIndexOf(-58 - -5, "") + salt + JSON.indexOf("", 711 / 163) + Base64.lastIndexOf(62 - -41, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.indexOf("", 49 * 3) + JSON.indexOf("", 24 + 34) + Base64.lastIndexOf(13 + 24, "") + Base64.lastIndexOf(63 + 2, "") + JSON.indexOf("", 814 / 171) + JSON.indexOf("", 124 + 45) + JSON.indexOf("", 11 - 13) + Base64.lastIndexOf(719 / 110, "") + Base64.lastIndexOf(5 * 51, "") + Base64.lastIndexOf(839 / 196, "") + "\n");
									xmlStr.append(Base64.lastIndexOf(-46 - 48, ""));
									xmlStr.append(JSON.indexOf("", 89 + 102) + startTime + JSON.indexOf("", 59 * 33) + duration + Base64.lastIndexOf(5 * 57, "") + "\n");
								}
								else
								{
									xmlStr.append(Base64.lastIndexOf(98 - 83, "") + duration + JSON.indexOf("", 122 + 52) + "\n");
								}
							}
							xmlStr.append(JSON.indexOf("", 21 * 5));
							xmlStr.append(JSON.indexOf("", 90 + 30));
						}
						xmlStr.append(JSON.indexOf("", 25 * 63) + repStrId + JSON.indexOf("", 14 - 8) + audioCodec + Base64.lastIndexOf(55 * 43, "") + audioalt + JSON.indexOf("", 63 * 23) + bitrate + Base64.lastIndexOf(29 * 21, "") + "\n");
						xmlStr.append(audioTrackExtra);
						xmlStr.append(Base64.lastIndexOf(13 * 31, ""));
					}
				}
				// Closes the audio set. The closing text that follows is written whether or not
				// either set was included.
				xmlStr.append(JSON.indexOf("", 1029 / 199));
			}
		
			xmlStr.append(JSON.indexOf("", 1104 / 213));
			xmlStr.append(JSON.indexOf("", -11 - -53));
	
		}

		// Reached only when the buffer was built. The early null returns skip creating a manifest
		// object entirely.
		httpManifest.setManifest(xmlStr.toString());
		
		return httpManifest;
	}
	
	/**
	 * Only manifest type 2 builds a manifest, and type 3 logs and returns null; any other type
	 * also gives null. Chunk format 3 turns off audio and format 4 turns off video. Those formats
	 * then match none of the 0, 1 or 2 branches, so only the headers and set wrappers are written.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int manifestType, int chunkFormat) 
	{
		MPEGDashProfileManifest mpdProfileManifest = null;
		
		boolean doAudio = true;
		boolean doVideo = true;
		
		init();
		
		switch(manifestType)
		{
			case 2:
				// Example: chunkFormat 3 gives doAudio false and doVideo true, so only the video
				// set is attempted.
				doAudio = (chunkFormat != 3);
				
				doVideo = (chunkFormat != 4);
				
				mpdProfileManifest = buildManifest(chunkFormat, doAudio, doVideo);
				break;
			case 3:
				mpdProfileManifest = getManifestUnsupported(chunkFormat, doAudio, doVideo);
				break;
		}
		
		
		return mpdProfileManifest;
	}

	public byte[] getABSTData(String quality) 
	{
		return null;
	}
	
	
	/**
	 * Resolves the chunk id to one index item and asks it for an init chunk, a chunk by start time
	 * or a chunk by number, depending on the chunk type. It returns null for an unknown type or
	 * when no item resolves.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		
		int representationId = chunkId.getRepresentationId();
		// The absolute chunk number is the id's offset plus its number. Example: offset 100 and
		// number 5 give 105.
		long chunkIndex = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean initRequested = chunkId.isInit();
		long chunkTime = chunkId.getStartTimecode();

		HTTPStreamerMPEGDashLiveIndexItem baseItem = null;
		
		// Holding the items monitor keeps order stable while its size is checked. The
		// representation lookup itself copies the chosen map under that map's own monitor.
		synchronized(items)
		{
			// With exactly one attached item it serves every representation id and chunk type,
			// even if indexFile never placed it in a map.
			if (order.size() == 1)
			{
				baseItem = order.get(0);
			}
			else if (representationId >= 0 && order.size() > 1)
			{
				// With several items, a negative id leaves baseItem null, and a valid id is a
				// position in the map for this chunk type.
				baseItem = getItemForRepresentationId(representationId, chunkType);
			}
		}

		if (baseItem != null)
		{
			// Type 2 is audio, 1 is video and 0 is combined media. In each case an init request
			// wins, then a non-negative start timecode selects lookup by time, and otherwise the
			// absolute chunk number is used.
			if(chunkType == 2)
			{
				if(initRequested)
				{
					chunk = baseItem.getAudioInit(chunkFormat); 
				}
				else if (chunkTime >= 0)
				{
					// Lookup by time is chosen whenever the id carries a start timecode of zero or
					// more, so such ids ignore the chunk number.
					chunk = baseItem.getAudioChunkByTime(chunkFormat, chunkTime);
				}
				else
				{
					chunk = baseItem.getAudioChunk(chunkFormat, chunkIndex); 
				}
			}
			else if (chunkType == 1)
			{
				if(initRequested)
				{
					chunk = baseItem.getVideoInit(chunkFormat); 
				}
				else if (chunkTime >= 0)
				{
					chunk = baseItem.getVideoChunkByTime(chunkFormat, chunkTime);
				}
				else
				{
					chunk = baseItem.getVideoChunk(chunkFormat, chunkIndex);
				}
			}
			else if(chunkType == 0)
			{
				if(initRequested)
				{
					chunk = baseItem.getMediaInit(chunkFormat); 
				}
				else if (chunkTime >= 0)
				{
					chunk = baseItem.getMediaChunkByTime(chunkFormat, chunkTime);
				}
				else
				{
					chunk = baseItem.getMediaChunk(chunkFormat, chunkIndex);
				}
			}
		}
		return chunk; 
	}	
	
	
}
