/*
 * Serves user passwords and groups from a text file through in-memory maps kept in file order.
 * Each call but setClient first rereads the file if its modification time or length changed. Edits
 * change the maps, then rewrite the whole file and record its new time and length. The
 * synchronized methods guard the two maps.
 */
package com.lanteza.wms.authentication.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A password file: one user a line, "name password [group,group...]", lines starting with # are comments.
 * It is read again when it changed on disk; the user edits rewrite it.
 */
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	/**
	 * Set to -1 so the first call always reads the file, since a real file or a missing one never
	 * reports -1.
	 */
	private long lastModified = -1;
	private long lastLength = -1;
	private Map<String, String> passwords = new LinkedHashMap<String, String>();
	private Map<String, Collection<String>> groups = new LinkedHashMap<String, Collection<String>>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	private void reload()
	{
		if (file.lastModified() == lastModified && file.length() == lastLength)
			return;
		lastModified = file.lastModified();
		lastLength = file.length();
		// The maps are cleared before the existence check, so a deleted file leaves no users.
		passwords.clear();
		groups.clear();
		if (!file.exists())
			return;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// Fields are split on runs of whitespace; lines with fewer than two fields are
				// skipped, and fields past the third are ignored.
				String[] parts = line.split("\\s+");
				if (parts.length < 2)
					continue;
				List<String> userGroups = new ArrayList<String>();
				if (parts.length > 2)
				{
					// Empty names from doubled or trailing commas are dropped: "a,,b," gives [a,
					// b].
					for (String group : parts[2].split(","))
					{
						if (group.length() > 0)
							userGroups.add(group);
					}
				}
				// A repeated name keeps its first position in the map but takes the values of its
				// last line.
				passwords.put(parts[0], parts[1]);
				groups.put(parts[0], userGroups);
			}
		}
		catch (Exception e)
		{
			// Users read before a failure stay, and the time and length set above stop a retry
			// until the file changes.
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile: " + file, e);
		}
	}

	private boolean save()
	{
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)))
		{
			for (Map.Entry<String, String> entry : passwords.entrySet())
			{
				Collection<String> userGroups = groups.get(entry.getKey());
				// Users with no groups are written as two fields, which reload reads back as an
				// empty group list.
				String groupStr = userGroups == null || userGroups.isEmpty() ? "" : " " + String.join(",", userGroups);
				out.println(entry.getKey() + " " + entry.getValue() + groupStr);
			}
			// PrintWriter does not throw on write errors, so checkError is the only way to see
			// them.
			if (out.checkError())
				throw new IOException("write failed: " + file);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile: " + file, e);
			return false;
		}
		// Recording the saved file's time and length keeps the next reload from reading back what
		// was just written.
		lastModified = file.lastModified();
		lastLength = file.length();
		return true;
	}

	public synchronized String getPassword(String username)
	{
		reload();
		return passwords.get(username);
	}

	public void setClient(IClient client)
	{
	}

	public synchronized Map getPasswordVals()
	{
		reload();
		return new LinkedHashMap<String, String>(passwords);
	}

	public synchronized Map getGroupVals()
	{
		reload();
		return new LinkedHashMap<String, Collection<String>>(groups);
	}

	public synchronized boolean addUser(String name, String password, List<String> userGroups)
	{
		reload();
		if (passwords.containsKey(name))
			return false;
		return putUser(name, password, userGroups);
	}

	public synchronized boolean updateUser(String name, String password, List<String> userGroups)
	{
		reload();
		if (!passwords.containsKey(name))
			return false;
		// A null password keeps the current one; groups are always replaced, and null gives none.
		return putUser(name, password == null ? passwords.get(name) : password, userGroups);
	}

	private boolean putUser(String name, String password, List<String> userGroups)
	{
		passwords.put(name, password);
		groups.put(name, userGroups == null ? new ArrayList<String>() : new ArrayList<String>(userGroups));
		return save();
	}

	public synchronized boolean deleteUser(String name)
	{
		reload();
		if (passwords.remove(name) == null)
			return false;
		groups.remove(name);
		return save();
	}
}
