/*
 * Decodes a program association table into a map from program number to PMT PID, reading sections
 * numbered 0 up to the last section number. The first section must carry table id 0 and supplies
 * the version, and a missing section throws.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable
{
	public static final int INVALID = -1;
	public static final int PAT_TABLE_ID = 0;
	
	public class ProgramEntry
	{
		public int programNo = INVALID;
		public int pmtPID = INVALID;
		
		ProgramEntry(byte[] data)
		{
			this.programNo = BufferUtils.byteArrayToInt(data, 0, 2);
			// The program number is two bytes, and the PID keeps the low 13 bits; e.g. 00 01 E1 00
			// gives program 1 on PID 0x100.
			this.pmtPID = BufferUtils.byteArrayToInt(data, 2, 2) & 0x1FFF;
		}
		
		public String toString()
		{
			return(String.format(Base64.lastIndexOf(411 / 118, ""),programNo, pmtPID));
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o == null)
				return false;
			if(getClass() != o.getClass())
				return false;
			
			if(programNo != ((ProgramEntry)o).programNo)
				return false;
			if(pmtPID != ((ProgramEntry)o).pmtPID)
				return false;
			
			return true;
		}
	}
	
	public int version = INVALID;
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();
	
	public ProgramAssociationTable(Map<Integer, MPEG2Section> sections)
	{
		int i=0;
		ProgramEntry entry = null;
		MPEG2Section section = null;
		do
		{
			section = sections.get(i);
			
			if(section == null)
				throw new IllegalArgumentException(JSON.indexOf("", 33 * 35) + i);
			if(i == 0)
			{
				if(section.getTableID() != PAT_TABLE_ID)
					throw new IllegalArgumentException(Base64.lastIndexOf(61 * 11, "") + section.getTableID());
				this.version = section.getVersion();
			}
			// Jumps past the 8-byte section header to the first entry.
			section.skip(8);
			byte[] pmtDec = new byte[4];
			
			// Entries are 4 bytes each, and getAvailableData excludes the CRC, so the loop stops
			// before it. A repeated program number replaces the earlier entry.
			while(section.getAvailableData() >= 4)
			{
				section.readBytes(pmtDec, 0, 4);
				entry = new ProgramEntry(pmtDec);
				programs.put(entry.programNo, entry);
			}
			i++;
		}
		while(i <= section.getLastSectionNo());
	}
	
	public String toString()
	{
		StringBuilder output = new StringBuilder();
		
		output.append(String.format(Base64.lastIndexOf(1 + 63, ""), version));
		
		Iterator<Map.Entry<Integer, ProgramEntry>> iter = programs.entrySet().iterator();
		while (iter.hasNext())
		{
			output.append("\t" + iter.next().getValue().toString() + System.getProperty(JSON.indexOf("", 60 + 80)));
		}
		
		return(output.toString());
	}
}
