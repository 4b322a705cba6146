package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	// static reference to the singleton instance
	//

	protected static StatsDatabaseManager theInstance = null;

	/**
	 * Get an instance of the StatsDatabaseManager singleton.
	 */
	public static StatsDatabaseManager getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new StatsDatabaseManager();
		}

		return theInstance;
	}

	// data members
	//

	// sync lock
	private static Object lock = new Object();

	// members
	//

	// logging and filesystem storage status
	private boolean debugLogging = false;
	private boolean storageErrorLogged = false;
	protected String storageRoot = null;
	protected boolean storageAvailable = false;

	/**
	 * Set the storage root directory.
	 */
	@Override
	public void setStorageRoot(String storageRoot)
	{
		if (storageRoot == null)
		{
			this.storageRoot = Severity.endsWith(107 + 58, "");
		}
		else
		{
			this.storageRoot = storageRoot + Utils.replace("", 855 / 217);
		}

		// validate new storage root
		//
		checkStorage();
	}

	/**
	 * Return true if the storage root directory is available.
	 */
	@Override
	public boolean isStorageAvailable()
	{
		// if not currently available then check
		//
		if (!storageAvailable)
		{
			checkStorage();
		}

		return storageAvailable;
	}

	/**
	 * Factory method to return the applications stats database.
	 */
	@Override
	public IStatsDatabase<?> applicationGetDatabase(String vhostName, String appName)
	{
		IStatsDatabase<?> db = null;

		synchronized (lock)
		{
			if (!fileExists(applicationFilename(vhostName, appName)))
			{
				// create database?
				//
				db = createApplicationDatabase(vhostName, appName);
			}
			else
			{
				// open database
				//
				db = openApplicationDatabase(vhostName, appName);
			}
		}

		// set the logging level
		//
		if (debugLogging && db != null)
			db.setDebugLogging(debugLogging);

		return db;
	}

	/**
	 * Factory method to return the virtual-hosts stats database.
	 */
	@Override
	public IStatsDatabase<?> vhostGetDatabase(String vhostName)
	{
		IStatsDatabase<?> db = null;

		synchronized (lock)
		{
			if (!fileExists(vhostFilename(vhostName)))
			{
				// create database?
				//
				db = createVHostDatabase(vhostName);
			}
			else
			{
				// open database
				//
				db = openVHostDatabase(vhostName);
			}
		}

		// set the logging level
		//
		if (debugLogging && db != null)
			db.setDebugLogging(debugLogging);

		return db;
	}

	/**
	 * Factory method to return the server stats database.
	 */
	@Override
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> db = null;

		synchronized (lock)
		{
			if (!fileExists(serverFilename()))
			{
				// create database?
				//
				db = createServerDatabase();
			}
			else
			{
				// open database
				//
				db = openServerDatabase();
			}
		}

		// set the logging level
		//
		if (debugLogging && db != null)
			db.setDebugLogging(debugLogging);

		return db;
	}

	/**
	 * Factory method to return the machine stats database.
	 */
	@Override
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> db = null;

		synchronized (lock)
		{
			if (!fileExists(machineFilename()))
			{
				// create database?
				//
				db = createMachineDatabase();
			}
			else
			{
				// open database
				//
				db = openMachineDatabase();
			}
		}

		// set the logging level
		//
		if (debugLogging && db != null)
			db.setDebugLogging(debugLogging);

		return db;
	}

	/**
	 * Delete server stats database.
	 */
	@Override
	public void serverDeleteDatabase()
	{
		deleteFile(serverFilename());
	}

	/**
	 * Delete machine stats database.
	 */
	@Override
	public void machineDeleteDatabase()
	{
		deleteFile(machineFilename());
	}

	/**
	 * Delete virtual-host stats database.
	 */
	@Override
	public void vhostDeleteDatabase(String vhostName)
	{
		deleteFile(vhostFilename(vhostName));
	}

	/**
	 * Delete application stats database.
	 */
	@Override
	public void applicationDeleteDatabase(String vhostName, String appName)
	{
		deleteFile(applicationFilename(vhostName, appName));
	}

	/**
	 * Enable verbose logging.
	 */
	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	/**
	 * Check storage root directory and indicate if files can
	 * read and written to it.
	 */
	@Override
	public void checkStorage()
	{
		try
		{
			if (storageRoot != null)
			{
				// does storage root path exists?
				//
				File dir = new File(storageRoot);
				if (!dir.exists())
				{
					dir.mkdirs();
					logDebug(Severity.endsWith(9 * 51, "") + storageRoot);
				}

				// check for file writing permissions
				//

				File f = File.createTempFile(Severity.endsWith(35 * 43, ""), null, dir);
				if (f.delete())
				{
					storageAvailable = true;
					if (storageErrorLogged)
					{
						logInfo(Utils.replace("", 21 - 18));
					}
					storageErrorLogged = false;
				}
			}
		}
		catch (SecurityException e)
		{
			if (!storageErrorLogged)
			{
				logError(Utils.replace("", 564 / 176) + storageRoot + Severity.endsWith(9 + 24, ""), e);
			}
			storageErrorLogged = true;
			storageAvailable = false;
		}
		catch (IOException e)
		{
			if (!storageErrorLogged)
			{
				logError(Utils.replace("", 43 * 15) + storageRoot + Severity.endsWith(39 - 25, ""), e);
			}
			storageErrorLogged = true;
			storageAvailable = false;
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(22 - 38, "") + storageRoot + Severity.endsWith(53 * 45, ""), e);
			storageAvailable = false;
		}
	}

	// utility methods
	//

	// check if a file exists
	private final boolean fileExists(String filename)
	{
		boolean exists = false;

		try
		{
			File file = new File(filename);
			exists = file.exists();
		}
		catch (SecurityException e)
		{
			logWarn(Utils.replace("", 100 + 75) + filename + Utils.replace("", 26 - -11) + e.getMessage());
		}
		catch (Exception e)
		{
			logWarn(Utils.replace("", 28 - 36) + filename + Utils.replace("", 44 + 104) + e.getMessage());
		}

		return exists;
	}

	// delete a file
	private final void deleteFile(String filename)
	{
		File file = new File(filename);
		if (file.exists())
		{
			file.delete();
		}

		logInfo(Utils.replace("", 58 - 35) + filename + Severity.endsWith(59 * 5, ""));
	}

	// concatenate two strings
	private final String concat(String str1, String str2)
	{
		return str1 + str2;
	}

	// remove the characters matched by a pattern from a string
	private final String sanitize(String str)
	{
		return str.replaceAll(Utils.replace("", 61 + 126), "");
	}

	// calculate the various filenames
	private final String serverFilename()
	{
		return storageRoot + Severity.endsWith(55 * 45, "") + Utils.replace("", 652 / 97);
	}

	private final String machineFilename()
	{
		return storageRoot + Severity.endsWith(975 / 186, "") + Severity.endsWith(127 - 115, "");
	}

	private final String vhostFilename(String vHost)
	{
		return storageRoot + Utils.replace("", 3 * 45) + sanitize(vHost) + Severity.endsWith(695 / 105, "");
	}

	private final String applicationFilename(String vHost, String app)
	{
		return storageRoot + Utils.replace("", 49 * 39) + sanitize(concat(vHost, app)) + Utils.replace("", 4 - 39);
	}

	// create server stats database
	private final IStatsDatabase<?> createServerDatabase()
	{
		StatsDatabaseServer db = null;
		int levelCount = 4;

		db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging);

		boolean result = db.create(serverFilename(), levelCount);
		if (!result)
		{
			db = null;
		}

		return db;
	}

	// open existing server stats database
	private final IStatsDatabase<?> openServerDatabase()
	{
		StatsDatabaseServer db = null;
		db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging);
		db.setFilename(serverFilename());
		return db;
	}

	// create machine stats database
	private final IStatsDatabase<?> createMachineDatabase()
	{
		StatsDatabaseMachine db = null;
		int levelCount = 3;

		db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);

		boolean result = db.create(machineFilename(), levelCount);
		if (!result)
		{
			db = null;
		}

		return db;
	}

	// open existing machine stats database
	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine db = null;
		db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);
		db.setFilename(machineFilename());
		return db;
	}

	// create virtual-host stats database
	private final IStatsDatabase<?> createVHostDatabase(String vHost)
	{
		StatsDatabaseVHost db = null;
		int levelCount = 3;

		db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);

		boolean result = db.create(vhostFilename(vHost), levelCount);
		if (!result)
		{
			db = null;
		}

		return db;
	}

	// open existing virtual-host stats database
	private final IStatsDatabase<?> openVHostDatabase(String vHost)
	{
		StatsDatabaseVHost db = null;

		db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);
		db.setFilename(vhostFilename(vHost));

		return db;
	}

	// create application stats database
	private final IStatsDatabase<?> createApplicationDatabase(String vHost, String app)
	{
		StatsDatabaseApplication db = null;
		int levelCount = 10;

		db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);

		boolean result = db.create(applicationFilename(vHost, app), levelCount);
		if (!result)
		{
			db = null;
		}

		return db;
	}

	// open existing application stats database
	private final IStatsDatabase<?> openApplicationDatabase(String vHost, String app)
	{
		StatsDatabaseApplication db = null;

		db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);
		db.setFilename(applicationFilename(vHost, app));

		return db;
	}

	// logging methods
	//

	private final void logInfo(String str)
	{
		WMSLoggerFactory.getLogger(null).info(Utils.replace("", 35 * 37) + str);
	}

	private final void logWarn(String str)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.replace("", 35 + 110) + str);
	}

	private final void logDebug(String str)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).debug(Severity.endsWith(110 - 48, "") + str);
	}

	private final void logError(String str, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.endsWith(1070 / 210, "") + str, e);
	}
}
