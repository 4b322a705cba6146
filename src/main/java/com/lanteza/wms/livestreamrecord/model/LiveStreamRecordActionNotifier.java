/*
 * Forwards only publish and unpublish events to a LiveStreamRecorderBase, as onPublish and
 * onUnPublish calls that take no arguments. The stream, its name and the record and append flags
 * are therefore dropped. Play, pause, seek and stop are accepted and ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/** Tells a recorder that records a stream on its own when the stream is published and unpublished. */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	/**
	 * Set once by the constructor and never replaced; if it is null, onPublish and onUnPublish
	 * throw NullPointerException.
	 */
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordActionNotifier(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}
}
