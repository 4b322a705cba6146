package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal class for tracking HTTP chunk lists  
 */
public class PushPublishHTTPPlaylistList 
{
	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();
	public long nextChunkId = 0;			// next chunk ID to write
	public boolean markEntryAsDiscontinuity = false;	// indicates that we'll need to mark the current entry as discontinuous
}
