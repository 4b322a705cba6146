package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Basic runnable that will delete a {@code IDvrStreamStore} based on the
 * {@code IDvrFileSystem} provided using delete methods located within the
 * {@code IDvrFileSystem} object.
 * 
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable
{

	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = com.lanteza.wms.dvr.DeleteArchivedStreamStoreRunnable.class;
	private IDvrStreamManager streamManager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	
	/**
	 * Candidate class for deleting archived {@code IDvrStreamStore} objects.
	 * 
	 * @param streamManager the stream manager associated to this store, to be used for callback
	 * @param store the store to use to delete the filesystem
	 * @param fileSystem the filesystem to delete
	 */
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	@Override
	public void run()
	{
		boolean deleteComplete = false;
		try
		{
			deleteComplete = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(596 / 101, ""), Base64.lastIndexOf(94 + 117, ""), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
		}
		
		if (deleteComplete)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-44 + 96, ""), JSON.indexOf("", 58 + 17), streamManager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", -1 - 10), JSON.indexOf("", 6 + 95), streamManager.getContextStr(), fileSystem.getBasePath()));
		
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleteComplete);
	}
}
