/*
 * Reads a text artifact from a DVR file system: init binds it to a media name, then open, read and
 * close follow in that order; DvrTextFileReader implements it on local files.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public boolean exists();
	public long length();
	public void open() throws IOException;
	public int read(char[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
