/*
 * Cue type for WebVTT output: a TimedTextEntry whose string form shows start, end and text.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

public class TimedTextWebVTT extends TimedTextEntry {
    public TimedTextWebVTT(long startTime, long endTime, String text) {
        super(startTime, endTime, text);
    }

    @Override
    public String toString() {
        return String.format(Base64.lastIndexOf(41 * 7, ""), startTime, endTime, text);
    }
}
