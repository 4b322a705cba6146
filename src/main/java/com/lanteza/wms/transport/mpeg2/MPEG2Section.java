/*
 * Holds one MPEG-2 section in a 4096-byte ByteBuffer. write() fills it from transport-stream
 * payload, and read, readInt, readBytes and skip then consume it. The writing flag tracks the
 * buffer's mode: the first read flips it to start at byte 0, and a later write compacts it back to
 * appending. Header fields are parsed lazily from the first eight bytes. A getter reparses while
 * its field is -1, so the fields fill in as header bytes arrive.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{
	private ByteBuffer buffer = null;
	private boolean writing = true;
	
	protected int continuityCounter = -1;
	
	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	protected static final byte LENGHT_HIGH_BYTE_MASK = (byte)0x03;
	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;
	protected static final int VERSION_OFFSET = 5;
	protected static final byte VERSION_MASK = (byte)0x3E;
	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK = (byte)0x01;
	protected static final int SECTION_OFFSET = 6;
	protected static final int LAST_SECTION_OFFSET = 7;
	
	private int tableId = -1;
	private int sectionLength = -1;
	private int tableIdExtension = -1;
	private int version = -1;
	private int current = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	private int crcValid = -1;
	
	/**
	 * Reads up to eight bytes from offset 0 while keeping the caller's position. In write mode,
	 * flip exposes the written bytes, and rewind plus compact afterwards restore the append
	 * position.
	 */
	private final void parseHeader()
	{		
		int oldPosition = buffer.position();
		int headerLength = 8;
		
		if(writing)
			buffer.flip();
		else
			buffer.position(0);
		
		if(buffer.limit() > 8)
			headerLength = 8;
		else
			headerLength = buffer.limit();
		
		byte header [] = new byte[headerLength];
		buffer.get(header, 0, header.length);

		// Cases fall through on purpose: n header bytes set every field whose bytes lie below n,
		// and the rest stay -1.
		switch(header.length)
		{
			default:
				lastSectionNo = (int) header [LAST_SECTION_OFFSET] & 0xFF;
			case 7:
				sectionNo = (int) header [SECTION_OFFSET] & 0xFF;
			case 6:
				version = ((int)header [VERSION_OFFSET] & VERSION_MASK) >> 1;
				current = (int)header [VERSION_OFFSET] & CURNEXT_MASK;
			case 5:
				tableIdExtension = (((int)header [TABLE_ID_EXT_OFFSET]) & 0xFF) << 8;
				tableIdExtension += ((int)header [TABLE_ID_EXT_OFFSET + 1]) & 0xFF;
			case 3:
			case 4:
				// Only two bits of byte 1 are kept, so the length is at most 1023; bytes 0xB0 0x0D
				// give 13.
				sectionLength = ((((int)header [LENGTH_OFFSET]) & LENGHT_HIGH_BYTE_MASK) << 8);
				sectionLength += ((int)header [LENGTH_OFFSET + 1]) & 0xFF;
			case 1:
			case 2:
				tableId = ((int)header [0]) & 0xFF;
			case 0:
				break;
		}
		
		if(writing)
		{
			buffer.rewind();
			buffer.compact();
		}

		buffer.position(oldPosition);
	}
	
	//Write from transport stream 
	public int write(byte[] buff) throws IOException
	{
		// Consumes at most one section from buff and returns the count, so the caller can continue
		// with the next section in the same payload. Example: a payload starting with a section of
		// length 13 consumes 3 + 13 = 16 bytes.
		int tempBread = 0;
		if (buffer == null) 
		{
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}
		
		if(!writing)
		{
			buffer.compact();
			writing = true;
		}
		
		// Until 3 bytes are buffered the length is unknown, so short inputs accumulate in order
		// until it is known.
		if(getSectionLength() == -1)
		{
			if(buff.length >= 3)
				tempBread = 3;
			else
				tempBread = buff.length;
			buffer.put(buff, 0, tempBread);
		}

		int tempteger = getSectionLength() + 3; // 3 is size of header
		if (buffer.position() < tempteger) 
		{
			int toBread = tempteger - buffer.position();
			if(toBread > buff.length-tempBread)
				toBread = buff.length-tempBread;
			buffer.put(buff, tempBread, toBread);
			tempBread += toBread;
		}
		return(tempBread);
	}

	public int bytesWritten()
	{
		// This is the position while appending and the limit once flipped for reading.
		return(writing ? buffer.position() : buffer.limit());
	}

	//Metadata reading routines
	public int getTableID()
	{
		if(tableId == -1)
			parseHeader();
		return(tableId);
	}
	
	public int getSectionLength()
	{
		if(sectionLength == -1)
		{
			parseHeader();
		}
		return(sectionLength);
	}
	
	public int getTableIDExtension()
	{
		if(tableIdExtension == -1)
			parseHeader();
		return(tableIdExtension);
	}
	
	public int getVersion()
	{
		if(version == -1)
			parseHeader();
		return(version);
	}
	
	public boolean isCurrent()
	{
		if(current == -1)
			parseHeader();
		return(current == 1);
	}
	
	public int getSectionNo()
	{
		if(sectionNo == -1)
			parseHeader();
		return(sectionNo);
	}
	
	public int getLastSectionNo()
	{
		if(lastSectionNo == -1)
			parseHeader();
		return(lastSectionNo);
	}
	
	public int getAvailableData()
	{
		// Leaves out the trailing 4-byte CRC, so parsers that loop while this covers a whole entry
		// stop before it.
		return(writing ? buffer.position() - 4 : buffer.limit() - buffer.position() - 4);
	}

	public boolean CRCIsValid()
	{
		//TODO - CRC check
		crcValid = 0;
		return(true);
	}
	
	//Reading from user
	public void rewind()
	{
		if(!writing)
		{
			buffer.rewind();
		}
	}
	
	public int read()
	{
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			return(buffer.get() & 0xFF);
		}
		catch(Exception e)
		{
			return(0);
		}
	}
	
	public int readBytes(byte[] buff, int offset, int length)
	{
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			buffer.get(buff, offset, length);
		}
		catch(Exception e)
		{
			// ByteBuffer.get transfers nothing on underflow, so 0 means no bytes were copied.
			length = 0;
		}
		return(length);
	}
	
	public int readInt(int size, int value_mask)
	{
		int output = 0;
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			
			// Reads big-endian, then masks: size 2 over 0xE1 0x00 with mask 0x1FFF gives 256.
			for(int i=0; i<size; i++)
			{
				if(i>0)
					output <<= 8;
				output |= buffer.get() & 0xFF;
			}
		}
		catch(Exception e)
		{
			return(0);
		}
		return(output & value_mask);
	}
	
	public void skip(int size)
	{
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			// Moving past the limit throws and is ignored, which leaves the position unchanged.
			buffer.position(buffer.position() + size);
		}
		catch(Exception e) 
		{}
	}

	public String toString()
	{
		return(	String.format(Base64.lastIndexOf(8 - -44, "")		, tableId) + 
				String.format(Base64.lastIndexOf(53 - 55, "")		, sectionLength) +
				String.format(Base64.lastIndexOf(-5 - 41, "")		, version) +
				String.format(Base64.lastIndexOf(81 + 5, "")		, sectionNo) +
				String.format(Base64.lastIndexOf(36 - 62, "")		, lastSectionNo));
	}

	public String dumpSection(String startWith)
	{
		int bytesProcessed = 0;
		int oldPosition = buffer.position();
		StringBuilder output = new StringBuilder();
		
		output.append(startWith + Base64.lastIndexOf(23 - -41, ""));
		
		try 
		{
			buffer.position(0);
			while(bytesProcessed < sectionLength)
			{
				output.append(startWith + Base64.lastIndexOf(6 - 30, ""));
				for(int i=0; i < 16; i++)
				{
					output.append(String.format(Base64.lastIndexOf(990 / 199, ""),read()));
					bytesProcessed++;
					if(bytesProcessed >= sectionLength)
						break;
				}
				output.append("\n");
			}
		} 
		catch (Exception e) 
		{};
		output.append("\n");
		buffer.position(oldPosition);
		return(output.toString());
	}
}
