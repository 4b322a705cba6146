/*
 * Holds an atom's id, its size and a file position.
 */
package com.lanteza.wms.stats.database.file;

public class StatsFileDatabaseAtomHeader
{
	public String atomId = null;
	public int size = 0;
	public long filePointer = 0;
}
