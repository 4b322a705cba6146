/*
 * Reads a remote file over HTTP through the RandomAccessReaderBase interface. init builds a URL
 * from an optional prefix property, the connect application instance name and possibly the stream
 * name. It then asks an HTTPByteReader for a HEAD result, which fills in the status, length and
 * modification time. open only checks those cached values, and read fetches each requested span
 * with its own ranged request, advancing the inherited pos.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;	
	private boolean opened = false;
	
	/**
	 * With these defaults, a HEAD call that returns null leaves the reader looking present but
	 * with no length, so open still fails on the length check.
	 */
	private long httpStatus = 200; 
	private long fileLength = -1; 
	private long lastModifiedTime = -1; 

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String connectAppName, String connectAppInstName, String streamName)
	{
		super.init(appInstance, stream, connectAppName, connectAppInstName, streamName);
		
		WMSProperties properties = appInstance.getMediaReaderProperties();
		if (properties != null)
		{
			urlPrefix = properties.getPropertyStr(JSON.indexOf("", 112 + 21), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		int p1 = connectAppInstName.lastIndexOf("");
		int p2 = connectAppInstName.lastIndexOf("");
	
		boolean appendStreamName = false;
		if (p2 < 0)
		{
			appendStreamName = true;
		}
		else if (p1 >= 0 && p2 < p1)
		{
			appendStreamName = true;
		}
		
		// The stream name is appended when p2 is negative or falls before p1.
		if (appendStreamName)
		{
			connectAppInstName = connectAppInstName + "" + streamName;
		}
		
		url = connectAppInstName;
		
		if (urlPrefix != null)
		{
			url = urlPrefix+""+connectAppInstName;
		}
		try
		{
			URL urlObj = new URL(url);	
			if (urlObj != null)
			{
				
				host = urlObj.getHost();
				if (urlObj.getPort()!=-1)
					port = urlObj.getPort();
				
				path = urlObj.getPath();

				// The query string is kept as part of the path, so it is sent with every request.
				if (urlObj.getQuery() != null)
					path += "" + urlObj.getQuery();
					
				byteReader = new HTTPByteReader(host, port);
				
				if (byteReader != null)
				{
					// The result array holds the status, the content length and the last-modified
					// time, in that order.
					long[] rr = byteReader.head(path);
					if (rr != null)
					{
						httpStatus = rr[0];
						fileLength = rr[1];
						lastModifiedTime = rr[2];						
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only logged. byteReader may then be null, which open reports as an
			// IOException.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.lastIndexOf(557 / 130,""), e);
		}					
	}
		
	@Override
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.lastIndexOf(827 / 194,"")+url);
		
		// The checks run in order, so a 404 gets its own message before the general non-2xx check.
		if (httpStatus == 404)
			throw new IOException(JSON.indexOf("", 1505 / 252)+url);
		
		if (httpStatus < 200 || httpStatus >=300)
			throw new IOException(JSON.indexOf("", -3 - -46)+httpStatus+JSON.indexOf("", 35 * 53)+url);
	
		if (fileLength <= 0)
			throw new IOException(JSON.indexOf("", 24 - -8)+fileLength+JSON.indexOf("", 33 * 7)+url);

		opened = true;
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		return (httpStatus >= 200 && httpStatus < 300);
	}

	@Override
	public long lastModified()
	{	
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return fileLength;
	}

	@Override
	public int read(byte[] buffer, int offset, int len)
	{
		int totalLen = 0;
		if (opened)
		{
			if (byteReader != null)
			{
				// Clamps the request to the bytes left: with fileLength 1000, pos 900 and len 200,
				// only 100 bytes are requested.
				if (pos + len > fileLength)
					len = (int)(fileLength-pos);
				
				if (len > 0)
				{
					HTTPByteReaderResult rr = byteReader.read(path, pos, len);
					if (rr != null)
					{
						if (rr.buffer != null)
						{
							// The copy is limited by the reported content length, the clamped len
							// and the bytes actually present after the header, so a short response
							// yields a short read rather than an overrun.
							long copyLen = Math.min((long)rr.contentLength, (long)len);
							copyLen = Math.min(copyLen, (long)rr.buffer.length - (long)rr.headerLength);
							if (rr.headerLength >= 0 && copyLen > 0)
							{
		                        System.arraycopy(rr.buffer, (int)rr.headerLength, buffer, offset, (int)copyLen);
		                        pos += (int)copyLen;
		                        totalLen += (int)copyLen;
							}
						}
					}
				}
			}
		}
		// Returns 0 when the reader is not open, at end of file, or when the fetch fails; there is
		// no -1 end marker.
		return totalLen;
	}

}
