package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();

	public void setFilename(String filename);

	public boolean create(String filename, int fieldCount);

	public boolean open();

	// raw: the manager's rollup reads entries of a database whose entry type it doesn't know
	@SuppressWarnings("rawtypes")
	public List read(int levelId, int tableId, DateTime startDateTime, DateTime endDateTime);

	public boolean write(int levelId, StatsEntry[] entryList);

	public boolean delete(int levelId, DateTime dateTime);

	public void close();

	public void setDebugLogging(boolean debugLogging);

	public int getRefCount();

	public void dumpDebug();
}
