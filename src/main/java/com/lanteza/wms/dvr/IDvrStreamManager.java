/*
 * Declares the DVR manager behind a live stream packetizer; DvrStreamManagerUtils finds it by base
 * stream name and packetizer name. It holds versioned stream stores, including one recording store
 * and one default streaming store. It drives recording and archived stores and stores chunks and
 * onMetaData packets. It forwards events to recording and store listeners and exposes its
 * settings. The repeater methods pass manifest state and changes on as DvrRepeaterHolder items
 * ordered by sequence.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

/**
 * The DVR side of a live stream packetizer: its stream stores (one a version of the stream), recording and repeating.
 */
public interface IDvrStreamManager
{
	public String getContextStr();
	public boolean isActive();
	public void touch(long time);
	public int getLiveStreamPacketizerId();
	public String getStreamBaseName();
	public String getPacketizerName();
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore recordingStreamStore);
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public void removeStreamStore(String uniqueStreamName);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	/**
	 * DvrStreamManagerUtils.getDvrStore calls this for a name with a numeric version suffix such
	 * as live.3, and calls getDefaultStreamingStore for a name without one.
	 */
	public IDvrStreamStore getStreamStore(String streamName);
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder);
	public void deleteArchivedStore(String uniqueStreamName);
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	/**
	 * Takes one track id and one chunk holder per track; a DvrPacketHolder group carries all
	 * packets of that track's chunk.
	 */
	public DvrChunkStorageInfo storeChunks(int videoTrackId, DvrPacketHolder videoChunkPacketHolder, int audioTrackId, DvrPacketHolder audioChunkPacketHolder, int dataTrackId, DvrPacketHolder dataChunkPacketHolder);
	public boolean storeOnMetadata(long sequence, long timecode, AMFPacket packet);
	public void addDvrRecordingListener(IDvrRecordingListener recordingListener);
	public void removeDvrRecordingListener(IDvrRecordingListener recordingListener);
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long timecode, long offset, TimeMapRecord timeMapRecord);
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener);
	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener);
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore);
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore);
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore);
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean hasError);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler versionHandler);
	public String getDvrFileSystemClass();
	public long getRepeaterLastSeqence();
	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamStoreName, DvrStreamStoreState storeState);
	public void initialManifest(String streamStoreName, IDvrManifest initDvrData);
	public void initialManifestEnd(String streamStoreName);
	public void initialAttributes(String streamStoreName, int dvrStorageWindowSeconds);
	/**
	 * The list is filled by the callee rather than returned, as with getRepeaterItemsDvr.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems);
	public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup dvrManifestEntryRangeGroup);
	public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> dvrManifestEntries, String originalSource);
	/**
	 * The sequence comes from the same numbering as getRepeaterLastSeqence, so a repeater can pass
	 * the last sequence it has seen.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterHolders, long sequence);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
}
