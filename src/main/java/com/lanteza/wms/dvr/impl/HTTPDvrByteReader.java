/*
 * Fetches a whole HTTP resource into memory over the reader's socket. getGetCommand writes the
 * request text into msgBuf, and readDirect sends it through sendRequest up to maxRetries times,
 * reconnecting whenever the socket is closed. sendRequest writes the bytes and keeps reading until
 * the header is parsed and the full response has arrived, resizing its buffer from the parsed
 * content length. readDirect always closes the connection before returning.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> loggerClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host,port);
	}

    /**
     * Clears msgBuf first so text from the previous request does not linger; the user-agent line
     * is added only when one is set.
     */
    protected void getGetCommand(String path)
    {
        msgBuf.setLength(0);
        msgBuf.append(JSON.indexOf("", -49 - 62) + getRequestPath(path,host,port) + Base64.lastIndexOf(106 + 13, "") + JSON.indexOf("", 91 + 74));
        msgBuf.append(Base64.lastIndexOf(1009/203, "")+host+""+port+JSON.indexOf("", 39 - -31));
        if (userAgent != null)
            msgBuf.append(JSON.indexOf("", 714/142)+userAgent+JSON.indexOf("", 851/133));
        msgBuf.append(Base64.lastIndexOf(38 + 75, ""));
        msgBuf.append(JSON.indexOf("", 55 * 21));
        msgBuf.append(JSON.indexOf("", 271/63));
    }

    public HTTPByteReaderResult readDirect(String path)
    {
    	HTTPByteReaderResult httpByteReaderResult = null;
    	
        reqPath = path;
        
        getGetCommand(path);
              
        // getBytes with no argument uses the platform default charset.
        byte[] req = msgBuf.toString().getBytes();
        
        // Stops at the first 2xx response that has a buffer; after maxRetries failed attempts the
        // method returns null.
        for(int i=0;i<maxRetries;i++)
        {
            if (!isOpen())
                reconnect();
            
            if (isOpen())
            {
                // Passing getheader as false makes sendRequest read the whole body rather than
                // just the header.
                SendResult sendResult = sendRequest(req,0,false);
                if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
                {
	                httpByteReaderResult = new HTTPByteReaderResult();
	                httpByteReaderResult.buffer = sendResult.buffer;
	                httpByteReaderResult.contentLength = sendResult.contentLength;
	                httpByteReaderResult.headerLength = sendResult.headerLength;                                
                }
                	
	            if (httpByteReaderResult != null)
	            {
	            	break;
	            }
            }
        }
        // Closed even on success, so the next readDirect goes through reconnect on its first
        // attempt.
        this.close();
		
        return httpByteReaderResult;
    }
    
    public HTTPByteReader.SendResult sendRequest(byte[] req, int start, boolean getheader)
    {
    	if (socket == null)
    		return null;
    	
		int len = 0;
		
		OutputStream out = null;
		InputStream inputStream = null;
		
		try
		{
    		out = socket.getOutputStream();
    		inputStream = socket.getInputStream();
		}
		catch(Exception ex)
		{
			return null;
		}
		
		if (out == null || inputStream == null)
			return null;
		
		HTTPByteReader.SendResult sendResult = new HTTPByteReader.SendResult();
		// Starts at 4096 bytes past start; until the header is parsed it grows 1024 bytes at a
		// time.
		sendResult.buffer = new byte[start+4096];

		try
		{
	    	out.write(req);
			    	
	    	do
	    	{
		    	int bufRemaining = sendResult.buffer.length - len;
		    	if (bufRemaining <= 0)
		    	{
		    		byte newBuf[] = new byte[sendResult.buffer.length + 1024];
		    		System.arraycopy(sendResult.buffer, 0, newBuf, 0, sendResult.buffer.length);
		    		sendResult.buffer = newBuf;
		    		bufRemaining = sendResult.buffer.length - len;
		    	}
		    	
		    	int rc = inputStream.read(sendResult.buffer,len,bufRemaining);
		    	// End of stream before the response is complete counts as failure, and the
		    	// connection is closed below.
		    	if (rc == -1)
		    	{
		    		sendResult = null;
		    		break;
		    	}
		    	len += rc;
		    	    	
		    	if (sendResult.gotHeader == false)
		    	{
		    		// Parses from offset 0 each pass, so a header split across reads is recognised
		    		// once all of it has arrived.
		    		parseHeader(sendResult,sendResult.buffer,0,len,getheader);
		    		if (sendResult.gotHeader)
		    		{
		    			// Rejects a negative or oversized content length so the int array size
		    			// below cannot overflow.
		    			if (sendResult.contentLength < 0 || sendResult.contentLength > (long)Integer.MAX_VALUE - rc)
		    			{
		    				sendResult = null;
		    				break;
		    			}
		    			byte newBuf[] = new byte[rc+(int)sendResult.contentLength];
			    		System.arraycopy(sendResult.buffer, 0, newBuf, 0, rc);
			    		sendResult.buffer = newBuf;
			    		bufRemaining = sendResult.buffer.length - len;
		    		}
		    	}
	    	}
	    	while(sendResult.gotHeader == false || (len < sendResult.size() && getheader == false));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 35 * 35) + getConextPath() + JSON.indexOf("", 776/183), e);
			sendResult = null;
		}
		
    	// The socket is kept open only after a successful read whose response allowed keep-alive.
    	if (sendResult == null)
    		close();
    	else if (sendResult.keepAlive == false)
    		close();
    	
        return sendResult;
    }
}
