/*
 * Declares callbacks for a stream store's life cycle: create, init, destroy, storage loaded by a
 * manager, and storage deleted from a DVR file system with an error flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStoreInit(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore);
	public void dvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean hasError);
}
