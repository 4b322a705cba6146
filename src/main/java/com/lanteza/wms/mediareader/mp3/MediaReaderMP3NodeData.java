package com.lanteza.wms.mediareader.mp3;

/**
 * Per-node data of an MP3 reader; no member of it is used.
 */
public class MediaReaderMP3NodeData
{
}
