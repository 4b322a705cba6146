/*
 * Builds a file path by putting values read from the record into fileTemplate. It then adds an
 * increasing _N suffix until the path names no existing file in the base file's folder.
 */
package com.lanteza.wms.livestreamrecord.model;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Names recording files from a template: ${BaseFileName} (the recording's file name without extension),
 * ${SourceStreamName}, ${RecordingStartTime} and ${SegmentNumber}; the base file's folder and extension are kept.
 * A name already taken gets "_1", "_2", ... added.
 */
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	/**
	 * Example: base /rec/cam.mp4 at segment 3 gives /rec/cam_<start time>_3.mp4, with the time
	 * written in START_TIME_FORMAT.
	 */
	public static final String DEFAULT_FILETEMPLATE = "${BaseFileName}_${RecordingStartTime}_${SegmentNumber}";
	public static final String START_TIME_FORMAT = "yyyy-MM-dd-HH.mm.ss.SSS";

	/**
	 * Can be changed at any time through setFileTemplate; placeholders that do not appear in the
	 * template are left out of the name.
	 */
	protected String fileTemplate = DEFAULT_FILETEMPLATE;

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return getFilename(liveStreamRecord.getBaseFilePath(), liveStreamRecord.getStreamName(), liveStreamRecord.getStartTime(), liveStreamRecord.getSegmentNumber());
	}

	protected String getFilename(String baseFilePath, String streamName, DateTime startTime, int segmentNumber)
	{
		File baseFile = new File(baseFilePath);
		String name = baseFile.getName();
		// dot > 0 keeps a name that starts with a dot, such as .rec, whole as the base with no
		// extension; a name with no dot gets an empty extension.
		int dot = name.lastIndexOf('.');
		String ext = dot > 0 ? name.substring(dot) : "";
		String baseName = dot > 0 ? name.substring(0, dot) : name;

		// A null stream name becomes empty, and a null start time falls back to the current time,
		// so two calls can then produce different names.
		String fileName = fileTemplate.replace("${BaseFileName}", baseName)
			.replace("${SourceStreamName}", streamName == null ? "" : streamName)
			.replace("${RecordingStartTime}", (startTime == null ? DateTime.now() : startTime).toString(DateTimeFormat.forPattern(START_TIME_FORMAT)))
			.replace("${SegmentNumber}", Integer.toString(segmentNumber));

		// For a bare file name getParentFile is null, so the path is relative to the working
		// directory.
		File file = new File(baseFile.getParentFile(), fileName + ext);
		// Suffixes start at _1 after the templated name: if cam_T_3.mp4 exists, cam_T_3_1.mp4 is
		// tried next, then cam_T_3_2.mp4.
		for (int version = 1; file.exists(); version++)
			file = new File(baseFile.getParentFile(), fileName + "_" + version + ext);
		return file.getPath();
	}
}
