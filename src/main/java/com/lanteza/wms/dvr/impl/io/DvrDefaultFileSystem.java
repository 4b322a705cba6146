/*
 * Manages one stream's on-disk storage: a stream directory under a base path, plus the named
 * containers and files inside it. Call init first, because it sets the base path, the container
 * name and the resolved stream directory that every other method reads. Paths given to the
 * container methods resolve against the stream directory through resolveContainerFile.
 * doesStreamContainerExist and moveFileSystem resolve against the base path instead. Results come
 * back as booleans, arrays or sizes from the java.io.File calls, and failures are logged rather
 * than thrown.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	private boolean debugEnabled = false;

	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	/**
	 * Equals basePath joined with the stream name. It stays null until init runs, so any other
	 * method called before init fails with a NullPointerException.
	 */
	protected File streamDir;

	public DvrDefaultFileSystem() {}
	
	public String getStreamContainer()
	{
		return this.streamContainer;
	}

	public void init(IApplicationInstance appInstance, String basePath, String streamName)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamName;
		this.streamDir = resolveBaseFile(streamName);
		
		if (this.debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(-29 - 13, ""), Base64.lastIndexOf(25 - 62, ""), streamDir.getAbsolutePath()));
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#doesFileSystemExist()
	 */
	@Override
	public boolean doesFileSystemExist()
	{
		boolean exists = streamDir.exists();
		if (this.debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(47*3, ""), JSON.indexOf("", 13*61), exists));
		return exists;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#createFileSystem()
	 */
	@Override
	public boolean createFileSystem()
	{
		if (this.debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(540/125, ""), Base64.lastIndexOf(53*57, ""), streamDir.getAbsolutePath()));

		if (!streamDir.exists())
		{
			// mkdirs also creates missing parent directories under the base path. It can return
			// false when another process made the directory first, so the result is treated as a
			// failure only after exists() was false.
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1166/193, ""), streamDir.getAbsolutePath()));
				return false;
			}
			else if (this.debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(283/87, ""), streamDir.getAbsolutePath()));
		}
		// A directory that already existed is also checked here, so a read-only stream directory
		// fails setup even though nothing had to be created.
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(763/164, ""), streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	public boolean deleteFileSystem()
	{
		boolean res = FileUtils.deleteDirectory(streamDir);
		if (debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.indexOf("", 33*17), Base64.lastIndexOf(16-23, ""), res));		
		return res;		
	}

	public boolean moveFileSystem(String newStream)
	{
		if (this.debugEnabled) 
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.indexOf("", 104+7), JSON.indexOf("", 604/97), this.streamDir, newStream));
		
		// The target sits next to the current stream under the base path. This method does not
		// update streamDir and streamContainer, so later calls on this instance still resolve
		// against the old directory.
		File newStreamFile = this.resolveBaseFile(newStream);
		boolean res = this.streamDir.renameTo(newStreamFile);
		if (!res)
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(946/139, "") + newStreamFile);
		return res;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String)
	 */
	@Override
	public boolean delete(String name)
	{
		boolean ok = false;
		if (this.debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(120-88, "") + name + "");
		File f = resolveContainerFile(name);
		// A missing file is not an error, but it still returns false. File.delete also returns
		// false for a directory that is not empty.
		if(f.exists())
			ok = f.delete();
		if (this.debugEnabled)
		{
			if (!ok)
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(31*19, "") + f.getAbsolutePath() + JSON.indexOf("", 68-46));
			else
				WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(15-(-63), "") + f.getAbsolutePath());
		}
		return ok;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean delete(String dir, String path)
	{
		// For example, delete("seg", "a.ts") deletes "seg" + separator + "a.ts" inside the stream
		// directory.
		return delete(joinPath(dir,path));
	}

  /* (non-Javadoc)
 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#listContainerArtifacts(java.lang.String)
 */
@Override
public String[] listContainerArtifacts(String subdir)
  {
  	File f = this.resolveContainerFile(subdir);
    // File.list returns null, not an empty array, when the path is not a directory or cannot be
    // read, so callers must check for null.
    return f.list();
  }

	public String[] listContainers()
	{
		File[] fa = streamDir.listFiles();
		List<String> list = new ArrayList<String>();
		// listFiles returns null when the stream directory is missing. The method then returns an
		// empty array instead of null.
		if (fa != null)
		{
			for (int i = 0; i < fa.length; i++)
			{
				// Only subdirectories count as containers; plain files in the stream directory are
				// left out.
				if (fa[i].isDirectory())
					list.add(fa[i].getName());
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#createContainer(java.lang.String)
	 */
	@Override
	public boolean createContainer(String name)
	{
		if (this.debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(JSON.indexOf("", 55*7) + name + "");
		File f  = resolveContainerFile(name);
		// If something already exists at this path, the method returns true even when it is a
		// plain file and not a directory.
		if (!f.exists())
		{
			if (!f.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 46-20), f.getAbsolutePath()));
				return false;
			}
			else if (this.debugEnabled)
			{
				WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.indexOf("", 886/156), f.getAbsolutePath()));
			}		
		}
		return true;
	}

  public boolean rename(String fromName, String toName)
  {
  	if (this.debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(554/163, "") + fromName + "" + toName + "");
  	File from = this.resolveContainerFile(fromName);
    if (!from.exists())
      return false;
    File to = resolveContainerFile(toName);
    // If the target exists or lies on another file system, renameTo may return false, and that
    // result is returned as it is.
    return from.renameTo(to);
  }
  
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#exists(java.lang.String)
	 */
	@Override
	public boolean exists(String path)
	{
		boolean ex = resolveContainerFile(path).exists();
		if (this.debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(52-3, "") + path + JSON.indexOf("", 14-3) + ex);
		return ex;
	}

	public boolean exists(String subdir, String file)
	{
		return exists(joinPath(subdir,file));
	}

	public boolean doesStreamContainerExist(String subdir)
  {
    // This resolves against the base path, not the stream directory, so it checks for a sibling
    // stream named subdir.
    return resolveBaseFile(subdir).exists();
  }

	public String getAbsolutePath(String filename)
	{
		return resolveContainerFile(filename).getAbsolutePath();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#getBasePath()
	 */
	@Override
	public String getBasePath()
	{
		// This returns the stream directory's absolute path, not the basePath field.
		return this.streamDir.getAbsolutePath();
	}

	public long getSize(String path)
	{
		// File.length returns 0 for a missing file, so a size of 0 does not prove the file exists.
		return resolveContainerFile(path).length();
	}
  
  
  /**
	 * Returns the File object for the file represented by the relative path within the container directory
	 */
	private final File resolveContainerFile(final String path)
	{
		return new File(this.streamDir, path);
	}

	/**
	 * Returns the File object for the file represented by the relative path within the base path
	 */
	private final File resolveBaseFile(final String path)
	{
		return new File(this.basePath, path);
	}

	private final String joinPath(String dir, String path)
	{
		// Null and empty dir are treated the same. For example, joinPath("", "x") gives "x", and
		// joinPath("seg", null) gives "seg".
		if (dir == null || "".equals(dir))
			return path;
		if (path == null)
			return dir;
		return dir + IDvrFileSystem.separator + path;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.indexOf("", 538/124), this.basePath, this.streamContainer, this.streamDir.getAbsolutePath());
	}
	
}
