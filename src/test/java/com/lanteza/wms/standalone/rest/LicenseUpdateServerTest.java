/*
 * Starts a RESTLicenseUpdateServer on loopback with basic authentication and a user written into
 * the temporary home, then calls its /restinfo resource twice. With that user's credentials it
 * answers JSON reporting the licence as not valid; without credentials it refuses with 401.
 */
package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.*;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RESTServerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.data.MediaType;
import org.restlet.resource.ResourceException;

public class LicenseUpdateServerTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void licenseUpdateServerAnswersItsRestInfo() throws Exception
	{
		RESTServerTest.addUser(home.getRoot(), "admin", "secret");
		RESTConfig config = new RESTConfig();
		config.setEnable(true);
		config.setIpAddress("127.0.0.1");
		// Port 0 leaves the choice to the system, and the bound port is read back through
		// getActualPort.
		config.setPort(0);
		config.setBasicAuthEnabled(true);
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(ConfigBase.wowzaBasePath, config);
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getServers().get(0).getActualPort() + "/restinfo";
			String json = new WMSClientResource(url, RESTServerTest.user("admin", "secret", false)).get(MediaType.APPLICATION_JSON).getText();
			assertTrue(json, json.contains("\"licenseValid\":false"));
			try
			{
				new WMSClientResource(url, null).get(MediaType.APPLICATION_JSON);
				fail("a request without credentials is let in");
			}
			catch (ResourceException e)
			{
				assertEquals(401, e.getStatus().getCode());
			}
		}
		finally
		{
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop();
		}
	}
}
