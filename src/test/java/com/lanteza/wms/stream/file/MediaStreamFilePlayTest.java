package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.MediaReaderTestSetup;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A client plays a file: its stream (of a type whose player is MediaStreamFilePlay) plays the playlist of its play
 * requests through PlaylistPlayer and the vhost's media reader into the client's output. The stream type and reader
 * lists come from configs whose tags are hidden: the test adds the items they give; the client is set connected,
 * as its connect would leave it.
 */
public class MediaStreamFilePlayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void playsTheFramesOfAnMP3FileToTheClient() throws Exception
	{
		// in order, as far ahead of real time as the buffer allows, until the file ends
		StringBuilder all = new StringBuilder();
		for (int f = 0; f < MediaReaderMP3Test.FRAMES; f++)
			all.append(f).append(' ');
		assertEquals(all.toString(), framesSent(0));
	}

	@Test
	public void aPlayStartSeeksToTheFrameOfThatTime() throws Exception
	{
		// 500 ms lies in frame 19 (1152 samples, 26.12 ms a frame)
		assertTrue(framesSent(500), framesSent(500).startsWith("19 20 21 "));
	}

	// the frame numbers the client gets when it plays the file from playStart (ms)
	private String framesSent(double playStart) throws Exception
	{
		File dir = tmp.newFolder();
		MediaReaderMP3Test.writeMP3(new File(dir, "song.mp3"));
		MediaReaderTestSetup setup = new MediaReaderTestSetup(dir, "mp3", MediaReaderTestSetup.MP3.class.getName());
		setup.vhost.getStreamTypes().getStreamDefs().put("default", new StreamItem("default", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		Client client = new Client(setup.vhost, 9);
		client.init(setup.appInstance);
		client.setStreamType("default");
		client.setIsConnected(true);

		IMediaStream stream = setup.appInstance.getStreams().getStream(client, 1, true);
		IMediaStreamPlay player = stream.getPlayer();
		assertTrue(player instanceof MediaStreamFilePlay);
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName("song", null, "mp3", "", playStart, -1, 1);
		client.addPlayStreams(stream);
		player.startPlay();
		assertTrue(player.play());
		assertEquals(1.045, player.length(), 0.001);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long until = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < until && !frames(out.toByteArray()).endsWith(" 39 "))
		{
			player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), new long[8]);
			Thread.sleep(20);
		}
		player.close();
		return frames(out.toByteArray());
	}

	// the frame number after each MP3 frame header in the output
	private static String frames(byte[] data)
	{
		StringBuilder frames = new StringBuilder();
		for (int i = 0; i + 4 < data.length; i++)
			if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xFB && (data[i + 2] & 0xFF) == 0x90 && data[i + 3] == 4)
				frames.append(data[i + 4]).append(' ');
		return frames.toString();
	}
}
