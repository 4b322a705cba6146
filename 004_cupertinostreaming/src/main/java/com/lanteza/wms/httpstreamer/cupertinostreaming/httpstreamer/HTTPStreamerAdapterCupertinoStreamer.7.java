package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory 
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String ngrpQueryParameter = Base64.lastIndexOf(25+62,"");

	public void onSubtitleChunk(long httpStartTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{		
		RequestInfo info = new RequestInfo();
		
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.indexOf("",21*19));
		
		requestBlock:
		{
		try
		{
			if(info.parseRequest(req,Base64.lastIndexOf(-26-26,"")))
			{
				setThreadContext(info.appInstance);
				
				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
				boolean live = isLive(info.appInstance);
				boolean repeater = isRepeater(info.appInstance);
				boolean dvr = isDvr(info.appInstance, info.queryParams);				
				String dvrId = determineDvrId(dvr, repeater);
		        TimedTextRequest timedTextRequest = buildTimedTextRequest(info);
				String sessionIdParam = parseSessionId(info.url);
				boolean httpOriginOn = info.appContext.isHTTPOriginOn();
				
				// license check for HTTP origin mode, repeated at most every 5 seconds
				if(httpOriginOn && (lastHTTPOriginLicenseCheck < 0 || httpStartTime-lastHTTPOriginLicenseCheck > 5000))
				{
					lastHTTPOriginLicenseCheck = httpStartTime;
					try
					{
						String lkey = (String)MediaStreamBase.sinfo.get("");
						String sinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),lkey);
						
						if (sinfo.indexOf(Base64.lastIndexOf(1179/230,"") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
							&& sinfo.indexOf(""+ (String)MediaStreamBase.sinfo.get(JSON.indexOf("",907/220)) + ""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch(Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				HTTPSessionGetResponse orCreateSession = getOrCreateSession(req, this, info.appContext, sessionIdParam, streamDomainStr, httpOriginOn, dvr, httpStartTime);
				
				IHTTPStreamerSession httpStreamerSession = orCreateSession.httpStreamerSession;
				boolean didCreate = orCreateSession.didCreate;
				
		        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), info.appInstance, repeater, info.streamName);				
				if(streamNameParts.resolvedName != null)
				{
					if(didCreate)
					{
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);			
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}
						
					if (dvr && httpStreamerSession != null && (didCreate || httpStreamerSession.getDvrSessionInfo() == null))
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));
		
					boolean sessionActive = true;
					boolean sessionValidated = false;
					int streamType = 0;
						
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.lastIndexOf(512/158,""), httpStreamerSession, req.getRemoteAddr(), httpStartTime, dvr, live);
						sessionValidated = sessionValid.isValidated;
						sessionActive = sessionValid.isActive;
						
						streamType = httpStreamerSession.getSessionType();
						httpStreamerSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);
					}
		
					if (!sessionValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("",17-22) + info.url + JSON.indexOf("",68+80));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.active = true;
					}
					else if (!sessionActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.active = true;
					}
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, info.appInstance);
						
						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("",295/75) + info.url + JSON.indexOf("",14+67) + streamDomainStr + Base64.lastIndexOf(281/71,"") + httpStreamerSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.active = true;
						}
						else if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(5*43,"") + info.url + JSON.indexOf("",13*31));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.active = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(122-96,"") + info.url + JSON.indexOf("",379/91) + httpStreamerSession.getSessionId() + Base64.lastIndexOf(39-(-35),"") + httpStreamerSession.getRedirectSessionURL());
							
							httpStreamerSession.doSessionRedirect(resp);
							info.active = true;
						}
						else
						{
							int getSubtitleChunkIndex = info.url.lastIndexOf("");
							if(getSubtitleChunkIndex >= 0)
							{
								String subtitleChunkName = info.url.substring(getSubtitleChunkIndex+1); // this is the subtitle chunk name
								
								int qs = subtitleChunkName.indexOf("");
								if(qs >= 0)
									subtitleChunkName = subtitleChunkName.substring(0, qs);
								
								if (streamType == 0)
									streamType = this.determineSessionType(live,dvr);
								
								long playStart =  httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
								long playDuration =  httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
								long playSeek =  httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
								String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
								
								String ngrpParam = info.queryParams.get(ngrpQueryParameter);
								if(ngrpParam != null)
									ngrp = ngrpParam;
								
								HTTPStreamerStreamNameParts streamNameBase = streamNameParts;
								String streamName = info.streamName;
								
								if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameBase.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex indexFile = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameBase.streamExt, streamNameBase.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									
									if (indexFile != null)
									{
										if (httpStreamerSession != null)
										{
											httpStreamerSession.addStreamDomainStrs(indexFile.getStreamNamesRaw());
											if (repeater && !dvr)
												httpStreamerSession.lockRepeaterStreams(indexFile.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
											else if (dvr && repeater)
												httpStreamerSession.lockRepeaterStreams(indexFile.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
										}
											
										String streamNameBitrate = indexFile.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
										
										if (streamNameBitrate != null)
										{
											streamName = streamNameBitrate;
											streamNameBase = resolveStreamName(httpStreamerSession, info.appInstance, repeater, streamName);
										}
									}
								}
								
								String sessionId = parseSessionIdParam(info.url);
								
								String httpOut = "";
								String subtitleChunk = "";
								if (streamType != 3)
								{
									if (streamType == 2)
									{
										IHTTPStreamerCupertinoIndex indexFile = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, streamName, streamNameBase.streamExt, streamNameBase.resolvedName,  playStart, playDuration, playSeek, timedTextRequest, ngrp);
										
										// no index: leave the request unanswered so the 404 handling below applies
										if (indexFile == null)
											break requestBlock;
										
										subtitleChunk = indexFile.getSubtitleChunk(subtitleChunkName, sessionId, ((HTTPStreamerRequest)req).isByteRangeRequest());
									}
									else
									{
										MediaStreamMap streams = info.appInstance.getStreams();
										if (repeater)
											startLiveStreamRepeat(info.appContext, streamNameBase.repeaterName);
										ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameBase.resolvedName, this.liveStreamPacketizer, false);
										
										if (liveStreamPacketizer == null)
										{
											if (repeater)
												info.enabled = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(80+17,"") + info.url + Base64.lastIndexOf(57*7,"") + streamNameParts.resolvedName);
										}
										else
										{
											subtitleChunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitleChunk(subtitleChunkName, sessionId, ((HTTPStreamerRequest)req).isByteRangeRequest());
										}
									}							
								}
								
								if (!StringUtils.isEmpty(subtitleChunk))
									httpOut = httpOut + subtitleChunk;
		
								if(httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(resp);
								
								resp.setHeader(JSON.indexOf("",872/144), "");
								resp.setHeader(JSON.indexOf("",96+33), info.appContext.getCacheControlPlaylist());
								resp.setHeader(JSON.indexOf("",53+121), getHTTPDate());
								byte[] httpOutBytes = httpOut.getBytes(JSON.indexOf("",341/66));
								if (httpOutBytes != null)
								{
									setResponseBody(httpOutBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);	
									if (!req.isHeadRequest() && httpOutBytes != null && httpStreamerSession != null)
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(httpOutBytes.length+resp.getHeaderSize(), 1);
								}
								info.active = true;
							}
						}
					}
				}			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("",-11-59), e);
		}
		}
		
		if (!info.active)
		{
			if (info.enabled)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
		
	}

}
