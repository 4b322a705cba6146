package com.lanteza.wms.livestreamrecord;

import static org.junit.Assert.*;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.livestreamrecord.http.HTTPLiveStreamRecord;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMediaWriter;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.LiveStreamPlayTest;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The live stream record control provider on a host port of a started vhost, and the recording its start and stop
 * actions make through the vhost's live stream record manager. The host port, its providers and the stream types
 * stand behind hidden config tags, so the test sets them up as the config would. Over HTTP the provider sends its
 * bare path on to its page; the names of its action, stream and output parameters are hidden (no request parameter is
 * found under them) and its page stops at the hidden charset of its template, so the test makes the manager calls
 * that the actions make.
 */
public class HTTPLiveStreamRecordTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Setup implements IVHostNotify
	{
		int port;
		HostPort hostPort;

		public void onVHostInit(IVHost vhost)
		{
			((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
			vhost.getStreamTypes().getStreamDefs().put("source", new StreamItem("source", LiveStreamPlayTest.Source.class.getName(), null));
			hostPort = new HostPort();
			hostPort.setIpAddress("127.0.0.1");
			hostPort.setPort(port);
			HTTPLiveStreamRecord provider = new HTTPLiveStreamRecord();
			provider.setRequestFilters("livestreamrecord*");
			hostPort.addHttpProvider(provider);
			vhost.getHostPortsList().add(hostPort);
		}

		public void onVHostCreate(IVHost vhost) { }
		public void onVHostShutdownStart(IVHost vhost) { }
		public void onVHostShutdownComplete(IVHost vhost) { }
		public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) { }
	}

	/** A GET as ServerHandler.dispatchRequest hands it on, behind the licence check of ServerHandler.handleMessage. */
	private static RtmpResponseMessage request(IVHost vhost, HostPort hostPort, String path)
	{
		byte[] header = ("GET /" + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setMethod("GET");
		request.setPath(path);
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(request, response);
		return response;
	}

	private static AMFPacket packet(int type, long timecode, int seq, int... bytes)
	{
		AMFPacket packet = new AMFPacket(type, 1, bytes.length);
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}

	@Test
	public void recordControlRecordsALiveStreamToAFlvFile() throws Exception
	{
		Bootstrap.initLogging();
		Setup setup = new Setup();
		try (ServerSocket socket = new ServerSocket(0))
		{
			setup.port = socket.getLocalPort();
		}
		VHostSingleton.addVHostListener(setup);
		try
		{
			Server server = Server.getInstance();
			VHostItem item = new VHostItem();
			item.setName("recordTestVHost");
			item.setConfigDir(tmp.newFolder("vhost").getPath());
			server.getVHostList().getVHostMap().put(item.getName(), item);
			server.start();
			IVHost vhost = VHostSingleton.getInstance("recordTestVHost");

			// the provider's bare path is sent on to its page
			assertEquals(302, request(vhost, setup.hostPort, "livestreamrecord").getResponseCode());

			IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
			appInstance.setStreamStorageDir(tmp.newFolder("content").getPath());
			// started before the stream is published, the recording waits for its publish (as ModuleCore tells it)
			File out = tmp.newFolder("recordings");
			StreamRecorderParameters params = new StreamRecorderParameters(appInstance);
			params.outputPath = out.getPath();
			vhost.getLiveStreamRecordManager().startRecording(appInstance, "cam", params);
			IStreamRecorder recorder = vhost.getLiveStreamRecordManager().getRecorder(appInstance, "cam");
			assertEquals(0, recorder.getRecorderState());
			LiveStreamPlayTest.Source source = (LiveStreamPlayTest.Source)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "source");
			source.setOpen(true);
			source.setName("cam");
			// a video frame before the key frame, the key frame, MP3 audio and one more frame
			source.packets.add(packet(9, 960, 0, 0x27, 1, 0, 0, 0, 7));
			source.packets.add(packet(9, 1000, 1, 0x17, 1, 0, 0, 0, 1));
			source.packets.add(packet(8, 1010, 2, 0x2F, 0xFF, 0xFB, 0x90, 0x04, 2));
			source.packets.add(packet(9, 1040, 3, 0x27, 1, 0, 0, 0, 3));
			source.notifyActionPublish("cam", false, false);
			long deadline = System.currentTimeMillis() + 5000;
			while (recorder.getCurrentDuration() < 40 && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			assertEquals(2, recorder.getRecorderState());
			vhost.getLiveStreamRecordManager().stopRecording(appInstance, "cam");
			assertEquals(1, recorder.getRecorderState());
			assertNull(vhost.getLiveStreamRecordManager().getRecorder(appInstance, "cam"));

			// the file: from the key frame on, its timecodes from there
			File file = new File(recorder.getCurrentFile());
			assertEquals(out.getCanonicalFile(), file.getParentFile().getCanonicalFile());
			assertEquals("[9@0:1, 8@10:2, 9@40:3]", tags(file));
		}
		finally
		{
			VHostSingleton.removeApplicationListener(setup);
			Server.getInstance().stop();
		}
	}

	/** a recorder made on a stream that writes through the vhost's FLV media writer: a new file from the key frame on, its timecodes from there */
	@Test
	public void aMediaWriterRecorderWritesTheStreamToANewFile() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("source", new StreamItem("source", LiveStreamPlayTest.Source.class.getName(), null));
		vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder("content").getPath());
		LiveStreamPlayTest.Source source = (LiveStreamPlayTest.Source)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "source");
		source.setOpen(true);
		source.setName("cam");
		source.packets.add(packet(9, 1000, 0, 0x17, 1, 0, 0, 0, 1));
		source.packets.add(packet(9, 1040, 1, 0x27, 1, 0, 0, 0, 2));
		source.packets.add(packet(8, 1050, 2, 0x2F, 0xFF, 0xFB, 0x90, 0x04, 3));
		source.packets.add(packet(9, 1080, 3, 0x27, 1, 0, 0, 0, 4));
		source.packets.add(packet(9, 1120, 4, 0x27, 1, 0, 0, 0, 5));
		LiveStreamRecorderMediaWriter writer = new LiveStreamRecorderMediaWriter();
		writer.init(appInstance);
		writer.setMediaWriterType("flv");
		writer.startRecording(source, false);
		long deadline = System.currentTimeMillis() + 5000;
		while (writer.getRecorderState() == 0 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		writer.stopRecording();
		assertEquals("[9@0:1, 9@40:2, 8@50:3, 9@80:4, 9@120:5]", tags(source.getStreamFileForWrite()));
	}

	/** the file's media tags, type@timecode:last byte */
	private static String tags(File file) throws Exception
	{
		List<String> tags = new ArrayList<String>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			assertTrue(FLVUtils.readHeader(in));
			AMFPacket tag;
			while ((tag = FLVUtils.readChunk(in)) != null)
				if (tag.getType() != 18 && tag.getSize() > 0)
					tags.add(tag.getType() + "@" + tag.getTimecode() + ":" + tag.getData()[tag.getSize() - 1]);
		}
		return tags.toString();
	}

	/** names put into the control page (stream, application, messages) go through HTMLEncode; the page itself stops at its hidden charset */
	@Test
	public void namesForThePageAreHtmlEscaped()
	{
		assertEquals("cam &lt;1&gt; &amp; &quot;2&quot;", HTTPLiveStreamRecord.HTMLEncode("cam <1> & \"2\""));
		assertEquals("live", HTTPLiveStreamRecord.HTMLEncode("live"));
		// the stream manager's page encodes its names and messages the same way
		assertEquals("cam &lt;1&gt; &amp; &quot;2&quot;", HTTPStreamManager.HTMLEncode("cam <1> & \"2\""));
	}
}
