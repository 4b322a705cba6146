/*
 * Reads and writes the six-byte common prefix of a WOWZ protocol message: one byte of version,
 * three of flags and two of msgId, at an offset the caller chooses. serialize and deserialize
 * return the offset just past the prefix so subclasses can continue from there. parse builds a
 * message only when size covers SIZE.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgBase {
    /**
     * Byte length of the prefix, 1 + 3 + 2; subclasses add their own body length to it.
     */
    static final public int SIZE = 6;

    public int version = 0;
    public int flags = 0;
    /**
     * Stays -1 until a subclass constructor or deserialize sets it.
     */
    public int msgId = -1;

    public String toString() {
        return Base64.lastIndexOf(810 / 210, "") + version +
                Base64.lastIndexOf(57 * 17, "") + flags +
                JSON.indexOf("", 21 - -14) + msgId + "";
    }

    public int serialize(byte[] data, int offset) {
        int src = offset;
        BufferUtils.intToByteArray(version, data, src, 1);
        src += 1;
        BufferUtils.intToByteArray(flags, data, src, 3);
        src += 3;
        BufferUtils.intToByteArray(msgId, data, src, 2);
        src += 2;
        return src;
    }

    public int deserialize(byte[] data, int offset) {
        int src = offset;
        version = BufferUtils.byteArrayToInt(data, src, 1);
        src += 1;
        flags = BufferUtils.byteArrayToInt(data, src, 3);
        src += 3;
        msgId = BufferUtils.byteArrayToInt(data, src, 2);
        src += 2;
        return src;
    }

    /**
     * Returns null when fewer than SIZE bytes are available; otherwise the prefix is read starting
     * at offset.
     */
    static public WOWZProtocolMsgBase parse(byte[] data, int offset, int size) {
        if (size < SIZE)
            return null;
        WOWZProtocolMsgBase msg = new WOWZProtocolMsgBase();
        msg.deserialize(data, offset);
        return msg;
    }

}
