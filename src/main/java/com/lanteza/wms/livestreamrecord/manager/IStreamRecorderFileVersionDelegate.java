package com.lanteza.wms.livestreamrecord.manager;

/** Names the next file of a recording (a new version or segment) so that it does not overwrite an earlier one. */
public interface IStreamRecorderFileVersionDelegate
{
	public String getFilename(IStreamRecorder recorder);
}
