/*
 * Holds the per-application settings for the segmented HTTP streamer and passes VOD lifecycle and
 * chunk-building events on to registered listeners. init reads each setting from the application's
 * properties, with the field's current value as the fallback. It then derives a few dependent
 * values and merges user HTTP headers and query-string remove strings into the base context.
 * Getters and setters expose the settings afterwards, and two tri-state integers combine with the
 * EXT-X version to give the derived answers for caching, floating-point durations and codec string
 * format. Listener registration and every notify method share one synchronized set, and each
 * notify call iterates a copy so callbacks run outside the lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
    public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;
    public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 110;
    public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
    public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
    public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
    public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
    public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
    public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
    public static final String DEFAULT_CACHECONTROLENCKEY = "";
    public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
    public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
    public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
    public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
    public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
    public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
    public static final boolean DEFAULT_CALCULATECODECS = true;
    public static final boolean DEFAULT_CALCULATERESOLUTION = true;
    public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
    public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
    public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
    public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;

    /**
     * Version numbers compared against extXVersion: getCodecStringFormatId switches at
     * EXTXVERSION4 and isFloatingPointDurations at EXTXVERSION3.
     */
    public static final int EXTXVERSION3 = 3;
    public static final int EXTXVERSION4 = 4;
    public static final int EXTXVERSION5 = 5;
    public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;

    /**
     * Each setting field starts at its DEFAULT_ constant or a literal and is overwritten in init
     * only when its property supplies a value.
     */
    private boolean autoCreateMultibitratePlaylist = DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST;
    
    private boolean createKeyFrameOnlyPlaylist = DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;
    private boolean useCalculatedVideoBitrate = DEFAULT_USECALCULATEDVIDEOBITRATE;
    private boolean useCalculatedAudioBitrate = DEFAULT_USECALCULATEDAUDIOBITRATE;
    private boolean calculatePlaylistBitrates = DEFAULT_CALCULATEPLAYLISTBITRATES;
    private boolean calculateCodecs = DEFAULT_CALCULATECODECS;
    private boolean calculateResolution = DEFAULT_CALCULATERESOLUTION;
    private boolean relativePlaylistPlaylists = DEFAULT_RELATIVEPLAYLISTPLAYLISTS;
    private boolean relativePlaylistItems = DEFAULT_RELATIVEPLAYLISTITEMS;
    
    /**
     * EXT-X version in effect. With no overrides, the default of 3 makes isFloatingPointDurations
     * return true and getCodecStringFormatId return 1.
     */
    private int extXVersion = EXTXVERSIONDEFAULT;
    
    private boolean enableDataEvents = DEFAULT_ENABLEDATAEVENTS;
    /**
     * Defaults to a literal true rather than a DEFAULT_ constant; init may replace it from its
     * property.
     */
    private boolean onChunkStartResetCounter = true;

    /**
     * Bitrate fallbacks and limits, each loaded in init as an int property, with the current value
     * kept when the key is absent.
     */
    private int defaultVideoBitrate = DEFAULT_DEFAULTVIDEOBITRATE;
    private int defaultAudioBitrate = DEFAULT_DEFAULTAUDIOBITRATE;
    private int maxCalculatedAudioBitrate = DEFAULT_MAXCALCULATEDAUDIOBITRATE;
    private int maxCalculatedVideoBitrate = DEFAULT_MAXCALCULATEDVIDEOBITRATE;
    private int bitrateAdjustmentFactor = DEFAULT_BITRATEADJUSTMENTFACTOR;
    /**
     * Stays null unless its property is present or the setter is called, because init passes null
     * through as the fallback.
     */
    private String playlistHostDomain = null;
    /**
     * The initial string values come from library lookups; init then replaces each one from its
     * property and keeps the initial value when the key is absent.
     */
    private String playlistHostProtocol = Base64.lastIndexOf(-14 - -42, "");
    
    private String cacheControlPlaylist = Base64.lastIndexOf(499 / 142, "");
    private String cacheControlEncKey = JSON.indexOf("", 13 - 60);
    private String cacheControlMediaChunk = JSON.indexOf("", 1170 / 189);
    
    /**
     * Names used for the chunk list and the subtitle lists and group; each can be replaced in init
     * or through its setter.
     */
    private String chunklistName = JSON.indexOf("", 3 * 11);
    private String subtitleListName = JSON.indexOf("", 47 * 17);
    private String subtitleChunkListName = Base64.lastIndexOf(-23 - -22, "");
    private String subtitleGroupName = Base64.lastIndexOf(210 / 69, "");
    
    /**
     * The three playlist type strings start null and remain null unless configured, so callers of
     * the getters must allow for null.
     */
    private String dvrPlaylistType = null;
    private String livePlaylistType = null;
    private String vodPlaylistType = null;
    private boolean enableOnEncKey = false;
    private boolean preciseStartValue = true;
  
    /**
     * Tri-state: 0 means no property was given and the answer is derived from extXVersion, 1
     * forces true and -1 forces false. Only init sets it, and only when its key is present.
     */
    private int floatingPointDurationsOverride = 0;
    /**
     * 0 means not configured, which lets getCodecStringFormatId derive the format from
     * extXVersion. init sets it only when its key is present, with
     * DEFAULT_CUPERTINOCODECSTRINGFORMATID as the fallback value.
     */
    private int codecStringFormatId = 0;
    private boolean packetizeAllStreamsAsTS = DEFAULT_PACKETIZEALLSTREAMSASTS;
    /**
     * Tri-state with the same encoding as floatingPointDurationsOverride: 0 unset, 1 allow, -1
     * disallow. Returned unchanged by getVODPlaylistAllowCaching.
     */
    private int vodPlaylistAllowCaching = 0;
    
    private boolean setPlaylistNameToStreamName = true;

    private int playlistProgramId = 1;
    
    /**
     * Registered VOD listeners. Because this is a HashSet, registering the same listener twice
     * keeps one entry and notification order is unspecified. All access is synchronized on this
     * set.
     */
    private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

    /**
     * Loads every setting from the application properties after the base initialization, derives
     * calculatePlaylistBitrates and merges headers and query-string remove strings into the base
     * context.
     */
    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
    {
        // The base init runs first, so base fields read or filled below, such as
        // maxHTTPSessionsPerTCPSession, cacheControlStatus4xx and userHTTPHeaders, already hold
        // their base values when they serve as fallbacks or receive merged entries.
        super.init(appInstance, httpItem);
        
        WMSProperties props = getProperties();   
        
        // Each getProperty call passes the field's current value as the fallback, so a missing key
        // leaves the value from the field initializer or the base class untouched.
        super.maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.indexOf("", 36 + 32), super.maxHTTPSessionsPerTCPSession);
      
        defaultVideoBitrate = props.getPropertyInt(JSON.indexOf("", 106 - 103), defaultVideoBitrate);   
        maxCalculatedVideoBitrate = props.getPropertyInt(JSON.indexOf("", 238 / 48), maxCalculatedVideoBitrate);
        defaultAudioBitrate = props.getPropertyInt(JSON.indexOf("", -45 - 22), defaultAudioBitrate);
        maxCalculatedAudioBitrate = props.getPropertyInt(JSON.indexOf("", -37 - 21), maxCalculatedAudioBitrate);
        bitrateAdjustmentFactor = props.getPropertyInt(Base64.lastIndexOf(17 - 56, ""), bitrateAdjustmentFactor);
        autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.lastIndexOf(1570 / 227, ""), autoCreateMultibitratePlaylist);
        createKeyFrameOnlyPlaylist = props.getPropertyBoolean(JSON.indexOf("", 41 * 25), createKeyFrameOnlyPlaylist);
        useCalculatedVideoBitrate = props.getPropertyBoolean(JSON.indexOf("", 62 - -14), useCalculatedVideoBitrate);
        useCalculatedAudioBitrate = props.getPropertyBoolean(JSON.indexOf("", 7 * 59), useCalculatedAudioBitrate);
        relativePlaylistPlaylists = props.getPropertyBoolean(Base64.lastIndexOf(13 * 23, ""), relativePlaylistPlaylists);
        relativePlaylistItems = props.getPropertyBoolean(JSON.indexOf("", 4 + 58), relativePlaylistItems);
        setPlaylistNameToStreamName = props.getPropertyBoolean(JSON.indexOf("", 9 * 23), setPlaylistNameToStreamName);
        enableOnEncKey = props.getPropertyBoolean(Base64.lastIndexOf(51 - 10, ""), enableOnEncKey);
        
        enableDataEvents = props.getPropertyBoolean(JSON.indexOf("", -2 - 16), enableDataEvents);
        onChunkStartResetCounter = props.getPropertyBoolean(Base64.lastIndexOf(89 - 86, ""), onChunkStartResetCounter);
        
        calculateCodecs = props.getPropertyBoolean(Base64.lastIndexOf(55 - -2, ""), calculateCodecs);
        calculateResolution = props.getPropertyBoolean(Base64.lastIndexOf(1333 / 207, ""), calculateResolution);
        preciseStartValue = props.getPropertyBoolean(JSON.indexOf("", 88 + 41), preciseStartValue);

        playlistHostDomain = props.getPropertyStr(Base64.lastIndexOf(53 * 37, ""), playlistHostDomain);
        playlistHostProtocol = props.getPropertyStr(Base64.lastIndexOf(87 + 120, ""), playlistHostProtocol);
        playlistProgramId = props.getPropertyInt(Base64.lastIndexOf(327 / 49, ""), playlistProgramId);
        
        dvrPlaylistType = props.getPropertyStr(Base64.lastIndexOf(644 / 213, ""), dvrPlaylistType);
        livePlaylistType = props.getPropertyStr(Base64.lastIndexOf(29 * 59, ""), livePlaylistType);
        vodPlaylistType = props.getPropertyStr(JSON.indexOf("", 33 * 19), vodPlaylistType);
        
        cacheControlPlaylist = props.getPropertyStr(Base64.lastIndexOf(61 + 64, ""), cacheControlPlaylist);
        cacheControlEncKey = props.getPropertyStr(Base64.lastIndexOf(92 - 38, ""), cacheControlEncKey);
        cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(1017 / 176, ""), cacheControlMediaChunk);
        cacheControlStatus4xx = props.getPropertyStr(JSON.indexOf("", 717 / 175), cacheControlStatus4xx);
        
        responseOnIncompleteChunk = properties.getPropertyInt(Base64.lastIndexOf(38 + 79, ""), responseOnIncompleteChunk);

        chunklistName = props.getPropertyStr(Base64.lastIndexOf(638 / 175, ""), chunklistName);
        subtitleListName = props.getPropertyStr(JSON.indexOf("", 63 * 37), subtitleListName);
        subtitleChunkListName = props.getPropertyStr(JSON.indexOf("", -56 - -40), subtitleChunkListName);
        subtitleGroupName = props.getPropertyStr(Base64.lastIndexOf(63 * 45, ""), subtitleGroupName);
        extXVersion = props.getPropertyInt(JSON.indexOf("", 25 * 59), extXVersion);

        packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.lastIndexOf(63 * 29, ""), packetizeAllStreamsAsTS);
        
        // Derived after both flags are loaded, and it replaces any earlier value. It is true when
        // either calculated bitrate is used: for example, video true and audio false gives true,
        // and only both false gives false. The two flag setters do not recompute it.
        calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
        // Stored as 1 or -1 only when the key is present, so a missing key leaves 0 and
        // getVODPlaylistAllowCaching reports it as not configured.
        if (props.containsKey(Base64.lastIndexOf(63 * 47, "")))
        	vodPlaylistAllowCaching = props.getPropertyBoolean(Base64.lastIndexOf(-56 - -14, ""), false) ? 1 : -1;
        // Same tri-state encoding: for example, a property read as false stores -1, and
        // isFloatingPointDurations then returns false whatever the EXT-X version.
        if (props.containsKey(JSON.indexOf("", 678 / 195)))
        	floatingPointDurationsOverride = props.getPropertyBoolean(JSON.indexOf("", 1444 / 231), false) ? 1 : -1;
        // Assigned only when present, so an absent key keeps 0 and the format is derived from
        // extXVersion at each call of getCodecStringFormatId.
        if (props.containsKey(JSON.indexOf("", 41 * 47)))
        	codecStringFormatId = props.getPropertyInt(JSON.indexOf("", 90 + 9), DEFAULT_CUPERTINOCODECSTRINGFORMATID);
        
        // The null fallback tells an absent header string apart from a configured one. The
        // expanded map is merged with putAll, so a header name already in userHTTPHeaders takes
        // the configured value.
        String headers = props.getPropertyStr(JSON.indexOf("", 101 + 38),null);
        if(headers != null)
        {
        	Map<String,String> headerMap = expandHTTPHeadersStr(headers);
        	super.userHTTPHeaders.putAll(headerMap);
        }
        
        // The remove strings are handed to the base class only when configured, and nothing
        // already registered is cleared when the key is absent.
        String removeStrs = props.getPropertyStr(Base64.lastIndexOf(53 * 39, ""),null);
    	if(removeStrs != null)
    		addQueryStrRemoveStr(removeStrs);
    }
    
    /**
     * Registers a listener under the set's lock; a listener already present is not added a second
     * time.
     */
    public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
    {
    	synchronized (this.vodActionListeners)
		{
    		this.vodActionListeners.add(listener);
		}
    }

    /**
     * Returns true only if the listener was registered and has now been removed.
     */
    public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
    {
    	boolean result;
    	synchronized (this.vodActionListeners)
		{
    		result = this.vodActionListeners.remove(listener);
		}
    	return result;
    }

    /**
     * Copies the listener set under its lock and returns the copy, or null when none is
     * registered, so callers can skip work and invoke listeners without holding the lock. A
     * listener added or removed during a notification affects only later notifications.
     */
    private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
    {
        List<IHTTPStreamerCupertinoVODActionNotify> snapshot = null;
        synchronized (vodActionListeners)
        {
            if (vodActionListeners.size() > 0)
                snapshot = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
        }
        return snapshot;
    }

    /**
     * Calls onCreate on each listener in the snapshot. An exception from one listener is logged
     * and the loop continues with the next, so a single failing listener does not stop the rest.
     */
    public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamName, String clientIp, String authStr)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
        if (listeners != null)
        {
        	for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
        	{
        		try
        		{
    				listener.onCreate(idx, appContext, session, streamName, clientIp, authStr);
        		}
        		catch (Exception e)
        		{
        			// Logging with the exception keeps its stack trace. Only Exception is caught,
        			// so an Error still propagates and ends the loop.
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.indexOf("", 1099 / 242), e);
        		}
        	}
        }
    }
    
    /**
     * Same snapshot-and-isolate pattern as notifyVODListenerOnCreate, invoking onInit.
     */
    public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamName, String clientIp, String authStr)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
        if (listeners != null)
        {
        	for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
        	{
        		try
        		{
    				listener.onInit(idx, appContext, session, streamName, clientIp, authStr);
        		}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(23 * 23, ""), e);
        		}
        	}
        }
    }
      
    /**
     * Same snapshot-and-isolate pattern, invoking onOpen with the same arguments as the other
     * lifecycle notifications.
     */
    public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamName, String clientIp, String authStr)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
        if (listeners != null)
        {
        	for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
        	{
        		try
        		{
    				listener.onOpen(idx, appContext, session, streamName, clientIp, authStr);
        		}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.indexOf("", -5 - -6), e);
        		}
        	}
        }
    }
    
    /**
     * Same snapshot-and-isolate pattern, invoking onIndex.
     */
    public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamName, String clientIp, String authStr)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
        if (listeners != null)
        {
        	for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
        	{
        		try
        		{
    				listener.onIndex(idx, appContext, session, streamName, clientIp, authStr);
        		}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(-66 - -19, ""), e);
        		}
        	}
        }
    }
     
    /**
     * For each listener, an audio-only or audio-video rendition triggers the base onFillChunkStart
     * with a flag that is true for audio-only. Then, independently, listeners implementing
     * IHTTPStreamerCupertinoVODActionNotify3 also receive the full rendition. A Notify3 listener
     * on such a rendition therefore gets both calls, while other rendition kinds reach only
     * Notify3 listeners. Each call has its own try block, so a failure in the first still lets the
     * second run.
     */
    public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
        if (listeners != null)
        {
        	for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
        	{
                if (rendition.isAudioOnly() || rendition.isAudioVideo())
                {
                    try
                    {
                        listener.onFillChunkStart(idx, item, chunk, rendition.isAudioOnly());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.indexOf("", 9 * 23), e);
                    }
                }

                if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
                {
                    try
                    {
                        ((IHTTPStreamerCupertinoVODActionNotify3) listener).onFillChunkStart(idx, item, chunk, rendition);
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.indexOf("", -54 - -57), e);
                    }
                }
        	}
        }
    }

    /**
     * Mirrors notifyVODListenerOnFillChunkStart with onFillChunkEnd: the same rendition test and
     * the same two independent, separately guarded calls per listener.
     */
    public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
        if (listeners != null)
        {
        	for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
        	{
                if (rendition.isAudioOnly() || rendition.isAudioVideo())
                {
                    try
                    {
                        listener.onFillChunkEnd(idx, item, chunk, rendition.isAudioOnly());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.indexOf("", 530 / 97), e);
                    }
                }

                if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
                {
                    try
                    {
                        ((IHTTPStreamerCupertinoVODActionNotify3) listener).onFillChunkEnd(idx, item, chunk, rendition);
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.indexOf("", 94 - 60), e);
                    }
                }
            }
        }
    }

    /**
     * The boolean-flag form of the data-packet event needs IHTTPStreamerCupertinoVODActionNotify2,
     * and the rendition form needs Notify3. A listener implementing only the base interface
     * receives nothing here, and one that is an instance of both can receive the same packet twice
     * for audio or audio-video renditions.
     */
    public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket packet, ID3Frames frames)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
        if (listeners != null)
        {
        	for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
        	{
                if (rendition.isAudioOnly() || rendition.isAudioVideo())
                {
                    try
                    {
                        // Listeners that are not Notify2 are skipped silently for the flag form,
                        // though they may still get the rendition form below.
                        if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
                            ((IHTTPStreamerCupertinoVODActionNotify2) listener).onFillChunkDataPacket(idx, item, chunk, rendition.isAudioOnly(), packet, frames);
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.indexOf("", 80 + 26), e);
                    }
                }

                if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
                {
                    try
                    {
                        ((IHTTPStreamerCupertinoVODActionNotify3) listener).onFillChunkDataPacket(idx, item, chunk, rendition, packet, frames);
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.indexOf("", 41 * 13), e);
                    }
                }
        	}
        }
    }

    /**
     * onDestroy receives only the index, with the same logging and per-listener isolation as the
     * other notifications.
     */
    public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex idx)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
        if (listeners != null)
        {
        	for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
        	{
        		try
        		{
    				listener.onDestroy(idx);
        		}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(56 - -42, ""), e);
        		}
        	}
        }
    }

    public boolean isAutoCreateMultibitratePlaylist()
    {
    	return this.autoCreateMultibitratePlaylist;
    }
    
    public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
    {
    	this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
    }
    
    public boolean isUseCalculatedVideoBitrate()
    {
    	return this.useCalculatedVideoBitrate;
    }
    
    /**
     * Changing this flag after init does not recompute calculatePlaylistBitrates, which init
     * derived from both calculated-bitrate flags.
     */
    public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
    {
    	this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
    }
    
    public boolean isUseCalculatedAudioBitrate()
    {
    	return this.useCalculatedAudioBitrate;
    }
    
    /**
     * Like setUseCalculatedVideoBitrate, this leaves calculatePlaylistBitrates as it was.
     */
    public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
    {
    	this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
    }
    
    public boolean isCalculatePlaylistBitrates()
    {
    	return this.calculatePlaylistBitrates;
    }
    
    /**
     * Sets the flag directly, independent of the two flags from which init derives it.
     */
    public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
    {
    	this.calculatePlaylistBitrates = calculatePlaylistBitrates;
    }
    
    public int getDefaultVideoBitrate()
    {
    	return this.defaultVideoBitrate;
    }
    
    public void setDefaultVideoBitrate(int defaultVideoBitrate)
    {
    	this.defaultVideoBitrate = defaultVideoBitrate;
    }
        
    public int getDefaultAudioBitrate()
    {
    	return this.defaultAudioBitrate;
    }
    
    public void setDefaultAudioBitrate(int defaultAudioBitrate)
    {
    	this.defaultAudioBitrate = defaultAudioBitrate;
    }
        
    /**
     * This Calulated pair and the Calculated pair below read and write the same
     * maxCalculatedAudioBitrate field.
     */
    public int getMaxCalulatedAudioBitrate()
    {
    	return this.maxCalculatedAudioBitrate;
    }
    
    public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate)
    {
    	this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
    }

    public int getMaxCalculatedAudioBitrate()
    {
    	return this.maxCalculatedAudioBitrate;
    }
    
    public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate)
    {
    	this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
    }
    
    /**
     * This Calulated pair and the Calculated pair below share the maxCalculatedVideoBitrate field.
     */
    public int getMaxCalulatedVideoBitrate()
    {
    	return this.maxCalculatedVideoBitrate;
    }
    
    public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate)
    {
    	this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
    }
    
    public int getMaxCalculatedVideoBitrate()
    {
    	return this.maxCalculatedVideoBitrate;
    }
    
    public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate)
    {
    	this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
    }
    
    public int getBitrateAdjustmentFactor()
    {
    	return this.bitrateAdjustmentFactor;
    }
    
    public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
    {
    	this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
    }
    
    public String getPlaylistHostDomain()
    {
    	return this.playlistHostDomain;
    }
    
    public void setPlaylistHostDomain(String playlistHostDomain)
    {
    	this.playlistHostDomain = playlistHostDomain;
    }
    
    public boolean isCalculateCodecs()
    {
    	return this.calculateCodecs;
    }
    
    public void setCalculateCodecs(boolean calculateCodecs)
    {
    	this.calculateCodecs = calculateCodecs;
    }
    
    public boolean isCalculateResolution()
    {
    	return this.calculateResolution;
    }
    
    public void setCalculateResolution(boolean calculateResolution)
    {
    	this.calculateResolution = calculateResolution;
    }
    
    public boolean isRelativePlaylistPlaylists()
    {
    	return this.relativePlaylistPlaylists;
    }
    
    public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
    {
    	this.relativePlaylistPlaylists = relativePlaylistPlaylists;
    }
    
    public boolean isRelativePlaylistItems()
    {
    	return this.relativePlaylistItems;
    }
    
    public void setRelativePlaylistItems(boolean relativePlaylistItems)
    {
    	this.relativePlaylistItems = relativePlaylistItems;
    }
    
    public String getPlaylistHostProtocol() 
    {
		return this.playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) 
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion() 
	{
		return this.extXVersion;
	}

	/**
	 * While the two overrides are 0, changing the version after init also changes what
	 * getCodecStringFormatId and isFloatingPointDurations return.
	 */
	public void setExtXVersion(int extXVersion) 
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents() {
		return this.enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return this.cacheControlPlaylist;
	}
	
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}
	
	public String getCacheControlEncKey()
	{
		return this.cacheControlEncKey;
	}
	
	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}
	
	public String getCacheControlMediaChunk()
	{
		return this.cacheControlMediaChunk;
	}
	
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return this.chunklistName;
	}
	
	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public String getSubtitleListName()
	{
		return this.subtitleListName;
	}
	
	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}

	public String getSubtitleChunkListName()
	{
		return this.subtitleChunkListName;
	}
	
	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}

	public String getSubtitleGroupName()
	{
		return this.subtitleGroupName;
	}
	
	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}

	public boolean isEnableOnEncKey()
	{
		return this.enableOnEncKey;
	}
	
	public void setEnableOnEncKey(boolean keyRequiresAuth)
	{
		this.enableOnEncKey = keyRequiresAuth;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return this.onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Returns the configured id, or derives one when it is 0: version 4 or higher gives 2, and
	 * lower versions give 1. For example, extXVersion 4 with no property returns 2, and the
	 * default 3 returns 1.
	 */
	public int getCodecStringFormatId() 
	{
        if (this.codecStringFormatId == 0)
        	return this.extXVersion >= EXTXVERSION4 ? 2 : 1;
		return this.codecStringFormatId;
	}

	/**
	 * With no override, the result is true for version 3 and above, so the default version yields
	 * true. Any positive override forces true and a negative one forces false, whatever the
	 * version.
	 */
	public boolean isFloatingPointDurations() 
	{
		if (this.floatingPointDurationsOverride == 0)
			return this.extXVersion >= EXTXVERSION3;
		return this.floatingPointDurationsOverride > 0;
	}
	
	/**
	 * This has no setter; in this class only init changes it from the default.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return this.packetizeAllStreamsAsTS;
	}

	/**
	 * Returns the raw tri-state stored by init or by the setter: 0 unset, 1 allow, -1 disallow.
	 * The setter stores any int as given.
	 */
	public int getVODPlaylistAllowCaching()
	{
		return this.vodPlaylistAllowCaching;
	}

	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}
	
	public String getDVRPlaylistType()
	{
		return this.dvrPlaylistType;
	}
	
	public void setDVRPlaylistType(String dvrPlaylistType)
	{
		this.dvrPlaylistType = dvrPlaylistType;
	}

	public String getLivePlaylistType()
	{
		return this.livePlaylistType;
	}
	
	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}
	
	public String getVODPlaylistType()
	{
		return this.vodPlaylistType;
	}
	
	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}
	
	public boolean isSetPlaylistNameToStreamName()
	{
		return this.setPlaylistNameToStreamName;
	}
	
	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}
	
	public boolean isPreciseStartValue()
	{
		return this.preciseStartValue;
	}

	public void setPreciseStartValue(boolean preciseStartValue)
	{
		this.preciseStartValue = preciseStartValue;
	}

	public boolean isCreateKeyFrameOnlyPlaylist() 
	{
		return this.createKeyFrameOnlyPlaylist;
	}

	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist) 
	{
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}

	/**
	 * Defaults to 1 and may be replaced in init as an int property or through the setter.
	 */
	public int getPlaylistProgramId()
	{
		return this.playlistProgramId;
	}

	public void setPlaylistProgramId(int playlistProgramId)
	{
		this.playlistProgramId = playlistProgramId;
	}
	
}
