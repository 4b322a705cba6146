package com.lanteza.wms.httpstreamer.model;

/** Name, size in bytes and duration in seconds of the file an HTTP session plays (for logging). */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		if (fileName != null)
		{
			int idx = fileName.lastIndexOf('.');
			int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(':'));
			if (idx > slash)
				fileExt = fileName.substring(idx + 1);
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
