package com.lanteza.wms.stats.database.file;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import java.io.RandomAccessFile;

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
		StatsFileDatabaseStorageContext storageContext = new StatsFileDatabaseStorageContext();
		storageContext.setFileIO(new RandomAccessFile(folder.newFile(), "rw"));
		StatsFileDatabase database = new StatsFileDatabase();
		StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
		level.setRowCountMax(4);
		level.setFieldCount(2);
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
}
