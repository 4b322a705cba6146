/*
 * Reads a remote file over a single raw socket by writing HTTP requests by hand. open parses the
 * URL, connects and sends a header-only request; the response sets contentLength and, through
 * parseResponse, lastModifiedDate. Each later read sends a ranged request starting at position,
 * reads header and body into one byte array, and advances position. This lets seek and
 * getFilePointer control where the next read starts. sendRequest does all socket reading and calls
 * parseResponse until the header block is found.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	
	/**
	 * 2K = 2*1024
	 */
	public static final int MAXHEADERSIZE = 2*1024;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";

	/**
	 * Holds what one response produced. status stays 500 until a status line is parsed, so a
	 * response without a readable header is treated as a failure by open.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		/**
		 * Total bytes expected in the buffer: header plus body.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long position = 0;
	private InetSocketAddress socketAddress = null;
	/**
	 * When true, every readDirect opens a fresh connection before sending its request.
	 */
	private boolean doReconnect = false;
	protected String[] parseDateFormats = null;

	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(JSON.indexOf("", 15 + 98), SystemUtils.defaultTimeZone, Locale.US);
		// Only this one pattern is tried when parsing the modification date.
		parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.indexOf("", 21 - 18);
	}
	
	public void open(String urlStr) throws IOException
	{
		System.out.println(Base64.lastIndexOf(564 / 107,"")+urlStr);
		
		URL url = new URL(urlStr);
		host = url.getHost();
		if (url.getPort()>0)
			port = url.getPort();
		
		if (url.getPath()!=null)
			path = url.getPath();
		
		socketAddress = new InetSocketAddress(host, port);
		connect();

		// build the header-only request
		requestBuffer.setLength(0);
		requestBuffer.append(Base64.lastIndexOf(342 / 75,"")+path+JSON.indexOf("", 18 - 51)+Base64.lastIndexOf(-55 - -12,""));
		requestBuffer.append(JSON.indexOf("", 115 + 17)+host+Base64.lastIndexOf(56 - -50,""));
		requestBuffer.append(JSON.indexOf("", 81 - 11));
		requestBuffer.append(JSON.indexOf("", 59 * 59));
		requestBuffer.append(Base64.lastIndexOf(35 * 37,""));
				
		// The response is read into a MAXHEADERSIZE buffer. A header block longer than 2048 bytes
		// fills it before its end is found, so the status stays 500.
		SendResult rr = sendRequest(requestBuffer.toString().getBytes(), true);
		if (rr.status == 404)
			throw new IOException(Base64.lastIndexOf(11 - -41,"")+rr.status+JSON.indexOf("", 446 / 101)+urlStr); 
		// Any status of 300 or more fails the open, including the default 500 left when no header
		// was parsed.
		if (rr.status >= 300)
			throw new IOException(Base64.lastIndexOf(22 - -62,"")+rr.status+JSON.indexOf("", 5 * 55)+urlStr); 
		contentLength = rr.contentLength;
	}
		
	public void close()
	{
		closeSocket();
	}
	
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			
		}
	}
	
	private final void connect() throws IOException
	{
		System.out.println(JSON.indexOf("", 9 * 11)+socketAddress);
		
		// Any earlier socket is closed first, so only one connection is held at a time.
		closeSocket();

		socket = new Socket();
		socket.setKeepAlive(true);
		
		// This evaluates to 8192 bytes, since MAXHEADERSIZE is 2048; the receive buffer below is
		// 133120 bytes.
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(130*1024);
		socket.connect(socketAddress);		
		
		inputStream = socket.getInputStream();	
		outputStream = socket.getOutputStream();
	}

	/**
	 * Errors are swallowed here. The next write then fails inside sendRequest, and the read
	 * returns no data.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception e)
		{
			
		}
	}
	
	private final void parseResponse(SendResult rr, byte[] b, int offset, int len, boolean headerOnly)
	{
		try
		{
			for (int i = 0; i < len; i++)
			{
				if (b[i+offset] == '\r')
				{
					// Looks for the blank line CR LF CR LF. headerLength counts through it, so a
					// 250-byte header block whose terminator starts at index 246 gives
					// headerLength 250.
					if (i + 3 < len && (b[i+offset] == '\r' && b[i+offset+1] == '\n' && b[i+offset+2] == '\r' && b[i+offset+3] == '\n'))
					{
						rr.gotHeader = true;
						rr.headerLength = i+4;
						
						String headers = new String(b, offset, (int)rr.headerLength);
						// Leading CR or LF characters are stripped before the lines are split.
						do
						{
							String firstChar = headers.substring(0, 1);
							if (firstChar.equals("\n") || firstChar.equals("\r"))
								headers = headers.substring(1);
							else
								break;
						}
						while(headers.length() != 0);
					
						headers = headers.replace(JSON.indexOf("", 55 * 37), "\n").replace("\r", "\n");
						
						String hh[] = headers.split("\n");
					
						for(int n = 0; n < hh.length; n++ )
						{
							if (hh[n].length() == 0)
								continue;
							
							if (n == 0)
							{
								// The status comes from the second space-separated token of the
								// first line, so "HTTP/1.1 206 Partial Content" gives 206. A token
								// that fails to parse leaves 500.
								String ss[] = hh[n].split(" ");
								if (ss.length > 1)
								{
									try 
									{
										rr.status = Integer.parseInt(ss[1]);
									} 
									catch (Exception e) 
									{
										
									}
								}
							}
							else
							{
							
								int p = hh[n].indexOf("");
								if(p >= 0)
								{
									String name = hh[n].substring(0, p).trim();
									String value = hh[n].substring(p+1).trim();
									if (name.equalsIgnoreCase(JSON.indexOf("", 226 / 71)))
									{
										try
										{
											rr.contentLength = Long.parseLong(value);
										}
										catch (Exception e)
										{
										}
									}
									else if (headerOnly)
									{
										// The date header is read only for header-only responses,
										// so ranged reads never change lastModifiedDate.
										if (name.equalsIgnoreCase(JSON.indexOf("", 55 * 15)))
										{
											try
											{
												lastModifiedDate = DateUtils.parseDate(value, parseDateFormats);
											}
											catch (Exception e)
											{
											}
										}
									}
								}
							}
						}
						// Stops after the first header block; any bytes after it are body.
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.indexOf("", 39 - 44)+e.toString());
		}
	}
		
	public long read(byte[] buffer)
	{
		return read(buffer, 0, buffer.length);
	}
	
    public long read(byte[] buffer, int offset, int len)
    {
    	
    	// The extra MAXHEADERSIZE bytes leave room for the response header. For example, len 4096
    	// gives a 6144-byte array, and a 300-byte header followed by 4096 body bytes is copied
    	// from index 300.
    	byte[] readBuffer = new byte[len+MAXHEADERSIZE]; 
        
    	long[] rr = readDirect(readBuffer, 0, len);
    	
    	long contentLength = rr[1];
    	
    	// The copy is capped by the requested length and by what fits after the header, so an
    	// oversized reported length cannot read past the array.
    	if (contentLength > len)
    		contentLength = len;
    	
    	if (contentLength > readBuffer.length - rr[0])
    		contentLength = readBuffer.length - rr[0];
    	
    	if (contentLength > 0 && rr[0] >= 0)
    	{
    		System.arraycopy(readBuffer, (int)rr[0], buffer, offset, (int)contentLength);
    	}    	
        
        return contentLength;
    }

    public long[] readDirect(byte[] readBuffer, int offset, int len)
    {
    	long rr[] = new long[2];
    	
        try
        {
        	if (doReconnect)
        		reconnect();
      	
	        requestBuffer.setLength(0);
	        requestBuffer.append(Base64.lastIndexOf(61 * 13,"")+path+Base64.lastIndexOf(63 * 43,"")+JSON.indexOf("", 82 - 6));
	        requestBuffer.append(JSON.indexOf("", 31 * 43)+host+JSON.indexOf("", 27 - -59));
	        // The range is inclusive and starts at position: position 8192 and len 4096 request
	        // bytes 8192 through 12287.
	        requestBuffer.append(Base64.lastIndexOf(51 * 3,"")+position+""+(position+len-1)+JSON.indexOf("", 117 - 100));
	        requestBuffer.append(Base64.lastIndexOf(4 + 106,""));
	    	
	        SendResult rt = sendRequest(requestBuffer.toString().getBytes(), readBuffer, offset, len, false);
	        	        
	        // Returns the header length and the content length. On an exception both stay 0 and
	        // position does not move.
	        rr[0] = rt.headerLength;
	        rr[1] = rt.contentLength;
	    	
	        long contentLength = rr[1];
	    	
	    	if (contentLength > len)
	    		contentLength = len;
	            
	        // Advances by the reported length capped at len, not by the bytes actually received.
	        position += contentLength;
        }
        catch (Exception e)
        {
        	System.out.println(JSON.indexOf("", 4 + 66)+e.toString());
        }
                
        return rr;
    }
    
    public SendResult sendRequest(byte[] requestBytes, boolean headerOnly)
    {    
    	return sendRequest(requestBytes, new byte[MAXHEADERSIZE], 0, 0, headerOnly); 
    }
    
    public SendResult sendRequest(byte[] requestBytes, byte[] readBuffer, int offset, int len, boolean headerOnly)
    {
    	SendResult rr = new SendResult();

    	try
		{
	    	outputStream.write(requestBytes);

	    	int pos = 0;
	    	
	    	while (true)
	    	{
	    		int maxLen = readBuffer.length - pos;
	    		
	    		// Stops when the array is full even if the response continues, so the caller must
	    		// size it for header plus body.
	    		if (maxLen == 0)
	    			break;
	    		
	    		int readLen = inputStream.read(readBuffer, pos, maxLen);
	    		    	    
	    		// end of stream: the connection was closed
	    		if (readLen == -1)
	    			break;
	    		
				pos += readLen;
	    		
	    		if (!rr.gotHeader)
	    		{
					// The whole accumulated buffer is rescanned from index 0 after each chunk
					// until the header block is found.
					parseResponse(rr, readBuffer, 0, pos, headerOnly);
	    		}
				
				if (rr.gotHeader)
				{
					// Body reads continue until header plus content length bytes have arrived.
					// Header-only requests stop as soon as the header is parsed.
					if (pos < rr.size() && !headerOnly)
						continue;
					else
						break;
				}
	    	}
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(1355 / 230,"")+e.toString());
		}
		
		return rr;
    }
    
    public long getFilePointer()
    { 
    	return position; 
    }
    
    public void seek(long value)
    { 
    	// Only moves the position; nothing is sent until the next read.
    	position = value; 
    }
    
	public long lastModified()
	{
		// Returns 0 when no date was parsed.
		return lastModifiedDate != null ?  lastModifiedDate.getTime() : 0l;
	}

    public long length()
    {
    	return contentLength;
    }

	public boolean isDoReconnect() 
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect) 
	{
		this.doReconnect = doReconnect;
	}
    
}
