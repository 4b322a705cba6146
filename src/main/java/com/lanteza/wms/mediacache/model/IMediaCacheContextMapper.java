/*
 * Maps a request's application instance, stream, query, stream name and type to a media name; init
 * gives it the media cache first.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaCacheContextMapper
{
	public void init(MediaCache mediaCache);

	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String query, String streamName, String streamType);
}
