package com.lanteza.wms.bootstrap;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The program's start: "Bootstrap start" runs the server in a process of its own and writes its pid to the server
 * home; "Bootstrap stop" ends that process.
 */
public class BootstrapTest
{
	private static Process run(File home, String command) throws Exception
	{
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
			"--add-exports", "java.xml/com.sun.org.apache.xpath.internal.jaxp=ALL-UNNAMED",
			"--add-exports", "java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED",
			"-D" + Bootstrap.PROPERTY_HOME + "=" + home, "-cp", System.getProperty("java.class.path"), Bootstrap.class.getName(), command));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, command + ".out")).start();
	}

	@Test
	public void startRunsTheServerUntilStopEndsIt() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile();
		Process server = run(home, "start");
		try
		{
			File pidFile = new File(home, Bootstrap.PID_FILE);
			for (int i = 0; i < 200 && !pidFile.exists(); i++)
				Thread.sleep(50);
			assertTrue(pidFile.exists());
			Thread.sleep(100); // the pid is written in one go; let it land
			assertEquals(server.pid(), Long.parseLong(Files.readString(pidFile.toPath()).trim()));
			assertTrue(server.isAlive());

			assertEquals(0, run(home, "stop").waitFor());
			assertTrue(server.waitFor(10, TimeUnit.SECONDS));
			assertFalse(pidFile.exists()); // the shutdown hook removes it once the server has stopped
		}
		finally
		{
			server.destroyForcibly();
			Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
