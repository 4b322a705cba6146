/*
 * Rebuilds an in-memory IDvrManifest from the DVR file system. loadManifestFromFileSystem first
 * reads the primary manifest through DvrPrimaryManifestParser. Then, for each container the file
 * system lists, it reads that container's entry holders with DvrManifestContainerParser and maps
 * each one by its type code onto a manifest entry class, optionally dropping entries whose
 * artifact is missing. Each container's entries are added as one batch, and entries may then be
 * purged based on two properties of the primary manifest.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
    private IDvrFileSystem fileSystem; 
	private IApplicationInstance appInstance;
	
	/**
	 * Replaced by a fresh instance on every load, so a reference taken before a load keeps
	 * pointing at the old manifest.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	/**
	 * Stays null until a load finds the primary manifest, and is reset to null at the start of
	 * each load.
	 */
	private DvrManifestHolder mainManifest = null;
	
	/**
	 * When true, artifact entries whose file is not found are dropped.
	 */
	private boolean verifyArtifactOnLoad = true;
    
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
        this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return this.mainManifest;
	}
	
	public void setVerifyArtifactExistenceOnLoad(boolean flag)
	{
		verifyArtifactOnLoad = flag;
	}
	
	/**
	 * Returns true only when every step finishes without an exception. On an exception, the
	 * manifest keeps whatever containers were already added.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean ret = false;
		manifest = new DvrInternalManifest();
		mainManifest = null;
		
		try
		{
			mainManifest = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
			// Without a primary manifest nothing else is loaded, and the manifest stays empty.
			if (mainManifest == null)				
				return false;
			
			DvrManifestContainerParser manifestContainerParser = new DvrManifestContainerParser(appInstance, fileSystem);
			
			String[] containerIds = fileSystem.listContainers();
			if (containerIds != null && containerIds.length > 0)
			{
				for(int i=0; i<containerIds.length; i++)
				{
					String containerId = containerIds[i];
					List<DvrEntryHolder> list = null;
					List<DvrManifestEntry> entryList = null;
					
					list = manifestContainerParser.retrieveContainerManifest(containerId);
					// A null list means the container's file could not be read, so that container
					// contributes no batch at all.
					if (list == null)
						continue;
	
					entryList = new ArrayList<DvrManifestEntry>();
					for(DvrEntryHolder entryHolder : list)
					{
						DvrManifestEntry entry = null;
						
						switch(entryHolder.type)
						{
							case 0:
							{
								DvrChunkArtifact artifactLoc = null;
								// This break leaves the switch with entry still null, so the entry
								// is skipped rather than added without its file.
								if (verifyArtifactOnLoad && !doesArtifactExist(containerId, entryHolder.path))
									break;
								
								artifactLoc = new DvrChunkArtifact(containerId, entryHolder.path, entryHolder.size);
								// The metadata attribute is decoded and stored as raw bytes on the
								// entry.
								byte[] metadatBytes = Base64.decode(entryHolder.metadata);
								entry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, artifactLoc, metadatBytes);
								
								break;
							}
							case 8:
							case 9:
							case 18:
							{
								DvrChunkArtifact artifactLoc = null;
								// only validate if requested to.  
								if (verifyArtifactOnLoad && !doesArtifactExist(containerId, entryHolder.path))
									break;
								
								artifactLoc = new DvrChunkArtifact(containerId, entryHolder.path, entryHolder.size);
								entry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start, entryHolder.stop, entryHolder.packetTime, entryHolder.utcTime, artifactLoc);
								
								// Encryption details are attached only when the element carried
								// the optional encoded attribute.
								if (entryHolder.encBase64 != null)
								{
									DvrEncryptionInfoHolder encInfoHolder = new DvrEncryptionInfoHolder();
									encInfoHolder.deserializeBase64(entryHolder.encBase64);
									((DvrManifestChunkEntry)entry).setEncryptions(encInfoHolder);
								}								
								break;
							}
							case 999:
							{
								MediaCodecInfoAudio audioCodec = null;
								MediaCodecInfoVideo videoCodec = null;
								byte[] codecBytes = Base64.decode(entryHolder.audioCodec);
								// An empty or absent codec attribute leaves that codec null on the
								// entry instead of deserializing zero bytes.
								if (codecBytes != null && codecBytes.length > 0)
								{
									audioCodec = new MediaCodecInfoAudio();					
									audioCodec.deserialize(codecBytes, 0, codecBytes.length);
								}

								codecBytes = Base64.decode(entryHolder.videoCodec);
								if (codecBytes != null && codecBytes.length > 0)
								{
									videoCodec = new MediaCodecInfoVideo();					
									videoCodec.deserialize(codecBytes, 0, codecBytes.length);
								}

								entry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, audioCodec, videoCodec);								
								break;
							}
							case 998:
							{
								// The time map record takes the DVR, packet and UTC times plus the
								// name attribute, and the entry also keeps the chunk index.
								TimeMapRecord record = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime, entryHolder.utcTime, entryHolder.name);
								entry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.chunkIndex, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, record);
								break;
							}
							// Unknown type codes are logged with the holder's toString and not
							// added.
							default:
								WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 44+45)+entryHolder);
								break;
						}
						if (entry != null)
							entryList.add(entry);
					}
					// Added once per readable container, even when every entry was dropped and the
					// batch is empty.
					manifest.addToManifest(entryList);
					continue;					
				}
			}
				
			// Both properties default to 0, and 0 or less disables the purge.
			long startTime = mainManifest.getPropertyLong(Base64.lastIndexOf(49*57, ""), 0);
			if (startTime > 0)
			{				
				// purge only when the two properties differ by more than 10000
				long stopTime = mainManifest.getPropertyLong(JSON.indexOf("", 711/166), 0);
				if (stopTime > 0)
				{
					// For example, 5000 and 20000 give a delta of 15000, so entries are purged
					// relative to 5000, while 5000 and 12000 give 7000 and nothing is purged.
					long delta = Math.abs(stopTime - startTime);
					if (delta > 10000)
					{
						DvrManifestEntryRangeGroup entryGroup = manifest.getEntriesToPurge(startTime);
						manifest.purgeEntries(entryGroup);
					}
				}
			}
			
			ret = true;
		}
		
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 470/153), JSON.indexOf("", 43*29)), ex);
		}				
		return ret;
	}
		
	/**
	 * Reports false when there is no file system, so with verification on every artifact entry is
	 * dropped in that case.
	 */
	protected boolean doesArtifactExist(String containerId, String path)
	{
		boolean ret = false;
		if (fileSystem != null)
			ret = fileSystem.exists(containerId, path);
		return ret;
	}
	
}
