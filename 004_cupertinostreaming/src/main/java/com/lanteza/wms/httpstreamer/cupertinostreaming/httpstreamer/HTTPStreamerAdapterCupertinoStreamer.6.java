package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory 
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = JSON.indexOf("", 11 - 25);//$NON-NLS-1$

	public void onSubtitlelist (long curTimeMS, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(42 - -17, ""));
		handleRequest:
		try
		{
			if (requestInfo.parseRequest(req, Base64.lastIndexOf(864 / 160, "")))
			{
				setThreadContext(requestInfo.appInstance);
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean useDvr = shouldUseDvr(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				determineDvrId(useDvr, isRepeater);
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				String sessionId = parseSessionId(requestInfo.url, requestInfo.queryStr);
				
				boolean usedByOriginEdge = requestInfo.appContext.isHTTPOriginOn();
				if (usedByOriginEdge && (super.lastHTTPOriginLicenseCheck < 0L || curTimeMS - super.lastHTTPOriginLicenseCheck > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = curTimeMS;
					try
					{
						String rkey = (String)MediaStreamBase.sinfo.get("");
						BigInteger ukey = (BigInteger)MediaStreamBase.sinfo.get("");
						String kchk = RTMPRequestAdapter.fS(ukey.toByteArray(), rkey);
						if ((kchk.indexOf(Base64.lastIndexOf(16 - 14, "") + 
								RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && 
							(kchk.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-44 - 19, "")) + 
								"" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch(Exception ei)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				HTTPSessionGetResponse hsgr = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, usedByOriginEdge, useDvr, curTimeMS);
				
				IHTTPStreamerSession httpstreamersession = hsgr.httpStreamerSession; 
				boolean isNewSession = hsgr.didCreate;

				TimedTextRequest timedTextRequest = null;
				long playStart = 0;
				long playDuration = -1;
				long playSeek = 0;
				String ngrp = null;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpstreamersession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				String resolvedStreamName = streamNameParts.resolvedName;
				if (resolvedStreamName == null)
					break handleRequest;
					
				if (httpstreamersession == null)
				{
				    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1256 / 239, "") + requestInfo.url + Base64.lastIndexOf(1281 / 229, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
				}
				else
				{
					if (isNewSession)
					{
						httpstreamersession.setStreamExt(streamNameParts.streamExt);
						httpstreamersession.setStreamName(streamNameParts.resolvedName);
					}
					String propagateQueryStr = HTTPUtils.assembleQueryStr(stripKnownQueryParams(requestInfo.queryParams));

					if (httpstreamersession != null)
						httpstreamersession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
				
					boolean isValidated = false;
					boolean isActive = false;
					if (httpstreamersession != null)
					{
						HTTPStreamerSessionValid hssv = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.indexOf("", 60 - -16), httpstreamersession, req.getRemoteAddr(), curTimeMS, useDvr, isLive);
						isValidated = hssv.isValidated;
						isActive = hssv.isActive;
					}
						
					if (!isValidated)
					{
			        	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 13 * 37) + requestInfo.url + Base64.lastIndexOf(9 * 21, ""));
						resp.setResponseCode(403);
	    				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			    		requestInfo.active = true;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
	    				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			    		requestInfo.active = true;
					}
					else
					{
						if (httpstreamersession.getAndClearNotifyCreate())
							notifySessionCreate(httpstreamersession, requestInfo.appInstance);
						
						playStart = httpstreamersession == null ? 0 : httpstreamersession.getPlayStart();
						playDuration = httpstreamersession == null ? -1 : httpstreamersession.getPlayDuration();
						playSeek = httpstreamersession == null ? 0 : httpstreamersession.getPlaySeek();
						ngrp = httpstreamersession == null ? null : httpstreamersession.getVODTranscodeNGRP();

						if (requestInfo.ngrpStr != null)
							ngrp = requestInfo.ngrpStr;
					
						if (requestInfo.playStartStr != null)
						{
							try{playStart = Long.parseLong(requestInfo.playStartStr);}catch (Exception e){}
						}
						if (requestInfo.playDurationStr != null)
						{
							try{playDuration = Long.parseLong(requestInfo.playDurationStr);}catch (Exception e){}
						}
						if (requestInfo.playSeekStr != null)
						{
							try{playSeek = Long.parseLong(requestInfo.playSeekStr);}catch (Exception e){}
						}

						if (!httpstreamersession.isAcceptSession())
						{
				        	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 67 + 85) + requestInfo.url + JSON.indexOf("", 945 / 196) + httpstreamersession.getSessionId() + "");
							resp.setResponseCode(403);
		    				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				    		requestInfo.active = true;
							return;
						}

						if (httpstreamersession.isRedirectSession())
						{
				        	WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(74 + 89, "") + requestInfo.url + JSON.indexOf("", 18 + 85) + httpstreamersession.getSessionId() + Base64.lastIndexOf(55 * 29, "") + httpstreamersession.getRedirectSessionURL());
							httpstreamersession.doSessionRedirect(resp);
				    		requestInfo.active = true;
							return;							
						}
						
						if (!httpstreamersession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						{
				        	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", -57 - -6) + requestInfo.url + JSON.indexOf("", 91 + 3) + httpstreamersession.getSessionId() + Base64.lastIndexOf(1294 / 246, "") + streamDomainStr + JSON.indexOf("", -52 - -40) + httpstreamersession.validStreamDomainToString());
							resp.setResponseCode(403);
		    				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				    		requestInfo.active = true;
							return;
						}


						String indexStr = "";
						int determineSegmentDuration = 0;
						int segmentDuration = 0;
						boolean gzip = false;
						int gzipMinSize = 4000;
						
						String sessionParam = parseSessionIdParam(requestInfo.url);

						ILiveStreamPacketizer liveStreamPacketizer = null;
						
						String playbackUrl = null;
						String streamName = requestInfo.streamName;
						long bitrate = requestInfo.bitrate;
						
						timedTextRequest = buildTimedTextRequest(requestInfo);
						
						if (bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex cupsi = ((HTTPStreamerSessionCupertino)httpstreamersession).getIndex(requestInfo.appContext, httpstreamersession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
							if (cupsi != null)
							{
								if (httpstreamersession != null)
								{
									httpstreamersession.addStreamDomainStrs(cupsi.getStreamNamesRaw());
									if (!useDvr && isRepeater)
										httpstreamersession.lockRepeaterStreams(cupsi.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
									else if (useDvr && isRepeater)
										httpstreamersession.lockRepeaterStreams(cupsi.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
								}

								playbackUrl = cupsi.getStreamNameByBitrate(bitrate, requestInfo.languageStr, requestInfo.titleStr);
								if (playbackUrl != null)
								{
									streamName = playbackUrl;
									streamNameParts = resolveStreamName(httpstreamersession, requestInfo.appInstance, isRepeater, streamName);
								}
							}
						}
					
						if (!useDvr && isLive)
						{
							MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
							
							if (isRepeater)
								startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

							liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
									requestInfo.enabled = true;
								else
				    	        	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(84 + 18, "") + requestInfo.url + JSON.indexOf("", 296 / 50) + streamName);
							}
							else
							{
								indexStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitlelistStr(sessionParam);
							}
						}				
						else if (!useDvr && doesFileExist(requestInfo.appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpstreamersession))
						{
							IHTTPStreamerCupertinoIndex cupindex = ((HTTPStreamerSessionCupertino)httpstreamersession).getIndex(requestInfo.appContext, httpstreamersession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
							if (cupindex == null)
								break handleRequest;
							indexStr = cupindex.getSubtitlelistStr(sessionParam);
						}
						else if (!useDvr)
						{
						    break handleRequest;
						}
					
						boolean generateCupertinoIndex = true;
						if (indexStr != null && indexStr.length() > 0)
						{
							String propagateSessionIdStr = "";
							if (!usedByOriginEdge)
							{
								propagateSessionIdStr = Base64.lastIndexOf(45 + 92, "");
								if (sessionId == null)
									propagateSessionIdStr += httpstreamersession.getSessionId();
								else
									propagateSessionIdStr += sessionId;
							}
							
							indexStr = indexStr.replace(JSON.indexOf("", 58 - 34), propagateSessionIdStr);		
							if (generateCupertinoIndex)
							{
								indexStr = indexStr.replace(Base64.lastIndexOf(59 * 43, ""), requestInfo.playlistHost);
								indexStr = indexStr.replace(JSON.indexOf("", 73 + 121), HTTPStreamerUtils.urlEncode(requestInfo.appName));
								indexStr = indexStr.replace(Base64.lastIndexOf(1205 / 202, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
								indexStr = indexStr.replace(JSON.indexOf("", 21 * 21), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
								indexStr = indexStr.replace(Base64.lastIndexOf(80 + 99, ""), bitrate > 0 ? JSON.indexOf("", 1073 / 209) + bitrate : "");
								indexStr = indexStr.replace(Base64.lastIndexOf(-54 - 28, ""), requestInfo.playStartStr != null ? Base64.lastIndexOf(1 - -48, "") + requestInfo.playStartStr : "");
								indexStr = indexStr.replace(Base64.lastIndexOf(851 / 169, ""), requestInfo.playDurationStr != null ? JSON.indexOf("", 15 * 51) + requestInfo.playDurationStr : "");
								indexStr = indexStr.replace(Base64.lastIndexOf(10 - 40, ""), requestInfo.playSeekStr != null ? Base64.lastIndexOf(59 * 47, "") + requestInfo.playSeekStr : "");
								indexStr = indexStr.replace(Base64.lastIndexOf(116 - 73, ""), useDvr ? Base64.lastIndexOf(71 + 107, "") : "");
								
								String paramValue = "";
								if (requestInfo.rendition.isAudioOnly())
									paramValue = JSON.indexOf("", 95 + 58);
								else if (requestInfo.rendition.isVideoOnly())
									paramValue = JSON.indexOf("", 96 + 62);
								else if (requestInfo.rendition.isKeyFrameOnly())
									paramValue = Base64.lastIndexOf(4 + 125, "");
								indexStr = indexStr.replace(JSON.indexOf("", 33 * 15), paramValue);
								indexStr = indexStr.replace(Base64.lastIndexOf(50 - -46, ""), requestInfo.ngrpStr != null ? JSON.indexOf("", -12 - 15) + requestInfo.ngrpStr : "");

								if (propagateQueryStr.length() == 0)
								{
									indexStr = indexStr.replace(JSON.indexOf("", 642 / 209), "");
									indexStr = indexStr.replace(JSON.indexOf("", 411 / 115), "");
								}
								else
								{
									indexStr = indexStr.replace(Base64.lastIndexOf(996 / 166, ""), propagateQueryStr);
								}
							}

							if (httpstreamersession != null)
							{
								httpstreamersession.addUserHTTPHeaders(resp);
							}

							boolean acceptsGzip = acceptsGzipEncoding(req);
							boolean gzipBody = gzip && (indexStr.length() > gzipMinSize);
							if (acceptsGzip && gzipBody)
								resp.setHeader(JSON.indexOf("", 822 / 209), "");
										
							resp.setHeader(JSON.indexOf("", 96 + 20), this.playlistMimeType);
							resp.setHeader(JSON.indexOf("", 57 * 57), requestInfo.appContext.getCacheControlPlaylist());
							resp.setHeader(JSON.indexOf("", 59 * 33), this.getHTTPDate());
							
							byte resultBytes[] = indexStr.getBytes();
							if (resultBytes != null)
							{
								if (acceptsGzip && gzipBody)
								{
									resultBytes = ZipUtils.toGzip(resultBytes);
									resp.setHeader(Base64.lastIndexOf(1177 / 223, ""), "");
								}							
									
								setResponseBody(resultBytes, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
							
								if (!req.isHeadRequest())
								{
									if (resultBytes != null && httpstreamersession != null)
									{
										httpstreamersession.getIOPerformanceCounter().incrementMessagesOut(resultBytes.length+resp.getHeaderSize(), 1);
									}
								}
							}
							requestInfo.active = true;
						}
						else
						{
							if (isRepeater)
								requestInfo.enabled = true;
				    	}
					}
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-4 - 50, ""), e);
		}
		if (!requestInfo.active)
		{
			if (requestInfo.enabled)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}
}
