/*
 * Supplies the recording-side hooks of DvrStreamStoreBase: it builds a file system and manifest
 * persister from configured class names with defaults, creates a manifest bound to that persister,
 * reads chunks back from their stored artifacts and deletes artifacts when entries are purged. Its
 * WindowPurgeController keeps the newest DVR time given to it; stopIfMaximumRecordingReached uses
 * that time both for the window purge, which goes back through the stream manager, and for the
 * maximum-length check.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * A stream store that records: chunks go to its file system (one folder a chunk group under the stream's folder),
 * the manifest is persisted beside them, and entries older than the DVR window are purged with their files.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
	{
		super(dvrStreamManager, streamName);
	}

	@Override
	protected void initializeStorageSystem()
	{
		String fileSystemClass = this.dvrManager.getDvrFileSystemClass();
		if (StringUtils.isEmpty(fileSystemClass))
			fileSystemClass = DvrDefaultFileSystem.class.getName();
		// Storage root is the DVR storage directory joined by "/" with the application instance's
		// context string; the stream name is passed separately.
		String basePath = this.dvrManager.getDvrStorageDir() + IDvrFileSystem.separator + getAppInstance().getContextStr();
		this.fileSystem = DvrFileSystemFactory.createInstance(getAppInstance(), fileSystemClass, basePath, this.streamName);
		// If the factory returns null, no manifest writer is created here; the null checks in
		// retrieveChunkFromDvrStore and removeArtifacts cover that case.
		if (this.fileSystem == null)
			return;
		// Creation is attempted only when missing; a failure is logged and initialization still
		// goes on to build the manifest writer.
		if (!this.fileSystem.doesFileSystemExist() && !this.fileSystem.createFileSystem())
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore: cannot create " + this.fileSystem.getBasePath() + " for " + getContextStr());
		String persisterClass = StringUtils.isEmpty(this.manifestPersisterClass) ? DvrManifestPersister.class.getName() : this.manifestPersisterClass;
		this.manifestWriter = DvrManifestWriterFactory.createInstance(getAppInstance(), persisterClass, this.fileSystem, this);
	}

	@Override
	protected void initPurgeController()
	{
		this.purgeController = new WindowPurgeController();
	}

	@Override
	public void createManifest()
	{
		this.manifest = new DvrManifestBase(this, this.manifestWriter);
		this.isManifestLoaded = true;
	}

	@Override
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
		// Null when the entry has no artifact, no file system exists, or the file is already gone,
		// as after removeArtifacts deleted it.
		if (artifact == null || this.fileSystem == null || !this.fileSystem.exists(artifact.getPath()))
			return null;
		return DvrChunkReaderUtils.retrieveChunk(this, getAppInstance(), artifact.getPath());
	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
		if (entries == null || this.fileSystem == null)
			return;
		// A sorted set records each container once, however many artifacts it held, so each
		// individual manifest is purged once, in name order.
		SortedSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : entries)
		{
			DvrChunkArtifact artifact = null;
			if (entry instanceof DvrManifestChunkEntry)
				artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			else if (entry instanceof DvrManifestOnMetadataEntry)
				artifact = ((DvrManifestOnMetadataEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			this.fileSystem.delete(artifact.container, artifact.artifact);
			containers.add(artifact.container);
		}
		if (this.manifestWriter != null && !containers.isEmpty())
			this.manifestWriter.purgeIndividualManifests(containers);
	}

	/**
	 * Called after each stored chunk, outside the store's lock: purges what left the DVR window and stops the
	 * recording at its maximum length.
	 */
	@Override
	protected void stopIfMaximumRecordingReached()
	{
		// Relies on initPurgeController having installed the WindowPurgeController; any other
		// controller would fail this cast.
		WindowPurgeController purge = (WindowPurgeController)this.purgeController;
		purge.purge();
		// The limit is in seconds, the DVR time in milliseconds: a 3600 s limit stops recording
		// once the time reaches 3,600,000. Zero or less disables it.
		if (this.maxRecordingLengthSeconds > 0 && this.isRecording() && purge.getCurrentTime() >= this.maxRecordingLengthSeconds * 1000L)
		{
			WMSLoggerFactory.getLogger(logClass).info("DvrRecordableStreamStore: maximum recording length reached: " + getContextStr());
			this.dvrManager.stopRecording();
		}
	}

	/**
	 * Follows the store's newest DVR time; with a DVR window set, purges what ended before the window.
	 */
	class WindowPurgeController implements IDvrPurgeController
	{
		private long currentTime = 0;
		private long lastPurgeTime = 0;

		public long getCurrentTime()
		{
			return this.currentTime;
		}

		public long getLastPurgeTime()
		{
			return this.lastPurgeTime;
		}

		public void setCurrentDvrTime(long currentDvrTime)
		{
			this.currentTime = currentDvrTime;
		}

		void purge()
		{
			// With a 60 s window and current time 150,000 the cutoff is 90,000; a later call at
			// 150,500 purges up to 90,500, while a cutoff not above the last does nothing. Early
			// cutoffs are negative, below the initial 0, so nothing is purged until a full window
			// has passed.
			long windowMs = getDvrStorageWindowSeconds() * 1000L;
			long purgeTime = this.currentTime - windowMs;
			if (windowMs <= 0 || purgeTime <= this.lastPurgeTime || manifest == null)
				return;
			DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(purgeTime);
			// Advances even when nothing was found, so the same cutoff is not queried again.
			this.lastPurgeTime = purgeTime;
			if (group != null && !group.isEmpty())
				dvrManager.purgeManifestEntries(streamName, group);
		}
	}
}
