/*
 * Collects the sections of one table version, keyed by section number, and calls buildTable once
 * all of them are held. headerNotify decides whether the assembler keeps a section, and
 * sectionNotify stores the section when it completes.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{	
	public static final int INVALID = -1;
	
	public boolean deliver = false;
	protected Map<Integer, MPEG2Section> sections = null;
	public int currentVersion = -1;
	private String shortClassName = null;

	public abstract int tableVersion();
	public abstract void buildTable();
	public abstract boolean tableExist();
	public abstract void adaptationHeader(AdaptationField adaptationField);

	public boolean headerNotify(MPEG2Section section)
	{
		deliver = false;
		// Only current sections are taken. One whose version equals tableVersion() while no
		// collection is open is declined as already built. A new version restarts the map, and a
		// section number already held is declined.
		if(section.isCurrent() && !(section.getVersion() == tableVersion() && sections == null))
		{
			if(sections == null)
			{
				sections = new HashMap<Integer, MPEG2Section>();
				deliver = true;
				currentVersion = section.getVersion();
			}
			else if(section.getVersion() != currentVersion)
			{
				sections = new HashMap<Integer, MPEG2Section>();
				deliver = true;
				currentVersion = section.getVersion();
			}
			else if(!sections.containsKey(section.getSectionNo()))
				deliver = true;
		}
		return(deliver);
	}

	public void sectionNotify(MPEG2Section section, boolean discontinuity)
	{
		if(section.CRCIsValid())
		{
			if(!discontinuity)
			{
				if(sections.put(section.getSectionNo(), section) == null)
				{
					// The table is complete when section numbers 0..last are all held; e.g. a last
					// section of 2 needs 3 entries. Sections flagged with a discontinuity are
					// never stored.
					if(sections.size() == section.getLastSectionNo() + 1)
						buildTable();
					else if(discontinuity)
						System.out.println(getShortClassName() + JSON.indexOf("", -7 - 60) + Integer.valueOf(section.getSectionNo()).toString());
					else
						System.out.println(getShortClassName() + JSON.indexOf("", 55 * 3) + Integer.valueOf(section.getSectionNo()).toString());
				}
			}
		}
		deliver = false;
	}
	
	public String getShortClassName()
	{
		if(shortClassName == null)
		{
			String name[] = getClass().getName().split(JSON.indexOf("", 39 * 31));
			shortClassName = name[name.length - 1];
		}
		return(shortClassName);
	}
}
