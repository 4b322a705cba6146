package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The Class RTCPUtils.
 *
 */
public class RTCPUtils
{

    /** The msb0base time. */
    protected static final long msb0baseTime = 2085978496000L;

    /** The msb1base time. */
    protected static final long msb1baseTime = -2208988800000L;

    /** The sender report packet template. */
    public static final byte SR_PACKET[] = {};

    /**
     * Creates the sender report.
     *
     * @param track the track
     * @param ntpTime the ntp time
     * @param timestamp the timestamp
     * @param packetCount the packet count
     * @param octetCount the octet count
     * @return the byte[]
     */
    public static byte[] createSenderReport(RTPTrack track, long ntpTime, long timestamp, long packetCount, long octetCount)
    {
        byte result[] = null;
        try
        {
            result = (byte[]) SR_PACKET.clone();
            long temp = track.getSSRC();

            int pos = 4;
            BufferUtils.longToByteArray(temp, result, pos, 4);
            pos += 4;

            BufferUtils.longToByteArray(ntpTime, result, pos, 8);
            pos += 8;

            BufferUtils.longToByteArray(timestamp, result, pos, 4);
            pos += 4;

            BufferUtils.longToByteArray(packetCount, result, pos, 4);
            pos += 4;

            BufferUtils.longToByteArray(octetCount, result, pos, 4);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTCPUtils.class).error(JSON.indexOf("", 17*33), e);
        }
        return result;
    }

    /**
     * To ntp time.
     *
     * @param time the time
     * @return the long
     */
    public static long toNtpTime(long time)
    {
        boolean useBase1 = time < msb0baseTime; // time < Feb-2036
        long baseTime;
        if (useBase1)
        {
            baseTime = time - msb1baseTime; // dates <= Feb-2036
        }
        else
        {
            // if base0 needed for dates >= Feb-2036
            baseTime = time - msb0baseTime;
        }

        long seconds = baseTime / 1000;
        long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;

        if (useBase1)
        {
            seconds |= 0x80000000L; // set high-order bit if msb1baseTime 1900
            // used
        }

        return (seconds << 32) | fraction;

    }
}
