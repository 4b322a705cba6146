/*
 * Builds the File for a stream's name and extension. The lower-cased extension selects a reader
 * definition (for read) or a writer definition (for write), whose file extension replaces the
 * given one when set. toFile appends that extension unless the name already ends with it. It
 * places the result under the application instance's storage path, or relative to the working
 * directory when that path is null. The one-argument forms pass the stream's own name, extension
 * and query.
 */
package com.lanteza.wms.stream;

import java.io.File;

/** Maps a stream to its file: the name under the application's storage path, with the extension its reader or writer names. */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		String fileExt = ext;
		MediaReaderItem item = (ext == null) ? null : stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext.toLowerCase());
		if (item != null && item.getFileExtension() != null)
			fileExt = item.getFileExtension();
		return toFile(stream, name, fileExt);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		String fileExt = ext;
		MediaWriterItem item = (ext == null) ? null : stream.getStreams().getVHost().getMediaWriters().getMediaWriterDef(ext.toLowerCase());
		if (item != null && item.getFileExtension() != null)
			fileExt = item.getFileExtension();
		return toFile(stream, name, fileExt);
	}

	protected File toFile(IMediaStream stream, String name, String fileExt)
	{
		String fileName = name;
		// The suffix check ignores case, so "Clip.MP4" with extension "mp4" stays as it is, while
		// "clip" becomes "clip.mp4"; a null or empty extension leaves the name unchanged.
		if (fileExt != null && fileExt.length() > 0 && !name.toLowerCase().endsWith("." + fileExt.toLowerCase()))
			fileName = name + "." + fileExt;
		String basePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		return (basePath == null) ? new File(fileName) : new File(basePath, fileName);
	}
}
