/*
 * Writes a Tracks group with one audio track entry through WebMWriterUtils, starting 5 bytes into
 * the output, then parses it back with WebMReaderParser and checks each value the parser reports
 * against what went in. A second test sends video and audio codec info through WebMUtils into
 * track entries that sit behind 64 bytes of room, and reads that info back from the same offset.
 */
package com.lanteza.wms.mediawriter.webm;

import static org.junit.Assert.*;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;

import org.junit.Test;

public class WebMTrackRoundTripTest
{
	/**
	 * Keeps what the parser's callbacks report for a track; a field whose callback never comes
	 * keeps its default, such as 0 or null.
	 */
	static class Track extends WebMReaderParserNotifyBase
	{
		long number;
		String codecId;
		String name;
		byte[] codecPrivate;
		double sampleRate;
		long channels;
		long width;

		@Override
		public void onTrack(long trackNumber, long trackUid, byte[] codecConfig, long defaultDuration, String codecId, String trackName, byte[] codecPrivate)
		{
			this.number = trackNumber;
			this.codecId = codecId;
			this.name = trackName;
			this.codecPrivate = codecPrivate;
		}

		@Override
		public void onTrackAudio(double outputSampleRate, double inputSampleRate, long channels, long bitDepth)
		{
			this.sampleRate = outputSampleRate;
			this.channels = channels;
		}

		@Override
		public void onTrackVideo(long trackNumber, long trackUid, long pixelWidth, long pixelHeight, long[] durations, double frameRate, boolean stereo)
		{
			this.width = pixelWidth;
		}
	}

	@Test
	public void aTrackEntryWrittenWithRoomForAHeaderParsesBack()
	{
		// 300 bytes of i cast to byte, so 0 to 255 and then 0 to 43 again; at over 127 bytes the
		// element's size also needs two bytes.
		byte[] config = new byte[300];
		for (int i = 0; i < config.length; i++)
			config[i] = (byte)i;
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < 127; i++) // 127 is the first size that takes two bytes
			name.append('n');

		WebMWriterOutputStream out = new WebMWriterOutputStream(16);
		// Leaves 5 bytes of room before the first element; parsing later starts at offset 5, and
		// the first of those bytes must still be 0.
		out.setPosition(5);
		WebMWriterGroupItem segment = null;
		WebMWriterUtils.writeGroupStart(out, WebMReaderParser.ID_SEGMENT, 0x00FFFFFFFFFFFFFFL); // unknown size
		// The Tracks group is held in segment; each push returns the item its pop takes, so the
		// pops below close audio, then the entry, then Tracks, innermost first.
		segment = WebMWriterUtils.pushGroupStart(out, WebMReaderParser.ID_TRACKS);
		WebMWriterGroupItem entry = WebMWriterUtils.pushGroupStart(out, WebMReaderParser.ID_TRACKENTRY);
		WebMWriterUtils.writeUnsignedInt(out, WebMReaderParser.ID_TRACKNUMBER, 2);
		WebMWriterUtils.writeBytes(out, WebMReaderParser.ID_TRACKUID, WebMWriterUtils.generateUUID());
		WebMWriterUtils.writeString(out, WebMReaderParser.ID_CODECID, "A_OPUS");
		WebMWriterUtils.writeString(out, WebMReaderParser.ID_NAME, name.toString());
		WebMWriterUtils.writeBytes(out, WebMReaderParser.ID_CODECPRIVATE, config);
		WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(out, WebMReaderParser.ID_AUDIO);
		WebMWriterUtils.writeUnsignedInt(out, WebMReaderParser.ID_CHANNELS, 2);
		WebMWriterUtils.writeDouble(out, WebMReaderParser.ID_SAMPLINGFREQUENCY, 48000);
		WebMWriterUtils.popGroupStart(out, audio);
		WebMWriterUtils.popGroupStart(out, entry);
		WebMWriterUtils.popGroupStart(out, segment);
		byte[] data = out.getBuffer(true);
		assertEquals(0, data[0]);

		Track track = new Track();
		WebMReaderContext context = new WebMReaderContext();
		context.setParserListener(track);
		// The reader covers data from offset 5 to its end, and the length given is what lies
		// behind that offset.
		WebMReaderParser.parseTracks(new WebMRandomAccessReaderBuffer(data, 5, data.length), context, data.length - 5);

		assertEquals(2, track.number);
		assertEquals("A_OPUS", track.codecId);
		assertEquals(name.toString(), track.name);
		assertArrayEquals(config, track.codecPrivate);
		assertEquals(2, track.channels);
		assertEquals(48000.0, track.sampleRate, 0.0);
		// The entry has no Video group, so the width keeps its default of 0.
		assertEquals(0, track.width);
	}

	@Test
	public void aTrackEntryAfterRoomForAHeaderGivesBackItsCodecInfo()
	{
		// track entries written after 64 bytes of room, read from there to their end
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		byte[] data = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 64);
		// Read back from offset 64, the end of the room, for the bytes behind it; the video width
		// comes back as the 640 given as display width.
		video = WebMUtils.webmTrackToVideoCodecConfig(data, 64, data.length - 64);
		assertEquals(640, video.getDisplayWidth());
		assertEquals(640, video.getVideoWidth());

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		data = WebMUtils.audioCodecConfigToWebMTrack(audio, 2, 64);
		assertEquals(48000, WebMUtils.webmTrackToAudioCodecConfig(data, 64, data.length - 64).getAudioSampleFrequency());
	}
}
