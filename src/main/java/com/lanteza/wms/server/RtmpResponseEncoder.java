/*
 * Encodes RtmpResponseMessage objects for a MINA demuxing codec. outputHeader writes the status
 * line, every header, an optional length line and a blank line. encode branches on the SSL flag of
 * the session's RtmpSessionInfo attribute. On SSL sessions encodeExpand copies the header and all
 * body buffers into one buffer and writes it. Otherwise the header buffer and each body buffer are
 * written as separate parts.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class RtmpResponseEncoder implements MessageEncoder
{
    /**
     * The only message class this encoder reports to the demuxer, held in an unmodifiable set.
     */
    private static final Set messageTypes;

    static 
    {
        Set types = new HashSet();
        types.add(RtmpResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(types);
    }

    private static final byte[] crlf = new byte[] { 13, 10 };

	/**
	 * Returns the buffer position after writing, which is the header byte count when out starts
	 * empty. When sendHeader is false it writes nothing and returns 0; a null out gets a fresh
	 * auto-expanding buffer, and only its position reaches the caller.
	 */
	public static int outputHeader(RtmpResponseMessage msg, ByteBuffer out)
	{
        if (out == null)
        {
            out = ByteBuffer.allocate(1024);
            out.setAutoExpand(true);
        }
        
        if (!msg.isSendHeader())
        	return 0;
		
        try
        {
	    	CharsetEncoder enc = Charset.defaultCharset().newEncoder();
	        
	        out.putString(msg.getProtocolStr()+" ", enc);
	        out.putString(String.valueOf(msg.getResponseCode()), enc);
	        out.putString(" "+HTTPUtils.statusCodeToStr(msg.getResponseCode()), enc);
	        out.put(crlf);
	        Iterator<String> headers = msg.getHeaders().keySet().iterator();
	        while(headers.hasNext())
	        {
	            String key = headers.next();
	
	            out.putString(key, enc);
	            out.putString(JSON.indexOf("", -5), enc);
	            out.putString(msg.getHeaders().get(key), enc);
	            out.put(crlf);
	        }
	        
	        // Without a forced length the length line is always written, even with value 0 when
	        // sendBody is false. A forced length replaces the body size but is written only when
	        // above 0: forced 0 writes no length line, while forced 500 writes 500 whatever the
	        // body holds.
	        long contentLength = 0;
	        if (msg.isSendBody())
	        	contentLength = msg.getBodyLength();
	
	        boolean hasContentLength = false;
	        
	        long forceContentLength = msg.getForcedContentLength();
	        if (forceContentLength >= 0)
	        {
	        	hasContentLength = true;
	        	contentLength = forceContentLength;
	        }
	        
	        if ((!hasContentLength && contentLength >= 0) || (hasContentLength && contentLength > 0))
	        {
		        out.putString(JSON.indexOf("", 39), enc);
		        out.putString(String.valueOf(contentLength), enc);
		        out.put(crlf);
	        }
	        
			// The blank line ends the header block whether or not a length line was written.
			out.put(crlf);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

		return out.position();
	}
    
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage msg = (RtmpResponseMessage)message;
		
		// Sized as body length plus 1024 for the header; auto-expand grows it if the header is
		// larger.
		ByteBuffer buf = ByteBuffer.allocate(msg.getContentLength()+1024);
        buf.setAutoExpand(true);
        
        try
        {
        	outputHeader(msg, buf);
            if (msg.isSendBody())
            {
            	for(ByteBuffer tmpBuf: msg.getBodyList())
            	{
	    			int curLimit = buf.limit()-buf.position();
	
	    			buf.put(tmpBuf);
            	}
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
		
		// flip sets the limit to the bytes written and rewinds the position so the write sends
		// exactly header plus body.
		buf.flip();
		out.write(buf);
	}
	
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
    	// Requires a RtmpSessionInfo session attribute under this key; it is cast and dereferenced
    	// without a check.
    	if (((RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(77, ""))).isSSL())
    	{
    		encodeExpand(session, message, out);
    		return;
    	}

        try
        {
    		RtmpResponseMessage msg = (RtmpResponseMessage)message;
    		
    		ByteBuffer buf = ByteBuffer.allocate(1024);
            buf.setAutoExpand(true);
            int sizeRequired = 0;
            
        	sizeRequired += outputHeader(msg, buf);

	        sizeRequired += msg.getContentLength();

        	// Flipped before being queued so the header buffer reads from its start.
        	buf.flip();

        	List<ByteBuffer> list = msg.getBodyList();
        	// Clearing the list leaves only the header to send; this changes whatever list
        	// getBodyList returned.
        	if (!msg.isSendBody())
        		list.clear();
        	// The header buffer goes first in the list so it is written ahead of the body parts.
        	if (msg.isSendHeader())
        		list.add(0, buf);
        	
        	for (ByteBuffer part : list)
        		out.write(part);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
    }

    /* (non-Javadoc)
     * @see org.apache.mina.filter.codec.demux.MessageEncoder#getMessageTypes()
     */
    public Set getMessageTypes()
    {
        return messageTypes;
    }

}
