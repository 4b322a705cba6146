package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

/** The name_N file naming of LiveStreamRecordSimpleFileVersionDelegate for stream recorders. */
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	public String getFilename(IStreamRecorder recorder)
	{
		return getFilename(recorder.getBaseFilePath());
	}
}
