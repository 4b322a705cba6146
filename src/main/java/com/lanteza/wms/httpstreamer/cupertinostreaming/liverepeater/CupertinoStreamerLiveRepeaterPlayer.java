/*
 * Pulls repeater items from a Cupertino live stream packetizer and writes them to a client output
 * stream as framed packets. Each call to play(OutputStream, ...) looks up the packetizer by stream
 * name, asks it for items after lastSequence, serializes each one and passes it to packetOutput.
 * packetOutput frames a packet either through a WOWZ session or as chunked packets with a basic
 * header, timestamp, length, type and continuation headers. State carries across calls in
 * lastSequence, lastPacketizerId, workBuffer and the repeater stream lock, which is taken on the
 * first play and released in close. init must run before play, because it sets mediaStream, the
 * packetizer and repeater names, and appInstance.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Live player that sends the repeater items of a Cupertino live stream packetizer
 * to the client, either over a WOWZ session or as chunked packets.
 */
public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> logClass = CupertinoStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Set to one past the sequence of the last item sent, and reset to -1 whenever the packetizer
	 * id changes.
	 */
	private long lastSequence = -1l;

	/**
	 * Scratch area for chunk headers and extended timestamps, sized to at least the client's send
	 * chunk size and reused across calls.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1 so the first packetizer seen always counts as a change and triggers a leading
	 * repeater message.
	 */
	private int lastPacketizerId = -1;
	private boolean packetizerAvailable = true;
	/**
	 * Locked on the first play when hasLivePacketizer is set, and unlocked in close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * Prefix for log messages, built once in init.
	 */
	private String contextStr = "";
	
	public CupertinoStreamerLiveRepeaterPlayer()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream,streams);
		
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		
		appInstance = streams.getAppInstance();
		// The lookup uses the repeater name, not the packetizer name.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);

		
		// Must follow the assignments above, because buildContextStr reads appInstance and
		// mediaStream.
		contextStr = buildContextStr();
	}
	
	@Override
	public void close()
	{
		// Unlock is called whether or not a lock was ever taken in play.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}


	
	/**
	 * Only grows the buffer and never shrinks it: after sizes 4096 and then 128, the 4096-byte
	 * array is kept.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean create = false;
		if (workBuffer == null)
			create = true;
		else if (workBuffer.length < size)
			create = true;

		if (create)
			workBuffer = new byte[size];
	}
	
	/**
	 * The play overloads without an output stream do nothing and report success or zero.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}

	public int play(IMediaStream stream, OutputStream outStream, AMFObj outPacket, AMFObj amfRequest, AMFObj amfResponse, long timecode[])
	{
		return 0;
	}

	public int play(OutputStream outStream, AMFObj outPacket, AMFObj amfRequest, AMFObj amfResponse, long timecode[])
	{
		int count = 0;

		// firstPlay makes the lock attempt happen at most once per player.
		if(firstPlay)
		{
			if(hasLivePacketizer)
			{
				String streamName = mediaStream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String listenerKey = Base64.lastIndexOf(77-13, "");
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, listenerKey);
			}
			firstPlay = false;
		}
		
		// The chunk size is read again on every call, so a change to the client's chunk size
		// applies to the next batch.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
		    ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName,packetizerName, false);
			// With no packetizer nothing is sent and 0 is returned; the flag is set back to true
			// once a Cupertino packetizer appears.
			if (liveStreamPacketizer == null)
			{
				// no packetizer on stream
				if (packetizerAvailable)
				{
					packetizerAvailable = false;
				}
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
			{ // handle repeater packets
				packetizerAvailable = true;
				List<CupertinoRepeaterHolder> outItems = new ArrayList<CupertinoRepeaterHolder>();

				int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A new id, seen first or after a packetizer restart, resets the sequence and puts
				// a repeater message ahead of the items. Which message is used depends on whether
				// an earlier id above 0 had been seen.
				if (lastPacketizerId != packetizerId)
				{
					lastSequence = -1;
					outItems.add(CupertinoRepeaterHolder.createRepeaterMessage((lastPacketizerId > 0) ? JSON.indexOf("", 15*49) : Base64.lastIndexOf(1136/210, "")));
				}
				lastPacketizerId = packetizerId;
				((LiveStreamPacketizerCupertino)liveStreamPacketizer).getRepeaterItems(outItems, lastSequence);
				int outItemCount = outItems.size();
				if (outItemCount > 0)
				{
					count += sendRepeaterHolders(outItems, outStream, outPacket, amfRequest, amfResponse, timecode);
					// The last list entry is taken as the highest sequence: items 10 to 14 leave
					// lastSequence at 15 for the next request.
					lastSequence = outItems.get(outItemCount - 1).getSequence() + 1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(395/88, "")+getContextStr()+JSON.indexOf("", 667/198), e);
		}
		return count;
	}

	/**
	 * Serializes each holder in order and skips those that serialize to null. An exception stops
	 * the remaining holders and is logged.
	 */
	private final int sendRepeaterHolders(List<CupertinoRepeaterHolder> holders, OutputStream outStream, AMFObj outPacket, AMFObj amfRequest, AMFObj amfResponse, long timecode[])
	{
		int sentCount = 0;
		try
		{
			for (CupertinoRepeaterHolder holder : holders)
			{
				CupertinoRepeaterHolderSerialized o = holder.serialize();
				if (o == null)
					continue;
				packetOutput(outStream, o.getHeader(), o.getHoffset(), o.getHlen(), o.getData(), o.getDoffset(), o.getDlen(), o.getTimecode(), o.getType(), amfRequest, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(551/133,"")+getContextStr()+Base64.lastIndexOf(706/155, ""), e);
		}
		return sentCount;
	}
	
	/**
     * Writes one packet, made of a header part and a data part, to the output stream.
     * @param os Output stream for outgoing data.
     * @param header Byte array containing the packet header.
     * @param headerOffset Offset into the header array where the header begins.
     * @param headerLen The size of the header.
     * @param data Byte array containing data. This is sent directly after the header.
     * @param dataOffset Offset into the data array where the data begins.
     * @param dataLen Size of the data.
     * @param timecode Timecode of the packet.
     * @param dataType Used to identify the type of data.
     * @param amf AMF object containing information about the packet.
     * @param buffer buffer is used as a scratch area to write out data before sending it out. Normally this is equal to what would be the RTMP send chunk size. 
     * @param dataChunkSize Size of the maximum data chunk size. Normally this is equal to what would be the RTMP send chunk size.
     * @return number of bytes sent.
     */
    public int packetOutput(OutputStream os,byte[] header,int headerOffset,int headerLen,byte[] data,int dataOffset,int dataLen,long timecode,int dataType,AMFObj amf,byte[] buffer,int dataChunkSize)
	{
		int sendCount = 0;
		try
		{
			// Protocol 4 selects the WOWZ session framing; any other value uses the chunked
			// framing below.
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
			
			int cid = amf.getId(); // channel id
			int src = 1;
			
			int length = headerLen + dataLen;
			
			// The timecode is sent as absolute when the channel is new or the time goes backward,
			// and otherwise as a delta. With a previous absolute time of 1000, 1040 gives 40,
			// while 900 is sent as an absolute 900.
			boolean isTimecodeAbs = amf.isNew();
			IFasterByteArrayWriteReference faster = null;
			
			if(os instanceof IFasterByteArrayWriteReference)
				faster = ((IFasterByteArrayWriteReference)os);
			
			if(!isTimecodeAbs)
				isTimecodeAbs = (timecode < amf.getAbsTimecode());
			
			long relTimecode = isTimecodeAbs?timecode:timecode-amf.getAbsTimecode();
			// The absolute time is stored before either framing path runs, so the next packet
			// computes its delta from this one.
			amf.setAbsTimecodeLong(timecode);//keep this the absolute/absolute
			amf.setNew(false);
			
			int timecodeSize = 0;
			// Only 24 bits fit in the basic timestamp field; a masked value of exactly 0xFFFFFF is
			// replaced by 0.
			long timecodeValue = relTimecode & 0x00FFFFFF;
			if(timecodeValue == 0x00FFFFFF)
				timecodeValue = 0;
			
			if(protocol == 4) // WOWZ session
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = relTimecode;
				wowzHeader.isTimecodeAbs = isTimecodeAbs;
				wowzHeader.size = length;
				wowzHeader.type = dataType;
				wowzHeader.src = src;
				wowzHeader.updateFlags();
				
				// The channel state mirrors the header just built, so the next call can tell
				// whether the timecode or src changed.
				amf.setSize(length);
				amf.setType(dataType);
				amf.setTimecode(isTimecodeAbs?0:relTimecode);
				amf.setLastSentAbsTimecode(isTimecodeAbs);
				amf.setSrc(src);
				
				// The order start, header, body, stop is kept; the body is written whole rather
				// than split into chunks.
				sendCount += wowzSession.sendStart(os);
				sendCount += wowzSession.writeHeader(os,wowzHeader);

				if (length > 0)
				{
					if (faster != null)
					{
						if (headerLen > 0)
							faster.write(header,headerOffset, headerLen,true);			// write header as once chunk
						if (dataLen > 0)
							faster.write(data,dataOffset, dataLen,true);				// write data in one chunk
					}
					else
					{
						if (headerLen > 0)
							os.write(header,headerOffset, headerLen);					// write header as once chunk
						if (dataLen > 0)
							os.write(data,dataOffset, dataLen);							// write data in one chunk
					}
					sendCount += length;
				}
				
				sendCount += wowzSession.sendStop(os);
			}
			else
			{
				// Builds the message header in buffer: 1 byte cid, 3 bytes timestamp, 3 bytes
				// length and 1 byte type make 8 bytes. A length of 300 is written as 0x00 0x01
				// 0x2C.
				int hlength = 0;
				buffer[hlength++] = (byte)(0xFF & cid);									// write cid
				if (timecodeValue >= 0x00FFFFFF)												// check timecode >= 0x00FFFFFF
				{
					buffer[hlength++] = (byte)0xFF;
					buffer[hlength++] = (byte)0xFF;
					buffer[hlength++] = (byte)0xFF;		// extended timestamp
					timecodeSize = 4;
				}
				else
				{
					buffer[hlength++] = (byte)(0xFF & (timecodeValue>>16));
					buffer[hlength++] = (byte)(0xFF & (timecodeValue>>8));
					buffer[hlength++] = (byte)(0xFF & timecodeValue);
				}
				buffer[hlength++] = (byte)(0xFF & (length>>16));						// length
				buffer[hlength++] = (byte)(0xFF & (length>>8));
				buffer[hlength++] = (byte)(0xFF & length);
				buffer[hlength++] = (byte)dataType;								// dataType

				amf.setTimecode(isTimecodeAbs?0:relTimecode);					// update relTimecode
				amf.setSize(length);											// update length
				amf.setType(dataType);											// update dataType	
				
				// Four little-endian src bytes are added when the time is absolute or the src
				// differs, which brings the header to 12 bytes.
				if(isTimecodeAbs || amf.getSrc() != src)
				{
					buffer[hlength++] = (byte)(0xFF & src);					// write src 1
					buffer[hlength++] = (byte)(0xFF & (src>>8));
					buffer[hlength++] = (byte)(0xFF & (src>>16));
					buffer[hlength++] = (byte)(0xFF & (src>>24));
					amf.setSrc(src);
				}
				
				amf.setLastSentAbsTimecode(isTimecodeAbs);
				//adjust for channels
				if (cid >= 64)
				{
					int tId = cid - 64;
					int size = 2;
					if (tId > 255)
						size = 3;

					byte[] zData = new byte[size];
					// A header shorter than 12 bytes carries no src and is marked with 64 in the
					// first byte; a full header leaves that byte 0.
					if (hlength < 12)
						zData[0] = (byte)(64 + (size - 2));						// flag a header without src
					zData[1] = (byte)(0xFF & tId);
					if (size == 3)
						zData[2] = (byte)(0xFF & (tId >> 8));
					if (faster != null)
					{
						faster.write(zData,0, size,true);
						// The cid byte at buffer[0] is skipped, because zData already carries the
						// channel id.
						byte[] s2 = new byte[hlength-1];
						System.arraycopy(buffer,1,s2,0,hlength-1);
						faster.write(s2,0, s2.length,true);
					}
					else
					{
						os.write(zData,0, size);
						os.write(buffer,1,hlength-1);
					}
					sendCount += hlength+zData.length-1;
				}
				else
				{
					if (hlength < 12)
						buffer[0] |= (byte)(64);								// flag a header without src
					if (faster != null)
					{
						// The faster path is given its own copy of the header bytes, while the
						// plain stream writes straight from buffer, which later steps overwrite.
						byte[] s2 = new byte[hlength];
						System.arraycopy(buffer,0,s2,0,hlength);
						faster.write(s2,0, s2.length,true);
					}
					else
					{
						os.write(buffer,0, hlength);
					}
					sendCount += hlength;
				}

				// When an extended timestamp is in use, the full 32-bit relative timecode follows
				// the header, big-endian.
				if(timecodeSize > 0)
				{
					int pos = 0;
					int size = timecodeSize;
					buffer[pos++] = (byte)(0xFF & (relTimecode>>24));
					buffer[pos++] = (byte)(0xFF & (relTimecode>>16));
					buffer[pos++] = (byte)(0xFF & (relTimecode>>8));
					buffer[pos++] = (byte)(0xFF & (relTimecode));
					pos=0;
					if (faster != null)
					{
						byte[] s2 = new byte[size];
						System.arraycopy(buffer,pos,s2,0,size);
						faster.write(s2,0, s2.length,true);
					}
					else
					{
						os.write(buffer,pos, size);
					}
					sendCount = timecodeSize;
				}				

				// Splits header and data bytes into chunks of at most dataChunkSize. With
				// headerLen 5, dataLen 300 and chunk size 128, the chunks are 128 bytes (5 header
				// and 123 data), 128 and 49, with a continuation header before the second and
				// third.
				if (length > 0)
				{
					int totalLen = headerLen + dataLen;
					int hpos = 0;
					int dpos = 0;
					int tstpos = 0;

					do
					{
						if ((hpos + dpos) > 0) // data continues, so we write only new header
						{
							if (cid >= 64)
							{
								int tId = cid - 64;
								int size = 2;
								if (tId > 255)
									size = 3;

								// Continuation marker for a wide channel id: 192 for a 2-byte form
								// or 193 for a 3-byte form, followed by the id bytes.
								buffer[0] = (byte)(192 + (size - 2));
								buffer[1] = (byte)(0xFF & tId);
								if (size == 3)
									buffer[2] = (byte)(0xFF & (tId >> 8));

								if (faster != null)
								{
									byte[] s2 = new byte[size];
									System.arraycopy(buffer,0,s2,0,size);
									faster.write(s2,0, s2.length,true);
								}
								else
								{
									os.write(buffer,0, size);
								}
								sendCount += size;
							}
							else
							{
								// & binds tighter than |, so this is the low cid byte with the top
								// two bits set, marking a continuation chunk.
								buffer[0] = (byte)(0xFF & cid | 192);						// continuation header
								if (faster != null)
								{
									byte[] s2 = new byte[1];
									System.arraycopy(buffer,0,s2,0,1);
									faster.write(s2,0, s2.length,true);
								}
								else
								{
									os.write(buffer,0, 1);
								}
								sendCount++;
							}
							if(timecodeSize > 0)
							{
								int pos = 0;
								int size = timecodeSize;
								buffer[pos++] = (byte)(0xFF & (relTimecode>>24));
								buffer[pos++] = (byte)(0xFF & (relTimecode>>16));
								buffer[pos++] = (byte)(0xFF & (relTimecode>>8));
								buffer[pos++] = (byte)(0xFF & (relTimecode));
								pos=0;
								if (faster != null)
								{
									byte[] s2 = new byte[size];
									System.arraycopy(buffer,pos,s2,0,size);
									faster.write(s2,0, s2.length,true);
								}
								else
								{
									os.write(buffer,pos, size);
								}
								sendCount = timecodeSize;
							}				
						}
						// The last chunk is cut to the bytes left, so the loop ends exactly at
						// totalLen.
						int amountToDowload = dataChunkSize;
						if (amountToDowload > totalLen - (hpos + dpos))
							amountToDowload = totalLen - (hpos + dpos);
						if (amountToDowload > 0)
						{
							// Header bytes are always used up before any data bytes, and a chunk
							// can hold the end of the header and the start of the data.
							if (hpos < headerLen)
							{
								int hk = amountToDowload;
								if (hk > headerLen - hpos)
									hk = headerLen - hpos;
								if (faster != null)
									faster.write(header,headerOffset + hpos, hk,true);
								else
									os.write(header,headerOffset + hpos, hk);
								hpos += hk;
								sendCount += hk;
								amountToDowload -= hk;
							}
							if (amountToDowload > 0 && dpos < dataLen)
							{
								int hk = amountToDowload;
								if (hk > dataLen - dpos)
									hk = dataLen - dpos;
								if (faster != null)
									faster.write(data,dataOffset + dpos, hk,true);
								else
									os.write(data,dataOffset + dpos, hk);
								dpos += hk;
								sendCount += hk;
								amountToDowload -= hk;
							}
						}
					}
					while ((hpos + dpos) < totalLen);
				}
				
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the context string, and bytes already written stay on the
			// stream.
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 29*9)+getContextStr()+JSON.indexOf("", 107-4), e);
		}
		return sendCount;
	}
    
	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Concatenates the application name, the instance name and the stream name with no separators.
	 * Each part sits in its own try, so a failure keeps the parts before it, and the result is
	 * empty when both sources are null.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		
		try{
			if(appInstance != null)
				contextStr = appInstance.getApplication().getName()+""+appInstance.getName();
		}catch (Exception e){}
		
		try{	
			if(mediaStream != null)
				contextStr = contextStr + "" + mediaStream.getName();
		}catch (Exception e){}
		
		return contextStr;
	}
}
