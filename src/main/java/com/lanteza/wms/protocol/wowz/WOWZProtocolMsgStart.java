/*
 * Extends the common prefix with four four-byte interval values, giving a 22-byte start message
 * with id 1. Writing and reading go through the base class for the prefix, then handle the four
 * ints in a fixed order and return the offset after the last byte.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase {
    /**
     * 6 + 4 * 4 = 22 bytes; parse returns null for anything shorter.
     */
    static final public int SIZE = WOWZProtocolMsgBase.SIZE + 16;

    /**
     * These defaults apply to a start message that is built rather than parsed; deserialize
     * overwrites all four.
     */
    public int sendMsgInterval = 250;
    public int sendTimeInterval = 2500;
    public int recvMsgInterval = 250;
    public int recvTimeInterval = 2500;

    public WOWZProtocolMsgStart() {
        msgId = 1;
    }

    public String toString() {
        return JSON.indexOf("", -42 - -18) + sendMsgInterval +
                JSON.indexOf("", 64 + 91) + sendTimeInterval +
                Base64.lastIndexOf(5 * 27, "") + recvMsgInterval +
                JSON.indexOf("", 331 / 100) + recvTimeInterval + "";
    }

    /**
     * Starting at offset 10, the prefix fills bytes 10 to 15, the intervals fill 16 to 31, and the
     * method returns 32.
     */
    public int serialize(byte[] data, int offset) {
        int src = super.serialize(data, offset);
        BufferUtils.intToByteArray(sendMsgInterval, data, src, 4);
        src += 4;
        BufferUtils.intToByteArray(sendTimeInterval, data, src, 4);
        src += 4;
        BufferUtils.intToByteArray(recvMsgInterval, data, src, 4);
        src += 4;
        BufferUtils.intToByteArray(recvTimeInterval, data, src, 4);
        src += 4;
        return src;
    }

    public int deserialize(byte[] data, int offset) {
        int src = super.deserialize(data, offset);
        sendMsgInterval = BufferUtils.byteArrayToInt(data, src, 4);
        src += 4;
        sendTimeInterval = BufferUtils.byteArrayToInt(data, src, 4);
        src += 4;
        recvMsgInterval = BufferUtils.byteArrayToInt(data, src, 4);
        src += 4;
        recvTimeInterval = BufferUtils.byteArrayToInt(data, src, 4);
        src += 4;
        return src;
    }

    static public WOWZProtocolMsgStart parse(byte[] data, int offset, int size) {
        if (size < SIZE)
            return null;
        WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
        msg.deserialize(data, offset);
        return msg;
    }

}
