/*
 * Declares the steps to write a text file: init with the application, stream and names, then open,
 * then writes of chars or strings, whole or in part, then close, plus file queries and an append
 * flag.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writing of a text file.
 */
public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void write(char cbuf[]) throws IOException;

	public void write(char cbuf[], int off, int len) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int off, int len) throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();

	public boolean isAppend();

	public void setAppend(boolean append);
}
