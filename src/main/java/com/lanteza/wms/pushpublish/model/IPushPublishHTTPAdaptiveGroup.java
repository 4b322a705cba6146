/*
 * Describes a pushed HTTP rendition's place in an adaptive group: group id, member items,
 * rendition description and chunk list path, and a call that returns an updated group playlist.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

public interface IPushPublishHTTPAdaptiveGroup
{
	public boolean isInAdaptiveGroup();

	public String getGroupId();

	public List<String> getAdaptiveGroupItems();

	public String getRenditionDescription();

	public String getPlaybackChunklistPath();

	public boolean isPlaylistAvailable();

	public String getRenditionsStr();

	public String updateAdaptiveGroupPlaylist(String adaptiveGroupPlaylist, String playlistStr);
}
