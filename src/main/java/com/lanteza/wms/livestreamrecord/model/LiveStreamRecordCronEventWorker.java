package com.lanteza.wms.livestreamrecord.model;

/** Run on a segment schedule's event: starts the recording's next segment. */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordCronEventWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		recorder.splitRecordingNow();
	}
}
