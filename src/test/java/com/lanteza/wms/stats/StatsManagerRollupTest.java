/*
 * Runs StatsManager.rollup once over a server database that keeps its rows in a map, with the
 * stats clock fixed at 23:20:30 today. It then checks the minute row appended from the 5-second
 * rows and the hour row built from the minute rows.
 */
package com.lanteza.wms.stats;

import static org.junit.Assert.*;

import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;

/**
 * The manager rolls each new 5-second entry up into the minute, hour and day levels (minimum, maximum and average
 * tables). The file database under it cannot open (its file mode and atom ids are hidden strings), so the server's
 * database here keeps its rows in memory; the rollup is the manager's own.
 */
public class StatsManagerRollupTest
{
	static class MemoryServerDatabase extends StatsDatabaseServer
	{
		Map<Integer, List<StatsEntry[]>> rows = new HashMap<Integer, List<StatsEntry[]>>();

		@Override
		public List<StatsEntryServer> read(int levelId, int tableId, DateTime startDateTime, DateTime endDateTime)
		{
			List<StatsEntryServer> entries = new ArrayList<StatsEntryServer>();
			// endDateTime is ignored: every row of the level stamped at or after the start comes
			// back, and a level with no rows gives an empty list.
			for (StatsEntry[] row : rows.getOrDefault(levelId, new ArrayList<StatsEntry[]>()))
			{
				if (!row[tableId].getDateTime().isBefore(startDateTime))
					entries.add((StatsEntryServer)row[tableId]);
			}
			return entries;
		}

		@Override
		public boolean write(int levelId, StatsEntry[] entryList)
		{
			rows.computeIfAbsent(levelId, k -> new ArrayList<StatsEntry[]>()).add(entryList);
			return true;
		}

		void put(int levelId, DateTime time, int[]... tables)
		{
			// One entry per table, all stamped with the same time, stored as a single row.
			StatsEntry[] row = new StatsEntry[tables.length];
			for (int i = 0; i < tables.length; i++)
			{
				row[i] = new StatsEntryServer(time);
				row[i].setFieldData(tables[i]);
			}
			write(levelId, row);
		}
	}

	@After
	public void resetTime()
	{
		// The clock is shared static state, so it is put back for later tests.
		StatsUtilsDateTime.setCurrentTime(DateTime.now(DateTimeZone.UTC));
	}

	@Test
	public void rollupTakesMinimumMaximumAndAverageOfTheCurrentMinuteAndHour()
	{
		DateTime hour = StatsUtilsDateTime.getNormalizedToDays(DateTime.now(DateTimeZone.UTC)).plusHours(23);
		StatsUtilsDateTime.setCurrentTime(hour.plusMinutes(20).plusSeconds(30));
		MemoryServerDatabase database = new MemoryServerDatabase();
		// At 23:19:55 this row lies before the current minute and stays out of the minute rollup.
		database.put(0, hour.plusMinutes(19).plusSeconds(55), new int[] {1000, 1000, 1000, 1000});
		database.put(0, hour.plusMinutes(20).plusSeconds(5), new int[] {10, 20, 1, 100});
		database.put(0, hour.plusMinutes(20).plusSeconds(10), new int[] {30, 40, 3, 300});
		// Stamped 22:59, before the current hour, so it stays out of the hour rollup.
		database.put(1, hour.minusMinutes(1), new int[] {0, 0, 0, 0}, new int[] {900, 900, 900, 900}, new int[] {900, 900, 900, 900});
		database.put(1, hour.plusMinutes(5), new int[] {5, 5, 5, 5}, new int[] {50, 50, 50, 50}, new int[] {10, 10, 10, 10});

		new StatsManager().rollup(database);

		// Index 2: the rollup's row follows the two minute rows put above.
		StatsEntry[] minute = database.rows.get(1).get(2);
		assertEquals(hour.plusMinutes(20), minute[0].getDateTime());
		assertArrayEquals(new int[] {10, 20, 1, 100}, minute[0].getFieldData());
		assertArrayEquals(new int[] {30, 40, 3, 300}, minute[1].getFieldData());
		// Averages of the two 23:20 rows: (10+30)/2=20, (20+40)/2=30, (1+3)/2=2, (100+300)/2=200.
		assertArrayEquals(new int[] {20, 30, 2, 200}, minute[2].getFieldData());

		StatsEntry[] hourRow = database.rows.get(2).get(0);
		assertEquals(hour, hourRow[0].getDateTime());
		// Field by field against the 23:05 row's minimum of 5s: min(5,10)=5, min(5,20)=5,
		// min(5,1)=1, min(5,100)=5.
		assertArrayEquals(new int[] {5, 5, 1, 5}, hourRow[0].getFieldData());
		// Against the 23:05 maximum of 50s only the last field, 300, is larger.
		assertArrayEquals(new int[] {50, 50, 50, 300}, hourRow[1].getFieldData());
		// Averages of {10,10,10,10} and {20,30,2,200} give 15, 20, 6 and 105.
		assertArrayEquals(new int[] {15, 20, 6, 105}, hourRow[2].getFieldData());
		assertEquals(1, database.rows.get(3).size());
	}
}
