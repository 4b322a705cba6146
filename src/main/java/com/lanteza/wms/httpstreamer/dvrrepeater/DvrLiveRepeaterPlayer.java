/*
 * Runs as a live player that pulls items from a DVR stream manager and writes them to a repeater
 * output stream. Each call to the main play overload locks the repeater streams on the first pass
 * (only when the repeater is registered as a packetizer). It then looks up the stream manager and
 * its default store and fetches the items after lastSequence, or the initial items plus a renew
 * message when the packetizer id changed. It adds a heartbeat when idle, serializes each item and
 * writes it through packetOutput, either as a WOWZ session packet or as chunked header and
 * payload. State carried between calls includes lastSequence, lastPacketizerId, lastSendTime, the
 * one-shot log flags and the shared workBuffer; close releases the lock.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> CLASS = DvrLiveRepeaterPlayer.class;
	private boolean debugLogging = false;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Next sequence to request from the manager; -1 means start over. After each send it becomes
	 * the last sent item's sequence plus one.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch buffer for building chunk headers in packetOutput; grown by checkWorkBuffer to the
	 * client's send chunk size and never shrunk.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Packetizer id seen on the previous fetch; -1 until the first fetch, so the first usable pass
	 * always takes the renew path.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean packetizerRegistered = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * Together with encryptionErrorPending, makes each problem log once per failing stretch; both
	 * are set back to true once a pass gets past the store and encryption checks.
	 */
	private boolean warnOnMissingStore = true;
	private boolean encryptionErrorPending = true;
	/**
	 * Default heartbeat interval, overridable by a DVR property; a value of zero or less turns
	 * heartbeats off.
	 */
	private int heartBeatIntervalMs = 4000;
	/**
	 * Stays -1 until the first real send, and the heartbeat check needs it above zero, so no
	 * heartbeat is sent before any data has gone out.
	 */
	private long lastSendTime = -1;
	private String contextStr = "";
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		this.mediaStream = stream;
		this.packetizerName = this.mediaStream.getLiveStreamPacketizer();
		this.repeaterName = this.mediaStream.getLiveStreamRepeater();
		this.appInstance = mediaStreamMap.getAppInstance();
		
		WMSProperties properties = appInstance.getDvrProperties();
		// Both settings fall back to the field defaults when the DVR properties lack them.
		heartBeatIntervalMs = properties.getPropertyInt(JSON.indexOf("", 20 + 102), heartBeatIntervalMs);
		debugLogging = properties.getPropertyBoolean(Base64.lastIndexOf(72 - 32, ""), debugLogging);
		// Decides whether play takes the repeater stream lock on its first call.
		this.packetizerRegistered = this.appInstance.containsLiveStreamPacketizer(this.repeaterName);
		// Built only after appInstance and mediaStream are set, since buildContextStr reads both.
		contextStr = buildContextStr();

		if (debugLogging)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(57 * 41, ""), Base64.lastIndexOf(512 / 111, ""), getContextStr(), packetizerName, repeaterName, packetizerRegistered));
	}
	
	@Override
	public void close()
	{
		// Releases whatever lock the first play call took, before the parent class closes.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Reallocates only when the buffer is missing or too small, and old contents are not kept. For
	 * example, a 4096-byte buffer followed by a request for 128 is kept as is.
	 */
	protected void checkWorkBuffer(int len)
 	{
 		boolean realloc = false;
 		if (workBuffer == null)
 			realloc = true;
 		else if (workBuffer.length < len)
 			realloc = true;
 			
 		if (realloc)
 		{
 			workBuffer = new byte[len];
 		}		
 	}
		
	/**
	 * Returns 0 and sends nothing; all sending happens in the overload without a stream argument.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj a2, AMFObj a3, AMFObj a4, long[] seqArr)
	{
		return 0;
	}
	
	/**
	 * Returns the byte count reported by packetOutput for everything written on this call, or 0
	 * when nothing was available or the store is unusable.
	 */
	public int play(OutputStream out, AMFObj a2, AMFObj a3, AMFObj a4, long[] seqArr)
	{
		int sendCnt = 0;
		
		if (firstPlay)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.indexOf("", 23 + 126), JSON.indexOf("", 31 - -43), getContextStr(), packetizerRegistered));
			
			// The lock is taken at most once: firstPlay is cleared even when no lock is taken.
			if (packetizerRegistered)
			{
				String streamName = this.mediaStream.getName();
				String mapName = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, null, streamName);
				String lockName = Base64.lastIndexOf(45 * 17, "");
				streamLock.lockRepeaterStreams(mapName, appInstance, packetizerName, repeaterName, lockName);
			}
			firstPlay = false;
		}
		
		// Read on every call, so a change in the client's chunk size takes effect on the next call
		// and the work buffer grows to match.
		this.sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(this.sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
			// With no manager nothing is sent, and the flag is cleared without logging. That also
			// silences the store warning until a later pass gets through.
			if (streamManager == null)
			{
				if (warnOnMissingStore)
				{
					warnOnMissingStore = false;
				}
			}
			else
			{
				IDvrStreamStore store = streamManager.getDefaultStreamingStore();
				if (store == null || !store.canPlay())
				{
					if (warnOnMissingStore)
					{
						String streamStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(183 / 57, ""), JSON.indexOf("", 1 - 63), streamStr, store));
						warnOnMissingStore = false;
					}
				}
				else
				{
					String sharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
					String gotoKeyStr = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.indexOf("", 25 * 51), null);
					String contextTag = LiveRepeaterKey.getServerGUID()+""+streamManager.getContextStr();
					
					// An encrypted store cannot be repeated without a shared secret; this case
					// logs once and sends nothing until the condition clears.
					if (StringUtils.isEmpty(sharedSecret) && store.hasEncryption())
					{
						if (encryptionErrorPending)
						{
							String streamStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
							WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(47 - -50, ""), JSON.indexOf("", 41 * 39), streamStr, Base64.lastIndexOf(77 + 21, "")));
							encryptionErrorPending = false;
						}
					}
					else
					{
						// Re-arms both one-shot messages so a later failure is reported again.
						warnOnMissingStore = true;
						encryptionErrorPending = true;
						
						List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();
						int packetizerId = streamManager.getLiveStreamPacketizerId();
						// A new packetizer id, including the first pass when the field is -1,
						// resets the sequence and prepends a renew message. Its type depends on
						// whether a previous id above zero existed: -1 takes the second string, 7
						// takes the first.
						if (lastPacketizerId != packetizerId)
						{
							if (debugLogging)
								WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(127 - 43, ""), Base64.lastIndexOf(79 + 90, ""), this.mediaStream.getContextStr(), lastPacketizerId, packetizerId));
							
							lastSequence = -1;
							String renewType = lastPacketizerId>0?Base64.lastIndexOf(122 - 84, ""):JSON.indexOf("", 55 * 13);
							repeaterItems.add(DvrRepeaterHolder.createRepeaterMessage(renewType));
							streamManager.getInitialRepeaterItems(repeaterItems);
						}
						else
							streamManager.getRepeaterItemsDvr(repeaterItems, lastSequence);
		
						// Recorded only on this path, so an unusable store or missing secret does
						// not change it.
						lastPacketizerId = packetizerId;
						
						if (heartBeatIntervalMs > 0)
						{
							// A heartbeat needs three things: nothing was fetched, something was
							// sent before, and the interval has passed. With 4000 ms and the last
							// send 5000 ms ago, a heartbeat item is added and the fetch is
							// repeated from the same lastSequence.
							if (repeaterItems.size() == 0 && lastSendTime > 0 && (System.currentTimeMillis() - lastSendTime) > heartBeatIntervalMs)
							{
								if (streamManager.isActive())
								{
									streamManager.addRepeaterHeartBeatItem();
									streamManager.getRepeaterItemsDvr(repeaterItems, lastSequence);
								}
							}
						}
						
						int repeaterItemCnt = repeaterItems.size();
						if (repeaterItemCnt > 0)
						{
							sendCnt += sendRepeaterHolders(repeaterItems, sharedSecret, gotoKeyStr, contextTag, out, a2, a3, a4, seqArr);
							// Uses the last item in the list, so a final item with sequence 41
							// sets lastSequence to 42. lastSendTime moves only when items go out,
							// so heartbeat timing is measured from the last send.
							lastSequence = repeaterItems.get(repeaterItemCnt-1).getSequence() + 1;
							lastSendTime = System.currentTimeMillis();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the context string, and the count sent before it is still
			// returned.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(23 * 5, "") + getContextStr()+JSON.indexOf("", 993 / 169), e);
		}
		return sendCnt;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
	
	/**
	 * Serializes each holder with the secret, key string and context tag and skips those that
	 * serialize to null. a3 serves as the per-channel state passed to packetOutput. An exception
	 * stops the loop, and the bytes counted so far are returned.
	 */
	private final int sendRepeaterHolders(List<DvrRepeaterHolder> holders, String sharedSecret, String gotoKeyStr, String contextTag, OutputStream out, AMFObj a2, AMFObj a3, AMFObj a4, long[] seqArr)
	{
		int sendCnt = 0;
		try
		{
			for(DvrRepeaterHolder holder : holders)
			{
				DvrRepeaterHolderSerialized holderSer = holder.serialize(sharedSecret, gotoKeyStr, contextTag);
				if (holderSer == null)
					continue;

				sendCnt += packetOutput(out, holderSer.getHeader(), holderSer.getHoffset(), holderSer.getHlen(), holderSer.getData(), holderSer.getDoffset(), holderSer.getDlen(), holderSer.getTimecode(), holderSer.getType(), a3, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 581 / 179)+getContextStr()+Base64.lastIndexOf(37 - -52, ""), e);
		}
		
		return sendCnt;
	}
	
	/**
	 * The timecode is absolute when the channel state is new or the input went backwards;
	 * otherwise it is the delta from the previous absolute time. With a previous value of 1000, an
	 * input of 1040 gives delta 40, while 900 is sent absolute as 900.
	 */
	public int packetOutput(OutputStream out, byte[] header, int hoff, int hlen, byte[] data, int doff, int dlen, long inputTimecode, int type, AMFObj audioVideoOld, byte[] fullBuff, int sendChunkSize)
	{
		int pktLen = 0;
		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
	
			int cid = audioVideoOld.getId();
			int src = 1;
			int len = hlen + dlen;
	
			boolean isAbsTimecode = audioVideoOld.isNew();
			IFasterByteArrayWriteReference fastOut = null;
			if (out instanceof IFasterByteArrayWriteReference)
				fastOut = (IFasterByteArrayWriteReference)out;
			
			if (!isAbsTimecode)
				isAbsTimecode = inputTimecode < audioVideoOld.getAbsTimecode();
			
			long headerTimecode=isAbsTimecode?inputTimecode:inputTimecode-audioVideoOld.getAbsTimecode();
	
			// The state is updated after the delta is computed, so the next packet is measured
			// from this one.
			audioVideoOld.setAbsTimecodeLong(inputTimecode);
			audioVideoOld.setNew(false);
	
			boolean renderTimecode = isAbsTimecode;
			
			int hSize=0;
			
			boolean renderExtTimecode=false;				
			// Only the low 24 bits fit the header field, and a masked value of exactly 0xFFFFFF is
			// replaced by 0.
			long headerTimecodeTemp=headerTimecode & (long)0x00ffffff;
			
			if (headerTimecodeTemp == (long)0x00ffffff)
				headerTimecodeTemp=0;
			
			// Protocol 4 sends the whole packet between sendStart and sendStop using a WOWZ header
			// that carries the full timecode; this path does no chunking.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = headerTimecode;
				wowzHeader.isTimecodeAbs = isAbsTimecode;
				wowzHeader.size = len;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags(); // make sure flags are calculated
				
				// set last sent
				audioVideoOld.setSize(len);
				audioVideoOld.setType(type);
				audioVideoOld.setTimecode(isAbsTimecode ? 0 : headerTimecode);
				audioVideoOld.setLastSentAbsTimecode(isAbsTimecode);
				audioVideoOld.setSrc(src);
	
				pktLen += wowzSession.sendStart(out);
				pktLen += wowzSession.writeHeader(out, wowzHeader);
				if (len > 0)
				{
					if (fastOut != null)
					{
						if (hlen > 0)
							fastOut.write(header, hoff, hlen, true);
						if (dlen > 0)
							fastOut.write(data, doff, dlen, true);
					}
					else
					{
						if (hlen > 0)
							out.write(header, hoff, hlen);
						if (dlen > 0)
							out.write(data, doff, dlen);
					}
					pktLen += len;
				}
				pktLen += wowzSession.sendStop(out);
			}
			else
			{
				// Builds the header in fullBuff: chunk id, 3 timecode bytes, 3 big-endian length
				// bytes and a type byte, 8 bytes in all. A length of 300 is written as 0x00 0x01
				// 0x2C.
				int hindex = 0;
		
				fullBuff[hindex++] = (byte) (0xFF & cid);
	
				if(headerTimecodeTemp >= 0x00ffffff)
				{
					renderExtTimecode=true;
					fullBuff[hindex++] = (byte)0xFF;
					fullBuff[hindex++] = (byte)0xFF;
					fullBuff[hindex++] = (byte)0xFF;
				}
				else
				{
					fullBuff[hindex++] = (byte) (0xFF & headerTimecodeTemp >> 16);
					fullBuff[hindex++] = (byte) (0xFF & headerTimecodeTemp >> 8);
					fullBuff[hindex++] = (byte) (0xFF & headerTimecodeTemp);
				}
	
				fullBuff[hindex++] = (byte) (0xFF & len >> 16);
				fullBuff[hindex++] = (byte) (0xFF & len >> 8);
				fullBuff[hindex++] = (byte) (0xFF & len);
	
				fullBuff[hindex++] = (byte) type;
	
				hSize = hindex - 0;
	
				// Set new
				audioVideoOld.setSize(len);
				audioVideoOld.setType(type);
				audioVideoOld.setTimecode(isAbsTimecode ? 0 : headerTimecode);
	
				// The 4-byte little-endian source field is appended, bringing the header to 12
				// bytes, when the timecode is absolute or the stored source differs.
				if (isAbsTimecode)
					renderTimecode = true;
				else if (audioVideoOld.getSrc() != src)
					renderTimecode = true;
	
				if (renderTimecode)
				{
					fullBuff[hindex++] = (byte) (0xFF & src);
					fullBuff[hindex++] = (byte) (0xFF & src >> 8);
					fullBuff[hindex++] = (byte) (0xFF & src >> 16);
					fullBuff[hindex++] = (byte) (0xFF & src >> 24);
					hSize = hindex - 0;
					audioVideoOld.setSrc(src);
				}
				audioVideoOld.setLastSentAbsTimecode(isAbsTimecode);
					
					
				// Extended chunk stream id
				if (cid >= 64)
				{
					// send one byte with type and one byte with cid
					int cidValue = cid - 64;
					int cidLen = 2;
					if (cidValue > 255)
						cidLen = 3;
	
					byte b[] = new byte[cidLen];
					// A header shorter than 12 bytes (relative timecode, no source field) gets
					// 0x40 plus the length selector; otherwise the first byte stays zero.
					if (hSize < 12)
						b[0] = (byte) (0x40 + (cidLen - 2));
					b[1] = (byte) (0xFF & cidValue);
					if (cidLen == 3)
						b[2] = (byte) (0xFF & cidValue >> 8);
	
					if (fastOut != null)
					{
						fastOut.write(b, 0, b.length, true);
						byte bb[] = new byte[hSize - 1];
						System.arraycopy(fullBuff, 1, bb, 0, bb.length);
						fastOut.write(bb, 0, bb.length, true);
					}
					else
					{
						out.write(b, 0, b.length);
						out.write(fullBuff, 1, hSize - 1);
					}
					pktLen = hSize + cidLen - 1;
				}
				else
				{
					// Same marking for the one-byte id form, ORed into the id byte already in the
					// buffer.
					if (hSize < 12)
						fullBuff[0] |= 0x40;
					if (fastOut != null)
					{
						byte bb[] = new byte[hSize];
						System.arraycopy(fullBuff, 0, bb, 0, bb.length);
						fastOut.write(bb, 0, bb.length, true);
					}
					else
						out.write(fullBuff, 0, hSize);
					pktLen = hSize;
				}
	
				if (renderExtTimecode)
				{
					int offset=0;
					fullBuff[offset++]=(byte)(0xFF & headerTimecode >> 24);
					fullBuff[offset++]=(byte)(0xFF & headerTimecode >> 16);
					fullBuff[offset++]=(byte)(0xFF & headerTimecode >> 8);
					fullBuff[offset++]=(byte)(0xFF & headerTimecode);
					
					if (fastOut != null)
					{
						byte bb[] = new byte[offset];
						System.arraycopy(fullBuff, 0, bb, 0, bb.length);
						fastOut.write(bb, 0, bb.length, true);
					}
					else
						out.write(fullBuff, 0, offset);

					pktLen = 4;
				}

				// The payload goes out in pieces of at most sendChunkSize, header bytes before
				// data bytes. With hlen 5, dlen 300 and a chunk size of 128, the pieces are 5+123,
				// 128 and 49 bytes.
				if (len > 0)
				{
					// write the payload in pieces of at most sendChunkSize, each continuation preceded by a type 3 chunk header
					int hSent = 0;
					int dSent = 0;
					do
					{
						// Every piece after the first needs a continuation header: 0xC0 plus the
						// id, or the extended two- or three-byte form.
						if (hSent + dSent > 0)
						{
							if (cid >= 64)
							{
								// Send one byte with type and one byte with cid
								int cidValue = cid - 64;
								int cidLen = 2;
								if (cidValue > 255)
									cidLen = 3;
								fullBuff[0] = (byte) (0xC0 + (cidLen - 2));
								fullBuff[1] = (byte) (0xFF & cidValue);
								if (cidLen == 3)
									fullBuff[2] = (byte) (0xFF & cidValue >> 8);
	
								if (fastOut != null)
								{
									byte bb[] = new byte[cidLen];
									System.arraycopy(fullBuff, 0, bb, 0, bb.length);
									fastOut.write(bb, 0, bb.length, true);
								}
								else
									out.write(fullBuff, 0, cidLen);
								pktLen += cidLen;
							}
							else
							{
								fullBuff[0] = (byte) (0xFF & cid | 0xC0);
							
								if (fastOut != null)
								{
									byte bb[] = new byte[1];
									System.arraycopy(fullBuff, 0, bb, 0, bb.length);
									fastOut.write(bb, 0, bb.length, true);
								}
								else
									out.write(fullBuff, 0, 1);
								pktLen += 1;
							}						

							if (renderExtTimecode)
							{
								int offset=0;
								fullBuff[offset++] = (byte)(0xFF & headerTimecode >> 24);
								fullBuff[offset++] = (byte)(0xFF & headerTimecode >> 16);
								fullBuff[offset++] = (byte)(0xFF & headerTimecode >> 8);
								fullBuff[offset++] = (byte)(0xFF & headerTimecode);
								
								if (fastOut != null)
								{
									byte bb[] = new byte[offset];
									System.arraycopy(fullBuff, 0, bb, 0, bb.length);
									fastOut.write(bb, 0, bb.length, true);
								}
								else
									out.write(fullBuff, 0, offset);

								pktLen = 4;
							}	
						}
	
						// Limited to what remains, so the last piece may be shorter than the chunk
						// size.
						int chunkOut = sendChunkSize;
						if(chunkOut > len - (hSent + dSent))
							chunkOut = len - (hSent + dSent);
	
						if (chunkOut>0 && hSent<hlen)
						{
							int s1out=chunkOut;
							if(s1out>hlen - hSent)
								s1out=hlen - hSent;
	
							if (fastOut != null)
								fastOut.write(header, hoff+hSent, s1out, true);
							else
								out.write(header, hoff+hSent, s1out);
							
							hSent+=s1out;
							pktLen += s1out;
							
							chunkOut-=s1out;
						}
	
						if (chunkOut>0 && dSent<dlen)
						{
							int s2out=chunkOut;
							if(s2out>dlen - dSent)
								s2out=dlen - dSent;
	
							if (fastOut != null)
								fastOut.write(data, doff+dSent, s2out, true);
							else
								out.write(data, doff+dSent, s2out);
							
							dSent+=s2out;
							pktLen += s2out;
							
							chunkOut-=s2out;
						}
					}
					while (hSent + dSent < len);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 57 * 25)+getContextStr()+Base64.lastIndexOf(9 * 39, ""), e);
		}

		return pktLen;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Joins the application name, instance name and stream name. Each lookup's exception is
	 * ignored, so a partial string is returned rather than a failure.
	 */
	private final String buildContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName()+""+appInstance.getName();
		}
		catch (Exception e)
		{}
		try
		{
			if (mediaStream != null)
				ret += ""+mediaStream.getName();
		}
		catch (Exception e)
		{}
		
		return ret;
	}
}
