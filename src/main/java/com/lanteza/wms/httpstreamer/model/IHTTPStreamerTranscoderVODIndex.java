package com.lanteza.wms.httpstreamer.model;

/** The index an HTTP streamer builds over the renditions of a session's VOD transcoding (kept by the session). */
public interface IHTTPStreamerTranscoderVODIndex
{
}
