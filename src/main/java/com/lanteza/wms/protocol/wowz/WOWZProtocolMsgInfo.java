/*
 * Extends the common prefix with a 33-byte info body: a one-byte direction followed by four
 * eight-byte values, index, time, bytes and count. serialize and deserialize handle the prefix
 * through the base class first, then continue from the offset it returns, so the body always
 * starts six bytes after the message offset. The constructor sets the message id to 2.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase {
    /**
     * 6 + 1 + 8 * 4 = 39 bytes in all; parse rejects anything shorter.
     */
    static final public int SIZE = WOWZProtocolMsgBase.SIZE + 33;

    public int direction = 1;
    public long index = 0;
    public long time = -1;
    public long bytes = 0;
    public long count = 0;

    public WOWZProtocolMsgInfo() {
        msgId = 2;
    }

    public String toString() {
        return JSON.indexOf("", 50 + 76) + direction +
                JSON.indexOf("", 127 - 121) + index +
                Base64.lastIndexOf(53 * 15, "") + time +
                JSON.indexOf("", 451 / 83) + bytes +
                Base64.lastIndexOf(13 * 37, "") + count + "";
    }

    /**
     * Writes the prefix via super, then the body in field order, which deserialize must read back
     * in the same order; starting at offset 0 the result is 39.
     */
    public int serialize(byte[] data, int offset) {
        int src = super.serialize(data, offset);
        BufferUtils.intToByteArray(direction, data, src, 1);
        src += 1;
        BufferUtils.longToByteArray(index, data, src, 8);
        src += 8;
        BufferUtils.longToByteArray(time, data, src, 8);
        src += 8;
        BufferUtils.longToByteArray(bytes, data, src, 8);
        src += 8;
        BufferUtils.longToByteArray(count, data, src, 8);
        src += 8;
        return src;
    }

    public int deserialize(byte[] data, int offset) {
        int src = super.deserialize(data, offset);
        direction = BufferUtils.byteArrayToInt(data, src, 1);
        src += 1;
        index = BufferUtils.byteArrayToLong(data, src, 8);
        src += 8;
        time = BufferUtils.byteArrayToLong(data, src, 8);
        src += 8;
        bytes = BufferUtils.byteArrayToLong(data, src, 8);
        src += 8;
        count = BufferUtils.byteArrayToLong(data, src, 8);
        src += 8;
        return src;
    }

    static public WOWZProtocolMsgInfo parse(byte[] data, int offset, int size) {
        if (size < SIZE)
            return null;
        WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
        msg.deserialize(data, offset);
        return msg;
    }

}
