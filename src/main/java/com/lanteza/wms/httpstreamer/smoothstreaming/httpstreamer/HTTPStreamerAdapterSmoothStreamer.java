/*
 * Serves Smooth Streaming over HTTP for each TCP connection. Messages arrive at service, which
 * either replays a parked request or checks the connection for idling, and otherwise hands the
 * message to serviceMsg to dispatch by URL suffix. The handlers cover the manifest, media
 * fragments, data fragments, the client access policy file and publish requests. Each playback
 * handler resolves the application context from the URL header and runs a shared chain of session
 * checks, then pulls content from a DVR store, a live packetizer or a VOD index. Content that is
 * not ready yet is parked on the connection's RtmpSessionInfo, and service retries it until
 * requestTimeout passes and a 404 is sent.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Each playback handler passes this adapter to getOrCreateSession as the session factory, so the
 * sessions it creates are HTTPStreamerSessionSmoothStreamer. The handlers depend on that when they
 * cast sessions to read playlists, build indexes and log fragments.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{

	private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static switch shared by every instance. When it is true, the handlers print request URLs,
	 * finished manifests and chunk sizes to standard output, apart from the logger.
	 */
	public static boolean doDebug = false;

	/**
	 * Per-instance logging switch. init sets it from one adapter property and two vhost
	 * properties, and forces it on when this class's logger has debug enabled. It gates the
	 * canHandle, request-URI and chunk-size log lines.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
	 * file again. For example, a read at t=1000 is reused for requests up to t=6000, and the
	 * request at t=6001 rereads, because the test is strictly greater than.
	 */
	public final static int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * Groups debug records by the session id parsed from fragment URLs. It is only created when
	 * debugSessions is non-null.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * One outstanding fragment request. It is added before the fragment is looked up and removed
	 * once the fragment is served, so the records that remain are requests that have not been
	 * answered yet.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String timecode = null;
	}

	/**
	 * Loops forever, dumping the debug records once a second. Every exception is printed and the
	 * loop continues, including an InterruptedException from sleep, so interrupting the thread
	 * does not stop it.
	 */
	class DebugThread extends Thread
	{
		/**
		 * Must be assigned before the thread starts, because run calls dumpDebugRequests on it on
		 * every pass.
		 */
		HTTPStreamerAdapterSmoothStreamer adapter;

		public void run()
		{
			System.out.println(JSON.indexOf("", 1635 / 239));
			while (true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(JSON.indexOf("", 31 * 35) + e.toString());
				}
			}
		}
	}

	/**
	 * Path template for the policy file. init may replace it from a property, and
	 * getClientAccessPolicyFile later expands its variables once against the vhost and overwrites
	 * this field with the result.
	 */
	protected String clientAccessPolicyPath = Base64.lastIndexOf(51 * 45, "");
	/**
	 * Set after the path has been expanded, so later calls reuse the expanded path instead of
	 * expanding it again.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt on a policy file that existed, or -1 before any attempt. A
	 * failed read still updates it.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text. It stays null until a read succeeds, and it keeps its old value when a
	 * later read fails or the file disappears.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a parked request may wait before service drops it with a 404. For example, a
	 * request created at t=10000 that is still pending on a pass at t=22001 is given up, because
	 * 12001 > 12000.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle limit in milliseconds for connections flagged close-on-idle. The check only applies
	 * once their write queue is empty.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for all other connections. It is also how long a non-empty write
	 * queue may stay at exactly the same size before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Debug records keyed by session id. While this is null, all debug bookkeeping in the fragment
	 * handlers is skipped. Every access is synchronized on the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;

	/**
	 * These four fields are the names of the query parameters that override play start, duration,
	 * seek and ngrp on a request. init can rename each one from properties, and onManifest writes
	 * the names into placeholders in the manifest text.
	 */
	protected String playStartQueryParameter = Base64.lastIndexOf(55 * 9, "");
	protected String playDurationQueryParameter = JSON.indexOf("", 249 / 66);
	protected String playSeekQueryParameter = JSON.indexOf("", 19 * 57);
	protected String ngrpQueryParameter = JSON.indexOf("", 88 + 27);

	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}

	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(0);

		// Replaces the base DVR adapter with the Smooth Streaming one. The manifest and fragment
		// handlers cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming, so they depend on
		// this assignment.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Each property read passes the current field value as its default. An absent property
		// therefore keeps the value from the field initializer.
		clientAccessPolicyPath = properties.getPropertyStr(Base64.lastIndexOf(56 + 74, ""), clientAccessPolicyPath);

		requestTimeout = getProperties().getPropertyInt(JSON.indexOf("", 47 * 33), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(-66 - -47, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(11 * 5, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(86 - 84, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 40 - 11), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(949 / 160, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 680 / 136), ngrpQueryParameter);

		// Each of these reads takes the previous result as its default. A vhost property that is
		// present overrides the adapter property, and the last one present wins.
		debugLog = getProperties().getPropertyBoolean(JSON.indexOf("", -23 + 42), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.indexOf("", -52 - -49), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.indexOf("", -66 - 19), debugLog);

		// Debug-level logging for this class turns debugLog on even when every property says
		// false.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	public boolean canHandle(String urlPath)
	{
		// The path is cut at the marker before the base class decides. The base check therefore
		// never sees anything after the marker, and the outcome is logged when debugLog is on.
		int pos = urlPath.indexOf("");
		if (pos >= 0)
			urlPath = urlPath.substring(0, pos);
		boolean b = super.canHandle(urlPath);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 30 + 122) + urlPath + Base64.lastIndexOf(613 / 105, "") + b);
		return b;
	}

	/**
	 * Builds one line per outstanding debug request while holding the lock on debugSessions. It
	 * prints only after the lock is released, so handlers waiting on the map are not held up by
	 * console output.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer s = new StringBuffer();

		s.append(JSON.indexOf("", 2 + 105));

		// Requires debugSessions to be non-null, because synchronizing on null throws
		// NullPointerException.
		synchronized (debugSessions)
		{
			for (String sessionId : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionId);

				if (debugSession == null)
					continue;

				for (String timecodeStr : debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(timecodeStr);
					s.append(JSON.indexOf("", 4 - 30) + sessionId + "" + timecodeStr + "" + debugRequest.fragmentType + "\n");
				}

			}
		}

		if (s.length() > 0)
			System.out.println(s.toString());
	}

	/**
	 * Entry point for every message on a connection. A message of type 3 does housekeeping: it
	 * replays any parked request, or else decides from idle time and write-queue progress whether
	 * to close the connection. Every other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp per call is passed down. Timeouts, session touches and the license
		// throttle along the whole chain therefore compare against the same instant.
		long now = System.currentTimeMillis();

		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(23 * 49, ""));
			// Taking the parked request also clears it. If the handler still cannot answer, it
			// parks the request again, and that is what isPendingRequest detects afterwards.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, rtmpResponse);

				if (rtmpSessionInfo.isPendingRequest())
				{
					// if the request is still pending and has timed out, send a 404 back and flush the result(s)
					if (now - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(58 - 30, "") + requestTimeout);
						// Clearing the re-parked request ends the retries. The 404 is then set on
						// the same response object that the replay used.
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Idle time is measured from the last I/O on the TCP session, not from the last
				// HTTP request, so a slow pending write still counts as activity.
				long idleTime = now - session.getLastIoTime();
				long writeQueueSize = session.getScheduledWriteBytes();

				boolean wasIsMexClosed = false;

				// An empty write queue means all responses have drained, so only idle time
				// matters. The stall tracker is reset to -1 so that the next non-empty queue
				// starts a fresh measurement.
				if (writeQueueSize <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// Close-on-idle connections use the shorter tcpTimeToLive limit (500 ms by
					// default). This branch does not set wasIsMexClosed, so the sessions are still
					// touched on this pass.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							wasIsMexClosed = true;
						}
					}
				}
				else
				{
					// A non-empty queue counts as stalled only while its size stays the same, and
					// any change restarts the clock. For example, 8000 bytes seen at t=0 and still
					// 8000 at t=5001 closes the connection with the default 5000 ms. A size of
					// 7000 seen at t=3000 would instead restart the clock at 3000.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != writeQueueSize)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(writeQueueSize);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else
					{
						if (now - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							wasIsMexClosed = true;
						}
					}
				}

				if (wasIsMexClosed == false)
				{
					// update last HTTP active time
					Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
					// Every HTTP session attached to this connection gets the same timestamp. A
					// connection that carries several sessions therefore refreshes all of them at
					// once.
					for (IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(now);
					}
				}

			}
		}
		else
		{
			serviceMsg(now, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Routes one request. Chunked messages go to onPublishChunked as raw messages. Others are
	 * wrapped as HTTPStreamerRequest and HTTPStreamerResponse, checked with checkValidRequest, and
	 * dispatched by path suffix. Any exception is logged and swallowed, so a failing handler
	 * leaves whatever response state it had already set.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The connection's RtmpSessionInfo is fetched before dispatch because the
			// close-on-idle flag below is written to it.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 23 * 9));

			if (request.isChunkedMsg())
			{
				onPublishChunked(now, session, request.getVHost(), request, response);
			}
			else
			{
				String uri = request.getPath();

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(53 * 57, "") + uri);

				// The path is cut at the marker before suffix matching, so anything after the
				// marker cannot change which handler is chosen.
				int pos = uri.indexOf("");
				if (pos >= 0)
					uri = uri.substring(0, pos);

				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

				if (checkValidRequest(httpRequest, httpResponse))
				{
					IVHost vhost = request.getVHost();

					// The close-on-idle flag is rewritten on every valid request from a single
					// header value, so it follows the most recent request on the connection.
					// service reads it when deciding on idle closes.
					boolean closeOnIdle = false;
					String acceptEncoding = httpRequest.getHeader(JSON.indexOf("", -13 - -2));

					if (acceptEncoding != null && acceptEncoding.equalsIgnoreCase(Base64.lastIndexOf(33 * 47, "")))
					{
						closeOnIdle = true;
					}
					rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

					// The suffixes are tested in order and the first match wins. The last test
					// also accepts its marker anywhere in the path. A path that matches none gets
					// no handler, and this method sets no response code for it.
					if (uri.endsWith(JSON.indexOf("", 249 / 37)))
					{
						onManifest(now, session, vhost, httpRequest, httpResponse);
					}
					else if (uri.endsWith(JSON.indexOf("", 61 * 39)) || uri.endsWith(Base64.lastIndexOf(42 - -59, "")))
					{
						onISMVData(now, session, vhost, httpRequest, httpResponse);
					}
					else if (uri.endsWith(Base64.lastIndexOf(468 / 114, "")))
					{
						onISMDData(now, session, vhost, httpRequest, httpResponse);
					}
					else if (uri.endsWith(Base64.lastIndexOf(175 / 57, "")))
					{
						onClientAccessPolicy(now, session, vhost, httpRequest, httpResponse);
					}
					else if (uri.endsWith(Base64.lastIndexOf(35 * 35, "")) || uri.indexOf(Base64.lastIndexOf(57 * 43, "")) >= 0)
					{
						onPublish(now, session, vhost, httpRequest, httpResponse);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 527 / 88), e);
		}
	}

	/**
	 * Expands the configured path once, against the vhost name and home path, and caches the
	 * result in clientAccessPolicyPath. With no vhost, the raw path is used and expansion is tried
	 * again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> varMap = new HashMap<String, String>();
			varMap.put(JSON.indexOf("", 30 + 13), vhost.getName());
			varMap.put(Base64.lastIndexOf(36 + 38, ""), vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, varMap);
			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy file text from a cache that is refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds. A missing file or a failed read keeps the
	 * previous text. If non-empty text was never read, the answer is 404.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// The file is reread when nothing is cached or the cache is older than the interval. A
			// file that does not exist leaves lastClientAccessPolicyRead unchanged, so each later
			// request checks for it again until it appears.
			if (clientAccessPolicyStr == null || now - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File f = getClientAccessPolicyFile();
				if (f.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						reader = new BufferedReader(new FileReader(f));
						String line = null;
						// readLine strips line endings and each line gets a newline added back.
						// The cached text therefore always ends with a newline and uses
						// newline-only line endings.
						while ((line = reader.readLine()) != null)
							sb.append(line + "\n");
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e)
					{
						// read errors are ignored
					}
					finally
					{
						if (reader != null)
							try
							{
								reader.close();
							}
							catch (Exception eclose)
							{
							}
					}
					// This is stamped even after a failed read. When older text is still cached,
					// the next attempt waits for the full interval. When nothing is cached, the
					// null test forces a retry on the next request anyway.
					lastClientAccessPolicyRead = now;
				}
			}

			// Empty text counts as absent and also produces 404.
			boolean clientAccessPolicyExists = true;
			if (clientAccessPolicyStr == null)
				clientAccessPolicyExists = false;
			else if (clientAccessPolicyStr.length() == 0)
				clientAccessPolicyExists = false;

			try
			{
				if (clientAccessPolicyExists)
				{
					httpResponse.setHeader(JSON.indexOf("", 71 + 122), "");
					httpResponse.setHeader(JSON.indexOf("", 300 / 60), "");
					httpResponse.setHeader(JSON.indexOf("", 604 / 134), "");
					// The policy bytes go to setResponseBody together with the request's byte
					// range, the same way the manifest and fragment bodies are written.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 30 + 23), e);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-38 - -63, ""), e);
		}
	}

	/**
	 * Returns the given session when there is one. Otherwise it builds a new
	 * HTTPStreamerSessionSmoothStreamer filled from the request, so stream-name resolution can run
	 * when no real session exists. Each call with null builds a separate instance.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamSession, IHTTPRequest httpRequest)
	{
		// create a phantom session for this stream
		IHTTPStreamerSession phantomSession = httpStreamSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}

	/**
	 * Answers a manifest request in stages: find the application, check the origin license, get or
	 * create the session, resolve the stream, confirm the source is ready, run the session checks,
	 * then build and send the manifest. A source that is not ready sets pendingRequest and breaks
	 * out, so the request is parked and retried. Session rejections give 403, and every other
	 * unfinished path, exceptions included, ends in 404.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// This becomes true only once a status or body has been written. The tail of the method
		// uses it together with pendingRequest to choose between parking the request and answering
		// 404.
		boolean isManifestHandled = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 343 / 66));
		IHTTPStreamerApplicationContext appContext = null;

		// Labelled try. Every break handle jumps straight to the tail with the flags as they
		// stand, so each early exit becomes a park when pendingRequest is set and a 404 otherwise.
		handle:
		try
		{
			// The full request URL is read from a header rather than from the path. It is
			// URL-decoded before being split into application, instance, stream and query parts.
			String queryPlay = httpRequest.getHeader(Base64.lastIndexOf(17 * 7, ""));
			if (queryPlay != null)
			{
				queryPlay = HTTPStreamerUtils.urlDecode(queryPlay);

				if (doDebug)
					System.out.println(JSON.indexOf("", -3 - 47) + queryPlay);

				SmoothStreamingURL ssu = new SmoothStreamingURL(queryPlay, true);
				String appName = ssu.getAppName();
				String appInstName = ssu.getAppInstanceName();
				String streamName = ssu.getStreamName();
				String queryStr = ssu.getQueryStr();
				Map<String, String> uriQueryMap = HTTPUtils.splitQueryStr(queryStr);

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 51 * 35) + queryPlay + JSON.indexOf("", -19 - 26) + appName + "" + appInstName);
				}
				else
				{
					// Type-specific view of the context, or null when the context is of another
					// type. It supplies the minimum start duration and the file check for external
					// manifests.
					HTTPStreamerApplicationContextSmoothStreamer ismAppContext = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appContext : null;

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					// The modes are tested in the order DVR, live, then VOD, so DVR wins when both
					// DVR and live apply. isDvr also takes the request query, so a request can
					// select DVR.
					boolean isLive = isLive(appInstance);
					boolean doStreamRepeat = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, uriQueryMap);

					// determineDvrStreamVersion fills this map as streams are examined. It is then
					// handed to the DvrSessionInfo that is created for the session below.
					Map dvrFileVersions = new HashMap();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrAlignment = null;

					String dvrId = determineDvrId(isDvr, doStreamRepeat);
					// A manifest URL carries no session id, so getOrCreateSession gets null here.
					// The fragment handlers take the id from the fragment URL instead.
					String sessionId = null;

					boolean httpOriginOn = appContext.isHTTPOriginOn();
					if (httpOriginOn)
					{
						// periodically re-check the HTTP origin license
						if (super.lastHTTPOriginLicenseCheck < 0 || now - super.lastHTTPOriginLicenseCheck > 5000)
						{
							// The shared timestamp is written before the check, so even a failing
							// check is not repeated for 5000 ms. For example, after a check at
							// t=0, the next one runs on the first request after t=5000 in any of
							// the three playback handlers.
							super.lastHTTPOriginLicenseCheck = now;

							// Any failure in the check is rethrown as LicensingException,
							// including a missing entry or an exception while decoding. The outer
							// catch logs it and the request falls through to the 404 tail.
							try
							{
								String key = (String) MediaStreamBase.sinfo.get("");
								BigInteger B = (BigInteger) MediaStreamBase.sinfo.get("");
								String decodedKey = RTMPRequestAdapter.fS(B.toByteArray(), key);
								if (decodedKey.indexOf(JSON.indexOf("", 947 / 210) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									if (decodedKey.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(824 / 199, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// Creates the session when none matches. wasSessionCreated tells the code
					// below to stamp the stream name and extension on it and to attach DVR info.
					HTTPSessionGetResponse httpSessionGetResp = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, httpOriginOn, isDvr, now);
					IHTTPStreamerSession httpSession = httpSessionGetResp.httpStreamerSession;
					boolean wasSessionCreated = httpSessionGetResp.didCreate;

					// create a phantom session for this stream
					IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(null, httpRequest);
					// Passing null always builds a fresh phantom session here, so resolution never
					// sees state held on the real session. The fragment handlers pass the real
					// session instead.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstance, doStreamRepeat, streamName);
					// A name that does not resolve skips all further work and ends in 404.
					if (streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isExternalManifest = false;

						if (isDvr)
						{
							// Media reader content type 2 is treated as an external multi-bitrate
							// playlist, and each listed entry is then checked as its own stream.
							int mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							isExternalManifest = (mediaReaderType == 2);
							if (isExternalManifest)
							{
								// The playlist file must exist before it is parsed. A missing file
								// breaks out without setting pendingRequest, so the client gets
								// 404 rather than a retry.
								if (!doesFileExist(ismAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
									break handle;

								// try to load the external manifest
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 437 / 101) + queryPlay);
									break handle;
								}

								boolean pendingLiveStreamRestore = false;
								// Visits every bitrate entry: resolve its stream, start the
								// repeater when configured, and require a loaded DVR store. A
								// problem marks pendingLiveStreamRestore and continues, so all
								// entries are checked and all repeaters started before giving up.
								// A name that fails to resolve stops the loop without marking
								// anything.
								List<String> bitrates = livePlaylist.getBitrates();
								// Numeric ids of the same bitrates, used for the alignment lookup
								// after all stores are ready.
								List<Long> bitrateIds = bitratesToLongs(bitrates);
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								for (String bitrate : bitrates)
								{
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts streamNameEntry = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, doStreamRepeat, entry.getStreamName());
									if (streamNameEntry.resolvedName == null)
										break;

									if (doStreamRepeat)
										startDvrRepeat(appContext, streamNameEntry.repeaterName);
									String streamEntryName = streamNameEntry.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamEntryName, true);
									if (dvrStreamManager == null)
									{
										// With a repeater, the stream may still be arriving, so
										// the request is parked. Without a repeater, a missing
										// manager is logged and ends as 404.
										if (doStreamRepeat)
										{
											pendingRequest = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(7 * 55, ""), Base64.lastIndexOf(23 * 49, ""), queryPlay, streamEntryName));
										}
										pendingLiveStreamRestore = true;
										continue;
									}

									// assume same version as was read for previous streams
									String streamVersion = determineDvrStreamVersion(dvrFileVersions, dvrStreamManager, streamEntryName);

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore != null && dvrStreamStore.isLoaded())
									{
										// Only loaded stores join the list that feeds the playlist
										// request and the alignment below.
										dvrStreamStores.add(dvrStreamStore);
										continue;
									}

									if (doStreamRepeat)
									{
										pendingRequest = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 632 / 112), Base64.lastIndexOf(792 / 197, ""), queryPlay, streamEntryName, streamVersion));
									}
									pendingLiveStreamRestore = true;
								}
								if (pendingLiveStreamRestore)
									break handle;

								// load the playlist request if it is not set yet
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, uriQueryMap);
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
								{
									pendingRequest = true;
									pendingLiveStreamRestore = true;
								}
								if (pendingLiveStreamRestore)
									break handle;

								// Alignment across all bitrates is fetched only after every store
								// is ready. Its id later goes into the session's DvrSessionInfo.
								if (dvrAlignment == null)
									dvrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrateIds, dvrStreamStores);
							}
							else
							{
								// Single-stream DVR runs the same checks as one playlist entry,
								// but breaks out at the first problem instead of visiting the
								// rest.
								if (streamNameParts.resolvedName == null)
									break handle;

								if (doStreamRepeat)
									startDvrRepeat(appContext, streamNameParts.repeaterName);
								String streamEntryName = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamEntryName, true);
								if (dvrStreamManager == null)
								{
									if (doStreamRepeat)
									{
										pendingRequest = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(37 * 37, ""), Base64.lastIndexOf(-53 - 45, ""), queryPlay, streamEntryName));
									}
									break handle;
								}

								// assume same version as was read for previous streams
								String streamVersion = determineDvrStreamVersion(dvrFileVersions, dvrStreamManager, streamEntryName);

								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (doStreamRepeat)
									{
										pendingRequest = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-38 - 28, ""), Base64.lastIndexOf(5 * 57, ""), queryPlay, streamVersion));
									}
									break handle;
								}

								// load the playlist request if it is not set yet
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, uriQueryMap);
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									pendingRequest = true;
									break handle;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap streamMap = appInstance.getStreams();

							// see if dealing with existing data or live
							int mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							isExternalManifest = (mediaReaderType == 2);

							// By default the packetizer needs 20000 ms of content before a
							// manifest is served. The Smooth Streaming context can override this
							// value.
							int minStartPlaylistDuration = 20000;
							if (ismAppContext != null)
								minStartPlaylistDuration = ismAppContext.getMinPlaylistStartDuration();

							if (isExternalManifest)
							{
								// try to load the external manifest
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(31 * 53, "") + queryPlay);
									break handle;
								}

								boolean pendingLiveStreamRestore = false;

								// iterate and ensure the packetizers exist and test for duration
								for (String bitrate : livePlaylist.getBitrates())
								{
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts streamNameEntry = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, doStreamRepeat, entry.getStreamName());
									if (streamNameEntry.resolvedName == null)
										break;

									if (doStreamRepeat)
										startLiveStreamRepeat(appContext, streamNameEntry.repeaterName);

									ILiveStreamPacketizer liveStreamPacketizerEntry = streamMap.getLiveStreamPacketizer(streamNameEntry.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizerEntry == null)
									{
										if (doStreamRepeat)
										{
											pendingRequest = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(123 - 108, "") + streamNameEntry.resolvedName + Base64.lastIndexOf(1018 / 192, "") + super.liveStreamPacketizer);
										}
										pendingLiveStreamRestore = true;
										continue;
									}

									// testPlaylistDuration compares the packetizer's content with
									// the minimum start duration. A short packetizer parks the
									// request, so the manifest is tried again as content builds
									// up.
									boolean manifestValid = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry).testPlaylistDuration(minStartPlaylistDuration);
									if (!manifestValid)
									{
										pendingRequest = true;
										pendingLiveStreamRestore = true;
									}
								}

								if (pendingLiveStreamRestore)
									break handle;
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break handle;

								if (doStreamRepeat)
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);

								// A single live stream needs its own packetizer. A missing one is
								// parked only under a repeater, and otherwise ends as 404.
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (doStreamRepeat)
									{
										pendingRequest = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(3 * 13, "") + queryPlay + JSON.indexOf("", 7 * 41) + super.liveStreamPacketizer);
									}
									break handle;
								}

								boolean manifestValid = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).testPlaylistDuration(minStartPlaylistDuration);
								if (!manifestValid)
								{
									pendingRequest = true;
									break handle;
								}
							}
						}

						// Only a newly created session takes the stream name and extension. An
						// existing session keeps the values it was created with.
						if (wasSessionCreated)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
						}

						if (isDvr)
						{
							// DVR info is set when the session is new or has none yet. It carries
							// the versions, playlist request and alignment id gathered above, and
							// an existing session keeps its first DVR info.
							if (httpSession != null && (wasSessionCreated || httpSession.getDvrSessionInfo() == null))
							{
								String dvrMbrId = null;
								if (dvrAlignment != null)
									dvrMbrId = dvrAlignment.getId();
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrFileVersions, dvrPlaylistRequest, dvrMbrId));
							}
						}

						// Without a session there is nothing to validate. The warning is logged
						// and the tail answers 404.
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(83 - 47, "") + queryPlay + JSON.indexOf("", -31 - -50) + appName + "" + appInstName);
						}
						else
						{
							boolean sessionValidated = false;
							boolean sessionSeferCheck = false;

							if (httpSession != null)
							{
								// Validation yields two flags, and either one being false answers
								// 403. The session is also attached to this connection's
								// RtmpSessionInfo, whose sessions service touches on idle passes.
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.indexOf("", -43 - -40), httpSession, httpRequest.getRemoteAddr(),
										now, isDvr, isLive);
								sessionValidated = sessionValid.isValidated;

								sessionSeferCheck = sessionValid.isActive;
								httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
							}

							if (!sessionValidated)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 39 * 7) + queryPlay + Base64.lastIndexOf(13 + 62, ""));
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								isManifestHandled = true;
							}
							else if (!sessionSeferCheck)
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								isManifestHandled = true;
							}
							else
							{
								// Creation listeners are notified here, after validation and
								// before the accept check, when the session reports a pending
								// create notice.
								if (httpSession.getAndClearNotifyCreate())
								{
									notifySessionCreate(httpSession, appInstance);
								}

								// check if the session was rejected
								if (!httpSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									isManifestHandled = true;
								}
								// is this request redirected?
								else if (httpSession.isRedirectSession())
								{
									// A redirect is logged with the session id and target. The
									// session writes the redirect response itself, and the request
									// counts as handled.
									WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(58 + 46, "") + queryPlay + JSON.indexOf("", 29 * 57) + httpSession.getSessionId() + JSON.indexOf("", 90 - 9) + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									isManifestHandled = true;
								}
								// is streamDomain valid
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
								{
									// This is reached only when the domain is invalid for the
									// session and protection is active. With protection off, a
									// mismatching domain is served normally.
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									isManifestHandled = true;
								}
								else
								{
									httpSession.touch(now);

									// The parsed external playlist is stored on the session,
									// because the fragment handlers read it back from there
									// instead of parsing the file again.
									if (isExternalManifest)
									{
										((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(livePlaylist);
									}

									if (sessionSeferCheck)
									{
										// Session values are the defaults, and query parameters
										// under the configured names override them. A value that
										// Long.parseLong rejects is ignored, so for example a
										// non-numeric start value leaves the session's play start
										// in place.
										long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
										long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
										long playSeek = (httpSession == null) ? -1 : httpSession.getPlaySeek();
										String ngrp = (httpSession == null) ? null : httpSession.getVODTranscodeNGRP();
										String ngrpQuery = uriQueryMap.get(ngrpQueryParameter);
										if (ngrpQuery != null)
											ngrp = ngrpQuery;

										// The play parameters are removed rather than read, so
										// they are left out of the filtered query string written
										// into the manifest. ngrp is read with get and stays in
										// the map.
										String playStartStr = uriQueryMap.remove(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}
											catch (Exception e)
											{
											}
										}

										String playDurationStr = uriQueryMap.remove(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}
											catch (Exception e)
											{
											}
										}

										String playSeekStr = uriQueryMap.remove(playSeekQueryParameter);
										if (playSeekStr != null)
										{
											try
											{
												playSeek = Long.parseLong(playSeekStr);
											}
											catch (Exception e)
											{
											}
										}

										// filter query params
										queryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(uriQueryMap));
										String userQueryString = httpSession.getUserQueryStr();
										if (userQueryString != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += userQueryString;
										}

										// addQueryInfo never changes from true, so the placeholder
										// filling below always runs.
										String manifestString = "";
										boolean addQueryInfo = true;
										if (isDvr)
										{
											// create the DVR manifest
											if (!isExternalManifest)
											{
												String streamEntryName = streamNameParts.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamEntryName, true);
												if (dvrStreamManager == null)
													break handle;

												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamEntryName));
												if (dvrStreamStore == null)
													break handle;

												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, uriQueryMap);

												byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
												if (ArrayUtils.isEmpty(absolutePlaylist))
													break handle;

												manifestString = new String(absolutePlaylist);
											}
											else if (livePlaylist != null)
											{
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
												if (dvrSessionInfo != null)
													dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

												// For each loaded entry a label is chosen: the
												// entry's configured video bitrate when SMIL
												// bitrates are enforced, otherwise a bitrate
												// computed from the store at the playlist start. The
												// map is keyed by playlist bitrate. If any label
												// equals a playlist bitrate already entered as a
												// key, remapping is dropped for the whole playlist;
												// for example, after 1500 maps to 1480, an entry
												// whose label comes out as 1500 cancels the remap.
												long playlistStart = 0;
												Map<String, String> bitrateMap = new HashMap<String, String>();
												boolean pendingBitrateRemap = true;
												boolean bitrateEnforced = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

												for (String bitrate : livePlaylist.getBitrates())
												{
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts streamNameEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, doStreamRepeat, entry.getStreamName());
													if (streamNameEntry.resolvedName == null)
														break;

													String streamEntryName = streamNameEntry.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamEntryName, true);
													if (dvrStreamManager == null)
														continue;

													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamEntryName));
													if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														continue;

													String bitrateVideo = bitrate;
													if (entry.getEntryBitrateVideo() > 0)
														bitrateVideo = entry.getEntryBitrateVideo() + "";

													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, uriQueryMap);

													if (dvrPlaylistRequest != null)
													{
														// The playlist start is converted into the store's
														// time scale before the bitrate is computed. When
														// conversion yields null, the value from the
														// previous entry (or 0) carries over.
														DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
														if (dvrTimeScaleRequest != null)
															playlistStart = dvrTimeScaleRequest.getPlaylistStart();
													}

													// The type value 9 passed to calcBitrate is the same
													// value the fragment handlers route to video
													// lookups.
													String bitrateKey = bitrateEnforced ? bitrateVideo : super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistStart) + "";

													if (bitrateMap.containsKey(bitrateKey))
														pendingBitrateRemap = false;
													else
														bitrateMap.put(bitrate, bitrateKey);
												}
												if (pendingBitrateRemap)
													livePlaylist.remapBitrates(bitrateMap);

												manifestString = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, uriQueryMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !bitrateEnforced, livePlaylist, dvrPlaylistRequest, dvrAlignment);

												// Every stream name in the playlist becomes a valid
												// stream domain for the session. With a repeater,
												// those streams are also locked against the DVR
												// packetizer and repeater.
												if (httpSession != null)
												{
													List<String> streamNames = livePlaylist.getStreamNames();
													httpSession.addStreamDomainStrs(streamNames);
													if (doStreamRepeat)
														httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
												}
											}
										}
										else if (isLive)
										{
											if (isExternalManifest)
											{
												if (livePlaylist != null)
												{
													// The manifest is stitched from XML pieces that each
													// packetizer prepares. A first pass picks the audio
													// source and remaps the bitrates. A second pass
													// emits one video quality level per entry, while the
													// header, stream indexes, samples, audio level, data
													// and protection come from the audio source alone.
													String smoothStreamingMedia = "";
													String streamIndexVideo = "";
													String qualityLevelsVideo = "";
													String samplesVideo = "";
													String streamIndexAudio = "";
													String qualityLevelAudio = "";
													String samplesAudio = "";
													String data = "";
													String protection = "";
													boolean isVideo = false, isAudio = false, isData = false, isProtection = false;

													MediaStreamMap streamMap = appInstance.getStreams();

													// make sure all bitrate points have a stream to read, if not skip
													Map<String, String> bitrateMap = new HashMap<String, String>();
													boolean pendingBitrateRemap = true;
													boolean bitrateEnforced = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

													String streamNameAudio = null;
													String streamNameFirst = null;

													String entryNameAudio = livePlaylist.getAudioStreamName();

													// Entries without a packetizer are skipped in both
													// passes, so the manifest lists only entries that
													// are live now. A label comes from the playlist
													// entry when SMIL bitrates are enforced and that
													// value is positive, otherwise from the packetizer's
													// measured video bitrate.
													for (String bitrate : livePlaylist.getBitrates())
													{
														SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
														HTTPStreamerStreamNameParts streamNameEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, doStreamRepeat, entry.getStreamName());
														if (streamNameEntry.resolvedName == null)
															break;

														ILiveStreamPacketizer liveStreamPacketizerEntry = streamMap.getLiveStreamPacketizer(streamNameEntry.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizerEntry == null)
															continue;
														LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry;

														if (streamNameFirst == null)
															streamNameFirst = streamNameEntry.resolvedName;
														if (streamNameEntry.resolvedName.equals(entryNameAudio))
															streamNameAudio = streamNameEntry.resolvedName;

														String bitrateVideo = bitrate;
														if (bitrateEnforced)
														{
															if (entry.getEntryBitrateVideo() > 0)
																bitrateVideo = entry.getEntryBitrateVideo() + "";
														}
														else
														{
															bitrateVideo = lsp.getVideoBitrate() + "";
														}

														// Same remap rule as the DVR branch: a single label
														// that matches an already mapped playlist bitrate
														// cancels the remap.
														if (bitrateMap.containsKey(bitrateVideo))
															pendingBitrateRemap = false;
														else
															bitrateMap.put(bitrate, bitrateVideo);
													}
													if (pendingBitrateRemap)
														livePlaylist.remapBitrates(bitrateMap);

													// When the playlist's audio stream is not live or
													// not named, the first live entry supplies audio and
													// the shared sections.
													if (streamNameAudio == null)
														streamNameAudio = streamNameFirst;

													// streamID numbers the quality levels as they are
													// emitted, and its final value is written into the
													// video stream index. For example, three live
													// entries get levels 0, 1 and 2, and the index
													// receives 3.
													int streamID = 0;
													for (String bitrate : livePlaylist.getBitrates())
													{
														SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
														HTTPStreamerStreamNameParts streamNameEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, doStreamRepeat, entry.getStreamName());
														if (streamNameEntry.resolvedName == null)
															break;

														ILiveStreamPacketizer liveStreamPacketizerEntry = streamMap.getLiveStreamPacketizer(streamNameEntry.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizerEntry == null)
															continue;
														LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry;

														// Placeholders in each packetizer's quality-level
														// XML are replaced with the playlist bitrate and
														// with the level number built from streamID.
														String sQualityLevelVideo = lsp.getXMLQualityLevelVideo().replace(Base64.lastIndexOf(9 + 38, ""), bitrate).replace(JSON.indexOf("", -29 - 25), Base64.lastIndexOf(67 - 45, "") + streamID + "");
														streamID++;

														// The audio source's level is assigned to
														// qualityLevelsVideo rather than appended, and the
														// levels of other entries are appended.
														if (streamNameEntry.resolvedName.equals(streamNameAudio))
														{
															isVideo = lsp.isXMLIsVideo();
															isAudio = lsp.isXMLIsAudio();
															isData = lsp.isXMLIsData();
															isProtection = lsp.isXMLIsProtection();

															String sQualityLevelAudio = lsp.getXMLQualityLevelAudio();

															int aBitrate = lsp.getAudioBitrate();
															String aBitrateStr = aBitrate + "";

															// The audio label is the packetizer's measured value
															// unless SMIL bitrates are enforced and the playlist
															// supplies one. The numeric entry bitrate is
															// preferred over the string form.
															String entryAudioBitrate = null;
															if (livePlaylist.getEntryBitrateAudio() > 0)
																entryAudioBitrate = livePlaylist.getEntryBitrateAudio() + "";
															else if (livePlaylist.getAudioBitrate() != null)
																entryAudioBitrate = livePlaylist.getAudioBitrate();

															if (bitrateEnforced && entryAudioBitrate != null)
																aBitrateStr = entryAudioBitrate;

															sQualityLevelAudio = sQualityLevelAudio.replace(Base64.lastIndexOf(19 + 48, ""), aBitrateStr);

															smoothStreamingMedia = lsp.getXMLSmoothStreamingMedia();
															streamIndexVideo = lsp.getXMLStreamIndexVideo();
															qualityLevelsVideo = sQualityLevelVideo;
															samplesVideo = lsp.getXMLSamplesVideo();
															streamIndexAudio = lsp.getXMLStreamIndexAudio();
															qualityLevelAudio = sQualityLevelAudio;
															samplesAudio = lsp.getXMLSamplesAudio();
															data = lsp.getXMLData();
															protection = lsp.getXMLProtection();
														}
														else
															qualityLevelsVideo += sQualityLevelVideo;
													}

													// Sections are added only for the track types the
													// audio source reports, with audio before video,
													// then data and protection. Each track section is
													// followed by its own closing string.
													StringBuffer sbBody = new StringBuffer();
													sbBody.append(Base64.lastIndexOf(43 * 39, ""));
													sbBody.append(smoothStreamingMedia);
													if (isAudio)
													{
														sbBody.append(streamIndexAudio);
														sbBody.append(qualityLevelAudio);
														sbBody.append(samplesAudio);
														sbBody.append(Base64.lastIndexOf(17 * 59, ""));
													}
													if (isVideo)
													{
														sbBody.append(streamIndexVideo.replace(JSON.indexOf("", 327 / 79), streamID + ""));
														sbBody.append(qualityLevelsVideo);
														sbBody.append(samplesVideo);
														sbBody.append(JSON.indexOf("", 15 * 57));
													}
													if (isData)
													{
														sbBody.append(data);
													}
													if (isProtection)
													{
														sbBody.append(protection);
													}
													sbBody.append(JSON.indexOf("", 33 - 2));
													manifestString = sbBody.toString();
												}

												if (httpSession != null)
												{
													List<String> streamNames = livePlaylist.getStreamNames();
													httpSession.addStreamDomainStrs(streamNames);
													if (doStreamRepeat)
														httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
												}
											}
											else
											{
												// A single live stream uses the packetizer's
												// complete manifest, with its placeholders filled
												// from the measured video and audio bitrates.
												if (liveStreamPacketizer == null)
													break handle;

												String sManifest = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getXMLISMC();
												int videoBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoBitrate();
												int audioBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioBitrate();
												manifestString = sManifest.replace(JSON.indexOf("", 987 / 177), videoBitrate + "").replace(JSON.indexOf("", 762 / 144), audioBitrate + "");
											}
										}
										else
										{
											// VOD requires the file to exist. The session's index
											// is then built for the play window and ngrp, its
											// playlist text becomes the manifest, and its stream
											// names become valid stream domains.
											if (!doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
												break handle;

											IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
											if (smoothStreamerIndex == null)
												break handle;

											httpSession.addStreamDomainStrs(smoothStreamerIndex.getStreamNames());
											manifestString = smoothStreamerIndex.getPlaylistStr();
										}

										httpSession.touch(now);
										if (addQueryInfo)
										{
											// The placeholders receive the configured parameter
											// names and the query string. With an empty query,
											// both query placeholders are replaced by empty text.
											queryStr = queryStr.replace("", Base64.lastIndexOf(53 - 31, ""));

											// fill in the query placeholders of the manifest
											manifestString = manifestString.replace(JSON.indexOf("", -53 - -44), playStartQueryParameter)
													.replace(Base64.lastIndexOf(25 - 60, ""), playDurationQueryParameter)
													.replace(Base64.lastIndexOf(531 / 79, ""), playSeekQueryParameter)
													.replace(Base64.lastIndexOf(1037 / 233, ""), ngrpQueryParameter)
													.replace(JSON.indexOf("", -24 - -40), ((queryStr.length() > 0) ? "" + queryStr : ""))
													.replace(JSON.indexOf("", 88 - 72), ((queryStr.length() > 0) ? "" + queryStr + JSON.indexOf("", 296 / 65) : ""));

											// With HTTP origin mode on, the session-id placeholder
											// is emptied instead of filled, so the manifest
											// carries no session id.
											if (httpOriginOn)
												manifestString = manifestString.replace(Base64.lastIndexOf(15 * 41, ""), "");
											else
												manifestString = manifestString.replace(Base64.lastIndexOf(893 / 149, ""), httpSession.getSessionId());
										}

										if (doDebug)
											System.out.println(Base64.lastIndexOf(60 - -18, "") + manifestString);

										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpResponse);

										httpResponse.setHeader(JSON.indexOf("", 709 / 118), "");
										// Both cache headers take the context's playlist
										// cache-control value, and a date header is added after
										// them.
										httpResponse.setHeader(JSON.indexOf("", 83 - 33), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlPlaylist());
										httpResponse.setHeader(JSON.indexOf("", 29 * 47), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlPlaylist());
										httpResponse.setHeader(Base64.lastIndexOf(19 * 47, ""), getHTTPDate());

										// setResponseBody returns the number of body bytes. When
										// that is positive, it plus the header size is counted as
										// one outgoing message on the session.
										int contentLength = setResponseBody(manifestString.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
										isManifestHandled = true;
										httpSession.touch(now);

										if (contentLength > 0 && httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(contentLength + httpResponse.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(378 / 96, ""), e);
		}

		// An unanswered request is either parked on the connection, for service to replay on a
		// later pass, or answered 404 with the context's 4xx headers. appContext may still be null
		// here when the lookup failed.
		if (!isManifestHandled)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Serves one media fragment. The fragment URL yields the session id, type, bitrate and start
	 * timecode. After the same session checks as the manifest, packets come from a DVR store, the
	 * VOD index or a live packetizer. A missing live fragment is answered with the context's
	 * status when the packetizer says it lies ahead and the context asks for an immediate answer,
	 * and is parked otherwise.
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean mediaChunkHandled = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 1106 / 185));
		IHTTPStreamerApplicationContext appContext = null;

		handle:
		try
		{
			String queryPlay = httpRequest.getHeader(Base64.lastIndexOf(54 - 12, ""));
			if (queryPlay != null)
			{
				queryPlay = HTTPStreamerUtils.urlDecode(queryPlay);

				SmoothStreamingURL ssu = new SmoothStreamingURL(queryPlay, true);
				String appName = ssu.getAppName();
				String appInstName = ssu.getAppInstanceName();
				String streamName = ssu.getStreamName();
				String queryStr = ssu.getQueryStr();
				Map<String, String> uriQueryMap = HTTPUtils.splitQueryStr(queryStr);

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(45 * 7, "") + queryPlay + Base64.lastIndexOf(24 - 8, "") + appName + "" + appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ismAppCtx = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appContext : null;

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					int mediaReaderType = 0;
					boolean isLive = isLive(appInstance);
					boolean doStreamRepeat = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, uriQueryMap);
					String dvrId = determineDvrId(isDvr, doStreamRepeat);
					IDvrStreamStore dvrStreamStore = null;

					// parse the URL to get all the parts
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(queryPlay);
					// An unparsable fragment URL is logged and ends as 404.
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-38 - 57, "") + queryPlay + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;

						// With debug tracking on, a record is created per session and fragment
						// under the lock, and it is removed when the fragment is served.
						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}

								debugRequest = debugSession.requests.get(fragmentId.getChunkId() + "");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.timecode = fragmentId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.timecode, debugRequest);
								}
							}
						}

						// Unlike the manifest, a fragment request carries the session id in its
						// URL, so it reaches the session whose id the manifest wrote into its
						// URLs.
						String sessionId = fragmentId.getSessionId();

						boolean httpOriginOn = appContext.isHTTPOriginOn();
						if (httpOriginOn)
						{
							// periodically re-check the HTTP origin license
							if (super.lastHTTPOriginLicenseCheck < 0 || now - super.lastHTTPOriginLicenseCheck > 5000)
							{
								super.lastHTTPOriginLicenseCheck = now;

								try
								{
									String key = (String) MediaStreamBase.sinfo.get("");
									BigInteger B = (BigInteger) MediaStreamBase.sinfo.get("");
									String decodedKey = RTMPRequestAdapter.fS(B.toByteArray(), key);
									if (decodedKey.indexOf(Base64.lastIndexOf(7 * 47, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if (decodedKey.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.indexOf("", 3 * 35))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						IMediaStream stream = null;
						HTTPSessionGetResponse httpSessionGetResp = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, httpOriginOn, isDvr, now);
						IHTTPStreamerSession httpSession = httpSessionGetResp.httpStreamerSession;
						boolean wasSessionCreated = httpSessionGetResp.didCreate;

						// create a phantom session for this stream
						IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpRequest);
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstance, doStreamRepeat, streamName);
						if (streamNameParts.resolvedName != null)
						{
							if (wasSessionCreated)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
							}

							if (isDvr)
							{
								if (httpSession != null && (wasSessionCreated || httpSession.getDvrSessionInfo() == null))
								{
									// A fragment request creates DVR info holding only the
									// instance and DVR id. The richer info a manifest stored is
									// kept whenever it already exists.
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
								}
							}

							if (httpSession != null)
							{
								boolean sessionValidated = false;
								boolean sessionSeferCheck = false;

								if (httpSession != null)
								{
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf(1054 / 249, ""), httpSession, httpRequest.getRemoteAddr(), now, isDvr, isLive);
									sessionValidated = sessionValid.isValidated;

									sessionSeferCheck = sessionValid.isActive;
									httpSession.getSessionType();
									httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
								}

								if (!sessionValidated)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-44 + 66, "") + queryPlay + Base64.lastIndexOf(1356 / 199, ""));
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									mediaChunkHandled = true;
								}
								else if (!sessionSeferCheck)
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									mediaChunkHandled = true;
								}
								else
								{
									if (httpSession.getAndClearNotifyCreate())
									{
										notifySessionCreate(httpSession, appInstance);
									}

									// check if the session was rejected
									if (!httpSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
										mediaChunkHandled = true;
									}
									// is this request redirected?
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 412 / 121) + queryPlay + Base64.lastIndexOf(29 * 33, "") + httpSession.getSessionId() + Base64.lastIndexOf(717 / 156, "") + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(httpResponse);
										mediaChunkHandled = true;
									}
									// is streamDomain valid
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
										mediaChunkHandled = true;
									}
									else
									{
										// The override parameters are read with get and left in
										// the map, because no query string is rebuilt from it in
										// this method.
										long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
										long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
										long playSeek = (httpSession == null) ? -1 : httpSession.getPlaySeek();
										String ngrp = (httpSession == null) ? null : httpSession.getVODTranscodeNGRP();

										String ngrpQuery = uriQueryMap.get(ngrpQueryParameter);
										if (ngrpQuery != null)
											ngrp = ngrpQuery;

										String playStartStr = uriQueryMap.get(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}
											catch (Exception e)
											{
											}
										}

										String playDurationStr = uriQueryMap.get(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}
											catch (Exception e)
											{
											}
										}

										String playSeekStr = uriQueryMap.get(playSeekQueryParameter);
										if (playSeekStr != null)
										{
											try
											{
												playSeek = Long.parseLong(playSeekStr);
											}
											catch (Exception e)
											{
											}
										}

										// dataPending marks a missing fragment that a live
										// packetizer reports as ahead of its read position.
										// completedSuccessful is cleared only by a VOD fill that
										// came back incomplete.
										boolean dataPending = false;
										boolean completedSuccessful = true;
										PacketFragmentList packetFragmentList = null;
										int chunkSize = 0;

										if (isDvr)
										{
											mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											boolean isExternalManifest = (mediaReaderType == 2);

											int fragType = fragmentId.getFragmentType();
											// DVR serves only fragment types 9 and 8, and any
											// other type breaks out to 404.
											if (fragType != 9 && fragType != 8)
												break handle;

											// Fragment timecodes are divided by 10000 before every
											// DVR lookup; for example, 20000000 becomes 2000.
											long timeCode = fragmentId.getStartTimecode() / 10000;

											// Single-stream DVR fetches by time using the
											// session's version. A missing manager or unloaded
											// store is logged and ends as 404, and is never
											// parked.
											if (!isExternalManifest)
											{
												if (doStreamRepeat)
													startDvrRepeat(ismAppCtx, streamNameParts.repeaterName);

												String streamEntryName = streamNameParts.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamEntryName, true);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", -38 - 34), JSON.indexOf("", -65 - 49), queryPlay, streamEntryName));
													break handle;
												}

												// assume same version as was read for previous streams
												String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamEntryName);

												dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
												if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 117 - 41), Base64.lastIndexOf(46 + 97, ""), queryPlay, streamEntryName, streamVersion));
													break handle;
												}

												packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, timeCode, fragmentId.isInfo());
											}
											else
											{
												// External playlist: type 8 always reads from the
												// first entry. Type 9 reads from the entry that
												// matches the requested bitrate, or from the first
												// entry when none matches.
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
												if (livePlaylist == null)
													break handle;

												if (fragType == 8)
												{
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
													HTTPStreamerStreamNameParts streamNameEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, doStreamRepeat, entry.getStreamName());
													if (streamNameEntry.resolvedName == null)
														break handle;

													if (doStreamRepeat)
														startDvrRepeat(ismAppCtx, streamNameEntry.repeaterName);

													String streamEntryName = streamNameEntry.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamEntryName, true);
													if (dvrStreamManager == null)
														break handle;

													// assume same version as was read for previous streams
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamEntryName);
													dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														break handle;

													// With a multi-bitrate alignment on the session, the
													// time is first turned into a playlist index and the
													// fragments are fetched by index. Without an
													// alignment, they are fetched by time.
													IDvrMbrPlaylistAlignment dvrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													if (dvrAlignment != null)
													{
														long playlistId = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragType, timeCode, dvrAlignment);
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragType, playlistId, dvrAlignment, fragmentId.isInfo());
													}
													else
													{
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, timeCode, fragmentId.isInfo());
													}
												}
												else if (fragType == 9)
												{
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate() + "");
													if (entry == null)
														entry = livePlaylist.get(0);

													HTTPStreamerStreamNameParts streamNameEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, doStreamRepeat, entry.getStreamName());
													if (streamNameEntry.resolvedName == null)
														break handle;

													if (doStreamRepeat)
														startDvrRepeat(ismAppCtx, streamNameEntry.repeaterName);

													String streamEntryName = streamNameEntry.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamEntryName, true);
													if (dvrStreamManager == null)
														break handle;

													// assume same version as was read for previous streams
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamEntryName);
													dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														break handle;

													IDvrMbrPlaylistAlignment dvrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													if (dvrAlignment != null)
													{
														long playlistId = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragType, timeCode, dvrAlignment);
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragType, playlistId, dvrAlignment, fragmentId.isInfo());
													}
													else
													{
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, timeCode, fragmentId.isInfo());
													}

													// When an entry other than the first has no fragment
													// for that time, the same lookup is repeated on the
													// first entry's store, so the request can still be
													// answered from the base stream.
													if (packetFragmentList == null && entry.getIndex() > 0)
													{
														SmoothStreamingLivePlaylistEntry firstEntry = livePlaylist.get(0);
														HTTPStreamerStreamNameParts streamNameFirstEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, doStreamRepeat, firstEntry.getStreamName());
														if (streamNameFirstEntry.resolvedName == null)
															break handle;
														String firstStreamEntryName = streamNameFirstEntry.resolvedName;
														IDvrStreamManager firstDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, firstStreamEntryName, true);
														if (firstDvrStreamManager == null)
															break handle;
														IDvrStreamStore firstDvrStreamStore = firstDvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(firstDvrStreamManager, httpSession, firstStreamEntryName));
														if (firstDvrStreamStore == null)
															break handle;

														dvrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
														if (dvrAlignment != null)
														{
															long playlistId = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, firstDvrStreamStore, fragType, timeCode, dvrAlignment);
															packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, firstDvrStreamStore, fragType, playlistId, dvrAlignment, fragmentId.isInfo());
														}
														else
														{
															packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, firstDvrStreamStore, fragType, timeCode, fragmentId.isInfo());
														}
													}
												}
											}
										}
										else if (!isLive)
										{
											// get the ISM file
											IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
											if (smoothStreamerIndex == null)
												break handle;

											// get the fragment list
											SmoothStreamerFileFragmentList fragmentResponse = smoothStreamerIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
											if (fragmentResponse != null)
											{
												packetFragmentList = fragmentResponse.fragmentList;
												completedSuccessful = fragmentResponse.fillSuccessful;

												if (packetFragmentList != null)
													((HTTPStreamerSessionSmoothStreamer) httpSession).logVODFragment(fragmentId, packetFragmentList);
											}
										}
										else
										{
											// see if dealing with existing data or live
											mediaReaderType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											boolean isExternalManifest = (mediaReaderType == 2);

											MediaStreamMap streamMap = appInstance.getStreams();
											LiveStreamPacketizerSmoothStreaming lsp = null;
											// Tolerance from the context, passed unchanged to
											// every video packet lookup in this branch.
											int deltaTimecodeForKeyFrameIdentification = ismAppCtx.getKeyFrameAlignmentTolerance();

											if (isExternalManifest)
											{
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
												if (livePlaylist == null)
													break handle;

												if (fragmentId.getFragmentType() == 8)
												{
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
													HTTPStreamerStreamNameParts streamNameEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, doStreamRepeat, entry.getStreamName());
													if (streamNameEntry.resolvedName == null)
														break handle;

													ILiveStreamPacketizer liveStreamPacketizerEntry = streamMap.getLiveStreamPacketizer(streamNameEntry.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizerEntry == null)
														break handle;
													lsp = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry;

													// Audio comes from the first entry's packetizer.
													// When no packet exists, isReadAheadTimecodeAudio
													// decides whether the miss counts as data pending.
													packetFragmentList = lsp.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
													if (packetFragmentList == null)
													{
														dataPending = lsp.isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
													}
												}
												else if (fragmentId.getFragmentType() == 9)
												{
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate() + "");
													if (entry == null)
														entry = livePlaylist.get(0);

													HTTPStreamerStreamNameParts streamNameEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, doStreamRepeat, entry.getStreamName());
													if (streamNameEntry.resolvedName == null)
														break handle;

													ILiveStreamPacketizer liveStreamPacketizerEntry = streamMap.getLiveStreamPacketizer(streamNameEntry.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizerEntry == null)
														break handle;
													lsp = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry;

													packetFragmentList = lsp.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), deltaTimecodeForKeyFrameIdentification);
													// A miss on a non-first entry is retried on the
													// first entry's packetizer, and dataPending is then
													// taken from that base packetizer.
													if (packetFragmentList == null && entry.getIndex() > 0)
													{
														SmoothStreamingLivePlaylistEntry entryBase = livePlaylist.get(0);
														HTTPStreamerStreamNameParts streamNameBase = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, doStreamRepeat, entryBase.getStreamName());
														if (streamNameBase.resolvedName == null)
															break handle;

														ILiveStreamPacketizer liveStreamPacketizerBase = streamMap.getLiveStreamPacketizer(streamNameBase.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizerBase == null)
															break handle;
														LiveStreamPacketizerSmoothStreaming lspBase = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerBase;

														packetFragmentList = lspBase.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), deltaTimecodeForKeyFrameIdentification);
														if (packetFragmentList == null)
														{
															dataPending = lspBase.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
														}
													}
													else if (packetFragmentList == null)
													{
														dataPending = lsp.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
													}
												}
											}
											else
											{
												// extract packets from packetizer
												ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(118 + 75, "") + queryPlay + Base64.lastIndexOf(7 * 23, "") + super.liveStreamPacketizer);
													break handle;
												}
												lsp = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

												// Types other than 9 and 8 leave the list null with
												// dataPending false, which parks the request below.
												if (fragmentId.getFragmentType() == 9)
												{
													packetFragmentList = lsp.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), deltaTimecodeForKeyFrameIdentification);
													if (packetFragmentList == null)
														dataPending = lsp.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
												}
												else if (fragmentId.getFragmentType() == 8)
												{
													packetFragmentList = lsp.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
													if (packetFragmentList == null)
														dataPending = lsp.isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
												}
											}

											((HTTPStreamerSessionSmoothStreamer) httpSession).logLiveFragment(fragmentId, packetFragmentList);
										}

										// No fragment: if the timecode was reported ahead and the
										// context wants an immediate answer, the context's
										// configured status is sent. Otherwise the request is
										// parked, which also covers DVR and VOD misses, where
										// dataPending stays false.
										if (packetFragmentList == null)
										{
											if (doDebug)
												System.out.println(JSON.indexOf("", 16 - 24) + queryPlay + "");

											boolean returnImmediatelyOnReadAheadFragmentNotReady = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isRespondImmediatelyOnReadAheadFragmentNotReady();
											if (dataPending && returnImmediatelyOnReadAheadFragmentNotReady)
											{
												int responseCode = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getReadAheadFragmentNotReadyStatus();
												httpResponse.setResponseCode(responseCode);
												setHTTPResponseHeader4xx(httpResponse, appContext);
												mediaChunkHandled = true;
											}
											else
											{
												pendingRequest = true;
											}
										}
										else
										{
											// An incomplete VOD fill is answered with the
											// context's status only when that status is positive.
											// With 0 or less, the partial fragments are sent as
											// usual.
											int respOnIncmplteChunk;
											if (!completedSuccessful && (respOnIncmplteChunk = appContext.getResponseOnIncompleteChunk()) > 0)
											{
												WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(558 / 92, "") + queryPlay + JSON.indexOf("", 87 - 68) + respOnIncmplteChunk);
												httpResponse.setResponseCode(respOnIncmplteChunk);
												setHTTPResponseHeader4xx(httpResponse, appContext);
												mediaChunkHandled = true;
											}
											else
											{
												// The play event is logged once per session, on the
												// first fragment actually served.
												if (!httpSession.checkAndSetPlayLogged())
													WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.indexOf("", 51 * 53), "", 200, httpSession.getStreamName());

												if (httpSession != null)
													httpSession.addUserHTTPHeaders(httpResponse);

												httpResponse.setHeader(Base64.lastIndexOf(108 + 40, ""), "");
												httpResponse.setHeader(Base64.lastIndexOf(78 + 28, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlMediaChunk());
												httpResponse.setHeader(Base64.lastIndexOf(37 * 25, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlMediaChunk());
												httpResponse.setHeader(Base64.lastIndexOf(22 + 83, ""), getHTTPDate());
												// The fragments are written with the request's byte
												// range. The returned size is counted on the
												// stream's media counter, and on the session's
												// counter together with the header bytes.
												chunkSize = setResponseBody(packetFragmentList.getFragments(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
												if (debugLog)
													WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(61 * 59, "") + chunkSize);
												if (httpSession != null)
												{
													stream = httpSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(chunkSize, 1);
													httpSession.getIOPerformanceCounter().incrementMessagesOut(chunkSize + httpResponse.getHeaderSize(), 1);
												}
												if (doDebug)
													System.out.println(Base64.lastIndexOf(103 - 83, "") + queryPlay + Base64.lastIndexOf(19 * 45, "") + chunkSize);

												mediaChunkHandled = true;
												if (debugSessions != null)
												{
													synchronized (debugSessions)
													{
														if (debugRequest != null)
															debugSession.requests.remove(fragmentId.getStartTimecode() + "");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(84 + 59, ""), e);
		}

		if (!mediaChunkHandled)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Serves data-track fragments, with the same URL parsing, debug tracking, license check and
	 * session checks as onISMVData. Only live, non-DVR streams are served, and any other stream
	 * passes the checks but ends as 404.
	 */
	public void onISMDData(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean dataChunkHandled = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(43 * 25, ""));
		IHTTPStreamerApplicationContext appContext = null;

		try
		{
			String queryPlay = httpRequest.getHeader(Base64.lastIndexOf(56 - 55, ""));
			if (queryPlay != null)
			{
				queryPlay = HTTPStreamerUtils.urlDecode(queryPlay);

				SmoothStreamingURL ssu = new SmoothStreamingURL(queryPlay, true);
				String appName = ssu.getAppName();
				String appInstName = ssu.getAppInstanceName();
				String streamName = ssu.getStreamName();
				String queryStr = ssu.getQueryStr();
				Map<String, String> uriQueryMap = HTTPUtils.splitQueryStr(queryStr);

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 61 * 25) + queryPlay + JSON.indexOf("", 426 / 97) + appName + "" + appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ismAppCtx = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appContext : null;

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					int mediaReaderType = 0;
					boolean isLive = isLive(appInstance);
					boolean doStreamRepeat = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, uriQueryMap);
					String dvrId = determineDvrId(isDvr, doStreamRepeat);

					// parse the URL to get all the parts
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(queryPlay);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 49 * 33) + queryPlay + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;

						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}

								debugRequest = debugSession.requests.get(fragmentId.getChunkId() + "");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.timecode = fragmentId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.timecode, debugRequest);
								}
							}
						}

						String sessionId = fragmentId.getSessionId();

						boolean httpOriginOn = appContext.isHTTPOriginOn();
						if (httpOriginOn)
						{
							// periodically re-check the HTTP origin license
							if (super.lastHTTPOriginLicenseCheck < 0 || now - super.lastHTTPOriginLicenseCheck > 5000)
							{
								super.lastHTTPOriginLicenseCheck = now;

								try
								{
									String key = (String) MediaStreamBase.sinfo.get("");
									BigInteger B = (BigInteger) MediaStreamBase.sinfo.get("");
									String decodedKey = RTMPRequestAdapter.fS(B.toByteArray(), key);
									if (decodedKey.indexOf(JSON.indexOf("", 756 / 138) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if (decodedKey.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.indexOf("", 35 - 8))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						HTTPSessionGetResponse httpSessionGetResp = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, httpOriginOn, isDvr, now);
						IHTTPStreamerSession httpSession = httpSessionGetResp.httpStreamerSession;
						boolean wasSessionCreated = httpSessionGetResp.didCreate;

						// create a phantom session for this stream
						IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpRequest);
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstance, doStreamRepeat, streamName);
						if (streamNameParts.resolvedName != null)
						{
							if (wasSessionCreated)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
							}

							if (isDvr)
							{
								if (httpSession != null && (wasSessionCreated || httpSession.getDvrSessionInfo() == null))
								{
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
								}
							}

							if (httpSession != null)
							{
								boolean sessionValidated = false;
								boolean sessionSeferCheck = false;

								if (httpSession != null)
								{
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.indexOf("", 40 - -57), httpSession, httpRequest.getRemoteAddr(), now, isDvr, isLive);
									sessionValidated = sessionValid.isValidated;

									sessionSeferCheck = sessionValid.isActive;
									httpSession.getSessionType();
									httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
								}

								if (!sessionValidated)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(70 + 119, "") + queryPlay + JSON.indexOf("", -40 - -53));
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									dataChunkHandled = true;
								}
								else if (!sessionSeferCheck)
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									dataChunkHandled = true;
								}
								else
								{
									if (httpSession.getAndClearNotifyCreate())
									{
										notifySessionCreate(httpSession, appInstance);
									}

									// check if the session was rejected
									if (!httpSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
										dataChunkHandled = true;
									}
									// is this request redirected?
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(25 * 31, "") + queryPlay + JSON.indexOf("", 582 / 84) + httpSession.getSessionId() + JSON.indexOf("", 305 / 55) + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(httpResponse);
										dataChunkHandled = true;
									}
									// is streamDomain valid
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
										dataChunkHandled = true;
									}
									else
									{
										// data chunks are only served for live, non-DVR streams
										if (!isDvr && isLive)
										{
											ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											// A missing packetizer is logged and ends as 404,
											// because pendingRequest stays false.
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 768 / 152) + queryPlay + Base64.lastIndexOf(121 - 43, "") + super.liveStreamPacketizer);
											}
											else
											{
												// extract packets from packetizer
												byte[] dataPacket = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());

												// Unlike media fragments there is no read-ahead test
												// here, so a missing data packet is always parked
												// for retry.
												if (dataPacket == null)
												{
													if (doDebug)
														System.out.println(Base64.lastIndexOf(2 + 15, "") + queryPlay + "");
													pendingRequest = true;
												}
												else
												{
													if (!httpSession.checkAndSetPlayLogged())
														WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.lastIndexOf(101 + 77, ""), "", 200, httpSession.getStreamName());

													if (httpSession != null)
														httpSession.addUserHTTPHeaders(httpResponse);

													if (!httpSession.checkAndSetPlayLogged())
														WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.lastIndexOf(27 * 45, ""), "", 200, httpSession.getStreamName());

													if (httpSession != null)
														httpSession.addUserHTTPHeaders(httpResponse);

													// The cache headers use the context's data-chunk
													// cache-control value, which is separate from the
													// playlist and media-chunk values.
													httpResponse.setHeader(Base64.lastIndexOf(63 * 9, ""), "");
													httpResponse.setHeader(JSON.indexOf("", 22 + 49), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlDataChunk());
													httpResponse.setHeader(Base64.lastIndexOf(-42 - -5, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlDataChunk());
													httpResponse.setHeader(Base64.lastIndexOf(-64 - -29, ""), getHTTPDate());
													setResponseBody(dataPacket, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);

													dataChunkHandled = true;
													if (doDebug)
														System.out.println(Base64.lastIndexOf(47 + 70, "") + queryPlay + Base64.lastIndexOf(271 / 41, "") + dataPacket.length);

													dataChunkHandled = true;
													if (debugSessions != null)
													{
														synchronized (debugSessions)
														{
															if (debugRequest != null)
																debugSession.requests.remove(fragmentId.getStartTimecode() + "");
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(12 - -11, ""), e);
		}

		if (!dataChunkHandled)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Handles chunked publish messages on the raw RTMP request. When the message has a header
	 * part, the URL header selects the application, and the context's authentication handler may
	 * reject the message before its body is read. The body after the header is then copied out and
	 * checked for the end-of-stream bytes.
	 */
	public void onPublishChunked(long now, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		System.out.println(JSON.indexOf("", -39 - -38));

		int contentLength = request.getContentLength();
		int headerLength = request.getHeaderLength();
		ByteBuffer body = request.getBody();

		byte[] msgBytes = null;

		if (headerLength > 0)
		{
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			String url = httpRequest.getHeader(Base64.lastIndexOf(43 * 63, ""));
			if (url != null)
			{
				System.out.println(JSON.indexOf("", -22 - 46) + url);

				String tmpUrl = url;
				// The base name is the URL up to the first case-insensitive match of the marker. A
				// URL without it makes indexOf return -1, so substring throws out of this method
				// into serviceMsg's catch.
				String baseName = tmpUrl.substring(0, tmpUrl.toLowerCase().indexOf(JSON.indexOf("", 103 - 85)));
				SmoothStreamingURL ssu = new SmoothStreamingURL(baseName, false);
				String appName = ssu.getAppName();
				String appInstName = ssu.getAppInstanceName();
				String streamName = ssu.getStreamName();
				Map<String, String> streamQuery = HTTPUtils.splitQueryStr(ssu.getQueryStr());

				System.out.println(Base64.lastIndexOf(954 / 137, "") + appName + "" + appInstName);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 77 + 97) + url + JSON.indexOf("", 57 * 27) + appName + "" + appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ismAppCtx = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appContext : null;
					setThreadContext(appContext.getAppInstance());

					IAuthenticate auth = ismAppCtx.getAuthenticateHandler();
					if (auth != null)
					{
						// On a failed authentication, headers are adjusted and the method returns
						// without reading the body.
						if (!((IAuthenticateHTTPProvider) auth).authenticateHTTPProvider(vhost, httpRequest, new HTTPStreamerResponse(response)))
						{
							response.setHeader(JSON.indexOf("", 113 + 47), "");
							response.setHeader(Base64.lastIndexOf(15 * 59, ""), "");
							response.setHeader(JSON.indexOf("", 1221 / 198), getHTTPDate());
							response.removeHeader(Base64.lastIndexOf(39 * 41, ""));
							response.removeHeader(JSON.indexOf("", 89 - 61));
							return;
						}
					}
				}
			}
		}

		// The copy starts after the header bytes and takes contentLength bytes. The buffer must
		// hold headerLength plus contentLength bytes, or the read fails.
		if (contentLength > 0)
		{
			msgBytes = new byte[contentLength];
			body.position(headerLength);
			body.get(msgBytes);

			System.out.println(Base64.lastIndexOf(51 * 39, "") + msgBytes.length);

			if (msgBytes.length >= 5)
			{
				// Only a body ending in ASCII '0' followed by two CR LF pairs, the last-chunk
				// marker of chunked transfer coding, gets a 200 with adjusted headers. Any other
				// body leaves the response as it was.
				if (msgBytes[msgBytes.length - 5] == 48 && msgBytes[msgBytes.length - 4] == 13 && msgBytes[msgBytes.length - 3] == 10 && msgBytes[msgBytes.length - 2] == 13 && msgBytes[msgBytes.length - 1] == 10)
				{
					response.setResponseCode(200);
					response.setHeader(JSON.indexOf("", 477 / 71), "");
					response.setHeader(Base64.lastIndexOf(664 / 157, ""), "");
					response.setHeader(Base64.lastIndexOf(364 / 73, ""), getHTTPDate());
					response.removeHeader(Base64.lastIndexOf(-19 - 29, ""));
					response.removeHeader(JSON.indexOf("", 43 * 53));
					response.removeHeader(Base64.lastIndexOf(533 / 95, ""));

					System.out.println(JSON.indexOf("", 59 - -58));
				}
			}
		}
	}

	/**
	 * Handles non-chunked publish requests and prints their header and body bytes to standard
	 * output. It reads the application from the URL header and answers by suffix: one suffix goes
	 * through authentication and gets 200 when it passes, another gets 404. pendingRequest stays
	 * false here, so every unhandled request gets 404 from the tail.
	 */
	public void onPublish(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isPublishHandled = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(13 * 45, ""));
		IHTTPStreamerApplicationContext appContext = null;

		System.out.println(Base64.lastIndexOf(-66 - 56, ""));

		byte[] headerBytes = httpRequest.getHeaderBytes();
		if (headerBytes != null)
		{
			System.out.println(Base64.lastIndexOf(16 - -35, "") + headerBytes.length + Base64.lastIndexOf(43 + 60, "") + DebugUtils.formatBytes(headerBytes));
		}

		byte[] msgBytes = httpRequest.getMsgBytes();
		if (msgBytes != null)
		{
			System.out.println(Base64.lastIndexOf(644 / 105, "") + msgBytes.length + Base64.lastIndexOf(43 - -14, "") + DebugUtils.formatBytes(msgBytes));
		}

		try
		{
			String url = httpRequest.getHeader(JSON.indexOf("", 28 + 55));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);

				if (doDebug)
					System.out.println(JSON.indexOf("", 145 / 34) + url);

				String tmpUrl = url;
				// A URL without the marker makes substring throw. The catch below logs the
				// exception and the tail answers 404.
				String baseName = tmpUrl.substring(0, tmpUrl.toLowerCase().indexOf(Base64.lastIndexOf(241 / 61, "")));
				SmoothStreamingURL ssu = new SmoothStreamingURL(baseName, false);
				String appName = ssu.getAppName();
				String appInstName = ssu.getAppInstanceName();
				String streamName = ssu.getStreamName();
				Map<String, String> streamQuery = HTTPUtils.splitQueryStr(ssu.getQueryStr());

				System.out.println(Base64.lastIndexOf(66 + 119, "") + appName + "" + appInstName);

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 13 * 43) + url + Base64.lastIndexOf(22 - -20, "") + appName + "" + appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ismAppCtx = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appContext : null;

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLive = isLive(appInstance);
					boolean doStreamRepeat = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, streamQuery);

					long contentLength = httpRequest.getContentLength();
					System.out.println(Base64.lastIndexOf(-13 + 91, "") + contentLength);

					System.out.println(JSON.indexOf("", 447 / 89) + url);

					if (url.endsWith(Base64.lastIndexOf(-59 - 48, "")))
					{
						IAuthenticate auth = ismAppCtx.getAuthenticateHandler();
						// A rejection by the authentication handler still counts as handled, so
						// the tail does not overwrite it with a 404. Only headers are adjusted
						// here.
						if (auth != null && !((IAuthenticateHTTPProvider) auth).authenticateHTTPProvider(vhost, httpRequest, httpResponse))
						{
							httpResponse.setHeader(Base64.lastIndexOf(27 * 37, ""), "");
							httpResponse.setHeader(JSON.indexOf("", -27 - -1), "");
							httpResponse.setHeader(Base64.lastIndexOf(37 * 43, ""), getHTTPDate());
							httpResponse.removeHeader(JSON.indexOf("", 108 - 49));
							httpResponse.removeHeader(Base64.lastIndexOf(51 + 99, ""));
							isPublishHandled = true;
						}
						else
						{
							httpResponse.setHeader(Base64.lastIndexOf(571 / 88, ""), "");
							httpResponse.setHeader(JSON.indexOf("", 48 + 54), "");
							httpResponse.setHeader(Base64.lastIndexOf(548 / 116, ""), getHTTPDate());
							httpResponse.removeHeader(JSON.indexOf("", -24 - -26));
							httpResponse.removeHeader(Base64.lastIndexOf(-34 - -16, ""));

							httpResponse.setResponseCode(200);
							isPublishHandled = true;
						}
					}
					else if (url.endsWith(Base64.lastIndexOf(86 + 81, "")))
					{
						httpResponse.setHeader(JSON.indexOf("", 7 * 43), "");
						httpResponse.setHeader(JSON.indexOf("", 9 * 11), "");
						httpResponse.setHeader(JSON.indexOf("", 18 - -47), getHTTPDate());
						httpResponse.removeHeader(Base64.lastIndexOf(113 - 110, ""));
						httpResponse.removeHeader(JSON.indexOf("", 488 / 106));

						httpResponse.setResponseCode(404);
						setHTTPResponseHeader4xx(httpResponse, appContext);
						isPublishHandled = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 112 - 72), e);
		}

		if (!isPublishHandled)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * getOrCreateSession receives this adapter as its factory. Each call returns a new Smooth
	 * Streaming session, the same type the phantom sessions use.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}

}
