/*
 * A chunk item for one rendition index whose playlist entry is always a fresh HLS playlist entry.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		super(renditionIndex, new PushPublishHTTPCupertinoPlaylistEntry());
	}
}
