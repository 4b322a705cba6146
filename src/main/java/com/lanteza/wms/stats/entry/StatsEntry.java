/*
 * Holds one statistics entry, a time and an array of integer field values, which JSON output names
 * dateTime and data.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.JodaTimeSerializer;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;

public class StatsEntry
{
	// what the REST historic statistics return of an entry
	@JsonProperty("dateTime")
	@JsonSerialize(using = JodaTimeSerializer.class)
	protected DateTime dateTime = null;
	@JsonProperty("data")
	protected int[] data = null;

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	/**
	 * Requires field data to be set: data is null after either constructor until setFieldData
	 * gives it an array.
	 */
	public int getFieldCount()
	{
		return data.length;
	}

	/**
	 * The array itself is returned and stored, not a copy, so changes made through it show in the
	 * entry.
	 */
	public int[] getFieldData()
	{
		return data;
	}

	public void setFieldData(int[] data)
	{
		this.data = data;
	}

	public String toString()
	{
		// For fields 1, 2, 3 this prints the date and time, a space, then [1, 2, 3]; a null array
		// prints as null.
		return dateTime + " " + java.util.Arrays.toString(data);
	}
}
