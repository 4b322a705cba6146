/*
 * Reads a stored chunk's bytes: init names the artifact, open comes before read, length gives its
 * size, close ends use; DvrChunkFileReader implements it on local files.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public String getMediaName();
	public void open() throws IOException;
	public long length();
	public int read(byte[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
