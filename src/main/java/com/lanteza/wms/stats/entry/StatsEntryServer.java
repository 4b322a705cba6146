/*
 * Holds one server sample in four slots of the inherited data array: bandwidth in at slot 0,
 * bandwidth out at 1, connection count at 2 and heap memory at 3. The accessors are not written in
 * slot order, so check the index, not the position in the file, when adding a field. Either
 * constructor builds the array after the superclass has run.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryServer extends StatsEntry
{

	/**
	 * Called after any superclass constructor, so these four zeroed slots are the ones every
	 * accessor uses.
	 */
	private final void init()
	{
		data = new int[4];
		for(int i = 0; i < data.length; i++)
			data[i] = 0;
	}
	
	public StatsEntryServer()
	{
		init();
	}
	
	public StatsEntryServer(DateTime dateTime)
	{
		super(dateTime);
		
		init();
	}
	
	public void setBandwidthIn(int bandwidthIn)
	{
		data[0] = bandwidthIn;
	}
	
	public int getBandwidthIn()
	{
		return data[0];
	}
	
	public void setBandwidthOut(int bandwidthOut)
	{
		data[1] = bandwidthOut;
	}
	
	public int getBandwidthOut()
	{
		return data[1];
	}
	
	/**
	 * Heap memory sits in slot 3 even though its accessors come before the connection count's slot
	 * 2.
	 */
	public void setHeapMemory(int heapMemory)
	{
		data[3] = heapMemory;
	}
	
	public int getHeapMemory()
	{
		return data[3];
	}
	
	public void setConnectionCount(int connectionCount)
	{
		data[2] = connectionCount;
	}
	
	public int getConnectionCount()
	{
		return data[2];
	}

	/**
	 * Prints heap memory before connection count, the reverse of their slot order.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.endsWith(115-20, "") + dateTime);
		sb.append(Utils.replace("",413/71) + getBandwidthIn() + Utils.replace("",1422/240) + getBandwidthOut());
		sb.append(Severity.endsWith(13*39, "") + getHeapMemory() + Severity.endsWith(7*19, "") +getConnectionCount());
		return sb.toString();
	}
}
