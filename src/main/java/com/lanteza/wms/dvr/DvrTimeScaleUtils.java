package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time to DVR time through a store's time map.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		return convertToDvrTimeScale(manifest == null ? null : manifest.getTimeMap(), request);
	}

	/**
	 * @return the request itself when it is in DVR time already (or there is no time map), else a new request in DVR time
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;
		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		DvrPlaylistRequest ret = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		if (request.getPlaylistStart() >= 0)
			ret.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), timeScale));
		if (request.hasSpecifiedEnd())
			ret.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), timeScale));
		return ret;
	}
}
