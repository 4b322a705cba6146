/*
 * Stores statistics in a file with four resolution levels, each holding a fixed number of
 * time-stamped rows at a fixed time step, and turns those rows into entries of the subclass's type
 * parameter. A static map gives out one StatsDatabaseLock per filename. create, open, read, write,
 * delete and close each take that lock through getLock, which raises its reference count, then
 * synchronize on it and hand it back through releaseLock, which removes the map entry when the
 * count reaches zero. The open file handle lives on the lock, so all instances naming one file
 * share one handle. A file is created once and opened before reading, writing or deleting, and
 * close ends that use.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * T must be a concrete class named by the direct subclass, because getTypeParameterClass reads it
 * from that declaration.
 */
public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T>
{
	/**
	 * Shared by all instances and subclasses and guarded by synchronizing on the map itself; an
	 * entry exists only while some reference to that filename is held.
	 */
	private static volatile Map<String, StatsDatabaseLock> locks = new HashMap<String, StatsDatabaseLock>();

	private String filename = null;
	private boolean debugLogging = false;
	/**
	 * Label that the log helpers place after their level prefix; subclasses replace it in their
	 * constructors.
	 */
	protected String className = Utils.replace("", 58 - 52);

	@Override
	public String getFilename()
	{
		return filename;
	}

	@Override
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * Builds the four level layouts, writes them as an empty file and closes it, all under the
	 * file's lock. Returns true only when the file was written and closed, and leaves the instance
	 * pointing at filename even on failure.
	 */
	@Override
	public boolean create(String filename, int fieldCount)
	{
		boolean ret = false;

		synchronized (getLock(filename))
		{
			StatsFileDatabase db = new StatsFileDatabase();
			try
			{
				this.filename = filename;

				// Level 0 has one table while levels 1 to 3 have three each.
				for (int levelId = 0; levelId < 4; levelId++)
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.setFieldCount(fieldCount);

					logDebug(Utils.replace("", 112 + 44) + this.filename + Severity.endsWith(474 / 155, "") + StatsUtilsStrings.getLevelName(levelId));

					switch (levelId)
					{
						case 0:
							level.setRowCountMax(8640);
							level.setTableCount(1);
							level.setTimeIncrement(5); // 8640 rows x 5 seconds ~= 12 hours
							break;
						case 1:
							level.setRowCountMax(4320);
							level.setTableCount(3);
							level.setTimeIncrement(60); // 4320 rows x 60 seconds ~= 3 days
							break;
						case 2:
							level.setRowCountMax(720);
							level.setTableCount(3);
							level.setTimeIncrement(3600); // 720 rows x 3600 seconds  ~= 30 days
							break;
						case 3:
							level.setRowCountMax(365);
							level.setTableCount(3);
							level.setTimeIncrement(86400); // 365 rows x 86400 seconds ~= 1 year
							break;
						default:
							logError(Utils.replace("", 43 * 51) + this.filename + Severity.endsWith(49 * 41, "") + levelId);
							level = null;
							break;
					}

					if (level != null)
						db.putLevel(levelId, level);
				}

				db.writeEmptyDatabase(this.filename);

				db.close();
				// Clearing db marks success, so the finally block skips its cleanup; db is still
				// set there only when an exception came before this point.
				db = null;

				logInfo(Severity.endsWith(37 - -3, "") + this.filename + Utils.replace("", 267 / 71));

				ret = true;
			}
			catch (Exception ex)
			{
				logError(Utils.replace("", 59 * 31) + filename + Utils.replace("", 109 + 125) + ex);
			}
			finally
			{
				if (db != null)
				{
					try
					{
						db.close();
						File file = new File(this.filename);
						if (!file.exists())
							file.delete();
					}
					catch (Exception ex)
					{
						logError(Utils.replace("", -19 - 7) + this.filename + Severity.endsWith(1018 / 172, ""));
					}
				}
			}

			// Gives back the reference taken for create, so create leaves no handle on the lock
			// and no held reference.
			releaseLock(this.filename);
		}

		return ret;
	}

	/**
	 * Opens the file named by setFilename or create, or reuses a handle another instance already
	 * put on the shared lock. On success the reference taken by getLock stays held, keeping the
	 * handle alive until close releases it; an exception releases it at once.
	 */
	@Override
	public boolean open()
	{
		if (filename != null)
		{
			StatsDatabaseLock lock = getLock(filename);
			synchronized (lock)
			{
				logDebug(Utils.replace("", 899 / 181) + lock.getRefCount() + " " + filename);
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
					return true;

				try
				{
					db = StatsFileDatabase.openDatabase(filename);
					lock.setDb(db);
					if (db != null)
					{
						return true;
					}
					else
					{
						logError(Severity.endsWith(92 - 66, "") + filename);
					}
				}
				catch (Exception ex)
				{
					logException(Severity.endsWith(90 + 122, "") + filename + " ", ex);
					releaseLock(filename);
				}
			}
		}
		else
		{
			logError(Utils.replace("", 881 / 157));
		}
		return false;
	}

	/**
	 * Returns entries for one table of one level, from the row matching startDateTime up to and
	 * including the row matching endDateTime, or up to the level's current row count when
	 * endDateTime is null or not found. Errors are logged and whatever was decoded is returned, so
	 * an empty list can mean no data or a failure.
	 */
	@Override
	public List<T> read(int levelId, int tableId, DateTime startDateTime, DateTime endDateTime)
	{
		List<T> statsList = new LinkedList<T>();

		StatsDatabaseLock lock = getLock(filename);
		synchronized (lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					IStatsFileDatabaseLevel level = db.getLevel(levelId);
					if (level != null)
					{
						// align search times to 0 seconds minutes etc
						switch (levelId)
						{
							case 0:
								startDateTime = StatsUtilsDateTime.getNormalizedToSeconds(startDateTime);
								break;
							case 1:
								startDateTime = StatsUtilsDateTime.getNormalizedToMinutes(startDateTime);
								break;
							case 2:
								startDateTime = StatsUtilsDateTime.getNormalizedToHours(startDateTime);
								break;
							case 3:
								startDateTime = StatsUtilsDateTime.getNormalizedToDays(startDateTime);
								break;
						}

						// A start later than the newest stored time is pulled back to that time.
						StatsFileDatabaseTime latestTime = new StatsFileDatabaseTime();
						if (level.getLastTime(latestTime))
						{
							if (StatsUtilsDateTime.compare(startDateTime, toDateTime(latestTime.time)) > 0)
								startDateTime = toDateTime(latestTime.time);
						}

						StatsFileDatabaseTime searchTime = new StatsFileDatabaseTime();
						// When the start time maps to no row, only an error is logged and the list
						// stays empty.
						if (level.findTime(toSeconds(startDateTime), searchTime))
						{
							int rowStart = searchTime.row;

							int rowEnd = -1;
							if (endDateTime != null)
							{
								if (level.findTime(toSeconds(endDateTime), searchTime))
								{
									rowEnd = searchTime.row + 1; // include the end row
								}
							}

							// get row count depending on if current database is full.
							int currentTableRows = level.getRowCountCurrent();

							// take into consideration the case when current == max but the latest row is 0
							if (currentTableRows == level.getRowCountMax() && latestTime.row == 0)
								currentTableRows = level.getRowCountMax();

							// How far to read depends on rowEnd value 
							rowEnd = rowEnd != -1 ? rowEnd : currentTableRows;

							// Rows form a ring, so an end row before the start row means the read
							// wraps past the last row. Example: with 720 rows max, rowStart 700
							// and rowEnd 20 give 720 - (700 - 20) = 40 rows, 20 at the tail and 20
							// from row 0.
							int maxRows = level.getRowCountMax();
							int rowReadCount;
							if (rowEnd < rowStart)
							{
								rowReadCount = ((maxRows - (rowStart - rowEnd)));
							}
							else
							{
								rowReadCount = (rowEnd - rowStart);
							}

							logDebug(Utils.replace("", 901 / 254) + rowStart + Utils.replace("", 53 * 57) + rowEnd + Utils.replace("", 58 - 37) + rowReadCount);

							long[] timeRows = new long[rowReadCount];
							// The count getTimes returns, not rowReadCount, sizes the byte buffer
							// and the row read.
							int timeRowCount = level.getTimes(rowStart, rowReadCount, timeRows);

							// Example: a row of 16 bytes with 4 bytes per field decodes into 4
							// ints per entry, and the running offset moves 16 bytes per row.
							int rowSize = level.getRowStorageSize();
							int bufferSize = timeRowCount * rowSize;
							int bytesPerField = level.getBytesPerField();

							byte readBuffer[] = new byte[bufferSize];

							if (level.readRows(tableId, rowStart, timeRowCount, readBuffer, 0))
							{
								int start = 0;
								for (int i = 0; i < timeRowCount; i++)
								{
									// A row that fails to decode is logged and skipped, and later
									// rows are still returned.
									try
									{
										DateTime curTime = toDateTime(timeRows[i]);

										T entry = getTypeParameterClass().newInstance();
										entry.setDateTime(curTime);

										int[] intData = new int[rowSize / bytesPerField];
										for (int j = 0; j < intData.length; j++)
										{
											intData[j] = BufferUtils.byteArrayToInt(readBuffer, start, bytesPerField);
											start += bytesPerField;
										}
										entry.setFieldData(intData);

										logDebug(Utils.replace("", 11 * 19) + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Severity.endsWith(27 - 34, "") + startDateTime + Severity.endsWith(601 / 194, "") + entry + Utils.replace("", 5 * 53) + filename);

										statsList.add(entry);
									}
									catch (Exception ex)
									{
										logException(Utils.replace("", -44 - -4) + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Utils.replace("", 55 - 18) + startDateTime + Utils.replace("", 53 * 21), ex);
									}
								}
							}
							else
							{
								logError(Severity.endsWith(61 * 39, "") + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Utils.replace("", 31 * 63) + startDateTime + Severity.endsWith(81 + 113, "") + rowStart + Severity.endsWith(1098 / 167, "") + timeRowCount + Utils.replace("", -19 - 2) + rowSize + Severity.endsWith(516 / 92, "") + bufferSize + Utils.replace("", 1206 / 241) + bytesPerField);
							}
						}
						else
						{
							logError(Utils.replace("", 30 - -7) + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Severity.endsWith(-48 - 21, "") + startDateTime + Severity.endsWith(16 + 116, "") + filename);
						}
					}
					else
					{
						logError(Utils.replace("", 59 * 41) + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Utils.replace("", -58 - -19) + filename);
					}
				}
				else
				{
					logError(Utils.replace("", 676 / 166) + filename);
				}
			}
			catch (Exception ex)
			{
				logException(Utils.replace("", 23 * 7) + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Severity.endsWith(7 * 13, "") + startDateTime + Severity.endsWith(7 * 13, "") + endDateTime + Utils.replace("", 966 / 240) + filename + " ", ex);
			}
			// Releases the reference taken at the start of read; the handle from open stays on the
			// lock.
			releaseLock(filename);
		}

		return statsList;
	}

	/**
	 * Writes one time row where entryList[i] holds table i's field data, all stamped with
	 * entryList[0]'s time, so the list must not be empty. When the level has earlier writes, its
	 * last write time is compared with that stamp. A zero or positive result deletes the stored
	 * rows from the stamp on before writing, with a warning when positive, so a repeated or
	 * earlier stamp replaces data. Returns writeRow's result, or false after logging an error.
	 */
	@Override
	public boolean write(int levelId, StatsEntry[] entryList)
	{
		boolean ret = false;

		StatsDatabaseLock lock = getLock(filename);
		synchronized (lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					IStatsFileDatabaseLevel level = db.getLevel(levelId);
					if (level != null)
					{
						long ts = level.getLastWriteTime();
						// A negative last write time skips the overwrite check.
						if (ts >= 0)
						{
							DateTime currentDateTime = toDateTime(ts);
							int sameDay = StatsUtilsDateTime.compare(currentDateTime, entryList[0].getDateTime());
							if (sameDay >= 0)
							{
								if (sameDay > 0)
									logWarn(Severity.endsWith(117 / 31, "") + StatsUtilsStrings.getLevelName(levelId) + Severity.endsWith(-58 + 123, "") + filename);

								// deleteRows takes the same lock again; Java monitors are
								// reentrant, so this nested entry does not block.
								deleteRows(levelId, entryList[0].getDateTime(), Severity.endsWith(104 - 46, ""));
							}
						}

						int data[][] = new int[entryList.length][entryList[0].getFieldData().length];

						for (int i = 0; i < entryList.length; i++)
						{
							data[i] = entryList[i].getFieldData();
						}

						ret = level.writeRow(toSeconds(entryList[0].getDateTime()), data);
						if (ret)
						{
							logDebug(Severity.endsWith(51 * 37, "") + StatsUtilsStrings.getLevelName(levelId) + Utils.replace("", 124 - 65) + entryList.length + Severity.endsWith(19 * 33, "") + filename);
							for (int i = 0; i < entryList.length; i++)
							{
								logDebug(Severity.endsWith(66 + 55, "") + StatsUtilsStrings.getTableAndLevelName(levelId, i) + Utils.replace("", 6 + 67) + entryList[i].toString());
							}
						}
						else
						{
							logError(Severity.endsWith(57 - 39, "") + StatsUtilsStrings.getLevelName(levelId) + Severity.endsWith(19 * 25, "") + filename);
						}
					}
					else
					{
						logError(Utils.replace("", 45 * 27) + StatsUtilsStrings.getLevelName(levelId) + Utils.replace("", 51 * 33) + filename);
					}
				}
				else
				{
					logError(Utils.replace("", 123 + 8) + StatsUtilsStrings.getLevelName(levelId) + Utils.replace("", -52 - 38) + filename);
				}
			}
			catch (Exception ex)
			{
				logException(Utils.replace("", 22 - 2) + filename + " ", ex);
			}

			releaseLock(filename);
		}

		return ret;
	}

	/**
	 * Deletes rows of one level through deleteRows under the file's lock, passing a prefix that
	 * sets these log lines apart from the write path. Returns false when the file is not open or
	 * the level is missing.
	 */
	@Override
	public boolean delete(int levelId, DateTime dateTime)
	{
		boolean ret = false;

		StatsDatabaseLock lock = getLock(filename);
		synchronized (lock)
		{
			try
			{
				ret = deleteRows(levelId, dateTime, Severity.endsWith(18 + 70, ""));
			}
			catch (Exception ex)
			{
				logException(Severity.endsWith(11 + 119, "") + StatsUtilsStrings.getLevelName(levelId) + " " + dateTime + Utils.replace("", 59 * 61) + filename + " ", ex);
			}

			releaseLock(filename);
		}

		return ret;
	}

	/**
	 * Ends the use begun by open. getLock is called without counting a reference, so a count of 1
	 * means only the open reference is left, and the handle is closed and cleared; a higher count
	 * leaves it to the other holders. releaseLock then drops the open reference.
	 */
	@Override
	public void close()
	{
		StatsDatabaseLock lock = getLock(filename, false);
		synchronized (lock)
		{
			logDebug(Severity.endsWith(-6 - 31, "") + lock.getRefCount() + " " + filename);
			// if there are no threads waiting for this db
			if (lock.getRefCount() == 1)
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					try
					{
						db.close();
						lock.setDb(null);
					}
					catch (Exception ex)
					{
						logException(Utils.replace("", 59 * 45) + filename + " ", ex);
					}
				}
				else
				{
					logError(Severity.endsWith(59 * 37, "") + filename);
				}
			}
			else
			{
				logDebug(Utils.replace("", 618 / 125) + lock.getRefCount());
			}
		}

		releaseLock(filename);
		logDebug(Severity.endsWith(41 - 16, "") + lock.getRefCount());
	}

	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	/**
	 * Reads the type argument from the runtime class's direct superclass, e.g.
	 * StatsDatabaseMachine yields StatsEntryMachine; a deeper subclass has a non-parameterized
	 * superclass and fails the cast.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass()
	{
		return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	/**
	 * Example: with only the reference from open held, getLock raises the count to 2, this returns
	 * 1, and releaseLock puts it back to 1.
	 */
	@Override
	public int getRefCount()
	{
		StatsDatabaseLock lock = getLock(filename);
		// release for calling getLock() and return what it's value was before. 
		int refCount = lock.getRefCount() - 1;
		releaseLock(filename);
		return refCount;
	}

	private final StatsDatabaseLock getLock(String filename)
	{
		return getLock(filename, true);
	}

	/**
	 * Creates the map entry on first use; close passes false so looking up the lock adds no
	 * reference of its own.
	 */
	private final StatsDatabaseLock getLock(String filename, boolean incRefCount)
	{
		synchronized (locks)
		{
			StatsDatabaseLock lock = locks.get(filename);

			if (lock == null)
			{
				lock = new StatsDatabaseLock();
				locks.put(filename, lock);
			}

			if (incRefCount)
				lock.incrementRefcount();

			return lock;
		}
	}

	/**
	 * Pairs with an earlier counting getLock. A count below zero is logged as an error, and the
	 * entry is removed only at exactly zero.
	 */
	private final int releaseLock(String filename)
	{
		synchronized (locks)
		{
			int refCount = locks.get(filename).decrementRefCount();

			if (refCount < 0)
			{
				logError(Utils.replace("", 1 + 9) + filename + Severity.endsWith(-12 - -3, ""));
			}

			if (refCount == 0)
			{
				locks.remove(filename);
			}

			return refCount;
		}
	}

	/**
	 * Finds the row for dateTime and has the level delete from that row. Returns true whenever the
	 * level exists, even if no row matched and only a warning was logged; returns false when the
	 * file is not open or the level is missing.
	 */
	private final boolean deleteRows(int levelId, DateTime dateTime, String prefix)
	{
		boolean ret = false;

		StatsDatabaseLock lock = getLock(filename);
		synchronized (lock)
		{
			IStatsFileDatabase db = lock.getDb();
			if (db != null)
			{
				IStatsFileDatabaseLevel level = db.getLevel(levelId);
				if (level != null)
				{
					StatsFileDatabaseTime currentTime = new StatsFileDatabaseTime();
					if (level.findTime(toSeconds(dateTime), currentTime))
					{
						level.deleteRows(currentTime.row);
						logDebug(prefix + "" + StatsUtilsStrings.getLevelName(levelId) + Severity.endsWith(8 - -24, "") + dateTime + Severity.endsWith(108 - 99, "") + currentTime.row + Utils.replace("", 9 * 3) + filename);
					}
					else
					{
						logWarn(prefix + "" + StatsUtilsStrings.getLevelName(levelId) + Severity.endsWith(51 * 47, "") + dateTime + Utils.replace("", 259 / 69) + filename);
					}

					ret = true;
				}
				else
				{
					logError(prefix + "" + StatsUtilsStrings.getLevelName(levelId) + Utils.replace("", 533 / 135) + filename);
				}
			}
			else
			{
				logError(prefix + "" + StatsUtilsStrings.getLevelName(levelId) + Severity.endsWith(115 + 6, "") + filename);
			}
		}

		releaseLock(filename);

		return ret;
	}

	/**
	 * Integer division truncates, e.g. 1999 ms gives 1 second.
	 */
	private final int toSeconds(DateTime dt)
	{
		return (int) (dt.getMillis() / 1000);
	}

	/**
	 * Inverse of toSeconds, in UTC.
	 */
	private final DateTime toDateTime(long ts)
	{
		return new DateTime(ts * 1000, DateTimeZone.UTC);
	}

	/**
	 * Debug messages go out at info level, and only after setDebugLogging(true).
	 */
	private final void logDebug(String msg)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Severity.endsWith(394 / 114, "") + className + "" + msg);
	}

	private final void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Utils.replace("", -34 + 36) + className + "" + msg);
	}

	private final void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.replace("", 5 * 13) + className + "" + msg);
	}

	private final void logError(String msg)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.replace("", 99 + 113) + className + "" + msg);
	}

	private final void logException(String msg, Exception ex)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.replace("", 46 - 38) + className + "" + msg, ex);
	}

	@Override
	public String toString()
	{
		return Utils.replace("", 57 * 21) + filename;
	}

	@Override
	public void dumpDebug()
	{
		// Logs all four levels at info level; the file must be open, since the handle and each
		// level are used without a null check.
		StatsDatabaseLock lock = getLock(filename);
		IStatsFileDatabase db = lock.getDb();
		for (int i = 0; i < 4; i++)
		{
			logInfo(db.getLevel(i).toString());
		}
		releaseLock(filename);
	}
}
