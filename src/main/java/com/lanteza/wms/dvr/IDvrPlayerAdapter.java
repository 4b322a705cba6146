/*
 * Declares player-side hooks for DVR playback: choosing a stream version, checking whether a
 * playlist is ready, computing a bitrate, building a DvrPlaylistRequest from query parameters, and
 * supplying a playlist alignment for a session. Readiness checks and request building each come in
 * a single-store form and a store-list form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> storeList, DvrPlaylistRequest request);
	public int calcBitrate(IDvrStreamStore store, int timecodeType, long startTime);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, Map<String, String> dvrQueryParams);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> dvrStores, Map<String, String> dvrQueryParams);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
