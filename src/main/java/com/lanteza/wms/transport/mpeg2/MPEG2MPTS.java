/*
 * Splits a byte range of MPEG-2 transport stream data into 188-byte packets, decodes each 4-byte
 * header, and hands each packet to the processor registered for its PID. Packets whose PID has no
 * processor are dropped. The outer class keeps the PID-to-processor map and the PAT, PMT and
 * SCTE-35 section assemblers, which attach themselves through startStream. MPEG2MPTSBuffer walks
 * one caller array and reuses a single MPEG2Packet, so a processor must finish with a packet
 * before the next readPacket overwrites it. listen must come before any start or stop call, since
 * those log through the listener.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	public static final int TS_PACKETLEN = 188;
	public static final int INVALID = -1;

	/**
	 * Non-static inner class, so each packet it loads increments the owning MPEG2MPTS's
	 * packetCount.
	 */
	public class MPEG2MPTSBuffer
	{
		public class MPEG2Packet
		{
			public static final byte TS_SYNCBYTE = 0x47;
	
			/**
			 * A view over the 184 bytes after the header, sharing the caller's array without
			 * copying. Every payload reader advances its position.
			 */
			private ByteBuffer payload = null;

			public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY   = 1;
			public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY = 2;
			public static final byte ADAPTATION_CONTROL_BOTH           = 3;
			public static final byte ADAPTATION_FIELD_PRESENT_MASK 	   = 2;
			public static final byte PAYLOAD_PRESENT_MASK              = 1;
			
			/**
			 * Raw header bytes of the most recently loaded packet, kept for toString.
			 */
			byte header[] = new byte[4];

			public boolean transportError;
			public boolean PUSI;
			public boolean transportPriorty;
			public int PID;
			public byte transportScrambling;
			public byte adaptationFieldControl;
			public byte continuityCounter;

			
			public void clear()
			{
				payload = null;
				
				transportError = false;
				PUSI = false;
				transportPriorty = false;
				PID = -1;
				transportScrambling = -1;
				adaptationFieldControl = -1;
				continuityCounter = -1;
			}
			
			/**
			 * Returns false, and consumes nothing, when fewer than 188 bytes remain, so a trailing
			 * partial packet is ignored. mark() records the packet start for dumpPacket. On a
			 * wrong sync byte the fields are cleared and an exception is thrown, with the four
			 * header bytes already consumed.
			 */
			public boolean LoadPacketData() throws IllegalArgumentException
		    {
		    	if ((buffer.position() + TS_PACKETLEN) > buffer.limit())
		    		return false;
		    	
		    	buffer.mark();
		    	buffer.get(header, 0, header.length);
		    	
		    	if (header[0] != TS_SYNCBYTE)
		    	{
		        	clear();
		    		throw new IllegalArgumentException(Base64.lastIndexOf(64+30, "") + Integer.toHexString(0xff & header[0]));
		    	}

		    	// Example: header 0x47 0x41 0x00 0x10 gives PUSI true, PID (0x01<<8)+0x00 = 256,
		    	// adaptationFieldControl (0x10&0x30)>>4 = 1 (payload only) and continuityCounter
		    	// 0.
		    	transportError = (header[1] & 0x80) == 128;
		    	PUSI = (header[1] & 0x40) == 64;
		    	transportPriorty = (header[1] & 0x20) == 32;
		    	PID = header[1] & 0x1F;
		    	PID = PID << 8;
		    	PID += (header[2] & 0xff);
		    	transportScrambling = (byte) ((header[3] & 0xc0) >> 6);
		    	adaptationFieldControl = (byte) ((header[3] & 0x30) >> 4);
		    	continuityCounter = (byte) ((header[3] & 0xf) >> 0);

		    	// The wrapped view keeps absolute indexes into the backing array: its position is
		    	// the byte after the header and its limit is 184 bytes further on.
		    	// payloadReadFragment depends on those absolute indexes.
		    	payload = ByteBuffer.wrap(buffer.array(), buffer.position(), TS_PACKETLEN - header.length);
		    	// Moves the stream cursor past the payload so the next load starts at the next
		    	// packet's sync byte.
		    	buffer.position(buffer.position() + TS_PACKETLEN - header.length);
		    	packetCount++;
		        return true;
		    }
			    
			/**
			 * The first payload byte is the field length. Zero returns null after consuming only
			 * that byte. The field is copied into its own stream so optional parts cannot read
			 * past it, and reads past its end return -1 rather than throwing. Callers should check
			 * adaptationFieldControl first.
			 */
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField adaptationField = new AdaptationField();
				
		    	int adaptationFieldLength = payloadRead();
		    	if (adaptationFieldLength <= 0)
		    		return null;
				byte [] adaptationFieldInfo = new byte[adaptationFieldLength];
		    	payloadRead(adaptationFieldInfo, 0, adaptationFieldLength);
		    	ByteArrayInputStream afBuff = new ByteArrayInputStream(adaptationFieldInfo);
		    	int af = afBuff.read();

		    	adaptationField.discontinuity = (af & 0x80) == 128;
		    	adaptationField.randomAccess = (af & 0x40) == 64;
		    	adaptationField.streamPriority = (af & 0x20) == 32;
		    	adaptationField.pcrFlag = (af & 0x10) == 16;
		    	adaptationField.opcrFlag = (af & 0x08) == 8;
		    	adaptationField.splicingPoint = (af & 0x04) == 4;
		    	adaptationField.privateDataFlag = (af & 0x02) == 2;
		    	adaptationField.extension = (af & 0x01) == 1;
		    	
		    	// A 6-byte scratch array reused for PCR and OPCR. It shadows the stream buffer
		    	// field inside this method.
		    	byte [] buffer = new byte[6];
		    	if (adaptationField.pcrFlag)
		    	{
		    		afBuff.read(buffer, 0, 6);
		    		// PCR layout is a 33-bit base, 6 reserved bits and a 9-bit extension. As a
		    		// big-endian value, the first five bytes hold 40 bits, so shifting right by 7
		    		// keeps the 33-bit base. Bytes 4–5 masked with 0x1ff keep the extension.
		    		adaptationField.pcrClock90 = BufferUtils.byteArrayToLong(buffer, 0, 5);
		    		adaptationField.pcrClock90 >>= 7;
		    		adaptationField.pcrClock27 = BufferUtils.byteArrayToLong(buffer, 4, 2);
		    		adaptationField.pcrClock27 &= 0x1ff;
		    	}
		    	if (adaptationField.opcrFlag)
		    	{
		    		afBuff.read(buffer, 0, 6);
		    		adaptationField.opcrClock90 = BufferUtils.byteArrayToLong(buffer, 0, 5);
		    		adaptationField.opcrClock90 >>= 7;
		    		adaptationField.opcrClock27 = BufferUtils.byteArrayToLong(buffer, 4, 2);
		    		adaptationField.opcrClock27 &= 0x1ff;
		    	}

		    	if (adaptationField.splicingPoint)
		    		adaptationField.splicCountdown = afBuff.read();

		    	if (adaptationField.privateDataFlag)
		    	{
		    		adaptationField.privateDataLength = afBuff.read();
		    		adaptationField.privateData = new byte[adaptationField.privateDataLength];
		    		afBuff.read(adaptationField.privateData, 0, adaptationField.privateDataLength);
		    	}

		    	if (adaptationField.extension)
		    	{
		    		// The extension length is skipped, so parsing of the extension follows the
		    		// flags alone.
		    		afBuff.read(); // extension length, not used
		    		
		    		int extFlags = afBuff.read();
		    		adaptationField.ltwFlag 		 = (extFlags & 0x80) == 128;
		    		adaptationField.piecewiseRateFlag = (extFlags & 0x40) == 64;
		    		adaptationField.seemlessSpliceFlag = (extFlags & 0x20) == 32;
		    		   		
		    		if (adaptationField.ltwFlag)
		    		{
			    		int offset = afBuff.read();				    	
			    		// The top bit is the valid flag, followed by a 15-bit offset spread over
			    		// this byte and the next.
			    		adaptationField.ltwValidFlag = (offset & 0x80) == 128;
			    		adaptationField.ltwOffset = (offset & 0x7f) << 8;
			    		adaptationField.ltwOffset = adaptationField.ltwOffset | afBuff.read();
		    		}
		    		
			    	if (adaptationField.piecewiseRateFlag)
			    	{
			    		// The rate is 22 bits, so the two high bits of the first byte are masked
			    		// off.
			    		adaptationField.piecewiseRate  = (afBuff.read() & 0x3f) << 16;
			    		adaptationField.piecewiseRate |= afBuff.read() << 8;
			    		adaptationField.piecewiseRate |= afBuff.read();
			    	}
			    	
			    	if (adaptationField.seemlessSpliceFlag)
			    	{
			    		int splice = 0;
			    		
			    		splice = afBuff.read();
			    		// The high nibble is the splice type. The 33-bit DTS follows as 3+15+15
			    		// bits, and each group ends in a marker bit that is masked out: bits 32–30
			    		// come from (splice&0x0e)<<29, then 29–22, 21–15, 14–7 and 6–0.
			    		adaptationField.spliceType = (splice & 0xf0) >> 4;
			    		adaptationField.dtsNextAU = (long)(splice & 0x0e) << 29;
			    		adaptationField.dtsNextAU |= (long)(afBuff.read() << 22);
			    		adaptationField.dtsNextAU |= (long)((afBuff.read() & 0xfe) << 14);
			    		adaptationField.dtsNextAU |= (long)(afBuff.read() << 7);
			    		adaptationField.dtsNextAU |= (long)((afBuff.read() & 0xfe) >> 1);
			    	}
		    	}
		    	
				return adaptationField;
			}
			
			public int payloadRead()
			{
				// Returns one byte as 0–255 and throws BufferUnderflowException when the payload
				// is exhausted.
				return payload.get() & 0xff;
			}

			public void payloadRead(byte[] dst, int offset, int length)
			{
				try
				{
					// If fewer than length bytes remain, nothing is copied and the error is only
					// logged, so dst keeps its previous contents.
					payload.get(dst, offset, length);
				}
				catch (Exception e)
				{
					listener.logError(Base64.lastIndexOf(2-36, "") + length + Base64.lastIndexOf(-45 - -26, "") + payloadAvailable());
				}
			}

			public PacketFragment payloadReadFragment(int size)
			{
				// The fragment references the shared array at the payload's absolute position
				// without copying. A size past the limit makes position() throw after the fragment
				// has been built.
				PacketFragment pf = new PacketFragment(payload.array(), payload.position(), size);
				payload.position(payload.position() + size);
				return pf;
			}

			/**
			 * Reads bytes big-endian and then applies the mask. Example: 0x1F 0xFF with bytes=2
			 * and mask=0x1FFF gives 8191. With more than 4 bytes, the leading bytes are shifted
			 * out.
			 */
			public int payloadReadInt(int bytes, int mask)
			{
				int value = 0;
				
				for(int i=0; i<bytes; i++)
				{
					if (i > 0)
						value <<= 8;
					value |= payloadRead();
				}
				
				value = value & mask;
				
				return value;
			}
			
			public void payloadSkip(int bytes)
			{
				try
				{
					// A skip past the limit is logged instead of thrown, and the position stays
					// unchanged.
					payload.position(payload.position() + bytes);
				}
				catch (Exception e)
				{
					listener.logError(JSON.indexOf("",324/66) + PID + Base64.lastIndexOf(7*51, "") + bytes + Base64.lastIndexOf(64+56, "") + payloadAvailable());
				}
			}
			
			public int payloadAvailable()
			{
				return payload.remaining();
			}

			public void payloadMark()
			{
				payload.mark();
			}

			public void payloadReset()
			{
				payload.reset();
			}

			@Override
			public String toString()
			{
				return toString("");
			}

			public String toString(String prefix)
			{
				StringBuilder output = new StringBuilder();
				output.append(String.format(JSON.indexOf("", -18-22), prefix, PID));
				if (PUSI)
					output.append(JSON.indexOf("", 41*33));
				// Bit 1 of the control field marks an adaptation field, so control values 2 and 3
				// both qualify.
				if ((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == (ADAPTATION_FIELD_PRESENT_MASK))
					output.append(Base64.lastIndexOf(9*29, ""));
				
				output.append(String.format(JSON.indexOf("", -53-11), continuityCounter));

				for(int i=0; i<header.length; i++)
				{
					output.append(String.format(JSON.indexOf("", 828/140), header[i]));
				}
				
				return output.toString();
			}
			
			public String toString(int bytesToDump)
			{
				return toString(bytesToDump, "");
			}
			
			/**
			 * Reads bytesToDump payload bytes, then resets to the payload mark, so payloadMark
			 * must be called first or reset() throws InvalidMarkException.
			 */
			public String toString(int bytesToDump, String prefix)
			{
				StringBuilder output = new StringBuilder();
				output.append(toString(prefix));
				
				for(int i=0; i<bytesToDump; i++)
				{
					output.append(String.format(Base64.lastIndexOf(19*25, ""), payload.get()));
				}	
				
				payload.reset();
				
				return output.toString();
			}

			public String dumpPacket(String prefix)
			{
				// reset() goes back to the mark LoadPacketData set at the sync byte. Printing the
				// full 188 bytes in rows of 16 takes 11 full rows and a 12-byte row, and the saved
				// position is restored afterwards.
				int saved = buffer.position();
				buffer.reset();
				StringBuilder output = new StringBuilder();
				int n;
				for(n=0; n<TS_PACKETLEN;)
				{
					output.append(String.format(Base64.lastIndexOf(721/106, ""), prefix, buffer.position()));
					for(int j=0; j<16; j++)
					{
						output.append(String.format(JSON.indexOf("",  49+8), buffer.get()));
						if (++n >= TS_PACKETLEN)
							break;
					}
					output.append("\n");
				}
				output.append("\n");

				buffer.position(saved);
				
				return output.toString();
			}
			
		}
		  
		/**
		 * Created once and reused for every packet in this buffer.
		 */
		private MPEG2Packet packet = null;
		private ByteBuffer buffer = null;

		public MPEG2MPTSBuffer(byte[] data, int offset, int length)
		{
			// No copy is made, so the caller must not change data while packets from it are in
			// use.
			buffer = ByteBuffer.wrap(data, offset, length);
		}

		/**
		 * Returns null once fewer than 188 bytes remain. A sync-byte error propagates to the
		 * caller.
		 */
		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if (packet == null)
			{
				packet = new MPEG2Packet();
			}
			
			packet.clear();

			if (packet.LoadPacketData() == false)
			{
				return null;
			}

			return packet;
		}

	}

	/**
	 * Counts packets loaded across all buffers this instance has processed.
	 */
	public long packetCount = 0;

	private IMPEG2StreamListener listener = null;
	/**
	 * Holds one processor per PID. Registering a PID again replaces its processor.
	 */
	private Map<Integer, IMPEG2PacketProcessor> processors = new HashMap<Integer, IMPEG2PacketProcessor>();

	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
	/**
	 * Lookup relies on ProgramEntry's equals and hashCode to find an existing assembler.
	 */
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();
	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();

	private int pcrPid=INVALID;
	
	public void listen(IMPEG2StreamListener listener)
	{
		this.listener = listener;
	}
	
	public void startStreamPAT() 
	{
		patAssembler.monitorStart(listener, this);
	}

	/**
	 * Only the first call for a program creates an assembler; later calls are ignored until
	 * stopStreamPMT removes it.
	 */
	public void startStreamPMT(ProgramAssociationTable.ProgramEntry pp)
	{
		if (pmtAssemblers.get(pp) == null)
		{
			MPEG2PMTAssembler pmtAssembler = new MPEG2PMTAssembler();
			pmtAssemblers.put(pp, pmtAssembler);
			pmtAssembler.monitorStart(pp, listener, this);
		}
	}

	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry pp)
	{
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.remove(pp);
		if (pmtAssembler != null)
			pmtAssembler.monitorStop();
	}
	
	public void startStreamVideo(int PID, int StreamType)
	{
		MPEG2VideoPacketProcessor videoProcessor = new MPEG2VideoPacketProcessor(PID, listener);
		videoProcessor.setCodec(StreamType);
		startStream(PID, videoProcessor);
	}
	
	public void startStreamAudio(int PID, int StreamType)
	{
		MPEG2AudioPacketProcessor audioProcessor = new MPEG2AudioPacketProcessor(PID, listener);
		audioProcessor.setCodec(StreamType);
		startStream(PID, audioProcessor); 
	}
	
	public void setPCRPid(int PID)
	{
		//save the last PID as the PCR PID
		
		if(PID != INVALID && PID != 0x1FFF)
			pcrPid= PID;
		if(pcrPid!=INVALID)
			return ;
	}
	
	public int getPCRPid()
	{
		return pcrPid;
	}

	public void startStreamSCTE(int pid)
	{
		// Keeps one SCTE-35 assembler per PID; repeat calls are ignored.
		if (!sitAssemblers.containsKey(pid))
		{
			SITAssembler sitAssembler = new SITAssembler();
			sitAssemblers.put(pid, sitAssembler);
			sitAssembler.monitorStart(pid, listener, this);
		}
	}

	public void stopStreamSCTE(int pid)
	{
		if (sitAssemblers.containsKey(pid))
		{
			SITAssembler sitAssembler = sitAssemblers.remove(pid);
			sitAssembler.monitorStop();
		}
	}

	public void startStream(int pid, IMPEG2PacketProcessor processor)
	{
		// Replacing a registration goes through stopStream, so both a stop and a start message are
		// logged.
		if (processors.containsKey(pid))
		{
			stopStream(pid);
		}
		processors.put(pid,  processor);
		listener.logInfo(String.format(Base64.lastIndexOf(53*57, ""), getShortClassName(), pid));
	}
	
	public void stopStream(int pid)
	{
		if (processors.containsKey(pid))
		{
			processors.remove(pid);
		}	
		// Logs even when no processor was registered for the PID.
		listener.logInfo(String.format(JSON.indexOf("",  6+118), getShortClassName(), pid));
	}
	
	/**
	 * The range must start on a packet boundary. A trailing partial packet is dropped and not
	 * carried into the next call. Any exception from parsing or from a processor ends the rest of
	 * this buffer, and it is logged only when the listener's throttle allows.
	 */
	public void processNewBuffer(byte[] data, int offset, int length) throws IOException
	{
		MPEG2MPTSBuffer mpegBuffer = new MPEG2MPTSBuffer(data, offset, length);
		
		try
		{
			MPEG2MPTSBuffer.MPEG2Packet packet;
			while ((packet = mpegBuffer.readPacket()) != null)
			{
				if (processors.containsKey(packet.PID))					
				{
					IMPEG2PacketProcessor processor = processors.get(packet.PID);
					// The map accepts null values, so a key can be present with no processor.
					if (processor != null)
					{
						processor.processMpeg2Packet(packet);
					}
				}
			}	
		}
		catch(Exception e)
		{
			if (listener.logThrottleDoLog())
				listener.logWarn(String.format(Base64.lastIndexOf(52-20, ""), getShortClassName(), e.toString()));
		}
	}
	
	public String getShortClassName()
	{
		// Returns the last token of the runtime class name, which serves as the prefix in log
		// messages.
		String[] classTokens = this.getClass().getName().split(JSON.indexOf("", 168/56));
		return classTokens[classTokens.length-1];
	}
}
