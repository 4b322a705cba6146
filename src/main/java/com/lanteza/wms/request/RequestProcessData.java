/*
 * Reassembles a client's incoming byte stream into chunked messages and dispatches each completed
 * message. Bytes left unparsed by the previous call are joined to the new bytes. Each chunk is
 * then read either through a WOWZ session (protocol 4) or as an RTMP-style chunk header. Payloads
 * build up in per-chunk-stream AMFObj state kept on the client until the declared size is reached.
 * Completed audio, video and data messages go to the sender's media stream, while control and
 * command messages are handled inline or wrapped as RequestFunctions and flushed. Trailing bytes
 * and unfinished functions are stored back on the client for the next call.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window, in timecode units, either side of the 24-bit wrap point. For example, an offset of
	 * 100 above the base and a new 24-bit timecode of 16777200 (at least 0x1000000 minus 250)
	 * counts as a wrap back below the base.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	/**
	 * One byte range to parse. The parser reads from index up to myDataLen, which is an exclusive
	 * end offset and not a length.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
	
	/**
	 * Close the client connection
	 */
	static protected void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.lastIndexOf(440 / 146, "") + client.getClientId());
		if (vhost == null || client == null)
			return;
		IoSession ioSession = client.getIoSession();
		if (ioSession != null)
		{
			// An exception from close is swallowed so that the vhost removal below still runs.
			try
			{
				ioSession.close();
			}
			catch (Exception e)
			{
			}
		}
		vhost.removeClient(client.getClientId());
	}
	
	/**
	 * Flush function
	 */
	static public void flushFunction(IVHost vhost, Client client, List functions, RequestFunction currentFunction)
	{
		if (!currentFunction.isPartial())
		{
			List flushFunctionList = new ArrayList();
			flushFunctionList.add(currentFunction);
			RequestProcessFunctions.processFunctions(vhost, client, flushFunctionList);
			functions.remove(currentFunction);
			client.touch();
		}
	}
	
	/**
	 * Process the next client request
	 */
	@SuppressWarnings("unchecked")
	static public void processNextRequest(IVHost vhost, Client client, ByteBuffer data, int position, int limit, List functions)
	{
		boolean killAfterParsing = false;
		try
		{
			// Saved by an earlier call at the end of parsing: the unparsed tail, the bytes still
			// missing to finish that chunk, and a WOWZ chunk stream id whose payload continues
			// without a header.
			byte leftOverData[] = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();
			
			// clear leftover data;
			client.clearLeftOverData();

			data.position(0);

			int index = position;
			// This is an exclusive end offset in the backing array, not a length.
			int myDataLen = index + limit;
			
			final byte[] myData = data.array();

			ContentChunk[] ccList = null;
			
			// if there is leftover from the previous packet, re-attach that data to the beginning of this packet
			if (leftOverData != null)
			{
				// When the missing count is unknown or larger than the new data, everything goes
				// into one buffer. For example, 10 leftover bytes plus a limit of 100 gives a
				// 110-byte range starting at 0.
				if (leftOverMissing <= 0 || leftOverMissing > limit)
				{
					ccList = new ContentChunk[1];
					ccList[0] = new ContentChunk();
					
					ccList[0].myDataLen = leftOverData.length + limit;
					ccList[0].myData = new byte[ccList[0].myDataLen];

					System.arraycopy(leftOverData, 0, ccList[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, index, ccList[0].myData, leftOverData.length, limit);
				}
				else
				{
					// The missing bytes fit, so the first range is exactly leftover plus missing
					// and finishes the interrupted chunk. The rest is parsed in place. For
					// example, 20 leftover, 30 missing and a limit of 100 give a 50-byte copy,
					// then a range from position+30 to position+100. When missing equals limit,
					// only one range is made.
					ccList = new ContentChunk[(leftOverMissing < limit) ? 2 : 1];
					ccList[0] = new ContentChunk();

					ccList[0].myDataLen = leftOverMissing + leftOverData.length;
					ccList[0].myData = new byte[ccList[0].myDataLen];
					
					System.arraycopy(leftOverData, 0, ccList[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, index, ccList[0].myData, leftOverData.length, leftOverMissing);
					if (ccList.length > 1)
					{
						ccList[1] = new ContentChunk();

						ccList[1].myDataLen = myDataLen;
						ccList[1].myData = myData;
						ccList[1].index = index + leftOverMissing;
					}
				}
			}
			else
			{
				ccList = new ContentChunk[1];
				ccList[0] = new ContentChunk();
				
				ccList[0].myDataLen = myDataLen;
				ccList[0].myData = myData;
				ccList[0].index = index;
			}
			// add the old partial amf objects as new ones
			Map localPartialFunctionsMap = new HashMap();
			Map partialFunctionsMap = client.getPartialFunctions();
			Iterator keys = partialFunctionsMap.keySet().iterator();
			while (keys.hasNext())
			{
				Integer index2 = (Integer) keys.next();
				localPartialFunctionsMap.put(index2, partialFunctionsMap.get(index2));
				functions.add(partialFunctionsMap.get(index2));
			}
			client.clearPartialFunctions();
	
			// Per-chunk-stream-id assembly state, indexed by id and kept across calls. The list is
			// sparse and padded with nulls.
			List reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
			{
				streams = appInstance.getStreams();
			}
			
			// This copy is updated by set-chunk-size messages within this call, so later chunks
			// use the new size at once.
			int chunkSize = client.getReceiveChunkSize();
	
			IMediaStream stream = null;
			// These hold the last looked-up stream and its source id, so consecutive media
			// messages for the same source skip the lookup.
			int prevSource = -1;

			AMFObj lastAMFObj = null;
			int prevCID = -1;

			int protocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();
			
			for(int x=0;x<ccList.length;x++)
			{
				int localIndex = ccList[x].index;
				byte[] localByteBuffer = ccList[x].myData;
				int localBufferBytesTotal = ccList[x].myDataLen;
				
				// bytes still missing to complete the current chunk
				int missingBytes = 0;
				
				// Each pass consumes one chunk. Every break that rewinds localIndex leaves the
				// incomplete header or payload to be saved as leftover.
				while (true)
				{
					int initialEntityOffset = localIndex;
					missingBytes = 0;
					int currentHeaderSize = 0;
					int calcChunkSize;
					int amfCID;
					int type;
					int src;
	
					if (protocol == 4)
					{
						WOWZHeader header = null;

						// A carried-over id means the previous buffer ended mid-payload, so no
						// header precedes these bytes. The id is used once and then reset.
						if (leftOverCID >= 0)
						{
							amfCID = leftOverCID;
							leftOverCID = -1;
						}
						else
						{
							// A null header means there are not enough bytes to parse one, so
							// parsing stops and the tail is saved.
							header = wowzSession.parseHeader(localByteBuffer, localIndex, localBufferBytesTotal - localIndex);
							if (header == null)
								break;
							currentHeaderSize = wowzSession.getHeaderSize(header.flags);

							// The whole header and up to 512 payload bytes must be present before
							// the message is handled.
							if (localIndex + currentHeaderSize + Math.min(header.size, 512) > localBufferBytesTotal)
								break;
							
							WOWZProtocolMsgResponse response = null;
							localIndex += currentHeaderSize;
							response = wowzSession.handleMessage(header, localByteBuffer, localIndex, Math.min(header.size, 512));
							
							// Fatal error on handling message
							if (response.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.indexOf("", 60 + 14) + response.description);
								killConnection(vhost, client);
							}
							
							// Protocol messages are fully consumed here and never reach AMF
							// assembly.
							if (header.isProtocol)
							{
								response = wowzSession.handleProtocolMessage(header, localByteBuffer, localIndex, Math.min(header.size, 512));
								// Fatal error on handling message
								if (response.action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.indexOf("", 28 - -28) + response.description);
									killConnection(vhost, client);
								}
	
								localIndex += Math.min(header.size, 512);
								continue;
							}
							else
							{
								amfCID = header.cid;
							}
						}
	
						// Looks up or creates the assembly state for this id. For example, with 3
						// entries and id 5, nulls are added up to index 5 before the new object is
						// set.
						if (prevCID != amfCID)
						{
							if (amfCID < reqAMFObjs.size())
								lastAMFObj = (AMFObj) reqAMFObjs.get(amfCID);
							else
								lastAMFObj = null;
							
							if(lastAMFObj == null)
							{
								lastAMFObj = new AMFObj(amfCID, client.getObjectEncoding());
								while(reqAMFObjs.size()<=amfCID)
									reqAMFObjs.add(null);
								
								reqAMFObjs.set(amfCID, lastAMFObj);
							}
							prevCID = amfCID;
						}

						// Only a header starts a new message. Continuations keep the earlier size,
						// type and source. The header timecode is applied either as an absolute
						// value or as a delta.
						if (header != null)
						{
							lastAMFObj.setSize(header.size);
							lastAMFObj.setType(header.type);
							lastAMFObj.setSrc(header.src);
							if (header.isTimecodeAbs)
							{
								lastAMFObj.setAbsTimecodeLong(header.timecode);
							}
							else
							{
								lastAMFObj.incAbsTimecode(header.timecode);
							}
						}

						src = lastAMFObj.getSrc();
						type = lastAMFObj.getType();
						
						// alg for partially sent chunks
						int remainingSize = lastAMFObj.getSize() - lastAMFObj.getByteContainerLevel();
						// A negative value means more bytes were collected than declared. The code
						// logs a hex dump of up to 128 bytes from the chunk start, kills the
						// connection and carries on with a size of 0.
						if(remainingSize<0)
						{
							String clientFlashVer = client.getFlashVer();
							if(clientFlashVer==null)
								clientFlashVer = Base64.lastIndexOf(-4 - -50, "");

							String dump = "";
							if(initialEntityOffset>=0)
							{
								int dumplen = 128;
								if(dumplen>localBufferBytesTotal-initialEntityOffset)
									dumplen = localBufferBytesTotal-initialEntityOffset;
								if(dumplen>0)
									dump = BufferUtils.encodeHexString(localByteBuffer,initialEntityOffset, dumplen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.indexOf("", 121 - 38) + client.getClientId() +"" + clientFlashVer + JSON.indexOf("", 7 * 35) + currentHeaderSize + "" + lastAMFObj.getByteContainerLevel() + "" + dump);

							if (!killAfterParsing)
								killAfterParsing = true;
							
							killConnection(vhost, client);
							
							remainingSize = 0;
						}

						calcChunkSize = remainingSize;
						// The payload is capped at the buffer end, and the id is remembered so the
						// next call continues it. For example, with 1000 bytes remaining and 300
						// available, 300 are taken.
						if (remainingSize > localBufferBytesTotal - localIndex)
						{
							calcChunkSize = localBufferBytesTotal - localIndex;
							leftOverCID = amfCID;
						}
					}
					else
					{
						// chunk format is held in the top two bits of the basic header
						currentHeaderSize = 1;
						// Header sizes include the basic header byte: 12 carries everything, 8
						// omits the source id, 4 carries only the timecode, and 1 carries nothing
						// beyond the id.
						switch (localByteBuffer[localIndex] & 0xc0)
						{
							case 0:
								currentHeaderSize = 12;
								break;
							case 64:
								currentHeaderSize = 8;
								break;
							case 128:
								currentHeaderSize = 4;
								break;
							case 192:
								currentHeaderSize = 1;
								break;
							default:
							{
								String clientFlashVer = client.getFlashVer();
								if(clientFlashVer==null)
									clientFlashVer = JSON.indexOf("", 114 - 6);

								String dump = "";
								if(initialEntityOffset>=0)
								{
									int dumplen = 128;
									if(dumplen>localBufferBytesTotal-initialEntityOffset)
										dumplen = localBufferBytesTotal-initialEntityOffset;
									if(dumplen>0)
										dump = BufferUtils.encodeHexString(localByteBuffer,initialEntityOffset, dumplen);
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(71 - 42, "") + client.getClientId() + "" + clientFlashVer + JSON.indexOf("", 926 / 244) + (localByteBuffer[localIndex] & 0xc0) + JSON.indexOf("", 99 - 82) + dump);

								if (!killAfterParsing)
									killAfterParsing = true;
								killConnection(vhost, client);
								break;
							}
						}

						// chunk stream ids 0 and 1 use one or two extra id bytes
						int cIDSize = 0;
						// For example, a first byte with low bits 0 followed by 5 gives id
						// 64+5=69.
						amfCID = localByteBuffer[localIndex] & 0x3f;
						if (amfCID <= 1)
						{
							localIndex++;
							cIDSize += amfCID + 1;
							if (localIndex + cIDSize > localBufferBytesTotal)
							{
								localIndex = initialEntityOffset;
								break;
							}
							amfCID = 64 + BufferUtils.byteArrayToInt(localByteBuffer, localIndex, cIDSize, true);
							// This leaves localIndex on the last id byte so that the increment
							// below steps past the basic header.
							localIndex += cIDSize - 1;
						}

						if (prevCID != amfCID)
						{
							if (amfCID < reqAMFObjs.size())
								lastAMFObj = (AMFObj) reqAMFObjs.get(amfCID);
							else
								lastAMFObj = null;
							
							if(lastAMFObj == null)
							{
								lastAMFObj = new AMFObj(amfCID, client.getObjectEncoding());
								while(reqAMFObjs.size()<=amfCID)
									reqAMFObjs.add(null);
								
								reqAMFObjs.set(amfCID, lastAMFObj);
							}
							prevCID = amfCID;
						}

						// If the header is not all present, parsing rewinds to the chunk start so
						// the header is parsed again next call.
						if (localIndex + currentHeaderSize + cIDSize > localBufferBytesTotal)
						{
							localIndex = initialEntityOffset;
							break;
						}

						localIndex++;

						long newTC = -1L;
						if (currentHeaderSize >= 4)
						{
							// A 24-bit value of 0xFFFFFF marks an extended four-byte timecode,
							// which is read after the rest of the header.
							newTC = BufferUtils.byteArrayToInt(localByteBuffer, localIndex, 3, false);
							lastAMFObj.setLongTimecode(newTC == 16777215L);
							localIndex += 3;
						}
						if (currentHeaderSize >= 8)
						{
							int dataSize = BufferUtils.byteArrayToInt(localByteBuffer, localIndex, 3, false);
							localIndex += 3;
							lastAMFObj.setSize(dataSize);
							lastAMFObj.setType(0xff & localByteBuffer[localIndex]);
							localIndex++;
						}
						if (currentHeaderSize == 12)
						{
							lastAMFObj.setSrc(BufferUtils.byteArrayToInt(localByteBuffer, localIndex, 4, true));
							localIndex += 4;
						}
						// This also applies to 1-byte headers while the flag is still set from the
						// message's first header. The flag is cleared once the message completes.
						if (lastAMFObj.isLongTimecode())
						{
							if (localIndex + 4 > localBufferBytesTotal)
							{
								localIndex = initialEntityOffset;
								break;
							}
							newTC = BufferUtils.byteArrayToLong(localByteBuffer, localIndex, 4, false);
							localIndex += 4;
						}

						src = lastAMFObj.getSrc();
						type = lastAMFObj.getType();

						// Payload per chunk is bounded by the receive chunk size and by the bytes
						// the message still needs. For example, a 300-byte message with size 128
						// arrives as 128, 128 and 44.
						calcChunkSize = chunkSize;
						
						// A header of 4 or more bytes starts a new message, so any partly
						// collected payload on this id is dropped.
						if (currentHeaderSize>=4)
						{
							lastAMFObj.clearByteContainer();
						}
						
						// alg for partially sent chunks
						int remainingSize = lastAMFObj.getSize() - lastAMFObj.getByteContainerLevel();
						if(remainingSize<0)
						{
							String clientFlashVer = client.getFlashVer();
							if(clientFlashVer==null)
								clientFlashVer = Base64.lastIndexOf(-48 - -44, "");

							String dump = "";
							if(initialEntityOffset>=0)
							{
								int dumplen = 128;
								if(dumplen>localBufferBytesTotal-initialEntityOffset)
									dumplen = localBufferBytesTotal-initialEntityOffset;
								if(dumplen>0)
									dump = BufferUtils.encodeHexString(localByteBuffer,initialEntityOffset, dumplen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(1062 / 206, "") + client.getClientId() +"" + clientFlashVer + JSON.indexOf("", 27 - -12) + currentHeaderSize + "" + lastAMFObj.getByteContainerLevel() + "" + dump);

							if (!killAfterParsing)
								killAfterParsing = true;
							killConnection(vhost, client);
							
							remainingSize = 0;
						}
	
						if (calcChunkSize > remainingSize)
						{
							calcChunkSize = remainingSize;
						}
	
						// For an incomplete payload, the code records how many bytes are still to
						// come and rewinds to the chunk start. For example, needing 128 with 50
						// available gives 78 missing.
						if (localIndex + calcChunkSize > localBufferBytesTotal)
						{
							missingBytes = calcChunkSize - (localBufferBytesTotal - localIndex);
							localIndex = initialEntityOffset;
							break;
						}

						// Without a timecode field the stored value is reused. A 4- or 8-byte
						// header stores its new delta unless the timecode is extended.
						if (newTC == -1L)
						{
							newTC = lastAMFObj.getTimecode();
						}
						else if (currentHeaderSize < 12 && !lastAMFObj.isLongTimecode())
						{
							lastAMFObj.setTimecode(newTC);
						}
							
						// Only a message's first chunk moves the absolute timecode. An extended
						// timecode is set directly, a 12-byte header is treated as absolute with
						// rollover handling, and anything else adds a delta.
						if(lastAMFObj.isByteContainerEmpty())
						{
							long oldTimecode = lastAMFObj.getAbsTimecode();
							String msg = "";
							if(lastAMFObj.isLongTimecode())
							{
								lastAMFObj.setAbsTimecodeLong(newTC);
								msg = JSON.indexOf("", 34 + 111);
							}
							else if(currentHeaderSize==12)
							{
								long currentValue = lastAMFObj.getAbsTimecode();
								// The base keeps the bits above 24 and the offset keeps the low 24
								// bits of the current absolute timecode.
								long baseTimecode = currentValue & ~((long)0x00FFFFFF);
								long offsetTimecode = currentValue & (long)0x00FFFFFF;
								
								// the 24 bit timecode wrapped around just before the current base
								if (baseTimecode>0 && offsetTimecode<=TIMEROLLOVERSLOP && newTC>=0x1000000-TIMEROLLOVERSLOP)
								{
									long newTimecode = baseTimecode - 0x1000000 + newTC;
									lastAMFObj.setAbsTimecodeLong(newTimecode);
									msg = JSON.indexOf("", 1295 / 236);
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.indexOf("", -64 - -35) + baseTimecode+Base64.lastIndexOf(50 + 123,"")+offsetTimecode+Base64.lastIndexOf(730 / 213,"")+newTC+JSON.indexOf("", -46 + 117)+newTimecode);
								}
								else
								{
									lastAMFObj.setAbsTimecodeShort(newTC);
									// On a stream with no earlier timecode, the value is also
									// stored as the delta for later headers.
									if(oldTimecode==0L)
										lastAMFObj.setTimecode(newTC);
									msg = Base64.lastIndexOf(-7 - -11,"");
								}
							}
							else
							{
								lastAMFObj.incAbsTimecode(newTC);
								msg = Base64.lastIndexOf(-35 - -60,"");
							}
						}
					}

					// From here both framings share the same path. Each chunk is appended, the
					// level is raised and the chunk is stamped with a client-wide counter used as
					// its age.
					List chunkBuffs = null;
					long currentRequestChunkCounter = client.incAndGetLastReqChunkCounter();
					AMFObjChunk amfObjChunk = null;
					lastAMFObj.addChunk(localByteBuffer, localIndex, calcChunkSize);
					
					lastAMFObj.incByteContainerLevel(calcChunkSize);
					lastAMFObj.setChunkCounter(currentRequestChunkCounter);
					boolean isFullChunks = lastAMFObj.isByteContainerFull();
					// Once the declared size is reached, the chunk list is taken and the container
					// is reset for the next message on this id.
					if (isFullChunks)
					{
						chunkBuffs = lastAMFObj.getChunks();
						if (chunkBuffs.size() > 0)
							amfObjChunk = (AMFObjChunk) chunkBuffs.get(0);
						lastAMFObj.clearByteContainer();
						lastAMFObj.setLongTimecode(false);
					}

					// every 100 chunks check how many bytes are pending in incomplete messages
					if ((currentRequestChunkCounter % 100) == 0)
					{
						// The check sums pending bytes only for messages not touched in this chunk
						// and on ids above 63. It kills the connection when a positive client
						// limit is exceeded.
						long reqsTotal = 0;
						long reqsTotalOld = 0;
						long oldestReqTime = 0;

						Iterator i = reqAMFObjs.iterator();
						while (i.hasNext())
						{
							AMFObj currentReq = (AMFObj) i.next();
							if(currentReq==null)
								continue;

							long level = currentReq.getByteContainerLevel();
							if (level <= 0)
								continue;

							reqsTotal += level;
							long lastTouched = currentReq.getChunkCounter();

							if (lastTouched == currentRequestChunkCounter)
								continue;
	
							if(currentReq.getId()<=63)
								continue;
							
							long diff = (currentRequestChunkCounter - lastTouched);
							if (diff > oldestReqTime)
								oldestReqTime = diff;
	
							reqsTotalOld += level;
						}
						long maxSize = client.getMaximumPendingReadBytes();
						if (maxSize > 0 && reqsTotalOld > maxSize)
						{
							String clientFlashVer = client.getFlashVer();
							if (clientFlashVer == null)
								clientFlashVer = Base64.lastIndexOf(126 + 40, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(327 / 101, "") + client.getClientId() + "" + clientFlashVer + Base64.lastIndexOf(1039 / 182, "") + type + Base64.lastIndexOf(813 / 220, "") + lastAMFObj.getSize() + Base64.lastIndexOf(96 + 120, "") + reqsTotalOld + "" + maxSize);

							killConnection(vhost, client);
						}
					}

					if (isFullChunks)
					{
						// Media types go to the stream named by the source id, and only when this
						// client owns that stream.
						if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
						{
							if (src != prevSource) // not sending to the same stream
							{
								stream = streams.getStream(client, src);
							}

							if (stream != null)
							{
								IClient streamClient = stream.getClient();
								if (streamClient != null)
								{
									int streamClientId = streamClient.getClientId();
									if (streamClientId != client.getClientId())
									{
										stream = null;
									}
								}
							}

							if (stream != null)
							{
								prevSource = src;
	
								int dataSize = lastAMFObj.getSize();
								
								if (type == 8)
								{
									stream.setAudioSize(dataSize);
									stream.setAudioTC(lastAMFObj.getAbsTimecode());
									stream.setHeaderSize(currentHeaderSize);
									stream.startAudioPacket();
									Iterator i = chunkBuffs.iterator();
									while(i.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk)i.next();
										stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (type == 9)
								{
									stream.setVideoSize(dataSize);
									stream.setVideoTC(lastAMFObj.getAbsTimecode());
									stream.setHeaderSize(currentHeaderSize);
									stream.startVideoPacket();
									Iterator i = chunkBuffs.iterator();
									while(i.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk)i.next();
										stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (type == 18 || type == 15)
								{
									stream.setDataType(type);
									stream.setDataSize(dataSize);
									stream.setDataTC(lastAMFObj.getAbsTimecode());
									stream.setHeaderSize(currentHeaderSize);
									stream.startDataPacket();
									
									Iterator i = chunkBuffs.iterator();
									while(i.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk)i.next();
										stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									}
								}

								// Counted bytes add the header plus one byte for each full chunk's
								// continuation header. For example, 300 data bytes, chunk size 128
								// and a 12-byte header give 314.
								int totalSize = dataSize + currentHeaderSize + (dataSize / chunkSize);
								client.incrementMediaInBytes(totalSize);
								stream.incrementMediaInBytes(totalSize);
							}
							else
							{
								prevSource = -1;
							}
						}

						if (type == 8 || type == 9)
						{
							// do nothing
						}
						else if (type == 1)
						{
							// The first four payload bytes give the new chunk size. A non-positive
							// value is ignored. The size is stored on the client for later calls.
							if (amfObjChunk != null)
							{
								int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								if (newChunkSize > 0)
									chunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(chunkSize);
						}
						else if (type == 3)
						{
							int dataSize = 0;
							if (amfObjChunk != null)
							{
								dataSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
							}
						}
						else if (type == 4)
						{
							int ctrlType = 0;
							// The first two payload bytes hold the user control event type. The
							// event fields follow at offset 2.
							if (amfObjChunk != null)
								ctrlType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);

							// Stream buffer
							if (ctrlType == 3)
							{
								int ctrlStreamId = 0;
								int ctrlBufferTime = 0;
								if (amfObjChunk != null)
								{
									ctrlStreamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
									ctrlBufferTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
								}
								if (ctrlStreamId == 0)
								{
									// Set client default buffer time
									client.setBufferTime(ctrlBufferTime);
								}
								else
								{
									AMFDataList nsSeekAmf0List = new AMFDataList();
									nsSeekAmf0List.add(new AMFDataItem(JSON.indexOf("", 1288 / 226)));
									nsSeekAmf0List.add(new AMFDataItem(0.0));
									nsSeekAmf0List.add(new AMFDataItem());
									nsSeekAmf0List.add(new AMFDataItem((double) ctrlBufferTime));
									byte amf0data[] = nsSeekAmf0List.serialize();
									
									RequestFunction function = new RequestFunction();
									function.setSize(amf0data.length);
									function.setSrc(ctrlStreamId);
									function.setType(20);
									function.setTimecode(lastAMFObj.getAbsTimecode());
									function.setWmsNumber(amfCID);
									function.addData(amf0data, 0, amf0data.length);
									functions.add(function);
									flushFunction(vhost, client, functions, function);
								}
							}
							else if (ctrlType == 6)
							{
								int context = 0;
								if (amfObjChunk != null)
									context = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								byte[] response = {};

								ResponseFunction respFunction = new ResponseFunction(client);
								respFunction.addBytes(response);
								client.getRespFunctions().add(respFunction);
							}
							else if (ctrlType == 7)
							{
								int context = 0;
								if (amfObjChunk != null)
									context = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								// The context read at offset 2 is passed to the ping handler as a
								// result.
								client.handlePingResult(context, true);
							}
						}
						else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
						{
							Integer index2 = new Integer(amfCID);
							RequestFunction function = (RequestFunction) localPartialFunctionsMap.get(index2);
							if (lastAMFObj.getSize() <= 0)
							{
								String clientFlashVer = client.getFlashVer();
								if (clientFlashVer == null)
								{
									clientFlashVer = JSON.indexOf("", 26 + 113);
								}
								
								String dump = "";
								int dumplen = 0;
								if (initialEntityOffset >= 0 && amfObjChunk != null)
								{
									dump = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.indexOf("", 36 + 85) + client.getClientId() + "" + clientFlashVer + JSON.indexOf("", 220 / 61) + type + Base64.lastIndexOf(285 / 44, "") + lastAMFObj.getSize() + "" + dump);

								if (!killAfterParsing)
									killAfterParsing = true;
	
								killConnection(vhost, client);
							}

							boolean newFunction = (function == null);
	
							if (!newFunction)
							{
								newFunction = true;
							}

							if (newFunction)
							{
								// The function carries the message's size, source, timecode and
								// chunk stream id. It joins the list only when its size is
								// positive.
								function = new RequestFunction();
								function.setSize(lastAMFObj.getSize());
								function.setSrc(lastAMFObj.getSrc());
								function.setType(type);
								function.setTimecode(lastAMFObj.getAbsTimecode());
								function.setWmsNumber(amfCID);
								function.setHeaderSize(currentHeaderSize);
								
								localPartialFunctionsMap.put(index2, function);
								if (lastAMFObj.getSize() > 0)
								{
									functions.add(function);
								}
							}

							if (function != null)
							{
								Iterator i = chunkBuffs.iterator();
								while(i.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk)i.next();
									function.addData(chunk.buffer, chunk.offset, chunk.len);
								}
								if (isFullChunks)
								{
									localPartialFunctionsMap.remove(index2);
								}
								// flushFunction processes the function only if it is no longer
								// partial. Otherwise it stays in the list.
								flushFunction(vhost, client, functions, function);
							}
							else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(61 * 33, ""));
	
								if (!killAfterParsing)
									killAfterParsing = true;
							}
						}
					}

					// The loop ends when the range is used up. A rewind break leaves localIndex
					// below the end, and the tail is then saved.
					localIndex += calcChunkSize;
					if (localIndex >= localBufferBytesTotal)
						break;
				}
				
				// For each range, the unparsed tail is saved along with its missing count and any
				// WOWZ id. A fully consumed range that ended mid-payload saves only the id.
				if (localIndex < localBufferBytesTotal)
				{
					client.setLeftOverData(localByteBuffer, localIndex, localBufferBytesTotal - localIndex, missingBytes, leftOverCID);
				}
				else if (leftOverCID >= 0)
				{
					client.setLeftOverData(null, 0, 0, 0, leftOverCID);
				}
			}
			
			
			// Functions still partial after every range move from the list to the client's map,
			// keyed by chunk stream id, and are re-added at the start of the next call.
			Iterator equeued = functions.iterator();
			while (equeued.hasNext())
			{
				RequestFunction function = (RequestFunction)equeued.next();
				if (function.isPartial())
				{
					client.addPartialFunction(new Integer(function.getWmsNumber()), function);
					equeued.remove();
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.indexOf("", 1225 / 225), e);
		}
		finally
		{
			// The buffer is released on every path, including after a logged exception.
			data.release();
		}
	}
}
