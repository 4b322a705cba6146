/*
 * Collects program map sections for one program and builds a ProgramMapTable from them.
 * monitorStart registers a new section assembler for the PMT PID with the MPEG2MPTS object and
 * adds this class as its listener. headerNotify then accepts only sections with table id 2 whose
 * table id extension equals programNo, subject also to the superclass check. buildTable turns the
 * collected sections into a table, passes it to the listener and keeps it as PMT. A non-null
 * listener field marks monitoring as active, and monitorStop undoes the registration.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT=null;
	public int PID=-1;
	public int programNo=-1;
	
	public IMPEG2StreamListener listener=null;
	
	protected boolean deliverSection=false;
	
	private MPEG2MPTS mpts=null;
    private MPEG2SectionAssembler sectionAssembler=null;
    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
    
	@Override
	public void adaptationHeader(AdaptationField adaptationfield)
	{
		if(listener!=null)
			listener.adaptationFieldAvailable(adaptationfield);
	}
	
	@Override
	public boolean tableExist()
	{
		return(PMT!=null);
	}

	@Override
	public int tableVersion()
	{
		if(PMT!=null)
			return(PMT.version);
		// -1 means no table has been built yet.
		return(-1);
	}

	@Override
	public boolean headerNotify(MPEG2Section header)
	{
		// table id 2: program map section
		return(header.getTableID()==2 && header.getTableIDExtension()==programNo && super.headerNotify(header));
	}

	@Override
	public void buildTable()
	{
		try{
			// If the constructor throws IllegalArgumentException, PMT and sections stay unchanged
			// and the exception is logged under the throttle.
			ProgramMapTable pmt = new ProgramMapTable(sections);
			sections=null;
	    	listener.pmtAvailable(pmt);
	    	// PMT is set only after the listener returns, so during the callback tableVersion
	    	// still reports the previous table.
	    	PMT=pmt;
	    }
		catch(IllegalArgumentException ex)
		{
        	if(loggingThrottle.doLog())
        		WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(43-(-36),""),ex);
		}
	}
	
	public void monitorStart(ProgramAssociationTable.ProgramEntry defaultPID, IMPEG2StreamListener listener, MPEG2MPTS mpts)
	{
		if(listener!=null)
		{
			// Only a change of PID or program number restarts monitoring; calling again with the
			// same entry does nothing.
			if(defaultPID.pmtPID!=PID || defaultPID.programNo!=programNo)
			{
				if(sectionAssembler!=null)
					monitorStop();
				
				PID=defaultPID.pmtPID;
				programNo=defaultPID.programNo;
	            listener.logInfo(getShortClassName()+JSON.indexOf("",56-(-54))+PID+JSON.indexOf("",29*61)+programNo);
	
				sectionAssembler=new MPEG2SectionAssembler();
		    	sectionAssembler.setHeaderLengthMin(8);
		        sectionAssembler.listeners.add(this);
		        
				this.listener=listener;
				this.mpts=mpts;
				this.mpts.startStream(PID,sectionAssembler);
	    	}
		}
    }
	
    public void monitorStop()
    {
    	if(listener!=null)
        {
            listener.logInfo(getShortClassName()+JSON.indexOf("",62-37));
            listener=null;
            mpts.stopStream(PID);
            sectionAssembler.listeners.remove(this);
            sectionAssembler=null;
            mpts=null;
        }
    }
}
