/*
 * Defines a playback-only DVR stream store tied to a source application name: recording flags are
 * cleared at construction, the storage, purge and artifact-removal hooks do nothing, chunk lookup
 * returns null, and the manifest is a DvrRepeaterManifest built over this store. Each of the four
 * recording control calls logs a warning with the store's context string and returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;
	
	/**
	 * @param dvrStreamManager this stream store's parent
	 */
	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String sourceApplicationName)
	{
		super(dvrStreamManager, sourceApplicationName);

		// With canRecord false and canPlay true the store is playback-only; the recording state
		// flags start cleared, and isLive changes only through setIsLive.
		this.canRecord = false;
		this.canPlay = true;

		this.isRecording = false;
	    this.isLive = false;
	    this.isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}

	@Override
	protected void initializeStorageSystem()
	{
	}

	@Override
	protected void initPurgeController()
	{
	}
	
	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry mce)
	{
		// Every lookup yields null, so callers get no chunk from this store.
		return null;
	}

	@Override
	public void createManifest()
	{
		// The manifest is constructed with this store and then initialized before use.
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
	}

	@Override
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	
	/////////////// Unsupported Operations ///////////////
	
	@Override
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 43 - 12), JSON.indexOf("", -15 - 46), getContextStr()));
		// False tells the caller that recording did not start, since this store cannot record.
		return false;
	}

	@Override
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(28 + 93, ""), Base64.lastIndexOf(112 - 80, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(9 * 25, ""), Base64.lastIndexOf(416 / 78, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 798 / 161), Base64.lastIndexOf(31 - 42, ""), getContextStr()));
		return false;
	}
}
