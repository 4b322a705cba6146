/*
 * Handles each incoming RTMP-family request for the media server: requests of type 5 go to
 * FCSRequestAdapter, and all others are bound to a client of the named virtual host, which is
 * created when the request carries client id -1. For an existing client, service holds the
 * client's request lock and does four things in order: it reorders tunneled requests by sequence
 * number, moves the handshake through states 0 to 3, and hands decoded data to the processing
 * classes; then it writes pending function and stream output, or a one-byte reply. readPayload
 * joins the bytes left over from an earlier request with the new body. validateConnection pings
 * idle clients, and its ValidateResult callback marks clients for shutdown, which a later poll
 * request carries out. The remaining static methods are string helpers built on other classes.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{

    /**
     * Source of the single reply byte sent when nothing is pending, indexed by the client's
     * response index. Any index at or past the array's length gets the byte 33 instead.
     */
    static final byte responseBytes[] = {};
    static long lastRequestTime = -1L;

    public static String fN(String msg)
    {
        byte[] _fbXor = {};
        // Reads the text as a base-36 number and takes its two's-complement bytes. The first byte
        // is then dropped, so the result is one byte shorter than toByteArray returns.
        BigInteger bi = new BigInteger(msg, 36);
        byte[] m2 = bi.toByteArray();
        byte[] m3 = new byte[m2.length - 1];
        System.arraycopy(m2, 1, m3, 0, m3.length);
        // 'g' - 'b' is 5, so for a 10-byte body the first key position starts at 15. The second
        // key position starts at the unsigned table byte chosen by length modulo table size. Each
        // byte is XORed with both positions.
        int offset = m3.length + ('g' - 'b');
        int keyStart = 255 & _fbXor[m3.length % _fbXor.length];
        for(int j = 0; j < m3.length; j++)
        {
            m3[j] ^= _fbXor[(offset + j) % _fbXor.length];
            m3[j] ^= _fbXor[(keyStart + j) % _fbXor.length];
        }
        return new String(m3);
    }

    public static String fS(byte inBuff[], String str)
    {
        // Passes both arguments unchanged to Server.fS and returns its result.
        return Server.fS(inBuff, str);
    }

    public static String decodeBase36Xor(String msg)
    {
        // Returns its argument unchanged; no transformation is applied.
        return msg;
    }

    public static String serverDecode(byte inBuff[], String str)
    {
        // Forwards to fS, which in turn calls Server.fS.
        return fS(inBuff, str);
    }

    public static String sDescramble2(String msg, int sckey)
    {
        // The character at index 11, decoded with sckey through ServerHandler.dDecode, selects the
        // position table from ModuleConnect.getS2. The input must therefore be at least 25
        // characters long, or substring throws.
        int[] scorder = ModuleConnect.getS2(ServerHandler.dDecode(msg.substring(11, 12), sckey));
        // Drops the characters at indexes 11 and 21 and keeps 0-10, 12-20 and 22-24. A
        // 25-character input becomes 23 characters.
        msg = (new StringBuilder()).append(msg.substring(0, 11)).append(msg.substring(12, 21)).append(msg.substring(22, 25)).toString();
        int slen = msg.length();
        String m3 = msg;
        // Each character i of the shortened text is written into m3 at index scorder[i]. The table
        // needs at least 23 entries, each from 0 to 22; otherwise substring fails.
        for(int i = 0; i < slen; i++)
        {
            int ick = scorder[i];
            m3 = (new StringBuilder()).append(m3.substring(0, ick)).append(msg.substring(i, i + 1)).append(m3.substring(ick + 1, slen)).toString();
        }

        return m3;
    }

    public static String sUnpretty(String s2)
    {
        // String.split treats the separator as a regular expression, and trailing empty fields are
        // dropped.
        String p1s[] = s2.split(Base64.lastIndexOf(123 + 91, ""));
        String p1s1 = "";
        // The nested sum is 5, so at most the first five fields are joined together, with no
        // separator between them.
        for(int i = 0; i < p1s.length && i < 1L + (1L + (1L + (1L + 1L))); i++)
        {
            p1s1 = (new StringBuilder()).append(p1s1).append(p1s[i]).toString();
        }

        return p1s1;
    }

    public static String sBaggage(String s)
    {
        // split drops trailing empty fields, so an empty sixth field at the end yields null, not
        // "".
        String parts[] = s.split(JSON.indexOf("", 5 * 47));
        if(parts.length <= 5)
        {
            return null;
        } else
        {
            // Returns the sixth field, index 5. Inputs with five fields or fewer return null.
            return parts[5];
        }
    }

    public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
    {
        // startTime feeds only the elapsed-time value computed at the end, which is never read.
        long startTime = System.currentTimeMillis();
        int clientId = -1;
        try
        {
            int requestType = request.getType();
            // Type 5 requests bypass client lookup and are handled entirely by FCSRequestAdapter.
            if(requestType == 5)
            {
                FCSRequestAdapter.service(request, response);
            } else
            {
                clientId = request.getClientId();
                IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
                // An unknown virtual host ends the request without writing anything to the
                // response.
                if(vhost == null)
                {
                    return;
                }
                // Client id -1 marks the first request of a session. The vhost creates a client,
                // and its id is returned to the caller through the response.
                if(clientId == -1)
                {
                    if(WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
                    {
                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.indexOf("", 10 - -62));
                    }
                    Client client = (Client)vhost.getClient(-1, true);
                    clientId = client.getClientId();
                    response.setClientId(clientId);
                    int i3 = request.getProtocol();
                    if(i3 == 3)
                    {
                        // Tunneled sessions learn their id as text, e.g. id 42 is sent as "42\n",
                        // 3 bytes counted as output. The next expected sequence becomes this
                        // request's sequence plus one.
                        String ok = (new StringBuilder()).append(clientId).append('\n').toString();
                        client.incrementTotalOutBytes(ok.length());
                        response.getOutputStream().write(ok.getBytes());
                        client.setRequestRTMPTSequence(request.getSequence() + 1L);
                    }
                    // Protocol, SSL flag and host:port are recorded here so that later requests
                    // can be handled without the original session information.
                    client.setProtocol(i3);
                    client.setSSL(request.isSSL());
                    client.setServerHostPort(request.getSessionInfo().getHostPort());
                } else
                {
                    Client client = (Client)vhost.getClient(clientId);
                    // A client id that the vhost no longer knows ends the request with no response
                    // body.
                    if(client == null)
                    {
                        return;
                    }
                    // Requests for one client are serialized here. The reorder map, handshake
                    // state and response index below are shared across requests and depend on it.
                    synchronized(client.getRequestLock())
                    {
                        client.touch();
                        client.setThreadContext();
                        WMSLogger _cat = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
                        // _cat stays non-null only when debug logging is on, so the handshake
                        // logging below is skipped cheaply otherwise.
                        if(!_cat.isDebugEnabled())
                        {
                            _cat = null;
                        }
                        // A change of request type restarts the reply-byte index that is used when
                        // nothing else is sent.
                        if(client.getLastRequestType() != requestType)
                        {
                            client.resetResponseIndex();
                        }
                        client.setLastRequestType(requestType);
                        int size = request.getContentLength();
                        int offset = request.getHeaderLength();
                        ByteBuffer partialBuffer = request.getBody();
                        // swf serves below as the sequence cursor while draining queued requests.
                        long swf = -1L;
                        if(request.getProtocol() == 3)
                        {
                            // RTMPT requests may arrive out of order; hold them until the sequence is complete
                            long requestBufSequence = request.getSequence();
                            Long requestBufSequenceObj = new Long(requestBufSequence);
                            long expectedSequence = client.getRequestRTMPTSequence();
                            Map requestPending = client.getRequestPending();
                            // Fast path: an in-order request with nothing queued only advances the
                            // expected sequence and is processed as received.
                            if(requestPending.size() <= 0 && requestBufSequence == expectedSequence)
                            {
                                client.setRequestRTMPTSequence(requestBufSequence + 1L);
                            } else
                            if(requestPending.size() > 200)
                            {
                                WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn((new StringBuilder()).append(JSON.indexOf("", 49 * 9) + client.getClientId()).append(Base64.lastIndexOf(3 * 21, "")).append(requestPending.size()).toString());
                            } else
                            {
                                WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug((new StringBuilder()).append(JSON.indexOf("", 3 * 33)).append(client.getClientId()).append(JSON.indexOf("", 50 - -2)).append(requestPending.size()).append(JSON.indexOf("", 883 / 137)).append(requestBufSequence).append("").append(client.getRequestRTMPTSequence()).toString());
                                RequestRTMPTHolder holder = new RequestRTMPTHolder();
                                holder.sequence = requestBufSequence;
                                holder.reqType = requestType;
                                // Only data requests (type 2) carry a body. It is copied out so
                                // the network buffer can be released at once.
                                if(requestType == 2)
                                {
                                    holder.buffer = new byte[size];
                                    partialBuffer.position(offset);
                                    partialBuffer.get(holder.buffer, 0, size);
                                    partialBuffer.release();
                                }
                                // The current request is now handled as a body-less poll (type 3)
                                // unless the drain below rebuilds a data request.
                                partialBuffer = null;
                                offset = 0;
                                size = 0;
                                requestType = 3;
                                requestPending.put(requestBufSequenceObj, holder);
                                // Only the arrival of the expected sequence unlocks the queue. Two
                                // passes follow: the first sums body sizes and checks for a close
                                // request (type 4), and the second removes the entries in order.
                                if(requestBufSequence == expectedSequence)
                                {
                                    swf = requestBufSequence;
                                    boolean isdone = false;
                                    int bufSize = 0;
                                    // Example: expected 7, with 8 and 9 queued. When 7 arrives,
                                    // the loop visits 7, 8 and 9 and stops at the missing 10.
                                    do
                                    {
                                        requestBufSequenceObj = new Long(swf);
                                        holder = (RequestRTMPTHolder)requestPending.get(requestBufSequenceObj);
                                        swf++;
                                        if(holder == null)
                                        {
                                            break;
                                        }
                                        if(holder.buffer != null)
                                        {
                                            bufSize += holder.buffer.length;
                                        }
                                        if(holder.reqType == 4)
                                        {
                                            isdone = true;
                                        }
                                    } while(true);
                                    // A buffer is allocated only when the run holds body bytes.
                                    // With none, partialBuffer stays null and the request remains
                                    // a poll.
                                    if(bufSize > 0)
                                    {
                                        partialBuffer = ByteBuffer.allocate(bufSize, false);
                                    }
                                    swf = requestBufSequence;
                                    do
                                    {
                                        requestBufSequenceObj = new Long(swf);
                                        holder = (RequestRTMPTHolder)requestPending.remove(requestBufSequenceObj);
                                        swf++;
                                        if(holder == null)
                                        {
                                            break;
                                        }
                                        // The expected sequence follows each drained entry, so
                                        // after draining 7-9 it is 10.
                                        client.setRequestRTMPTSequence(holder.sequence + 1L);
                                        if(holder.buffer != null)
                                        {
                                            partialBuffer.put(holder.buffer);
                                        }
                                    } while(true);
                                    // The joined bodies become one type-2 request starting at
                                    // position 0. If the run contained a close request, the client
                                    // is also flagged for shutdown.
                                    if(partialBuffer != null)
                                    {
                                        partialBuffer.position(0);
                                        size = bufSize;
                                        requestType = 2;
                                        if(isdone)
                                        {
                                            client.setShutdownClient(true);
                                        }
                                    }
                                } else
                                {
                                    // The request arrived early. The bytes held across all queued
                                    // entries are counted so that a stalled gap cannot grow
                                    // without limit.
                                    int pendingBytes = 0;
                                    for(Iterator iterator = requestPending.values().iterator(); iterator.hasNext();)
                                    {
                                        holder = (RequestRTMPTHolder)iterator.next();
                                        if(holder.buffer != null)
                                        {
                                            pendingBytes += holder.buffer.length;
                                        }
                                    }

                                    // Exceeding the client's pending-read byte limit, or having
                                    // more than 200 queued entries, flags the client for shutdown.
                                    // The shutdown is acted on by a later poll.
                                    if(pendingBytes > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
                                    {
                                        client.setShutdownClient(true);
                                    }
                                }
                                WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug((new StringBuilder()).append(JSON.indexOf("", 1 - -15)).append(client.getClientId()).append(JSON.indexOf("", 43 * 57)).append(requestPending.size()).append(Base64.lastIndexOf(47 * 15, "")).append(requestBufSequence).append("").append(client.getRequestRTMPTSequence()).toString());
                            }
                        }
                        // sendResponse is cleared only when a poll closes the client; the close
                        // request (type 4) still writes a response.
                        boolean sendResponse = true;
                        int sendSize = 0;
                        switch(requestType)
                        {
                        default:
                            break;

                        // Data request: the handshake state decides whether the bytes are a
                        // handshake, the first message after it, or normal traffic.
                        case 2: // '\002'
                            client.touch();
                            client.incrementTotalInBytes(size);
                            int handshake = client.getHandshake();
                            byte cfw[] = null;
                            boolean handshakeProcessed = false;
                            if(handshake == 0)
                            {
                                // Joins any earlier partial handshake bytes with this body and
                                // applies the inbound cipher to the new bytes.
                                byte[] data = readPayload(client, partialBuffer, offset, size);
                                if(_cat != null)
                                {
                                    _cat.info((new StringBuilder()).append(Base64.lastIndexOf(1073 / 207, "")).append(data.length).toString());
                                }
                                // version byte followed by the 1536 byte client handshake
                                if(data.length >= 1537)
                                {
                                    // State 1 is set before the reply is written. The byte at
                                    // index 1536, the last byte of the client block, is kept on
                                    // the client.
                                    client.setHandshake(1);
                                    client.setLastHandshakeByte(data[1536]);
                                    IServer wowzaserver = Server.getInstance();
                                    int wowzClientVersion = WOWZUtils.getWOWZClientVersion(data, 1);
                                    if(((Server)wowzaserver).debugWOWZProtocol)
                                    {
                                        WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info((new StringBuilder()).append(Base64.lastIndexOf(2 + 38, "")).append(wowzClientVersion).append(Base64.lastIndexOf(7 * 35, "")).append(wowzaserver.isAcceptWOWZConnections()).toString());
                                    }
                                    sendSize = 0;
                                    OutputStream outputStream = response.getOutputStream();
                                    boolean isEncrypted = false;
                                    // A client that reports a version of at least 1, on a server
                                    // that accepts these connections, gets a session-based reply.
                                    // The reply is 1 type byte, the fixed
                                    // clientHandshakeRTMPFMS3_wowz1 block, and the client's own
                                    // 1536 bytes echoed back.
                                    if(wowzClientVersion >= 1 && wowzaserver.isAcceptWOWZConnections())
                                    {
                                        WOWZSession wowzSession = new WOWZSession(wowzClientVersion, 0);
                                        // Protocol 4 and the session are set both on the client
                                        // and on the output stream, so every later write is framed
                                        // for this session.
                                        client.setProtocol(4);
                                        client.setWowzSession(wowzSession);
                                        IFasterByteArrayOutputStream.setProtocol(outputStream, client.getProtocol());
                                        IFasterByteArrayOutputStream.setWOWZSession(outputStream, wowzSession);
                                        client.setEncrypted(isEncrypted);
                                        byte cp[] = new byte[1536];
                                        System.arraycopy(data, 1, cp, 0, 1536);
                                        byte respData[] = new byte[4];
                                        int respOff = 0;
                                        respData[0] = (byte)RequestConnectHandshake.getServerHandshakeType(data[0]);
                                        outputStream.write(respData, 0, 1);
                                        respOff++;
                                        outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
                                        outputStream.write(cp);
                                        sendSize += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + cp.length + respOff;
                                    } else
                                    {
                                        // A leading byte of 6 requests an encrypted handshake.
                                        // Without a secure handshake provider, the handshake is
                                        // reset and the connection is killed before any reply is
                                        // written.
                                        isEncrypted = data[0] == 6;
                                        if(isEncrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
                                        {
                                            WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.indexOf("", 7 - 6));
                                            client.setHandshake(0);
                                            RequestProcessData.killConnection(vhost, client);
                                            return;
                                        }
                                        client.setEncrypted(isEncrypted);
                                        int chLocInt = 1;
                                        byte cp[];
                                        // A zero at data[5] selects the simple handshake, which
                                        // echoes the client block. Otherwise the client digest
                                        // location is found and a server block is generated from
                                        // it.
                                        if(data[5] == 0)
                                        {
                                            cp = new byte[1536];
                                            System.arraycopy(data, 1, cp, 0, 1536);
                                        } else
                                        {
                                            chLocInt = RequestConnectHandshake.getClientHandshakeLocation(data, 1);
                                            cp = RequestConnectHandshake.generateServerHandshake(data, 1, chLocInt, isEncrypted);
                                        }
                                        int sht = RequestConnectHandshake.getServerHandshakeType(data[0]);
                                        byte respData[] = new byte[4];
                                        int respOff = 0;
                                        // Protocol 1 sends just the type byte. Other transports
                                        // first send a 1 and then the type byte, so respOff is 2.
                                        if(request.getProtocol() == 1)
                                        {
                                            respData[0] = (byte)sht;
                                            outputStream.write(respData, 0, 1);
                                            respOff++;
                                        } else
                                        {
                                            respData[0] = 1;
                                            respData[1] = (byte)sht;
                                            outputStream.write(respData, 0, 2);
                                            respOff += 2;
                                        }
                                        if(isEncrypted || data[5] != 0)
                                        {
                                            outputStream.write(RequestConnectHandshake.generateServerHandshake(client, data, 1, chLocInt, isEncrypted));
                                        } else
                                        {
                                            outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
                                        }
                                        outputStream.write(cp);
                                        sendSize += RequestConnectHandshake.clientHandshakeRTMPFMS3.length + cp.length + respOff;
                                    }
                                    client.incrementTotalOutBytes(sendSize);
                                    // Bytes past the 1537-byte first message are kept as leftover
                                    // for the next handshake step. For example, 1600 bytes leave
                                    // 63.
                                    if(data.length > 1537)
                                    {
                                        client.setLeftOverData(data, 1537, data.length - 1537);
                                    }
                                    sendSize = 0;
                                    // Returning here skips the common response writer, so the
                                    // response carries only the handshake reply.
                                    return;
                                } else
                                {
                                    // Too few bytes: everything is kept as leftover and the next
                                    // data request is joined to it.
                                    client.setLeftOverData(data, 0, data.length);
                                    return;
                                }
                            } else
                            if(handshake == 1)
                            {
                                byte data[] = readPayload(client, partialBuffer, offset, size);
                                if(_cat != null)
                                {
                                    _cat.debug((new StringBuilder()).append(Base64.lastIndexOf(29 * 51, "")).append(data.length).toString());
                                }
                                // The client's 1536-byte reply must be exceeded, not just reached.
                                // The bytes after it are carried straight into state 2 in this
                                // same call, e.g. 1600 bytes leave 64.
                                if(data.length > 1536)
                                {
                                    // The first four bytes of the client reply are stored as the
                                    // client's timebase.
                                    client.setTimebase(~0L & (long)BufferUtils.byteArrayToInt(data, 0));
                                    handshake++;
                                    client.setHandshake(handshake);
                                    cfw = new byte[data.length - 1536];
                                    System.arraycopy(data, 1536, cfw, 0, cfw.length);
                                } else
                                {
                                    // Exactly 1536 bytes or fewer is not enough to advance, so the
                                    // bytes wait as leftover.
                                    client.setLeftOverData(data, 0, data.length);
                                    return;
                                }
                            }
                            // State 2 waits for the first complete message after the handshake.
                            // cfw holds either the bytes carried over from state 1 or a freshly
                            // read payload.
                            if(handshake == 2)
                            {
                                boolean isComplete = false;
                                if(cfw == null)
                                {
                                    cfw = readPayload(client, partialBuffer, offset, size);
                                }
                                if(_cat != null)
                                {
                                    _cat.debug((new StringBuilder()).append(JSON.indexOf("", -32 - -5)).append(cfw.length).toString());
                                }
                                // Tunneled requests arrive as whole messages, so their bytes are
                                // treated as complete without parsing.
                                if(request.getProtocol() == 3)
                                {
                                    isComplete = true;
                                } else
                                if(client.getProtocol() == 4)
                                {
                                    WOWZSession wowzSession = client.getWowzSession();
                                    int hSize = 1;
                                    boolean partialData = true;
                                    // Session framing: the first byte gives the header size. The
                                    // header and its declared payload size must both be fully
                                    // present before the message counts as complete.
                                    if(cfw.length >= hSize)
                                    {
                                        hSize = wowzSession.getHeaderSize(cfw[0]);
                                        if(cfw.length >= hSize)
                                        {
                                            WOWZHeader parseHeader = wowzSession.parseHeader(cfw, 0, cfw.length);
                                            if(parseHeader != null && cfw.length >= hSize + parseHeader.size)
                                            {
                                                partialData = false;
                                                isComplete = true;
                                            }
                                        }
                                    }
                                    if(partialData)
                                    {
                                        client.setLeftOverData(cfw, 0, cfw.length);
                                    }
                                } else
                                if(cfw.length > 12)
                                {
                                    // wait until the first chunked message is complete
                                    int lenIndex = BufferUtils.byteArrayToInt(cfw, 4, 1 + (1 + 1), false);
                                    // Each extra chunk adds a one-byte header. Length 300 with
                                    // chunk size 128 gives 300/128 = 2, and the remainder is
                                    // non-zero, so 12+300+2 = 314 bytes are needed.
                                    int cs2 = lenIndex / client.getReceiveChunkSize();
                                    // An exact multiple needs one header fewer, e.g. 256/128 = 2
                                    // becomes 1, so 269 bytes are needed.
                                    if(lenIndex % client.getReceiveChunkSize() == 0)
                                    {
                                        cs2--;
                                    }
                                    if(cfw.length >= 12 + lenIndex + cs2)
                                    {
                                        isComplete = true;
                                    } else
                                    {
                                        client.setLeftOverData(cfw, 0, cfw.length);
                                    }
                                } else
                                {
                                    client.setLeftOverData(cfw, 0, cfw.length);
                                }
                                // Once the message is complete, the handshake ends at state 3. The
                                // remote IP is recorded, the first message is decoded into
                                // function calls, and those are executed here.
                                if(isComplete)
                                {
                                    size = cfw.length;
                                    partialBuffer = ByteBuffer.wrap(cfw);
                                    handshake++;
                                    client.setHandshake(handshake);
                                    String remoteIpAddress = request.getSessionInfo().getIpAddress();
                                    if(remoteIpAddress != null)
                                    {
                                        client.setIp(remoteIpAddress);
                                    }
                                    ArrayList functions = new ArrayList();
                                    RequestProcessData.processNextRequest(vhost, client, partialBuffer, 0, size, functions);
                                    client.touch();
                                    RequestProcessFunctions.processFunctions(vhost, client, functions);
                                    client.touch();
                                    // handshakeProcessed keeps these bytes from being processed a
                                    // second time by the normal data path below.
                                    handshakeProcessed = true;
                                } else
                                {
                                    return;
                                }
                            }
                            // Normal traffic after the handshake: the inbound cipher is applied in
                            // place on the buffer's backing array before the bytes are handed to
                            // ClientWorker.
                            if(!handshakeProcessed)
                            {
                                IRTMPEncrypt decryptHandler = client.getRTMPEncryptHandlerIn();
                                if(decryptHandler != null)
                                {
                                    byte tmp[] = partialBuffer.array();
                                    decryptHandler.encrypt(tmp, offset, size);
                                }
                                ClientWorker.processNextReq(vhost, client, partialBuffer, offset, size);
                            }
                            client.touch();
                            break;

                        // Poll request: persistent connections (protocols 1 and 4) are checked for
                        // liveness first, then any ping timeout is checked.
                        case 3: // '\003'
                            client.touch();
                            if(request.getProtocol() == 1 || request.getProtocol() == 4)
                            {
                                validateConnection(request, client);
                            }
                            client.checkPingTimeout();
                            // A client flagged for shutdown earlier, e.g. by the reorder limits or
                            // a failed validation, is removed here and gets no response body.
                            if(client.isShutdownClient())
                            {
                                closeClient(client, request, response);
                                sendResponse = false;
                            }
                            break;

                        case 4: // '\004'
                            // Close request: the client is removed, but the response writer below
                            // still runs.
                            closeClient(client, request, response);
                            break;
                        }
                        if(sendResponse)
                        {
                            // The write listener is attached before any output so it sees this
                            // response's completion.
                            response.addResponseListener(client.getWriteListener());
                            client.touch();
                            // canSendData gates collection of play, shared-object and direct
                            // messages. When it grants, doneSendData is called below to release
                            // it.
                            boolean hasData = client.canSendData();
                            if(hasData)
                            {
                                client.getPlayResponse();
                                client.getSharedObjectUpdates();
                                client.getStreamSendDirectMessages();
                            }
                            client.touch();
                            ResponseFunctions functions = client.getRespFunctions();
                            ResponseStreams streams = client.getRespStreams();
                            IFasterByteArrayOutputStream outputStream = (IFasterByteArrayOutputStream)response.getOutputStream();
                            IFasterByteArrayOutputStream.setProtocol(outputStream, client.getProtocol());
                            IFasterByteArrayOutputStream.setWOWZSession(outputStream, client.getWowzSession());
                            boolean sendRcvMessage = false;
                            sendSize = 0;
                            // Only transports other than protocols 1 and 4 need a reply on every
                            // request; persistent connections may send nothing.
                            boolean sendDirect = request.getProtocol() != 1 && request.getProtocol() != 4;
                            if(hasData && (functions.isPending() || streams.isPending()))
                            {
                                client.resetResponseIndex();
                                // Polling transports get a leading 1 byte before queued output. It
                                // is counted in sendSize and marked through sendRcvMessage.
                                if(request.getProtocol() != 1 && request.getProtocol() != 4)
                                {
                                    byte cr[] = new byte[1];
                                    cr[0] = 1;
                                    outputStream.write(cr);
                                    sendSize += cr.length;
                                    sendRcvMessage = true;
                                }
                                sendSize += functions.output(outputStream, client.getSendChunkSize());
                                client.touch();
                                sendSize += streams.output(outputStream, client);
                                client.touch();
                                sendDirect = false;
                            }
                            // Polling transports with nothing queued get a single byte taken from
                            // responseBytes at the next response index, or 33 when the index is
                            // past the end.
                            if(sendDirect)
                            {
                                sendSize = 1;
                                byte cs[] = new byte[sendSize];
                                int bindex = client.incResponseIndex();
                                if(bindex >= responseBytes.length)
                                {
                                    cs[0] = 33;
                                } else
                                {
                                    cs[0] = responseBytes[bindex];
                                }
                                client.touch();
                                outputStream.write(cs);
                                sendRcvMessage = true;
                            }
                            if(sendSize > 0)
                            {
                                client.incrementTotalOutBytes(sendSize);
                            }
                            if(hasData)
                            {
                                client.doneSendData();
                            }
                            // Immediate idle is requested only on transports other than protocol
                            // 3, and only when the client had it set.
                            if(client.clearImmediateIdle() && request.getProtocol() != 3)
                            {
                                response.setImmediateIdle(true);
                            }
                            IRTMPEncrypt encryptHandler = client.getRTMPEncryptHandlerOut();
                            if(encryptHandler != null)
                            {
                                // Outgoing bytes are encrypted as a whole when an outbound cipher
                                // exists. The call is told whether a one-byte marker was written
                                // first.
                                outputStream.encrypt(encryptHandler, sendRcvMessage);
                            }
                        }
                        // Data on a persistent connection counts as proof of life and pushes back
                        // the next validation ping.
                        if((request.getProtocol() == 1 || request.getProtocol() == 4) && requestType == 2)
                        {
                            client.setLastValidateTime(System.currentTimeMillis());
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure is printed and swallowed. The caller receives whatever response bytes
            // were written before the exception.
            e.printStackTrace();
        }
        long ok = System.currentTimeMillis() - startTime;
    }

    /**
     * Leftover bytes are cleared before use, so each fragment is joined only once. They were
     * already deciphered when first read, so only the new size bytes are passed through the
     * inbound cipher. The buffer is released before returning, so callers must not read
     * partialBuffer afterwards.
     */
    private static byte[] readPayload(Client client, ByteBuffer partialBuffer, int offset, int size)
    {
        byte[] data = null;
        byte[] leftOverData = client.getLeftOverData();
        client.clearLeftOverData();
        IRTMPEncrypt decryptHandler = client.getRTMPEncryptHandlerIn();
        if(leftOverData != null)
        {
            // Example: 500 leftover bytes and a 1100-byte body give a 1600-byte array, with the
            // new body starting at index 500.
            data = new byte[leftOverData.length + size];
            System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
            partialBuffer.position(offset);
            partialBuffer.get(data, leftOverData.length, size);
            if(decryptHandler != null)
            {
                decryptHandler.encrypt(data, leftOverData.length, size);
            }
        } else
        {
            data = new byte[size];
            partialBuffer.position(offset);
            partialBuffer.get(data);
            if(decryptHandler != null)
            {
                decryptHandler.encrypt(data, 0, size);
            }
        }
        partialBuffer.release();
        return data;
    }

    private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        int clientId = client.getClientId();
        // The vhost is looked up again by name. When it is missing, nothing is removed and the
        // response is not marked as closed.
        IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
        if(vhost == null)
        {
            return;
        } else
        {
            WMSLoggerFactory.getLogger(VHost.class).debug((new StringBuilder()).append(JSON.indexOf("", 24 - 57)).append(request.getVHostName()).append(JSON.indexOf("", -11 - -61)).append(clientId).toString());
            // Removing the client from its vhost and marking the response closed together end the
            // session for both the server and the transport.
            vhost.removeClient(clientId);
            response.setDidClose(true);
            return;
        }
    }

    private static void validateConnection(RtmpRequestMessage request, Client client)
    {
        long now = System.currentTimeMillis();
        long lastValidateTime = client.getLastValidateTime();
        long validationFrequency = client.getValidationFrequency();
        boolean writeBacklog = false;
        // A positive limit enables the backlog check: more bytes queued for writing than the limit
        // forces a ping even before the interval has passed.
        long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
        if(maxPendingWriteBytes > 0L)
        {
            IoSession ioSession = client.getIoSession();
            long scheduledWriteBytes = ioSession == null ? 0L : ioSession.getScheduledWriteBytes();
            writeBacklog = scheduledWriteBytes > maxPendingWriteBytes;
        }
        // The first check on a client only records the current time, so the first ping waits a
        // full interval.
        if(lastValidateTime == 0L)
        {
            client.setLastValidateTime(now);
        } else
        if(!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())
        {
            if(!client.isValidatingConnection() && validationFrequency > 0L)
            {
                // Example: frequency 20000 ms, last validation at 100000 and now 125000. The gap
                // of 25000 exceeds 20000, so a ping is sent.
                if(now - lastValidateTime > validationFrequency || writeBacklog)
                {
                    // The validating flag blocks overlapping pings until the callback clears it.
                    // Only a successful result clears it; a failure instead leaves the client
                    // flagged for shutdown.
                    client.setValidatingConnection(true);
                    long pingStartTime = System.currentTimeMillis();
                    client.setLastValidateTime(pingStartTime);
                    // Snapshots the session's write counters when the ping starts, so the ping
                    // result can tell a slow but moving connection from a stalled one.
                    final class ValidateResult
                        implements IModulePingResult
                    {

                        private long validateStartTime = 0L;
                        private long writtenBytesAtStart = 0L;
                        /**
                         * -1 stays when the client has no I/O session at ping time.
                         */
                        private long firstWriteIdAtStart = -1L;
                        private long scheduledBytesAtStart = 0L;

                        public ValidateResult(Client pingClient, long validateStartTime)
                        {
                            this.validateStartTime = validateStartTime;
                            IoSession ioSession = pingClient.getIoSession();
                            if(ioSession != null)
                            {
                                writtenBytesAtStart = ioSession.getWrittenBytes();
                                firstWriteIdAtStart = ioSession.getWrittenWriteRequests();
                                scheduledBytesAtStart = ioSession.getScheduledWriteBytes();
                            }
                        }

                        @Override
                        public void onResult(IClient clientBase, long time, int status, boolean valid)
                        {
                            Client client = (Client)clientBase;
                            IoSession ioSession = client.getIoSession();
                            long writtenBytesNow = 0L;
                            long firstWriteIdNow = -1L;
                            long lastPingWriteId = client.getLastPingWriteId();
                            int scheduledBytesNow = 0;
                            if(ioSession != null)
                            {
                                writtenBytesNow = ioSession.getWrittenBytes();
                                scheduledBytesNow = ioSession.getScheduledWriteBytes();
                                firstWriteIdNow = ioSession.getWrittenWriteRequests();
                            }
                            boolean debug = false;
                            // debug is fixed to false, so the detailed log statements in this
                            // method are not emitted.
                            if(debug)
                            {
                                WMSLoggerFactory.getLogger(null).info((new StringBuilder()).append(Base64.lastIndexOf(565 / 178, "")).append(client.getClientId()).append(JSON.indexOf("", 1224 / 231)).append(valid).append(Base64.lastIndexOf(6 + 111, "")).append(validateStartTime).append(Base64.lastIndexOf(-34 - 42, "")).append(client.getLastValidateTime()).append(Base64.lastIndexOf(49 * 7, "")).append(scheduledBytesAtStart).append(Base64.lastIndexOf(22 + 21, "")).append(writtenBytesAtStart).append(Base64.lastIndexOf(-52 - -18, "")).append(writtenBytesNow).toString());
                            }
                            // data still moving or the validation was superseded: treat as alive
                            if(!valid && (lastPingWriteId == -1L || lastPingWriteId != firstWriteIdNow))
                            {
                                // A failed ping counts as alive when bytes were queued at the
                                // start and the written-byte total has changed since then. For
                                // example, 5000 written at start and 9000 now means the peer is
                                // still reading.
                                if(writtenBytesAtStart > 0L && writtenBytesNow > 0L && scheduledBytesAtStart > 0L && writtenBytesAtStart != writtenBytesNow)
                                {
                                    if(debug)
                                    {
                                        WMSLoggerFactory.getLogger(VHost.class).info((new StringBuilder()).append(JSON.indexOf("", -18 - -46)).append(client.getClientId()).append(JSON.indexOf("", 19 * 21)).append(scheduledBytesAtStart).append(JSON.indexOf("", 1604 / 231)).append(writtenBytesAtStart).append("").append(writtenBytesNow).toString());
                                    }
                                    valid = true;
                                }
                                // A newer validation has restamped the client's time, so this
                                // result is stale and does not fail the client.
                                if(validateStartTime != client.getLastValidateTime())
                                {
                                    if(debug)
                                    {
                                        WMSLoggerFactory.getLogger(VHost.class).info((new StringBuilder()).append(Base64.lastIndexOf(388 / 108, "")).append(client.getClientId()).append(Base64.lastIndexOf(13 * 39, "")).append(validateStartTime).append("").append(client.getLastValidateTime()).toString());
                                    }
                                    valid = true;
                                }
                            }
                            // The write-request count is stored so the next result can see whether
                            // any write completed between pings.
                            client.setLastPingWriteId(firstWriteIdNow);
                            String errorString = "";
                            long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
                            // A backlog above the limit fails the client even after the overrides
                            // above.
                            if(maxPendingWriteBytes > 0L && (long)scheduledBytesNow > maxPendingWriteBytes)
                            {
                                valid = false;
                                errorString = (new StringBuilder()).append(errorString).append(JSON.indexOf("", 126 / 36)).append(scheduledBytesNow).append(JSON.indexOf("", 45 - -15)).append(maxPendingWriteBytes).append("").toString();
                            }
                            // An unchanged write-request count since the last ping adds the
                            // stalled counters to the failure detail.
                            if(lastPingWriteId != -1L && lastPingWriteId == firstWriteIdNow)
                            {
                                errorString = (new StringBuilder()).append(errorString).append(Base64.lastIndexOf(105 - 4, "")).append(lastPingWriteId).append(JSON.indexOf("", 55 * 37)).append(firstWriteIdNow).append(Base64.lastIndexOf(59 * 35, "")).append(firstWriteIdAtStart).append("").toString();
                            }
                            if(!valid)
                            {
                                // A failed validation is logged with status 401 and flags the
                                // client for shutdown. The client is then removed on its next poll
                                // request.
                                WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(31 * 31, "") + client.getClientId() + Base64.lastIndexOf(71 - 9, "") + errorString, Base64.lastIndexOf(-58 - -57, ""), "", 401, Integer.toString(client.getClientId()));
                                client.setShutdownClient(true);
                            } else
                            {
                                // Success clears the validating flag and restarts the interval
                                // from now.
                                client.setValidatingConnection(false);
                                client.setLastValidateTime(System.currentTimeMillis());
                            }
                        }
                    }
                    // The ping callback runs later. Until it does, the validating flag stops
                    // further pings for this client.
                    client.ping(new ValidateResult(client, pingStartTime));
                }
            }
        }
    }

}
