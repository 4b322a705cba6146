/*
 * Drives one outgoing connection through its handshake and data states each time a request buffer
 * arrives. In state 0 it writes the 1537-byte opening packet and moves to state 1. In state 1 it
 * gathers bytes, joined with leftover data through readBody, until the server's 3073-byte reply is
 * present. It then answers with a WOWZ or plain handshake, moves to state 2 and fires the
 * handshake callback. Later data goes to NetConnectionProcessData, followed by ping checks and
 * byte-receipt acknowledgements, and each call past state 0 ends by flushing queued responses and
 * publisher output into the response stream.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	/**
	 * This implements the state machine to process data within the NetConnection class
	 */
	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Any exception is logged in the catch below and the method still returns normally, so the
		// handshake state stays at whatever value was set before the failure.
		try
		{
			int netConnectionHandshake = netConnection.getHandshake();

			// Immediately respond with version 0x03 and continue with the handshake
			if (netConnectionHandshake == 0)
			{
				OutputStream outStream = response.getOutputStream();
				// 1537 is one version byte plus one 1536-byte handshake block; both branches copy
				// clientHandshakeRTMPFLASH10.length bytes into it starting at index 1.
				byte[] clientHandshake = new byte[1537];

				clientHandshake[0] = 0x03;

		        Server server = Server.getInstance();

			    if (server.debugWOWZProtocol)
		        {
		        	WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.indexOf("", 38 + 32) + server.isInitiateWOWZConnections());
		        }
			    
		        if (server.isInitiateWOWZConnections())
		        {
		        	System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, clientHandshake, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
		        }
		        else
		        {
		        	System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, clientHandshake, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
		        }
		        
		        outStream.write(clientHandshake);
		        // State 1 makes the next call treat incoming data as the server's handshake reply.
		        netConnection.setHandshake(1);
		        
		        // Returns before input bytes are counted or the request body is read.
		        return;
			}

			// everything else involves data	
			int contentLen = request.getContentLength();
			int bodyIndex = request.getHeaderLength();
			ByteBuffer body = request.getBody();
			
			((NetConnection)netConnection).incrementTotalInBytes(contentLen);
					
			// HANDSHAKE
			if (netConnectionHandshake == 1)
			{
				// handshake needs at least 3073 bytes
				if (contentLen == 0)
					return;
				
				// readBody also releases body, so body must not be read again on this path.
				byte[] bodyBytes = readBody(netConnection,body,bodyIndex,contentLen);
	
				// For example, 2000 bytes arriving and then 1100 bytes: the first call stores 2000
				// as leftover and returns, and the second builds a 3100-byte array and continues.
				if (bodyBytes.length < 3073)
				{
					netConnection.setLeftOverData(bodyBytes,0,bodyBytes.length);
					return;
				}
	
				OutputStream outStream = response.getOutputStream();
				
				// Reads from offset 1, past the version byte; a result of 1 or more selects the
				// WOWZ reply.
				int wowzVersion = WOWZUtils.getWOWZServerVersion(bodyBytes, 1);
				
		        Server server = Server.getInstance();

			    if (server.debugWOWZProtocol)
		        {
		        	WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.indexOf("", 39 + 98) + wowzVersion);
		        }

				if (wowzVersion >= 1)
				{
					WOWZSession wowzSession = new WOWZSession(wowzVersion,0);

					// Protocol 4 and the session are stored on the connection and set on the
					// output stream before the reply is written.
					netConnection.setProtocol(4);
	
					netConnection.setWowzSession(wowzSession);
					
					IFasterByteArrayOutputStream.setProtocol(outStream,4);
	
					IFasterByteArrayOutputStream.setWOWZSession(outStream, wowzSession);
					
					byte[] clientHandshake = RequestConnectHandshake.generateWOWZClientHandshake(bodyBytes, 1);
					
			        outStream.write(clientHandshake);
				}
				else
				{
					byte[] clientHandshake = RequestConnectHandshake.generateClientHandshake(bodyBytes, 1);
					
			        outStream.write(clientHandshake);
				}
				
		        netConnection.setHandshake(2);
		        
		        // Zeroing keeps the handshake bytes, whose buffer readBody has already released,
		        // out of message processing below.
		        contentLen = 0;	// clear out the contentLength
		        
		        // The callback gets null for both request and params.
		        INetConnectionCallResult handshakeCallResult = netConnection.getHandshakeResult();
		        if (handshakeCallResult != null)
		        {
		        	handshakeCallResult.onResult(netConnection, null, null);
		        }
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////
	        // handleProtocolMessage
			
			if (contentLen > 0)
			{
				netConnection.setLastValidateTime(System.currentTimeMillis());
				
				List<Exception> exceptionList = new ArrayList<Exception>();
	
				// Failures are collected into the list instead of thrown, and only their count is
				// logged.
				NetConnectionProcessData.processNextRequest(netConnection, body, bodyIndex, contentLen, exceptionList);
	
				if (exceptionList.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.indexOf("", 28 - 17) + exceptionList.size());
				}
				netConnection.packetComplete();
				
				// check if we timed out getting a ping response
		    	netConnection.checkPingTimeout();
		    	
		    	// check if we timed out getting an idle ping response
		    	netConnection.checkLastIdlePing();
								
				long totalInBytes = netConnection.getTotalInBytes();
	
				long bytesLimit = netConnection.getNextConfirmBytesReceived();
				
				// Once total input passes the current threshold, the threshold is advanced and an
				// empty-payload ResponseFunction is queued, to be sent with the other responses
				// below.
				if (totalInBytes > bytesLimit)
				{
					// adjust the next limit
					netConnection.incrementNextConfirmBytesReceived();;
		
					byte[] buff = new byte[0];	
					ResponseFunction respFunction = new ResponseFunction(netConnection);
					respFunction.addBytes(buff);
		
					netConnection.getRespFunctions().add(respFunction);
				}
				
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
	
			///////////////
			
			int outputSize = 0;
					
			// Runs on every call past state 0, even when no data arrived, so queued responses and
			// publisher output are flushed each time.
			OutputStream outStream = response.getOutputStream();
			IFasterByteArrayOutputStream.setProtocol(outStream,netConnection.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(outStream, netConnection.getWowzSession());
			
			
			// Sending Responses
			//////////////////////////////////////////////////////////////////////
			ResponseFunctions respFunctions = netConnection.getRespFunctions();
			
			if (respFunctions.isPending())
			{
				// encode and send the responses
				int chunkSize = netConnection.getSendChunkSize();
				
				outputSize += respFunctions.output(outStream, chunkSize);
			}
			
			//////////////////////////////////////////////////////////////////////////////
	
			INetConnectionPublisher publishHandler = netConnection.getPublishHandler();
			if (publishHandler != null)
			{
				// A new long[8] is passed on each call, and its contents are not read afterwards.
				int dataLen = publishHandler.play(netConnection, outStream, new long[8]);
				
				outputSize += dataLen;
				
				((NetConnection)netConnection).incrementMediaOutBytes(dataLen,1L);
			}
			
			//////////////////////////////////////////////////////////////////////////////
			
			((NetConnection)netConnection).incrementTotalOutBytes(outputSize);
			
			///////////////
		}
		catch (Exception e)
		{
			// Errors are logged together with the exception, and no state is rolled back.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.lastIndexOf(39 * 27, ""),e);
		}

		return;
	}

	////////////////////////////////////////////////////////////////
	
	private static byte[] readBody(INetConnection netConnection, ByteBuffer body, int bodyIndex, int contentLen)
	{
		// Builds one array from stored leftover data followed by this request's content, starting
		// at bodyIndex so that header bytes are skipped.
		byte[] bodyBytes = null;
		byte[] leftOverData = netConnection.getLeftOverData();
		// Clearing the leftover before use means it is consumed once; the caller stores the
		// combined array again if it is still too short.
		netConnection.clearLeftOverData();
		if (leftOverData != null)
		{
			bodyBytes = new byte[leftOverData.length + contentLen];
			System.arraycopy(leftOverData, 0, bodyBytes, 0, leftOverData.length);
	
			body.position(bodyIndex);
			body.get(bodyBytes,leftOverData.length,contentLen);
		}
		else
		{
			bodyBytes = new byte[contentLen];
			body.position(bodyIndex);
			body.get(bodyBytes);				
		}

		// Releases the buffer, so callers must use only the returned array after this.
		body.release();
		
		return bodyBytes;
	}
}
