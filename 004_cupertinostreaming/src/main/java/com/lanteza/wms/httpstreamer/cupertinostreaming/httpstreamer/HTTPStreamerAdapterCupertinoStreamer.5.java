package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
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
import com.lanteza.wms.stream.IMediaStream;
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

	protected boolean debugLog = false;

	protected String videoMimeType = Base64.lastIndexOf(41*59, "");
	protected String audioAACMimeType = JSON.indexOf("", 563/119);
	protected String audioMP3MimeType = JSON.indexOf("", 521/81);
	protected String audioAC3MimeType = Base64.lastIndexOf(301/65, "");  
	
	public void onMediaFile(long generalKey, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(326/104, ""));  

		// leaving this statement early falls through to the 404 / pending request handling below
		processRequest:
		try
		{
			if (requestInfo.parseRequest(req, Base64.lastIndexOf(21*59, "")))
			{
				setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean useDvr = shouldUseDvr(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				String dvrFileVersionDelegateName = determineDvrId(useDvr, isRepeater);

				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				String sessionId = parseSessionId(requestInfo.url);

				boolean existingSession = false;
				boolean isValidated = false;
				boolean isActive = true;
				int sessionType = 0; 

				boolean sessionsOn = requestInfo.appContext.isHTTPOriginOn();
				
    			// license check
    			if (sessionsOn && (lastHTTPOriginLicenseCheck < 0 || generalKey - lastHTTPOriginLicenseCheck > 5000))
    			{

                    lastHTTPOriginLicenseCheck = generalKey;
                    try {
                    	String e = (String)MediaStreamBase.sinfo.get("");
                        String t = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), e);
                        if (t.indexOf(JSON.indexOf("", 41-20) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && t.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(92+122, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                    } catch (Exception e) {
                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                    }
					
    			}

				// check if session has already been created
				HTTPSessionGetResponse getSessionResponse = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, sessionsOn, useDvr, generalKey);
				IHTTPStreamerSession httpSession = getSessionResponse.httpStreamerSession;
				existingSession = getSessionResponse.didCreate;
				HTTPStreamerStreamNameParts resolvedStreamName = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (resolvedStreamName.resolvedName == null)
					break processRequest;

				if(existingSession)
				{
					httpSession.setStreamExt(resolvedStreamName.streamExt);
					httpSession.setStreamName(resolvedStreamName.resolvedName);
				}

 				if (useDvr && httpSession != null) 
				{
					if(existingSession || httpSession.getDvrSessionInfo() == null)
					{
						httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrFileVersionDelegateName));
					}
				}

				// check session validation
				if(httpSession != null)
				{
					HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, resolvedStreamName.resolvedName, resolvedStreamName.streamExt, requestInfo.queryStr, JSON.indexOf("", 56+11), httpSession, req.getRemoteAddr(),generalKey, useDvr, isLive);
					isValidated = httpSessionValid.isValidated;
					isActive = httpSessionValid.isActive;
					
					sessionType = httpSession.getSessionType();
					
					httpSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
				}
				
				if (!isValidated) 
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(2-27, "") + requestInfo.url + Base64.lastIndexOf(3*15, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp,requestInfo.appContext);
					requestInfo.active = true;
				}
				else if (!isActive)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp,requestInfo.appContext);
					requestInfo.active = true;
				}
				else 
				{
					if(httpSession.getAndClearNotifyCreate())
						notifySessionCreate(httpSession, requestInfo.appInstance);
					
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(134-128, "") + requestInfo.url + JSON.indexOf("", 7+15) + streamDomainStr + JSON.indexOf("", 165)+ httpSession.validStreamDomainToString());
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp,requestInfo.appContext);
						requestInfo.active = true;
					}
					else if (isActive) 
					{
						if (httpSession != null && !httpSession.isAcceptSession()) 
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 26+36) + requestInfo.url + (Base64.lastIndexOf(45*47, "")));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp,requestInfo.appContext);
							requestInfo.active = true;
						}
						else if (httpSession.isRedirectSession()) 
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(1-39, "") + requestInfo.url + JSON.indexOf("", 2013) + httpSession.getSessionId() + Base64.lastIndexOf(29+86, "")+ httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							requestInfo.active = true;
						}
						else 
						{
							int mediaFileIndex = requestInfo.url.lastIndexOf("");
							if (mediaFileIndex >= 0) 
							{
								String mediaFile = requestInfo.url.substring(mediaFileIndex + 1);

								int iTmp = mediaFile.indexOf("");
								if (iTmp >= 0)
									mediaFile = mediaFile.substring(0, iTmp);

								if (sessionType == 0)
									sessionType = determineSessionType(isLive, useDvr);

								String resourceVersion = null;

								long playStart = 0;
								long playDuration = -1;
								long playSeek = 0;
								String ngrpStr = null;
								if (httpSession != null)
								{
									playStart = httpSession.getPlayStart();
									playDuration = httpSession.getPlayDuration();
									playSeek = httpSession.getPlaySeek();
									ngrpStr = httpSession.getVODTranscodeNGRP();
								}

								// check if the transcode NGRP is in URL
								if (requestInfo.ngrpStr != null) 
								{
									ngrpStr = requestInfo.ngrpStr;
								}

								// check if start_time in URL
								if (requestInfo.playStartStr != null) 
								{
									try 
									{ 
										playStart = Long.parseLong(requestInfo.playStartStr); 
									} 
									catch (Exception e) { }
								} 

								// check if duration in URL
								if (requestInfo.playDurationStr != null) 
								{
									try 
									{ 
										playDuration = Long.parseLong(requestInfo.playDurationStr); 
									} 
									catch (Exception e) { }
								}

								// check if seek in URL
								if (requestInfo.playSeekStr != null) 
								{
									try 
									{ 
										playSeek = Long.parseLong(requestInfo.playSeekStr); 
									} 
									catch (Exception e) { }
								}

								LiveStreamPacketizerCupertinoChunk chunk = null;
								int res;
								String streamName = requestInfo.streamName;
								

								if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(resolvedStreamName.streamExt) == 2) 
								{
									IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, resolvedStreamName.streamExt, resolvedStreamName.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);        	 	
									if (cupertinoIndex != null) 
									{
										if (httpSession != null) 
										{
											httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());

											if (isRepeater) 
											{
												if (!useDvr) 
													httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());									
												else if (useDvr)
													httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
											}
										}
										
										String tmpName = cupertinoIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
										
										if (tmpName != null) 
										{
											streamName = tmpName;
											resolvedStreamName = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName);
										}
									}
								}

								if (sessionType == 3) 
								{
									if (isRepeater) 
									{
										startDvrRepeat(requestInfo.appContext, resolvedStreamName.repeaterName);
									}

									String streamVersionDelegateName = resolvedStreamName.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrFileVersionDelegateName, streamVersionDelegateName, true);
									if (dvrStreamManager == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", -62-59), JSON.indexOf("", 123+74), requestInfo.url, streamVersionDelegateName));	
										break processRequest;
									}

									resourceVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamVersionDelegateName);

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(resourceVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(26393/6082, ""), JSON.indexOf("", 76+72), requestInfo.url, streamVersionDelegateName, resourceVersion));	
										break processRequest;
									}

									IDvrMbrPlaylistAlignment playlistAlignment = null;
									if (httpSession != null)
									{
										playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);

										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
										if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
										{
											dvrSessionInfo.setPlaylistRequest(dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams));
										}
									}

									chunk = getDvrCupertinoFragments(requestInfo.appContext, dvrStreamStore, mediaFile, playlistAlignment);
								}
								else if (sessionType == 2) 
								{
									IHTTPStreamerCupertinoIndex cupertinoIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, resolvedStreamName.streamExt, resolvedStreamName.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);

									if (cupertinoIndex == null)
										break processRequest;

									boolean isByteRangeRequest = ((HTTPStreamerRequest)req).isByteRangeRequest();

									chunk = cupertinoIndex.getChunk(mediaFile, requestInfo.rendition, requestInfo.bitrate, isByteRangeRequest);

									if(!requestInfo.rendition.isKeyFrameOnly())
										((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);

								}
								else 
								{

									MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

									if (isRepeater) 
									{
										startLiveStreamRepeat(requestInfo.appContext, resolvedStreamName.repeaterName);
									}

									ILiveStreamPacketizer cupertinoStream = streamMap.getLiveStreamPacketizer(resolvedStreamName.resolvedName, liveStreamPacketizer, false);

									if (cupertinoStream == null) 
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 632/152)+requestInfo.url+JSON.indexOf("", 585+208)+resolvedStreamName.resolvedName);
										break processRequest;
									}

									switch(requestInfo.rendition.getRendition())
									{
									case 3:
										chunk = ((LiveStreamPacketizerCupertino)cupertinoStream).getChunkByFilename(mediaFile);
										break;

									case 2:
										chunk = ((LiveStreamPacketizerCupertino)cupertinoStream).getChunkVideoByFilename(mediaFile);
										break;

									case 1:
										chunk = ((LiveStreamPacketizerCupertino)cupertinoStream).getChunkAudioByFilename(mediaFile);
										break;

									default:
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", -2+51)+requestInfo.url+JSON.indexOf("", 5+64)+requestInfo.rendition.toString());
										break;
									}

									if(chunk != null)
										((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
								}

								if (chunk != null) 
								{
									if (!chunk.isFillSuccessful()) 
									{
										int retryResponseCodeOnIncomplete = requestInfo.appContext.getResponseOnIncompleteChunk();
										if (retryResponseCodeOnIncomplete > 0) 
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(23+78, "") + requestInfo.url + Base64.lastIndexOf(1431, "")+ retryResponseCodeOnIncomplete);
											resp.setResponseCode(retryResponseCodeOnIncomplete);
											setHTTPResponseHeader4xx(resp,requestInfo.appContext);
											requestInfo.active = true;
											return;    
										}
									}

									if(!httpSession.checkAndSetPlayLogged()) 
									{
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), JSON.indexOf("", 63*25), "", 200, httpSession.getStreamName());  
									}

									String mimeType = videoMimeType;
									switch(chunk.getStreamMode()) 
									{
									case 2:
										mimeType = audioMP3MimeType;
										break;

									case 3:
										mimeType = audioAACMimeType;
										break;

									case 4:
										mimeType = audioAC3MimeType;
										break;

									}

									if (httpSession != null) 
										httpSession.addUserHTTPHeaders(resp);

									resp.setHeader(Base64.lastIndexOf(17+17, ""), mimeType);

									resp.setHeader(Base64.lastIndexOf(49*29, ""), (chunk.isCacheable() ? Base64.lastIndexOf(15-28, "") : requestInfo.appContext.getCacheControlMediaChunk()));
									resp.setHeader(Base64.lastIndexOf(489/148, ""), getHTTPDate());

									res = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

									if (debugLog)
										WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(55-9, "") + res);

									if (httpSession != null) 
									{
										IMediaStream stream = httpSession.getStream();
										if (stream != null) 
										{
											stream.getMediaIOPerformance().incrementMessagesOut(res, 1);
										}
										httpSession.getIOPerformanceCounter().incrementMessagesOut(res+resp.getHeaderSize(), 1);
									}

									requestInfo.active = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 51*43), e);
		}

		if (!requestInfo.active) 
		{
			if (requestInfo.enabled) 
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else 
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp,requestInfo.appContext);
			}
		}
	}

	
	
}
