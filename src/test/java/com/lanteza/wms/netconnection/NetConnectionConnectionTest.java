/*
 * Tries twice to open an SSL connection from a vhost's NetConnectionConnection to a loopback
 * listener while the key store path names a file that does not exist. Each attempt must return a
 * null session rather than a session made without SSL.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Outgoing connections a vhost makes for its NetConnections.
 */
public class NetConnectionConnectionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void secureConnectionWhoseKeyStoreCannotLoadIsNotMadeInTheClear() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back for connect.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			HostPortSSLConfig sslConfig = new HostPortSSLConfig();
			sslConfig.setKeyStorePath(new File(tmp.getRoot(), "missing.jks").getPath());
			sslConfig.setKeyStorePass("password");
			NetConnectionConnection connection = new VHost("netConnectionTestVHost").getNetConnectionConnection();
			for (int i = 0; i < 2; i++) // the first attempt and the next one with the same settings
			{
				IoSession session = connection.connect(null, "127.0.0.1", server.getLocalPort(), true, sslConfig, 2000, new IoHandlerAdapter());
				// A session made anyway is closed and its accepted socket taken and closed before
				// the null check fails, so nothing is left open.
				if (session != null)
				{
					session.close().join();
					try (Socket accepted = server.accept()) { }
				}
				assertNull(session);
			}
		}
	}
}
