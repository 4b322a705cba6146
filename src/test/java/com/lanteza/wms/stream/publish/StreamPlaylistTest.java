package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.wms.mediareader.MediaReaderTestSetup;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server-side playlist (Stream) publishes its files through a Publisher into a live stream. The stream type a
 * publisher asks for and the extension a play item gets are hidden: the vhost's lists hold them under those names,
 * as the config would (the live stream type, MP3 files for the default extension).
 */
public class StreamPlaylistTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void playsItsItemsIntoALiveStreamAndSkipsMissingOnes() throws Exception
	{
		File dir = tmp.newFolder();
		MediaReaderMP3Test.writeMP3(new File(dir, "song.mp3"));
		MediaReaderTestSetup setup = new MediaReaderTestSetup(dir, "mp3", MediaReaderTestSetup.MP3.class.getName());
		MediaReaderItem readerItem = new MediaReaderItem(MediaStream.BASE_STREAM_EXT, MediaReaderTestSetup.MP3.class.getName());
		readerItem.setFileExtension("mp3");
		setup.vhost.getMediaReaders().getMediaReaderDefs().put(readerItem.getName(), readerItem);
		Publisher probe = Publisher.createInstance(setup.appInstance);
		String liveType = probe.getStreamType();
		probe.close();
		setup.vhost.getStreamTypes().getStreamDefs().put(liveType, new StreamItem(liveType, MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));

		Stream stream = Stream.createInstance(setup.appInstance, "radio");
		Publisher publisher = stream.getPublisher();
		assertTrue(publisher.getStream() instanceof MediaStreamLive);
		assertSame(publisher.getStream(), setup.appInstance.getStreams().getStream("radio"));
		final StringBuffer events = new StringBuffer();
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream s, PlaylistItem item)
			{
				events.append("start:").append(item.getName()).append(' ');
			}

			public void onPlaylistItemStop(Stream s, PlaylistItem item)
			{
				events.append("stop:").append(item.getName()).append(' ');
			}
		});

		stream.setRepeat(false);
		stream.setVODSpeed(2);
		// a live stream that isn't there, a file that isn't there, a file (the playlist thread starts with the first
		// item: it waits for the lock until all are in)
		synchronized (stream.getLock())
		{
			stream.play("gone", -2, -1, true);
			stream.addToPlaylist(1, "missing", -1, -1);
			stream.addToPlaylist(2, "song", 0, -1);
		}
		long until = System.currentTimeMillis() + 5000;
		while (!events.toString().endsWith("stop:song ") && System.currentTimeMillis() < until)
			Thread.sleep(20);
		stream.closeAndWait();

		assertEquals("start:gone stop:gone start:missing stop:missing start:song stop:song ", events.toString());
		// the song's frames went to the publisher with their file timecodes (the last, 39, at 1018 ms); the live
		// stream's receiver takes them in only under a licence, which stays in force
		assertEquals(1018, publisher.getLastAudioTimecode());
		assertEquals(1018, publisher.getMaxTimecode());
	}
}
