/*
 * Manages DVR streams for a live packetizer item, choosing per stream between a store that records
 * to storage and one that only repeats, depending on whether the base class found storage.
 * Initialization runs the base setup first, because hasStorage is set there, and then loads
 * archived recordings through a loader built from the configured loader class.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> CLASS = DvrLiveStreamManager.class;

	@Override
	public void init(String ctxStreamStoreName, String fileSystemURL, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(ctxStreamStoreName, fileSystemURL, appInstance, item);	
		
		/*
		 * If we have any storage available, try and load recordings from archives
		 */
		if (this.hasStorage)
			this.loadRecordings();
		else
			;
		
		return;
	}
	
	public void loadRecordings()
	{
		/*
		 * If we don't have a file system resource to use for managing our recordings, log and return...
		 */
		if (!this.hasStorage)
		{
			// Reached when loadRecordings is called directly without storage; it logs a warning
			// with the context string and loads nothing.
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(96 + 123, ""), JSON.indexOf("", 66 + 2), getContextStr()));
			return;
		}
		else
			;
		
		/*
		 * Create a recordings loader
		 */
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, this.dvrRecordingsLoaderClass);
		// The factory may return null, in which case no archive is loaded and no error is raised
		// here.
		if (loader != null)
			loader.loadArchivedRecordings();
		else
			;
		
		return;
	}

	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		// With storage a stream gets a recordable store; otherwise it falls through to a repeater
		// store.
		if (this.hasStorage)
			return (new DvrRecordableStreamStore(this, streamName));
		else
			;
		return (new DvrRepeaterStreamStore(this, streamName));
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(29 * 51, ""), JSON.indexOf("", 110 + 25), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
