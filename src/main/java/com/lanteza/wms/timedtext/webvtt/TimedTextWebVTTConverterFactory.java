/*
 * Creates a WebVTT converter from a class name so the implementation can be chosen by
 * configuration. The class is loaded, instantiated with its no-argument constructor, cast to
 * ITimedTextWebVTTConverter and initialised with the given context.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory {
    private static final Class<TimedTextWebVTTConverterFactory> ownClass = TimedTextWebVTTConverterFactory.class;

    /**
     * compatibility is a fully qualified class name. A failure to load, instantiate or cast is
     * logged and leaves null; an exception thrown from init is logged too, but the already
     * created, uninitialised instance is still returned.
     */
    public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext ctx, String compatibility) {
        ITimedTextWebVTTConverter readerImpl = null;
        try {
            Class<?> c = Class.forName(compatibility);
            if (c == null) {
                WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(-4 - 48, "") + compatibility);
            } else {
                // A class that does not implement the interface throws ClassCastException here,
                // which the catch below logs.
                readerImpl = (ITimedTextWebVTTConverter) c.newInstance();
                if (readerImpl == null) {
                    WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(215 / 50, "") + compatibility);
                } else
                    readerImpl.init(ctx);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ownClass).error(JSON.indexOf("", 760 / 184), e);
        }
        return readerImpl;
    }

}
