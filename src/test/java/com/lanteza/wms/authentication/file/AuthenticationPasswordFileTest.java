/*
 * Writes a temporary password file and loads it through the shared AuthenticationPasswordFiles
 * registry. It then checks lookups, edits that rewrite the file, and re-reading after the file
 * changes on disk.
 */
package com.lanteza.wms.authentication.file;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A password file as the REST users and the publish/connect authentication modules read it: comments,
 * groups, and edits that rewrite the file and are seen by the next reader.
 */
public class AuthenticationPasswordFileTest
{
	@Test
	public void readsEditsAndRereadsTheFile() throws Exception
	{
		File file = File.createTempFile("users", ".password");
		try
		{
			// The input holds a comment, a blank line and a line with no password; the two spaces
			// after pub must still split the user from the password.
			Files.write(file.toPath(), "# users\nadmin secret admin,advUser\n\npub  pw2\nbroken\n".getBytes(StandardCharsets.UTF_8));
			AuthenticationPasswordFile users = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
			// A new File with the same path gets the same cached instance.
			assertSame(users, AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(file.getPath())));
			assertEquals("secret", users.getPassword("admin"));
			assertEquals("pw2", users.getPassword("pub"));
			assertNull(users.getPassword("broken"));
			assertEquals(Arrays.asList("admin", "advUser"), users.getGroupVals().get("admin"));
			assertEquals(Collections.emptyList(), users.getGroupVals().get("pub"));

			assertFalse(users.addUser("pub", "x", null));
			assertTrue(users.addUser("viewer", "v1", Arrays.asList("view")));
			// A null password leaves admin's secret as it was and replaces only the groups.
			assertTrue(users.updateUser("admin", null, Arrays.asList("admin")));
			assertFalse(users.updateUser("nobody", "x", null));
			assertTrue(users.deleteUser("pub"));
			assertFalse(users.deleteUser("pub"));

			List<String> lines = Files.readAllLines(file.toPath());
			// The rewrite drops the comment, blank and broken lines and keeps the users in order,
			// with the new one last.
			assertEquals(Arrays.asList("admin secret admin", "viewer v1 view"), lines);
			// a change made on disk is read again
			Files.write(file.toPath(), "admin newpass\n".getBytes(StandardCharsets.UTF_8));
			// Pushes the modification time 2 s ahead, so it surely differs from the time already
			// seen.
			file.setLastModified(file.lastModified() + 2000);
			assertEquals("newpass", users.getPassword("admin"));
			// viewer is gone because the whole file was read again.
			assertNull(users.getPassword("viewer"));
		}
		finally
		{
			file.delete();
		}
	}
}
