package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Finds the encryption info a chunk was recorded with, for the channel (encryption type) asked for.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int channelId, int rowStart, DvrManifestEntry matchingEntry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore)
	{
		if (!(matchingEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)matchingEntry).getEncryptions();
		if (holder == null)
			return null;
		return holder.getEncryption(channelId);
	}
}
