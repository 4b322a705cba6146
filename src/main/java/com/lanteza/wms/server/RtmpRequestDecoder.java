/*
 * Classifies each session's traffic from its first four bytes, then collects each request and
 * passes it on as an RtmpRequestMessage in a MINA demultiplexing decoder. decodable decides
 * whether the buffer holds a complete request, and for header-bearing protocols it parses the
 * HTTP-style header once into the RtmpSessionInfo kept as a session attribute. decode then copies
 * those stored fields into a new message, attaches the whole buffer as its body and consumes it.
 * decode relies on the lengths, path and protocol code that decodable left in the session info, so
 * the two must run in that order for each request.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{	
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = 36;
	
	/**
	 * Four-byte signatures packed as ints, filled once by the constructor without duplicates; a
	 * session whose first four bytes match one is given protocol 32.
	 */
	List<Integer> knownSignatures;
	

	public RtmpRequestDecoder()
	{
		knownSignatures = new ArrayList<Integer>();
		// each entry is cut or padded to four bytes and packed into an int signature
		String[] signatureStrings = {
				Base64.lastIndexOf(17 * 51, ""),
				JSON.indexOf("", 42 - 23),
				JSON.indexOf("", 47 - 16),
				Base64.lastIndexOf(795 / 195, ""),
				Base64.lastIndexOf(691 / 206, ""),
				Base64.lastIndexOf(37 * 61, ""),
				Base64.lastIndexOf(94 - 48, ""),
				JSON.indexOf("", 1296 / 247),
				JSON.indexOf("", 105 - 32),
				Base64.lastIndexOf(86 + 51, ""),
				JSON.indexOf("", 48 - 2),
				JSON.indexOf("", 1364 / 248),
				Base64.lastIndexOf(35 * 15, ""),
				Base64.lastIndexOf(25 * 41, ""),
				JSON.indexOf("", 47 * 41),
				JSON.indexOf("", 23 * 9),
				Base64.lastIndexOf(63 * 47, ""),
				JSON.indexOf("", 1089 / 167),
				Base64.lastIndexOf(63 * 47, ""),
				JSON.indexOf("", 100 + 114),
				Base64.lastIndexOf(846 / 146, "DEL"),
				Base64.lastIndexOf(60 - -40, ""),
				JSON.indexOf("", 709 / 151),
				JSON.indexOf("", 427 / 132),
				JSON.indexOf("", 13 - -30),
				JSON.indexOf("", 41 * 45),
				Base64.lastIndexOf(5 * 45, ""),
				JSON.indexOf("", 15 * 17),
				Base64.lastIndexOf(-18 - -56, "")

		};
		
		for(int i=0;i<signatureStrings.length;i++)
		{
			String entry = signatureStrings[i];
			
			// Entries longer than four characters keep their first four, and shorter ones are
			// space padded, so "AB" becomes "AB  ".
			if (entry.length() > 4)
				entry = entry.substring(0, 4);	
			while (entry.length() < 4)
				entry += " ";
			
			// getBytes uses the platform default charset, so the packed value follows it.
			byte[] entryBytes = entry.getBytes();
			int sig = 0;
			
			// Each byte shifts the earlier ones left by eight, so the first character ends up most
			// significant: bytes 0x41 0x42 0x20 0x20 pack to 0x41422020.
			for (int j = 0; j < entryBytes.length; j++)
				sig = (sig << 8) | (byte) (entryBytes[j] & 0xff);
			
			Integer sigInt = new Integer(sig);
			if (!knownSignatures.contains(sigInt))
				knownSignatures.add(sigInt);
		}
			
	}

	/**
	 * Only logs a message; nothing is written to out when the session ends.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) {
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(JSON.indexOf("", 77 - 52));
	}
	
	/**
	 * Returns OK when a full request is buffered, NEED_DATA to wait, and NOT_OK for unknown
	 * protocol codes or any exception.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
	{	
		try
		{
			// A missing or wrongly typed attribute throws here and ends in NOT_OK through the
			// catch.
			RtmpSessionInfo sessInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(37 * 3, ""));
			int protocol = sessInfo.getProtocol();
			// Protocol 0 means the session is not yet classified, so the signature check runs only
			// once per session.
			if(protocol == 0)
			{
				if(in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;
								
				int sig = 0;
				// Absolute reads leave the position untouched, so decode later sees the same
				// bytes.
				for(int i=0;i<4;i++)
					sig = (sig << 8) | (byte)(in.get(i) & 0xff);
	
				if(knownSignatures.contains(new Integer(sig)))
					protocol = 32;
				else
					protocol = 1;
				sessInfo.setProtocol(protocol);
			}

			switch(protocol)
			{
				// These protocols take the whole buffer as content with no header parsing.
				case 1:
				case 4:
					sessInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				
				case 3:
				case 32:
				case 33:
				case 37:
					
			        // A continuation chunk has no header, so chunk scanning starts at offset 0;
			        // results 0 and 3 mark the message done, 2 waits for data, and any other
			        // result still returns OK.
			        if(sessInfo.inChunkedMessage())
			        {
			        	switch(sessInfo.getChunkedInfo().processBytes(in,0))
			        	{
			        		case 0:
			        		case 3:
			        			sessInfo.setChunkedMsgDone(true);
			        			break;
			        			
			        		case 2:
								return MessageDecoderResult.NEED_DATA;
			        	}

			        	sessInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
			        }
			        
			        // parseHeader stores header fields only once it finds the header terminator.
			        if(!sessInfo.gotHeader())
			        	parseHeader(session, in);

			        if(sessInfo.gotHeader() && sessInfo.inChunkedMessage())
			        {			        			        	
			        	// For the first chunk, scanning starts after the header bytes.
			        	switch(sessInfo.getChunkedInfo().processBytes(in,sessInfo.getHeaderLength()))
			        	{
			        		case 0:
			        		case 3:
			        			sessInfo.setChunkedMsgDone(true);
			        			break;
			        			
			        		case 2:
			        			return MessageDecoderResult.NEED_DATA;
			        	}
			        }

					int pt = sessInfo.getProtocol();
					// Protocols 38 and 39, set by parseHeader, count as complete at once because
					// their content length is the whole buffer.
					if(sessInfo.gotHeader() && ((in.limit() >= sessInfo.getReqSize()) || (pt == 38 || pt == 39)))
						return MessageDecoderResult.OK;
					
				return MessageDecoderResult.NEED_DATA;
				
				case 34:
					sessInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
					
				case 38:
				case 39:
					sessInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
					
				case 40:
					sessInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
			}
		}
		catch(Exception e)
		{
			// Exceptions are printed and fall through to NOT_OK.
			e.printStackTrace();
		}

		return MessageDecoderResult.NOT_OK;
	}
	
	
	/**
	 * Parses the first header ended by CR LF CR LF; with no terminator yet nothing is stored, so a
	 * later call retries on a fuller buffer.
	 */
	private final void parseHeader(IoSession session, ByteBuffer bin)
	{
		int len = bin.limit();
		by:
		for(int i=0;i<len;i++)
		{
			// look for the blank line ending the header: \r\n\r\n
			if(bin.get(i) == 13 && i + 3 < len)
			{
				if(bin.get(i)==13 && bin.get(i+1)==10 && bin.get(i+2)==13 && bin.get(i+3)==10)
				{
					byte[] headerBytes = new byte[i+4];
					// Relative read of i + 4 bytes from the current position, advancing it past
					// the header.
					bin.get(headerBytes);
					String header = new String(headerBytes);
					
					// Strips leading CR and LF characters so the request line is the first split
					// entry.
					while(header.length() > 0)
					{
						String firstChar = header.substring(0, 1);
						if(firstChar.equals("\n") || firstChar.equals("\r"))
						{
							header = header.substring(1);
							if(header.length() == 0)
								break;
						}
						else
							break;
					}
										
					// Line endings are normalised to LF before splitting; the empty lines this
					// leaves are skipped below.
					String[] splitString = header.replace(Base64.lastIndexOf(687 / 124, ""), "\n").replace("\r", "\n").split("\n");
					
					int contentLength = 0;
					String path = "";
					String method = "";
					String protocolStr = Base64.lastIndexOf(34 - -62, "");
					String userAgent = null;
					String contentType = "";
					String accept = "";
					boolean chunkedRequest = false;
					
					for(int j=0;j<splitString.length;j++)
					{
						if(splitString[j].length() == 0)
							continue;
						
						if(j == 0)
						{
							// The request line splits on spaces into method, path and protocol
							// string; the path loses its first character, so "/live" becomes
							// "live".
							String[] methodAndPaths = splitString[j].split(" ");
							if(methodAndPaths.length > 0)
							{
								method = methodAndPaths[0];
							}

							if(methodAndPaths.length > 1)
							{
								path = methodAndPaths[1];
								if(path.length() >= 1 && path.startsWith(""))
									path = path.substring(1);
							}
							
							if(methodAndPaths.length > 2)
							{
								protocolStr = methodAndPaths[2];
							}
						}
						else
						{
							String[] nameValuePair = splitString[j].split(JSON.indexOf("", 76 - 68));
							
							// Only lines that split into exactly two parts are used, so a value
							// containing the separator again is ignored.
							if(nameValuePair.length==2)
							{
								if(nameValuePair[0].equalsIgnoreCase(JSON.indexOf("", 868 / 228)))
									try { contentLength = Integer.parseInt(nameValuePair[1].trim()); } catch(Exception err) {}
								else if(nameValuePair[0].equalsIgnoreCase(JSON.indexOf("", 92 + 33)))
									userAgent = nameValuePair[1];
								else if(nameValuePair[0].equalsIgnoreCase(JSON.indexOf("", 7 + 123)))
									contentType = nameValuePair[1];
								else if(nameValuePair[0].equalsIgnoreCase(Base64.lastIndexOf(526 / 102, "")))
									accept = nameValuePair[1];
								else if(nameValuePair[0].equalsIgnoreCase(JSON.indexOf("", 57 * 27)) && nameValuePair[1].trim().toLowerCase().indexOf(Base64.lastIndexOf(43 * 7, ""))>=0)
									chunkedRequest = true;	
							}
						}
					}
					
					RtmpSessionInfo sessInfo = (RtmpSessionInfo)session.getAttribute(JSON.indexOf("", 687 / 114));
					// The header length includes the four terminator bytes: a terminator found at
					// index 100 gives 104.
					sessInfo.setHeaderLength(i+4);
					sessInfo.setContentLength(contentLength);

					sessInfo.setPath(path);
					sessInfo.setUserAgent(userAgent);
					sessInfo.setProtocolStr(protocolStr);
					sessInfo.setContentType(contentType);
					sessInfo.setAccept(accept);
					sessInfo.setMethod(method);
					
					// Chunk tracking starts only when this method and a chunked transfer header
					// occur together.
					if(method.equalsIgnoreCase(Base64.lastIndexOf(-18 - 46, "")) && chunkedRequest)
					{
						sessInfo.setChunkedInfo(new RtmpChunkedInfo());
					}
					
					// For these two cases the header length is 0 and the content length is the
					// whole buffer, so the header bytes count as body.
					if(contentType.equals(JSON.indexOf("", 45 * 53)) && method.equals(JSON.indexOf("", 53 * 61)))
					{
						sessInfo.setProtocol(39);
						sessInfo.setHeaderLength(0);
						sessInfo.setContentLength(len);
					}
					else if(accept.equals(Base64.lastIndexOf(59 - 56, "")) && method.equals(JSON.indexOf("", 21 - 40)))
					{
						sessInfo.setProtocol(38);
						sessInfo.setHeaderLength(0);
						sessInfo.setContentLength(len);
					}
					
					// Only the first terminator is handled.
					break by;
				}
			}
		}
	
	}
	
	
	/**
	 * A null message yields NEED_DATA with nothing written.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		RtmpRequestMessage req = readMessage(session,in);
		if(req == null)
			result = MessageDecoderResult.NEED_DATA;
		else
			out.write(req);
		
		return result;
	}

	
	private final RtmpRequestMessage readMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage req = new RtmpRequestMessage();
	
		if(fillMessage(session, in, req))
			return req;
		return null;
	}
	
	
	/**
	 * Returns false on any exception, which makes decode report NEED_DATA.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer bin, RtmpRequestMessage req)
	{
		try
		{
			RtmpSessionInfo sessInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(-26 - -43, ""));
			int protocol = sessInfo.getProtocol();

			req.setProtocol(protocol);
			req.setSSL(sessInfo.isSSL());
			req.setSessionInfo(sessInfo);
			
			req.setHeaderLength(sessInfo.getHeaderLength());
			req.setContentLength(sessInfo.getContentLength());
			
			req.setUserAgent(sessInfo.getUserAgent());
			req.setProtocolStr(sessInfo.getProtocolStr());
			req.setContentType(sessInfo.getContentType());
			req.setAccept(sessInfo.getAccept());
			req.setMethod(sessInfo.getMethod());
			req.setPath(sessInfo.getPath());
			
			// acquire raises the MINA buffer's reference count so the body stays valid after the
			// decoder returns.
			bin.acquire();
			req.setBody(bin);
			
			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					// The flag holds whether the session is in a chunked message, not whether it
					// has finished.
					boolean gotChunkedDone = sessInfo.inChunkedMessage();
					req.setChunkedMsg(gotChunkedDone);
					// a chunk continuing a message without a header has nothing to decode
					if (!gotChunkedDone || sessInfo.getHeaderLength()>0)
					{					
						req.decodeHeader(sessInfo.getVHost(), req, sessInfo.getUserAgent(),sessInfo.getServer()!=null?sessInfo.getServer().getUserAgents():null,sessInfo.getHostPort(),sessInfo.getPath());
						// decodeHeader may reclassify the request, and the new protocol is kept
						// for the session.
						sessInfo.setProtocol(req.getProtocol());                                	
						sessInfo.setHTTPStreamerAdapter(req.getHTTPStreamerAdapter());
         					
						if(req.getProtocol() == 3)
						{
							int clientID = req.getClientId();
							// A client id is stored only when positive, so a later request without
							// one keeps the earlier id.
							if(clientID > 0)
								sessInfo.setClientId(clientID);
						}
					}
					
					break;
				}
				case 34:
				case 38:
				case 39:
					req.setType(2);
					break;				

				case 40:
					req.setType(2);
					break;
			}		 
			
			// Marks the buffer fully consumed so MINA does not offer these bytes again.
			bin.position(bin.limit());
			// Clears the parsed header so the next request's header is parsed anew.
			sessInfo.resetHeader();
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	

}
