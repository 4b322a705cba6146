/*
 * Declares a file-backed statistics database made of indexed levels, with its epoch, version,
 * flags and storage context, and a check of times in seconds.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabase
{
	public void close();

	public boolean writeEmptyDatabase(String filename);

	public IStatsFileDatabaseLevel getLevel(int levelIndex);

	public void putLevel(int levelIndex, StatsFileDatabaseLevel level);

	public boolean isValidSecondsTime(long time);

	public StatsFileDatabaseStorageContext getStorageContext();

	public long getEpoch();

	public int getVersion();

	public int getFlags();
}
