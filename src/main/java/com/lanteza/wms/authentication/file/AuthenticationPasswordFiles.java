/*
 * A process-wide registry that hands out one shared password-file object per path, so callers
 * going through it share the cached users and the same lock.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The password files in use, one instance per file path.
 */
public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> files = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keyed by absolute path, so relative and absolute names of one file share an entry;
		// getAbsolutePath does not resolve links or "..".
		String path = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = files.get(path);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			files.put(path, passwordFile);
		}
		return passwordFile;
	}
}
