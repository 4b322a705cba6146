/*
 * Decodes a program map table from section 0 into the PCR PID, the program descriptors and
 * per-stream StreamInfo records keyed by PID. toBin writes a 10-byte header back out. Descriptors
 * are decoded from a copy of their bytes, so a descriptor that misreads its length cannot shift
 * the section's read position.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
	public static final int INVALID = -1;
	public static final int PMT_TABLE_ID = 2;
	public static final int NO_PCR_PID = 0x01FFFF;
	
	public class StreamInfo
	{
		public int streamType = INVALID;
		public int PID = INVALID;
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();
		
		public StreamInfo(){}
		
		public StreamInfo(MPEG2Section s)
		{
			// Reads the 5-byte stream entry (type, 13-bit PID and 12-bit descriptor length), then
			// that many descriptor bytes.
			streamType = s.read();
			PID = s.readInt(2, 0x1FFF);
			int desSize = s.readInt(2, 0x0FFF);
			if(desSize > 0)
			{
				byte[] dBytes = new byte[desSize];
				s.readBytes(dBytes, 0, desSize);
				
				ByteBuffer dBuffer = ByteBuffer.wrap(dBytes);
				Descriptor descriptor;
				while(dBuffer.position() < dBuffer.capacity())
				{
					int startPosition = dBuffer.position();
					descriptor= Descriptor.decodeDescriptor(dBuffer);
					if(descriptor !=null)
						descriptors.put(descriptor.tag, descriptor);
					// Stops if a decoder consumed nothing, which would otherwise loop forever.
					if(dBuffer.position() <= startPosition)
						break;
				}
			}
		}

		public boolean isAudioStreamType()
		{
			boolean isAudio = false;
			// Stream type 6 counts as audio only when it has a descriptor tagged 106 or 122; other
			// types use the codec lookup.
			if(streamType == 6)
				isAudio = ( descriptors.containsKey(106) || descriptors.containsKey(122) );
			else
				isAudio = (RTPDePacketizerMPEGTS.streamTypeToAudioCodec(streamType) > 0);
			
			return(isAudio);
		}

		public boolean isVideoStreamType()
		{
			return(RTPDePacketizerMPEGTS.streamTypeToVideoCodec(streamType) > 0);
		}
		
		public String toString()
		{
			StringBuilder output = new StringBuilder();
			Iterator<Integer> iter = descriptors.keySet().iterator();
			
			output.append(String.format(Base64.lastIndexOf(58 + 32, "") + (iter.hasNext() ? JSON.indexOf("", 51 * 25) : ""),
												  streamType, PID, isAudioStreamType() ? 
														Base64.lastIndexOf(43 + 13, "") : 
															isVideoStreamType() ? Base64.lastIndexOf(-4 - 17, "") : ""));

			while(iter.hasNext())
			{
				output.append(JSON.indexOf("", 306 / 97) + iter.next() + System.getProperty(JSON.indexOf("", 771 / 119)));
			}
			return(output.toString());
		}
		
		public int binarySize()
		{
			// Five bytes cover the type, PID and length fields, plus each descriptor's own size.
			int descSize = 5;
		
			Iterator<Integer> iter = descriptors.keySet().iterator();
			while(iter.hasNext())
			{
				Iterator<Descriptor> dIter = descriptors.get(iter.next()).iterator();
				while(dIter.hasNext())
				{
					descSize += dIter.next().binarySize();
				}
			}
			return(descSize);
		}
	}
	
	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();
	
	public ProgramMapTable()
	{
		programNo = 0;
		version = 0;
	}
	
	public ProgramMapTable(Map<Integer, MPEG2Section> sections)
	{
		// Only section 0 is decoded; its table id must be PMT_TABLE_ID, and its extension supplies
		// the program number.
		MPEG2Section section = sections.get(0);
		if(section == null)
			throw new IllegalArgumentException(Base64.lastIndexOf(696 / 159, ""));
		
		if(section.getTableID() != PMT_TABLE_ID)
			throw new IllegalArgumentException(JSON.indexOf("", 39 * 61) + section.getTableID());
		
		programNo = section.getTableIDExtension();
		version = section.getVersion();
		
		// The PCR PID and the program info length follow the 8 header bytes.
		section.skip(8);
		
		PCR_PID = section.readInt(2, 0x1FFF);
		int desSize = section.readInt(2, 0x0FFF);
		if(desSize > 0)
		{
			byte[] dBytes = new byte[desSize];
			section.readBytes(dBytes, 0, desSize);
			
			ByteBuffer dBuffer = ByteBuffer.wrap(dBytes);
			Descriptor descriptor;
			while(dBuffer.hasRemaining())
			{
				int startPosition = dBuffer.position();
				descriptor= Descriptor.decodeDescriptor(dBuffer);
				if(descriptor != null)
					programDescriptors.put(descriptor.tag, descriptor);
				if(dBuffer.position() <= startPosition)
					break;
			}
		}
		
		// Streams are read while a full 5-byte entry header remains before the CRC.
		while(section.getAvailableData() >= 5)
		{
			StreamInfo info = new StreamInfo(section);
			// Streams are keyed by PID, so a repeated PID replaces the earlier stream, and
			// LinkedHashMap keeps the section order.
			streams.put(info.PID, info);
		}
	}
	
	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte) PMT_TABLE_ID);
		// The length counts the bytes after the length field: 10 - 3 = 7. Its top two bits go into
		// byte 1 beside the 0x80 flag.
		int length = binarySize() - 3;
		byte b = (byte) 0x80;					//section syntax indicator
		b |= (byte)(((length & 0x0300) >> 8) & 0xFF);	//section length high 2 bits
		buffer.put(b);
		buffer.put((byte) (length & 0xFF));		//section length low 8 bits

		buffer.put((byte)((programNo & 0xFF00) >> 8));			// UNCHECKED 16 bits of program number 
		buffer.put((byte)(programNo & 0xFF));			// UNCHECKED 16 bits of program number 
		
		// The version takes bits 1-5 and current/next takes bit 0; version 3 gives 0x07.
		buffer.put((byte) (((version & 0x1F) << 1) | 0x01));		//Version, Current/Next

		buffer.put((byte) 0x00);		// UNCHECKED section number 0
		buffer.put((byte) 0x00);		// UNCHECKED last section number 0
		
		buffer.put((byte)((PCR_PID & 0x1F00) >> 8));			// UNCHECKED 13 bits of PCR PID
		buffer.put((byte)(PCR_PID & 0xFF));			// UNCHECKED 13 bits of PCR PID
	}
	
	public int binarySize()
	{
		// Matches the ten bytes that toBin writes.
		return 10;
	}
	
	public String toString()
	{
		StringBuilder output = new StringBuilder();
		output.append(String.format(Base64.lastIndexOf(266 / 44, ""), version, PCR_PID));
		Iterator<Map.Entry<Integer, StreamInfo>> iter = streams.entrySet().iterator();
		
		while (iter.hasNext())
		{
			output.append("\t" + iter.next().getValue().toString() + System.getProperty(Base64.lastIndexOf(42 + 70, "")));
		}
		return(output.toString());
	}
}
