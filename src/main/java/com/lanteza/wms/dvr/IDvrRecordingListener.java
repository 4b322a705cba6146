/*
 * Declares callbacks for recording started, stopped, paused, resumed and reset on a stream store,
 * and for a time reset from an original to a new time with its time map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore store, long originalTime, long newTime, TimeMapRecord timeMapRecord);
}
