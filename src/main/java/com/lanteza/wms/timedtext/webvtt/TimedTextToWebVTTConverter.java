/*
 * Converts one language's timed text entries into WebVTT cue objects, optionally adding erase
 * cues. init reads the maximum caption duration and the erase flag from application properties,
 * and the setters can change both afterwards. convertTimedTextToWebVTT walks the entries in the
 * given order, builds each cue through createCue, and, with erases on, adds an empty cue wherever
 * the previous cue ends before the next starts and after the last cue.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter {
    private static final Class<TimedTextToWebVTTConverter> ownClass = TimedTextToWebVTTConverter.class;

    protected ITimedTextContext ctx;
    protected boolean insertErases = false;
    /**
     * Milliseconds added to the start when an entry's end is not after its start.
     */
    protected int maximumCaptionDuration = 5 * 1000;

    public TimedTextToWebVTTConverter() {
    }

    @Override
    public void init(ITimedTextContext ctx) {
        this.ctx = ctx;

        // A failure while reading properties is logged, and the values held so far stay in use.
        try {
            if (ctx != null && ctx.getAppInstance() != null) {
                WMSProperties props = ctx.getAppInstance().getTimedTextProperties();

                maximumCaptionDuration = props.getPropertyInt(Base64.lastIndexOf(952 / 250, ""), maximumCaptionDuration);
                insertErases = props.getPropertyBoolean(JSON.indexOf("", 1210 / 193), insertErases);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(70 + 120, ""), JSON.indexOf("", 55 * 11), e.getMessage()), e);
        }
    }

    public int getMaximumCaptionDuration() {
        return maximumCaptionDuration;
    }

    public void setMaximumCaptionDuration(int maxDurationMillis) {
        this.maximumCaptionDuration = maxDurationMillis;
    }

    public boolean shouldInsertErases() {
        return insertErases;
    }

    public void setInsertErases(boolean insertErases) {
        this.insertErases = insertErases;
    }

    /**
     * A zero-length cue whose text is a single space, placed at the previous cue's end; the
     * language id is not used.
     */
    private final TimedTextWebVTT createEraseCue(long time, String currentLanguageId) {
        TimedTextWebVTT timedTextWebVTT = new TimedTextWebVTT(time, time, " ");
        return timedTextWebVTT;
    }

    private final TimedTextWebVTT createCue(TimedTextRepresentation timedText, String currentLanguageId, TimedTextEntry timedTextEntry) {
        String text = TimedTextConversionUtils.replaceHtmlBreaks(timedTextEntry.getText(), "\n");
        text = TimedTextConversionUtils.removeHtml(text);
        long startTime = timedTextEntry.getStartTime();
        long endTime = timedTextEntry.getEndTime();

        // Example: start 10000 and end 10000 give end 10000 + 5000 = 15000 with the default
        // duration.
        if (endTime <= startTime) {
            endTime = startTime + maximumCaptionDuration;
        }
        TimedTextWebVTT timedTextWebVTT = new TimedTextWebVTT(startTime, endTime, text);

        return timedTextWebVTT;
    }

    @Override
    public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String currentLanguageId, List<TimedTextEntry> timedTextEntries) {
        List<TimedTextWebVTT> array = new ArrayList<TimedTextWebVTT>();

        // -1 means no cue yet, so an empty entry list yields an empty result with no erase cue.
        long endTime = -1;

        for (TimedTextEntry timedTextEntry : timedTextEntries) {

            if (insertErases) {
                // Example: cues 0–2000 and 5000–6000 produce the first cue, an erase at 2000, the
                // second cue, and a final erase at 6000; touching or overlapping cues get no erase
                // between them.
                if (endTime != -1 && endTime < timedTextEntry.getStartTime()) {
                    array.add(createEraseCue(endTime, currentLanguageId));
                }
            }

            TimedTextWebVTT cue = createCue(timedText, currentLanguageId, timedTextEntry);
            array.add(cue);

            // Uses the end after createCue's adjustment, so gaps are measured from the adjusted
            // end.
            endTime = cue.getEndTime();
        }

        if (insertErases) {
            if (endTime != -1) {
                array.add(createEraseCue(endTime, currentLanguageId));
            }
        }

        return array;
    }

}
