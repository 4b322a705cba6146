package com.lanteza.wms.livestreamrecord.model;

/** Names the next file of a recording (a new version or segment) so that it does not overwrite an earlier one. */
public interface ILiveStreamRecordFileVersionDelegate
{
	public String getFilename(ILiveStreamRecord liveStreamRecord);
}
