package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * One chunk of an HLS chunk list as it is pushed: its playlist lines and duration.
 */
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public String playlistHeader = null;
	public String playlistChunkDescription = null;
	public String playlistChunkMediaName = null;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
	public double playlistDuration = 0;
	public long chunkListId = 0;
}
