package com.lanteza.wms.pushpublish;

import static org.junit.Assert.*;

import com.lanteza.util.MultiMap;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * ModulePushPublish on an application instance: its stream watcher follows the instance's published streams and
 * starts the push sessions that the map file gives a stream. Its onAppStart is called as the module list would (the
 * module functions' names are hidden), and the map file's lines and keys are hidden, so the test puts the stream's
 * entry into the module's map and an RTP profile into the vhost's push publish context. The path stops in
 * startSessions: the entry's profile name is read under a hidden key, and PushPublishUtils finds no value under an
 * empty key, so the module warns and goes on; behind that, every push publisher's constructor (PushPublishBase)
 * reads a hidden system property and throws.
 */
public class ModulePushPublishTest
{
	@SuppressWarnings("unchecked")
	@Test
	public void thePublishedStreamsMapEntryIsTakenUpAndDroppedWithIt() throws Exception
	{
		File home = Files.createTempDirectory("vhost").toFile();
		IVHost vhost = VHostSingleton.getInstance("pushTestVHost", true);
		VHostSingleton.init("pushTestVHost", home.getPath());
		File appDir = new File(Application.getApplicationPath(vhost, "pushTestApp"));
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		ModulePushPublish module = new ModulePushPublish();
		IApplicationInstance appInstance = null;
		try
		{
			assertTrue(appDir.mkdirs());
			appInstance = vhost.getApplication("pushTestApp").getAppInstance("inst1");
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
			HashMap<String, String> profile = new HashMap<String, String>();
			profile.put("", PushPublishRTP.class.getName());
			vhost.getPushPublishContext().putProfileData("rtp", profile);
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("", "rtp");
			Object map = module.getMap("cam");
			Field aliasEntries = map.getClass().getDeclaredField("aliasEntries");
			aliasEntries.setAccessible(true);
			((MultiMap<String, HashMap<String, String>>)aliasEntries.get(map)).put("cam", entry);
			Field runningStreamsField = ModulePushPublish.class.getDeclaredField("runningStreams");
			runningStreamsField.setAccessible(true);
			Map<String, ?> runningStreams = (Map<String, ?>)runningStreamsField.get(module);

			module.onAppStart(appInstance);
			Publisher publisher = Publisher.createInstance(appInstance);
			publisher.setStreamType("live");
			publisher.publish("cam");
			String lookup = "WARN " + appInstance.getContextStr() + "cam\n"; // startSessions' warning: no profile name in the entry
			for (int i = 0; i < 100 && !log.toString().contains(lookup); i++)
				Thread.sleep(50);
			assertTrue(log.toString(), log.toString().contains(lookup));
			assertTrue(runningStreams.containsKey("cam"));
			assertNull(appInstance.getPushPublishSessions(publisher.getStream()));

			publisher.unpublish();
			for (int i = 0; i < 100 && runningStreams.containsKey("cam"); i++)
				Thread.sleep(50);
			assertFalse(runningStreams.containsKey("cam"));
			publisher.close();
		}
		finally
		{
			Logger.getRootLogger().removeAppender(appender);
			if (appInstance != null)
				module.onAppStop(appInstance);
			VHostSingleton.shutdown("pushTestVHost");
			for (File dir : new File[] {home, appDir})
			{
				if (dir.exists())
					Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	@Test
	public void theSDPFilePointsAtTheDestination()
	{
		// one MPEG-TS stream: the session's connection and the stream's port
		RTPDestination stream = new RTPDestination();
		stream.setHost("127.0.0.1");
		stream.setStreamPort(10000);
		assertEquals("v=0\r\nc=IN IP4 127.0.0.1\r\nm=video 10000 RTP/AVP 33\r\n",
			RTPUtils.updateSDPDestination(stream, "v=0\nc=IN IP4 0.0.0.0\nm=video 0 RTP/AVP 33\n"));

		// audio and video apart: each media line its port, each media's connection its host, a multicast TTL kept
		RTPDestination split = new RTPDestination();
		split.setAudioHost("239.1.1.1");
		split.setAudioPort(10002);
		split.setVideoHost("239.1.1.2");
		split.setVideoPort(10004);
		assertEquals("m=audio 10002 RTP/AVP 97\r\nc=IN IP4 239.1.1.1/63\r\nm=video 10004 RTP/AVP 96\r\nc=IN IP4 239.1.1.2/63\r\n",
			RTPUtils.updateSDPDestination(split, "m=audio 0 RTP/AVP 97\r\nc=IN IP4 0.0.0.0/63\r\nm=video 0 RTP/AVP 96\r\nc=IN IP4 0.0.0.0/63\r\n"));
	}
}
