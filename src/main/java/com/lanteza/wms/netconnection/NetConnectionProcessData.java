/*
 * Decodes one received block of bytes for a connection into chunked messages and dispatches each
 * one that is complete. processNextRequest first joins any bytes left over from the previous call,
 * then loops over message headers: protocol 4 uses the session's own header format, and any other
 * protocol uses a one-byte basic header with 12, 8, 4 or 1 byte forms. Each payload slice is
 * appended to a per-channel AMFObj kept on the connection. When a message fills, audio, video and
 * data go to the media stream, control types update connection state, and commands become
 * RequestFunctions. Unconsumed bytes, a channel still mid-payload and unfinished functions are
 * stored back on the connection for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{

	/**
	 * Logs the client id, then closes the connection; a failure while closing is logged and
	 * swallowed, so callers can simply break out of their loop.
	 */
	private static void closeConnection(INetConnection nc)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.indexOf("", 23 * 31) + nc.getClientId());
		if (nc != null)
		{
			try
			{
				nc.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.indexOf("", 103 + 71), e);
			}
		}
	}

	/**
	 * Expects the newest nBytes to end at in.limit(). On return, functions still partial have been
	 * moved from funcList back to the connection.
	 */
	public static void processNextRequest(INetConnection nc, ByteBuffer in, int frameType, int nBytes, List funcList)
	{
		try
		{
			byte[] buf = null;
			int bufOffset = 0;
			int bufLen = nBytes;

			// Bytes left unparsed by the previous call come first, so a header or payload split
			// across reads is rebuilt in one array. The carried id names a channel whose payload
			// continues without a new header.
			byte[] prevBuf = nc.getLeftOverData();
			int prevChunkCID = nc.getLeftOverCID();
			nc.clearLeftOverData();
			if (prevBuf != null)
			{
				buf = new byte[prevBuf.length + nBytes];
				System.arraycopy(prevBuf, 0, buf, 0, prevBuf.length);
				// The new bytes are the last nBytes before the limit, e.g. 20 leftover plus 100
				// new gives a 120-byte array with the new bytes starting at index 20.
				in.position(in.limit() - nBytes);
				in.get(buf, prevBuf.length, nBytes);
				bufLen = buf.length;
			}
			else
			{
				try
				{
					// Parses straight from the backing array, so offsets stay absolute and bufLen
					// is the end position, e.g. limit 300 and nBytes 100 gives bufOffset 200 and
					// bufLen 300.
					buf = in.array();
					bufOffset = in.limit() - nBytes;
					bufLen = nBytes + bufOffset;
				}
				catch (Exception e)
				{
					// no accessible backing array, copy the bytes below
				}

				// Reached when the buffer exposes no array; the new bytes are copied so that
				// offsets start at 0.
				if (buf == null)
				{
					buf = new byte[nBytes];
					in.position(in.limit() - nBytes);
					in.get(buf);
				}
			}

			// Chunk payload size in effect; a type 0x01 message can change it partway through this
			// buffer.
			int rcvChunkSize = nc.getReceiveChunkSize();

			int prevOffset = bufOffset;

			Map currentFunctions = new HashMap();
			// Functions left partial by the previous call are restored by channel number, both for
			// lookup and into funcList, and taken off the connection until the end of this call
			// decides again.
			Map pendingFunctions = nc.getPartialFunctions();
			Iterator<Integer> currentFuncItr = pendingFunctions.keySet().iterator();
			while (currentFuncItr.hasNext())
			{
				Integer key = currentFuncItr.next();
				Object func = pendingFunctions.get(key);
				currentFunctions.put(key, func);
				funcList.add(func);
			}
			nc.clearPartialFunctions();

			// Per-channel assembly state kept on the connection across calls and indexed by
			// channel number, with gaps filled by null.
			List reqAMFObjs = nc.getReqAMFObjs();
			MediaStreamMap streams = nc.getStreams();
			IMediaStream stream = null;
			AMFObj amfObj = null;
			AMFObjChunk amfObjChunk = null;
			int ch = -1;
			int chType = -1;
			int chSize = -1;
			int chNumber = -1;
			long chTimecode = -1;
			int chLeftOver = 0;
			int chSrc = -1;
			// Source id of the last stream looked up, so the stream is fetched again only when the
			// source changes.
			int amfObjSrc = -1;
			int prevChNumber = -1;
			boolean closed = false;

			int protocol = nc.getProtocol();
			WOWZSession wowzSession = nc.getWowzSession();
			WOWZHeader hdr = null;

			// Each pass consumes one header and its payload. A break for missing bytes leaves
			// bufOffset at the start of the incomplete unit, so the rest is saved as leftover.
			while (true)
			{

				prevOffset = bufOffset;

				if (protocol == 4)
				{
					hdr = null;
					// A carried-over channel id means the leftover bytes are the rest of that
					// channel's payload, so no header is parsed for them.
					if (prevChunkCID >= 0)
					{
						chNumber = prevChunkCID;
						prevChunkCID = -1;
					}
					else
					{
						hdr = wowzSession.parseHeader(buf, bufOffset, bufLen - bufOffset);
						if (hdr == null)
							break;

						int headerSize = wowzSession.getHeaderSize(hdr.flags);

						// Waits for more data unless the header and the first min(size, 512) body
						// bytes are all present.
						if ((bufOffset + headerSize + Math.min(hdr.size, 512)) > bufLen)
							break;

						bufOffset += headerSize;

						// An action of 2 from either handler logs the description and closes the
						// connection, but parsing carries on.
						WOWZProtocolMsgResponse msgResponse = wowzSession.handleMessage(hdr, buf, bufOffset, Math.min(hdr.size, 512));
						if (msgResponse.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(5 + 98, "") + msgResponse.description);
							closeConnection(nc);
						}
						// Protocol messages are consumed here and skip the AMFObj assembly.
						if (hdr.isProtocol)
						{
							msgResponse = wowzSession.handleProtocolMessage(hdr, buf, bufOffset, Math.min(hdr.size, 512));
							if (msgResponse.action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.indexOf("", 13 + 8) + msgResponse.description);
								closeConnection(nc);
							}

							bufOffset += Math.min(hdr.size, 512);
							continue;
						}

						chNumber = hdr.cid;
					}

					// Reuses or creates this channel's AMFObj. The list is padded with nulls so
					// that set() can index it, e.g. channel 5 on a 3-element list adds three nulls
					// first.
					if (prevChNumber != chNumber)
					{
						amfObj = null;
						if (chNumber < reqAMFObjs.size())
							amfObj = (AMFObj) reqAMFObjs.get(chNumber);

						if (amfObj == null)
						{
							amfObj = new AMFObj(chNumber, nc.getObjectEncoding());
							while (reqAMFObjs.size() <= chNumber)
								reqAMFObjs.add(null);
							reqAMFObjs.set(chNumber, amfObj);
						}
						prevChNumber = chNumber;
					}

					// Only a fresh header resets size, type, source and timecode and empties the
					// container; a carried-over channel keeps the bytes already gathered.
					if (hdr != null)
					{
						amfObj.setSize(hdr.size);

						chSize = hdr.size;
						chType = hdr.type;
						chSrc = hdr.src;

						amfObj.setType(chType);
						amfObj.setSrc(chSrc);

						// An absolute timecode replaces the running value; otherwise it is a delta
						// added to it.
						if (hdr.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(hdr.timecode);
						else
							amfObj.incAbsTimecode(hdr.timecode);

						amfObj.clearByteContainer();
					}

					// Bytes still missing from this message. A negative value means the container
					// overshot the size, and the connection is closed.
					chLeftOver = amfObj.getSize() - amfObj.getByteContainerLevel();
					chSrc = amfObj.getSrc();
					chType = amfObj.getType();

					if (chLeftOver < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(12 - -9, "") + chLeftOver);
						if (!closed)
						{
							closeConnection(nc);
							break;
						}
						chLeftOver = 0;
					}

					chSize = chLeftOver;
					// If the rest of the message lies past this buffer, takes what is here and
					// remembers the channel for a headerless continuation, e.g. 300 missing with
					// 120 present takes 120.
					if (chLeftOver > bufLen - bufOffset)
					{
						chSize = bufLen - bufOffset;
						prevChunkCID = chNumber;
					}
				}
				else
				{
					// The top two bits of the first byte choose the header length, counting that
					// byte: 00 gives 12, 01 gives 8, 10 gives 4 and 11 gives 1. For example 0x43
					// gives 8 bytes on channel 3.
					int headerLen = 1;

					switch (buf[bufOffset] & 0xC0)
					{
						case 0x00:
							headerLen = 12;
							break;
						case 0x40:
							headerLen = 8;
							break;
						case 0x80:
							headerLen = 4;
							break;
						case 0xC0:
							headerLen = 1;
							break;
						default:
							String chInHex = Integer.toHexString(0xFF & buf[bufOffset]);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(-64 - 54, "") + chInHex + JSON.indexOf("", 49 * 59) + bufOffset);

							if (!closed)
							{
								closeConnection(nc);
								closed = true;
							}
							break;
					}

					int extraLen = 0;
					// The low six bits hold the channel; values 0 and 1 are escapes to a longer
					// id.
					ch = buf[bufOffset] & 0x3F;
					int offset = bufOffset;

					// ids 0 and 1 mean the chunk stream id continues in the next one or two bytes
					if (ch <= 1)
					{
						offset += 1;
						extraLen += ch + 1;
						if (offset + extraLen > bufLen)
							break;

						// Escaped channels start at 64: with ch 0 one extra byte follows, so 0x00
						// 0x05 gives 69, and with ch 1 two extra bytes follow.
						ch = 64 + BufferUtils.byteArrayToInt(buf, offset, extraLen, true);
						// Leaves offset on the last id byte so the shared offset++ below steps
						// past the basic header.
						offset += extraLen - 1;
					}

					if (prevChNumber != ch)
					{
						amfObj = null;
						if (ch < reqAMFObjs.size())
							amfObj = (AMFObj) reqAMFObjs.get(ch);

						if (amfObj == null)
						{
							amfObj = new AMFObj(ch, nc.getObjectEncoding());
							while (reqAMFObjs.size() <= ch)
								reqAMFObjs.add(null);

							reqAMFObjs.set(ch, amfObj);
						}
						prevChNumber = ch;
					}

					// If the header is not all here, bufOffset still points at it and it is
					// reparsed on the next call.
					if (offset + headerLen + extraLen > bufLen)
						break;

					offset++;
					chNumber = ch;
					chTimecode = -1;

					if (headerLen >= 4)
					{
						// A 3-byte value of 0xFFFFFF flags an extended 4-byte timecode after the
						// header.
						chTimecode = BufferUtils.byteArrayToInt(buf, offset, 3, false);
						amfObj.setLongTimecode(chTimecode == 0x00FFFFFF);
						offset += 3;
					}

					// Only 8 and 12-byte headers carry size and type; shorter headers reuse the
					// channel's previous values, and only 12-byte ones carry the source id.
					if (headerLen >= 8)
					{
						chSize = BufferUtils.byteArrayToInt(buf, offset, 3, false);
						offset += 3;
						chType = 0xFF & buf[offset];
						amfObj.setSize(chSize);
						amfObj.setType(chType);
						offset++;
					}

					if (headerLen == 12)
					{
						chSrc = BufferUtils.byteArrayToInt(buf, offset, 4, true);
						amfObj.setSrc(chSrc);
						offset += 4;
					}

					// read long timecode
					if (amfObj.isLongTimecode())
					{
						// The flag stays set on the channel until its message completes, so even
						// 1-byte headers within that message read the 4 extra bytes.
						if (offset + 4 > bufLen)
							break;

						chTimecode = BufferUtils.byteArrayToLong(buf, offset, 4, false);
						amfObj.setTimecode(chTimecode);

						offset += 4;
					}

					chSrc = amfObj.getSrc();
					chType = amfObj.getType();

					chSize = rcvChunkSize;
					// A header of 4 bytes or more starts a new message, so any bytes partly
					// gathered on the channel are dropped.
					if (headerLen >= 4)
					{
						amfObj.clearByteContainer();
					}

					chLeftOver = amfObj.getSize() - amfObj.getByteContainerLevel();

					if (chLeftOver < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(70 - 7, "") + chLeftOver);
						if (!closed)
						{
							bufOffset = offset;
							closeConnection(nc);
							break;
						}
						chLeftOver = 0;
					}

					// A chunk carries the rest of the message, up to the receive chunk size, e.g.
					// 300 missing with chunk size 128 reads 128 now, then 128 and 44 in later
					// chunks.
					chSize = chLeftOver;
					if (chSize > rcvChunkSize)
						chSize = rcvChunkSize;

					// The payload must be wholly present; otherwise bufOffset still points at the
					// header and the whole chunk waits for the next call.
					if (offset + chSize > bufLen)
						break;

					bufOffset = offset;

					// With no timecode field, the channel's last timecode is reused.
					if (chTimecode == -1)
					{
						chTimecode = amfObj.getTimecode();
					}
					else
					{
						if (headerLen < 12)
						{
							if (!amfObj.isLongTimecode())
							{
								amfObj.setTimecode(chTimecode);
							}
						}
					}

					// The absolute timecode changes only on the first chunk of a message. Extended
					// values are set directly, a 12-byte header gives an absolute 24-bit value,
					// and shorter headers add a delta.
					if (amfObj.isByteContainerEmpty())
					{
						long absTC = amfObj.getAbsTimecode();

						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(chTimecode);
							Base64.lastIndexOf(964 / 171, "");
						}
						else if (headerLen == 12)
						{
							absTC = amfObj.getAbsTimecode();
							// Splits the running value at 24 bits, e.g. absTC 0x01000010 gives
							// base 0x01000000 and low part 16, so a chTimecode of 0xFFFFF0 yields
							// 0xFFFFF0 rather than jumping forward.
							long absTCBase = absTC & ~0xFFFFFFL;
							long absTCAdd = absTC & 0xFFFFFFL;
							// a timecode just below the 24 bit limit right after a wrap belongs to the previous range
							if (absTCBase > 0 && absTCAdd <= 250 && chTimecode >= 0xFFFF06L)
							{
								absTC = absTCBase - 0x01000000 + chTimecode;
								amfObj.setAbsTimecodeLong(absTC);
								JSON.indexOf("", 61 + 46);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(
										JSON.indexOf("", -6 - -11) + absTCBase + JSON.indexOf("", -7 - -29) + absTCAdd + Base64.lastIndexOf(571 / 86, "")
												+ chTimecode + Base64.lastIndexOf(1295 / 187, "") + absTC);
							}
							else
							{
								amfObj.setAbsTimecodeShort(chTimecode);
								// The channel timecode is seeded from this value while the
								// absolute timecode was still zero.
								if (absTC == 0)
									amfObj.setTimecode(chTimecode);
								Base64.lastIndexOf(45 * 25, "");
							}
						}
						else
						{
							amfObj.incAbsTimecode(chTimecode);
							JSON.indexOf("", 17 * 43);
						}
					}

				}

				amfObjChunk = null;

				// Adds this chunk's payload slice to the channel and counts its length toward the
				// message size.
				amfObj.addChunk(buf, bufOffset, chSize);
				amfObj.incByteContainerLevel(chSize);

				List<AMFObjChunk> amfObjChunkList = null;

				// On completion the chunk list is taken before the container is cleared. Control
				// messages below read their fields from the first chunk only, and the
				// extended-timecode flag is reset for the next message.
				boolean isFull = amfObj.isByteContainerFull();
				if (isFull)
				{
					amfObjChunkList = amfObj.getChunks();
					if (amfObjChunkList.size() > 0)
						amfObjChunk = amfObjChunkList.get(0);
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}

				if (isFull)
				{
					// Audio (0x08), video (0x09) and data (0x12, 0x0F) messages with a positive
					// source go to the stream; data types then also reach function handling below.
					if (chSrc > 0 && (chType == 0x08 || chType == 0x09 || (chType == 0x12 || chType == 0x0F)))
					{
						if (chSrc != amfObjSrc)
						{
							// A target stream set on the connection takes precedence over lookup
							// by source id; the cast requires nc to be a NetConnection.
							stream = ((NetConnection) nc).getTargetStream();
							if (stream == null)
								stream = streams.getStream(nc, chSrc);
						}

						if (stream != null)
						{
							amfObjSrc = chSrc;

							// Each packet is announced with its total size and absolute timecode,
							// then its chunks are fed in order, with each length added to the
							// connection's inbound media count.
							int pktSize = amfObj.getSize();

							if (chType == 0x08)
							{
								stream.setAudioSize(pktSize);
								stream.setAudioTC(amfObj.getAbsTimecode());
								stream.startAudioPacket();
								Iterator<AMFObjChunk> it = amfObjChunkList.iterator();
								while (it.hasNext())
								{
									AMFObjChunk objChunk = it.next();
									stream.addAudioData(objChunk.buffer, objChunk.offset, objChunk.len);
									((NetConnection) nc).incrementMediaInBytes(objChunk.len);
								}
							}
							else if (chType == 0x09)
							{
								stream.setVideoSize(pktSize);
								stream.setVideoTC(amfObj.getAbsTimecode());
								stream.startVideoPacket();
								Iterator<AMFObjChunk> it = amfObjChunkList.iterator();
								while (it.hasNext())
								{
									AMFObjChunk objChunk = it.next();
									stream.addVideoData(objChunk.buffer, objChunk.offset, objChunk.len);
									((NetConnection) nc).incrementMediaInBytes(objChunk.len);
								}
							}
							else if (chType == 0x12 || chType == 0x0F)
							{
								stream.setDataType(chType);
								stream.setDataSize(pktSize);
								stream.setDataTC(amfObj.getAbsTimecode());
								stream.startDataPacket();
								Iterator<AMFObjChunk> it = amfObjChunkList.iterator();
								while (it.hasNext())
								{
									AMFObjChunk objChunk = it.next();
									stream.addDataData(objChunk.buffer, objChunk.offset, objChunk.len);
									((NetConnection) nc).incrementMediaInBytes(objChunk.len);
								}
							}
						}
						else
						{
							// Resetting forces a fresh lookup on the next media message.
							amfObjSrc = -1;
						}
					}

					if (chType == 0x08 || chType == 0x09)
					{
						// audio and video are handled above
					}
					else if (chType == 0x01) // rcvChunkSize
					{
						// The new chunk size applies to the rest of this buffer and is saved on
						// the connection for later calls.
						if (amfObjChunk != null)
							rcvChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						nc.setReceiveChunkSize(rcvChunkSize);

						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.lastIndexOf(15 * 39, "") + rcvChunkSize);
					}
					else if (chType == 0x03) // read ack
					{

						int seqNum = 0;
						if (amfObjChunk != null)
							seqNum = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);

					}
					else if (chType == 0x04) // user control
					{

						// A 2-byte event type comes first; event 3 carries a 4-byte stream id at
						// +2 and a 4-byte buffer length at +6.
						int evType = 0;
						if (amfObjChunk != null)
							evType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
						if (evType == 3)
						{ // stream buffer size
							int streamId = 0;
							int bufSize = 0;
							if (amfObjChunk != null)
							{
								streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								bufSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
							}

							// The buffer length is wrapped in a four-item AMF command, serialized
							// and dispatched at once as a type 0x14 function for that stream id,
							// with this channel's timecode and number.
							AMFDataList amfSolicit = new AMFDataList();
							amfSolicit.add(new AMFDataItem(Base64.lastIndexOf(35 - -34, "")));
							amfSolicit.add(new AMFDataItem((double) 0));
							amfSolicit.add(new AMFDataItem());
							amfSolicit.add(new AMFDataItem((double) bufSize));

							byte[] data = amfSolicit.serialize();

							RequestFunction func = new RequestFunction();
							func.setSize(data.length);
							func.setSrc(streamId);
							func.setType(0x14);
							func.setTimecode(amfObj.getAbsTimecode());
							func.setWmsNumber(chNumber);
							func.addData(data, 0, data.length);
							List list = new ArrayList();
							list.add(func);

							NetConnectionProcessFunctions.processFunctions(nc, list);

						}
						else if (evType == 6) // ping request
						{
							int pingValue = 0;
							if (amfObjChunk != null)
								pingValue = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);

							byte[] pingBytes = new byte[] {};

							ResponseFunction amfResponse = new ResponseFunction(nc);
							amfResponse.addBytes(pingBytes);
							nc.getRespFunctions().add(amfResponse);

						}
						else if (evType == 7) // pong reply
						{
							int pingValue = 0;
							if (amfObjChunk != null)
								pingValue = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);

							// The 4-byte value at +2 is passed to the connection as a received
							// reply.
							nc.handlePingResult(pingValue, true);
						}

					}
					else if (chType == 0x14 || // amf0 command
							(chType == 0x11 || // amf3 command
									chType == 0x12 || // amf0 metadata
									chType == 0x0F || // amf3 metadata
									chType == 0x13 || // amf0 shared object
									chType == 0x10)) // amf3 shared object
					{

						// Command, metadata and shared-object messages become RequestFunctions
						// keyed by channel number.
						RequestFunction func = (RequestFunction) currentFunctions.get(new Integer(chNumber));

						// A complete message with size zero or less logs its type and size and
						// closes the connection.
						if (amfObj.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(
									Base64.lastIndexOf(9 - 36, "") + chType + Base64.lastIndexOf(1121 / 230, "") + amfObj.getSize());

							if (!closed)
							{
								closeConnection(nc);
								break;
							}
						}

						boolean createFunc = (func == null);
						if (!createFunc)
							createFunc = true;

						if (createFunc)
						{
							// The new function takes the message header values and joins funcList
							// only when it has a body.
							func = new RequestFunction();
							func.setSize(amfObj.getSize());
							func.setSrc(amfObj.getSrc());
							func.setType(chType);
							func.setTimecode(amfObj.getAbsTimecode());
							func.setWmsNumber(chNumber);
							currentFunctions.put(new Integer(chNumber), func);
							if (amfObj.getSize() > 0)
								funcList.add(func);
						}

						if (func != null)
						{
							Iterator<AMFObjChunk> it = amfObjChunkList.iterator();
							while (it.hasNext())
							{
								AMFObjChunk objChunk = it.next();
								func.addData(objChunk.buffer, objChunk.offset, objChunk.len);
							}

							// The function is dispatched at once, then removed from funcList and
							// from the channel map.
							if (isFull)
							{
								List list = new ArrayList();
								list.add(func);
								NetConnectionProcessFunctions.processFunctions(nc, list);
								funcList.remove(func);
								currentFunctions.remove(new Integer(chNumber));
							}

						}
						else
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(-66 - -59, ""));
						}

					}

				}

				// Advances past the payload just consumed; the loop ends once the buffer is used
				// up.
				bufOffset += chSize;

				if (bufOffset >= bufLen)
					break;

			}

			// Remaining bytes are stored with the pending channel id; if no bytes remain but a
			// channel is mid-payload, only the id is stored.
			if (bufOffset < bufLen)
			{
				nc.setLeftOverData(buf, bufOffset, bufLen - bufOffset, prevChunkCID);
			}
			else
			{
				if (prevChunkCID >= 0)
					nc.setLeftOverData(null, 0, 0, prevChunkCID);
			}

			// Functions still partial move back to the connection under their number so the next
			// call can resume them.
			Iterator<RequestFunction> itr = funcList.iterator();
			while (itr.hasNext())
			{
				RequestFunction func = itr.next();
				if (func.isPartial())
				{
					Integer key = new Integer(func.getWmsNumber());
					nc.addPartialFunction(key, func);
					itr.remove();
				}
			}

		}
		catch (Exception e)
		{
			// Any exception stops processing of this buffer and is logged, not rethrown.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.indexOf("", 336 / 62), e);
		}
		finally
		{
			// The input buffer is released on every path, including errors.
			in.release();
		}

	}
}
