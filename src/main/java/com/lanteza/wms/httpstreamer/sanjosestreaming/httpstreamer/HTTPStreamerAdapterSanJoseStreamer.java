/*
 * Serves HTTP streaming requests for playlists, media fragments and a cross-domain policy file
 * through an RTMP-style request and response pipeline. service() is the entry point: requests of
 * type 3 either retry a request parked earlier or check the TCP connection for idle and
 * stalled-write conditions, and every other request goes to serviceMsg(), which routes by URI to
 * onPlaylist, onMediaFile or onCrossdomain. The playlist and fragment handlers follow the same
 * path: they resolve an application context from a request header, get or create an HTTP session,
 * validate it, and then read from DVR stores, live packetizers or a VOD index. When onPlaylist
 * finds its sources not yet ready, it parks the RTMP request on the shared RtmpSessionInfo so a
 * later type 3 call can retry it; other failures end in 404 or 403.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * HTTP streamer adapter that is also its own session factory, producing HTTPStreamerSessionSanJose
 * instances. The protected fields hold defaults that init() replaces from adapter or vhost
 * properties. init() therefore has to run before any request is served, because it installs the
 * DVR player adapter that the playlist and fragment handlers cast to DvrPlayerAdapterSanJose.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Key class for every logger lookup in this adapter, so all log lines and the debug-level
	 * check in init() share one logger category.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> selfClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Gates the extra info logging in canHandle, serviceMsg, onMediaFile and the fragment
	 * response; init() can turn it on from three properties or from debug-level logging.
	 */
	protected boolean debugLog = false;
	/**
	 * Read only in getAlignedDvrChunk to log each aligned fragment lookup; it starts false and no
	 * method here changes it.
	 */
	protected boolean dvrLog = false;
	
	/**
	 * Minimum age in milliseconds of the cached cross-domain text before onCrossdomain reads the
	 * file again. For example, after a read at 6000 ms, a request at 11000 ms uses the cache
	 * (difference 5000 is not greater), while one at 11001 ms rereads the file.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may keep being retried by service(). For example, a request
	 * created at 1000 ms that is still not ready when retried at 9500 ms (8500 > 8000) is dropped
	 * and answered with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds, used by service() only when the last request asked for
	 * close-on-idle and nothing is waiting to be written.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Used by service() twice: as the idle limit for connections that stay open, and as the
	 * longest time the unwritten byte count may stay unchanged before the connection is treated as
	 * stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default MIME type strings; init() overrides each one when a matching property is present.
	 */
	protected String playlistMimeType = Base64.lastIndexOf(-60 - -32, "");
	protected String videoMimeType = JSON.indexOf("", 60 - 15);
	protected String audioAACMimeType = JSON.indexOf("", 526 / 109);
	protected String audioMP3MimeType = JSON.indexOf("", 731 / 124);
	protected String keyMimeType = Base64.lastIndexOf(60 + 4, "");
	/**
	 * Path of the cross-domain file. It may contain variables, which getCrossdomainFile() expands
	 * in place on first use, so after that this field holds the expanded path.
	 */
	protected String crossdomainPath = Base64.lastIndexOf(93 + 45, "");
	/**
	 * Set once getCrossdomainFile() has expanded crossdomainPath, so the expansion happens at most
	 * once; it stays false while no vhost is available.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Request time of the last cross-domain read attempt on an existing file; -1 until the first
	 * one. It is compared with CROSSDOMAIN_READ_FREQUENCY.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached text of the cross-domain file. Null means it has never been read, which forces a read
	 * attempt on every request until one succeeds.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters that onPlaylist reads for play start, duration, seek and NGRP
	 * overrides, and that createTimedTextRequest reads for caption language and filename.
	 */
	protected String playStartQueryParameter = Base64.lastIndexOf(-24 - 29, "");
	protected String playDurationQueryParameter = JSON.indexOf("", 33 * 17);
	protected String playSeekQueryParameter = Base64.lastIndexOf(45 * 35, "");
	protected String ngrpQueryParameter = JSON.indexOf("", 32 + 50);	
	protected String captionLanguageQueryParameter = JSON.indexOf("", 122 - 58);
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(797 / 147, "");


	/**
	 * Setup runs in a fixed order: super.init() first, then session protocol 2 and the DVR player
	 * adapter are set, then each field is looked up in the properties. Each field's current value
	 * is passed as the default, so a missing property keeps the built-in value.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(2);
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		// The cross-domain path is read from super.properties as given. Variable expansion is left
		// to getCrossdomainFile(), because that needs the vhost name and home path at request
		// time.
		crossdomainPath = super.properties.getPropertyStr(JSON.indexOf("", 45 * 13), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(469 / 84, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(362 / 61, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(74 + 47, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.indexOf("", 707 / 204), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.indexOf("", 681 / 205), keyMimeType);

		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(25 * 23, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.indexOf("", 31 - 22), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.indexOf("", 89 + 3), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(53 * 49, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 49 - -21), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 1501 / 235), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", -6 - 17), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(7 * 61, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(962 / 153, ""), captionFilenameQueryParameter);
		
		// Three lookups are chained, each using the previous result as its default: first the
		// adapter properties, then two vhost properties. The last one that is present wins, and a
		// present value of false can switch off an earlier true.
		debugLog = getProperties().getPropertyBoolean(JSON.indexOf("", 93 - 57), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(51 * 51, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(1473 / 234, ""), debugLog);
		
		// Debug level on this class's logger forces debugLog on, whatever the properties said.
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Decides whether this adapter takes a URI. The query part is cut off at qindex, the base
	 * class gets the first say, and only if it declines is the URI accepted when it contains a
	 * fixed marker string. With debugLog on, the URI and the decision are logged.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int qindex = uri.indexOf("");
		if (qindex >= 0)
		{
			uri = uri.substring(0, qindex);
		}

		// The base-class check comes first; the marker test runs only when that check returns
		// false, so it can add URIs but never reject ones the base class accepts.
		boolean canHandle = super.canHandle(uri);
		if (!canHandle)
			canHandle = uri.indexOf(Base64.lastIndexOf(21 * 17, "")) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(435 / 87, "") + uri + JSON.indexOf("", 48 + 109) + canHandle);

		return canHandle;
	}

	/**
	 * Request type 3 brings no new HTTP request. It is used either to retry a request parked by
	 * onPlaylist, or, when none is parked, to check the connection for idle or stalled-write
	 * conditions. Requests of any other type are handled at once by serviceMsg.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long now = System.currentTimeMillis();

		if (request.getType() == 3)
		{

			// The RtmpSessionInfo attribute is used without a null check, so this path expects the
			// connection to carry one.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.indexOf("", 43 + 39));

			// check for pending request
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			// The pending request is taken off before the retry. If its sources are still not
			// ready, onPlaylist parks it again through setPendingRequest, which makes
			// isPendingRequest() true below.
			if (pendingRequest != null)
			{
				serviceMsg(now, ioSession, pendingRequest, response);

				// A request that was parked again is checked against its own creation time, so the
				// limit counts from the first arrival and not from the latest retry; once it is
				// exceeded the request is removed for good and the client gets 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					if (now - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("",1 + 64) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}

			}
			else
			{
				// check for disconnect conditions
				long lastIOTime = now - ioSession.getLastIoTime();
				// Bytes queued on the connection but not yet written; a positive value means the
				// client is not reading fast enough, or not at all.
				long bytesToWriteBytes = ioSession.getScheduledWriteBytes();

				boolean disconnect = false;

				// With nothing queued, the stall tracker is reset to -1 and only idle time counts:
				// tcpTimeToLive for close-on-idle clients and tcpKeepAliveTimeout otherwise. For
				// example, 600 ms of idle closes a close-on-idle connection when tcpTimeToLive is
				// 500.
				if (bytesToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);

					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// A close-on-idle close does not set disconnect, so the attached HTTP
						// sessions are still touched below; only the keep-alive and stall closes
						// skip touching them.
						if (lastIOTime >= tcpTimeToLive)
						{
							ioSession.close();
						}
					}
					else
					{
						if (lastIOTime >= tcpKeepAliveTimeout)
						{
							disconnect = true;
							ioSession.close();
						}
					}
				}
				else
				{
					// Stall detection. The backlog size and the time it was first seen are
					// remembered, and when the same size is still there later, the elapsed time is
					// measured. For example, 4096 bytes recorded at 10000 ms and still 4096 at
					// 15500 ms gives 5500 > 5000, so the connection closes.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						long timeSinceByteMatch = now - lastBytesToWriteTimecode;
						if (timeSinceByteMatch > tcpKeepAliveTimeout)
						{
							disconnect = true;
							ioSession.close();
						}
					}
					else
					{
						// unwritten bytes have changed, remember the new count and time
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
				}

				// Touching every HTTP session attached to this TCP connection keeps them alive
				// between requests; onPlaylist and onMediaFile attach them through
				// addHTTPSessionToTCPSession.
				if(!disconnect)
				{
					Set<IHTTPStreamerSession> httpSessionSet = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessionSet)
					{
						httpSession.touch(now);
					}
				}
			}

		}
		else
		{
			serviceMsg(now, ioSession, request, response);
		}
	}

	/**
	 * Handles one HTTP request. It normalises the path, validates the request, records the
	 * close-on-idle choice, then dispatches by URI. Exceptions are only logged, so a failure here
	 * leaves the response code untouched.
	 */
	public void serviceMsg(long now, IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.lastIndexOf(23 * 3, ""));

			String uri = request.getPath();
			// When the path ends with a fixed suffix, exactly one trailing character is removed
			// before logging and matching.
			if (uri.endsWith(JSON.indexOf("", 43 * 33)))
				uri = uri.substring(0, uri.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(11 * 33, "") + uri);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			// checkValidRequest decides whether to continue; on false this method returns at once
			// and leaves the response to whatever that check set.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;

			IVHost vhost = request.getVHost();

			// A request header compared case-insensitively with a fixed value sets closeOnIdle. It
			// is stored on every request, so each new request can switch the connection between
			// the tcpTimeToLive and tcpKeepAliveTimeout rules in service().
			String connection = httpRequest.getHeader(Base64.lastIndexOf(19 * 5, ""));
			boolean closeOnIdle = false;
			if (connection != null && connection.equalsIgnoreCase(Base64.lastIndexOf(449 / 122, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int qindex = uri.indexOf("");
			if (qindex >= 0)
			{
				uri = uri.substring(0, qindex);
			}

			// Dispatch order matters. Two playlist suffixes go first to onPlaylist, with
			// isManifest true only for one of them. Then a contained marker selects onMediaFile,
			// and a third suffix selects onCrossdomain. A URI that matches none of these gets no
			// handling here.
			if (uri.endsWith(JSON.indexOf("", 105 - 15)) || uri.endsWith(JSON.indexOf("", 15 * 31)))
			{
				boolean isManifest = uri.endsWith(JSON.indexOf("", 36 + 121));
				onPlaylist(now, ioSession, vhost, httpRequest, httpResponse, isManifest);
			}
			else if(uri.indexOf(JSON.indexOf("", -52 - 27)) >= 0)
			{
				onMediaFile(now, ioSession, vhost, httpRequest, httpResponse);
			}
			else if (uri.endsWith(Base64.lastIndexOf(107 - 85, "")))
			{
				onCrossdomain(now, ioSession, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(518 / 98, ""), e);
		}
	}

	/**
	 * Returns the given session unchanged, or when it is null a new HTTPStreamerSessionSanJose
	 * filled from the request. The new one is not stored anywhere by this method. Callers use it
	 * so resolveStreamName always has a session to read, even before a real one exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		if(httpSession == null)
		{
			httpSession = new HTTPStreamerSessionSanJose();
			if(req != null)
			{
				httpSession.extractHTTPRequestInfo(req);
			}			
		}
		return httpSession;
	}
	
	/**
	 * Expands crossdomainPath once, using the vhost name and home path as variables, and returns a
	 * File for it. While super.vhost is null the raw path is used and expansion is tried again on
	 * the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> vparams = new HashMap<String, String>();
			vparams.put(JSON.indexOf("", 47 * 47), super.vhost.getName());
			vparams.put(Base64.lastIndexOf(7 * 33, ""), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vparams);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}

	
	/**
	 * Serves the cross-domain file from an in-memory cache. The cache is refreshed when it has
	 * never been filled or is older than CROSSDOMAIN_READ_FREQUENCY; if the file is missing, the
	 * old cached text, if any, is still served.
	 */
	public void onCrossdomain(long reqtime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{		
			if (crossdomainStr == null || reqtime - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader in = null;
					try
					{
						// readLine drops line terminators, so each line is appended with a single
						// newline; the cached text therefore always uses newline endings whatever
						// the file used.
						StringBuffer xml = new StringBuffer();
						in = new BufferedReader(new FileReader(crossdomainFile));
						String s = null;
						while ((s = in.readLine()) != null)
						{
							xml.append(s + "\n");
						}
						crossdomainStr = xml.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (Exception e)
							{
							}
						}
					}
					// The read time is recorded even when reading failed part-way. A failed read
					// is therefore not retried for another five seconds, and crossdomainStr keeps
					// its previous value.
					lastCrossdomainRead = reqtime;
				}
			}
	
			// Null (never read successfully) and empty content are both treated as having no
			// policy, which produces 404.
			boolean hascrossdomain = true;
			if (crossdomainStr == null)
				hascrossdomain = false;
			else if (crossdomainStr.length() == 0)
				hascrossdomain = false;
	
			try
			{
				if (hascrossdomain)
				{
					resp.setHeader(JSON.indexOf("", 25 * 61), "");
					resp.setHeader(JSON.indexOf("", 15 * 35), "");
					resp.setHeader(Base64.lastIndexOf(114 - 68, ""), "");
	
					// The body goes through setResponseBody with the request's byte range, so
					// ranged requests get only the requested slice of the cached text.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("",97 - 65), e);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(462 / 127, ""), e);
		}
	}
	
	/**
	 * Builds a manifest (isManifest true) or bootstrap data for one stream, in two passes. The
	 * first pass checks with a phantom session that DVR stores or live packetizers are ready, and
	 * starts repeaters when needed. The second pass validates the real session and produces the
	 * content. Not-ready results park the request for retry by service(); other failures give 404,
	 * and session checks give 403.
	 */
	public void onPlaylist(long reqtime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean isManifest)
	{
		// complete becomes true only after a body has been written; when it stays false, notready
		// decides between parking the request and answering 404.
		boolean complete = false;
		boolean notready = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 45 * 55));
		String sessionId = null;
		// Filled by determineDvrStreamVersion during the readiness pass, then stored in the
		// DvrSessionInfo of a new session, so later requests use the same stream versions.
		Map<String, String> playlistStreamVersions = new HashMap<String, String>(); 
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;

		String url = "";

		IHTTPStreamerApplicationContext appContext = null;

		// leaving this block without completing falls through to the 404 / pending handling below
		processRequest:
		{
			try
			{
				
				// The playlist URL being asked for is carried in a request header. It is
				// URL-decoded, loses one trailing character when it ends with a fixed suffix, and
				// is parsed in mode 1; onMediaFile parses in mode 2.
				String originStr = req.getHeader(JSON.indexOf("", 51 - 3));
				if (originStr != null)
				{
					originStr = HTTPStreamerUtils.urlDecode(originStr);
					
					if(originStr.endsWith(Base64.lastIndexOf(-60 - -6, "")))
					{
						originStr = originStr.substring(0, originStr.length() - 1);
					}

					SanJoseStreamingURL parseUrl = new SanJoseStreamingURL(originStr, 1);

					String originAppName = parseUrl.getAppName();
					String originInstanceName = parseUrl.getAppInstanceName();
					String originStreamName = parseUrl.getStreamName();
					req.getHeader(Base64.lastIndexOf(430 / 78, ""));
					String queryStr = parseUrl.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
					
					String streamName = null;
					
					// url is built only for the warning and error messages in this method.
					url += originStr + Base64.lastIndexOf(116 + 126, "") + originAppName + "" + originInstanceName;

					// The application context is looked up with its create flag set to true. When
					// it is still null, a warning is logged and control reaches the bottom with
					// notready false, so the client gets 404.
					appContext = getHTTPStreamerAppContext(vhost, originAppName, originInstanceName, getAdapterName(), true);
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(529 / 155, "") + url + JSON.indexOf("", 426 / 94) + originAppName + "" + originInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();

						setThreadContext(appInstance);
						
						// originQueryStr is the query string after the context's filter; it later
						// has the session's user query appended and is written into manifest text.
						String originQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryMap));
						String sdStr = getStreamDomainStr(appInstance, originStreamName);

						String userQueryStr = null;
						
						vhost.getHTTPStreamerContext();
						boolean isLive = isLive(appInstance);
						boolean isMediaCaster = isRepeater(appInstance);
						boolean isDvrRequest = isDvr(appInstance, queryMap);
					
						String dvrId = determineDvrId(isDvrRequest, isMediaCaster);
						
						String variant = null;
						
						TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryMap);
						
						// Only bootstrap requests parse a fragment id from the URL, to get the
						// session id and a variant. For example, a bitrate of 800 gives the
						// variant "800", which bitrateStrToStreamName later maps to one stream of
						// a multi-bitrate index. A bitrate of 0 or less leaves the variant null.
						if (!isManifest)
						{
							// filter variant and session id.
							SanJoseFragmentId fd = SanJoseFragmentId.parseURL(originStr, false);
							if (fd != null)
							{
								sessionId = fd.getSessionId();
								if (fd.getBitrate() > 0)
								{
									variant = fd.getBitrate() + "";
								}
							}
						}
						
						// With HTTP origin mode on, a license check runs at most once every 5000
						// ms for the adapter, tracked by the shared field
						// super.lastHTTPOriginLicenseCheck. The timestamp is set before the check,
						// so after a failure the check is skipped for the next 5000 ms.
						boolean isAntiLeechProtectionEnabled = appContext.isHTTPOriginOn();
						if (isAntiLeechProtectionEnabled)
						{
							// HTTP origin license check
							if (super.lastHTTPOriginLicenseCheck < 0 || reqtime - super.lastHTTPOriginLicenseCheck > 5000L)
							{
								super.lastHTTPOriginLicenseCheck = reqtime;

								// Any exception while reading or comparing the stored values is
								// turned into the same LicensingException, so the caller sees one
								// failure type.
								try
								{
									String sinfokey = (String) MediaStreamBase.sinfo.get("");
									BigInteger sinfoval = (BigInteger) MediaStreamBase.sinfo.get("");
									String ssinfoval = RTMPRequestAdapter.fS(sinfoval.toByteArray(), sinfokey);
									if (ssinfoval.indexOf(Base64.lastIndexOf(570 / 111, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))< 0)
									{
										if (ssinfoval.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(936 / 179, "")) + "" + RTMPRequestAdapter
												.fN(ModuleConnect.getN(172))) < 0)
										{
											throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
										}
									}
								}
								catch (Exception e)
								{
									throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
								}
							}

						}
						
						boolean didCreateSession = false;
						
						// Finds the session by id or creates one. didCreate tells later steps
						// whether stored DVR selections can be recovered; the returned session can
						// be null, which is handled after the readiness pass.
						HTTPSessionGetResponse sessionGetResp = getOrCreateSession(req, this, appContext, sessionId, sdStr, isAntiLeechProtectionEnabled, isDvrRequest, reqtime);
						didCreateSession = sessionGetResp.didCreate;
						
						IHTTPStreamerSession httpSession = sessionGetResp.httpStreamerSession;
						
						IHTTPStreamerSanJoseIndex indexLive = null;
						
						HTTPStreamerStreamNameParts streamNameParts = null;
						
						// check that the requested streams are ready
						if(isDvrRequest)
						{
							// The readiness pass always passes null, so it resolves the name with
							// a new phantom session and never depends on the state of the real
							// session.
							streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isMediaCaster, originStreamName);
							// An unresolved name leaves notready false, so the request gets 404
							// instead of being parked.
							if(streamNameParts == null || streamNameParts.resolvedName == null)
								break processRequest;
							
							int mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							
							// Reader type 2 marks a name that resolves to an index of several
							// streams (it exposes bitrates and stream names). Each of those
							// streams must have a loaded DVR store before the playlist counts as
							// ready.
							if(mediaReaderType == 2)
							{
								boolean doesFileExist = doesFileExist(appContext, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req));
								if(!doesFileExist)
									break processRequest;

								if(httpSession != null)
								{
									indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								}
								else
								{
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);

								}
								// An index with no bitrates or no stream names cannot produce a
								// playlist and gives 404.
								if (indexLive == null || indexLive.getBitrates().isEmpty())
									break processRequest;
								
								List<String> indexDvrStreamNames = indexLive.getStreamNames();
								if(indexDvrStreamNames == null || indexDvrStreamNames.isEmpty())
									break processRequest;
								
								List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
								for(String iliveStreamName : indexDvrStreamNames)
								{
									String dvrStreamName = iliveStreamName;
									// For repeater applications each member stream's DVR repeat is
									// started here, so a parked request can find data once the
									// repeat has loaded.
									if (isMediaCaster)
									{
										String recordedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, dvrStreamName);
										startDvrRepeat(appContext, recordedStreamName);
									}
									
									// The readiness pass asks for the stream manager with its
									// create flag true; the content pass below passes false and
									// only looks up existing managers.
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
									if (dvrStreamManager != null)
									{
										String streamVersionName = null;
										
										// An existing session reuses the stream version and
										// playlist request stored on its first playlist, so one
										// viewer keeps seeing the same recording version and
										// window.
										if(!didCreateSession)
										{
											// recover the selections previously made
											DvrSessionInfo dvrSessionInfo = null;
											if (httpSession != null)
												dvrSessionInfo = httpSession.getDvrSessionInfo();
											if (dvrSessionInfo != null)
											{
												streamVersionName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
												playlistRequest = dvrSessionInfo.getPlaylistRequest();
											}
										}
										
										if(streamVersionName == null)
										{
											streamVersionName = determineDvrStreamVersion(playlistStreamVersions, dvrStreamManager, dvrStreamName);
										}
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
										if (dvrStreamStore != null && dvrStreamStore.isLoaded())
										{
											dvrStores.add(dvrStreamStore);
										}
										else
										{
											// A missing or unloaded store sets notready without
											// breaking, so the loop still starts repeats for the
											// remaining streams before the request is parked.
											notready = true;
										}
									}
									else
									{
										notready = true;
									}
								}
							
								if (notready)
									break processRequest;

								// A playlist request recovered from the session takes priority;
								// otherwise one is built from the stores and query. A null result
								// is treated as not ready and parked.
								if(playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryMap);
								
								if (playlistRequest == null)
								{
									notready = true;
									break processRequest;
								}

								// The multi-bitrate alignment is computed from the index bitrates
								// and all member stores; its id is saved in the new session's
								// DvrSessionInfo and later used by onMediaFile.
								if(playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, indexLive.getBitrates(), dvrStores);

								if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
								{
									notready = true;
									break processRequest;
								}
							}
							else
							{
								// Single-stream DVR. Here a missing manager or unloaded store
								// parks the request only for repeaters; for other applications it
								// gives 404 at once.
								if (isMediaCaster)
								{
									startDvrRepeat(appContext, streamNameParts.repeaterName);
								}
							
								String dvrStreamName = streamNameParts.resolvedName;
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
								if (dvrStreamManager == null)
								{
									if (isMediaCaster)
									{
										notready = true;
									}
									break processRequest;
								}

								String streamVersionName = null;
								
								if(!didCreateSession)
								{
									// recover the selections previously made
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										streamVersionName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
								
								if(streamVersionName == null)
								{
									streamVersionName = determineDvrStreamVersion(playlistStreamVersions, dvrStreamManager, dvrStreamName);									
								}
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isMediaCaster)
									{
										notready = true;
									}
									break processRequest;
								}

								if(playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryMap);
								
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
								{
									notready = true;
									break processRequest;
								}
							}
						}
						else if(isMediaCaster && isLive)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();

							streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isMediaCaster, originStreamName);
							if(streamNameParts.resolvedName == null)
								break processRequest;
							
							int mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							
							if(mediaReaderType == 2)
							{
								if(httpSession != null)
									indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext,httpSession, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								
								if(indexLive == null)
									break processRequest;

								List<String> indexDvrStreamNames = indexLive.getStreamNames();
								for(String iliveStreamName : indexDvrStreamNames)
								{
									if (isMediaCaster)
									{
										String recordedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, iliveStreamName);
										startLiveStreamRepeat(appContext, recordedStreamName);
									}
								
									// The lookup passes liveStreamPacketizer and false, so it only
									// finds packetizers that already exist and does not create
									// one.
									ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(iliveStreamName, liveStreamPacketizer, false);
									if (livePacketizer != null)
									{
										LiveStreamPacketizerSanJose dPkt = (LiveStreamPacketizerSanJose) livePacketizer;
										if (!dPkt.isPlaylistReady())
										{
											notready = true;
										}
									}
									else
									{
										notready = true;
									}
								}

								if (notready)
									break processRequest;
							}
							else
							{
								if (isMediaCaster)
								{
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
								}

								ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
								if (livePacketizer == null)
								{
									notready = true;
									break processRequest;
								}

								LiveStreamPacketizerSanJose dPkt = (LiveStreamPacketizerSanJose) livePacketizer;
								if (!dPkt.isPlaylistReady())
								{
									notready = true;
									break processRequest;
								}
							}
						}
						else if(isLive)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();

							streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isMediaCaster, originStreamName);
							if(streamNameParts.resolvedName == null)
								break processRequest;
							
							int mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							if(mediaReaderType != 2)
							{
								streamName = streamNameParts.resolvedName;
								
								ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
								if (livePacketizer == null)
								{
									if (isMediaCaster)
									{
										notready = true;
									}
									break processRequest;
								}
								
								LiveStreamPacketizerSanJose dPkt = (LiveStreamPacketizerSanJose) livePacketizer;
								if (!dPkt.isPlaylistReady())
								{
									notready = true;
									break processRequest;
								}
							}
						}				

						// The second resolution uses the real session when there is one, so
						// session-specific name mapping applies to the content that is actually
						// served.
						streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isMediaCaster, originStreamName);
						if(streamNameParts.resolvedName == null)
							break processRequest;

						// No session after the readiness pass leads, after a warning, to 404.
						if(httpSession == null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("",11 * 31) + originStr + Base64.lastIndexOf(11 * 47, "") + originAppName + "" + originInstanceName);
							break processRequest;
						}

						// A newly created session records the resolved name and extension, which
						// later fragment requests and logging read back.
						if (didCreateSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
						}
						
						// DVR selections are saved once per session: the versions gathered in
						// playlistStreamVersions, the playlist request and the alignment id.
						if (isDvrRequest && httpSession != null)
						{
							if((didCreateSession) || (httpSession.getDvrSessionInfo() == null))
							{
								String alignmentId = null;
								if (playlistAlignment != null)
									alignmentId = playlistAlignment.getId();
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, playlistStreamVersions, playlistRequest, alignmentId);
								httpSession.setDvrSessionInfo(dvrSessionInfo);
							}
						}
						
						queryMap.put(Base64.lastIndexOf(5 - -11, ""), httpSession.getSessionId());

						if (httpSession != null)
						{
							// Attaching the session to the TCP connection lets service() touch it
							// on idle ticks, so it stays alive while the connection does.
							httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
						}
						
						boolean isValidated = false;
						boolean isActive = false;
						
						if (httpSession != null)
						{
							String protocolStr = JSON.indexOf("", 528 / 84);
							String sessionIP = req.getRemoteAddr();
							
							// markSessionValid reports two flags. Not validated, or validated but
							// not active, both answer 403 and return directly, skipping the 404
							// and pending handling at the bottom.
							HTTPStreamerSessionValid sessionIsValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, protocolStr, httpSession, sessionIP, reqtime, isDvrRequest, isLive);
							isValidated = sessionIsValid.isValidated;
							isActive = sessionIsValid.isActive;

						}
						
						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(59 * 7, ""));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							return;
						}
						else if (!isActive)
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							return;
						}
						
						// The create notification fires once per session, because
						// getAndClearNotifyCreate clears the flag it reports.
						if(httpSession.getAndClearNotifyCreate())
						{
							notifySessionCreate(httpSession, appInstance);
						}

						// Checks run in a fixed order: acceptance (403), then redirect, then
						// stream-domain protection. The stream-domain check rejects only when
						// protection is active for the context.
						if (!httpSession.isAcceptSession())
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							return;
						}
		
						if (httpSession.isRedirectSession())
						{
							// redirect connecting sessions to the redirect url
							WMSLoggerFactory.getLogger(selfClass)
								.info(JSON.indexOf("",29 * 49) + originStr + JSON.indexOf("",775 / 114) + httpSession.getSessionId() + JSON.indexOf("",508 / 81) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							return;
						}
		
						if (!httpSession.isValidStreamDomainStr(sdStr) && appContext.isStreamDomainProtectionActive())
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							return;
						}
						
						// The session's user query string is appended to originQueryStr, so tokens
						// written into the manifest carry it as well.
						userQueryStr = httpSession.getUserQueryStr();
						if(userQueryStr != null)
						{
							if(originQueryStr.length() > 0)
								originQueryStr += "";
							originQueryStr += userQueryStr;
						}
						
						// Playback window values start from the session and are overridden by
						// query parameters. A value that fails Long.parseLong, such as "abc", is
						// ignored and the session value stays.
						long do_playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						long do_playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
						long do_playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();
						String do_ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
						
						String qngrp = queryMap.get(ngrpQueryParameter);
						if (null != qngrp)
						{
							do_ngrp = qngrp;
						}
						
						String qps = queryMap.get(playStartQueryParameter);
						if (null != qps)
						{
							try
							{
								do_playStart = Long.parseLong(qps);
							}
							catch (Exception e)
							{
							}
						}
						
						String qpd = queryMap.get(playDurationQueryParameter);
						if (null != qpd)
						{
							try
							{
								do_playDuration = Long.parseLong(qpd);
							}
							catch (Exception e)
							{
							}
						}
						
						String qpseek = queryMap.get(playSeekQueryParameter);
						if (null != qpseek)
						{
							try
							{
								do_playSeek = Long.parseLong(qpseek);
							}
							catch (Exception e)
							{
							}
						}
							
						// Result holders for the content pass: reshandler_content for manifest
						// text, playlistdata for binary bootstrap data. abstVer and chunkRange are
						// filled only when debug fragment-request errors are enabled, and are then
						// sent as extra headers.
						String reshandler_content = null;
						byte playlistdata[] = null;
						int abstVer = -1;
						long chunkRange[] = null;
						boolean reshandler_lastRequest = false;
						
						// DVR content. Multi-bitrate indexes add every member name to the
						// session's stream domains and lock repeater streams before the manifest
						// or bootstrap is built.
						if (isDvrRequest)
						{
							int mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							if(mediaReaderType == 2)
							{
								boolean doesFileExist = doesFileExist(appContext, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession);
								if(!doesFileExist)
									break processRequest;
								
								if(httpSession != null)
								{
									indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									if (indexLive == null)
										break processRequest;

									List<String> indexStreamNames = indexLive.getStreamNames();
									httpSession.addStreamDomainStrs(indexStreamNames);
								
									if (isMediaCaster)
										httpSession.lockRepeaterStreams(indexStreamNames, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
								}
								
								// For a manifest every member stream must have a loaded store.
								// Each gap either sets notready (repeaters) or logs a warning, and
								// all members are checked before the request is abandoned.
								if(isManifest)
								{
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									
									boolean foundPlaylistStreams = true;
									List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
									for(String iliveStreamName : indexLive.getStreamNames())
									{
										String dvrStreamName = iliveStreamName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
										if (dvrStreamManager != null)
										{
											String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
											if (dvrStreamStore != null && dvrStreamStore.isLoaded())
											{
												dvrStores.add(dvrStreamStore);
											}
											else
											{
												foundPlaylistStreams = false;
												if (isMediaCaster)
													notready = true;
												else
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 1357 / 224), Base64.lastIndexOf(55 * 13, ""), originStr, dvrStreamName, streamVersionName));
											}
										}
										else
										{
											foundPlaylistStreams = false;
											if (isMediaCaster)
												notready = true;
											else
												WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(55 * 17, ""), Base64.lastIndexOf(17 * 55, ""), originStr, dvrStreamName));
										}
									}
									
									if (!foundPlaylistStreams)
										break processRequest;
									
									// The session's stored playlist request wins; one is built
									// from the query only when none was stored, and an unready
									// playlist parks the request.
									if(playlistRequest == null)
										playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryMap);
									
									if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
									{
										notready = true;
										foundPlaylistStreams = false;
									}
									
									if (!foundPlaylistStreams)
										break processRequest;
									
									// The multi-bitrate manifest is built by the DVR adapter from
									// the session info, the index, the playlist request and the
									// alignment worked out in the readiness pass.
									reshandler_content = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, originStr, appInstance, dvrSessionInfo, streamNameParts.resolvedName, indexLive, playlistRequest, playlistAlignment);
									if (reshandler_content == null)
									{
										break processRequest;
									}
								}
								else
								{
									// Bootstrap for one variant. A variant that maps to no stream
									// leaves playlistdata null, which below gives 404, or parking
									// for repeaters.
									String iliveStreamName = indexLive.bitrateStrToStreamName(variant);
									if (iliveStreamName != null)
									{
										String dvrStreamName = iliveStreamName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
										if (dvrStreamManager != null)
										{
											String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
											if (dvrStreamStore != null && dvrStreamStore.isLoaded())
											{
												playlistdata = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, dvrStreamStore, playlistRequest, playlistAlignment);
											}
											else
											{
												if (isMediaCaster)
													notready = true;
												else
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(29 * 63, ""), Base64.lastIndexOf(5 * 53, ""), originStr, dvrStreamName, streamVersionName));
												break processRequest;
											}
										}
										else
										{
											if (isMediaCaster)
												notready = true;
											else
												WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 33 * 61), Base64.lastIndexOf(498 / 103, ""), originStr, dvrStreamName));
											break processRequest;
										}
									}
								}
							}
							else
							{
								// Single-stream DVR content. The manifest comes from
								// getPlaylistF4M and bootstrap from getPlaylistAbst; a null result
								// from either gives 404.
								String dvrStreamName = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
								if (dvrStreamManager != null)
								{
									String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
									if (dvrStreamStore != null && dvrStreamStore.isLoaded())
									{
										if(playlistRequest == null)
											playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryMap);
										
										if (dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
										{
											if(isManifest)
											{
												reshandler_content = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStreamStore, playlistRequest);
												if (reshandler_content == null)
												{
													break processRequest;
												}
											}
											else
											{
												playlistdata = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStreamStore, playlistRequest);
												if (playlistdata == null)
												{
													break processRequest;
												}
											}
										}
										else
										{
											notready = true;
											break processRequest;
										}
									}
									else
									{
										if (isMediaCaster)
											notready = true;
										else
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(11 * 47, ""), JSON.indexOf("", 1286 / 197), originStr, dvrStreamName, streamVersionName));
										break processRequest;
									}
								}
								else
								{
									if (isMediaCaster)
										notready = true;
									else
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 892 / 183), Base64.lastIndexOf(670 / 153, ""), originStr, dvrStreamName));
									break processRequest;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();
							int mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							if(mediaReaderType == 2)
							{
								indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								if (indexLive == null)
									break processRequest;
								
								if(httpSession != null)
								{
									List<String> indexStreamNames = indexLive.getStreamNames();
									httpSession.addStreamDomainStrs(indexStreamNames);
								
									if (isMediaCaster)
										httpSession.lockRepeaterStreams(indexStreamNames, liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
								}
								
								// The manifest keeps each ready packetizer keyed by name, and
								// keeps the ready names in index order as the alignment list; one
								// missing or unready member abandons the manifest.
								if(isManifest)
								{
									Map<String, LiveStreamPacketizerSanJose> livePacketizerMap = new HashMap<String, LiveStreamPacketizerSanJose>();
									List<String> livePacketizerAlignmentList = new ArrayList<String>();
								
									boolean foundPlaylistStreams = true;
									for(String iliveStreamName : indexLive.getStreamNames())
									{
										ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(iliveStreamName, liveStreamPacketizer, false);
										if (livePacketizer != null)
										{
											LiveStreamPacketizerSanJose sanJoseLivePacketizer = (LiveStreamPacketizerSanJose) livePacketizer;
											if (!sanJoseLivePacketizer.isPlaylistReady())
											{
												foundPlaylistStreams = false;
												notready = true;
											}
											else
											{
												livePacketizerMap.put(iliveStreamName, sanJoseLivePacketizer);
												livePacketizerAlignmentList.add(iliveStreamName);
											}
										}
										else
										{
											foundPlaylistStreams = false;

											if (isMediaCaster)
											{
												notready = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("",523 / 90) + originStr + JSON.indexOf("",1100 / 171) + streamNameParts.resolvedName);
											}
										}
									}
									
									if (!foundPlaylistStreams)
										break processRequest;

									reshandler_content = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, indexLive, livePacketizerAlignmentList, livePacketizerMap);
								}
								else
								{
									// The bootstrap for a variant takes start or full ABST data
									// depending on the session's isFirstABSTRequest answer for
									// that stream. The data and the debug chunk range are read
									// under the packetizer's lock, so both describe the same
									// packetizer state.
									String iliveStreamName = indexLive.bitrateStrToStreamName(variant);
									if (iliveStreamName != null)
									{
										String recordedStreamName = iliveStreamName;
										streamName = recordedStreamName;
										
										ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(recordedStreamName, liveStreamPacketizer, false);
										if (livePacketizer != null)
										{
											LiveStreamPacketizerSanJose sanJoseLivePacketizer = ((LiveStreamPacketizerSanJose) livePacketizer);

											Object packetizerLock = sanJoseLivePacketizer.getLock();
											reshandler_lastRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(streamName);
											synchronized (packetizerLock)
											{
												playlistdata = reshandler_lastRequest ? sanJoseLivePacketizer.getABSTStartData() : sanJoseLivePacketizer.getABSTFullData();
												
												HTTPStreamerApplicationContextSanJoseStreamer appContextSanJoseStreamer = (HTTPStreamerApplicationContextSanJoseStreamer) appContext;
												
												if(appContextSanJoseStreamer.isSanjoseDebugFragmentRequestErrors())
												{
													chunkRange = sanJoseLivePacketizer.getChunkRange();
													abstVer = sanJoseLivePacketizer.getABSTBoostrapVersion();
												}
											}
										}
										else
										{
											if (isMediaCaster)
											{
												notready = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(52 + 31, "") + originStr + JSON.indexOf("",63 * 25) + streamNameParts.resolvedName);
											}
											break processRequest;
										}
									}
								}
							}
							else
							{
								// A single live stream needs a ready packetizer; it supplies the
								// playlist string for manifests, and bootstrap data under its lock
								// chosen the same way as above.
								streamName = streamNameParts.resolvedName;
								ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
								if (livePacketizer != null)
								{
									LiveStreamPacketizerSanJose sanJoseLivePacketizer = (LiveStreamPacketizerSanJose) livePacketizer;
									if (!sanJoseLivePacketizer.isPlaylistReady())
									{
										notready = true;
										break processRequest;
									}

									if (isManifest)
									{
										reshandler_content = sanJoseLivePacketizer.getPlaylistStr();
									}
									else
									{
										Object packetizerLock = sanJoseLivePacketizer.getLock();
										
										reshandler_lastRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(streamName);
										synchronized (packetizerLock)
										{
											playlistdata = reshandler_lastRequest ? sanJoseLivePacketizer.getABSTStartData() : sanJoseLivePacketizer.getABSTFullData();
											
											HTTPStreamerApplicationContextSanJoseStreamer appContextSanJoseStreamer = (HTTPStreamerApplicationContextSanJoseStreamer) appContext;
											
											if(appContextSanJoseStreamer.isSanjoseDebugFragmentRequestErrors())
											{
												chunkRange = sanJoseLivePacketizer.getChunkRange();
												abstVer = sanJoseLivePacketizer.getABSTBoostrapVersion();
											}
										}
									}
								}
								else
								{
									if (isMediaCaster)
									{
										notready = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(707 / 155, "") + originStr + Base64.lastIndexOf(43 * 25, "") + streamNameParts.resolvedName);
									}
									break processRequest;
								}
							}
						}
						else
						{
							if(doesFileExist(appContext, originStreamName,  streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
							{
								IHTTPStreamerSanJoseIndex indexVod = ((HTTPStreamerSessionSanJose) httpSession).getIndex(appContext, httpSession, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, do_playStart, do_playDuration, do_playSeek, timedTextRequest, do_ngrp);
								if (indexVod == null)
									break processRequest;
							
								if(isManifest)
								{
									reshandler_content = indexVod.getPlaylistStr();
								}
								else
								{
									playlistdata = indexVod.getABSTData(variant);
								}
							}
							else
							{
								break processRequest;
							}
						}
		
						// Fixed tokens in the manifest text are replaced: one with the query
						// string, one with a Base64 form of it or nothing, and one with the
						// session id, or nothing when HTTP origin mode is on.
						if (reshandler_content != null)
						{
							String qs = originQueryStr.replace("", JSON.indexOf("", 1104 / 229));
							reshandler_content = reshandler_content.replace(JSON.indexOf("", 23 * 31), (qs.length() > 0) ? ("" + qs) : "");
							
							if (originQueryStr.length() > 0)
							{
								// The query string is encoded with a named charset and Base64
								// option 8, then characters are substituted in the result before
								// it goes into the manifest.
								String qsb64 = Base64.encodeBytes(originQueryStr.getBytes(JSON.indexOf("", 63 - -61)), 8);
								qsb64 = qsb64.replace("", "");
								qsb64 = qsb64.replace("", "");
								reshandler_content = reshandler_content.replace(JSON.indexOf("", 63 * 15), JSON.indexOf("", 19 - 39) + qsb64);
							}
							else
							{
								reshandler_content = reshandler_content.replace(JSON.indexOf("", 881 / 153), "");
							}
							
							if (isAntiLeechProtectionEnabled)
							{
								// remove if anti-leech is on.
								reshandler_content = reshandler_content.replace(JSON.indexOf("", 22 + 83), "");
							}
							else
							{
								reshandler_content = reshandler_content.replace(Base64.lastIndexOf(-66 - 9, ""), httpSession.getSessionId());
							}
						}

						// Manifest text is turned into bytes and gets one MIME type; binary
						// bootstrap data gets another.
						String mimeType;
						if (reshandler_content != null)
						{
							playlistdata = reshandler_content.getBytes();
							mimeType = Base64.lastIndexOf(-20 - 28, "");
						}
						else
						{
							mimeType = JSON.indexOf("", 318 / 77);
						}
	
						// No data at this point gives 404, except for repeaters, which are parked
						// to be retried.
						if (playlistdata == null)
						{
							if (isMediaCaster)
							{
								notready = true;
							}
						}
						else
						{
							if(httpSession != null)
								httpSession.addUserHTTPHeaders(resp);
							
							// Content type, cache control for playlists and date are always set;
							// the bootstrap version and chunk range headers are added only when
							// debug capture filled them.
							resp.setHeader(Base64.lastIndexOf(61 * 11, ""), mimeType);
							resp.setHeader(Base64.lastIndexOf(-19 - -31, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
							resp.setHeader(Base64.lastIndexOf(41 * 11, ""), this.getHTTPDate());
							if (abstVer >= 0)
								resp.setHeader(Base64.lastIndexOf(594 / 117, ""), abstVer+"");
							if (chunkRange != null)
								resp.setHeader(JSON.indexOf("", 57 - -23), chunkRange[0]+""+chunkRange[1]);
							this.setResponseBody(playlistdata, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
							complete = true;
							
							// Recording the stream after a bootstrap has been sent is what changes
							// isFirstABSTRequest's answer on later requests for that stream.
							if (!isManifest && streamName != null)
							{
								((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(streamName);
							}
							
							if(playlistdata != null && httpSession != null)
							{
								// The session I/O counter counts body plus header size as one
								// outgoing message.
								httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistdata.length + resp.getHeaderSize(), 1L);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Exceptions are logged with the URL; complete stays false, so the bottom block
				// parks the request or answers 404.
				WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.indexOf("", 42 + 113),JSON.indexOf("", 926 / 208), url), e);
			}
		}

		if (!complete)
		{
			if (notready)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, appContext);
			}
		}
	}
	
	/**
	 * Serves one media fragment. It parses the fragment id from a header URL, resolves the session
	 * and stream, and runs the same validation as onPlaylist. A chunk is then taken from a DVR
	 * store (session type 3), a VOD index (type 2) or a live packetizer (any other type) and
	 * written with its block list.
	 */
	public void onMediaFile(long reqtime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean complete = false;
		boolean notready = false;
		IHTTPStreamerApplicationContext appContext = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("",1132 / 188));
		Map<String, String> playlistStreamVersions = new HashMap<String, String>(); 

		// leaving this block without completing falls through to the 404 handling below
		processRequest:
		{
			try
			{
				String uri = req.getHeader(Base64.lastIndexOf(49 - 16, ""));
				if (uri != null)
				{
					uri = HTTPStreamerUtils.urlDecode(uri);

					if (debugLog)
						WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(369 / 61, "") + uri);

					// The URL is parsed in mode 2, the fragment mode; onPlaylist uses mode 1.
					SanJoseStreamingURL parseUrl = new SanJoseStreamingURL(uri, 2);

					String originUri = uri;
					
					String originAppName = parseUrl.getAppName();
					String originInstanceName = parseUrl.getAppInstanceName();
					String originStreamName = parseUrl.getStreamName();

					String requestQueryStr = parseUrl.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(requestQueryStr);

					appContext = getHTTPStreamerAppContext(vhost, originAppName, originInstanceName, getAdapterName(), true);
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("",-35 - 2) + originUri + JSON.indexOf("", 21 + 58) + originAppName + "" + originInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();
						setThreadContext(appInstance);

						String sdStr = getStreamDomainStr(appInstance, originStreamName);
						boolean isLive = isLive(appInstance);
						boolean isMediaCaster = isRepeater(appInstance);
						// DVR is decided from the URL's last path segment by isDvrRequest, not
						// from the query as in onPlaylist.
						boolean isDvrRequest = isDvrRequest(originUri);
						String dvrId = determineDvrId(isDvrRequest, isMediaCaster);
						
						TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryMap);
								
						String variant = "";
						long do_playStart = 0;
						long do_playDuration = -1;
						long do_playSeek = -1;
						String do_ngrp = null;

						// The fragment id is used without a null check; it supplies the session
						// id, the bitrate variant, the playback window and an extra query string,
						// which is appended to requestQueryStr for markSessionValid.
						SanJoseFragmentId fd = SanJoseFragmentId.parseURL(originUri, true);
						String sessionId = fd.getSessionId();
						
						if (fd.getBitrate() > 0)
						{
							variant = fd.getBitrate() + "";
						}

						String uriQueryStr = fd.getQueryStr();

						if(uriQueryStr.length() > 0)
						{
							if (requestQueryStr.length() > 0)
							{
								requestQueryStr += "";
							}
							requestQueryStr += uriQueryStr;
						}
						
						boolean isAntiLeechProtectionEnabled = appContext.isHTTPOriginOn();
						if (isAntiLeechProtectionEnabled)
						{
							// HTTP origin license check
							if (super.lastHTTPOriginLicenseCheck < 0 || reqtime - super.lastHTTPOriginLicenseCheck > 5000L)
							{
								super.lastHTTPOriginLicenseCheck = reqtime;

								try
								{
									String sinfokey = (String) MediaStreamBase.sinfo.get("");
									BigInteger sinfoval = (BigInteger) MediaStreamBase.sinfo.get("");
									String ssinfoval = RTMPRequestAdapter.fS(sinfoval.toByteArray(), sinfokey);
									if (ssinfoval.indexOf(JSON.indexOf("",63 + 4) + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))< 0)
									{
										if (ssinfoval.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.indexOf("", -7 - -53)) + "" + RTMPRequestAdapter
												.fN(ModuleConnect.getN(172))) < 0)
										{
											throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
										}
									}
								}
								catch (Exception e)
								{
									throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
								}
							}

						}
						
						HTTPSessionGetResponse sessionGetResp = getOrCreateSession(req, this, appContext, sessionId, sdStr, isAntiLeechProtectionEnabled, isDvrRequest, reqtime);
						boolean didCreateSession = sessionGetResp.didCreate;
						
						IHTTPStreamerSession httpSession = sessionGetResp.httpStreamerSession;
						IHTTPStreamerSanJoseIndex indexVod = null;

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isMediaCaster, originStreamName);
						if(streamNameParts.resolvedName == null)
							break processRequest;

						if (didCreateSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
						}	
							
						if (isDvrRequest && httpSession != null)
						{
							if((didCreateSession) || (httpSession.getDvrSessionInfo() == null))
							{
								// A DVR session created here starts with no stream versions or
								// playlist request; versions are filled in lazily as fragments
								// arrive.
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
								httpSession.setDvrSessionInfo(dvrSessionInfo);
							}
						}
						
						boolean isValidated = false;
						boolean isActive = false;
						
						// sessionType stays 0 when there is no session; it is then worked out from
						// the live and DVR flags before a source is chosen.
						int sessionType = 0;
						if (httpSession != null)
						{
							String protocolStr = Base64.lastIndexOf(18 + 24, "");
							String sessionIP = req.getRemoteAddr();
							HTTPStreamerSessionValid sessionIsValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestQueryStr, protocolStr, httpSession, sessionIP, reqtime, isDvrRequest, isLive);
							isValidated = sessionIsValid.isValidated;
							isActive = sessionIsValid.isActive;
							sessionType = httpSession.getSessionType();

							httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
						}
						
						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(17 * 9, ""));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							return;
						}
						else if (!isActive)
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							return;
						}
						
						if(httpSession.getAndClearNotifyCreate())
						{
							notifySessionCreate(httpSession, appInstance);
						}
						
						if (!httpSession.isValidStreamDomainStr(sdStr) && appContext.isStreamDomainProtectionActive())
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							return;
						}

						if (httpSession != null && !httpSession.isAcceptSession())
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							return;
						}

						if(httpSession.isRedirectSession())
						{
							// redirect connecting sessions to the redirect url
							WMSLoggerFactory.getLogger(selfClass)
								.info(Base64.lastIndexOf(42 - 15, "") + originUri + JSON.indexOf("",31 + 2) + httpSession.getSessionId() + Base64.lastIndexOf(19 - 7, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							return;
						}
						
						// The playback window for the VOD index comes from the fragment URL, not
						// from the session or query parameters.
						do_playStart = fd.getPlayStart();
						do_playDuration = fd.getPlayDuration();
						do_playSeek = fd.getPlaySeek();
						do_ngrp = fd.getVODTranscodeNGRP();
						
						int pos = originUri.lastIndexOf("");
						if (pos >= 0)
						{
							String uri2 = originUri.substring(pos + 1);
							pos = uri2.indexOf("");

							if (pos >= 0)
							{
								uri2.substring(0, pos);
							}

							LiveStreamPacketizerSanJoseChunk chunk = null;
							
							if (sessionType == 0)
							{
								sessionType = determineSessionType(isLive, isDvrRequest);
							}
							
							long[] chunkRangeRef = null;

							// DVR fragment. For multi-bitrate indexes the alignment id is taken
							// from the session, or worked out from the stores and saved. If no
							// alignment exists for that id, a new one is built and its id replaces
							// the saved one.
							if(sessionType == 3)
							{
								DvrSessionInfo dvrSessionInfo = null;
								if (httpSession != null)
									dvrSessionInfo = httpSession.getDvrSessionInfo();
								
								String dvrStreamName = "";
								
								int mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
								if(mediaReaderType == 2)
								{
									HTTPStreamerSessionSanJose streamerSessionSanJose = (HTTPStreamerSessionSanJose) httpSession;
									indexVod = streamerSessionSanJose.getIndexLive(appContext, httpSession, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									if (indexVod == null)
										break processRequest;
									
									if(dvrSessionInfo != null)
									{
										String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
										DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
										if(dvrMbrAlignmentManager != null)
										{
											if(alignmentId == null)
											{
												List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, indexVod.getStreamNames());
												alignmentId = dvrMbrAlignmentManager.determineId(dvrStores);
												dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
											}
											
											playlistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(alignmentId);
											if(playlistAlignment == null)
											{
												List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, indexVod.getStreamNames());
												playlistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, indexVod.getBitrates(), dvrStores);
												if(playlistAlignment != null)
												{
													dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
												}
											}
										}									
									}				
										
									dvrStreamName = indexVod.bitrateStrToStreamName(variant);
								}
								else
								{
									dvrStreamName = streamNameParts.resolvedName;
								}
								
								if (dvrStreamName != null)
								{
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
									if (dvrStreamManager != null)
									{
										String streamVersionName = null;
										// The first fragment of a stream fixes its version in the
										// session through putStreamVersionMapping; later fragments
										// read it back. Without session info, the stream name
										// itself is used as the version.
										if (dvrSessionInfo != null && !dvrSessionInfo.hasStreamVersion(dvrStreamName))
										{
											streamVersionName = determineDvrStreamVersion(playlistStreamVersions, dvrStreamManager, dvrStreamName);
											dvrSessionInfo.putStreamVersionMapping(dvrStreamName, streamVersionName);
										}
										else
										{
											streamVersionName = dvrSessionInfo != null ? dvrSessionInfo.getStreamVersionName(dvrStreamName, true) : dvrStreamName;
										}

										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
										if (dvrStreamStore != null && dvrStreamStore.isLoaded())
										{
											// The DVR lookup uses fragment id minus one, so
											// fragment 5 reads store index 4, while the VOD index
											// and live packetizer receive the id unchanged.
											chunk = getAlignedDvrChunk(appContext, dvrStreamStore, fd.getFragmentId() - 1, playlistAlignment);
										}
										else
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(18 + 113, ""), JSON.indexOf("",-46 - 62), originUri, dvrStreamName, streamVersionName));
											break processRequest;
										}
									}
									else
									{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("",-27 - -15), Base64.lastIndexOf(61 - 54, ""), originUri, dvrStreamName));
										break processRequest;
									}
								}
								
								// A missing DVR chunk is only logged; with chunk null the request
								// falls through to 404.
								if (chunk == null)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(954 / 248, ""), Base64.lastIndexOf(227 / 52, ""), (fd.getFragmentId() - 1), originUri, dvrStreamName));
								}
							}
							else if(sessionType == 2)
							{
								// VOD chunk selected by bitrate and fragment id from the session's
								// index, and logged on the session.
								indexVod = httpSession == null ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, do_playStart, do_playDuration, do_playSeek, timedTextRequest, do_ngrp);
								if(indexVod == null)
									break processRequest;
								
								chunk = indexVod.getChunk(fd.getBitrate(), fd.getFragmentId());
								((HTTPStreamerSessionSanJose)httpSession).logVODChunk(chunk);
							}
							else
							{
								MediaStreamMap mediaStreamMap = appInstance.getStreams();
								ILiveStreamPacketizer livePacketizer = null;
								
								int mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
								if(mediaReaderType == 2)
								{
									HTTPStreamerSessionSanJose streamerSessionSanJose = (HTTPStreamerSessionSanJose)httpSession;
									indexVod = streamerSessionSanJose.getIndexLive(appContext, httpSession, originStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									// A variant that maps to no stream leaves livePacketizer null,
									// so no chunk is fetched and the result is 404.
									String ilivestreamName = indexVod.bitrateStrToStreamName(variant);
									if (ilivestreamName != null)
									{
										livePacketizer = mediaStreamMap.getLiveStreamPacketizer(ilivestreamName, liveStreamPacketizer, false);
										if (livePacketizer == null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(45 * 51, "") + originUri + Base64.lastIndexOf(10 - 44, "") + streamNameParts.resolvedName);
											break processRequest;
										}
									}
								}
								else
								{
									livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
									if(livePacketizer == null)
									{
										WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(49 * 25, "") + originUri + Base64.lastIndexOf(899 / 130, "") + streamNameParts.resolvedName);
										break processRequest;
									}
								}
								
								if(livePacketizer != null)
								{
									HTTPStreamerApplicationContextSanJoseStreamer appContextSanJoseStreamer = (HTTPStreamerApplicationContextSanJoseStreamer) appContext;	
									if(appContextSanJoseStreamer.isSanjoseDebugFragmentRequestErrors())
									{
										// The packetizer's chunk range is captured only for
										// debugging, and is used for a header and a log line.
										chunkRangeRef = ((LiveStreamPacketizerSanJose) livePacketizer).getChunkRange();
									}
									
									chunk = ((LiveStreamPacketizerSanJose) livePacketizer).getChunkByIndex(fd.getFragmentId());
									if (chunk != null)
									{
										((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(chunk);
									}
									else if(appContextSanJoseStreamer.isSanjoseDebugFragmentRequestErrors() && chunkRangeRef != null)
									{
										WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.lastIndexOf(619 / 90, "") + appInstance.getContextStr() + "" + originStreamName + Base64.lastIndexOf(648 / 151, "") + fd.getFragmentId() + Base64.lastIndexOf(33 * 5, "") + chunkRangeRef[0]+ "" + chunkRangeRef[1]);
									}
								}
							}
							if (chunk != null)
							{
								// A partly filled chunk is rejected only when the context sets a
								// positive response code, which is then returned; otherwise the
								// incomplete chunk is served.
								int incompleteChunkResponseCode = -1;
								if(!chunk.isFillSuccessful() && (incompleteChunkResponseCode = appContext.getResponseOnIncompleteChunk()) > 0)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("",44 + 87) + originUri + Base64.lastIndexOf(97 + 107, "") + incompleteChunkResponseCode);
									resp.setResponseCode(incompleteChunkResponseCode);
									setHTTPResponseHeader4xx(resp, appContext);
									return;
								}

								// The play event is logged once per session, because
								// checkAndSetPlayLogged sets the flag it reports.
								if(!httpSession.checkAndSetPlayLogged())
								{
									WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), JSON.indexOf("", 113 - 45), "", 200, httpSession.getStreamName());
								}
								
								String mimeType = Base64.lastIndexOf(356 / 84, "");
								
								if(httpSession != null)
									httpSession.addUserHTTPHeaders(resp);
								
								resp.setHeader(JSON.indexOf("", 3 - -30), mimeType);
								// Cacheable chunks get a fixed cache-control value; others get the
								// context's media-chunk setting.
								resp.setHeader(Base64.lastIndexOf(40 + 68, ""), chunk.isCacheable() ? JSON.indexOf("", 1362 / 242) : ((HTTPStreamerApplicationContextSanJoseStreamer) appContext).getCacheControlMediaChunk());
								resp.setHeader(JSON.indexOf("", 11 * 51), this.getHTTPDate());
								
								if (chunkRangeRef != null)
									resp.setHeader(Base64.lastIndexOf(-15 - 17, ""), chunkRangeRef[0]+""+chunkRangeRef[1]);
								
								// setResponseBody returns the bytes written for the byte range.
								// The stream counter records that body length alone, and the
								// session counter adds the header size.
								int responseLength = this.setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
								if (debugLog)
									WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(421 / 87, "") + responseLength);
								
								if(httpSession != null)
								{
									IMediaStream stream = httpSession.getStream();
									if(stream != null)
									{
										stream.getMediaIOPerformance().incrementMessagesOut(responseLength, 1L);
									}
									
									httpSession.getIOPerformanceCounter().incrementMessagesOut(responseLength + resp.getHeaderSize(), 1L);
								}
									
								complete = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("", 584 / 173), e);
			}
		}

		if (!complete)
		{
			if (notready)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, appContext);
			}
		}
	}
	
	/**
	 * Maps a DVR fragment index through the multi-bitrate alignment, which may point to another
	 * store, another index and a time delta. It then gathers the manifest entry and chunk for type
	 * codes 9, 8 and 18, paired with hasVideo, hasAudio and hasData, and has the DVR adapter
	 * convert them into one chunk.
	 */
	private final LiveStreamPacketizerSanJoseChunk getAlignedDvrChunk(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, long fragid, IDvrMbrPlaylistAlignment playlistAlignment)
	{		
		if(dvrLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(-44 - 49, ""), Base64.lastIndexOf(8 + 90, ""), fragid));
		
		// The data type (18) is included only when this DVR property is true; it defaults to true.
		boolean imgChunks = getDvrProperties(appCtx).getPropertyBoolean(JSON.indexOf("", 194 / 52), true);
		
		IDvrStreamStore dvrStoreA = dvrStreamStore;
		// The store index is the long fragment index cast to int; without an alignment entry it is
		// used as given and deltaMS stays 0.
		int dvrStoreIdxA = (int)fragid;
		long deltaMS = 0;
		
		DvrMbrAlignedEntry dvrMbrAlignedEntry = null;
		if(playlistAlignment != null)
			dvrMbrAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, fragid);
		
		if(dvrMbrAlignedEntry != null)
		{
			dvrStoreA = dvrMbrAlignedEntry.actualStore;
			dvrStoreIdxA = (int)dvrMbrAlignedEntry.actualStoreIndex;
			deltaMS = dvrMbrAlignedEntry.delta;
		}
		
		DvrManifestEntry vmae = null;
		DvrChunk vchunk = null;

		DvrManifestEntry amae = null;
		DvrChunk achunk = null;
		
		DvrManifestEntry dmae = null;
		DvrChunk dchunk = null;
		
		if(dvrStoreA != null)
		{
			if (dvrStoreA.hasVideo())
			{
				vmae = dvrStoreA.getRecordedEntryByIndex(9, dvrStoreIdxA);
				vchunk = dvrStoreA.getDvrChunkByIndex(9, dvrStoreIdxA);
				// A missing video or audio entry is only logged; convertDvrChunks still receives
				// the nulls, and the result depends on how it handles them.
				if(vmae == null || vchunk == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(108 + 3, "") + dvrStoreIdxA);
				}
			}
		
			if (dvrStoreA.hasAudio())
			{
				amae = dvrStoreA.getRecordedEntryByIndex(8, dvrStoreIdxA);
				achunk = dvrStoreA.getDvrChunkByIndex(8, dvrStoreIdxA);
				if(amae == null || achunk == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("",291 / 61) + dvrStoreIdxA);
				}
			}
		
			if (imgChunks && dvrStoreA.hasData())
			{
				dmae = dvrStoreA.getRecordedEntryByIndex(18, dvrStoreIdxA);
				dchunk = dvrStoreA.getDvrChunkByIndex(18, dvrStoreIdxA);
			}
		}
		DvrPlayerAdapterSanJose dvrPlayerAdapterSanJose = (DvrPlayerAdapterSanJose)dvrPlayerAdapter;
		LiveStreamPacketizerSanJoseChunk sanjoseChunk = (LiveStreamPacketizerSanJoseChunk)dvrPlayerAdapterSanJose.convertDvrChunks(appCtx,dvrStoreA, dvrStoreIdxA, vmae, vchunk, amae, achunk, dmae, dchunk, deltaMS);
		
		return sanjoseChunk;
	}
	
	/**
	 * Cuts the URL at its last separator, splits the front part with a regular expression, and
	 * reports whether the last piece, upper-cased, starts with a fixed prefix. It returns false
	 * when the separator is absent.
	 */
	private final boolean isDvrRequest(String url)
	{
		int dotIndex = url.lastIndexOf("");
		if (dotIndex >= 0)
		{
			String[] sarray = url.substring(0, dotIndex).split(Base64.lastIndexOf(-48 - 17, ""));
			if (sarray.length >= 1)
			{
				String lastPart = sarray[sarray.length - 1].toUpperCase();
				return lastPart.startsWith(JSON.indexOf("", 51 - -36));
			}
		}
		return false;
	}
	
	/**
	 * Factory method for the session framework; each call returns a new
	 * HTTPStreamerSessionSanJose.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
	

	/**
	 * Builds the timed-text request from the caption query parameters. It always returns an
	 * object, with nothing set when neither parameter is present.
	 */
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();

		String languageStr = queryMap.get(captionLanguageQueryParameter);
		if(StringUtils.isNotEmpty(languageStr))
		{
			// The language value is lower-cased and parsed before any setter runs. If parsing
			// throws, no language fields are set, and the filename parameter is still processed.
			languageStr = languageStr.toLowerCase();
			try 
			{
				List<String> ids = TimedTextRequest.parseTimedTextLanguageIDs(languageStr);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageStr);
				timedTextRequest.setLanguageIDs(ids);
			} 
			catch (Exception e) 
			{
			}
		}
		
		String filenameStr = queryMap.get(captionFilenameQueryParameter);
		if(StringUtils.isNotEmpty(filenameStr))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameStr);
		}

		return timedTextRequest;
	}
}
