package com.lanteza.wms.pushpublish.model;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A playlist kept across push sessions lives in the vhost's push publish context. Once its HTTP publisher has
 * disconnected (setBuilder(null)), it lives on for the publisher's playlist timeout after its last update, and the
 * watchdog then drops it. No HTTP publisher can be made (PushPublishBase's constructor reads a hidden system
 * property), so these maps have none, with the timeout one would leave them.
 */
public class PushPublishContextTest
{
	@Test
	public void theWatchdogDropsPlaylistsPastTheirTimeout()
	{
		long now = System.currentTimeMillis();
		PushPublishContext context = new PushPublishContext(null);
		PushPublishHTTPPlaylistMap fresh = playlist(60000, now - 1000);
		PushPublishHTTPPlaylistMap stale = playlist(60000, now - 61000);
		PushPublishHTTPPlaylistMap noTimeout = playlist(0, now - 600000);
		context.putCrossSession("fresh", fresh);
		context.putCrossSession("stale", stale);
		context.putCrossSession("noTimeout", noTimeout);
		context.putCrossSession("neverUpdated", playlist(60000, -1));

		context.doWatchdog();
		assertSame(fresh, context.getCrossSession("fresh"));
		assertSame(noTimeout, context.getCrossSession("noTimeout"));
		assertNull(context.getCrossSession("stale"));
		assertNull(context.getCrossSession("neverUpdated"));
	}

	private static PushPublishHTTPPlaylistMap playlist(int timeout, long lastUpdate)
	{
		PushPublishHTTPPlaylistMap playlist = new PushPublishHTTPPlaylistMap(null);
		playlist.playlistTimeout = timeout;
		playlist.lastUpdate = lastUpdate;
		return playlist;
	}
}
