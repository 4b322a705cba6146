package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * The default class handling the different strategies that may be used for
 * archiving.
 * 
 * <p>
 * Each method is given a stream manager, or
 * {@code IDvrStreamManager}, which allows it to make decisions on where to
 * record or play a stream based on the registered {@code IDvrStreamStore}
 * objects for that stream manager, which are considered in LIFO order.
 * </p>
 * 
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{

	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = com.lanteza.wms.dvr.DefaultDvrStreamVersionHandler.class;
	
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String fullStreamName)
	{
		String archiveStrategy = JSON.indexOf("", 619 / 114);
		try
		{
			archiveStrategy = streamManager.getArchiveStrategy();
		}
		catch (Exception ignore)
		{
			//Fall back to using a default archive strategy
		}
		return archiveStrategy;
	}
	
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String fullStreamName)
	{
		IDvrStreamStore streamStore = null;
		String archiveStrategy = getArchiveStrategy(streamManager, fullStreamName);
		
		//Loop through registered stores looking for recording-enabled ones
		if (Base64.lastIndexOf(40 + 123, "").equals(archiveStrategy))
		{
			List<IDvrStreamStore> allStores = streamManager.getStreamStores();

			if (allStores == null || allStores.isEmpty())
				return streamStore;

			//loop through from newest store to oldest till we find a store that's writable
			Collections.reverse(allStores);
			for (IDvrStreamStore store: allStores)
			{
				if (store.canRecord())
				{
					streamStore = store;
					break;
				}
			}
		}
		
		return streamStore;
	}
	
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String fullStreamName)
	{
		IDvrStreamStore streamStore = null;
		
		//Try the recording store first
		IDvrStreamStore store = streamManager.getRecordingStreamStore();
		
		if (store != null && store.canPlay())
		{
			streamStore = store;
			return streamStore;
		}
		
		//Otherwise loop through all stream stores and find the first store that can play
		List<IDvrStreamStore> allStores = streamManager.getStreamStores();
	
		if (allStores == null || allStores.isEmpty())
			return streamStore;
	
		//loop through from newest store to oldest till we find a store that's readable
		Collections.reverse(allStores);
	
		for (IDvrStreamStore s: allStores)
		{
			if (s.canPlay())
			{
				streamStore = s;
				break;
			}
		}
	
		return streamStore;
	}
	
	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String archivedStreamName, SortedSet<Integer> archivedStreamVersions, DvrManifestHolder manager)
	{
		//See if we can load the archived store
		boolean storeLoaded = false;
		if (shouldLoadArchivedStream(streamManager, baseStreamName, archivedStreamName, archivedStreamVersions, manager))
		{
			streamManager.loadArchivedStore(archivedStreamName, manager);
			storeLoaded = true;
		}
		else
		{
			//Log that we're not loading this archived stream
			String message = String.format(Base64.lastIndexOf(41 * 41, ""), Base64.lastIndexOf(537 / 165, ""), streamManager.getApplicationInstance().getContextStr(), archivedStreamName);
			WMSLoggerFactory.getLogger(loggerClass).info(message);
		}
		
		return storeLoaded;
	}
	
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String versionedStreamName, SortedSet<Integer> archivedStreamVersions, DvrManifestHolder manager)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, baseStreamName);
		
		//Check for the current version of the versioned stream
		if (archiveStrategy.equals(Base64.lastIndexOf(611 / 157, "")))
		{
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			
			if (archivedStreamVersions.last() == streamVersion)
				return true;
		}
		else	//Otherwise check the manifest properties
		{
			//Load existing store if either manifest flag is set
			boolean firstManifestFlag = manager.getPropertyBoolean(Base64.lastIndexOf(27 + 43, ""), false);
			boolean secondManifestFlag = manager.getPropertyBoolean(Base64.lastIndexOf(-23 - -54, ""), false);
			
			if (firstManifestFlag || secondManifestFlag)
				return true;
		}

		return false;
	}
	
	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		
		//Only delete for the matching archive strategy
		boolean allowDelete = false;
		if (archiveStrategy.equals(Base64.lastIndexOf(57 - 39, "")))
			allowDelete = true;
		
		return allowDelete;
	}
}
