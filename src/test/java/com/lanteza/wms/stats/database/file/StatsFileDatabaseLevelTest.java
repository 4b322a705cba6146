package com.lanteza.wms.stats.database.file;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.stats.database.StatsDatabase;
import com.lanteza.wms.stats.database.StatsDatabaseLock;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A level of the stats file database: a ring of rows that the newest overwrite, found by time. The database's own
 * open and the ids of its atoms are hidden strings (file mode, charset), so the test opens the file and places the
 * level's header, time and data tables where reading the atoms would have put them; the rest is the level's own code.
 */
public class StatsFileDatabaseLevelTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rowsWrapAroundTheRingAndAreFoundByTime() throws Exception
	{
		StatsFileDatabaseLevel level = newLevel(4, 2);
		StatsFileDatabase database = level.database;
		StatsFileDatabaseStorageContext storageContext = level.storageContext;

		long t0 = database.getEpoch() + 1000;
		for (int i = 0; i < 6; i++)
			assertTrue(level.writeRow(t0 + 5 * i, new int[][] {{i, 10 * i}}));
		assertFalse("a row no later than the last is refused", level.writeRow(t0 + 25, new int[][] {{9, 9}}));
		assertEquals(4, level.getRowCountCurrent());

		StatsFileDatabaseTime time = new StatsFileDatabaseTime();
		assertTrue(level.getLastTime(time));
		assertEquals(t0 + 25, time.time);
		assertTrue(level.findTime(t0 + 15, time));
		assertEquals(1, time.row);
		assertEquals(t0 + 15, time.time);
		assertTrue("a time between rows finds the next row", level.findTime(t0 + 3, time));
		assertEquals(t0 + 10, time.time);
		assertFalse("no row after the last", level.findTime(t0 + 30, time));

		long[] times = new long[4];
		assertEquals(3, level.getTimes(1, 4, times));
		assertArrayEquals(new long[] {t0 + 15, t0 + 20, t0 + 25, 0}, times);

		// rows 1..3 run over the end of the ring: physical rows 3, 0, 1
		byte[] rows = new byte[3 * level.getRowStorageSize()];
		assertTrue(level.readRows(0, 1, 3, rows, 0));
		for (int i = 0; i < 3; i++)
		{
			assertEquals(3 + i, BufferUtils.byteArrayToInt(rows, i * 6, 3));
			assertEquals(30 + 10 * i, BufferUtils.byteArrayToInt(rows, i * 6 + 3, 3));
		}

		assertTrue(level.deleteRows(2));
		assertEquals(2, level.getRowCountCurrent());
		assertEquals(t0 + 15, level.getLastWriteTime());
		assertTrue(level.writeRow(t0 + 20, new int[][] {{7, 70}}));
		assertTrue(level.readRows(0, 2, 1, rows, 0));
		assertEquals(7, BufferUtils.byteArrayToInt(rows, 0, 3));
		storageContext.getFileIO().close();
	}
	private StatsFileDatabaseLevel newLevel(int rowCountMax, int fieldCount) throws Exception
	{
		StatsFileDatabaseStorageContext storageContext = new StatsFileDatabaseStorageContext();
		storageContext.setFileIO(new RandomAccessFile(folder.newFile(), "rw"));
		StatsFileDatabase database = new StatsFileDatabase();
		StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
		level.setRowCountMax(rowCountMax);
		level.setFieldCount(fieldCount);
		level.setTableCount(1);
		level.setTimeIncrement(5);
		level.database = database;
		level.storageContext = storageContext;
		database.putLevel(0, level);
		level.writeHeaderData();
		storageContext.seek(0);
		level.readHeader();
		storageContext.seek(100);
		level.readTableTime();
		storageContext.seek(200);
		level.readTableTimeIndex();
		storageContext.seek(300);
		level.readTableData(0);
		return level;
	}

	@Test
	public void rowTimesFallInFiveSecondSlotsAfterTheEpoch() throws Exception
	{
		// entries are stamped with the start of their 5-second slot, minute, hour or day; compare goes field by field
		DateTime t = new DateTime(2026, 3, 9, 17, 42, 59, 900, DateTimeZone.UTC);
		assertEquals(new DateTime(2026, 3, 9, 17, 42, 55, DateTimeZone.UTC), StatsUtilsDateTime.getNormalizedToSeconds(t));
		assertEquals(new DateTime(2026, 3, 9, 17, 42, 0, DateTimeZone.UTC), StatsUtilsDateTime.getNormalizedToMinutes(t));
		assertEquals(new DateTime(2026, 3, 9, 17, 0, 0, DateTimeZone.UTC), StatsUtilsDateTime.getNormalizedToHours(t));
		assertEquals(new DateTime(2026, 3, 9, 0, 0, 0, DateTimeZone.UTC), StatsUtilsDateTime.getNormalizedToDays(t));
		assertEquals(0, StatsUtilsDateTime.compare(t, t.minusMillis(800)));
		assertTrue(StatsUtilsDateTime.compare(t, t.plusSeconds(1)) < 0);
		assertTrue(StatsUtilsDateTime.compare(t.plusDays(1).withHourOfDay(0), t.withHourOfDay(23)) > 0);

		// the file keeps seconds from its epoch: no row at or before it, none found before it or past the int range
		StatsFileDatabaseLevel level = newLevel(4, 2);
		long epoch = level.database.getEpoch();
		assertFalse(level.writeRow(epoch, new int[][] {{1, 1}}));
		assertEquals(0, level.getRowCountCurrent());
		assertTrue(level.writeRow(epoch + 5, new int[][] {{2, 2}}));
		StatsFileDatabaseTime time = new StatsFileDatabaseTime();
		assertFalse(level.findTime(epoch - 5, time));
		assertEquals(-1, time.row);
		assertFalse(level.findTime(epoch + Integer.MAX_VALUE + 1L, time));
		assertTrue(level.findTime(epoch + 1, time));
		assertEquals(epoch + 5, time.time);
		level.storageContext.getFileIO().close();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theDatabaseRewritesAWrittenSlotAndAlignsReadsToSlots() throws Exception
	{
		// what open would have left: the file's database under the name's lock, held once
		StatsFileDatabaseLevel level = newLevel(8, 4);
		String filename = folder.getRoot() + "/server.db";
		StatsDatabaseLock lock = new StatsDatabaseLock();
		lock.setDb(level.database);
		lock.incrementRefcount();
		Field locks = StatsDatabase.class.getDeclaredField("locks");
		locks.setAccessible(true);
		((Map<String, StatsDatabaseLock>)locks.get(null)).put(filename, lock);
		StatsDatabaseServer database = new StatsDatabaseServer();
		database.setFilename(filename);

		DateTime slot = new DateTime((level.database.getEpoch() + 1000) * 1000, DateTimeZone.UTC);
		assertTrue(database.write(0, new StatsEntry[] {entry(slot, 1)}));
		assertTrue(database.write(0, new StatsEntry[] {entry(slot.plusSeconds(5), 2)}));
		assertTrue("a slot written again is rewritten", database.write(0, new StatsEntry[] {entry(slot.plusSeconds(5), 3)}));
		assertEquals(2, level.getRowCountCurrent());

		// a start inside a slot reads from the slot's start; a start past the last row reads the last row
		List<StatsEntryServer> rows = database.read(0, 0, slot.plusSeconds(7).plusMillis(300), null);
		assertEquals(1, rows.size());
		assertEquals(slot.plusSeconds(5), rows.get(0).getDateTime());
		assertArrayEquals(new int[] {3, 3, 3, 3}, rows.get(0).getFieldData());
		assertEquals(slot.plusSeconds(5), database.read(0, 0, slot.plusHours(1), null).get(0).getDateTime());
		rows = database.read(0, 0, slot.minusMinutes(1), slot);
		assertEquals(1, rows.size());
		assertArrayEquals(new int[] {1, 1, 1, 1}, rows.get(0).getFieldData());
		database.close();
		assertFalse(((Map<String, StatsDatabaseLock>)locks.get(null)).containsKey(filename));
		level.storageContext.getFileIO().close();
	}

	private static StatsEntry entry(DateTime time, int value)
	{
		StatsEntry entry = new StatsEntryServer(time);
		entry.setFieldData(new int[] {value, value, value, value});
		return entry;
	}
}
