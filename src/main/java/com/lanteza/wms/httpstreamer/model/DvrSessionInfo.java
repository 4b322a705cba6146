/*
 * Records the choices a DVR HTTP session makes: the application instance and DVR manager id, fixed
 * at construction, plus a map from stream name to chosen version, the playlist request, the
 * alignment id and a first chunk index. Only the three version map methods synchronize on the
 * object; the other getters and setters take no lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

/** What a DVR HTTP session chose at its first request: the DVR manager, stream versions, playlist window and alignment. */
public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	/**
	 * Always a map of its own: the constructor copies the given entries into it with putAll, so
	 * later changes to the caller's map do not show here.
	 */
	private Map<String, String> streamVersions = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	/**
	 * Stays -1 until setFirstChunkIndex is called, since nothing else in this class assigns it.
	 */
	private long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		// Passing null versions leaves the map empty rather than null, so the lookups below never
		// meet a null map.
		this(appInstance, dvrManagerId, null, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersions, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (streamVersions != null)
			this.streamVersions.putAll(streamVersions);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	/** The version chosen for a stream; with returnNameIfMissing the stream name itself when none was chosen. */
	public synchronized String getStreamVersionName(String streamName, boolean returnNameIfMissing)
	{
		String version = streamVersions.get(streamName);
		// Example: with no mapping for "cam1", returnNameIfMissing true gives "cam1" and false
		// gives null; a mapping stored with a null value is also treated as missing here, though
		// hasStreamVersion reports true for it.
		if (version == null && returnNameIfMissing)
			version = streamName;
		return version;
	}

	public synchronized boolean hasStreamVersion(String streamName)
	{
		return streamVersions.containsKey(streamName);
	}

	public synchronized void putStreamVersionMapping(String streamName, String streamVersionName)
	{
		streamVersions.put(streamName, streamVersionName);
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
}
