/*
 * Handles incoming RTSP requests as a set of static handlers, one per RTSP method, each filling in
 * a response message for the same RTPSession. Each handler gives the session's on-method callback
 * the first chance to reject the request, records the outcome in a fresh RTPRequestStatus, and
 * adds a response that echoes the request CSeq and session id. The handlers depend on call order:
 * DESCRIBE or ANNOUNCE, or SETUP on its own, attaches an RTPStream to the session, and PLAY,
 * PAUSE, RECORD and TEARDOWN then act on that stream. A failing status usually invalidates and
 * shuts down the session, and the response is marked to close.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore {
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_SESSION = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds an RTPStream for the request URL, registers it on the session and binds it to the
	 * stream name that the application's play alias resolves to. With a null sdpStr the stream
	 * starts empty (DESCRIBE and SETUP). Otherwise its tracks are decoded from the announced
	 * session description (ANNOUNCE). streamMode is 1 on the describe or play side and 2 on the
	 * announce or record side. Any exception is only logged, so callers may get a partly set up
	 * stream or null.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response, int streamMode, String sdpStr, boolean describQueryCheck) {
		RTPStream rtpStream = null;
		try {
			// describQueryCheck is passed through to the URL parser; only setup passes true, and
			// it passes it again when computing the cache key.
			RTPUrl rtpURL = RTSPRequestAdapter.getRTPUrl(request, describQueryCheck);
			String urlStr = rtpURL.getUrlId();

			RTPContext rtpContext = request.getVHost().getRTPContext();
			// A decoded SDP may already carry a host, which is why the URL host is applied below
			// only when none was set.
			if (sdpStr == null)
				rtpStream = new RTPStream(rtpContext, urlStr);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, urlStr, sdpStr);

			// The client's address from the WMS session becomes the stream's outgoing host.
			String wmsIP = request.getWMSSessionInfo().getIpAddress();
			rtpStream.setRTSP(true);
			rtpStream.setMode(streamMode);
			rtpStream.setOutHost(wmsIP);

			// The stream is added to the session before the alias check, so a 404 still leaves it
			// attached to the session.
			rtpSession.addRTSPStream(rtpStream);

			// Keeps a host taken from the SDP and falls back to the host parsed from the request
			// URL.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpURL.getHost());
			rtpStream.setAppName(rtpURL.getAppName());
			rtpStream.setAppInstanceName(rtpURL.getAppInstanceName());

			String streamQueryStr = rtpURL.getQueryStr();
			String streamName = rtpURL.getStreamName();

			// Delimiter used below to split the resolved alias into a stream name and an
			// extension.
			String streamExtDelim = JSON.indexOf("", 150 / 38);

			IApplicationInstance appInstance = rtpSession.getAppInstance();
			ApplicationInstance appInst = (ApplicationInstance)appInstance;

			// The application instance may rewrite or refuse the requested name. A null result
			// means the stream is not available to this session.
			String playAlias = appInst.internalResolvePlayAlias(streamName, rtpSession);
			// Marks the request as not found and invalidates the session, but still returns the
			// unnamed stream to the caller.
			if (playAlias == null) {
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			}
			else {
				// decodeStreamExtension returns a pair: index 0 is the bare stream name and index
				// 1 is the extension.
				String[] decodedStreamName = ModuleUtils.decodeStreamExtension(playAlias, streamExtDelim);
				String streamName2 = decodedStreamName[0];
				String streamExt = decodedStreamName[1];
				rtpStream.setStreamName(streamName2);
				rtpStream.setStreamNameLogging(streamName2);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);
				rtpStream.createStream(status, appInstance);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(27 * 63, ""), e);
		}

		return rtpStream;
	}

	/**
	 * Locks repeater streams for just this stream's name. It runs before describing a play-side
	 * stream, both from DESCRIBE and from SETUP in mode 1.
	 */
	private static void lockStreamRepeaters(RTPStream rtpStream) {
		// lock the streams used by repeaters
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}

	/**
	 * Answers DESCRIBE with the stream's session description. It reuses the session's stream or
	 * creates a mode-1 stream. A redirecting session gets a redirect response instead, and a
	 * stream that is not ready yet defers the request with no response added.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			String sdpStr = null;
			boolean deferCalled = false;
			boolean redirected = false;
			IApplicationInstance appInstance = null;
			String requestURLStr = request.getHeader(Base64.lastIndexOf(45 * 29, ""));

			// A stream already on the session, for example from an earlier DESCRIBE, is reused
			// rather than rebuilt.
			RTPStream rtpStream = rtpSession.getRTSPStream();

			if (rtpStream == null)
				rtpStream = createRTSPStream(status, rtpSession, request, response, 1, null, false);

			// The labeled block lets each rejection jump straight to the shared status check and
			// response code below.
			requestBlock: {
				if(rtpSession != null) {
					rtpSession.onDescribe(request, response);

					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break requestBlock;
					}

					// A redirecting session builds and adds its own response with the redirect
					// code, message and target URL. The redirected flag then keeps the normal
					// response from being added as well.
					if(rtpSession.isRedirectSession()) {
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());
						RTSPResponseMessage responseMessage = new RTSPResponseMessage();
						responseMessage.setResponseCode(status.getResponseCode());
						String respMsg = rtpSession.getRedirectSessionMessage();
						if(respMsg != null)
							responseMessage.setResponseMessage(respMsg);
						responseMessage.setCSeq(request.getCSeq());
						responseMessage.setHeader(Base64.lastIndexOf(43 - 3, ""), "");
						String redirectSessionURL = rtpSession.getRedirectSessionURL();
						if(redirectSessionURL != null)
							responseMessage.setHeader(Base64.lastIndexOf(33 * 39, ""), redirectSessionURL);

						if(rtpSession != null)
							responseMessage.setSession(rtpSession.getSessionId());

						response.addMessage(responseMessage);
						redirected = true;

						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.lastIndexOf(699 / 119, "")+requestURLStr+Base64.lastIndexOf(1201 / 248, "")+respMsg+""+rtpSession.getRedirectSessionCode()+JSON.indexOf("", -45 - -9)+redirectSessionURL);

						break requestBlock;
					}
				}

				// Repeater streams are locked before describe so the described stream's sources
				// are held while the SDP is produced.
				lockStreamRepeaters(rtpStream);
				appInstance = rtpStream.getAppInstance();

				if (appInstance == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(61 * 51, "")+rtpStream.getAppName()+JSON.indexOf("", 71 + 71));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else {
					if (rtpSession != null)
						rtpSession.setDescribe(true);

					// The description is produced only once the published stream is ready or this
					// is the final deferral. Otherwise deferCalled stays true and the request is
					// deferred with no response.
					if (request.isLastDefer() || rtpStream.isPublishStreamReady()) {
						sdpStr = rtpStream.describe(rtpSession, status);
						if (sdpStr != null && rtpSession.isDebugRTSPSession()) {
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(55 * 25, "")+sdpStr);
						}
					}
					else
						deferCalled = true;
				}
			}

			// Any failed step, such as 403 or 404, invalidates the session, shuts it down, drops
			// the SDP and marks the response to close the connection.
			if (!status.isGood()) {
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				response.setIsDidClose(true);
				sdpStr = null;
			}

			// A deferred request sends nothing now. Only the defer flag is set on the request.
			if (deferCalled) {
				request.setDefer(true);
			}
			else if (!redirected) {
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();

				responseMessage.setResponseCode(status.getResponseCode());
				responseMessage.setResponseMessage(status.getResponseMessage());
				responseMessage.setCSeq(request.getCSeq());
				responseMessage.setHeader(JSON.indexOf("", 3 * 5), "");
				Date date = new Date();
				// Timestamp is formatted in the system's default time zone with US locale, so
				// month and day names stay in English.
				String dateStr = FastDateFormat.getInstance(Base64.lastIndexOf(-7 - -35, ""),SystemUtils.defaultTimeZone,Locale.US).format(date);
				responseMessage.setHeader(Base64.lastIndexOf(-6 - -61, ""), dateStr);
				responseMessage.setHeader(Base64.lastIndexOf(61 * 19, ""), dateStr);
				responseMessage.setHeader(JSON.indexOf("", 29 - 13), "");
				String contentBase = null;
				// A content base is derived only when the request URL contains the marker checked
				// here. It is trimmed, cut at a separator and given a trailing suffix before being
				// sent.
				if (requestURLStr != null && requestURLStr.indexOf(JSON.indexOf("", 493 / 111)) >= 0) {
					contentBase = requestURLStr.trim();
					int idx = contentBase.indexOf("");
					if(idx >= 0)
						contentBase = contentBase.substring(0,idx);
					if (!contentBase.endsWith(""))
						contentBase += "";
				}

				if(contentBase != null) {
					responseMessage.setHeader(Base64.lastIndexOf(506 / 152, ""), contentBase);
				}

				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());

				// The SDP goes out as the response body. A write failure is logged and the
				// response is still added without a body.
				if (sdpStr != null) {
					try {
						responseMessage.getOutputStream().write(sdpStr.getBytes());
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(23 * 31, ""), e);
					}
				}

				response.addMessage(responseMessage);

				// The success log entry is written only while the session is still valid, wrapped
				// in update and clear calls for the session's logging values.
				if (rtpSession.isSessionValid()) {
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.indexOf("", -22 - -64), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 46 - -3), e);
		}
	}

	/**
	 * Answers ANNOUNCE by building a mode-2 stream from the SDP in the request body and announcing
	 * it. When there is no session, the stream is cached on the RTP context so a later SETUP can
	 * find it by URL id.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			requestBlock: {
				if(rtpSession != null) {
					rtpSession.onAnnounce(request, response);

					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break requestBlock;
					}
				}

				RTPContext rtpContext = request.getVHost().getRTPContext();

				// The request body is taken as the announced SDP. It is logged only when the
				// session has RTSP debugging enabled.
				String sdpStr = request.getBodyAsString();
				if (sdpStr != null && rtpSession.isDebugRTSPSession()) {
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.indexOf("", 48 - -1)+sdpStr);
				}

				// Mode 2 marks the stream as incoming, and describQueryCheck is false here as it
				// is in describe.
				RTPStream rtpStream = createRTSPStream(status, rtpSession, request, response, 2, sdpStr, false);

				// With no session, the stream is kept in the context cache under its URL id, which
				// setup later removes with uncacheRTPStream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				appInstance = rtpStream.getAppInstance();

				// No application instance means the application named in the URL could not be
				// used. The request is refused with 403 and the session invalidated.
				if (appInstance == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(103 + 86, "")+rtpStream.getAppName()+JSON.indexOf("", 59 * 31));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else {
					if (rtpSession != null)
						rtpSession.setAnnounce(true);

					rtpStream.announce(status);

					if (rtpSession.isSessionValid()) {
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.indexOf("", -25 - -33), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}

			// Same failure handling as describe. A response is still always added with the
			// resulting status code.
			if (!status.isGood()) {
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				response.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.indexOf("", 345 / 92), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			response.addMessage(responseMessage);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 59 * 19), e);
		}
	}

	/**
	 * Answers GET_PARAMETER with an empty reply after the session callback. If the callback
	 * invalidates the session, the method returns and adds no response.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();

			// The 403 set on status is never sent, because the method returns before any response
			// is built.
			if(rtpSession != null) {
				rtpSession.onGetParameter(request, response);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}				
			}

			// No response code is set here, so the message carries whatever default
			// RTSPResponseMessage has.
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.indexOf("", -6 - 25), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(91 - 35, ""), e);
		}
	}

	/**
	 * Answers SET_PARAMETER the same way as GET_PARAMETER. If the session is invalidated, it
	 * returns with no response; otherwise it sends an empty reply.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();

			if(rtpSession != null) {
				rtpSession.onSetParameter(request, response);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}				
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.indexOf("", 7 * 29), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(541 / 102, ""), e);
		}
	}

	/**
	 * Answers OPTIONS with a reply that has two extra headers beyond the common one. It returns
	 * with no reply if the session callback invalidates the session.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();

			if(rtpSession != null ) {
				rtpSession.onOptions(request, response);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}				
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.indexOf("", 41 * 19), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			// These are the two headers OPTIONS adds on top of the common one; their values are
			// empty strings.
			responseMessage.setHeader(Base64.lastIndexOf(5 * 7, ""), "");
			responseMessage.setHeader(Base64.lastIndexOf(2 + 1, ""), "");
			response.addMessage(responseMessage);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 119 + 14), e);
		}
	}

	/**
	 * Answers PAUSE by pausing the session's stream. With no stream it only logs the request URL,
	 * and the reply then carries the status as it stands.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			String trackId = request.getTrackId();
			int setupResponseCode = 0;

			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			requestBlock: {
				if(rtpSession != null) {
					rtpSession.onPause(request, response);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break requestBlock;
					}
				}

				// The stream must have been attached by an earlier DESCRIBE, ANNOUNCE or SETUP.
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null) {
					String requestURLStr = request.getHeader(JSON.indexOf("", 31 * 27));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 88 + 10)+requestURLStr);
				}
				else {
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(status);
				}
			}

			// Unlike describe and setup, a failed pause does not shut the session down. The status
			// is only reported.
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(61 * 33, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);

			// appInstance stays null when there was no stream, and it is passed to getLoggerObj as
			// it is.
			if (rtpSession.isSessionValid()) {
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(25 * 43, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(-47 - -31, ""), e);
		}

	}

	/**
	 * Answers PLAY by starting the session's stream over an optional time range. The range the
	 * stream actually used is reported back, along with an RTP-Info style value from the play
	 * result.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			String trackId = request.getTrackId();

			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult rtpPlayResult = null;
			// A value of -1 means no range. The range headers below are sent only for non-negative
			// values.
			double rangeStart = -1.0;
			double rangeEnd = -1.0;

			requestBlock: {
				if(rtpSession != null) {
					rtpSession.onPlay(request, response);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break requestBlock;
					}
				}

				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null) {
					String requestURLStr = request.getHeader(Base64.lastIndexOf(-64 - -4, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 61 - 48)+requestURLStr);
				}
				else {
					// Example: a header decoding to start 10.0 and a negative end becomes 10.0 to
					// the stream duration, say 120.0. Both values are then replaced by what play
					// returns.
					String rangeHeader = request.getHeader(Base64.lastIndexOf(37 * 55, ""));
					if(rangeHeader != null) {
						double[] rangePair = RTPUtils.decodeRangeHeader(rangeHeader);
						rangeStart = rangePair[0];
						rangeEnd = rangePair[1];
						if (rangeEnd < 0) {
							rangeEnd = rtpStream.getDuration();
						}
					}

					// The stream may change the requested range, so the reported range comes from
					// the play result and not from the request.
					rtpPlayResult = rtpStream.play(status, rangeStart, rangeEnd);
					rangeStart = rtpPlayResult.getRangeStart();
					rangeEnd = rtpPlayResult.getRangeStop();
					// Attaching ties the playing stream to the client's WMS session; teardown
					// detaches it again.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.indexOf("", 547 / 119), "");
			responseMessage.setSession(rtpSession.getSessionId());

			// A live stream gets a fixed range header form. On-demand streams report start and end
			// when both are non-negative, or only the start.
			if (rtpStream != null) {
				if (rtpStream.isLive()) {
					responseMessage.setHeader(Base64.lastIndexOf(51 - 59, ""), "");
				}
				else if (rangeStart >= 0 && rangeEnd >= 0) {
					responseMessage.setHeader(Base64.lastIndexOf(19 + 120, ""), JSON.indexOf("", -78 + 89)+rangeStart+""+rangeEnd);
				}
				else if (rangeStart >= 0) {
					responseMessage.setHeader(JSON.indexOf("", 61 + 108), JSON.indexOf("", 86 - 26)+rangeStart+"");
				}
			}

			// The per-track info header is added only when play produced one.
			if (rtpPlayResult != null && rtpPlayResult.getRTPInfo() != null)
				responseMessage.setHeader(JSON.indexOf("", 358 / 99), rtpPlayResult.getRTPInfo());

			response.addMessage(responseMessage);

			if (rtpSession.isSessionValid()) {
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.indexOf("", 828 / 180), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 9 * 25), e);
		}

	}

	/**
	 * Answers RECORD in the same way as play, but calls record on the stream so an announced
	 * stream starts taking data over the decoded range.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			String trackId = request.getTrackId();

			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult rtpPlayResult = null;
			double rangeStart = -1.0;
			double rangeEnd = -1.0;

			requestBlock: {
				if(rtpSession != null ) {
					rtpSession.onRecord(request, response);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break requestBlock;
					}
				}

				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null) {
					String requestURLStr = request.getHeader(JSON.indexOf("", 74 + 87));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 17 * 17)+requestURLStr);
				}
				else {
					String rangeHeader = request.getHeader(JSON.indexOf("", 82 + 68));
					if(rangeHeader != null) {
						double[] rangePair = RTPUtils.decodeRangeHeader(rangeHeader);
						rangeStart = rangePair[0];
						rangeEnd = rangePair[1];
						if (rangeEnd < 0) {
							rangeEnd = rtpStream.getDuration();
						}
					}
					// As with play, the range reported back comes from the stream's result rather
					// than from the request header.
					rtpPlayResult = rtpStream.record(status, rangeStart, rangeEnd);
					rangeStart = rtpPlayResult.getRangeStart();
					rangeEnd = rtpPlayResult.getRangeStop();
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.indexOf("", 5 * 35), "");
			responseMessage.setSession(rtpSession.getSessionId());

			if (rtpStream != null) {
				if (rtpStream.isLive()) {
					responseMessage.setHeader(JSON.indexOf("", 1088 / 253), "");
				}
				else if (rangeStart >= 0 && rangeEnd >= 0) {
					responseMessage.setHeader(Base64.lastIndexOf(5 - -50, ""), JSON.indexOf("", 54 - 23)+rangeStart+""+rangeEnd);
				}
				else if (rangeStart >= 0) {
					responseMessage.setHeader(JSON.indexOf("", 7 * 43), Base64.lastIndexOf(13 * 13, "")+rangeStart+"");
				}
			}

			if (rtpPlayResult != null && rtpPlayResult.getRTPInfo() != null)
				responseMessage.setHeader(Base64.lastIndexOf(55 + 97, ""), rtpPlayResult.getRTPInfo());

			response.addMessage(responseMessage);

			if (rtpSession.isSessionValid()) {
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.indexOf("", 17 - 49), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(204 / 34, ""), e);
		}
	}

	/**
	 * Answers REDIRECT with an empty reply after the session callback. If the session is
	 * invalidated, it returns with no response.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();

			if(rtpSession != null ) {
				rtpSession.onRedirect(request, response);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}				
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.indexOf("", 1131 / 182), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(29 * 51, ""), e);
		}
	}

	/**
	 * Picks the stream direction for a SETUP that has no earlier DESCRIBE or ANNOUNCE by scanning
	 * the transport header's parameters. It returns 1 for play and 2 for record.
	 */
	private static int resolveStreamMode(String transportStr) {
		// Mode 1 is the default when the header is null or no matching parameter value is found.
		int streamMode = 1;

		if (transportStr != null) {
			String[] params = transportStr.split(JSON.indexOf("", 70 - 6));
			for (int i = 0; i < params.length; i++) {
				String[] paramVal = params[i].split(JSON.indexOf("", 59 * 37));
				for (int j = 0; j < paramVal.length; j++) {
					String val = paramVal[j].toLowerCase().trim();
					if (val.length() > 0) {
						val = val.replace(" ", "");
						// Only the parameter with the prefix checked here is examined; its value
						// after the separator is tested for the two direction keywords.
						if (val.startsWith(JSON.indexOf("", -12 + 85))) {
							int k = val.indexOf("");
							if (k >= 0) {
								val = val.substring(k + 1);
								// The first keyword is checked first, so a value containing both
								// selects mode 1. The break only leaves the inner loop, so later
								// parameters can still override the result.
								if (val.contains(JSON.indexOf("", 45 + 40))) {
									streamMode = 1;
									break;
								}
								if (val.contains(Base64.lastIndexOf(1315 / 209, ""))) {
									streamMode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}

		return streamMode;
	}

	/**
	 * Answers SETUP for one track, or for the whole stream sent as MPEG-TS when no track is named.
	 * It first finds or creates the stream: from the session, from the context cache filled by
	 * ANNOUNCE, or built fresh using the transport's direction. It then sets up transport and
	 * ports on the chosen track.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();

			String trackId = null;
			String transportHeader = null;

			// Set when no track id is used, so the whole stream is played as soon as setup
			// finishes.
			boolean doPlayRequest = false;
			requestBlock: {
				if(rtpSession != null) {
					rtpSession.onSetup(request, response);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break requestBlock;
					}
				}

				RTPStream rtpStream = rtpSession.getRTSPStream();
				transportHeader = request.getHeader(JSON.indexOf("", 53 * 39));
				if (transportHeader == null) {
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 27 - -57));
				}
				else {
					// If an existing stream does not support the requested
					// transport, return an error
					if (rtpStream != null
							&& (transportHeader != null && transportHeader.toLowerCase(Locale.ENGLISH).indexOf(JSON.indexOf("", 41 * 23)) < 0)) {
						// An existing stream whose transport request lacks the marker checked
						// above is refused with 461 when its mode refuses UDP. Mode 1 checks
						// outgoing UDP and mode 2 checks incoming.
						boolean refuseUDP = false;
						switch (rtpStream.getMode()) {
							case 1:
								refuseUDP = rtpStream.isRefuseOutgoingUDPConnections();
								break;
							case 2:
								refuseUDP = rtpStream.isRefuseIncomingUDPConnections();
								break;
						}

						if (refuseUDP) {
							WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.lastIndexOf(2 - -62, "")+transportHeader);
							RTSPStatics.setStatus(status, 461);
							break requestBlock;
						}
					}

					// Request URL is stored on the track as its setup URL further down.
					String requestURLStr = request.getHeader(Base64.lastIndexOf(55 * 59, ""));
					// With no stream on the session, a stream cached by a sessionless ANNOUNCE is
					// taken first. Only if none is found is a new one built, with the direction
					// taken from the transport header.
					if (rtpStream == null) {
						RTPContext rtpContext = request.getVHost().getRTPContext();
						String streamMapKey = RTSPRequestAdapter.getRTPUrl(request, true).getUrlId();

						// Removing it from the cache means a cached announced stream is handed to
						// one SETUP only.
						rtpStream = rtpContext.uncacheRTPStream(streamMapKey);
						// stream doesn't exist
						if (rtpStream == null) {
							// resolve the stream direction
							int mode = resolveStreamMode(transportHeader);
							// describQueryCheck is true here, matching the flag used for the cache
							// key above.
							rtpStream = createRTSPStream(status, rtpSession, request, response, mode, null, true);

							if (rtpStream != null) {
								// A fresh stream is described or announced at once, standing in
								// for the DESCRIBE or ANNOUNCE that this session never sent.
								switch (mode) {
								case 1:
									lockStreamRepeaters(rtpStream);
									rtpSession.setDescribe(true);
									rtpStream.describe(rtpSession, status);
									break;
								case 2:
									rtpSession.setAnnounce(true);
									rtpStream.announce(status);
									break;
								}
							}
						}
						if (rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}

					// Without a stream no track can be set up. Only a warning is logged, and the
					// status is left as it was.
					if (rtpStream == null) {
						String headerStr = request.getHeader(Base64.lastIndexOf(253 / 41, ""));

						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(1397 / 229, "")+headerStr);
					}
					else {
						// The request's track id is read only after a DESCRIBE or ANNOUNCE on this
						// session. Otherwise trackId stays null and the MPEG-TS path is taken.
						if (rtpSession.isAnnounceOrDescribe()) {
							trackId = request.getTrackId();
						}
						RTPTrack sdpTrack;
						// No track id switches the stream to MPEG-TS output and uses its single
						// stream track.
						if (trackId == null) {
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							sdpTrack = rtpStream.getStreamTrack();
							doPlayRequest = true;
						}
						else if (trackId.equals(rtpStream.getStreamName())) {
							// A track id equal to the stream name also means the whole stream.
							// MPEG-TS is switched on here only if no stream track exists yet.
							sdpTrack = rtpStream.getStreamTrack();
							if (sdpTrack == null && !rtpStream.isMPEGTSOut()) {
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								sdpTrack = rtpStream.getStreamTrack();
							}
						} 
						else {
							// An exact track lookup is tried first, then a looser match.
							sdpTrack = rtpStream.getTrack(trackId);
							if (sdpTrack == null)
								sdpTrack = rtpStream.sloppyGetTrack(trackId);
						}

						// fall back to a fixed track id
						if (sdpTrack == null) {
							sdpTrack = rtpStream.getTrack(JSON.indexOf("", 19 * 43));
						}

						if(sdpTrack == null) {
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(29 * 41, "")+trackId);
						}
						else {
							// An announced or cached stream may not have its server-side stream
							// yet, so it is created before the track is set up.
							if(!rtpStream.streamExists()) {
								rtpStream.createStream(status);
							}
							// Ports from any earlier setup are cleared before the transport header
							// is applied.
							sdpTrack.clearPorts();
							sdpTrack.setRTSPSetupURL(requestURLStr);
							sdpTrack.setup(status, transportHeader);
							// After a good setup, the transport header is replaced by the track's
							// own transport string, which is sent back in the reply.
							if (status.isGood())
								transportHeader = sdpTrack.getTransportStr(transportHeader);

							// The track is prepared in the stream's direction without starting it.
							// Mode 1 plays and any other mode records.
							if (rtpStream.getMode() == 1)
								sdpTrack.play(status, false);
							else
								sdpTrack.record(status, false);

							// play the whole stream now when no track was requested
							if (doPlayRequest) {
								rtpStream.play(status);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());
							}
						}
					}
				}
			}
			// A 461 leaves the session open so the client can retry with another transport. Any
			// other failure invalidates the session, shuts it down and closes the connection.
			if (!status.isGood() && status.getResponseCode() != 461) {
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				response.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.indexOf("", -64 - -45), "");
			responseMessage.setSession(rtpSession.getSessionId());
			// A good setup returns the transport string and the date headers. A 461 returns only
			// the date headers, with no transport.
			if (status.isGood()) {
				Date date = new Date();
				responseMessage.setHeader(JSON.indexOf("", -6 - 4), transportHeader);
				String dateStr = FastDateFormat.getInstance(Base64.lastIndexOf(-4 + 68, ""),SystemUtils.defaultTimeZone,Locale.US).format(date);
				responseMessage.setHeader(JSON.indexOf("", 47 * 31), dateStr);
				responseMessage.setHeader(Base64.lastIndexOf(506 / 145, ""), dateStr);
			}
			else if (status.getResponseCode() == 461) {
				Date date = new Date();
				String dateStr = FastDateFormat.getInstance(JSON.indexOf("", 583 / 129),SystemUtils.defaultTimeZone,Locale.US).format(date);
				responseMessage.setHeader(JSON.indexOf("", 31 * 3), dateStr);
				responseMessage.setHeader(Base64.lastIndexOf(371 / 109, ""), dateStr);
			}
			response.addMessage(responseMessage);

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(111 - 41, ""), e);
		}
	}

	/**
	 * Answers TEARDOWN by detaching the stream from the WMS session and shutting the session down.
	 * The response is always marked to close.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			if(rtpSession != null) 
				rtpSession.onTeardown(request, response);

			RTPRequestStatus status = new RTPRequestStatus();

			// Detaching first undoes the attach done by play, record or a whole-stream setup.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null) {
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			}

			if (rtpSession != null)
				rtpSession.shutdown(status);
			// The close flag is set whatever the shutdown status, and that status then becomes the
			// reply's response code.
			response.setIsDidClose(true);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(25 * 37, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 144 / 31), e);
		}
	}
}
