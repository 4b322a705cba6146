package com.lanteza.wms.mediareader;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * What the config and a play request give a media reader (the vhost's reader list comes from a config
 * whose tags are hidden): a vhost whose list names the reader class for an extension, an application
 * instance that keeps its streams in dir, and a stream of that extension. The mode the readers' random access
 * reader opens a file with is hidden too (so no file opens): the readers here take, as a reader's settings can name
 * one, a random access reader that reads the file through a channel.
 */
public class MediaReaderTestSetup
{
	public static class ReadableFile extends DirectRandomAccessReader
	{
		private FileChannel channel = null;

		public synchronized void open() throws IOException
		{
			close();
			channel = FileChannel.open(new File(fullPath).toPath(), StandardOpenOption.READ);
		}

		public synchronized void close() throws IOException
		{
			if (channel != null)
				channel.close();
			channel = null;
		}

		public synchronized boolean isOpen()
		{
			return channel != null;
		}

		public synchronized long getFilePointer()
		{
			try
			{
				return channel == null ? 0 : channel.position();
			}
			catch (IOException e)
			{
				return 0;
			}
		}

		public synchronized void seek(long position)
		{
			try
			{
				if (channel != null)
					channel.position(Math.max(0, position));
			}
			catch (IOException e)
			{
			}
		}

		public synchronized int read(byte[] b, int off, int len)
		{
			int total = 0;
			try
			{
				int n;
				while (channel != null && total < len && (n = channel.read(ByteBuffer.wrap(b, off + total, len - total))) > 0)
					total += n;
			}
			catch (IOException e)
			{
			}
			return total;
		}
	}

	public static class MP3 extends MediaReaderMP3
	{
		public MP3()
		{
			randomAccessReaderClass = ReadableFile.class.getName();
		}
	}

	public static class H264 extends MediaReaderH264
	{
		public H264()
		{
			randomAccessReaderClass = ReadableFile.class.getName();
		}
	}

	public final File dir;
	public final String ext;
	public final VHost vhost;
	public final IApplicationInstance appInstance;
	public IMediaStream stream = null;

	public MediaReaderTestSetup(File dir, String ext, String readerClass)
	{
		this.dir = dir;
		this.ext = ext;
		vhost = new VHost("_defaultVHost_");
		vhost.getMediaReaders().getMediaReaderDefs().put(ext, new MediaReaderItem(ext, readerClass));
		appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(dir.getPath());
	}

	public MediaReaderTestSetup withStream(String name)
	{
		stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(name, ext);
		return this;
	}

	/** The reader the vhost's list names for the extension, made and set up for a stream of the file. */
	public IMediaReader createReader(String name)
	{
		if (stream == null)
			withStream(name);
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), ext);
		reader.init(appInstance, stream, ext, dir.getPath(), name);
		return reader;
	}
}
