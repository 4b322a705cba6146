package com.lanteza.wms.transcoder.vod;

import static org.junit.Assert.*;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A VOD session's transcoding: the template (its tags are hidden, so the test builds what it would have given)
 * turned into the destinations of the requested name group, indexed by the HDS session, and the encoded
 * destination's codec config asked of a VOD encoder, which the native stand-in cannot make.
 */
public class TranscoderVODSessionTest
{
	@BeforeClass
	public static void loadNativeStandIn()
	{
		// what the native library list of the native folder would have loaded (its file name is hidden)
		System.load(new File(Bootstrap.getNativeLibPath(), "libtranscoder-standin.so").getAbsolutePath());
	}

	private static TranscoderStreamDestination destination(TranscoderStream stream, String name, int videoCodec, int videoBitrate, int audioCodec, int audioBitrate)
	{
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName(name);
		TranscoderStreamDestinationVideo video = destination.addVideo();
		video.setCodec(videoCodec);
		video.setBitrate(videoBitrate);
		video.setFrameSizeHeight(360);
		video.setFrameSizeFitMode(TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT);
		video.init(destination);
		TranscoderStreamDestinationAudio audio = destination.addAudio();
		audio.setCodec(audioCodec);
		audio.setBitrate(audioBitrate);
		audio.init(destination);
		stream.putDestination(name, destination);
		return destination;
	}

	@Test
	public void vodTranscodeOffersTheNameGroupsDestinations()
	{
		TranscoderStream stream = new TranscoderStream();
		destination(stream, "360p", 7, 850000, TranscoderStream.TRANSCODING_PASSTHROUGH, 0);
		destination(stream, "aac", TranscoderStream.TRANSCODING_DISABLE, 0, 10, 96000);
		destination(stream, "source", TranscoderStream.TRANSCODING_PASSTHROUGH, 0, TranscoderStream.TRANSCODING_PASSTHROUGH, 0);
		TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
		nameGroup.setName("abr");
		for (String memberName : new String[] {"360p", "aac"})
		{
			TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
			member.setName(memberName);
			nameGroup.addMember(member);
		}
		stream.getNameGroups().addNameGroup(nameGroup);

		TranscoderVODContext context = new TranscoderVODContext(null);
		try
		{
			HTTPStreamerSessionSanJose httpSession = new HTTPStreamerSessionSanJose();
			TranscoderVODSession vodSession = new TranscoderVODSession(context, httpSession, null, stream);
			httpSession.setTranscoderVODSession(vodSession);

			// what the HDS index found in the file
			MediaCodecInfoVideo sourceVideo = new MediaCodecInfoVideo();
			sourceVideo.setCodecId(7);
			sourceVideo.setDisplayWidth(1280);
			sourceVideo.setDisplayHeight(720);
			sourceVideo.setFrameRate(25.0);
			vodSession.setSourceVideoInfo(sourceVideo, 2000000);
			MediaCodecInfoAudio sourceAudio = new MediaCodecInfoAudio();
			sourceAudio.setCodecId(10);
			vodSession.setSourceAudioInfo(sourceAudio, 128000);

			vodSession.index(null, "abr");

			Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
			for (TranscoderVODDestination destination : vodSession.getVODDestinations())
				destinations.put(destination.getStreamDestination().getName(), destination);
			assertEquals(Set.of("360p", "aac"), destinations.keySet());
			TranscoderVODDestination rendition360p = destinations.get("360p");
			assertEquals(640, rendition360p.getVideoFrameSizeHolder().getActualWidth());
			assertEquals(360, rendition360p.getVideoFrameSizeHolder().getActualHeight());
			assertFalse(rendition360p.isAudioOnly());
			assertTrue(destinations.get("aac").isAudioOnly());
			assertNull(destinations.get("aac").getVideoFrameSizeHolder());

			// the HDS session indexed them by bitrate: the source audio passed through plus the encoded video, and the AAC rendition
			assertEquals(Set.of("978000", "96000"), new HashSet<String>(httpSession.getTranscoderVODIndexDestinationsOrder()));
		}
		finally
		{
			context.shutdown();
		}
	}
}
