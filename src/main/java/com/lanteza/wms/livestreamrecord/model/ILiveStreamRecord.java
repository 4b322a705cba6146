/*
 * Declares the operations of a stream recording, its settings and its state. Recording can start
 * whole, with an explicit path, with extra metadata, with a split mode, or in segments set by
 * size, by duration or by a schedule string. The record is passed back into its
 * ILiveStreamRecordFileVersionDelegate, which reads the base path, stream name, start time and
 * segment number from it to name the next file. Listeners that are added receive the same record
 * on each segment start and end.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.util.Map;

import org.joda.time.DateTime;

/** Writes a live stream to a file (FLV, MP4 or through a media writer), whole or cut into segments. */
public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	public void startRecording(IMediaStream stream, boolean append);
	public void startRecording(IMediaStream stream, String filePath, boolean append);
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> extraMetadata);
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> extraMetadata, int splitMode);
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> extraMetadata, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> extraMetadata, long segmentDuration);
	/**
	 * The schedule goes in as a String, but getSegmentSchedule reads it back as a CrontabEvent.
	 */
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> extraMetadata, String segmentSchedule);
	public void stopRecording();
	public void splitRecordingNow();
	public int getSplitType();
	public long getSegmentSize();
	public void setSegmentSize(long segmentSize);
	public long getSegmentDuration();
	public void setSegmentDuration(long segmentDuration);
	public CrontabEvent getSegmentSchedule();
	/**
	 * Used with getStreamName and getStartTime for the ${SegmentNumber}, ${SourceStreamName} and
	 * ${RecordingStartTime} placeholders of LiveStreamRecordFileVersionDelegate.
	 */
	public int getSegmentNumber();
	public long getCurrentSize();
	public long getCurrentDuration();
	/**
	 * Both file version delegates take the folder, the base name and the extension of each new
	 * file from this path.
	 */
	public String getBaseFilePath();
	public String getCurrentFile();
	public String getFilePath();
	public String getStreamName();
	public DateTime getStartTime();
	/**
	 * The delegate's getFilename receives this record, so the delegate reads every naming input
	 * through the getters declared here.
	 */
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate);
	public boolean isStartOnKeyFrame();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public boolean isAppendFile();
	public boolean isSplitOnTcDiscontinuity();
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity);
	public boolean isMoveFirstVideoFrameToZero();
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);
	public Object getWriteLock();
	public void setDebug(boolean debug);
	public int getRecorderState();
	public String getErrorString();
	/**
	 * Listeners receive this record in onSegmentStart and onSegmentEnd.
	 */
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	public boolean removeListener(ILiveStreamRecordNotify listener);
}
