package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transcoder of a published stream is made by class name from the vhost's transcoder list (its config tags are
 * hidden, so the test fills the list as the config would) and runs to its licence check, which no build here passes:
 * neither the live transcoder nor the VOD transcoding of an HTTP session of that application comes to be.
 */
public class LiveStreamTranscoderTest
{
	@BeforeClass
	public static void loadNativeStandIn()
	{
		// what the native library list would have loaded (its file name is hidden); without it the transcoder fails before its licence check
		System.load(new File(Bootstrap.getNativeLibPath(), "libtranscoder-standin.so").getAbsolutePath());
	}

	@Test
	public void transcoderOfAPublishedStreamStopsAtItsLicenceCheck()
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());
		vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put(item.getName(), item);
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setLiveStreamTranscoderList("transcoder");
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("myStream");
		IMediaStream stream = publisher.getStream();

		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		try
		{
			assertNull(LiveStreamTranscoderFactory.createInstance(stream, item, 1));
			// its licence check throws a LicensingException, or fails first forming its message (a hidden string)
			assertTrue(log.toString(), log.toString().contains(LicensingException.class.getName()) || log.toString().contains(RTMPRequestAdapter.class.getName() + ".fN"));

			HTTPStreamerSessionSanJose httpSession = new HTTPStreamerSessionSanJose();
			httpSession.setStream(stream);
			assertNull(TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession));
		}
		finally
		{
			Logger.getRootLogger().removeAppender(appender);
			publisher.unpublish();
		}
	}
}
