/*
 * Serves MPEG-DASH manifests and media chunks to HTTP clients whose requests arrive as RTMP
 * request messages. service() either sends a fresh request through serviceMsg(), which routes it
 * by path suffix to onManifest() or onMediaFile(), or, for request type 3, retries the single
 * pending request stored on the connection's RtmpSessionInfo and closes idle connections. Both
 * handlers resolve the application context, find or create an HTTP streamer session, check DVR,
 * repeater and live readiness, validate the session and then write a body or an error. A handler
 * whose source is not yet ready stores the request as pending instead of answering, so later
 * type-3 calls retry it until requestTimeout has passed.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Adapter and session factory in one class: it handles the requests, and
 * createHTTPSessionInstance() supplies the session objects that its handlers later cast to
 * HTTPStreamerSessionMPEGDash.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
    /**
     * Logger category used by every log call in this class; init() also asks the logger for this
     * class whether debug is enabled.
     */
    private static final Class<HTTPStreamerAdapterMPEGDashStreamer> thisClass = HTTPStreamerAdapterMPEGDashStreamer.class;

    /**
     * When true, request paths, chunk ids, redirect targets and body lengths are logged. init()
     * sets it from adapter and vhost properties and forces it true when the class logger has debug
     * enabled.
     */
    protected boolean debugLog = false;

    /**
     * Adapter-wide redirect defaults used by onManifest() for applications that are not HTTP
     * origins; per-application context properties can override each one. With redirect on, a
     * manifest request whose file name lacks the marker string checked there is redirected to a
     * URL that carries the session id, using status 307 by default unless the 302 override
     * applies.
     */
    protected boolean httpRedirectEnabled = false;
    protected int httpRedirectDefaultStatusCode = 307;
    protected boolean httpRedirectDisableStatusCode302Override = false;

    /**
     * Timeouts in milliseconds, compared with System.currentTimeMillis() differences in service().
     * requestTimeout bounds how long a pending request keeps being retried, tcpTimeToLive is the
     * idle limit for connections marked close-on-idle, and tcpKeepAliveTimeout is the idle or
     * stalled-write limit for all other connections.
     */
    protected int requestTimeout = 8000;
    protected int tcpTimeToLive = 500;
    protected int tcpKeepAliveTimeout = 5000;

    /**
     * Names of the query parameters that override the session's play start, duration and seek
     * values. onManifest() removes each one from the forwarded query map once its value parses as
     * a number.
     */
    protected String playStartQueryParameter = Base64.lastIndexOf(531 / 130, "");
    protected String playDurationQueryParameter = Base64.lastIndexOf(8 + 119, "");
    protected String playSeekQueryParameter = Base64.lastIndexOf(42 + 74, "");

    /**
     * Query parameter whose value, when present, replaces the session's VOD transcode NGRP value
     * in both handlers.
     */
    protected String ngrpQueryParameter = JSON.indexOf("", 614 / 89);

    /**
     * MIME value written into the first header of every manifest response; init() can replace it
     * from adapter properties.
     */
    protected String playlistMimeType = JSON.indexOf("", 49 * 19);

    /**
     * Query parameter read by createTimedTextRequest() to select caption languages for the VOD
     * index.
     */
    protected String captionLanguageQueryParameter = JSON.indexOf("", 88 - 56);

    /**
     * Copies adapter property overrides onto the fields above. Each lookup passes the field's
     * current value as its default, so an absent property leaves the built-in value in place.
     */
    public void init() {
        super.init();
        setSessionProtocol(4);

        playlistMimeType = getProperties().getPropertyStr(JSON.indexOf("", 773 / 158), playlistMimeType);

        requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(88 + 4, ""), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(994 / 204, ""), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.indexOf("", 459 / 107), tcpKeepAliveTimeout);

        playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(29 - 12, ""), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 87 - 47), playDurationQueryParameter);
        playSeekQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", -52 - 21), playSeekQueryParameter);

        ngrpQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(37 * 19, ""), ngrpQueryParameter);

        httpRedirectEnabled = getProperties().getPropertyBoolean(JSON.indexOf("", 33 * 59), httpRedirectEnabled);
        httpRedirectDefaultStatusCode = getProperties().getPropertyInt(Base64.lastIndexOf(-38 - -11, ""), httpRedirectDefaultStatusCode);
        httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(Base64.lastIndexOf(35 * 17, ""), httpRedirectDisableStatusCode302Override);

        // debugLog is read three times in a row, first from the adapter properties and then twice
        // from the vhost properties. Each read uses the previous result as its default, so the
        // last source that defines its key decides the value.
        debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(124 - 36, ""), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(25 - 15, ""), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.indexOf("", 496 / 111), debugLog);

        // The logger level overrides every property: with debug enabled on this class's logger, no
        // property can turn debugLog off.
        if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled()) {
            debugLog = true;
        }
    }

    /**
     * Reads the target chunk duration for an application from its HTTP streamer properties,
     * starting from 10000. Two keys are read in order, each using the previous result as its
     * default, so the second key wins when both are set. Example: first key 6000 with the second
     * absent gives 6000, while a second key of 4000 gives 4000 whatever the first holds.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInst) {
        WMSProperties props = appInst.getHTTPStreamerProperties();
        int chunkDurationTarget = 10000;
        chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", 57 - 58), chunkDurationTarget);
        chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", 51 * 35), chunkDurationTarget);
        return chunkDurationTarget;
    }

    /**
     * Cuts off any extra path part before asking the base class whether this adapter serves the
     * request, so trailing segments do not affect the match. The decision is logged when debugLog
     * is on.
     */
    public boolean canHandle(String requestPath) {
        int extraPathNdx = requestPath.indexOf("");
        if (extraPathNdx >= 0)
            requestPath = requestPath.substring(0, extraPathNdx);

        boolean handled = super.canHandle(requestPath);

        if (debugLog)
            WMSLoggerFactory.getLogger(thisClass).debug(JSON.indexOf("", -30 - -32) + requestPath + Base64.lastIndexOf(23 * 49, "") + handled);

        return handled;
    }

    /**
     * Entry point for each message on a connection. A type-3 message brings no new request of its
     * own: it replays the connection's pending request if there is one, and otherwise runs idle
     * housekeeping. Every other type is served as a fresh request through serviceMsg(). now is
     * read once, so every timeout check in one call uses the same clock value.
     */
    public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
        long now = System.currentTimeMillis();

        if (rtmpRequest.getType() == 3) {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 1256 / 251));

            // getAndClearPendingRequest empties the slot before the retry. A handler that is still
            // not ready must store the request again through setPendingRequest, and the
            // isPendingRequest check below detects exactly that.
            RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
            if (pendingRequest != null) {
                serviceMsg(now, session, pendingRequest, rtmpResponse);
                // Gives up once the retried request has been pending longer than requestTimeout,
                // measured from its creation time. With the default 8000, a request created at t=0
                // and still not ready at t=8001 is cleared and answered 404, while at t=8000 it
                // stays pending. Returning here skips the idle checks for this call.
                if (rtmpSessionInfo.isPendingRequest() && (now - pendingRequest.getCreateTime()) > this.requestTimeout) {
                    WMSLoggerFactory.getLogger(thisClass).warn(JSON.indexOf("", 88 + 26) + this.requestTimeout);
                    rtmpSessionInfo.getAndClearPendingRequest();
                    rtmpResponse.setResponseCode(404);
                }
                return;
            }

            // kill idle connections
            long delta = now - session.getLastIoTime();
            long sw = session.getScheduledWriteBytes();
            boolean closedSession = false;
            // With nothing queued for writing, the stalled-write tracker is reset to -1. The
            // connection then closes after tcpTimeToLive ms of silence if it is marked
            // close-on-idle, or after tcpKeepAliveTimeout ms otherwise. With the defaults, 600 ms
            // of silence closes only a close-on-idle connection, because 600 is at least 500 but
            // below 5000.
            if (sw <= 0) {
                // no bytes to send
                rtmpSessionInfo.setLastBytesToWriteBytes(-1);

                if (rtmpSessionInfo.isCloseOnIdle()) {
                    if (delta >= this.tcpTimeToLive) {
                        session.close();
                    }
                } else if (delta >= this.tcpKeepAliveTimeout) {
                    session.close();
                    closedSession = true;
                }
            } else {
                // check if bytes to write is the same
                long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
                long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

                // A queued byte count that stays the same between calls means the client is not
                // draining the socket. The connection closes once that count has been unchanged
                // for more than tcpKeepAliveTimeout ms since it was first recorded. Any change in
                // the count, or the first reading after a reset to -1, records the new count and
                // time and restarts the wait. Example: 4096 bytes at t=0 and still 4096 at t=5001
                // closes the connection.
                if (lastBytesToWrite != -1 && lastBytesToWrite == sw) {
                    if ((now - lastBytesToWriteTimecode) > this.tcpKeepAliveTimeout) {
                        session.close();
                        closedSession = true;
                    }
                } else {
                    rtmpSessionInfo.setLastBytesToWriteBytes(sw);
                    rtmpSessionInfo.setLastBytesToWriteTimecode(now);
                }
            }

            // Touching every HTTP session attached to this connection with the same timestamp
            // keeps those sessions from expiring while the TCP connection is alive. The double
            // cast only re-types the set returned by getHTTPSession().
            if (!closedSession) {
                // keep the HTTP sessions on this connection active
                Iterator<IHTTPStreamerSession> httpSessionIter = ((Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession()).iterator();
                while (httpSessionIter.hasNext()) {
                    httpSessionIter.next().touch(now);
                }
            }
        } else
            serviceMsg(now, session, rtmpRequest, rtmpResponse);
    }

    /**
     * Routes a single request by the suffix of its path once the extra-path part is cut off. Three
     * suffixes go to onMediaFile(), a fourth goes to onManifest(), and any other path returns
     * without touching the response. Every exception is logged and swallowed here, so the caller
     * never sees a failure.
     */
    public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {

        try {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(25 - 28, ""));

            String requestPath = rtmpRequest.getPath();
            if (debugLog) {
                WMSLoggerFactory.getLogger(thisClass).debug(Base64.lastIndexOf(25 + 114, "") + requestPath);
            }

            HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
            HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);

            // A request rejected by checkValidRequest is neither routed nor recorded on the
            // connection, so its close-on-idle flag keeps its previous value.
            if (!checkValidRequest(httpRequest, httpResponse))
                return;

            IVHost vhost = rtmpRequest.getVHost();

            // Recomputed on every routed request. Close-on-idle becomes true only when the named
            // header is present and matches the token, ignoring case, and false otherwise. The
            // flag chooses between tcpTimeToLive and tcpKeepAliveTimeout in service()'s idle
            // check.
            String connectionHeader = httpRequest.getHeader(Base64.lastIndexOf(1303 / 216, ""));
            boolean doCloseOnIdle = false;
            if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.lastIndexOf(33 - -30, "")))
                doCloseOnIdle = true;
            rtmpSessionInfo.setCloseOnIdle(doCloseOnIdle);

            // The extra-path part is removed only for suffix matching; onManifest() and
            // onMediaFile() read the path again from a request header themselves.
            int extraPathDelimNdx = requestPath.indexOf("");
            if (extraPathDelimNdx >= 0) {
                requestPath = requestPath.substring(0, extraPathDelimNdx);
            }

            if (requestPath.endsWith(JSON.indexOf("", 57 * 37)) || requestPath.endsWith(JSON.indexOf("", 41 * 11)) || requestPath.endsWith(JSON.indexOf("", -55 - 34))) {
                onMediaFile(now, session, vhost, httpRequest, httpResponse);
            } else if (requestPath.endsWith(Base64.lastIndexOf(275 / 63, ""))) {
                onManifest(now, session, vhost, httpRequest, httpResponse);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf(35 * 11, ""), e);
        }
    }

    /**
     * Returns the given session unchanged. When it is null, builds a throwaway
     * HTTPStreamerSessionMPEGDash filled from the request, so resolveStreamName() and
     * doesFileExist() always get a session object even before a real one exists. This method
     * registers the phantom nowhere; with a null request it is returned unfilled.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession inputSession, IHTTPRequest inputRequest) {
        if (inputSession != null)
            return inputSession;
        HTTPStreamerSessionMPEGDash origSession = new HTTPStreamerSessionMPEGDash();
        if (inputRequest != null) {
            origSession.extractHTTPRequestInfo(inputRequest);
        }
        return origSession;
    }

    /**
     * Builds and returns a manifest. The labeled block process lets any readiness or lookup
     * failure jump straight to the final decision, where an unhandled, not-ready request is stored
     * for retry and any other unhandled request is answered 404. Work runs in two passes: first
     * readiness checks for the DVR, live-repeater or plain-live mode, then session validation, an
     * optional redirect, the manifest lookup and placeholder substitution.
     */
    public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
        boolean handled = false;
        boolean notReady = false;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 24 + 87));

        IApplicationInstance appInstance = null;
        IHTTPStreamerApplicationContext appContext = null;
        // Passed to determineDvrStreamVersion() during the DVR checks and later to the new
        // DvrSessionInfo, so whatever versions are recorded in it travel with the session.
        HashMap<String, String> dvrStreamVersion = new HashMap<String, String>();
        DvrPlaylistRequest dvrPlaylistRequest = null;
        IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
        long lastAccessTime = 0L;
        long dvrSaveEpoch = 0L;
        long liveLastAccessTime = 0L;

        process: {
            try {
                String httpRequestPath = httpRequest.getHeader(Base64.lastIndexOf(94 + 67, ""));
                // The path comes from a request header and is URL-decoded. Without that header
                // nothing is processed and the request ends as a 404.
                if (httpRequestPath != null) {
                    httpRequestPath = HTTPStreamerUtils.urlDecode(httpRequestPath);
                    if (debugLog) {
                        WMSLoggerFactory.getLogger(thisClass).info(Base64.lastIndexOf(17 * 17, "") + httpRequestPath);
                    }

                    String httpRequestProtocol = httpRequest.getProtocol();

                    // The URL parser splits the decoded path into application, instance, stream
                    // and query parts. streamExt is the stream name as written in the URL, before
                    // resolveStreamName() maps it.
                    MPEGDashStreamingURL streamingURL = new MPEGDashStreamingURL(httpRequestPath, true);
                    String appName = streamingURL.getAppName();
                    String appInstanceName = streamingURL.getAppInstanceName();
                    String streamExt = streamingURL.getStreamName();
                    String httpQueryString = streamingURL.getQueryStr();

                    String chunkFilename = extractFileName(httpRequestPath);
                    Map<String, String> httpQueryMap = HTTPUtils.splitQueryStr(httpQueryString);

                    // The manifest file name is parsed into a chunk id carrying the session id,
                    // profile and manifest indexes and optional play window values. profileIdx and
                    // manifestIdx later choose which manifest getManifest() returns from the
                    // index.
                    MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(chunkFilename);

                    int profileIdx = chunkId.getManifestProfile();
                    int manifestIdx = chunkId.getManifestId();

                    if (debugLog) {
                        WMSLoggerFactory.getLogger(thisClass).info(JSON.indexOf("", 61 - 35) + chunkId.toManifestString());
                    }

                    // ctxKey only labels the warning when no application context is found. In that
                    // case nothing else runs, notReady stays false and the request is answered 404
                    // with a null context.
                    String ctxKey = "" + httpRequestPath + JSON.indexOf("", 499 / 72) + appName + "" + appInstanceName;
                    appContext = (IHTTPStreamerApplicationContext) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
                    if (appContext == null) {
                        WMSLoggerFactory.getLogger(thisClass).warn(JSON.indexOf("", 889 / 141) + ctxKey + Base64.lastIndexOf(171 / 42, ""));
                    } else {
                        HTTPStreamerApplicationContextMPEGDashStreamer mpegdashAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer) appContext;

                        // Base URL prefix substituted into the manifest and used in redirects. A
                        // configured playlist host domain takes precedence over hostHeader, each
                        // is prefixed with the configured protocol, and the prefix is empty when
                        // neither exists.
                        String altIPAddrProtocol = null;

                        String altIPAddrDomainName = mpegdashAppContext.getPlaylistHostDomain();
                        String hostHeader = httpRequest.getHeader(Base64.lastIndexOf(10 + 108, ""));
                        if (altIPAddrDomainName != null)
                            altIPAddrProtocol = mpegdashAppContext.getPlaylistHostProtocol() + altIPAddrDomainName;
                        else if (hostHeader != null)
                            altIPAddrProtocol = mpegdashAppContext.getPlaylistHostProtocol() + hostHeader;
                        else
                            altIPAddrProtocol = "";

                        appInstance = appContext.getAppInstance();
                        setThreadContext(appInstance);

                        String streamDomainStr = getStreamDomainStr(appInstance, streamExt);

                        WMSProperties properties = null;

                        boolean streamLive = isLive(appInstance);
                        boolean streamRepeater = isRepeater(appInstance);

                        // DVR mode depends on both the application and the query map.
                        // determineDvrId then picks the DVR store name from the DVR and repeater
                        // flags.
                        boolean streamDVR = isDvr(appInstance, httpQueryMap);
                        String dvrStoreName = determineDvrId(streamDVR, streamRepeater);

                        TimedTextRequest timedTextRequest = this.createTimedTextRequest(appInstance, httpQueryMap);

                        // A session id found in the file name wins. Only an empty one falls back
                        // to the query string, and a null from parseSessionId leaves the empty id
                        // in place rather than null.
                        String sessionId = chunkId.getSessionId();
                        if (sessionId.length() <= 0) {
                            String sessionIdFromQueryStr = parseSessionId(httpQueryString);
                            if (sessionIdFromQueryStr != null)
                                sessionId = sessionIdFromQueryStr;
                        }

                        // Removing this key keeps it out of the query string that is later encoded
                        // into the manifest's chunk file names.
                        httpQueryMap.remove(JSON.indexOf("", 117 - 66));

                        boolean isHTTPOrigin = appContext.isHTTPOriginOn();

                        // Origin mode is gated by a check that runs at most once per 5000 ms,
                        // tracked in lastHTTPOriginLicenseCheck, which all requests share. The
                        // timestamp is updated before the check, so a failing check is not
                        // repeated within the next 5000 ms. Any mismatch, or any exception while
                        // checking, surfaces as LicensingException and ends this request's
                        // processing.
                        if (isHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || (now - lastHTTPOriginLicenseCheck) > 5000L)) {
                            lastHTTPOriginLicenseCheck = now;
                            try {
                                String key = (String) MediaStreamBase.sinfo.get("");

                                String value = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);

                                if (value.indexOf((JSON.indexOf("", 97 - 15)) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                                        && value.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(1274 / 204, ""))
                                                + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            } catch (Exception e) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }

                        // Looks up the session by id or creates one, with this adapter passed as
                        // the factory argument. httpSession can still be null; the check after
                        // stream resolution answers 404 in that case. didCreate decides whether
                        // the stream names and DVR info are stored on the session.
                        HTTPSessionGetResponse httpSessionGetResponse = this.getOrCreateSession(httpRequest, this, (IHTTPStreamerApplicationContext) appContext, sessionId, streamDomainStr,
                                isHTTPOrigin, streamDVR, now);
                        IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
                        boolean createdSession = httpSessionGetResponse.didCreate;

                        boolean httpRedirectOn = false;
                        boolean httpRedirectDisableStatusCode302OverrideOn = false;
                        int httpRedirectStatusCode = 307;

                        // Redirect settings apply only outside origin mode; in origin mode they
                        // stay off with status 307. Per-application properties override the
                        // adapter defaults read in init().
                        if (!isHTTPOrigin) {
                            boolean httpRedirectEnabledDefaultValue = this.httpRedirectEnabled;
                            boolean httpRedirectDisableStatusCode302DefaultValue = this.httpRedirectDisableStatusCode302Override;
                            int httpRedirectDefaultStatusCodeDefaultValue = this.httpRedirectDefaultStatusCode;

                            httpRedirectOn = mpegdashAppContext.getProperties().getPropertyBoolean(JSON.indexOf("", 1424 / 206), httpRedirectEnabledDefaultValue);
                            httpRedirectDisableStatusCode302OverrideOn = mpegdashAppContext.getProperties().getPropertyBoolean(JSON.indexOf("", 567 / 92),
                                    httpRedirectDisableStatusCode302DefaultValue);
                            httpRedirectStatusCode = mpegdashAppContext.getProperties().getPropertyInt(Base64.lastIndexOf(-6 - -34, ""), httpRedirectDefaultStatusCodeDefaultValue);
                        }

                        // do all checks for client
                        if (streamDVR) {
                            // The readiness pass resolves the stream with a fresh phantom session
                            // even when a real session exists, so the real session is not passed
                            // to resolveStreamName here. An unresolved name ends as a 404.
                            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, streamRepeater, streamExt);

                            if (streamNameParts.resolvedName == null)
                                break process;

                            int streamContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
                            // For content type 2, the live index lists several stream names and
                            // bitrates. Each stream needs a DVR manager and a loaded store before
                            // the playlist can be considered ready.
                            if (streamContentType == 2) {
                                IHTTPStreamerMPEGDashIndex mpegDashIndex = null;
                                if (httpSession != null) {
                                    mpegDashIndex = ((HTTPStreamerSessionMPEGDash) httpSession).getIndexLive(appContext, httpSession, streamExt, streamNameParts.streamExt,
                                            streamNameParts.resolvedName);
                                } else
                                    mpegDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamExt, streamNameParts.streamExt, streamNameParts.resolvedName);

                                if (mpegDashIndex == null)
                                    break process;

                                // An index with no bitrates yet, like a null index, breaks out
                                // while notReady is still false, so the request is answered 404
                                // rather than retried.
                                if (mpegDashIndex.getBitratesStrings().isEmpty())
                                    break process;

                                Iterator<String> iterator = mpegDashIndex.getStreamNames().iterator();

                                List<IDvrStreamStore> dvrBitrateStoreList = new ArrayList<IDvrStreamStore>();
                                // A missing manager or unloaded store sets notReady and continues,
                                // so the loop still starts the repeater and checks every remaining
                                // stream before the single break after the loop.
                                while (iterator.hasNext()) {
                                    String streamName = iterator.next();
                                    if (streamRepeater) {
                                        startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName));
                                    }
                                    IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName, true);
                                    if (dvrManager == null) {
                                        notReady = true;
                                        continue;
                                    }

                                    IDvrStreamStore dvrStore = null;

                                    String dvrVersion = null;

                                    // An existing session keeps the stream version and playlist
                                    // request it recorded earlier, so repeated manifest requests
                                    // stay on the same stored version. Only when none is recorded
                                    // is a version determined and noted in dvrStreamVersion.
                                    if (!createdSession) {
                                        DvrSessionInfo dvrSessionInfo = null;
                                        if (httpSession != null)
                                            dvrSessionInfo = httpSession.getDvrSessionInfo();
                                        if (dvrSessionInfo != null) {
                                            dvrVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
                                            dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                        }
                                    }
                                    if (dvrVersion == null)
                                        dvrVersion = this.determineDvrStreamVersion(dvrStreamVersion, dvrManager, streamName);

                                    dvrStore = dvrManager.getStreamStore(dvrVersion);

                                    if (dvrStore == null || !dvrStore.isLoaded()) {
                                        notReady = true;
                                        continue;
                                    }

                                    dvrBitrateStoreList.add(dvrStore);
                                }

                                if (notReady)
                                    break process;

                                // The playlist request is built from the collected stores and the
                                // query map only when the session did not supply one. A null
                                // result keeps the request pending for a retry.
                                if (dvrPlaylistRequest == null) {
                                    dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrBitrateStoreList, httpQueryMap);
                                    if (dvrPlaylistRequest == null) {
                                        notReady = true;
                                        break process;
                                    }
                                }

                                // Alignment across bitrates is fetched for the index's bitrate
                                // list and the collected stores. Its id later becomes the NGRP
                                // signature stored in DvrSessionInfo.
                                if (dvrMbrPlaylistAlignment == null) {
                                    dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, mpegDashIndex.getBitratesLongs(), dvrBitrateStoreList);
                                }

                                boolean isPlaylistReady = dvrPlayerAdapter.isPlaylistReady(dvrBitrateStoreList, dvrPlaylistRequest);
                                if (!isPlaylistReady) {
                                    notReady = true;
                                    break process;
                                }
                            } else {
                                // Single-stream DVR follows the same steps as the loop above, but
                                // any missing manager, store or ready playlist breaks out at once
                                // with notReady set, so the request is retried.
                                if (streamRepeater) {
                                    startDvrRepeat(appContext, streamNameParts.repeaterName);
                                }

                                String streamName = streamNameParts.resolvedName;
                                IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName, true);
                                if (dvrManager == null) {
                                    notReady = true;
                                    break process;
                                }

                                IDvrStreamStore dvrStore = null;

                                String dvrVersion = null;

                                if (!createdSession) {
                                    DvrSessionInfo dvrSessionInfo = null;
                                    dvrSessionInfo = httpSession.getDvrSessionInfo();
                                    if (dvrSessionInfo != null) {
                                        dvrVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
                                        dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                    }
                                }
                                if (dvrVersion == null)
                                    dvrVersion = this.determineDvrStreamVersion(dvrStreamVersion, dvrManager, streamName);

                                dvrStore = dvrManager.getStreamStore(dvrVersion);

                                if (dvrStore == null || !dvrStore.isLoaded()) {
                                    notReady = true;
                                    break process;
                                }

                                if (dvrPlaylistRequest == null) {
                                    dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore, httpQueryMap);
                                }

                                boolean isPlaylistReady = dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest);
                                if (!isPlaylistReady) {
                                    notReady = true;
                                    break process;
                                }
                            }
                        } else if (streamRepeater && streamLive) {
                            // Live repeater mode starts pulling each source and requires its
                            // MPEG-DASH packetizer to report a ready playlist. A missing
                            // packetizer keeps the request pending rather than answering 404.
                            MediaStreamMap mediaStreamMap = appInstance.getStreams();

                            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, streamRepeater, streamExt);
                            if (streamNameParts.resolvedName == null)
                                break process;

                            int streamContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
                            if (streamContentType == 2) {
                                // For content type 2 the index file must exist first; a missing
                                // file ends as a 404, not a retry.
                                if (!this.doesFileExist(mpegdashAppContext, streamExt, streamNameParts.streamExt, streamNameParts.resolvedName,
                                        createPhantomSessionIfNeeded(null, httpRequest))) {
                                    break process;
                                }

                                IHTTPStreamerMPEGDashIndex mpegDashIndex = null;
                                if (httpSession != null) {
                                    mpegDashIndex = ((HTTPStreamerSessionMPEGDash) httpSession).getIndexLive(appContext, httpSession, streamExt, streamNameParts.streamExt,
                                            streamNameParts.resolvedName);
                                } else
                                    mpegDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamExt, streamNameParts.streamExt, streamNameParts.resolvedName);

                                if (mpegDashIndex == null)
                                    break process;

                                // Every stream listed by the index is started and checked. A
                                // single stream without a packetizer, or with a playlist that is
                                // not ready, marks the whole manifest as not ready.
                                for (String streamName : mpegDashIndex.getStreamNames()) {
                                    if (streamRepeater) {
                                        startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName));
                                    }

                                    ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(streamName, liveStreamPacketizer, false);
                                    if (packetizer == null) {
                                        notReady = true;
                                        continue;
                                    }

                                    if (!((LiveStreamPacketizerMPEGDash) packetizer).isPlaylistReady())
                                        notReady = true;
                                }

                                if (notReady)
                                    break process;
                            } else {
                                if (streamRepeater) {
                                    startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
                                }

                                ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
                                if (packetizer == null) {
                                    notReady = true;
                                    break process;
                                }

                                if (!((LiveStreamPacketizerMPEGDash) packetizer).isPlaylistReady()) {
                                    notReady = true;
                                    break process;
                                }
                            }
                        } else if (streamLive) {
                            // Plain live mode: content type 2 needs no readiness check here. For
                            // other types, a missing packetizer logs a warning and ends as a 404,
                            // and a playlist that is not ready keeps the request pending.
                            MediaStreamMap mediaStreamMap = appInstance.getStreams();

                            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, streamRepeater, streamExt);
                            if (streamNameParts.resolvedName == null)
                                break process;

                            int streamContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
                            if (streamContentType == 2) {
                                // do nothing for live file-based playlist
                            } else {
                                ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
                                if (packetizer == null) {
                                    if (streamRepeater) {
                                        notReady = true;
                                        break process;
                                    }
                                    WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(706 / 224, "") + httpRequestPath + Base64.lastIndexOf(43 * 7, "") + streamNameParts.resolvedName);
                                    break process;
                                }

                                if (!((LiveStreamPacketizerMPEGDash) packetizer).isPlaylistReady()) {
                                    notReady = true;
                                    break process;
                                }
                            }
                        }

                        // do all work
                        if (debugLog) {
                            WMSLoggerFactory.getLogger(thisClass).info(JSON.indexOf("", 321 / 71) + sessionId);
                        }

                        // The work pass resolves the name again, now with the real session when
                        // there is one. A newly created session stores the resolved name and
                        // extension, so its later requests use them.
                        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, streamRepeater, streamExt);

                        if (streamNameParts.resolvedName != null) {
                            if (httpSession == null) {
                                WMSLoggerFactory.getLogger(thisClass).warn(
                                        Base64.lastIndexOf(31 * 53, "") + httpRequestPath + Base64.lastIndexOf(33 - 9, "") + appName
                                                + "" + appInstanceName);
                                break process;
                            }

                            if (createdSession) {
                                httpSession.setStreamExt(streamNameParts.streamExt);
                                httpSession.setStreamName(streamNameParts.resolvedName);
                            }

                            if (streamDVR) {
                                // DVR info is attached once, either to a new session or to an
                                // existing one that has none. The versions and playlist request it
                                // carries are read back by the readiness pass on later manifest
                                // requests from the same session.
                                if (httpSession != null && (createdSession || httpSession.getDvrSessionInfo() == null)) {
                                    String mbrPathSignatureNGRP = null;
                                    if (dvrMbrPlaylistAlignment != null)
                                        mbrPathSignatureNGRP = dvrMbrPlaylistAlignment.getId();
                                    httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStoreName, dvrStreamVersion, dvrPlaylistRequest, mbrPathSignatureNGRP));
                                }
                            }

                            if (httpSession != null)
                                httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);

                            // validate client
                            if (streamDVR && streamRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2) {
                                if (streamRepeater) {
                                    startDvrRepeat(appContext, streamNameParts.repeaterName);
                                }

                                String streamName = streamNameParts.resolvedName;
                                IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName, true);
                                if (dvrManager == null) {
                                    if (streamRepeater) {
                                        notReady = true;
                                        break process;
                                    }
                                    WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.indexOf("", 55 * 17), JSON.indexOf("", 49 * 11), httpRequestPath, streamName));
                                    break process;
                                }

                                String dvrVersion = getOrDetermineDvrStreamVersion(dvrManager, httpSession, streamName);

                                IDvrStreamStore dvrStore = dvrManager.getStreamStore(dvrVersion);

                                if (dvrStore == null || !dvrStore.isLoaded()) {
                                    if (streamRepeater) {
                                        notReady = true;
                                        break process;
                                    }
                                    WMSLoggerFactory.getLogger(thisClass).warn(
                                            String.format(Base64.lastIndexOf(23 * 15, ""), JSON.indexOf("", 55 * 5), httpRequestPath, streamName, dvrVersion));
                                    break process;
                                }
                            } else if (streamLive && streamRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2) {
                                MediaStreamMap mediaStreamMap = appInstance.getStreams();
                                if (streamRepeater) {
                                    startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
                                }
                                ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
                                if (packetizer == null) {
                                    if (streamRepeater) {
                                        notReady = true;
                                        break process;
                                    }
                                    WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(43 * 13, "") + httpRequestPath + Base64.lastIndexOf(9 * 21, "") + streamNameParts.resolvedName);
                                    break process;
                                }
                            }

                            // Both flags start false, so a null session counts as invalid and gets
                            // 403. An invalid session logs a warning, while an inactive one is
                            // refused without a log. Both outcomes mark the request handled, so it
                            // is never retried.
                            boolean isValid = false;
                            boolean isActive = false;

                            if (httpSession != null) {
                                HTTPStreamerSessionValid sessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, httpQueryString,
                                        JSON.indexOf("", 48 - 63), httpSession, httpRequest.getRemoteAddr(), now, streamDVR, streamLive);

                                isValid = sessionValid.isValidated;
                                isActive = sessionValid.isActive;
                            }

                            if (!isValid) {
                                WMSLoggerFactory.getLogger(thisClass).warn(JSON.indexOf("", 55 * 5) + httpRequestPath + Base64.lastIndexOf(1128 / 232, ""));
                                sendErrorResponse(httpResponse, 403, appContext);
                                handled = true;
                            } else if (!isActive) {
                                sendErrorResponse(httpResponse, 403, appContext);
                                handled = true;
                            } else {
                                // getAndClearNotifyCreate lets the creation notification run only
                                // once per session, on its first valid and active request.
                                if (httpSession.getAndClearNotifyCreate()) {
                                    notifySessionCreate(httpSession, appInstance);
                                }

                                // NGRP falls back to the session's transcode value. The query
                                // parameter takes precedence whenever it is present, even if its
                                // value is empty.
                                String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
                                String ngrpQS = httpQueryMap.get(ngrpQueryParameter);
                                if (ngrpQS != null)
                                    ngrp = ngrpQS;

                                // play window from the session, overridden by the chunk id and the query string
                                long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
                                long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
                                long playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();

                                // Chunk-id values override the session only when positive, so 0 or
                                // a negative value in the file name keeps the session's value.
                                if (chunkId.getPlayStart() > 0)
                                    playStart = chunkId.getPlayStart();
                                if (chunkId.getPlayDuration() > 0)
                                    playDuration = chunkId.getPlayDuration();
                                if (chunkId.getPlaySeek() > 0)
                                    playSeek = chunkId.getPlaySeek();

                                // Query values override everything else. A parameter is removed
                                // from the map only when it parses, so a malformed value is
                                // ignored for the play window but still forwarded in the query
                                // string. Example: session start 0, file-name start 5000 and query
                                // value 12000 give 12000 and drop the parameter, while a value of
                                // abc leaves 5000 in place.
                                String playStartQS = httpQueryMap.get(playStartQueryParameter);
                                if (playStartQS != null) {
                                    try {
                                        playStart = Long.parseLong(playStartQS);
                                        httpQueryMap.remove(playStartQueryParameter);
                                    } catch (Exception e) {
                                    }
                                }
                                String playDurationQS = httpQueryMap.get(playDurationQueryParameter);
                                if (playDurationQS != null) {
                                    try {
                                        playDuration = Long.parseLong(playDurationQS);
                                        httpQueryMap.remove(playDurationQueryParameter);
                                    } catch (Exception e) {
                                    }
                                }
                                String playSeekQS = httpQueryMap.get(playSeekQueryParameter);
                                if (playSeekQS != null) {
                                    try {
                                        playSeek = Long.parseLong(playSeekQS);
                                        httpQueryMap.remove(playSeekQueryParameter);
                                    } catch (Exception e) {
                                    }
                                }

                                // The remaining parameters, filtered by the application context,
                                // form the query string that is encoded into the chunk file names
                                // below.
                                String streamQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(httpQueryMap));

                                // Session outcomes are tried in order: a session that does not
                                // accept gets 403, and a redirect session gets its own redirect. A
                                // stream-domain mismatch gets 403 only when domain protection is
                                // active. Next comes the optional session-id redirect, and only
                                // then the manifest itself.
                                if (!httpSession.isAcceptSession()) {
                                    WMSLoggerFactory.getLogger(thisClass).warn(
                                            Base64.lastIndexOf(27 * 15, "") + httpRequestPath + JSON.indexOf("", -56 - 58)
                                                    + httpSession.getSessionId() + "");
                                    sendErrorResponse(httpResponse, 403, appContext);
                                    handled = true;
                                } else if (httpSession.isRedirectSession()) {
                                    WMSLoggerFactory.getLogger(thisClass).info(
                                            Base64.lastIndexOf(312 / 49, "") + httpRequestPath + JSON.indexOf("", 49 + 77)
                                                    + httpSession.getSessionId() + Base64.lastIndexOf(31 * 9, "")
                                                    + httpSession.getRedirectSessionURL());
                                    sendSessionRedirect(httpSession, httpResponse);
                                    handled = true;
                                } else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
                                    WMSLoggerFactory.getLogger(thisClass).warn(
                                            Base64.lastIndexOf(424 / 79, "") + httpRequestPath + Base64.lastIndexOf(322 / 67, "")
                                                    + httpSession.getSessionId() + JSON.indexOf("", 389 / 65) + streamDomainStr
                                                    + Base64.lastIndexOf(37 * 33, "") + httpSession.validStreamDomainToString());
                                    sendErrorResponse(httpResponse, 403, appContext);
                                    handled = true;
                                } else if (httpRedirectOn && !chunkFilename.contains(Base64.lastIndexOf(5 * 23, ""))) { // redirect to a URL carrying the session id
                                    // The redirect target is built from altIPAddrProtocol, the
                                    // URL-encoded application, instance and stream names, and the
                                    // file name with the session id inserted before the last
                                    // delimiter.
                                    int insNdx = chunkFilename.lastIndexOf("");
                                    String chunkFilenameWithSession = chunkFilename.substring(0, insNdx) + Base64.lastIndexOf(742 / 205, "") + httpSession.getSessionId()
                                            + chunkFilename.substring(insNdx, chunkFilename.length());
                                    String tclURL = altIPAddrProtocol + "" + HTTPStreamerUtils.urlEncode(appName) + ""
                                            + HTTPStreamerUtils.urlEncode(appInstanceName) + "" + HTTPStreamerUtils.urlEncode(streamExt) + "" + chunkFilenameWithSession;

                                    // The configured status is replaced with 302 when the request
                                    // protocol string contains the checked token, unless the
                                    // per-application flag disables that override.
                                    int httpRedirectStatusCodeOverride = httpRedirectStatusCode;
                                    if (!httpRedirectDisableStatusCode302OverrideOn && httpRequestProtocol.contains(Base64.lastIndexOf(10 - 5, ""))) {
                                        httpRedirectStatusCodeOverride = 302;
                                    }

                                    if (debugLog) {
                                        WMSLoggerFactory.getLogger(thisClass).info(
                                                JSON.indexOf("", -50 - 33) + httpRequestPath + Base64.lastIndexOf(218 / 38, "")
                                                        + httpSession.getSessionId() + JSON.indexOf("", 11 * 21) + tclURL + Base64.lastIndexOf(29 - -51, "")
                                                        + httpRedirectStatusCodeOverride);
                                    }

                                    sendSessionRedirect(httpSession, httpResponse, tclURL, null, httpRedirectStatusCodeOverride);
                                    handled = true;
                                } else {
                                    String hlsPlaylist = "";

                                    boolean isManifestReady = true;

                                    // Manifest text comes from the live index for live streams.
                                    // Otherwise it comes from the VOD index, where the file must
                                    // exist and the play window, captions and NGRP shape the
                                    // index.
                                    if (!streamDVR) {
                                        if (streamLive) {
                                            IHTTPStreamerMPEGDashIndex mpegDashIndex = null;

                                            mpegDashIndex = ((HTTPStreamerSessionMPEGDash) httpSession).getIndexLive(appContext, httpSession, streamExt, streamNameParts.streamExt,
                                                    streamNameParts.resolvedName);
                                            // A null live index at this stage keeps the request
                                            // pending for a retry.
                                            if (mpegDashIndex == null) {
                                                notReady = true;
                                                break process;
                                            }

                                            // A null manifest for the requested profile and
                                            // manifest index leaves the text empty, which leads to
                                            // a retry for repeater apps and to a 404 otherwise.
                                            MPEGDashProfileManifest mpegDashManifest = mpegDashIndex.getManifest(profileIdx, manifestIdx);
                                            if (mpegDashManifest != null) {
                                                hlsPlaylist = mpegDashManifest.getManifest();
                                            }
                                        } else {
                                            boolean f = doesFileExist(mpegdashAppContext, streamExt, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession);
                                            if (!f)
                                                break process;

                                            IHTTPStreamerMPEGDashIndex mpegDashIndex = null;

                                            mpegDashIndex = ((HTTPStreamerSessionMPEGDash) httpSession).getIndex(appContext, httpSession, streamExt, streamNameParts.streamExt,
                                                    streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);

                                            if (mpegDashIndex == null)
                                                break process;

                                            MPEGDashProfileManifest mpegDashManifest = mpegDashIndex.getManifest(profileIdx, manifestIdx);
                                            if (mpegDashManifest != null) {
                                                hlsPlaylist = mpegDashManifest.getManifest();
                                            }
                                        }
                                    }

                                    if (hlsPlaylist != null && hlsPlaylist.length() > 0) {
                                        // fill in the manifest placeholders
                                        if (isManifestReady) {
                                            // Placeholders in the template are replaced with
                                            // String.replace, so every occurrence is substituted.
                                            // Two are blanked, one gets altIPAddrProtocol, and
                                            // three get the URL-encoded application, instance and
                                            // stream names.
                                            hlsPlaylist = hlsPlaylist
                                                    .replace(JSON.indexOf("", 344 / 111), "")
                                                    .replace(Base64.lastIndexOf(57 + 77, ""), "")
                                                    .replace(Base64.lastIndexOf(948 / 208, ""), altIPAddrProtocol)
                                                    .replace(Base64.lastIndexOf(1015 / 181, ""), HTTPStreamerUtils.urlEncode(appName))
                                                    .replace(JSON.indexOf("", 57 + 68), HTTPStreamerUtils.urlEncode(appInstanceName))
                                                    .replace(Base64.lastIndexOf(491 / 131, ""), HTTPStreamerUtils.urlEncode(streamExt));

                                            // Outside origin mode, the session id and the suffix
                                            // after it are inserted into the chunk file name
                                            // before the last delimiter, unless the name already
                                            // carries the marker. Chunk URLs built from that name
                                            // then identify the session.
                                            if (!isHTTPOrigin && !chunkFilename.contains(Base64.lastIndexOf(823 / 217, ""))) {
                                                int insNdx = chunkFilename.lastIndexOf("");
                                                chunkFilename = chunkFilename.substring(0, insNdx) + Base64.lastIndexOf(49 * 61, "") + httpSession.getSessionId()
                                                        + JSON.indexOf("", 9 * 25)
                                                        + Base64.lastIndexOf(253 / 65, "")
                                                        + chunkFilename.substring(insNdx, chunkFilename.length());
                                            }

                                            if (streamQueryStr == null)
                                                streamQueryStr = "";

                                            // A non-empty forwarded query string is encoded with
                                            // Base64.encodeBytes using option 8, passed through
                                            // two replace calls and spliced into the chunk file
                                            // name. onMediaFile() later merges a query string
                                            // parsed from the chunk id with the request's own.
                                            String encodedQueryStr = null;
                                            if (streamQueryStr.length() > 0) {
                                                String qs = streamQueryStr;
                                                encodedQueryStr = Base64.encodeBytes(qs.getBytes(JSON.indexOf("", 19 - 13)), 8).replace("", "").replace("", "");
                                            }

                                            if (encodedQueryStr != null) {
                                                int insNdx = chunkFilename.lastIndexOf("");
                                                chunkFilename = chunkFilename.substring(0, insNdx) + JSON.indexOf("", 186 / 48) + encodedQueryStr
                                                        + chunkFilename.substring(insNdx, chunkFilename.length());
                                            }

                                            // The rebuilt file name fills its placeholder. The
                                            // session placeholder is blanked in origin mode and
                                            // otherwise filled with a prefix followed by the
                                            // session id.
                                            hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", 62 - 9), chunkFilename);
                                            if (isHTTPOrigin) {
                                                hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", 47 * 13), "");
                                            } else {
                                                hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", -32 - -1), JSON.indexOf("", 41 * 13) + httpSession.getSessionId());
                                            }
                                            hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", -63 - 8), "").replace(Base64.lastIndexOf(-43 - 50, ""), "");
                                            if (encodedQueryStr != null) {
                                                hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", 312 / 95), Base64.lastIndexOf(-25 + 125, "") + encodedQueryStr);
                                            } else {
                                                hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", 96 + 76), "");
                                            }
                                            // Each play-window placeholder gets a prefix followed
                                            // by the value when the value is positive, and is
                                            // blanked otherwise. For example, playStart 12000
                                            // fills it with the prefix and 12000, while the
                                            // default 0 removes it. NGRP is filled URL-encoded
                                            // when it is not null.
                                            if (playStart > 0) {
                                                hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", 27 * 35), Base64.lastIndexOf(59 * 7, "") + playStart);
                                            } else {
                                                hlsPlaylist = hlsPlaylist.replace(Base64.lastIndexOf(699 / 120, ""), "");
                                            }
                                            if (playDuration > 0) {
                                                hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", 59 * 33), Base64.lastIndexOf(13 + 118, "") + playDuration);
                                            } else {
                                                hlsPlaylist = hlsPlaylist.replace(Base64.lastIndexOf(61 * 19, ""), "");
                                            }
                                            if (playSeek > 0) {
                                                hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", 47 - -61), Base64.lastIndexOf(-42 - -7, "") + playSeek);
                                            } else {
                                                hlsPlaylist = hlsPlaylist.replace(JSON.indexOf("", 61 * 29), "");
                                            }
                                            if (ngrp != null) {
                                                hlsPlaylist = hlsPlaylist.replace(Base64.lastIndexOf(85 + 116, ""), Base64.lastIndexOf(47 * 31, "")
                                                        + HTTPStreamerUtils.urlEncodeParam(ngrp));
                                            } else {
                                                hlsPlaylist = hlsPlaylist.replace(Base64.lastIndexOf(53 * 3, ""), "");
                                            }
                                        }

                                        if (httpSession != null) {
                                            // Session-defined user headers are added first. Then
                                            // come the fixed ones: the MIME type, the playlist
                                            // cache-control value, the current HTTP date and five
                                            // headers given empty values.
                                            httpSession.addUserHTTPHeaders(httpResponse);
                                        }

                                        httpResponse.setHeader(Base64.lastIndexOf(-31 - 29, ""), playlistMimeType);
                                        httpResponse.setHeader(Base64.lastIndexOf(75 + 42, ""), mpegdashAppContext.getCacheControlPlaylist());
                                        httpResponse.setHeader(JSON.indexOf("", 317 / 61), getHTTPDate());
                                        httpResponse.setHeader(JSON.indexOf("", 1195 / 192), "");
                                        httpResponse.setHeader(Base64.lastIndexOf(4 - -35, ""), "");
                                        httpResponse.setHeader(JSON.indexOf("", 55 * 29), "");
                                        httpResponse.setHeader(JSON.indexOf("", -62 - -19), "");
                                        httpResponse.setHeader(Base64.lastIndexOf(1371 / 205, ""), "");

                                        // getBytes() uses the platform default charset. The
                                        // request's byte range goes to setResponseBody along with
                                        // the body, and the session's I/O counter records one
                                        // message sized as body length plus header size.
                                        byte[] bodyBytes = hlsPlaylist.getBytes();
                                        setResponseBody(bodyBytes, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
                                        handled = true;

                                        if (bodyBytes != null && httpSession != null) {
                                            httpSession.getIOPerformanceCounter().incrementMessagesOut(bodyBytes.length + httpResponse.getHeaderSize(), 1);
                                        }
                                    } else if (streamRepeater)
                                        notReady = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(thisClass).error(JSON.indexOf("", 37 - 42), e);
            }
        }

        // Final decision for every path that did not write a response. notReady stores the
        // original RTMP request on the connection, so service() retries it on a type-3 message;
        // anything else gets a 404, sent with appContext possibly null.
        if (!handled) {
            if (notReady) {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
            } else
                sendErrorResponse(httpResponse, 404, appContext);
        }
    }

    /**
     * Used for sessions flagged as redirect sessions: three headers are set to empty values before
     * the session writes its own redirect into the response.
     */
    private final void sendSessionRedirect(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse) {
        httpResponse.setHeader(JSON.indexOf("", 103 + 78), "");
        httpResponse.setHeader(JSON.indexOf("", 109 + 36), "");
        httpResponse.setHeader(JSON.indexOf("", 63 + 2), "");
        httpSession.doSessionRedirect(httpResponse);
    }

    /**
     * Redirect to an explicit target URL with the given status code. onManifest() passes a null
     * proxy path and either 302 or the configured status, which defaults to 307.
     */
    private final void sendSessionRedirect(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse, String proxyIPAddress, String proxyPath, int statusCode) {
        httpResponse.setHeader(JSON.indexOf("", 25 * 59), "");
        httpResponse.setHeader(JSON.indexOf("", 859 / 126), "");
        httpResponse.setHeader(Base64.lastIndexOf(24 + 112, ""), "");
        httpSession.doSessionRedirect(httpResponse, proxyIPAddress, proxyPath, statusCode);
    }

    /**
     * Sets the status code, the base class's shared 4xx headers and the current HTTP date, then
     * three headers with empty values; no body is written. Used for 403 and 404 and for the
     * configured incomplete-chunk code.
     */
    private final void sendErrorResponse(IHTTPResponse httpResponse, int errorCode, IHTTPStreamerApplicationContext appContext) {
        httpResponse.setResponseCode(errorCode);
        setHTTPResponseHeader4xx(httpResponse, appContext);
        httpResponse.setHeader(Base64.lastIndexOf(87 + 122, ""), getHTTPDate());
        httpResponse.setHeader(Base64.lastIndexOf(40 - -49, ""), "");
        httpResponse.setHeader(Base64.lastIndexOf(49 - 21, ""), "");
        httpResponse.setHeader(Base64.lastIndexOf(995 / 192, ""), "");
    }

    /**
     * Keeps the part of the path after the last occurrence of the first delimiter, then cuts it at
     * the first occurrence of the second. A delimiter that is absent leaves the string unchanged
     * at that step.
     */
    private final String extractFileName(String httpRequestPath) {
        String chunkFilename = httpRequestPath;
        int ndx = chunkFilename.lastIndexOf("");
        if (ndx >= 0)
            chunkFilename = chunkFilename.substring(ndx + 1);

        ndx = chunkFilename.indexOf("");
        if (ndx >= 0)
            chunkFilename = chunkFilename.substring(0, ndx);

        return chunkFilename;
    }

    /**
     * Serves one media chunk. The steps mirror onManifest(): context lookup, session
     * get-or-create, stream resolution and validation, followed by chunk retrieval from the live
     * or VOD index according to the session type. There is no separate readiness pass, and every
     * unhandled outcome goes through the same final check as in onManifest().
     */
    public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
        boolean handled = false;
        boolean notReady = false;

        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 10 + 94));
        IHTTPStreamerApplicationContext appContext = null;
        process: {
            try {
                String httpRequestPath = httpRequest.getHeader(Base64.lastIndexOf(503 / 94, ""));
                if (httpRequestPath != null) {
                    httpRequestPath = HTTPStreamerUtils.urlDecode(httpRequestPath);

                    if (debugLog) {
                        WMSLoggerFactory.getLogger(thisClass).info(Base64.lastIndexOf(17 * 29, "") + httpRequestPath);
                    }

                    MPEGDashStreamingURL streamingURL = new MPEGDashStreamingURL(httpRequestPath, true);
                    String appName = streamingURL.getAppName();
                    String appInstanceName = streamingURL.getAppInstanceName();
                    String streamExt = streamingURL.getStreamName();
                    String httpQueryString = streamingURL.getQueryStr();

                    String chunkFilename = extractFileName(httpRequestPath);

                    Map<String, String> httpQueryMap = HTTPUtils.splitQueryStr(httpQueryString);

                    MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(chunkFilename);

                    // Query parameters encoded in the chunk file name are merged with the
                    // request's own, and putAll lets the request's value win on a duplicate key.
                    // For example, a=1&b=2 from the file name plus b=3 from the request gives a=1
                    // and b=3 in httpQueryString. httpQueryMap itself keeps only the request's
                    // parameters.
                    Map<String, String> chunkIdQueryMap = HTTPUtils.splitQueryStr(chunkId.getQueryStr());
                    chunkIdQueryMap.putAll(httpQueryMap);
                    httpQueryString = HTTPUtils.assembleQueryStr(chunkIdQueryMap);

                    int chunkType = chunkId.getChunkType();
                    int chunkFormat = chunkId.getChunkFormat();

                    if (debugLog) {
                        WMSLoggerFactory.getLogger(thisClass).info(Base64.lastIndexOf(42 - -16, "") + chunkId.toChunkString());
                    }

                    appContext = (IHTTPStreamerApplicationContext) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
                    if (appContext == null) {
                        WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(51 + 48, "") + httpRequestPath + JSON.indexOf("", 29 * 37) + appName + ""
                                + appInstanceName + JSON.indexOf("", 212 / 58));
                    } else {
                        HTTPStreamerApplicationContextMPEGDashStreamer mpegdashAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer) appContext;

                        IApplicationInstance appInstance = appContext.getAppInstance();
                        setThreadContext(appInstance);

                        String streamDomainStr = getStreamDomainStr(appInstance, streamExt);

                        boolean streamLive = isLive(appInstance);
                        boolean streamRepeater = isRepeater(appInstance);

                        boolean streamDVR = isDvr(appInstance, httpQueryMap);
                        String dvrStoreName = determineDvrId(streamDVR, streamRepeater);

                        TimedTextRequest timedTextRequest = this.createTimedTextRequest(appInstance, httpQueryMap);

                        // The session id comes from the file name first and otherwise from the
                        // merged query string, which here can yield null.
                        String sessionId = chunkId.getSessionId();
                        if (sessionId.length() <= 0)
                            sessionId = parseSessionId(httpQueryString);

                        httpQueryMap.remove(JSON.indexOf("", -3 + 97));

                        boolean isHTTPOrigin = appContext.isHTTPOriginOn();

                        // Same at-most-every-5000-ms origin check as in onManifest(). Both
                        // handlers share lastHTTPOriginLicenseCheck, so a check made by either one
                        // covers the other for that interval.
                        if (isHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || (now - lastHTTPOriginLicenseCheck) > 5000L)) {
                            lastHTTPOriginLicenseCheck = now;
                            try {
                                String key = (String) MediaStreamBase.sinfo.get("");

                                String value = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);

                                if (value.indexOf((Base64.lastIndexOf(36 - -62, "")) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                                        && value.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.indexOf("", 21 * 23)) + ""
                                                + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            } catch (Exception e) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }

                        HTTPSessionGetResponse httpSessionGetResponse = this.getOrCreateSession(httpRequest, this, (IHTTPStreamerApplicationContext) appContext, sessionId, streamDomainStr,
                                isHTTPOrigin, streamDVR, now);
                        IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
                        boolean createdSession = httpSessionGetResponse.didCreate;

                        // Unlike onManifest(), stream resolution here uses the real session when
                        // one exists, and DVR info is created with only the application and the
                        // store name.
                        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, streamRepeater, streamExt);
                        if (streamNameParts.resolvedName != null) {
                            if (createdSession) {
                                httpSession.setStreamExt(streamNameParts.streamExt);
                                httpSession.setStreamName(streamNameParts.resolvedName);
                            }

                            if (streamDVR) {
                                if (httpSession != null && (createdSession || httpSession.getDvrSessionInfo() == null)) {
                                    httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStoreName));
                                }
                            }

                            boolean isValid = false;
                            boolean isActive = false;
                            int sessionType = 0;

                            // The session's own type is read here. A type of 0 is replaced later
                            // by determineSessionType() from the live and DVR flags. The session
                            // is also registered with this connection's RtmpSessionInfo on every
                            // chunk request.
                            if (httpSession != null) {
                                HTTPStreamerSessionValid sessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, httpQueryString, JSON.indexOf("", 53 * 33), httpSession,
                                        httpRequest.getRemoteAddr(), now, streamDVR, streamLive);

                                isValid = sessionValid.isValidated;
                                isActive = sessionValid.isActive;

                                sessionType = httpSession.getSessionType();

                                httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
                            }

                            if (!isValid) {
                                WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(10 + 98, "") + httpRequestPath + Base64.lastIndexOf(221 / 47, ""));
                                sendErrorResponse(httpResponse, 403, appContext);
                                handled = true;
                            } else if (!isActive) {
                                sendErrorResponse(httpResponse, 403, appContext);
                                handled = true;
                            } else {
                                if (httpSession.getAndClearNotifyCreate()) {
                                    notifySessionCreate(httpSession, appInstance);
                                }

                                // Here the stream-domain check comes before the accept and
                                // redirect checks, the reverse of the order in onManifest().
                                if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
                                    WMSLoggerFactory.getLogger(thisClass).warn(
                                            Base64.lastIndexOf(21 * 31, "") + httpRequestPath + Base64.lastIndexOf(37 * 15, "") + streamDomainStr
                                                    + Base64.lastIndexOf(94 + 42, "") + httpSession.validStreamDomainToString());
                                    sendErrorResponse(httpResponse, 403, appContext);
                                    handled = true;
                                } else if (isActive) {
                                    if (httpSession != null && !httpSession.isAcceptSession()) {
                                        WMSLoggerFactory.getLogger(thisClass).warn(JSON.indexOf("", -24 + 87) + httpRequestPath + JSON.indexOf("", 107 + 104));
                                        sendErrorResponse(httpResponse, 403, appContext);
                                        handled = true;
                                    } else if (httpSession.isRedirectSession()) {
                                        WMSLoggerFactory.getLogger(thisClass).info(
                                                Base64.lastIndexOf(116 + 111, "") + httpRequestPath + JSON.indexOf("", 42 + 91)
                                                        + httpSession.getSessionId() + Base64.lastIndexOf(1200 / 186, "")
                                                        + httpSession.getRedirectSessionURL());
                                        sendSessionRedirect(httpSession, httpResponse);
                                        handled = true;
                                    } else {
                                        if (sessionType == 0)
                                            sessionType = determineSessionType(streamLive, streamDVR);

                                        String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
                                        String ngrpQS = httpQueryMap.get(ngrpQueryParameter);
                                        if (ngrpQS != null)
                                            ngrp = ngrpQS;

                                        // play window from the session, overridden by the query string
                                        long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
                                        long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
                                        long playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();

                                        // Unlike onManifest(), parsed parameters stay in the map
                                        // and file-name play values are not consulted. A malformed
                                        // number is ignored and the session value is kept.
                                        String playStartQS = httpQueryMap.get(playStartQueryParameter);
                                        if (playStartQS != null) {
                                            try {
                                                playStart = Long.parseLong(playStartQS);
                                            } catch (Exception e) {
                                            }
                                        }
                                        String playDurationQS = httpQueryMap.get(playDurationQueryParameter);
                                        if (playDurationQS != null) {
                                            try {
                                                playDuration = Long.parseLong(playDurationQS);
                                            } catch (Exception e) {
                                            }
                                        }
                                        String playSeekQS = httpQueryMap.get(playSeekQueryParameter);
                                        if (playSeekQS != null) {
                                            try {
                                                playSeek = Long.parseLong(playSeekQS);
                                            } catch (Exception e) {
                                            }
                                        }

                                        IHTTPStreamerMPEGDashIndex mbtIndex = null;

                                        MPEGDashDashChunk chunk = null;

                                        String mimeType = null;

                                        // Chunk lookup by session type. Type 1 reads the live
                                        // index and logs live chunks. Type 2 builds the VOD index
                                        // with the play window, captions and NGRP and logs VOD
                                        // chunks. Any type other than 1, 2 or 3 logs a warning and
                                        // ends as a 404. A lookup that throws is logged and leaves
                                        // chunk null, and init chunks are never logged.
                                        if (sessionType == 3) {

                                        } else if (sessionType == 1) {
                                            mbtIndex = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash) httpSession).getIndexLive(appContext, httpSession, streamExt,
                                                    streamNameParts.streamExt, streamNameParts.resolvedName);
                                            if (mbtIndex == null) {
                                                break process;
                                            }
                                            try {
                                                chunk = mbtIndex.getChunk(chunkId);
                                            } catch (Exception e) {
                                                WMSLoggerFactory.getLogger(thisClass).warn(JSON.indexOf("", 43 * 57), e);
                                            }
                                            mimeType = chunkId.getMimeType();
                                            if (!chunkId.isInit() && chunk != null) {
                                                ((HTTPStreamerSessionMPEGDash) httpSession).logLiveChunk(chunk);
                                            }
                                        } else if (sessionType == 2) {
                                            mbtIndex = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash) httpSession).getIndex(appContext, httpSession, streamExt,
                                                    streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
                                            if (mbtIndex == null)
                                                break process;
                                            try {
                                                chunk = mbtIndex.getChunk(chunkId);
                                            } catch (Exception e) {
                                                WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(37 * 15, ""), e);
                                            }
                                            mimeType = chunkId.getMimeType();
                                            if (!chunkId.isInit() && chunk != null) {
                                                ((HTTPStreamerSessionMPEGDash) httpSession).logVODChunk(chunk);
                                            }
                                        } else {
                                            WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(633 / 122, "") + sessionType + Base64.lastIndexOf(37 * 55, ""));
                                            break process;
                                        }

                                        if (chunk != null) {
                                            // An incompletely filled chunk is refused with the
                                            // configured code only when that code is positive;
                                            // with 0 or less the chunk is still served below.
                                            // Example: a configured 404 sends 404 with no body,
                                            // while 0 sends whatever the chunk holds.
                                            if (!chunk.isFillSuccessful()) {
                                                int respOnNoContent = appContext.getResponseOnIncompleteChunk();
                                                if (respOnNoContent > 0) {
                                                    WMSLoggerFactory.getLogger(thisClass).warn(JSON.indexOf("", -54 - 56) + httpRequestPath + JSON.indexOf("", 29 + 124) + respOnNoContent);
                                                    sendErrorResponse(httpResponse, respOnNoContent, appContext);
                                                    handled = true;
                                                }
                                            }

                                            if (!handled) {
                                                if (!httpSession.checkAndSetPlayLogged()) {
                                                    WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), JSON.indexOf("", -25 - 33), "", 200,
                                                            httpSession.getStreamName());
                                                }

                                                if (httpSession != null) {
                                                    httpSession.addUserHTTPHeaders(httpResponse);
                                                }

                                                // The first header gets the chunk id's MIME type,
                                                // the second the media-chunk cache-control value and
                                                // the third the current HTTP date; the remaining
                                                // four are set to empty values.
                                                httpResponse.setHeader(Base64.lastIndexOf(-18 - 12, ""), mimeType);
                                                httpResponse.setHeader(JSON.indexOf("", 53 * 35), mpegdashAppContext.getCacheControlMediaChunk());
                                                httpResponse.setHeader(JSON.indexOf("", 39 * 55), getHTTPDate());
                                                httpResponse.setHeader(Base64.lastIndexOf(-11 - -1, ""), "");
                                                httpResponse.setHeader(Base64.lastIndexOf(120 + 82, ""), "");
                                                httpResponse.setHeader(Base64.lastIndexOf(52 - 10, ""), "");
                                                httpResponse.setHeader(Base64.lastIndexOf(44 - -47, ""), "");

                                                // The body is the chunk's fragment list together
                                                // with the request's byte range. The length returned
                                                // is counted once on the stream's media counter and,
                                                // with the header size added, on the session
                                                // counter.
                                                int httpBodyLen = setResponseBody(chunk.getFragments().getFragments(), ((HTTPStreamerRequest) httpRequest).getByteRange(),
                                                        (HTTPStreamerResponse) httpResponse);

                                                if (debugLog) {
                                                    WMSLoggerFactory.getLogger(thisClass).info(JSON.indexOf("", 51 * 43) + httpBodyLen);
                                                }

                                                if (httpSession != null) {
                                                    IMediaStream stream = httpSession.getStream();
                                                    if (stream != null) {
                                                        stream.getMediaIOPerformance().incrementMessagesOut(httpBodyLen, 1);
                                                    }
                                                    httpSession.getIOPerformanceCounter().incrementMessagesOut(httpBodyLen + httpResponse.getHeaderSize(), 1);
                                                }

                                                handled = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf(31 - -39, ""), e);
            }
        }
        if (!handled) {
            if (notReady) {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
            } else
                sendErrorResponse(httpResponse, 404, appContext);

        }
    }

    /**
     * Factory method from IHTTPSessionFactory. Each call returns a new MPEG-DASH session, which
     * matches the casts to HTTPStreamerSessionMPEGDash in the handlers.
     */
    public IHTTPStreamerSession createHTTPSessionInstance() {
        return new HTTPStreamerSessionMPEGDash();
    }

    /**
     * Always returns a request object. A missing or empty language parameter leaves it without
     * language data. Otherwise the value is lower-cased and parsed, and the three language fields
     * are set only after parsing succeeds, so a parse failure leaves the request as bare as the
     * missing case. Example: ENG becomes eng before parsing.
     */
    private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryMap) {
        TimedTextRequest timedTextRequest = new TimedTextRequest();
        String languageQS = queryMap.get(captionLanguageQueryParameter);
        if (StringUtils.isNotEmpty(languageQS)) {
            languageQS = languageQS.toLowerCase();
            try {
                List<String> languageIDList = TimedTextRequest.parseTimedTextLanguageIDs(languageQS);
                timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
                timedTextRequest.setLanguageRequestStr(languageQS);
                timedTextRequest.setLanguageIDs(languageIDList);
            } catch (Exception e) {
            }
        }
        return timedTextRequest;
    }
}
