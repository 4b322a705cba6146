/*
 * Declares what the DVR code needs from a stream store: lifecycle calls, access to the
 * collaborating manager, manifest, file system, chunker and purge controller, state flags,
 * recording controls that report success as a boolean, storage of chunks and onMetadata packets,
 * and lookups of chunks and manifest entries by an int channel type plus an index or a DVR time.
 * DvrRecordableStreamStore is the recording implementation, built on DvrStreamStoreBase.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One stored version of a DVR stream: its manifest, chunks and recording state.
 */
public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void reset();

	public String getStreamName();
	public String getContextStr();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public IDvrManifest getManifest();
	public IDvrFileSystem getFileSystem();
	public IDvrChunker getChunker();
	public IDvrPurgeController getPurgeController();
	/**
	 * Whole seconds; the recordable store's purge converts it to milliseconds and purges nothing
	 * while it is zero or negative.
	 */
	public int getDvrStorageWindowSeconds();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isLive();
	public void setIsLive(boolean isLive);
	public boolean isLoaded();
	public boolean isRecording();
	public boolean isRecordingPaused();

	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();

	/**
	 * One call carries all three channels, each chunk with its total duration in milliseconds;
	 * DvrDebugUtils.logChunk takes the same arguments and skips null holders.
	 */
	public DvrChunkStorageInfo storeChunks(int totalMSVideo, DvrPacketHolder videoChunk, int totalMSAudio, DvrPacketHolder audioChunk, int totalMSData, DvrPacketHolder dataChunk);
	public boolean storeOnMetadata(long onMetadataStartCodeTime, long utcTime, AMFPacket metaPacket);
	public void addManifestEntries(List<DvrManifestEntry> entries);
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrChunk getDvrChunkNearTime(int type, long dvrAbsoluteTime, long pullRadius);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long dvrAbsoluteTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int max);
	public long getClosestStartTime(int type, long offset);
}
