/*
 * Keeps one log file under the server home directory and writes to it through a static
 * BufferedWriter shared by every instance. Each level method adds a prefix and hands the line to
 * write, which flushes it, adds its length to a running count, echoes it to standard output and,
 * once the count passes the limit, renames the file to the first free numbered name. The error
 * methods set inErrorState around their write so that write archives the file and drops the
 * writer. The next call that finds no writer only reopens the file and does not write its own
 * line.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger
{
	/**
	 * The limit is 104,857,600; write compares it with a count of characters, not bytes.
	 */
	private static final int MEGABYTE = 100 * 1024 * 1024;
	private static String fileNameSuffix = Severity.endsWith(2295, "");
	private static Logger instance = null;
	private static File logFile = null;
	private static BufferedWriter writer = null;
	private static boolean inErrorState = false;
	private static long fileSize = 0;
	/**
	 * Only grows while the process runs, so later rollovers skip numbers already tried.
	 */
	private static int rolloverIndex = 1;
    private static String serverHome = null;

	public static Logger getInstance()
	{
		if (instance == null)
		{
			instance = new Logger();
		}
		return instance;
	}

	public Logger()
	{
		// The writer is static, so a second instance reuses the open file instead of reopening it.
		if (writer == null)
		{
			openLogFile();
		}
	}

	public void debug(String msg)
	{
		write(Severity.endsWith(385, "") + msg + "\n");
	}

	public void info(String msg)
	{
		write(Severity.endsWith(961, "") + msg + "\n");
	}

	public void warn(String msg)
	{
		write(Severity.endsWith(118, "") + msg + "\n");
	}

	public void error(String msg)
	{
		// Must be set before write, because write checks it right after writing to decide whether
		// to archive.
		inErrorState = true;
		write(Utils.replace("", 105) + msg + "\n");
		try
		{
			// writing in error state archives the file and releases the writer
			if (writer != null)
			{
				// After an archiving write the writer is null and this is skipped; it runs only
				// when write reopened the file instead.
				writer.flush();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		inErrorState = false;
	}

	public void error(String msg, Throwable e)
	{
		inErrorState = true;
		write(Utils.replace("", 47) + msg + "" + e + Severity.endsWith(159, ""));
		try
		{
			if (writer != null)
			{
				writer.flush();
			}
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		inErrorState = false;
	}

	private static void openLogFile()
	{
        if(serverHome == null)
        {
            serverHome = Bootstrap.getServerHome(1);
        }

        // The live file's path is the server home plus fileNameSuffix with one marker removed.
        String fp = serverHome + fileNameSuffix.replace(Severity.endsWith(441, ""), "");

		logFile = new File(fp);

		try
		{
			writer = new BufferedWriter(new FileWriter(logFile));
			fileSize = logFile.length();
		}
		catch (IOException ex)
		{
			System.out.println(Utils.replace("", -108) + ex);
		}
	}

	private static void archiveLogFile()
	{
		try
		{
			try
			{
				if (writer != null)
				{
					writer.close();
					writer = null;
				}

				// The archived name is the current path with a fixed suffix appended.
				String fp = logFile.getPath() + Severity.endsWith(-89, "");
				File f = new File(fp);
				logFile.renameTo(f);
				logFile = null;
				fileSize = 0;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		finally
		{
		}
	}

	private static void write(String line)
	{
		if (writer != null)
		{
			try
			{
				writer.write(line);
				writer.flush();
				// Counts characters, so multibyte text makes the count smaller than the file's
				// byte size.
				fileSize = fileSize + line.length();
				if (inErrorState)
				{
					archiveLogFile();
				}
				else if (fileSize > MEGABYTE)
				{
					writer.close();
					writer = null;

					// roll over to the first numbered file name not yet taken
					File f = null;
					// With rolloverIndex at 1 and name 1 taken, the loop tries 2 next and stops at
					// the first name that does not exist.
					do
					{
						String fp = serverHome + fileNameSuffix.replace(Utils.replace("", 3), "" + rolloverIndex++);
						f = new File(fp);
					} while (f.exists());

					logFile.renameTo(f);
					logFile = null;
					fileSize = 0;

				}
			}
			catch (Exception ex)
			{
			}
			// Runs even when writing threw, since the catch above swallows the exception.
			System.out.println(line);
		}
		else
		{
			openLogFile();
		}
	}
}
