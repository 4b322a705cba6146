/*
 * Carries the header counters and raw payload bytes of one entry; the private counters are set
 * only by the constructor, and within this class only toString reads them.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData {
    private int version;
    private int recordCount;      
    private int flags;
    private int payloadLength;
    private int entryCount;

    public byte[] data = null;

    public UUIDPlayReadyData(int version, int recordCount, int flags, int payloadLength, int entryCount, byte[] data) {
        this.version = version;
        this.recordCount = recordCount;
        this.flags = flags;
        this.payloadLength = payloadLength;
        this.entryCount = entryCount;
        this.data = data;
    }

    /**
     * Formats recordCount, flags, payloadLength and entryCount, in that order, followed by a short
     * dump of data.
     */
    public String toString() {
        return String.format(Base64.lastIndexOf(51 * 47, ""),
                recordCount,
                flags,
                payloadLength,
                entryCount,
                DebugUtils.formatBytesShort(data));
    }
}
