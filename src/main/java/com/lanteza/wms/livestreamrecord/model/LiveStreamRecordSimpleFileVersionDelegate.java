/*
 * Returns the path baseName_N plus the base file's extension, in the base file's folder, for the
 * lowest N from 0 up that does not exist yet.
 */
package com.lanteza.wms.livestreamrecord.model;

import java.io.File;

/** Names recording files name_0.ext, name_1.ext, ...: the first of them that does not exist yet. */
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return getFilename(liveStreamRecord.getBaseFilePath());
	}

	protected String getFilename(String baseFilePath)
	{
		File baseFile = new File(baseFilePath);
		String name = baseFile.getName();
		int dot = name.lastIndexOf('.');
		String ext = dot > 0 ? name.substring(dot) : "";
		String baseName = dot > 0 ? name.substring(0, dot) : name;

		File file = null;
		// The null test forces at least one attempt. Example: with rec/cam.flv as base and
		// cam_0.flv and cam_1.flv present, the result is rec/cam_2.flv.
		for (int version = 0; file == null || file.exists(); version++)
			file = new File(baseFile.getParentFile(), baseName + "_" + version + ext);
		return file.getPath();
	}
}
