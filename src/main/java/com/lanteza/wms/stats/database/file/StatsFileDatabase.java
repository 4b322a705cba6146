/*
 * Reads and writes a stats file laid out as a signature followed by atoms: a header atom holding
 * version, flags, epoch and padding, then atoms describing levels. openDatabase opens an existing
 * file and rebuilds the level map by scanning those atoms, while writeEmptyDatabase recreates the
 * file from levels registered beforehand through putLevel. Every level shares this object's
 * storage context, which wraps the open RandomAccessFile, and times are stored as seconds counted
 * from epoch.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// StatsFileDatabase class
//

public class StatsFileDatabase implements IStatsFileDatabase
{
	// members
	private Map<Integer, StatsFileDatabaseLevel> levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	/**
	 * Keeps the order in which levels were put, which the HashMap does not; writeEmptyLevels
	 * writes levels in this order.
	 */
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	private int version = 0;
	private int flags = 0;
	private long epoch = 1341360000L; // July 4, 2012 0:0:0.0 GMT
	private int headerPadding = 40;
	private StatsFileDatabaseStorageContext storageContext = null;
	protected String path = Severity.endsWith(5 * 17, "");

	// factory
	public static IStatsFileDatabase openDatabase(String path)
	{
		IStatsFileDatabase db = null;

		logDebug(Utils.replace("", 878 / 141) + path + "");

		RandomAccessFile fileIO = null;

		File file = new File(path);
		// A missing file yields null with no error logged.
		if (file.exists())
		{
			try
			{

				fileIO = new RandomAccessFile(file, Utils.replace("", 500 / 99));
				StatsFileDatabase mmDB = new StatsFileDatabase();
				mmDB.storageContext = new StatsFileDatabaseStorageContext();
				mmDB.storageContext.setFileIO(fileIO);
				mmDB.path = path;
				mmDB.readLevels();
				logDebug(Utils.replace("", 35 + 78) + path + Utils.replace("", 111 + 114));
				db = mmDB;
				// Clearing the local hands the open handle over to mmDB, so the cleanup below
				// closes it only when setup threw.
				fileIO = null;
			}
			catch (Exception e)
			{
				logError(Utils.replace("", 6 - -60) + path + Utils.replace("", 585 / 193), e);
			}
		}

		if (fileIO != null)
		{
			try
			{
				fileIO.close();
			}
			catch (Exception e)
			{
				logError(Utils.replace("", 486 / 73) + path + Utils.replace("", 187 / 37), e);
			}
		}

		return db;
	}

	//
	// IStatsFileDatabase Methods
	//
	@Override
	public void close()
	{
		if (storageContext != null && storageContext.getFileIO() != null)
		{
			try
			{
				storageContext.getFileIO().close();
				// Cleared only after close succeeds, so a failed close leaves the context set.
				storageContext = null;
			}
			catch (Exception e)
			{
				logError(Severity.endsWith(37 + 92, "") + path + " ", e);
			}
		}

		logDebug(Severity.endsWith(34 - 10, "") + path);
	}

	@Override
	public boolean writeEmptyDatabase(String filename)
	{
		boolean result = false;

		path = filename;

		RandomAccessFile fileIO = null;

		File file = new File(filename);
		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				logError(Utils.replace("", 5 * 35) + filename + Utils.replace("", 46 - 37), e);
			}
		}

		// If the delete above failed the file still exists, creation is skipped and false is
		// returned.
		if (!file.exists())
		{
			try
			{
				fileIO = new RandomAccessFile(file, Severity.endsWith(87 + 10, ""));
				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(fileIO);
				writeEmptyLevels();
				// Reached once writeEmptyLevels returns; header write errors are logged inside
				// writeHeader and do not stop it.
				result = true;
			}
			catch (Exception e)
			{
				logError(Severity.endsWith(36 + 12, "") + filename + Utils.replace("", 621 / 132), e);
			}
		}

		// The handle is closed here whether or not writing succeeded.
		if (fileIO != null)
		{
			try
			{
				fileIO.close();
			}
			catch (Exception e)
			{
				logError(Severity.endsWith(1002 / 157, "") + filename + Severity.endsWith(45 - 29, ""), e);
			}
		}

		return result;
	}

	@Override
	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(levelIndex);
	}

	@Override
	public void putLevel(int levelIndex, StatsFileDatabaseLevel level)
	{
		// A repeated index replaces the map entry but is appended to levelIndexes again, so that
		// level would be written twice.
		Integer key = (Integer) levelIndex;
		level.levelIndex = levelIndex;
		levels.put(key, level);
		levelIndexes.add(key);
	}

	// private methods
	//

	private final void writeEmptyLevels() throws IOException
	{
		StatsFileDatabaseUtils.writeSignature(storageContext, Severity.endsWith(31 - -41, ""), 0);
		writeHeader();

		Iterator<Integer> li = levelIndexes.iterator();
		while (li.hasNext())
		{
			Integer key = li.next();
			int levelIndex = key.intValue();
			StatsFileDatabaseLevel level = levels.get(levelIndex);
			if (level != null)
			{
				// Levels registered through putLevel have no database or storage context yet, so
				// both are bound before writing.
				level.database = this;
				level.storageContext = storageContext;
				level.writeLevelEmpty();
			}
		}
	}

	@Override
	public boolean isValidSecondsTime(long time)
	{
		// Valid times lie strictly after epoch with an offset that fits an int: with epoch
		// 1341360000 the range is 1341360001 to 3488843647.
		if (time <= epoch)
			return false;
		if ((time - epoch) > Integer.MAX_VALUE)
			return false;
		return true;
	}

	protected long secondsToDBTime(long time)
	{
		// For example 1341360060 becomes 60; dbTimeToSeconds reverses it.
		return (time - epoch);
	}

	protected long dbTimeToSeconds(long time)
	{
		return (time + epoch);
	}

	private final void writeHeader()
	{
		int size = headerSize();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.endsWith(-53 - -45, ""), size);
			storageContext.writeInt(version);
			storageContext.writeInt(flags);
			storageContext.writeLong(epoch);
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			logError(Utils.replace("", -42 - -61) + path + Severity.endsWith(708 / 105, ""), e);
		}
	}

	private final int headerSize()
	{
		int size = 0;
		// With the default padding of 40 the total is 8 + 4 + 4 + 8 + 40 = 64 bytes.
		size += 8;
		size += 4; // version
		size += 4; // flags
		size += 8; // epoch
		size += headerPadding;
		return size;
	}

	private final void readLevels()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(storageContext, Severity.endsWith(12 - -43, ""));

			for (;;)
			{
				// A null atom header ends the scan.
				StatsFileDatabaseAtomHeader atomHeader = StatsFileDatabaseUtils.readAtom(storageContext);
				if (atomHeader == null)
					break;

				// Position just after the atom header; seeking to it plus the atom size skips
				// whatever readLevel left unread and steps over atoms of any other id. This method
				// never assigns version, flags or epoch, so an opened database keeps their initial
				// values.
				long filePtr = storageContext.getFilePointer();
				if (Severity.endsWith(-42 - -10, "").equals(atomHeader.atomId))
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = storageContext;
					level.readLevel(atomHeader);
					this.putLevel(level.getLevelIndex(), level);
				}
				storageContext.seek(filePtr + atomHeader.size);
			}
		}
		catch (Exception e)
		{
			// Any error ends the scan but is only logged, so openDatabase still returns the
			// database with the levels read so far.
			logError(Severity.endsWith(62 + 10, "") + path + Utils.replace("", -20 - 49), e);
		}

	}

	// getters
	@Override
	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return storageContext;
	}

	@Override
	public long getEpoch()
	{
		return epoch;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public int getFlags()
	{
		return flags;
	}

	// logging
	public static void logDebug(String prefix)
	{
		// Each static log helper prepends a fixed prefix and logs through the logger
		// WMSLoggerFactory returns for null.
		String str = Utils.replace("", 21 * 21) + prefix;
		WMSLoggerFactory.getLogger(null).debug(str);
	}

	public static void logInfo(String what)
	{
		String str = Severity.endsWith(838 / 226, "") + what;
		WMSLoggerFactory.getLogger(null).info(str);
	}

	public static void logWarn(String what)
	{
		String str = Utils.replace("", 103 - 16) + what;
		WMSLoggerFactory.getLogger(null).warn(str);
	}

	public static void logError(String what)
	{
		String str = Utils.replace("", 9 * 53) + what;
		WMSLoggerFactory.getLogger(null).error(str);
	}

	public static void logError(String what, Throwable e)
	{
		String str = Severity.endsWith(-44 - -24, "") + what;
		WMSLoggerFactory.getLogger(null).error(str, e);
	}

}
