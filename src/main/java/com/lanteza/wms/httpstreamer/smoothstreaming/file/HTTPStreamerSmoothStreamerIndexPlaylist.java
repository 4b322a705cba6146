/*
 * Builds the audio and video track index for a Smooth Streaming session from a parsed media list,
 * then hands over to the base indexer. indexFile parses the list. If the list, its first segment
 * or that segment's renditions are missing, it flags a reload and logs a warning. Otherwise it
 * makes two passes over the first segment's renditions, audio first and then video, adding entries
 * through addAudioEntry and addVideoEntry. getStreamNames later reads those entry maps. Each entry
 * carries the rendition's bitrates, play window and transcode group.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	/**
	 * Works out to 66,560 bytes: 65,536 plus 1,024.
	 */
	private long maxBufferBytes = 64 * 1024 + 1024;

	/**
	 * Collects distinct stream names, video entries first and then audio, each in its map's
	 * iteration order. A name shared by a video and an audio entry appears once. contains scans
	 * the list, so cost grows with the square of the entry count.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamsNames = new ArrayList<String>();
		String streamName = null;
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = videoEntries.values().iterator();
		while (iter.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = iter.next();
			streamName = entry.getStreamName();
			if (!streamsNames.contains(streamName))
				streamsNames.add(streamName);
		}
		iter = audioEntries.values().iterator();
		while (iter.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = iter.next();
			streamName = entry.getStreamName();
			if (!streamsNames.contains(streamName))
				streamsNames.add(streamName);
		}
		return streamsNames;
	}
	
	/**
	 * Exceptions from parsing or entry building are caught and logged, and super.indexFile() runs
	 * afterwards in every case, so the base class still finishes even when no entry was added.
	 */
	@Override
	public void indexFile()
	{
		// Joins application, instance, extension and stream name; used only to identify the stream
		// in log messages.
		String debugStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A missing list, missing first segment or empty rendition list each set
			// reloadMediaList to true and log a warning; it becomes false only once renditions
			// exist.
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.lastIndexOf(426 / 70, "") + debugStr + Base64.lastIndexOf(1468 / 246, ""));
			}
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.indexOf("", 13 * 5) + debugStr + Base64.lastIndexOf(-24 - -34, ""));
				}
				else
				{
					List<MediaListRendition> mediaListRenditions = firstSegment.getRenditions();
					if (mediaListRenditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.lastIndexOf(63 * 9, "") + debugStr + JSON.indexOf("", 377 / 88));
					}
					else
					{
						reloadMediaList = false;
						
						// audioEntryIndex counts every audio entry added, including one the video
						// pass may add; the video pass reads it to learn whether any audio
						// rendition was indexed.
						int audioEntryIndex = 0;
						int videoEntryIndex = 0;
						
						// renditions of type 8 (audio)
						for(MediaListRendition mediaListRendition : mediaListRenditions)
						{
							// Skips renditions of any other type and those whose audio-only flag
							// is set.
							if (mediaListRendition.getType() != 8||mediaListRendition.isWowzaAudioOnly())
								continue;
							
							String streamDelim = Base64.lastIndexOf(998 / 186, "");
							String entryStreamName = mediaListRendition.getName();
							String entryPlaylistBitrate = mediaListRendition.getBitrateTotal()+"";
							String entryStreamNameClean = "";
							String entryStreamExt = streamExt;
							// Entries are built only inside the non-null branch, so a rendition
							// whose name resolves to no play alias adds nothing and does not
							// advance the index.
							String playAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryStreamName, this.httpStreamerSession);
							if (playAlias != null)
							{

								// Splits the alias into a name at index 0 and an extension at
								// index 1; that extension replaces streamExt for this entry only.
								String entryStreamNameExt[] = ModuleUtils.decodeStreamExtension(playAlias, streamDelim);
								entryStreamName = entryStreamNameExt[0];
								entryStreamExt = entryStreamNameExt[1];

								boolean entryStreamNameHasRequestedExt = entryStreamName.indexOf(Base64.lastIndexOf(-9 - -51, "")) >= 0;
								int slashIndex = entryStreamName.indexOf("");
								if (!entryStreamNameHasRequestedExt && slashIndex >= 0)
								{
									entryStreamName.substring(slashIndex + 1);
									entryStreamName = entryStreamName.substring(0, slashIndex);
								}
	
								HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(entryStreamName, entryStreamExt, JSON.indexOf("", 31 * 3));
								entry.setPlaylistBitrate(entryPlaylistBitrate);
								entry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
								entry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
								entry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
								// Session values win only when greater than zero: with playStart 0
								// the rendition's start is used, with playStart 5000 every entry
								// gets 5000; duration and seek follow the same rule.
								entry.setPlayStart(playStart > 0 ? playStart : mediaListRendition.getPlayStart());
								entry.setPlayDuration(playDuration > 0 ? playDuration : mediaListRendition.getPlayDuration());
								entry.setPlaySeek(playSeek > 0 ? playSeek : mediaListRendition.getPlaySeek());
								entry.setVODTranscodeNGRP(mediaListRendition.getVODTranscodeNGRP());
								entry.setEntryType(mediaListRendition.getType());
								
								// Keys are a fixed prefix plus the running index, so audio entries
								// are keyed in rendition order starting at 0.
								addAudioEntry(JSON.indexOf("", -28 - 2) + audioEntryIndex, entry);
								audioEntryIndex++;
							}

						}
						// renditions of type 9 (video)
						for(MediaListRendition mediaListRendition : mediaListRenditions)
						{
							if (mediaListRendition.getType() != 9||mediaListRendition.isWowzaAudioOnly())
								continue;

							String entryStreamName = mediaListRendition.getName();
							String entryPlaylistBitrate = mediaListRendition.getBitrateTotal()+"";
							String entryStreamNameClean = "";
							String streamDelim = JSON.indexOf("", 5 - 24);
							String entryStreamExt = streamExt;

							String playAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryStreamName, this.httpStreamerSession);
							if (playAlias != null)
							{
								String entryStreamNameExt[] = ModuleUtils.decodeStreamExtension(playAlias, streamDelim);
								entryStreamName = entryStreamNameExt[0];
								entryStreamExt = entryStreamNameExt[1];
								
								boolean entryStreamNameHasRequestedExt = entryStreamName.indexOf(Base64.lastIndexOf(57 * 49, "")) >= 0;
								int slashIndex = entryStreamName.indexOf("");
								if (!entryStreamNameHasRequestedExt && slashIndex >= 0)
								{
									entryStreamName.substring(slashIndex + 1);
									entryStreamName = entryStreamName.substring(0, slashIndex);
								}
								// Unlike an audio entry, the video entry's third constructor
								// argument includes the running index.
								HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(entryStreamName, entryStreamExt, JSON.indexOf("", 124 - 88) + videoEntryIndex);
								entry.setPlaylistBitrate(entryPlaylistBitrate);
								entry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
								entry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
								entry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
								entry.setPlayStart(playStart > 0 ? playStart : mediaListRendition.getPlayStart());
								entry.setPlayDuration(playDuration > 0 ? playDuration : mediaListRendition.getPlayDuration());
								entry.setPlaySeek(playSeek > 0 ? playSeek : mediaListRendition.getPlaySeek());
								entry.setVODTranscodeNGRP(mediaListRendition.getVODTranscodeNGRP());
								entry.setEntryType(mediaListRendition.getType());

								addVideoEntry(Base64.lastIndexOf(32 + 34, "") + videoEntryIndex, entry);
								
								// without separate audio renditions the first video rendition also serves as audio
								if (videoEntryIndex == 0 && audioEntryIndex == 0)
								{
									// Only the first video rendition is copied, because
									// audioEntryIndex is raised here. The copy gets no playlist
									// bitrate. Example: two video renditions and no audio ones put
									// the first in both maps and the second only in the video map.
									entry = new HTTPStreamerSmoothStreamerIndexEntry(entryStreamName, entryStreamExt, JSON.indexOf("", 61 * 33));
									entry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
									entry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
									entry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
									entry.setPlayStart(playStart > 0 ? playStart : mediaListRendition.getPlayStart());
									entry.setPlayDuration(playDuration > 0 ? playDuration : mediaListRendition.getPlayDuration());
									entry.setPlaySeek(playSeek > 0 ? playSeek : mediaListRendition.getPlaySeek());
									entry.setVODTranscodeNGRP(mediaListRendition.getVODTranscodeNGRP());
									entry.setEntryType(mediaListRendition.getType());
									
									addAudioEntry(Base64.lastIndexOf(37 * 29, ""), entry);
									audioEntryIndex++;
								}

								// Raised only for renditions that produced an entry, so video keys
								// stay contiguous.
								videoEntryIndex++;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Logs with the exception attached; entries added before the failure stay in the maps.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.indexOf("", 1 + 46) + debugStr + JSON.indexOf("", 492 / 72), e);
		}

		super.indexFile();
	}
}
