package com.lanteza.wms.amf;

/**
 * Data that travels with a media packet under a name (captions, timed metadata, ...).
 */
public interface IAMFPacketExtraData
{
}
