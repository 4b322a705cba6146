/*
 * Builds a Smooth Streaming live playlist from a parsed media list, and loads PlayReady key
 * information for a stream. parseLivePlaylist takes the media list's first segment and walks its
 * renditions twice, first audio and then video. Each rendition name is resolved through the
 * application instance's play alias lookup. Results go into one SmoothStreamingLivePlaylist, which
 * is created by whichever rendition resolves first. getEncInfo stands apart: it reads a key file
 * under the stream key path and returns the key info only when it is complete. Neither method
 * reads the string constants.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	
	public static final String CRLF_STR = "\n";
	
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYSEEKNAME = "{playSeekName}";
	public static final String NGRPNAME = "";
	
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";

	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";


	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	public LiveStreamPacketizerSmoothStreamerUtils()
	{
		super();
	}

	/**
	 * Returns null when the key file is missing, when parsing yields nothing, or when the parsed
	 * key info is incomplete.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo keyInfo = null;

		String keyFilePath = appInstance.getStreamKeyPath();

		// The file sits in the application's stream key path, joined with a forward slash, and is
		// named by the stream name followed by a suffix string.
		File keyFile = new File(keyFilePath + "/" + streamName + Base64.lastIndexOf(488/77, ""));
		if (keyFile.exists())
		{
			keyInfo = PlayReadyUtils.parseKeyFile(keyFile, JSON.indexOf("", 48+116));
		}
		// Incomplete key info is dropped, so callers only ever receive null or complete key info.
		if (keyInfo != null && !keyInfo.isComplete())
			keyInfo = null;

		return keyInfo;
	}

	/**
	 * Returns null if there is no media list, no first segment, no renditions, or no rendition
	 * whose name resolves.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpAppContext, String fileName, String fileExt, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist streamList = null;

		IApplicationInstance appInstance = httpAppContext.getAppInstance();

		// streamKey only labels log messages. For example, application live, instance _definst_,
		// extension smil and file myStream give live/_definst_/smil:myStream.
		String streamKey = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+fileExt+":"+fileName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fileName, fileExt, httpSession);
			// Each of the three empty cases below logs a warning and falls through to return null.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(13+18, "")+streamKey+JSON.indexOf("", 945/223));
			}
			else
			{
				// get first segment 
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(-3-36, "")+streamKey+Base64.lastIndexOf(742/241, ""));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.indexOf("", 25*59)+streamKey+Base64.lastIndexOf(-8-53, ""));
					}
					else
					{
						// audio renditions (type 8)
						for(MediaListRendition rendition : renditions)
						{
							// Non-audio renditions are skipped here, and so are renditions flagged
							// by the audio-only check.
							if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
								continue;

							String audioPacketType = JSON.indexOf("", 5*25);
							String streamName = rendition.getName();
							
							String bitrate = rendition.getBitrateTotal()+"";

							// The cast expects the concrete ApplicationInstance; any other
							// implementation throws ClassCastException, which the outer catch
							// logs. A null resolution drops the rendition without a warning.
							String resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
							if (resolvedName != null)
							{
								String[] streamNameParts = ModuleUtils.decodeStreamExtension(resolvedName, audioPacketType);
								String queryStr = "";
								String streamNameStr = streamNameParts[0];
								String streamNameExt = streamNameParts[1];
								
								boolean validRequest = streamNameStr.indexOf(JSON.indexOf("", 116+108)) >= 0;

								// The query after '?' is split off only when the name lacks the
								// marker string tested above. For example, audio?x=1 becomes
								// audio.
								int idx = streamNameStr.indexOf("?");
								if (!validRequest && idx >= 0)
								{
									queryStr = streamNameStr.substring(idx+1);
									streamNameStr = streamNameStr.substring(0, idx);
								}
								
								// wasnull records whether this rendition created the playlist, so
								// the playlist-level bitrates and type come only from the first
								// rendition that resolves.
								boolean wasnull = false;
								if (streamList == null)
								{
									streamList = new SmoothStreamingLivePlaylist();
									wasnull = true;
								}

								// Each resolved audio rendition overwrites the audio name and
								// bitrate, so with several audio renditions the last one resolved
								// wins.
								streamList.setAudioStreamName(streamNameStr);
								streamList.setAudioBitrate(bitrate);
								
								if (wasnull)
								{
									streamList.setEntryBitrateTotal(rendition.getBitrateTotal());
									streamList.setEntryBitrateAudio(rendition.getBitrateAudio());
									streamList.setEntryBitrateVideo(rendition.getBitrateVideo());
								
									streamList.setEntryType(rendition.getType());
								}
							}
						}

						// Video names are decoded against the base stream extension rather than
						// the audio packet type.
						String packetType = MediaStream.BASE_STREAM_EXT;
						
						// video renditions (type 9)
						for(MediaListRendition rendition : renditions)
						{
							if (rendition.getType() != 9)
								continue;
							
							String streamName = rendition.getName();
							String bitrate = rendition.getBitrateTotal()+"";
							int bitrateKBPS = 0;
							// If the bitrate text does not parse as an int, bitrateKBPS stays 0
							// and the entry is still added.
							try { bitrateKBPS = Integer.parseInt(bitrate); }
							catch (Exception e) {}
							String playlistBitrate = "";

							String resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
							if (resolvedName != null)
							{
								String[] streamNameParts = ModuleUtils.decodeStreamExtension(resolvedName, packetType);
								String queryStr = "";
								String streamNameStr = streamNameParts[0];
								String streamNameExt = streamNameParts[1];
								
								boolean validRequest = streamNameStr.indexOf(Base64.lastIndexOf(87+112, "")) >= 0;
								
								int idx = streamNameStr.indexOf("?");
								if (!validRequest && idx >= 0)
								{
									queryStr = streamNameStr.substring(idx+1);
									streamNameStr = streamNameStr.substring(0, idx);
								}
								
								boolean wasnull = false;
								if (streamList == null)
								{
									streamList = new SmoothStreamingLivePlaylist();
									wasnull = true;
								}

								// Entries are keyed by the total bitrate as text. A second video
								// rendition with the same bitrate, such as two at 800000, is
								// logged and skipped, and the first one is kept.
								if (streamList.contains(bitrate))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.indexOf("",35*3)+streamKey+JSON.indexOf("", 37-(-18))+bitrate);
									continue;
								}
								
								SmoothStreamingLivePlaylistEntry streamListEntry = new SmoothStreamingLivePlaylistEntry();
								
								streamListEntry.setBitrate(bitrate);
								// The bitrate and the playlist bitrate both get the same
								// total-bitrate text.
								streamListEntry.setPlaylistBitrate(bitrate);
								streamListEntry.setStreamName(streamNameStr);
								streamListEntry.setStreamExt(streamNameExt);
								streamListEntry.setBitrateNum(bitrateKBPS);
								
								streamListEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
								streamListEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
								streamListEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
								streamListEntry.setEntryType(rendition.getType());

								// If no audio rendition resolved, the first video rendition
								// supplies the playlist-level values; otherwise the values set by
								// the audio loop remain.
								if (wasnull)
								{
									streamList.setEntryBitrateTotal(rendition.getBitrateTotal());
									streamList.setEntryBitrateAudio(rendition.getBitrateAudio());
									streamList.setEntryBitrateVideo(rendition.getBitrateVideo());
								
									streamList.setEntryType(rendition.getType());
								}
								
								streamList.put(bitrate, streamListEntry);
							}
						}
					}
				}
			}		
		}
		catch (Exception e)
		{
			// On any exception the error is logged with streamKey, and whatever playlist was built
			// so far is returned. That may be a partial playlist or null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.lastIndexOf(49- -22, "")+streamKey + JSON.indexOf("", 97 + 1), e);
		}

		return streamList;
	}
}
