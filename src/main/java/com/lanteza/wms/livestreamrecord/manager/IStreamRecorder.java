/*
 * Declares a recorder's lifecycle (create, start, switch to another stream, split, stop), listener
 * registration for those steps, and read access to its settings and progress. The settings cover
 * segmentation, versioning, file format, paths and naming; progress covers the current file, size,
 * duration, segment number, start and end times, state and error text. Most settings match fields
 * of StreamRecorderParameters.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import org.joda.time.DateTime;

/** Records one named stream of an application instance, following it as it is published again. */
public interface IStreamRecorder
{
	public void createRecorder();
	public void startRecorder();
	/**
	 * The manager calls this when a name is published again on a different stream while the
	 * recorder still holds an earlier one.
	 */
	public void switchRecorder(IMediaStream stream);
	public void stopRecorder();
	public void splitRecorder();
	public StreamRecorderParameters getRecorderParams();
	public void setRecordParams(StreamRecorderParameters params);
	public IApplicationInstance getAppInstance();
	public String getStreamName();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	/**
	 * The manager neither stops nor switches a recorder whose state is 1.
	 */
	public int getRecorderState();
	public String getRecorderStateString();
	public void setInternalRecorder(ILiveStreamRecord recorder);
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener);
	public boolean removeListener(IStreamRecorderActionNotify listener);
	public boolean isStartOnKeyFrame();
	public boolean isRecordData();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isSplitOnTcDiscontinuity();
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();
	public String getSegmentationType();
	public String getFileFormat();
	public String getVersioningOption();
	public long getSegmentSize();
	public long getSegmentDuration();
	public String getSegmentScheduleString();
	public String getFilePath();
	public String getBaseFilePath();
	public String getCurrentFile();
	public long getCurrentSize();
	public long getCurrentDuration();
	public int getSegmentNumber();
	public DateTime getStartTime();
	public DateTime getEndTime();
	public String getErrorString();
	public CrontabEvent getSegmentSchedule();
	public boolean isVersionFile();
	public boolean isAppendFile();
}
