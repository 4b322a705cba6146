/*
 * Exercises the REST server and user configs. Users are written into a password file under a
 * temporary home, and a server with digest auth is started on a free port and queried over HTTP.
 * User saves are checked for how groups and passwords are stored, and an action resource is driven
 * directly through Restlet request and response objects. addUser must run before anything that
 * reads users, since it points the config base path at the fresh password file.
 */
package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.*;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.log4j.Log4jAction;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.resource.ResourceException;
import org.restlet.security.User;

public class RESTServerTest
{
	/**
	 * A new folder for each test, so the password file and users of one test do not reach the
	 * next.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// the REST users live in the password file the server home names (its file name is hidden: the home is the file)
	public static void addUser(File home, String name, String password) throws Exception
	{
		// createNewFile leaves an existing file untouched, so a second call for the same home
		// keeps the users already added.
		File passwords = new File(home, "admin.password");
		passwords.createNewFile();
		// A static field, so every later config call in the JVM uses this path until another
		// addUser changes it.
		ConfigBase.wowzaBasePath = passwords.getPath();
		UserConfig user = new UserConfig();
		user.setName(name);
		user.setPrivatePassword(password);
		assertTrue(UsersConfig.addUser(user).isSuccess());
	}

	public static WMSClientSecurity user(String name, String password, boolean digest)
	{
		WMSClientSecurity security = new WMSClientSecurity();
		security.setUsername(name);
		security.setPassword(password);
		security.setDigest(digest);
		// Digest and basic auth are set as opposites, so each client uses exactly one scheme.
		security.setBasicAuth(!digest);
		return security;
	}

	@Test
	public void restServerAnswersItsDigestUsersInJsonAndXml() throws Exception
	{
		addUser(home.getRoot(), "admin", "secret");
		RESTConfig config = new RESTConfig();
		config.setEnable(true);
		config.setIpAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the port actually bound is read back from the
		// first server to build the URL.
		config.setPort(0);
		config.setDigestEnabled(true);
		// The server reads its users from the password file path that addUser set.
		RESTServer server = new RESTServer(ConfigBase.wowzaBasePath, config);
		server.start();
		try
		{
			// the routes come from the annotations of the classes a package scan finds; the package name is hidden
			assertTrue(ResetletApplication.addAuthorizedRESTAPI(RESTInfoConfig.class));
			String url = "http://127.0.0.1:" + server.getServers().get(0).getActualPort() + "/restinfo";

			String json = new WMSClientResource(url, user("admin", "secret", true)).get(MediaType.APPLICATION_JSON).getText();
			assertTrue(json, json.contains("\"licenseValid\":true") && json.contains("\"centralConfig\":false"));
			String xml = new WMSClientResource(url, user("admin", "secret", true)).get(MediaType.APPLICATION_XML).getText();
			assertTrue(xml, xml.startsWith("<RESTInfo") && xml.contains("<LicenseValid>true</LicenseValid>"));

			try
			{
				// The same user with a wrong password must be refused; the client raises
				// ResourceException carrying the 401.
				new WMSClientResource(url, user("admin", "wrong", true)).get(MediaType.APPLICATION_JSON);
				fail("a wrong password is let in");
			}
			catch (ResourceException e)
			{
				assertEquals(401, e.getStatus().getCode());
			}
		}
		finally
		{
			// Stopped in finally so a failed assertion does not leave the server bound to its
			// port.
			server.stop();
		}
	}

	@Test
	public void userWhoIsNoAdminCannotGiveGroups() throws Exception
	{
		addUser(home.getRoot(), "bob", "secret");
		UserConfig bob = new UserConfig();
		bob.setName("bob");
		bob.getGroups().add("admin");
		bob.setSaveFieldList(new ArrayList<String>());
		// The acting user is bob, who belongs to no admin group. The save succeeds, but the admin
		// group he gave himself is not stored.
		bob.setUser(new User("bob"));
		assertTrue(bob.saveObject().isSuccess());
		assertFalse(UsersConfig.isMemberOf("bob", "admin"));

		// nor give a group to a user they add
		UserConfig eve = new UserConfig();
		eve.setName("eve");
		eve.setPassword("pw");
		eve.getGroups().add("admin");
		eve.setUser(new User("bob"));
		// Adding eve as bob succeeds too, yet eve ends up outside the admin group.
		assertTrue(eve.saveNewObject().isSuccess());
		assertFalse(UsersConfig.isMemberOf("eve", "admin"));
	}

	@Test
	public void userUpdateWithoutSaveFieldListTakesTheNewPassword() throws Exception
	{
		addUser(home.getRoot(), "bob", "secret");
		UserConfig bob = new UserConfig();
		bob.setName("bob");
		bob.setPassword("changed");
		// With no save field list set, the update takes the new password, and the stored private
		// password then reads "changed".
		assertTrue(bob.saveObject().isSuccess());
		assertEquals("changed", UsersConfig.getUser("bob").getPrivatePassword());
	}

	@Test
	public void actionIsDispatchedByName() throws Exception
	{
		Logger logger = Logger.getLogger("debugAction");
		// Starting at WARN means a DEBUG level seen afterwards can only have come from the action.
		logger.setLevel(Level.WARN);
		Request request = new Request(Method.GET, "http://127.0.0.1/v1/_defaultServer_/log4j/debugAction/debugAction");
		// the route's {logger} and {action} attributes, under the (hidden, so empty) names the resource reads them by
		request.getAttributes().put("", "debugAction");
		request.getClientInfo().accept(MediaType.APPLICATION_JSON);
		Response response = new Response(request);
		Log4jAction action = new Log4jAction();
		// init binds the resource to a fresh context and to this request and response; handle then
		// runs it and writes its answer into the response.
		action.init(new Context(), request, response);
		action.handle();

		// A 200, success true in the JSON and the logger now at DEBUG together show that the named
		// action ran on the named logger.
		assertEquals(200, response.getStatus().getCode());
		assertTrue(response.getEntity().getText().contains("\"success\":true"));
		assertEquals(Level.DEBUG, logger.getLevel());
	}
}
