package com.lanteza.wms.mediacache;

import static org.junit.Assert.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.impl.MediaCacheHTTPByteReader;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.impl.MediaCacheRandomAccessReader;
import com.lanteza.wms.mediacache.impl.MediaCacheRandomAccessReaderFilter;
import com.lanteza.wms.mediacache.impl.MediaCacheServerListener2;
import com.lanteza.wms.mediacache.impl.MediaCacheSourceBasic;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.model.MediaCacheStores;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * VOD through the media cache: a media reader's MediaCacheRandomAccessReader reads an item of a cache source.
 * The HTTP and file origins speak through hidden strings (the request line and headers of MediaCacheHTTPByteReader,
 * the file modes of MediaCacheItemFileImpl), so the source's item class is the test's own origin, which hands out
 * the bytes an origin would. The disk store stops at hidden strings too (MediaCacheStoreItem pads its file names
 * with a hidden digit and never ends), so the cache runs without a store and every read goes to the origin, as
 * it does when the stores are full. The sources are set up as MediaCacheServerListener2 does from its config.
 */
public class MediaCacheVODTest
{
	static byte[] DATA = new byte[5000];
	static AtomicLong originBytes = new AtomicLong();

	static
	{
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = (byte)(i * 7 + i / 256);
	}

	public static class OriginItem extends MediaCacheItemBase
	{
		public boolean init(String mediaName, IMediaCacheStoreItem storeItem)
		{
			setLength(DATA.length);
			setLastModified(1000L);
			return super.init(mediaName, storeItem);
		}

		public boolean exists()
		{
			return true;
		}

		public MediaCacheReadResult read(MediaCacheReadContext ctx, long offset, long len)
		{
			MediaCacheReadResult result = new MediaCacheReadResult();
			result.buffer = new byte[(int)len];
			result.len = read(ctx, offset, result.buffer, 0, len);
			return result;
		}

		public long read(MediaCacheReadContext ctx, long pos, byte[] buf, long off, long len)
		{
			int n = (int)Math.min(len, DATA.length - pos);
			System.arraycopy(DATA, (int)pos, buf, (int)off, n);
			originBytes.addAndGet(n);
			return n;
		}
	}

	// an item whose block 0 origin read waits for the test; its store file is given here, since store items name their
	// files with hidden strings (MediaCacheStoreItem never finishes its name), and the writer cannot open it (hidden mode)
	public static class SlowOriginItem extends OriginItem
	{
		static CountDownLatch started = new CountDownLatch(1);
		static CountDownLatch go = new CountDownLatch(1);

		public File getMediaFile()
		{
			return new File(System.getProperty("java.io.tmpdir"), "no-store-file");
		}

		public MediaCacheReadResult read(MediaCacheReadContext ctx, long offset, long len)
		{
			if (offset == 0)
			{
				started.countDown();
				try
				{
					go.await();
				}
				catch (InterruptedException e)
				{
				}
			}
			return super.read(ctx, offset, len);
		}
	}

	private static MediaCache newCache(String... names)
	{
		return newCache(new MediaCache(), OriginItem.class, names);
	}

	private static MediaCache newCache(MediaCache mediaCache, Class<?> itemClass, String... names)
	{
		mediaCache.init();
		for (String name : names)
		{
			MediaCacheSourceBasic source = new MediaCacheSourceBasic();
			source.setName(name);
			source.setPrefix(name + "/");
			source.setBaseClass(itemClass.getName());
			source.setDefaultBlockSize(1024);
			source.setReadAhead(false);
			mediaCache.addSource(name, source);
		}
		return mediaCache;
	}

	private static void readAndRelease(MediaCache mediaCache, String name)
	{
		IMediaCacheReader reader = mediaCache.acquireReader(name);
		reader.read(new byte[10], 0, 10);
		mediaCache.releaseReader(reader);
	}

	@Test
	public void aMediaReaderReadsAnOriginItemThroughTheCache() throws Exception
	{
		MediaCache mediaCache = newCache("origin");
		// the cache a server listener makes is a server property, where a media reader's random access reader finds it
		Server.getInstance().getProperties().setProperty(MediaCacheImpl.PROP_MEDIACACHE, mediaCache);

		long originStart = originBytes.get();
		MediaCacheRandomAccessReader reader = new MediaCacheRandomAccessReader();
		reader.init(null, null, "", "origin/clip.mp4", "mp4");
		reader.open();
		assertEquals(DATA.length, reader.length());
		byte[] got = new byte[DATA.length];
		int at = 0;
		for (int len : new int[] {100, 1500, 3000, 1000})
			at += reader.read(got, at, Math.min(len, DATA.length - at));
		assertEquals(DATA.length, at);
		assertArrayEquals(DATA, got);
		// past the end nothing more is read
		assertEquals(0, reader.read(new byte[10], 0, 10));
		reader.close();

		// a second reader of the same item seeks; without a store its bytes come from the origin again
		IMediaCacheReader again = mediaCache.acquireReader("origin/clip.mp4");
		assertEquals(1, mediaCache.getItemCount());
		again.seek(2000);
		byte[] part = new byte[1500];
		assertEquals(1500, again.read(part, 0, 1500));
		assertArrayEquals(Arrays.copyOfRange(DATA, 2000, 3500), part);
		assertEquals(DATA.length + 1500, originBytes.get() - originStart);
		assertEquals(DATA.length + 1500, mediaCache.getPerformanceCount().getMissStoreFull());
		assertEquals(DATA.length + 1500, mediaCache.getSource("origin").getPerformanceCount().getReadSource());
		mediaCache.releaseReader(again);

		// a flushed item that no reader holds goes at the next collection
		assertTrue(mediaCache.flushItemFromCache("origin/clip.mp4"));
		mediaCache.gc();
		assertEquals(0, mediaCache.getItemCount());

		// a name that no source's prefix claims has no reader
		assertNull(mediaCache.acquireReader("elsewhere/clip.mp4"));
		mediaCache.shutdown();
		Server.getInstance().getProperties().remove(MediaCacheImpl.PROP_MEDIACACHE);
	}

	@Test
	public void anApplicationReadsOnlyFromTheSourcesItsFiltersAllow() throws Exception
	{
		assertTrue(new MediaCacheSourceFilter("orig*").isMatch("origin"));
		assertFalse(new MediaCacheSourceFilter("origin").isMatch("origin2"));
		assertTrue(new MediaCacheSourceFilter("a*c*e").isMatch("abcde"));
		assertFalse(new MediaCacheSourceFilter("a*c*e").isMatch("abcd"));
		assertFalse(new MediaCacheSourceFilter("a.c").isMatch("abc"));

		// an application's own cache and the filters ApplicationUtils reads from its config
		MediaCache mediaCache = newCache("origin", "other");
		IApplicationInstance appInstance = new Application("vod", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		appInstance.getApplication().getProperties().setProperty(MediaCacheImpl.PROP_MEDIACACHE, mediaCache);
		appInstance.getMediaCacheFilters().add(new MediaCacheSourceFilter("orig*"));

		MediaCacheRandomAccessReaderFilter allowed = new MediaCacheRandomAccessReaderFilter();
		allowed.init(appInstance, null, "", "origin/clip.mp4", "mp4");
		allowed.open();
		byte[] got = new byte[100];
		assertEquals(100, allowed.read(got, 0, 100));
		assertArrayEquals(Arrays.copyOf(DATA, 100), got);
		allowed.close();

		MediaCacheRandomAccessReaderFilter refused = new MediaCacheRandomAccessReaderFilter();
		refused.init(appInstance, null, "", "other/clip.mp4", "mp4");
		assertFalse(refused.exists());
		try
		{
			refused.open();
			fail("a source outside the filters was opened");
		}
		catch (IOException e)
		{
		}
		mediaCache.shutdown();
	}

	@Test
	public void fullStoresTakeNoItemsAndGcExpiresOrFreesReleasedItems() throws Exception
	{
		// a store takes no item past its size; the cache picks the least full store and none when all are full
		MediaCacheStore small = new MediaCacheStore();
		small.setMaxSize(1000);
		MediaCacheStore large = new MediaCacheStore();
		large.setMaxSize(4000);
		large.incCurrentSize(1000);
		assertNull(small.getNextItem(1001));
		assertEquals(0, small.getCurrentSize());
		MediaCacheStores stores = new MediaCacheStores();
		stores.add(small);
		stores.add(large);
		assertSame(large, stores.getNextStore(600));
		assertSame(small, stores.getNextStore(100));
		assertNull(stores.getNextStore(3001));

		MediaCache mediaCache = newCache("keep", "short", "fresh");
		mediaCache.addStore(small);
		assertNull("an item larger than every store gets no store item", mediaCache.getNextStoreItem(DATA.length));
		MediaCacheSourceBasic keep = (MediaCacheSourceBasic)mediaCache.getSource("keep");
		keep.setMinTimeToLive(0);
		keep.setMaxTimeToLive(0);
		MediaCacheSourceBasic shortLived = (MediaCacheSourceBasic)mediaCache.getSource("short");
		shortLived.setMinTimeToLive(0);
		shortLived.setMaxTimeToLive(1);
		for (String name : new String[] {"keep/a.mp4", "short/a.mp4", "fresh/a.mp4"})
			readAndRelease(mediaCache, name);
		Thread.sleep(20);

		// past its maximum time to live an item goes; an item with no maximum, or released within its minimum, stays
		mediaCache.gc();
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(mediaCache.cacheItemExists("short/a.mp4"),
			mediaCache.cacheItemExists("keep/a.mp4"), mediaCache.cacheItemExists("fresh/a.mp4")));

		// an active item not yet in a store needs room: released items past their minimum time go for it
		IMediaCacheReader active = mediaCache.acquireReader("keep/b.mp4");
		mediaCache.gc();
		assertFalse(mediaCache.cacheItemExists("keep/a.mp4"));
		assertTrue(mediaCache.cacheItemExists("fresh/a.mp4"));
		assertTrue(mediaCache.cacheItemExists("keep/b.mp4"));
		mediaCache.releaseReader(active);
		mediaCache.shutdown();
	}

	@Test
	public void anItemThatCannotBeCreatedLeavesNoPlaceholderBehind() throws Exception
	{
		// a source added without a prefix cannot tell whether it handles a name, so no item is made
		MediaCache mediaCache = newCache();
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setName("noprefix");
		source.setBaseClass(OriginItem.class.getName());
		mediaCache.addSource("noprefix", source);
		assertNull(mediaCache.acquireReader("noprefix/clip.mp4"));
		// the name is free again, so a later reader of it is refused at once rather than waiting for ever
		assertEquals(0, mediaCache.getItemCount());
		assertNull(mediaCache.acquireReader("noprefix/clip.mp4"));
		mediaCache.shutdown();
	}

	@Test
	public void aServerListenerWithNoCacheShutsDown() throws Exception
	{
		// the state an init leaves that threw before it made the cache and its admin monitor
		new MediaCacheServerListener2().onServerShutdownStart(Server.getInstance());
	}

	@Test
	public void anHTTPReaderWithNoProxyConnectsToItsDestination() throws Exception
	{
		try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			origin.setSoTimeout(5000);
			Thread thread = new Thread(() -> {
				try (Socket socket = origin.accept())
				{
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
					while (socket.getInputStream().read() >= 0)
						;
				}
				catch (IOException e)
				{
				}
			});
			thread.setDaemon(true);
			thread.start();
			MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
			reader.setDestinationAddress(origin.getInetAddress().getHostAddress(), origin.getLocalPort());
			reader.init();
			assertNotNull(reader.head("/clip.mp4"));
			reader.close();
			thread.join(5000);
		}
	}

	@Test
	public void twoReadersOfOneBlockMakeOneOriginRead() throws Exception
	{
		MediaCache mediaCache = new MediaCache();
		mediaCache.setMaxPendingWriteRequestSize(1500);
		newCache(mediaCache, SlowOriginItem.class, "slow");
		long originStart = originBytes.get();

		// the first reader's origin read of block 0 is in flight and its size is tracked
		byte[] first = new byte[100];
		IMediaCacheReader reader1 = mediaCache.acquireReader("slow/clip.mp4");
		Thread thread1 = new Thread(() -> reader1.read(first, 0, 100));
		thread1.start();
		assertTrue(SlowOriginItem.started.await(5, TimeUnit.SECONDS));
		assertEquals(1024, mediaCache.getPendingWriteRequestTracker().getPendingRequestSize());

		// a block that would pass the pending limit is read straight from the origin, untracked
		IMediaCacheReader reader2 = mediaCache.acquireReader("slow/clip.mp4");
		reader2.seek(1024);
		byte[] block1 = new byte[1024];
		assertEquals(1024, reader2.read(block1, 0, 1024));
		assertArrayEquals(Arrays.copyOfRange(DATA, 1024, 2048), block1);
		assertEquals(1024, mediaCache.getPerformanceCount().getMissWriteFull());

		// a second reader of block 0 waits for the read in flight instead of asking the origin again
		byte[] second = new byte[200];
		reader2.seek(10);
		Thread thread2 = new Thread(() -> reader2.read(second, 0, 200));
		thread2.start();
		for (int i = 0; i < 500 && mediaCache.getPerformanceCount().getHitPendingWrites() < 200; i++)
			Thread.sleep(10);
		assertEquals(200, mediaCache.getPerformanceCount().getHitPendingWrites());
		assertTrue(thread2.isAlive());
		SlowOriginItem.go.countDown();
		thread1.join(5000);
		thread2.join(5000);
		assertArrayEquals(Arrays.copyOf(DATA, 100), first);
		assertArrayEquals(Arrays.copyOfRange(DATA, 10, 210), second);
		assertEquals(2048, originBytes.get() - originStart);
		mediaCache.shutdown();
	}
}
