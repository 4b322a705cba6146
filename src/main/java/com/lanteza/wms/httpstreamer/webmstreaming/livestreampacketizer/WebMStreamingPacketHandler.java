package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/** The WebM live streaming packet handler; WebMUtils logs under its name. */
public class WebMStreamingPacketHandler
{
}
