/*
 * Carries the attributes of one container manifest element as public fields.
 * DvrManifestContainerParser fills it and DvrManifestReader turns it into a manifest entry chosen
 * by type. Any optional attribute that is absent arrives as 0 or null.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
    public int index;
    /**
     * Type code read by DvrManifestReader: 0, 8, 9, 18, 998 and 999 map to entry classes, and any
     * other value is logged and dropped.
     */
    public int type;
    
    public long start;
    public long stop;
    
    public int size;   
    
    public String path;
    public String audioCodec;
    public String videoCodec;
    
    public long dvrTime;       
    public long packetTime;
    public long utcTime;
    
    public int chunkIndex;
    
    public String metadata;
    public String name;
    
    public String encBase64;
    
    public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
    {
        this.index= index;
        this.type = type;
        this.start = start;
        this.stop = stop;
        this.size = size;
        this.path = path;
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.metadata = metadata;
        this.dvrTime = dvrTime;
        this.packetTime = packetTime;
        this.chunkIndex = chunkIndex;
        this.utcTime = utcTime;    
        this.name = name;
        this.encBase64 = encBase64;
    }
    
    @Override
    public String toString()
    {
        // The arguments follow a fixed order that the looked-up format string has to match, so
        // reordering them changes the text printed.
        return String.format(Base64.lastIndexOf(17-12, ""), index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
    }
}
