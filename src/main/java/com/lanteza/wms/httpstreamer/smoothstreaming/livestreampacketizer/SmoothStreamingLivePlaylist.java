/*
 * Holds a live multi-bitrate playlist: entries keyed by bitrate string in insertion order, an
 * audio stream name and bitrate, and entry bitrate and type settings. Each entry learns its
 * position through setIndex when its key is first added. The entry map is touched only inside
 * synchronized methods. remapBitrates swaps in a rebuilt map under new keys and updates each
 * entry's own bitrate to match.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// a live multi-bitrate presentation read from a SMIL playlist: video entries keyed by bitrate, in playlist order, and the audio stream
public class SmoothStreamingLivePlaylist
{
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Only a new key gets an index, equal to the count before insertion; for example, the
		// third distinct bitrate gets 2. Replacing the entry under an existing key keeps its map
		// position, but the new entry gets no index.
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies the values to a list on each call to reach the entry at that position in
		// insertion order.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	// the streams this playlist plays: each entry's, then the audio stream's
	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Entries without a stream name and repeated names are skipped, so two bitrates
			// carried on one stream list that stream once.
			if (entry.getStreamName() != null && !ret.contains(entry.getStreamName()))
				ret.add(entry.getStreamName());
		}
		if (audioStreamName != null && !ret.contains(audioStreamName))
			ret.add(audioStreamName);
		return ret;
	}

	// re-keys the entries by the bitrates they really carry (old key to new key), keeping their order
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> e : entries.entrySet())
		{
			// Keys absent from bitrateMap keep their old value. If two old keys map to the same
			// new key, the later entry replaces the earlier one at the earlier one's position.
			String key = bitrateMap.get(e.getKey());
			if (key == null)
				key = e.getKey();
			e.getValue().setBitrate(key);
			remapped.put(key, e.getValue());
		}
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
