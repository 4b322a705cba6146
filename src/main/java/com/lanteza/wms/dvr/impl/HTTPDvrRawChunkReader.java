/*
 * Wraps one URL for DVR chunk reads. init joins the base URL and the URL, splits the result into
 * host, port and path with query, and creates an HTTPDvrByteReader. It then records the status,
 * length and last-modified time returned by that reader's head call. open turns bad recorded
 * values into an IOException, and read fetches the body with readDirect only after open has
 * succeeded. Calls are expected in the order init, open, read, close.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> loggerClass = HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String url = null;

    private HTTPDvrByteReader byteReader = null;
    private int port = 80;
    private String host = null;
    private String path = null;
    
    
	private boolean opened = false;

	/**
	 * Until a head result arrives, status stays 200 and length stays -1; a failed head therefore
	 * makes open fail on the length check.
	 */
	private long httpStatus = 200;
	private long contentLength = -1;
    private long lastModifiedTime = -1;
    
    public HTTPDvrRawChunkReader()
    {
    	
    }
    
    public void init(String baseUrl, String url)
    {
    	this.baseUrl = baseUrl;
    	this.url = url;
    	
    	// A null base URL means url must already be absolute.
    	if (baseUrl != null)
    		this.url = this.baseUrl + "" + url;
    	
    	try
    	{
			URL urlObj = new URL(this.url);
	    	this.host = urlObj.getHost();
	    	// The port stays at 80 when the URL names none.
	    	if (urlObj.getPort() != -1)
	    		this.port = urlObj.getPort();
	    	this.path = urlObj.getPath(); 
	    	if (urlObj.getQuery() != null)
	    		this.path += ""+urlObj.getQuery();    	
	    	
	    	byteReader = new HTTPDvrByteReader(this.host,this.port);
	    	if (byteReader != null)
	    	{
	    		// The head result is read by position: status, content length, last-modified time.
	    		long[] result = byteReader.head(this.path);
	    		if (result != null)
	    		{
	    			httpStatus = result[0];
	    			contentLength = result[1];
	    			lastModifiedTime = result[2];
	    		}
	    	}
    	}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 32 - -15), e);
		}
    }
    
    public void open() throws IOException
    {
    	if (this.byteReader == null)
    		throw new IOException(JSON.indexOf("", 37 * 9) + this.url);

    	if (httpStatus == 404)
    		throw new IOException(Base64.lastIndexOf(28 - -40, "") + this.url);
		
		if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(JSON.indexOf("", -58 - -30) + httpStatus + Base64.lastIndexOf(428 / 70, "") + this.url);
		
		// A zero or unknown length is rejected, so read is never attempted on an empty or unsized
		// resource.
		if (contentLength <= 0)
    		throw new IOException(Base64.lastIndexOf(569 / 109, "") + contentLength + Base64.lastIndexOf(1304/219, "") + this.url);
		
		opened = true;
    }

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}
    
	public boolean exists()
	{
		return (httpStatus >= 200 && httpStatus < 300);
	}
    
    public long lastModified()
    {
    	return lastModifiedTime;
    }
    
    public long length()
    {
    	return contentLength;
    }
    
    public byte[] read()
    {
    	byte[] result = null;
    	if (((int)contentLength) <= 0)
    		return result;

    	if (opened == false || byteReader == null)
    		return result;
    	
    	HTTPByteReaderResult byteReaderResult = byteReader.readDirect(this.path);
    	// Copies only when the stated content fits in the buffer after the header.
    	if (byteReaderResult != null && byteReaderResult.buffer != null && byteReaderResult.contentLength > 0
    			&& byteReaderResult.headerLength >= 0
    			&& byteReaderResult.contentLength <= (long)byteReaderResult.buffer.length - byteReaderResult.headerLength)
    	{
    		result = new byte[(int)byteReaderResult.contentLength];
    		// Skips the header bytes. Example: header 200 bytes and content 1000 bytes copy buffer
    		// bytes 200 through 1199.
    		System.arraycopy(byteReaderResult.buffer,(int)byteReaderResult.headerLength,result,0,(int)byteReaderResult.contentLength);
    	}
    	
    	return result;
    }
}
