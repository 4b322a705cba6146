/*
 * Declares a writer that records a stream's packets. Audio, video and data packet lists arrive
 * with timecode lists, flagged as appended and complete. Extra metadata is kept as a map or put
 * per key, and the writer also reports the duration written.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraTimecodes, boolean isAppend, boolean isComplete);
	public Map getExtraMetadata();
	public void setExtraMetadata(Map extraMetadata);
	public void putMetaData(String key, AMFData value);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public boolean isWaitForVideoKeyFrame();
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
