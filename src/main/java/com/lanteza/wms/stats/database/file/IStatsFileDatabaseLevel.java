/*
 * Declares one level of a file statistics database: rows of field data stored by time in seconds,
 * with time lookup, row reads, writes and deletes, and row counts and sizes.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	/**
	 * The StatsFileDatabaseTime passed in carries a row and a time back; the boolean tells whether
	 * one was found.
	 */
	public boolean findTime(long timeSec, StatsFileDatabaseTime statsTime);

	public boolean getLastTime(StatsFileDatabaseTime statsTime);

	public long getLastWriteTime();

	public int getTimes(int row, int rowCount, long[] times);

	public boolean readRows(int tableIndex, int startRow, int numRows, byte[] data, int off);

	public boolean writeRow(long timeSec, int[][] data);

	public boolean deleteRows(int rowStart);

	public int getRowCountCurrent();

	public int getRowCountMax();

	public int getRowStorageSize();

	public int getBytesPerField();
}
