/*
 * Declares what a Smooth Streaming VOD index offers. It has methods for set-up (init, which binds
 * it to a session, an application context, a stream and play range values), open, indexing and
 * close. getFragment serves fragment bytes chosen by track type, bitrate and timecode. The
 * interface also exposes the stream names, playlist and title strings, the PlayReady key info,
 * per-track encryptors and a settable video start timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import java.util.List;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

// the index of one Smooth Streaming VOD presentation (a file or a SMIL playlist): its manifest and fragments
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);

	public void open();

	public void indexFile();

	public void close();

	public List<String> getStreamNames();

	public String getPlaylistStr();

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	public SmoothStreamerFileFragmentList getFragment(int trackType, int bitrate, long timecode, boolean entryGap);

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public PlayReadyKeyInfo getPlayReadyKeyInfo();

	public PlayReadyEncryptor getPlayReadyEncryptorAudio();

	public PlayReadyEncryptor getPlayReadyEncryptorVideo();

	public long getIndexVideoStartTimecode();

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);

	public IHTTPStreamerApplicationContext getAppContext();

	public boolean isReloadMediaList();
}
