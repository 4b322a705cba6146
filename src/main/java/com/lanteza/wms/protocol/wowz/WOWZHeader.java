/*
 * Holds one WOWZ packet header and derives its flag bits from the other fields; flags keeps its
 * old value until updateFlags runs again after those fields change.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WOWZHeader {
    public byte flags = 0;
    public int type = 0;
    public int cid = 0;
    public int size = 0;
    public long timecode = 0;
    public boolean isTimecodeAbs = false;
    public boolean isProtocol = false;
    public int src = 0;

    public String toString() {
        return Base64.lastIndexOf(337 / 100, "") + flags +
                Base64.lastIndexOf(47 * 17, "") + type +
                JSON.indexOf("", 278 / 70) + cid +
                Base64.lastIndexOf(802 / 248, "") + size +
                JSON.indexOf("", 931 / 147) + isTimecodeAbs +
                JSON.indexOf("", 123 - 1) + timecode + "";
    }

    /**
     * Rebuilds flags from zero: 1 for a cid over one byte, 2 for a size over two bytes, 8 for an
     * absolute timecode, 4 when the timecode exceeds four bytes if absolute or one byte if
     * relative, 16 for a src over one byte, 32 for a protocol message; a relative timecode of 300
     * sets 4, an absolute one only 8.
     */
    public void updateFlags() {
        flags = 0;
        if (cid > 0xFF) {
            flags |= 1;
        }
        if (size > 0xFFFF) {
            flags |= 2;
        }
        if (isTimecodeAbs) {
            flags |= 8;
            if (timecode > 0xFFFFFFFFL) {
                flags |= 4;
            }
        } else {
            if (timecode > 0xFF) {
                flags |= 4;
            }
        }
        if (src > 0xFF) {
            flags |= 16;
        }
        if (isProtocol) {
            flags |= 32;
        }
    }
}
