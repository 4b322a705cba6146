package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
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
 * An RTMP call of a connected client reaching ModuleCore through the application instance's module functions.
 * The module list of Application.xml, ModuleUtils.addModuleToApp's return-type check and the stream types of
 * Streams.xml are hidden strings, so the test adds ModuleCore's function and a live stream type as they would have.
 */
public class ModuleCoreTest
{
	@Test
	public void createStreamIsAnsweredWithTheNewStreamsId() throws Exception
	{
		File home = Files.createTempDirectory("vhost").toFile();
		IVHost vhost = VHostSingleton.getInstance("moduleTestVHost", true);
		VHostSingleton.init("moduleTestVHost", home.getPath());
		File appDir = new File(Application.getApplicationPath(vhost, "moduleTestApp"));
		try
		{
			assertTrue(appDir.mkdirs());
			IApplicationInstance appInstance = vhost.getApplication("moduleTestApp").getAppInstance("inst1");
			appInstance.getModFunctions().add("createStream", new ModuleFunction(ModuleCore.class,
				ModuleCore.class.getMethod("createStream", IClient.class, RequestFunction.class, AMFDataList.class), "createStream", null));
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
			Client client = new Client(vhost, 1);
			client.setAppInstance(appInstance);
			client.setStreamType("live");

			AMFDataList call = new AMFDataList();
			call.add("createStream");
			call.add(new AMFDataItem(2.0));
			call.add(new AMFDataItem());
			byte[] body = call.serialize();
			RequestFunction function = new RequestFunction();
			function.setType(20);
			function.setSize(body.length);
			function.addData(body, 0, body.length);
			RequestProcessFunctions.processFunctions(vhost, client, List.of(function));

			assertNotNull(appInstance.getStreams().getStream(client, 1));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			client.getRespFunctions().output(out, 4096);
			byte[] bytes = out.toByteArray();
			AMFDataList result = new AMFDataList(bytes, 12, bytes.length - 12); // after the chunk's 12-byte header
			assertEquals("_result", result.getString(0));
			assertEquals(2.0, result.getDouble(1), 0);
			assertEquals(1.0, result.getDouble(3), 0);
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
