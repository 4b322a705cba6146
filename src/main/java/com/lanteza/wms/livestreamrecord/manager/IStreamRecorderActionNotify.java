/*
 * Callbacks that a recorder's listeners receive for each lifecycle step and at each segment start
 * and end; onSwitchRecorder also gets the stream the recorder moves to.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;

public interface IStreamRecorderActionNotify
{
	public void onCreateRecorder(IStreamRecorder recorder);
	public void onStartRecorder(IStreamRecorder recorder);
	public void onStopRecorder(IStreamRecorder recorder);
	public void onSplitRecorder(IStreamRecorder recorder);
	public void onSwitchRecorder(IStreamRecorder recorder, IMediaStream newStream);
	public void onSegmentStart(IStreamRecorder recorder);
	public void onSegmentEnd(IStreamRecorder recorder);
}
