/*
 * Pairs a chunk with its rendition index and playlist entry; the chunk stays null until set after
 * construction.
 */
package com.lanteza.wms.pushpublish.model;

public class PushPublishHTTPOutputItemChunk 
{
	public int renditionIndex = 0;
	public Object chunk = null;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;
	
	public PushPublishHTTPOutputItemChunk(int renditionIndex,PushPublishHTTPPlaylistEntry playlistEntry)
	{
		this.renditionIndex = renditionIndex;
		this.playlistEntry = playlistEntry;
	}
}
