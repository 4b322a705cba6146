/*
 * Adapts the inherited getFilename, which takes a base path, stream name, start time and segment
 * number, to a recorder by reading those four values from it.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

/** The template file naming of LiveStreamRecordFileVersionDelegate for stream recorders. */
public class StreamRecorderFileVersionDelegate extends LiveStreamRecordFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	public String getFilename(IStreamRecorder recorder)
	{
		return getFilename(recorder.getBaseFilePath(), recorder.getStreamName(), recorder.getStartTime(), recorder.getSegmentNumber());
	}
}
