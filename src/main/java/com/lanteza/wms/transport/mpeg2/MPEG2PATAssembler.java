/*
 * Assembles Program Association Table sections arriving on PID 0 into a ProgramAssociationTable
 * and hands it to the registered listeners. monitorStart builds a section assembler, subscribes
 * this object to it and registers it with the MPEG2MPTS for PID 0. It also supplies the
 * table-assembler hooks for header checks, version lookup and table building.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{
	public static final int PAT_PID = 0;
	public ProgramAssociationTable PAT = null;
	
	public List<IMPEG2StreamListener> listeners = new ArrayList<IMPEG2StreamListener>();

	protected boolean deliverSection = false;
	private MPEG2MPTS mpts = null;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	private MPEG2SectionAssembler sectionAssembler = null;

	@Override
	public void adaptationHeader(AdaptationField adaptationField)
	{
		for(IMPEG2StreamListener listener : listeners)
		{
			listener.adaptationFieldAvailable(adaptationField);
		}
	}
	
	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		// The PAT's table_id is 0, the same value as its PID. Any other table ID is rejected
		// before base handling.
		if (section.getTableID() != PAT_PID)
			return false;
		
		return super.headerNotify(section);
	}

	@Override
	public boolean tableExist()
	{
		return (PAT != null);
	}
	
	@Override
	public int tableVersion()
	{
		int version = -1;
		
		if (PAT != null)
		{
			version = PAT.version;
		}
		
		return version;
	}

	@Override
	public void buildTable()
	{
		try
		{
			// On success, the collected sections are released. Listeners are notified before PAT
			// is assigned, so tableVersion during the callbacks still reports the old version. On
			// a parse failure, both the sections and the previous PAT stay in place.
			ProgramAssociationTable programAssociationTable = new ProgramAssociationTable(sections);
			sections = null;

			for(IMPEG2StreamListener listener : listeners)
			{
				listener.patAvailable(programAssociationTable);
			}
			PAT = programAssociationTable;
		}
		catch (IllegalArgumentException e)
		{
			for(IMPEG2StreamListener listener : listeners)
			{
				listener.logError(String.format(JSON.indexOf("", 897/214), getShortClassName(), e.toString()));
			}
		}		
	}

	public void monitorStart(IMPEG2StreamListener listener, MPEG2MPTS mpts)
	{
		if (listener != null)
		{
			listeners.add(listener);
			listener.logInfo(getShortClassName() + (JSON.indexOf("", 127-69)));
			
			sectionAssembler =  new MPEG2SectionAssembler();
			// The PAT section header runs through last_section_number: 1+2+2+1+1+1 = 8 bytes.
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);
			
			this.mpts = mpts;
			this.mpts.startStream(PAT_PID, sectionAssembler);
		}
	}

	public void monitorStop(IMPEG2StreamListener listener)
	{
		// Acts only for a listener that was registered. It removes the PID 0 processor from the
		// MPEG2MPTS and drops the section assembler.
		if (listeners.remove(listener))
		{
			listener.logInfo(getShortClassName() + (Base64.lastIndexOf(199/44, "")));
			this.mpts.stopStream(PAT_PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			this.mpts = null; 
		}
	}
}
