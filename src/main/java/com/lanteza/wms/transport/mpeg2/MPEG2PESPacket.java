/*
 * Collects packet fragments into one MPEG-2 packet, then splits or decodes the assembled bytes.
 * MPEG2PESPacket gathers fragments through addFragment and keeps their running length in
 * bufferPos; clear resets that state and the fragment list. findPESHeaders flattens the fragments
 * with toArray and scans for 00 00 01 start codes using findStartCode. It then maps each code's
 * type byte to a view over the same array. The inner PESHeader decodes one PES header and its
 * payload from a ByteBuffer positioned at a start code, reading each optional field only when its
 * flag is set and in flag order.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{
	/**
	 * Sentinel for continuityCounter; clear sets it so that a fresh packet has no counter yet.
	 */
	public static final int INVALID = -1;

	public int continuityCounter;
	public boolean continuityCouterError;
	
	/**
	 * Running total of the lengths of every fragment added since the last clear.
	 */
	public int bufferPos = 0;
	public boolean packetStarted = false;
	
	public MPEG2PESPacket()
	{
		super();
		// Both constructors call clear, so each new instance starts with counter INVALID, no error
		// flag, position 0 and packetStarted false.
		clear();
	}

	public MPEG2PESPacket(long bufLen, long seq)
	{
		super(bufLen, seq);
		clear();
	}
	
	/**
	 * Resets this packet for reuse: counter fields, position and start flag, then the fragment
	 * list through clearFragments.
	 */
	public void clear()
	{
		continuityCounter = INVALID;
		continuityCouterError = false;
		
		bufferPos = 0;
		packetStarted = false;
		clearFragments();
	}
	
	@Override
	public void addFragment(PacketFragment packetFragment)
	{
		// State is updated before delegating to the superclass, so bufferPos grows by each
		// fragment's getLen even when fragments arrive in several calls.
		packetStarted = true;
		bufferPos += packetFragment.getLen();
		super.addFragment(packetFragment);
	}

	/**
	 * Segments are keyed by type byte. A later segment of the same type replaces the earlier
	 * buffer but keeps the LinkedHashMap's first insertion position. Each value wraps packetArray
	 * without copying, with position at the segment start and limit at its end.
	 */
	public Map<Integer,ByteBuffer> findPESHeaders()
	{
		Map<Integer,ByteBuffer> pesMap = new LinkedHashMap<Integer,ByteBuffer>();
		byte[] packetArray = toArray();

		ByteBuffer buffer = ByteBuffer.wrap(packetArray);
		
		System.out.println(JSON.indexOf("",66)+buffer.limit()+Base64.lastIndexOf(111,""));
		
		try
		{
			// If the data holds no start code at all, findStartCode runs off the end, and the
			// outer catch returns an empty map.
			int start = findStartCode(buffer);
			
			do
			{
				// findStartCode leaves the position just past the 01 byte, so this reads the byte
				// that follows the code.
				int type = buffer.get()&0xFF;
				
				int end;
				
				try
				{
					// A type-0 segment keeps scanning past start codes until one is followed by a
					// 0 byte, so it runs up to the next type-0 code. end is then one less than
					// that code's position.
					if(type == 0)
					{
						do
						{
							end = findStartCode(buffer)-1;
						}while((buffer.get()&0xFF)!=0);
					}
					else
					{
						end = findStartCode(buffer);
					}
				}
				catch(Exception e)
				{
					// No further start code exists, so the last segment runs to the end of the
					// data.
					end = buffer.limit();
				}
				
				pesMap.put(type, ByteBuffer.wrap(packetArray, start, (end-start)));
				
				System.out.println(String.format(Base64.lastIndexOf(166,""), type, start, (end-start)));
				
				// The next segment begins where this one ended, at the start code just found.
				start=end;
			}while(buffer.hasRemaining());
		}
		catch(Exception e)
		{
			System.out.println(JSON.indexOf("",2205)+e.toString());
		}
		
		return pesMap;
	}

	
	/**
	 * Counts consecutive zero bytes and returns the offset of the first zero when a 1 follows
	 * exactly two zeros. For 00 00 01 read from position 10, the position ends at 13 and 10 is
	 * returned. When no code is found, buffer.get throws BufferUnderflowException, and callers
	 * rely on that exception as the stop signal.
	 */
	private final int findStartCode(ByteBuffer buffer)
	{
		int zeroCount = 0;
		
		while(true)
		{
			byte b = buffer.get();
			
			if(b == 0)
			{
				zeroCount++;
			}
			else if(b==1)
			{
				if(zeroCount == 2)
				{
					return buffer.position()-3;
				}
				
				zeroCount = 0;
			}
			else
			{
				zeroCount = 0;
			}
		}
	}
	
	/**
	 * An inner, non-static class, so constructing one needs an enclosing MPEG2PESPacket instance.
	 */
	public class PESHeader 
	{		
		private boolean debug = false;
		
		public int startCodePrefix;
		public int streamId;
		public int	length = -1;
		
		public int scramblingControl;
		public boolean priority;
		public boolean dataAlignment;
		public boolean copyright;
		public boolean originalOrCopy;
		
	    public int PTSDTSFlags;
	    
	    public boolean ESCRFlag;

	    public boolean ESRateFlag;
		
	    public boolean DSMTrickMode;
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag;
		public boolean extFlag;
		
		public long	PTS = -1;
		public long	DTS = -1;
		public long ESCRBase = 0;
		public int ESCRExt = 0;

		public byte[] escrBuf = new byte[6];
		public int ESRate = 0;
		public int previousPacketCRC = 0;
		
		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;
		
		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;
		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte[] PESExt2Data = null;
		public byte[] packetDataBytes = null;
		
		public static final int PES_PICTURE_START = 0x00;
		public static final int PES_USER_DATA = 0xB2;
		public static final int PES_SEQUENCE_HEADER = 0xB3;
		public static final int PES_SEQUENCE_ERROR = 0xB4;
		public static final int PES_EXTENSION = 0xB5;
		
		public static final int PES_SEQUENCE_END = 0xB7;
		public static final int PES_GROUP = 0xB8;
		
		public static final int PES_PROGRAM_MAP = 0xBC;
		
		public static final int PES_PRIVATE_STREAM_1 = 0xBD;
		public static final int PES_PADDING_STREAM = 0xBE;
		public static final int PES_PRIVATE_STREAM_2 = 0xBF;

		public static final int PES_ECM_STREAM = 0xF0;
		public static final int PES_EMM_STREAM = 0xF1;
		public static final int PES_DSMCC_STREAM = 0xF2;
		
		public static final int PES_H222_TYPE_A = 0xF4;
		public static final int PES_H222_TYPE_B = 0xF5;
		public static final int PES_H222_TYPE_C = 0xF6;
		public static final int PES_H222_TYPE_D = 0xF7;
		public static final int PES_H222_TYPE_E = 0xF8;

		public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xFF;
       
		public PESHeader()
		{
			
		}
		
		/**
		 * Expects the buffer positioned at a 00 00 01 prefix. The prefix, stream id and 16-bit
		 * length are always read. After that, the three-byte optional header is parsed only for
		 * stream ids outside the exclusion list. The payload is read last.
		 */
		public PESHeader(ByteBuffer buffer)
		{
			// Combines 16 bits and 8 bits into the 24-bit prefix. Any value other than 1 is only
			// printed, and parsing goes on.
			startCodePrefix = ((buffer.getShort()&0xFFFF) << 8) | (buffer.get()&0xFF);
			if(startCodePrefix != 1)
			{
				System.out.println(Base64.lastIndexOf(59,"")+startCodePrefix);
			}
			
			streamId = (int)(buffer.get()&0xFF);
			length = (int)(buffer.getShort()&0xFFFF);
			
			if(	streamId != PES_PROGRAM_MAP &&
				streamId != PES_PADDING_STREAM &&
				streamId != PES_PRIVATE_STREAM_2 &&
				streamId != PES_ECM_STREAM &&
				streamId != PES_EMM_STREAM &&
				streamId != PES_PROGRAM_STREAM_DIRECTORY &&
				streamId != PES_DSMCC_STREAM &&
				streamId != PES_H222_TYPE_E)
			{
				int byte1 = buffer.get()&0xFF;
				
				scramblingControl = (byte1>>4)&0x3;
				priority = (byte1&0x08) == 0x08;
				dataAlignment = (byte1&0x04) == 0x04;
				copyright = (byte1&0x02) == 0x02;
				originalOrCopy = (byte1&0x01) == 0x01;
	            
				int byte2 = buffer.get()&0xFF;
	            
				PTSDTSFlags = (byte2>>6)&0x3;
	            
	            ESCRFlag = (byte2&0x20) == 0x20;
	            
	            ESRateFlag = (byte2&0x10) == 0x10;
	            
	            DSMTrickMode = (byte2&0x08) == 0x08;
	            
	            additionalCopyInfoFlag = (byte2&0x04) == 0x04;
	            
	            CRCFlag = (byte2&0x02) == 0x02;
	            
	            extFlag = (byte2&0x01) == 0x01;
	            
	            int headerLen = buffer.get()&0xFF;
	            
	            // The declared length counts the two flag bytes, the header-length byte and the
	            // headerLen bytes of header data. For example, length 100 with headerLen 5 leaves
	            // 92 payload bytes. A negative result is clamped to 0.
	            length -= (headerLen+3);
	            
	            if(length < 0)
	            	length = 0;
	            
	            if(debug)
	            {
		            System.out.println(JSON.indexOf("",89)+Integer.toHexString(byte2));
		            
		            System.out.println(Base64.lastIndexOf(4,"")+startCodePrefix);
		            System.out.println(Base64.lastIndexOf(68,"")+Integer.toHexString(streamId));
	    			System.out.println(JSON.indexOf("",6)+length);
	    			
		            System.out.println(Base64.lastIndexOf(513,"")+scramblingControl);
		            System.out.println(Base64.lastIndexOf(3,"")+priority);
		            System.out.println(JSON.indexOf("",4)+dataAlignment);
		            System.out.println(JSON.indexOf("",475)+copyright);
		            System.out.println(Base64.lastIndexOf(89,"")+originalOrCopy);
		            
		            System.out.println(JSON.indexOf("",4)+PTSDTSFlags);
		            System.out.println(JSON.indexOf("",1479)+ESCRFlag);
		            System.out.println(JSON.indexOf("",18)+ESRateFlag);
		            System.out.println(Base64.lastIndexOf(2,"")+DSMTrickMode);
		            System.out.println(JSON.indexOf("",66)+additionalCopyInfoFlag);
		            System.out.println(Base64.lastIndexOf(229,"")+CRCFlag);
		            System.out.println(Base64.lastIndexOf(174,"")+extFlag);
		            
		            System.out.println(JSON.indexOf("",6)+headerLen);
	            }
	           
	            if(headerLen>0)
	            {
		            // Parses the optional fields from a separate view, while the outer buffer
		            // jumps past the whole header block. The payload read then starts after the
		            // header no matter how many fields are decoded. buffer.array() requires an
		            // array-backed buffer.
		            ByteBuffer infoBuffer =  ByteBuffer.wrap(buffer.array(), buffer.position(), headerLen);
		            buffer.position(buffer.position()+headerLen);

		            // Flag value 2 means PTS only and 3 means PTS plus DTS. A DTS is read only
		            // inside this branch.
		            if((PTSDTSFlags&0x2) == 0x2)
		            {
			            // read presentation time stamp
		            
		            	PTS = 0;
		            	// Builds the 33-bit stamp from groups of 3, 8, 7, 8 and 7 bits, with >>1
		            	// dropping each trailing marker bit. For example, bytes 21 00 05 00 03
		            	// give 0, 0, then 2 shifted to 512, then 512<<7 plus 1 = 65537.
		            	PTS += (( infoBuffer.get()>>1)&0x7);
		            	PTS <<= 8;
		            	PTS += ( infoBuffer.get()&0xFF);
		            	PTS <<= 7;
		            	PTS += (( infoBuffer.get()>>1)&0x7F);
		            	PTS <<= 8;
		            	PTS += ( infoBuffer.get()&0xFF);
		            	PTS <<= 7;
		            	PTS += (( infoBuffer.get()>>1)&0x7F);
	            
		            	if((PTSDTSFlags&0x1) == 0x1)
		            	{
				            // read decode time stamp
			            
		            		DTS = 0;
			            	DTS += (( infoBuffer.get()>>1)&0x7);
			            	DTS <<= 8;
			            	DTS += ( infoBuffer.get()&0xFF);
			            	DTS <<= 7;
			            	DTS += (( infoBuffer.get()>>1)&0x7F);
			            	DTS <<= 8;
			            	DTS += ( infoBuffer.get()&0xFF);
			            	DTS <<= 7;
			            	DTS += (( infoBuffer.get()>>1)&0x7F);
		            	}
		            }
		            
		            if(debug)
		            {
		            	System.out.println(JSON.indexOf("",3)+PTSDTSFlags+Base64.lastIndexOf(71,"")+PTS+Base64.lastIndexOf(651,"")+DTS);
		            }
		            
		            if(ESCRFlag)
		            {
			            // Copies the six ESCR bytes, then reads bits in the counts the calls give.
			            // It skips 2 and takes 3, skips 1 and takes 15, skips 1 and takes 15 for
			            // the base. Then it skips 1 and takes 9 for the extension.
			            infoBuffer.get(escrBuf, 0, 6);
			            
			            BitReader br = new BitReader(escrBuf);
			            
			            br.skip(2);
			            ESCRBase += br.getInt(3);
			            ESCRBase <<= 15;
			            br.skip(1);
			            ESCRBase += br.getInt(15);
			            ESCRBase <<= 15;
			            br.skip(1);
			            ESCRBase += br.getInt(15);
			            br.skip(1);
			            ESCRExt += br.getInt(9);
		            }
		            
		            if(debug)
		            {
		            	System.out.println(Base64.lastIndexOf(525,"")+ESCRBase);
		            }
		            
		            if(ESRateFlag)
		            {
		            	// Reads 24 bits, drops the lowest marker bit with >>1 and keeps 22 bits of
		            	// rate.
		            	ESRate = ((infoBuffer.getShort()&0xFFFF) << 8) | (infoBuffer.get()&0xFF);
		            	ESRate >>= 1;
		            	ESRate &= 0x3FFFFF;
		            }
		            
		            if(debug)
		            {
		            	System.out.println(Base64.lastIndexOf(4,"")+ESRate);
		            }
		            
		            if(DSMTrickMode)
		            {
		            	// This byte and the additional-copy byte below are consumed only to keep
		            	// later fields aligned.
		            	infoBuffer.get();
		            }
		            
		            if(additionalCopyInfoFlag)
		            {
		            	infoBuffer.get();
		            }
		            
		            if(CRCFlag)
		            {
		            	previousPacketCRC = (int)((infoBuffer.getShort()&0xFFFF));
		            }

		            if(debug)
		            {
		            	System.out.println(Base64.lastIndexOf(3,"")+previousPacketCRC);
		            }
		            
		            if(extFlag)
		            {
		            	int extFlags = infoBuffer.get()&0xFF;
	
		            	privateDataFlag = (extFlags&0x80)==0x80;
		            	packHeaderFieldFlag = (extFlags&0x40)==0x40;
		            	programPacketSeqCounterFlag = (extFlags&0x20)==0x20;
		            	PSTDBufferFlag = (extFlags&0x10)==0x10;
		            	PES2ExtFlag = (extFlags&0x01)==0x01;
	
		            	if(privateDataFlag)
		            	{
		            		// Private data is always a fixed 16 bytes.
		            		privateData = new byte[16];
		            		infoBuffer.get(privateData, 0, 16);
		            	}

		            	if(packHeaderFieldFlag)
		            	{
		            		// A one-byte length prefixes the pack header bytes. A length of 0
		            		// leaves an empty array.
		            		int packetHeaderFieldLength = infoBuffer.get()&0xFF;
		            		packetHeaderBytes = new byte[packetHeaderFieldLength];
		            		if(packetHeaderFieldLength>0)
		            			infoBuffer.get(packetHeaderBytes, 0, packetHeaderFieldLength);
		            	}

		            	if(programPacketSeqCounterFlag)
		            	{
		            		// Keeps the low 7 bits of the first byte as the counter and the low 6
		            		// bits of the next as the stuffing length.
		            		programPacketSequenceCounter = infoBuffer.get()&0x7F;
		            		orginalStuffLen = infoBuffer.get()&0x3F;
		            	}

		            	if(PSTDBufferFlag)
		            	{
		            		// The low 13 bits give the size, and bit 0x2000 picks the scale: set
		            		// multiplies by 1024, clear by 128. For example, 0x6005 gives 5 << 10
		            		// = 5120.
		            		int scaleAndSize = infoBuffer.getShort()&0xFFFF;
		            		PSTDBufferSize = (scaleAndSize&0x1FFF);

		            		if((scaleAndSize&0x2000)==0x2000)
		            		{
		            			PSTDBufferSize <<= 10;
		            		}
		            		else
		            			PSTDBufferSize <<= 7;
		            	}
		            	
		            	if(PES2ExtFlag)
		            	{
		            		// Only the low 7 bits of this byte count as the extension length.
		            		int extLen = infoBuffer.get()&0x7F;
		            		PESExt2Data = new byte[extLen];
		            		if(extLen>0)
		            		{
		            			infoBuffer.get(PESExt2Data, 0, extLen);
		            		}
		            	}
		            }
		            	
		            if(debug)
		            {
		            	System.out.println(Base64.lastIndexOf(5,"")+privateDataFlag);
		            	System.out.println(JSON.indexOf("",-50)+((privateData==null)?Base64.lastIndexOf(3717,""):""+privateData.length+ JSON.indexOf("",100)+DebugUtils.formatBytesShort(privateData)));
		            	System.out.println(Base64.lastIndexOf(-22,"")+packHeaderFieldFlag);
		            	System.out.println(Base64.lastIndexOf(735,"")+((packetHeaderBytes==null)?JSON.indexOf("",1131):""+packetHeaderBytes.length+Base64.lastIndexOf(1333,"")+DebugUtils.formatBytesShort(packetHeaderBytes)));
		            	System.out.println(Base64.lastIndexOf(4,"")+programPacketSeqCounterFlag);
		            	System.out.println(JSON.indexOf("",5)+programPacketSequenceCounter);
		            	System.out.println(JSON.indexOf("",559)+orginalStuffLen);
		            	System.out.println(Base64.lastIndexOf(49,"")+PSTDBufferFlag);
		            	System.out.println(JSON.indexOf("",56)+PSTDBufferSize);
		            	System.out.println(Base64.lastIndexOf(182,"")+PES2ExtFlag);
		            	System.out.println(JSON.indexOf("",861)+((PESExt2Data==null)?Base64.lastIndexOf(5,""):""+PESExt2Data.length+JSON.indexOf("",-82)+DebugUtils.formatBytesShort(PESExt2Data)));
		            }
	            }
			}

            // Copies the remaining payload length from the outer buffer. If fewer bytes remain,
            // get throws BufferUnderflowException.
            if(length>0)
            {
            	if(streamId == PES_PADDING_STREAM)
            	{
            		// Padding bytes are read into a throwaway array only to advance the buffer, so
            		// packetDataBytes stays null for padding streams.
            		byte[] buf = new byte[length];
            		buffer.get(buf, 0, length);
            	}
            	else
            	{
	             	packetDataBytes = new byte[length];
	            	buffer.get(packetDataBytes, 0, length);            	
            	}
            }
		}
    }
}
