/*
 * Decides how versions of a stream are kept: which archive strategy applies to a stream name,
 * which existing store to reuse when recording or playback starts, and, for an archived stream
 * found with its version numbers and manifest properties, whether to handle it, load it or delete
 * it. Each method receives the stream manager it acts for.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String fullStreamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String fullStreamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String fullStreamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String archivedStreamName, SortedSet<Integer> archivedStreamVersions, DvrManifestHolder manager);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String versionedStreamName, SortedSet<Integer> archivedStreamVersions, DvrManifestHolder manager);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore);
}
