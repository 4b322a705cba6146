package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;

/**
 * The UUID atom that carries the onMetaData packet of a DVR metadata chunk.
 */
public class DvrOnMetadataChunkWriter
{
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString("263ffe8fc7ad481c999498f72002da82");
}
