package com.lanteza.wms.dvr;

/**
 * The span of a DVR playlist asked for, in one time scale: a start and, unless live, an end (-1 when not given).
 */
public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = -1;
	private long playlistEnd = -1;

	public DvrPlaylistRequest()
	{
	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public boolean hasSpecifiedEnd()
	{
		return playlistEnd >= 0;
	}

	/**
	 * @return true when no end is given: the playlist follows the live edge
	 */
	public boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	@Override
	public String toString()
	{
		return "playlistRequest{" + timeScale + " start:" + playlistStart + " end:" + playlistEnd + "}";
	}
}
