/*
 * A settings object that callers fill by assigning public fields before passing it to
 * startRecording. The defaults are flv, no segmentation and version-style naming, with segment
 * size, duration, schedule and the recorder flags taken from LiveStreamRecorderBase. The
 * application instance given to the constructor is kept in a protected field.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase;

/** What a stream recorder records and how: file format and place, versioning, segmentation and the recorder options. */
public class StreamRecorderParameters
{
	public String fileFormat = "flv";
	/**
	 * Format, segmentation and versioning are free strings; nothing here checks them against what
	 * a recorder accepts.
	 */
	public String segmentationType = "none";
	public String versioningOption = "version";
	/**
	 * Path, file name and template stay null unless the caller sets them.
	 */
	public String outputPath = null;
	public String outputFile = null;
	public String fileTemplate = null;
	public long segmentSize = LiveStreamRecorderBase.DEFAULT_SEGMENTSIZE;
	public long segmentDuration = LiveStreamRecorderBase.DEFAULT_SEGMENTDURATION;
	public String segmentSchedule = LiveStreamRecorderBase.DEFAULT_SEGMENTSCHEDULE;
	public boolean startOnKeyFrame = LiveStreamRecorderBase.DEFAULT_STARTONKEYFRAME;
	public boolean recordData = LiveStreamRecorderBase.DEFAULT_RECORDDATA;
	public boolean moveFirstVideoFrameToZero = LiveStreamRecorderBase.DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	public boolean splitOnTcDiscontinuity = LiveStreamRecorderBase.DEFAULT_SPLITONTCDISCONTINUITY;
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = null;
	public IStreamRecorderActionNotify notifyListener = null;

	protected IApplicationInstance appInstance = null;

	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
}
