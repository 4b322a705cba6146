/*
 * Parses MPEG-2 transport packets that carry a PES stream and hands their payload to a subclass.
 * processMpeg2Packet keeps the packet in currentPacket for one call and first consumes or reports
 * its adaptation field. On a payload unit start it locates the 00 00 01 start code with
 * findPESHeader, passes any bytes before it to handlePESData with no header, and parses the PES
 * header with processPESHeader. The remaining payload then goes to handlePESData with that header,
 * or with null for packets that do not start a unit. Headers are created as inner objects of the
 * shared pesPacket, which also holds the codec.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	/**
	 * Marks PID and continuityCounter as not yet known.
	 */
	public static final int INVALID=-1;
	
	public int PID = INVALID;
	
	public int continuityCounter = INVALID;
	public boolean continuityError = false;
	
	protected IMPEG2StreamListener listener=null;
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
	
	private boolean verboseLogging=false;
	
	/**
	 * Set through notifyAdaptationHeaders; when false, adaptation fields are skipped by their
	 * length instead of being parsed and reported to the listener.
	 */
	private boolean adaptationFieldsEnabled = false;
	
	/**
	 * Valid only while processMpeg2Packet runs and cleared at its end, so findPESHeader,
	 * processPESHeader and checkContinuity work only when called from within that call.
	 */
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;
	
	@Override
	public void notifyAdaptationHeaders(boolean headers)
	{
		adaptationFieldsEnabled = headers;
	}
	
	public void setCodec(int c)
	{
		pesPacket.setCodec(c);  
	}
	public int getCodec()
	{
		return(pesPacket.getCodec());
	}
	
	/**
	 * Receives a byte count still unread in the current packet's payload; header is null when
	 * those bytes continue a PES packet begun earlier or come before the start code.
	 */
	public abstract void handlePESData(int length, MPEG2PESPacket.PESHeader header);
		
	public void checkContinuity() 
	{
		continuityCounter = currentPacket.continuityCounter;
	}
	
	/**
	 * Reads payload bytes until two zeros are followed by a one, and returns how many bytes came
	 * before that prefix. For payload AA 00 00 01 it reads four bytes and returns 4-3=1, and a
	 * payload that starts with the prefix returns 0. The read position is left past the prefix, so
	 * the caller resets to its mark.
	 */
	public int findPESHeader()
	{
		int skipBytes=0;
		int consecZeros=0;
		try
		{
			while(true)
			{
				int b = currentPacket.payloadRead();
				skipBytes++;
				if(b==0)
					consecZeros++;
				else if(b==1 && consecZeros==2)
				{
					skipBytes-=3;
					if(listener.logThrottleDoLog())
						listener.logDebug(String.format(JSON.indexOf("",15*43),currentPacket.PID,skipBytes));
					break;
				}
				else
					consecZeros=0;
			}
		}
		catch (Exception e)  {  }
		
		// When a read throws, the catch ends the loop and the count of bytes read so far is
		// returned.
		return(skipBytes);
	}
	
	@Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		currentPacket = packet;

		MPEG2PESPacket.PESHeader header = null;
		checkContinuity();
		
		// Bit 0x02 of the adaptation field control means an adaptation field precedes the payload;
		// it must be consumed before payloadMark so the mark sits at the first payload byte.
		if((currentPacket.adaptationFieldControl&0x02)==0x02)
		{
			if(adaptationFieldsEnabled)
			{
				AdaptationField field = currentPacket.adaptationFieldRead();
				listener.adaptationFieldAvailable(field);
			}
			else
			{
				// Without parsing, the first byte is taken as the adaptation field length, and
				// that many bytes are skipped.
				int skipBytes = currentPacket.payloadRead();
				if(skipBytes>0)
					currentPacket.payloadSkip(skipBytes);
			}
		}

		// Remembers the payload start so the header search below can be undone with payloadReset.
		currentPacket.payloadMark();
		
		// handle PES data
		if(currentPacket.PUSI)
		{
			int skipBytes = findPESHeader();
			currentPacket.payloadReset();
			
			// Bytes before the start code finish the previous PES packet, so they are delivered
			// first, without a header.
			if(skipBytes>0)
			{
				handlePESData(skipBytes, null);
			}
			
			if(currentPacket.payloadAvailable() > 0)
			{
				header = processPESHeader();
			}
		}
		
		// For a unit start this is the data after the parsed header; otherwise it is the whole
		// payload, delivered with a null header.
		if(currentPacket.payloadAvailable() > 0)
		{
			handlePESData(currentPacket.payloadAvailable(), header);
		}
			
		currentPacket=null;
	}

	/**
	 * Reads the start code, stream id and packet length, then, for most stream ids, the two flag
	 * bytes and the optional fields they enable. Each field's size is subtracted from the declared
	 * header data length so the leftover can be skipped, and length ends up as the count of data
	 * bytes after the header.
	 */
	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		MPEG2PESPacket.PESHeader header = pesPacket.new PESHeader();
		
		header.startCodePrefix=currentPacket.payloadReadInt(3, 0xFFFFFF);
		// A prefix other than 1 is only logged; parsing continues with the bytes as read.
		if(header.startCodePrefix!=1 && listener.logThrottleDoLog())
			listener.logWarn(JSON.indexOf("",63*9)+currentPacket.PID+Base64.lastIndexOf(-56-(-36),"")+header.startCodePrefix);
		header.streamId=currentPacket.payloadRead();
		header.length=currentPacket.payloadReadInt(2, 0xFFFF);
		
		
		// stream ids without the optional PES header fields
		if(header.streamId!=188 &&
				header.streamId!=190 &&
				header.streamId!=191 &&
				header.streamId!=240 && 
				header.streamId!=241 &&
				header.streamId!=255 &&
				header.streamId!=242 &&
				header.streamId!=248)
		{
			int PESHeaderFlags;
			
			// section 2.4.3.6 - PES Packet
			PESHeaderFlags = currentPacket.payloadRead();
			header.scramblingControl=(PESHeaderFlags>>4)&3;
			header.priority=(PESHeaderFlags&0x08)==0x08;
			header.dataAlignment=(PESHeaderFlags&0x04)==0x04;
			header.copyright=(PESHeaderFlags&0x02)==0x02;
			header.originalOrCopy=(PESHeaderFlags&0x01)==0x01;
			
			PESHeaderFlags = currentPacket.payloadRead();
			header.PTSDTSFlags=(PESHeaderFlags>>6)&3;
			header.ESCRFlag=(PESHeaderFlags&0x20)==0x20;
			header.ESRateFlag=(PESHeaderFlags&0x10)==0x10;
			header.DSMTrickMode=(PESHeaderFlags&0x08)==0x08;
			header.additionalCopyInfoFlag=(PESHeaderFlags&0x04)==0x04;
			header.CRCFlag=(PESHeaderFlags&0x02)==0x02;
			header.extFlag=(PESHeaderFlags&0x01)==0x01;
			
			int PESHeaderLength = currentPacket.payloadRead();
			// The three bytes are the two flag bytes and the header length byte itself, so a
			// length of 2048 with header length 5 leaves 2040 data bytes; a negative result is
			// clamped to zero.
			header.length-=(PESHeaderLength+3);
			if(header.length<0)
				header.length=0;
			
			if(verboseLogging)
			{
				listener.logInfo(JSON.indexOf("",1346/223)+Integer.toHexString(PESHeaderFlags));
				listener.logInfo(JSON.indexOf("",-26-55)+header.startCodePrefix);
				listener.logInfo(Base64.lastIndexOf(22-(-25),"")+Integer.toHexString(header.streamId));
				listener.logInfo(JSON.indexOf("",447/77)+header.length);
				listener.logInfo(JSON.indexOf("",88-2)+header.scramblingControl);
				listener.logInfo(JSON.indexOf("",202/32)+header.priority);
				listener.logInfo(Base64.lastIndexOf(45*47,"")+header.dataAlignment);
				listener.logInfo(Base64.lastIndexOf(478/91,"")+header.copyright);
				listener.logInfo(Base64.lastIndexOf(121+22,"")+header.originalOrCopy);
				listener.logInfo(JSON.indexOf("",5*33)+header.PTSDTSFlags);
				listener.logInfo(JSON.indexOf("",756/229)+header.ESCRFlag);
				listener.logInfo(Base64.lastIndexOf(57*63,"")+header.ESRateFlag);
				listener.logInfo(Base64.lastIndexOf(24+39,"")+header.DSMTrickMode);
				listener.logInfo(Base64.lastIndexOf(28-15,"")+header.additionalCopyInfoFlag);
				listener.logInfo(JSON.indexOf("",59-(-22))+header.CRCFlag);
				listener.logInfo(Base64.lastIndexOf(858/172,"")+header.extFlag);
				listener.logInfo(Base64.lastIndexOf(470/147,"")+PESHeaderLength);
			}
		
			// PTSDTSFlags 2 gives a PTS only and 3 gives a PTS and a DTS. Each is 33 bits spread
			// over five bytes as 3, 8, 7, 8 and 7 bits, and the low bit of the first, third and
			// fifth bytes is a marker dropped by the right shift.
			if((header.PTSDTSFlags&0x2)==0x2)
			{
				// PTS
				header.PTS=0L;
				header.PTS+=(currentPacket.payloadRead()>>1)&0x07;
				PESHeaderLength--;
				header.PTS<<=8;
				header.PTS+=currentPacket.payloadRead()&0xFF;
				PESHeaderLength--;
				header.PTS<<=7;
				header.PTS+=(currentPacket.payloadRead()>>1)&0x7F;
				PESHeaderLength--;
				header.PTS<<=8;
				header.PTS+=currentPacket.payloadRead()&0xFF;
				PESHeaderLength--;
				header.PTS<<=7;
				header.PTS+=(currentPacket.payloadRead()>>1)&0x7F;
				PESHeaderLength--;
				
				if((header.PTSDTSFlags&0x1)==0x1)
				{
					// DTS	
					header.DTS=0L;
					header.DTS+=(currentPacket.payloadRead()>>1)&0x07;
					PESHeaderLength--;
					header.DTS<<=8;
					header.DTS+=currentPacket.payloadRead()&0xFF;
					PESHeaderLength--;
					header.DTS<<=7;
					header.DTS+=(currentPacket.payloadRead()>>1)&0x7F;
					PESHeaderLength--;
					header.DTS<<=8;
					header.DTS+=currentPacket.payloadRead()&0xFF;
					PESHeaderLength--;
					header.DTS<<=7;
					header.DTS+=(currentPacket.payloadRead()>>1)&0x7F;
					PESHeaderLength--;
				}
			}
	
			if(verboseLogging)
			{
				listener.logInfo(JSON.indexOf("",171/49)+Integer.toHexString(currentPacket.PID)+Base64.lastIndexOf(619/182,"")+header.PTSDTSFlags+Base64.lastIndexOf(3*57,"")+header.PTS+Base64.lastIndexOf(60+73,"")+header.DTS);
			}
			
			// The six ESCR bytes hold two reserved bits, a 33-bit base in pieces of 3, 15 and 15
			// bits separated by marker bits, then a marker and a 9-bit extension.
			if(header.ESCRFlag)
			{
				currentPacket.payloadRead(header.escrBuf, 0, 6);
				PESHeaderLength-=6;
				
				BitReader bitReader = new BitReader(header.escrBuf);
				bitReader.skip(2); // reserved
				header.ESCRBase+=bitReader.getInt(3);
				header.ESCRBase<<=15;
				bitReader.skip(1); // marker_bit
				header.ESCRBase+=bitReader.getInt(15);
				header.ESCRBase<<=15;
				bitReader.skip(1); // marker_bit
				header.ESCRBase+=bitReader.getInt(15);
				bitReader.skip(1); // marker_bit
				header.ESCRExt+=bitReader.getInt(9);
			}
			
			if(verboseLogging)
				listener.logInfo(JSON.indexOf("",438/125)+header.ESCRBase);
				
			if(header.ESRateFlag)
			{
				// The ES rate is 22 bits between two marker bits: bytes 80 00 03 give 0x800003,
				// which is shifted right to 0x400001 and masked to 1.
				header.ESRate = currentPacket.payloadReadInt(3, 0xFFFFFF);
				PESHeaderLength-=3;
				header.ESRate>>=1;
				header.ESRate &= 0x3fffff;
			}
			
			if(verboseLogging)
				listener.logInfo(Base64.lastIndexOf(17*51,"")+header.ESRate);
			
			if(header.DSMTrickMode)
			{
				// TODO: Never parsed!!!
				currentPacket.payloadSkip(1);
				PESHeaderLength--;
			}
			
			if(header.additionalCopyInfoFlag)
			{
				// TODO: Never parsed!!!
				currentPacket.payloadSkip(1);
				PESHeaderLength--;
			}
			
			if(header.CRCFlag)
			{
				header.previousPacketCRC = currentPacket.payloadReadInt(2, 0xFFFF);
				PESHeaderLength-=2;
			}
			
			if(verboseLogging)
				listener.logInfo(Base64.lastIndexOf(13-(-63),"")+header.previousPacketCRC);
			
			if(header.extFlag)
			{
				int extFlags = currentPacket.payloadRead();
				PESHeaderLength--;
	
				header.privateDataFlag = (extFlags&0x80)==0x80;
				header.packHeaderFieldFlag = (extFlags&0x40)==0x40;
				header.programPacketSeqCounterFlag = (extFlags&0x20)==0x20;
				header.PSTDBufferFlag = (extFlags&0x10)==0x10;
				header.PES2ExtFlag = (extFlags&0x01)==0x01;
				
				if(header.privateDataFlag)
				{
					// TODO: Never parsed!!!
					header.privateData = new byte[16];
					currentPacket.payloadRead(header.privateData, 0, 16);
					PESHeaderLength-=16;
				}
				
				if(header.packHeaderFieldFlag)
				{
					// TODO: Never parsed!!!
					int length = currentPacket.payloadRead();
					PESHeaderLength--;
					
					header.packetHeaderBytes = new byte[length];
					if(length>0)
					{
						currentPacket.payloadRead(header.packetHeaderBytes, 0, length);
						PESHeaderLength-=length;
					}
				}
				
				if(header.programPacketSeqCounterFlag)
				{
					// TODO: Never parsed!!!
					header.programPacketSequenceCounter = currentPacket.payloadRead()&0x7F;
					PESHeaderLength--;
					header.orginalStuffLen = currentPacket.payloadRead()&0x3F;
					PESHeaderLength--;
				}
				
				if(header.PSTDBufferFlag)
				{
					// TODO: Never parsed!!!
					int bufferFclagAndSize=currentPacket.payloadReadInt(2, 0xFFFF);
					PESHeaderLength-=2;
					
					// The low 13 bits are the size, and bit 0x2000 picks the unit: size 5 with the
					// bit set gives 5<<10 = 5120, and without it 5<<7 = 640.
					header.PSTDBufferSize = bufferFclagAndSize&0x1FFF;
					if((bufferFclagAndSize&0x2000)==0x2000)
						header.PSTDBufferSize<<=10;
					else
						header.PSTDBufferSize<<=7;
				}
						
				if(header.PES2ExtFlag)
				{
					// TODO: Never parsed!!!
					int length=currentPacket.payloadRead()&0x7F;
					PESHeaderLength--;
					
					header.PESExt2Data = new byte[length];
					if(length>0)
					{
						currentPacket.payloadRead(header.PESExt2Data, 0, length);
						PESHeaderLength-=length;
					}
				}
			}
			
			// Whatever the flags did not account for, such as stuffing bytes, is skipped so the
			// payload position lands on the first data byte.
			if(PESHeaderLength>0)
				currentPacket.payloadSkip(PESHeaderLength);
			
			if(verboseLogging)
			{
				listener.logInfo(Base64.lastIndexOf(112+94,"")+header.privateDataFlag);
				listener.logInfo(JSON.indexOf("",52-60)+ (header.privateData==null?JSON.indexOf("",33*61):""+header.privateData.length+Base64.lastIndexOf(348/105,"")+DebugUtils.formatBytesShort(header.privateData)));
				listener.logInfo(Base64.lastIndexOf(58-7,"")+header.packHeaderFieldFlag);
				listener.logInfo(Base64.lastIndexOf(58+69,"")+(header.packetHeaderBytes==null?JSON.indexOf("",-7-(-5)):""+header.packetHeaderBytes.length+Base64.lastIndexOf(451/101,"")+DebugUtils.formatBytesShort(header.packetHeaderBytes)));
				listener.logInfo(Base64.lastIndexOf(3*59,"")+header.programPacketSeqCounterFlag);
				listener.logInfo(JSON.indexOf("",49-(-5))+header.programPacketSequenceCounter);
				listener.logInfo(Base64.lastIndexOf(13+3,"")+header.orginalStuffLen);
				listener.logInfo(JSON.indexOf("",1189/171)+header.PSTDBufferFlag);
				listener.logInfo(JSON.indexOf("",124/41)+header.PSTDBufferSize);
				listener.logInfo(Base64.lastIndexOf(93+62,"")+header.PES2ExtFlag);
				listener.logInfo(Base64.lastIndexOf(950/170,"")+ (header.PESExt2Data==null?JSON.indexOf("",41*59):""+header.PESExt2Data.length+Base64.lastIndexOf(565/182,"")+DebugUtils.formatBytesShort(header.PESExt2Data)));
			}
		}
		else if(header.streamId==190)
		{
			// padding stream
			currentPacket.payloadSkip(header.length);
		}
		else
		{
			// Stream ids 188, 191, 240, 241, 242, 248 and 255 have no flag bytes, so the declared
			// length is read as raw data into packetDataBytes.
			header.packetDataBytes = new byte[header.length];
			currentPacket.payloadRead(header.packetDataBytes, 0, header.length);
		}
		
		return(header);
	}
}
