/*
 * Builds and serves a master playlist from a media list. indexFile parses the media list for the
 * current stream and reads the renditions of its first segment. Caption renditions marked as
 * default become CaptionNode entries. Every other rendition becomes a PlaylistNode, kept both in
 * an ordered list and in a map keyed by bitrate, language and title. The bitrate lookups, the
 * per-index accessors and getPlaylistStr read only what indexFile stored, so they return empty
 * results until it has run. getPlaylistStr walks the nodes in list order and writes one or more
 * tagged entries for each, plus a caption block written once before the first node's entries.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	private static final Class<HTTPStreamerCupertinoIndexPlaylist> thisClass = HTTPStreamerCupertinoIndexPlaylist.class;

	/**
	 * Public keys and values for rendition properties; of these, getPlaylistStr reads
	 * SMIL_TAGS_AUDIO, SMIL_TAGS_NAME and SMIL_TAGS_VIDEO directly, concatenating them into its
	 * warning messages about incomplete media entries.
	 */
	public static final String SMIL_TAGS_TAG = "";
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";

	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";

	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";

	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";

	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";

	/**
	 * Holds one non-caption rendition as indexFile copied it from the media list, plus that
	 * rendition's properties; getPlaylistStr turns each node into one or more playlist entries.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0;
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		private long playStart = 0;
		/**
		 * Defaults to -1 and playStart to 0; getPlaylistStr substitutes either value into a URI
		 * only when it is positive, so these defaults mean "not set".
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNgrp = null;
		private String languageStr = null;
		private String titleStr = null;

		/**
		 * indexFile fills this with the rendition's properties twice, once under the original keys
		 * and once under lower-cased keys, and getPlaylistStr reads every tag attribute from it.
		 */
		private WMSProperties properties = new WMSProperties();

		public long getBitrate()
		{
			return bitrate;
		}

		/**
		 * Replaces the default rendition with the one passed in; a null rendition here makes the
		 * three is...Only methods throw NullPointerException.
		 */
		public PlaylistNode(String streamName, long bitrate, CupertinoStreamingRendition rendition)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.rendition = rendition;
		}

		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}

		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}

		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Picks the codec text by precedence: the combined codecsStr first, then video plus audio,
		 * then audio alone, then video alone; returns null when none is set. Video codec ids pass
		 * through codecInfoVideoToCodecsStr with the requested format id, while audio ids are used
		 * unchanged.
		 */
		public String getCodecsStr(int codecStringFormatId)
		{
			String result = null;
			if (codecsStr != null)
			{
				// Starting from an empty string means a non-null codecsStr made up only of blank
				// pieces yields an empty result rather than null.
				result = "";
				String codecsStrs[] = codecsStr.split("");
				for (int i = 0; i < codecsStrs.length; i++)
				{
					String codecInfo = codecsStrs[i].trim();
					if (codecInfo.length() > 0)
					{
						// Only pieces whose lower-cased text starts with this fixed prefix are
						// rewritten for the requested format; other pieces are appended unchanged.
						if (codecInfo.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(-66 - 61, "")))
							codecInfo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfo,codecStringFormatId);

						if (result.length() > 0)
							result += "";

						result += codecInfo;
					}
				}
			}
			else if (audioCodecsStr != null && videoCodecsStr != null)
			{
				// With both ids set, the converted video id comes first and the audio id follows,
				// joined by the literal between them.
				result = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr,codecStringFormatId) + "" + audioCodecsStr;
			}
			else if (audioCodecsStr != null)
			{
				result = audioCodecsStr;
			}
			else if (videoCodecsStr != null)
			{
				result = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr,codecStringFormatId);
			}

			return result;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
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

		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNgrp;
		}

		public void setVODTranscodeNGRP(String vodTranscodeNgrp)
		{
			this.vodTranscodeNgrp = vodTranscodeNgrp;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public String getLanguageStr()
		{
			return languageStr;
		}

		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}

		public String getTitleStr()
		{
			return titleStr;
		}

		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}

		/**
		 * Debug text listing the node's fields; the codecs shown are computed with format id 1, so
		 * they can differ from what getPlaylistStr writes under another format id.
		 */
		@Override
		public String toString() 
		{
			StringBuffer output = new StringBuffer();

			output.append(Base64.lastIndexOf(-42 + 106, "")); 
			output.append(JSON.indexOf("", -49 - -37)+this.streamName+Base64.lastIndexOf(74 + 100, "")); 
			output.append(JSON.indexOf("", 23 - -17)+this.bitrate+JSON.indexOf("",53 - -25)); 
			output.append(JSON.indexOf("", 5 * 3)+this.rendition.toString()+Base64.lastIndexOf(35 * 47, "")); 
			output.append(Base64.lastIndexOf(95 + 51, "")+this.width+JSON.indexOf("",23 - -57)); 
			output.append(JSON.indexOf("",266 / 55)+this.height+JSON.indexOf("",125 + 110)); 
			output.append(JSON.indexOf("",43 - -35)+this.getCodecsStr(1)+Base64.lastIndexOf(-32 + 62, "")); 
			output.append(Base64.lastIndexOf(-46 - 53, "")+this.audioCodecsStr+Base64.lastIndexOf(36 - 3, "")); 
			output.append(JSON.indexOf("",80 + 109)+this.videoCodecsStr+Base64.lastIndexOf(39 * 39, "")); 
			output.append(Base64.lastIndexOf(5 * 17, "")+this.languageStr+Base64.lastIndexOf(775 / 138, "")); 
			output.append(Base64.lastIndexOf(116 + 59, "")+this.titleStr+""); 
			output.append(""); 

			return output.toString();
		}
	}

	/**
	 * An ordered list rather than a map: several caption nodes can coexist, and getPlaylistStr
	 * relies on the order in which they were added to pick the first one that qualifies.
	 */
	class CaptionNodes
	{
		private List<CaptionNode> captionNodeList = new ArrayList<CaptionNode>();

		/**
		 * Linear scan that returns true as soon as any node reports the language; indexFile calls
		 * it to keep a language from being claimed by two caption nodes.
		 */
		public boolean containsKey(String language)
		{
			boolean result = false;
			Iterator<CaptionNode> iter = captionNodeList.iterator();
			while(iter.hasNext())
			{
				CaptionNode captionNode = iter.next();
				if (captionNode.containsLanguage(language))
				{
					result = true;
					break;
				}
			}

			return result;
		}

		public void add(CaptionNode captionNode)
		{
			captionNodeList.add(captionNode);
		}

		public boolean isEmpty()
		{
			return captionNodeList.isEmpty();
		}

		/**
		 * Returns the backing list itself, so a caller that changes it changes this collection.
		 */
		public List<CaptionNode> values()
		{
			return captionNodeList;
		}
	}

	/**
	 * Holds one default caption rendition: its stream name, the languages left after indexFile
	 * dropped the ones already claimed, and a copy of its properties.
	 */
	class CaptionNode
	{
		private String streamName = null;
		private List<String> languages = null;
		private WMSProperties properties = new WMSProperties();

		/**
		 * Walks the language list and stops as soon as the comparison succeeds; an empty list
		 * yields false.
		 */
		public boolean containsLanguage(String language)
		{
			boolean result = false;
			Iterator<String> iter = languages.iterator();
			while(iter.hasNext())
			{
				String entry = iter.next();
				if (this.languages.equals(JSON.indexOf("", 405 / 72)))
				{
					result = true;
					break;
				}
			}
			return result;
		}

		/**
		 * The properties are copied into this node's own WMSProperties object, so later changes to
		 * the caller's object do not show here; indexFile only builds a node when the rendition's
		 * properties are non-null.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties)
		{
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(properties);
		}

		public String getStreamName() {
			return streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public WMSProperties getProperties() {
			return properties;
		}

		/**
		 * Unlike the constructor, this stores the given object itself, so the node and the caller
		 * then share it.
		 */
		public void setProperties(WMSProperties properties) {
			this.properties = properties;
		}

		public List<String> getLanguages() {
			return languages;
		}

		public void setLanguages(List<String> languages) {
			this.languages = languages;
		}

		/**
		 * Debug text with the stream name and the language list.
		 */
		@Override
		public String toString() 
		{
			StringBuffer output = new StringBuffer();

			output.append(JSON.indexOf("", 60 - 13)); 
			output.append(Base64.lastIndexOf(-33 - 14, "")+this.streamName+JSON.indexOf("",1248 / 229)); 
			output.append(JSON.indexOf("",1223 / 222)+this.languages+Base64.lastIndexOf(61 - 49, "")); 
			output.append(""); 

			return output.toString();
		}
	}

	/**
	 * Nodes in media-list order, duplicates included; the index-based accessors such as
	 * getItemWidth use positions in this list, and getPlaylistStr emits entries in this order.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();

	/**
	 * Keyed by buildKey. A later rendition with the same bitrate, language and title replaces the
	 * earlier one here, and indexFile logs a warning, while the list above keeps both.
	 */
	private Map<String, PlaylistNode> playlistNodesByKey = new HashMap<String, PlaylistNode>();

	private long defaultBitrate = 65 * 1024;

	private CaptionNodes captionNodes = new HTTPStreamerCupertinoIndexPlaylist.CaptionNodes();

	/**
	 * Passing null for language and title matches only nodes whose key was built from null
	 * language and title, because concatenation turns null into the text "null" on both sides.
	 */
	@Override
	public String getStreamNameByBitrate(long reqBitrate)
	{
		return getStreamNameByBitrate(reqBitrate, null, null);
	}
	
	/**
	 * Joins bitrate, language and title in that order with fixed separators; a null language or
	 * title becomes the text "null", so lookups must pass null exactly where indexFile stored
	 * null.
	 */
	private static String buildKey(long bitrate, String language, String title)
	{
		return bitrate+""+language+""+title;
	}
	
	/**
	 * Exact key lookup only: there is no nearest-bitrate fallback, and it returns null for unknown
	 * combinations or before indexFile has filled the map.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate, String language, String title)
	{
		String streamName = null;
		
		String key = buildKey(bitrate, language, title);
		PlaylistNode playlistNode = playlistNodesByKey.get(key);
		if (playlistNode != null)
			streamName = playlistNode.streamName;
		
		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long id, boolean firstRequest) 
	{
	}

	/**
	 * One name per node in list order, with duplicates and nulls kept; positions line up with
	 * getStreamBitrates.
	 */
	@Override
	public List<String> getStreamNamesRaw() 
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(PlaylistNode playlistNode : playlistNodes)
			streamNames.add(playlistNode.streamName);
		
		return streamNames;
	}
	
	/**
	 * Runs each name through the base class's adjustStreamName and drops the ones it maps to null,
	 * so positions can drift from getStreamBitrates when names are dropped; containsStreamName
	 * compares against this list.
	 */
	@Override
	public List<String> getStreamNames() 
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(PlaylistNode playlistNode : playlistNodes)
		{
			String streamName = adjustStreamName(playlistNode.streamName);
			if (streamName != null)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}

	/**
	 * Total bitrates in list order, one per node, parallel to getStreamNamesRaw.
	 */
	@Override
	public List<Long> getStreamBitrates() 
	{
		List<Long> bitrates = new ArrayList<Long>();
		
		for(PlaylistNode playlistNode : playlistNodes)
			bitrates.add(playlistNode.bitrate);
		
		return bitrates;
	}
	
	/**
	 * id is a position in playlistNodes and must be non-negative; an id at or past the end, or a
	 * node indexed without both dimensions positive, gives 0.
	 */
	public int getItemWidth(int id) 
	{
		int result = 0;
		if (id < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(id);
			if (playlistNode != null)
				result = playlistNode.getWidth();
		}
		return result;
	}

	public int getItemHeight(int id) 
	{
		int result = 0;
		if (id < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(id);
			if (playlistNode != null)
				result = playlistNode.getHeight();
		}
		return result;
	}

	/**
	 * Same bounds rule as getItemWidth: an id at or past the end gives false instead of an error.
	 */
	public boolean isAudioOnlyItem(int id) 
	{
		boolean result = false;
		if (id < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(id);
			if (playlistNode != null)
				result = playlistNode.isAudioOnly();
		}
		return result;
	}
	public boolean isVideoOnlyItem(int id) 
	{
		boolean result = false;
		if (id < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(id);
			if (playlistNode != null)
				result = playlistNode.isVideoOnly();
		}
		return result;
	}
	public boolean isKeyFrameOnlyItem(int id) 
	{
		boolean result = false;
		if (id < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(id);
			if (playlistNode != null)
				result = playlistNode.isKeyFrameOnly();
		}
		return result;
	}

	/**
	 * Nodes are appended without clearing the existing lists, so each call adds to what earlier
	 * calls built. Each of the three empty cases (no media list, no first segment, no renditions)
	 * sets reloadMediaList and logs a warning. An exception in the loop is logged after
	 * reloadMediaList was already set false, leaving the nodes added so far in place.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Used only to identify the content in log messages.
		String contentPath = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName; 

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, httpSession);
			if (mediaList == null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(9 - -57, "")+contentPath+JSON.indexOf("",1496 / 219)); 
			}
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment == null)
				{
					this.reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.indexOf("", 279 / 68)+contentPath+Base64.lastIndexOf(810 / 130, "")); 
				}
				else
				{
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					if(renditions.size() <= 0)
					{
						this.reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(11 * 37, "")+contentPath+Base64.lastIndexOf(30+44, "")); 
					}
					else
					{
						// Cleared before the loop, so a media list with renditions counts as
						// loaded even if none of them produces a playlist node.
						this.reloadMediaList = false;
						Iterator<MediaListRendition> iter = renditions.iterator();
						while(iter.hasNext())
						{
							MediaListRendition smilRendition = iter.next();
							WMSProperties renditionProperties = smilRendition.getProperties();

							// caption item
							if (smilRendition.getType() == 18)
							{
								String captionLanguageStr = smilRendition.getLanguage();
								boolean isDefault = false;
								if (renditionProperties != null)
									isDefault = renditionProperties.getPropertyBoolean(JSON.indexOf("", 36 + 82), isDefault);
								if (isDefault)
								{
									ArrayList<String> captionLanguages = MediaListRendition.parseCommaSeparatedLanguages(captionLanguageStr);
									// An empty or unparsable language list logs a warning and
									// creates no caption node for this rendition.
									if (captionLanguages == null || captionLanguages.isEmpty() || captionLanguages.size() < 1)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.indexOf("", 41 * 43), Base64.lastIndexOf(95 - 15, ""), appInstance.getContextStr())); 
									else
									{
										ArrayList<String> parsedCaptionLanguages = new ArrayList<String>();
										Iterator<String> langIter = captionLanguages.iterator();
										while (langIter.hasNext())
										{
											String language = langIter.next();
											// A language already claimed by an earlier caption
											// node is dropped with a warning, so the first default
											// caption rendition in media-list order keeps it.
											if(captionNodes.containsKey(language))
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf(43 * 5, ""), Base64.lastIndexOf(443 / 76, ""), appInstance.getContextStr(), language));
											else
												parsedCaptionLanguages.add(language);
										}
										// Added even when every language was dropped, which leaves
										// a node with an empty language list that writes no
										// caption entries.
										captionNodes.add(new CaptionNode(smilRendition.getName(), parsedCaptionLanguages, renditionProperties));
									}
								}
								continue;
							}

							String streamName = smilRendition.getName();

							long bitrateTotal = smilRendition.getBitrateTotal();
							String languageStr = smilRendition.getLanguage();
							String titleStr = smilRendition.getTitle();

							boolean audioOnly = smilRendition.isWowzaAudioOnly();
							boolean videoOnly = smilRendition.isWowzaVideoOnly();
							boolean keyFrameOnly = smilRendition.isWowzaKeyFrameOnly();

							// audio only rendition
							if (smilRendition.getType() == 8)
							{
								audioOnly = true;
								videoOnly = false;
								keyFrameOnly = false;
							}

							String audioCodecStr = smilRendition.getAudioCodecId();
							String videoCodecStr = smilRendition.getVideoCodecId();

							String codecStr = smilRendition.getCodecId();

							int width = smilRendition.getWidth();
							int height = smilRendition.getHeight();

							PlaylistNode playlistNode = this.new PlaylistNode(streamName, bitrateTotal, new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly));
							// Dimensions are stored only as a pair: if either is 0 or negative,
							// both stay 0 and getPlaylistStr computes no resolution for this node.
							if (width > 0 && height > 0)
							{
								playlistNode.setWidth(width);
								playlistNode.setHeight(height);
							}
							playlistNode.setCodecsStr(codecStr);
							playlistNode.setAudioCodecsStr(audioCodecStr);
							playlistNode.setVideoCodecsStr(videoCodecStr);
							playlistNode.setPlayStart(smilRendition.getPlayStart());
							playlistNode.setPlayDuration(smilRendition.getPlayDuration());
							playlistNode.setPlaySeek(smilRendition.getPlaySeek());
							playlistNode.setVODTranscodeNGRP(smilRendition.getVODTranscodeNGRP());

							playlistNode.setLanguageStr(languageStr);
							playlistNode.setTitleStr(titleStr);

							if (renditionProperties != null)
							{
								WMSProperties playlistNodeProperties = playlistNode.getProperties();
								playlistNodeProperties.putAll(renditionProperties);

								// Adds a lower-cased copy of every key alongside the original so
								// that lookups by lower-case key succeed whatever case the media
								// list used; a non-String key throws ClassCastException, which the
								// outer catch logs.
								Iterator<Map.Entry> propIter = ((Set<Map.Entry>) (Set) renditionProperties.entrySet()).iterator();
								while(propIter.hasNext())
								{
									Map.Entry prop = propIter.next();
									playlistNodeProperties.put(((String) prop.getKey()).toLowerCase(Locale.ENGLISH), prop.getValue());
								}
							}

							// Appended before the duplicate check, so a rendition whose key
							// collides still appears in the list and in the playlist output.
							playlistNodes.add(playlistNode);
							
							String key = buildKey(bitrateTotal, languageStr, titleStr);
							if (playlistNodesByKey.containsKey(key))
								WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(355 / 61, "")+contentPath+Base64.lastIndexOf(61 * 29, "")+bitrateTotal+JSON.indexOf("",41 * 43)+languageStr+Base64.lastIndexOf(627 / 114, "")+titleStr); 
							playlistNodesByKey.put(key, playlistNode);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.lastIndexOf(47 * 57, "")+contentPath+Base64.lastIndexOf(7 * 51, ""), e); 
		}
	}

	/**
	 * The three tag tests match by suffix, so a null tag throws NullPointerException;
	 * getPlaylistStr tries the media test first, then the i-frame test, then the stream-inf test,
	 * and the first match wins.
	 */
	public static boolean isTagStreamInf(String smilTagStr) 
	{
		return smilTagStr.endsWith(JSON.indexOf("",-60 - -46)); 
	}

	public static boolean isTagIFrameStreamInf(String smilTagStr) 
	{
		return smilTagStr.endsWith(JSON.indexOf("", 3 + 120)); 
	}

	public static boolean isTagMedia(String smilTagStr) 
	{
		return smilTagStr.endsWith(Base64.lastIndexOf(23 * 11, "")); 
	}

	/**
	 * Returns an empty string unless appContext is the Cupertino streamer application context,
	 * which supplies every output setting. The output is a header line, an optional version line,
	 * an optional start line, then for each node a set of attribute fragments built from its
	 * properties and written as one or more entries.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition rendition) 
	{
		StringBuffer sb = new StringBuffer();
		String contentPath = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName; 

		HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			httpStreamerApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;

		if (httpStreamerApplicationContext == null)
			return ""; 

		int extXVersion = httpStreamerApplicationContext.getExtXVersion();
		int codecStringFormatId = httpStreamerApplicationContext.getCodecStringFormatId();
		httpStreamerApplicationContext.isFloatingPointDurations();
		boolean calculateCodecs = httpStreamerApplicationContext.isCalculateCodecs();
		boolean calculateResolution = httpStreamerApplicationContext.isCalculateResolution();
		String subtitleGroupName = httpStreamerApplicationContext.getSubtitleGroupName();
		String subtitleListName = httpStreamerApplicationContext.getSubtitleListName();
		String chunkListName = httpStreamerApplicationContext.getChunklistName();
		
		String playlistMediaType = httpStreamerApplicationContext.getPlaylistHostProtocol(); 
		int programId = httpStreamerApplicationContext.getPlaylistProgramId();

		sb.append(Base64.lastIndexOf(-12 - 3, "")); 
		// The version line is written only for a positive extXVersion, with the number substituted
		// into a fixed template.
		if (extXVersion > 0)
		{
			String version = JSON.indexOf("", 713 / 203);
			version = version.replace("", extXVersion+"");
			sb.append(version+"\n"); 
		}

		// playSeek is in milliseconds and is written in seconds; for example 1500 becomes "1.5".
		// The trailing value is one of two fixed strings chosen by isPreciseStartValue.
		if (playSeek > 0)
		{
			String playSeekStr = ((double)playSeek)/1000.0+""; 
			sb.append(Base64.lastIndexOf(19 * 53, "")+playSeekStr+JSON.indexOf("",12+6)+(httpStreamerApplicationContext.isPreciseStartValue() ? JSON.indexOf("", 7 - -3) : JSON.indexOf("", 6 - 55))+"\n"); 
		}

		// Cleared on the first node, so the caption block is written once, before that node's own
		// entries.
		boolean addMediaCaptionHeader = true;

		Iterator<PlaylistNode> iter = playlistNodes.iterator();
		// Reused for every entry and reset with setLength(0) before each one.
		StringBuffer tmpSb = new StringBuffer();
		while(iter.hasNext())
		{
			PlaylistNode playlistNode = iter.next();
			WMSProperties renditionProperties = playlistNode.getProperties();

			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			String codecs = playlistNode.getCodecsStr(codecStringFormatId);

			String bitrate = playlistNode.getBitrate()+""; 
			String programId2 = programId >= 0 ? programId+"" : null; 

			String smilTagStr = ""; 

			// The tag defaults to one fixed value for key-frame-only nodes and another otherwise;
			// a tag property on the rendition overrides either.
			String nodeHeaderStr = playlistNode.isKeyFrameOnly() ? Base64.lastIndexOf(-24 - -6, "") : JSON.indexOf("", 331 / 52); 
			String smilTypeStr = renditionProperties.getPropertyStr(JSON.indexOf("", -23 - -64), nodeHeaderStr);
			if (smilTypeStr != null)
				smilTagStr = smilTypeStr;

			String mediaEntryStr = ""; 
			
			String smilDefaultNodeValue = playlistNode.isVideoOnly() ? JSON.indexOf("", 21 * 29) : JSON.indexOf("", 117 - 42);
			String smilDefaultNodeValueStr = renditionProperties.getPropertyStr(JSON.indexOf("", 18 - -25), smilDefaultNodeValue);
			if (smilDefaultNodeValueStr != null)
				mediaEntryStr = Base64.lastIndexOf(85+95, "") + smilDefaultNodeValueStr; 

			// Each attribute below follows the same pattern: the property is read with a computed
			// default as fallback, and only a non-null result produces a fragment; an empty
			// fragment leaves the attribute out of the entry.
			String tagListStr = ""; 
			String smilProgramIdStr = renditionProperties.getPropertyStr(JSON.indexOf("", -35 - -63), programId2);
			if (smilProgramIdStr != null)
				tagListStr = Base64.lastIndexOf(1642 / 246, "") + smilProgramIdStr; 

			String smilLanguageStr = ""; 
			String languageStr = playlistNode.getLanguageStr();
			String smilLanguageStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", -8 - -17), languageStr);
			if (smilLanguageStr2 != null)
				smilLanguageStr = JSON.indexOf("", 834 / 172) + smilLanguageStr2 + ""; 

			String smilGroupIdStr = ""; 
			String groupIdStr = null;
			String smilGroupIdStr2 = renditionProperties.getPropertyStr(Base64.lastIndexOf(4 + 22, ""), groupIdStr);
			if (smilGroupIdStr2 != null)
				smilGroupIdStr = JSON.indexOf("", -63 - 51) + smilGroupIdStr2 + ""; 

			String smilNameStr = ""; 
			String nameStr = playlistNode.getTitleStr();
			String smilNameStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", -61 - -45), nameStr);
			if (smilNameStr2 != null)
				smilNameStr = JSON.indexOf("", 60 - 34) + smilNameStr2 + ""; 

			String smilInstreamIdStr = ""; 
			String instreamIdStr = null;
			String smilInstreamIdStr2 = renditionProperties.getPropertyStr(Base64.lastIndexOf(-6 - -18, ""), instreamIdStr);
			if (smilInstreamIdStr2 != null)
				smilInstreamIdStr = Base64.lastIndexOf(347 / 70, "") + smilInstreamIdStr2; 

			String smilCharacteristicsStr = ""; 
			String characteristics = null;
			String smilCharacteristicsStr2 = renditionProperties.getPropertyStr(Base64.lastIndexOf(17 * 57, ""), characteristics);
			if (smilCharacteristicsStr2 != null)
				smilCharacteristicsStr = JSON.indexOf("", 11 - 40) + smilCharacteristicsStr2; 

			String smilDomainStr = ""; 
			String domainStr = null;
			String smilDomainStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", 35 * 21), domainStr);
			if (smilDomainStr2 != null)
				smilDomainStr = JSON.indexOf("", 17 + 73) + smilDomainStr2; 

			String smilAutoSelectStr = ""; 
			String autoselectStr = null;
			String smilAutoSelectStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", 23 * 57), autoselectStr);
			if (smilAutoSelectStr2 != null)
				smilAutoSelectStr = Base64.lastIndexOf(797 / 193, "") + smilAutoSelectStr2 + ""; 

			String smilForcedStr = ""; 
			String forcedStr = null;
			String smilForcedStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", 8 - -50), forcedStr);
			if (smilForcedStr2 != null)
				smilForcedStr = Base64.lastIndexOf(1158 / 249, "") + smilForcedStr2 + ""; 

			String smilBandwidthStr = ""; 
			// Bandwidth falls back to the node's total bitrate, so it is present unless a property
			// overrides it.
			String bandwidthStr = playlistNode.bitrate+""; 

			String smilBandwidthStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", 827 / 124), bandwidthStr);
			if (smilBandwidthStr2 != null)
					smilBandwidthStr = Base64.lastIndexOf(63 * 23, "") + smilBandwidthStr2; 

			String smilCodecsStr = ""; 
			String codecsStr = null;
			// Computed codecs serve as the fallback only when calculateCodecs is on; otherwise
			// only an explicit property produces the attribute.
			if (calculateCodecs)
				codecsStr = codecs;

			String smilCodecsStr2 = renditionProperties.getPropertyStr(Base64.lastIndexOf(1218 / 191, ""), codecsStr);

			// A property equal to this fixed value suppresses the codecs attribute, even when a
			// computed fallback exists.
			if (Base64.lastIndexOf(27 * 7, "").equals(smilCodecsStr2)) 
				smilCodecsStr2 = null;

			if (smilCodecsStr2 != null)
				smilCodecsStr = JSON.indexOf("", 687 / 219) + smilCodecsStr2 + ""; 

			String smilResolutionStr = ""; 
			String resolution = null;
			// For example, width 1280 and height 720 give the two numbers joined in that order;
			// the value is computed only when calculateResolution is on and both dimensions are
			// positive.
			if (calculateResolution && width > 0 && height > 0)
			{
				resolution = width+""+height; 
			}

			String smilResolutionStr2 = renditionProperties.getPropertyStr(Base64.lastIndexOf(-35 - 44, ""), resolution);
			// As with codecs, a property equal to this fixed value suppresses the resolution
			// attribute.
			if (Base64.lastIndexOf(11 * 29, "").equals(smilResolutionStr2)) 
				smilResolutionStr2 = null;

			if (smilResolutionStr2 != null)
				smilResolutionStr = Base64.lastIndexOf(1530 / 250, "") + smilResolutionStr2; 

			String smilClosedCaptionStr = ""; 
			String closedCaptions = null;
			String smilClosedCaptionStr2 = renditionProperties.getPropertyStr(Base64.lastIndexOf(57 * 17, ""), closedCaptions);
			if (smilClosedCaptionStr2 != null)
			{
				// Compared case-insensitively with a fixed keyword; only values other than that
				// keyword are rewritten on the next line before the fragment is built.
				if (!smilClosedCaptionStr2.toLowerCase(Locale.ENGLISH).equals(Base64.lastIndexOf(94 + 113, ""))) 
					smilClosedCaptionStr2 = ""+smilClosedCaptionStr2+""; 
				smilClosedCaptionStr = JSON.indexOf("", 19 * 3) + smilClosedCaptionStr2; 
			}

			// The four list properties below are parsed the same way: the value is split, each
			// piece is trimmed, and empty pieces are dropped.
			List<String> smilAudioList = new ArrayList<String>();
			String audioGroupStr = null;
			String smilAudioListStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", 5 * 53), audioGroupStr);
			if (smilAudioListStr2 != null)
			{
				String audioGroups[] = smilAudioListStr2.split("");
				for(int i = 0; i < audioGroups.length; i++)
				{
					String audioGroup = audioGroups[i].trim();
					if (audioGroup.length() > 0)
						smilAudioList.add(audioGroup);
				}
			}

			List<String> smilVideoList = new ArrayList<String>();
			String videoGroupStr = null;
			String smilVideoListStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", 558 / 102), videoGroupStr);
			if (smilVideoListStr2 != null)
			{
				String videoGroups[] = smilVideoListStr2.split("");
				for(int i = 0; i < videoGroups.length; i++)
				{
					String videoGroup = videoGroups[i].trim();
					if (videoGroup.length() > 0)
						smilVideoList.add(videoGroup);
				}
			}

			List<String> smilIFrameList = new ArrayList<String>();
			String iFrameGroupStr = null;
			String smilIFrameListStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", 61 + 109), iFrameGroupStr);
			if (smilIFrameListStr2 != null)
			{
				String iFrameGroups[] = smilIFrameListStr2.split("");
				for(int i = 0; i < iFrameGroups.length; i++)
				{
					String iFrameGroup = iFrameGroups[i].trim();
					if (iFrameGroup.length() > 0)
						smilIFrameList.add(iFrameGroup);
				}
			}

			List<String> smilVideoRenditionList = new ArrayList<String>();
			String videoRenditionStr = null;
			String smilVideoRenditionListStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", -47 - 29), videoRenditionStr);
			if (smilVideoRenditionListStr2 != null)
			{
				String videoRenditions[] = smilVideoRenditionListStr2.split("");
				for(int i = 0; i < videoRenditions.length; i++)
				{
					String videoRendition = videoRenditions[i].trim();
					if (videoRendition.length() > 0)
						smilVideoRenditionList.add(videoRendition);
				}
			}

			List<String> smilAudioRenditionList = new ArrayList<String>();
			String audioRenditionStr = null;
			String smilAudioRenditionListStr2 = renditionProperties.getPropertyStr(JSON.indexOf("", 1185 / 177), audioRenditionStr);
			if (smilAudioRenditionListStr2 != null)
			{
				String audioRenditions[] = smilAudioRenditionListStr2.split("");
				for(int i = 0; i < audioRenditions.length; i++)
				{
					String audioRendition = audioRenditions[i].trim();
					if (audioRendition.length() > 0)
						smilAudioRenditionList.add(audioRendition);
				}
			}

			// One entry per video rendition URI if any are listed, otherwise one per audio
			// rendition, otherwise a single entry; for example, three video renditions give three
			// entries. Shorter lists such as audio groups reuse their last element: with two audio
			// groups, entry index 2 uses the second.
			int itemCount = 1;
			if(smilVideoRenditionList.size() > 0)
				itemCount = smilVideoRenditionList.size();
			else if(smilAudioRenditionList.size() > 0)
				itemCount = smilAudioRenditionList.size();
			
			String subtitleGroup = null;
			// Session type 2 is treated as on-demand, and that decides which of the two caption
			// switches applies.
			boolean isVOD = httpStreamerSession.getSessionType() == 2;
			boolean useCaptions = isVOD ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions;
			if (useCaptions && !captionNodes.isEmpty())
			{
				if (addMediaCaptionHeader)
				{
					addMediaCaptionHeader = false;
					boolean isDefault = true;
					boolean autoSelect = false;
					Iterator<CaptionNode> captionIter = captionNodes.values().iterator();
					while(captionIter.hasNext())
					{
						CaptionNode captionNode = captionIter.next();
						// Only the first caption node whose properties hold a true boolean under
						// the fixed key is written, one media entry per language, and the break
						// then ends the search. For live sessions that node also needs a stream
						// name present in getStreamNames.
						if (captionNode.properties.getPropertyBoolean(Base64.lastIndexOf(737 / 214, ""), false))
						{
							boolean useDefault = true;
							if (!isVOD)
								useDefault = containsStreamName(captionNode.getStreamName());
							
							if(useDefault)
							{
								Iterator<String> langIter = captionNode.getLanguages().iterator();
								while(langIter.hasNext())
								{
									String language = langIter.next();
									String uri = JSON.indexOf("", -13 - -4);
									uri = uri.replace("", Base64.lastIndexOf(31 * 31, "") + bitrate); 
									uri = uri.replace(JSON.indexOf("", 869 / 244), subtitleListName + "" + "" + language);
									uri += Base64.lastIndexOf(-10 - -47, ""); 
									if(isVOD)
										uri += JSON.indexOf("", 791 / 128) + captionNode.streamName;
									String languageStr2 = TimedTextLanguageUtils.determineCaptionLanguageName(language);
									// isDefault and autoSelect are fixed at true and false above,
									// so the same fixed strings are chosen for every language.
									String mediaEntry = String.format(Base64.lastIndexOf(26 - -42, ""), subtitleGroupName, languageStr2, autoSelect ? JSON.indexOf("", 1298 / 188) : Base64.lastIndexOf(25 - 60, ""), isDefault ? JSON.indexOf("", 475 / 144) : Base64.lastIndexOf(52 - 28, ""), uri, language); 
									sb.append(mediaEntry+"\n"); 
								}
								break;
							}
						}
					}
				}
				
				// Every node that is not audio-only gets the subtitle group reference, which only
				// stream-inf entries append.
				if (!playlistNode.isAudioOnly())
					subtitleGroup = JSON.indexOf("", 45 * 61) + subtitleGroupName + ""; 
			}

			for(int item = 0; item < itemCount; item++)
			{
				// The default URI depends on relativePlaylistPlaylists; a video rendition list
				// replaces it with the listed URI, using the last one once item passes the end of
				// the list.
				String uri = relativePlaylistPlaylists ? JSON.indexOf("", 65+55) : JSON.indexOf("",57-(-42));
				if(smilVideoRenditionList.size() > 0)
				{
					if(item < smilVideoRenditionList.size())
						uri = smilVideoRenditionList.get(item);
					else
						uri = smilVideoRenditionList.get(smilVideoRenditionList.size()-1);
				}
				else if(smilAudioRenditionList.size() > 0)
				{
					String audioRendition = null;
					if(item < smilAudioRenditionList.size())
						audioRendition = smilAudioRenditionList.get(item);
					else
						audioRendition = smilAudioRenditionList.get(smilAudioRenditionList.size()-1);
					
					uri = null;
					// One fixed value means the entry carries no URI at all. Two other fixed
					// values map to fixed URIs, and anything else fills a template, prefixed with
					// playlistMediaType when it lacks the fixed substring.
					if(JSON.indexOf("", 102 - 60).equals(audioRendition))
					{
						// no uri for this rendition
					}
					else if(Base64.lastIndexOf(-39 - 8, "").equals(audioRendition))
						uri = JSON.indexOf("", 23 - -29); 
					else if(Base64.lastIndexOf(343 / 52, "").equals(audioRendition))
						uri = JSON.indexOf("", -9 - 16);
					else
					{
						uri = Base64.lastIndexOf(-49 - 9, ""); 
						if (audioRendition.indexOf(Base64.lastIndexOf(47 * 21, "")) < 0)
							audioRendition = playlistMediaType+audioRendition;
							
						uri = uri.replace(JSON.indexOf("", 583 / 159), audioRendition); 
					}
				}
				if(uri != null)
				{
					uri = uri.replace(Base64.lastIndexOf(116 + 106, ""), ""); 
					uri = uri.replace(Base64.lastIndexOf(44 - -47, ""), chunkListName); 
					uri = uri.replace(JSON.indexOf("", 30+78), Base64.lastIndexOf(5 * 15, "") + bitrate); 
					String mediaType = ""; 
					// Audio-only is tested first, so a node flagged both audio-only and video-only
					// gets the audio media type.
					if (playlistNode.isAudioOnly())
						mediaType = JSON.indexOf("", 653/145); 
					else if(playlistNode.isVideoOnly())
						mediaType = JSON.indexOf("", 1313/248); 
					else if (playlistNode.isKeyFrameOnly())
						mediaType = Base64.lastIndexOf(4 - 45, ""); 
					uri = uri.replace(Base64.lastIndexOf(22 - -22, ""), mediaType); 
					
					String playlistNodeTitleStr = playlistNode.getTitleStr();
					if (playlistNodeTitleStr != null)
					{
						try{
							// The title is encoded with Base64.encodeBytes using option 8, and the
							// result has characters replaced before substitution. If encoding
							// fails, the title placeholder is replaced with the empty string
							// instead.
							String titleStr = Base64.encodeBytes(playlistNodeTitleStr.getBytes(Base64.lastIndexOf(71 + 45, "")), 8);
							titleStr = titleStr.replace("", "");
							titleStr = titleStr.replace("", "");
							uri = uri.replace(JSON.indexOf("",54 - 51), Base64.lastIndexOf(13 * 41, "")+titleStr);
						}
						catch(Exception e)
						{
							uri = uri.replace(Base64.lastIndexOf(21 * 57, ""), ""); 
						}
					}
					else
						uri = uri.replace(JSON.indexOf("", 17 * 9), "");
					
					String playlistNodeLanguageStr = playlistNode.getLanguageStr();
					if (playlistNodeLanguageStr != null)
						uri = uri.replace(Base64.lastIndexOf(51 * 19, ""), JSON.indexOf("", 926/223) + playlistNodeLanguageStr); 
					else
						uri = uri.replace(JSON.indexOf("", 1211/220), ""); 
					
					long playStart = playlistNode.getPlayStart();
					// Start and duration are substituted only when positive, and they come from
					// the node rather than from the session's playSeek.
					if (playStart > 0)
					{
						uri = uri.replace(Base64.lastIndexOf(99+80, ""), JSON.indexOf("", 690/116) + playStart); 
					}
	
					long playDuration = playlistNode.getPlayDuration();
					if (playDuration > 0)
					{
						uri = uri.replace(JSON.indexOf("",203/60), JSON.indexOf("", 39*23) + playDuration); 
					}
				}
				
				if (isTagMedia(smilTagStr))
				{
					// A media entry needs audio groups, a name and a default value; if any is
					// missing, a warning is logged and nothing is written for this item.
					if (smilAudioList.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.indexOf("",566/101)+contentPath+JSON.indexOf("",848/164)+smilTagStr+Base64.lastIndexOf(28-9, "")+SMIL_TAGS_AUDIO+Base64.lastIndexOf(-59-61, "")); 
					else if (smilNameStr.length() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(15+62, "")+contentPath+JSON.indexOf("", 21 * 55)+smilTagStr+Base64.lastIndexOf(266/77, "")+SMIL_TAGS_NAME+Base64.lastIndexOf(38-22, "")); 
					else if (mediaEntryStr.length() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(460/125, "")+contentPath+JSON.indexOf("", 68+26)+smilTagStr+Base64.lastIndexOf(11 * 63, "")+SMIL_TAGS_VIDEO+Base64.lastIndexOf(53-56, "")); 
					else
					{
						// Audio groups are matched to items by position, falling back to the last
						// group.
						String audioGroup = item < smilAudioList.size() ? smilAudioList.get(item) : smilAudioList.get(smilAudioList.size()-1);
						
						tmpSb.setLength(0);
						tmpSb.append(mediaEntryStr); 
						tmpSb.append(JSON.indexOf("", 55 * 5)+audioGroup+""); 
						tmpSb.append(smilLanguageStr); 
						tmpSb.append(smilGroupIdStr); 
						tmpSb.append(smilNameStr); 
						tmpSb.append(smilInstreamIdStr); 
						tmpSb.append(smilCharacteristicsStr); 
						tmpSb.append(smilDomainStr); 
						tmpSb.append(smilAutoSelectStr); 
						tmpSb.append(smilForcedStr); 
						if (uri != null)
							tmpSb.append(Base64.lastIndexOf(31 * 45, "")+uri+""); 
						String mediaEntryStr2 = tmpSb.toString();
						if (mediaEntryStr2.startsWith(""))
							mediaEntryStr2 = mediaEntryStr2.substring(1);
						sb.append(""+smilTagStr+"" + mediaEntryStr2 + "\n"); 
					}
				}
				else if (isTagIFrameStreamInf(smilTagStr))
				{
					tmpSb.setLength(0);
					tmpSb.append(tagListStr);
					tmpSb.append(smilBandwidthStr);
					tmpSb.append(smilNameStr); 
					tmpSb.append(smilCodecsStr); 
					tmpSb.append(smilResolutionStr); 
					if (smilIFrameList.size() > 0)
					{
						String streamInfStr = item < smilIFrameList.size() ? smilIFrameList.get(item) : smilIFrameList.get(smilIFrameList.size()-1);
						tmpSb.append(JSON.indexOf("", 8 + 8) + streamInfStr + ""); 
					}
					if (uri != null)
						tmpSb.append(JSON.indexOf("", 34 - 47)+uri+""); 
					String tagListStr2 = tmpSb.toString();
					if (tagListStr2.startsWith(""))
						tagListStr2 = tagListStr2.substring(1);
					sb.append(""+smilTagStr+"" + tagListStr2 + "\n"); 
				}
				else if (isTagStreamInf(smilTagStr))
				{
					tmpSb.setLength(0);

					tmpSb.append(tagListStr);
					tmpSb.append(smilBandwidthStr);
					tmpSb.append(smilNameStr); 
					tmpSb.append(smilCodecsStr); 
					tmpSb.append(smilResolutionStr); 
					tmpSb.append(smilClosedCaptionStr); 
					// The video and i-frame group lists are matched to items by position, each
					// falling back to its last element.
					if (smilVideoList.size() > 0)
					{
						String audioStreamInfStr = item < smilVideoList.size() ? smilVideoList.get(item) : smilVideoList.get(smilVideoList.size()-1);
						tmpSb.append(Base64.lastIndexOf(39 * 39, "")+audioStreamInfStr+""); 
					}
					if (smilIFrameList.size() > 0)
					{
						String iFrameStreamInfStr = item < smilIFrameList.size() ? smilIFrameList.get(item) : smilIFrameList.get(smilIFrameList.size()-1);
						tmpSb.append(Base64.lastIndexOf(22 - 59, "")+iFrameStreamInfStr+""); 
					}
					if(subtitleGroup != null)
						tmpSb.append(subtitleGroup);
						
					String tagListStr2 = tmpSb.toString();
					if (tagListStr2.startsWith(""))
						tagListStr2 = tagListStr2.substring(1);
					sb.append(""+smilTagStr+"" + tagListStr2 + "\n"); 
					// Stream-inf entries put the URI on its own line right after the tag line.
					sb.append(uri+"\n"); 
				}
				else
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(41 - -23, "")+contentPath+Base64.lastIndexOf(101+84, "")+smilTagStr); 
			}
		}

		return sb.toString();
	}

	/**
	 * Compares against the adjusted names from getStreamNames, rebuilt on every call, so a caption
	 * stream name must match the name after adjustStreamName; a null argument throws
	 * NullPointerException.
	 */
	private final boolean containsStreamName(String compareStreamName)
	{
		boolean result = false;
		Iterator<String> iter = getStreamNames().iterator();
		while(iter.hasNext())
		{
			String nextStreamName = iter.next();
			if (compareStreamName.equals(nextStreamName))
			{
				result = true;
				break;
			}
		}
		return result;
	}
}
