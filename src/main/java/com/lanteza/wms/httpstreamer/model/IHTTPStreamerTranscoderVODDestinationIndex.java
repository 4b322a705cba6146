package com.lanteza.wms.httpstreamer.model;

/** An HTTP streamer's index of one destination (rendition) of a session's VOD transcoding, by destination name. */
public interface IHTTPStreamerTranscoderVODDestinationIndex
{
}
