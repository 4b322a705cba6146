/*
 * Persists a store's manifest: init binds it to the application instance, file system and store,
 * then it writes the main manifest, optionally overwriting it, writes entry records, and removes
 * the manifests of purged containers by name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void persistMainManifest(boolean overwriteExisting);
	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries);
	public void purgeIndividualManifests(SortedSet<String> purgedContainers);
}
