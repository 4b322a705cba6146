package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.MediaReaderTestSetup;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/**
 * The RTMP calls of connected clients reaching ModuleCore: createStream, publish and play through the application
 * instance's module functions, getStreamLength directly.
 * The application's module list, ModuleUtils.addModuleToApp's return-type check and the vhost's stream types stand
 * behind hidden strings, so the test adds ModuleCore's functions and a live stream type as they would have.
 */
public class ModuleCoreTest
{
	/** An AMF0 command message on a stream channel: name, call id, null, then the arguments. */
	private static RequestFunction call(int src, String name, double callId, String... args)
	{
		AMFDataList call = new AMFDataList();
		call.add(name);
		call.add(new AMFDataItem(callId));
		call.add(new AMFDataItem());
		for (String arg : args)
			call.add(arg);
		byte[] body = call.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(20);
		function.setSrc(src);
		function.setSize(body.length);
		function.addData(body, 0, body.length);
		return function;
	}

	/** The result a client's call left: the AMF values after the chunk's 12-byte header. */
	private static AMFDataList result(Client client) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] bytes = out.toByteArray();
		return new AMFDataList(bytes, 12, bytes.length - 12);
	}

	/** getStreamLength with a mixed array of names answers each name's length; the default extension is MP3 here. */
	@Test
	public void getStreamLengthOfSeveralNames() throws Exception
	{
		File dir = Files.createTempDirectory("vod").toFile();
		try
		{
			MediaReaderMP3Test.writeMP3(new File(dir, "song.mp3"));
			MediaReaderTestSetup setup = new MediaReaderTestSetup(dir, "mp3", MediaReaderTestSetup.MP3.class.getName());
			MediaReaderItem readerItem = new MediaReaderItem(MediaStream.BASE_STREAM_EXT, MediaReaderTestSetup.MP3.class.getName());
			readerItem.setFileExtension("mp3");
			setup.vhost.getMediaReaders().getMediaReaderDefs().put(readerItem.getName(), readerItem);
			Client client = new Client(setup.vhost, 1);
			client.setAppInstance(setup.appInstance);

			AMFDataList params = new AMFDataList();
			params.add("getStreamLength");
			params.add(new AMFDataItem(2.0));
			params.add(new AMFDataItem());
			AMFDataMixedArray names = new AMFDataMixedArray();
			names.put("0", "missing");
			names.put("1", "song");
			params.add(names);
			ModuleCore.getStreamLength(client, null, params);
			AMFDataArray lengths = (AMFDataArray)result(client).get(3);
			assertEquals(2, lengths.size());
			assertEquals(0.0, ((AMFDataItem)lengths.get(0)).doubleValue(), 0);
			assertEquals(1.045, ((AMFDataItem)lengths.get(1)).doubleValue(), 0.0005);
		}
		finally
		{
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	@Test
	public void createStreamPublishAndPlayReachModuleCore() throws Exception
	{
		File home = Files.createTempDirectory("vhost").toFile();
		IVHost vhost = VHostSingleton.getInstance("moduleTestVHost", true);
		VHostSingleton.init("moduleTestVHost", home.getPath());
		File appDir = new File(Application.getApplicationPath(vhost, "moduleTestApp"));
		try
		{
			assertTrue(appDir.mkdirs());
			IApplicationInstance appInstance = vhost.getApplication("moduleTestApp").getAppInstance("inst1");
			for (String name : new String[] {"createStream", "publish", "play"})
				appInstance.getModFunctions().add(name, new ModuleFunction(ModuleCore.class,
					ModuleCore.class.getMethod(name, IClient.class, RequestFunction.class, AMFDataList.class), name, null));
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
			Client client = new Client(vhost, 1);
			client.setAppInstance(appInstance);
			client.setStreamType("live");

			RequestProcessFunctions.processFunctions(vhost, client, List.of(call(0, "createStream", 2.0)));
			assertNotNull(appInstance.getStreams().getStream(client, 1));
			AMFDataList result = result(client);
			assertEquals("_result", result.getString(0));
			assertEquals(2.0, result.getDouble(1), 0);
			assertEquals(1.0, result.getDouble(3), 0);

			// the client publishes on the new stream: it takes the name and is found by it
			RequestProcessFunctions.processFunctions(vhost, client, List.of(call(1, "publish", 0.0, "s1", "live")));
			IMediaStream stream = appInstance.getStreams().getStream(client, 1);
			assertEquals("s1", stream.getName());
			assertTrue(stream.isOpen() && stream.isSendPublishStopLogEvent());
			assertFalse(stream.isRecord());
			assertSame(stream, appInstance.getStreams().getStream("s1"));

			// a second client plays it
			Client player = new Client(vhost, 2);
			player.setAppInstance(appInstance);
			player.setStreamType("live");
			RequestProcessFunctions.processFunctions(vhost, player, List.of(call(0, "createStream", 2.0), call(1, "play", 0.0, "s1")));
			IMediaStream playStream = appInstance.getStreams().getStream(player, 1);
			assertTrue(playStream.isPlaying());
			assertEquals("s1", playStream.getName());
		}
		finally
		{
			VHostSingleton.shutdown("moduleTestVHost");
			for (File dir : new File[] {home, appDir})
			{
				if (dir.exists())
					Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}
}
