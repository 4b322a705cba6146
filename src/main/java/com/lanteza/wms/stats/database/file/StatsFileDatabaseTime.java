/*
 * Holds a row and its time, both -1 when unset.
 */
package com.lanteza.wms.stats.database.file;

public class StatsFileDatabaseTime
{
	public int row = -1;
	public long time = -1;
}
