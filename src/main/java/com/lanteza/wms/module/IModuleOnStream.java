/*
 * Callbacks for a media stream's creation and destruction, each given the stream.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.stream.IMediaStream;

public interface IModuleOnStream
{
	void onStreamCreate(IMediaStream stream);
	void onStreamDestroy(IMediaStream stream);
}
