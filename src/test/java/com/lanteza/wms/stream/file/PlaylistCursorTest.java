package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import com.lanteza.wms.stream.FastPlaySettings;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void videoFilterLetsThroughTheFrameTypesOfItsMask()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		int key = 0x17, inter = 0x27, disposable = 0x37;
		int[][] expected = {{7, 1, 1, 1}, {3, 1, 1, 0}, {1, 1, 0, 0}, {0, 0, 0, 0}};
		for (int[] row : expected)
		{
			control.setVideoFilter(row[0]);
			assertEquals(row[1] == 1, control.testVideoFrame(key));
			assertEquals(row[2] == 1, control.testVideoFrame(inter));
			assertEquals(row[3] == 1, control.testVideoFrame(disposable));
		}
		control.setMaxTC(5000);
		control.reset();
		assertEquals(0, control.getMaxTC());
		assertTrue(control.testVideoFrame(disposable));
	}

	@Test
	public void roundsFeedTheCursorAndAnInterruptEndsOnlyTheRoundUnderWay()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistReaderWriteResults results = cursor.getWriteResults();

		// no round under way: nothing to break
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		results.setLastTC(5000);
		results.setLastTC(5040);
		assertEquals(5000, results.getFirstTC());
		assertEquals(5040, cursor.getLastTC());
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());

		// the next round starts with empty results
		cursor.enterReader();
		assertEquals(-1, results.getFirstTC());
		assertFalse(results.isHitEnd());
		cursor.leaveReader();

		// fast play at twice the speed from 1000: file time 5040 lies at 3020 on the stream's time line
		FastPlaySettings fast = new FastPlaySettings(2.0, 1);
		fast.setStartTC(1000);
		cursor.setFastPlaySettings(fast);
		assertEquals(3020, cursor.getLastTCAdj());

		// a codec config equal to the last one sent needs no sending
		byte[] config = {1, 2, 3};
		assertFalse(cursor.compareAndSetVideoCodecConfig(config));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 3}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 4}));
	}
}
