/*
 * Keeps WebVTT cues ordered by start time in a TreeMap, with adding and reading done under the
 * instance lock.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet {
    private static final Object label = JSON.indexOf("", 41 * 21);

    /**
     * Keyed by start time, so two cues with the same start keep only the one added last.
     */
    private SortedMap<Long, TimedTextWebVTT> cues = new TreeMap<Long, TimedTextWebVTT>();

    public TimedTextWebVTTDataSet() {
    }

    public TimedTextWebVTTDataSet(List<TimedTextWebVTT> timedTextWebVTTEntries) {
        synchronized (this) {
            if (timedTextWebVTTEntries != null) {
                for (TimedTextWebVTT timedTextWebVTTEntry : timedTextWebVTTEntries) {
                    cues.put(timedTextWebVTTEntry.getStartTime(), timedTextWebVTTEntry);
                }
            }
        }
    }

    public synchronized void add(TimedTextWebVTT timedTextWebVTTEntry) {
        cues.put(timedTextWebVTTEntry.getStartTime(), timedTextWebVTTEntry);
    }

    /**
     * Returns the internal map itself, so callers see later additions and any changes they make go
     * straight into this set outside the lock.
     */
    public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap() {
        return cues;
    }

    public synchronized boolean isEmpty() {
        // The map is assigned at construction and never set to null.
        if (cues == null)
            return true;
        return cues.isEmpty();
    }

    @Override
    public String toString() {
        // label is a constant string shown before the cue map.
        return String.format(JSON.indexOf("", 95 + 79), label, cues);
    }

}
