/*
 * Keeps recorders per application instance, keyed by stream name, and registers one StreamListener
 * per instance the first time a recording starts there. The listener attaches to the instance's
 * existing and new streams. When a name that has a recorder is published or unpublished, the
 * listener starts, switches or stops that recorder. startRecording replaces any recorder for the
 * same name and starts at once if the stream exists. The monitor of the recorders map guards both
 * maps; recorder calls are made outside it.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

/**
 * The stream recorders of a vhost. A recorder started for a stream name records the stream published under that
 * name: at once if it is published, else when it is; it stops when the stream is unpublished and starts again on
 * the next publish, until it is stopped.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private IVHost vhost = null;
	/**
	 * The outer key is the instance and the inner key the stream name; a name has one recorder per
	 * instance, since put replaces and startRecording stops the old one first.
	 */
	private Map<IApplicationInstance, Map<String, IStreamRecorder>> recorders = new HashMap<IApplicationInstance, Map<String, IStreamRecorder>>();
	/**
	 * At most one listener per instance; listenTo checks this under the recorders lock, so
	 * concurrent starts cannot create two.
	 */
	private Map<IApplicationInstance, StreamListener> streamListeners = new HashMap<IApplicationInstance, StreamListener>();

	/** Follows the publishes of an application instance's streams for the recorders waiting on them. */
	class StreamListener implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;

		StreamListener(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		/**
		 * New streams of the instance get this listener too, so their publishes reach onPublish.
		 */
		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			// Publishes of names without a recorder are ignored.
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			if (recorder == null)
				return;
			// The recorder switches only when it already holds a different stream and its state is
			// not 1; otherwise, as when it has no stream yet, the stream is set and startRecorder
			// called.
			if (recorder.getStream() != null && recorder.getStream() != stream && recorder.getRecorderState() != 1)
				recorder.switchRecorder(stream);
			else
			{
				recorder.setStream(stream);
				recorder.startRecorder();
			}
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			// Stops only when the unpublished stream is the one the recorder holds, so
			// unpublishing an older stream after a switch leaves recording on; the recorder stays
			// in the map for the next publish.
			if (recorder != null && recorder.getStream() == stream && recorder.getRecorderState() != 1)
				recorder.stopRecorder();
		}

		/**
		 * Play, pause, seek and stop have no effect on recording.
		 */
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

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	private void listenTo(IApplicationInstance appInstance)
	{
		StreamListener listener = null;
		// The check and insert happen together under the lock, so only the first caller for an
		// instance creates and registers a listener.
		synchronized (recorders)
		{
			if (streamListeners.containsKey(appInstance))
				return;
			listener = new StreamListener(appInstance);
			streamListeners.put(appInstance, listener);
		}
		// New streams are picked up through onMediaStreamCreate; streams already present are
		// attached directly in the loop below.
		appInstance.getStreams().addMediaStreamListener(listener);
		for (IMediaStream stream : appInstance.getStreams().getStreams())
			stream.addClientListener(listener);
	}

	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		// Stops and removes any earlier recorder for this name, so the new parameters go to a
		// fresh recorder.
		stopRecording(appInstance, streamName);

		StreamRecorder recorder = new StreamRecorder(appInstance, streamName, params);
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders == null)
			{
				appRecorders = new HashMap<String, IStreamRecorder>();
				recorders.put(appInstance, appRecorders);
			}
			appRecorders.put(streamName, recorder);
		}
		// The recorder is in the map before the listener is attached, so any publish seen from
		// here on finds it.
		listenTo(appInstance);
		recorder.createRecorder();

		// If the stream is absent, the recorder waits, and the listener's onPublish starts it
		// later.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			recorder.setStream(stream);
			recorder.startRecorder();
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamRecordManager.class).info("LiveStreamRecordManager.startRecording[" + appInstance.getContextStr() + "/" + streamName + "]: waiting for the stream to be published");
	}

	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = null;
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders != null)
				recorder = appRecorders.remove(streamName);
		}
		// The recorder leaves the map even if it never got a stream; stopRecorder is called only
		// when it has one and its state is not 1.
		if (recorder != null && recorder.getStream() != null && recorder.getRecorderState() != 1)
			recorder.stopRecorder();
	}

	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		// A name with no recorder is ignored.
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			return appRecorders == null ? null : appRecorders.get(streamName);
		}
	}

	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			// Returns a copy that callers can iterate or change without the lock; an instance with
			// no recorders gives an empty map, not null.
			return appRecorders == null ? new HashMap<String, IStreamRecorder>() : new HashMap<String, IStreamRecorder>(appRecorders);
		}
	}
}
