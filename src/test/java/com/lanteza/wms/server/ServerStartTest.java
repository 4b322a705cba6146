package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.modeler.Registry;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * The start and stop of the server. The vhost list, the host port, the command interface port and the applications
 * folder stand behind hidden config tags and paths, so the test sets them up as the config files and an install
 * would.
 */
public class ServerStartTest
{
	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	static boolean canConnect(int port)
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static class Listener implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
	{
		List<String> events = new ArrayList<String>();
		int streamingPort = 0;
		int commandPort = 0;

		public void onServerCreate(IServer server) { events.add("create"); }
		public void onApplicationCreate(IApplication application) { events.add("appCreate"); }
		public void onApplicationDestroy(IApplication application) { events.add("appDestroy"); }
		public void onApplicationInstanceCreate(IApplicationInstance appInstance) { events.add("instanceCreate"); }
		public void onApplicationInstanceDestroy(IApplicationInstance appInstance) { events.add("instanceDestroy"); }

		public void onServerConfigLoaded(IServer server)
		{
			events.add("configLoaded");
			HostPort commandHostPort = new HostPort();
			commandHostPort.setIpAddress("127.0.0.1");
			commandHostPort.setPort(commandPort);
			server.setCommandInterfaceHostPort(commandHostPort);
		}
		public void onServerInit(IServer server) { events.add("init"); }
		public void onServerShutdownStart(IServer server) { events.add("shutdownStart"); }
		public void onServerShutdownComplete(IServer server) { events.add("shutdownComplete"); }
		public void onVHostCreate(IVHost vhost) { events.add("vhostCreate"); }
		public void onVHostShutdownStart(IVHost vhost) { }
		public void onVHostShutdownComplete(IVHost vhost) { events.add("vhostShutdown"); }
		public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) { }

		public void onVHostInit(IVHost vhost)
		{
			HostPort hostPort = new HostPort();
			hostPort.setIpAddress("127.0.0.1");
			hostPort.setPort(streamingPort);
			vhost.getHostPortsList().add(hostPort);
		}
	}

	@Test
	public void serverStartsItsVHostsAndHostPortsAndStopsThem() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile(); // the server writes its stats there
		System.setProperty(Bootstrap.PROPERTY_HOME, home.getPath());
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getRootLogger().addAppender(appender);

		Listener listener = new Listener();
		listener.streamingPort = freePort();
		int commandPort = listener.commandPort = freePort();
		VHostSingleton.addVHostListener(listener);
		File vhostDir = Files.createTempDirectory("vhost").toFile();
		File appDir = null;
		try
		{
			Server server = Server.getInstance();
			server.addServerListener(listener);
			VHostItem item = new VHostItem();
			item.setName("startTestVHost");
			item.setConfigDir(vhostDir.getPath());
			server.getVHostList().getVHostMap().put(item.getName(), item);

			server.start();
			assertTrue(server.isVHostRunning("startTestVHost"));
			assertEquals(item.getConfigDir(), VHostSingleton.getInstance("startTestVHost").getHomePath());
			assertTrue(canConnect(listener.streamingPort));
			assertEquals(List.of("create", "configLoaded", "vhostCreate", "init"), listener.events);
			assertTrue(log.toString(), log.toString().contains("Server: started"));
			// the admin agent runs on every start, remote JMX or not: it has described the server's components for JMX
			assertNotNull(Registry.getRegistry(null, null).findManagedBean(Server.class.getName()));

			// the command interface answers over TCP; with no admin GUID (it comes with a licence) it authorizes nothing
			try (Socket socket = new Socket("127.0.0.1", commandPort))
			{
				OutputStream out = socket.getOutputStream();
				out.write("GET /?command=status HTTP/1.0\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				InputStream in = socket.getInputStream();
				String response = new String(in.readNBytes(12), StandardCharsets.ISO_8859_1);
				assertEquals("HTTP/1.0 404", response);
			}

			// behind the authorization: a vhost stop names no vhost, so nothing stops (the status command's reply
			// charset is a hidden string, so it ends in a 500 and is left out here)
			CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
			request.setRequestLine("GET / HTTP/1.0");
			CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
			new CommandInterfaceCommandVHostStop().invoke(request, response);
			assertEquals(400, response.getResponseCode());
			assertTrue(server.isVHostRunning("startTestVHost"));

			// an application and its instance are made on first use when the application's folder exists; with no licence
			// their connection notifiers (licence machinery) fail, so they get no init and no create notifications
			IVHost vhost = VHostSingleton.getInstance("startTestVHost");
			assertNull(vhost.getApplication("startTestApp"));
			appDir = new File(Application.getApplicationPath(vhost, "startTestApp"));
			assertTrue(appDir.mkdirs());
			vhost.addApplicationListener(listener);
			IApplication application = vhost.getApplication("startTestApp");
			application.addApplicationInstanceListener(listener);
			IApplicationInstance appInstance = application.getAppInstance("inst1");
			assertNotNull(appInstance);
			assertSame(appInstance, vhost.getApplication("startTestApp").getAppInstance("inst1"));
			assertTrue(vhost.isApplicationLoaded("startTestApp"));

			Bootstrap.stopServer();
			assertFalse(server.isVHostRunning("startTestVHost"));
			assertFalse(canConnect(listener.streamingPort));
			assertFalse(canConnect(commandPort));
			assertEquals(List.of("create", "configLoaded", "vhostCreate", "init", "shutdownStart", "instanceDestroy", "appDestroy", "vhostShutdown", "shutdownComplete"), listener.events);
			assertTrue(log.toString().contains("Server: stopped"));
			assertNotSame(server, Server.getInstance());
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
			Logger.getRootLogger().removeAppender(appender);
			Server.getInstance().stop();
			System.clearProperty(Bootstrap.PROPERTY_HOME);
			for (File dir : new File[] {home, vhostDir, appDir})
			{
				if (dir != null && dir.exists())
					Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}
}
