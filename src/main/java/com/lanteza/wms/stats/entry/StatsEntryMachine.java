/*
 * Holds one machine sample with CPU, memory and disk usage in slots 0, 1 and 2 of the inherited
 * data array, optionally stamped with a DateTime passed to the superclass constructor.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{

	/**
	 * Runs after the superclass constructor in both constructors, so its three-slot array replaces
	 * any array set up there. Being private and final, subclasses cannot change it.
	 */
	private final void init()
	{
		data = new int[3];
		for(int i = 0; i < data.length; i++)
			data[i] = 0;
	}
	
	public StatsEntryMachine()
	{
		init();
	}
	
	public StatsEntryMachine(DateTime dateTime)
	{
		super(dateTime);
		
		init();
	}
	
	public void setCPUUsage(int cpuUsage)
	{
		data[0] = cpuUsage;
	}
	
	public int getCPUUsage()
	{
		return data[0];
	}
	
	public void setMemoryUsage(int memoryUsage)
	{
		data[1] = memoryUsage;
	}
	
	public int getMemoryUsage()
	{
		return data[1];
	}
	
	public void setDiskUsage(int diskUsage)
	{
		data[2] = diskUsage;
	}
	
	public int getDiskUsage()
	{
		return data[2];
	}
	
	/**
	 * Prints dateTime followed by CPU, memory and disk usage, in slot order.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.replace("",949/165) + dateTime);
		sb.append(Severity.endsWith(63*25, "") + getCPUUsage() + Utils.replace("",55+129)  + getMemoryUsage() + Utils.replace("",26+40)  + getDiskUsage());
		return sb.toString();
	}
	
}
