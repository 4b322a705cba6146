/*
 * Callbacks for a VOD HLS index. Four lifecycle calls receive the index along with the application
 * context, HTTP session, stream name, client IP and auth string. Two fill calls receive the index
 * item, the chunk being filled and whether it is audio only. onDestroy receives only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/** Listens to the life of an HLS VOD index and the filling of its segments. */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * Each of the four lifecycle calls takes the same six arguments, so an implementation can
	 * treat them alike and tell them apart only by which method is called.
	 */
	public void onCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String clientIp, String authStr);
	public void onInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String clientIp, String authStr);
	public void onOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String clientIp, String authStr);
	public void onIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String clientIp, String authStr);
	/**
	 * The audioOnly flag says whether the chunk carries only audio; the two subinterfaces below
	 * add a data-packet variant and rendition-aware variants of these fill calls.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	/**
	 * This call gets no session, stream name or client data, only the index.
	 */
	public void onDestroy(IHTTPStreamerCupertinoIndex index);
}
