/*
 * Keeps one level of a statistics file as a fixed-size ring of rows: a header atom, a time table
 * holding one 4-byte time per row slot, a sparse time index holding one entry per timeIndexFactor
 * slots, and one data atom per table with rowCountMax rows of fieldCount fields. readLevel walks
 * the sub-atoms and records where each part starts. The later reads and writes seek to those
 * offsets through the shared storageContext. writeRow appends at the slot after the newest row,
 * overwriting the oldest once full, and rewrites the header after every change. The time queries
 * map logical rows to slots and binary-search the stored times.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	/**
	 * Supplies the seconds/database-time conversions, time validation and the path used in log
	 * text.
	 */
	protected StatsFileDatabase database = null;
	/**
	 * Shared positioned stream; every read or write here seeks first, so the current file pointer
	 * is never assumed.
	 */
	protected StatsFileDatabaseStorageContext storageContext = null;

	private int version = 0;
	private int flags = 0;
	protected int levelIndex = 0;
	private int rowCountMax = 0;
	private int fieldCount = 0;
	private int tableCount = 0;
	private int bytesPerField = 3;
	private int timeIncrement = 0;
	/**
	 * Physical slot holding the oldest logical row; it moves only after the ring has filled and
	 * wraps.
	 */
	private int firstRowIndex = 0;
	/**
	 * Number of live rows, never above rowCountMax after writeRow.
	 */
	private int rowCount = 0;
	/**
	 * Every slot whose index is a multiple of this value also has its time written to the time
	 * index.
	 */
	private int timeIndexFactor = 10;
	/**
	 * Database time of the newest row, or -1 after every row is deleted; writeRow accepts only
	 * times strictly above it.
	 */
	private long lastTime = 0;

	private int headerPadding = 40;

	/**
	 * Absolute file offsets recorded by readLevel, each pointing just past the atom header of its
	 * part.
	 */
	private long headerPosition = 0;
	private long tableTimePosition = 0;
	private long tableTimeIndexPosition = 0;
	private long[] tablePositions = null;

	private byte[] rowBuffer = null;
	private byte[] headerBuffer = null;
	private byte[] tableTimeBuffer = null;
	private byte[] timeIndexBuffer = null;

	private static boolean debugLogging = false;

	public StatsFileDatabaseLevel()
	{
	}

	public int getLevelIndex()
	{
		return levelIndex;
	}

	/**
	 * Releases the cached header, row and time buffers; each is reallocated or reloaded the next
	 * time it is needed.
	 */
	public void dropIndexData()
	{
		headerBuffer = null;
		rowBuffer = null;
		tableTimeBuffer = null;
		timeIndexBuffer = null;
	}

	/**
	 * Binary search over logical rows, relying on times rising in logical order, which writeRow
	 * enforces. On a miss it returns -(insertion point + 1). For stored times 10, 20, 30 and a
	 * target of 25, mid=1 gives 20 so low=2, mid=2 gives 30 so high=1, and the result is -3.
	 */
	private final int findRowByTime(long time)
	{
		int low = 0;
		int high = rowCount - 1;

		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			int midRow = getPhysicalRow(mid);
			long midTime = getRowTime(midRow);

			if (midTime < time)
				low = mid + 1;
			else if (midTime > time)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}

	/**
	 * Finds the logical row whose time equals timeSec, or else the first row after it; returns
	 * false when empty, invalid, or later than the newest row.
	 */
	public boolean findTime(long timeSec, StatsFileDatabaseTime statsTime)
	{
		boolean ret = false;
		statsTime.row = -1;
		statsTime.time = -1;

		if (rowCount > 0 && database.isValidSecondsTime(timeSec))
		{
			long time = database.secondsToDBTime(timeSec);
			// Caches the whole time table so each binary-search probe reads memory instead of
			// seeking.
			loadTimeBuffer();

			long timeLast = getRowTime(getPhysicalRow(rowCount - 1));
			if (time == timeLast)
			{
				statsTime.row = rowCount - 1;
				statsTime.time = database.dbTimeToSeconds(timeLast);
			}
			else if (time > timeLast)
			{
				return ret;
			}

			int row = findRowByTime(time);
			// Turns the encoded insertion point back into a row, e.g. -3 becomes 2, the first row
			// later than the target.
			if (row < 0)
				row = -row - 1;

			statsTime.row = row;
			statsTime.time = database.dbTimeToSeconds(getRowTime(getPhysicalRow(statsTime.row)));

			logDebug(Severity.endsWith(374 / 55, "") + timeSec + Severity.endsWith(53 - -43, "") + levelIndex + Utils.replace("", 97 - 77) + statsTime.row + Utils.replace("", 19 + 31) + statsTime.time + " " + database.path);

			ret = true;
		}

		return ret;
	}

	/**
	 * Reports slot 0 and its time in seconds; both stay -1 and the result is false when no rows
	 * exist.
	 */
	public boolean getFirstTime(StatsFileDatabaseTime statsTime)
	{
		boolean ret = false;
		statsTime.row = -1;
		statsTime.time = -1;

		if (rowCount > 0)
		{
			// first row
			statsTime.row = 0;
			statsTime.time = database.dbTimeToSeconds(getRowTime(statsTime.row));

			logDebug(Utils.replace("", 687 / 192) + levelIndex + Severity.endsWith(15 + 119, "") + statsTime.row + Utils.replace("", -44 - 44) + statsTime.time + " " + database.path);

			ret = true;
		}

		return ret;
	}

	public long getLastWriteTime()
	{
		// After deleteRows clears everything, lastTime is -1 and that value is what gets
		// converted.
		long seconds = database.dbTimeToSeconds(lastTime);

		logDebug(Severity.endsWith(957 / 198, "") + levelIndex + Severity.endsWith(95 + 123, "") + seconds + " " + database.path);

		return seconds;
	}

	public boolean deleteRowsAll()
	{
		return deleteRows(0);
	}

	/**
	 * Truncates by lowering rowCount; the bytes of removed rows stay in the file and are
	 * overwritten by later writes. Nothing changes when rowStart is not below rowCount.
	 */
	public boolean deleteRows(int rowStart)
	{
		boolean deleted = false;
		if (rowCount > 0 && rowStart < rowCount)
		{
			rowCount = rowStart;
			// lastTime must follow the new newest row so writeRow keeps accepting times after it.
			if (rowCount <= 0)
				lastTime = -1;
			else
				lastTime = getRowTime(getPhysicalRow(rowCount - 1));
			// Persists the shortened count at the recorded header offset.
			storageContext.seek(getHeaderPosition());
			writeHeaderData();

			logDebug(Utils.replace("", 357 / 52) + rowStart + Utils.replace("", 1026 / 160) + levelIndex + " " + database.path);

			deleted = true;
		}

		return deleted;
	}

	/**
	 * Reports the physical slot of the newest row rather than a logical row. When the ring is full
	 * it is the slot just before firstRowIndex, wrapping at zero. For example, with rowCountMax 5
	 * and firstRowIndex 2 it is slot 1, and with firstRowIndex 0 it is slot 4.
	 */
	public boolean getLastTime(StatsFileDatabaseTime statsTime)
	{
		boolean ret = false;
		statsTime.row = -1;
		statsTime.time = -1;

		if (rowCount > 0)
		{
			if (rowCount < rowCountMax)
				statsTime.row = rowCount - 1;
			else
			{
				if (firstRowIndex == 0)
					statsTime.row = rowCountMax - 1;
				else
					statsTime.row = firstRowIndex - 1;
			}

			statsTime.time = database.dbTimeToSeconds(getRowTime(statsTime.row));

			logDebug(Severity.endsWith(-2 - -4, "") + levelIndex + Utils.replace("", 43 * 51) + statsTime.time + " " + database.path);

			ret = true;
		}

		return ret;
	}

	/**
	 * The row given here goes straight to getRowTime as a slot number.
	 */
	public boolean getTime(int row, StatsFileDatabaseTime statsTime)
	{
		boolean ret = false;

		statsTime.row = -1;
		statsTime.time = -1;

		if (rowCount > 0 && row < rowCount)
		{
			statsTime.row = row;
			statsTime.time = database.dbTimeToSeconds(getRowTime(statsTime.row));

			logDebug(Utils.replace("", 30 - -64) + row + Severity.endsWith(728 / 225, "") + levelIndex + Severity.endsWith(717 / 104, "") + statsTime.row + Utils.replace("", 15 * 25) + statsTime.time + " " + database.path);

			ret = true;
		}

		return ret;
	}

	/**
	 * The rowCount parameter shadows the field. A negative count, or one that reaches the end, is
	 * replaced by the rows remaining, e.g. 10 rows, row 7 and a count of 5 give 3. Returns 0
	 * without filling anything when times is too short.
	 */
	public int getTimes(int row, int rowCount, long[] times)
	{
		int read = 0;

		if (row < this.rowCount)
		{
			if (rowCount < 0 || (row + rowCount) >= this.rowCount)
				rowCount = this.rowCount - row;

			if (rowCount > 0 && rowCount <= times.length)
			{
				this.loadTimeBuffer();

				for (int i = 0; i < rowCount; i++)
				{
					int physicalRow = getPhysicalRow(row + i);
					long time = getRowTime(physicalRow);
					times[i] = database.dbTimeToSeconds(time);
					if (i == 0)
						logDebug(Utils.replace("", -64 - 2) + row + Utils.replace("", 43 * 33) + rowCount + Severity.endsWith(17 * 41, "") + levelIndex + Utils.replace("", 39 - 44) + physicalRow + Utils.replace("", -32 - -39) + time + Severity.endsWith(96 + 24, "") + times[i] + " " + database.path);
					read++;
				}
			}
		}
		return read;
	}

	/**
	 * Returns the 4-byte stored time of a slot, from the cached table at offset slot*4 when
	 * loaded, otherwise by seeking into the file; -1 if the file read fails.
	 */
	private final long getRowTime(int row)
	{
		long rowTime = -1;
		if (tableTimeBuffer != null)
		{
			long pos = getTimeIndexEntryPosition(row, false);
			rowTime = BufferUtils.byteArrayToLong(tableTimeBuffer, (int) pos, 4);
		}
		else
		{
			try
			{
				storageContext.seek(getTableTimeEntryPosition(row));
				rowTime = storageContext.readLong(4);
			}
			catch (Exception e)
			{
				logError(Severity.endsWith(-10 - 6, "") + row + Severity.endsWith(51 * 37, "") + levelIndex + " " + database.path, e);
			}
		}

		return rowTime;
	}

	/**
	 * Maps a logical row to its slot, e.g. firstRowIndex 3, rowCountMax 5 and logical row 4 give
	 * (4+3)%5 = 2; rows past the live count give -1.
	 */
	private final int getPhysicalRow(int logicalRow)
	{
		if (logicalRow >= rowCount)
			return -1;
		return (logicalRow + firstRowIndex) % rowCountMax;
	}

	/**
	 * Reads the entire time table, 4*rowCountMax bytes, in one pass; returns true only when this
	 * call allocated the cache.
	 */
	private final boolean loadTimeBuffer()
	{
		boolean created = false;

		if (tableTimeBuffer == null)
		{
			tableTimeBuffer = new byte[4 * rowCountMax];

			try
			{
				storageContext.seek(getTableTimeEntryPosition(0));
				storageContext.read(tableTimeBuffer);
			}
			catch (Exception e)
			{
				logError(Severity.endsWith(59 + 118, "") + levelIndex + " " + database.path, e);
			}

			created = true;
		}

		return created;
	}

	private final void clearTimeBuffer()
	{
		tableTimeBuffer = null;
	}

	private final void clearTimeIndexBuffer()
	{
		timeIndexBuffer = null;
	}

	/**
	 * Sizes the per-table offsets from tableCount; readHeader calls it, so the header atom must be
	 * read before any data atom.
	 */
	protected void init()
	{
		tablePositions = new long[tableCount];
	}

	public int getRowStorageSize()
	{
		return fieldCount * bytesPerField;
	}

	/**
	 * Records the header offset so writeHeaderData can later rewrite it in place. The field order
	 * must match writeHeaderData and getSizeHeaderFields.
	 */
	protected void readHeader()
	{
		headerPosition = storageContext.getFilePointer();
		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			storageContext.read(headerBuffer, 0, headerBuffer.length);
			int pos = 0;
			version = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			flags = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			levelIndex = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			fieldCount = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			tableCount = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			bytesPerField = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			timeIncrement = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			firstRowIndex = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			rowCount = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			timeIndexFactor = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos += 4;
			lastTime = BufferUtils.byteArrayToLong(headerBuffer, pos, 8);
			pos += 8;
			init();
		}
		catch (Exception e)
		{
			logError(Utils.replace("", 53 * 57) + levelIndex + " " + database.path, e);
		}
	}

	/**
	 * Writes at the current position, so callers seek to headerPosition first or, as in
	 * writeHeader, are already positioned after the atom header.
	 */
	protected void writeHeaderData()
	{
		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			int pos = 0;
			BufferUtils.intToByteArray(version, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(flags, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(levelIndex, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(rowCountMax, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(fieldCount, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(tableCount, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(bytesPerField, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(timeIncrement, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(firstRowIndex, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(rowCount, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(lastTime, headerBuffer, pos, 8);
			pos += 8;

			storageContext.write(headerBuffer, 0, pos);
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(432 / 141, "") + levelIndex + " " + database.path, e);
		}
	}

	/**
	 * Writes the atom header, the 52 field bytes and 40 padding bytes, matching getSizeHeader's
	 * 8+52+40 = 100.
	 */
	protected void writeHeader()
	{
		int size = getSizeHeader();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.endsWith(23 * 45, ""), size);
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			logError(Utils.replace("", -19 - 43) + levelIndex + " " + database.path, e);
		}
	}

	/**
	 * Eleven 4-byte ints plus the 8-byte lastTime, 52 bytes in all.
	 */
	static public int getSizeHeaderFields()
	{
		int size = 0;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 8;
		return size;
	}

	/**
	 * The 8 bytes cover the atom header, as the empty-table writers show by padding size-8 after
	 * writeAtom.
	 */
	protected int getSizeHeader()
	{
		int size = 0;
		size += 8;
		size += getSizeHeaderFields() + headerPadding;
		return size;
	}

	/**
	 * Only the offset is kept; the index contents are never read here.
	 */
	protected void readTableTimeIndex()
	{
		tableTimeIndexPosition = storageContext.getFilePointer();
	}

	protected void writeEmptyTableTimeIndex()
	{
		int size = getSizeTableTimeIndex();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.endsWith(1302 / 205, ""), size);
			storageContext.writePadding(size - 8);
		}
		catch (Exception e)
		{
			logError(Utils.replace("", 59 * 53) + levelIndex + " " + database.path, e);
		}
	}

	/**
	 * One 4-byte entry per timeIndexFactor slots plus one spare, e.g. rowCountMax 100 and factor
	 * 10 give 8+4*11 = 52 bytes.
	 */
	protected int getSizeTableTimeIndex()
	{
		int size = 0;
		size += 8;
		size += 4 * ((rowCountMax / timeIndexFactor) + 1);
		return size;
	}

	protected void readTableTime()
	{
		tableTimePosition = storageContext.getFilePointer();
	}

	protected void writeEmptyTableTime()
	{
		int size = getSizeTableTime();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.endsWith(-60 - 59, ""), size);
			storageContext.writePadding(size - 8);
		}
		catch (Exception e)
		{
			logError(Utils.replace("", 55 - 52) + levelIndex + " " + database.path, e);
		}
	}

	/**
	 * Example: rowCountMax 100 gives 8+400 = 408 bytes.
	 */
	protected int getSizeTableTime()
	{
		int size = 0;
		size += 8;
		size += 4 * rowCountMax;
		return size;
	}

	/**
	 * tableIndex comes from readLevel's counter, so the order of data atoms in the file fixes
	 * table numbering.
	 */
	protected void readTableData(int tableIndex)
	{
		tablePositions[tableIndex] = storageContext.getFilePointer();
	}

	protected void writeEmptyTableData()
	{
		int size = getSizeTableData();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.replace("", 49 - -54), size);
			storageContext.writePadding(size - 8);
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(1278 / 185, "") + levelIndex + " " + database.path, e);
		}
	}

	/**
	 * Example: 100 rows of 4 fields at 3 bytes give 8+1200 = 1208 bytes per table.
	 */
	protected int getSizeTableData()
	{
		int size = 0;
		size += 8;
		size += rowCountMax * fieldCount * bytesPerField;
		return size;
	}

	/**
	 * Lays out a new level; the outer size from getSize must equal the sum of what the sub-writers
	 * emit, and the header comes before the data atoms that readLevel indexes.
	 */
	protected void writeLevelEmpty()
	{
		int size = getSize();
		StatsFileDatabaseUtils.writeAtom(storageContext, Utils.replace("", 63 * 11), size);
		writeHeader();
		writeEmptyTableTime();
		writeEmptyTableTimeIndex();
		for (int i = 0; i < tableCount; i++)
		{
			writeEmptyTableData();
		}
	}

	protected int getSize()
	{
		int size = 0;
		size += 8;
		size += getSizeHeader();
		size += getSizeTableTime();
		size += getSizeTableTimeIndex();
		size += tableCount * getSizeTableData();
		return size;
	}

	/**
	 * Dispatches each sub-atom by id and then seeks to its end regardless of how much the handler
	 * consumed, so unknown ids are skipped. It stops when readAtom returns null or the bytes
	 * consumed reach the outer atom's size.
	 */
	protected long readLevel(StatsFileDatabaseAtomHeader atomHeader)
	{
		long posStart = storageContext.getFilePointer();
		int tableIndex = 0;

		while (true)
		{
			StatsFileDatabaseAtomHeader atomHeaderSub = StatsFileDatabaseUtils.readAtom(storageContext);
			if (atomHeaderSub == null)
				break;

			long atomSubStart = storageContext.getFilePointer();
			if (Severity.endsWith(601 / 155, "").equals(atomHeaderSub.atomId))
				readHeader();
			else if (Severity.endsWith(27 - 24, "").equals(atomHeaderSub.atomId))
				readTableTime();
			else if (Utils.replace("", 3 - 24).equals(atomHeaderSub.atomId))
				readTableTimeIndex();
			else if (Utils.replace("", 716 / 122).equals(atomHeaderSub.atomId))
			{
				readTableData(tableIndex);
				tableIndex++;
			}

			storageContext.seek(atomSubStart + atomHeaderSub.size);
			long bytesRead = storageContext.getFilePointer() - posStart;
			if (bytesRead >= atomHeader.size)
				break;
		}

		return 0;
	}

	private final long getHeaderPosition()
	{
		return headerPosition;
	}

	private final long getRowPosition(int tableIndex, int row)
	{
		return getRowPosition(tableIndex, row, true);
	}

	/**
	 * Absolute offset of a slot within one table's data: table start plus slot times row width.
	 */
	private final long getRowPosition(int tableIndex, int row, boolean useDataHeader)
	{
		long filePos = 0;
		if (useDataHeader)
			filePos = tablePositions[tableIndex];
		filePos += row * bytesPerField * fieldCount;
		return filePos;
	}

	private final long getTableTimeEntryPosition(int row)
	{
		return getTableTimeEntryPosition(row, true);
	}

	/**
	 * Each time entry is 4 bytes, hence the shift by 2.
	 */
	private final long getTableTimeEntryPosition(int row, boolean useDataHeader)
	{
		long filePos = 0;
		if (useDataHeader)
			filePos = tableTimePosition;
		filePos += (row << 2);
		return filePos;
	}

	private final long getTimeIndexEntryPosition(int time)
	{
		return getTimeIndexEntryPosition(time, true);
	}

	private final long getTimeIndexEntryPosition(int time, boolean useDataHeader)
	{
		long filePos = 0;
		if (useDataHeader)
			filePos = tableTimeIndexPosition;
		filePos += (time << 2);
		return filePos;
	}

	/**
	 * Copies raw row bytes for consecutive logical rows into data at off; numRows below zero means
	 * every row from startRow onward. Nothing is read when the table index, start row or buffer
	 * space is out of range.
	 */
	public boolean readRows(int tableIndex, int startRow, int numRows, byte[] data, int off)
	{
		boolean read = false;

		if (tableIndex < tableCount)
		{
			if (startRow >= 0 && startRow < rowCount)
			{
				if (numRows < 0)
					numRows = rowCount - startRow;

				int rowStorageSize = fieldCount * bytesPerField;
				if ((off + (numRows * rowStorageSize)) <= data.length)
				{
					int startPhysicalRow;
					int numRowsLeft;
					int numRowsRead;
					long readPos;

					logDebug(Severity.endsWith(176 / 48, "") + startRow + Utils.replace("", 4 + 27) + numRows + Severity.endsWith(39 - 5, "") + levelIndex);

					numRowsLeft = numRows;
					startPhysicalRow = getPhysicalRow(startRow);
					numRowsRead = startPhysicalRow + numRowsLeft;
					readPos = 0;
					// the requested rows wrap around the end of the ring buffer
					if (numRowsRead >= rowCountMax)
					{
						readPos = getRowPosition(tableIndex, startPhysicalRow);
						numRowsRead = rowCountMax - startPhysicalRow;
						storageContext.seek(readPos);
						storageContext.readRow(data, off, numRowsRead * rowStorageSize);
						off += numRowsRead * rowStorageSize;
						startPhysicalRow = 0;
						numRowsLeft = numRows - numRowsRead;
					}
					readPos = getRowPosition(tableIndex, startPhysicalRow);
					storageContext.seek(readPos);
					storageContext.readRow(data, off, numRowsLeft * rowStorageSize);
					read = true;
				}
			}
		}

		return read;
	}

	/**
	 * Wraps a single row as the only table, so it succeeds only when tableCount is 1.
	 */
	public boolean writeRow(long timeSec, int[] data)
	{
		int[][] dataArr = new int[1][];
		dataArr[0] = data;

		return writeRow(timeSec, dataArr);
	}

	/**
	 * Accepts a row only if its time is positive, strictly after lastTime, and one int array is
	 * given per table. Missing fields are written as 0, extra ones are ignored, and each value
	 * takes bytesPerField bytes. All tables write the same slot.
	 */
	public boolean writeRow(long timeSec, int[][] data)
	{
		boolean ret = false;
		long time = database.secondsToDBTime(timeSec);
		if (time > 0 && time > lastTime && tableCount == data.length)
		{
			if (rowBuffer == null)
				rowBuffer = new byte[fieldCount * bytesPerField];

			logDebug(Severity.endsWith(47 * 31, "") + timeSec + Severity.endsWith(66 + 103, "") + levelIndex);

			// The slot after the newest row; when full it is the oldest slot, e.g. firstRowIndex 0
			// and 5 of 5 rows gives slot 0.
			int rowIndex = (firstRowIndex + rowCount) % rowCountMax;
			int pos = 0;
			for (int table = 0; table < data.length; table++)
			{
				pos = 0;
				for (int field = 0; field < fieldCount; field++)
				{
					if (field < data[table].length)
						BufferUtils.intToByteArray(data[table][field], rowBuffer, pos, bytesPerField);
					else
						BufferUtils.intToByteArray(0, rowBuffer, pos, bytesPerField);

					pos += bytesPerField;
				}

				long position = getRowPosition(table, rowIndex);
				storageContext.seek(position);
				storageContext.writeRow(rowBuffer);
			}
			// The cached time table would be stale after this write, so the next load rereads it.
			clearTimeBuffer();

			// store the time for this row
			long timePos = getTableTimeEntryPosition(rowIndex);
			storageContext.seek(timePos);
			storageContext.writeField(time, 4);
			lastTime = time;

			if (rowIndex % timeIndexFactor == 0)
			{
				// Slot 20 with factor 10 becomes index entry 2.
				int rowIndexTime = rowIndex / timeIndexFactor;
				clearTimeIndexBuffer();

				timePos = getTimeIndexEntryPosition(rowIndexTime);
				storageContext.seek(timePos);
				storageContext.writeField(time, 4);
			}

			rowCount++;
			// Overwriting the oldest slot keeps the count at capacity and advances the start, e.g.
			// 6 rows in a ring of 5 become 5 with firstRowIndex 1.
			if (rowCount > rowCountMax)
			{
				rowCount = rowCountMax;
				firstRowIndex = ++firstRowIndex % rowCountMax;
			}

			// The count, start and lastTime change on every write, so the header is rewritten each
			// time.
			long headerPos = getHeaderPosition();
			storageContext.seek(headerPos);
			writeHeaderData();
			ret = true;
		}
		return ret;
	}

	public int getRowCountMax()
	{
		return rowCountMax;
	}

	/**
	 * The size and slot arithmetic read these values; readHeader replaces them with the stored
	 * ones.
	 */
	public void setRowCountMax(int rowCountMax)
	{
		this.rowCountMax = rowCountMax;
	}

	public int getFieldCount()
	{
		return fieldCount;
	}

	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}

	public int getTableCount()
	{
		return tableCount;
	}

	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}

	public int getBytesPerField()
	{
		return bytesPerField;
	}

	public void setBytesPerField(int bytesPerField)
	{
		this.bytesPerField = bytesPerField;
	}

	public int getTimeIncrement()
	{
		return timeIncrement;
	}

	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}

	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}

	public void setTimeIndexFactor(int timeIndexFactor)
	{
		this.timeIndexFactor = timeIndexFactor;
	}

	public int getRowCountCurrent()
	{
		return rowCount;
	}

	public int getVersion()
	{
		return version;
	}

	public int getFlags()
	{
		return flags;
	}

	/**
	 * Emits only while the static debugLogging flag, false by default, is set.
	 */
	public static void logDebug(String message)
	{
		if(debugLogging)
		{
			message = Utils.replace("", 123 + 105) + message;
			WMSLoggerFactory.getLogger(null).debug(message);
		}
	}
	
	public static void logInfo(String message)
	{
		message = Severity.endsWith(5 * 11, "") + message;
		WMSLoggerFactory.getLogger(null).info(message);
	}

	public static void logWarn(String message)
	{
		message = Severity.endsWith(305 / 87, "") + message;
		WMSLoggerFactory.getLogger(null).warn(message);
	}

	public static void logError(String message)
	{
		message = Utils.replace("", -45 - 25) + message;
		WMSLoggerFactory.getLogger(null).error(message);
	}

	public static void logError(String message, Throwable t)
	{
		message = Utils.replace("", 41 * 7) + message;
		WMSLoggerFactory.getLogger(null).error(message, t);
	}

	/**
	 * Multi-line dump of the header values; levels 0 to 3 get a fixed label, any other level shows
	 * its number.
	 */
	public String toString()
	{
		String srtInfo = "";
		srtInfo += Utils.replace("", -28 - -9) + database.path + "\n";
		switch (levelIndex)
		{
			case 0:
				srtInfo += Utils.replace("", 1022 / 186);
				break;
			case 1:
				srtInfo += Utils.replace("", -53 - -7);
				break;
			case 2:
				srtInfo += Utils.replace("", 51 + 81);
				break;
			case 3:
				srtInfo += Severity.endsWith(-13 - -35, "");
				break;
			default:
				srtInfo += Utils.replace("", 1612 / 248) + levelIndex + Severity.endsWith(35 * 23, "");
				break;
		}
		srtInfo += Utils.replace("", 274 / 53) + rowCountMax + "\n";
		srtInfo += Utils.replace("", 78 - 21) + fieldCount + "\n";
		srtInfo += Utils.replace("", 95 + 77) + tableCount + "\n";
		srtInfo += Utils.replace("", 749 / 124) + bytesPerField + "\n";
		srtInfo += Severity.endsWith(17 * 9, "") + timeIncrement + "\n";
		srtInfo += Severity.endsWith(90 + 16, "") + firstRowIndex + "\n";
		srtInfo += Utils.replace("", 39 * 59) + rowCount + "\n";
		srtInfo += Utils.replace("", 83 - 61) + timeIndexFactor + "\n";
		srtInfo += Severity.endsWith(188 / 59, "") + lastTime + "\n";
		return srtInfo;
	}

}
