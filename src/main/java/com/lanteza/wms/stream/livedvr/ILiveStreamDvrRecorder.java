/*
 * Declares a recorder's lifecycle and switches. init binds it to a stream name, recorder name,
 * application and definition. Streams start and reset, and packets arrive through handlePacket.
 * Recording is started, paused, resumed and stopped, and startRecording returns the DVR stream
 * manager. Per-type switches choose which packet types are recorded. shutdown ends the recorder.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

/** Records a live stream into DVR storage through the stream's DVR stream manager. */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	/**
	 * This matches ILiveStreamPacketizer's method of the same name. LiveStreamPacketizerBase
	 * implements that one by storing the given stream and returning the stream held before.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IDvrStreamManager startRecording();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long ms);
	public int getDvrRecorderId();
	public void setDvrRecorderId(int id);
	/**
	 * Audio, video and data each have an on/off query and a matching setter.
	 */
	public boolean canRecordAudio();
	public void setRecordAudio(boolean canRecordAudio);
	public boolean canRecordVideo();
	public void setRecordVideo(boolean canRecordVideo);
	public boolean canRecordData();
	public void setRecordData(boolean canRecordData);
	public boolean shouldStartRecordingOnStartup();
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup);
	public void setRecordingName(String recordingName);
	public String getRecordingName();
	public LicenseHolder getLicenseHolder();
}
