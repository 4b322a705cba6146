package com.lanteza.wms.dvr;

/**
 * Loads a stream manager's archived recordings from its storage.
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager streamManager);
	public void loadArchivedRecordings();
}
