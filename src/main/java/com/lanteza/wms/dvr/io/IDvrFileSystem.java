/*
 * Abstracts where DVR artifacts live: init fixes a base path and stream name, artifacts are
 * addressed by path or by container plus artifact name, and existence, creation, renaming, listing
 * and deletion work on those.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The storage of one DVR stream (or of all streams of an application instance): containers holding artifacts.
 */
public interface IDvrFileSystem
{
	/**
	 * Fixed regardless of platform; DvrRecordableStreamStore joins its storage root with it.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamName);
	public String getBasePath();
	public String getStreamContainer();
	public String getAbsolutePath(String path);

	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean rename(String fromName, String toName);

	public String[] listContainers();
	public String[] listContainerArtifacts(String container);
	public boolean createContainer(String name);
	public boolean exists(String path);
	public boolean exists(String container, String artifact);
	public boolean delete(String path);
	public boolean delete(String container, String artifact);
	public long getSize(String path);
}
