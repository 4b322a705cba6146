package com.lanteza.wms.stream.publish;

/** Told when a Stream starts and stops an item of its playlist. */
public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem playlistItem);
	public void onPlaylistItemStop(Stream stream, PlaylistItem playlistItem);
}
